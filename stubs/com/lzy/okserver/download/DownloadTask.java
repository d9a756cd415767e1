// Small replacement of the OkServer 1.x download library (com.lzy.okserver), written for this project from its callers.
package com.lzy.okserver.download;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.BaseRequest;
import com.lzy.okserver.download.db.DownloadDBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** One run of a download task on the manager's thread pool. */
class DownloadTask implements Runnable {

    private final DownloadManager manager;
    private final DownloadInfo info;
    private volatile boolean cancelled;
    private volatile Call call;

    DownloadTask(DownloadManager manager, DownloadInfo info) {
        this.manager = manager;
        this.info = info;
    }

    void cancel() {
        cancelled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    @Override
    public void run() {
        if (cancelled || !manager.beginRun(this, info)) {
            return;
        }
        try {
            download();
        } catch (Exception e) {
            if (!cancelled) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                manager.finishRun(this, info, DownloadManager.ERROR, msg, e);
            }
        }
    }

    private void download() throws IOException {
        File target = new File(info.getTargetPath());
        File tmp = new File(info.getTargetPath() + ".tmp");
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create folder " + dir);
        }
        long start = tmp.exists() ? tmp.length() : 0;

        BaseRequest request = info.getRequest();
        if (request == null) {
            request = OkGo.get(info.getUrl());
            info.setRequest(request);
        } else if (info.getUrl() != null && !info.getUrl().equals(request.getUrl())) {
            request.url(info.getUrl());
        }
        request.headers("Range", "bytes=" + start + "-");
        call = request.getCall();
        if (cancelled) {
            call.cancel();
        }
        Response response = call.execute();
        try {
            int code = response.code();
            if (code == 416 && start > 0 && info.getTotalLength() > 0 && start >= info.getTotalLength()) {
                complete(tmp, target, start);
                return;
            }
            if (!response.isSuccessful()) {
                throw new IOException("server answered " + code + " " + response.message());
            }
            boolean append = code == 206 && start > 0;
            if (!append) {
                start = 0;
            }
            ResponseBody body = response.body();
            long total = totalOf(response, start, body.contentLength());
            if (total > 0) {
                info.setTotalLength(total);
            }
            long downloaded = start;
            info.setDownloadLength(downloaded);
            long begin = System.currentTimeMillis();
            long lastPost = 0;
            long lastSave = begin;
            byte[] buffer = new byte[8192];
            InputStream in = body.byteStream();
            FileOutputStream out = new FileOutputStream(tmp, append);
            try {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    if (cancelled) {
                        return;
                    }
                    out.write(buffer, 0, len);
                    downloaded += len;
                    info.setDownloadLength(downloaded);
                    long now = System.currentTimeMillis();
                    info.setNetworkSpeed((downloaded - start) * 1000 / Math.max(1, now - begin));
                    if (info.getTotalLength() > 0) {
                        info.setProgress(downloaded * 1.0f / info.getTotalLength());
                    }
                    if (now - lastPost >= 300) {
                        lastPost = now;
                        manager.sendProgress(info);
                    }
                    if (now - lastSave >= 1000) {
                        lastSave = now;
                        DownloadDBManager.INSTANCE.replace(info);
                    }
                }
                out.flush();
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                return;
            }
            if (total > 0 && downloaded < total) {
                throw new IOException("connection closed at " + downloaded + " of " + total + " bytes");
            }
            complete(tmp, target, downloaded);
        } finally {
            response.close();
        }
    }

    /** Total size: from Content-Range, else start plus the body length, else the size given at add. */
    private long totalOf(Response response, long start, long bodyLength) {
        String range = response.header("Content-Range");
        if (range != null && range.lastIndexOf('/') >= 0) {
            try {
                return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
            } catch (NumberFormatException e) {
                // "*" or junk: fall through
            }
        }
        return bodyLength >= 0 ? start + bodyLength : info.getTotalLength();
    }

    private void complete(File tmp, File target, long length) throws IOException {
        if (target.exists()) {
            target.delete();
        }
        if (!tmp.renameTo(target)) {
            throw new IOException("cannot rename " + tmp + " to " + target);
        }
        info.setDownloadLength(length);
        info.setTotalLength(length);
        info.setProgress(1f);
        manager.finishRun(this, info, DownloadManager.FINISH, null, null);
    }
}
