/*
 * Common base for the app's Mosby MVP activities. It adds cross-cutting behaviour around the
 * Android lifecycle: the activity is registered in ActivityHolder on create and removed on
 * destroy. The locale is forced to English unless the default language is Chinese. The theme set
 * through setTheme decides whether a debug drawer is attached in onPostCreate. A single lazily
 * created ProcessDialog serves every loading call. Every launch through startActivity or
 * startActivityForResult is tagged with the package name and records whether it stayed inside the
 * app; that flag is cleared on the next resume after the first. A home-key receiver lives only
 * between onResume and onPause. When the config enables it, a logged-in user with a URL on the
 * clipboard is sent to EmptyActivity.
 */
package com.welnora.minecloud.base;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.main.clipboard.EmptyActivity;
import com.welnora.minecloud.ui.storage.doc.HomeWatcherReceiver;
import com.welnora.minecloud.ui2.dialog.ProcessDialog;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.LocaleHelper;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ClipboardUtil;
import com.welnora.minecloud.util.KeyboardUtils;
import com.welnora.stat.StatManager;

import java.util.Locale;

/**
 * V and P are the Mosby view and presenter types. Implementing OnClickListener lets subclasses
 * register their back button with this and get the handling in onClick.
 */
public abstract class BaseActivity<V extends MvpView, P extends MvpPresenter<V>> extends MvpActivity<V, P> implements View.OnClickListener {
    /**
     * 启动Activity时在Intent.Extra中携带的包名信息，接收到此Intent的组件可以据此判断Intent的发送方
     * 是否为己方Activity
     *
     * @see BaseActivity#isInternalLaunch()
     */
    public static final String EXTRA_PACKAGE_NAME = "com.welnora.minecloud_package-name";

    /**
     * Set in onCreate to the concrete subclass's simple name, so log lines name the real screen;
     * it is null before onCreate.
     */
    protected String TAG;
    /**
     * Self-reference assigned in onCreate; showLoadingWithOptions refuses to show anything while
     * it is still null.
     */
    protected BaseActivity activity;
    /**
     * Created on the first loading request and reused for every later one, then dismissed in
     * onDestroy.
     */
    protected ProcessDialog loadingDialog;
    /**
     * Tells the first onResume after creation apart from later ones, which come back from another
     * screen or from the background.
     */
    private boolean resumedOnce;
    /**
     * Written by updateInternalFlag on each launch made through this activity and cleared by any
     * resume after the first.
     */
    private boolean internalLaunch;
    private HomeWatcherReceiver homeWatcher;
    /**
     * Last theme passed to setTheme; initDebugDrawer compares it with AppTheme.
     */
    private int themeResId;

