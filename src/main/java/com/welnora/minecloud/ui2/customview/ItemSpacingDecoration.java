package com.welnora.minecloud.ui2.customview;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of 8dp below every row of a vertical list except the last one.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing = (int) (8 * Resources.getSystem().getDisplayMetrics().density);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = spacing;
        }
    }
}
