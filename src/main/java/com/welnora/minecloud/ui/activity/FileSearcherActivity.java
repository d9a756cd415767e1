/*
 * Shows a search screen for files on the current device, with a text box, a list of recent
 * searches and a six-tab pager of result fragments. A search starts from the keyboard or from a
 * history tap. It is recorded in SearchHistoryManager, reported to StatManager and sent through
 * DevSearchFileRequest, and the callback flattens the response into one list sorted by time that
 * goes to every fragment. The fragments list built in setupTabs is shared by search, its callback
 * and the event handler, and the last keyword lets EventBus events rerun the search. bindViews
 * must run before initViews, and the EventBus registration lasts from onCreate to onDestroy.
 */
package com.welnora.minecloud.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseEvent;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.download.DownloadStateEvent;
import com.welnora.minecloud.device.protocol.fdrawer.DevSearchFileRequest;
import com.welnora.minecloud.manager.event.CloudFileChangedEvent;
import com.welnora.minecloud.manager.event.DeviceOfflineEvent;
import com.welnora.minecloud.manager.event.DownloadStartedEvent;
import com.welnora.minecloud.manager.event.FileDeletedEvent;
import com.welnora.minecloud.ui.cloud.search.SearchHistoryManager;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.search.FileSearchView;
import com.welnora.minecloud.ui.search.SearchAllFragment;
import com.welnora.minecloud.ui.search.SearchFileData;
import com.welnora.minecloud.ui.search.SearchPicFragment;
import com.welnora.minecloud.ui.search.SearchUnPicFragment;
import com.welnora.minecloud.util.NoScrollViewPager;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.TabCursorHelper;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 这里绘制了搜索框和分类的tab
 */
public class FileSearcherActivity extends BaseActivity {

    /**
     * Starts the activity only when the network is connected and DeviceManager reports a current
     * device that is online. Otherwise it shows a toast for the first check that fails and returns
     * without starting anything.
     */
    public static void launch(Activity activity) {
        if (!NetworkUtil.isConnected(activity)) {
            ToastUtil2.show("网络未连接，请检查网络设置");
            return;
        }

        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (null == device) {
            ToastUtil2.show("获取设备信息失败");
        } else if (!device.isOnline()) {
            ToastUtil2.show("您的设备已离线，请稍后再试");
        } else {
            activity.startActivity(new Intent(activity, FileSearcherActivity.class));
        }
    }

    /**
     * Tab titles, indexed in step with the fragments list: getPageTitle(i) returns TAB_TITLES[i]
     * for fragments.get(i), so both must keep six entries in the same order. The length also sizes
     * the cursor and the offscreen page limit.
     */
    private static final String[] TAB_TITLES = {"全部", "文档", "图片", "视频", "音乐", "其它"};

    /**
     * Built once in setupTabs. search and onEventMainThread cast every entry to FileSearchView, so
     * any fragment added here must implement it.
     */
    private List<BaseFragment> fragments;

    private View cursorView;

    private EditText searchInput;
    private ImageView clearButton;
    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;
    private ListView historyList;
    private TextView emptyHistoryView;
    private RelativeLayout historyLayout;
    private boolean historyVisible = true;

    /**
     * Last keyword searched, set by editor actions and history taps. onEventMainThread reruns the
     * search with it when files change, and skips the rerun while it is null or empty.
     */
    private String keyword;

