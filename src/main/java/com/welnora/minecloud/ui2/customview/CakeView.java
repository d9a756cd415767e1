/*
 * Draws a pie chart from a list of CakeBlock slices; each slice takes proportion × 360 degrees in
 * its own colour, and slices are laid end to end from a start angle. setCakes stores the list and
 * the angle and requests a redraw. onDraw sizes the pie to the smaller padded dimension, and
 * drawCakes fills the wedges.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welnora.minecloud.base.BaseJavaBean;

import java.util.List;

public class CakeView extends View {

    private static final int DEFAULT_CENTER = 90;
    private Paint paint;
    private List<CakeBlock> cakes;
    private float startAngle;


    public CakeView(Context context) {
        this(context, null);
    }

    public CakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Angles follow Canvas rules: 0 is at three o'clock and angles grow clockwise. For example,
     * start 0 with proportions 0.25 and 0.75 fills 0–90 and then 90–360. Proportions are not
     * normalised, so a total under 1 leaves a gap and a total over 1 overlaps.
     */
    private void drawCakes(Canvas canvas, int centreX, int centreY, int diameter) {
        if (cakes == null || cakes.size() <= 0) {
            return;
        }
        canvas.translate(centreX, centreY);
        float start = startAngle;
        // Integer division means an odd diameter such as 201 gives a rectangle from -100 to 100.
        RectF rectF = new RectF(-diameter / 2, -diameter / 2, diameter / 2, diameter / 2);

        for (CakeBlock cake : cakes) {
            float sweep = cake.proportion * 360;
            getPaint().setColor(cake.color);
            canvas.drawArc(rectF, start, sweep, true, getPaint());
            start += sweep;
        }
    }

    public void setCakes(List<CakeBlock> cakes,float startAngle) {
        this.cakes = cakes;
        this.startAngle = startAngle;
        invalidate();
    }

    public List<CakeBlock> getCakes() {
        return this.cakes;
    }

    public Paint getPaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.cakes == null || this.cakes.isEmpty()) {
            return;
        }
        int mWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int mHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The pie is anchored at the top-left of the padded area. A 300×200 view without padding
        // gets diameter 200 centred at (100,100), and the extra width on the right stays empty.
        int mDiameter = Math.min(mWidth, mHeight);
        if (mDiameter <= 0) {
            // With no usable space it falls back to a 180-pixel pie centred at (90,90).
            drawCakes(canvas, DEFAULT_CENTER, DEFAULT_CENTER, DEFAULT_CENTER * 2);
        } else {
            drawCakes(canvas, getPaddingLeft() + (mDiameter / 2), getPaddingTop() + (mDiameter / 2), mDiameter);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setCakes(List<CakeBlock> cakes) {
        setCakes(cakes, 0);
    }

    /**
     * One slice: proportion is a fraction of the full circle and color is a packed ARGB int; name
     * is not used when drawing.
     */
    public static class CakeBlock extends BaseJavaBean {
        public String name;
        public float proportion;
        public int color;

        public CakeBlock(String name, float proportion, int color) {
            this.name = name;
            this.proportion = proportion;
            this.color = color;
        }
    }
}
