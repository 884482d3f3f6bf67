/*
 * View laid over the camera preview, on which the processors may draw; the scanners pass it from the
 * camera source to the frame processor.
 */
package com.aldatix.libraries.core.barcode.camera.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GraphicOverlay extends View {
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
