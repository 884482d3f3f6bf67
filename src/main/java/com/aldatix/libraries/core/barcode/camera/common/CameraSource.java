/*
 * Opens the camera, shows its preview on a surface and hands each NV21 frame to the frame processor while
 * no earlier frame is still being processed; the processor's listener clears that with setRunning(false).
 * The delegate hears once the preview runs.
 */
package com.aldatix.libraries.core.barcode.camera.common;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The class is built on the older android.hardware.Camera API, and this silences its deprecation
 * warnings.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private Camera camera;
    private int facing = defaultFacing();
    /**
     * Degrees the frame must turn to be upright, worked out in start and carried in every frame's
     * metadata.
     */
    private int rotation;
    private FrameProcessor frameProcessor;
    private Callback delegate;
    /**
     * Set by the preview callback when a frame goes out and cleared through setRunning by the
     * processor's listener; volatile so each thread sees the other's write.
     */
    private volatile boolean running;
    private String flashMode;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
    }

    public static int defaultFacing() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setDelegate(Callback delegate) {
        this.delegate = delegate;
    }

    public void setMachineLearningFrameProcessor(FrameProcessor processor) {
        frameProcessor = processor;
    }

    public void setRunning(Boolean running) {
        this.running = running;
    }

    /** The flash mode, or null when the camera has none. */
    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String mode) {
        // Does nothing before start, after stop, or when start found no torch and left flashMode
        // null.
        if (camera == null || flashMode == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        flashMode = mode;
    }

    public synchronized void start(SurfaceHolder holder) throws IOException {
        // A second start while a camera is open is ignored, so a new facing only takes effect
        // after stop.
        if (camera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera 0 is used when no camera has the wanted facing.
        int id = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) { id = i; break; }
        }
        camera = Camera.open(id);
        if (camera == null) throw new IOException("Could not open the camera.");
        Camera.getCameraInfo(id, info);
        int degrees = new int[]{0, 90, 180, 270}[activity.getWindowManager().getDefaultDisplay().getRotation() % 4];
        // Maps the display's ROTATION_0..3 to degrees and combines them with the sensor
        // orientation; a back sensor at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0,
        // and a front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0.
        rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation);
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Only a camera that offers torch mode gets a flash mode, which starts at off;
        // setFlashMode relies on the null to refuse.
        flashMode = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) ? Camera.Parameters.FLASH_MODE_OFF : null;
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // The size is read back after setParameters, so the metadata matches the size the camera
        // settled on.
        Camera.Size size = camera.getParameters().getPreviewSize();
        FrameMetadata metadata = new FrameMetadata.Builder().setFormat(ImageFormat.NV21).setRotation(rotation)
                .setWidth(size.width).setHeight(size.height).build();
        camera.setPreviewCallback((data, cam) -> {
            // Drops the frame while an earlier one is still being processed or no processor is
            // set; the flag is raised before process, so frames arriving meanwhile are dropped
            // too.
            if (running || frameProcessor == null) return;
            running = true;
            frameProcessor.process(data, metadata, graphicOverlay);
        });
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        // The delegate hears only once the preview runs; if anything above throws, it never hears.
        if (delegate != null) delegate.onDone();
    }

    public synchronized void stop() {
        if (camera == null) return;
        // The callback is cleared before release, so no frame reaches the processor after the
        // camera is gone.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void release() {
        stop();
        // Unlike stop, this also stops the frame processor.
        if (frameProcessor != null) frameProcessor.stop();
    }
}
