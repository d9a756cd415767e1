package com.welnora.minecloud.ui2.customview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welnora.minecloud.util.ScreenUtils2;

/**
 * Leaves an 8 dp gap between the rows of a vertical list (none above the first).
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing = ScreenUtils2.dpToPx(8);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = parent.getChildAdapterPosition(view) > 0 ? spacing : 0;
    }
}
