/*
 * Keeps a queue of media files awaiting automatic backup in a greenDAO table, scoped to one
 * device, user and disk. startBackup deletes the scope's unfinished rows, then on an IO thread
 * scans MediaStore image and video buckets into the table as waiting rows and records how many are
 * pending. Upload code then calls acquireNextFile to claim the next waiting row, which marks it
 * running, and reports back through setComplete or setError. Every query is narrowed by
 * baseCondition, which updateConfig rebuilds when the disk or media choices change.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import com.welnora.minecloud.auto_backup.MediaFolder;
import com.welnora.minecloud.auto_backup.MediaFolderLoader;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.AutoBackupFile;
import com.welnora.minecloud.db.entity.AutoBackupFileDao;
import com.welnora.minecloud.db.entity.AutoBackupFileDao.Properties;
import com.welnora.minecloud.db.entity.DaoSession;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

class BackupTaskPool {
    private static final String TAG = "AUTO_BACKUP_TaskPool";
    private Context context;
    private String userId;
    private String devSn;
    private String diskSn;
    private boolean backupPhotos;
    private boolean backupVideos;
    private List<String> bucketIds;
    /**
     * Incremented only by setComplete and never decremented; set back to zero whenever a scan
     * ends, whether it succeeds or fails.
     */
    private AtomicInteger completeCount = new AtomicInteger(0);// 完成的任务数
    /**
     * Pending files found by the last scan, counting new rows plus existing unfinished rows; zero
     * after a failed scan.
     */
    private AtomicInteger totalCount = new AtomicInteger(0);
    private DaoSession daoSession;
    /**
     * Cached DevSn/UserId/DiskSn filter shared by every query, so one pool never touches another
     * scope's rows.
     */
    private WhereCondition baseCondition;

    public BackupTaskPool(Context context, String devSn, String userId, String diskSn, boolean backupPhotos, boolean backupVideos, List<String> bucketIds) {
        this.context = context;
        this.devSn = devSn;
        this.userId = userId;
        this.diskSn = diskSn;
        this.backupPhotos = backupPhotos;
        this.backupVideos = backupVideos;
        this.bucketIds = bucketIds;
        try {
            daoSession = DatabaseHelper.getInstance().getMainDaoSession();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Wrapped so that construction fails outright instead of leaving daoSession null for
            // later calls.
            throw new RuntimeException(e);
        }
        // Must run after daoSession is set, because buildBaseCondition builds its query from it.
        baseCondition = buildBaseCondition();
    }

    public int getTotalCount() {
        return totalCount.get();
    }

    public int getCompleteCount() {
        return completeCount.get();
    }

    /**
     * Looks up the scope's row for this file id. If no row is found, nothing is written and
     * completeCount stays unchanged. It is synchronized with acquireNextFile so status writes do
     * not interleave.
     */
    public synchronized void setComplete(long fileId) {
        AutoBackupFileDao dao = daoSession.getAutoBackupFileDao();
        QueryBuilder<AutoBackupFile> queryBuilder = dao.queryBuilder();
        AutoBackupFile file = queryBuilder.where(queryBuilder.and(baseCondition, Properties.FileId.eq(Long.valueOf(fileId)))).unique();
        if (null != file) {
            file.setStatus(TaskStatus.STATUS_COMPLETE);
            dao.insertOrReplace(file);
            XLLog.d(TAG, "setComplete -> mComplete.addAndGet(1);");
            completeCount.addAndGet(1);
        }
    }

    /**
     * An error row is no longer waiting, so acquireNextFile skips it. The next startBackup deletes
     * it with the other unfinished rows, and the rescan inserts it again as waiting.
     */
    public synchronized void setError(long fileId) {
        AutoBackupFileDao dao = daoSession.getAutoBackupFileDao();
        QueryBuilder<AutoBackupFile> queryBuilder = dao.queryBuilder();
        AutoBackupFile file = queryBuilder.where(queryBuilder.and(baseCondition, Properties.FileId.eq(Long.valueOf(fileId)))).unique();
        if (null != file) {
            file.setStatus(TaskStatus.STATUS_ERROR);
            dao.insertOrReplace(file);
            XLLog.d(TAG, "setError -> fileId = " + fileId);
        }
    }

    /**
     * The delete runs on the caller's thread before scanning starts, and it also removes running
     * and error rows. The method returns before the scan finishes; the callback reports the end.
     */
    public void startBackup(final CompleteCallback callback) {
        // 删除当前条件下所有未完成的记录，之后重新扫描
        AutoBackupFileDao dao = daoSession.getAutoBackupFileDao();
        QueryBuilder<AutoBackupFile> findTask = dao.queryBuilder();
        // Deletes in SQL; entities already loaded in the session are not detached.
        findTask.where(baseCondition, Properties.Status.notEq(Integer.valueOf(TaskStatus.STATUS_COMPLETE))).buildDelete().executeDeleteWithoutDetachingEntities();

        try {
            // subscribeOn moves both the folder load and the subscriber onto an IO thread, so
            // scanning and the callback run off the caller's thread.
            Observable.just(Boolean.valueOf(true)).subscribeOn(Schedulers.io()).map(new Func1<Boolean, List<MediaFolder>>() {
                @Override
                public List<MediaFolder> call(Boolean aBoolean) {
                    return MediaFolderLoader.loadAllMedia(backupPhotos, backupVideos, bucketIds);
                }
            }).subscribe(new Action1<List<MediaFolder>>() {
                @Override
                public void call(List<MediaFolder> mediaFolders) {
                    int totalFileCount = 0;
                    if (null != mediaFolders) {
                        for (MediaFolder folder : mediaFolders) {
                            // 图片
                            if (backupPhotos && (bucketIds == null || bucketIds.contains(String.valueOf(folder.getFolderId())))) {
                                // 将数据扫描到数据库
                                totalFileCount += scanBucketFiles(Long.valueOf(folder.getFolderId()), true);
                            }

                            // 视频
                            if (backupVideos) {
                                // Example: a folder with 3 new photos and 2 unfinished videos
                                // already in the table adds 3 + 2 = 5.
                                totalFileCount += scanBucketFiles(Long.valueOf(folder.getFolderId()), false);
                            }
                        }
                    }
                    XLLog.e(TAG, "一共找到媒体文件数：" + totalFileCount);
                    totalCount.set(totalFileCount);
                    // Counters restart here, so progress is measured against this scan's total.
                    completeCount.set(0);
                    if (null != callback) callback.onComplete();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    XLLog.g(TAG, throwable.getMessage());
                    // On failure both counts are zeroed, and the callback still runs so the caller
                    // is not left waiting.
                    totalCount.set(0);
                    completeCount.set(0);
                    if (null != callback) callback.onComplete();
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            XLLog.g(TAG, e.getMessage());
            totalCount.set(0);
            completeCount.set(0);
            if (null != callback) callback.onComplete();
        }
    }

    /**
     * 取出下一个等待上传的文件，并将其标记为进行中
     *
     * @return 下一个文件，没有或出错时为null
     */
    public synchronized AutoBackupFile acquireNextFile() {
        AutoBackupFile task = null;
        try {
            AutoBackupFileDao dao = daoSession.getAutoBackupFileDao();
            QueryBuilder<AutoBackupFile> queryBuilder = dao.queryBuilder();
            task = queryBuilder.where(
                    queryBuilder.and(baseCondition, Properties.Status.eq(Integer.valueOf(TaskStatus.STATUS_WAITING))))
                    .orderAsc(new Property[]{Properties.FileId})
                    .limit(1).unique();
            if (null != task) {
                task.setStatus(TaskStatus.STATUS_RUNNING);
                dao.insertOrReplace(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
            task = null;
        }
        return task;
    }

    /**
     * Only the filter is rebuilt: devSn and userId stay fixed, counts are not reset, and no rescan
     * runs until startBackup is called.
     */
    public void updateConfig(String diskSn, boolean backupPhotos, boolean backupVideos, List<String> bucketIds) {
        this.diskSn = diskSn;
        this.backupPhotos = backupPhotos;
        this.backupVideos = backupVideos;
        this.bucketIds = bucketIds;
        baseCondition = buildBaseCondition();
    }

    /**
     * Example: diskSn null or "" matches rows whose DiskSn IS NULL; "A1" matches rows whose DiskSn
     * equals "A1".
     */
    private WhereCondition buildBaseCondition() {
        // diskSn为空时匹配DiskSn为null的记录
        return TextUtils.isEmpty(diskSn) ?
                daoSession.getAutoBackupFileDao().queryBuilder().and(Properties.DevSn.eq((Object) devSn), Properties.UserId.eq((Object) userId), Properties.DiskSn.isNull()) :
                daoSession.getAutoBackupFileDao().queryBuilder().and(Properties.DevSn.eq((Object) devSn), Properties.UserId.eq((Object) userId), Properties.DiskSn.eq((Object) diskSn));
    }

    /**
     * Invoked when a scan ends, after the counters are set; on the success and error paths it runs
     * on the IO thread.
     */
    public interface CompleteCallback {
        void onComplete();
    }

    /**
     * 将单个文件夹内的新文件插入数据库
     *
     * @param id      文件夹的bucket id
     * @param isPhoto true为图片，false为视频
     * @return 待上传的文件数
     */
    private int scanBucketFiles(Long id, boolean isPhoto) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection;
        String selection;
        Uri contentUri;

        // 图片
        if (isPhoto) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = MediaTypes.MediaQuery.MEDIA_PROJECTION;
            // Example: id 42 gives " bucket_id=42 AND _id>0".
            selection = String.format(" %s=%s AND %s>%s", MediaStore.Images.Media.BUCKET_ID
                    , String.valueOf(id), MediaStore.Images.Media._ID, 0l);
        }
        // 视频
        else {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = MediaTypes.MediaQuery.MEDIA_PROJECTION_ALT;
            selection = String.format(" %s=%s AND %s>%s", MediaStore.Video.Media.BUCKET_ID
                    , String.valueOf(id), MediaStore.Video.Media._ID, 0l);
        }

        ArrayList<AutoBackupFile> toUploadListNotInDb = new ArrayList<>();
        ArrayList<AutoBackupFile> toUploadListInDb = new ArrayList<>();

        Cursor cursor = null;
        try {
            // A failed query is only logged; the cursor stays null and the bucket contributes 0.
            cursor = contentResolver.query(contentUri, projection, selection, null, BaseColumns._ID + " ASC ");
        } catch (Exception e) {
            XLLog.g(TAG, e.getMessage());
        }

        AutoBackupFileDao dao = daoSession.getAutoBackupFileDao();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                // The Images column names are also used for videos; DATA, _ID and SIZE are shared
                // MediaStore column names.
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                long fileId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));

                long testFileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                // Zero-size entries are neither stored nor counted.
                if (testFileSize == 0) {
                    XLLog.g(TAG, "testFileSize == 0：" + path);
                    continue;
                }

                QueryBuilder<AutoBackupFile> queryBuilder = dao.queryBuilder();
                // Existing rows are not modified; complete ones drop out of the count, and other
                // ones are counted as pending.
                AutoBackupFile file = queryBuilder.where(queryBuilder.and(baseCondition, Properties.FileId.eq(Long.valueOf(fileId)))).unique();
                if (null == file) {
                    XLLog.e(TAG, "不在表中，插入");
                    AutoBackupFile task = new AutoBackupFile();
                    task.setDevSn(devSn);
                    task.setUserId(userId);
                    task.setDiskSn(diskSn);
                    task.setPath(path);
                    task.setFileId(fileId);
                    task.setStatus(TaskStatus.STATUS_WAITING);
                    task.setContentProviderFileSize(testFileSize);
                    toUploadListNotInDb.add(task);

                } else {
                    XLLog.e(TAG, "已在表中");
                    if (file.getStatus() != TaskStatus.STATUS_COMPLETE) {
                        toUploadListInDb.add(file);
                    }
                }
            }
            cursor.close();
        }

        if (0 != toUploadListNotInDb.size()) {
            // New rows are collected first and written in one transaction, not one insert per
            // cursor row.
            dao.insertInTx(toUploadListNotInDb);
        }
        XLLog.g(TAG, String.format(Locale.getDefault(), "toUploadListNotInDb.size = %d, toUploadListInDb.size = %d", toUploadListNotInDb.size(), toUploadListInDb.size()));

        // Example: 4 inserted plus 1 existing waiting row returns 5.
        return toUploadListNotInDb.size() + toUploadListInDb.size();
    }

    /**
     * Values stored in the Status column; changing them would misread rows already saved.
     */
    private interface TaskStatus {
        int STATUS_WAITING = 0;
        int STATUS_RUNNING = 1;
        int STATUS_COMPLETE = 2;
        int STATUS_ERROR = 3;
    }

    /**
     * Returns every row in scope, whatever its status, ordered by FileId; unlike the status
     * updates, it does not take the instance lock.
     */
    public List<AutoBackupFile> peekFiles() {
        AutoBackupFileDao dao = daoSession.getAutoBackupFileDao();
        List<AutoBackupFile> list = dao.queryBuilder().where(baseCondition).orderAsc(new Property[]{Properties.FileId}).list();
        XLLog.d("AUTO_BACKUP_TaskPool", "testPeekDb , list.size :" + list.size());
        return list;
    }
}
