/*
 * Lists past search words with the newest first. The user can remove one word, clear all of them
 * after confirming, or tap a word to search it again in FileSearchActivity. SearchHistory holds
 * the words. refreshHistory copies them in reverse into historyWords, tells the adapter, and hides
 * the clear button when nothing is left. onViewCreated builds the adapter and finds the button
 * before onActivityCreated makes the first refresh, since refreshHistory uses both. Each change to
 * the store, whether one removal or a full clear, is followed by refreshHistory so the rows match
 * the store.
 */
package com.welnora.minecloud.ui.storage.search.oldpage;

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
import com.welnora.minecloud.ui.storage.search.SearchHistory;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SearchHistoryFragment extends BaseFragment {
    private static final String TAG = SearchHistoryFragment.class.getSimpleName();
    private ListView historyList;
    private View clearHistoryButton;
    /**
     * A reversed copy of SearchHistory's list. It is null when the store returns null, and the
     * adapter counts that as zero rows.
     */
    private List<String> historyWords;
    private BaseAdapter adapter;
    private FileSearchActivity activity;

    /**
     * The activity is handed over through a setter, not fragment arguments. Only this factory sets
     * it; the item click falls back to the host activity when the system recreated the fragment.
     */
    public static SearchHistoryFragment newInstance(FileSearchActivity activity) {
        SearchHistoryFragment fragment = new SearchHistoryFragment();
        fragment.setActivity(activity);
        return fragment;
    }

    // Most recent search first
    private void refreshHistory() {
        if (SearchHistory.getHistory() == null) {
            historyWords = null;
        } else {
            historyWords = new ArrayList<>();
            // Index size - 1 - i walks the store from its end: stored [a, b, c] becomes rows c, b,
            // a.
            for (int i = 0; i < SearchHistory.getHistory().size(); ++i) {
                String word = SearchHistory.getHistory().get(SearchHistory.getHistory().size() - 1 - i);
                historyWords.add(word);
            }
        }
        // adapter and clearHistoryButton are set in onViewCreated, so this must not run before the
        // view exists.
        adapter.notifyDataSetChanged();
        // An empty list hides the clear-all button. The ListView's empty view then takes the place
        // of the rows.
        if (historyWords == null || historyWords.size() == 0) {
            clearHistoryButton.setVisibility(View.GONE);
        } else {
            clearHistoryButton.setVisibility(View.VISIBLE);
        }
    }

    private void setActivity(FileSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_search_history;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated comes after onViewCreated, so the adapter and button already exist for
        // this first fill.
        refreshHistory();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_clear_search_history:
                // Clearing asks first. The left button only dismisses, and only the right button
                // empties the store.
                ConfirmDialog2 dialog = new ConfirmDialog2(v.getContext());
                dialog.setTitleText(getString(R.string.search_history_clear_history));
                dialog.setContentText(getString(R.string.search_history_clear_history_hint));
                dialog.setLeftButtonRes(R.string.cancel);
                dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setRightButtonRes(R.string.ensure);
                dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear the store, then refresh so the rows and the button update before
                        // the dialog closes.
                        SearchHistory.clear();
                        refreshHistory();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    public void onViewCreated(final View layoutView, Bundle savedInstanceState) {
        super.onViewCreated(layoutView, savedInstanceState);
        clearHistoryButton = layoutView.findViewById(R.id.tv_clear_search_history);
        clearHistoryButton.setOnClickListener(this);
        historyList = (ListView) layoutView.findViewById(R.id.lv_search_history);
        historyList.setEmptyView(layoutView.findViewById(R.id.search_history_empty_view));
        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // Returns 0 for a null list, so getItem and getView, which index historyWords
                // directly, are only called when it holds rows.
                return historyWords == null ? 0 : historyWords.size();
            }

            @Override
            public Object getItem(int position) {
                return historyWords.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // A row is inflated only when there is no recycled view. Its holder is stored in
                // the tag, so the later binds skip findViewById.
                if (convertView == null) {
                    convertView = View.inflate(layoutView.getContext(), R.layout.item_file_search_history, null);
                    holder = new ViewHolder();
                    holder.wordText = (TextView) convertView.findViewById(R.id.tv_search_history_word);
                    holder.removeIcon = (ImageView) convertView.findViewById(R.id.iv_search_history_remove);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.wordText.setText(historyWords.get(position));
                // The listener is set again on every bind, because a recycled row would otherwise
                // keep the listener of the word it showed before.
                holder.removeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes by word value, not by position, and then rebuilds the reversed
                        // list from the store.
                        SearchHistory.remove(historyWords.get(position));
                        refreshHistory();
                    }
                });
                return convertView;
            }

            class ViewHolder {
                TextView wordText;
                ImageView removeIcon;
            }
        };
        historyList.setAdapter(adapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the reversed list, so it matches the row the user tapped.
                // A fragment the system recreated has no activity field set, so the host is used.
                FileSearchActivity target = activity != null ? activity : (FileSearchActivity) getActivity();
                target.searchFromHistory(historyWords.get(position));
            }
        });
    }
}
