/*
 * Loads a URL into a WebView with JavaScript, DOM storage and the "mc" bridge. Depending on which
 * factory built it, the fragment either fills its activity or shows as a full-screen dialog with
 * margins. Arguments read in onCreate drive onViewCreated, which sets up the host's title bar,
 * copies cookies onto the page's host when asked, then loads the page. Bridge messages arrive in
 * onMessageReceived, which keeps the page's callback for each pending request and starts the
 * scanner, an image picker, the wallet or disk setting. onActivityResult then matches the request
 * code, calls the stored callback through callJs and clears it.
 */
package com.welnora.minecloud.ui.main.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.ui.devmgr.diskset.DiskSettingActivityForMining;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.ImageUtils;
import com.welnora.minecloud.util.JsInterface;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a web page with the app's JS bridge (util/JsInterface, named "mc" in the page). As a page
 * (newPageInstance) it sits in its activity's content and drives the activity's title bar through
 * TitleBarController; as a dialog (newDialogInstance) it floats over the current screen. The
 * bridge's messages come back here: title bar changes, callbacks into the page, the scanner, the
 * file picker, wallet payment, disk setting and closing.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends DialogFragment implements JsInterface.MessageListener {

    /**
     * The host screen opens links the page hands on.
     */
    public interface WebCallbackReceiver {
        void onWebCallback(String url, String title);
    }

    /**
     * The host screen's title bar, as the page drives it.
     */
    public interface TitleBarController {
        void setTitleBarTranslucent(boolean translucent);

        void setRightTextClickListener(View.OnClickListener listener);

        void setTitleBarVisibility(int visible);

        void setRightIconClickListener(View.OnClickListener listener);

        void setTitle(String title);

        void setBarColor(@ColorInt int color);

        void setBackClickListener(View.OnClickListener listener);

        void setRightText(String title);

        void setRightTextVisibility(int visible);

        void setRightIcon(int drawable);

        String getRightText();

        void setRightIconVisibility(int visible);

        void setBackIcon(@DrawableRes int resId);
    }

    private static final String TAG = WebViewFragment.class.getSimpleName();

    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    /**
     * Only newPageInstance sets this, so a dialog never has cookies copied before loading.
     */
    private static final String KEY_NEED_COOKIE = "need_cookie";
    /**
     * Only newDialogInstance sets this; onStart reads it only while the fragment shows as a
     * dialog.
     */
    private static final String KEY_DIALOG_INSET = "dialog_inset";

    private static final String WALLET_PACKAGE = "net.onethingtech.wallet";

    /**
     * The four request codes differ so onActivityResult can tell which pending request a result
     * answers.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0x100;
    private static final int REQUEST_CODE_SCAN = 0x101;
    private static final int REQUEST_CODE_SELECT_FILE = 0x102;
    private static final int REQUEST_CODE_DISK_SETTING = 0x103;

    private String url;
    private String title;
    private boolean needCookie;
    private WebView webView;
    /**
     * Set by the page through MSG_JS_SET_CAN_GO_BACK; while false, Back skips the page history and
     * goes straight to the host.
     */
    private boolean goBackEnabled = true;
    /**
     * Each of these four fields holds JS source naming the page function for one pending request.
     * They are cleared once used, so a later result with nothing pending calls nothing.
     */
    private String scanCallback;
    private String fileSelectCallback;
    private String payCallback;
    private String rightTitleCallback;
    /**
     * fileCallback and filePathCallback are held from the chrome client's request until
     * onActivityResult delivers the picked image; both are nulled after any image-pick result.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filePathCallback;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * A page in its activity's content, the title shown until the page sets its own.
     */
    public static WebViewFragment newPageInstance(String url, String title, boolean needCookie) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_NEED_COOKIE, needCookie);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A page shown as a dialog, inset from the screen edges by inset times 8 dp.
     */
    public static WebViewFragment newDialogInstance(String url, int inset) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putInt(KEY_DIALOG_INSET, inset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the dialog; false when the activity is finishing or the state is already saved.
     */
    public boolean showFragment(Activity activity, FragmentManager manager) {
        return showFragmentCancelable(activity, manager, true);
    }

    public boolean showFragmentCancelable(Activity activity, FragmentManager manager, boolean cancelable) {
        // Calling show after the state is saved would make the fragment transaction throw, so that
        // case and a finishing activity return false instead.
        if (activity == null || activity.isFinishing() || manager == null || manager.isStateSaved()) {
            return false;
        }
        setCancelable(cancelable);
        show(manager, TAG);
        return true;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * True when the page went back in its history; false leaves Back to the host.
     */
    public boolean handleBackPressed() {
        // canGoBack is false on the first page, so Back then falls through to the host.
        if (goBackEnabled && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments url stays null, and onViewCreated then shows a toast and closes.
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString(KEY_URL);
            title = args.getString(KEY_TITLE);
            needCookie = args.getBoolean(KEY_NEED_COOKIE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why this
        // happens here and not in onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getShowsDialog is false for a page instance, so the activity's window is left alone.
        if (getShowsDialog() && dialog != null && dialog.getWindow() != null) {
            // For example, inset 2 gives 16 dp. The transparent InsetDrawable leaves that margin
            // on every side while the window itself is MATCH_PARENT.
            int inset = ScreenUtils2.dipToPixels(getActivity(), 8 * getArguments().getInt(KEY_DIALOG_INSET));
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new android.graphics.drawable.InsetDrawable(new ColorDrawable(Color.TRANSPARENT), inset));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = (WebView) view.findViewById(R.id.wv_content);
        // The bridge is added only for a BaseActivity host; under any other host the page has no
        // "mc" object and onMessageReceived is never called.
        if (getActivity() instanceof BaseActivity) {
            webView.addJavascriptInterface(new JsInterface((BaseActivity) getActivity(), this), "mc");
        }
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(pageClient);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page will not load http subresources; older versions keep WebView's
            // default.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Every load goes to the network and ignores cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // titleBar is null in dialog mode or when the host does not implement TitleBarController,
        // and every later title-bar step then skips.
        TitleBarController titleBar = getTitleBarController();
        if (titleBar != null) {
            // An empty title shows blank until onReceivedTitle supplies the page's own.
            titleBar.setTitle(TextUtils.isEmpty(title) ? "" : title);
            titleBar.setRightTextVisibility(View.GONE);
            titleBar.setBackIcon(R.drawable.ic_white_back_btn);
            // The back button walks the page history first and finishes the activity only when
            // there is none.
            titleBar.setBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!handleBackPressed() && getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
            titleBar.setRightTextClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightTitleClicked();
                }
            });
        }
        // An empty URL closes the fragment before anything loads.
        if (TextUtils.isEmpty(url)) {
            ToastUtil2.showToast("打开网页的地址为空");
            close();
            return;
        }
        // Cookies are set before loadUrl so the very first request carries them.
        if (needCookie) {
            syncCookies(url);
        }
        XLLog.d(TAG, "打开网页：" + url + " , title=" + title);
        webView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        // The bridge is removed before destroy. Nulling the field makes callJs and
        // handleBackPressed return early if they run afterwards.
        if (webView != null) {
            webView.removeJavascriptInterface("mc");
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    private TitleBarController getTitleBarController() {
        // Only a page instance hosted by a TitleBarController gets one; dialogs never drive a
        // title bar.
        return !getShowsDialog() && getActivity() instanceof TitleBarController ? (TitleBarController) getActivity() : null;
    }

    private final WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loading indicator shown here is dismissed by either onPageFinished or
            // onReceivedError.
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).showLoading(getString(R.string.loading), true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).dismissLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            XLLog.d(TAG, "onReceivedError " + errorCode + " " + description + " " + failingUrl);
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).dismissLoading();
            }
        }
    };

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true takes on the duty of answering callback; onActivityResult does so,
            // with null when the picker returns no data.
            filePathCallback = callback;
            openImagePicker(REQUEST_CODE_PICK_IMAGE);
            return true;
        }

        // This is not an override: older WebViews look this method up by its signature to offer
        // file input.
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileCallback = uploadMsg;
            openImagePicker(REQUEST_CODE_PICK_IMAGE);
        }

        @Override
        public void onReceivedTitle(WebView view, String pageTitle) {
            TitleBarController titleBar = getTitleBarController();
            // The page's own title is used only when neither the caller nor the bridge has set
            // one.
            if (titleBar != null && TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle)) {
                titleBar.setTitle(pageTitle);
            }
        }
    };

    /**
     * Puts the signed-in account's cookies on the page's host.
     */
    private void syncCookies(String pageUrl) {
        // With no stored cookies nothing is written and the page loads without them.
        Map<String, String> cookies = CookieManager2.getInstance().getFilteredCookies();
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        String host = Uri.parse(pageUrl).getHost();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            cookieManager.setCookie(host, cookie.getKey() + "=" + cookie.getValue() + ";");
        }
        // Flushing writes the cookies to storage right away rather than waiting for the manager to
        // do it.
        cookieManager.flush();
    }

    /**
     * Calls the page's function callback with the arguments, each given as JS source.
     */
    private void callJs(String callback, String... args) {
        // Example: callback "onScan" with args "0", "\"abc\"", "true" loads
        // javascript:(function(){var ___callback = onScan; ___callback(0, "abc", true)})().
        // Arguments are pasted in verbatim, so callers quote strings with JSONObject.quote.
        if (webView == null || TextUtils.isEmpty(callback)) {
            return;
        }
        // Assigning to a variable first lets the callback be any expression that yields a
        // function, not just a name.
        StringBuilder call = new StringBuilder("var ___callback = ").append(callback).append("; ___callback(");
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        call.append(")");
        webView.loadUrl("javascript:(function(){" + call + "})()");
    }

    private void onRightTitleClicked() {
        if (TextUtils.isEmpty(rightTitleCallback)) {
            return;
        }
        // A valid URL is handed to the host together with the right button's text as its title;
        // anything else is run as a page function with no arguments.
        if (URLUtil.isValidUrl(rightTitleCallback)) {
            TitleBarController titleBar = getTitleBarController();
            if (getActivity() instanceof WebCallbackReceiver) {
                ((WebCallbackReceiver) getActivity()).onWebCallback(rightTitleCallback, titleBar == null ? null : titleBar.getRightText());
            }
        } else {
            callJs(rightTitleCallback);
        }
    }

    private void openImagePicker(int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // If no app handles the pick, the exception is logged and no picker starts.
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            XLLog.d(TAG, "selectImage Exception : " + e.getLocalizedMessage());
        }
    }

    private void close() {
        if (getShowsDialog()) {
            // Dismissing with state loss lets a page close itself even after the activity has
            // saved its state; a page instance finishes its activity instead.
            dismissAllowingStateLoss();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Hands the order to the wallet app; without it the page hears of the failure and the user is
     * offered the wallet's guide.
     */
    private void payWithWallet(Bundle data) {
        // texts must hold exactly two entries, the order and its signature; anything else returns
        // without calling the page.
        payCallback = data.getString("callback");
        String[] texts = data.getStringArray("texts");
        Activity activity = getActivity();
        if (activity == null || texts == null || texts.length != 2) {
            return;
        }
        // Empty strings become zero-length arrays; other strings are encoded with the platform's
        // default charset.
        byte[] order = TextUtils.isEmpty(texts[0]) ? new byte[0] : texts[0].getBytes();
        byte[] signature = TextUtils.isEmpty(texts[1]) ? new byte[0] : texts[1].getBytes();
        // The wallet counts as installed when the package manager has a launch intent for its
        // package.
        if (activity.getPackageManager().getLaunchIntentForPackage(WALLET_PACKAGE) == null) {
            // The second argument is the quoted JS string 'false', not a boolean, matching the
            // strings the pay callback passes.
            callJs(payCallback, JSONObject.quote(new String(signature)), "'false'");
            payCallback = null;
            showWalletMissingDialog(activity);
        } else {
            // The app's label goes along as bytes. The wallet's answer comes back through
            // onActivityResult, which hands it to WalletPay and so to otcPayCallback.
            wallet.pay.WalletPay.getInstance().pay(activity, order, signature,
                    activity.getString(activity.getApplicationInfo().labelRes).getBytes());
        }
    }

    private void showWalletMissingDialog(final Context context) {
        ConfirmDialog2 dialog = new ConfirmDialog2(context);
        dialog.setContentRes(R.string.tips_wkb_wallet_not_installed);
        dialog.setLeftButtonRes(R.string.dialog_cancel);
        dialog.setRightButtonRes(R.string.ok);
        dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallet.example/html/guider.html"));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    /**
     * Success passes the message and 'true'; failure passes purchaseData and 'false'. A null value
     * reaches the page as the quoted text "null", and both outcomes clear payCallback.
     */
    private final wallet.pay.WalletPay.WalletPayCallback otcPayCallback = new wallet.pay.WalletPay.WalletPayCallback() {
        @Override
        public void onOtcPaySuccess(String message) {
            callJs(payCallback, JSONObject.quote(String.valueOf(message)), "'true'");
            payCallback = null;
        }

        @Override
        public void onOtcPayFail(String purchaseData, int errorCode, String errorMessage) {
            XLLog.d(TAG, "onOtcPayFail " + errorMessage);
            callJs(payCallback, JSONObject.quote(String.valueOf(purchaseData)), "'false'");
            payCallback = null;
        }
    };

    private void setBarColor(String text) {
        TitleBarController titleBar = getTitleBarController();
        if (titleBar == null) {
            return;
        }
        try {
            // "#80FF0000" has alpha 128, so the bar turns translucent, while "#FF0000" has alpha
            // 255 and stays opaque. Unparsable text throws, is caught, and the bar is left as it
            // was.
            int color = Color.parseColor(text);
            titleBar.setBarColor(color);
            titleBar.setTitleBarTranslucent(Color.alpha(color) != 255);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jumpToDiskSetting(String type, String callback) {
        try {
            JSONObject data = new JSONObject();
            // Example: type "2" with callback "f" sends {"type":2,"callback":"f"} to disk setting.
            // A type that is not an integer throws NumberFormatException and nothing starts.
            data.put("type", Integer.parseInt(type));
            data.put("callback", callback);
            Activity activity = getActivity();
            if (activity != null && DiskSettingActivityForMining.startIfReady(activity, data.toString(), REQUEST_CODE_DISK_SETTING)) {
                return;
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Messages that arrive after the fragment is detached are dropped, since getActivity would
        // be null.
        if (!isAdded()) {
            return;
        }
        Bundle data = msg.getData();
        // A message without a bundle leaves both text and callback null.
        String text = data == null ? null : data.getString("text");
        String callback = data == null ? null : data.getString("callback");
        TitleBarController titleBar = getTitleBarController();
        switch (msg.what) {
            case JsInterface.MSG_JS_OPEN_SCAN_CODE:
                scanCallback = callback;
                QRCodeScannerActivity.startScannerForResult(getActivity(), REQUEST_CODE_SCAN);
                break;
            case JsInterface.MSG_JS_CLOSE_SCAN_CODE:
                scanCallback = null;
                getActivity().finishActivity(REQUEST_CODE_SCAN);
                break;
            case JsInterface.MSG_JS_SET_RIGHT_BUTTON:
                rightTitleCallback = callback;
                if (titleBar != null) {
                    titleBar.setRightText(text);
                    // An empty text hides the right button, while its callback is still replaced.
                    titleBar.setRightTextVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                }
                break;
            case JsInterface.MSG_JS_NORMAL:
                // The text is echoed back quoted; a null text reaches the page as "null".
                callJs(callback, JSONObject.quote(String.valueOf(text)));
                break;
            case JsInterface.MSG_JS_SET_NAVIGATION_BAR_COLOR:
                setBarColor(text);
                break;
            case JsInterface.MSG_JS_SET_NAVIGATION_BAR_TITLE:
                // Storing the title also stops onReceivedTitle from replacing it later.
                title = text;
                if (titleBar != null) {
                    titleBar.setTitle(text);
                }
                break;
            case JsInterface.MSG_JS_SET_NAVIGATION_BAR_HIDDEN:
                if (titleBar != null) {
                    // Only the text "true" (in any case) hides the bar; anything else shows it.
                    titleBar.setTitleBarVisibility(Boolean.parseBoolean(text) ? View.GONE : View.VISIBLE);
                }
                break;
            case JsInterface.MSG_JS_SET_CAN_GO_BACK:
                // Boolean.parseBoolean yields true only for "true" in any case, so any other text
                // turns history navigation off.
                goBackEnabled = Boolean.parseBoolean(text);
                break;
            case JsInterface.MSG_JS_CALL_OTC_PAY:
                payWithWallet(data);
                break;
            case JsInterface.MSG_JS_OPEN_FILE_SELECT_CODE:
                fileSelectCallback = callback;
                openImagePicker(REQUEST_CODE_SELECT_FILE);
                break;
            case JsInterface.MSG_JS_CLOSE_WEB_VIEW:
                close();
                break;
            case JsInterface.MSG_JS_JUMPTO_DISK_SETTING:
                jumpToDiskSetting(text, callback);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XLLog.c(TAG, "onActivityResult requestCode : " + requestCode + " , resultCode : " + resultCode);
        // Every result is offered to WalletPay before the request-code switch; this is how a
        // wallet payment's outcome reaches otcPayCallback.
        wallet.pay.WalletPay.onActivityResult(requestCode, resultCode, data, otcPayCallback);
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                // On Lollipop and later, parseResult turns a cancelled or empty pick into null;
                // older WebViews get the single picked Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && filePathCallback != null) {
                    filePathCallback.onReceiveValue(data == null ? null : WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                } else if (fileCallback != null) {
                    fileCallback.onReceiveValue(data == null ? null : data.getData());
                }
                fileCallback = null;
                filePathCallback = null;
                break;
            case REQUEST_CODE_SCAN:
                // The page gets (error code, code text, from the QR scanner): 0 for a code read,
                // 1 for none.
                if (!TextUtils.isEmpty(scanCallback)) {
                    String code = data == null ? null : data.getStringExtra(QRCodeScannerActivity.scanCodeExtraKey);
                    callJs(scanCallback, resultCode == Activity.RESULT_OK && code != null ? "0" : "1",
                            JSONObject.quote(String.valueOf(code)), "true");
                    scanCallback = null;
                }
                break;
            case REQUEST_CODE_SELECT_FILE:
                if (!TextUtils.isEmpty(fileSelectCallback)) {
                    // A cancelled pick or an unresolved path is sent to the page as the empty
                    // string "".
                    String path = resultCode == Activity.RESULT_OK && data != null ? ImageUtils.getPathFromUri(getActivity(), data.getData()) : null;
                    callJs(fileSelectCallback, JSONObject.quote(path == null ? "" : path));
                    fileSelectCallback = null;
                }
                break;
            case REQUEST_CODE_DISK_SETTING:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Disk setting sends back the callback it was given in jumpToDiskSetting, and
                    // that callback is called with no arguments.
                    callJs(data.getStringExtra("callback"));
                }
                break;
            default:
                break;
        }
    }
}
