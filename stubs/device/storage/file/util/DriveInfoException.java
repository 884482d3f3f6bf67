// Stands in for the device SDK class device.storage.file.util.DriveInfoException that the tree's Zebra SDK pieces
// throw for a file name they can't parse (the SDK can't be had here).
package device.storage.file.util;

public class DriveInfoException extends Exception {
    public DriveInfoException(String message) {
        super(message);
    }
}
