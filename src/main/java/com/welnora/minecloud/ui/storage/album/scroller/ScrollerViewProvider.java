package com.welnora.minecloud.ui.storage.album.scroller;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Makes the two views of a FastScroller, the handle the user drags and the bubble with the section
 * title beside it, and hears when a drag starts and ends: the bubble shows only while dragging.
 * Subclasses that override onDragStart or onDragEnd call super.
 */
public class ScrollerViewProvider {
    private View handle;
    private TextView bubble;

    View provideHandleView(ViewGroup container) {
        handle = new View(container.getContext());
        handle.setBackgroundColor(Color.GRAY);
        handle.setLayoutParams(new LinearLayout.LayoutParams(dp(container, 6), dp(container, 48)));
        return handle;
    }

    TextView provideBubbleView(ViewGroup container) {
        bubble = new TextView(container.getContext());
        bubble.setBackgroundColor(Color.DKGRAY);
        bubble.setTextColor(Color.WHITE);
        bubble.setGravity(Gravity.CENTER);
        bubble.setPadding(dp(container, 8), dp(container, 4), dp(container, 8), dp(container, 4));
        bubble.setVisibility(View.INVISIBLE);
        return bubble;
    }

    public void onDragStart() {
        bubble.setVisibility(View.VISIBLE);
    }

    public void onDragEnd() {
        bubble.setVisibility(View.INVISIBLE);
    }

    private static int dp(View view, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                view.getResources().getDisplayMetrics());
    }
}
