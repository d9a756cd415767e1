/*
 * One label-and-value row for a file's details, inflated from item_file_detail_entry into this
 * frame. bind fills both texts and either makes the row clickable with a visible arrow or not
 * clickable with the arrow hidden. setItemData replaces only the value text and remembers the
 * value.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;

public class FileDetailItemView extends FrameLayout {

    private TextView nameView;
    private TextView dataView;
    private ImageView arrowView;
    private View itemView;
    private String itemData;

    public FileDetailItemView(Context context) {
        this(context, null);
    }

    public FileDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {

        itemView = View.inflate(context, R.layout.item_file_detail_entry, null);
        nameView = (TextView) itemView.findViewById(R.id.tv_item_name);
        dataView = (TextView) itemView.findViewById(R.id.tv_item_data);
        arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
        addView(itemView);
    }



    /**
     * The listener goes on the inflated child, not on this view, and passing isClick false clears
     * any earlier listener. INVISIBLE keeps the arrow's space, so rows stay aligned.
     */
    public void bind(String name, String data, boolean isClick, OnClickListener listener) {
        nameView.setText(name);
        dataView.setText(data);
        if (isClick) {
            arrowView.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(listener);
        } else {
            arrowView.setVisibility(INVISIBLE);
            itemView.setOnClickListener(null);
        }
    }

    /**
     * Returns the value last passed to setItemData, or null until then; bind does not update it.
     */
    public String getItemData() {
        return itemData;
    }

    public void setItemData(String itemData) {
        this.itemData = itemData;
        dataView.setText(itemData);
    }
}
