/*
 * Shows the user agreement by loading ApiUrls.USER_AGREEMENT_URL in a WebView with JavaScript
 * enabled and caching turned off. The start and finish of a page load drive a loading dialog. If
 * the main page fails to load, the dialog is closed and a toast shows the error or HTTP status
 * code. onCreate builds the views, configures the WebView and only then loads the URL, so the
 * client callbacks are in place for the first page.
 */
package com.welnora.minecloud.ui.account;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.ApiUrls;
import com.welnora.minecloud.util.ToastUtil2;

/**
 * 用户协议界面
 */
public class UserAgreementActivity extends BaseActivity {

    /**
     * Created by initViews; setupWebView and loadAgreement both need it to be set first.
     */
    private WebView webView;

    private void initViews() {
        webView = (WebView) findViewById(R.id.wv_content);

        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("晨光网盘用户协议");

        final ImageView back = (ImageView) findViewById(R.id.btn_back);
        back.setImageResource(R.drawable.close_btn_white);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAgreementActivity.this.finish();
            }
        });
    }

    private void setupWebView() {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // 不缓存已有资源
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // WebViewClient保证当前URL跳转发生在本WebView中，而不使用系统浏览器来处理页面跳转
        WebViewClient wvc = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                activity.dismissLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The loading dialog can be cancelled by the user, unlike the dialogs on the
                // password screens.
                activity.showLoading("", true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors for subresources are ignored on API 21 and up. On older versions every
                // error is treated as a failure of the page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null && !request.isForMainFrame()) {
                    return;
                }

                activity.dismissLoading();
                // The code comes from WebResourceError on API 23 and up; otherwise -98 is shown
                // because no code can be read.
                ToastUtil2.show("加载用户协议失败[" + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null) ? error.getErrorCode() : -98) + "]，请稍后再试");

            }

            // This also fires for failing subresources, not only the page itself; those are
            // ignored so that only a failure of the agreement page shows a toast.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null && !request.isForMainFrame()) {
                    return;
                }

                activity.dismissLoading();
                // -99 is shown when no status code can be read from the response.
                ToastUtil2.show("加载用户协议失败[" + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && errorResponse != null) ? errorResponse.getStatusCode() : -99)  + "]，请稍后再试");
            }
        };
        webView.setWebViewClient(wvc);

        // The chrome client only passes the title to the default handling, so the title set in
        // initViews stays in place.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    private void loadAgreement() {
        webView.loadUrl(ApiUrls.USER_AGREEMENT_URL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        initViews();
        setupWebView();
        loadAgreement();
    }

}
