/*
 * Input screen for adding a cloud task from typed text or from a history entry. trySearch may
 * first show the assist-word dialog, and then resolveInput sorts the text into a download link, an
 * http(s) URL, a bare domain or a keyword. Links and URLs go to CloudAddInputPresenter.resolveUrl,
 * whose results arrive in onResolveSuccess or onResolveFallback and either open
 * CloudAddSearchActivity or fill the VideoInfoDialog. Keywords skip the presenter and open the
 * search page with the alias word appended. The presenter also drives showHistory and hideHistory,
 * and the searching flag, set in setLoading and cleared by either result callback, blocks history
 * taps while a resolve is pending.
 */
package com.welnora.minecloud.ui.cadd.input;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.model.TaskKey;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.ui.cadd.search.CloudAddSearchActivity;
import com.welnora.minecloud.ui2.dialog.CloudAssistWordDialog;
import com.welnora.minecloud.ui2.dialog.VideoInfoDialog;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CloudAddInputActivity extends BaseActivity implements CloudAddInputHistoryAdapter.HistoryListener, CloudAddInputView {
    /**
     * Intent extra key; launch writes it and initData reads it into taskId.
     */
    private static final String EXTRA_TASK_ID = "taskId";
    /**
     * Shared-element name: launch pairs it with the caller's view, and initView gives the same
     * name to the input field's parent so the transition can match the two.
     */
    private static final String TRANSITION_NAME = "input";
    /**
     * 1000*60*60*24 = 86,400,000 still fits in an int, and the 7L makes the last step long:
     * 604,800,000 ms.
     */
    private static final long WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7L;
    @BindView(R.id.edit_input)
    EditText mEditInput;
    @BindView(R.id.btn_clear_text)
    ImageButton mBtnClearInput;
    @BindView(R.id.history_recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.clear_history)
    View mHistoryClearView;
    private VideoInfoDialog videoInfoDialog;
    /**
     * False until the first resolve, so the first search keeps the taskId from the intent and
     * every later one gets a fresh id.
     */
    private boolean hasSearched = false;
    private CloudAddInputHistoryAdapter historyAdapter;
    private String taskId;
    /**
     * True from setLoading until a resolve callback runs; onHistoryClick ignores taps while it is
     * set.
     */
    private boolean searching;
    private CloudAssistWordDialog assistWordDialog;

    private boolean fromClipboard = false;

    /**
     * @param activity  启动activity
     * @param taskId     任务id
     */
    public static void launch(Activity activity, String taskId, View transitionView) {
        Intent intent = new Intent(activity, CloudAddInputActivity.class);
        intent.putExtra(EXTRA_TASK_ID, taskId);
        // The transition animates transitionView into the view named TRANSITION_NAME on the new
        // screen.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, TRANSITION_NAME);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming keeps the clear button hidden when the field holds only whitespace.
            if (s.toString().trim().length() > 0) {
                mBtnClearInput.setVisibility(View.VISIBLE);
            } else {
                mBtnClearInput.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns at once on empty input. The dialog is shown only when no alias word is saved, at
     * least a week has passed since the stored time, and the user has not opted out. Because of &&
     * short-circuiting, isWeekElapsed runs (and rewrites its timestamp) only when the alias word
     * is empty.
     */
    private void trySearch(final String input, final boolean saveHistory) {
        if (StringUtils.isEmpty(input))
            return;
        fromClipboard = false;
        String prefs_alias_word = AppConfig.getInstance().getString2("prefs_alias_word", "");
        //若小助手未填写，未设置过不显示
        if (StringUtils.isEmpty(prefs_alias_word) && isWeekElapsed() && !AppConfig.getInstance().getBoolean2("prefs_alias_not_show_dialog", false)) {
            if (assistWordDialog == null) {
                // The dialog is built once and reused for later searches.
                assistWordDialog = new CloudAssistWordDialog(this);
                assistWordDialog.getCancelView().setText(R.string.cadd_no_setting);
                assistWordDialog.setUseDefaultText(true);
                assistWordDialog.setListener(new CloudAssistWordDialog.ResultListener() {
                    @Override
                    public void onConfirm() {
                        resolveInput(input, saveHistory);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel behaves exactly like confirm, so the search goes ahead whichever
                        // button is pressed.
                        onConfirm();
                    }
                });
            }
            // Counter of how often the dialog has been shown. The first showing reads 0 and stores
            // 1, the second reads 1 and stores 2, and the third reads 2, so the checkbox becomes
            // visible from the third showing on.
            int prefs_alias_dialog_show_num = AppConfig.getInstance().getInt2("prefs_alias_dialog_show_num", 0);
            if (prefs_alias_dialog_show_num >= 2) { //显示设置、继续
                assistWordDialog.getCheckBox().setVisibility(View.VISIBLE);
            }
            AppConfig.getInstance().putInt2("prefs_alias_dialog_show_num", ++prefs_alias_dialog_show_num);
            assistWordDialog.show();
        } else {
            resolveInput(input, saveHistory);
        }

    }

    /**
     * 别名搜索
     */
    private void searchWithAlias(String input) {
        if (StringUtils.isEmpty(input))
            return;
        // Appends a space and the alias word, so "cat" with alias "hd" becomes "cat hd"; with no
        // alias saved the query ends in a trailing space.
        input += " " + AppConfig.getInstance().getString2("prefs_alias_word", "");
        String url = AppConfig.getInstance().getSearchUrl(input);
        CloudAddSearchActivity.startWithTaskId(CloudAddInputActivity.this, url, taskId);
    }

    private void resolveInput(String input, boolean saveHistory) {
        if (!hasSearched) {
            hasSearched = true;
        } else {
            // Later searches get a new id built from the user id and the current time in whole
            // seconds, and the new task is reported.
            taskId = UserCenter.getInstance().getUserId() + System.currentTimeMillis() / 1000;
            StatManager.reportTaskEvent(ReportEvent.CLOUD_ADD_HOME, taskId);
        }
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("downloadkey", input);

        StatManager.postAsync(ReportEvent.CLOUD_ADD_SEARCH_KEY.path, hashMap, null, null);

        if (StringUtils.isDownloadLink(input)) {
            if (fromClipboard) StatManager.reportCloudAddScan(input,1);
            ((CloudAddInputPresenter)getPresenter()).resolveUrl(input, input, false, taskId);
        } else {
            TaskKey taskKey = new TaskKey();
            // The raw input goes into hash; the history list displays path when it is set and
            // otherwise hash, and a history tap searches the hash again.
            taskKey.setHash(input);
            if (input.toLowerCase().startsWith("http://") || input.toLowerCase().startsWith("https://")) {
                if (fromClipboard) StatManager.reportCloudAddScan(input,3);//剪切板搜索-http或https
                ((CloudAddInputPresenter)getPresenter()).resolveUrl(input, input, true, taskId);
                // Type 0 marks URL entries (web icon in history); keywords use type 1 (search
                // icon).
                taskKey.setType(0);
            } else if (input.toLowerCase().startsWith("www.") || input.toLowerCase().startsWith("m.")) {
                if (fromClipboard) StatManager.reportCloudAddScan(input,3);//剪切板搜索-域名
                ((CloudAddInputPresenter)getPresenter()).resolveUrl(input, "http://" + input, true, taskId);
                taskKey.setType(0);
            } else {
                //按关键字搜索
                taskKey.setType(1);
                if (fromClipboard) StatManager.reportCloudAddScan(input,2);//剪切板搜索-关键字
                searchWithAlias(input);
            }
            if (saveHistory) {
                ((CloudAddInputPresenter)getPresenter()).saveHistory(taskKey);
            }

        }
    }

    /**
     * 距上次记录已满一周时返回 true，并更新记录时间
     */
    private boolean isWeekElapsed(){
        // Defaults to 0, so the first check ever always passes, since now - 0 far exceeds a week.
        long prefs_alias_week_of_year = AppConfig.getInstance().getLong2("prefs_alias_week_of_year", 0L);
        Date date = new Date();
        boolean result = false;
        // If the clock has moved back, the difference is negative and this stays false until real
        // time passes the stored value by a week.
        if(date.getTime() - prefs_alias_week_of_year >= WEEK_MILLIS) {
            AppConfig.getInstance().putLong2("prefs_alias_week_of_year", date.getTime());
            result = true;
        }
        return result;
    }

    /**
     * 历史记录点击删除
     */
    @Override
    public void onHistoryDelete(TaskKey data) {
        ((CloudAddInputPresenter)getPresenter()).removeHistory(data);
    }

    /**
     * 关闭时取消切换动画
     */
    @Override
    public void finish() {
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    public void onResolveFallback(String key, String url, boolean search) {
        // search=true means the input looked like a URL, so the user still gets a search page for
        // it; otherwise it was a download link and the dialog shows the error for that URL.
        searching = false;
        dismissLoading();
        if (search) {
            CloudAddSearchActivity.startWithTaskIdAndInput(this, url, taskId,key);
        } else {
            videoInfoDialog.showError(url);
        }
    }

    @Override
    public void onResolveSuccess(String key, String url, boolean search, UrlResolveEntity urlResolveEntity, String taskId) {
        dismissLoading();
        searching = false;
        try {
            // A URL resolve that returns no task info, or a size of 0 or less, is treated as a
            // keyword search. The taskId here is the statSource the presenter was given, which
            // shadows the field.
            if (search && (urlResolveEntity.taskInfo == null || urlResolveEntity.taskInfo.size <= 0)) {
                //按关键字搜索
                CloudAddSearchActivity.startWithTaskIdAndInput(this, url, taskId,key);
            } else {
                videoInfoDialog.setStatSource(taskId);
                videoInfoDialog.showVideoInfo(urlResolveEntity);
                StatManager.reportCloudAddScene("","link",1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onResolveFallback(key,url,search);
        }
    }

    protected void initView() {
        // Must run before any bound field is used, since it fills mEditInput, mBtnClearInput,
        // mRecyclerView and mHistoryClearView.
        ButterKnife.bind(this);

        ViewCompat.setTransitionName((View) mEditInput.getParent(), TRANSITION_NAME);

        View backView = findViewById(R.id.btn_back);
        backView.setOnClickListener(this);
        mBtnClearInput.setOnClickListener(this);
        mHistoryClearView.setOnClickListener(this);
        // The result callbacks use this dialog, so they rely on initView having run first.
        videoInfoDialog = new VideoInfoDialog(this);
        mEditInput.addTextChangedListener(textWatcher);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new CloudAddInputHistoryAdapter();
        historyAdapter.setListener(this);
        //历史
        mRecyclerView.setAdapter(historyAdapter);

        // Only the IME search action triggers a search. Returning false leaves the event
        // unconsumed, so default editor handling still runs.
        mEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String input = mEditInput.getText().toString().trim();
                        trySearch(input, true);
                        break;
                }
                return false;
            }
        });
    }

    protected void initData() {
        // May be null if the screen was started without the extra; it is passed on as-is to
        // resolveUrl and the search page.
        taskId = getIntent().getStringExtra(EXTRA_TASK_ID);
        ((CloudAddInputPresenter)getPresenter()).loadHistory();
    }

    @Override
    public void showHistory(List<TaskKey> history) {
        // A null or empty list changes nothing, so old rows stay until hideHistory is called.
        if (history != null && !history.isEmpty()) {
            historyAdapter.clear();
            historyAdapter.addAll(history);
            ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
            // With more than 5 entries the list is capped at 250dp and scrolls; otherwise it wraps
            // its content.
            if (history.size() > 5) {
                layoutParams.height = ScreenUtils2.dpToPx(250.0F);
            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            mRecyclerView.setLayoutParams(layoutParams);
            mHistoryClearView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideHistory() {
        historyAdapter.clear();
        mHistoryClearView.setVisibility(View.GONE);
    }

    @Override
    public CloudAddInputPresenter createPresenter() {
        return new CloudAddInputPresenter();
    }

    @Override
    public void onClick(View v) {
        // Calls super first so the base class's click handling still runs for these ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_clear_text:
                // Emptying the text fires the watcher, which hides the clear button.
                mEditInput.setText("");
                break;
            case R.id.clear_history:
                ((CloudAddInputPresenter)getPresenter()).clearHistory();
                break;
            case R.id.btn_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void setLoading(boolean search) {
        // The loading message depends on the mode: searching for URL resolves and adding for
        // download links.
        if (search){
            showLoading(getString(R.string.searching),true);
        }else {
            showLoading(getString(R.string.cadd_adding),true);
        }
        searching = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Disables the default window animation, as finish does on exit.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_add_input);
        initView();
        initData();
    }

    @Override
    public void onHistoryClick(String data) {
        // Ignores taps while a resolve is pending, so only one request is in flight from history.
        if (searching) {
            return;
        }
        // Passes saveHistory=true, so a tapped entry goes through saveHistory again; the presenter
        // reloads the list only if addItem reports a change.
        trySearch(data, true);
    }

}
