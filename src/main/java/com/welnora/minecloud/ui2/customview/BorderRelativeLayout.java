/*
 * Draws up to four coloured borders around a RelativeLayout, and each side has its own width and
 * colour read from the BorderLayout attributes. The layout always installs a BorderDrawable as its
 * real background. Any other background handed to setBackgroundDrawable becomes that drawable's
 * inner content instead. At draw time BorderDrawable shrinks its bounds by the four widths and
 * paints the inner drawable in that inset rectangle. It then fills each side that has a non-zero
 * width as a trapezoid, so neighbouring sides meet on a diagonal at the corners.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welnora.minecloud.R;

public class BorderRelativeLayout extends RelativeLayout {

    /**
     * Holds the view's actual background drawable; once created, the same instance is kept for the
     * life of the view.
     */
    private BorderDrawable borderDrawable;

    public BorderRelativeLayout(Context context) {
        this(context,null);
    }

    public BorderRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field has no initializer, so if super(...) already reached the setBackgroundDrawable
        // override below and created the drawable there, that instance is kept rather than
        // replaced.
        if (borderDrawable == null) {
            borderDrawable = new BorderDrawable();
        }
        if (attrs != null) {
            // Attributes are read in pairs per side, width then colour, in the order left, top,
            // right, bottom. A missing width gives 0, which means no border on that side, and a
            // missing colour gives opaque black. The int cast truncates dimensions to whole
            // pixels.
            TypedArray array = getResources().obtainAttributes(attrs,R.styleable.BorderLayout);
            int borderWidthLeft = (int) array.getDimension(0,0);
            int borderColorLeft = array.getColor(1,0xff000000);
            borderDrawable.setLeft(borderWidthLeft, borderColorLeft);
            int borderWidthTop = (int) array.getDimension(2,0);
            int borderColorTop = array.getColor(3,0xff000000);
            borderDrawable.setTop(borderWidthTop, borderColorTop);
            int borderWidthRight = (int) array.getDimension(4,0);
            int borderColorRight = array.getColor(5,0xff000000);
            borderDrawable.setRight(borderWidthRight, borderColorRight);
            int borderWidthBottom = (int) array.getDimension(6,0);
            int borderColorBottom = array.getColor(7,0xff000000);
            borderDrawable.setBottom(borderWidthBottom, borderColorBottom);
            array.recycle();
        }
        if (getBackground() != null) {
            borderDrawable.setDrawable(borderDrawable);
        }
        // Passing this same instance takes the first branch of the override, which is what
        // actually installs the border drawable as the view background.
        setBackgroundDrawable(borderDrawable);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Only the border drawable itself reaches View's background. Anything else, including a
        // background set later from code, is stored as the inner drawable and painted inside the
        // borders.
        if (background == borderDrawable) {
            super.setBackgroundDrawable(background);
        } else {
            if (borderDrawable == null) {
                borderDrawable = new BorderDrawable();
            }
            borderDrawable.setDrawable(background);
        }
    }

    /**
     * Paints an optional inner drawable inset by the border widths, then paints the four border
     * bands around it. Widths are in pixels and colours are packed ARGB ints; a width of 0 or less
     * skips that side.
     */
    public static final class BorderDrawable extends Drawable {

        private int leftWidth = 0;
        private int rightWidth = 0;
        private int leftColor = 0xff000000;
        private int rightColor = 0xff000000;

        private int topWidth = 0;
        private int bottomWidth = 0;
        private int topColor = 0xff000000;
        private int bottomColor = 0xff000000;

        /**
         * Inner content, which may be null; its bounds are overwritten on every draw.
         */
        private Drawable drawable;
        private Paint paint = new Paint();
        private Rect bounds = new Rect();
        private Path path = new Path();

        /**
         * Outer bounds minus the four widths, recomputed on each draw.
         */
        private Rect insetBounds;

        public BorderDrawable(Drawable drawable){
            this.drawable = drawable;
        }

        public BorderDrawable(){
            this(null);
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public void setLeftWidth(int leftWidth) {
            this.leftWidth = leftWidth;
        }

        /**
         * Width-and-colour pair setter used by the layout's constructor; setTop, setRight and
         * setBottom follow the same pattern.
         */
        public void setLeft(int borderWidthLeft, int borderColorLeft) {
            setLeftWidth(borderWidthLeft);
            setLeftColor(borderColorLeft);
        }

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

        public int getLeftWidth() {
            return leftWidth;
        }

        public void setRightWidth(int rightWidth) {
            this.rightWidth = rightWidth;
        }

        public void setTop(int borderWidthTop, int borderColorTop) {
            setTopWidth(borderWidthTop);
            setTopColorValue(borderColorTop);
        }

        public int getRightWidth() {
            return rightWidth;
        }

        public void setLeftColor(int leftColor) {
            this.leftColor = leftColor;
        }

        public void setRight(int borderWidthRight, int borderColorRight) {
            setRightWidth(borderWidthRight);
            setRightColorValue(borderColorRight);
        }

        public int getLeftColor() {
            return leftColor;
        }

        public void setRightColorValue(int rightColor) {
            this.rightColor = rightColor;
        }

        public void setBottom(int borderWidthBottom, int borderColorBottom) {
            setBottomWidth(borderWidthBottom);
            setBottomColor(borderColorBottom);
        }

        public int getRightColor() {
            return rightColor;
        }

        public void setTopWidth(int topWidth) {
            this.topWidth = topWidth;
        }

        public int getTopWidth() {
            return topWidth;
        }

        public void setBottomWidth(int bottomWidth) {
            this.bottomWidth = bottomWidth;
        }

        public int getBottomWidth() {
            return bottomWidth;
        }

        public void setTopColorValue(int topColor) {
            this.topColor = topColor;
        }

        public int getTopColorValue() {
            return topColor;
        }

        public void setBottomColor(int bottomColor) {
            this.bottomColor = bottomColor;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // copyBounds returns a new Rect each time, so bounds keeps the outer rectangle while
            // insetBounds is moved inward. For example, bounds 0,0,100,50 with left 4, top 2,
            // right 4 and bottom 2 give an inset of 4,2,96,48.
            bounds = copyBounds();
            insetBounds = copyBounds();

            insetBounds.left += leftWidth;
            insetBounds.right -= rightWidth;
            insetBounds.top += topWidth;
            insetBounds.bottom -= bottomWidth;
            // The drawable's own bounds are set to the inset only while the inner drawable is
            // drawn, then restored straight after, so the border paths below are built from the
            // outer rectangle.
            setBounds(insetBounds);

            if (drawable != null) {
                drawable.setBounds(insetBounds);
                drawable.draw(canvas);
            }

            setBounds(bounds);

            // The Paint is reused across draws, so every property the border fills rely on is
            // reset here.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(0);

            canvas.save();

            // Each side is a trapezoid joining two outer corners to two inner corners. With the
            // example above, the left band runs (0,0), (4,2), (4,48), (0,50). The top band shares
            // the diagonal edge (0,0)-(4,2) with it, which gives mitred corners.
            if (leftWidth > 0) {
                path.reset();
                paint.setColor(leftColor);

                path.moveTo(bounds.left, bounds.top);
                path.lineTo(bounds.left + leftWidth, bounds.top + topWidth);
                path.lineTo(bounds.left + leftWidth, bounds.bottom - bottomWidth);
                path.lineTo(bounds.left, bounds.bottom);
                path.close();

                canvas.drawPath(path, paint);
            }

            if (rightWidth > 0) {
                path.reset();
                paint.setColor(rightColor);
                path.moveTo(bounds.right, bounds.top);
                path.lineTo(bounds.right - rightWidth, bounds.top + topWidth);
                path.lineTo(bounds.right - rightWidth, bounds.bottom - bottomWidth);
                path.lineTo(bounds.right, bounds.bottom);
                path.close();

                canvas.drawPath(path, paint);
            }

            if (topWidth > 0) {
                path.reset();
                paint.setColor(topColor);

                path.moveTo(bounds.left, bounds.top);
                path.lineTo(bounds.left + leftWidth, bounds.top + topWidth);
                path.lineTo(bounds.right - rightWidth, bounds.top + topWidth);
                path.lineTo(bounds.right, bounds.top);
                path.close();

                canvas.drawPath(path, paint);
            }

            // Mirrors the top band, using the inner bottom edge bounds.bottom - bottomWidth.
            if (bottomWidth > 0) {
                path.reset();
                paint.setColor(bottomColor);
                path.moveTo(bounds.left, bounds.bottom);
                path.lineTo(bounds.left + leftWidth, bounds.bottom - bottomWidth);
                path.lineTo(bounds.right - rightWidth, bounds.bottom - bottomWidth);
                path.lineTo(bounds.right, bounds.bottom);
                path.close();

                canvas.drawPath(path, paint);
            }

            canvas.restore();
        }

        public int getBottomColor() {
            return bottomColor;
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }

}
