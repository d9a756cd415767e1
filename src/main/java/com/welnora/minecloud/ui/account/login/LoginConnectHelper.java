/*
 * Logs in to the user's bound devices after sign-in and routes to the next screen from the
 * outcome. The peer list request has three outcomes. If devices come back, they are applied, a
 * relay channel is opened and the main page is shown. An error code shows a dialog offering retry
 * or switching account. A success code with no devices goes to the bind-check screen. The static
 * connectDone flag is shared by the relay success callback, the relay error callback and a delayed
 * timeout, so whichever finishes first opens the main page exactly once.
 */
package com.welnora.minecloud.ui.account.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.coturn.Coturn;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.CoturnManager;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevGetUploadDirRequest;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.ui.devmgr.bindcheck.BindDeviceCheckActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.XLLog;

import java.util.List;

/**
 * Static-only helper; all of its state is the single connectDone flag, so overlapping calls share
 * it.
 */
public class LoginConnectHelper {
    /**
     * Upper bound on waiting for the relay channel before moving on anyway; used as the delay of
     * the timeout runnable.
     */
    private static final long CONNECT_TIMEOUT_MS = 2000;
    private static boolean connectDone = false;

    /**
     * A null userInfo returns silently with no navigation or loading; the activity must be a
     * BaseActivity or the cast throws.
     */
    public static void onLoginSuccess(Activity activity, UserInfo userInfo) {
        if (userInfo == null) return;
        final BaseActivity baseActivity = (BaseActivity) activity;
        connectDevices(baseActivity, true);
    }

    /**
     * Shows the loading indicator only when asked; every branch of the callback dismisses it,
     * either directly or through goToMainPage.
     */
    public static void connectDevices(final BaseActivity activity, boolean showLoading) {
        if (showLoading) activity.showLoading("", true);
        GetPeerListRequest.getPeerList(new GetPeerListRequest.GetPeerListCallback() {
            @Override
            public void onResult(int code, String desc, GetPeerListResponse.DeviceEntities data) {
                // Only a zero code with a non-null, non-empty device list takes the connect path;
                // a zero code with null data also falls through to the final else branch.
                if (code == 0 && data != null && data.devices != null && data.devices.size() > 0) {
                    DeviceManager.getInstance().applyDevices(data, false);
                    DeviceSearchManager.getInstance().checkLanConnection();
                    // 连接Coturn
                    XLLog.d("login_coturn", "开始连接Coturn");
                    // Reset before starting so a true left by an earlier run does not stop this
                    // run's callbacks from navigating.
                    connectDone = false;
                    CoturnManager.connectChannel(DeviceManager.getInstance().getDeviceSn(), false, 0, new Coturn.GetLocalPortCallback() {
                        @Override
                        public void onError(int retcode, String msg) {
                            XLLog.c("login_coturn", "Coturn远场连接建立失败，code=" + retcode + "，message=" + msg);
                            // Failure still opens the main page; the check keeps it from running
                            // again if success or the timeout already did.
                            if (!connectDone) {
                                connectDone = true;
                                goToMainPage(activity);
                            }
                        }

                        @Override
                        public void onSuccess(int localPort) {
                            XLLog.c("login_coturn", "Coturn远场连接建立成功，端口号为" + localPort);
                            if (!connectDone) {
                                connectDone = true;
                                goToMainPage(activity);
                            }
                        }
                    });
                    // Fires on the main thread after CONNECT_TIMEOUT_MS; if neither relay callback
                    // has finished by then, the timeout opens the main page itself.
                    AppApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!connectDone) {
                                XLLog.c("login_coturn", "Coturn远场连接建立超时");
                                connectDone = true;
                                goToMainPage(activity);
                            }
                        }
                    }, CONNECT_TIMEOUT_MS);
                } else if (code != 0) {
                    activity.dismissLoading();
                    ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
                    String content;
                    // Parse, busy and no-cache codes, the HTTP-code message or an empty
                    // description all get one generic string; any other description is shown as
                    // the server sent it.
                    if (code == ErrorCode.ERR_ANALYSIS.getCode() || code == ErrorCode.NETWORK_BUSY.getCode()
                            || code == ErrorCode.NOT_CACHE.getCode()
                            || TextUtils.equals(desc, ErrorCode.ERR_HTTP_CODE.getMessage())
                            || TextUtils.isEmpty(desc)) {
                        content = activity.getString(R.string.dialog_tip_listpeer_code_error_2);
                    } else {
                        content = desc;
                    }
                    confirmDialog.setContentText(content);
                    confirmDialog.setLeftButtonRes(R.string.switch_account_uid);
                    // Switching account closes this screen and opens the auth-code login.
                    confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                            LoginAuthCodeActivity.start(activity);
                        }
                    });
                    confirmDialog.setRightButtonRes(R.string.retry);
                    // Retry calls connectDevices again with the loading indicator, starting the
                    // whole flow over.
                    confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            connectDevices(activity, true);
                        }
                    });
                    // With both flags off, the dialog can only be closed through one of its two
                    // buttons.
                    confirmDialog.setCanceledOnTouchOutside(false);
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                } else {
                    // code = 0 && 绑定设备列表为空
                    activity.dismissLoading();
                    BindDeviceCheckActivity.start(activity);
                    activity.finish();
                }
            }
        });
    }

    /**
     * Fires the partition and upload-directory requests without waiting for them, then clears the
     * back stack down to this activity before launching the main screen.
     */
    private static void goToMainPage(BaseActivity activity) {
        DevGetPartitionsRequest.getPartitions(null);
        // 获取远程的上传路径
        DevGetUploadDirRequest.syncUploadDir();
        // 关闭除当前activity以外的activity
        try {
            // Every held activity except the current one is finished; any exception is caught so
            // the navigation below still runs.
            List<Activity> list = ActivityHolder.getInstance().getActivityList();
            for (Activity other : list) {
                if (other != activity) {
                    other.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.dismissLoading();
        MainActivity.start(activity);
        activity.finish();
    }
}
