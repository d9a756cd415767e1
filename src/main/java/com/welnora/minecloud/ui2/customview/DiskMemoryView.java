/*
 * Draws a two-colour horizontal bar showing how much of a disk is used. The left part, in
 * leftColor, covers progress times the width, and rightColor fills the rest. Colours and progress
 * come from the disk_memory_view attributes, with defaults of blue, light grey and 0 progress, and
 * each setter redraws.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.welnora.minecloud.R;

public class DiskMemoryView extends View {

    private int leftColor;
    private int rightColor;
    /**
     * A fraction of the width in the range 0 to 1, not a percentage.
     */
    private float progress;
    private Paint paint;

    public DiskMemoryView(Context context) {
        this(context,null);
    }

    public DiskMemoryView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiskMemoryView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.disk_memory_view);
        leftColor = a.getColor(0, Color.parseColor("#008CFF"));
        rightColor = a.getColor(1, Color.parseColor("#DFDFDF"));
        progress = a.getFloat(2, 0);
        a.recycle();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // With width 200 and progress 0.3, the split falls at x = 60.
        float percents = getWidth() * progress;
        paint.setColor(leftColor);
        canvas.drawRect(0, 0, percents, getBottom(), paint);
        paint.setColor(rightColor);
        canvas.drawRect(percents, 0, getRight(), getBottom(), paint);
    }

    public void setLeftColor(int leftColor) {
        this.leftColor = leftColor;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setRightColor(int rightColor) {
        this.rightColor = rightColor;
        invalidate();
    }
}
