// Small replacement of the OkGo 2.x HTTP library (com.lzy.okgo), written for this project from its callers.
package com.lzy.okgo.callback;

import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves the body to destFileDir/destFileName (by default the external "download" folder and the
 * name from Content-Disposition or the URL), reporting downloadProgress on the main thread.
 * Subclasses override either onSuccess/onAfter with Object (the result as delivered) or with
 * File, which the former hand on to.
 */
public abstract class FileCallback extends AbsCallback<Object> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallback() {
        this(null, null);
    }

    public FileCallback(String destFileDir) {
        this(destFileDir, null);
    }

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    /**
     * In OkGo 2.x FileCallback extends AbsCallback<File>. Here it is typed on Object, and this
     * override and onAfter's pass the value on to the File overloads with a cast.
     */
    @Override
    public void onSuccess(Object o, Call call, Response response) {
        onSuccess((File) o, call, response);
    }

    public void onSuccess(File file, Call call, Response response) {
    }

    @Override
    public void onAfter(Object o, Exception e) {
        onAfter((File) o, e);
    }

    public void onAfter(File file, Exception e) {
    }

    @Override
    public File convertSuccess(Response response) throws Exception {
        String dirPath = destFileDir;
        if (TextUtils.isEmpty(dirPath)) {
            dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "download";
        }
        String fileName = destFileName;
        if (TextUtils.isEmpty(fileName)) {
            fileName = fileNameOf(response);
        }
        File dir = new File(dirPath);
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create folder " + dirPath);
        }
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }
        ResponseBody body = response.body();
        final long total = body.contentLength();
        long current = 0;
        long lastPost = 0;
        final long start = System.currentTimeMillis();
        byte[] buffer = new byte[8192];
        InputStream in = body.byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                long now = System.currentTimeMillis();
                if (now - lastPost >= 100 || current == total) {
                    lastPost = now;
                    postProgress(current, total, now - start);
                }
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        if (total <= 0 || current != total) {
            postProgress(current, total > 0 ? total : current, System.currentTimeMillis() - start);
        }
        return file;
    }

    private void postProgress(final long current, final long total, long elapsed) {
        final long speed = current * 1000 / Math.max(1, elapsed);
        final float progress = total > 0 ? current * 1.0f / total : 0;
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                downloadProgress(current, total, progress, speed);
            }
        });
    }

    private static String fileNameOf(Response response) {
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            for (String part : disposition.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("filename=")) {
                    String name = part.substring("filename=".length()).replace("\"", "");
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            }
        }
        String path = response.request().url().encodedPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            // keep the encoded name
        }
        return TextUtils.isEmpty(name) ? String.valueOf(System.currentTimeMillis()) : name;
    }
}
