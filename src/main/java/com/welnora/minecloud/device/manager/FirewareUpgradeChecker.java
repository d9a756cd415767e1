/*
 * Runs the forced firmware upgrade flow for the current device. checkMustUpgrade asks the server
 * whether an upgrade is required, then asks the device for its progress. If the device is already
 * installing or verifying, it goes straight to startForceUpgrade; otherwise it asks for the new
 * version and shows a tip dialog whose button calls startForceUpgrade. Once the device accepts,
 * progressPoller re-posts itself on the main handler to update a progress dialog until the upgrade
 * finishes, fails or times out. The singleton's fields (dialogs, isUpgrading, startTime, progress,
 * latestVersion) are shared state across these callbacks.
 */
package com.welnora.minecloud.device.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.upgrade.CheckFirewareMustUpgradeRequest;
import com.welnora.minecloud.net.upgrade.CheckFirewareUpgradeRequest;
import com.welnora.minecloud.net.upgrade.FirmwareUpgradeProgressRequest;
import com.welnora.minecloud.net.upgrade.StartFirwareUpgradeRequest;
import com.welnora.minecloud.ui2.dialog.FirmwareUpgradeProgressDialog;
import com.welnora.minecloud.ui2.dialog.FirmwareUpgradeTipDialog;
import com.welnora.minecloud.ui2.dialog.OneButtonDialog;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

/**
 * 固件强制升级检查
 */
public class FirewareUpgradeChecker {

    private static final String TAG = FirewareUpgradeChecker.class.getSimpleName();

    private FirewareUpgradeChecker() {
    }

    private static class FirewareUpgradeCheckerHolder {
        /**
         * The JVM builds this instance only when getInstance first touches the holder class, so
         * creation is lazy and happens once.
         */
        private static final FirewareUpgradeChecker instance = new FirewareUpgradeChecker();
    }

    public static FirewareUpgradeChecker getInstance() {
        return FirewareUpgradeCheckerHolder.instance;
    }

    /**升级进度*/
    private int progress;

    /**进度监听的周期时间*/
    private static final int pollDelayMs = 3000;
    private static final int recheckDelayMs = 6000;

    /**进度监听的最长时间*/
    private static final long progressTimeoutMs = 60000;
    private static final long offlineTimeoutMs = 5 * 60 * 1000;
    private static final long resetDelayMs = 120000;

    /**检查升级时获取到的新版本*/
    private String latestVersion;
    private int lastStep = 0;

    /**强制升级的进度提示框*/
    private FirmwareUpgradeProgressDialog progressDialog;
    /**升级提示对话框*/
    private FirmwareUpgradeTipDialog tipsDialog;

    /**
     * Set true only after the device accepts the start request. While it is true, checkMustUpgrade
     * returns at once. It is cleared when the device reports an unknown stage, and two minutes
     * after polling ends.
     */
    private boolean isUpgrading;
    /**
     * Taken when the device accepts the start request. progressPoller measures the 60-second
     * progress window from here.
     */
    private long startTime;

