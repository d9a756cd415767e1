/*
 * Runs automatic backup sessions, one per device serial number, stored in devTasks and driven by
 * device and user configuration calls and by system events. attachContext must run before the
 * other entry points: it stores the context and registers a broadcast receiver for connectivity,
 * battery and power changes, plus a debounced observer on image and video media. Each broadcast or
 * media change is applied to every session in the map, while the device and user calls add, rebind
 * or drop sessions. The last applied device, flags and paths are cached so a repeated identical
 * request returns early. Most changes to the map and cache happen while synchronized on the
 * instance, and release undoes the registrations and clears the state.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import com.welnora.minecloud.auto_backup.aidl.BackupStatusEvent;
import com.welnora.minecloud.auto_backup.aidl.ZQBDevAIDL;
import com.welnora.minecloud.auto_backup.aidl.ZQBUserAIDL;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Built only through createInstance; receiver callbacks and most entry points lock this instance's
 * monitor before touching devTasks or the cached configuration.
 */
class ZQBAutoBackupManager implements BackupEndpointService {

    private static final String TAG = "AUTO_BACKUP_Manager";
    /**
     * Cached values from the last applied request, compared by startDeviceBackup and
     * startPathBackup to skip repeats and reset to false or null when the device is removed.
     */
    private boolean wifiOnly;
    private boolean chargingOnly;
    private List<String> backupPaths;
    /**
     * Device from the most recent add or bind; battery handling checks only this device's serial
     * before acting on every session.
     */
    private ZQBDevAIDL devAidl;
    private ZQBUserAIDL userAidl;
    /**
     * Sessions keyed by getDeviceSn(); startDeviceBackupByType with type 1 adds to it only when
     * the serial is absent, so there is at most one session per serial.
     */
    private Map<String, BackupSessionEndpoint> devTasks = new HashMap<>();
    private Context appContext;
    public static final int LOW_BATTERY_THRESHOLD = 15;
    /**
     * Resuming needs a level strictly above 16, so 15 and 16 neither stop nor resume; a level of
     * 14 stops, and a level of 17 can resume.
     */
    private static final int RESUME_BATTERY_THRESHOLD = LOW_BATTERY_THRESHOLD + 1;
    /**
     * Non-null while the media pipeline is subscribed; registerMediaObserver uses it to avoid
     * subscribing twice.
     */
    private Subscription mediaSubscription;
    private BroadcastReceiver networkReceiver;
    /**
     * Starts false, so the first Wi-Fi connectivity broadcast counts as a change; only a change
     * from false to true restarts sessions.
     */
    private boolean wifiConnected;

    private ZQBAutoBackupManager() {

    }


    /**
     * 比较两个List<String>是否相同
     */
    private boolean listsEqual(List<String> backupPaths, List<String> otherPaths) {
        boolean isSame = false;
        // 先进行null判断，再进行大小的判断
        if ((null == backupPaths) && (null == otherPaths)) {
            return true;//都为null，认为相等
        }

        if ((null == backupPaths) && (null != otherPaths)) {
            return false;//有一个为null，认为不等
        }

        if ((null != backupPaths) && (null == otherPaths)) {
            return false;//有一个为null，认为不等
        }

        // After the null checks both lists are non-null; different sizes settle the answer without
        // copying.
        if (backupPaths.size() != otherPaths.size()) {
            return false;
        }

        // Copies are sorted so the caller's lists keep their order; the result ignores order but
        // counts duplicates, e.g. [a,a,b] and [a,b,b] have the same size but differ once sorted.
        // Elements must be non-null because natural-order sorting throws on null.
        ArrayList<String> listA = new ArrayList<String>();
        listA.addAll(backupPaths);

        ArrayList<String> listB = new ArrayList<String>();
        listB.addAll(otherPaths);

        Collections.sort(listA);
        Collections.sort(listB);
        isSame = listA.equals(listB);

        return isSame;
    }

