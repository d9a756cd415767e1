/*
 * Shows a help and feedback web page inside a WebView, with the back image finishing the activity.
 * onCreate hides the unused toolbar icons, turns on JavaScript and zoom, installs
 * LoggingWebViewClient for load logging and loads the fixed feedback URL. The WebView clients only
 * log and then defer to the default WebViewClient behaviour.
 */
package com.welnora.minecloud.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.ApiUrls;
import com.welnora.minecloud.util.XLLog;

public class FeedBackActivity extends BaseActivity {

    private WebView webView;

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedBackActivity.class);
        context.startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        // The base class handles the click first, then the back image closes this screen.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_image_view:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.findById(this, R.id.back_image_view).setOnClickListener(this);
        TextView textView = ButterKnife.findById(this, R.id.title_text_view);
        textView.setText(getString(R.string.main_frag_setting_help));
        ButterKnife.findById(this, R.id.search_image_view).setVisibility(View.GONE);
        ButterKnife.findById(this, R.id.edit_image_view).setVisibility(View.GONE);
        webView = (WebView) ButterKnife.findById(this, R.id.feedback_web_view);
        // The page needs JavaScript. Built-in zoom with display controls turned off gives pinch
        // zoom without on-screen zoom buttons.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // A wide viewport that also loads in overview mode honours the page's viewport settings
        // and starts zoomed out to fit the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The client is set before loadUrl so the first page's callbacks are logged. With a client
        // installed, links whose shouldOverrideUrlLoading returns false stay inside this WebView
        // instead of opening a browser.
        webView.setWebViewClient(new LoggingWebViewClient());
        webView.loadUrl(mFeedbackUrl);
    }

    private class TracingWebViewClient extends WebViewClient {
        private void logLoadFailure() {
            XLLog.d(TAG, "loadError");
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            XLLog.d(TAG, "-->onPageStarted-->");
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            XLLog.d(TAG, "-->onPageFinished-->");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            XLLog.d(TAG, "-->shouldOverrideUrlLoading-->" + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            logLoadFailure();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            logLoadFailure();
        }
    }

    private class LoggingWebViewClient extends WebViewClient {
        private void logLoadError() {
            XLLog.d(TAG, "-->load error-->");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            XLLog.d(TAG, "-->start-->" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // getProgress is logged with the URL to show how far loading got when the page
            // reported finished.
            XLLog.d(TAG, "-->finish-->" + url + ", " + view.getProgress());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            XLLog.d(TAG, "-->shouldOverrideUrlLoading-->" + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // from M on the WebResourceError overload reports the failure
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                logLoadError();
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            logLoadError();
        }
    }

    /**
     * Field initializers run during construction, so the URL is set before onCreate loads it. The
     * part after '#' is a URL fragment, which stays in the WebView and is never sent to the
     * server.
     */
    private String mFeedbackUrl = ApiUrls.FEEDBACK_BASE_URL + "/b/?account=user_0000001&sn=SN0000000001&system_version=V1.0.211&app_version=1.1.0.36#page=faq/form";
}
