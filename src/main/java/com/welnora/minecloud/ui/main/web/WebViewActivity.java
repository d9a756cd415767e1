/*
 * Shows one web page in a WebViewFragment and lends that fragment this activity's title bar. The
 * start overloads pack the url, title, cookie flag and task flag into the intent, and onCreate
 * reads them back, binds the title bar views and places the fragment in the content area. Through
 * the title-bar controller methods the page sets text, icons, colors and listeners, while back
 * presses and activity results reach the fragment first. Opening the cloud-space address also
 * records in AppConfig that cloud storage has been opened.
 */
package com.welnora.minecloud.ui.main.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.net.ApiEndpoints;

public class WebViewActivity extends BaseActivity implements WebViewFragment.WebCallbackReceiver, WebViewFragment.TitleBarController {

    private static final String URL_KEY = "url";
    private static final String TITLE_KEY = "title";
    private static final String NEED_COOKIE_KEY = "need_cookie";

    /**
     * The shorter overloads fill in defaults step by step: no title, no cookie, no new task.
     */
    public static void start(Context context, String url) {
        start(context, url, null);
    }

    public static void start(Context context, String url, String title) {
        start(context, url, title, false);
    }

    public static void start(Context context, String url, String title, boolean needCookie) {
        start(context, url, title, needCookie, false);
    }

    public static void start(Context context, String url, String title, boolean needCookie, boolean newTask) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(NEED_COOKIE_KEY, needCookie);

        // Needed when context is not an Activity, such as an application context, since Android
        // refuses to start an activity from there without a new task.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private String url;
    private String title;
    private boolean needCookie;

    private View titleBar;
    private View content;

    private TextView titleText;
    private TextView rightTitleText;
    private ImageView rightTitleIcon;
    private ImageView backButton;

    private WebViewFragment webViewFragment;

    /**
     * A missing intent or missing extras leave url and title null and needCookie false.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                url = extras.getString(URL_KEY);
                title = extras.getString(TITLE_KEY);
                needCookie = extras.getBoolean(NEED_COOKIE_KEY);
                if (!TextUtils.isEmpty(url)) {
                    Uri urlUri = Uri.parse(url);
                    Uri cloudspaceUri = Uri.parse(ApiEndpoints.CLOUDSPACE_URL);
                    if (TextUtils.equals(urlUri.getHost()+urlUri.getPath(), cloudspaceUri.getHost()+cloudspaceUri.getPath())) {
                        // The flag is persisted and announced so FeatureManager listeners can
                        // react to the visit.
                        AppConfig.getInstance().setCloudStorageOpened(true);
                        FeatureManager.getInstance().notifyListeners();
                    }
                }
            }
        }
    }

    private void bindViews() {
        titleBar = findViewById(R.id.title_bar);
        content = findViewById(R.id.content);

        titleText = (TextView) findViewById(R.id.tv_title);
        rightTitleText = (TextView) findViewById(R.id.tv_right_title);
        rightTitleIcon = (ImageView) findViewById(R.id.iv_right_title);
        backButton = (ImageView) findViewById(R.id.btn_back);
    }

    private void showFragment() {
        // Uses the values that parseIntent stored, so parseIntent must run first.
        webViewFragment = WebViewFragment.newPageInstance(url, title, needCookie);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, webViewFragment)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout comes first because bindViews and the fragment transaction need R.id.content
        // and the title bar views.
        setContentView(R.layout.activity_webview);
        parseIntent();
        bindViews();
        showFragment();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance, for example to step back within the page; the
        // activity closes only when it returns false or is absent.
        if (webViewFragment == null || !webViewFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (webViewFragment != null && webViewFragment.isAdded()) {
                // commitAllowingStateLoss is used because by destroy time state may already be
                // saved, where commit() would throw; any exception is printed, so super.onDestroy
                // still runs.
                getSupportFragmentManager().beginTransaction().remove(webViewFragment).commitAllowingStateLoss();
                webViewFragment = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page's scanner, wallet and disk setting are started from this activity; their
        // results go on to the page.
        if (webViewFragment != null) {
            webViewFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWebCallback(String url, String title) {
        // Each callback stacks a new WebViewActivity for the url, with no cookie flag and no new
        // task.
        start(activity, url, title);
    }

    /**
     * When translucent, anchor 0 removes the BELOW rule, so the content starts at the top behind
     * the bar and window flags stay as they are. When opaque, the content sits below the bar, and
     * on Lollipop and later with a plain color background the status bar takes that same color.
     */
    @Override
    public void setTitleBarTranslucent(boolean translucent) {
        if (content.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, translucent? 0 : titleBar.getId());
            content.setLayoutParams(layoutParams);
        }

        if (!translucent) {
            Drawable drawable = titleBar.getBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (drawable instanceof ColorDrawable) {
                    Window window = activity.getWindow();
                    // Translucent status must be cleared and system bar drawing enabled, or
                    // setStatusBarColor has no effect.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(((ColorDrawable) drawable).getColor());
                }
            }
        }
    }

    @Override
    public void setRightTextClickListener(View.OnClickListener listener) {
        rightTitleText.setOnClickListener(listener);
    }

    @Override
    public void setTitleBarVisibility(int visible) {
        titleBar.setVisibility(visible);
    }

    @Override
    public void setRightIconClickListener(View.OnClickListener listener) {
        rightTitleIcon.setOnClickListener(listener);
    }

    @Override
    public void setTitle(String title) {
        titleText.setText(title);
    }

    @Override
    public void setBarColor(@ColorInt int colorRes) {
        // colorRes is used as a packed ARGB color, as @ColorInt marks, not as a resource id.
        titleBar.setBackgroundColor(colorRes);
    }

    @Override
    public void setBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    @Override
    public void setRightText(String title) {
        rightTitleText.setText(title);
    }

    @Override
    public void setRightTextVisibility(int visible) {
        // The visibility setters take View.VISIBLE, View.INVISIBLE or View.GONE.
        rightTitleText.setVisibility(visible);
    }

    @Override
    public void setRightIcon(int drawable) {
        rightTitleIcon.setImageResource(drawable);
    }

    @Override
    public String getRightText() {
        return rightTitleText.getText().toString();
    }

    @Override
    public void setRightIconVisibility(int visible) {
        rightTitleIcon.setVisibility(visible);
    }

    @Override
    public void setBackIcon(@DrawableRes int resId) {
        backButton.setImageResource(resId);
    }
}