    /**检查升级的进度*/
    Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            // Each run sends one progress request. The poller is scheduled again from inside the
            // callback, so only one request is in flight at a time.
            FirmwareUpgradeProgressRequest.requestProgress(DeviceManager.getInstance().getDeviceId(),
                    new FirmwareUpgradeProgressRequest.ProgressListener() {
                        @Override
                        public void onResult(int result, String progressName) {
                            try {
                                XLLog.e(TAG, "检查升级进度：result=" + result + " ; progressName=" + progressName);
                                // If the progress dialog has been closed or replaced by null, the
                                // callback returns without re-posting, so this is what ends the
                                // polling chain.
                                if (progressDialog == null || !progressDialog.isShowing()) {
                                    return;
                                }

                                // Progress is kept in hundredths of a percent, from 0 to 10000.
                                // Each stage maps to a fixed value; for example, "install" gives
                                // 6000, which is shown as 60%. Both "success" and "none" count as
                                // finished.
                                if (result == 0 && !TextUtils.isEmpty(progressName)) {
                                    if ("download".equals(progressName)) {
                                        progress = 1000;
                                    } else if ("ready".equals(progressName)) {
                                        progress = 2000;
                                    } else if ("checking".equals(progressName)) {
                                        progress = 3000;
                                    } else if ("uninstall".equals(progressName)) {
                                        progress = 4000;
                                    } else if ("install".equals(progressName)) {
                                        progress = 6000;
                                    } else if ("verify".equals(progressName)) {
                                        progress = 9000;
                                	} else if("success".equals(progressName)){
                                		progress = 10000;
                                	} else if ("none".equals(progressName)) {
                                        progress = 10000;
                                    } else {
                                        // Any stage name not listed above is treated as a failure.
                                        // The stage name is shown in an error dialog, the progress
                                        // dialog is closed, and isUpgrading is cleared. Nothing is
                                        // re-posted, so polling stops here.
                                        showUpgradeError(progressName);
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                        isUpgrading = false;
                                        return;
                                    }
                                } else {
                                    // A non-zero result code, or an empty stage name, is taken as
                                    // finished rather than as an error, so the flow moves on to
                                    // the completion branch.
                                    progress = 10000;
                                }
                                // progress / 100 is integer division, so 6000 is shown as 60 and
                                // 9000 as 90.
                                progressDialog.setContentText(
                                        String.format(AppApplication.getInstance().getString(R.string.device_upgrading),
                                                progress / 100)
                                );
                                XLLog.e(TAG, "升级进度：Progress=" + progress + "/10000");
                                // Polling goes on only while the upgrade is unfinished and less
                                // than 60000 ms have passed since startTime. At 3000 ms per poll,
                                // that allows about twenty requests. Whichever limit is reached
                                // first leads to the completion branch.
                                if (progress < 10000
                                        && System.currentTimeMillis() - startTime <= progressTimeoutMs) {
                                    AppApplication.getMainHandler().postDelayed(progressPoller, pollDelayMs);
                                } else {
                                    // On completion or timeout the dialog switches to the starting
                                    // text and the device list is refreshed. The dialog is then
                                    // closed after 3 seconds.
                                    progressDialog.setContentText(AppApplication.getInstance().getString(R.string.device_upgrade_starting));
                                    DeviceManager.getInstance().refreshDevices();
                                    AppApplication.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The null check is needed because the dialog may
                                            // already have been cleared during those 3 seconds,
                                            // for example by a new startForceUpgrade.
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                        }
                                    }, 3000);
                                    // isUpgrading stays true for another 120000 ms after polling
                                    // ends, so calls to checkMustUpgrade in that window do
                                    // nothing.
                                    AppApplication.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            isUpgrading = false;
                                        }
                                    }, resetDelayMs);
                                }
                            } catch (Exception e) {
                                // Any exception inside the callback is only printed, and the
                                // poller is not re-posted, so an exception also ends polling.
                                e.printStackTrace();
                            }
                        }
                    });
        }
    };

    private String getAppString(int resId) {
        return AppApplication.getInstance().getString(resId);
    }

    /**
     * Asks the device to start upgrading. Only code 0 together with upgradeState 0 counts as
     * accepted; any other reply just shows a connection-error toast and leaves all state
     * unchanged.
     */
    private void startForceUpgrade(final Activity activity) {
        XLLog.d(TAG, "开始固件的强制升级");
        StartFirwareUpgradeRequest.startUpgrade(DeviceManager.getInstance().getDeviceId(),
                new StartFirwareUpgradeRequest.StartUpgradeListener() {
                    @Override
                    public void onResult(int code, int upgradeState, String errorDesc) {
                        try {
                            if (code == 0 && upgradeState == 0) {
                                // Any tip dialog and any earlier progress dialog are closed first,
                                // so only one progress dialog exists. The poller checks that
                                // dialog's isShowing.
                                if (tipsDialog != null) {
                                    tipsDialog.dismiss();
                                    tipsDialog = null;
                                }
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                // Upgrade state is reset before the dialog is shown: the flag is
                                // set, progress returns to 0 and the timeout clock starts now.
                                isUpgrading = true;
                                progress = 0;

                                startTime = System.currentTimeMillis();
                                progressDialog = new FirmwareUpgradeProgressDialog(activity);
                                progressDialog.setContentText(String.format(activity.getString(R.string.device_upgrading),
                                        progress / 100));
                                // The dialog cannot be cancelled, because closing it would make
                                // the next poll stop silently.
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                // The first progress request goes out 3000 ms after the device
                                // accepts.
                                AppApplication.getMainHandler().postDelayed(progressPoller, pollDelayMs);
                            } else {
                                //发起升级请求失败
                                ToastUtil2.show(R.string.device_conn_error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Formats the failing stage name into the error message and shows it in a single-button
     * dialog.
     */
    private void showUpgradeError(String progressName) {
        showOneButtonDialog(getAppString(R.string.hardware_upgrade),
                String.format(getAppString(R.string.device_upgrade_error_tips), progressName),
                getAppString(R.string.ok_done));
    }

    /**
     * Uses whichever activity is on top when called. If there is none, nothing is shown. The
     * button only dismisses the dialog, and back or outside taps are blocked so the message must
     * be acknowledged.
     */
    private void showOneButtonDialog(String title, String content, String bottomText) {
            try {
                Activity activity = ActivityHolder.getInstance().getTopActivity();
                if (activity != null) {
                    OneButtonDialog dialog = new OneButtonDialog(activity);
                    dialog.setTitle(title);
                    dialog.setContent(content);
                    dialog.setBottomText(bottomText);
                    dialog.setOnBottomClickListener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void checkDeviceStatus() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            ZQBDevice current = DeviceManager.getInstance().getCurrentDevice();
            boolean deviceOnline = false;
            boolean isLatestVersion = false;
            if (null != current) {
                isLatestVersion = true;
                if (!TextUtils.isEmpty(latestVersion)) {
                    isLatestVersion = latestVersion.equalsIgnoreCase(current.getVersion());
                }
                deviceOnline = current.isOnline();
            }
            XLLog.e(TAG, "检查设备是否在线：" + deviceOnline +"，是否获取到新版本：" + isLatestVersion);
            if (deviceOnline && isLatestVersion) {
                /**完成升级进程*/
                isUpgrading = false;
                DrawerStatusManager.getInstance().refreshStatus();
            } else if (System.currentTimeMillis() - startTime > offlineTimeoutMs) {
                /**升级失败*/
                isUpgrading = false;
                showRebootTips();
            } else {
                if (UrlConstantsDevice.isAnyConnected()) {
                    DrawerStatusManager.getInstance().refreshStatus();
                }
                // 刷新设备，寻找在线设备
                DeviceManager.getInstance().refreshDevices();
                AppApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkDeviceStatus();
                    }
                }, recheckDelayMs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRebootTips() {
        showOneButtonDialog(getAppString(R.string.reboot_device),
                getAppString(R.string.device_upgrade_error_reboot_tips), getAppString(R.string.ok_done));
    }


    /**
     * 检查固件是否需要强制升级
     */
    public void checkMustUpgrade() {
        XLLog.d(TAG, "检查固件是否需要强制升级");
        // Skipped entirely while an upgrade is running or in its two-minute cool-down, so no
        // second tip dialog can appear over the progress dialog.
        if (isUpgrading) {return;}


            CheckFirewareMustUpgradeRequest.checkMustUpgrade(new CheckFirewareMustUpgradeRequest.MustUpgradeListener() {
                @Override
                public void onResult(int code, String message, final boolean mustupgrade) {
                    XLLog.d(TAG, "检查是否需要强制升级结果： " +
                            "code=" + code +
                            " ; message=" + message +
                            " ; mustupgrade=" + mustupgrade);
                    // The chain goes on only if the server call succeeded and says an upgrade is
                    // required. Every other result ends the check with no UI.
                    if (code == 0 && mustupgrade) {

                        FirmwareUpgradeProgressRequest.requestProgress(DeviceManager.getInstance().getDeviceId(),
                                new FirmwareUpgradeProgressRequest.ProgressListener() {
                                    @Override
                                    public void onResult(int result, String progressName) {
                                        XLLog.e(TAG, "升级前检查升级进度：result=" + result + " ; progressName=" + progressName);
                                        // If the device is already in the install or verify stage,
                                        // the tip dialog is skipped and the progress dialog is
                                        // shown on the top activity.
                                        if (result == 0 && ("install".equals(progressName)
                                                || "verify".equals(progressName))) {
                                            // 设备已处于烧录或校验阶段，直接进入升级进度
                                            try {
                                                final Activity activity = ActivityHolder.getInstance().getTopActivity();
                                                if (activity != null) {
                                                    startForceUpgrade(activity);
                                                    // The early return happens only when a top activity
                                                    // exists. Without one, or on an exception, the flow
                                                    // falls through to the normal version check below.
                                                    return;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        CheckFirewareUpgradeRequest.checkUpgrade(DeviceManager.getInstance().getDeviceId(),
                                                new CheckFirewareUpgradeRequest.UpgradeCheckListener() {
                                                    @Override
                                                    public void onResult(int upgradeResult, int upgradeSupport,
                                                                         String firmwareStr, String majorVersion, String description) {
                                                        // A dialog is offered only when the check succeeds
                                                        // and names a major version. That version is kept in
                                                        // latestVersion.
                                                        if (upgradeResult == 0 && !TextUtils.isEmpty(majorVersion)) {
                                                            try {
                                                                XLLog.d(TAG, "固件需要强制升级，最新版本 " + majorVersion + " ; description = " + description);
                                                                latestVersion = majorVersion;
                                                                final Activity current = ActivityHolder.getInstance().getTopActivity();
                                                                if (current != null) {
                                                                    // Only one tip dialog is kept. If it is already
                                                                    // showing on this activity, nothing more is done. A
                                                                    // dialog that belongs to another activity, or is
                                                                    // hidden, is dismissed and replaced.
                                                                    if (tipsDialog != null) {
                                                                        if (tipsDialog.getOwnerContext() == current
                                                                                && tipsDialog.isShowing()) {
                                                                            XLLog.d(TAG, "在当前页已经弹出了升级框，不再弹出");
                                                                            return;
                                                                        }
                                                                        XLLog.d(TAG, "在其他页已经弹出了升级框，关闭那个对话框");
                                                                        tipsDialog.dismiss();
                                                                        tipsDialog = null;
                                                                    }
                                                                    tipsDialog = new FirmwareUpgradeTipDialog(current);
                                                                    // The "current version" line is left empty when
                                                                    // there is no current device.
                                                                    String tips = DeviceManager.getInstance().getCurrentDevice() != null
                                                                            ? String.format(AppApplication.getInstance().getString(R.string.device_upgrade_tips),
                                                                            DeviceManager.getInstance().getCurrentDevice().getVersion()) : "";
                                                                    tipsDialog.setTipsText(tips);
                                                                    tipsDialog.setVersionTipsText(String.format(AppApplication.getInstance().getString(R.string.device_new_version_name), majorVersion));
                                                                    tipsDialog.setContentText(description);
                                                                    // The button starts the upgrade from the activity
                                                                    // that showed this dialog. startForceUpgrade closes
                                                                    // this dialog only when the device accepts.
                                                                    tipsDialog.setButtonClickListener(new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface di, int which) {
                                                                            startForceUpgrade(current);
                                                                        }
                                                                    });
                                                                    // Back and outside taps are blocked, so the button
                                                                    // is the only way out of the dialog.
                                                                    tipsDialog.setCanceledOnTouchOutside(false);
                                                                    tipsDialog.setCancelable(false);
                                                                    tipsDialog.show();
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                });
                    }
                }
            });

    }

}
