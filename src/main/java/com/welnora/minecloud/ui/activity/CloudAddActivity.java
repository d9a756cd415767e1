/*
 * Implements the cloud-add screen, where typed or tapped text becomes a link resolution or a web
 * search. Input goes through searchWithPrompt, which may first show a once-a-week alias dialog,
 * then handleSubmit. handleSubmit resolves download links and http(s) URLs through
 * GetLinkContentRequest and sends plain keywords to a search page, keeping the last few keywords
 * in SharedPreferences. Row widths come from the screen width. Collection views are created lazily
 * from a ViewStub when the first collection query succeeds and are refreshed on every onResume.
 * The resolving flag and the search button's enabled state are shared between resolveLink, its
 * callback and onResolveFailed.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.cloudadd.CloudAddCollectionRequest;
import com.welnora.minecloud.net.cloudadd.CloudAddCollectionRequest.CollectionInfo;
import com.welnora.minecloud.net.cloudadd.CloudAddCollectionRequest.CollectionItem;
import com.welnora.minecloud.net.cloudadd.GetLinkContentRequest;
import com.welnora.minecloud.net.cloudadd.GetLinkContentRequest.UrlResolveEntity;
import com.welnora.minecloud.ui.dialog.CloudAssistWordDialog;
import com.welnora.minecloud.ui.dialog.VideoInfoDialog;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

public class CloudAddActivity extends BaseActivity {

    /**
     * Most keywords kept in historyList; the oldest is dropped when a new one would exceed it.
     */
    public static final int MAX_HISTORY_SIZE = 3;
    /**
     * Number of hidden TextViews created up front in the history row, so refreshHistoryViews can
     * only fill existing children.
     */
    public static final int HISTORY_VIEW_COUNT = 3;
    /**
     * Number of collection slots; showCollectionItems never shows more than this, even when the
     * server returns more links.
     */
    public static final int COLLECTION_VIEW_COUNT = 6;

    private static final String HISTORY_FILE_NAME = "SearchHistoryFile";
    /**
     * Written after every entry when saving, and required to be present when loading, so a stored
     * string without it yields no history.
     */
    private static final String HISTORY_SEPARATOR = "___---___";
    private static final String HISTORY_ITEM_KEY = "HistoryItem";
    /**
     * 604,800,000 ms, which still fits in an int before widening to long.
     */
    private static final long ONE_WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;
    public static final int DEFAULT_MARGIN = 16;

    private FlexboxLayout historyFlexLayout;
    private FlexboxLayout collectionFlexLayout;
    private FlexboxLayout searchLayout;

    private List<String> historyList = new ArrayList<>();
    private FlexboxLayout.LayoutParams itemLayoutParams;
    private View historyLayout;
    private View collectionLayout;

    private ImageButton clearButton;
    private EditText inputEdit;
    private TextView searchButton;
    private VideoInfoDialog videoInfoDialog;

    private CloudAssistWordDialog assistDialog;
    /**
     * True while a link resolution is in flight; tapped items are ignored until a callback clears
     * it.
     */
    private boolean resolving;

    /**
     * Width in pixels of each flex item, sized so three fit on a row.
     */
    private int itemWidth;

    public static void start(Context context) {
        Intent intent = new Intent(context, CloudAddActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_add);

        ((TextView) ButterKnife.findById(this, R.id.title_text_view))
                .setText(R.string.cloud_add);

        View rightLayout = ButterKnife.findById(this, R.id.layout_right);
        rightLayout.setVisibility(View.GONE);

        View backButton = ButterKnife.findById(this, R.id.back_image_view);
        backButton.setOnClickListener(this);

        clearButton = (ImageButton) ButterKnife.findById(this, R.id.btn_clear_text);
        clearButton.setOnClickListener(this);

        searchButton = (TextView) ButterKnife.findById(this, R.id.btn_search);
        searchButton.setOnClickListener(this);

        inputEdit = (EditText) ButterKnife.findById(this, R.id.edit_input);
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs on every edit, including the setText("") from the clear button, so the button
            // label, its enabled state and the clear icon always follow the current trimmed text.
            @Override
            public void afterTextChanged(Editable s) {
                // 监听输入变化, 更改按钮文字
                String input = s.toString().trim();
                if (StringUtil.isDownloadUrl(input)) {
                    searchButton.setText(R.string.cloud_add_download);
                } else {
                    searchButton.setText(R.string.search);
                }

                if (input.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    searchButton.setEnabled(true);
                } else {
                    clearButton.setVisibility(View.GONE);
                    searchButton.setEnabled(false);
                }
            }
        });

        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Lets the keyboard's search key act like the search button; returning false
                // leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onClick(searchButton);
                }

                return false;
            }
        });

        // Each item has DEFAULT_MARGIN on both sides. For example, a 1080 px screen with 40 px
        // side padding gives (1080 - 80 - 96) / 3 = 301 px per item.
        int itemWidthMargin = DEFAULT_MARGIN * 2;
        itemWidth = (DensityUtil.getScreenWidth(this)
                - getResources().getDimensionPixelSize(R.dimen.cadd_padding_lr) * 2
                - itemWidthMargin * 3) / 3;
        itemLayoutParams = new FlexboxLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams instance is reused for every item added by addHiddenItems and
        // addTextItems.
        itemLayoutParams.setMargins(DEFAULT_MARGIN, 26, DEFAULT_MARGIN, 0);

        // 搜索历史
        historyLayout = ButterKnife.findById(this, R.id.layout_history);
        View titleHistory = ButterKnife.findById(this, R.id.title_clear_history);
        titleHistory.setOnClickListener(this);

        historyFlexLayout = (FlexboxLayout) ButterKnife.findById(this, R.id.flex_layout_history);
        // collectionFlexLayout is still null here, so these history slots get the
        // SearchTextClickListener.
        addHiddenItems(historyFlexLayout, HISTORY_VIEW_COUNT);

        SharedPreferences preferences = getSharedPreferences(HISTORY_FILE_NAME, MODE_PRIVATE);
        String historyString = preferences.getString(HISTORY_ITEM_KEY, "");
        // split drops the trailing empty piece left by the last separator. For example,
        // "a___---___b___---___" loads as ["a", "b"].
        if (historyString.contains(HISTORY_SEPARATOR)) {
            String[] historyArray = historyString.split(HISTORY_SEPARATOR);
            if (historyArray != null && historyArray.length > 0) {
                for (String history : historyArray) {
                    if (!StringUtil.isEmpty(history)) {
                        historyList.add(history);
                    }
                }
            }
        }
        refreshHistoryViews();

        // 搜索即将访问的网站
        searchLayout = (FlexboxLayout) ButterKnife.findById(this, R.id.flex_layout_search);
        String[] textArray = getResources().getStringArray(R.array.cadd_search_item);
        // These suggestion items are tappable like history items but never saved to history, since
        // taps pass saveHistory = false.
        addTextItems(searchLayout, textArray);

        videoInfoDialog = new VideoInfoDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        historyList.clear();

        OkGo.getInstance().cancelTag(GetLinkContentRequest.TAG);
        OkGo.getInstance().cancelTag(CloudAddCollectionRequest.TAG);
        // Empties the shared collection list that CloudAddCollectionActivity also builds its
        // adapter from.
        CollectionInfo.getCollectionInfo().links.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so edits made in CloudAddCollectionActivity show
        // up here.
        loadCollections();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_search:
                String input = inputEdit.getText().toString().trim();
                // Only typed input is eligible for history; taps on items go through
                // SearchTextClickListener with saveHistory = false.
                searchWithPrompt(input, true);
                break;

            case R.id.btn_clear_text:
                inputEdit.setText("");
                break;

            case R.id.title_clear_history:
                // Clearing resets the row to fresh hidden slots, because refreshHistoryViews only
                // shows and fills children and never hides them.
                historyLayout.setVisibility(View.GONE);
                historyFlexLayout.removeAllViews();
                addHiddenItems(historyFlexLayout, HISTORY_VIEW_COUNT);
                historyList.clear();
                saveHistory();
                break;

            // This view's listener is only set in initCollectionViews, after the collection stub
            // is inflated.
            case R.id.title_collection_all:
                CloudAddCollectionActivity.start(this);
                break;

            case R.id.back_image_view:
                finish();
                break;
        }
    }

    /**
     * Shared by history and suggestion items; it searches the item's own text and does nothing
     * while a resolution is running.
     */
    private class SearchTextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!resolving) {
                String keyword = ((TextView) v).getText().toString();
                searchWithPrompt(keyword, false);

            }
        }
    }

    /**
     * Empty input does nothing. The alias dialog is shown only when no alias word is set, the
     * weekly check is due and the user has not opted out; otherwise the input is submitted
     * directly.
     */
    private void searchWithPrompt(final String input, final boolean saveHistory) {
        if (!StringUtil.isEmpty(input)) {
            // The conditions are evaluated in order, so isAliasPromptDue, which also records the
            // current time, only runs when no alias is set.
            if (StringUtil.isEmpty(AppConfig.getInstance().getString("prefs_alias_word", "")) //未设置别名
                    && isAliasPromptDue() //需要弹框
                    && !AppConfig.getInstance().getBoolean("prefs_alias_not_show_dialog", false)) { //未设置不再显示

                if (assistDialog == null) {
                    assistDialog = new CloudAssistWordDialog(this);
                    assistDialog.getCancelView().setText(R.string.cadd_no_setting);
                    assistDialog.setUseDefaultText(true);
                    // Cancelling submits exactly like confirming, so the search always goes ahead
                    // once the dialog closes.
                    assistDialog.setListener(new CloudAssistWordDialog.WordDialogListener() {
                        @Override
                        public void onConfirm() {
                            handleSubmit(input, saveHistory);
                        }

                        @Override
                        public void onCancel() {
                            onConfirm();
                        }
                    });
                }

                // The stored count is read before incrementing: the first two displays store 1 and
                // 2, and from the third display onward the checkbox is visible.
                int showCount = AppConfig.getInstance().getInt("prefs_alias_dialog_show_num", 0);
                if (showCount >= 2) {
                    assistDialog.getCheckBox().setVisibility(View.VISIBLE);
                }
                AppConfig.getInstance().putInt("prefs_alias_dialog_show_num", ++showCount);
                assistDialog.show();

            } else {
                handleSubmit(input, saveHistory);
            }
        }
    }

    /**
     * Reports the raw input, then routes it three ways: direct download links are resolved as
     * adds, other http/https URLs are resolved as searches, and anything else is a keyword search.
     */
    private void handleSubmit(String input, boolean saveHistory) {
        HashMap<String,String> map = new HashMap<>();
        map.put("downloadkey", input);
        StatManager.postAsync(ReportEvent.CLOUD_ADD_SEARCH_KEY.path, map, null, null);

        if (StringUtil.isDownloadUrl(input)) { // 可直接添加下载的链接
            resolveLink(input, false);
        } else if (input.toLowerCase().startsWith("http://")
                || input.toLowerCase().startsWith("https://")) { // http url
            resolveLink(input, true);
        } else { // 搜索关键字
            // A new keyword goes to the front. For example, with ["c", "b", "a"] and input "d",
            // index 2 ("a") is removed, giving ["d", "c", "b"]. Repeated keywords keep their place
            // and are not saved again.
            if (saveHistory && !historyList.contains(input)) {
                if (historyList.size() >= MAX_HISTORY_SIZE) {
                    historyList.remove(MAX_HISTORY_SIZE - 1);
                }
                historyList.add(0, input);

                refreshHistoryViews();
                saveHistory();
            }
            searchKeyword(input);
        }
    }

    /**
     * True when at least a week has passed since the stored time (0 at first, so the first call is
     * due). A due call also stores now, so the next prompt waits another week.
     */
    private boolean isAliasPromptDue() {
        long first = AppConfig.getInstance().getLong("prefs_alias_week_of_year", 0);
        long now = new Date().getTime();
        boolean out = false;
        if (now - first >= ONE_WEEK_MILLIS) {
            out = true;
            AppConfig.getInstance().putLong("prefs_alias_week_of_year", now);
        }

        return out;
    }

    private void searchKeyword(String input) {
        // 附加别名
        if (!StringUtil.isEmpty(input)) {
            String alias = AppConfig.getInstance().getString("prefs_alias_word", "");
            // trim drops the trailing space when no alias is set. For example, "cat" stays "cat",
            // and with alias "hd" it becomes "cat hd" before being URL-encoded.
            input = (input + " " + alias).trim();
            String url = "http://m.baidu.com/s?word=" + Uri.encode(input) + "&pu=sz%401320_480&wpo=btmbase";
            CloudAddSearchActivity.start(this, url);
        }
    }

    /**
     * fromSearch selects the loading text and what success with no task means. The search button
     * stays disabled until a callback re-enables it.
     */
    private void resolveLink(final String input, final boolean fromSearch) {
        if (fromSearch) {
            showLoadingDialog(getString(R.string.searching), true);
        } else {
            showLoadingDialog(getString(R.string.cadd_adding), true);
        }

        resolving = true;
        searchButton.setEnabled(false);
        GetLinkContentRequest.resolveUrl(input, new BaseCallBack() {

            @Override
            public void doSuccess(String s) {
                XLLog.d(TAG, "doSuccess, urlResolve = " + s);
                try {
                    // The loading dialog and the flag are cleared before parsing, so a JSON
                    // failure still leaves the screen usable; onResolveFailed clears them again.
                    dismissLoadingDialog();
                    resolving = false;
                    UrlResolveEntity urlResolveEntity = new Gson().fromJson(s, UrlResolveEntity.class);
                    XLLog.d(TAG, "rtn = " + urlResolveEntity.rtn + ", taskInfo = " + urlResolveEntity.taskInfo);
                    if (urlResolveEntity.rtn == 0) {

                        //http地址，无任务信息，页面打开
                        if (fromSearch && (urlResolveEntity.taskInfo == null || urlResolveEntity.taskInfo.size <= 0)) {
                            CloudAddSearchActivity.start(CloudAddActivity.this, input);
                        } else {
                            videoInfoDialog.showVideoInfo(urlResolveEntity);
                            //解析成功 打点
                            StatManager.reportCloudAddScene("", "link", 1);
                        }

                    } else { // resolve error
                        onResolveFailed(input, fromSearch);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onResolveFailed(input, fromSearch);
                }
                searchButton.setEnabled(true);
            }

            @Override
            public void doHttpError(int errorCode, String msg, Response response) {
                XLLog.d(TAG, "doHttpError, urlResolve = " + msg + ", errorCode = " + errorCode);
                onResolveFailed(input, fromSearch);
            }

            @Override
            public void doException(Exception e, String msg) {
                XLLog.d(TAG, "doException, urlResolve = " + msg);
                onResolveFailed(input, fromSearch);
            }
        });
    }

    /**
     * A plain URL that fails to resolve is opened as a page. A download link shows an error in the
     * dialog. Both restore the button, the loading dialog and the resolving flag.
     */
    private void onResolveFailed(String input, boolean fromSearch) {
        if (fromSearch) {
            CloudAddSearchActivity.start(this, input);
        } else {
            videoInfoDialog.showError(input);
        }
        searchButton.setEnabled(true);
        dismissLoadingDialog();
        resolving = false;
    }

    /**
     * Adds count hidden TextView slots. Collection slots open the link of the CollectionItem
     * stored in their tag, and any other parent gets search-on-tap. The parent is matched by
     * identity, so collectionFlexLayout must already be assigned when it is the parent.
     */
    private void addHiddenItems(FlexboxLayout parent, int count) {
        View.OnClickListener onClickListener;
        if (parent == collectionFlexLayout) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof TextView) {
                        TextView textView = (TextView) v;
                        if (textView.getTag() instanceof CollectionItem) {
                            String link = ((CollectionItem) textView.getTag()).link;
                            CloudAddSearchActivity.start(CloudAddActivity.this, link);
                        }
                    }
                }
            };
        } else {
            onClickListener = new SearchTextClickListener();
        }

        if (parent != null && count > 0) {
            for (int i = 0; i < count; i++) {
                TextView textView = (TextView) View.inflate(this, R.layout.activity_cloud_add_text, null);
                textView.setVisibility(View.GONE);
                textView.setOnClickListener(onClickListener);
                parent.addView(textView, itemLayoutParams);
            }
        }
    }

    /**
     * Adds one visible item per string, each with its own SearchTextClickListener; a null or empty
     * array adds nothing.
     */
    private void addTextItems(FlexboxLayout parent, String... array) {
        if (array == null || array.length == 0) {
            return;
        }

        for (String str : array) {
            TextView textView = (TextView) View.inflate(this, R.layout.activity_cloud_add_text, null);
            textView.setText(str);
            textView.setOnClickListener(new SearchTextClickListener());
            parent.addView(textView, itemLayoutParams);
        }
    }

    /**
     * Only rtn == 0 changes anything: the result is stored in the shared CollectionInfo, the
     * section is created once, and the links are sorted before being shown. Errors are only
     * logged.
     */
    private void loadCollections() {
        CloudAddCollectionRequest.queryCollections(new BaseCallBack() {

            @Override
            public void doSuccess(String s) {
                XLLog.d(TAG, "result = " + s);
                try {
                    CollectionInfo info = new Gson().fromJson(s, CollectionInfo.class);
                    if (info.rtn == 0) {
                        XLLog.d(TAG, "listInfos.linkList.size() = " + info.links.size());
                        CollectionInfo.getCollectionInfo().setData(info);

                        // 显示收藏栏
                        if (collectionLayout == null) {
                            // ViewStub.inflate removes the stub from the layout, so a second
                            // inflate would fail; the null check on collectionLayout keeps it to
                            // one call.
                            initCollectionViews();
                        }
                        Collections.sort(info.links, new CloudAddCollectionRequest.SortIdComparator());
                        showCollectionItems(info.links);
                    }
                } catch (Exception e) {
                    XLLog.e(TAG, "get link list exception = " + e.toString());
                }
            }

            @Override
            public void doHttpError(int errorCode, String msg, Response response) {
                XLLog.e(TAG, "getCollectionList, errorCode = " + errorCode + ", msg = " + msg);
            }

            @Override
            public void doException(Exception e, String msg) {
                XLLog.e(TAG, "getCollectionList, e = " + e.toString() + ", msg = " + msg);
            }
        });
    }

    private void initCollectionViews() {
        collectionLayout = ((ViewStub) ButterKnife.findById(this, R.id.stub_collection)).inflate();
        View titleHistory = ButterKnife.findById(this, R.id.title_collection_all);
        titleHistory.setOnClickListener(this);

        collectionFlexLayout = (FlexboxLayout) ButterKnife.findById(this, R.id.flex_collection);
        addHiddenItems(collectionFlexLayout, COLLECTION_VIEW_COUNT);
    }

    /**
     * Called only after initCollectionViews, so collectionLayout and collectionFlexLayout are set.
     * An empty list hides the whole section. Otherwise all slots are hidden, then the first
     * min(size, 6) are filled. For example, 8 links show 6 and 2 links leave 4 slots hidden.
     */
    private void showCollectionItems(ArrayList<CollectionItem> items) {
        if (items.size() <= 0) {
            collectionLayout.setVisibility(View.GONE);
        } else {
            // hide all textviews to clear last state first
            for (int i = 0; i < collectionFlexLayout.getChildCount(); i++) {
                View childView = collectionFlexLayout.getChildAt(i);
                childView.setVisibility(View.GONE);
            }

            // show and refresh text
            for (int i = 0; i < items.size() && i < COLLECTION_VIEW_COUNT; i++) {
                View childView = collectionFlexLayout.getChildAt(i);
                if (childView instanceof TextView) {
                    childView.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) childView;
                    CollectionItem item = items.get(i);
                    textView.setText(item.name);
                    // The tag carries the item to the click listener built in addHiddenItems.
                    textView.setTag(item);
                }
            }

            if (collectionLayout.getVisibility() != View.VISIBLE) {
                collectionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills child i with entry i for each entry, relying on historyList never exceeding the
     * HISTORY_VIEW_COUNT slots. An empty list leaves the views unchanged.
     */
    private void refreshHistoryViews() {
        if (historyList.size() > 0) {
            for (int i = 0; i < historyList.size(); i++) {
                View child = historyFlexLayout.getChildAt(i);
                if (child instanceof TextView) {
                    child.setVisibility(View.VISIBLE);
                    ((TextView) child).setText(historyList.get(i));
                }
            }

            if (historyLayout.getVisibility() != View.VISIBLE) {
                historyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins the entries, each followed by the separator, and writes synchronously with commit. An
     * empty list stores "", which loads back as no history.
     */
    private void saveHistory() {
        SharedPreferences preferences = getSharedPreferences(HISTORY_FILE_NAME, MODE_PRIVATE);
        StringBuilder builder = new StringBuilder();
        for (String history : historyList) {
            builder.append(history).append(HISTORY_SEPARATOR);
        }
        String out = builder.toString();
        preferences.edit().putString(HISTORY_ITEM_KEY, out).commit();
    }
}
