/*
 * Handles device push messages. Each instance is bound to one push type string and parses the
 * incoming JSON into a DeviceEventMessage. It drops the message when its timestamp is too far from
 * the local clock or when it names another device's serial, and otherwise runs a refresh action
 * chosen by the type carried in the message. runDevicePushTasks creates and registers one instance
 * per handled type, so it must be called before pushes of those types can reach handleMessage.
 * Storage pushes re-query partitions, the upload directory and the red dot and post OrderCode(-1),
 * the drawer pushes also refresh drawer status, and the remaining types re-query the cache, poll
 * the heartbeat for HDMI state, or check for a required firmware upgrade.
 */
package com.welnora.minecloud.manager.push.handler;

import android.text.TextUtils;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.DrawerStatusManager;
import com.welnora.minecloud.device.manager.FirewareUpgradeChecker;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevGetUploadDirRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevSetDiskRedDotRequest;
import com.welnora.minecloud.device.protocol.sysmgr.HeartbeatRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevQueryRequest;
import com.welnora.minecloud.manager.event.OrderCode;
import com.welnora.minecloud.manager.event.TextValue;
import com.welnora.minecloud.manager.push.MessageHandler;
import com.welnora.minecloud.manager.push.MessagePushManager;
import com.welnora.minecloud.util.GsonManager;
import com.welnora.minecloud.util.XLLog;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

/**
 * 推送设备事件处理
 */

public class DeviceEventHandler extends MessageHandler {

    private static String TAG = MessagePushManager.TAG + "_" + DeviceEventHandler.class.getSimpleName();

    public static final String DEVICE_PUSH_0 = "device_push_0";
    /**
     * 存储变化：刷新分区列表、上传目录、设备信息和红点
     */
    public static final String DEVICE_PUSH_1 = "device_push_1";
    public static final String DEVICE_PUSH_2 = "device_push_2";
    public static final String DEVICE_PUSH_3 = "device_push_3";
    public static final String DEVICE_PUSH_4 = "device_push_4";
    public static final String DEVICE_PUSH_12 = "device_push_12";
    public static final String DEVICE_PUSH_13 = "device_push_13";
    /**
     * 同上，另外刷新抽屉数据
     */
    public static final String DEVICE_PUSH_9 = "device_push_9";
    public static final String DEVICE_PUSH_10 = "device_push_10";
    public static final String DEVICE_PUSH_5 = "device_push_5";
    public static final String DEVICE_PUSH_6 = "device_push_6";

    /**
     * 更改机盒hdmi接收状态
     */
    public static final String DEVICE_PUSH_7 = "device_push_7";
    public static final String DEVICE_PUSH_8 = "device_push_8";

    /**
     * 检查固件升级
     */
    public static final String DEVICE_PUSH_11 = "device_push_11";

    public static final String DEVICE_PUSH_PREFIX = "device_push_";

    /**
     * Largest allowed gap between the message time and the local clock, in milliseconds; the
     * default 300 * 1000 is five minutes. A value of 0 or less turns the age check off entirely.
     */
    private long timeOutMillis = 300 * 1000L;
    /**
     * When true, a message naming a different device serial is dropped; a message with a null or
     * empty serial is still accepted.
     */
    private boolean checkDeviceSn = true;
    /**
     * Push type this instance answers for, returned by getMessageType; dealEvent does not read it
     * and switches on the type inside the message instead.
     */
    private String msgType;

    public DeviceEventHandler(String msgType) {
        this.msgType = msgType;
    }

    /**
     * Lets a registration choose its own age limit and whether serial matching applies.
     */
    public DeviceEventHandler(String msgType, long timeOutMillis, boolean checkDeviceSn) {
        this.msgType = msgType;
        this.timeOutMillis = timeOutMillis;
        this.checkDeviceSn = checkDeviceSn;
    }

    /**
     * Returns false only when a positive timeout is set and the absolute gap reaches it, so a
     * timestamp that far in the future is rejected as well. Example: timeout 300000, now 1000000,
     * stamp 600000 gives a gap of 400000, which is at least 300000, so the message is rejected.
     */
    private boolean isNotTimeOut(long timeStamp) {
        boolean flag = true;
        long currentTime = System.currentTimeMillis();
        XLLog.e(TAG, "isNotTimeOut currentTime=" + currentTime + " , timeStamp=" + timeStamp + " , TimeOut=" + getTimeOutMillis());
        if (getTimeOutMillis() > 0 && Math.abs(currentTime - timeStamp) >= getTimeOutMillis()) {
            flag = false;
            XLLog.d(TAG, "msg has be timeout");
        }
        return flag;
    }

    /**
     * Fails only when checking is on and the serial is non-empty and differs, ignoring case, from
     * the current device's serial; everything else passes.
     */
    private boolean isDeviceSnValid(String deviceSn) {
        boolean flag = true;
        if (isCheckDeviceSn() && !TextUtils.isEmpty(deviceSn) && !deviceSn.equalsIgnoreCase(DeviceManager.getInstance().getDeviceSn())) {
            flag = false;
            XLLog.d(TAG, "msg CheckDeviceSn is not Ok");
        }
        return flag;
    }

