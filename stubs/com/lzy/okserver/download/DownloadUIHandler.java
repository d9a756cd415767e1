// Small replacement of the OkServer 1.x download library (com.lzy.okserver), written for this project from its callers.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okserver.listener.DownloadListener;

/** Main-thread handler that hands task events to the task's listener and to the global one. */
public class DownloadUIHandler extends Handler {

    static final int ADD = 1;
    static final int PROGRESS = 2;
    static final int FINISH = 3;
    static final int ERROR = 4;
    static final int REMOVE = 5;

    private volatile DownloadListener globalDownloadListener;

    DownloadUIHandler() {
        super(Looper.getMainLooper());
    }

    public void setGlobalDownloadListener(DownloadListener downloadListener) {
        this.globalDownloadListener = downloadListener;
    }

    void send(final int event, final DownloadInfo info, final String errorMsg, final Exception e) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(info.getListener(), event, info, errorMsg, e);
                deliver(globalDownloadListener, event, info, errorMsg, e);
            }
        });
    }

    private static void deliver(DownloadListener listener, int event, DownloadInfo info, String errorMsg, Exception e) {
        if (listener == null) {
            return;
        }
        switch (event) {
            case ADD:
                listener.onAdd(info);
                break;
            case PROGRESS:
                listener.onProgress(info);
                break;
            case FINISH:
                listener.onFinish(info);
                break;
            case ERROR:
                listener.onError(info, errorMsg, e);
                break;
            case REMOVE:
                listener.onRemove(info);
                break;
        }
    }
}
