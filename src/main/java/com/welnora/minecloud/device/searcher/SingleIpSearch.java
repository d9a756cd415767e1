/*
 * Checks whether one known IP address answers as the current device. searchOnce sends a single
 * JSON request by UDP unicast to that address on port 19100, and receiveResponse, which SearchBase
 * calls in a loop until the timeout, parses each reply. A reply that passes the sign check updates
 * the device time offset. found becomes true only if that reply came from the target address with
 * the current device's serial number, and callers read it after the timeout.
 */
package com.welnora.minecloud.device.searcher;

import android.text.TextUtils;

import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.util.XLLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网 IP 单播发现设备
 */
public class SingleIpSearch extends SearchBase {

    private static final String TAG = "DeviceSearch-" + SingleIpSearch.class.getSimpleName();
    /**
     * A datagram longer than 512 bytes is truncated to this length; the cut-off JSON then fails to
     * parse and is ignored.
     */
    private byte[] receiveBuffer = new byte[512];
    private String targetIp;
    /**
     * Starts false and is only ever set to true, never reset.
     */
    public boolean found = false;

    public SingleIpSearch(String targetIp) {
        this.targetIp = targetIp;
    }

    /**
     * 发送单播消息(扫描局域网设备)
     */
    @Override
    protected void searchOnce() {
        // An empty target address sends nothing, so found stays false.
        if (!TextUtils.isEmpty(targetIp)) {
            XLLog.d(TAG, "发送(IP单播) " + "ENTER" + " sn=" + DeviceManager.getInstance().getDeviceSn());
            try {
                // {"type":0,"seq":3,"device_sn":"<sn>"}
                String request = buildRequest(3);
                XLLog.d(TAG, "发送IP单播信息：" + request + " to " + targetIp);
                byte[] requestBytes = request.getBytes();
                DatagramPacket packet = new DatagramPacket(requestBytes, requestBytes.length,
                        InetAddress.getByName(targetIp), 19100);
                if (getSocket() != null) {
                    getSocket().send(packet);
                }
            } catch (UnknownHostException e) {
                XLLog.d(TAG, "发送(IP单播) " + "UnknownHostException");
                e.printStackTrace();
            } catch (JSONException e) {
                XLLog.d(TAG, "发送(IP单播) " + "JSONException");
                e.printStackTrace();
            } catch (IOException e) {
                XLLog.d(TAG, "发送(IP单播) " + "IOException");
                e.printStackTrace();
            } catch (Exception e) {
                XLLog.d(TAG, "发送(IP单播) " + "Exception");
                e.printStackTrace();
            }
            XLLog.d(TAG, "发送(IP单播) " + "结束");
        }
    }

    /**
     * 接收设备响应
     */
    @Override
    protected void receiveResponse() {
        try {
            for (int i = 0; i < receiveBuffer.length; ++i) {
                receiveBuffer[i] = 0;
            }

            DatagramPacket datagramPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            // Without a reply, receive throws after 100 ms and the catch below swallows it. The
            // loop in SearchBase then re-checks the timeout flag, so the search ends within about
            // 100 ms of timedOut being set.
            getSocket().setSoTimeout(100);
            getSocket().receive(datagramPacket); // 阻塞接收局域网硬件设备响应

            String content = new String(receiveBuffer, 0, datagramPacket.getLength());
            XLLog.d(
                    TAG,
                    "发现近场设备（IP单播）~~~回包IP:" + datagramPacket.getAddress().getHostAddress()
                            + "~~~content:"
                            + (AppBuildConfig.FLAG_COMBINED ? content : "***"));

            // content 是 JSON 回包，含 device_sn、sign_rtn、device_time 等字段
            JSONObject message = new JSONObject(content);
            String ip = datagramPacket.getAddress().getHostAddress();
            String sn = message.optString("device_sn", "");
            // A missing sign_rtn yields -1, which passes the check below just as 0 and 1 do; a
            // sign_rtn of 2 skips both the offset update and found.
            int signRtn = message.optInt("sign_rtn", -1);
            long timestamp = message.optLong("device_time");

            if (signRtn <= 1) {
                // device_time is multiplied by 1000 before being stored, e.g. 1700 becomes
                // 1700000; a missing device_time gives 0.
                DevProtocolEncryptHelper.setTimeOffset(sn, timestamp * 1000);
                // A reply from another address, or with another or empty serial number, still
                // updates that device's time offset but leaves found unchanged.
                if (TextUtils.equals(ip, targetIp) && !TextUtils.isEmpty(sn)
                        && TextUtils.equals(sn, DeviceManager.getInstance().getDeviceSn())) {
                    found = true;
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected DatagramSocket getSocket() {
        return socket;
    }

}
