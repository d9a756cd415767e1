/*
 * Checks network state before transfer tasks run and warns when tasks would use mobile data under
 * the Wi-Fi-only setting. showCreateTaskDialog and showStartTaskDialog first require a network
 * (creation also needs a connected device with a disk). They then either call the listener at once
 * with 0 or show a confirm dialog whose left button turns Wi-Fi-only off and reports 1.
 * checkMobileTaskPrompt shows a one-time warning when unfinished uploads or downloads exist on
 * mobile data, sharing AppConfig.pendingFlag with the creation dialog. onReceive starts a device
 * search whenever a connectivity broadcast reports an active network.
 */
package com.welnora.minecloud.manager.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;

import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.OneButtonDialog;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.ToastUtil2;
import com.cyvolio.yueyangvod.utils.NetHelper;

import java.util.List;

public class NetChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetChangeReceiver.class.getSimpleName();

    // 创建任务时提示
    public static void showCreateTaskDialog(int pending, DialogInterface.OnClickListener listener) {
        if (!NetHelper.isNetworkAvailable(AppApplication.getInstance())) {
            ToastUtil2.showToast(AppApplication.getInstance().getString(R.string.tips_no_net));
        } else {
            ZQBDevice connectedDevice = DeviceManager.getInstance().getCurrentDevice();
            // The device counts as offline when there is no current device or no connection of any
            // kind.
            if (connectedDevice == null || !UrlConstantsDevice.isAnyConnected()) {
                ToastUtil2.showToast(AppApplication.getInstance().getString(R.string.tips_device_offline));
            } else if (connectedDevice.isNoDisk()) {
                ToastUtil2.showToast(AppApplication.getInstance().getString(R.string.tips_device_no_disk));
            } else {
                Activity activity = ActivityHolder.getInstance().getTopActivity();
                // Once pendingFlag is true, later calls skip the dialog and report 0 even on
                // mobile data; a missing top activity also skips straight to 0.
                if (!AppConfig.pendingFlag && activity != null && AppConfig.getInstance().isTaskOnlyWifi() && NetHelper.isMobileNet(activity)) {
                    // Set before the dialog is shown, so a second call while it is open does not
                    // stack another dialog.
                    AppConfig.pendingFlag = true;
                    ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
                    confirmDialog.setTitleVisibility(View.GONE);
                    confirmDialog.setContentText(activity.getString(R.string.tips_create_task_in_4g));
                    confirmDialog.setLeftButtonText(activity.getString(R.string.startup));
                    confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Choosing start turns the Wi-Fi-only setting off, so later checks in
                            // this class stop prompting.
                            AppConfig.getInstance().setTaskOnlyWifi(false);
                            if (listener != null) {
                                listener.onClick(dialog, 1);
                            }
                        }
                    });
                    confirmDialog.setRightButtonText(activity.getString(R.string.i_get_it));
                    confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onClick(dialog, 2);
                            }
                        }
                    });
                    // The dialog cannot be dismissed by touching outside or pressing back, so the
                    // user must pick one of the two buttons.
                    confirmDialog.setCanceledOnTouchOutside(false);
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                } else {
                    if (listener != null) {
                        listener.onClick(null, 0);
                    }
                }
            }
        }
    }

    // 当任务重启时提示
    public static void showStartTaskDialog(DialogInterface.OnClickListener listener) {
        if (!NetHelper.isNetworkAvailable(AppApplication.getInstance())) {
            ToastUtil2.showToast(AppApplication.getInstance().getString(R.string.tips_no_net));
        } else {
            Activity activity = ActivityHolder.getInstance().getTopActivity();
            // It proceeds with 0 when there is no activity to host a dialog, when Wi-Fi-only is
            // off, or when the connection is not mobile.
            if (activity == null || !AppConfig.getInstance().isTaskOnlyWifi() || !NetHelper.isMobileNet(activity)) {
                if (listener != null) {
                    listener.onClick(null, 0);
                }
            } else {
                ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
                confirmDialog.setTitleVisibility(View.GONE);
                confirmDialog.setContentText(activity.getString(R.string.tips_start_task_in_4g));
                confirmDialog.setLeftButtonText(activity.getString(R.string.startup));
                confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppConfig.getInstance().setTaskOnlyWifi(false);
                        if (listener != null) {
                            listener.onClick(dialog, 1);
                        }
                    }
                });
                confirmDialog.setRightButtonText(activity.getString(R.string.i_get_it));
                confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is not notified here, so the caller gets no callback for a
                        // declined start.
                        dialog.dismiss();
                    }
                });
                confirmDialog.setCanceledOnTouchOutside(false);
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            }
        }
    }

    // 检测任务流量是否需要提示
    public static void checkMobileTaskPrompt() {
        Activity activity = ActivityHolder.getInstance().getTopActivity();

        // It returns without scanning tasks if the warning was already shown, there is no
        // activity, Wi-Fi-only is off, or the network is not mobile.
        if (AppConfig.pendingFlag || activity == null || !AppConfig.getInstance().isTaskOnlyWifi() || !NetHelper.isMobileNet(activity)) {
            return;
        }

        boolean hasUploadRun = false;
        boolean hasDownloadRun = false;

        List<UploadTaskInfo> uploadTaskList = UploadManager.getInstance().getTaskList();
        if (uploadTaskList != null) {
            for (UploadTaskInfo task : uploadTaskList) {
                // Status 70 is the only upload status not counted as running; any other value,
                // including paused or failed, triggers the warning.
                if (task.getTaskStatus() != 70) {
                    hasUploadRun = true;
                    break;
                }
            }
        }

        // Downloads are scanned only if no upload qualified, since one task is enough to show the
        // warning.
        if (!hasUploadRun) {
            List<DownloadInfo> downloadTaskList = DownloadFileManager.getInstance().getAllTasks();
            if (downloadTaskList != null) {
                for (DownloadInfo task : downloadTaskList) {
                    // Likewise, download state 4 is the only state not counted as active.
                    if (task.getState() != 4) {
                        hasDownloadRun = true;
                        break;
                    }
                }
            }
        }

        if (hasUploadRun || hasDownloadRun) {
            // The flag is set before showing, so repeated connectivity changes do not stack more
            // dialogs; nothing in this class clears it again.
            AppConfig.pendingFlag = true;
            OneButtonDialog dialog = new OneButtonDialog(activity);
            dialog.setContent(activity.getString(R.string.tips_task_wifi_to_4g));
            dialog.setBottomText(activity.getString(R.string.i_get_it));
            dialog.setOnBottomClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            // Only outside touches are blocked here; setCancelable is not called, so the back key
            // can still close this dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the connectivity broadcast is handled; when the network is lost the active info is
        // null and nothing happens.
        if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null ConnectivityManager is treated the same as having no active network.
            NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();

            // 连上网络时触发
            if (networkInfo != null) {
                DeviceSearchManager.getInstance().searchWithDefaultTimeout();
            }
        }
    }
}
