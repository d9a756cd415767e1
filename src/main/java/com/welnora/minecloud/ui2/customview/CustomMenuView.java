/*
 * Draws a settings-style menu row entirely by hand: an optional icon at the left, a title after
 * it, an optional right subtitle, an optional arrow at the right edge and optional divider lines.
 * initAttributes configures everything from the custom_menu_view attributes. It also fixes the row
 * height, padding and background and decodes the bitmaps, while the setters change single fields
 * and invalidate. Icon and arrow placement uses itemHeight, while text is centred on getHeight();
 * the two agree because onMeasure pins the height to itemHeight. The arrow rectangle depends on
 * the width and is refreshed in onLayout.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.ScreenUtils2;

public class CustomMenuView extends View {

    private String title;
    private String rightSubtitle;
    private boolean showArrow;
    private boolean showTopDivider;
    private boolean showBottomDivider;
    private int titleColor;
    private int rightSubtitleColor;
    private boolean showBottomIndent;

    private int itemHeight;
    private int horizontalPadding;
    private Paint paint;
    private Bitmap arrowBitmap;
    private Rect arrowSrcRect;
    private Rect arrowDstRect;

    private Bitmap iconBitmap;
    private Rect iconSrcRect;
    private Rect iconDstRect;
    /**
     * When false, the title is drawn grey and the pressed-state background is replaced by plain
     * white; every other part draws the same.
     */
    private boolean enabled = true;

    public CustomMenuView(Context context) {
        this(context, null);
    }

    public CustomMenuView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomMenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    private void drawIcon(Canvas canvas) {
        if (iconBitmap != null) {
            paint.setFilterBitmap(true);
            canvas.drawBitmap(iconBitmap, iconSrcRect, iconDstRect, paint);
        }
    }

    private void initAttributes(AttributeSet attrs) {
        // Indices are 0 title, 1 icon, 2 right subtitle, 3 top divider, 4 bottom divider, 5 arrow,
        // 6 bottom indent, 7 title colour and 8 subtitle colour. Both colours are read as resource
        // ids, not colour values; 0 means the draw methods fall back to their default colour.
        TypedArray custom_menu_view = getContext().obtainStyledAttributes(attrs, R.styleable.custom_menu_view);
        title = custom_menu_view.getString(0);
        rightSubtitle = custom_menu_view.getString(2);
        showArrow = custom_menu_view.getBoolean(5, false);
        showTopDivider = custom_menu_view.getBoolean(3, false);
        showBottomDivider = custom_menu_view.getBoolean(4, false);
        showBottomIndent = custom_menu_view.getBoolean(6, false);
        int icon = custom_menu_view.getResourceId(1, 0);
        titleColor = custom_menu_view.getResourceId(7, 0);
        rightSubtitleColor = custom_menu_view.getResourceId(8, 0);
        custom_menu_view.recycle();

        // In edit mode the fixed pixel values 108 and 32 replace the dimension resources.
        itemHeight = isInEditMode() ? 108 : (int) getResources().getDimension(R.dimen.mine_x9_list_item_height);
        horizontalPadding = isInEditMode() ? 32 : (int) getResources().getDimension(R.dimen.mine_x9_list_item_horizontal_padding);
        // The same padding is applied on all four sides, but only the left and right padding are
        // used by the drawing code.
        setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
        setBackgroundResource(R.drawable.mine_fragment_listitem_selector);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (icon != 0) {
            iconBitmap = BitmapFactory.decodeResource(getResources(), icon);
            iconSrcRect = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
            // The icon is centred vertically in a row of itemHeight. For example, height 108 and a
            // 48-pixel icon give top 30 and bottom 78, with the left edge at the padding.
            iconDstRect = new Rect(getPaddingLeft(),
                    itemHeight / 2 - iconBitmap.getHeight() / 2,
                    getPaddingLeft() + iconBitmap.getWidth(),
                    itemHeight / 2 + iconBitmap.getHeight() / 2);
        }
        if (showArrow) {
            loadArrow();
        }
    }

    private void loadArrow() {
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
        arrowSrcRect = new Rect(0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight());
        // Before layout getWidth() is 0; onLayout recomputes this rectangle.
        arrowDstRect = new Rect(getWidth() - getPaddingRight() - arrowBitmap.getWidth(),
                itemHeight / 2 - arrowBitmap.getHeight() / 2,
                getWidth() - getPaddingRight(),
                itemHeight / 2 + arrowBitmap.getHeight() / 2);
    }

    private void drawTitle(Canvas canvas) {
        if (!TextUtils.isEmpty(title)) {
            // titleColor holds a colour resource id. A value of 0 picks album_list_item_name, and
            // a disabled row always uses common_gray.
            int titleColor = enabled?(this.titleColor==0 ? R.color.album_list_item_name : this.titleColor) : R.color.common_gray;
            paint.setColor(ContextCompat.getColor(getContext(), titleColor));
            paint.setTextSize(getResources().getDimension(R.dimen.mine_x9_list_item_text_size));

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
            // Centres the text's full top-to-bottom font box in the view. With height 108 and
            // metrics top -30 and bottom 8, the box is 38 tall and the baseline lands at 108 - 35
            // - 8 = 65, so the glyphs span 35 to 73.
            float newY = getHeight() - (getHeight() - fontTotalHeight) / 2 - fontMetrics.bottom;

            // The gap between icon and title equals the horizontal padding; with padding 32 and
            // the icon ending at 80, the title starts at 112.
            int startDx = iconDstRect == null ? horizontalPadding : horizontalPadding + iconDstRect.right;

            canvas.drawText(title, startDx, newY, paint);
        }
    }

    private void drawRightSubtitle(Canvas canvas) {
        if (!TextUtils.isEmpty(rightSubtitle)) {
            int rightSubtitleColor = this.rightSubtitleColor == 0 ? R.color.color_red : this.rightSubtitleColor;
            paint.setColor(ContextCompat.getColor(getContext(), rightSubtitleColor));
            paint.setTextSize(getResources().getDimension(R.dimen.mine_x9_list_item_text_size));

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
            float newY = getHeight() - (getHeight() - fontTotalHeight) / 2 - fontMetrics.bottom;

            // Right-aligned to the right padding. When the arrow is shown, the subtitle instead
            // ends one horizontal padding before the arrow's left edge.
            int startDx = (int) (getWidth() - getPaddingRight() - paint.measureText(rightSubtitle));
            if (showArrow && arrowDstRect != null) {
                startDx = (int) (arrowDstRect.left - horizontalPadding - paint.measureText(rightSubtitle));
            }
            canvas.drawText(rightSubtitle, startDx, newY, paint);
        }
    }

    private void drawArrow(Canvas canvas) {
        // Relies on arrowBitmap being loaded; initAttributes and setShowArrow both load it
        // whenever showArrow becomes true.
        if (showArrow) {
            paint.setFilterBitmap(true);
            canvas.drawBitmap(arrowBitmap, arrowSrcRect, arrowDstRect, paint);
        }
    }

    private void drawDividers(Canvas canvas) {
        paint.setColor(ContextCompat.getColor(getContext(), R.color.common_divider_color));
        // Dividers are half a dp thick, or 1 pixel in edit mode; all three lines share this colour
        // and width.
        paint.setStrokeWidth(isInEditMode() ? 1 : ScreenUtils2.dpToPx(0.5f));
        int margin = (int) getResources().getDimension(R.dimen.horizontal_divider_line_margin);
        if (showTopDivider) {
            canvas.drawLine(margin, 0, getWidth() - margin, 0, paint);
        }
        if (showBottomDivider) {
            canvas.drawLine(margin, getHeight(), getWidth() - margin, getHeight(), paint);
        }

        if (showBottomIndent) {
            // The indent line starts 15 dp from the left and runs to the full width, unlike the
            // dividers, which keep the margin on both ends.
            canvas.drawLine(isInEditMode() ? 30 : ScreenUtils2.dpToPx(15), getHeight(), getWidth(), getHeight(), paint);

        }
    }

    public boolean isItemEnable() {
        return this.enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIcon(canvas);
        drawTitle(canvas);
        drawRightSubtitle(canvas);
        drawArrow(canvas);
        drawDividers(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a layout change can change getWidth(), so the arrow rectangle is refreshed only then.
        if (changed) {
            if (arrowDstRect != null) {
                arrowDstRect.set(getWidth() - getPaddingRight() - arrowBitmap.getWidth(),
                        itemHeight / 2 - arrowBitmap.getHeight() / 2,
                        getWidth() - getPaddingRight(),
                        itemHeight / 2 + arrowBitmap.getHeight() / 2);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the size the parent offers, and the height is always itemHeight
        // whatever the parent asks.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
    }

    public void setItemEnable(boolean enabled) {
        this.enabled = enabled;
        // Disabling also removes the pressed-state selector, so the row no longer shows touch
        // feedback.
        setBackgroundResource( this.enabled ?  R.drawable.mine_fragment_listitem_selector : R.color.white);
        invalidate();
    }

    public void setRightSubtitle(String rightSubtitle) {
        this.rightSubtitle = rightSubtitle;
        invalidate();
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
        // The arrow is decoded only once. If this runs after layout, getWidth() is already known,
        // so the rectangle built in loadArrow is placed correctly.
        if (showArrow && arrowBitmap == null) {
            loadArrow();
        }
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }
}
