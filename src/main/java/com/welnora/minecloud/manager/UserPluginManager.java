package com.welnora.minecloud.manager;

import android.support.annotation.Nullable;

import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.manager.event.EmptyHint;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.account.GetPluginsRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPluginManager {
    /*用户插件数据*/
    private static volatile Map<String, GetPluginsRequest.PluginsData> pluginsByUser = new HashMap<String, GetPluginsRequest.PluginsData>();

    public static UserPluginManager getInstance() {
        return SingletonHolder.instance;
    }

    public void fetchPlugins() {
        // Every result replaces the current user's entry: failure or a missing app_list stores
        // null, which clears older data. Listeners are notified either way.
        GetPluginsRequest.getPlugins(new GetPluginsRequest.PluginsCallback() {
            @Override
            public void onResult(int retcode, String errorMessage, GetPluginsRequest.PluginsData data) {
                if (retcode == ErrorCode.SUCCEED.getCode() && data != null && data.getApp_list() != null) {
                    // The user id is read when the callback runs, not when the request was made.
                    pluginsByUser.put(UserCenter.getInstance().getUserId(), data);
                } else {
                    pluginsByUser.put(UserCenter.getInstance().getUserId(), null);
                }
                EventBus.getDefault().post(new EmptyHint());
                FeatureManager.getInstance().notifyListeners();
            }
        });
    }

    public boolean hasPlugins() {
        GetPluginsRequest.PluginsData data = pluginsByUser.get(UserCenter.getInstance().getUserId());
        if (data != null && data.getApp_list() != null && data.getApp_list().size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    public GetPluginsRequest.PluginsData getInstalledPlugins() {
        GetPluginsRequest.PluginsData data = pluginsByUser.get(UserCenter.getInstance().getUserId());
        if (data == null || data.getApp_list() == null) {
            return null;
        }
        // Filtering works on a copy, so setApp_list never replaces the list held in the map.
        data = new GetPluginsRequest.PluginsData(data);
        List<GetPluginsRequest.PluginInfo> appList = Collections.synchronizedList(new ArrayList<GetPluginsRequest.PluginInfo>());
        for (GetPluginsRequest.PluginInfo info : data.getApp_list()) {
            // Status 2 means installed. Every other status counts as not installed in
            // getUninstalledPlugins.
            if (info.getStatus() == 2) {
                appList.add(info);
            }
        }
        data.setApp_list(appList);
        return data;
    }

    @Nullable
    public GetPluginsRequest.PluginsData getUninstalledPlugins() {
        GetPluginsRequest.PluginsData data = pluginsByUser.get(UserCenter.getInstance().getUserId());
        if (data == null || data.getApp_list() == null) {
            return null;
        }
        data = new GetPluginsRequest.PluginsData(data);
        List<GetPluginsRequest.PluginInfo> appList = Collections.synchronizedList(new ArrayList<GetPluginsRequest.PluginInfo>());
        for (GetPluginsRequest.PluginInfo info : data.getApp_list()) {
            if (info.getStatus() != 2) {
                appList.add(info);
            }
        }
        data.setApp_list(appList);
        return data;
    }

    /**
     * The snapshot saved here is the baseline that countPendingPlugins compares against. Null is
     * saved when no data is held.
     */
    public void savePluginsToConfig() {
        AppConfig.getInstance().setPluginsData(pluginsByUser.get(UserCenter.getInstance().getUserId()));
    }

    /**
     * Only installed plugins count. One with msg_num > 0 is enough.
     */
    public boolean hasUnreadMessages() {
        boolean has = false;
        if (pluginsByUser.get(UserCenter.getInstance().getUserId()) == null) return has;

        GetPluginsRequest.PluginsData installedPlugins = getInstalledPlugins();
        if (installedPlugins != null && installedPlugins.getApp_list() != null && !installedPlugins.getApp_list().isEmpty()) {
            for (GetPluginsRequest.PluginInfo info : installedPlugins.getApp_list()) {
                if (info != null && info.getMsg_num() > 0) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    public boolean hasPendingUpdates() {
        return countPendingPlugins() > 0;
    }

    /**
     * app列表改变:
     * 1、增加:数量++
     * 2、减少:不处理
     */
    public int countPendingPlugins() {
        // Counts app ids present now that are absent from the saved baseline; removed ids are
        // ignored. Example: saved {1,2}, current {2,3,4} gives 2.
        GetPluginsRequest.PluginsData oldData = AppConfig.getInstance().getPluginsData();

        GetPluginsRequest.PluginsData newData = pluginsByUser.get(UserCenter.getInstance().getUserId());
        // With no saved baseline, every plugin that is not installed counts as pending, and
        // installed ones do not.
        if (oldData == null || oldData.getApp_list() == null || oldData.getApp_list().isEmpty()) {
            if (newData == null || newData.getApp_list() == null || newData.getApp_list().isEmpty()) {
                return 0;
            } else {
                GetPluginsRequest.PluginsData installedPlugins = getUninstalledPlugins();
                if (installedPlugins == null || installedPlugins.getApp_list() == null) {
                    return 0;
                } else {
                    return installedPlugins.getApp_list().size();
                }
            }
        }

        List<Integer> oldList = new ArrayList<Integer>();
        if (oldData != null && oldData.getApp_list() != null) {
            for (GetPluginsRequest.PluginInfo pluginInfo : oldData.getApp_list()) {
                // Null entries and appid 0 are skipped on both sides.
                if (pluginInfo != null && pluginInfo.getAppid() != 0) {
                    oldList.add(pluginInfo.getAppid());
                }
            }
        }
        List<Integer> newList = new ArrayList<Integer>();
        if (newData != null && newData.getApp_list() != null) {
            for (GetPluginsRequest.PluginInfo pluginInfo : newData.getApp_list()) {
                if (pluginInfo != null && pluginInfo.getAppid() != 0) {
                    newList.add(pluginInfo.getAppid());
                }
            }
        }

        // Reached when the baseline held entries but none had a usable appid. Every current id
        // then counts, installed or not.
        if (oldList.isEmpty() && !newList.isEmpty()) {
            return newList.size();
        }

        int pendingCount = 0;
        for (int id : newList) {
            // contains is a linear scan, so the cost grows with old size times new size.
            if (!oldList.contains(id)) {
                pendingCount++;
            }
        }
        return pendingCount;
    }

    private static class SingletonHolder {
        private static final UserPluginManager instance = new UserPluginManager();
    }
}
