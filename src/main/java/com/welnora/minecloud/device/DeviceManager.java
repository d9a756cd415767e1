/*
 * Holds the single current box device for the app and keeps it in step with the server's peer
 * list. fetchDevice checks the session and requests the peer list. On success it hands the list to
 * applyDevices, which takes the first entry, rebuilds a ZQBDevice from the old one plus the new
 * fields, stores it through setCurrentDevice and reconnects coturn; disk information is then
 * refreshed and a forced-upgrade check runs. startAutoRefresh repeats this every ten minutes while
 * a user is logged in, and release tears the state down. getDeviceStatusFlags packs a connection
 * state into the low four bits, with disk, path and licence flags above them.
 */
package com.welnora.minecloud.device;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.manager.CoturnManager;
import com.welnora.minecloud.device.manager.FirewareUpgradeChecker;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevGetUploadDirRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevSetDiskRedDotRequest;
import com.welnora.minecloud.device.protocol.sysmgr.GetDiskinfoRequest;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.event.ModeCode;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserLoginChecker;
import com.welnora.minecloud.net.account.ConfigRequest;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

/**
 * 管理当前设备
 */
public class DeviceManager
{
    private static final String TAG = DeviceManager.class.getSimpleName();

    /**
     * 设备状态码
     */
    public static final int STATE_NO_NETWORK = 0;
    public static final int STATE_NO_DEVICE = 1;
    public static final int STATE_OFFLINE = 2;
    public static final int STATE_ONLINE = 3;
    public static final int STATE_REMOTE_OFFLINE = 4;
    public static final int STATE_REMOTE_ONLINE = 5;
    public static final int STATE_COTURN_ONLY = 6;
    public static final int STATE_COTURN_REMOTE = 7;
    /**
     * Masks the low four bits that hold one of the STATE_ values; the FLAG_ bits start at 0x10, so
     * they never overlap it. Example: a value of 0x53 gives state 3 (online) with the no-disk and
     * no-licence flags set.
     */
    public static final int STATUS_MASK = 0xf;
    /**
     * 状态标志位
     */
    public static final int FLAG_NO_DISK = 0x10;
    public static final int FLAG_NO_DEFAULT_PATH = 0x20;
    public static final int FLAG_NO_LICENCE = 0x40;

    /**
     * Holder-class idiom: the JVM creates INSTANCE lazily on the first getInstance call, and class
     * initialisation makes that creation thread safe.
     */
    private static class InstanceHolder {
        private static final DeviceManager INSTANCE = new DeviceManager();
    }

    public static DeviceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final long REFRESH_INTERVAL_MS = 10 * 60 * 1000; //10分钟

    /**
     * The current device, or null when none is bound; updateDevice builds a new object and swaps
     * it in through setCurrentDevice instead of changing this one.
     */
    private ZQBDevice device;
    private Handler refreshHandler;

    private DeviceManager() {
    }

    /**
     * Config is resynced whenever the device changes by ZQBDevice.equals, which compares only id,
     * name, sn, mac and version, so a status-only update does not trigger it. It also resyncs when
     * no config has been loaded yet. Setting null over null counts as no change.
     */
    private void setCurrentDevice(ZQBDevice device) {
        boolean deviceChanged;
        if (device == null)
            deviceChanged = this.device != null;
        else
            deviceChanged = !device.equals(this.device);
        this.device = device;
        if (deviceChanged || AppConfig.getInstance().getConfig() == null)
            ConfigRequest.syncConfig();
    }

    private void updateDevice(GetPeerListResponse.DeviceEntities.DevicesBean devicesBean) {
        // Starts from a copy of the current device so that fields the peer list does not carry
        // (partitions, default path, main disk and partition sn) survive the update. With no
        // current device, the copy constructor leaves every field at its default.
        ZQBDevice zqbDevice = new ZQBDevice(this.device);
                        /*记录设备相关信息*/
        zqbDevice.setDeviceId(devicesBean.device_id);
        zqbDevice.setDeviceName(devicesBean.device_name);
        zqbDevice.setDeviceSn(devicesBean.device_sn);
        zqbDevice.setMacAddress(devicesBean.mac_address);
        zqbDevice.setPeerId(devicesBean.peerid);
        zqbDevice.setVersion(devicesBean.system_version);
        zqbDevice.setShouldUpgrade(devicesBean.upgradeable);
        zqbDevice.setIp(devicesBean.ip);
        zqbDevice.setLanIp(devicesBean.lan_ip);
        zqbDevice.setStatus(devicesBean.status);
        zqbDevice.setExceptionName(devicesBean.exception_name);
        zqbDevice.setCoturnOnline(devicesBean.coturn_online);
        zqbDevice.setLicence(devicesBean.licence);
        zqbDevice.setProductId(devicesBean.product_id);

        setCurrentDevice(zqbDevice);
    }

