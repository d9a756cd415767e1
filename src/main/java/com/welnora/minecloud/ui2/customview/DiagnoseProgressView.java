/*
 * Draws a circular progress display: a light grey 5 dp ring, a filled wedge for the current
 * percentage starting at twelve o'clock, and the percentage as large centred text. setProgress
 * stores the value and redraws. All three parts share one Paint, so each step sets the style and
 * colour it depends on.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.welnora.minecloud.util.ScreenUtils2;

public class DiagnoseProgressView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds;
    private int progress;

    public DiagnoseProgressView(Context context) {
        this(context, null);
    }

    public DiagnoseProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiagnoseProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.parseColor("#EEEEEE"));
        bounds = new RectF();
    }

    private void drawRing(Canvas canvas) {
        paint.setColor(Color.parseColor("#EEEEEE"));
        paint.setStyle(Paint.Style.STROKE);

        int strokeWidth = ScreenUtils2.dpToPx(5);
        paint.setStrokeWidth(strokeWidth);
        // The radius is reduced by half the stroke so the whole stroke stays inside the view's
        // width.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - strokeWidth / 2, paint);
    }

    private void drawProgressArc(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);

        bounds.set(0, 0, getWidth(), getHeight());
        // The wedge starts at 270 degrees, straight up, and sweeps clockwise; progress 25 sweeps
        // 90 degrees to three o'clock. It keeps the colour that drawRing just set. Values over 100
        // give a sweep of 360 or more, which Canvas draws as a full disc.
        canvas.drawArc(bounds, 270, 360 * (progress / 100f), true, paint);
    }

    private void drawProgressText(Canvas canvas) {
        paint.setColor(Color.parseColor("#999999"));
        paint.setTextSize(ScreenUtils2.dpToPx(50));

        String name = progress + "%";
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
        // The baseline centres the text's top-to-bottom font box vertically, and x subtracts half
        // the measured width to centre the text horizontally.
        float newY = getHeight() - (getHeight() - fontTotalHeight) / 2 - fontMetrics.bottom;
        canvas.drawText(name, (int) (getWidth() / 2 - paint.measureText(name) / 2), newY, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawRing(canvas);
        drawProgressArc(canvas);
        drawProgressText(canvas);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
