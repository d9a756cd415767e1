/*
 * Runs upload tasks on a fixed pool of three threads and refuses a task that is already pending or
 * running. runningTasks holds each task from addTask until its run ends or its submission fails,
 * and isTaskRunning reads that set. createPool must run before addTask. After shutdownPool,
 * addTask drops tasks until createPool is called again.
 */
package com.welnora.minecloud.auto_backup;

import com.welnora.minecloud.device.protocol.upload.UploadFileThread;
import com.welnora.minecloud.util.XLLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadRequestQueue {
    private static final String TAG = Constants.LogConstants.LOG_PREFIX + "_Queue";

    /**
     * Logged once at class load; the pool size does not depend on it.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int THREAD_POOL_SIZE = 3;

    /**
     * Null until createPool runs, and set back to null by shutdownPool; addTask treats null as "do
     * not accept work".
     */
    private static ExecutorService threadPool;

    /**
     * Synchronized because addTask runs on the callers' threads while removals run on the pool
     * threads; duplicates are judged by UploadFileThread's equals and hashCode.
     */
    private static final Set<UploadFileThread> runningTasks = Collections.synchronizedSet(new HashSet<UploadFileThread>());
    /**
     * Counts started tasks across all pools, only to number the log lines.
     */
    private static final AtomicInteger taskCounter = new AtomicInteger(0);

    static {
        XLLog.g(TAG, "CPU_COUNT: " + CPU_COUNT);
    }

    public static void shutdownPool() {
        if (threadPool != null && !threadPool.isShutdown()) {
            // shutdown lets tasks already submitted finish but rejects new ones; clearing the
            // field makes later addTask calls return early.
            threadPool.shutdown();
            threadPool = null;
        }
    }

    public static void addTask(final UploadFileThread task) {
        // add returns false if the task is already present, which blocks a second submission of
        // the same task.
        if (!runningTasks.add(task)) {
            XLLog.d(TAG, "任务正在进行中，不能重复添加");
            return;
        }
        // The field is copied once, so the null check and submit use the same pool even if
        // shutdownPool clears the field in between.
        final ExecutorService pool = threadPool;
        if (pool == null) {
            // Every early exit and failure path removes the task again, so it can be added later.
            runningTasks.remove(task);
            XLLog.d(TAG, "THREAD_POOL_EXECUTOR 已经 shutdown");
            return;
        }
        try {
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    final long threadId = Thread.currentThread().getId();
                    final int taskIndex = taskCounter.addAndGet(1);
                    try {
                        XLLog.d(TAG, "上传任务开始，线程id：" + threadId + "，第" + taskIndex + "个任务");
                        task.run();
                    } finally {
                        // Removal sits in finally, so a task that throws is still released and can
                        // be resubmitted.
                        runningTasks.remove(task);
                        XLLog.d(TAG, "上传任务结束，线程id：" + threadId + "，第" + taskIndex + "个任务，任务状态："
                                + task.getTaskStatus());
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            runningTasks.remove(task);
            e.printStackTrace();
            XLLog.g(TAG, e.getMessage());
        } catch (RejectedExecutionException e) {
            runningTasks.remove(task);
            XLLog.g(TAG, e.getMessage());
        }
    }

    /**
     * Membership uses equals on the set's contents, so any Runnable equal to a pending upload
     * counts as running.
     */
    public static boolean isTaskRunning(Runnable task) {
        return runningTasks.contains(task);
    }

    /**
     * Must run before addTask can accept work; each call assigns a new three-thread pool to
     * threadPool.
     */
    public static void createPool() {
        threadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }

}
