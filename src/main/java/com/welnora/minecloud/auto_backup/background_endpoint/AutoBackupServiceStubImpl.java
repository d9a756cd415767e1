/*
 * Serves the AIDL interface inside the backup process and delegates each backup command to a
 * manager that the constructor creates through ZQBAutoBackupManager.createInstance. A single
 * app-side listener is kept in a static field, and the static helpers use it to ask the app for
 * sign parameters and the base URL, while notifyStatusChanged pushes progress back to the app.
 * Every call into the listener is serialized on the class lock, and each helper returns an empty
 * result when no listener is registered.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import android.content.Context;
import android.os.RemoteException;

import com.welnora.minecloud.auto_backup.aidl.AutoBackupService;
import com.welnora.minecloud.auto_backup.aidl.AutoBackupServiceListener;
import com.welnora.minecloud.auto_backup.aidl.BackupStatusEvent;
import com.welnora.minecloud.auto_backup.aidl.ZQBDevAIDL;
import com.welnora.minecloud.auto_backup.aidl.ZQBUserAIDL;
import com.welnora.minecloud.auto_backup.app_endpoint.ProtocolDispatcher;
import com.welnora.minecloud.util.XLLog;

import java.util.List;

import org.json.JSONObject;

public class AutoBackupServiceStubImpl extends AutoBackupService.AutoBackupServiceStub {

    private static final String TAG = "AUTO_BACKUP_StubImpl";
    private BackupEndpointService manager;
    /**
     * Static, so it is shared across instances and visible to the static helpers. Only one
     * listener is held, and each registration replaces the previous one.
     */
    private static AutoBackupServiceListener sListener;

    /**
     * Each construction creates and attaches a new manager; releaseManager must be called to
     * release it.
     */
    public AutoBackupServiceStubImpl(Context context) {
        manager = ZQBAutoBackupManager.createInstance();
        manager.attachContext(context);
    }

    public void releaseManager() {
        if(manager != null) {
            manager.release();
        }
    }


    /**
     * Only logs; no backup is stopped here.
     */
    @Override
    public void stopAll(){
        XLLog.d(TAG, "IAutoBackupService.testFun() ");
    }

    @Override
    public void setDeviceBackupOption(ZQBDevAIDL dev, boolean wifiOnly, boolean charging, List<String> cameraPaths) {
        XLLog.d(TAG, "IAutoBackupService.devChange->" + dev);
        manager.startDeviceBackup(dev, wifiOnly, charging, cameraPaths);
    }

    @Override
    public void setDeviceBackup(int priority, ZQBDevAIDL dev, boolean wifiOnly, boolean charging, List<String> cameraPaths) {
        XLLog.d(TAG, "IAutoBackupService.devListChanged-> " + priority + ":" + dev.getDeviceSn());
        manager.startDeviceBackupByType(priority, dev, wifiOnly, charging, cameraPaths);
    }

    @Override
    public void cancelBackup(String devSn) {
        manager.cancelBackup(devSn);
    }

    /**
     * 用户变化的时候调用该接口
     */
    @Override
    public void setUser(ZQBUserAIDL user) {
        // A null user is still forwarded to the manager. The cast gives the null argument the
        // static type ZQBUserAIDL for overload resolution.
        if (user == null) {
            XLLog.d(TAG, "IAutoBackupService.userChanged-> null");
            manager.bindUser((ZQBUserAIDL) null);
        } else {
            XLLog.d(TAG, "IAutoBackupService.userChanged-> " + user.getUserId() + ":" + user.getPhoneNumber());
            manager.bindUser(user);
        }
    }

    @Override
    public void addBackupPath(String path, boolean wifiOnly, boolean charging, List<String> extraPath) {
        XLLog.d(TAG, "IAutoBackupService.configChanged->" + path);
        manager.startPathBackup(path, wifiOnly, charging, extraPath);
    }

    /**
     * @return 返回备份功能是否已经启动
     */
    @Override
    public boolean isEnabled(String devSn) {
        XLLog.d(TAG, "IAutoBackupService.getBackupStatus-> " + devSn);
        return manager.isBackingUp(devSn);
    }

    /**
     * 返回当前备份的信息
     */
    @Override
    public BackupStatusEvent getBackupStatus(String devSn) {
        return manager.getBackupStatus(devSn);
    }

    /**
     * 注册通知事件的监听者
     */
    @Override
    public void registerListener(AutoBackupServiceListener lsn) {
        XLLog.d(TAG, "IAutoBackupService.addListener");
        sListener = lsn;
    }

    /**
     * 取消通知事件的监听者
     */
    @Override
    public void unregisterListener(AutoBackupServiceListener lsn) {
        XLLog.d(TAG, "IAutoBackupService.removeListener");
        // Compares by reference, so unregistering any other listener leaves the current one in
        // place.
        if (sListener == lsn) {
            sListener = null;
        }
    }

    /**
     * 获取签名参数
     */
    public static String getSignParams(String baseUrl, int reqMethod) {
        // Returns "" when no listener is registered or when any step fails. The JSON keys url and
        // type are the ones ProtocolDispatcher reads for command 101.
        if(sListener == null) {
            return "";
        }
        // The class-wide lock lets only one listener call run at a time across all threads and
        // across the three methods that use it.
        synchronized (AutoBackupServiceStubImpl.class) {
            try {
                JSONObject params = new JSONObject();
                params.put("url", baseUrl);
                params.put("type", reqMethod);
                return sListener.query(ProtocolDispatcher.CMD_GET_SIGN_PARAMS, params.toString());
            } catch (Exception e) {
                e.printStackTrace();
                XLLog.g(TAG, "lsn.getSignParams() -> failed: " + e.getMessage());
                return "";
            }
        }
    }

    /**
     * 获取基础的URL
     */
    public static String getBaseUrl() {
        // Copying to a local keeps a concurrent unregister from nulling the listener between the
        // check and the call.
        AutoBackupServiceListener lsn = sListener;
        if(lsn == null) {
            return "";
        }
        synchronized (AutoBackupServiceStubImpl.class) {
            try {
                // Command 102 ignores extra, so null is passed.
                return lsn.query(ProtocolDispatcher.CMD_GET_BASE_URL, null);
            } catch (RemoteException e) {
                e.printStackTrace();
                XLLog.g(TAG, "lsn.getSignParams() -> failed: " + e.getMessage());
                return "";
            }
        }
    }

    /**
     * With no listener registered, the event is dropped silently. The app side also discards
     * events whose device serial does not match its current device.
     */
    public void notifyStatusChanged(BackupStatusEvent ev) {
        AutoBackupServiceListener lsn = sListener;
        if(lsn != null) {
            synchronized (AutoBackupServiceStubImpl.class) {
                try {
                    lsn.onStatusChanged(ev);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    XLLog.g(TAG, "lsn.handleStatusChanged() -> failed: " + e.getMessage());
                }
            }
        }
    }
}
