/*
 * Runs a periodic background upload of locally stored statistics. start keeps the context, creates
 * a Handler and schedules a Timer task. After a 10-second delay and then every interval, that task
 * drains the "STAT" table and the "TABLE_REQUEST_MONITOR" table, turns each stored JSON row into
 * model objects and hands them to StatUploader. Both drain steps lock the single instance and
 * check the network and wifi policy from StatConfig before reading and again before sending. When
 * a table yields nothing, the registered callback is told through the Handler that the upload
 * finished.
 */
package com.welnora.stat.util;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.welnora.stat.db.StatDBManager;
import com.welnora.stat.model.StatRecord;
import com.welnora.stat.model.StatRequestMonitorModel;
import com.welnora.stat.model.StatTsModel;
import com.welnora.stat.model.StatUpModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatUploadScheduler {

    /* 首次上传延迟 */
    private static final long INITIAL_DELAY_MS = 10 * 1000;

    /**
     * Created lazily by getInstance; the timer task and uploadNow both work on this one object.
     */
    private static StatUploadScheduler instance;

    private Timer timer;
    private TimerTask timerTask;
    private Context context;

    private SchedulerCallback callback;
    /**
     * Created in start on the calling thread; runOnMain posts callback work through it.
     */
    private Handler handler;

    public static StatUploadScheduler getInstance() {
        if (instance == null) {
            instance = new StatUploadScheduler();
        }
        return instance;
    }

    private StatUploadScheduler() {
    }

    /**
     * Skips posting when no callback is registered, since each posted Runnable calls callback.
     */
    private void runOnMain(Runnable runnable) {
        if (this.callback != null) {
            this.handler.post(runnable);
        }
    }


    private void uploadStatData() {
        // The instance lock keeps the timer thread and uploadNow from reading and clearing the
        // same rows at the same time.
        synchronized (this) {
            if (isUploadAllowed()) {
                List<StatRecord> statRecordList = null;
                statRecordList = StatDBManager.getInstance().getRecords("STAT");
                List<StatUpModel> statsList = new ArrayList<>();
                if (statRecordList != null && statRecordList.size() > 0) {
                    for (StatRecord statRecord : statRecordList) {
                        // Each row's data holds the JSON of one StatUpModel.
                        statsList.add(new Gson().fromJson(statRecord.getData(), StatUpModel.class));
                    }
                    // The table is cleared right after reading and before the upload, so the next
                    // pass does not read these rows again.
                    StatDBManager.getInstance().clearTable("STAT");
                }

                if (statsList.size() > 0) {
                    // Checked again after the database work, so a connection lost in the meantime
                    // stops the send.
                    if (isUploadAllowed()) {
                        // false marks this as a timed batch, which selects the batch wording in
                        // UploadCallback's logs.
                        StatUploader.uploadBatch(statsList, false);
                    }
                } else {
                    // With nothing to send, success is reported at once, with a used time of 0 and
                    // the current time as finish time.
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // 回调给上层调度接口已经上报完成
                            callback.onUploadFinished(context, true, 0, System.currentTimeMillis());
                        }
                    });
                }
            }
        }
    }

    private void uploadMonitorData() {
        synchronized (this) {
            if (isUploadAllowed()) {
                List<StatRecord> statRecordList = null;
                statRecordList = StatDBManager.getInstance().getRecords("TABLE_REQUEST_MONITOR");
                List<StatRequestMonitorModel> requestMonitorList = new ArrayList<>();
                List<StatTsModel> tsList = new ArrayList<>();
                if (statRecordList != null && statRecordList.size() > 0) {
                    for (StatRecord statRecord : statRecordList) {
                        // COMMON rows become request-monitor models and TS rows become
                        // StatTsModel; rows of any other type are skipped but are still removed by
                        // clearTable.
                        if ("COMMON".equals(statRecord.getType())) {
                            requestMonitorList.add(new Gson().fromJson(statRecord.getData(), StatRequestMonitorModel.class));
                        } else if ("TS".equals(statRecord.getType())) {
                            tsList.add(new Gson().fromJson(statRecord.getData(), StatTsModel.class));
                        }
                    }
                    StatDBManager.getInstance().clearTable("TABLE_REQUEST_MONITOR");
                }

                // Sent when either list has entries; uploadTs and postList return early on an
                // empty list, so one empty list causes no request.
                if (requestMonitorList.size() > 0 || tsList.size() > 0) {
                    if (isUploadAllowed()) {
                        StatUploader.uploadRequestMonitor(requestMonitorList);
                        StatUploader.uploadTs(tsList);
                    }
                } else {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // 回调给上层调度接口已经上报完成
                            callback.onUploadFinished(context, true, 0, System.currentTimeMillis());
                        }
                    });
                }
            }
        }
    }

    /**
     * True only with a context set, an available network, and either wifi or wifiOnlyUpload off;
     * for example, on mobile data with wifiOnlyUpload true it logs and returns false.
     */
    private boolean isUploadAllowed() {
        if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            if (StatConfig.logEnabled) {
                XLLogStat.debug("StatManager", "无网络连接，取消上传数据");
            }
        } else if (NetworkUtils.isWifi(context) || !StatConfig.wifiOnlyUpload) {
            return true;
        } else {
            if (StatConfig.logEnabled) {
                XLLogStat.debug("StatManager", "非wifi或者不允许使用流量上传，取消上传数据");
            }
        }
        return false;
    }

    public void start(Context context, long interval) {
        this.context = context;
        // A new Handler on each call, bound to the Looper of the thread calling start.
        handler = new Handler();
        // Only the first start, or the first after stop, schedules a task; a later start keeps the
        // old interval but still replaces context and handler.
        if (timer == null && timerTask == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    uploadStatData();
                    uploadMonitorData();
                }
            };
            // Fixed-delay scheduling: for example, an interval of 60000 gives runs near 10 s and
            // 70 s, each spaced from the actual start of the previous run.
            timer.schedule(timerTask, INITIAL_DELAY_MS, interval);
        }
    }

    public void setCallback(SchedulerCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends only the STAT table, outside the timer; monitor rows wait for the next timed run.
     */
    public void uploadNow() {
        uploadStatData();
    }

    /**
     * Both fields are cancelled and nulled so that a later start passes its null check and
     * schedules again.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * In this class only onUploadFinished is invoked, and only on the empty-table path.
     */
    public interface SchedulerCallback {
        void onUploadFinished(Context ctx, boolean result, int usedTime, long finishTime);

        void onUploadFinishedWithTag(Context ctx, boolean result, String tag, long startTime, long endTime);
    }
}
