/*
 * Coordinates Coturn relay channels that expose the device's HTTP service on local loopback ports.
 * getChannelPort asks Coturn for a channel's port and falls back to port 80, optionally starting a
 * reconnect. connectChannel, serialized on the class, decides whether to reuse a port, skip, or
 * open a new connection, and reports through an optional callback. A successful connection
 * notifies the EventBus on channel 0 or BackupServiceNotification on channel 1. The static records
 * list, filled through addRecord, drives checkAllHeartbeats and is emptied by clearRecords.
 */
package com.welnora.minecloud.device.manager;

import android.content.Context;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.coturn.Coturn;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.manager.event.DeviceChangeEvent;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserLoginChecker;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Response;

public class CoturnManager {

    private static final String TAG = CoturnManager.class.getSimpleName();


    /**
     * Sync, upload, download and backup all share channel 0 and only notify uses channel 1, so
     * CHANNELS lists the two distinct values.
     */
    public static final int CHANNEL_SYNC = 0;
    public static final int CHANNEL_UPLOAD = 0;
    public static final int CHANNEL_DOWNLOAD = 0;
    public static final int CHANNEL_BACKUP = 0;
    public static final int CHANNEL_NOTIFY = 1;


    public static final int[] CHANNELS = {CHANNEL_SYNC, CHANNEL_NOTIFY};

    public static final String LOCAL_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 80;
    private static final boolean DEBUG = false;

    private static ArrayList<ChannelRecord> records;

    /**
     * 获取端口号
     *
     * @param channel 通道标识
     */
    public static int getChannelPort(int channel, boolean autoReConnect) {

        // Any port <= 0 counts as not connected and is replaced by DEFAULT_PORT 80, and a
        // reconnect started here does not change what this call returns.
        int port = Coturn.getLocalPort(channel);
        if (port <= 0) {
            if (autoReConnect) {
                // The reconnect is skipped while Coturn's overall state, read without a channel,
                // is 1, the value connectChannel logs as connecting. Otherwise it passes the
                // current device serial as the device id, with nonCheckAfterFirst set.
                if (Coturn.getState() != 1) {
                    XLLog.d(TAG, "autoReConnect Coturn---信道：" + channel);
                    connectCoturn(DeviceManager.getInstance().getDeviceSn(), true, channel);
                }
            }
            port = DEFAULT_PORT;
        }
        return port;
    }

    /**
     * 检查每一个通道的状态
     */
    public static void checkAllHeartbeats() {
        if (records != null) {
            for (ChannelRecord record : records) {
                final String url = "http://" + LOCAL_HOST + ":" + record.port;
                OkGo.get(url + "/sysmgr?opt=heartbeat").execute(new BaseCallBackDevice() {
                    @Override
                    public void onRequestFailed(int errCode, String errMsg, Response response) {
                        XLLog.d(TAG, "checkCoturn_" + url + "_doHttpError_" + errCode);
                    }

                    @Override
                    public void onResult(String json) {
                        XLLog.d(TAG, "checkCoturn_" + url + "_doSuccess_" + json);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String message) {
                        XLLog.d(TAG, "checkCoturn_" + url + "_doException_" + message);
                    }
                });
            }
        }
    }

    /**
     * 关闭所有信道的Coturn
     */
    public static void closeAll(Context cxt) {
        XLLog.c(TAG, "close");
        // Closes channels 0 and 1, which covers every channel constant because four of them alias
        // 0; records are left as they are.
        for (int channel : CHANNELS) {
            Coturn.close(cxt, channel);
        }
    }

    /**
     * 添加记录
     */
    private static void addRecord(ChannelRecord record) {
        if (records == null) {
            records = new ArrayList<>();
        }
        records.add(record);
    }


    /**
     * Same as connectChannel with no callback, so skipped attempts report nothing.
     */
    public static void connectCoturn(String deviceId, boolean nonCheckAfterFirst, final int channel) {
        connectChannel(deviceId, nonCheckAfterFirst, channel, null);
    }

