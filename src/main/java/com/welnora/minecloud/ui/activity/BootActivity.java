/*
 * Acts as the launch screen and as the entry point for files or links sent to the app. A second
 * launcher start while the app is already running just closes this activity. Shared files are
 * collected by handleIntent. If a logged-in user has a device and another screen is open, the
 * files go straight to the file selector and boot stops. Otherwise autoLogin runs. With a saved
 * token it races the login callback against a 3000 ms timer through the loginHandled flag. Login
 * success loads the peer list and failure opens the login page, each held back until at least 1000
 * ms after start. If the timer wins, loadCachedInfo retries login and the peer list with an extra
 * true flag. With no token, the login page opens after 1000 ms.
 */
package com.welnora.minecloud.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.net.NetAddressManager;
import com.welnora.minecloud.net.account.LoginApi;
import com.welnora.minecloud.net.account.LoginResponse;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.ui.account.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.fragment.selectFile.SelectFileManager;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.UriPathUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BootActivity extends BaseActivity {
    /**
     * The shortest time, in ms from startTime, before a login result may lead to the next screen.
     */
    private static final int splashDelay = 1000;//启动页延迟时间
    /**
     * The time, in ms, after which autoLogin stops waiting for its first login callback and
     * switches to loadCachedInfo.
     */
    private static final int loginTimeout = 3000;//自动登录的超时时间
    /**
     * Static, so it is shared by every instance. Whichever of the login callback and the timeout
     * sets it first handles the outcome, and the other returns early.
     */
    private static boolean loginHandled = false;
    private Handler handler;
    private long startTime;

    private int intentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app already has a task and this is a plain launcher MAIN intent, the activity
        // finishes. A new splash does not stack on top of the running screens.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }


        // The handler is created only on this path. The branch where handleIntent returns true
        // finishes the activity without posting anything.
        if (!handleIntent()) {
            StatManager.reportEvent("report/app/launch");

            handler = new Handler();
            startTime = System.currentTimeMillis();

            autoLogin();
        }
    }

    /**
     * Returns true only when received files were passed straight to the file selector. Every other
     * outcome, including an exception, returns false so the normal boot continues.
     */
    private boolean handleIntent() {
        List<String> files;
        try {
            if (getIntent() == null) {
                return false;
            }

            String action = getIntent().getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                //外部调起当前App通过scheme处理
                if ("com.welnora.minecloud".equals(getIntent().getScheme())) {
                    Uri uri = getIntent().getData();
                    // 通过跨平台传参的type参数
                    String type = uri.getQueryParameter("type");
                    XLLog.info(TAG, "从H5页面打开 type :" + type);
                    if (!TextUtils.isEmpty(type)) {
                        // A non-numeric type throws NumberFormatException. The outer catch turns
                        // that into a false return.
                        intentType = Integer.parseInt(type);
                    }

                } else {
                    //处理  text  images  video txt等文件
                    String path = UriPathUtils.getPath(activity, getIntent().getData());
                    // A path that is empty or does not exist on disk is dropped, and boot
                    // continues with no files.
                    if (!TextUtils.isEmpty(path)) {
                        if (new File(path).exists()) {
                            XLLog.info(TAG, "receivefile 接收文件 " + path);
                            files = new ArrayList<>();
                            files.add(path);
                            return handleReceivedFiles(files);
                        }

                    }
                }
            } else if (Intent.ACTION_SEND.equals(action)) {
                // A single share is processed only when the intent declares a MIME type.
                if (getIntent().getType() != null) {
                    Uri uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                    String path = UriPathUtils.getPath(activity, uri);
                    if (!TextUtils.isEmpty(path)) {
                        if (new File(path).exists()) {
                            XLLog.info(TAG, "receivefile 分享的文件 " + path);
                            files = new ArrayList<>();
                            files.add(path);
                            return handleReceivedFiles(files);
                        }

                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // If the extra is missing, the for-each throws on the null list, and the catch
                // returns false.
                List<Uri> uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                files = new ArrayList<>();
                // Counts only the files that were accepted. It is used just to number the log
                // lines.
                int index = 0;
                for (Uri uri : uriList) {
                    String path = UriPathUtils.getPath(activity, uri);
                    if (!TextUtils.isEmpty(path)) {
                        if (new File(path).exists()) {
                            index++;
                            XLLog.info(TAG, "receivefile 分享的多个文件-" + index + ": " + path);
                            files.add(path);
                        }

                    }
                }
                // The list may be empty if no URI resolved to an existing file.
                // handleReceivedFiles then returns false.
                return handleReceivedFiles(files);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Files are dispatched immediately only when the user is logged in, a device is selected and
     * the holder lists more than one activity. The selector opens on the second-to-last entry, the
     * screen this code treats as lying beneath the boot activity. In every other case the files
     * are stored in SelectFileManager, false is returned and boot proceeds.
     */
    private boolean handleReceivedFiles(List<String> files) {
        if (files != null && !files.isEmpty()) {
            ZQBDevice selectedDevice = DeviceManager.getInstance().getDevice();
            List<Activity> activities = ActivityHolder.getInstance().getActivities();
            if (UserManager.getInstance().isLoggedIn() && selectedDevice != null && activities.size() > 1) {
                SelectFileManager.getInstance().setFiles(files);
                SelectFileManager.open(activities.get(activities.size() - 2));
                finish();
                return true;
            } else {
                SelectFileManager.getInstance().setFiles(files);
            }
        }
        return false;
    }

    private void autoLogin() {//尝试自动保持登录
        if (!TextUtils.isEmpty(NetAddressManager.getInstance().getLoginToken())) {
            // Resets the static flag left by an earlier instance, so this run's callback and
            // timeout can compete again.
            loginHandled = false;
            LoginApi.login(new LoginApi.LoginCallback() {
                @Override
                public void onResult(int errorCode, String errorMsg, LoginResponse responseData) {
                    if (loginHandled) {
                        return;//超时已经进入缓存加载流程
                    }
                    loginHandled = true;

                    // Elapsed time since onCreate, used to honour splashDelay. For example, a
                    // result at 400 ms posts the next step with a 600 ms delay, so it fires at
                    // 1000 ms. A result at 1500 ms proceeds at once.
                    long time = System.currentTimeMillis() - startTime;
                    if (errorCode == 0) {
                        XLLog.debug(TAG, "自动登录成功：" + errorCode + "~~~" + errorMsg);
                        if (time >= splashDelay) {
                            LoginAuthCodeActivity.loadPeerList(activity, false);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LoginAuthCodeActivity.loadPeerList(activity, false);
                                }
                            }, splashDelay - time);
                        }
                    } else {
                        XLLog.debug(TAG, "自动登录失败：" + errorCode + "~~~" + errorMsg);
                        if (time >= splashDelay) {
                            goToLogin();
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    goToLogin();
                                }
                            }, splashDelay - time);
                        }
                    }
                }
            });

            // If no login callback has arrived by 3000 ms, this sets the flag so a late callback
            // is ignored and hands over to loadCachedInfo.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loginHandled) {
                        return;//登录回调已处理
                    }
                    loginHandled = true;
                    XLLog.debug(TAG, "自动登录超时");
                    loadCachedInfo();
                }
            }, loginTimeout);
        } else {

            // Without a saved login token there is nothing to retry, so the login page opens after
            // the splash delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToLogin();
                }
            }, splashDelay);//进入登录页面
        }

    }

    private void goToLogin() {
        startActivity(new Intent(activity, LoginAuthCodeActivity.class));
        finish();
    }

    /**
     * 用户登录并获取到缓存的设备信息
     */
    private void loadCachedInfo() {

        // Calls login and the peer list with an extra true argument. Reaching MainActivity needs
        // both a successful login with a non-null response and a non-empty device list. Any other
        // outcome opens the login page.
        LoginApi.login(new LoginApi.LoginCallback() {
            @Override
            public void onResult(int errorCode, String errorMsg, LoginResponse responseData) {
                if (errorCode == 0 && responseData != null) {
                    GetPeerListRequest.request(new GetPeerListRequest.GetPeerListCallback() {
                        @Override
                        public void onResult(int errCode, String errMsg, GetPeerListResponse.DeviceEntities deviceEntities) {

                            if (errCode == 0 && deviceEntities != null && deviceEntities.devices != null && deviceEntities.devices.size() > 0) {
                                DeviceManager.getInstance().updateDevices(deviceEntities);
                                XLLog.debug(TAG, "使用缓存信息登录成功，进入主页");
                                MainActivity.start(activity);
                                finish();

                            } else {//获取设备信息失败，跳转到登录页面
                                XLLog.debug(TAG, "获取设备缓存信息失败");
                                goToLogin();

                            }
                        }

                    }, true);

                } else {//登录失败
                    XLLog.debug(TAG, "获取用户缓存信息失败");
                    goToLogin();
                }
            }
        }, true);
    }
}
