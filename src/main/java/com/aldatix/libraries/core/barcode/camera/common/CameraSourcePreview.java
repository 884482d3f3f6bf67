/*
 * Holds the surface the camera source draws its preview on; start waits for the surface, and an error
 * while starting the camera goes to the callbacks.
 */
package com.aldatix.libraries.core.barcode.camera.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * start and surfaceCreated meet halfway: whichever runs second opens the camera, so their order
 * doesn't matter.
 */
public class CameraSourcePreview extends ViewGroup implements SurfaceHolder.Callback {
    public interface CameraSourcePreviewCallbacks {
        void onCameraError(Throwable e);
    }

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private CameraSourcePreviewCallbacks callbacks;
    /**
     * True from surfaceCreated until surfaceDestroyed.
     */
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    public void setCallbacks(CameraSourcePreviewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * When the surface isn't ready, this only remembers the source, and surfaceCreated starts it
     * later; errors thrown here reach the caller, not the callbacks.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        if (surfaceAvailable) cameraSource.start(surfaceView.getHolder());
    }

    public void stop() {
        if (cameraSource != null) cameraSource.stop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        if (cameraSource == null) return;
        try {
            // A failure here has no caller to throw to, so it goes to the callbacks, and it is
            // dropped when none are set.
            cameraSource.start(holder);
        } catch (IOException | RuntimeException e) {
            if (callbacks != null) callbacks.onCameraError(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceAvailable = false;
        // The camera can't draw without its surface, so it stops; the next surfaceCreated starts
        // the same source again.
        stop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the surface view included, fills the whole preview.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
