/*
 * Pushes the current login state, the selected device and that device's backup settings to the
 * auto-backup service over its AIDL interface. The class is a lazily created singleton. Each
 * public method posts a Runnable to the main handler that runs 2000 ms later, so it reads user and
 * device state as of that moment, not as of the call. Every Runnable first checks that
 * AutoBackupClient has a service and returns quietly if not. A RemoteException from the service is
 * logged and swallowed, so callers never learn whether a send reached the service.
 */
package com.welnora.minecloud.auto_backup;

import android.os.RemoteException;
import android.text.TextUtils;

import com.welnora.minecloud.auto_backup.aidl.AutoBackupService;
import com.welnora.minecloud.auto_backup.aidl.ZQBDevAIDL;
import com.welnora.minecloud.auto_backup.aidl.ZQBUserAIDL;
import com.welnora.minecloud.auto_backup.app_endpoint.AutoBackupClient;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.util.XLLog;

import java.util.List;

public class BackupServiceNotification {
    private static final String TAG = Constants.LogConstants.LOG_PREFIX + "_Notification";

    public static BackupServiceNotification getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: class initialization creates INSTANCE once, on the first getInstance call,
     * with no explicit locking.
     */
    private static class InstanceHolder {
        private static final BackupServiceNotification INSTANCE = new BackupServiceNotification();
    }

    /**
     * Sends either the logged-in user or null, so the service gets the current login state
     * whichever way it changed.
     */
    public void sendUserInfo() {

        AppApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AutoBackupClient.getInstance().getService() == null) {
                    XLLog.g(TAG, "sendUserInfoToBackupService AutoBackupClient.getInstance().getAutoBackupService() == null");
                    return;
                }

