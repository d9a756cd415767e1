/*
 * Connects the app process to the auto-backup service over AIDL. bindBackupService binds to
 * ZQBAutoBackupService; when the connection arrives, attachService registers a local receiver for
 * port-change broadcasts, wraps the binder as a proxy and hands the service a listener stub.
 * Through that stub the service asks the app for protocol data, which ProtocolDispatcher answers,
 * and pushes status events that are posted on the default EventBus only when they concern the
 * current device. The proxy is the shared state: the query helpers return null or false while it
 * is null, and detachService clears it after removing the listener and unbinding.
 */
package com.welnora.minecloud.auto_backup.app_endpoint;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.auto_backup.aidl.AutoBackupService;
import com.welnora.minecloud.auto_backup.aidl.AutoBackupServiceListener;
import com.welnora.minecloud.auto_backup.aidl.BackupStatusEvent;
import com.welnora.minecloud.auto_backup.background_endpoint.ZQBAutoBackupService;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;

import de.greenrobot.event.EventBus;

public class AutoBackupClient {
    private static final String TAG = "AUTO_BACKUP_Client";
    private AutoBackupService backupService;
    /**
     * The single instance is created the first time getInstance touches this holder class.
     */
    private static class InstanceHolder {
        private static AutoBackupClient INSTANCE = new AutoBackupClient();
    }
    public static AutoBackupClient getInstance() {
        return InstanceHolder.INSTANCE;
    }
    /**
     * Android calls onServiceDisconnected when the service process dies, not on an explicit
     * unbind, so that path runs the full detachService teardown, unbinding included.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            attachService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            detachService();
        }
    };

    private AutoBackupClient(){

    }
    /**
     * Only a port above zero triggers a resend of the current device; a missing extra reads as -1
     * and is ignored, as is a port of 0.
     */
    private BroadcastReceiver portChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.equals(
                    action,
                    "com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED")) {
                int port = intent.getIntExtra(
                        "com.welnora.minecloud.coturn.extra.LOCAL_PORT",
                        -1);
                if (port > 0){
                    BackupServiceNotification.getInstance().sendCurrentDevice();
                }
            }
        }
    };
    /**
     * Runs in the app process and is called by the service through binder. query lets the service
     * borrow app-side protocol helpers, and onStatusChanged brings backup progress back.
     */
    private AutoBackupServiceListener.AutoBackupServiceListenerStub backupListener = new AutoBackupServiceListener.AutoBackupServiceListenerStub(){
        @Override
        public String query(int cmd, String extra) throws RemoteException {
            return ProtocolDispatcher.handleCommand(cmd, extra);
        }

        @Override
        public void onStatusChanged(BackupStatusEvent event) throws RemoteException {
            ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
            if(null == dev){
                return;
            }
            // An event for any device other than the current one is only logged, so it is neither
            // posted on the EventBus nor counted in statistics.
            if (!TextUtils.equals(dev.getDeviceSn(), event.getDevSn())){
                XLLog.d(TAG, String.format("当前设备id和 BackupStatusEvent的devSn不相等： dev.getDeviceSn->%s, ev.mDevSn->%s"
                        , dev.getDeviceSn(), event.getDevSn()));
            }
            else {
                EventBus.getDefault().post(event);
                XLLog.d(TAG, "handleStatusChanged：ev->" + event);
                // The image check comes first, so a file counts at most once, as a photo or else
                // as a video; the event's other fields are not examined before reporting.
                if(FileTypeUtil.isImage(event.getFileName())){
                    XLLog.d(TAG, "handleStatusChanged：备份完成了一张图片");
                    StatManager.reportEvent("report/autobackup/photo");
                }
                else if(FileTypeUtil.isVideo(event.getFileName())){
                    XLLog.d(TAG, "handleStatusChanged：备份完成了一个视频");
                    StatManager.reportEvent("report/autobackup/video");
                }
            }
        }
    };

    /**
     * The receiver is registered before the proxy exists, so a port change arriving during
     * connection still triggers a resend. If registerListener fails, the failure is only logged
     * and the proxy stays set, so queries still work but no events arrive.
     */
    private void attachService(IBinder service) {
        /*接收local-socket端口变化*/
        LocalBroadcastManager.getInstance(AppApplication.getInstance()).registerReceiver(
                portChangedReceiver,
                new IntentFilter("com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED"));

        backupService = AutoBackupService.AutoBackupServiceStub.asInterface(service);
        try {
            backupService.registerListener(backupListener);
        } catch (RemoteException e) {
            XLLog.g(TAG, "failed -> mAIDLService.addListener(mBackupServiceListener)");
            e.printStackTrace();
        }
    }

    /**
     * The listener is removed while the proxy is still held, then the service is unbound.
     * Afterwards the proxy is null, so getService returns null.
     */
    private void detachService() {
        LocalBroadcastManager.getInstance(AppApplication.getInstance()).unregisterReceiver(portChangedReceiver);
        try {
            if(backupService != null) {
                backupService.unregisterListener(backupListener);
            }
        } catch (Exception e) {
            XLLog.g(TAG, "failed -> mAIDLService.removeListener(mBackupServiceListener)");
            e.printStackTrace();
        }
        // Context.unbindService throws IllegalArgumentException when the connection is not bound,
        // for example on a second unbindBackupService call; the catch keeps teardown going so the
        // proxy is still cleared.
        try {
            if (serviceConnection != null)
                AppApplication.getInstance().unbindService(serviceConnection);
        } catch (Exception e) {
            XLLog.g(TAG, "failed -> mAIDLService.removeListener(mBackupServiceListener)");
            e.printStackTrace();
        }
        backupService = null;
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The connection arrives later
     * through onServiceConnected, so getService returns null until then.
     */
    public void bindBackupService() {
        try {
            Intent backupIntent = new Intent(AppApplication.getInstance(), ZQBAutoBackupService.class);
            AppApplication.getInstance().bindService(backupIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            XLLog.g(TAG, e.getMessage());
        }
    }

    /**
     * Delegates straight to detachService because Android does not call onServiceDisconnected for
     * an unbind the app asks for itself.
     */
    public void unbindBackupService () {
        detachService();
    }


    public AutoBackupService getService() {
        return backupService;
    }

    /**
     * 判断备份进程是否存活
     */
    public boolean isBackupProcessRunning() {
        ActivityManager am = (ActivityManager) AppApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        if(am != null) {
            for(ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                // Matches only the exact process name, so the check says nothing about a service
                // running under any other process name.
                if(process.processName.equals("com.welnora.minecloud:AutoBackupService")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取备份状态对象
     */
    @Nullable
    public BackupStatusEvent getStatusEvent(){
        // Stays null when not connected, when there is no current device, or when the remote call
        // throws.
        BackupStatusEvent ev = null;
        if(backupService != null){
            try {
                ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
                if(dev != null){
                    ev = backupService.getBackupStatus(dev.getDeviceSn());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ev;
    }

    /**
     * A false result covers both a disabled backup and an unknown state, such as no connection, no
     * current device or a failed remote call.
     */
    public boolean getBackupStatus(){
        if(backupService != null){
            try {
                ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
                if(dev != null){
                    return backupService.isEnabled(dev.getDeviceSn());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
