/*
 * Fills an ellipse inscribed in the view's padded area, using a colour taken from the first
 * CircleView attribute; the default is 0, which is fully transparent.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.welnora.minecloud.R;

public class CircleView extends View {

    private Paint paint;
    private int color = 0;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleView);
        color = a.getColor(0, 0);
        a.recycle();
        // Builds the fill paint up front; getPaint creates it only once and returns the same
        // instance afterwards.
        getPaint();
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
        int mWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int mHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mWidth > 0 && mHeight > 0) {
            canvas.translate(getPaddingLeft() + (mWidth / 2), getPaddingTop() + (mHeight / 2));
            RectF rectF = new RectF(-mWidth / 2, -mHeight / 2, mWidth / 2, mHeight / 2);
            getPaint().setColor(color);
            canvas.drawArc(rectF, 0, 360, true, getPaint());
        }
    }
}
