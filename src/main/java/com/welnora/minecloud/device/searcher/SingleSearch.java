package com.welnora.minecloud.device.searcher;

import android.text.TextUtils;

import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.manager.event.StatusCode;
import com.welnora.minecloud.util.NetworkUtils;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleSearch extends SearchBase {

    private static final String TAG = "DeviceSearch-" + SingleSearch.class.getSimpleName();

    /**
     * Reused for every reply and zeroed before each receive; a datagram longer than 512 bytes is
     * cut to the buffer size.
     */
    private byte[] receiveBuffer = new byte[512];

    private byte[] getBroadcastIp() {

        byte[] result = null;

        try {
            String ip = NetworkUtils.getIpAddress(AppApplication.getInstance());
            if (!TextUtils.isEmpty(ip)) {

                Pattern p = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
                Matcher m = p.matcher(ip);
                if (m.find()) {
                    XLLog.d(TAG, "getIpAddress ip = " + m.group());
                    String ip_1 = m.group(1);
                    String ip_2 = m.group(2);
                    String ip_3 = m.group(3);
                    byte[] bytes = new byte[]{(byte) Integer.valueOf(ip_1).intValue(), (byte) Integer.valueOf(ip_2).intValue(), (byte) Integer.valueOf(ip_3).intValue(), (byte) 255};
                    result = bytes;
                }
            }
        } catch (SocketException e) {
            XLLog.d(TAG, "getIpAddress SocketException");
        } catch (NumberFormatException e) {
            XLLog.d(TAG, "getIpAddress NumberFormatException");
        }

        return result;
    }

    @Override
    protected void searchOnce() {

        XLLog.d(TAG, "发送(单播) " + "ENTER" + " sn=" + DeviceManager.getInstance().getDeviceSn());
        String ip = null;
        // The unicast send has its own try, so a missing device or a failed send still lets both
        // broadcasts go out; a failure in the outer block skips whatever sends remain in this
        // round.
        try {
            try {
                //单播
                ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
                if (dev != null && !TextUtils.isEmpty(dev.getLanIp())) {
                    ip = dev.getLanIp();
                    byte[] bytes = null;
                    // The three sends build their requests with different arguments (3 here, 2 for
                    // the global broadcast, 1 for the subnet broadcast), so the payloads can
                    // differ per path.
                    String msg = buildRequest(3);
                    XLLog.d(TAG, "发送单播信息：" + msg + " to " + ip);
                    bytes = msg.getBytes();
                    DatagramPacket dp = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), 19100);
                    if (getSocket() != null) {
                        getSocket().send(dp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                XLLog.d(TAG, "发送(单播) " + "Exception : " + e);
            }

            //广播到255.255.255.255
            ip = "255.255.255.255";
            byte[] bytes = null;
            String msg = buildRequest(2);
            XLLog.d(TAG, "发送单播信息：" + msg + " to " + ip);
            bytes = msg.getBytes();
            DatagramPacket dp = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), 19100);
            if (getSocket() != null) {
                getSocket().send(dp);
            }

            //广播到根据ip算出来的局域网地址
            byte[] broadcastAddress = NetworkUtils.getBroadcastAddress(AppApplication.getInstance());

            //如果取不到地址，就用旧算法
            if (broadcastAddress == null) {
                broadcastAddress = getBroadcastIp();
            }
            // If both the platform-derived address and the /24 fallback are null, the subnet
            // broadcast is skipped.
            if (broadcastAddress != null) {

                ip = Arrays.toString(broadcastAddress);
                byte[] subnetBytes = null;
                String subnetMsg = buildRequest(1);
                XLLog.d(TAG, "发送单播信息：" + subnetMsg + " to " + ip);
                subnetBytes = subnetMsg.getBytes();
                DatagramPacket subnetPacket = new DatagramPacket(subnetBytes, subnetBytes.length, InetAddress.getByAddress(broadcastAddress), 19100);
                if (getSocket() != null) {
                    getSocket().send(subnetPacket);
                }
            }
        } catch (UnknownHostException e) {
            XLLog.d(TAG, "发送(单播) " + "UnknownHostException");
            e.printStackTrace();
        } catch (JSONException e) {
            XLLog.d(TAG, "发送(单播) " + "JSONException");
            e.printStackTrace();
        } catch (IOException e) {
            XLLog.d(TAG, "发送(单播) " + "IOException");
            e.printStackTrace();
        } catch (Exception e) {
            XLLog.d(TAG, "发送(单播) " + "Exception");
            e.printStackTrace();
        }

        XLLog.d(TAG, "发送(单播) " + "结束");
    }

    /**
     * With the 100 ms timeout, an empty network ends in a SocketTimeoutException, which the outer
     * empty catch absorbs along with any other failure, so a call never throws.
     */
    @Override
    protected void receiveResponse() {

        try {
            //每次都要清空，不然不正常
            for (int i = 0; i < receiveBuffer.length; i++) {
                receiveBuffer[i] = 0;
            }
            // 准备接收服务器返回来的信息
            DatagramPacket rec = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            getSocket().setSoTimeout(100);// 设置超时为100毫秒
            getSocket().receive(rec);

            // Only rec.getLength() bytes are decoded, with the platform default charset, so stale
            // bytes past the reply never reach the JSON parser.
            String content = new String(receiveBuffer, 0, rec.getLength());
            XLLog.d(TAG, "发现近场设备（单播）~~~回包IP:" + rec.getAddress().getHostAddress() + "~~~content:" + (AppBuildConfig.FLAG_COMBINED ? content : "***"));
            try {
                boolean alreadyListed = false;//防止重复ip
                JSONObject json = new JSONObject(content);
                String lanIP = rec.getAddress().getHostAddress();
                String deviceId = json.optString("device_id", "");
                String deviceName = json.optString("device_name", "");
                String deviceSn = json.optString("device_sn", "");
                String macAddress = json.optString("mac_address", "");
                // A missing sign_rtn defaults to -1, which passes the <= 1 check below; a value of
                // 2 or more drops the reply.
                int signRtn = json.optInt("sign_rtn", -1);
                long deviceTime = json.optLong("device_time");

                if (signRtn <= 1) {
                    // device_time is multiplied by 1000 before it is stored as the offset for this
                    // serial; this runs even when the serial or IP is empty.
                    DevProtocolEncryptHelper.setTimeOffset(deviceSn, deviceTime * 1000);
                    if (!TextUtils.isEmpty(lanIP) && !TextUtils.isEmpty(deviceSn)) {

                        List<ZQBDevice> deviceList = DeviceSearchManager.getInstance().getSearchResults();
                        // Walks backwards so removing index i does not shift entries not yet
                        // visited. Every entry with this IP is removed and the new device is
                        // appended, so a repeated reply refreshes the entry instead of duplicating
                        // it.
                        for (int i = deviceList.size() - 1; i >= 0; i--) {
                            if (lanIP.equals(deviceList.get(i).getLanIp())) {

                                deviceList.remove(i);

                                alreadyListed = true;
                            }
                        }

                        ZQBDevice foundDevice = new ZQBDevice();
                        foundDevice.setDeviceId(deviceId);
                        foundDevice.setDeviceName(deviceName);
                        foundDevice.setDeviceSn(deviceSn);
                        foundDevice.setMacAddress(macAddress);
                        foundDevice.setLanIp(lanIP);
                        deviceList.add(foundDevice);
                        // StatusCode(0) is posted only for the current device's serial, and only
                        // when its IP was not already listed, so later replies from the same IP
                        // post nothing.
                        if (!alreadyListed && TextUtils.equals(deviceSn, DeviceManager.getInstance().getDeviceSn())) {//本机没显示在界面上
                            XLLog.d(TAG, "近场发现：设备近场连接成功");
                            EventBus.getDefault().post(new StatusCode(0));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected DatagramSocket getSocket() {
        return socket;
    }
}
