/*
 * Runs one timed UDP discovery round: subclasses send a request and parse replies, while this
 * class owns the socket, the worker thread and the timeout flag. onSearchResult creates the socket
 * and hands a task to a single-thread executor: searchOnce, then receiveResponse in a loop. It
 * also starts a timer task that sets timedOut after the given number of milliseconds, which ends
 * the loop and closes the socket.
 */
package com.welnora.minecloud.device.searcher;

import android.content.Context;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.util.XLLog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchBase implements SearchCallback {

    private static final String TAG = "DeviceSearch-" + SearchBase.class.getSimpleName();
    protected static final Pattern IP_PATTERN = Pattern
            .compile("http://\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    protected Context context = AppApplication.getInstance();
    /**
     * The timer thread writes this flag and the search thread reads it, so volatile makes the
     * change visible to the receive loop.
     */
    protected volatile boolean timedOut;
    protected DatagramSocket socket;
    protected ExecutorService executor = Executors.newSingleThreadExecutor();
    protected static StringBuilder sharedBuilder = new StringBuilder();

    protected SearchBase() {
    }

    /**
     * 执行局域网搜索任务
     */
    @Override
    public void onSearchResult(final int timeout) {
        try {
            // If the socket cannot be created it stays null: SingleIpSearch then skips sending,
            // and the finally block has nothing to close.
            socket = new DatagramSocket();
        } catch (IOException e) {
        }
        //线程池执行
        executor.execute(createSearchTask());
        // shutdown lets the queued task run but rejects any later task, so a second onSearchResult
        // call on the same instance throws RejectedExecutionException from execute.
        executor.shutdown();
        XLLog.c(TAG, "近场发现开始");
        // 一段时间后超时
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Setting the flag does not interrupt a receive in progress; the loop stops after
                // the current receiveResponse returns.
                timedOut = true;
                XLLog.c(TAG, "近场发现超时");
            }
        });
    }

    @Override
    public boolean isCancelled() {
        return timedOut;
    }

    /**
     * 创建局域网搜索任务
     */
    protected Runnable createSearchTask() {
        // The socket is closed in finally, so it is released even if a subclass method throws.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // 发送搜索包
                    searchOnce();
                    // 接受局域网设备响应，直到超时
                    while (!isCancelled()) {
                        receiveResponse();
                    }
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        };
    }

    protected String buildRequest(int seq) throws JSONException {
        // Every request carries type 0, the caller's seq and the current device serial number; a
        // sign field is added only when protocol encryption is enabled.
        JSONObject msg = new JSONObject();
        msg.put("type", 0);
        msg.put("seq", seq);
        msg.put("device_sn", DeviceManager.getInstance().getDeviceSn());
        if (DevProtocolEncryptHelper.isEncryptEnabled()) {
            msg.put("sign", DevProtocolEncryptHelper.computeSign(null, 0, 0));
        }
        return msg.toString();
    }

    protected abstract DatagramSocket getSocket();

    protected abstract void searchOnce();

    protected abstract void receiveResponse();

}
