/*
 * ViewHolder for one category cell: it inflates item_vod_category, shows the name of the category
 * at the bound position, and switches the FocusLayout's focused look when focusChange is called.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.net.response.CategoryData;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.view.FocusLayout;

/**
 * 分类详情的ViewHolder
 */
public class CategoryViewHolder extends VodViewHolder {

    private FocusLayout mFocusLayout;

    private TextView mTitle;

    private VodAdapter mAdapter;

    private int mPosition;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        initUI(itemView);
    }

    public static CategoryViewHolder createViewHolder(Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_vod_category, null);
        CategoryViewHolder holder = new CategoryViewHolder(itemView);

        // The item view must be focusable so that focus navigation can land on it and focusChange
        // calls follow.
        itemView.setFocusable(true);
        return holder;
    }

    private void initUI(View itemView) {
        mFocusLayout = (FocusLayout) itemView.findViewById(R.id.fl_focus);
        mTitle = (TextView) itemView.findViewById(R.id.tv_title);
    }

    @Override
    public void fillData(VodAdapter adapter, VodData data, int position) {
        mAdapter = adapter;
        mPosition = position;

        // data.getData() must hold a VodCategoryData here, or the cast throws. The position
        // indexes straight into its categoryList, so it must lie within that list.
        VodAdapter.VodCategoryData VCD= (VodAdapter.VodCategoryData)data.getData();
        CategoryData.Category category = VCD.categoryList.get(position);

        // A null or empty name clears the title text.
        if (!TextUtils.isEmpty(category.getName())) {
            mTitle.setText(category.getName());
        } else {
            mTitle.setText("");
        }

        XLLogVod.i("FocusTAG", "CategoryViewHolder fillData position : " + position);

    }

    /**
     * Only forwards focus to the FocusLayout; the stored position is used solely in the log
     * message.
     */
    @Override
    public void focusChange(boolean hasFocus) {
        if (hasFocus) {//聚焦
            mFocusLayout.onFocused();
            XLLogVod.d("FocusTAG", "VideoGroupViewHolder onFocusChange mPosition : " + mPosition);

        } else {//离开聚焦
            mFocusLayout.onUnFocused();
        }
    }
}
