/*
 * Persists app settings in Android SharedPreferences through a lazily created singleton. It
 * chooses among four preference files: a separate app file used by the static raw and user-keyed
 * helpers, a common file, one file per signed-in user and one per device serial. User and device
 * scoping is worked out again on every call from UserCenter and DeviceManager, so the same key
 * reads a different file after login, logout or a device switch. Every write goes through
 * commit(), which blocks until the change is stored. Lists and maps are kept as Gson JSON strings,
 * while the server config and the object map live only in process memory.
 */
package com.welnora.minecloud.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.push.MessagePushManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.account.GetConfigResponse;
import com.welnora.minecloud.net.account.GetPluginsRequest;
import com.welnora.minecloud.util.DeviceInfo;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppConfig {
    private static final String TAG = "AppConfig";

    /**
     * Keys for the two language variants of the backup error map; getCloudBackupErrorDoc picks one
     * of them by device language.
     */
    private static final String cloudBackupErrorDocKey = "cloudBackupErrorDoc";
    private static final String cloudBackupErrorDocEnKey = "cloudBackupErrorDocEn";

    /**
     * Empty fallback that getConfigOrDefault hands out while no server config has been set, so
     * that method never returns null.
     */
    private GetConfigResponse.GetConfigData defaultConfig = new GetConfigResponse.GetConfigData();
    /**
     * Held only in memory: it is null until setConfigData is called and is not written to any
     * preference file, so a new process starts with it null again.
     */
    private GetConfigResponse.GetConfigData config;

    /**
     * A single map for the whole process, read and written only through putObject and getObject;
     * entries are never removed here, so a value stays until its key is overwritten.
     */
    private static HashMap<String, Object> objectCache = new HashMap<String, Object>(); // memory cache

    public static final String backupSdcardDoneKey = "prefs_backup_sdcard_done";
    public static final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile AppConfig instance = null;

    private AppConfig() {
    }

    /**
     * The common file, the same for every user and device; MODE_MULTI_PROCESS asks Android to
     * re-check the file when it is opened, so values written by another process are picked up.
     */
    private SharedPreferences defaultPrefs() {
        return openPrefs("com.welnora.minecloud_Normal", Context.MODE_MULTI_PROCESS);
    }

    /**
     * The file is named after the signed-in user id. With nobody signed in it falls back to the
     * common file, so values written while logged out share a file with defaultPrefs and are not
     * seen once a user logs in.
     */
    private SharedPreferences userPrefs() {
        if (UserCenter.getInstance().isLogin())
            return openPrefs("com.welnora.minecloud_" + UserCenter.getInstance().getUserId(), Context.MODE_MULTI_PROCESS);
        else
            return openPrefs("com.welnora.minecloud_Normal", Context.MODE_MULTI_PROCESS);
    }

    /**
     * The file is named after the current device serial; with a null or empty serial the common
     * file is used instead, so activation values set then are not tied to any device.
     */
    private SharedPreferences devicePrefs() {
        if (TextUtils.isEmpty(DeviceManager.getInstance().getDeviceSn())) {
            return openPrefs(
                    "com.welnora.minecloud_Normal",
                    Context.MODE_MULTI_PROCESS);
        } else {
            return openPrefs(
                    "com.welnora.minecloud_" + DeviceManager.getInstance().getDeviceSn(),
                    Context.MODE_MULTI_PROCESS);
        }
    }

    /**
     * A separate file from the other three. The static user helpers scope by adding the user id to
     * the key, not by choosing a file.
     */
    private static SharedPreferences appPrefs() {
        return AppApplication.getInstance().getSharedPreferences("com.welnora.minecloud", Context.MODE_MULTI_PROCESS);
    }

    /**
     * The null check outside the lock skips locking once the instance exists, and the check inside
     * the lock stops two threads from each creating one.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            synchronized (AppConfig.class) {
            if (instance == null)
                instance = new AppConfig();
            }
        }

        return instance;
    }

    /**
     * Clears only the entry for whoever is signed in now, because the key gets the current user id
     * appended.
     */
    public static boolean removeUserSetting(String key) {
        String userKey = getUserKey2(key);
        return appPrefs().edit().remove(userKey).commit();
    }

    public static boolean removeRawSetting(String key) {
        return appPrefs().edit().remove(key).commit();
    }

    /**
     * Reads appPrefs under the user-suffixed key; for example, key "theme" with user id 42 reads
     * "theme_42". Both the full key and the result are logged.
     */
    public static String getUserString(String key, String defValue) {
        String result = appPrefs()
                .getString(getUserKey2(key), defValue);
        XLLog.d(TAG, "getString , key is getUserKey(key) -> " + getUserKey2(key));
        XLLog.d(TAG, "getString , result -> " + result);
        return result;
    }

    public static boolean getUserBoolean(String key, boolean defValue) {
        return appPrefs().getBoolean(getUserKey2(key), defValue);
    }

    private SharedPreferences openPrefs(String name, int mode) {
        return AppApplication.getInstance().getSharedPreferences(name, mode);
    }

    /**
     * Writes the value under the user-suffixed key in appPrefs; a user who signs in later reads a
     * different key and does not see it.
     */
    public static void putUserBoolean(String key, boolean val) {
        String userKey = getUserKey2(key);
        appPrefs().edit().putBoolean(userKey, val).commit();
    }

    public static boolean putUserString(String key, String value) {
        XLLog.d(TAG, "getString , key is getUserKey(key) -> " + getUserKey2(key));
        XLLog.d(TAG, "getString , value -> " + value);
        return appPrefs().edit()
                .putString(getUserKey2(key), value)
                .commit();
    }

    /**
     * The raw variants use the key unchanged, so one value is shared by every account.
     */
    public static boolean putRawString(String key, String value) {
        return appPrefs().edit().putString(key, value).commit();
    }

    public static String getRawString(String key, String defValue) {
        return appPrefs().getString(key, defValue);
    }

    /**
     * Unlike the static user helpers, the accessors ending in 2 scope by file through userPrefs
     * and keep the key unchanged.
     */
    public boolean getBoolean2(String key, boolean defValue) {
        return userPrefs().getBoolean(key, defValue);
    }

    public int getInt2(String key, int defValue) {
        return userPrefs().getInt(key, defValue);
    }

    public long getLong2(String key, long defValue) {
        return userPrefs().getLong(key, defValue);
    }

    public String getString2(String key, String defValue) {
        return userPrefs().getString(key, defValue);
    }

    public void putBoolean2(String key, boolean val) {
        userPrefs().edit().putBoolean(key, val).commit();
    }

    public void putInt2(String key, int val) {
        userPrefs().edit().putInt(key, val).commit();
    }

    public void putLong2(String key, long val) {
        userPrefs().edit().putLong(key, val).commit();
    }

    public void putString2(String key, String value) {
        userPrefs().edit().putString(key, value).commit();
    }

    /**
     * Builds key + "_" + user id, for example "theme" and 42 give "theme_42"; the suffix is added
     * even when no one is logged in, using whatever getUserId returns then.
     */
    private static String getUserKey2(String key) {
        return key + "_" + UserCenter.getInstance().getUserId();
    }

    /**
     * A user who has never chosen a sort gets index 0.
     */
    public int getDiskDirSortIndex() {
        return userPrefs().getInt("DiskDirSortIndex", 0);
    }

    public void setDiskDirSortIndex(int index) {
        userPrefs().edit().putInt("DiskDirSortIndex", index).commit();
    }

    @NonNull
    public GetConfigResponse.GetConfigData getConfigOrDefault() {
        return config == null ? defaultConfig : config;
    }

    @Nullable
    public GetConfigResponse.GetConfigData getConfig() {
        return config;
    }

    public void setBeginnerGuideVersion(int beginnerGuideVersion) {
        defaultPrefs().edit().putInt("BeginnerGuideVersion", beginnerGuideVersion).commit();
    }

    public int getBeginnerGuideVersion() {
        return defaultPrefs().getInt("BeginnerGuideVersion", 0);
    }

    public void setConfigData(GetConfigResponse.GetConfigData config) {
        this.config = config;
    }

    /**
     * Stored as JSON in the per-user file; passing null stores the text "null", which Gson parses
     * back to null in getPluginsData.
     */
    public void setPluginsData(GetPluginsRequest.PluginsData pluginsData) {
        userPrefs().edit().putString("pluginsData", new Gson().toJson(pluginsData)).commit();
    }

    /**
     * Returns null when nothing is stored or the stored string is empty.
     */
    public GetPluginsRequest.PluginsData getPluginsData() {
        String data = userPrefs().getString("pluginsData", null);
        if (!TextUtils.isEmpty(data)) {
            return new Gson().fromJson(data
                    , GetPluginsRequest.PluginsData.class);
        } else {
            return null;
        }
    }

    /**
     * Re-creates the map if it is null; putting an existing key overwrites the old value, and null
     * values are accepted.
     */
    public synchronized void putObject(String key, Object object) {
        if (objectCache == null) {
            objectCache = new HashMap<String, Object>();
        }

        objectCache.put(key, object);
    }

    /**
     * A null result covers both a missing key and a key mapped to null.
     */
    public synchronized Object getObject(String key) {
        if (objectCache == null)
            return null;

        return objectCache.get(key);
    }

    /**
     * The key joins serial and type, for example serial "A1" and type "photo" give
     * "lastBackupTime_A1_photo"; it lives in the common file, so every user sees the same time.
     */
    public void putLastBackupTime(String deviceSn, String type, long time) {
        defaultPrefs().edit().putLong("lastBackupTime_" + deviceSn + "_" + type, time).commit();
    }

    /**
     * 0 means no backup time has been recorded for that serial and type.
     */
    public long getLastBackupTime(String deviceSn, String type) {
        return defaultPrefs().getLong("lastBackupTime_" + deviceSn + "_" + type, 0);
    }

    public static String videoPageShownKey = "IS_VIDEO_PAGE_SHOWN";

    public static boolean pendingFlag = false;
    /**
     * Samba 访问的用户名和密码键
     */
    public static final String sambaAccessName = "SAMBA_ACCESS_NAME";
    public static final String sambaAccessPwd = "SAMBA_ACCESS_PWD";


    /**
     * Scoped to both the user and the device, through the per-user file and a serial-suffixed key.
     * Only switching on reports a stat event; switching off is not reported.
     */
    public void setAutoBackupImage(String deviceSn, boolean val) {
        userPrefs().edit().putBoolean("autoBackupImage_" + deviceSn, val).commit();
        if (val) {
            StatManager.reportEvent("report/backup/photo/on");
        }
    }

    public boolean isAutoBackupImage(String deviceSn) {
        return userPrefs().getBoolean("autoBackupImage_" + deviceSn, false);
    }

    public void setAutoBackupVideo(String deviceSn, boolean val) {
        userPrefs().edit().putBoolean("autoBackupVideo_" + deviceSn, val).commit();
        if (val) {
            StatManager.reportEvent("report/backup/video/on");
        }
    }

    public boolean isAutoBackupVideo(String deviceSn) {
        return userPrefs().getBoolean("autoBackupVideo_" + deviceSn, false);
    }

    /**
     * Stored as a JSON array; getAutoBackupAlbumIds must read the same key text.
     */
    public void putAutoBackupAlbumIds(String deviceSn, List<String> albumIds) {
        userPrefs().edit().putString("autoAutoBackupAlbumIds_" + deviceSn, new Gson().toJson(albumIds))
                .commit();
    }

    /**
     * defValue is returned only when nothing is stored; a stored empty list comes back as an empty
     * list, not as defValue.
     */
    public List<String> getAutoBackupAlbumIds(String deviceSn, List<String> defValue) {
        String val = userPrefs().getString("autoAutoBackupAlbumIds_" + deviceSn, null);

        if (!TextUtils.isEmpty(val)) {
            return new Gson().fromJson(val
                    , new TypeToken<List<String>>() {
                    }.getType());
        }

        return defValue;
    }

    public void setCloudStorageOnlineTips(boolean isCloudStorageOnlineTips) {
        defaultPrefs().edit().putBoolean("isCloudStorageOnlineTips", isCloudStorageOnlineTips).commit();
    }

    public static final String cloudStorageRegainDesOnceKey = "prefs_cloud_storage_regain_des_once";

    public static final String cloudAddListAccHintKey = "prefs_cloud_add_list_acc_hint";

    /**
     * 开启网盘标识
     */
    public void setCloudStorageOpened(boolean isOpened) {
        defaultPrefs().edit().putBoolean("isCloudStorageOpened", isOpened).commit();
    }

    public boolean isCloudStorageOnlineTips() {
        // Defaults to true, so the tip counts as on until it is set false.
        return defaultPrefs().getBoolean("isCloudStorageOnlineTips", true);
    }

    /**
     * Device-scoped through devicePrefs; getActivateType returns -1 when nothing has been stored
     * for the current serial.
     */
    public void setActivateType(int activateType) {
        devicePrefs().edit().putInt("ActivateType", activateType).commit();
    }

    /**
     * 开启网盘标识
     */
    public boolean isCloudStorageOpened() {
        return defaultPrefs().getBoolean("isCloudStorageOpened", false);
    }

    public int getActivateType() {
        return devicePrefs().getInt("ActivateType", -1);
    }

    public void setActivateUserInfoType(int activateUserInfoType) {
        devicePrefs().edit().putInt("ActivateUserInfoType", activateUserInfoType).commit();
    }

    public int getActivateUserInfoType() {
        return devicePrefs().getInt("ActivateUserInfoType", -1);
    }

    /**
     * 唯一设备码
     */
    public void saveDeviceUniqueId(String deviceUniqueId) {
        // Written both to the common prefs and to uuid.txt under the app data root. This lets
        // getDeviceUniqueId restore the id if the prefs are cleared while the file remains.
        defaultPrefs().edit().putString("deviceuniqueid", deviceUniqueId).commit();
        FileUtils.writeFile(deviceUniqueId, AppApplication.getAppDataRoot() + "/uuid.txt");
    }

    /**
     * Prefers the prefs value. If that is empty, it reads uuid.txt and, when the file has text,
     * writes it back to prefs and returns it; when both are empty the result is "".
     */
    public String getDeviceUniqueId() {
        String deviceuniqueid = defaultPrefs().getString("deviceuniqueid", "");
        if (TextUtils.isEmpty(deviceuniqueid)) {
            String uuidStr = FileUtils.readFileToString(new File(AppApplication.getAppDataRoot() + "/uuid.txt"), null);
            if (TextUtils.isEmpty(uuidStr)) {
                uuidStr = "";
            } else {
                saveDeviceUniqueId(uuidStr);
                deviceuniqueid = uuidStr;
            }
        }
        return deviceuniqueid;
    }

    /**
     * 记录app的第一次启动状态
     */
    public void setFirstStart(boolean isFirst) {
        defaultPrefs().edit().putBoolean("firststart", isFirst).commit();
    }

    public boolean isFirstStart() {
        // Defaults to true, so a fresh install reads as a first start until setFirstStart(false)
        // is called.
        return defaultPrefs().getBoolean("firststart", true);
    }

    public void setHasBetaTips(boolean hasBetaTips) {
        defaultPrefs().edit().putBoolean("HasBetaTips", hasBetaTips).commit();
    }

    public boolean isHasBetaTips() {
        return defaultPrefs().getBoolean("HasBetaTips", true);
    }

    public void setShowMiningFullTip(boolean isShow) {
        defaultPrefs().edit().putBoolean("isShowMiningFullTip", isShow).commit();
    }

    public boolean isShowMiningFullTip() {
        return defaultPrefs().getBoolean("isShowMiningFullTip", true);
    }

    public void setDiskSetOnlineTip(boolean isShow) {
        defaultPrefs().edit().putBoolean("isDiskSetOnlineTip", isShow).commit();
    }

    public boolean isDiskSetOnlineTip() {
        return defaultPrefs().getBoolean("isDiskSetOnlineTip", true);
    }

    /**
     * 视频使用移动网络的开关
     */
    public void setVideoMobileNetwork(boolean isShow) {
        defaultPrefs().edit().putBoolean("VideoMobileNetwork", isShow).commit();
    }

    public boolean isVideoMobileNetwork() {
        return defaultPrefs().getBoolean("VideoMobileNetwork", false);
    }

    /**
     * 通知栏控制开关
     */
    public void setNotificationSwitch(boolean isShow) {
        defaultPrefs().edit().putBoolean("NotificationSwitch", isShow).commit();
        // Also switches push on or off through MessagePushManager, so the stored switch and the
        // push state change together. isNotificationSwitch only reads the stored value and
        // defaults to on.
        MessagePushManager.getInstance().setPushEnabled(isShow);
    }

    public boolean isNotificationSwitch() {
        return defaultPrefs().getBoolean("NotificationSwitch", true);
    }

    /**
     * 视频页面是否已展示
     */
    public void setVideoPageVisit(boolean isShow) {
        XLLog.d("VideosFragment", "setVideoPageVisit()....IS_VIDEO_PAGE_SHOWN , visit : " + isShow);
        defaultPrefs().edit().putBoolean(videoPageShownKey, isShow).commit();
    }

    public boolean isVideoPageShown() {
        return defaultPrefs().getBoolean(videoPageShownKey, false);
    }

    /**
     * 上次的剪贴板内容
     */
    public void setLastClipboardContent(String url) {
        defaultPrefs().edit().putString("lastclipboardcontent", url).commit();
    }

    public String getLastClipboardContent() {
        return defaultPrefs().getString("lastclipboardcontent", "");
    }

    /**
     * 任务仅在WiFi下进行的开关
     */
    public void setTaskOnlyWifi(boolean isShow) {
        defaultPrefs().edit().putBoolean("TaskOnlyWifi", isShow).commit();
    }

    public boolean isTaskOnlyWifi() {
        return defaultPrefs().getBoolean("TaskOnlyWifi", true);
    }

    /**
     * 记录1.6.0版本的安装时间（仅在未记录时）
     */
    public void recordInstallTimeIfAbsent() {
        // The contains check keeps the first recorded time, so later calls never overwrite it.
        // This is the key that getInstallTime("1.6.0") reads.
        SharedPreferences sp = defaultPrefs();
        if (!sp.contains("installTime_1.6.0"))
            sp.edit().putLong("installTime_1.6.0", System.currentTimeMillis()).commit();
    }

    /**
     * 返回1.6.0版本的安装时间
     */
    public long getLegacyInstallTime() {
        // Returns -1 when recordInstallTimeIfAbsent has never run.
        return defaultPrefs().getLong("installTime_1.6.0", -1);
    }

    /**
     * Whether the disk setting page still explains the space it keeps free; on until the user asks
     * not to be told again.
     */
    public void setObligateTipEnabled(boolean enabled) {
        defaultPrefs().edit().putBoolean("ObligateTipEnabled", enabled).commit();
    }

    public boolean isObligateTipEnabled() {
        return defaultPrefs().getBoolean("ObligateTipEnabled", true);
    }

    public void setSeriesVideoSortType(String name, int sortType) {
        userPrefs().edit().putInt("seriesVideoSortType_" + name, sortType).commit();
    }

    public int getSeriesVideoSortType(String name) {
        return userPrefs().getInt("seriesVideoSortType_" + name, 1);
    }

    public void setShowTagRemoveConfirm(boolean show) {
        defaultPrefs().edit().putBoolean("ShowTagRemoveConfirm", show).commit();
    }

    public boolean isShowTagRemoveConfirm() {
        return defaultPrefs().getBoolean("ShowTagRemoveConfirm", false);
    }

    public void setNeedShowAccelerateDialog(boolean value) {
        userPrefs().edit().putBoolean("isNeedShowAccelerateDialog", value).commit();
    }

    public boolean isNeedShowAccelerateDialog() {
        return userPrefs().getBoolean("isNeedShowAccelerateDialog", false);
    }

    /**
     * 获取某版本的安装时间
     */
    public long getInstallTime(String version) {
        // Builds "installTime_" + version and returns -1 if that key is absent; in this class only
        // recordInstallTimeIfAbsent writes such a key, for 1.6.0.
        final String key = "installTime_" + version;
        return defaultPrefs().getLong(key, -1);
    }

    /**
     * True only for "1.6.0" with a recorded time at most 7 days old. The 1.0 factor makes the
     * division by 86,400,000 floating-point: 3.5 days passes, while 7 days and 1 hour gives about
     * 7.04 and fails, where integer division would have cut it to 7. A recorded time in the future
     * gives a negative value and also counts as recent.
     */
    public boolean isRecentlyInstalled(String version) {
        long installTime = AppConfig.getInstance().getInstallTime(version);
        boolean result = installTime > 0
                && TextUtils.equals("1.6.0", version)
                && (System.currentTimeMillis() - installTime)
                * 1.0 / (24 * 60 * 60 * 1000) <= 7;
        return result;
    }

    public static final String dlnaLeboSwitchKey = "prefs_dlna_lebo_switch";
    public static final String dlnaPathSettingNoteKey = "prefs_dlna_path_setting_note";
    public static final String sambaPathSettingNoteKey = "prefs_samba_path_setting_note";



    public void setUploadCheckTag(boolean isNeed) {
        defaultPrefs().edit().putBoolean("UploadCheckTag", isNeed).commit();
    }

    public boolean isUploadCheckTag() {
        return defaultPrefs().getBoolean("UploadCheckTag", false);
    }

    public static final String firstShowCaddTaskDownloadingKey = "prefs_first_show_cadd_task_downloading";

    /**
     * 搜索的引擎搜索的是哪一个，0是百度，1是谷歌
     */
    public void setSearchEngineIndex(int index) {
        // A negative index is stored as 0; other values are stored unchanged, and getSearchUrl
        // treats every non-zero index like 1.
        int realIndex = 0;
        if (index < 0) {
            realIndex = 0;
        }
        else {
            realIndex = index;
        }
        defaultPrefs().edit().putInt("SearchEngineIndex", realIndex).commit();
    }

    public int getSearchEngineIndex() {
        // When nothing is stored, the default depends on the build: 0 for the Chinese version,
        // otherwise 1.
        return defaultPrefs().getInt("SearchEngineIndex", AppApplication.isChineseVersion() ? 0 : 1);
    }

    /**
     * Null or empty text gives "". Otherwise the text is trimmed and URL-encoded (" a b " becomes
     * "a%20b") and appended to the URL for index 0 or, for any other index, the second URL.
     */
    public String getSearchUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        } else {
            if (getSearchEngineIndex() == 0) {
                return "http://m.baidu.com/s?word=" + Uri.encode(text.trim()) + "&pu=sz%401320_480&wpo=btmbase";
            } else {
                return "https://www.google.com/search?q=" + Uri.encode(text.trim());
            }
        }
    }

    /**
     * Uses the Chinese key when the device language equals the language of
     * Locale.SIMPLIFIED_CHINESE, and the English key otherwise. It returns null when the chosen
     * variant was never stored, even if the other one was.
     */
    public Map<String, String> getCloudAddErrorDoc() {
        SharedPreferences sp = defaultPrefs();
        String jsonRet;
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(DeviceInfo.getLanguage())) {
            jsonRet = sp.getString("cloudAddErrorDoc", null);
        } else {
            jsonRet = sp.getString("cloudAddErrorDocEn", null);
        }
        if (!TextUtils.isEmpty(jsonRet)) {
            return new Gson().fromJson(jsonRet, new TypeToken<Map<String, String>>() {
            }.getType());
        } else {
            return null;
        }
    }

    public void setCloudAddErrorDoc(Map<String, String> errorDoc) {
        defaultPrefs().edit().putString("cloudAddErrorDoc", new Gson().toJson(errorDoc)).commit();
    }

    public void setCloudAddErrorDocEn(Map<String, String> errorDocEn) {
        defaultPrefs().edit().putString("cloudAddErrorDocEn", new Gson().toJson(errorDocEn)).commit();
    }

    /**
     * Same language choice and null result as getCloudAddErrorDoc, using the backup error keys.
     */
    public Map<String, String> getCloudBackupErrorDoc() {
        SharedPreferences sp = defaultPrefs();
        String jsonRet;
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(DeviceInfo.getLanguage())) {
            jsonRet = sp.getString(AppConfig.cloudBackupErrorDocKey, null);
        } else {
            jsonRet = sp.getString(AppConfig.cloudBackupErrorDocEnKey, null);
        }
        if (!TextUtils.isEmpty(jsonRet)) {
            return new Gson().fromJson(jsonRet, new TypeToken<Map<String, String>>() {
            }.getType());
        } else {
            return null;
        }
    }

    public void setCloudBackupErrorDoc(Map<String, String> errorDoc) {
        defaultPrefs().edit().putString(AppConfig.cloudBackupErrorDocKey, new Gson().toJson(errorDoc)).commit();
    }

    public void setCloudBackupErrorDocEn(Map<String, String> errorDocEn) {
        defaultPrefs().edit().putString(AppConfig.cloudBackupErrorDocEnKey, new Gson().toJson(errorDocEn)).commit();
    }

    public static final String aliasWordKey = "prefs_alias_word";
    public static final String aliasDialogShowNumKey = "prefs_alias_dialog_show_num";
    public static final String aliasNotShowDialogKey = "prefs_alias_not_show_dialog";

    public static final String aliasWeekOfYearKey = "prefs_alias_week_of_year";

    /**
     * Returns null until setVideoPlayerCasingState has stored a map.
     */
    public Map<String, String> getVideoPlayerCasingState() {
        String jsonRet = defaultPrefs().getString("videoPlayerCasingState", null);
        if (!TextUtils.isEmpty(jsonRet)) {
            return new Gson().fromJson(jsonRet, new TypeToken<Map<String, String>>() {
            }.getType());
        } else {
            return null;
        }
    }

    public void setVideoPlayerCasingState(Map<String, String> state) {
        defaultPrefs().edit().putString("videoPlayerCasingState", new Gson().toJson(state)).commit();
    }
}
