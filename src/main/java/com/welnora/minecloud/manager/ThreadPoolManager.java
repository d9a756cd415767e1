/*
 * Wraps one lazily created cached thread pool shared through a singleton, counting submissions and
 * exposing the pool's own task statistics. execute increments the counter under the instance lock,
 * hands the task to the pool and then logs the count and pool state when the build flag is set.
 * The statistics getters cast the pool to ThreadPoolExecutor and return -1 if reading them throws.
 */
package com.welnora.minecloud.manager;

import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.util.XLLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolManager {


    /**
     * Number of non-null runnables passed to execute since the manager was created.
     */
    private long executedCount;
    private ExecutorService executor;

    public static ThreadPoolManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Writes a debug line with the submission count, pool state and task only when
     * AppBuildConfig.FLAG_COMBINED is set; otherwise it does nothing.
     */
    private void logStats(Runnable runnable) {
        if(AppBuildConfig.FLAG_COMBINED) {
            StringBuilder sb = new StringBuilder();
            sb.append("ThreadPool---getExecutedCount()=").append(getExecutedCount()).append("\n---ThreadPool:").append(getExecutor());
            if (runnable != null) {
                sb.append("\n---deal Runnable=").append(runnable);
            }
            XLLog.d(ThreadPoolManager.class.getSimpleName(), sb.toString());
        }
    }

    /**
     * 线程池执行Runnable， executedCount++
     */
    public void execute(Runnable runnable) {
        // A null runnable is neither counted nor submitted, but still reaches logStats, which then
        // omits the task line.
        if (runnable != null) {
            synchronized (this) {
                executedCount++;
            }
           getExecutor().execute(runnable);
        }

        logStats(runnable);
    }

    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            // A cached pool creates threads on demand and reuses idle ones, so submitted tasks run
            // at once rather than queue.
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public long getExecutedCount() {
        return executedCount;
    }

    /**
     * 获取线程池当前正在执行的任务数量
     */
    public int getActiveCount() {
        int activeCount = -1;
        try {
            // Executors.newCachedThreadPool returns a ThreadPoolExecutor, so the cast holds; -1
            // marks a failed read.
            activeCount = ((ThreadPoolExecutor) getExecutor()).getActiveCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activeCount;
    }

    /**
     * 获取线程池当前任务总数，包含   执行中的任务数 + 等待中的任务数
     */
    public long getTaskCount() {
        long taskCount = -1;
        try {
            // ThreadPoolExecutor.getTaskCount is an approximate total of tasks ever scheduled,
            // completed ones included.
            taskCount = ((ThreadPoolExecutor) getExecutor()).getTaskCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskCount;
    }

    /**
     * 获取线程池当前完成任务总数
     */
    public long getCompletedTaskCount() {
        long taskCount = -1;
        try {
            // Approximate count of finished tasks from the pool, or -1 when reading it throws.
            taskCount = ((ThreadPoolExecutor) getExecutor()).getCompletedTaskCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskCount;
    }


    /**
     * Class initialization creates the manager on first getInstance call; the pool itself waits
     * for the first getExecutor call.
     */
    private static class SingletonHolder {
        private static final ThreadPoolManager instance = new ThreadPoolManager();
    }
}
