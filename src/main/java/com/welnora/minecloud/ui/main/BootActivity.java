/*
 * Splash screen that either forwards files or deep-link data from other apps, or runs an automatic
 * login and then routes the user onward. onCreate first drops a duplicate launcher start.
 * handleIntentData then turns view or share intents into file paths for handleReceivedFiles. Only
 * when no page took those files does onCreate create the handler, start the timer and call
 * startAutoLogin. The login result and a timeout race through the static loginHandled flag, so
 * only the first of them acts: connect devices, open the login page, or try
 * loginWithCachedDevices. Delayed steps go through handler, which onDestroy clears.
 */
package com.welnora.minecloud.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.account.LoginApi;
import com.welnora.minecloud.net.account.LoginResponse;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.account.login.LoginConnectHelper;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.upload.UploadSelection;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ImageUtils;
import com.welnora.stat.StatManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BootActivity extends BaseActivity {
    /**
     * Set from the "type" query parameter of a deep link with the app's own scheme; stays 0 when
     * the parameter is absent.
     */
    private int linkType;

    /**
     * Shortest time the splash stays up before navigating after a fast login: a result at 400 ms
     * is acted on 600 ms later.
     */
    private static final int MIN_SPLASH_MS = 1 * 1000;
    /**
     * If no login result has arrived after this long, the timeout posted in startAutoLogin takes
     * over.
     */
    private static final int LOGIN_TIMEOUT_MS = 5000;
    /**
     * Set just before startAutoLogin; the login callback measures elapsed time from it.
     */
    private long startTime;
    /**
     * Created only on the auto-login path, so it stays null when received files were passed to
     * another page; onDestroy checks for that.
     */
    private Handler handler;
    /**
     * Static, so it is shared by every instance. startAutoLogin resets it, and whichever of the
     * login result or the timeout sets it first is the only one to act.
     */
    private static boolean loginHandled = false;

    private View sloganView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);

        sloganView = findViewById(R.id.slogan);

        // 检查是否从 Launcher 启动
        if (!isTaskRoot()) {
            // A launcher start on an activity that is not the task root means the app's task
            // already exists below it; finishing shows those pages instead of a second splash.
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    // 不是任务栈根且由 launcher 启动时，直接结束当前 Activity
                    finish();
                    return;
                }
            }
        }

        // 处理外部传递的文件数据
        boolean hasFilesForUpload = handleIntentData();
        // When files were handed to an earlier page this activity has already finished, so no
        // login starts. When the files were only stored, the normal launch still runs.
        if (!hasFilesForUpload) {
            // 正常启动流程
            StatManager.cacheEvent("report/app/launch");
            
            handler = new Handler();
            startTime = System.currentTimeMillis();
            
            startAutoLogin();
        }
        
        // The fade-in is only visual: if loading it throws, the slogan is made visible directly so
        // it still shows.
        try {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
            sloganView.setAnimation(anim);
            anim.start();
        } catch (Exception e) {
            sloganView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 处理从外部 App 打开或分享的文件数据
     * @return true表示文件已交给上一个页面处理并结束当前页面，否则为false
     */
    private boolean handleIntentData() {
        // Any exception, such as a non-numeric type parameter in parseInt, is printed and turns
        // into false, so startup falls back to the normal login flow.
        try {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                
                if (Intent.ACTION_VIEW.equals(action)) {
                    // Links with the app's own scheme carry a type rather than a file, so this
                    // branch never returns true.
                    if ("com.welnora.minecloud".equals(intent.getScheme())) {
                        Uri uridata = intent.getData();

                        if (uridata == null) {
                            XLLog.logInfo(TAG, "uridata == null");
                        } else {
                            String type =  uridata.getQueryParameter("type");
                            XLLog.logInfo(TAG, "从H5页面打开 type :" + type);
                            if (!TextUtils.isEmpty(type)) {
                                linkType = Integer.parseInt(type);
                            }
                        }
                    } else {
                        // 直接打开单个文件
                        String filePath = ImageUtils.getPathFromUri(activity, intent.getData());
                        // A path counts only if the Uri resolves and the file exists on disk;
                        // otherwise the method falls through to false.
                        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                            XLLog.logInfo(TAG, "receivefile 接收文件 " + filePath);

                            List<String> paths = new ArrayList<String>();
                            paths.add(filePath);
                            return handleReceivedFiles(paths);
                        }
                    }
                } else if (Intent.ACTION_SEND.equals(action)) {
                    // 处理单个分享的文件
                    if (intent.getType() != null) {
                        // ACTION_SEND carries its file as the EXTRA_STREAM Uri and is only read
                        // when the intent has a type.
                        Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        String path = ImageUtils.getPathFromUri(activity, uri);
                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                            XLLog.logInfo(TAG, "receivefile 分享的文件 " + path);
                            
                            List<String> paths = new ArrayList<String>();
                            paths.add(path);
                            return handleReceivedFiles(paths);
                        }
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    // 处理多个分享的文件
                    List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    int i = 0;
                    List<String> paths = new ArrayList<String>();
                    // Uris that do not resolve to an existing file are skipped, and i counts only
                    // the kept ones, from 1. If none remain, handleReceivedFiles gets an empty
                    // list and returns false.
                    for (Uri uri : uris) {
                        
                        String path = ImageUtils.getPathFromUri(activity, uri);
                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                            XLLog.logInfo(TAG, "receivefile 分享的多个文件-" + (++i) + ": " + path);
                            paths.add(path);
                        }
                    }
                    return handleReceivedFiles(paths);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 处理文件列表
     * @param paths 文件路径列表
     * @return true表示已交给上一个页面处理并结束当前页面，否则为false
     */
    private boolean handleReceivedFiles(List<String> paths) {
        boolean handled = false;
        if (paths != null && !paths.isEmpty()) {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            List<Activity> activities = ActivityHolder.getInstance().getActivityList();
            // Hand-off needs a login, a current device and a page under this one. Example: with
            // pages [MainActivity, BootActivity], size 2 gives index 0, so MainActivity opens the
            // file selector and this page finishes.
            if (UserCenter.getInstance().isLogin() && device != null && activities.size() > 1) {
                // 已登录且有设备，交给上一个页面继续处理
                UploadSelection.getInstance().setSelectedPaths(paths);
                UploadSelection.openFileSelector(activities.get(activities.size() - 2));
                finish();
                handled = true;
            } else {
                // Without a page to hand off to, the paths are still stored in UploadSelection,
                // and false lets the splash continue with login.
                UploadSelection.getInstance().setSelectedPaths(paths);
            }
        }
        return handled;
    }

    private void startAutoLogin() {
        // Reset before the request, because the static flag may still hold true from an earlier
        // splash.
        loginHandled = false;
        LoginApi.login(new LoginApi.LoginCallback() {
            @Override
            public void onResult(int code, String msg, LoginResponse response) {
                // A result that comes after the user left the splash screen leads nowhere.
                if (loginHandled || isFinishing()) {
                    return;
                }
                // Claimed here so that the timeout runnable sees true and does not start
                // loginWithCachedDevices.
                loginHandled = true;

                long elapsed = System.currentTimeMillis() - startTime;

                if (code == 0) {
                    XLLog.logDebug(TAG, "自动登录成功：" + code + "~~~" + msg);
                    // Navigation waits out the rest of MIN_SPLASH_MS: at elapsed 300 the step runs
                    // 700 ms later; at 1200 it runs at once.
                    if (elapsed >= MIN_SPLASH_MS) {
                        LoginConnectHelper.connectDevices(activity, false);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LoginConnectHelper.connectDevices(activity, false);
                            }
                        }, MIN_SPLASH_MS - elapsed);
                    }
                } else if (code == ErrorCode.ERR_FORCE_UPGRADE.getCode()) {
                    // On a forced-upgrade code nothing navigates here, and because loginHandled is
                    // already true the timeout does nothing either.
                    XLLog.logDebug(TAG, "自动登录失败，需要强升APP：" + code + "~~~" + msg);
                } else {
                    XLLog.logDebug(TAG, "自动登录失败：" + code + "~~~" + msg);
                    if (elapsed >= MIN_SPLASH_MS) {
                        goToLoginPage();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goToLoginPage();
                            }
                        }, MIN_SPLASH_MS - elapsed);
                    }
                }
            }
        });
        
        // The timeout fires 5000 ms after the login call. If no result has claimed loginHandled by
        // then, the cached route runs, and a later login result is ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loginHandled) {
                    loginHandled = true;
                    XLLog.logDebug(TAG, "自动登录超时");
                    loginWithCachedDevices();
                }
            }
        }, LOGIN_TIMEOUT_MS);
    }
    
    /**
     * The user may leave the splash screen before the login result or the timeout: the delayed
     * navigation and the timeout, which would log in again, are dropped with it.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Opens the auth-code login page and finishes the splash, so Back does not return to it.
     */
    private void goToLoginPage() {
        Intent intent = new Intent(activity, LoginAuthCodeActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Route taken after the timeout: LoginApi.login with true, then GetPeerListRequest.getPeerList
     * with true. Only a successful login with a non-null response and a non-empty device list
     * opens MainActivity; every other outcome goes to the login page. The isFinishing checks drop
     * results that arrive after the splash closed.
     */
    private void loginWithCachedDevices() {
        LoginApi.login(new LoginApi.LoginCallback() {
            @Override
            public void onResult(int code, String msg, LoginResponse response) {
                if (isFinishing()) {
                    return;
                }
                if (code == 0 && response != null) {
                    GetPeerListRequest.getPeerList(new GetPeerListRequest.GetPeerListCallback() {
                        @Override
                        public void onResult(int code, String msg, GetPeerListResponse.DeviceEntities entities) {
                            if (isFinishing()) {
                                return;
                            }
                            if (code == 0 && entities != null && entities.devices != null && entities.devices.size() > 0) {
                                DeviceManager.getInstance().updateDevices(entities);
                                
                                DeviceSearchManager.getInstance().checkLanConnection();
                                
                                XLLog.logDebug(TAG, "使用缓存信息登录成功，进入主页");
                                MainActivity.start(activity);
                                finish();
                            } else {
                                XLLog.logDebug(TAG, "获取设备缓存信息失败");
                                goToLoginPage();
                            }
                        }
                    }, true);
                } else {
                    XLLog.logDebug(TAG, "获取用户缓存信息失败");
                    goToLoginPage();
                }
            }
        }, true);
    }
}
