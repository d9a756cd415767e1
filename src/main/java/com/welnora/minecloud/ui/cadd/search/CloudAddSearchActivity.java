/*
 * Hosts a WebView page where the user browses a site, sends tapped links off to be resolved, and
 * bookmarks the current page. onCreate sets up the WebView, reads an asset script and opens the
 * URL passed in the launch intent. From then on, the WebViewClient and WebChromeClient below drive
 * the progress bar, image blocking, the empty view and the close button, and they run the script
 * during and after each load. Tapped links that pass StringUtils.isUrl go to
 * CloudAddSearchPresenter.resolveUrl, and the result comes back through the SearchView callbacks,
 * which fill videoInfoDialog. The collect button's selected state follows the presenter's cache of
 * collected links for each URL that starts loading.
 */
package com.welnora.minecloud.ui.cadd.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.model.CollectionItem;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.ui.cadd.list.CloudAddListActivity;
import com.welnora.minecloud.ui2.dialog.CloudCollectionDialog;
import com.welnora.minecloud.ui2.dialog.VideoInfoDialog;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.RunningModeHelper;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import java.net.URL;

public class CloudAddSearchActivity extends BaseActivity implements SearchView {

    /**
     * Intent extra keys; the input key holds a history name, and the title of each finished page
     * is recorded under it.
     */
    private static final String EXTRA_SEARCH_KEY = "data_search_key";
    private static final String EXTRA_TASK_ID = "data_task_id";
    private static final String EXTRA_INPUT_KEY = "data_input_key";
    private WebView webView;
    /**
     * Counts every onPageStarted call for the activity's lifetime and is never reset; the close
     * button is shown once it reaches 2.
     */
    private int pageStartCount;
    private View emptyView;
    private VideoInfoDialog videoInfoDialog;
    /**
     * Script text read from an asset in onCreate; it stays null if the read fails, and then none
     * of the script runs below happen.
     */
    private String sniffScript;
    private ImageView collectImageView;
    private ImageView closeImageView;
    private CloudCollectionDialog collectionDialog;
    private ProgressBar progressBar;

    public static void start(Context context, String input) {
        startWithTaskId(context, input, null);
    }

    public static void startWithTaskId(Context context, String input, String taskId) {
        startWithTaskIdAndInput(context, input, taskId, null);
    }

    /**
     * All three launchers end here, with any extra they don't take passed as null; a null input
     * means onCreate loads no page.
     */
    public static void startWithTaskIdAndInput(Context context, String input, String taskId, String historyName) {
        Intent intent = new Intent(context, CloudAddSearchActivity.class);
        intent.putExtra(EXTRA_SEARCH_KEY, input);
        intent.putExtra(EXTRA_TASK_ID, taskId);
        intent.putExtra(EXTRA_INPUT_KEY, historyName);
        context.startActivity(intent);
    }

    /**
     * A null or empty input is ignored, so the WebView stays blank.
     */
    private void loadSearchUrl(String input) {
        if (!StringUtils.isEmpty(input)) {
            XLLog.d(TAG, "searchUrl = " + input);
            webView.loadUrl(input);
        }
    }

    /**
     * Strings that are not URLs are dropped with no feedback; otherwise a loading indicator stays
     * up until onUrlResolved or onUrlResolveFailed dismisses it.
     */
    private void addUrl(String url) {
        if (StringUtils.isUrl(url)) {
            showLoading(getString(R.string.cadd_adding), true);
            ((CloudAddSearchPresenter) getPresenter()).resolveUrl(url);
        }
    }

    @Override
    public void onUrlResolved(UrlResolveEntity entity) {
        dismissLoading();
        videoInfoDialog.showVideoInfo(entity);
        // The host reported is that of the page now shown, not of the resolved link.
        StatManager.reportCloudAddScene(getCurrentHost(), "web", 1);
    }

    @Override
    public void onUrlResolveFailed(String msg) {
        dismissLoading();
        videoInfoDialog.showError(msg);
    }

    @NonNull
    @Override
    public CloudAddSearchPresenter createPresenter() {
        return new CloudAddSearchPresenter();
    }