    /**
     * Checks run in order. With nonCheckAfterFirst, an existing port is reused and reported at
     * once, and an offline or missing current device stops the attempt. Next, a channel in state 1
     * stops it. Otherwise a logged-in user starts a new connection. With nonCheckAfterFirst false
     * the first three checks are bypassed, so a new connection is opened even over a live port
     * unless the channel is connecting or no user is logged in.
     */
    public static void connectChannel(String deviceId, boolean nonCheckAfterFirst, final int channel, final Coturn.GetLocalPortCallback getLocalPortCallback) {
        // The lock is held for the whole decision, so concurrent calls for any channel run these
        // checks one at a time.
        synchronized (CoturnManager.class) {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            if (nonCheckAfterFirst && Coturn.getLocalPort(channel) > 0) {
                XLLog.d(TAG, "Coturn已经连接---信道：" + channel);
                if (getLocalPortCallback != null) {
                    getLocalPortCallback.onSuccess(Coturn.getLocalPort(channel));
                }
                return;
            } else if (nonCheckAfterFirst && device != null && !device.isCoturnOnline()) {
                XLLog.d(TAG, "设备不在线，Coturn未连接---信道：" + channel);
            } else if (nonCheckAfterFirst && device == null) {
                XLLog.d(TAG, "未绑定设备，Coturn未连接---信道：" + channel);
            } else if (Coturn.getState(channel) == 1) {
                XLLog.d(TAG, "Coturn正在连接中---信道：" + channel);
            } else {

                if (UserCenter.getInstance().isLogin()) {
                    XLLog.d(TAG, "开始连接Coturn---信道：" + channel);
                    // Connects with the application context, the cookie string from CookieManager2
                    // and the given device id.
                    Coturn.getLocalPort(
                            AppApplication.getInstance(),
                            CookieManager2.getInstance().getCookieString(true),
                            deviceId,
                            channel, new Coturn.GetLocalPortCallback() {
                                @Override
                                public void onError(int errorCode, String errorDesc) {
                                    XLLog.c(TAG, "Coturn远场连接建立失败: code=" + errorCode + " , message=" + errorDesc + "---信道：" + channel);
                                    if (getLocalPortCallback != null) {
                                        getLocalPortCallback.onError(errorCode, errorDesc);
                                    }
                                    // A session error also makes UserLoginChecker recheck the
                                    // login session, after the caller's callback has run.
                                    if (errorCode == Coturn.SESSION_ERROR_CODE) {
                                        UserLoginChecker.getInstance().checkSession();
                                    }
                                }

                                @Override
                                public void onSuccess(int localPort) {
                                    XLLog.c(TAG, "Coturn远场连接建立成功，端口号为" + localPort + "---信道：" + channel);
                                    if (getLocalPortCallback != null) {
                                        getLocalPortCallback.onSuccess(localPort);
                                    }
                                    // Channel 0 serves sync, upload, download and backup, so any
                                    // of those connections posts DeviceChangeEvent(3); channel 1
                                    // makes BackupServiceNotification send the current device.
                                    if (channel == CHANNEL_SYNC) {
                                        EventBus.getDefault().post(new DeviceChangeEvent(3));
                                    } else if (channel == CHANNEL_NOTIFY) {
                                        BackupServiceNotification.getInstance().sendCurrentDevice();
                                    }
                                }
                            }
                    );
                    // Returning here keeps the fall-through onError below from firing, so results
                    // reach the caller only through the Coturn callback.
                    return;
                } else {
                    XLLog.d(TAG, "connectCoturn error：用户未登录---信道：" + channel);
                }
            }

            // Every other skipped path ends here. A caller's callback
            // therefore gets onError(-1, "Unknown error.").
            if (getLocalPortCallback != null) {
                getLocalPortCallback.onError(-1, "Unknown error.");
            }
        }
    }


    /**
     * Pairs one channel's port with the time it was noted; checkAllHeartbeats uses the port to
     * address its request.
     */
    private static class ChannelRecord {
        int channel;
        int port;
        long timestamp;

        private ChannelRecord(int ichannel, int iport, long time) {
            channel = ichannel;
            port = iport;
            timestamp = time;
        }

        @Override
        public String toString() {
            // Formats the time of day in the default time zone, so the result reads like
            // "09:05:03_channel:1_port:50000".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            StringBuilder sb = new StringBuilder();
            sb.append(sdf.format(new Date(this.timestamp))).append("_channel:").append(this.channel).append("_port:").append(this.port);
            return sb.toString();
        }
    }

    /**
     * 清除记录
     */
    private static void clearRecords() {
        // Empties the list but keeps the instance, and the log line is written even when no list
        // exists.
        if (records != null) {
            records.clear();
        }

        XLLog.c(TAG, "clearRecord");
    }
}
