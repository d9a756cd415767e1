/*
 * Keeps a database-backed queue of tag jobs for uploads and, once an upload's remote path is
 * known, asks the device to attach the stored tags to that path. createTask saves a record that
 * has tags but no path or tag timestamp. tagUploadTask then fills in both through updateRealPath
 * and tries the job at once. A background HandlerThread retries records every 20 seconds. Each
 * device request is posted to the main thread, and its callback writes the outcome back to the
 * same table.
 */
package com.welnora.minecloud.device.protocol.upload;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.UploadTagTask;
import com.welnora.minecloud.db.entity.UploadTagTaskDao;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.fdrawer.DevSetPathTagRequest;
import com.welnora.minecloud.manager.event.EmptyDetail;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;

public class UploadTagManager {

    private static final String TAG = UploadTagManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, which also starts the 20-second retry loop in the
     * constructor.
     */
    private static UploadTagManager INSTANCE = new UploadTagManager();

    //处理中的最大重试次数
    private static final int MAX_RETRY_TIMES = 3;

    //处理中的过期时间
    private static final long TAG_EXPIRE_MS = 3 * 24 * 60 * 60 * 1000L;

    private UploadTagManager() {
        HandlerThread thread = new HandlerThread("UploadTagManager");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable reschedules itself before doing the work, so passes repeat every 20
                // seconds on the HandlerThread for as long as the process runs.
                handler.postDelayed(this, 20 * 1000);
                processPendingTasks();
            }
        }, 20 * 1000);

    }

    public static UploadTagManager getInstance() {
        return INSTANCE;
    }

    private void updateRealPath(String uploadTaskId, String uploadRealPath) {
        if (TextUtils.isEmpty(uploadTaskId) || TextUtils.isEmpty(uploadRealPath)) {
            return;
        }
        try {
            UploadTagTaskDao uploadTagTaskDao = DatabaseHelper.getInstance().getMainDaoSession().getUploadTagTaskDao();
            List<UploadTagTask> list = uploadTagTaskDao.queryBuilder().where(new WhereCondition.StringCondition("uploadTaskId=?", uploadTaskId)).list();
            if (list != null) {
                for (UploadTagTask uploadTagTask : list) {
                    // Only pending records are changed, so a record that already has a path and a
                    // timestamp keeps them, and a second call for the same id does not overwrite
                    // them.
                    if (isTagPending(uploadTagTask)) {
                        uploadTagTask.setUploadRealPath(uploadRealPath);
                        // Setting the timestamp both ends the pending state and starts the
                        // three-day expiry window that shouldDrop checks.
                        uploadTagTask.setTagTimestamp(System.currentTimeMillis());
                        uploadTagTaskDao.insertOrReplace(uploadTagTask);
                        dealTask(uploadTagTask);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 已加标签、重试次数超限或过期的任务
    private boolean shouldDrop(UploadTagTask uploadTagTask) {

        // TAG_EXPIRE_MS is 3 * 24 * 60 * 60 * 1000 = 259200000 ms. A record whose tag timestamp
        // was never set reads as 0, so its age exceeds that limit and it is dropped here as well.
        return hasAddedTag(uploadTagTask) ||
                getRetryTimes(uploadTagTask) >= MAX_RETRY_TIMES ||
                System.currentTimeMillis() - getTagTimestamp(uploadTagTask) > TAG_EXPIRE_MS;
    }

    private long getTagTimestamp(UploadTagTask uploadTagTask) {
        Long timestamp = uploadTagTask.getTagTimestamp();
        if (timestamp == null) {
            timestamp = 0L;
        }
        return timestamp;
    }

    private int getRetryTimes(UploadTagTask uploadTagTask) {
        Integer retryTimes = uploadTagTask.getRetryTimes();
        if (retryTimes == null) {
            retryTimes = 0;
        }
        return retryTimes;
    }

    private void processPendingTasks() {

        try {
            UploadTagTaskDao uploadTagTaskDao = DatabaseHelper.getInstance().getMainDaoSession().getUploadTagTaskDao();
            List<UploadTagTask> list = uploadTagTaskDao.queryBuilder().list();

            int count = 0;
            for (UploadTagTask uploadTagTask : list) {
                if (shouldDrop(uploadTagTask)) {
                    continue;
                }
                // Records that still lack a path or a timestamp are skipped here and left to
                // updateRealPath.
                if (isTagPending(uploadTagTask)) {
                    continue;
                }

                // At most five records are sent per pass. With eight eligible records, the first
                // five go out and the loop breaks on the sixth, leaving the rest for later passes.
                if (count < 5) {
                    dealTask(uploadTagTask);
                    count++;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Boolean hasAddedTag(UploadTagTask uploadTagTask) {
        Boolean hasAddTag = uploadTagTask.getHasAddTag();
        return hasAddTag == null
                ? false
                : hasAddTag;
    }

    /**
     * 是否暂停处理
     */
    private boolean isTagPending(UploadTagTask uploadTagTask) {
        // A record is pending, and so not ready to send, when its tag timestamp is null or zero or
        // it has no upload path yet.
        return getTagTimestamp(uploadTagTask) == 0 || TextUtils.isEmpty(uploadTagTask.getUploadRealPath());
    }

    private void dealTask(final UploadTagTask uploadTagTask) {
        if (uploadTagTask == null) {
            return;
        }

        XLLog.d(TAG, "dealTask : " + uploadTagTask);

        // The same checks repeat here because updateRealPath calls this method directly, without
        // going through processPendingTasks' filters.
        if (hasAddedTag(uploadTagTask)) {
            return;
        }

        if (shouldDrop(uploadTagTask)) {
            return;
        }
        if (isTagPending(uploadTagTask)) {
            return;
        }

        // The device request is issued from the main thread through
        // AppApplication.getMainHandler(), so this method returns before the tag is set.
        AppApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new Gson();
                    List<String> list = gson.fromJson(uploadTagTask.getTags(), new TypeToken<List<String>>() {
                    }.getType());

                    DevSetPathTagRequest.setPathTag(uploadTagTask.getUploadRealPath(), list,
                            new DevSetPathTagRequest.SetPathTagCallback() {
                                @Override
                                public void onResult(int errno, String msg, DevSetPathTagRequest.MyResponse myResponse) {
                                    XLLog.d(TAG, "onSetPathTag result : " + errno + "-" + msg);
                                    try {
                                        // Errno 0 marks the record as tagged and posts an
                                        // EmptyDetail event on the default EventBus.
                                        if (errno == 0) {
                                            uploadTagTask.setHasAddTag(true);
                                            EventBus.getDefault().post(new EmptyDetail());
                                        }
                                        // The attempt count rises after every reply, success or
                                        // not, so three replies of any kind end the retries for a
                                        // record.
                                        uploadTagTask.setRetryTimes(getRetryTimes(uploadTagTask) + 1);
                                        DatabaseHelper.getInstance().getMainDaoSession().getUploadTagTaskDao().insertOrReplace(uploadTagTask);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }

    public void tagUploadTask(UploadTaskInfo taskInfo) {
        if (taskInfo == null) {
            return;
        }
        String uploadTaskId = taskInfo.getTaskId();
        String uploadRealPath = taskInfo.getExtraField1();
        if (TextUtils.isEmpty(uploadRealPath)) {
            // Without a stored real path, the path is rebuilt from the remote directory and the
            // task name; for example, "/photos" and "a.jpg" give "/photos/a.jpg".
            uploadRealPath = taskInfo.getRemoteDir() + "/" + taskInfo.getTaskName();
        }
        updateRealPath(uploadTaskId, uploadRealPath);
    }

    public void createTask(String uploadTaskId, List<String> tags, long timestamp) {
        createTask(uploadTaskId, tags, null, timestamp);
    }

    public void createTask(String uploadTaskId, List<String> tags, List<String> tagIds, long timestamp) {
        // A null tag list stops creation, while an empty list is still saved, with an empty tags
        // string.
        if (TextUtils.isEmpty(uploadTaskId) || tags == null) {
            return;
        }

        String tagsJson = "";
        String tagIdsJson = "";

        if (tags.size() > 0) {
            Gson gson = new Gson();
            tagsJson = gson.toJson(tags);
        }
        // Tag ids are stored only when their list lines up one to one with the tags; otherwise the
        // empty string is kept.
        if (tagIds != null && tagIds.size() == tags.size()) {
            Gson gson = new Gson();
            tagIdsJson = gson.toJson(tagIds);
        }

        try {
            UploadTagTask uploadTagTask = new UploadTagTask();
            uploadTagTask.setUserId(UserCenter.getInstance().getUserId());
            uploadTagTask.setDeviceId(DeviceManager.getInstance().getDeviceId());
            uploadTagTask.setUploadTaskId(uploadTaskId);
            uploadTagTask.setTags(tagsJson);
            uploadTagTask.setTagIds(tagIdsJson);
            uploadTagTask.setCreateTimestamp(timestamp);

            // The new record has no tag timestamp or real path, so it stays pending until
            // tagUploadTask supplies them. Any failure while saving is only printed.
            DatabaseHelper.getInstance().getMainDaoSession().getUploadTagTaskDao().insert(uploadTagTask);

            XLLog.d(TAG, "createTask : " + uploadTagTask);
        }catch (Exception e){
            e.printStackTrace();
        }


    }


}
