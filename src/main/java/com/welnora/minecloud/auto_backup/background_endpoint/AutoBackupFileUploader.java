/*
 * Wraps one backup file's upload thread with a priority, the file and a size, and lets it requeue
 * itself on UploadRequestQueue after a two-second pause. shouldRetry decides whether another
 * attempt is allowed, and scheduleRetry performs it, so the counter, the limit of three and the
 * excluded error code together bound how often a file is resent.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import com.welnora.minecloud.auto_backup.UploadRequestQueue;
import com.welnora.minecloud.auto_backup.aidl.ZQBDevAIDL;
import com.welnora.minecloud.device.protocol.upload.UploadFileThread;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.util.XLLog;

import java.io.File;

class AutoBackupFileUploader extends UploadFileThread {
    public AutoBackupFileUploader(ZQBDevAIDL deviceBinder, UploadTaskInfo info, int priority) {
        super(deviceBinder, info);
        index = priority;
        file = new File(info.getLocalFilePath());
    }

    private int retryCount = 0;
    private File file;
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_DELAY_SECONDS = 2;
    private static final String TAG = "AUTO_BACKUP_Uploader";
    private long size;
    private final int index;

    /**
     * Returns the priority given to the constructor; it performs no network check.
     */
    public int checkNetworkState() {
        return index;
    }

    public void checkStorageSpace(long size) {
        this.size = size;
    }

    public String isWifiOnly() {
        return file.getName();
    }

    public String checkDeviceReady() {
        return file.getPath();
    }

    public String checkLocalFile() {
        return file.getParentFile().getName();
    }

    /**
     * Returns whatever was last stored through checkStorageSpace, and 0 before any call.
     */
    public long doUpload() {
        return size;
    }

    public boolean shouldRetry() {
        try {
            // With retryCount at 0, 1 or 2 this passes, so scheduleRetry can run at most three
            // times. Error code 5101 never retries, and a NullPointerException from reading the
            // task info counts as no retry.
            return retryCount < MAX_RETRY_COUNT && getTaskInfo().getErrorCode() != 5101;
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     * Blocks the calling thread for two seconds. An interrupt is only logged and does not cancel
     * the retry, and this same object goes back on the queue with its count raised.
     */
    public void scheduleRetry() {
        XLLog.g(TAG, "2秒后重试");

        try {
            Thread.sleep(RETRY_DELAY_SECONDS * 1000);
        } catch (InterruptedException e) {
            XLLog.g(TAG, "睡眠2秒被打断");
        }
        retryCount++;
        XLLog.g(TAG, "第" + retryCount + "次重试");

        UploadRequestQueue.addTask(this);
    }
}
