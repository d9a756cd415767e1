// Small replacement of the OkServer 1.x download library (com.lzy.okserver), written for this project from its callers.
package com.lzy.okserver.download;

import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.request.BaseRequest;
import com.lzy.okserver.download.db.DownloadDBManager;
import com.lzy.okserver.listener.DownloadListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Resumable downloads into the target folder. Each task writes targetPath + ".tmp", continues it
 * with a Range request after a pause or a restart of the app, and renames it to targetPath when
 * complete. The task list is kept in DownloadDBManager; tasks that were running when the app
 * stopped come back paused.
 */
public class DownloadManager {

    public static final int NONE = 0;
    public static final int WAITING = 1;
    public static final int DOWNLOADING = 2;
    public static final int PAUSE = 3;
    public static final int FINISH = 4;
    public static final int ERROR = 5;

    private static DownloadManager instance;

    private final List<DownloadInfo> allTask = new CopyOnWriteArrayList<>();
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 60,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final DownloadUIHandler handler = new DownloadUIHandler();
    private String targetFolder;
    private boolean loaded;

    private DownloadManager() {
        targetFolder = Environment.getExternalStorageDirectory().getPath() + File.separator + "download";
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public DownloadUIHandler getHandler() {
        return handler;
    }

    /** Reads the stored tasks once a database can be opened. */
    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        List<DownloadInfo> stored = DownloadDBManager.INSTANCE.getAll();
        if (stored == null) {
            return;
        }
        loaded = true;
        for (DownloadInfo info : stored) {
            if (info.getState() == WAITING || info.getState() == DOWNLOADING) {
                info.setState(PAUSE);
            }
            allTask.add(info);
        }
    }

    public List<DownloadInfo> getAllTask() {
        ensureLoaded();
        return allTask;
    }

    public DownloadInfo getDownloadInfo(String taskKey) {
        ensureLoaded();
        for (DownloadInfo info : allTask) {
            if (info.getTaskKey() != null && info.getTaskKey().equals(taskKey)) {
                return info;
            }
        }
        return null;
    }

    /** Adds a task named after the URL, or resumes the stored one with this key (a finished one stays finished). */
    public void addTask(String taskKey, BaseRequest request, DownloadListener listener) {
        String url = request.getUrl();
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        int query = fileName.indexOf('?');
        if (query >= 0) {
            fileName = fileName.substring(0, query);
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = taskKey;
        }
        addTask(fileName, 0, taskKey, null, request, listener, false);
    }

    /**
     * Adds a task saving to targetFolder/fileName with the expected size and the caller's data, or,
     * when the key is known, takes the new request and listener and resumes it (isRestart: starts
     * it again from zero).
     */
    public synchronized void addTask(String fileName, long totalSize, String taskKey, java.io.Serializable data,
                                     BaseRequest request, DownloadListener listener, boolean isRestart) {
        DownloadInfo info = getDownloadInfo(taskKey);
        if (info == null) {
            info = new DownloadInfo();
            info.setTaskKey(taskKey);
            info.setUrl(request.getUrl());
            info.setFileName(fileName);
            info.setTargetPath(new File(targetFolder, fileName).getPath());
            info.setTotalLength(totalSize);
            info.setData(data);
            info.setRequest(request);
            info.setListener(listener);
            allTask.add(info);
            DownloadDBManager.INSTANCE.replace(info);
            handler.send(DownloadUIHandler.ADD, info, null, null);
            start(info);
            return;
        }
        info.setRequest(request);
        if (listener != null) {
            info.setListener(listener);
        }
        if (data != null) {
            info.setData(data);
        }
        if (isRestart) {
            restartTask(taskKey);
        } else if (info.getState() != WAITING && info.getState() != DOWNLOADING && info.getState() != FINISH) {
            start(info);
        }
    }

    private synchronized void start(DownloadInfo info) {
        DownloadTask task = new DownloadTask(this, info);
        info.task = task;
        info.setState(WAITING);
        info.setNetworkSpeed(0);
        DownloadDBManager.INSTANCE.replace(info);
        handler.send(DownloadUIHandler.PROGRESS, info, null, null);
        threadPool.execute(task);
    }

    /** Stops the running or waiting run of this task, if any, without changing its state. */
    private void stop(DownloadInfo info) {
        DownloadTask task = info.task;
        info.task = null;
        if (task != null) {
            threadPool.remove(task);
            task.cancel();
        }
        info.setNetworkSpeed(0);
    }

    public synchronized void pauseTask(String taskKey) {
        DownloadInfo info = getDownloadInfo(taskKey);
        if (info == null || (info.getState() != WAITING && info.getState() != DOWNLOADING)) {
            return;
        }
        stop(info);
        info.setState(PAUSE);
        DownloadDBManager.INSTANCE.replace(info);
        handler.send(DownloadUIHandler.PROGRESS, info, null, null);
    }

    /** Drops what was downloaded and downloads the task again from the start. */
    public synchronized void restartTask(String taskKey) {
        DownloadInfo info = getDownloadInfo(taskKey);
        if (info == null) {
            return;
        }
        stop(info);
        if (info.getTargetPath() != null) {
            new File(info.getTargetPath()).delete();
            new File(info.getTargetPath() + ".tmp").delete();
        }
        info.setDownloadLength(0);
        info.setProgress(0);
        start(info);
    }

    /** Removes the task and its partial file; the downloaded file only with isDeleteFile. */
    public synchronized void removeTask(String taskKey, boolean isDeleteFile) {
        DownloadInfo info = getDownloadInfo(taskKey);
        if (info == null) {
            return;
        }
        stop(info);
        allTask.remove(info);
        DownloadDBManager.INSTANCE.delete(taskKey);
        if (info.getTargetPath() != null) {
            new File(info.getTargetPath() + ".tmp").delete();
            if (isDeleteFile) {
                new File(info.getTargetPath()).delete();
            }
        }
        handler.send(DownloadUIHandler.REMOVE, info, null, null);
    }

    void sendProgress(DownloadInfo info) {
        handler.send(DownloadUIHandler.PROGRESS, info, null, null);
    }

    /** Final state of a run; ignored when the run no longer owns the task (paused, restarted, removed). */
    synchronized void finishRun(DownloadTask task, DownloadInfo info, int state, String errorMsg, Exception e) {
        if (info.task != task) {
            return;
        }
        info.task = null;
        info.setState(state);
        info.setNetworkSpeed(0);
        DownloadDBManager.INSTANCE.replace(info);
        if (state == FINISH) {
            handler.send(DownloadUIHandler.FINISH, info, null, null);
        } else {
            handler.send(DownloadUIHandler.ERROR, info, errorMsg, e);
        }
    }

    /** Moves a waiting task to downloading; false when the run no longer owns it. */
    synchronized boolean beginRun(DownloadTask task, DownloadInfo info) {
        if (info.task != task) {
            return false;
        }
        info.setState(DOWNLOADING);
        DownloadDBManager.INSTANCE.replace(info);
        handler.send(DownloadUIHandler.PROGRESS, info, null, null);
        return true;
    }
}
