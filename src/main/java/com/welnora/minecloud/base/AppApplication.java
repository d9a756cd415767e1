/*
 * Sets up each app process and holds the static state the rest of the app reads. onCreate first
 * checks free external storage and shuts the app down if there is too little. It then runs common
 * setup and picks a branch by process name: the backup process gets only logging and its own
 * database, while the main process also starts networking, image loading, WeChat, the managers,
 * stats, the video player and the relay. instance, mainHandler and appDataRoot are set only in
 * onCreate, so the static getters depend on it having run. Relay stat callbacks share the TS
 * fields: onGetTSSuccess creates a model and the first later end or error callback reports and
 * clears it.
 */
package com.welnora.minecloud.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.permission.check.PermissionHelper;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.R;
import com.welnora.minecloud.auto_backup.app_endpoint.AutoBackupClient;
import com.welnora.minecloud.coturn.Coturn;
import com.welnora.minecloud.coturn.net.ExchangeRelayedAddrRequest;
import com.welnora.minecloud.coturn.net.GetTSRequest;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.manager.CoturnManager;
import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.manager.EmulatorChecker;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.manager.push.MessagePushManager;
import com.welnora.minecloud.manager.update.UpdateManager;
import com.welnora.minecloud.manager.update.UpdateNotification;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.net.http.ExceptionLogger;
import com.welnora.minecloud.net.http.HttpLoggingInterceptor;
import com.welnora.minecloud.net.account.GetConfigResponse;
import com.welnora.minecloud.ui.main.BootActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.ProcessUtils;
import com.welnora.minecloud.util.RunningModeHelper;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;
import com.welnora.stat.model.StatTsModel;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import timber.log.Timber;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

/**
 * Android creates one instance per process. Static getters that read instance, mainHandler or
 * appDataRoot see null until onCreate of that process has run.
 */
public class AppApplication extends MultiDexApplication {

    private static AppApplication instance;
    public static IWXAPI wxApi;
    /**
     * Created in onCreate, which runs on the main thread, so posts go to the main looper; closeApp
     * schedules its delayed kill through it.
     */
    private static Handler mainHandler;
    /**
     * Stays null when the storage check in onCreate fails. The path getters below concatenate it,
     * so they assume onCreate got past that check.
     */
    private static String appDataRoot;
    /**
     * 100 * 1024 * 1024 = 104,857,600, which fits in int arithmetic. isSdCardAvailable needs
     * strictly more free space than this, and the toast in onCreate shows it rounded to 100.
     */
    private static final long MIN_FREE_SPACE_BYTES = 100 * 1024 * 1024; // 100MB

    public static final String UMENG_CHANNEL_KEY = "UMENG_CHANNEL";
    private static final String TAG = AppApplication.class.getSimpleName();
    /**
     * Used both to create the WeChat API object and to register the app with it.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String APP_SECRET_KEY = "YOUR_APP_SECRET";

    /**
     * Read only by getResources.
     */
    private final static List<String> LEGACY_VERSIONS = Arrays.asList("1.5.0", "1.5.1");

    /**
     * Filled from the relay response's send time in onGetTSSuccess and reset to 0 after each
     * report. tsResponseTime is written only in reportTsStat.
     */
    private long tsRequestTime;
    /**
     * Not null only between onGetTSSuccess and the first report that consumes it.
     */
    private StatTsModel tsStatModel;
    private long tsResponseTime;

    /**
     * Runs only in FLAG_COMBINED builds on API 16 or later. It plants the log store's tree into
     * Timber.
     */
    private void initDebugDrawer() {
        if (AppBuildConfig.FLAG_COMBINED && Build.VERSION.SDK_INT >= 16) {
            io.palaima.debugdrawer.timber.data.LumberYard logStore = io.palaima.debugdrawer.timber.data.LumberYard.getInstance(this);
            logStore.cleanUp();
            Timber.plant(logStore.tree());
        }
    }

    public static AppApplication getInstance() {
        return instance;
    }

