/*
 * Shows a drop-down with two sort choices and highlights the stored one each time it opens. A tap
 * stores the new choice in private shared preferences, dismisses the popup and then tells the
 * listener given to the latest showPopup call. The choice is read from preferences on every
 * getSortType call rather than kept in a field, so any instance, on any context, sees the same
 * stored value.
 */
package com.welnora.minecloud.ui.storage.doc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnora.minecloud.R;

/**
 * Sort menu under the title bar's sort button: 0 sorts by time, 1 by name. The last choice is
 * kept, so a list opened later starts in the same order.
 */
public class SortPopupWindow extends PopupWindow implements View.OnClickListener {
    private static final String PREF_NAME = "doc_sort";
    private static final String KEY_SORT_TYPE = "sort_type";

    private final SharedPreferences prefs;
    private final TextView timeText;
    private final TextView nameText;
    private SortSelectListener listener;

    public SortPopupWindow(Context context) {
        // The last argument makes the popup focusable, so it takes key input such as back while it
        // is shown.
        super(View.inflate(context, R.layout.popup_window_sort, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The transparent drawable draws nothing; it is set so that touches outside the popup,
        // enabled on the next line, can dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        timeText = (TextView) getContentView().findViewById(R.id.tv_sort_by_time);
        nameText = (TextView) getContentView().findViewById(R.id.tv_sort_by_name);
        timeText.setOnClickListener(this);
        nameText.setOnClickListener(this);
    }

    public int getSortType() {
        // Defaults to 0, by time, when nothing has been stored yet.
        return prefs.getInt(KEY_SORT_TYPE, 0);
    }

    public void showPopup(View anchor, SortSelectListener listener) {
        this.listener = listener;
        // Both views are refreshed on every show, so the highlight follows a choice made through
        // another instance.
        timeText.setSelected(getSortType() == 0);
        nameText.setSelected(getSortType() == 1);
        showAsDropDown(anchor);
    }

    @Override
    public void onClick(View v) {
        // Any view other than timeText counts as name, so only the two views registered in the
        // constructor should use this listener.
        int type = v == timeText ? 0 : 1;
        // apply writes to disk in the background but updates the in-memory value at once, so
        // getSortType returns the new type immediately.
        prefs.edit().putInt(KEY_SORT_TYPE, type).apply();
        dismiss();
        if (listener != null) {
            listener.onSortSelected(type);
        }
    }

    public interface SortSelectListener {
        void onSortSelected(int index);
    }
}