    /**
     * The constructor is private, so this is the only way to build one; each call returns a new
     * instance with its own map and registrations.
     */
    public static ZQBAutoBackupManager createInstance() {
        return new ZQBAutoBackupManager();
    }


    /**
     * One receiver handles all four actions; ACTION_BATTERY_CHANGED is a sticky broadcast, so
     * registration delivers the latest battery state at once.
     */
    private void registerNetworkReceiver() {

        IntentFilter netFilter = new IntentFilter();
        netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        netFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        netFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              // Locks the outer instance so broadcast handling cannot interleave with the
              // synchronized configuration calls that change devTasks.
              synchronized (ZQBAutoBackupManager.this) {

                if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {

                    XLLog.d(TAG, "CONNECTIVITY_ACTION ,intent :" + intent.toString() + ":" + intent.getExtras());

                    if (NetworkUtils.isWifiConnected(appContext)) {

                        // Repeated connectivity broadcasts while Wi-Fi stays up change nothing;
                        // only the first one after losing Wi-Fi calls stopSession and then
                        // pauseSession on each session.
                        if (!wifiConnected) {
                            wifiConnected = true;
                            XLLog.d(TAG, "网络变换变化，并且当前是wifi环境，重启备份");

                            for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
                                next.getValue().stopSession();
                                next.getValue().pauseSession();
                            }
                        }

                    } else {

                        // Any connectivity broadcast without Wi-Fi clears the flag, stops every
                        // session and passes mode code 4902 to each.
                        wifiConnected = false;

                        XLLog.d(TAG, "变成非wifi环境，停止备份");

                        for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
                            next.getValue().stopSession();
                            next.getValue().setBackupMode(4902);
                        }
                    }


                } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_BATTERY_CHANGED)) {

                    // Standard battery extras; the percentage is level*100/scale, e.g. level 45 on
                    // scale 200 gives 22. Missing extras leave -1, and the whole battery branch is
                    // skipped.
                    int level = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    int ivLevel = -1;
                    if (level >= 0 && scale > 0) {
                        ivLevel = level * 100 / scale;
                    }
                    XLLog.d(TAG, "battery level=" + ivLevel);

                    if (ivLevel >= 0) {
                        if (ivLevel < LOW_BATTERY_THRESHOLD) {

                            // Acts only while the cached device's session is running, then stops
                            // every session with mode code 5303.
                            if (null != devAidl && isBackingUp(devAidl.getDeviceSn())) {

                                XLLog.d(TAG, "电量低于15%，停止备份");

                                for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
                                    next.getValue().stopSession();
                                    next.getValue().setBackupMode(5303);

                                }
                            }

                        } else {

                            // Resumes only when the cached device's session is not running and
                            // isDeviceBackingUp returns false for it, and only once the level
                            // passes RESUME_BATTERY_THRESHOLD.
                            if (null != devAidl && !isBackingUp(devAidl.getDeviceSn()) && !isDeviceBackingUp(devAidl.getDeviceSn())) {
                                boolean over = ivLevel > RESUME_BATTERY_THRESHOLD;
                                XLLog.d(TAG, "电量充回来了，重启流程？" + ivLevel + ">" + RESUME_BATTERY_THRESHOLD + "：" + over);
                                if (over) {
                                    for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
                                        next.getValue().stopSession();
                                        next.getValue().pauseSession();
                                    }
                                }
                            }
                        }
                    }

                } else if ((intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))) {
                    XLLog.d(TAG, "ACTION_POWER_CONNECTED");
                    for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
                        next.getValue().stopSession();
                        next.getValue().pauseSession();
                    }

                } else if ((intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))) {
                    XLLog.d(TAG, "ACTION_POWER_DISCONNECTED");
                    // Unlike the power-connected branch, this one only calls stopSession, with no
                    // pauseSession after it.
                    for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
                        next.getValue().stopSession();
                    }

                }
              }
            }
        };
        // A failed registration is logged and swallowed; networkReceiver stays assigned, so a
        // later unregister also fails and is logged.
        try {
            appContext.registerReceiver(networkReceiver, netFilter);
        } catch (Exception e) {
            XLLog.g(TAG, e.getMessage());
        }
    }

    /**
     * Exceptions, such as the one raised for a receiver that was never registered, are caught and
     * logged.
     */
    private void unregisterNetworkReceiver() {
        try {
            appContext.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            XLLog.g(TAG, e.getMessage());
        }
    }


    /**
     * 监听图片和视频变化
     */
    private void registerMediaObserver() {

        final ContentResolver resolver = appContext.getContentResolver();
        // A second call returns early while a subscription exists; unsubscribeMedia resets the
        // field so the pipeline can be rebuilt.
        if (mediaSubscription != null) {
            return;
        }

        if (resolver != null) {
            // debounce turns a burst of changes into one emission after five quiet seconds, e.g.
            // twenty photos saved within two seconds cause a single stopAll. observeOn moves
            // stopAll onto an io thread, and an upstream error is printed and replaced with an
            // empty stream, which ends the subscription.
            mediaSubscription = Observable.create(new MediaChangeSource(resolver))
                    .debounce(5L, TimeUnit.SECONDS)
                    .observeOn(Schedulers.io())
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            if (null != throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    })
                    .onErrorResumeNext(new Func1<Throwable, Observable<? extends Uri>>() {
                        @Override
                        public Observable<? extends Uri> call(Throwable throwable) {
                            if (null != throwable) {
                                throwable.printStackTrace();
                            }
                            return Observable.empty();
                        }
                    })
                    .subscribe(new Action1<Uri>() {
                        @Override
                        public void call(Uri uri) {
                            XLLog.d(TAG, "media change!! uri=" + uri + ", uri.getPath = " + uri.getPath());
                            // stopAll calls clearTasks on every session.
                            stopAll();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            if (null != throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
        }

    }

    /**
     * Unsubscribing runs the Subscription added in MediaChangeSource, which unregisters the
     * content observer.
     */
    private void unsubscribeMedia() {
        if (mediaSubscription != null) {
            mediaSubscription.unsubscribe();
            mediaSubscription = null;
        }
    }


    /**
     * Event sources are removed first, outside the lock, so no new broadcast or media change
     * arrives during teardown. Each session is then stopped, refreshed and dropped, and the cache
     * and bound user are cleared. appContext is kept.
     */
    @Override
    public void release() {

        XLLog.g(TAG, "ZQBAutoBackupManager is in destroy, 被销毁！");
        unregisterNetworkReceiver();
        unsubscribeMedia();
        synchronized (this) {
            for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
                next.getValue().stopSession();
                next.getValue().refreshSession();
            }
            devTasks.clear();
            wifiOnly = false;
            chargingOnly = false;
            backupPaths = null;
            userAidl = null;
            devAidl = null;
        }


    }

    /**
     * Type 1 adds a session for a valid device whose serial is not yet mapped, building it with
     * the current userAidl. Type 2 stops, refreshes and removes the session for dev's serial and
     * needs a non-null dev. Other type values do nothing.
     */
    @Override
    public void startDeviceBackupByType(int type, ZQBDevAIDL dev, boolean wifiOnly, boolean chargingOnly, List<String> backupPaths) {
        synchronized (this) {
            if (type == 1) {
                if (null == dev || !dev.isValid()) {
                    XLLog.g(TAG, "onDevListChanged，设备信息不全");
                } else {
                    BackupSessionEndpoint task = devTasks.get(dev.getDeviceSn());

                    if (null != task) {
                        XLLog.g(TAG, "onDevListChanged-》当前列表已经存在该设备");
                    } else {
                        XLLog.d(TAG, "onDevListChanged  ADD 新的设备  ZQBDevAIDL dev ->" + dev);

                        task = new ZQBAutoBackupPerDeviceImpl(appContext, userAidl, dev, wifiOnly, chargingOnly, backupPaths);
                        devTasks.put(dev.getDeviceSn(), task);
                        // pauseSession is called only after the put, so the new session is already
                        // in the map when it runs.
                        task.pauseSession();

                        // The cache changes only when a session is created; a request for an
                        // already-mapped serial leaves it untouched.
                        this.wifiOnly = wifiOnly;
                        this.chargingOnly = chargingOnly;
                        this.backupPaths = backupPaths;
                        this.devAidl = dev;
                    }


                }

            } else if (type == 2) {
                BackupSessionEndpoint task = devTasks.get(dev.getDeviceSn());
                if (null != task) {
                    XLLog.d(TAG, "onDevListChanged  DEL 设备  ZQBDevAIDL dev ->" + dev);
                    XLLog.d(TAG, "onDevListChanged  DEL 设备， 导致stop");
                    task.stopSession();
                    task.refreshSession();
                    devTasks.remove(dev.getDeviceSn());
                    this.wifiOnly = false;
                    this.chargingOnly = false;
                    this.backupPaths = null;
                    this.devAidl = null;
                }

            }
        }


    }


    /**
     * Stores the context used by the receiver, the media observer and new sessions, so it must run
     * before device calls.
     */
    @Override
    public void attachContext(Context appContext) {
        this.appContext = appContext;
        //注册网络监听
        registerNetworkReceiver();
        //注册媒体监听
        registerMediaObserver();
    }


    /**
     * An identical request returns before locking. A null dev clears every session and the cache,
     * an invalid dev is ignored, an unknown serial is added through the type 1 path, and a known
     * serial is rebound with bindDevice. In that last case the new flags and paths update only the
     * cache and are not passed to the session.
     */
    @Override
    public void startDeviceBackup(ZQBDevAIDL dev, boolean wifiOnly, boolean chargingOnly,
                                  List<String> backupPaths) {
        // isSameAs is called on the new device, so a null cached device is handled by that method.
        if (null != dev && dev.isSameAs(devAidl) && this.wifiOnly == wifiOnly && this.chargingOnly == chargingOnly && listsEqual(this.backupPaths, backupPaths)) {
            XLLog.g(TAG, "onDevChanged，设备没改变");
            return;
        }

        if (null == dev) {//如果dev=null，将配置清除
            synchronized (this) {
                for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
                    next.getValue().stopSession();
                    next.getValue().refreshSession();
                }
                devTasks.clear();

                this.wifiOnly = false;
                this.chargingOnly = false;
                this.backupPaths = null;
                this.devAidl = null;
            }

            return;
        }


        if (!dev.isValid()) {
            XLLog.g(TAG, "onDevChanged，设备信息不全");
            return;
        }

        BackupSessionEndpoint task = devTasks.get(dev.getDeviceSn());

        if (null == task) {
            XLLog.g(TAG, "onDevChanged-》设备列表中没找到该设备");

            startDeviceBackupByType(1, dev, wifiOnly, chargingOnly, backupPaths);

        } else {

            XLLog.d(TAG, "onDevChanged :" + dev);
            task.bindDevice(dev);
            this.wifiOnly = wifiOnly;
            this.chargingOnly = chargingOnly;
            this.backupPaths = backupPaths;
            this.devAidl = dev;
        }
    }


    /**
     * A null user drops all sessions and the user but keeps devAidl and the cached flags and
     * paths. A new valid user drops every session and devAidl because sessions were built with the
     * previous user; the same or an invalid user is ignored.
     */
    @Override
    public synchronized void bindUser(ZQBUserAIDL user) {

        XLLog.g(TAG, "onUserChanged, user:" + user);
        if (null == user) {//如果user=null，将配置清除
            for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
                next.getValue().stopSession();
                next.getValue().refreshSession();
            }
            devTasks.clear();

            userAidl = null;
            return;
        }

        if (user.isSameAs(userAidl)) {
            XLLog.g(TAG, "onUserChanged，用户没改变");
            return;
        }

        if (!user.isValid()) {
            XLLog.g(TAG, "onUserChanged，用户信息不全");
            return;
        }

        for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
            next.getValue().stopSession();
            next.getValue().refreshSession();
        }

        devTasks.clear();
        devAidl = null;
        userAidl = user;

    }

    /**
     * Compares against the cache like startDeviceBackup, then forwards flags and paths to the
     * existing session through startSessionBackup. devAidl is never changed here, and an unmapped
     * serial is only logged.
     */
    @Override
    public void startPathBackup(String devSn, boolean wifiOnly, boolean chargingOnly, List<String> backupPaths) {
        if (null != devAidl && TextUtils.equals(devAidl.getDeviceSn(), devSn) && this.wifiOnly == wifiOnly && this.chargingOnly == chargingOnly && listsEqual(this.backupPaths, backupPaths)) {
            XLLog.g(TAG, "configChanged，配置没改变");
            return;
        }

        BackupSessionEndpoint task = devTasks.get(devSn);
        if (null == task) {
            XLLog.g(TAG, "configChanged，这里dev竟然是null！ devSn：" + devSn + ", mMapDevs:" + devTasks);
        } else {
            task.startSessionBackup(wifiOnly, chargingOnly, backupPaths);
            this.wifiOnly = wifiOnly;
            this.chargingOnly = chargingOnly;
            this.backupPaths = backupPaths;
        }
    }

    /**
     * Returns false for an unmapped serial.
     */
    @Override
    public boolean isBackingUp(String sn) {
        BackupSessionEndpoint devBackup = devTasks.get(sn);
        return devBackup != null && devBackup.isSessionRunning();
    }

    @Override
    public synchronized void stopAll() {
        for (Map.Entry<String, BackupSessionEndpoint> next : devTasks.entrySet()) {
            next.getValue().clearTasks();
        }
    }

    /**
     * Returns the session's isWifiOnly result, or false when no session exists for the serial.
     */
    @Override
    public boolean isDeviceBackingUp(String devSn) {
        BackupSessionEndpoint task = devTasks.get(devSn);
        return task != null && task.isWifiOnly();
    }

    @Override
    public BackupStatusEvent getBackupStatus(String sn) {


        BackupSessionEndpoint task = devTasks.get(sn);
        // Returns null when no session exists for the serial.
        return task == null ? null : task.getSessionStatus();
    }

    @Override
    public void cancelBackup(String devSn) {
        BackupSessionEndpoint task = devTasks.get(devSn);
        if (null == task) {
            XLLog.g(TAG, "retryDev，dev==null");
            return;
        }

        // Calls pauseSession on the mapped session; an unknown serial only logs.
        task.pauseSession();

    }


    /**
     * Each subscription registers one ContentObserver for external images and videos, including
     * descendant URIs, and emits the changed Uri.
     */
    private static final class MediaChangeSource implements Observable.OnSubscribe<Uri> {

        final ContentResolver resolver;

        MediaChangeSource(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public void call(final Subscriber<? super Uri> subscriber) {

            // Built with no Handler, so onChange is not posted to a looper.
            final ContentObserver observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {

                    // Skips emission once the subscriber is unsubscribed; exceptions thrown by
                    // onNext are printed so they stay out of the observer callback.
                    if (!subscriber.isUnsubscribed()) {
                        try {
                            subscriber.onNext(uri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
            // Links the observer's lifetime to the subscriber: unsubscribing unregisters it. This
            // Subscription's own isUnsubscribed always returns false.
            subscriber.add(new Subscription() {
                @Override
                public boolean isUnsubscribed() {
                    return false;
                }

                @Override
                public void unsubscribe() {
                    resolver.unregisterContentObserver(observer);
                }
            });
        }
    }
}
