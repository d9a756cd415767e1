package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.LinearLayout;

/**
 * A row of segments of which one is selected; the listener hears of each change of selection.
 * The segments are the child views.
 */
public class SegmentedControlView extends LinearLayout {

    public interface SelectionListener {
        void onSelectionChanged(int index);
    }

    private SelectionListener listener;
    private int selectedIndex = -1;
    private int itemMinWidth;

    public SegmentedControlView(Context context) {
        this(context, null);
    }

    public SegmentedControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnSelectionChangedListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewAdded(final View child) {
        super.onViewAdded(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedIndex(indexOfChild(v));
            }
        });
    }

    public void setItemMinWidth(int minWidth) {
        this.itemMinWidth = minWidth;
    }

    /**
     * One segment per text, tagged with the id at the same index; the segment at checkedIndex
     * starts selected.
     */
    public void setItems(String[] ids, String[] texts, int checkedIndex) {
        removeAllViews();
        selectedIndex = -1;
        for (int i = 0; i < texts.length; i++) {
            TextView item = new TextView(getContext());
            item.setText(texts[i]);
            item.setTag(ids[i]);
            item.setGravity(Gravity.CENTER);
            item.setMinWidth(itemMinWidth);
            addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        setSelectedIndex(checkedIndex);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        if (index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        if (listener != null) {
            listener.onSelectionChanged(index);
        }
    }
}