    /**
     * 监听home事件
     */
    private void registerHomeWatcher(Context context) {
        // A new receiver for ACTION_CLOSE_SYSTEM_DIALOGS is created on every call. onResume calls
        // this, and onPause unregisters it, so the receiver only listens while the activity is in
        // the foreground. Registration errors are printed and swallowed.
        try {
            homeWatcher = new HomeWatcherReceiver();
            IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(homeWatcher, homeFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查intent是否来自应用内部
     */
    private void updateInternalFlag(Intent intent) {
        // Internal when the explicit component is in our package, or when the intent is bound to
        // our package. Not the package extra: both launch methods write it before this runs
        // (startActivity also passes through startActivityForResult), so it is always ours.
        ComponentName cn = intent.getComponent();
        // Example: new Intent(this, X.class) has a component in our package, so this gives true.
        // An implicit ACTION_VIEW intent with no component and no package gives false.
        internalLaunch = cn != null && TextUtils.equals(cn.getPackageName(), getPackageName())
                // 当 Activity 对象在启动之前，Intent 对象没有被设置具体的 Component 组件属性时，
                // 此时无法用 getComponent() 方法获取 ComponentName 类型的对象值
                // 那么此时可以通过比较包名是否相同来确定是否内部跳转
                || TextUtils.equals(getPackageName(), intent.getPackage());
    }

    /**
     * 注销home监听
     */
    private void unregisterHomeWatcher(Context context) {
        // Any error while unregistering, such as a receiver that is not registered, is printed and
        // swallowed.
        try {
            if (homeWatcher != null)
                context.unregisterReceiver(homeWatcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDebugDrawer() {
        // The drawer is attached only when FLAG_COMBINED is set, the API level is 16 or higher,
        // the theme is AppTheme and the content view already has a child. The last condition is
        // why this runs from onPostCreate, after a subclass's onCreate has set its layout.
        if (AppBuildConfig.FLAG_COMBINED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (themeResId == R.style.AppTheme) {
                    ViewGroup v = (ViewGroup) findViewById(android.R.id.content);
                    if (v != null && v.getChildCount() != 0) {
                        new io.palaima.debugdrawer.DebugDrawer.Builder(this)
                                .modules(new io.palaima.debugdrawer.base.DebugModule[]{new io.jaldenia.debugdrawer.timber.LogModule()})
                                .withTheme(R.style.Theme_AppCompat_Light)
                                .build();
                    }
                }
            }
        }
    }


    /**
     * 更新进度条
     */
    public void updateProgress(long mCurrentSize, long mTotalSize) {
        // Does nothing until a loading dialog has been created by an earlier show call.
        if (loadingDialog != null) {
            loadingDialog.setProgress(mCurrentSize, mTotalSize);
        }
    }

    public void showLoading(String message, boolean cancelable) {
        // Shows a plain spinner with no progress bar and no cancel listener.
        showLoadingWithOptions(message, false, cancelable, null);
    }

    public void showLoadingWithOptions(String message, boolean progressDlg,
                                       boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Before onCreate there is no activity to attach a dialog to, so the request is only
        // logged.
        if (activity == null) {
            XLLog.f(TAG, "mActivity == null");
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProcessDialog(activity);
        }
        // A dialog that is already showing keeps its old message and options; use
        // setLoadingMessage to change the text while it is visible.
        if (loadingDialog.isShowing()) {
            return;
        }
        // The dialog instance is reused, so every option is reapplied on each show; otherwise a
        // listener or cancelable flag from an earlier call would carry over.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setOnCancelListener(cancelListener);

        loadingDialog.setMessageText(message);
        loadingDialog.setProgressVisible(progressDlg);
        // Resets the progress to zero so a reused dialog does not show the previous task's
        // progress.
        loadingDialog.setProgress(0L, 10000L);

        loadingDialog.show();
    }

    /**
     * 默认加载
     */
    public void showDefaultLoading() {
        // No message, no progress bar and not cancelable, so the user cannot dismiss it with back.
        showLoadingWithOptions(null, false, false, null);
    }

    public void showLoadingById(int id) {
        // Resolves the string resource first; the dialog is not cancelable.
        showLoading(getString(id), false);
    }

    public void setLoadingMessage(String message) {
        if (loadingDialog != null) {
            loadingDialog.setMessageText(message);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate. Only a default language equal to Chinese keeps the device locale;
        // any other, for example "fr", wraps the context so resources resolve in English.
        String language = Locale.getDefault().getLanguage();
        if (TextUtils.equals(language, Locale.CHINESE.getLanguage())) {
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(LocaleHelper.setLocale(newBase, Locale.ENGLISH));
        }
    }

    public void dismissLoading() {
        // Returns quietly when no dialog exists or it is not showing, which lets onDestroy call it
        // without any check.
        if (loadingDialog == null) {
            return;
        }
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled here; subclasses that register other views must override
        // onClick and handle their own ids.
        switch (v.getId()) {
            case R.id.btn_back:
                try {
                    // If the back handling throws, finishing the activity still takes the user off
                    // the screen.
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        activity = this;
        // Pairs with removeActivity in onDestroy, so the holder lists the activities that have
        // been created and not yet destroyed.
        ActivityHolder.getInstance().addActivity(this);

        // On API 21 and later, the recents entry shows the app name and logo instead of the
        // activity's label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name), BitmapFactory
                    .decodeResource(getResources(), R.drawable.logo),
                    -1);
            setTaskDescription(taskDescription);
        }
    }

    @Override
    protected void onDestroy() {
        // The keyboard is hidden, the activity deregistered and the dialog dismissed before
        // super.onDestroy tears the activity down.
        KeyboardUtils.hideKeyboard(this);
        ActivityHolder.getInstance().removeActivity(this);
        dismissLoading();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The application is told about the pause only when the activity is not finishing, so a
        // closing screen is not reported as paused.
        if (!BaseActivity.this.isFinishing()) {
            ((AppApplication) getApplication()).onActivityPaused(this);
        }

        StatManager.onAppPause(this);
        // Pairs with registerHomeWatcher in onResume.
        unregisterHomeWatcher(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Placed after super.onPostCreate so that subclasses have already set their content view,
        // which initDebugDrawer checks for.
        initDebugDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after creation does not notify the application and leaves
        // internalLaunch alone. Every later resume reports to the application and clears the flag,
        // so isInternalLaunch only describes the launch made since the last return to this screen.
        if (resumedOnce) {
            ((AppApplication) getApplication()).onActivityResumed(this);
            internalLaunch = false;
        } else {
            resumedOnce = true;
        }

        StatManager.onAppResume(this);
        registerHomeWatcher(this);
        // The clipboard check runs on every resume of every subclass, but only while the config
        // flag is on.
        if (AppConfig.getInstance().getConfigOrDefault().showCloudAddition) {
            // String.valueOf turns a null clipboard into the text "null", so trim never throws
            // here.
            final String clipboardText = String.valueOf(ClipboardUtil.getClipboardText(this)).trim();
            String className = getClass().getName();
            XLLog.d(TAG, "classname:" + className);
            // All five conditions must hold. The EmptyActivity check stops that screen from
            // reopening itself while it is in front.
            if (UserCenter.getInstance().isLogin()
                    && DeviceManager.getInstance().getCurrentDevice() != null
                    && !TextUtils.isEmpty(clipboardText)
                    && StringUtils.isUrl(clipboardText)
                    && !(activity instanceof EmptyActivity)) {
                // Clearing the clipboard before launching keeps the same URL from triggering again
                // on the next resume of any activity.
                ClipboardUtil.setClipboardText(this, "");
                // The launch is posted to the decor view with a 200 ms delay, so it happens after
                // the resume finishes rather than inside it.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The text captured earlier is passed on, because the clipboard has been
                        // cleared by now.
                        startActivity(EmptyActivity.createIntent(BaseActivity.this.activity, clipboardText));
                    }
                }, 200);
            }
        }
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        // Recorded after the superclass applies the theme; initDebugDrawer reads it later in
        // onPostCreate.
        themeResId = resid;
    }

    /**
     * Final so that no subclass can skip the package tagging or the internalLaunch update.
     */
    @Override
    public final void startActivity(Intent intent) {
        // 在Intent Extra中写入包名以方便接收方判断是否为内部跳转
        intent.putExtra(EXTRA_PACKAGE_NAME, getPackageName());
        // The flag is updated before the superclass launches, so it is already set when this
        // activity is paused.
        updateInternalFlag(intent);
        super.startActivity(intent);
    }

    @Override
    public final void startActivityForResult(Intent intent, int requestCode) {
        // 在Intent Extra中写入包名以方便接收方判断是否为内部跳转
        intent.putExtra(EXTRA_PACKAGE_NAME, getPackageName());
        updateInternalFlag(intent);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * 判断跳转是否来自内部
     */
    public final boolean isInternalLaunch() {
        return internalLaunch;
    }

    @Override
    public P createPresenter() {
        // Default presenter with no behaviour; subclasses that need a real presenter override
        // this.
        return (P) new ActivityPresenter();
    }
}
