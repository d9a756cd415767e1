/*
 * A top-right popup list of icon-and-label rows. show() builds the list, wraps the caller's
 * listener so that choosing a row also closes the popup, and stores that wrapper in a static field
 * that the row click handler reads. On dismiss the static field is cleared only if it still holds
 * this popup's wrapper, so a popup opened later keeps its own listener.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.ScreenUtils2;

public class IconListPopup extends PopupWindow {

    public IconListPopup(View contentView) {
        super(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shared by all instances: a row click in any popup goes to whichever wrapper was stored last.
     */
    private static OnItemSelectListener listener;

    private static View createContentView(final Context context, final String[] labels, final int[] icons) {
        // Null arrays or arrays of different lengths build no view and return null; labels[i]
        // pairs with icons[i].
        if (labels == null || icons == null || labels.length != icons.length)
            return null;

        View contentView = View.inflate(context, R.layout.popup_window_common, null);

        ListView lvItems = (ListView) contentView.findViewById(R.id.lv_popup_window_items);
        lvItems.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return labels.length;
            }

            @Override
            public Object getItem(int position) {
                return labels[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ItemViewHolder vh;

                // Rows are recycled through the view holder kept in the tag, so only new rows are
                // inflated.
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_popup_window_common, null);
                    vh = new ItemViewHolder();
                    vh.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    vh.name = (TextView) convertView.findViewById(R.id.tv_name);
                    convertView.setTag(vh);
                } else {
                    vh = (ItemViewHolder) convertView.getTag();
                }

                vh.icon.setImageResource(icons[position]);
                vh.name.setText(labels[position]);
                return convertView;
            }

            class ItemViewHolder {
                ImageView icon;
                TextView name;
            }
        });

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) listener.onItemSelected(position);
            }
        });

        return contentView;
    }

    public static void show(Context context, View anchor, String[] labels, int[] icons, final OnItemSelectListener listener) {
        final IconListPopup popup = new IconListPopup(createContentView(context, labels, icons));
        final OnItemSelectListener selectListener = new OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // The caller's listener must be non-null. It runs before the popup is dismissed,
                // so it sees the popup still showing.
                listener.onItemSelected(position);
                popup.dismiss();
            }
        };
        IconListPopup.listener = selectListener;
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Leaves the field alone if a newer popup has already replaced it.
                if (IconListPopup.listener == selectListener) IconListPopup.listener = null;
            }
        });
        // The transparent background, together with focusable and outside-touchable, lets a tap
        // outside or the back key close the popup.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // -1 selects the platform's default popup animation.
        popup.setAnimationStyle(-1);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // With TOP|RIGHT gravity, x counts in from the right edge and y down from the top. Both
        // come from ScreenUtils2.dipToPixels with 3 and 28, and the title bar height dimension is
        // added to y.
        int xOffset = ScreenUtils2.dipToPixels(context, 3);
        int yOffset = ScreenUtils2.dipToPixels(context, 28) + (int) anchor.getContext().getResources().getDimension(R.dimen.title_bar_height);
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, xOffset, yOffset);
    }

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }
}
