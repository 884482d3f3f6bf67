/*
 * Base for camera frame processors: process wraps a raw frame byte array and its metadata in an ML
 * Kit InputImage, passes it to the subclass's detectInImage, and routes the returned Task's result
 * to onSuccess and its failure to onFailure. setDimensions stores a crop rectangle measured in
 * screen pixels together with the screen size, and cropBitmap scales that rectangle to the frame's
 * own size. isProcessing is raised on every process call and read through a synchronized getter.
 */
package com.aldatix.libraries.core.barcode.camera;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldatix.libraries.core.barcode.camera.common.BitmapUtils;
import com.aldatix.libraries.core.barcode.camera.common.FrameMetadata;
import com.aldatix.libraries.core.barcode.camera.common.FrameProcessor;
import com.aldatix.libraries.core.barcode.camera.common.GraphicOverlay;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

public abstract class VisionProcessorBase<T> implements FrameProcessor {
    /**
     * Becomes true once setDimensions receives a nonzero screen height and stays true afterwards;
     * process takes the crop branch only while it is set.
     */
    boolean setFlag = false;
    /**
     * Crop rectangle in screen pixels, as passed to setDimensions.
     */
    int cropFrameX;
    int cropFrameY;
    int cropFrameW;
    int cropFrameH;
    int screenW;
    int screenH;

    /**
     * Maps the screen-space crop rectangle onto the bitmap by scaling each axis by bitmap size
     * over screen size and truncating to int; e.g. a 720x1280 bitmap on a 1080x1920 screen gives
     * factors of about 0.667, so a rectangle at (300,600) sized 480x300 becomes (200,400) sized
     * 320x200.
     */
    private Bitmap cropBitmap(Bitmap originalBitmap) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // Calculate the scaling factors for the original image size

        float scaleWidth = (float) originalWidth / screenW;
        float scaleHeight = (float) originalHeight / screenH;

        int x = (int) (cropFrameX * scaleWidth);
        int y = (int) (cropFrameY * scaleHeight);
        int width = (int) (cropFrameW * scaleWidth);
        int height = (int) (cropFrameH * scaleHeight);

        return Bitmap.createBitmap(originalBitmap, x, y, width, height);
    }


    private void processImage(@NonNull ByteBuffer data, @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay) {
        InputImage image = InputImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(), frameMetadata.getRotation(), 17);

    }

    @Override
    public void stop() {
    }

    public synchronized boolean getIsProcessing() {
        return this.isProcessing;
    }

    public boolean isProcessing() {
        return getIsProcessing();
    }

    private boolean isProcessing = false;


    /**
     * x and y are truncated to int; screenWidth and screenHeight are the size the rectangle was
     * measured against and become the divisors in cropBitmap.
     */
    public void setDimensions(float x, float y, int width, int height, int screenWidth, int screenHeight) {
        if (screenHeight != 0) {
            setFlag = true;
        }

        this.cropFrameX = (int) x;
        this.cropFrameY = (int) y;
        this.cropFrameW = width;
        this.cropFrameH = height;

        this.screenW = screenWidth;
        this.screenH = screenHeight;
    }

    @Override
    public void process(@Nullable byte[] data, @Nullable FrameMetadata frameMetadata, @Nullable GraphicOverlay graphicOverlay) {
        // Any Throwable, including one from null data or frameMetadata, is caught here and the
        // frame is dropped without calling onFailure.
        try {


            synchronized (this) {
                this.isProcessing = true;
            }
            InputImage inputImage = InputImage.fromByteArray(data, frameMetadata.getWidth(), frameMetadata.getHeight(), frameMetadata.getRotation(), 17);

            if (setFlag) {
                Bitmap newBitmap = BitmapUtils.getBitmap(inputImage.getByteBuffer(), frameMetadata);

                inputImage = InputImage.fromBitmap(cropBitmap(newBitmap), frameMetadata.getRotation());


            }


            // onSuccess always receives a null bitmap from this path, together with the detector
            // result and the same metadata and overlay.
            detectInImage(inputImage).addOnSuccessListener((o) -> {
                    onSuccess((Bitmap) null, o, frameMetadata, graphicOverlay);
                }
            )


                    .addOnFailureListener((it) -> {
                        onFailure(it);

                    })
                    .addOnCompleteListener((t) -> {
                        synchronized (this) {
                            this.isProcessing = false;
                        }
                    });


        } catch (Throwable ignored) {
            synchronized (this) {
                this.isProcessing = false;
            }
        }

    }

    /**
     * Receives only failures of the detection Task; exceptions thrown while building the image
     * never reach it.
     */
    protected abstract void onFailure(@NonNull Exception e);

    protected abstract Task<T> detectInImage(@NonNull InputImage image);

    protected abstract void onSuccess(@Nullable Bitmap inputBitmap, @NonNull T result, @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay);

}
