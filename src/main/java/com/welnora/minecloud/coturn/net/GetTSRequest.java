/*
 * Fetches TURN server details for a device. requestTurnServer sends a signed GET with API version
 * 3 and the serial number. Gson parses the JSON body into GetTurnResponse, whose turn_server_addr
 * holds the address, credentials, mode, an optional session id and AES settings. The caller's
 * onGetTS gets -1 and a null body on HTTP, transport or parse failure, and the server's rtn and
 * msg otherwise. A set stat listener hears of each outcome.
 */
package com.welnora.minecloud.coturn.net;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.coturn.Coturn;
import com.welnora.minecloud.coturn.R;

import java.io.Serializable;
import java.util.Arrays;

import okhttp3.Response;

/**
 * 描述 ： 获取turn服务器信息</p>
 */
public class GetTSRequest {

    public interface CallBack {
        /**
         * getTSResponse is null whenever errorCode is -1 from a local failure.
         */
        void onGetTS(int errorCode, String errorDescription, GetTurnResponse getTSResponse);
    }

    @SuppressWarnings("unused")
    public static class GetTurnResponse implements Serializable {

        public int rtn;
        public String msg;
        /**
         * Gson fills this only if the JSON key matches the field name; if the key is absent, the
         * field stays null.
         */
        public TurnInfo turn_server_addr;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("GetTurnResponse{");
            sb.append("rtn=").append(rtn);
            sb.append(", msg='").append(msg).append('\'');
            sb.append(", turn_server_addr=").append(turn_server_addr);
            sb.append('}');
            return sb.toString();
        }

        @SuppressWarnings("unused")
        public static class TurnInfo {
            public String ip;
            public int port;
            public String username;
            public String password;
            public int mode;
            public String sessionid;
            public boolean aes_on;
            public byte[] aes_key;

            public boolean isOneStepSupported() {
                // True for any non-empty sessionid such as "s1", and false when the server sends
                // none or an empty string.
                return !TextUtils.isEmpty(sessionid);
            }

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("TurnInfo{");
                sb.append("ip='").append(ip).append('\'');
                sb.append(", port=").append(port);
                sb.append(", username='").append(username).append('\'');
                sb.append(", password='").append(password).append('\'');
                sb.append(", mode=").append(mode);
                sb.append(", sessionid='").append(sessionid).append('\'');
                sb.append(", aes_on=").append(aes_on);
                sb.append(", aes_key=").append(Arrays.toString(aes_key));
                sb.append('}');
                return sb.toString();
            }
        }

    }

    public static void requestTurnServer(final Context context, final String cookie, final String deviceSN, final CallBack callBack) {
        // Only v and sn are set here; ct, appversion and sign are added by ApiCallback.onBefore
        // just before sending.
        GetRequest request = OkGo.get(ApiConfig.baseUrl + ApiConfig.turnServerPath)
                .params(ApiCallback.PARAM_KEY_VERSION, 3)
                .params("sn", deviceSN);
        ApiCallback apiCallback = new ApiCallback(context, cookie) {
            @Override
            public void doException(Exception e, String errorInfo) {
                if (Coturn.getStatListener() != null) {
                    Coturn.getStatListener().onGetTSError(null);
                }
                callBack.onGetTS(-1, errorInfo, null);
            }

            @Override
            public void doHttpError(int errorCode, String errorInfo, Response response) {
                // The HTTP status in errorCode is not passed on; callers see -1 and the formatted
                // message, which already contains the code.
                if (Coturn.getStatListener() != null) {
                    Coturn.getStatListener().onGetTSError(response);
                }
                callBack.onGetTS(-1, errorInfo, null);
            }

            @Override
            public void doSuccess(String jsonStr, Response response) {
                GetTurnResponse getTSResponse;
                int rtn;
                String msg;
                // A failure here, including one thrown by the stat listener's success hook,
                // reports -1 with parse_fail and fires onGetTSError with no response.
                try {
                    getTSResponse = new Gson().fromJson(jsonStr, GetTurnResponse.class);
                    if (Coturn.getStatListener() != null) {
                        Coturn.getStatListener().onGetTSSuccess(response, getTSResponse);
                    }
                    rtn = getTSResponse.rtn;
                    msg = getTSResponse.msg;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (Coturn.getStatListener() != null) {
                        Coturn.getStatListener().onGetTSError(null);
                    }
                    callBack.onGetTS(-1, context.getString(R.string.parse_fail), null);
                    return;
                }
                // Placed after the try, so an exception from the caller's onGetTS does not turn
                // into a second, parse-failure callback.
                callBack.onGetTS(rtn, msg, getTSResponse);
            }
        };
        request.execute(apiCallback);
    }

}
