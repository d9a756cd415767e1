/*
 * Searches the current device's files by keyword and shows the results in six tabbed result pages,
 * with a list of past keywords. launchAtTab starts the screen only when the network is up and a
 * current device exists and is online, passing the tab to open first. onCreate binds the views,
 * sets up the input box, the tabs and the history list, selects the first tab, then registers for
 * EventBus events. A search from the keyboard or a history tap runs doSearch, which hides the
 * history, stores the keyword and sends the device request. Its callback merges plain and
 * tag-matched files, sorts them newest first and hands the same list to every page, which is cast
 * to SearchResultView. Later EventBus events repeat the last keyword or clear the pages.
 */
package com.welnora.minecloud.ui.storage.search.page;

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
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.download.DownloadEvent;
import com.welnora.minecloud.device.protocol.fdrawer.DevSearchFileRequest;
import com.welnora.minecloud.manager.DebugMenuManager;
import com.welnora.minecloud.manager.event.EmptyState;
import com.welnora.minecloud.manager.event.FileOperation;
import com.welnora.minecloud.manager.event.FileSelection;
import com.welnora.minecloud.manager.event.UploadRequest;
import com.welnora.minecloud.ui.storage.search.SearchFileData;
import com.welnora.minecloud.ui.storage.search.SearchHistory;
import com.welnora.minecloud.ui.storage.search.SearchResultView;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.NoScrollViewPager;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.CursorAnimUtil;
import com.welnora.minecloud.util.RecyclerViewUtil;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 文件搜索器
 */
public class FileSearcherActivity extends BaseActivity {

    /**
     * Intent extra holding the index of the tab to open first, read back in initContent with a
     * default of 0.
     */
    private static final String FIRST_TAB_KEY = "first_tab";

    /**
     * Titles by tab position, in the same order as the fragments built in setupTabs. The array
     * length also sets the offscreen page limit and the cursor's slot count. The strings are
     * resolved once, when the class loads.
     */
    private static final String[] TAB_TITLES = new String[]{
            AppApplication.getInstance().getString(R.string.upload_tab_all),
            AppApplication.getInstance().getString(R.string.search_all_type_doc),
            AppApplication.getInstance().getString(R.string.search_all_type_image),
            AppApplication.getInstance().getString(R.string.search_all_type_video),
            AppApplication.getInstance().getString(R.string.search_all_type_music),
            AppApplication.getInstance().getString(R.string.search_all_type_other),
    };
    private EditText searchInput;
    private ImageView clearButton;
    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;

    private View cursorView;
    private RelativeLayout historyLayout;
    private ListView historyList;
    private TextView emptyHistoryView;

    private BaseAdapter historyAdapter;

    private List<String> historyWords;

    private List<BaseFragment> fragments;

    /**
     * Last keyword submitted from the keyboard or the history list. Event-driven refreshes search
     * it again, so it must stay in step with what the user last searched.
     */
    private String keyword;

    /**
     * Kept true while the history layout is visible and false while the result pages show, set
     * only by showHistory and hideHistory.
     */
    private boolean showingHistory = true;

    /**
     * 以全部tab启动搜索页
     */
    public static void launch(Activity context) {
        // Index 0 is the "all" tab, the first entry in TAB_TITLES and in the fragment list.
        launchAtTab(context, 0);
    }

    /**
     * 以指定tab启动搜索页
     */
    public static void launchAtTab(Activity context, int firstTabIndex) {
        // Three checks run in order: network, then device, then device online. The first one that
        // fails shows its toast and the screen is not started.
        if (!WirelessUtils.isActiveNetworkConnected(context)) {
            ToastUtil2.show(R.string.sdcard_network_unavailable_message);
            return;
        }

        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            // 设备列表未获取成功
            ToastUtil2.show(R.string.get_device_list_fail);
            return;
        }
        if (!device.isOnline()) {
            // 设备下线
            ToastUtil2.show(R.string.device_list_offline);
            return;
        }

