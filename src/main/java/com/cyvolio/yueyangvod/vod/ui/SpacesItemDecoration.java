/*
 * Adds space pixels to the left and right of every item, and space above only the item at layout
 * position 0. For example, space 10 gives the first item a top of 10 and every other item 0.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //每个格子都设左右间距
        outRect.left = space;
        outRect.right = space;

        //只有第一个格子设顶部间距
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.top = space;
        }else{
            outRect.top = 0;
        }


    }
}
