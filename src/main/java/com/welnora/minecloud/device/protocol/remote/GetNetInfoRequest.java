/*
 * Reads the router's network settings from the device when it is reachable locally, or through the
 * control server otherwise. The settings are the addressing type, DNS mode, IP, netmask, gateway
 * and two DNS servers. NetInfoResponse is the parsed reply handed to the caller. NetInfoModel
 * holds the same seven settings with value equality, so two sets of settings can be compared field
 * by field.
 */
package com.welnora.minecloud.device.protocol.remote;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.bean.DefaultResponse;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

/**
 * 获取路由器详情
 */
public class GetNetInfoRequest {

    /**
     * These strings are compared against the type and dnstype fields of both classes.
     */
    public final static String TYPE_STATIC = "static";//静态ip
    public final static String TYPE_DHCP = "dhcp";//自动获取ip
    public final static String DNS_MANUAL = "manual";//手动配置dns
    public final static String DNS_AUTOMATIC = "automatic";//自动获取dns

    public static class NetInfoResponse extends DefaultResponse {
        public String type; //dhcp or static
        public String dnstype; //"manual" or "automatic"
        public String ip;
        public String netmask;//子网掩码
        public String gateway;//网关
        public String dns1;
        public String dns2;

        /**
         * True only for exactly "dhcp"; null, "static" or any other text counts as not automatic.
         */
        public boolean isAutoIP(){
            return TYPE_DHCP.equals(type);
        }
        /**
         * True only for exactly "automatic"; a null dnstype counts as manual.
         */
        public boolean isAutoDNS(){
            return DNS_AUTOMATIC.equals(dnstype);
        }
    }

    /**
     * Holds only the seven network fields, with no rtn or msg, so equality covers just the
     * settings.
     */
    public static class NetInfoModel extends BaseJavaBean{
        public String type; //dhcp or static
        public String dnstype; //"manual" or "automatic"
        public String ip;
        public String netmask;
        public String gateway;
        public String dns1;
        public String dns2;

        /**
         * Compares all seven fields null-safely, so a null ip equals only another null ip. Because
         * getClass is compared, a subclass instance never equals a NetInfoModel.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NetInfoModel model = (NetInfoModel) o;

            if (type != null ? !type.equals(model.type) : model.type != null) return false;
            if (ip != null ? !ip.equals(model.ip) : model.ip != null) return false;
            if (netmask != null ? !netmask.equals(model.netmask) : model.netmask != null)
                return false;
            if (gateway != null ? !gateway.equals(model.gateway) : model.gateway != null)
                return false;
            if (dnstype != null ? !dnstype.equals(model.dnstype) : model.dnstype != null)
                return false;
            if (dns1 != null ? !dns1.equals(model.dns1) : model.dns1 != null) return false;
            return dns2 != null ? dns2.equals(model.dns2) : model.dns2 == null;

        }

        /**
         * The usual multiply-by-31 fold over the same seven fields, with null counting as 0, so
         * equal models get equal hashes.
         */
        @Override
        public int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + (ip != null ? ip.hashCode() : 0);
            result = 31 * result + (netmask != null ? netmask.hashCode() : 0);
            result = 31 * result + (gateway != null ? gateway.hashCode() : 0);
            result = 31 * result + (dnstype != null ? dnstype.hashCode() : 0);
            result = 31 * result + (dns1 != null ? dns1.hashCode() : 0);
            result = 31 * result + (dns2 != null ? dns2.hashCode() : 0);
            return result;
        }

        public boolean isAutoIP(){
            return TYPE_DHCP.equals(type);
        }
        public boolean isAutoDNS(){
            return DNS_AUTOMATIC.equals(dnstype);
        }
    }

    public interface NetInfoCallback {
        void onResult(int rtn, String msg, NetInfoResponse response);
    }

    /**
     * callback must not be null; no branch checks it.
     */
    public static void getNetInfo(final NetInfoCallback callback) {
        if (UrlConstantsDevice.isConnected()) {
            String url = UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=netcfg&func=get_network";
            OkGo.get(url).execute(new BaseCallBackDevice() {
                @Override
                public void onRequestFailed(int code, String msg, Response response) {
                    // An HTTP-level failure passes its code and message through, with no settings.
                    callback.onResult(code, msg, null);
                }

                @Override
                public void onErrorMessage(Exception e, String msg) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
                }

                @Override
                public void onResult(String result) {
                    parseNetInfo(callback, result);
                }
            });

        } else {
            GetRequest request = OkGo.get(ApiEndpoints.CONTROL_BASE_URL + "/getNetInfo")
                    .params("deviceid", DeviceManager.getInstance().getDeviceId())
                    .params("appversion", AppApplication.getVersionName())
                    .params("v", 1)
                    .params("ct", 1);
            request.execute(new BaseCallBack() {
                @Override
                public void onResult(int rtn, String msg, Response response) {
                    // A non-success reply from the server reports its rtn and msg with no
                    // settings.
                    callback.onResult(rtn, msg, null);
                }

                @Override
                public void onFailure(Exception e, String msg) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
                }

                @Override
                public void onSuccess2(String result) {
                    // Removes the server wrapper before parsing, so both paths parse the same
                    // shape.
                    String reply = extractResult(result);
                    parseNetInfo(callback, reply);
                }
            });


        }
    }

    /**
     * Unlike the other requests here, success ignores the reply's rtn: any non-null parse result
     * is reported as 0 with an empty message. A null or empty reply parses to null and falls
     * through, as does malformed JSON after the catch. Both then report the analysis code with the
     * parse_fail text.
     */
    private static void parseNetInfo(final NetInfoCallback callback, String reply) {
        try{
            final NetInfoResponse response = new Gson().fromJson(reply, NetInfoResponse.class);
            if (response != null) {
                callback.onResult(0, "", response);
                return;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, ResourceUtils.getString(R.string.parse_fail), null);

    }
}
