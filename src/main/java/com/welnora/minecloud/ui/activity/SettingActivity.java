/*
 * Settings screen that ties each menu row to an action (upgrade check, account, SD card backup,
 * cloud settings, cache clearing, logout) and binds two switches to AppConfig. For SD card backup,
 * queryResponse holds the last device query result. It is refreshed silently on resume, and with
 * the dot updated when the device state changes or three seconds after a connectivity change. A
 * backup runs onSdcardBackupClick, then doSdcardBackup, then checkBackupSpace, a confirm dialog
 * and DevStartRequest. calculateCacheSize fills cacheDirs, and the clear dialog deletes that same
 * list. The EventBus, listener and receiver registrations made in onCreate are released in
 * onDestroy.
 */
package com.welnora.minecloud.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.tfmgr.DevQueryRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevStartRequest;
import com.welnora.minecloud.device.protocol.tfmgr.TfErrorCode;
import com.welnora.minecloud.manager.event.DeviceEvent;
import com.welnora.minecloud.manager.bean.DefaultPartitionDir;
import com.welnora.minecloud.manager.SdcardBackupManager;
import com.welnora.minecloud.manager.update.UpdateManager;
import com.welnora.minecloud.net.account.LogoutRequest;
import com.welnora.minecloud.net.account.RecommendUpdateRequest;
import com.welnora.minecloud.net.account.RecommendUpdateResponse;
import com.welnora.minecloud.ui.account.AccountSetActivity;
import com.welnora.minecloud.ui.account.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.dialog.OneButtonDialog;
import com.welnora.minecloud.ui.view.CustomMenuView;
import com.welnora.minecloud.ui.view.SlideSwitch;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.FileUtil2;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.stat.StatManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingActivity extends BaseActivity implements SdcardBackupManager.SdcardBackupListener {
    /**
     * Acts only on connectivity broadcasts and waits 3000 ms before re-querying. The runnable goes
     * on the app-wide handler, so onDestroy has to remove it.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                AppApplication.getHandler().postDelayed(refreshRunnable, 3000L);
            }
        }
    };
    /**
     * Passes showResult true, so a completed query may also rewrite the "sdBackUp" entry and the
     * dot.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            queryDevice(true);
        }
    };
    private CustomMenuView checkUpgradeMenu;
    private CustomMenuView clearCacheMenu;
    /**
     * Static, so it keeps its value across instances of this screen. calculateCacheSize shows this
     * previous total at once, before the new sum is ready.
     */
    private static long cacheSize;
    /**
     * Set when the user confirms clearing, and never reset here. It stops a size sum that finishes
     * later from overwriting the zero.
     */
    private boolean cacheCleared;
    /**
     * Filled by calculateCacheSize and read by both the size thread and the delete thread. It
     * stays null until calculateCacheSize runs.
     */
    private List<File> cacheDirs;
    /**
     * Its tag is a marker. Once onSdcardBackupClick sets it, a successful queryDevice no longer
     * writes "sdBackUp" or refreshes the dot.
     */
    private View sdcardDot;
    /**
     * Null when no query has succeeded or the last one failed. The backup paths treat null as a
     * missing or pulled card.
     */
    private DevQueryRequest.QueryResponse queryResponse;

    /**
     * Gives the EventBus registration in onCreate a DeviceEvent subscriber method; it takes no
     * action.
     */
    public void onEventMainThread(DeviceEvent event) {
    }

    /**
     * Does nothing without network, and queryResponse keeps its old value then. Each result
     * replaces queryResponse, success with the data and failure with null. The config and dot side
     * effects happen only when showResult is true. onResume passes false, so it updates
     * queryResponse alone.
     */
    private void queryDevice(final boolean showResult) {
        if (NetworkUtil.isNetworkAvailable((Context) activity)) {
            // With nothing cached yet, the dot is refreshed before the request instead of waiting
            // for it to finish.
            if (queryResponse == null && showResult) {
                updateSdcardDotVisibility();
            }
            DevQueryRequest.query(new DevQueryRequest.QueryCallback() {
                @Override
                public void onResult(int errcode, String msg, DevQueryRequest.QueryResponse data) {
                    // Dismisses any loading dialog on every outcome, success or failure.
                    SettingActivity.this.activity.dismissLoadingDialog();
                    if (errcode == TfErrorCode.ECODE_OK.getCode() && data != null) {
                        queryResponse = data;
                        if (sdcardDot.getTag() == null && showResult) {
                            // Stores the response's string form, but only while the dot has no tag
                            // (no backup clicked yet on this screen).
                            AppConfig.getInstance().put("sdBackUp", (Object) queryResponse.toString());
                            updateSdcardDotVisibility();
                        }
                    } else {
                        queryResponse = null;
                        if (showResult) {
                            // A failed query clears the stored entry before the dot is recomputed.
                            AppConfig.getInstance().put("sdBackUp", (Object) null);
                            updateSdcardDotVisibility();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true to abort. Every abort path sets a message, so an abort always shows the
     * one-button dialog. Example: needSpace 1073741824 and usable space below that gives the
     * message the sum 1283457024, formatted, next to getCanUse. The comparison itself uses
     * getUserUseableSpace.
     */
    private boolean checkBackupSpace(ZQBDevice device, long needSpace) {
        boolean abort = true;
        String msg = "";
        List<DiskPartition> dps = device.getPartitions();
        if (dps == null || dps.isEmpty()) {
            msg = getString(R.string.sdcard_backup_partition_error);
        } else {
            // doSdcardBackup repeats this same call with the same arguments to get the destination
            // path.
            DefaultPartitionDir defaultDir = device.getDefaultDir(6, false, needSpace);
            if (TextUtils.isEmpty(defaultDir.defaultDir)) {
                msg = getString(R.string.sdcard_backup_dst_not_found);
            } else if (defaultDir.dp.getUserUseableSpace() < needSpace) {
                // required size shown with a 200 MB reserve
                msg = getString(R.string.sdcard_backup_not_enough_space_message,
                        FileSizeUtil.formatSize(209715200L + needSpace, 1),
                        FileSizeUtil.formatSize(defaultDir.dp.getCanUse(), 1));
            } else {
                abort = false;
            }
        }
        if (!TextUtils.isEmpty(msg)) {
            final OneButtonDialog oneDialog = new OneButtonDialog(activity);
            oneDialog.setContent(msg);
            oneDialog.setButtonText(getString(R.string.sdcard_backup_not_enough_space_ok));
            oneDialog.setButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            oneDialog.show();
        }
        return abort;
    }

    /**
     * The decision belongs wholly to SdcardBackupManager. GONE also removes the dot from the
     * layout.
     */
    private void updateSdcardDotVisibility() {
        if (SdcardBackupManager.shouldShowSdcardDot()) {
            sdcardDot.setVisibility(View.VISIBLE);
        } else {
            sdcardDot.setVisibility(View.GONE);
        }
    }

    /**
     * When showToast is false, a cached positive hasUpdate skips the network request. A false
     * flag, or a user tap, requests again. The result updates UpdateManager.hasUpdate and the menu
     * subtitle. Toasts and the update dialog appear only for the user-started check.
     */
    private void checkUpgrade(final boolean showToast) {
        if (!showToast && UpdateManager.getInstance().hasUpdate) {
            checkUpgradeMenu.setRightSubtitle(getString(R.string.hardware_upgrade_has_upgrade));
        } else {
            RecommendUpdateRequest.request(new RecommendUpdateRequest.RecommendUpdateCallback() {
                @Override
                public void onResult(int errcode, String errmsg, RecommendUpdateResponse data) {
                    // This request signals success with errcode 0, not with TfErrorCode.
                    if (errcode == 0 && data != null && data.data != null) {
                        RecommendUpdateResponse.UpdateInfo info = data.data;
                        // Any update_flag other than 1 is handled as "no update" and clears the
                        // flag and subtitle.
                        if (info.update_flag == 1) {
                            UpdateManager.getInstance().hasUpdate = true;
                            checkUpgradeMenu.setRightSubtitle(getString(R.string.hardware_upgrade_has_upgrade));
                            if (showToast) {
                                String desc = info.update_log;
                                String url = info.download_url;
                                String md5 = info.md5code;
                                UpdateManager.getInstance().showUpdateDialog(activity, desc, url, md5);
                            }
                        } else {
                            UpdateManager.getInstance().hasUpdate = false;
                            checkUpgradeMenu.setRightSubtitle("");
                            if (showToast) {
                                ToastUtil2.show("当前已是最新版本");
                            }
                        }
                    } else {
                        if (showToast) {
                            ToastUtil2.show("检查更新失败，请稍后再试");
                        }
                    }
                }
            });
        }
    }

    /**
     * The guards run in order: network, cached query, current device, empty card (cnt 0), then
     * space. Only when all of them pass is the destination path resolved and the confirm dialog
     * shown. Its checkbox carries the wipe option.
     */
    private void doSdcardBackup() {
        if (NetworkUtil.isNetworkAvailable((Context) activity)) {
            if (queryResponse == null) {
                ToastUtil2.show(R.string.sdcard_pulled);
            } else {
                final ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
                if (device == null) {
                    ToastUtil2.show(R.string.no_device_found);
                } else if (queryResponse.cnt == 0) {
                    ToastUtil2.show(R.string.sdcard_empty);
                } else if (!checkBackupSpace(device, queryResponse.size)) {
                    // Resolved again because checkBackupSpace returns only a boolean. The
                    // empty-path check below covers a result that differs from the first call.
                    final String dst = device.getDefaultDir(6, false, queryResponse.size).defaultDir;
                    if (TextUtils.isEmpty(dst)) {
                        ToastUtil2.show(R.string.sdcard_backup_dst_not_found);
                    } else {
                        final ConfirmDialog2 confirm = new ConfirmDialog2(activity);
                        ((View) confirm.getTitleView().getParent()).setVisibility(View.GONE);
                        confirm.getTitleView().setVisibility(View.GONE);
                        confirm.getCheckBox().setText(R.string.sdcard_backup_dialog_wipe_message);
                        confirm.getCheckBox().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        confirm.getCheckBox().setGravity(Gravity.TOP);
                        confirm.getCheckBox().setButtonDrawable(R.drawable.checkbox_selector);
                        // Moves the checkbox text up 3 dp and keeps the other three paddings as
                        // they were.
                        confirm.getCheckBox().setPadding(confirm.getCheckBox().getPaddingLeft(), -DensityUtil.dp2px(3), confirm.getCheckBox().getPaddingRight(), confirm.getCheckBox().getPaddingBottom());
                        ((LinearLayout.LayoutParams) confirm.getCheckBox().getLayoutParams()).setMargins(
                                DensityUtil.dp2px(30), DensityUtil.dp2px(30), DensityUtil.dp2px(30), DensityUtil.dp2px(26));
                        confirm.setLeftButtonText(R.string.sdcard_backup_dialog_no);
                        confirm.setRightButtonText(R.string.sdcard_backup_dialog_yes);
                        confirm.setCheckBoxVisible(true);
                        confirm.setLeftClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirm.dismiss();
                            }
                        });
                        confirm.setRightClickListener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirm.dismiss();
                                // Checked again because a query callback can set queryResponse to
                                // null while the dialog is open (connectivity or device-state
                                // refresh).
                                if (queryResponse == null) {
                                    ToastUtil2.show(R.string.sdcard_not_found);
                                } else {
                                    activity.showLoadingDialog(null, true);
                                    // Sends the card path, the chosen destination and the checkbox
                                    // state, read when the button is pressed.
                                    DevStartRequest.start(queryResponse.path, dst, confirm.isChecked(), null, new DevStartRequest.StartCallback() {
                                        @Override
                                        public void onResult(int errcode, String msg) {
                                            activity.dismissLoadingDialog();
                                            if (errcode == TfErrorCode.ECODE_OK.getCode()) {
                                                // Records the local start time as "yyyy-MM-dd
                                                // HH:mm:ss" under "prefs_backup_sdcard_done".
                                                AppConfig.getInstance().put("prefs_backup_sdcard_done", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                                Toast.makeText(activity, R.string.sdcard_backup_started, Toast.LENGTH_SHORT).show();
                                                if (queryResponse != null) {
                                                    // Marks the card as backed up in the cached
                                                    // response, so a second tap shows the
                                                    // already-backed-up toast without waiting for a new
                                                    // query.
                                                    queryResponse.backuped = 1;
                                                }
                                                // 是否要格式化
                                                if (confirm.isChecked() && queryResponse != null) {
                                                    // Runs only when wipe was ticked. write_enable 0
                                                    // shows the wipe toast, 1 shows the read-only
                                                    // dialog, and any other value shows nothing.
                                                    if (queryResponse.write_enable == 0) {
                                                        Toast.makeText(activity, R.string.sdcard_backup_toast_wipe_message, Toast.LENGTH_SHORT).show();
                                                    } else if (queryResponse.write_enable == 1) {
                                                        final OneButtonDialog dialog = new OneButtonDialog(activity);
                                                        dialog.setContent(getString(R.string.sdcard_backup_dialog_read_only_message));
                                                        dialog.setButtonText(getString(R.string.sdcard_read_only_ok));
                                                        dialog.setButtonClickListener(new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface pdialog, int which) {
                                                                pdialog.dismiss();
                                                            }
                                                        });
                                                        dialog.show();
                                                    }
                                                }
                                            } else {
                                                // An invalid-parameter error is reported as a pulled
                                                // card. Any other error shows the server's message.
                                                if (errcode == TfErrorCode.ECODE_INVALIDPARA.getCode()) {
                                                    ToastUtil2.show(R.string.sdcard_pulled);
                                                } else {
                                                    ToastUtil2.show(msg);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        confirm.show();
                    }
                }
            }
        } else {
            ToastUtil2.show(R.string.sdcard_network_unavailable_message);
        }
    }

    /**
     * Clears "sdBackUp" first, even when the checks below stop the backup. On success it sets the
     * static backupClicked flag, tags the dot and hides it. The tag lasts as long as this
     * activity, so later queries won't show the dot again on this screen.
     */
    private void onSdcardBackupClick() {
        // 清掉旧的配置
        AppConfig.getInstance().put("sdBackUp", (Object) null);
        if (NetworkUtil.isNetworkAvailable((Context) activity)) { // 判断网络状态
            if (queryResponse == null) {
                ToastUtil2.show(R.string.sdcard_not_found);
            } else if (queryResponse.backuped != 0) {
                ToastUtil2.show(R.string.sdcard_has_backup);
            } else {
                // Sets this static SdcardBackupManager field to true before the backup flow
                // starts.
                SdcardBackupManager.backupClicked = true;
                sdcardDot.setTag(new Object());
                sdcardDot.setVisibility(View.GONE);
                doSdcardBackup();
            }
        } else {
            ToastUtil2.show(R.string.sdcard_network_unavailable_message);
        }
    }

    /**
     * Shows the last known total at once, then sums five directories on a background thread.
     * getExternalCacheDir returns null when external storage is unavailable, which is why both
     * loops skip null entries.
     */
    private void calculateCacheSize() {
        clearCacheMenu.setRightSubtitle(FileSizeUtil.formatSize(cacheSize, 2));
        cacheDirs = new ArrayList<>();
        cacheDirs.add(getCacheDir());
        cacheDirs.add(getExternalCacheDir());
        cacheDirs.add(new File(AppApplication.getAppDir(),"cache"));
        // Both this entry and the webview cache below are siblings of the cache directory inside
        // the app's data directory.
        cacheDirs.add(new File(getCacheDir().getParentFile(), "app_cache"));

		/**
		 * 添加webview loadUrl缓存
		 */
        cacheDirs.add(new File(getCacheDir().getParentFile(), "app_webview/Cache"));

        // Walking the directory trees is file I/O, so it runs off the UI thread. Only the final
        // assignment goes back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Summed into a local, so the total never carries over from an earlier run. The
                // shared value is set on the UI thread only after the sum completes.
                long total = 0;
                if (cacheDirs != null) {
                    for (File dir : cacheDirs) {
                        if (dir != null) {
                            total += FileUtil2.getSize(dir);
                        }
                    }
                }
                final long size = total;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A clear confirmed during the sum keeps the display at zero instead of
                        // the size measured before deletion.
                        if (!cacheCleared) {
                            cacheSize = size;
                        }
                        clearCacheMenu.setRightSubtitle(FileSizeUtil.formatSize(cacheSize, 2));
                    }
                });
            }
        }).start();
    }

    /**
     * The right button zeros the size and subtitle at once, then deletes the directories on a
     * background thread. It relies on cacheDirs being filled by the calculateCacheSize call in
     * onCreate. The subtitle shows zero before deletion finishes.
     */
    private void showClearCacheDialog() {
        final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        dialog.setContent("是否确认清除缓存？");
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setLeftButtonText("取消");
        dialog.setRightButtonText("确认");
        dialog.setLeftClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pdialog, int which) {
                pdialog.dismiss();
            }
        });
        dialog.setRightClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pdialog, int which) {
                pdialog.dismiss();
                cacheCleared = true;
                cacheSize = 0;
                clearCacheMenu.setRightSubtitle(FileSizeUtil.formatSize(cacheSize, 2));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (cacheDirs != null) {
                            for (File dir : cacheDirs) {
                                if (dir != null) {
                                    FileUtil2.delete(dir);
                                }
                            }
                        }
                    }
                }).start();
            }
        });
        dialog.show();
    }

    /**
     * Called through the SdcardBackupListener registered in onCreate. It re-queries with
     * showResult, so the dot follows the new state.
     */
    @Override
    public void onDeviceStateChanged() {
        queryDevice(true);
    }

    /**
     * super.onClick runs first for every view. Ids without a case here, such as btn_back, get only
     * the BaseActivity handling.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.check_upgrade:
                checkUpgrade(true);
                break;

            case R.id.account_setting:
                AccountSetActivity.start(this);
                break;

            case R.id.sd_card_backup:
                onSdcardBackupClick();
                break;
            case R.id.cloud_add_setting:
                CloudAddSettingActivity.start(this);
                break;
            case R.id.clear_cache:
                showClearCacheDialog();
                break;

            case R.id.logout:
                // Confirming logs out and then acts the same whatever errcode the request returns.
                final ConfirmDialog2 logout = new ConfirmDialog2(this);
                logout.setContent(R.string.ensure_logout);
                logout.setContentGravity(Gravity.CENTER);
                logout.setRightClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.showLoadingDialog();
                        LogoutRequest.logout(new LogoutRequest.LogoutCallback() {
                            @Override
                            public void onResult(int errcode, String msg) {
                                try {
                                    activity.dismissLoadingDialog();
                                    // Finishes every held activity and starts the login screen
                                    // from the application context. A start from a non-activity
                                    // context needs FLAG_ACTIVITY_NEW_TASK. Any exception is only
                                    // logged.
                                    ActivityHolder.getInstance().finishAll();
                                    Intent intent = new Intent(AppApplication.getContext(), LoginAuthCodeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AppApplication.getContext().startActivity(intent);
                                } catch (Exception e) {
                                    XLLog.logError(e.getMessage());
                                }
                            }
                        });
                    }
                });
                logout.show();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.setting_title));
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.account_setting).setOnClickListener(this);
        findViewById(R.id.cloud_add_setting).setOnClickListener(this);
        findViewById(R.id.sd_card_backup).setOnClickListener(this);
        findViewById(R.id.check_upgrade).setOnClickListener(this);
        findViewById(R.id.clear_cache).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        sdcardDot = findViewById(R.id.sdcard_dot);
        clearCacheMenu = (CustomMenuView) findViewById(R.id.clear_cache);
        checkUpgradeMenu = (CustomMenuView) findViewById(R.id.check_upgrade);

        // wifi传输开关
        SlideSwitch ss = (SlideSwitch) findViewById(R.id.wifi_transfer_switch);
        // The switch means "Wi-Fi only", so its checked state is the inverse of the stored
        // mobile-transfer flag, on both read and write.
        ss.setChecked(!AppConfig.getInstance().isMobileTransferAllowed());
        ss.setOnCheckedChangeListener(new SlideSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SlideSwitch ss, boolean isChecked) {
                AppConfig.getInstance().setMobileTransferAllowed(!isChecked);
            }
        });
        SlideSwitch ss1 = (SlideSwitch) findViewById(R.id.notification_switch);
        ss1.setChecked(AppConfig.getInstance().isNotificationEnabled());
        ss1.setOnCheckedChangeListener(new SlideSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SlideSwitch ss, boolean isChecked) {
                AppConfig.getInstance().setNotificationEnabled(isChecked);
                if (isChecked) {
                    // Reports a stat event only when notifications are turned on.
                    StatManager.reportEvent("report/push/on");
                }
            }
        });

        // Each registration here has a matching release in onDestroy.
        EventBus.getDefault().register(this);
        SdcardBackupManager.getInstance().addListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        // checkUpgrade(false) follows, so a cached positive flag fills the subtitle without a
        // request.
        calculateCacheSize();
        checkUpgrade(false);
        updateSdcardDotVisibility();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending delayed refresh first, so a posted runnable can't query after the
        // activity is gone.
        AppApplication.getHandler().removeCallbacks(refreshRunnable);
        EventBus.getDefault().unregister(this);
        SdcardBackupManager.getInstance().removeListener(this);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Silent refresh: only queryResponse changes. The dot and "sdBackUp" stay untouched until
        // a device-state or connectivity refresh.
        queryDevice(false);
    }
}