    /**
     * Fires four independent requests for partitions, disk info, upload directory and red dot
     * state; three are passed null and the fourth takes no argument, so nothing here waits on
     * their results.
     */
    private void refreshDiskInfo() {
        DevGetPartitionsRequest.getPartitions(null);
        GetDiskinfoRequest.getDiskinfo(null);
        DevGetUploadDirRequest.syncUploadDir();
        DevSetDiskRedDotRequest.queryRedDot(null);
    }

    /**
     * Only logs when no user is logged in, and the caller's callback is then never called.
     * Otherwise listCallback receives every peer list result, success or failure, after the device
     * has been updated.
     */
    public void fetchDevice(final GetPeerListRequest.GetPeerListCallback listCallback) {
        if (UserCenter.getInstance().isLogin()) {
            // 先检查登录状态有效性
            // 再更新机器列表
            // 最后查询默认下载目录
            UserLoginChecker.getInstance().checkSession();
            GetPeerListRequest.getPeerList(new GetPeerListRequest.GetPeerListCallback() {
                @Override
                public void onResult(int status, String fail_msg, GetPeerListResponse.DeviceEntities data) {
                    // Only a zero status with data updates the device; on failure the current
                    // device is left as it was.
                    if (0 == status && data != null) {
                        updateDevices(data);
                        //update the UI
                        EventBus.getDefault().post(new ModeCode());
                        // Disk data and the upgrade check need a bound device, so they are skipped
                        // when the server returned an empty list and the device was reset to null.
                        if (getCurrentDevice() != null) {
                            refreshDiskInfo();
                            // 判断设备是否需要强制升级
                            FirewareUpgradeChecker.getInstance().checkMustUpgrade();
                        }
                    }

                    if (listCallback != null) {
                        listCallback.onResult(status, fail_msg, data);
                    }
                }
            });

            // If a device address is already known, disk info is refreshed at once without waiting
            // for the peer list, so it may run a second time from the callback above.
            if (UrlConstantsDevice.hasDeviceIp()) {

                refreshDiskInfo();
            }
            DeviceSearchManager.getInstance().checkLanConnection();
        } else {
            XLLog.f(TAG, "fetchDevice error : user is not login");
        }
    }

    public void updateDevices(GetPeerListResponse.DeviceEntities deviceEntities) {
        applyDevices(deviceEntities, true);
    }

    /**
     * Only the first entry in the list is used. With needSwitch false the device is stored without
     * reconnecting coturn; updateDevices always passes true.
     */
    public void applyDevices(GetPeerListResponse.DeviceEntities deviceEntities, boolean needSwitch) {
        if (deviceEntities == null) {
            XLLog.d(TAG, "devices列表解析失败");
            return;
        }
        int size = deviceEntities.devices.size();
        if (size < 1) {
            XLLog.d(TAG, "服务器返回没有设备，重置设备为null");
            setCurrentDevice(null);
            return;
        }
        GetPeerListResponse.DeviceEntities.DevicesBean devicesBean = deviceEntities.devices.get(0);
        if (devicesBean == null) {
            XLLog.d(TAG, "服务器返回的设备信息为null，重置设备为null");
            setCurrentDevice(null);
        } else {
            if (device != null) {
                /*检测当前设备是否有过更改*/
                boolean changed = !TextUtils.equals(device.getDeviceSn(), devicesBean.device_sn);
                updateDevice(devicesBean);
                if (needSwitch) {
                    if (changed)
                        switchCoturn(devicesBean.device_sn, false);
                    else
                        switchCoturn(devicesBean.device_sn, true);
                }
            } else/*记录下当前设备信息*/{
                updateDevice(devicesBean);
                if (needSwitch) {
                    switchCoturn(devicesBean.device_sn, false);
                }
            }
        }
    }