    private BaseAdapter historyAdapter;
    /**
     * Display copy of the history with the newest word first, rebuilt by refreshHistory. It is
     * null when the manager returns null, which makes the adapter count zero.
     */
    private List<String> historyWords;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            // Clearing the text fires the TextWatcher, which hides this button and brings the
            // history panel back.
            case R.id.iv_clear_text:
                searchInput.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_searcher);
        bindViews();
        initViews();
        // Registered here and unregistered in onDestroy, so onEventMainThread only receives events
        // while the activity exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setupTabs(TabLayout tabLayout) {
        // The integer passed to each newInstance goes to the fragment as is. The list position,
        // not that integer, decides which tab title the fragment gets.
        fragments = new ArrayList<>();
        fragments.add(SearchAllFragment.newInstance(0));
        fragments.add(SearchUnPicFragment.newInstance(4));
        fragments.add(SearchPicFragment.newInstance(5));
        fragments.add(SearchPicFragment.newInstance(2));
        fragments.add(SearchUnPicFragment.newInstance(3));
        fragments.add(SearchUnPicFragment.newInstance(0));
        // With five offscreen pages all six fragments stay alive, so switching tabs shows the
        // results each one has already received.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_TITLES[position];
            }
        });

        tabLayout.setupWithViewPager(viewPager);

        cursorView = findViewById(R.id.viewpager_cursor);

        // Moves the tab cursor with the fractional offset while the pager scrolls, so it follows
        // the finger, then snaps it with offset 0 once a page is selected.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                TabCursorHelper.update(context, cursorView, TAB_TITLES.length, position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                TabCursorHelper.update(context, cursorView, TAB_TITLES.length, position, 0);
            }
        });

        cursorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A left edge of 0 occurs on the cursor's first layout, before it has been placed,
                // so it is placed under the current tab. Later layouts with a nonzero left are
                // left alone.
                if (left == 0) {
                    TabCursorHelper.update(context, cursorView, TAB_TITLES.length, viewPager.getCurrentItem(), 0);
                }
            }
        });
    }

    private void bindViews() {
        searchInput = (EditText) findViewById(R.id.et_search_content);
        clearButton = (ImageView) findViewById(R.id.iv_clear_text);
        tabLayout = (TabLayout) findViewById(R.id.search_type_tabs);
        viewPager = (NoScrollViewPager) findViewById(R.id.vp_search_result);
        historyLayout = (RelativeLayout) findViewById(R.id.search_history_layout);
        historyList = (ListView) findViewById(R.id.rv_search_history);
        emptyHistoryView = (TextView) findViewById(R.id.tv_empty_history);


        findViewById(R.id.tv_cancel).setOnClickListener(this);
        // Hidden at start because the input is empty; the TextWatcher toggles it from then on.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);

    }


    /**
     * setupHistoryList runs last because it ends with refreshHistory, which needs the adapter it
     * creates. History taps call search, which iterates the fragments that setupTabs must already
     * have made.
     */
    private void initViews() {
        setupSearchInput();
        setupTabs(tabLayout);
        setupHistoryList();
    }

    private void setupSearchInput() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text shows the clear button. Going back to empty, by deleting or
                // by the clear button, reopens the history panel and rereads the history.
                if (s != null && s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    showHistory();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Action id 0 covers the unspecified action and Enter-key events, and empty text
                // is ignored. Returning true consumes the action in every case.
                if (actionId == 0 || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = searchInput.getText().toString();
                    if (!TextUtils.isEmpty(keyword)) {
                        searchKeyword(keyword);
                    }
                }
                return true;
            }
        });
    }

    private void setupHistoryList() {
        historyAdapter = new BaseAdapter() {

            // Two view types: type 0 is a history word row, type 1 is the single clear-all footer
            // after the last word.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position == historyWords.size() ? 1 : 0;
            }

            @Override
            public int getCount() {
                // One row per word plus the footer, but zero rows when the list is null or empty,
                // so the empty view shows instead of a lone footer. For example, three words give
                // count 4: positions 0 to 2 are words and 3 is the footer.
                return null == historyWords || historyWords.isEmpty() ? 0 : historyWords.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (getItemViewType(position) == 1) {
                    // The footer is built fresh on each call and never reuses convertView, so only
                    // word rows go through the view holder.
                    TextView footer = new TextView(context);
                    footer.setGravity(Gravity.CENTER);
                    int dp20 = DensityUtil.dp2px(20);
                    footer.setPadding(dp20, dp20, dp20, dp20);
                    footer.setText("清空最近搜索记录");
                    // 99/99/99
                    footer.setTextColor(0xff999999);
                    footer.setTextSize(13);
                    convertView = footer;
                } else {
                    SearchHistoryViewHolder holder;
                    if (convertView == null) {
                        convertView = View.inflate(context, R.layout.item_file_search_history, null);
                        holder = new SearchHistoryViewHolder();
                        holder.historyText = (TextView) convertView.findViewById(R.id.tv_search_history_word);
                        holder.removeButton = (ImageView) convertView.findViewById(R.id.iv_search_history_remove);
                        convertView.setTag(holder);
                    } else {
                        holder = (SearchHistoryViewHolder) convertView.getTag();
                    }
                    holder.historyText.setText(historyWords.get(position));
                    // The listener is set again on every bind, so a recycled row removes the word
                    // at its current position; refreshHistory then redraws the list.
                    holder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SearchHistoryManager.remove(historyWords.get(position));
                            refreshHistory();
                        }
                    });
                }

                return convertView;
            }

            class SearchHistoryViewHolder {
                TextView historyText;
                ImageView removeButton;
            }
        };
        historyList.setAdapter(historyAdapter);
        historyList.setEmptyView(emptyHistoryView);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the footer asks for confirmation before clearing all history; tapping a
                // word searches it again.
                if (historyAdapter.getItemViewType(position) == 1) {
                    ConfirmDialog2 dialog2 = new ConfirmDialog2(context);
                    dialog2.setTitle("清空搜索记录");
                    dialog2.setMessage("您确认要清空搜索记录吗？");
                    dialog2.setNegativeText("取消");
                    dialog2.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog2.setPositiveText("确定");
                    dialog2.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SearchHistoryManager.clear();
                            refreshHistory();
                            dialog.dismiss();
                        }
                    });
                    dialog2.show();
                } else {
                    keyword = historyWords.get(position);
                    searchKeyword(keyword);
                }
            }
        });
        refreshHistory();
    }

    private void refreshHistory() {
        // Copies the manager's list in reverse, so the last word added shows first: a history of
        // [a, b, c] becomes [c, b, a].
        if (null == SearchHistoryManager.getHistory()) {
            historyWords = null;
        } else {
            historyWords = new ArrayList<>();
            for (int i = 0; i < SearchHistoryManager.getHistory().size(); i++) {
                String word = SearchHistoryManager.getHistory().get(SearchHistoryManager.getHistory().size() - 1 - i);
                historyWords.add(word);
            }
        }
        historyAdapter.notifyDataSetChanged();
    }

    private void searchKeyword(String searchWord) {
        search(searchWord, true, true);
    }

    /**
     * showLoading controls the progress dialog, and updateSearchText is passed to each fragment's
     * setResults. User searches pass true for both, and event-driven reruns pass false.
     */
    private void search(String searchWord, boolean showLoading, final boolean updateSearchText) {
        // Only non-empty words are reported to StatManager under the searchkey parameter; the rest
        // of the method runs either way.
        if (!TextUtils.isEmpty(searchWord)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("searchkey", searchWord);
            StatManager.postAsync(ReportEvent.FILE_SEARCH.path, map, null, null);
        }

        // Hides the history and writes the word into the box with the cursor at its end. Because
        // the text is non-empty, the TextWatcher shows the clear button and does not reopen the
        // history. The word is then added to the history and the list redrawn.
        hideHistory();
        searchInput.setText(searchWord);
        searchInput.setSelection(searchInput.length());
        SearchHistoryManager.add(searchWord);
        refreshHistory();

        // Without a network connection, every fragment gets state 1 and no request is sent.
        if (!NetworkUtil.isConnected(context)) {
            for (BaseFragment fragment : fragments) {
                ((FileSearchView) fragment).setState(1);
            }
            return;
        }

        // Each fragment gets state 3 and the keyword before the request is sent. The callback
        // later moves each one to state 2 or 0.
        for (BaseFragment fragment : fragments) {
            ((FileSearchView) fragment).setState(3);
            ((FileSearchView) fragment).setKeyword(searchWord);
        }

        if (showLoading) {
            showLoading("正在搜索…", true);
        }
        DevSearchFileRequest.searchFile(searchWord, new DevSearchFileRequest.SearchFileCallback() {
            @Override
            public void onResult(int code, String msg, DevSearchFileRequest.MyResponse response) {
                hideLoading();
                // A nonzero code, a null response or a total of zero or less puts every fragment
                // in state 2 with no results.
                if (code != 0 || null == response || response.total <= 0) {
                    for (BaseFragment fragment : fragments) {
                        ((FileSearchView) fragment).setState(2);
                    }
                    return;
                }

                // Converts the plain file list into SearchFileData. Entries with an empty path are
                // dropped, and so are entries of type 1, which are marked as directories. Time and
                // duration are multiplied by 1000, so a time of 1500 is stored as 1500000.
                List<SearchFileData> list = new ArrayList<>();
                if (response.filelist != null) {
                    for (DevSearchFileRequest.MyResponse.SearchFile f : response.filelist) {
                        if (TextUtils.isEmpty(f.path)) {
                            continue;
                        }
                        SearchFileData data = new SearchFileData();
                        data.id = f.id;
                        data.isDir = (f.type == 1);
                        data.path = f.path;
                        data.size = f.size;
                        data.time = f.time * 1000L;
                        data.duration = f.duration * 1000L;
                        data.rotation = f.rotation;
                        if (!data.isDir) {
                            list.add(data);
                        }
                    }
                }

                // Merges the files of each tag group with the same conversion. It adds only
                // non-directories that list.contains does not already report, so duplicate removal
                // depends on SearchFileData's equals.
                if (null != response.tagimglist) {
                    for (DevSearchFileRequest.MyResponse.SearchTags tag : response.tagimglist) {
                        if (null != tag.filelist) {
                            for (DevSearchFileRequest.MyResponse.SearchFile f : tag.filelist) {
                                if (TextUtils.isEmpty(f.path)) {
                                    continue;
                                }
                                SearchFileData data = new SearchFileData();
                                data.id = f.id;
                                data.isDir = (f.type == 1);
                                data.path = f.path;
                                data.size = f.size;
                                data.time = f.time * 1000L;
                                data.duration = f.duration * 1000L;
                                data.rotation = f.rotation;
                                if (!data.isDir && !list.contains(data)) {
                                    list.add(data);
                                }
                            }
                        }
                    }
                }

                Collections.sort(list, new Comparator<SearchFileData>() {
                    @Override
                    public int compare(SearchFileData lhs, SearchFileData rhs) {
                        // Sorts newest first: for lhs.time 2000 and rhs.time 5000 the difference
                        // is 3000 and signum gives 1, so lhs sorts after rhs. Taking the sign
                        // instead of casting the long difference to int keeps a large gap from
                        // wrapping to the wrong sign.
                        return (int) Math.signum(rhs.time - lhs.time);
                    }
                });
                // Every tab receives the same full list along with state 0.
                for (BaseFragment fragment : fragments) {
                    ((FileSearchView) fragment).setState(0);
                    ((FileSearchView) fragment).setResults(list, updateSearchText);
                }
            }
        });
    }

    /**
     * Called when the input becomes empty; rereads the history so words added by earlier searches
     * show up.
     */
    private void showHistory() {
        historyLayout.setVisibility(View.VISIBLE);
        historyVisible = true;
        refreshHistory();
    }

    private void hideHistory() {
        historyLayout.setVisibility(View.GONE);
        historyVisible = false;
    }

    /**
     * EventBus delivers posted BaseEvents here on the main thread. File changes, a device going
     * offline and deletions rerun the last search without the loading dialog and with
     * updateSearchText false. A download start, or a DownloadStateEvent with state 1, only calls
     * refresh on each fragment.
     */
    public void onEventMainThread(BaseEvent event) {
        if (event instanceof CloudFileChangedEvent || event instanceof DeviceOfflineEvent
                || event instanceof FileDeletedEvent) {
            XLLog.d(TAG, "数据改变了，刷新搜索结果");
            if (!TextUtils.isEmpty(keyword)) {
                search(keyword, false, false);
            }
        } else if (event instanceof DownloadStartedEvent) {
            for (BaseFragment fragment : fragments) {
                ((FileSearchView) fragment).refresh();
            }
        } else if (event instanceof DownloadStateEvent) {
            DownloadStateEvent e = (DownloadStateEvent) event;
            if (e.state == 1) {
                for (BaseFragment fragment : fragments) {
                    ((FileSearchView) fragment).refresh();
                }
            }
        }
    }
}
