/*
 * One Path grows with every touch, and the whole of it is redrawn on each invalidate, so strokes
 * are never removed. Call init before drawing; until then the paint keeps Paint's default width,
 * which draws a hairline.
 */
package com.aldatix.shared.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger-drawing surface for signatures: every stroke goes into one path drawn in black.
 */
public class mPaintView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public mPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Sizes the stroke for the display, about 3 dp wide.
     */
    public void init(DisplayMetrics metrics) {
        paint.setStrokeWidth(3 * metrics.density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger down starts a new stroke with no line joining the last one; every other action,
        // up and cancel included, draws a line to the touch point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
        else path.lineTo(event.getX(), event.getY());
        invalidate();
        // Returning true claims the gesture, so move events keep coming after the down.
        return true;
    }
}
