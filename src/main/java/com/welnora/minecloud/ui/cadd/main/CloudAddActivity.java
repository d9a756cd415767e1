/*
 * Entry screen for adding a cloud task from a typed link or keyword, a tapped preset word, a
 * stored collection link or a scanned QR code. Taps go through checkAssistWordAndSearch, which may
 * first show the assist-word dialog, then doSearch. doSearch sorts the input: link-like text goes
 * to CloudAddPresenter.resolveUrl, and anything else opens the search page. The presenter calls
 * back into showLoading, onResolveSuccess and onResolveError. These share isSearching and the
 * search button's enabled state to mark a resolve in flight. sessionId is made in onCreate and
 * replaced on every search after the first, and collections come from a cached JSON string or the
 * network.
 */
package com.welnora.minecloud.ui.cadd.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.flexbox.FlexboxLayout;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.model.CollectionInfo;
import com.welnora.minecloud.net.model.CollectionItem;
import com.welnora.minecloud.net.model.TaskKey;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.ui.cadd.collect.CloudAddCollectionActivity;
import com.welnora.minecloud.ui.cadd.input.CloudAddInputActivity;
import com.welnora.minecloud.ui.cadd.list.CloudAddListActivity;
import com.welnora.minecloud.ui.cadd.search.CloudAddSearchActivity;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui2.dialog.CloudAssistWordDialog;
import com.welnora.minecloud.ui2.dialog.VideoInfoDialog;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.PreferenceUtils;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudAddActivity extends BaseActivity implements View.OnLongClickListener,
    CloudAddView {

  @BindView(R.id.btn_search)
  TextView mBtnSearch;
  @BindView(R.id.image_qr_code)
  View mQrCodeScan;
  @BindView(R.id.title_text_view)
  TextView mTitleTv;
  @BindView(R.id.search_image_view)
  View mSearchView;
  @BindView(R.id.edit_image_view)
  ImageView mEditIv;
  @BindView(R.id.edit_input)
  EditText mEditInput;
  @BindView(R.id.back_image_view)
  View mBackIv;
  @BindView(R.id.flex_layout_search)
  FlexboxLayout mFlexSearch;
  @BindView(R.id.collection_view)
  View mLayoutCollection;
  @BindView(R.id.collection_recycler_view)
  RecyclerView mCollectionRecyclerView;
  /**
   * Caps how many links are shown and is handed the sessionId once, in initView.
   */
  private CloudAddCollectionAdapter collectionAdapter;
  /**
   * False until the first onResume, which then prefers the cached collection JSON; every later
   * resume reloads from the network.
   */
  private boolean collectionLoaded = false;

  /**
   * 7 * 24 * 3600 * 1000 = 604,800,000 ms, computed in int arithmetic and small enough not to
   * overflow before widening to long.
   */
  private static final long ONE_WEEK_MILLIS = 7 * 24 * 3600 * 1000;
  private static final int REQUEST_CODE_SCAN = 100;
  /**
   * The first search reuses the sessionId set in onCreate; each later one makes a new id and
   * reports a new home event.
   */
  private boolean hasSearched = false;

  private String sessionId;
  /**
   * Set by showLoading and cleared by either resolve callback; preset-word taps are ignored while
   * it is true, while the search button is disabled instead.
   */
  private boolean isSearching;
  /**
   * Created on first need and kept for later showings.
   */
  private CloudAssistWordDialog assistWordDialog;

  /**
   * Computed once in initView and shared by every preset-word view added in showSearchWords, so
   * initView must run before words are shown.
   */
  private FlexboxLayout.LayoutParams itemLayoutParams;
  // 本次搜索是否由扫码触发
  private boolean fromScan = false;
  public static final String EXTRA_DOWNLOAD_DIR = "downloadToDir";

  public static void start(Context context) {
    context.startActivity(new Intent(context, CloudAddActivity.class));
  }

  /**
   * The dir extra is copied in initData into the static VideoInfoDialog.downloadPath and cleared
   * again in onDestroy.
   */
  public static void startWithDir(Context context, String dir) {
    final Intent intent = new Intent(context, CloudAddActivity.class);
    intent.putExtra(EXTRA_DOWNLOAD_DIR, dir);
    context.startActivity(intent);
  }

  /**
   * Null or empty input hides the collection section; otherwise the adapter's contents are
   * replaced, not appended to.
   */
  private void showCollection(List<CollectionItem> collectionList) {
    if (collectionList == null || collectionList.isEmpty()) {
      mLayoutCollection.setVisibility(View.GONE);
    } else {
      mLayoutCollection.setVisibility(View.VISIBLE);
      collectionAdapter.clear();
      collectionAdapter.addAll(collectionList);
    }
  }

  /**
   * Appends a space and the stored alias word before building the search URL, e.g. key "abc" with
   * alias "xyz" becomes "abc xyz". An empty alias leaves a trailing space. An empty key opens
   * nothing.
   */
  private void searchWithAlias(String key) {
    if (!StringUtils.isEmpty(key)) {
      String aliasWord = AppConfig.getInstance().getString2("prefs_alias_word", "");
      key = key + " " + aliasWord;
      final String url = AppConfig.getInstance().getSearchUrl(key);
      CloudAddSearchActivity.startWithTaskId(this, url, sessionId);
    }
  }

  /**
   * Clears fromScan because only onActivityResult sets it and calls doSearch directly.
   */
  private void checkAssistWordAndSearch(final String input, final boolean isAutoCache) {
    if (!StringUtils.isEmpty(input)) {
      fromScan = false;
      String aliasWord = AppConfig.getInstance().getString2("prefs_alias_word", "");
      // Short-circuit order matters: isFirstTimeThisWeek, which stamps the current time when it
      // returns true, runs only when no alias word is stored. The time can be stamped even when
      // the "not show" flag then skips the dialog.
      if (!StringUtils.isEmpty(aliasWord) || !isFirstTimeThisWeek() || AppConfig.getInstance()
          .getBoolean2("prefs_alias_not_show_dialog", false)) {
        //有搜索助手、不是本周第一次或已设置不再提示时直接搜索
        doSearch(input, isAutoCache);
      } else {
        // Cancel delegates to confirm, so either button still runs the search; the dialog only
        // interrupts it.
        if (assistWordDialog == null) {
          assistWordDialog = new CloudAssistWordDialog(this);
          assistWordDialog.getCancelView().setText(R.string.cadd_no_setting);
          assistWordDialog.setUseDefaultText(true);
          assistWordDialog.setListener(new CloudAssistWordDialog.ResultListener() {
            @Override
            public void onConfirm() {
              doSearch(input, isAutoCache);
            }

            @Override
            public void onCancel() {
              onConfirm();
            }
          });
        }

        // The count is read before the increment. The getCheckBox view becomes visible from the
        // third showing on (stored values 2, 3, ...).
        int showNum = AppConfig.getInstance().getInt2("prefs_alias_dialog_show_num", 0);
        if (showNum >= 2) {
          assistWordDialog.getCheckBox().setVisibility(View.VISIBLE);
        }
        AppConfig.getInstance().putInt2("prefs_alias_dialog_show_num", ++showNum);

        assistWordDialog.show();

      }
    }
  }

  /**
   * The downloadkey stat is posted for every search, before the input is classified.
   */
  private void doSearch(String input, boolean isAutoCache) {
    if (!hasSearched) {
      hasSearched = true;
    } else {
      // User id followed by whole seconds; two searches in the same second get the same session
      // id.
      sessionId = com.welnora.minecloud.manager.user.UserCenter.getInstance().getUserId() + System
          .currentTimeMillis() / 1000;
      StatManager.reportTaskEvent(ReportEvent.CLOUD_ADD_HOME, sessionId);
    }

    HashMap<String, String> map = new HashMap<>();
    map.put("downloadkey", input);
    StatManager.postAsync(ReportEvent.CLOUD_ADD_SEARCH_KEY.path, map, null, null);

    // Input that StringUtils.isUrl accepts is resolved with the flag false. That shows the
    // "adding" message and always sends the result to the video-info dialog, and it is never
    // cached.
    if (StringUtils.isUrl(input)) {
      if (fromScan) {
        StatManager.reportCloudAddScan(input, 1);
      }

      ((CloudAddPresenter) getPresenter()).resolveUrl(input, false, sessionId);
    } else {
      // The raw input becomes the cached key's hash; type 0 marks the web-link branches below and
      // type 1 marks keywords.
      TaskKey taskKey = new TaskKey();
      taskKey.setHash(input);
      // Scan report codes: 1 for isUrl input, 3 for web prefixes, 2 for keywords.
      if (input.toLowerCase().startsWith("http://") || input.toLowerCase()
          .startsWith("https://")) {
        if (fromScan) {
          StatManager.reportCloudAddScan(input, 3);
        }
        ((CloudAddPresenter) getPresenter()).resolveUrl(input, true, sessionId);
        taskKey.setType(0);
      } else {
        if (input.toLowerCase().startsWith("www.") || input.toLowerCase().startsWith("m.")) {
          if (fromScan) {
            StatManager.reportCloudAddScan(input, 3);
          }
          ((CloudAddPresenter) getPresenter()).resolveUrl("http://" + input, true, sessionId);
          taskKey.setType(0);
        } else {
          taskKey.setType(1);
          if (fromScan) {
            StatManager.reportCloudAddScan(input, 2);
          }
          searchWithAlias(input);
        }
      }
      // Only the search button passes true, so preset words and scans are never added to search
      // history.
      if (isAutoCache) {
        ((CloudAddPresenter) getPresenter()).cacheTask(taskKey);
      }
    }
  }

  /**
   * A rolling seven-day window from the last stored time, not a calendar week. The stored default
   * 0 makes the first call true. With a stamp at time T, a call at T+6 days returns false and one
   * at T+7 days returns true and restamps. A clock set backwards gives a negative gap and false.
   */
  private boolean isFirstTimeThisWeek() {
    long lastTime = AppConfig.getInstance().getLong2("prefs_alias_week_of_year", 0L);
    long curTime = new Date().getTime();
    if (curTime - lastTime >= ONE_WEEK_MILLIS) {
      AppConfig.getInstance().putLong2("prefs_alias_week_of_year", curTime);
      return true;
    } else {
      return false;
    }
  }

  private void openInput() {
    // Passes the input field's parent as the view the input activity launches from.
    CloudAddInputActivity.launch(this, sessionId, (View) mEditInput.getParent());
  }

  @Override
  public void onResolveSuccess(String resolveUrl, boolean isUrl, UrlResolveEntity urlResolveEntity,
      String taskId) {
    try {
      dismissLoading();
      isSearching = false;
      // A flag of false, or a result carrying a task with positive size, goes to the video-info
      // dialog; a web link that resolved without a usable task opens the search page. A null
      // entity or taskInfo throws here and is handled as an error.
      if (!isUrl || (urlResolveEntity.taskInfo != null && urlResolveEntity.taskInfo.size > 0)) {
        videoInfoDialog.setStatSource(taskId);
        videoInfoDialog.showVideoInfo(urlResolveEntity);
        StatManager.reportCloudAddScene("", "link", 1);
      } else {
        CloudAddSearchActivity.startWithTaskId(this, resolveUrl, taskId);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // The error path also re-enables the button and clears isSearching, so the line after the
      // catch repeats that harmlessly.
      onResolveError(resolveUrl, isUrl);
    }
    mBtnSearch.setEnabled(true);
  }

  @Override
  public void showLoading(boolean isUrl) {
    // The flag only picks the message; either way a resolve is now marked in flight until a
    // callback ends it.
    if (isUrl) {
      showLoading(getString(R.string.searching), true);
    } else {
      showLoading(getString(R.string.cadd_adding), true);
    }
    isSearching = true;
    mBtnSearch.setEnabled(false);
  }

  @Override
  public void showSearchWords(String... searchWords) {
    // Each word becomes its own inflated TextView sized by itemLayoutParams; null or empty input
    // adds nothing.
    if (searchWords != null && searchWords.length != 0) {
      for (String word : searchWords) {
        TextView textView = (TextView) View
            .inflate(this, R.layout.activity_cloud_add_text, null);
        textView.setText(word);
        textView.setOnClickListener(new SearchWordClickListener());
        mFlexSearch.addView(textView, itemLayoutParams);
      }
    }
  }

  @Override
  public void showCollections(String json) {
    try {
      final CollectionInfo result = CollectionInfo.getResult(json);
      // Only a zero rtn updates the section and reports the link count. Parse failures, including
      // null links, are logged and leave the section as it was.
      if (result.rtn == 0) {
        Map<String, String> extend = new HashMap<>();
        extend.put("cnt", "" + result.links.size());
        StatManager.postAsync(ReportEvent.CNT_COLLECTION.path, extend, null, null);

        showCollection(result.links);
      }
    } catch (Exception e) {
      XLLog.e(TAG, "get link list exception = " + e.toString());
    }
  }

  @Override
  public void onResolveError(String resolveUrl, boolean isUrl) {
    dismissLoading();
    // For keyword input the error is shown in the dialog. For a link the search page opens with
    // the session id instead. Either way searching ends.
    if (!isUrl) {
      videoInfoDialog.showError(resolveUrl);
    } else {
      CloudAddSearchActivity.startWithTaskId(this, resolveUrl, sessionId);
    }
    mBtnSearch.setEnabled(true);
    isSearching = false;
  }

  /**
   * Passes isAutoCache false, so tapped preset words are searched but not cached.
   */
  private class SearchWordClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      if (isSearching) {
        return;
      }
      checkAssistWordAndSearch(((TextView) v).getText().toString(), false);
    }
  }

  /**
   * Created in initView and used by both resolve callbacks, which must not arrive before initView.
   */
  private VideoInfoDialog videoInfoDialog;

  @Override
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      // The field and its surrounding layout both open the separate input screen, so the field is
      // never edited in place.
      case R.id.edit_input:
      case R.id.layout_input:
        openInput();
        break;
      case R.id.back_image_view:
        finish();
        break;
      case R.id.image_qr_code:
        StatManager.reportEvent(ReportEvent.CLOUD_ADD_SCAN_START.path);
        QRCodeScannerActivity.startScannerForResult(this, REQUEST_CODE_SCAN);
        break;
      case R.id.btn_search:
        // The typed text is trimmed, so whitespace-only input counts as empty and does nothing.
        String key = mEditInput.getText().toString().trim();
        checkAssistWordAndSearch(key, true);
        break;
      case R.id.edit_image_view:
        CloudAddListActivity.start(this);
        break;
      case R.id.title_collection_all:
        CloudAddCollectionActivity.start(this);
        break;
      case R.id.btn_clear_text:
        mEditInput.setText("");
        break;
    }
  }

  protected void initView() {
    // Binding must come first because every statement below uses bound fields; sessionId is
    // already set by onCreate for the adapter.
    ButterKnife.bind(this);
    mTitleTv.setText(R.string.cloud_add);
    // The search icon in the shared title bar is hidden on this screen, and the edit icon is
    // reused to open the task list.
    mSearchView.setVisibility(View.GONE);
    mEditIv.setImageResource(R.drawable.ic_cloud_add_list);
    mEditIv.setOnClickListener(this);
    mBackIv.setOnClickListener(this);
    mBtnSearch.setOnClickListener(this);
    mQrCodeScan.setOnClickListener(this);
    findViewById(R.id.title_collection_all).setOnClickListener(this);
    mEditInput.setOnClickListener(this);
    mEditInput.setOnLongClickListener(this);
    View layoutInput = findViewById(R.id.layout_input);
    layoutInput.setOnLongClickListener(this);
    layoutInput.setOnClickListener(this);
    mCollectionRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
    collectionAdapter = new CloudAddCollectionAdapter();
    collectionAdapter.setSessionId(sessionId);
    mCollectionRecyclerView.setAdapter(collectionAdapter);

    videoInfoDialog = new VideoInfoDialog(this);
    int padding = ScreenUtils2.dpToPx(20.0F);
    // Screen width less 20 dp padding on each side and 6 margins (left and right of 3 columns),
    // split in three. E.g. 1080 px wide, with 20 dp as 60 px: (1080 - 120 - 96) / 3 = 288 px.
    int itemWidth = (ScreenUtils2.screenWidth(this) - padding * 2 - 6 * ITEM_MARGIN) / FLEX_COLUMN_COUNT;
    itemLayoutParams = new FlexboxLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Each word gets 16 px at the sides and 26 px above, none below.
    itemLayoutParams.setMargins(ITEM_MARGIN, ITEM_MARGIN + 10, ITEM_MARGIN, 0);
  }

  protected void initData() {
    ((CloudAddPresenter) getPresenter()).loadSearchWords();
    if (getIntent() != null) {
      VideoInfoDialog.downloadPath = getIntent().getStringExtra(EXTRA_DOWNLOAD_DIR);
    }
  }

  @Override
  public CloudAddPresenter createPresenter() {
    return new CloudAddPresenter();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful scan result is handled; missing extras are logged and ignored.
    if (resultCode == RESULT_OK) {
      if (requestCode == REQUEST_CODE_SCAN) {
        if (data != null) {
          if (data.getExtras() == null) {
            XLLog.e("data.getExtras() == null");
            return;
          }
          String content = data.getExtras().getString("EXTRA_SCAN_CODE");

          // Marks the search as scan-driven so doSearch reports the scan; scans skip the assist
          // dialog and are not cached.
          fromScan = true;
          doSearch(content, false);
        }
      }
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cloud_add);
    // The user id is concatenated with whole seconds; the division runs first, so 1700000000999 ms
    // appends 1700000000. This must be set before initView passes it to the adapter.
    sessionId = com.welnora.minecloud.manager.user.UserCenter.getInstance().getUserId() + System
        .currentTimeMillis() / 1000;
    initView();
    this.initData();

    // The home event for the first session is reported here; doSearch reports it again only for
    // sessions it creates.
    StatManager.reportTaskEvent(ReportEvent.CLOUD_ADD_HOME, sessionId);
  }

  public static final int FLEX_COLUMN_COUNT = 3;
  public static final int ITEM_MARGIN = 16;

  @Override
  protected void onDestroy() {
    // Cleared because the path is static and would otherwise carry into later dialogs.
    VideoInfoDialog.downloadPath = null;
    super.onDestroy();
  }

  @Override
  public boolean onLongClick(View v) {
    // Long-press on the field or its layout also opens the input screen; returning true consumes
    // the event.
    openInput();
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!collectionLoaded) {
      collectionLoaded = true;
      String collections = PreferenceUtils.getUserScopedString("com.welnora.minecloud",
          "GetCollectionListRequestModel", "", true);
      // A non-empty user-scoped cached string is shown without a network call; an empty one
      // triggers a load.
      if (!StringUtil2.isEmpty((CharSequence) collections)) {
        showCollections(collections);
      } else {
        ((CloudAddPresenter) getPresenter()).loadCollections();
      }
    } else {
      ((CloudAddPresenter) getPresenter()).loadCollections();
    }
  }
}