    private class SearchWebViewClient extends WebViewClient {

        private void reportLoadError() {
            XLLog.e(TAG, "-->load error-->");
            dismissLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Lifts the image block set in onPageStarted, so images load only after the document
            // has finished.
            view.getSettings().setBlockNetworkImage(false);
            dismissLoading();

            if(!StringUtils.isEmpty(sniffScript)){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(sniffScript, null);
                }
                XLLog.d(TAG, "-->finish-->" + url + ", title-->" + view.getTitle() + ", progress-->"
                        + view.getProgress());
                // This blank-page check sits inside the script branch, so the empty view appears
                // only when the script text is non-empty.
                if (url.toLowerCase().contains("about:blank")) {
                    showEmptyView();
                }
            }

            // Runs for every finished page, later navigations included, each time with the same
            // history name and the current page title.
            String input = getIntent().getStringExtra(EXTRA_INPUT_KEY);
            if (!TextUtils.isEmpty(input)) {
                ((CloudAddSearchPresenter) getPresenter()).addRecord(view.getTitle(), input);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            XLLog.d(TAG, "-->start-->" + url);
            view.getSettings().setBlockNetworkImage(true);
            hideEmptyView();
            // Example: the first load makes the count 1 and the close button stays hidden; the
            // next page start makes it 2 and shows the button.
            pageStartCount++;
            if (pageStartCount >= 2) {
                closeImageView.setVisibility(View.VISIBLE);
            }
            // The selected state comes from an exact string match against the presenter's cache;
            // an exception is only printed and leaves the button as it was.
            try {
                if(((CloudAddSearchPresenter) getPresenter()).isCollected(url)){
                    collectImageView.setSelected(true);
                }else{
                    collectImageView.setSelected(false);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On API 23 and above the WebResourceRequest overload below also runs, and its default
            // implementation forwards main-frame errors to this method, so this check keeps
            // reportLoadError from running twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                reportLoadError();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            super.onReceivedError(view, req, rerr);
            // This overload also fires when a subresource fails to load, so a failed image or
            // script dismisses the loading indicator too.
            reportLoadError();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            XLLog.d(TAG, "-->shouldOverrideUrlLoading-->" + url);
            // Any link that passes isUrl is caught here: returning true stops the WebView from
            // loading it, and the link is sent for resolving. Anything else falls through to the
            // default handling.
            if (StringUtils.isUrl(url)) {
                addUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Created along with the activity, but progressBar is only read inside callbacks, which start
     * after onCreate has assigned it.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden; any lower value shows it again, so a new load after a
            // finished one makes it visible.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);

            } else {
                if(progressBar.getVisibility() == View.GONE){
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);

            }
            // The script runs only when progress is reported as exactly 50 or 80, so a load whose
            // reports skip those values runs it only at page finish. evaluateJavascript needs API
            // 19, so older devices never run it.
            if ((newProgress == 50 || newProgress == 80) && !StringUtils.isEmpty(sniffScript)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(sniffScript, null);
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    };

    public void showEmptyView(){
        if (emptyView == null) {
            // The ViewStub is inflated on first use only; later calls reuse that view, because a
            // stub that has been inflated is no longer in the layout to be found again.
            emptyView = ((ViewStub) ButterKnife.findById(this, R.id.stub_web_empty)).inflate();
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView(){
        if (emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }
    }
    /**
     * Returns an empty string when there is no WebView or URL yet, or when java.net.URL rejects
     * the URL, for example one whose protocol it has no handler for; the exception is only logged.
     */
    public String getCurrentHost(){
        String host = "";
        try {
            if(webView != null && !TextUtils.isEmpty(webView.getUrl())){
                URL url = new URL(webView.getUrl());
                host = url.getHost();
            }

        }catch (Exception ex){
            XLLog.d(TAG, ex.getMessage()+"");
        }
        return host;
    }

    @Override
    public void onCollectionDeleted() {
        collectImageView.setSelected(false);
    }

    @Override
    public void onCollectionDeleteFailed() {
        ToastUtil2.show(R.string.collection_delete_fail);
    }

    @Override
    public void onCollectionAdded() {
        ToastUtil2.show(activity.getString(R.string.cloud_collection_success), R.drawable.cadd_collect_result);
        // Selected to match the presenter's cache, which the presenter updates right after this
        // callback.
        collectImageView.setSelected(true);
    }

    @Override
    public void onCollectionAddFailed() {
        ToastUtil2.show(activity.getString(R.string.cloud_collection_fail), R.drawable.ic_pageerror);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history first, and leaves the activity only when there
        // is nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_image_view:
                onBackPressed();
                break;
            case R.id.search_image_view:
                // onCreate gives this view a list icon, and it opens the list screen.
                CloudAddListActivity.start(this);
                break;
            case R.id.edit_image_view:
                String url = webView.getUrl();
                // Toggles the current URL: a URL in the cache is deleted, and any other URL opens
                // the dialog to add it.
                if(((CloudAddSearchPresenter) getPresenter()).isCollected(url)){
                    ((CloudAddSearchPresenter) getPresenter()).deleteCollection(url);
                }else{
                    // The dialog is created once and reused; the listener is set again each time,
                    // and the title and address are refreshed from the page now shown.
                    if(collectionDialog == null){
                        collectionDialog = new CloudCollectionDialog(this);
                    }
                    collectionDialog.setListener(new CloudCollectionDialog.CollectListener() {
                        @Override
                        public void onCollect(CollectionItem item) {
                            ((CloudAddSearchPresenter) getPresenter()).addCollection(item);
                        }
                    });
                    collectionDialog.setTitleAndAddress(webView.getTitle(), webView.getUrl());
                    collectionDialog.show();
                }
                break;
            case R.id.image_cadd_close:
                // Finishes at once, skipping the WebView history that back steps through.
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_add_search);

        ((TextView) ButterKnife.findById(this, R.id.title_text_view)).setText(R.string.cloud_add);
        ImageView listIcon = (ImageView) ButterKnife.findById(this, R.id.search_image_view);
        listIcon.setImageResource(R.drawable.ic_cloud_add_list);
        listIcon.setOnClickListener(this);
        collectImageView = ButterKnife.findById(this, R.id.edit_image_view);
        collectImageView.setOnClickListener(this);
        collectImageView.setImageResource(R.drawable.btn_cadd_collection);

        closeImageView = (ImageView) ButterKnife.findById(this, R.id.image_cadd_close);
        closeImageView.setVisibility(View.GONE);
        closeImageView.setOnClickListener(this);
        ButterKnife.findById(this, R.id.back_image_view).setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        webView = (WebView) ButterKnife.findById(this, R.id.web_view);
        // 设置Web视图
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        String ua = BaseCallBack.getUserAgent();
        webView.getSettings().setUserAgentString(ua);
        webView.setWebViewClient(new SearchWebViewClient());
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Images start blocked even before the first onPageStarted.
        webView.getSettings().setBlockNetworkImage(true);
        videoInfoDialog = new VideoInfoDialog(this);
        try {
            // Test mode reads a different asset. A failure reading either asset also skips
            // setStatSource, the task stat and the first page load, because they share this try
            // block.
            if(RunningModeHelper.isTestMode(this)){
                sniffScript = new String(FileUtils.readAllBytes(this.getAssets().open("sniff_debug.txt")));
            }else{
                sniffScript = new String(FileUtils.readAllBytes(this.getAssets().open("sniff.txt")));
            }
            Intent intent = getIntent();
            String taskId = intent.getStringExtra(EXTRA_TASK_ID);
            videoInfoDialog.setStatSource(taskId);
            StatManager.reportTaskEvent(ReportEvent.CLOUD_ADD_THIRD_PAGE, taskId);
            loadSearchUrl(intent.getStringExtra(EXTRA_SEARCH_KEY));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // History and cache, disk files included, are cleared before destroy, because the WebView
        // can't be used after destroy.
        webView.clearHistory();
        webView.clearCache(true);
        webView.destroy();
        super.onDestroy();
    }
}
