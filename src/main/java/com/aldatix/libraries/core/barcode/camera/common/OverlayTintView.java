/*
 * Darkens the camera preview except a centred scan window; frame is that window in view pixels, which
 * the scanners hand to the processor as its crop rectangle.
 */
package com.aldatix.libraries.core.barcode.camera.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class OverlayTintView extends View {
    /**
     * Its fields are filled in onSizeChanged; getFrame hands out this same object, so holders see
     * later sizes.
     */
    public static final class Frame {
        public float x;
        public float y;
        public int width;
        public int height;
    }

    private final Frame frame = new Frame();
    private final Paint tint = new Paint();

    public OverlayTintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 150 of 255, so the preview stays partly visible under the tint.
        tint.setColor(Color.argb(150, 0, 0, 0));
    }

    public Frame getFrame() {
        return frame;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a 1080x1920 view this gives an 864x360 window at (108, 780): 1080*4/5,
        // min(1920,1080)/3, then half the space left on each axis.
        frame.width = w * 4 / 5;
        frame.height = Math.min(h, w) / 3;
        frame.x = (w - frame.width) / 2f;
        frame.y = (h - frame.height) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Four bands surround the window: above and below span the full width, while left and
        // right fill only the height between them, so no area is tinted twice and the window stays
        // clear.
        float right = frame.x + frame.width, bottom = frame.y + frame.height;
        canvas.drawRect(0, 0, getWidth(), frame.y, tint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), tint);
        canvas.drawRect(0, frame.y, frame.x, bottom, tint);
        canvas.drawRect(right, frame.y, getWidth(), bottom, tint);
    }
}
