/*
 * Draws a faint full ring and, over it, a clockwise arc starting from the top, whose sweep is
 * progress over max of 360 degrees. The ring sits inside the padding and is inset by half the
 * stroke width. Each setter stores its value and calls invalidate so that the view repaints.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a faint full ring with an arc of the circle colour for progress out of max.
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int cricleColor = 0xff2b8cff;
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setCricleColor(int color) {
        this.cricleColor = color;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Clamped to 0..max.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the shorter side, but never thinner than 2 pixels; for
        // example, a 96 by 120 pixel view gets an 8 pixel stroke.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 12f);
        paint.setStrokeWidth(stroke);
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // ring inside the view and its padding.
        oval.set(getPaddingLeft() + stroke / 2, getPaddingTop() + stroke / 2,
                getWidth() - getPaddingRight() - stroke / 2, getHeight() - getPaddingBottom() - stroke / 2);
        paint.setColor(0x33000000);
        canvas.drawArc(oval, 0, 360, false, paint);
        // With a max of 0 or below, only the track is drawn, which avoids dividing by zero.
        // Example: progress 25 of 100 sweeps 90 degrees, from the top to the right.
        if (max > 0) {
            paint.setColor(cricleColor);
            canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        }
    }
}
