/*
 * Shows the user agreement page in a WebView. When the screen is opened with a phone number during
 * registration, it adds an agree button that continues to phone entry. onCreate reads the extras,
 * configures the WebView and then loads the URL. The WebViewClient callbacks share the loadFailed
 * flag: onPageStarted clears it, the error callbacks set it through showLoadFailed, and
 * onPageFinished shows the agree button and hides the failure view only while the flag is still
 * false. Page script can reach the activity through a JsInterface named "mc", and the activity
 * answers message 1004 by running a JavaScript callback in the page.
 */
package com.welnora.minecloud.ui.account.agreement;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.ui.account.inputphone.InputPhoneNumberActivity;
import com.welnora.minecloud.util.JsInterface;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtils;

public class UserAgreementActivity extends BaseActivity implements JsInterface.MessageListener{

    private static final String EXTRA_PHOTO_AREA_REGISTER = "data_photo_area_register";
    private static final String EXTRA_PHOTO_REGISTER = "data_photo_register";
    /**
     * If photoRegister equals this value, it still counts as non-empty, so the registration layout
     * and agree button apply, but null is forwarded as the phone number.
     */
    public static final String NO_PHOTO_VALUE = "0000";

    @BindView(R.id.wv_content)
    WebView mWebView;

    private View emptyView;
    private String photoAreaRegister;
    private String photoRegister;
    /**
     * Set by showLoadFailed and reset at each page start, so a retry can clear an earlier failure.
     */
    private boolean loadFailed;

    /**
     * Either extra may be null. A null or empty photoRegister selects plain viewing mode, with no
     * agree button.
     */
    public static void start(Context activity, String photoAreaRegister, String photoRegister) {
        Intent intent = new Intent();
        intent.setClass(activity, UserAgreementActivity.class);
        intent.putExtra(EXTRA_PHOTO_AREA_REGISTER, photoAreaRegister);
        intent.putExtra(EXTRA_PHOTO_REGISTER, photoRegister);
        activity.startActivity(intent);
    }

    /**
     * The callback text is inserted verbatim as a script expression. String arguments have their
     * single quotes removed and are wrapped in single quotes, and other arguments go through
     * String.valueOf, so null becomes "null". Example: callback "onDone" with arguments "it's" and
     * 3 loads javascript:(function(){var ___callback = onDone; ___callback('its',3)})(). An empty
     * callback is only logged.
     */
    private void evalCallback(String callback, Object... args) {
        if (TextUtils.isEmpty(callback)) {
            XLLog.d(TAG, "callback is empty");
        } else {
            StringBuilder sb = new StringBuilder();
            if (null != args && args.length > 0) {
                int totalSize = args.length;
                for (int i = 0; i < totalSize; i++) {
                    if (args[i] instanceof String) {
                        sb.append("'").append(args[i].toString().replaceAll("'", "")).append("'");
                    } else {
                        sb.append(String.valueOf(args[i]));
                    }
                    if (i < totalSize - 1) {
                        sb.append(",");
                    }
                }
            }
            String javascript = "javascript:(function(){var ___callback = " + callback + "; ___callback(" + sb.toString() + ")})()";
            loadJavascript(javascript);
            XLLog.d(TAG, "evalCallback:" + javascript);
        }
    }

    /**
     * A javascript: URL runs in the page that is currently loaded.
     */
    private void loadJavascript(String scriptSegment) {
        if (null != mWebView)
            mWebView.loadUrl(scriptSegment);
    }