                if (UserCenter.getInstance().isLogin()) {

                    XLLog.g(TAG, "用户已登录");
                    ZQBUserAIDL user = null;
                    try {
                        // getUserInfo() is dereferenced directly, so it must be non-null whenever
                        // isLogin() is true; only RemoteException is caught here.
                        user = new ZQBUserAIDL(UserCenter.getInstance().getUserId(), UserCenter.getInstance().getUserInfo().phone);
                        AutoBackupClient.getInstance().getService().setUser(user);
                        XLLog.f(TAG, "AutoBackupClient.getInstance().getAutoBackupService().userChanged , user ->" + user);
                    } catch (RemoteException e) {
                        XLLog.g(TAG, "AutoBackupService().userChanged ->" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    XLLog.g(TAG, "用户未登录");
                    try {
                        // A logged-out state is sent as an explicit null user rather than being
                        // skipped.
                        AutoBackupClient.getInstance().getService().setUser(null);
                        XLLog.f(TAG, "AutoBackupClient.getInstance().getAutoBackupService().userChanged , user ->" + null);

                    } catch (RemoteException e) {
                        XLLog.g(TAG, "AutoBackupService().userChanged ->" + e.getMessage());
                        e.printStackTrace();

                    }

                }
            }
        }, 2000);


    }

    /**
     * Sends the current device, its backup directory, the partition holding that directory and its
     * backup flags; several missing-data cases return without any service call.
     */
    public void sendCurrentDevice() {

        AppApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AutoBackupClient.getInstance().getService() == null) {
                    XLLog.g(TAG, "sendCurDevToBackupService AutoBackupClient.getInstance().getAutoBackupService() == null");
                    return;
                }
                ZQBDevice curDev = DeviceManager.getInstance().getCurrentDevice();
                if (curDev == null) {
                    XLLog.g(TAG, "sendCurDevToBackupService -> getCurrentDevice() == null");
                    try {
                        // With no current device, a null device with both flags false and null
                        // album ids is still sent, unlike the checks below, which return without
                        // calling the service.
                        AutoBackupClient.getInstance().getService().setDeviceBackupOption(null, false, false, null);
                    } catch (RemoteException e) {
                        XLLog.g(TAG, "AutoBackupService().devChange ->" + e.getMessage());
                        e.printStackTrace();
                    }
                    return;
                }

                // An empty serial stops the send, because the serial is the key for every
                // AppConfig setting read below.
                if (TextUtils.isEmpty(curDev.getDeviceSn())) {
                    XLLog.g(TAG, "sendCurDevToBackupService ->  DeviceSn null");
                    return;
                }
                // This directory is the one sent to the service and the one matched against
                // partition paths to find disksn.
                String mobileBackupDir = curDev.getDefaultDir(5);
                if (TextUtils.isEmpty(mobileBackupDir)) {
                    XLLog.g(TAG, "sendCurDevToBackupService ->  TextUtils.isEmpty(mobileBackupDir)");
                    return;
                }
                // Only a null list stops the send; an empty list goes ahead and leaves disksn
                // null.
                List<DiskPartition> diskPartitionList = PartitionManager.getInstance().getUsablePartitions();
                if (diskPartitionList == null) {
                    XLLog.g(TAG, "sendCurDevToBackupService ->  curDev.getPartitions() == null");
                    return;
                }
                String disksn = null;
                try {
                    AutoBackupService autoBackupService = AutoBackupClient.getInstance().getService();
                    // disksn 为mobileBackupDir在哪个分区里
                    for (DiskPartition diskPartition : diskPartitionList) {
                        // A prefix match ending at a path separator, with no break. If several partitions match, the
                        // last one in list order wins. If none match, disksn stays null and is
                        // sent as null. Example: dir /mnt/sda1/backup matches partition path
                        // /mnt/sda1.
                        if (null != diskPartition && !TextUtils.isEmpty(diskPartition.getPath()) && mobileBackupDir.startsWith(diskPartition.getPath())
                                && (mobileBackupDir.length() == diskPartition.getPath().length() || diskPartition.getPath().endsWith("/")
                                || mobileBackupDir.charAt(diskPartition.getPath().length()) == '/')) {
                            disksn = diskPartition.getDiskSn();
                        }
                    }
                    // The image flag, the video flag and the album ids are all read from AppConfig
                    // under the device serial, the same reads sendConfig makes.
                    autoBackupService.setDeviceBackupOption(new ZQBDevAIDL(curDev.getDeviceId(), curDev.getDeviceSn(), mobileBackupDir
                            , curDev.getStatus(), UrlConstantsDevice.buildUrl(1, false), disksn
                            , diskPartitionList)
                            , AppConfig.getInstance().isAutoBackupImage(curDev.getDeviceSn())
                            , AppConfig.getInstance().isAutoBackupVideo(curDev.getDeviceSn())
                            , AppConfig.getInstance().getAutoBackupAlbumIds(curDev.getDeviceSn(), null));
                    // Log only; it reads the LAN IP and version separately from the values
                    // actually sent.
                    XLLog.d(TAG, String.format("AutoBackupClient.getInstance().getAutoBackupService().devChange, dev ： %s, %s, %s, %s, %s, %s, %s", curDev.getDeviceName(), curDev.getDeviceSn(), curDev.getStatus(), UrlConstantsDevice.getDeviceLanIp(), curDev.getVersion(), mobileBackupDir, disksn));
                } catch (RemoteException e) {
                    XLLog.g(TAG, "AutoBackupService().devChange ->" + e.getMessage());
                    e.printStackTrace();
                }

            }
        }, 2000);


    }

    /**
     * Sends only the backup settings for the current device's serial. Unlike sendCurrentDevice, a
     * missing device sends nothing, and an empty serial is not checked.
     */
    public void sendConfig() {

        AppApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (AutoBackupClient.getInstance().getService() == null) {
                    XLLog.g(TAG, "sendConfigToBackupService AutoBackupClient.getInstance().getAutoBackupService() == null");
                    return;
                }

                ZQBDevice curDev = DeviceManager.getInstance().getCurrentDevice();
                if (curDev == null) {
                    XLLog.g(TAG, "sendConfigToBackupService -> getCurrentDevice() == null");

                    return;
                }

                try {
                    // All four arguments are keyed by the same serial, so the service receives the
                    // image flag, video flag and album ids stored for that one device.
                    AutoBackupClient.getInstance().getService().addBackupPath(curDev.getDeviceSn(), AppConfig.getInstance().isAutoBackupImage(curDev.getDeviceSn())
                            , AppConfig.getInstance().isAutoBackupVideo(curDev.getDeviceSn())
                            , AppConfig.getInstance().getAutoBackupAlbumIds(curDev.getDeviceSn(), null));
                    XLLog.f(TAG, "AutoBackupClient.getInstance().getAutoBackupService().configChanged , curDev.getDeviceSn() ->" + curDev.getDeviceSn());

                } catch (RemoteException e) {
                    XLLog.g(TAG, "AutoBackupService().sendConfigToBackupService ->" + e.getMessage());
                    e.printStackTrace();
                }

            }
        }, 2000);

    }

}
