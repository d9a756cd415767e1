/*
 * Shows one web page, chosen by intent extras, in a WebView with a native title bar, and lets the
 * page drive native actions through a JavaScript bridge registered as "mc" with this activity as
 * its callback. Page requests arrive through handleMessage, where each what code maps to one
 * action: title bar changes, QR scanner placement, wallet payment or calling back into the page.
 * Results go back by loading a javascript: URL that binds a page-supplied expression to
 * ___callback and calls it. The pending callback expressions are kept in fields, and each outcome
 * handler clears its field after use. File chooser requests from the page are answered with the
 * image picker result in onActivityResult.
 */
package com.welnora.minecloud.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.ApiUrls;
import com.welnora.minecloud.net.NetAddressManager;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.qrcode.view.ScannerCallback;
import com.welnora.minecloud.ui.qrcode.view.ScannerWindowFragment;
import com.welnora.minecloud.util.JsInterface;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.ToastUtil2;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives scanner events as a ScannerCallback and is handed to JsInterface as its JsCallback;
 * page titles, loading state and file choosing come from the two WebView clients declared below.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity implements ScannerCallback, JsInterface.JsCallback {

    /**
     * Intent extra keys read in onCreate; KEY_ADJUST_PAN is a boolean that defaults to false,
     * which selects resize mode for the soft keyboard.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ADJUST_PAN = "adjustPan";

    /**
     * Package whose launch intent is looked up in payWithWallet; if there is none, the page gets a
     * failure callback and an install guide dialog appears.
     */
    private static final String WALLET_PACKAGE = "net.onethingtech.wallet";
    private static final String EMPTY_STRING = "";

    /**
     * Request code for the image picker; onActivityResult only routes a result to the file
     * callbacks when it carries this code.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0x100;

    private static final String TAG = WebViewActivity.class.getSimpleName();

    // URLs with these prefixes get the app's cookies synced into the WebView
    private static final String[] SCANNER_URL_PREFIXES = new String[]{
            ApiUrls.SCANNER_PREFIX_A
            , ApiUrls.SCANNER_PREFIX_B};

    // pages on these paths are always loaded over http
    private static final List<String> SPEEDUP_PATHS = Arrays.asList(new String[]{"/b/speedup.html"});

    /**
     * Shows the loading dialog when a page starts and hides it when the page finishes or fails, so
     * an error does not leave the dialog on screen. The onPage* hooks it calls do nothing in this
     * class.
     */
    private WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            onPageFinishedUrl(url);

            hideLoadingTip();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            onPageStartedUrl(url);

            showLoadingTip();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Uses the older int-code overload, and only the failing URL's error is reported to
            // onPageError.
            onPageError(errorCode, description, failingUrl);

            hideLoadingTip();
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            XLLog.d(TAG, "shouldOverrideUrlLoading url : " + url);
            // Only logs; returning the super result leaves navigation to the WebView itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Routes page file uploads to the image picker and page titles to the title bar; progress
     * updates are ignored.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback is stored until onActivityResult answers it; returning true tells the
            // WebView the app will supply the result.
            WebViewActivity.this.filePathCallback = filePathCallback;
            openImagePicker();
            return true;
        }

        // These openFileChooser overloads carry no @Override; each one funnels into the
        // three-argument form, which stores the single-Uri callback.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "image/*");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // acceptType and capture are not read; the picker always asks for images.
            fileCallback = uploadMsg;
            openImagePicker();
        }

        @Override
        public void onReceivedTitle(WebView webView, String s) {
            // Applies the page title only while no explicit title has been set.
            setTitleIfEmpty(s);
        }
    };
    /**
     * Start URL from the intent, after the https-to-http rewrite in onCreate; loadUrl(null)
     * reloads it.
     */
    private String url = null;
    /**
     * Explicit title; while it is empty, page titles from onReceivedTitle are shown instead.
     */
    private String title = null;
    /**
     * Set by message 1008; when false, both the back button and the back key finish the activity
     * instead of going back in page history.
     */
    private boolean goBackEnabled = true;
    private View titleBar;
    private View contentView;
    private WebView webView;
    private ViewGroup scannerContainer;
    private TextView titleView;
    private TextView rightTitleView;
    /**
     * The next three fields hold page-supplied JavaScript expressions that are later called as
     * functions; scanCallback stays set across scans until hideQrScanner clears it.
     */
    private String scanCallback;
    private String payCallback;
    private String rightTitleCallback;
    /**
     * Only one of these two is expected to be pending at a time; whichever is set is answered and
     * nulled in onActivityResult.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Gets wallet results through onActivityResult. Both paths call payCallback with the data and
     * the string 'true' or 'false', then null it so one payment answers only once. For example,
     * payCallback "onPay" and message "ok" load javascript:(function(){var ___callback = onPay;
     * ___callback('ok', 'true')})().
     */
    private wallet.pay.WalletPay.WalletPayCallback otcPayCallback = new wallet.pay.WalletPay.WalletPayCallback() {

        @Override
        public void onOtcPaySuccess(String message) {
            XLLog.d(TAG, "onOtcPaySuccess " + message);

            if (!TextUtils.isEmpty(payCallback)) {

                if (webView != null) {
                    String jsFunc = "var ___callback = " + payCallback + "; ___callback('" + message + "', 'true')";
                    webView.loadUrl("javascript:(function(){" + jsFunc + "})()");
                }

                payCallback = null;
            }
        }

        @Override
        public void onOtcPayFail(String purchaseData, int errorCode, String errorMessage) {
            XLLog.d(TAG, "onOtcPayFail " + errorMessage);

            if (!TextUtils.isEmpty(payCallback)) {

                if (webView != null) {
                    String jsFunc = "var ___callback = " + payCallback + "; ___callback('" + purchaseData + "', 'false')";
                    webView.loadUrl("javascript:(function(){" + jsFunc + "})()");
                }

                payCallback = null;
            }
        }
    };

    /**
     * Does not set KEY_ADJUST_PAN, so onCreate uses resize mode with the keyboard hidden.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TITLE, title);
        context.startActivity(intent);
    }

    public static void startAdjustPan(Context context, String url, String title, boolean adjustPan) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_ADJUST_PAN, adjustPan);
        context.startActivity(intent);
    }

    /**
     * Hides the right title when its text is empty. The stored callback may be a URL or a
     * JavaScript function expression; onClick decides which.
     */
    private void setRightTitle(Bundle data) {
        String text = data.getString("text");
        rightTitleView.setText(text);
        rightTitleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        rightTitleCallback = data.getString("callback");
    }

    /**
     * No-op hook called from onReceivedError.
     */
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    /**
     * 扫码
     *
     * @param msg{text:"{     \"x\": 55,     \"y\": 45,     \"w\": 320,     \"h\":550 }"
     *            callback:"___callback"}
     */
    private void showQrScanner(String msg, String callback) {

        // Any missing key reads as 0 through optInt, and the values are used directly as layout
        // pixels with no density conversion.
        try {
            JSONObject jsonObject = new JSONObject(msg);

            int x = jsonObject.optInt("x");
            int y = jsonObject.optInt("y");
            int w = jsonObject.optInt("w");
            int h = jsonObject.optInt("h");

            // The scanner width follows the screen's aspect ratio at the requested height. For
            // example, on a 1080x1920 screen with h=550 it is round(1080/1920*550) =
            // round(309.375) = 309. With x=55 and w=320, finalX = 55 + (320-309)/2 = 55 + 5 = 60,
            // which centres the window inside the requested box.
            int scannerWidth = Math.round(DensityUtil.getScreenWidth(activity) * 1.0f / DensityUtil.getScreenHeight((Context) activity) * h);
            int finalX = x + (w - scannerWidth) / 2;

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.qrcodescannerwindow_fragment_container);
            // The fragment is only added once; later calls just move and resize the container and
            // replace the callback.
            if (fragment == null) {
                fragment = ScannerWindowFragment.newInstance(activity, finalX, y, scannerWidth, h);
                fragmentManager.beginTransaction().add(R.id.qrcodescannerwindow_fragment_container, fragment).commitAllowingStateLoss();
            }

            // The cast requires the container's layout params to be MarginLayoutParams; the
            // position comes only from the left and top margins.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) scannerContainer.getLayoutParams();
            marginLayoutParams.width = scannerWidth;
            marginLayoutParams.height = h;
            marginLayoutParams.setMargins(finalX,
                    y, 0, 0);

            scannerContainer.setLayoutParams(marginLayoutParams);
            scannerContainer.setVisibility(View.VISIBLE);

            // The callback is stored only after layout succeeds; a JSON parse failure clears it
            // instead.
            this.scanCallback = callback;
        } catch (JSONException e) {
            e.printStackTrace();
            scanCallback = null;
        }
    }

    /**
     * 同步cookie到webview
     *
     * @param context
     * @param url
     * @return true 代表cookie同步成功，false 反之
     */
    private boolean syncCookies(Context context, String url) {
        // Returns false when the app has no cookies, when an exception is thrown, or when reading
        // back the host's cookies gives an empty result. Otherwise every stored cookie is written
        // as "key=value;" against the URL's host; for example, {sid: "42"} becomes "sid=42;".
        XLLog.d(TAG, "syncCookie url=" + url);
        Map<String, String> cookies = NetAddressManager.getInstance().getCookies();
        boolean syncResult = false;
        if (cookies != null && !cookies.isEmpty()) {
            Uri uri = Uri.parse(url);

            String cookiesStr = null;
            try {
                // CookieSyncManager.createInstance must run before getInstance is used for sync
                // below.
                CookieSyncManager.createInstance(context);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // Clears every WebView cookie, not just this host's, before the app's cookies are
                // written.
                cookieManager.removeAllCookie();

                for (String key : cookies.keySet()) {
                    String cookie = key + "=" + cookies.get(key) + ";";
                    cookieManager.setCookie(uri.getHost(), cookie);
                }
                CookieSyncManager.getInstance().sync();

                //检查cookies是否设置成功
                cookiesStr = cookieManager.getCookie(uri.getHost());
            } catch (Exception e) {
                e.printStackTrace();
            }

            XLLog.d(TAG, "cookieManager.getCookie(" + uri.getHost() + ") ： " + cookiesStr);
            syncResult = !TextUtils.isEmpty(cookiesStr);
        }
        return syncResult;
    }

    private void showLoadingTip() {
        showLoadingDialog("正在加载页面…", true);
    }

    /**
     * Calls the page function named by "callback" with "text" as its single string argument,
     * placed between single quotes.
     */
    private void callJsCallback(Bundle data) {
        String callback = data.getString("callback");
        String text = data.getString("text");
        String jsFunc = "var ___callback = " + callback + "; ___callback('" + text + "')";
        webView.loadUrl("javascript:(function(){" + jsFunc + "})()");
    }

    /**
     * parseColor accepts #RRGGBB or #AARRGGBB, and any alpha below 255 counts as translucent. For
     * example, "#80FF0000" has alpha 128, so the content is no longer anchored below the title bar
     * and draws under it. An invalid or missing color throws before any view changes, and the
     * exception is caught.
     */
    private void setTitleBarColor(Bundle data) {
        try {
            int color = Color.parseColor(data.getString("text"));
            boolean translucent = Color.alpha(color) != 255;
            titleBar.setBackgroundColor(color);

            if (contentView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                // A rule anchor of 0 removes the BELOW rule.
                contentParams.addRule(RelativeLayout.BELOW, translucent ? 0 : titleBar.getId());
                contentView.setLayoutParams(contentParams);
            }

            if (!translucent) {
                //设置状态栏颜色
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Window window = activity.getWindow();
                    // The status bar color only takes effect with the translucent flag cleared and
                    // system bar background drawing enabled.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(color);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGoBackEnabled(Bundle data) {
        String text = data.getString("text");
        // Boolean.parseBoolean gives true only for "true", ignoring case, so null or any other
        // text disables going back in page history.
        goBackEnabled = Boolean.parseBoolean(text);
    }

    private void setTitleText(Bundle data) {
        String text = data.getString("text");
        // Storing the title also stops later page titles from replacing it, because
        // setTitleIfEmpty checks this field.
        title = text;
        titleView.setText(text);
    }

    private void hideLoadingTip() {
        dismissLoadingDialog();
    }

    private void setTitleBarHidden(Bundle data) {
        String text = data.getString("text");
        // Uses the same parseBoolean rule: only "true" hides the bar, and any other value shows
        // it.
        boolean hidden = Boolean.parseBoolean(text);
        titleBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void openExternalUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Nothing happens when no installed app can handle the URL.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void openImagePicker() {
        XLLog.d(TAG, "selectImage.....");
        // If starting the picker throws, the whole activity is finished.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception exception) {
            XLLog.d(TAG, "selectImage.....Exception : " + exception.getLocalizedMessage());
            finish();
        }
    }

    private void payWithWallet(Bundle data) {
        try {
            // The callback is stored before the texts are checked. The array must hold exactly two
            // entries, the order and then the signature; any other shape is ignored, and empty
            // entries become empty byte arrays.
            payCallback = data.getString("callback");
            String[] texts = data.getStringArray("texts");
            if ((texts != null) && (texts.length == 2)) {
                byte[] order = TextUtils.isEmpty(texts[0]) ? EMPTY_STRING.getBytes() : texts[0].getBytes();
                byte[] signature = TextUtils.isEmpty(texts[1]) ? EMPTY_STRING.getBytes() : texts[1].getBytes();

                // A null launch intent is taken to mean the wallet is not installed. The page is
                // then told of failure with the signature text and 'false' before the guide dialog
                // appears.
                if (getPackageManager().getLaunchIntentForPackage(WALLET_PACKAGE) == null) {
                    if (!TextUtils.isEmpty(payCallback)) {

                        if (webView != null) {
                            String jsFunc = "var ___callback = " + payCallback + "; ___callback('" + new String(signature) + "', 'false')";
                            webView.loadUrl("javascript:(function(){" + jsFunc + "})()");
                        }

                        payCallback = null;
                    }

                    showWalletMissingDialog(activity);
                } else {
                    // The app's label resource is passed to the wallet as bytes; the result later
                    // arrives through onActivityResult and otcPayCallback.
                    wallet.pay.WalletPay.getInstance().pay(activity, order, signature, getString(getApplicationInfo().labelRes).getBytes());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Cancel just dismisses the dialog; OK dismisses it and opens the wallet guide page in an
     * external app through openExternalUrl.
     */
    private void showWalletMissingDialog(Context context) {
        ConfirmDialog2 walletGuideDialog = new ConfirmDialog2(context);
        walletGuideDialog.setMessage(R.string.tips_wkb_wallet_not_installed);
        walletGuideDialog.setNegativeText(R.string.cancel);
        walletGuideDialog.setPositiveText(R.string.ok);

        walletGuideDialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        walletGuideDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openExternalUrl("http://wallet.example/html/guider.html");
            }
        });

        walletGuideDialog.show();
    }

    @Override
    public void handleMessage(Message msg) {
        // Each case reads its arguments from the message Bundle under "text", "callback" or
        // "texts"; a what code with no case is ignored.
        switch (msg.what) {
            case 1009:                      //浏览器支付
                payWithWallet(msg.getData());
                break;
            case 1001:                //打开或刷新二维码
                Bundle arg = msg.getData();
                showQrScanner(arg.getString("text"), arg.getString("callback"));
                break;
            case 1002:
                hideQrScanner();
                break;
            case 1003:
                setRightTitle(msg.getData());
                break;
            case 1004:
                callJsCallback(msg.getData());
                break;
            case 1005:
                setTitleBarColor(msg.getData());
                break;
            case 1006:
                setTitleText(msg.getData());
                break;
            case 1007:
                setTitleBarHidden(msg.getData());
                break;
            case 1008:
                setGoBackEnabled(msg.getData());
                break;
        }
    }

    @Override
    public void onScanCode(ScanErrorCode scanErrorCode, String codeData, boolean fromQrCodeScanner) {
        XLLog.d(TAG, "handleScanCode: scanErrorCode = " + scanErrorCode
                + " , scanCode = " + codeData
                + " , isQrcode = " + fromQrCodeScanner);

        // Does nothing unless a scan callback is pending. The callback receives the error code's
        // ordinal, the quoted data and the scanner flag; String.valueOf turns null data into
        // "null" before quoting. The callback is not cleared, so each further scan reaches it as
        // well.
        if (!TextUtils.isEmpty(scanCallback)) {
            // the scanned code is untrusted, pass it as an escaped string literal
            String jsFunc = "var ___callback = " + scanCallback + "; ___callback(" + scanErrorCode.ordinal() + ", " + JSONObject.quote(String.valueOf(codeData)) + ", " + fromQrCodeScanner + ")";
            webView.loadUrl("javascript:(function(){" + jsFunc + "})()");
        }
    }

    @Override
    public void onScannerStatusChanged(ScannerStatus scannerStatus) {
        XLLog.d(TAG, "onScannerStatusChanged: scannerStatus = " + scannerStatus);
    }

    @Override
    public void onScannerChanged(ScannerType originScannerType, ScannerType nowScannerType) {
        XLLog.d(TAG, "onScannerChanged: oldScannerType = " + originScannerType
                + " , newScannerType = " + nowScannerType);
    }

    /**
     * A null argument reloads the start URL from the intent.
     */
    public void loadUrl(String url) {
        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(this.url);
        }
    }

    public void onPageStartedUrl(String url) {
    }

    public void onPageFinishedUrl(String url) {

    }

    /**
     * The new title is not stored in this.title, so each later page title keeps replacing the
     * previous one until an explicit title is set.
     */
    public void setTitleIfEmpty(String title) {
        if (TextUtils.isEmpty(this.title)) {
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        XLLog.c(TAG, "onActivityResult requestCode : " + requestCode + " , resultCode : " + resultCode);

        // Every result goes to WalletPay together with otcPayCallback, whatever the request code,
        // before the picker check.
        wallet.pay.WalletPay.onActivityResult(requestCode, resultCode, data, otcPayCallback);

        if (REQUEST_CODE_PICK_IMAGE == requestCode) {
            // On Lollipop and later, parseResult turns the result into a Uri array; a null intent
            // delivers null. Each callback is nulled after delivery so it is answered only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && filePathCallback != null) {
                if (data == null) {
                    filePathCallback.onReceiveValue(null);
                } else {
                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                }

                filePathCallback = null;
            } else if (fileCallback != null) {
                // The single-Uri path takes the picked content Uri, or null when nothing came
                // back.
                fileCallback.onReceiveValue((data == null) ? null : data.getData());
                fileCallback = null;
            } else {
                fileCallback = null;
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back button goes back in page history only when it is allowed and possible;
        // otherwise it finishes the activity.
        switch (v.getId()) {
            case R.id.btn_back:
                if (goBackEnabled && (webView != null) && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.tv_right_title:
                if (!TextUtils.isEmpty(rightTitleCallback)) {
                    // A right-title callback that is a valid URL opens another instance of this
                    // activity, using the label as its title; any other value is called as a
                    // JavaScript function with no arguments.
                    if (URLUtil.isValidUrl(rightTitleCallback)) {
                        start(activity, rightTitleCallback, rightTitleView.getText().toString());
                    } else {
                        String jsFunc = "var ___callback = " + rightTitleCallback + "; ___callback()";
                        webView.loadUrl("javascript:(function(){" + jsFunc + "})()");
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The soft input mode is set before setContentView. Pan mode is used only when the extra
        // is true; otherwise the window resizes for the keyboard, which starts hidden.
        if (intent.getBooleanExtra(KEY_ADJUST_PAN, false)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        setContentView(R.layout.activity_webview);
        url = intent.getStringExtra(KEY_URL);
        if (!TextUtils.isEmpty(url) && url.startsWith("https://") && SPEEDUP_PATHS.contains(Uri.parse(url).getPath())) {
            XLLog.d(TAG, "强制使用http协议");
            url = url.replaceFirst("https://", "http://");
        }

        title = intent.getStringExtra(KEY_TITLE);
        XLLog.d(TAG, "打开网页：" + url + " , title=" + title);

        titleBar = ButterKnife.findById(this, R.id.title_bar);
        contentView = ButterKnife.findById(this, R.id.content);

        webView = (WebView) findViewById(R.id.wv_content);
        // Exposes the bridge to page scripts as window.mc.
        webView.addJavascriptInterface(new JsInterface(activity, this), "mc");
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(pageClient);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the page may not load http resources from an https page.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // One private "cache" directory serves as both the database path and the app cache path.
        // App cache is disabled and LOAD_NO_CACHE loads from the network each time.
        String dir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();

        webSettings.setDatabasePath(dir);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCachePath(dir);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        scannerContainer = (ViewGroup) findViewById(R.id.qrcodescannerwindow_fragment_container);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(TextUtils.isEmpty(title) ? EMPTY_STRING : title);

        rightTitleView = (TextView) findViewById(R.id.tv_right_title);
        rightTitleView.setOnClickListener(this);
        // Stays hidden until setRightTitle receives non-empty text.
        rightTitleView.setVisibility(View.GONE);

        ImageView backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setImageResource(R.drawable.ic_white_back_btn);
        backButton.setOnClickListener(this);

        // An empty URL shows a toast and finishes the activity after the views are set up. Cookies
        // are synced before the first load for each prefix the URL starts with.
        if (TextUtils.isEmpty(url)) {
            ToastUtil2.showToast("打开网页的地址为空");
            finish();
        } else {
            for (String prefix : SCANNER_URL_PREFIXES) {
                if (url.startsWith(prefix)) {
                    syncCookies(activity, url);
                }
            }

            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the scanner fragment and clears its callback before the activity is torn down.
        hideQrScanner();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the back button; when going back is not allowed or not possible, the default
        // handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && goBackEnabled && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void hideQrScanner() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.qrcodescannerwindow_fragment_container);
        if (fragment != null) {
            // commitAllowingStateLoss lets removal proceed even after state is saved, as it can be
            // during onDestroy; when no fragment is present, only the container and callback are
            // reset.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        scannerContainer.setVisibility(View.GONE);
        scanCallback = null;
    }
}
