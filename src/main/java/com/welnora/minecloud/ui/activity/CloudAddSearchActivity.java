/*
 * Shows a web page for adding items to the cloud. The URL passed in the launch intent is loaded
 * into a WebView, and a WebViewClient updates the page controls on each load. Links that
 * StringUtil reports as resolvable are intercepted and sent to the server, and the answer is shown
 * in a video info dialog. A collection button adds or removes the current URL from the user's
 * collection, using a list and a map of collected links that are kept in step. A weak-reference
 * handler fires two seconds after each page starts to show a slow-loading notice, and a script
 * read from the sniff.txt asset is injected when each page finishes.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.cloudadd.CloudAddCollectionRequest;
import com.welnora.minecloud.net.cloudadd.GetLinkContentRequest;
import com.welnora.minecloud.ui.dialog.CloudCollectionDialog;
import com.welnora.minecloud.ui.dialog.VideoInfoDialog;
import com.welnora.minecloud.util.FileUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.stat.StatManager;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class CloudAddSearchActivity extends BaseActivity {

    /**
     * The value of this intent extra is loaded directly as the URL of the first page by onCreate.
     */
    private static final String EXTRA_SEARCH_KEY = "data_search_key";
    private static final int MSG_CHECK_PROGRESS = 1;

    private WebView webView;
    private View emptyView;
    private ImageView editImage;
    private ImageView closeImage;

    private String sniffScript;
    /**
     * Counts onPageStarted calls for the whole life of this activity, and redirects count too. The
     * close button is shown once the count reaches 2, so it stays hidden on the first page.
     */
    private int pageLoadCount;
    private VideoInfoDialog videoInfoDialog;
    private CloudCollectionDialog collectionDialog;
    /**
     * Holds the collected links and the items behind them, keyed by link. Both are filled from the
     * stored collection in onCreate, added to by markCollected and trimmed after a successful
     * delete. The list answers contains checks, and the map supplies the item to delete.
     */
    private List<String> collectedLinks = new ArrayList<>();
    private Map<String, CloudAddCollectionRequest.CollectionItem> collectionItems = new HashMap<>();

    /**
     * A single handler is shared by every page load, and it carries at most one pending progress
     * check at a time.
     */
    private ActivityHandler progressHandler = new ActivityHandler(this);

    // 页面开始加载2秒后若进度仍很低，则显示加载缓慢的提示
    private static class ActivityHandler extends Handler {
        /**
         * The activity is held weakly so that a pending delayed message does not keep a finished
         * activity reachable. If the reference has been cleared, the message does nothing.
         */
        private WeakReference<CloudAddSearchActivity> activityRef;
        private ActivityHandler(CloudAddSearchActivity instance) {
            activityRef = new WeakReference<>(instance);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CloudAddSearchActivity instance = activityRef.get();
            if (null == instance){
                return;
            }
            switch (msg.what){
                case MSG_CHECK_PROGRESS:
                    XLLog.d(instance.TAG, "instance.mWebView, progress-->" + instance.webView.getProgress());
                    // Progress runs from 0 to 100. If it is 20 or below after the 2-second delay,
                    // the slow-loading notice is shown; for example, progress 15 shows it and
                    // progress 35 does not.
                    if (instance.webView.getProgress() <= 20) {
                        instance.showLoading(instance.getString(R.string.collection_hard_loading),true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void start(Context ctx, String searchKey) {
        Intent intent = new Intent(ctx, CloudAddSearchActivity.class);
        intent.putExtra(EXTRA_SEARCH_KEY, searchKey);
        ctx.startActivity(intent);
    }

    /**
     * Null or empty URLs are ignored, which leaves the WebView without a page.
     */
    private void loadSearchUrl(String searchUrl) {
        if (StringUtil.isEmpty(searchUrl)){
            return;
        }
        XLLog.d(TAG, "searchUrl = " + searchUrl);
        webView.loadUrl(searchUrl);
    }

    /**
     * Does nothing unless the link passes isResolvableUrl. The HTTP error, exception and
     * unparsable-body paths each dismiss loading and fall back to showing the raw link, so the
     * dialog appears whichever callback runs.
     */
    private void resolveLink(final String link) {
        if (StringUtil.isResolvableUrl(link)) {
            // 显示loading
            showLoading(getString(R.string.cadd_adding), true);
            // 向服务器解析url
            GetLinkContentRequest.resolveUrl(link, new BaseCallBack() {
                @Override
                public void doHttpError(int code, String msg, Response response) {
                    XLLog.d(TAG, "doHttpError, urlResolve = " + msg + ", errorCode = " + code);
                    // 关闭loading
                    dismissLoading();
                    // 显示未解析的链接
                    videoInfoDialog.showLink(link);
                }

                @Override
                public void doException(Exception e, String msg) {
                    XLLog.d(TAG, "doException, urlResolve = " + msg);
                    // 关闭loading
                    dismissLoading();
                    // 显示未解析的链接
                    videoInfoDialog.showLink(link);
                }

                @Override
                public void doSuccess(String responseString) {
                    XLLog.d(TAG, "doSuccess, urlResolve = " + responseString);
                    // 关闭loading
                    dismissLoading();
                    try{
                        // 解析结果
                        GetLinkContentRequest.UrlResolveEntity entity = new Gson().fromJson(responseString, GetLinkContentRequest.UrlResolveEntity.class);
                        // Reading taskInfo throws if the body lacks it. That exception lands in
                        // the catch below, which shows the raw link instead.
                        XLLog.d(TAG, "url = " + entity.taskInfo.url + ", name = " + entity.taskInfo.name);
                        // 显示解析的结果
                        videoInfoDialog.showEntity(entity);
                        StatManager.reportCloudAddScene("", "web", 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 解析失败则显示原链接
                        videoInfoDialog.showLink(link);
                    }
                }
            });
        }
    }

    /**
     * Inflates the stub only on first use and reuses the inflated view after that, because a
     * ViewStub can inflate only once.
     */
    public void showEmptyView() {
        if (emptyView == null) {
            emptyView = ((ViewStub) ButterKnife.findById(this, R.id.stub_web_empty)).inflate();
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Null items are ignored. Selecting the icon and recording the link means the next click on
     * the icon for this URL takes the delete branch in onClick.
     */
    public void markCollected(CloudAddCollectionRequest.CollectionItem collectionItem) {
        if (collectionItem == null){
            return;
        }
        editImage.setSelected(true);
        collectedLinks.add(collectionItem.link);
        collectionItems.put(collectionItem.link, collectionItem);
    }

    public void hideEmptyView() {
        if(emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the host part of the current URL. It returns an empty string when there is no
     * WebView, when the current URL is empty, or when the URL cannot be parsed.
     */
    public String getCurrentHost() {
        if (webView == null){
            return "";
        }
        String host = "";
        try {
            if (!TextUtils.isEmpty(webView.getUrl())){
                URL url = new URL(webView.getUrl());
                host = url.getHost();
            }
        } catch (Exception e) {
            XLLog.d(TAG, "" + e.getMessage());
        }
        return host;
    }

    /**
     * 重写返回按钮
     */
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first, and leaves the activity only when there is no
        // earlier page.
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
            case R.id.image_cadd_close:
                // Close leaves at once whatever the web history, unlike the back button.
                finish();
                break;
            case R.id.edit_image_view:
                // The icon works as a toggle keyed on the exact current URL. A collected URL is
                // deleted on the server; any other URL opens the collection dialog with the page
                // title and URL.
                if(collectedLinks.contains(webView.getUrl())) {
                    final CloudAddCollectionRequest.CollectionItem collectItem = collectionItems.get(webView.getUrl());
                    // A link that is in the list but missing from the map does nothing here.
                    if (collectItem != null) {
                        CloudAddCollectionRequest.deleteCollection(collectItem, new BaseCallBack() {
                            @Override
                            public void doHttpError(int errorCode, String msg, Response response) {
                                XLLog.logError(TAG, "errorCode = " + errorCode + ", msg = " + msg);
                                ToastUtil2.showMessageRes(R.string.collection_delete_fail);
                            }
                            @Override
                            public void doException(Exception e, String msg) {
                                XLLog.logError(TAG, "exception = " + e + ", msg = " + msg);
                                ToastUtil2.showMessageRes(R.string.collection_delete_fail);
                            }
                            @Override
                            public void doSuccess(String object) {
                                try {
                                    CloudAddCollectionRequest.Response response = new Gson().fromJson(object, CloudAddCollectionRequest.Response.class);
                                    // Only rtn 0 counts as success, and local state and the icon
                                    // are cleared only then. A failed delete leaves the page
                                    // marked as collected.
                                    if (response.rtn == 0){
                                        collectedLinks.remove(collectItem.link);
                                        collectionItems.remove(collectItem.link);
                                        editImage.setSelected(false);
                                    } else {
                                        ToastUtil2.showMessageRes(R.string.collection_delete_fail);
                                    }
                                } catch (Exception e){
                                    XLLog.logError(TAG, "delete collect exception= " + e.toString());
                                    ToastUtil2.showMessageRes(R.string.collection_delete_fail);
                                }
                            }
                        });
                    }
                } else {
                    // The dialog is created on first use and reused on later clicks, with its
                    // title and URL reset each time.
                    if(collectionDialog == null) {
                        collectionDialog = new CloudCollectionDialog(this);
                    }
                    collectionDialog.setTitleAndUrl(webView.getTitle(), webView.getUrl());
                    collectionDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_add_search);

        // 标题
        TextView titleView = ButterKnife.findById(this, R.id.title_text_view);
        titleView.setText(R.string.cloud_add);
        // 搜索按钮
        ButterKnife.findById(this, R.id.search_image_view).setVisibility(View.GONE);
        // 收藏按钮
        editImage = ButterKnife.findById(this, R.id.edit_image_view);
        editImage.setOnClickListener(this);
        editImage.setImageResource(R.drawable.btn_cadd_collection);
        // 退出
        closeImage = ButterKnife.findById(this, R.id.image_cadd_close);
        // Hidden until a second page load starts (see pageLoadCount).
        closeImage.setVisibility(View.GONE);
        closeImage.setOnClickListener(this);
        // 返回按钮
        ButterKnife.findById(this, R.id.back_image_view).setOnClickListener(this);
        // 初始化webview
        webView = ButterKnife.findById(this, R.id.web_view);
        // 设置webview基本属性
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // 隐藏WebView中的控制按钮，增加浏览页面更多的操作空间
        webView.getSettings().setDisplayZoomControls(false);
        // 设置webview适应屏幕显示
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // 用于激活和配置数据库
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // 设置webview缓存
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 页面加载回调，图片在页面加载完成后再加载
        webView.setWebViewClient(new ActivityWebViewClient());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Images are blocked from the start and unblocked in onPageFinished, so page text renders
        // before images load.
        webView.getSettings().setBlockNetworkImage(true);
        // 分析视频内容的对话框
        videoInfoDialog = new VideoInfoDialog(this);

        // 加载嗅探的js脚本
        try {
            // Reading the asset and the first load share this try block, so a failure while
            // reading the script also skips loading the start URL.
            InputStream in = getAssets().open("sniff.txt");
            sniffScript = new String(FileUtil.readBytes(in));
            // 加载搜索地址
            loadSearchUrl(getIntent().getStringExtra(EXTRA_SEARCH_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Seeds the collected state from the stored collection, so pages collected earlier show as
        // selected when they start.
        for (CloudAddCollectionRequest.CollectionItem item : CloudAddCollectionRequest.CollectionInfo.getCollectionInfo().links) {
            XLLog.d(TAG, "link address = " + item.link + ", link name = " + item.name);
            collectedLinks.add(item.link);
            collectionItems.put(item.link, item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending progress check first stops the handler from querying the WebView
        // after it is destroyed.
        progressHandler.removeMessages(MSG_CHECK_PROGRESS);
        webView.clearHistory();
        webView.clearCache(true);
        webView.destroy();
        collectedLinks.clear();
        collectionItems.clear();
    }


    private class ActivityWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            XLLog.d(TAG, "-->start-->" + url);
            // Blocks images again for every new page, because the previous onPageFinished
            // unblocked them.
            webView.getSettings().setBlockNetworkImage(true);
            // A new page start cancels any pending check and restarts the 2-second timer, so only
            // the latest page is checked.
            if (progressHandler.hasMessages(MSG_CHECK_PROGRESS)) {
                progressHandler.removeMessages(MSG_CHECK_PROGRESS);
            }
            progressHandler.sendEmptyMessageDelayed(MSG_CHECK_PROGRESS, 2000L);
            hideEmptyView();
            pageLoadCount++;
            if(pageLoadCount >= 2) {
                closeImage.setVisibility(View.VISIBLE);
            }

            try {
                // Marks the icon by exact URL match against collected links, so a URL that differs
                // in any character shows as not collected.
                if (collectedLinks.contains(url)){
                    editImage.setSelected(true);
                } else {
                    editImage.setSelected(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // The page is finished, so the network images that were held back are let through.
            webView.getSettings().setBlockNetworkImage(false);
            // 完成
            dismissLoading();
            if (progressHandler.hasMessages(MSG_CHECK_PROGRESS)){
                progressHandler.removeMessages(MSG_CHECK_PROGRESS);
            }
            // 无嗅探脚本则不处理
            if(StringUtil.isEmpty(sniffScript)) {
                return;
            }
            // 注入js脚本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(sniffScript, null);
            }
            XLLog.d(TAG, "-->finish-->"+ url + ", title-->" + webView.getTitle() + ", progress-->" + webView.getProgress());
            // 空白页时显示背景
            if (url.toLowerCase().contains("about:blank")){
                showEmptyView();
            }
        }

        private void onLoadError() {
            XLLog.logError(TAG, "-->load error-->");
            dismissLoading();
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            onLoadError();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On Android M and later, the newer overload handles errors, and its default
            // implementation also forwards main-frame errors to this one. Acting here only on
            // older versions stops onLoadError from running twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                onLoadError();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            XLLog.d(TAG, "-->shouldOverrideUrlLoading-->" + url);
            // Returning true stops the WebView from navigating to the link, and the link is
            // resolved through the server instead. Other URLs keep the default handling.
            if (StringUtil.isResolvableUrl(url)) {
                resolveLink(url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

}
