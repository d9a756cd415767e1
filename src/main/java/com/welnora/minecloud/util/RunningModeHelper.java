/*
 * Switches the app between two sets of server hosts by rewriting static URL string fields of
 * ApiEndpoints, ServerUrls and ApiConfig through reflection. The chosen mode is an int in the
 * default SharedPreferences: 0 is the mode for which isTestMode returns true, and 1 is the
 * default. initHosts applies the stored mode as it stands, while toggleRunningMode flips the
 * stored value and then applies it at once. applyHosts resolves each host pair and checks that the
 * target class still holds the source set. Only then does it call replaceUrls, which edits the
 * matching static fields in place.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.coturn.net.ApiConfig;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.stat.config.ServerUrls;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;

public final class RunningModeHelper {

    /**
     * Holds MODE_REVERT or MODE_NORMAL. A missing key reads as DEFAULT_MODE, which has the same
     * value as MODE_NORMAL.
     */
    private static final String RUNNING_MODE_KEY = "PREF_KEY_RUNNING_MODE";
    private static final int MODE_REVERT = 0;
    private static final int MODE_NORMAL = 1;

    private static final int DEFAULT_MODE = 1;

    /**
     * Each host key has a plain form and a _REVERT form. Under MODE_NORMAL, applyHosts moves
     * fields from the plain host to the revert host, and under MODE_REVERT it moves them from the
     * revert host to the plain host.
     */
    private static final String KEY_HOST_ACCOUNT = "HOST_ACCOUNT";
    private static final String KEY_HOST_ACCOUNT_REVERT = "HOST_ACCOUNT_REVERT";

    private static final String KEY_HOST_H5_ACCOUNT = "HOST_H5_ACCOUNT";
    private static final String KEY_HOST_H5_ACCOUNT_REVERT = "HOST_H5_ACCOUNT_REVERT";

    private static final String KEY_HOST_PLUGIN = "HOST_PLUGIN";
    private static final String KEY_HOST_PLUGIN_REVERT = "HOST_PLUGIN_REVERT";

    private static final String KEY_HOST_BIND = "HOST_BIND";
    private static final String KEY_HOST_BIND_REVERT = "HOST_BIND_REVERT";

    private static final String KEY_HOST_REMOTEDOWNLOAD = "HOST_REMOTEDOWNLOAD";
    private static final String KEY_HOST_REMOTEDOWNLOAD_REVERT = "HOST_REMOTEDOWNLOAD_REVERT";

    private static final String KEY_HOST_CONFIG = "HOST_CONFIG";
    private static final String KEY_HOST_CONFIG_REVERT = "HOST_CONFIG_REVERT";

    private static final String KEY_HOST_CLOUD_STORAGE = "HOST_ClOUD_STORAGE";
    private static final String KEY_HOST_CLOUD_STORAGE_REVERT = "HOST_ClOUD_STORAGE_REVERT";

    private static final String KEY_HOST_STAT = "HOST_STAT";
    private static final String KEY_HOST_STAT_REVERT = "HOST_STAT_REVERT";

    private static final String KEY_HOST_STAT_REQUEST_MONITOR = "HOST_STAT_REQUEST_MONITOR";
    private static final String KEY_HOST_STAT_REQUEST_MONITOR_REVERT = "MAPPING_KEY_HOST_STAT_REQUEST_MONITOR_REVERT";

    private static final String KEY_HOST_IS = "HOST_IS";
    private static final String KEY_HOST_IS_REVERT = "HOST_IS_REVERT";

    private static final String TAG = RunningModeHelper.class.getSimpleName();

    /**
     * Anonymous HashMap subclass filled in an instance initializer; it declares its own
     * serialVersionUID because HashMap is Serializable. A key present here wins over the target
     * class's field in applyHosts. The H5 account keys and the request-monitor keys have no entry,
     * so those hosts come from the ApiEndpoints and ServerUrls fields as they stand when
     * applyHosts runs.
     */
    private static final HashMap<String, String> HOST_OVERRIDES = new HashMap<String, String>() {
        private static final long serialVersionUID = 7818616528732835475L;

        {
            //hosts mapping
            put(KEY_HOST_ACCOUNT, "https://account-test.example");
            put(KEY_HOST_ACCOUNT_REVERT, "https://account.example");
            put(KEY_HOST_PLUGIN, "http://account-test.example:8033");
            put(KEY_HOST_PLUGIN_REVERT, "https://plugin.example");
            put(KEY_HOST_BIND, "https://203.0.113.10:443");
            put(KEY_HOST_BIND_REVERT, "https://device.example");
            put(KEY_HOST_REMOTEDOWNLOAD, "http://203.0.113.10:802");
            put(KEY_HOST_REMOTEDOWNLOAD_REVERT, "https://remote-download.example");
            put(KEY_HOST_CONFIG, "http://203.0.113.10:802");
            put(KEY_HOST_CONFIG_REVERT, "http://settings.example");
            put(KEY_HOST_CLOUD_STORAGE, "https://storage-test.example");
            put(KEY_HOST_CLOUD_STORAGE_REVERT, "https://storage.example");
            put(KEY_HOST_STAT, "https://203.0.113.10:443");
            put(KEY_HOST_STAT_REVERT, "https://device.example");
            put(KEY_HOST_IS, "https://203.0.113.10:443");
            put(KEY_HOST_IS_REVERT, "https://device.example");
        }
    };

    /**
     * Applies the stored mode without changing it. Once the CURRENT_HOST fields have moved to the
     * target set, the guards in applyHosts keep a second call from rewriting the URLs again.
     */
    public static void initHosts(Context context) {
        applyHosts(context);
    }

    /**
     * Replaces, in every static URL string field of the class, each old URL with the new URL at the same index.
     */
    private static void replaceUrls(final Class clazz,
                                    final String[] oldUrls,
                                    final String[] newUrls) {
        boolean targetRunningMode = true;
        // Old and new URLs are paired by index, so the two arrays must be the same length. A null
        // array or a length mismatch aborts with a RuntimeException that has no message, before
        // any field is touched.
        if (oldUrls == null || newUrls == null || oldUrls.length != newUrls.length) {
            throw new RuntimeException();
        }
        boolean runMode = false;

        try {
            // Only fields declared by clazz itself are visited, not inherited ones. setAccessible
            // lets private fields be read and written as well.
            final Field[] fields = clazz.getDeclaredFields();

            // Pairs are applied in index order, and each field is read again for every pair. A
            // field rewritten by an earlier pair is therefore matched against later pairs by its
            // new value, so when two old URLs are equal, only the first pair finds anything to
            // rewrite.
            for (int urlIndex = 0; urlIndex < oldUrls.length; urlIndex++) {
                String oldUrl = oldUrls[urlIndex];
                for (final Field field : fields) {
                    // field.get(null) and field.set(null, ...) address no instance, which only
                    // works for static fields, hence this filter.
                    if (Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        final Object value = field.get(null);
                        if (value instanceof String) {
                            String url = (String) value;
                            if (URLUtil.isValidUrl(url) && url.contains(oldUrl)
                                    && (!url.equals(oldUrl))) {
                                field.set(null, url.replace(oldUrl, newUrls[urlIndex]));
                                runMode = targetRunningMode;
                            }
                        }
                    }
                }
            }
        } catch (final IllegalAccessException e) {
            throw new RuntimeException();
        } finally {
            // Runs once the first pass has finished, or after it failed. It repeats the same pairs
            // without the equality exclusion, so fields exactly equal to an old URL, such as the
            // CURRENT_HOST values that applyHosts checks, are rewritten here along with anything
            // that still contains an old URL.
            try {
                final Field[] fields = clazz.getDeclaredFields();

                for (int urlIndex = 0; urlIndex < oldUrls.length; urlIndex++) {
                    String oldUrl = oldUrls[urlIndex];
                    for (final Field field : fields) {
                        if (Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            final Object value = field.get(null);
                            if (value instanceof String) {
                                String url = (String) value;
                                if (URLUtil.isValidUrl(url) && url.contains(oldUrl)) {
                                    field.set(null, url.replace(oldUrl, newUrls[urlIndex]));
                                    runMode = targetRunningMode;
                                }
                            }
                        }
                    }
                }
            } catch (final IllegalAccessException e) {
                throw new RuntimeException();
            }
        }

        // The debug dump runs only when the FLAG_COMBINED build flag is set and at least one field
        // changed. It logs the pairs, then every static String field of clazz, URL or not.
        if (AppBuildConfig.FLAG_COMBINED && runMode) {
            XLLog.d(TAG, "replaceUrls -- clazz:" + clazz.getName() + ", oldUrls:" + Arrays.toString(oldUrls) + ", newUrls:" + Arrays.toString(newUrls));
            try {
                final Field[] fields = clazz.getDeclaredFields();
                for (final Field field : fields) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        final Object value = field.get(null);
                        if (value instanceof String) {
                            String url = (String) value;
                            XLLog.d(TAG, clazz.getName() + "." + field.getName() + "=" + url);
                        }
                    }
                }
            } catch (final IllegalAccessException e) {
                throw new RuntimeException();
            }
        }
    }

    /**
     * True only when the stored mode is MODE_REVERT. A missing preference reads as MODE_NORMAL and
     * gives false.
     */
    public static boolean isTestMode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = pref.getInt(RUNNING_MODE_KEY, DEFAULT_MODE);
        return MODE_REVERT == mode;
    }

    public static void toggleRunningMode(Context context) {
        // Both toast texts are stored Base64-encoded and decoded into Strings here. The first is
        // shown when switching into MODE_REVERT and the second when switching into MODE_NORMAL.
        final String toRevertedModeMsg = new String(Base64.decode("5bey5YiH5o2i5Yiw5rWL6K+V546v5aKD77yM6K+36YeN5ZCvQVBQ\n", Base64.DEFAULT));
        final String toNormalModeMsg = new String(Base64.decode("5bey5YiH5o2i5Yiw5q2j5byP546v5aKD77yM6K+36YeN5ZCvQVBQ\n", Base64.DEFAULT));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = pref.getInt(RUNNING_MODE_KEY, DEFAULT_MODE);

        // Flips 0 to 1 and 1 to 0. Any other stored value is reset to MODE_NORMAL.
        switch (mode) {
            case MODE_REVERT:
                pref.edit().putInt(RUNNING_MODE_KEY, MODE_NORMAL).apply();
                ToastUtil2.show(toNormalModeMsg);
                break;
            case MODE_NORMAL:
                pref.edit().putInt(RUNNING_MODE_KEY, MODE_REVERT).apply();
                ToastUtil2.show(toRevertedModeMsg);
                break;
            default:
                pref.edit().putInt(RUNNING_MODE_KEY, MODE_NORMAL).apply();
                ToastUtil2.show(toNormalModeMsg);
                break;
        }

        // apply() writes to disk asynchronously but updates the in-memory preferences at once.
        // applyHosts reads through the same default SharedPreferences, so it already sees the new
        // mode.
        applyHosts(context);
    }

    private static void applyHosts(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A mode other than MODE_REVERT or MODE_NORMAL matches neither case below and leaves every
        // field as it is.
        int mode = pref.getInt(RUNNING_MODE_KEY, DEFAULT_MODE);

        // These locals are resolved once per call and serve both as the guard values and as the
        // old and new arrays passed to replaceUrls below.
        final String hostAccount = HOST_OVERRIDES.containsKey(KEY_HOST_ACCOUNT) ? HOST_OVERRIDES.get(KEY_HOST_ACCOUNT) : ApiEndpoints.HOST_ACCOUNT;

        final String hostAccountRevert = HOST_OVERRIDES.containsKey(KEY_HOST_ACCOUNT_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_ACCOUNT_REVERT) : ApiEndpoints.HOST_ACCOUNT_REVERT;

        final String hostPlugin = HOST_OVERRIDES.containsKey(KEY_HOST_PLUGIN) ? HOST_OVERRIDES.get(KEY_HOST_PLUGIN) : ApiEndpoints.HOST_PLUGIN;

        final String hostPluginRevert = HOST_OVERRIDES.containsKey(KEY_HOST_PLUGIN_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_PLUGIN_REVERT) : ApiEndpoints.HOST_PLUGIN_REVERT;

        final String hostBind = HOST_OVERRIDES.containsKey(KEY_HOST_BIND) ? HOST_OVERRIDES.get(KEY_HOST_BIND) : ApiEndpoints.HOST_BIND;

        final String hostBindRevert = HOST_OVERRIDES.containsKey(KEY_HOST_BIND_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_BIND_REVERT) : ApiEndpoints.HOST_BIND_REVERT;

        final String hostRemoteDownload = HOST_OVERRIDES.containsKey(KEY_HOST_REMOTEDOWNLOAD) ? HOST_OVERRIDES.get(KEY_HOST_REMOTEDOWNLOAD) : ApiEndpoints.HOST_REMOTE_DOWNLOAD;

        final String hostRemoteDownloadRevert = HOST_OVERRIDES.containsKey(KEY_HOST_REMOTEDOWNLOAD_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_REMOTEDOWNLOAD_REVERT) : ApiEndpoints.HOST_REMOTE_DOWNLOAD_REVERT;

        final String hostConfig = HOST_OVERRIDES.containsKey(KEY_HOST_CONFIG) ? HOST_OVERRIDES.get(KEY_HOST_CONFIG) : ApiEndpoints.HOST_CONFIG;

        final String hostConfigRevert = HOST_OVERRIDES.containsKey(KEY_HOST_CONFIG_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_CONFIG_REVERT) : ApiEndpoints.HOST_CONFIG_REVERT;

        final String hostStorage = HOST_OVERRIDES.containsKey(KEY_HOST_CLOUD_STORAGE) ? HOST_OVERRIDES.get(KEY_HOST_CLOUD_STORAGE) : ApiEndpoints.HOST_CLOUD_STORAGE;

        final String hostStorageRevert = HOST_OVERRIDES.containsKey(KEY_HOST_CLOUD_STORAGE_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_CLOUD_STORAGE_REVERT) : ApiEndpoints.HOST_CLOUD_STORAGE_REVERT;

        final String hostStat = HOST_OVERRIDES.containsKey(KEY_HOST_STAT) ? HOST_OVERRIDES.get(KEY_HOST_STAT) : ServerUrls.ipServerUrl;

        final String hostStatRevert = HOST_OVERRIDES.containsKey(KEY_HOST_STAT_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_STAT_REVERT) : ServerUrls.controlUrl;

        final String hostRequestMonitor = HOST_OVERRIDES.containsKey(KEY_HOST_STAT_REQUEST_MONITOR) ? HOST_OVERRIDES.get(KEY_HOST_STAT_REQUEST_MONITOR) : ServerUrls.devUrl;

        final String hostRequestMonitorRevert = HOST_OVERRIDES.containsKey(KEY_HOST_STAT_REQUEST_MONITOR_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_STAT_REQUEST_MONITOR_REVERT) : ServerUrls.cdnHost;

        final String hostIs = HOST_OVERRIDES.containsKey(KEY_HOST_IS) ? HOST_OVERRIDES.get(KEY_HOST_IS) : ApiConfig.directServer;

        final String hostIsRevert = HOST_OVERRIDES.containsKey(KEY_HOST_IS_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_IS_REVERT) : ApiConfig.controlServer;

        final String hostH5Account = HOST_OVERRIDES.containsKey(KEY_HOST_H5_ACCOUNT) ? HOST_OVERRIDES.get(KEY_HOST_H5_ACCOUNT) : ApiEndpoints.HOST_H5_ACCOUNT;

        final String hostH5AccountRevert = HOST_OVERRIDES.containsKey(KEY_HOST_H5_ACCOUNT_REVERT) ? HOST_OVERRIDES.get(KEY_HOST_H5_ACCOUNT_REVERT) : ApiEndpoints.HOST_H5_ACCOUNT_REVERT;

        // One direction runs per mode, in four independent groups. The seven ApiEndpoints hosts
        // move only all together, while the ServerUrls stat pair, the ServerUrls request-monitor
        // pair and the ApiConfig pair are each checked and rewritten on their own.
        switch (mode) {
            case MODE_REVERT: {
                // All seven CURRENT_HOST fields must still equal their revert hosts. If any one
                // differs, no ApiEndpoints field is touched.
                if (TextUtils.equals(ApiEndpoints.CURRENT_HOST_ACCOUNT, hostAccountRevert) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_PLUGIN, hostPluginRevert) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_BIND, hostBindRevert) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_REMOTE_DOWNLOAD, hostRemoteDownloadRevert) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_CONFIG, hostConfigRevert) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_CLOUD_STORAGE, hostStorageRevert) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_H5_ACCOUNT, hostH5AccountRevert)) {
                    replaceUrls(ApiEndpoints.class,
                            new String[]{hostAccountRevert, hostPluginRevert, hostBindRevert,
                                    hostRemoteDownloadRevert, hostConfigRevert, hostStorageRevert,
                                    hostH5AccountRevert},
                            new String[]{hostAccount, hostPlugin, hostBind,
                                    hostRemoteDownload, hostConfig, hostStorage, hostH5Account});
                }

                // ServerUrls fields holding the revert stat host are moved to the plain one only
                // while defaultUrl still equals that revert host.
                if (TextUtils.equals(ServerUrls.defaultUrl, hostStatRevert)) {
                    replaceUrls(ServerUrls.class, new String[]{hostStatRevert}, new String[]{hostStat});
                }

                if (TextUtils.equals(ServerUrls.cdnBaseUrl, hostRequestMonitorRevert)) {
                    replaceUrls(ServerUrls.class, new String[]{hostRequestMonitorRevert}, new String[]{hostRequestMonitor});
                }

                if (TextUtils.equals(ApiConfig.baseUrl, hostIsRevert)) {
                    replaceUrls(ApiConfig.class, new String[]{hostIsRevert}, new String[]{hostIs});
                }
                break;
            }
            case MODE_NORMAL: {
                // Mirrors the MODE_REVERT branch: the plain hosts must be current, and the old and
                // new arrays swap roles.
                if (TextUtils.equals(ApiEndpoints.CURRENT_HOST_ACCOUNT, hostAccount) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_PLUGIN, hostPlugin) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_BIND, hostBind) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_REMOTE_DOWNLOAD, hostRemoteDownload) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_CONFIG, hostConfig) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_CLOUD_STORAGE, hostStorage) &&
                        TextUtils.equals(ApiEndpoints.CURRENT_HOST_H5_ACCOUNT, hostH5Account)) {
                    replaceUrls(ApiEndpoints.class,
                            new String[]{hostAccount, hostPlugin, hostBind, hostRemoteDownload,
                                    hostConfig, hostStorage, hostH5Account},
                            new String[]{hostAccountRevert, hostPluginRevert, hostBindRevert, hostRemoteDownloadRevert,
                                    hostConfigRevert, hostStorageRevert, hostH5AccountRevert});
                }

                if (TextUtils.equals(ServerUrls.defaultUrl, hostStat)) {
                    replaceUrls(ServerUrls.class, new String[]{hostStat}, new String[]{hostStatRevert});
                }

                if (TextUtils.equals(ServerUrls.cdnBaseUrl, hostRequestMonitor)) {
                    replaceUrls(ServerUrls.class, new String[]{hostRequestMonitor}, new String[]{hostRequestMonitorRevert});
                }

                if (TextUtils.equals(ApiConfig.baseUrl, hostIs)) {
                    replaceUrls(ApiConfig.class, new String[]{hostIs}, new String[]{hostIsRevert});
                }
                break;
            }
        }
    }

}
