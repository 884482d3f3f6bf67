// Stands in for the device SDK interface device.storage.file.util.ProgressListener that the tree's Zebra SDK pieces
// report bytes written through (the SDK can't be had here).
package device.storage.file.util;

public interface ProgressListener {
    void updateProgress(int bytesWritten, int totalBytes);
}
