/*
 * Holds one VodBase and forwards view-type, view-holder and item-count queries to it, so an
 * adapter can take different data kinds through one type.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.content.Context;

public class VodData {
    private VodBase mData;

    public VodData(VodBase data) {
        mData = data;
    }

    public VodBase getData() {
        return mData;
    }

    public VodViewHolder createViewHolder(Context context, int viewType) {
        return mData.createViewHolder(context, viewType);
    }

    public int getViewType(int position) {
        return mData.getViewType(position);
    }

    public void setData(VodBase data) {
        mData = data;
    }

    public int getItemCount() {
        // Missing data counts as zero items.
        return mData == null ? 0 : mData.getItemCount();
    }
}
