/*
 * Asks the server for a device's relayed address and AES settings. exchangeRelayedAddr sends a
 * signed GET with API version 2, the device serial number and the caller's ip and port. It then
 * maps the outcome to a CallBack call: -1 with a message for HTTP, transport or parse failures, or
 * else the server's rtn, msg and parsed body. Each outcome is also reported to Coturn's stat
 * listener when one is set.
 */
package com.welnora.minecloud.coturn.net;

import android.content.Context;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.coturn.Coturn;
import com.welnora.minecloud.coturn.R;

import java.io.Serializable;
import java.util.Arrays;

import okhttp3.Response;

/**
 * 描述 ： 获取relayed Addr 等</p>
 */
public class ExchangeRelayedAddrRequest {

    public interface CallBack {
        /**
         * errorCode is -1 for local failures, and deviceTurnResponse is then null; otherwise it is
         * the server's rtn, which this code passes on without checking.
         */
        void onExchangeRelayedAddr(int errorCode, String errorDescription, DeviceTurnResponse deviceTurnResponse);
    }

    @SuppressWarnings("unused")
    public static class DeviceTurnResponse implements Serializable {

        public int rtn;
        public String msg;
        public RelayInfo relay_addr;
        public AesInfo aes;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DeviceTurnResponse{");
            sb.append("rtn=").append(rtn);
            sb.append(", msg='").append(msg).append('\'');
            sb.append(", relay_addr=").append(relay_addr);
            sb.append(", aes=").append(aes);
            sb.append('}');
            return sb.toString();
        }

        @SuppressWarnings("unused")
        public static class RelayInfo {
            public String ip;
            public int port;

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("RelayInfo{");
                sb.append("ip='").append(ip).append('\'');
                sb.append(", port=").append(port);
                sb.append('}');
                return sb.toString();
            }
        }

        @SuppressWarnings("unused")
        public static class AesInfo {
            public boolean aes_on;
            /**
             * Gson reads a byte[] from a JSON array of numbers.
             */
            public byte[] aes_key;

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("AesInfo{");
                sb.append("aes_on=").append(aes_on);
                sb.append(", aes_key=").append(Arrays.toString(aes_key));
                sb.append('}');
                return sb.toString();
            }
        }

    }

    public static void exchangeRelayedAddr(final Context context, final String cookie, final String deviceSN, String ip, int port, final CallBack callBack) {
        // OkGo sends this request and reports to the ApiCallback below. The cookie is both sent as
        // a header and used for signing.
        GetRequest request = OkGo.get(ApiConfig.baseUrl + ApiConfig.relayedAddrPath)
                .params(ApiCallback.PARAM_KEY_VERSION, 2)
                .params("sn", deviceSN)
                .params("ip", ip)
                .params("port", port);
        ApiCallback apiCallback = new ApiCallback(context, cookie) {
            @Override
            public void doException(Exception e, String errorInfo) {
                if (Coturn.getStatListener() != null) {
                    Coturn.getStatListener().onExchangeRelayedAddrError(null);
                }
                callBack.onExchangeRelayedAddr(-1, errorInfo, null);
            }

            @Override
            public void doHttpError(int errorCode, String errorInfo, Response response) {
                if (Coturn.getStatListener() != null) {
                    Coturn.getStatListener().onExchangeRelayedAddrError(response);
                }
                // The HTTP status code is dropped here; the caller gets -1 and the message, which
                // already contains the code.
                callBack.onExchangeRelayedAddr(-1, errorInfo, null);
            }

            @Override
            public void doSuccess(String jsonStr, Response response) {
                DeviceTurnResponse deviceTurnResponse;
                int rtn;
                String msg;
                // Any exception in this block, whether from Gson or from the stat listener's
                // success hook, ends as -1 with the parse_fail text and a call to the error hook.
                try {
                    deviceTurnResponse = new Gson().fromJson(jsonStr, DeviceTurnResponse.class);
                    if (Coturn.getStatListener() != null) {
                        Coturn.getStatListener().onExchangeRelayedAddrSuccess(response, deviceTurnResponse);
                    }
                    rtn = deviceTurnResponse.rtn;
                    msg = deviceTurnResponse.msg;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (Coturn.getStatListener() != null) {
                        Coturn.getStatListener().onExchangeRelayedAddrError(null);
                    }
                    callBack.onExchangeRelayedAddr(-1, context.getString(R.string.parse_fail), null);
                    return;
                }
                // Called outside the try, so an exception thrown by the caller's callback is not
                // reported as a parse failure.
                callBack.onExchangeRelayedAddr(rtn, msg, deviceTurnResponse);
            }
        };
        request.execute(apiCallback);
    }

}