    /**
     * Reads a manifest meta-data entry. A missing key gives null from getString. A manifest with
     * no meta-data at all, or a call before onCreate, throws inside the try, and "" comes back
     * instead.
     */
    public static String getMetaData(String key) {
        String value = "";
        try {
            ApplicationInfo appInfo = getInstance().getPackageManager()
                    .getApplicationInfo(getInstance().getPackageName(),
                            PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    /**
     * Does nothing until onGetTSSuccess has created a model. rtn 0 means success (rs 0); any other
     * rtn sets rs to -1, and the raw code is kept in ctr. ctt is the milliseconds from request to
     * report: a request at 1000 reported at 1350 gives "350". The relay's end callbacks come on
     * its own threads, so one report runs at a time and no other nulls the model halfway.
     */
    private synchronized void reportTsStat(int rtn) {
        if (tsStatModel != null) {
            tsStatModel.setUid(UserCenter.getInstance().getUserId());
            tsStatModel.setDsn(DeviceManager.getInstance().getDeviceSn());
            tsStatModel.setCver(getVersionName());
            // The device version is set only when a current device exists. Otherwise it stays
            // unset in the model.
            if (DeviceManager.getInstance().getCurrentDevice() != null) {
                tsStatModel.setDver(DeviceManager.getInstance().getCurrentDevice().getVersion());
            }
            tsStatModel.setCtr(String.valueOf(rtn));
            tsStatModel.setRs(rtn == 0 ? 0 : -1);
            tsResponseTime = System.currentTimeMillis();
            long ctt = tsResponseTime - tsRequestTime;
            tsStatModel.setNc(StatManager.getInstance().getLogSink().getNetType());
            tsStatModel.setCtt("" + ctt);
            tsStatModel.setRt("" + tsRequestTime);
            // Clearing the request time and then the model makes each report one-shot: a second
            // end callback for the same attempt finds the model null and does nothing.
            tsRequestTime = 0;

            StatManager.cacheObject("TS", tsStatModel);
            tsStatModel = null;
        }
    }

    /**
     * Removes every WebView cookie in this process and keeps cookie acceptance on for later pages.
     * closeApp is its only caller.
     */
    private static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
    }

    /**
     * Routes the one-letter levels v, d, i, w and e to XLLog. Any other level, such as "x", falls
     * back to verbose. A call with an empty level, tag or content is dropped without logging. The
     * stat, video and relay sinks call it with tags prefixed "stat__", "vod__" and "coturn__".
     */
    private void logByLevel(String level, String TAG, String content) {
        if (TextUtils.isEmpty(level)
                || TextUtils.isEmpty(TAG)
                || TextUtils.isEmpty(content)) {
            return;
        }

        switch (level) {
            case "v":
                XLLog.verbose(TAG, content);
                break;
            case "d":
                XLLog.debug(TAG, content);
                break;
            case "i":
                XLLog.info(TAG, content);
                break;
            case "w":
                XLLog.warn(TAG, content);
                break;
            case "e":
                XLLog.error(TAG, content);
                break;
            default:
                XLLog.verbose(TAG, content);
                break;
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        if (TextUtils.equals("GB", Locale.SIMPLIFIED_CHINESE.getCountry())
                || LEGACY_VERSIONS.contains("1.6.0")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler();

        if (!isSdCardAvailable()) {
            // With the 100 MB limit this computes 104,857,600 / 1,048,576.0 = 100, so the message
            // shows 100.
            String errStr = getString(R.string.sdcard_not_available, Math.round(MIN_FREE_SPACE_BYTES / (1024 * 1024 * 1.0f)));
            ToastUtil2.showWithIcon(errStr, R.drawable.icon_toast_cry);
            closeApp();
            // Skips all further setup. closeApp's delayed task kills the process after about a
            // second, unless the top activity is then a BootActivity.
            return;
        }
        appDataRoot = new File(Environment.getExternalStorageDirectory(), "onething/minecloud").getAbsolutePath();
        if (AppBuildConfig.ENABLED) {
            clearProxyProperties();
        }
        initPermissionHelper();
        initCrashReporter();
        // A failure here is logged and startup goes on without push.
        try {
            MessagePushManager.getInstance().init();
        } catch (Exception e) {
            XLLog.error(TAG, e.getMessage());
        }

        // An empty process name takes the main-process branch, and exactly
        // "com.welnora.minecloud:AutoBackupService" takes the backup branch. Any other process
        // name gets only the steps above: permissions, crash reporting and push.
        String procName = ProcessUtils.getCurrentProcessName(this);
        if (TextUtils.isEmpty(procName)
                || (procName.equalsIgnoreCase("com.welnora.minecloud")
                || (procName.equalsIgnoreCase("com.welnora.minecloud:AutoBackupService")))) {
            if (!TextUtils.isEmpty(procName) && !procName.equalsIgnoreCase("com.welnora.minecloud")) {
                // AutoBackupService process
                XLLog.init(this, null, "OneCloudAutoBackup");
                initXLLog();
                // Uses its own named database file rather than the default one the main process
                // opens below.
                DatabaseHelper.init(this, "OneCloudAutoBackup.db");

            } else {
                // main app process
                XLLog.init(this, null, "OneCloudApp");
                initXLLog();
                ApiEndpoints.resetRemoteDlHost();
                DatabaseHelper.init(this);
                initNetwork();
                initImageLoader();
                initWeChat();
                UpdateManager.getInstance().init(this);
                UpdateNotification.getInstance().init(this);
                UploadManager.getInstance().init(this);
                DownloadFileManager.getInstance().init(this);
                DeviceManager.getInstance().startAutoRefresh();
                AutoBackupClient.getInstance().bindBackupService();
                // initStats registers the relay stat listener before initCoturn starts the relay.
                // It also initialises StatManager, whose log sink reportTsStat reads.
                initStats();
                initVodPlayer();
                initCoturn();
                initDebugDrawer();
                EmulatorChecker.getInstance().start(this);
                AppConfig.getInstance().recordInstallTimeIfAbsent();
            }
            // Runs in both the main and the backup process, but not in any other process.
            if (AppBuildConfig.FLAG_COMBINED) {
                RunningModeHelper.initHosts(this);
            }
        }
    }

    @Override
    public void onTerminate() {
        AutoBackupClient.getInstance().unbindBackupService();
        DatabaseHelper.release();
        super.onTerminate();
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    private void initPermissionHelper() {
        // Requests permissions only when they are not yet granted.
        if (!PermissionHelper.isGranted(this)) {
            PermissionHelper.request(this);
        }
    }

    /**
     * Non-combined builds turn the custom crash screen off and start Bugly, whose debug flag is
     * FLAG_COMBINED and so false in that branch. Combined builds leave Bugly off and show the
     * error screen with a restart into BootActivity. A second crash within 2000 ms does not open
     * that screen again.
     */
    private void initCrashReporter() {
        if (!AppBuildConfig.FLAG_COMBINED) {
            // custom crash screen off, crashes are reported through Bugly
            CaocConfig.Builder.create()
                    .enabled(false)
                    .apply();
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", AppBuildConfig.FLAG_COMBINED);
        } else {
            // custom crash screen with details and restart
            CaocConfig.Builder.create()
                    .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                    .enabled(true)
                    .showErrorDetails(true)
                    .showRestartButton(true)
                    .logErrorOnRestart(true)
                    .minTimeBetweenCrashesMs(2000)
                    .errorDrawable(Integer.valueOf(R.drawable.logo))
                    .restartActivity(BootActivity.class)
                    .errorActivity(DefaultErrorActivity.class)
                    .apply();
        }
    }

    /**
     * Removes the JVM-wide proxy properties, so connections in this process do not pick up a proxy
     * from them.
     */
    private void clearProxyProperties() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Combined builds use print level 0 and a default tree; other builds use print level 1.
     * XLLogTree is planted only on API 15 or later. A log switch left on is then applied again.
     */
    private void initXLLog() {
        XLLog.setLogLevel(1);
        if (AppBuildConfig.FLAG_COMBINED) {
            XLLog.setPrintLevel(0);
            Timber.plant(new Timber.DebugTree());
            XLLog.applyLogFilter(AppApplication.getInstance());
        } else {
            XLLog.setPrintLevel(1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Timber.plant(new XLLog.LogbackTree());
        }
        // Runs after the trees are planted, so output from the stored switch reaches them.
        XLLog.applyStoredLogSwitch(this);
    }

    /**
     * Sets 30-second connect, read and write timeouts and no caching. It logs full bodies in
     * combined builds and uses the protected level otherwise, and ExceptionLogger follows the same
     * flag. It allows 32 concurrent requests per host instead of OkHttp's default of 5. Setup
     * throwing partway leaves the earlier settings applied.
     */
    private void initNetwork() {
        OkGo.init(this);
        try {
            OkGo.getInstance()
                    .setConnectTimeout(30 * 1000)
                    .setReadTimeOut(30 * 1000)
                    .setWriteTimeOut(30 * 1000)
                    .setCacheMode(CacheMode.NO_CACHE);
            boolean loggingEnabled = false;
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
            if (AppBuildConfig.FLAG_COMBINED) {
                loggingInterceptor.setLevel(HttpLoggingInterceptor.LogLevel.BODY);
                loggingEnabled = true;
            } else {
                loggingInterceptor.setLevel(HttpLoggingInterceptor.LogLevel.PROTECTION);
            }
            OkGo.getInstance().getOkHttpClientBuilder().addInterceptor(loggingInterceptor);

            ExceptionLogger.setEnabled(loggingEnabled);
            OkGo.getInstance().getOkHttpClient().dispatcher().setMaxRequestsPerHost(32);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initImageLoader() {
        // One sixteenth of the heap limit: a 256 MB limit gives a 16 MB LRU memory cache.
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 16);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getInstance())
                .threadPoolSize(4)
                .threadPriority(Thread.NORM_PRIORITY)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LRULimitedMemoryCache(memoryCacheSize))
                .memoryCacheSizePercentage(8)
                .diskCacheSize(20 * 1024 * 1024)
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator() {
                    @Override
                    public String generate(String imageUri) {
                        if (imageUri.startsWith(UrlConstantsDevice.buildDefaultUrl())) {
                            return super.generate(ImageLoader2.getCacheKey(imageUri));
                        }
                        return super.generate(imageUri);
                    }

                })
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void initWeChat() {
        // The third argument asks the SDK to check signatures. wxApi stays null in processes that
        // skip this branch.
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID,
                true);
        wxApi.registerApp(WX_APP_ID);
    }

    /**
     * The sink lets StatManager read the device serial, cookie headers and network type, and log
     * through logByLevel. The region is fixed to "GB".
     */
    private void initStats() {
        // Debug
        if (AppBuildConfig.FLAG_COMBINED) {
            StatManager.setDebugMode(true);
        }
        // Init Stat Manager
        StatManager.initialize(this.getApplicationContext(), new StatManager.StatLogSink() {
            @Override
            public String getDeviceId() {
                return DeviceManager.getInstance().getDeviceSn();
            }

            @Override
            public void log(String level, String tag, String content) {
                logByLevel(level, "stat__" + tag, content);
            }

            @Override
            public Map<String, String> getCookies() {
                return CookieManager2.getInstance().getHeaders();
            }

            @Override
            public String getNetType() {
                boolean connected = WirelessUtils.isActiveNetworkConnected(getApplicationContext());
                // Gives "offline" when no network is connected, otherwise "wifi" or "mobile".
                // reportTsStat stores this in the model.
                return connected ? (WirelessUtils.isWifiActive(getApplicationContext()) ? "wifi" : "mobile") : "offline";
            }
        });
        // Init Global Stat Info
        StatManager.getGlobalInfo().setRegion("GB");

        // Set TS Statics Listener
        XLLog.debug(TAG, "setStatListener");
        // Start callbacks and exchange success only log. Every other callback reports the pending
        // model: peer and remote-peer ends with 0 or -1, TS and exchange errors with -1, and an
        // open-connection end only on failure.
        Coturn.setStatListener(new Coturn.CoturnStatListener() {

            @Override
            public void onConnectPeerOneStepEnd(boolean connected) {
                XLLog.debug(TAG, "onConnectPeerOneStepEnd");
                reportTsStat(connected ? 0 : -1);
            }

            @Override
            public void onConnectPeerOneStepStart() {
                XLLog.debug(TAG, "onConnectPeerOneStepStart");
            }

            @Override
            public void onConnectRemotePeerEnd(boolean connected) {
                XLLog.debug(TAG, "onConnectRemotePeerEnd");
                reportTsStat(connected ? 0 : -1);
            }

            @Override
            public void onConnectRemotePeerStart() {
                XLLog.debug(TAG, "onConnectRemotePeerStart");
            }

            @Override
            public void onExchangeRelayedAddrError(@Nullable Response response) {
                XLLog.debug(TAG, "onExchangeRelayedAddrError");
                reportTsStat(-1);
            }

            @Override
            public void onExchangeRelayedAddrSuccess(Response response, ExchangeRelayedAddrRequest.DeviceTurnResponse deviceTurnResponse) {
                XLLog.debug(TAG, "onExchangeRelayedAddrSuccess");
            }

            @Override
            public void onGetTSError(@Nullable Response response) {
                XLLog.debug(TAG, "onGetTSError");
                reportTsStat(-1);
            }

            @Override
            public void onGetTSSuccess(Response response, GetTSRequest.GetTurnResponse deviceRelayResponseCallback) {
                // Replaces any unreported model with a fresh one. A nonzero rtn reports at once
                // with that code: rtn 5 gives ctr "5" and rs -1, and clears the model. rtn 0
                // records the relay server IP when present and leaves the model for a later end
                // callback. A null body also leaves the model pending.
                tsRequestTime = response.sentRequestAtMillis();
                tsStatModel = new StatTsModel();
                if (deviceRelayResponseCallback != null) {
                    if (deviceRelayResponseCallback.rtn != 0) {
                        reportTsStat(deviceRelayResponseCallback.rtn);
                    } else if (deviceRelayResponseCallback.turn_server_addr != null) {
                        tsStatModel.setTip(deviceRelayResponseCallback.turn_server_addr.ip);
                    }
                }
                XLLog.debug(TAG, "onGetTSSuccess");
            }

            @Override
            public void onOpenRemoteConnectionEnd(boolean connected) {
                XLLog.debug(TAG, "onOpenRemoteConnectionEnd");
                if (!connected) {
                    reportTsStat(-1);
                }
            }

            @Override
            public void onOpenRemoteConnectionStart() {
                XLLog.debug(TAG, "onOpenRemoteConnectionStart");
            }
        });
    }


    /**
     * The kill is posted first, so it still runs one second later if a step below throws and ends
     * the try early. If the top activity is a BootActivity when the timer fires, the process is
     * left alive. The activities are finished, relays closed, stats flushed and cleared, the
     * backup service unbound and cookies removed.
     */
    public static void closeApp() {
        try {
            getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!(ActivityHolder.getInstance().getTopActivity() instanceof BootActivity)) {
                            XLLog.warn(TAG, "kill process");
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);

            XLLog.info(TAG, "closeApp");
            ActivityHolder.getInstance().finishAllActivities();
            CoturnManager.closeAll(getInstance());
            // Stats are flushed before clearCache, so queued events are sent before the
            // scheduler stops and the database closes.
            StatManager.flush();
            StatManager.clearCache();
            AutoBackupClient.getInstance().unbindBackupService();

            clearCookies(getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives "" if the package lookup fails or instance is still null.
     */
    public static String getVersionName() {
        String result = "";
        try {
            result = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gives 0 on the same failures as getVersionName.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Fixed to true, so isOverseasBuild is fixed to false.
     */
    public static boolean isChinaBuild() {
        return true;
    }

    public static boolean isOverseasBuild() {
        return !isChinaBuild();
    }

    public static String getCountryCode() {
        return "+86";
    }

    // Area from the server config decides; without it the app counts as Chinese version
    public static boolean isChineseVersion() {
        GetConfigResponse.GetConfigData configData = AppConfig.getInstance().getConfig();
        // Example: area "CN" gives true and "US" gives false. A null config or an empty area falls
        // through to true.
        if (configData != null && !TextUtils.isEmpty(configData.area)) {
            return TextUtils.equals("CN", configData.area);
        }
        return true;
    }

    /**
     * Starts false and changes only through the two activity hooks while a state listener is set.
     */
    public final boolean isForeground() {
        return this.isForeground;
    }

    private boolean isForeground;

    /**
     * Internal launches are ignored. With no listener the flag is left unchanged, so tracking only
     * happens while setStateListener has a listener in place.
     */
    public final void onActivityResumed(BaseActivity activity) {
        if (activity.isInternalLaunch()) {
            return;
        }
        if (this.stateListener != null) {
            this.isForeground = true;
            this.stateListener.onForeground();
        }
    }

    public final void onActivityPaused(BaseActivity activity) {
        if (activity.isInternalLaunch()) {
            return;
        }
        if (this.stateListener != null) {
            this.isForeground = false;
            this.stateListener.onBackground();
        }
    }

    private AppApplication.AppStateListener stateListener;

    /**
     * Passing null stops the tracking, and isForeground keeps its last value.
     */
    public final void setStateListener(AppApplication.AppStateListener listener) {
        this.stateListener = listener;
    }

    public interface AppStateListener {
        void onForeground();

        void onBackground();
    }

    /**
     * API 18+ uses the long getters. Older APIs multiply the int block count by a long block size,
     * so the product is long as well. Example: 30,000 free blocks of 4096 bytes is 122,880,000
     * bytes, which is more than 104,857,600 and passes. Exactly 100 MB fails, because the check is
     * strict.
     */
    private boolean isSdCardAvailable() {
        File SdFile = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(SdFile.getPath());
        long availableBytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = statFs.getBlockSizeLong();
            availableBytes = statFs.getAvailableBlocksLong() * blockSize;
        } else {
            long blockSize = statFs.getBlockSize();
            availableBytes = statFs.getAvailableBlocks() * blockSize;
        }
        XLLog.debug(TAG, "isSdCardCardAvailable bytesAvailable:" + availableBytes);
        return availableBytes > MIN_FREE_SPACE_BYTES;
    }

    public static String getAppDataRoot() {
        return appDataRoot;
    }

    public static String getAlbumDir() {
        // With a root R this gives R/albums/OneThingCloud.
        return appDataRoot + File.separator + "albums" + File.separator + "OneThingCloud";
    }

    /**
     * Full-size copies of the box's pictures, as the gallery saves them.
     */
    public static String getOriginalImageCacheDir() {
        return getAppDataRoot() + File.separator + "cache" + File.separator + "original";
    }

    /**
     * Box files fetched for a preview.
     */
    public static String getPreviewCacheDir() {
        return getAppDataRoot() + File.separator + "cache" + File.separator + "preview";
    }

    /**
     * Beta builds show the beta page title and version suffix.
     */
    public static boolean isBeta() {
        return "beta".equals(AppBuildConfig.BUILD_TYPE);
    }

    public static boolean isRelease() {
        return "release".equals(AppBuildConfig.BUILD_TYPE);
    }

    /**
     * The version as the about page shows it: the version name, then the build number.
     */
    public static String getMajorVersion() {
        return AppBuildConfig.VERSION_NAME;
    }

    public static int getMinorVersion() {
        return AppBuildConfig.VERSION_CODE;
    }

    public static String getFileCacheDir() {
        // The leading dot keeps the folder hidden in file listings.
        return getAppDataRoot() + File.separator + "cache" + File.separator + ".files";
    }


    /**
     * Hands the video player a callback object that reads live app state on each call. Device and
     * user queries return null when there is no current device or user. getDeviceInfo and
     * getUserInfo serialise the whole object with Gson. The switch for Lebo is fixed off.
     */
    private void initVodPlayer() {
        VodManager.getInstance().init(new VodManager.AppDataListener() {
            @Override
            public boolean shouldLanProtocolSecret() {
                return DevProtocolEncryptHelper.isEncryptionAvailable();
            }

            @Override
            public String getSignParams(String hostString, int op) {
                return DevProtocolEncryptHelper.buildSignParam(hostString, op);
            }

            @Override
            public boolean isLeboSwitchOn() {
                return false;
            }

            @Override
            public boolean isChineseVersion() {
                return AppApplication.isChineseVersion();
            }

            @Override
            public boolean isSignError(Response errCode) {
                return DevProtocolEncryptHelper.isSignError(errCode);
            }

            @Override
            public boolean isLan() {
                return UrlConstantsDevice.hasDeviceIp();
            }

            @Override
            public boolean isCoturn() {
                return UrlConstantsDevice.isLocalCoturnRunning();
            }

            @Override
            public boolean isDeviceOnline() {
                ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
                return dev != null && dev.isOnline();
            }

            @Override
            public String getDeviceInfo() {
                ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
                if (dev == null) {
                    return null;
                }
                return new Gson().toJson(dev);
            }

            @Override
            public String getAppVersion() {
                return AppApplication.getVersionName();
            }

            @Override
            public String getDeviceVersion() {
                ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
                if (dev == null) {
                    return null;
                }
                return dev.getVersion();
            }

            @Override
            public String getAppPath() {
                return AppApplication.getAppDataRoot();
            }

            @Override
            public Application getApplication() {
                return AppApplication.instance;
            }

            @Override
            public String getHost() {
                return UrlConstantsDevice.buildDefaultUrl();
            }

            @Override
            public String getDeviceSNCode() {
                return DeviceManager.getInstance().getDeviceSn();
            }

            @Override
            public String getUserId() {
                UserInfo userInfo = UserCenter.getInstance().getUserInfo();
                if (userInfo == null) return null;
                return userInfo.userId;
            }

            @Override
            public String getUserInfo() {
                UserInfo userInfo = UserCenter.getInstance().getUserInfo();
                if (userInfo == null) return null;
                return new Gson().toJson(userInfo);
            }

            @Override
            public boolean isDeveloperVersion() {
                return AppBuildConfig.FLAG_COMBINED;
            }

            @Override
            public boolean getVideoMobileNetworkPlay() {
                return AppConfig.getInstance().isVideoMobileNetwork();
            }

            @Override
            public void setVideoMobileNetworkPlay(boolean b) {
                AppConfig.getInstance().setVideoMobileNetwork(b);
            }

            @Override
            public void xlLog(String type, String TAG, String content) {
                logByLevel(type, "vod__" + TAG, content);
            }

            @Override
            public void saveDlnaOrHdmiState(boolean hasLongSilenceTask, String deviceName, String programName, int pageId) {
                // The casting state is flattened to a map by VodUtil and stored in AppConfig.
                Map<String, String> map = VodUtil.formatHDMIState(hasLongSilenceTask, deviceName, programName, pageId);
                AppConfig.getInstance().setVideoPlayerCasingState(map);
            }

            @Override
            public void jumpToWebPage(Context context, String url, String title) {
                WebViewActivity.start(context, url, title);
            }

            @Override
            public void clearDownloadLibCache() {
                // Deletes only when the folder exists. The recursive delete runs on the thread
                // pool, so the call returns before the files are gone.
                final File file = new File(AppApplication.getAppDataRoot(), "cache/DownloadPlay");
                if (file.exists()) {
                    ThreadPoolManager.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.deleteRecursively(file);
                        }
                    });
                }
            }
        });

    }

    /**
     * A failed relay check shows a toast and shuts the app down through closeApp. Relay logs go
     * through logByLevel with the "coturn__" prefix.
     */
    private void initCoturn() {
        Coturn.init(this, new Coturn.OnCheckErrorListener() {
            @Override
            public void onCheckError() {
                ToastUtil2.show(R.string.package_is_fail);
                closeApp();
            }
        }, new Coturn.LogPrinter() {
            @Override
            public void xlLog(String type, String TAG, String content) {
                logByLevel(type, "coturn__" + TAG, content);
            }
        });

    }

}
