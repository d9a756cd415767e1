/*
 * A TextView that always reports itself focused and passes on only focus-gain callbacks. Any
 * TextView behaviour that runs only while the view is focused therefore keeps running after focus
 * or window focus moves elsewhere.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class ScrollAlwaysTextView extends AppCompatTextView {
    public ScrollAlwaysTextView(Context context) {
        this(context, null);
    }

    public ScrollAlwaysTextView(Context context, AttributeSet attrs) {
        // Uses the platform text view style as the default, so unstyled instances look like plain
        // TextViews.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ScrollAlwaysTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss is swallowed here; only gains reach the superclass.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
