/*
 * Base view holder that subclasses fill from a VodData at a position and update when their focus
 * changes; the nested listener lets a row scroll a focused item to its centre.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class  VodViewHolder extends RecyclerView.ViewHolder{
    public VodViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * 获取焦点的处理逻辑
     */
    public abstract void focusChange(boolean hasFocus);

    public abstract void fillData(VodAdapter adapter,VodData data, int position);

    /**
     * 功能说明:当item获得焦点的时候，滚动到屏幕中央。
     */
    public interface ItemFocusChangeListener{
        void smoothToCenter(int position);

    }
}
