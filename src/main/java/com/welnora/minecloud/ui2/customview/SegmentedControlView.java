/*
 * Builds one TextView per text each time setItems runs and drops the views built before. The
 * checked segment is kept in checkedIndex and shown only by colour: a white background with black
 * text, against transparent with white text. Each click listener compares its own index with
 * checkedIndex, so tapping the segment that is already checked neither redraws nor notifies.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of segments in the title bar; one of them is checked at a time. Tapping a segment checks it
 * and tells the listener its id and text.
 */
public class SegmentedControlView extends LinearLayout {

    public interface SelectionListener {
        void onSelectionChanged(String id, String text);
    }

    /**
     * Read only while setItems builds the segments, so it must be set before setItems to take
     * effect.
     */
    private int itemMinWidth;
    /**
     * -1 means no segment is checked before setItems runs.
     */
    private int checkedIndex = -1;
    private String[] ids;
    private String[] texts;
    private SelectionListener listener;

    public SegmentedControlView(Context context) {
        this(context, null);
    }

    public SegmentedControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setItemMinWidth(int minWidth) {
        this.itemMinWidth = minWidth;
    }

    public void setOnSelectionChangedListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * ids and texts pair up by index; the segment at defaultCheckedIndex starts checked, without
     * telling the listener.
     */
    public void setItems(String[] ids, String[] texts, int defaultCheckedIndex) {
        this.ids = ids;
        this.texts = texts;
        removeAllViews();
        for (int i = 0; i < texts.length; i++) {
            // A final copy of the index for the anonymous listener to capture.
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(texts[i]);
            item.setGravity(Gravity.CENTER);
            item.setMinWidth(itemMinWidth);
            // The padding is 8 raw pixels, not scaled by the screen density.
            item.setPadding(8, 8, 8, 8);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index != checkedIndex) {
                        check(index);
                        if (listener != null) {
                            // The id and text are looked up from the fields when the tap happens,
                            // so each arrives paired with its segment's index from the latest
                            // setItems.
                            listener.onSelectionChanged(SegmentedControlView.this.ids[index], SegmentedControlView.this.texts[index]);
                        }
                    }
                }
            });
            addView(item);
        }
        // An index outside the children leaves every segment unchecked, although checkedIndex
        // still takes that value.
        check(defaultCheckedIndex);
    }

    private void check(int index) {
        checkedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            boolean checked = i == index;
            item.setBackgroundColor(checked ? Color.WHITE : Color.TRANSPARENT);
            item.setTextColor(checked ? Color.BLACK : Color.WHITE);
        }
    }
}
