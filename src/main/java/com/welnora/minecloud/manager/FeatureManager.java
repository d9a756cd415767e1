/*
 * Gathers app-wide feature and status checks into static methods that combine AppConfig settings,
 * the current device, the update manager and the plugin manager. Several inputs are public static
 * fields any class may assign, and every check rereads its inputs on each call without caching.
 * The singleton instance only keeps a list of StateListener callbacks; notifyListeners calls them
 * in insertion order, and nothing in this class calls it when a flag changes.
 */
package com.welnora.minecloud.manager;

import android.text.TextUtils;

import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.update.UpdateManager;
import com.welnora.minecloud.util.VersionUtils;

import java.util.ArrayList;
import java.util.List;

public class FeatureManager {

    public interface StateListener {
        void onStateChanged();
    }

    // sd备份禁用状态
    public static boolean sdBackupDisabled = false;
    /**
     * True while local files are being transferred; read through isUploading by hasAnyPendingWork.
     */
    public static boolean uploading = false;
    // 任务数量
    public static int activeTaskCount = 0;
    // 设备支持存储
    public static boolean deviceSupportFlag = false;
    // 设备返回的存储标记
    public static boolean deviceStorageFlag = false;
    /**
     * Registered callbacks in insertion order, without duplicates, with no synchronization around
     * changes or iteration.
     */
    private List<StateListener> listeners = new ArrayList<>();

    /**
     * 是否有sd卡备份
     *
     * @return 配置中是否有非空的sd卡备份记录
     */
    public static boolean hasSdBackup() {
        Object object = AppConfig.getInstance().getObject("sdBackUp");
        // Only a non-empty String stored under "sdBackUp" counts; a value of any other type yields
        // false.
        return object != null && object instanceof String && !TextUtils.isEmpty((String) object);
    }

    /**
     * sd卡备份状态：有sd卡备份且没有被禁用
     */
    public static boolean isSdBackupActive() {
        return hasSdBackup() && !sdBackupDisabled;
    }

    /**
     * 分布式网盘存储
     * 条件：1、没有开启云存储 2、配置开关开启
     */
    public static boolean isDistributedStorageShown() {
        // Both conditions must hold, so opening cloud storage hides distributed storage even when
        // the config switch is on.
        return !AppConfig.getInstance().isCloudStorageOpened() && AppConfig.getInstance().getConfigOrDefault().showDistributedStorage;
    }

    /**
     * 更新状态
     */
    public static boolean isUpdatePending() {
        // Reads the update manager's public field directly on every call.
        return UpdateManager.getInstance().updateAvailable;
    }

    /**
     * 是否支持磁盘相关功能
     * 1、设备版本不低于1.0.309且有硬盘 2、已连接设备 3、设备支持存储相关功能
     */
    public static boolean isDiskSupported() {
        ZQBDevice currDevice = DeviceManager.getInstance().getCurrentDevice();
        boolean result;
        // Short-circuit order checks currDevice for null before any call on it; for example
        // version 1.0.308 gives false regardless of connection, and either storage flag alone
        // satisfies the last condition.
        result = currDevice != null
                && VersionUtils.compareVersion(currDevice.getVersion(), "1.0.309") >= 0
                && !currDevice.isNoDisk()
                && UrlConstantsDevice.isAnyConnected()
                && (deviceSupportFlag || deviceStorageFlag);
        return result;
    }

    /**
     * 是否正在传输本地文件
     */
    public static boolean isUploading() {
        return uploading;
    }


    /**
     * 是否有更新
     */
    public static boolean hasUpdate() {
        // Alias of isUpdatePending kept for hasAnyPendingWork.
        return isUpdatePending();
    }

    /**
     * 是否有任务
     */
    public static boolean hasActiveTasks() {
        return activeTaskCount > 0;
    }

    /**
     * 硬盘版可操作
     */
    public static boolean isDeviceReady() {
        // Alias of isDiskSupported, so a connected capable device alone makes hasAnyPendingWork
        // true.
        return isDiskSupported();
    }

    /**
     * 是否挂起任务
     * 1、上传文件 2、执行任务 3、软件更新
     *
     * @return 是否存在挂起任务
     */
    public static boolean hasAnyPendingWork() {
        // True as soon as any one check passes; evaluation stops at the first true result.
        return isUploading()
                || hasUpdate()
                || isDeviceReady()
                || hasActiveTasks()
                || isSdBackupActive()
                || isDistributedStorageShown();
    }

    /**
     * 插件状态：
     * 1、有可安装插件
     * 2、已安装有未读的插件消息
     */
    public static boolean hasPluginWork() {
        // Either unread plugin messages or pending plugin updates is enough to return true.
        return UserPluginManager.getInstance().hasUnreadMessages() || UserPluginManager.getInstance().hasPendingUpdates();
    }

    public static FeatureManager getInstance() {
        return SingletonHolder.instance;
    }

    public void addListener(StateListener listener) {
        // contains compares by equals, so adding the same listener twice keeps one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        // A listener must not add or remove listeners inside onStateChanged, because the for-each
        // iterator over this ArrayList would throw ConcurrentModificationException.
        for (StateListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    private static class SingletonHolder {
        private static final FeatureManager instance = new FeatureManager();
    }
}