    /**
     * 连接coturn
     *
     * @param sn          设备sn
     * @param onlyNotExit 设备未更改时为true
     */
    public void switchCoturn(String sn, boolean onlyNotExit) {
        CoturnManager.connectCoturn(sn, onlyNotExit, 0);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. The first refresh runs right after posting. The runnable then reposts itself every
     * REFRESH_INTERVAL_MS, even while logged out, so refreshes resume after login.
     */
    public void startAutoRefresh() {
        refreshHandler = new Handler();
        refreshHandler.post(new Runnable() {
            @Override
            public void run() {
                XLLog.d(TAG, "定时刷新设备信息");
                if (UserCenter.getInstance().isLogin()) {
                    refreshDevices();
                }
                refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
            }
        });
    }

    /**
     * Returns an empty string when there is no device but may return null when the device has no
     * id, unlike getDeviceSn, which maps both cases to an empty string.
     */
    public String getDeviceId() {
        return device == null ? "" : device.getDeviceId();

    }

    public String getDeviceSn() {
        return device == null ? "" : device.getDeviceSn() == null ? "" : device.getDeviceSn();
    }

    /**
     * 是否在线
     *
     * @return
     */
    public boolean isDeviceOnline() {
        return getCurrentDevice() != null && getCurrentDevice().isOnline();
    }

    /**
     * 当前设备是否无硬盘
     *
     * @return
     */
    public boolean isDeviceNoDisk() {
        return getCurrentDevice() != null && getCurrentDevice().isNoDisk();
    }

    /**
     * 当前设备是否为onecloud PRO
     *
     * @return
     */
    public boolean isOneCloudPro() {
        return getCurrentDevice() != null && getCurrentDevice().getProductId() == ZQBDevice.PRODUCT_ID_ONECLOUD_PRO;
    }


    public
    @Nullable
    ZQBDevice getCurrentDevice() {
        return device;
    }

    /**
     * 获取当前设备状态
     *
     * @return 0:无可用网络 1:没有设备 2:离线 3:在线 4. 远程离线 5. 远程在线 6. coturn 7. coturn且远程
     * <p>
     * 0~15 状态码
     * 16 0x10 (无硬盘)
     * 32 0x20 (无默认下载目录)
     * 64 0x40 (无licence)
     */
    public int getDeviceStatusFlags() {
        // Reads the device once so the state and the flags below come from the same object.
        ZQBDevice device = getCurrentDevice();
        int status;
        // Network availability is checked first, so with no active network the state is 0 even if
        // a device is bound, though flags for that device are still added.
        if (!WirelessUtils.isActiveNetworkConnected(AppApplication.getInstance()))
            status = STATE_NO_NETWORK;
        else if (device == null)
            status = STATE_NO_DEVICE;
        else {
            boolean remote = UrlConstantsDevice.hasDeviceIp();
            boolean coturn = UrlConstantsDevice.isLocalCoturnRunning();
            boolean online = device.isOnlineStatus();
            // Coturn outranks everything else and ignores the device's own status: remote plus
            // coturn is 7 and coturn alone is 6. Only the remaining two branches look at
            // isOnlineStatus.
            if (remote && coturn)
                status = STATE_COTURN_REMOTE;
            else if (coturn)
                status = STATE_COTURN_ONLY;
            else if (remote)
                status = online ? STATE_REMOTE_ONLINE : STATE_REMOTE_OFFLINE;
            else
                status = online ? STATE_ONLINE : STATE_OFFLINE;
        }
        int flags = 0;
        if (device != null) {
            // The 0x40 literal matches FLAG_NO_LICENCE.
            flags |= device.isNoDisk() ? FLAG_NO_DISK : 0;
            flags |= TextUtils.isEmpty(device.getDefaultPath()) ? FLAG_NO_DEFAULT_PATH : 0;
            flags |= TextUtils.isEmpty(device.getLicence()) ? 0x40 : 0;
        }
        // Example: a device with a device ip, no coturn, an online status, no usable partitions
        // and an empty licence gives 5 | 0x10 | 0x40 = 0x55 = 85.
        return status | flags;
    }

    /**
     * 刷新设备列表和当前设备默认下载目录
     */
    public void refreshDevices() {
        fetchDevice(null);
    }

    public void reload() {
        refreshDevices();
    }


    /**
     * Order matters here: coturn links are closed first, then the device is cleared, which resyncs
     * config when a device was bound. Only then is the backup notification sent, after the device
     * is already null.
     */
    public void release() {
        CoturnManager.closeAll(AppApplication.getInstance());
        setCurrentDevice(null);
        BackupServiceNotification.getInstance().sendCurrentDevice();
    }
}