        Intent intent = new Intent(context, FileSearcherActivity.class);
        intent.putExtra(FIRST_TAB_KEY, firstTabIndex);
        context.startActivity(intent);
    }

    /**
     * 设置TAB
     */
    private void setupTabs(TabLayout tabLayout) {
        // The order must match TAB_TITLES, because getPageTitle indexes that array by the same
        // page position.
        fragments = new ArrayList<>();
        fragments.add(SearchAllFragment.newInstance(0));//全部
        fragments.add(SearchUnPicFragment.newInstance(4));//文档
        fragments.add(SearchPicFragment.newInstance(5));//图片
        fragments.add(SearchUnPicFragment.newInstance(2));//视频
        fragments.add(SearchUnPicFragment.newInstance(3));//音频
        fragments.add(SearchUnPicFragment.newInstance(0));//其他

        // With six pages a limit of 5 keeps every page alive, so each fragment can still take the
        // state and result calls from doSearch while it is off screen.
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

        // Builds one tab per adapter page, titled through getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        cursorView = findViewById(R.id.viewpager_cursor);

        /* 设置游标的位置 */
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // position is the page on the left of the scroll and positionOffset its fraction, so
                // the cursor follows the finger.
                CursorAnimUtil.moveCursor(activity, cursorView, TAB_TITLES.length, position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Once a page is selected, the cursor snaps to that tab with no fractional offset.
                CursorAnimUtil.moveCursor(activity, cursorView, TAB_TITLES.length, position, 0);
            }
        });

        /* 对游标进行初始化 */
        cursorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The cursor is placed only when the view lays out at left 0.
                if (left != 0) {
                    return;
                }
                // Uses the pager's current item, so the cursor also lands on a tab chosen from the
                // intent extra.
                CursorAnimUtil.moveCursor(activity, cursorView, TAB_TITLES.length, viewPager.getCurrentItem(),0);
            }
        });

    }

    /**
     * 执行搜索
     *
     * @param key               搜索关键字
     * @param showLoadingDialog 是否显示加载对话框
     * @param addHistory        随结果一并传给各结果页的标志
     */
    private void doSearch(final String key, final boolean showLoadingDialog, final boolean addHistory) {

        // Only non-empty keys are reported. History, the input box and the request below still run
        // for any key.
        if (!TextUtils.isEmpty(key)) {
            //搜索关键字上报
            HashMap<String, String> statParams = new HashMap<>();
            statParams.put("searchkey", key);
            StatManager.postAsync(ReportEvent.FILE_SEARCH.path, statParams, null, null);
        }
        // 遮挡历史记录
        hideHistory();
        // 更新输入栏
        searchInput.setText(key);
        // Moves the caret to the end of the text that was just set.
        searchInput.setSelection(searchInput.length());

        // 添加历史
        SearchHistory.add(key);
        refreshHistory();

        // With no network every page gets state 1 and no request is sent, so no loading dialog is
        // shown either.
        if (!WirelessUtils.isActiveNetworkConnected(this.activity)) {
            // 无网络
            for (BaseFragment f : fragments) {
                ((SearchResultView) f).showState(1);
            }
            return;
        }

        // 等待搜索API返回
        for (BaseFragment f : fragments) {
            SearchResultView view = (SearchResultView) f;
            view.showState(3);
            view.showKeyword(key);
        }

        // 显示加载对话框
        if (showLoadingDialog) {
            showLoading(getString(R.string.search_result_searching), true);
        }

        // 关键词搜索
        DevSearchFileRequest.searchFileByKey(key, new DevSearchFileRequest.SearchFileCallback() {
            @Override
            public void onResult(int errCode, String errDesc, DevSearchFileRequest.MyResponse response) {

                // Runs on every callback, whether or not the dialog was shown.
                dismissLoading();

                // Results need errCode 0, a response and a positive total. Anything else gives
                // every page state 2. A positive total with no usable files still gives state 0
                // and an empty list.
                if (errCode == 0 && response != null && response.total > 0) {
                    // 有结果
                    List<SearchFileData> results = new ArrayList<>();
                    // 匹配的文件
                    if (response.filelist != null) {
                        for (DevSearchFileRequest.MyResponse.SearchFile f : response.filelist) {
                            // 必须要有路径
                            if (TextUtils.isEmpty(f.path)) {
                                continue;
                            }

                            // 根据API结果重新构造队列
                            SearchFileData item = new SearchFileData();
                            item.id = f.id;
                            // A type of 1 marks a directory.
                            item.isDir = (f.type == 1);
                            item.path = f.path;
                            item.size = f.size;
                            // Time and duration are multiplied by 1000L in long arithmetic. For
                            // example, a time of 1500 becomes 1500000.
                            item.time = f.time * 1000L;
                            item.duration = f.duration * 1000L;
                            item.rotation = f.rotation;
                            item.setFileType(f.typeext);
                            // Directories from the main file list are kept only while the debug
                            // flag is on. The item is built before this check.
                            if (!DebugMenuManager.showDirSearchResult && item.isDir) {
                                continue;
                            }
                            results.add(item);
                        }
                    }

                    //添加图片识别的文件
                    if (response.tagimglist != null) {
                        // Adds files matched through image tags, across every tag. Entries with no
                        // path and all directories are dropped. An entry already in results,
                        // judged by SearchFileData's equals through contains, is skipped. The main
                        // list itself is not de-duplicated.
                        for (DevSearchFileRequest.MyResponse.SearchTags t : response.tagimglist) {
                            if (t.filelist != null) {
                                for (DevSearchFileRequest.MyResponse.SearchFile f : t.filelist) {
                                    // 必须要有路径
                                    if (TextUtils.isEmpty(f.path)) {
                                        continue;
                                    }

                                    // 根据API结果重新构造队列
                                    SearchFileData item = new SearchFileData();
                                    item.id = f.id;
                                    item.isDir = (f.type == 1);
                                    item.path = f.path;
                                    item.size = f.size;
                                    item.time = f.time * 1000L;
                                    item.duration = f.duration * 1000L;
                                    item.rotation = f.rotation;
                                    item.setFileType(f.typeext);
                                    if (item.isDir) {
                                        // 目录不加入
                                        continue;
                                    }
                                    if (results.contains(item)) {
                                        // 已在结果中的文件不重复添加
                                        continue;
                                    }
                                    results.add(item);
                                }
                            }
                        }
                    }

                    // Sorts newest first. For example, f1.time 1000 and f2.time 3000 give a signum
                    // of 1, so f2 sorts ahead. Using the sign instead of the raw long difference
                    // keeps the int result from overflowing.
                    Collections.sort(results, new Comparator<SearchFileData>() {
                        @Override
                        public int compare(SearchFileData f1, SearchFileData f2) {
                            return compareByTime(f1, f2);
                        }

                        private int compareByTime(SearchFileData f1, SearchFileData f2) {
                            return (int) Math.signum(f2.time - f1.time);
                        }
                    });

                    // 通知显示结果
                    for (BaseFragment f : fragments) {
                        SearchResultView view = (SearchResultView) f;
                        view.showState(0);
                        view.showResults(results, addHistory);
                    }

                } else {
                    // 无匹配
                    for (BaseFragment f : fragments) {
                        SearchResultView view = (SearchResultView) f;
                        view.showState(2);
                    }
                }
            }
        });

    }

    /**
     * 根据关键词进行搜索
     */
    private void searchKeyword(String key) {
        // A search started by the user shows the loading dialog and passes true for addHistory.
        doSearch(key, true, true);
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        searchInput = (EditText) findViewById(R.id.et_search_content);
        clearButton = (ImageView) findViewById(R.id.iv_clear_text);
        tabLayout = (TabLayout) findViewById(R.id.search_type_tabs);
        viewPager = (NoScrollViewPager) findViewById(R.id.vp_search_result);
        historyLayout = (RelativeLayout) findViewById(R.id.search_history_layout);
        historyList = (ListView) findViewById(R.id.rv_search_history);
        emptyHistoryView = (TextView) findViewById(R.id.tv_empty_history);

        // The activity's onClick handles both cancel and clear. The clear button stays hidden
        // until text is typed.
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);
    }

    /**
     * 初始化内容
     */
    private void initContent() {
        setupSearchInput();
        setupTabs(tabLayout);
        setupHistoryList();

        // The null check and the catch mean a bad index leaves the default tab selected.
        int firstTabIndex = getIntent().getIntExtra(FIRST_TAB_KEY, 0);
        try {
            TabLayout.Tab tab = tabLayout.getTabAt(firstTabIndex);
            if (tab != null) {
                tab.select();
            }
        } catch (Exception e) {
            // 选中失败时忽略
        }

    }

    private void setupSearchInput() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box, by typing or with the clear button, hides the button and
                // brings the history back.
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
                // UNSPECIFIED is included so Enter from a hardware key also searches, once, on its
                // key down. Returning true consumes every action, including ones that do not search.
                if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH)
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // The input is stored before the emptiness check. A search with an empty box
                    // sets keyword to empty, and that stops later event refreshes.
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
            @Override
            public int getCount() {
                // Returning 0 rather than 1 lets the list's empty view show when there is no
                // history.
                if (historyWords == null || historyWords.isEmpty()) {
                    return 0;
                }

                // 底部紧跟一个“清空”条目
                return historyWords.size() + 1;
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
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Only the position equal to the word count, the row after the last word, is the
                // clear row.
                return position == historyWords.size() ? 1 : 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = null;
                // 判断条目视图类型
                if (getItemViewType(position) == 1) {
                    // The clear row is built fresh on every call and convertView is not reused for
                    // it. The separate view type keeps it from being handed back as a word row.
                    TextView tv = new TextView(activity);
                    view = tv;
                    tv.setGravity(Gravity.CENTER);
                    int px = ScreenUtils2.dpToPx(20.0F);
                    tv.setPadding(px, px, px, px);
                    tv.setText(R.string.clear_search_item);
                    tv.setTextColor(0xFF999999);
                    tv.setTextSize(13);
                } else {
                    HistoryHolder holder;
                    // Word rows reuse convertView through the holder stored in its tag.
                    if (convertView == null) {
                        view = View.inflate(activity, R.layout.item_file_search_history, null);
                        holder = new HistoryHolder();
                        holder.wordView = (TextView) view.findViewById(R.id.tv_search_history_word);
                        holder.removeView = (ImageView) view.findViewById(R.id.iv_search_history_remove);
                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (HistoryHolder) view.getTag();
                    }
                    holder.wordView.setText(historyWords.get(position));

                    // 设置删除
                    holder.removeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SearchHistory.remove(historyWords.get(position));
                            refreshHistory();
                        }
                    });
                }
                return view;
            }

            class HistoryHolder {
                TextView wordView;
                ImageView removeView;
            }
        };
        historyList.setAdapter(historyAdapter);

        // Shown in place of the list whenever getCount returns 0.
        historyList.setEmptyView(emptyHistoryView);

        // 处理点击事件
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clear row asks for confirmation first. Only the right button wipes the
                // history, then refreshes the list.
                if (historyAdapter.getItemViewType(position) == 1) {
                    final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                    dialog.setTitle(R.string.clear_search_item);
                    dialog.setContentRes(R.string.search_history_clear_history_hint);
                    dialog.setLeftButtonRes(R.string.cancel);
                    dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setRightButtonRes(R.string.ok);
                    dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SearchHistory.clear();
                            refreshHistory();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // Tapping a word searches it again. doSearch also writes it into the input
                    // box.
                    keyword = historyWords.get(position);
                    searchKeyword(keyword);
                }
            }
        });

        refreshHistory();
    }

    private void refreshHistory() {
        // Copies the stored history in reverse so the last stored word comes first. For example,
        // a, b, c is listed as c, b, a.
        if (SearchHistory.getHistory() == null) {
            historyWords = null;
        } else {
            historyWords = new ArrayList<>();
            for (int i = 0; i < SearchHistory.getHistory().size(); i++) {
                String word = SearchHistory.getHistory().get(SearchHistory.getHistory().size() - 1 - i);
                historyWords.add(word);
            }
        }
        // The adapter reads historyWords directly, so it must be told after each rebuild.
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Called whenever the input becomes empty. Rebuilding here picks up words added by earlier
     * searches.
     */
    private void showHistory() {
        historyLayout.setVisibility(View.VISIBLE);
        showingHistory = true;

        // 刷新显示
        refreshHistory();
    }

    private void hideHistory() {
        historyLayout.setVisibility(View.GONE);
        showingHistory = false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.iv_clear_text:
                // Emptying the box fires the TextWatcher, which hides this button and shows the
                // history.
                searchInput.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerViewUtil.handleSavedState(getSupportFragmentManager(), savedInstanceState);
        setContentView(R.layout.activity_file_searcher);
        bindViews();
        // bindViews must run first, because the setup steps use the fields it fills.
        initContent();

        // 注册事件
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // 反注册事件
        EventBus.getDefault().unregister(this);
        if (fragments != null) {
            // Unregistering above comes first, so no late event walks the list while it is being
            // cleared.
            fragments.clear();
        }
        super.onDestroy();
    }

    /**
     * greenrobot EventBus delivers these on the main thread. File operations, selections and
     * upload requests repeat the last non-empty keyword silently, with no dialog and addHistory
     * false. EmptyState, and a DownloadEvent whose type is 1, clear every page's results.
     */
    public void onEventMainThread(ApiResponse event) {
        if (event instanceof FileOperation || event instanceof FileSelection || event instanceof UploadRequest) {
            // 自动刷新当前搜索内容
            if (!TextUtils.isEmpty(keyword)) {
                doSearch(keyword, false, false);
            }

        } else if (event instanceof EmptyState) {
            for (BaseFragment f : fragments) {
                SearchResultView view = (SearchResultView) f;
                view.clearResults();
            }
        } else if (event instanceof DownloadEvent) {
            if (((DownloadEvent) event).type == 1) {
                for (BaseFragment f : fragments) {
                    SearchResultView view = (SearchResultView) f;
                    view.clearResults();
                }
            }
        }
    }
}