    /**
     * Registers one handler per type that dealEvent handles, each carrying its own timeout and
     * serial-check settings.
     */
    public static void runDevicePushTasks() {
        new DeviceEventHandler(DEVICE_PUSH_1).register();
        new DeviceEventHandler(DEVICE_PUSH_2).register();
        new DeviceEventHandler(DEVICE_PUSH_3).register();
        new DeviceEventHandler(DEVICE_PUSH_4).register();
        new DeviceEventHandler(DEVICE_PUSH_9).register();
        new DeviceEventHandler(DEVICE_PUSH_10).register();
        new DeviceEventHandler(DEVICE_PUSH_12).register();
        new DeviceEventHandler(DEVICE_PUSH_13).register();

        // Types 5, 6, 7, 8 and 11 get a ten-minute window (600000 ms) instead of the five-minute
        // default, with serial checking kept on.
        new DeviceEventHandler(DEVICE_PUSH_5, 10 * 60 * 1000L, true).register();
        new DeviceEventHandler(DEVICE_PUSH_6, 10 * 60 * 1000L, true).register();

        new DeviceEventHandler(DEVICE_PUSH_7, 10 * 60 * 1000L, true).register();
        new DeviceEventHandler(DEVICE_PUSH_8, 10 * 60 * 1000L, true).register();

        new DeviceEventHandler(DEVICE_PUSH_11, 10 * 60 * 1000L, true).register();
    }

    @Override
    public String getMessageType() {
        return msgType;
    }

    /**
     * 接收到推送后根据消息类型作出不同响应
     */
    public void dealEvent(final DeviceEventMessage event) {
        XLLog.d(TAG, "dealEvent eventMsg msgType=" + event.msgType);

        // The switch uses the type carried in the JSON, not the one this instance was registered
        // for; an unknown type falls to default and does nothing, and a null type throws
        // NullPointerException, which the catch in handleMessage logs.
        switch (event.msgType) {

            case DEVICE_PUSH_1:
            case DEVICE_PUSH_2:
            case DEVICE_PUSH_3:
            case DEVICE_PUSH_4:
            case DEVICE_PUSH_12:
            case DEVICE_PUSH_13:

                // These requests run only while some device connection is up; otherwise the push
                // is ignored, not queued for later.
                if (UrlConstantsDevice.isAnyConnected()) {
                    DevGetPartitionsRequest.getPartitions(null);
                    DevGetUploadDirRequest.syncUploadDir();
                    EventBus.getDefault().post(new OrderCode(-1));
                    DevSetDiskRedDotRequest.queryRedDot(null);
                }
                break;

            case DEVICE_PUSH_9://另外刷新抽屉数据
            case DEVICE_PUSH_10:
                if (UrlConstantsDevice.isAnyConnected()) {
                    DevGetPartitionsRequest.getPartitions(null);
                    DevGetUploadDirRequest.syncUploadDir();
                    EventBus.getDefault().post(new OrderCode(-1));
                    // The only difference from the storage group is this drawer status refresh.
                    DrawerStatusManager.getInstance().refreshStatus();
                    DevSetDiskRedDotRequest.queryRedDot(null);
                }
                break;

            case DEVICE_PUSH_5:
            case DEVICE_PUSH_6:
                // Unlike the storage groups, this runs without checking for a device connection.
                DevQueryRequest.cacheQuery();// 本地重新查询下
                break;

            case DEVICE_PUSH_7:
            case DEVICE_PUSH_8:
                // The HDMI state is not read from the push but fetched through a fresh heartbeat,
                // and the result arrives later in the callback.
                HeartbeatRequest.heartbeat(new HeartbeatRequest.HeartbeatCallback() {
                    @Override
                    public void onResult(int errorCode, int hdmiConnectState) {
                        // A nonzero error code or a negative state leaves the stored HDMI status
                        // alone and posts nothing.
                        if (errorCode == 0 && hdmiConnectState >= 0) {
                            VodUtil.getInstance().setHDMIStatus(AppApplication.getInstance(), hdmiConnectState);
                            // The posted label comes from the push type, not from
                            // hdmiConnectState: type 7 posts HDMI_ON and type 8 posts HDMI_OFF.
                            EventBus.getDefault().post(new TextValue(TextUtils.equals(DeviceEventHandler.DEVICE_PUSH_7, event.msgType) ? "HDMI_ON" : "HDMI_OFF"));
                        }
                    }
                });
                break;

            case DEVICE_PUSH_11:
                FirewareUpgradeChecker.getInstance().checkMustUpgrade();
                break;

            default:
                break;
        }

    }

    @Override
    public void handleMessage(String msg) {

        XLLog.d(TAG, "handleMessage msgType:" + getMessageType() + " ~ msg : " + msg);
        try {

            DeviceEventMessage eventMsg = GsonManager.getInstance().getPrettyGson().fromJson(msg, DeviceEventHandler.DeviceEventMessage.class);
            // timeStamp arrives in seconds and is scaled to milliseconds to match
            // System.currentTimeMillis; for example 1700000000 becomes 1700000000000. The event is
            // handled only if both the age check and the serial check pass.
            if (isNotTimeOut(eventMsg.timeStamp * 1000L) && isDeviceSnValid(eventMsg.deviceSn)) {
                dealEvent(eventMsg);
            }

        } catch (Exception e) {
            XLLog.d(TAG, "msg analysis error");
            e.printStackTrace();
        }

    }

    public long getTimeOutMillis() {
        return timeOutMillis;
    }

    public boolean isCheckDeviceSn() {
        return checkDeviceSn;
    }

    /**
     * JSON shape of a device push; timeStamp is in seconds and msgType selects the action in
     * dealEvent.
     */
    public static class DeviceEventMessage extends BaseJavaBean implements Serializable {

        public String deviceSn;
        public long timeStamp;
        public String msgType;
    }

}
