/*
 * A small replacement, written for this project, of the download library's engine: a task downloads its URL
 * over HTTP into the given file, reports sizes and speed, and a local HTTP server on 127.0.0.1 gives the
 * player the file as it arrives (Range supported). Results are 9000 for success, 9101 not started,
 * 9104 no such task, 9112 bad parameter.
 */
package com.cyvolio.downloadlib;

import android.content.Context;

import com.cyvolio.downloadlib.android.XLLog;
import com.cyvolio.downloadlib.parameter.GetTaskId;
import com.cyvolio.downloadlib.parameter.InitParam;
import com.cyvolio.downloadlib.parameter.P2spTaskParam;
import com.cyvolio.downloadlib.parameter.XLSessionInfo;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import com.cyvolio.downloadlib.parameter.XLTaskLocalUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class XLDownloadManager {
    private static final String TAG = "XLDownloadManager";
    private static final int SUCCESS = 9000, NOT_INIT = 9101, NO_TASK = 9104, BAD_PARAM = 9112;
    private static final int IDLE = 0, RUNNING = 1, DONE = 2, FAILED = 3, STOPPED = 4;
    private static XLDownloadManager sInstance;

    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private ServerSocket server;
    private String osVersion;

    public static synchronized XLDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new XLDownloadManager();
        }
        return sInstance;
    }

    public synchronized int init(Context context, InitParam param) {
        if (server != null) {
            return SUCCESS;
        }
        try {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            XLLog.d(TAG, "local server: " + e);
            return NOT_INIT;
        }
        final ServerSocket socket = server;
        Thread accept = new Thread("XLDownload-server") {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread("XLDownload-play") {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        XLLog.d(TAG, "accept: " + e);
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return SUCCESS;
    }

    public synchronized int uninit() {
        for (Task task : tasks.values()) {
            task.stop();
        }
        tasks.clear();
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                XLLog.d(TAG, "close: " + e);
            }
            server = null;
        }
        return SUCCESS;
    }

    public void setOSVersion(String version) {
        osVersion = version;
    }

    public int createP2spTask(P2spTaskParam param, GetTaskId taskId) {
        if (server == null) {
            return NOT_INIT;
        }
        if (param.mUrl == null || param.mUrl.isEmpty() || param.mFileName == null || param.mFilePath == null) {
            return BAD_PARAM;
        }
        Task task = new Task(nextId.getAndIncrement(), param.mUrl, new File(param.mFilePath, param.mFileName));
        tasks.put(task.id, task);
        taskId.setTaskId(task.id);
        return SUCCESS;
    }

    public int startTask(long taskId) {
        Task task = tasks.get(taskId);
        if (task == null) {
            return NO_TASK;
        }
        task.start();
        return SUCCESS;
    }

    /** No CDN peers exist here: the origin URL is the only source, so this only checks the task. */
    public int startDcdn(long taskId, int cidSize, String cid, String gcid, String bcid) {
        return tasks.containsKey(taskId) ? SUCCESS : NO_TASK;
    }

    public int playShortVideoBegin(long taskId) {
        return tasks.containsKey(taskId) ? SUCCESS : NO_TASK;
    }

    public int stopTask(long taskId) {
        Task task = tasks.get(taskId);
        if (task == null) {
            return NO_TASK;
        }
        task.stop();
        return SUCCESS;
    }

    public int releaseTask(long taskId) {
        return tasks.remove(taskId) != null ? SUCCESS : NO_TASK;
    }

    public int clearTaskFile(String path) {
        new File(path).delete();
        return SUCCESS;
    }

    public int getTaskInfo(long taskId, int flag, XLTaskInfo info) {
        Task task = tasks.get(taskId);
        if (task == null) {
            return NO_TASK;
        }
        synchronized (task) {
            info.mTaskId = task.id;
            info.mFileSize = Math.max(task.total, 0);
            info.mDownloadSize = task.downloaded;
            info.mDownloadSpeed = task.status == RUNNING ? task.speed : 0;
            info.mOriginSpeed = info.mDownloadSpeed;
            info.mTaskStatus = task.status;
            info.mErrorCode = task.errorCode;
        }
        return SUCCESS;
    }

    public int getLocalUrl(String path, XLTaskLocalUrl localUrl) {
        Task task = findByPath(path);
        if (task == null || server == null) {
            return NO_TASK;
        }
        localUrl.mStrUrl = "http://127.0.0.1:" + server.getLocalPort() + "/" + task.id + "/" + task.file.getName();
        return SUCCESS;
    }

    public int getSessionInfoByUrl(String url, XLSessionInfo info) {
        Task task;
        try {
            task = taskOf(new URL(url).getPath());
        } catch (IOException e) {
            return BAD_PARAM;
        }
        if (task == null || task.sessionStart == 0) {
            return NO_TASK;
        }
        info.mStartTime = task.sessionStart;
        info.mSendByte = task.sent;
        return SUCCESS;
    }

    private Task findByPath(String path) {
        for (Task task : tasks.values()) {
            if (task.file.getPath().equals(new File(path).getPath())) {
                return task;
            }
        }
        return null;
    }

    /** The task of a local URL path, "/<task id>/<file name>". */
    private Task taskOf(String urlPath) {
        try {
            return tasks.get(Long.parseLong(urlPath.split("/")[1]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Answers one GET of the player from the task's file, waiting for bytes not yet downloaded. */
    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String request = reader.readLine();
            long from = 0, to = -1;
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    String[] range = line.substring(13).trim().split("-", -1);
                    from = Long.parseLong(range[0]);
                    to = range[1].isEmpty() ? -1 : Long.parseLong(range[1]);
                }
            }
            OutputStream out = client.getOutputStream();
            Task task = request == null ? null : taskOf(request.split(" ")[1]);
            if (task == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            synchronized (task) {
                while (task.total < 0 && task.status == RUNNING) {
                    task.wait();
                }
                if (task.sessionStart == 0) {
                    task.sessionStart = System.currentTimeMillis();
                }
            }
            long total = task.total;
            if (total < 0 || from >= total) {
                out.write(("HTTP/1.1 " + (total < 0 ? "502 Bad Gateway" : "416 Range Not Satisfiable")
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                return;
            }
            if (to < 0 || to >= total) {
                to = total - 1;
            }
            boolean partial = from > 0 || to < total - 1;
            out.write(((partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + to + "/" + total + "\r\n"
                    : "HTTP/1.1 200 OK\r\n") + "Content-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\nContent-Length: "
                    + (to - from + 1) + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            RandomAccessFile file = new RandomAccessFile(task.file, "r");
            try {
                byte[] buf = new byte[32 * 1024];
                for (long pos = from; pos <= to; ) {
                    long available;
                    synchronized (task) {
                        while (task.downloaded <= pos && task.status == RUNNING) {
                            task.wait();
                        }
                        available = task.downloaded;
                    }
                    if (available <= pos) {
                        return;
                    }
                    file.seek(pos);
                    int n = file.read(buf, 0, (int) Math.min(buf.length, Math.min(available, to + 1) - pos));
                    out.write(buf, 0, n);
                    pos += n;
                    task.sent += n;
                }
            } finally {
                file.close();
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            XLLog.d(TAG, "serve: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                XLLog.d(TAG, "close: " + e);
            }
        }
    }

    private static final class Task implements Runnable {
        final long id;
        final String url;
        final File file;
        volatile int status = IDLE;
        int errorCode;
        long total = -1;
        long downloaded;
        long speed;
        volatile long sessionStart;
        volatile long sent;
        private volatile HttpURLConnection conn;

        Task(long id, String url, File file) {
            this.id = id;
            this.url = url;
            this.file = file;
        }

        synchronized void start() {
            if (status == RUNNING) {
                return;
            }
            status = RUNNING;
            downloaded = 0;
            new Thread(this, "XLDownload-" + id).start();
        }

        synchronized void stop() {
            if (status == RUNNING) {
                status = STOPPED;
                if (conn != null) {
                    conn.disconnect();
                }
            }
            notifyAll();
        }

        @Override
        public void run() {
            int result = FAILED;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    errorCode = code;
                    return;
                }
                String length = conn.getHeaderField("Content-Length");
                synchronized (this) {
                    total = length == null ? -1 : Long.parseLong(length);
                    notifyAll();
                }
                file.getParentFile().mkdirs();
                InputStream in = conn.getInputStream();
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                try {
                    byte[] buf = new byte[32 * 1024];
                    long windowStart = System.currentTimeMillis(), windowBytes = 0;
                    int n;
                    while (status == RUNNING && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        windowBytes += n;
                        long now = System.currentTimeMillis();
                        synchronized (this) {
                            downloaded += n;
                            if (now - windowStart >= 1000) {
                                speed = windowBytes * 1000 / (now - windowStart);
                                windowStart = now;
                                windowBytes = 0;
                            }
                            notifyAll();
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                synchronized (this) {
                    if (status == RUNNING && (total < 0 || downloaded == total)) {
                        total = downloaded;
                        result = DONE;
                    }
                }
            } catch (IOException | RuntimeException e) {
                XLLog.d(TAG, "task " + id + ": " + e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                synchronized (this) {
                    if (status == RUNNING) {
                        status = result;
                        errorCode = result == FAILED && errorCode == 0 ? -1 : errorCode;
                    }
                    notifyAll();
                }
            }
        }
    }
}
