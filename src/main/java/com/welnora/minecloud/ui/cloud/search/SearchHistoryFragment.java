/*
 * Shows the saved search keywords newest first and lets the user rerun a keyword in the owning
 * search activity, remove one keyword, or clear all keywords after a confirmation dialog. The
 * adapter reads a local reversed copy of SearchHistoryManager's list. Each change goes to
 * SearchHistoryManager first, and refreshHistory then rebuilds the copy, notifies the adapter and
 * shows or hides the clear button. refreshHistory needs the adapter and clear button that
 * onViewCreated creates, so its first call comes from onActivityCreated.
 */
package com.welnora.minecloud.ui.cloud.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.ui.activity.FileSearchActivity;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史
 */
public class SearchHistoryFragment extends BaseFragment {

    private final static String TAG = SearchHistoryFragment.class.getSimpleName();

    // 搜索历史
    private ListView historyListView;
    /**
     * Anonymous adapter created in onViewCreated that reads historyItems directly; a null
     * historyItems counts as zero rows.
     */
    private BaseAdapter historyAdapter;

    // 清空搜索历史按钮
    private View clearButton;

    // 历史关键词
    private List<String> historyItems;

    /**
     * Activity passed in through newInstance; item clicks use it, or the host from getActivity()
     * when this field was never set.
     */
    private FileSearchActivity activity;

    /**
     * The activity is stored in a plain field through setActivity, not in the arguments bundle.
     */
    public static SearchHistoryFragment newInstance(FileSearchActivity activity) {
        SearchHistoryFragment historyFragment = new SearchHistoryFragment();
        historyFragment.setActivity(activity);
        return historyFragment;
    }

    private void setActivity(FileSearchActivity activity) {
        this.activity = activity;
    }



    /**
     * Rebuilds historyItems from SearchHistoryManager in reverse order. For example, stored [a, b,
     * c] becomes [c, b, a], so the most recently stored keyword is on top. A null history leaves
     * historyItems null, which the adapter shows as an empty list.
     */
    private void refreshHistory() {

        if (SearchHistoryManager.getHistory() == null) {
            historyItems = null;
        } else {
            historyItems = new ArrayList<String>();

            for (int i = 0; i < SearchHistoryManager.getHistory().size(); i++) {
                // 后加入的越往上排
                String item = SearchHistoryManager.getHistory().get(SearchHistoryManager.getHistory().size() - 1 - i);
                historyItems.add(item);
            }
        }

        // Notifying after historyItems is replaced makes the ListView call getCount and getView
        // again; without it the rows would keep showing the old keywords.
        historyAdapter.notifyDataSetChanged();

        // There is nothing to clear when the list is null or empty, so the button is hidden and
        // the empty view set in onViewCreated shows alone.
        if (historyItems == null || historyItems.size() == 0) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_search_history;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshHistory();
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Only the clear button's id is handled here; every other click was already passed to the
        // base class above.
        switch (view.getId()) {
            case R.id.tv_clear_search_history: {
                ConfirmDialog2 clearHisoryDiaog = new ConfirmDialog2(hostActivity);
                clearHisoryDiaog.setTitleText("清空搜索记录");
                clearHisoryDiaog.setMessageText("您确认要清空搜索记录吗？");
                clearHisoryDiaog.setNegativeText("取消");
                // Cancelling only closes the dialog and leaves the history untouched.
                clearHisoryDiaog.setNegativeListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                clearHisoryDiaog.setPositiveText("确定");
                clearHisoryDiaog.setPositiveListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the stored history before refreshing makes the rebuilt list
                        // empty, which also hides the clear button.
                        SearchHistoryManager.clearHistory();
                        refreshHistory();
                        dialog.dismiss();
                    }
                });
                clearHisoryDiaog.show();
                break;
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        clearButton = view.findViewById(R.id.tv_clear_search_history);
        clearButton.setOnClickListener(this);

        historyListView = (ListView) view.findViewById(R.id.lv_search_history);
        // The empty view is shown whenever getCount returns 0, including before any history
        // exists.
        historyListView.setEmptyView(view.findViewById(R.id.search_history_empty_view));

        historyAdapter = new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                SearchHistoryViewHolder holder;

                // Rows are recycled: a row's views are looked up once, kept in a holder on the
                // row's tag, and reused when the ListView hands the row back.
                if (convertView == null) {
                    convertView = View.inflate(hostActivity, R.layout.item_file_search_history, null);

                    holder = new SearchHistoryViewHolder();
                    holder.text = (TextView) convertView.findViewById(R.id.tv_search_history_word);
                    holder.removeButton = (ImageView) convertView.findViewById(R.id.iv_search_history_remove);

                    convertView.setTag(holder);

                } else {
                    holder = (SearchHistoryViewHolder) convertView.getTag();
                }

                holder.text.setText(historyItems.get(position));

                // The listener is set again on every bind so that a recycled row removes the
                // keyword at its current position. Removal is by keyword text, followed by a full
                // refresh.
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SearchHistoryManager.removeHistory(historyItems.get(position));
                        refreshHistory();
                    }
                });

                return convertView;
            }


            @Override
            public long getItemId(int position) {
                return position;
            }


            @Override
            public Object getItem(int position) {
                return historyItems.get(position);
            }


            @Override
            public int getCount() {
                return historyItems == null ? 0 : historyItems.size();
            }
            class SearchHistoryViewHolder {
                TextView text;
                ImageView removeButton;
            }
        };
        historyListView.setAdapter(historyAdapter);

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the stored activity, or casts the fragment's host when the field is null.
                FileSearchActivity target = activity != null ? activity : (FileSearchActivity) getActivity();
                target.startSearch(historyItems.get(position));
            }
        });
    }
}
