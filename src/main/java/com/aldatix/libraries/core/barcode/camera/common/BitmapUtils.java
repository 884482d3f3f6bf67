/*
 * Turns an NV21 camera frame into an upright Bitmap.
 */
package com.aldatix.libraries.core.barcode.camera.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Bitmap getBitmap(ByteBuffer data, FrameMetadata metadata) {
        // Rewinding first makes the copy start at byte 0, whatever position an earlier reader
        // left; the buffer's limit bounds the copy.
        data.rewind();
        byte[] nv21 = new byte[data.limit()];
        data.get(nv21, 0, nv21.length);
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, metadata.getWidth(), metadata.getHeight(), null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The frame goes through an in-memory JPEG at quality 80, a form BitmapFactory can decode,
        // and is then decoded back.
        image.compressToJpeg(new Rect(0, 0, metadata.getWidth(), metadata.getHeight()), 80, stream);
        byte[] jpeg = stream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(metadata.getRotation());
        // Rotating by the frame's rotation makes the image upright; at 90 or 270 the width and
        // height swap, so a 640x480 frame comes out 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
