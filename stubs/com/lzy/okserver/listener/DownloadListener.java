// Small replacement of the OkServer 1.x download library (com.lzy.okserver), written for this project from its callers.
package com.lzy.okserver.listener;

import com.lzy.okserver.download.DownloadInfo;

/** Events of a download task, delivered on the main thread. onProgress also marks state changes. */
public abstract class DownloadListener {

    public void onAdd(DownloadInfo downloadInfo) {
    }

    public abstract void onProgress(DownloadInfo downloadInfo);

    public abstract void onFinish(DownloadInfo downloadInfo);

    public abstract void onError(DownloadInfo downloadInfo, String errorMsg, Exception e);

    public void onRemove(DownloadInfo downloadInfo) {
    }
}
