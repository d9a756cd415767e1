/*
 * Opens the app's greenDAO database once, in the background, and hands out DAOs for work done off
 * the main thread. init builds the helper on an IO thread and marks an init as pending, and
 * getInstance blocks until the helper is stored. The async methods chain getInstance, a DAO lookup
 * for the entity class, the caller's Worker on an IO thread and the Callback on the main thread.
 * An activity or fragment lifecycle can cut that chain short. LOCK guards the shared static state
 * and wakes waiting threads.
 */
package com.welnora.minecloud.db;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import com.github.yuweiguocn.library.greendao.MigrationHelper;
import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.db.entity.AutoBackupFileDao;
import com.welnora.minecloud.db.entity.DaoMaster;
import com.welnora.minecloud.db.entity.DaoSession;
import com.welnora.minecloud.db.entity.DeviceEntityDao;
import com.welnora.minecloud.db.entity.GeoInfoDao;
import com.welnora.minecloud.db.entity.TaskInfoDao;
import com.welnora.minecloud.db.entity.UploadHistoryDao;
import com.welnora.minecloud.db.entity.UploadTagTaskDao;
import com.welnora.minecloud.db.entity.VideoHistoryDao;
import com.welnora.minecloud.util.XLLog;
import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.io.File;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public final class DatabaseHelper {
    /**
     * Monitor for sDBHelper and sInitPending; getInstance waits on it, and init's success and
     * error paths notify it.
     */
    private static final String LOCK = "LOCK";
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_FOLDER_NAME = "databases";
    private static final String DATABASE_NAME_DEFAULT = "database.db";
    /**
     * Read later by the constructor on the IO thread, so it must be set before init starts; null
     * or empty means database.db.
     */
    private static String sDbName;
    private static DatabaseHelper sDBHelper;
    /**
     * Set when init starts and cleared when init fails, so getInstance can tell waiting from
     * giving up.
     */
    private static boolean sInitPending;
    private final DaoMaster mDaoMaster;
    private final DaoSession mDaoSession;

    static {
        // 数据库调试日志开关
        MigrationHelper.DEBUG = AppBuildConfig.FLAG_COMBINED;
        // Query SQL and value logging follow the same build flag as migration logging.
        QueryBuilder.LOG_SQL = AppBuildConfig.FLAG_COMBINED;
        QueryBuilder.LOG_VALUES = AppBuildConfig.FLAG_COMBINED;
    }

    /**
     * Opening the file blocks, so the constructor refuses the main thread; init runs it on
     * Schedulers.io().
     */
    private DatabaseHelper(Application app) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Can't perform file I/O operation on main thread.");
        }
        File dbDir = new File(app.getFilesDir().getParentFile(), DATABASE_FOLDER_NAME);
        if (!dbDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dbDir.mkdirs();
        }
        // Example: with no name set, the path ends in databases/database.db; init(app, "x.db")
        // gives databases/x.db.
        String dbPath = dbDir.getPath() + File.separator + (TextUtils.isEmpty(sDbName) ? DATABASE_NAME_DEFAULT : sDbName);
        DaoMaster.OpenHelper dbHelper = new DatabaseHelper.ProductOpenHelper(app, dbPath, null);
        // getWritableDb opens or creates the file and runs the open helper's create or upgrade
        // step, so any schema migration happens inside this constructor.
        mDaoMaster = new DaoMaster(dbHelper.getWritableDb());
        mDaoSession = mDaoMaster.newSession();
    }

    public static <D extends AbstractDao<M, ?>, M, R> void async(RxAppCompatActivity lifeCycle, Class<M> clazz, Worker<D, R> worker,
                                                                              final Callback<R> callback) {
        asyncInternal(lifeCycle, clazz, worker, callback);
    }

    /**
     * Results are dropped once the fragment's view is destroyed; a fragment without an activity
     * runs nothing and never gets a callback.
     */
    public static <D extends AbstractDao<M, ?>, M, R> void async(RxFragment lifeCycle, Class<M> clazz, Worker<D, R> worker,
                                                                              final Callback<R> callback) {
        asyncInternal(lifeCycle, clazz, worker, callback);
    }

    public static <D extends AbstractDao<M, ?>, M, R> void async(Class<M> clazz, Worker<D, R> worker,
                                                                              final Callback<R> callback) {
        asyncInternal(null, clazz, worker, callback);
    }

    /**
     * Any failure in the chain, including getInstance throwing or being interrupted and the Worker
     * throwing, reaches the callback as null, just as a Worker that returns null does.
     */
    private static <D extends AbstractDao<M, ?>, M, R> void asyncInternal(Object lifecycle, final Class<M> clazz,
                                                                                      Worker<D, R> worker, final Callback<R> callback) {
        LifecycleTransformer lifecycleTransformer = null;
        if (lifecycle instanceof RxAppCompatActivity) {
            lifecycleTransformer = ((RxAppCompatActivity) lifecycle).bindUntilEvent(ActivityEvent.DESTROY);
        } else if (lifecycle instanceof RxFragment) {
            if (((RxFragment) lifecycle).getActivity() == null) {
                return;
            }
            lifecycleTransformer = ((RxFragment) lifecycle).bindUntilEvent(FragmentEvent.DESTROY_VIEW);
        }
        Observable<R> observable = Observable
                .create(new Observable.OnSubscribe<DatabaseHelper>() { // 1.1 先拿到DatabaseHelper, 等待其init完毕
                    @Override
                    public void call(Subscriber<? super DatabaseHelper> subscriber) { // Throws InterruptedException
                        subscriber.onStart();
                        try {
                            // Blocks this IO thread, not the caller's, until init has stored the
                            // helper.
                            subscriber.onNext(getInstance()); // sDBHelper可能还未初始化完成
                            subscriber.onCompleted();
                        } catch (InterruptedException e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io()) // 1.3 上级线程为UI, 改为IO线程
                .observeOn(Schedulers.computation()) // 2.1 初始化线程
                .map(new Func1<DatabaseHelper, D>() { // 2.2 转成D返回
                    @Override
                    public D call(DatabaseHelper dbHelper) {
                        // The cast is unchecked, so callers must pass the entity class whose DAO
                        // really is of type D.
                        return (D) dbHelper.getDao(clazz);
                    }
                })
                .observeOn(Schedulers.io()) // 2.3 下级线程改变为IO线程
                .map(worker); // 2.4 接受D作为T, R返回
        if (lifecycleTransformer != null) {
            // Placed after the Worker, so a lifecycle event ends the stream before the result is
            // delivered; the callback then gets no call at all.
            observable = observable.compose(lifecycleTransformer); // 绑定生命周期, 销毁后不再回调
        }
        observable.observeOn(Schedulers.computation()) // 2.3 下级线程上开始初始化
                .onErrorReturn(new Func1<Throwable, R>() { // 保持流, 防止在UI线程抛出异常
                    @Override
                    public R call(Throwable throwable) {
                        throwable.printStackTrace();
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()) // 2.5 下级线程改变为UI线程
                .subscribe(callback); // 2.6 下级线程的UI线程上回调
    }

    private <M> AbstractDao<?, ?> getDao(Class<M> type) {
        return mDaoSession.getDao(type);
    }

    private DaoMaster getDaoMaster() {
        return mDaoMaster;
    }

    /**
     * Blocks the calling thread, so never call it on the main thread. The wait happens only once
     * and has no timeout, and only while an init is under way: after a failed init, or with none
     * called, it throws the RuntimeException at once. Waking without a helper throws it too.
     */
    public static DatabaseHelper getInstance() throws InterruptedException {
        synchronized (LOCK) {
            if (sDBHelper == null) {
                if (!sInitPending) {
                    throw new RuntimeException("Database init failed or was not called.");
                }
                LOCK.wait();
                if (sDBHelper == null) {
                    throw new RuntimeException("Did not call init before use.");
                }
            }
        }
        return sDBHelper;
    }

    /**
     * Does nothing once a helper is stored. Otherwise it sets the pending flag under the lock, so
     * that getInstance callers wait rather than throw, and builds the helper on an IO thread.
     */
    public static void init(final Application app) {
        synchronized (LOCK) {
            if (sDBHelper == null) {
                sInitPending = true;
                Observable.create(new Observable.OnSubscribe<DatabaseHelper>() {
                    @Override
                    public void call(Subscriber<? super DatabaseHelper> subscriber) {
                        subscriber.onStart();
                        subscriber.onNext(new DatabaseHelper(app));
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(new Action1<DatabaseHelper>() {
                    @Override
                    public void call(DatabaseHelper dbHelper) {
                        synchronized (LOCK) {
                            // Stored and announced under the lock, so a waiter that wakes up after
                            // this finds the helper.
                            sDBHelper = dbHelper;
                            LOCK.notifyAll();
                        }
                    }
                }, new Callback<Throwable>() {
                    @Override
                    public void call(@Nullable Throwable throwable) {
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                        synchronized (LOCK) {
                            // Clearing the flag makes later getInstance calls throw at once;
                            // release then wakes the current waiters, who find no helper and
                            // throw.
                            sInitPending = false;
                        }
                        // 释放掉
                        release();
                    }
                });
            }
        }
    }

    /**
     * The name takes effect only if no helper exists yet, because init skips the work otherwise.
     */
    public static void init(final Application app, final String dbName) {
        sDbName = dbName;
        init(app);
    }

    /**
     * Wakes every thread waiting in getInstance; each one then throws unless the helper has been
     * stored.
     */
    public static void release() {
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    public DaoSession getDaoSession() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Can't perform SQLite database operation on main " + "thread.");
        }
        return mDaoSession;
    }

    /**
     * No thread check, so main-thread use is allowed here; synchronized locks this helper, not
     * LOCK.
     */
    public synchronized DaoSession getMainDaoSession() {
        return mDaoSession;
    }

    private static final class ProductOpenHelper extends DaoMaster.OpenHelper {
        public ProductOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            XLLog.d(TAG, "Upgrading schema from version " + oldVersion + " to " + newVersion);
            // Seven DAO tables are handed to MigrationHelper; an entity whose DAO is not in this
            // list is not migrated here.
            MigrationHelper.migrate( db, AutoBackupFileDao.class, // 更新表结构
                    DeviceEntityDao.class,
                    TaskInfoDao.class,
                    VideoHistoryDao.class,
                    UploadHistoryDao.class,
                    GeoInfoDao.class,
                    UploadTagTaskDao.class);

        }
    }
    
    /**
     * Runs on an IO thread with the DAO and returns the value passed to the callback.
     */
    public interface Worker<T, R> extends Func1<T, R> {
        @Override
        R call(T t);
    }

    /**
     * Called on the main thread; t is null when any step failed or when the Worker returned null.
     */
    public interface Callback<T> extends Action1<T> {
        @Override
        void call(@Nullable T t);
    }
}