    private void initViews() {
        ButterKnife.bind(this);
        photoAreaRegister = getIntent().getStringExtra(EXTRA_PHOTO_AREA_REGISTER);
        photoRegister = getIntent().getStringExtra(EXTRA_PHOTO_REGISTER);

        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(getString(R.string.title_user_agreement));

        ImageView backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setImageResource(R.drawable.ic_white_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * LOAD_NO_CACHE makes each load, including retries, fetch the page again.
     */
    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUserAgentString(BaseCallBack.getUserAgent());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Plain mode removes the layout margins so the page fills its area. Registration mode
        // starts with a transparent background, which onPageFinished later replaces with a
        // drawable.
        if (StringUtils.isEmpty(photoRegister)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            lp.bottomMargin = 0;
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            lp.topMargin = 0;
            mWebView.setLayoutParams(lp);
        } else {
            mWebView.setBackgroundColor(0);
        }
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        // Passing this as the listener is what routes page messages to onMessageReceived.
        mWebView.addJavascriptInterface(new JsInterface(this, this), "mc");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                XLLog.d(TAG, "-->finish-->, onPageFinished-->" + url);
                activity.dismissLoading();
                // onPageFinished still fires after a failed load, and this flag keeps the failure
                // view and agree button as they were in that case.
                if (!loadFailed) {
                    if (!StringUtils.isEmpty(photoRegister)) {
                        mWebView.setBackgroundResource(R.drawable.web_agree_protocol_bg);
                        View agreeBotton = findViewById(R.id.btn_agree_protocol);
                        agreeBotton.setVisibility(View.VISIBLE);
                        agreeBotton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The sentinel phone value is replaced with null before it is
                                // passed on.
                                InputPhoneNumberActivity.start(activity, 1, photoAreaRegister, NO_PHOTO_VALUE.equals(photoRegister) ? null : photoRegister);
                                finish();
                            }
                        });
                    }
                    if (null != emptyView
                            && emptyView.getVisibility()
                            != View.GONE) {
                        emptyView
                                .setVisibility(View.GONE);
                    }
                }
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each start, including a retry from the failure view, shows the loading indicator
                // again.
                activity.showLoading("", true);
                loadFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors from sub-resources are ignored, and only a main-frame failure switches to
                // the failure view.
                if (!request.isForMainFrame()) return;
                activity.dismissLoading();
                // -98 and -99 are shown when no code is available, and they tell which callback
                // reported the failure.
                int status_code = -98;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null) {
                    status_code = error.getErrorCode();
                }
                ToastUtil2.show(String.format(getString(R.string.user_agreement_load_error), status_code));
                showLoadFailed();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;
                activity.dismissLoading();
                int status_code = -99;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && errorResponse != null) {
                    status_code = errorResponse.getStatusCode();
                }
                ToastUtil2.show(String.format(getString(R.string.user_agreement_load_error), status_code));
                XLLog.d(TAG, "-->finish-->, onReceivedHttpError-->" + view.getUrl());
                showLoadFailed();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    private void loadAgreementUrl() {
        if (StringUtils.isEmpty(photoRegister)) {
            // Registration mode requests the same URL with "&v=2" appended.
            mWebView.loadUrl(ApiEndpoints.RULES_USER_URL); // 加载协议页面
        } else {
            mWebView.loadUrl(ApiEndpoints.RULES_USER_URL + "&v=2");
        }

    }

    @Override
    public void onMessageReceived(Message msg) {
        // Only what 1004 is handled, and it reads the "callback" and "text" keys from the message
        // data.
        switch (msg.what) {
            case 1004:
                evalCallback(msg.getData().getString("callback"), msg.getData().getString("text"));
                break;
        }
    }

    /**
     * The ViewStub is inflated on the first failure only and cached in emptyView after that. Its
     * listener is set again on each failure. The WebView is hidden until the user taps to retry.
     */
    public void showLoadFailed() {
        loadFailed = true;
        if (null == emptyView) {
            emptyView = ((ViewStub) ButterKnife.findById(this, R.id.stub_web_empty)).inflate();
        }
        emptyView.setVisibility(View.VISIBLE);
        emptyView
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mWebView.getVisibility() != View.VISIBLE) {
                            mWebView.setVisibility(View.VISIBLE);
                        }
                        loadAgreementUrl();
                    }
                });
        mWebView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        // initViews must run first because initWebView and loadAgreementUrl read photoRegister and
        // mWebView, which initViews sets.
        initViews();
        initWebView();
        loadAgreementUrl();
    }
}
