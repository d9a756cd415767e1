/*
 * A bottom-anchored list of text options, each with an optional icon, plus a cancel entry.
 * showOptions and showOptionsWithIcons build the dialog, bind the options through setupList, store
 * the listener and show it. Tapping a row reports that row's position to the listener and then
 * dismisses. Cancel only dismisses and reports nothing.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

public class MoreOptionDialog extends BaseDialog {

    private ListView listView;
    /**
     * showOptionsWithIcons assigns this after setupList. It is read only at click time, so the
     * order does not matter, and it may be null.
     */
    private OnOptionSelectedListener listener;

    public interface OnOptionSelectedListener {
        void onOptionSelected(int index);
    }

    /**
     * Same as showOptionsWithIcons with no icon array, so every row is text only.
     */
    public static void showOptions(Context ctx, String[] options, OnOptionSelectedListener listener) {

        showOptionsWithIcons(ctx, options, null, listener);
    }

    public static void showOptionsWithIcons(Context ctx, String[] options,
                                            int[] icons, OnOptionSelectedListener listener) {
        MoreOptionDialog dialog = new MoreOptionDialog(ctx);
        dialog.setupList(options, icons);
        dialog.listener = listener;
        dialog.setCanceledOnTouchOutside(true);
        // getWindow() is checked for null before moving the window to the bottom edge.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        dialog.show();
    }

    public MoreOptionDialog(Context context) {
        this(context, R.style.BottomShowDialog);
    }

    public MoreOptionDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_more_option);
        listView = (ListView) findViewById(R.id.lv_more_option);
        findViewById(R.id.tv_more_option_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setupList(final String[] items, final int[] icons) {
        // With null or no options, no adapter or click listener is set. The dialog still shows,
        // with an empty list and only the cancel entry working.
        if (items == null || items.length == 0) {
            return;
        }

        BaseAdapter adapter = new BaseAdapter() {

            // The holder is kept in the row view's tag so that recycled rows skip the findViewById
            // lookups.
            class ViewHolder {
                TextView nameView;
                ImageView iconView;
            }

            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int i) {
                return items[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ViewHolder holder;
                if (view == null) {
                    view = View.inflate(getContext(), R.layout.item_dialog_more_option, null);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.tv_item_name);
                    holder.iconView = (ImageView) view.findViewById(R.id.iv_item_icon);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                holder.nameView.setText(items[i]);
                // The icon is hidden first on every bind because a recycled row may still show an
                // icon from another position. Only a positive id at index i shows one. For
                // example, with icons {id, 0} and three options, row 1 has id 0 and row 2 lies
                // past the array's end, so both stay hidden.
                holder.iconView.setVisibility(View.GONE);
                if (icons != null && icons.length > i) {
                    int icon = icons[i];
                    if (icon > 0) {
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageResource(icon);
                    }
                }
                return view;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the row position, which equals the index into the options array because the
                // list has no headers.
                if (listener != null) {
                    listener.onOptionSelected(i);
                }
                dismiss();
            }
        });
    }
}
