/*
 * Looks up an integer prize type for a device serial, answering from AppConfig's stored activate
 * type when it is positive and otherwise POSTing to /activate/gettype. A lookup that returns the
 * success code is written back into AppConfig, so a positive result lets later calls skip the
 * network. Every failure reports -1 as the prize type together with an ErrorCode or the server's
 * code.
 */
package com.welnora.minecloud.net.account;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.ErrorCode;

import okhttp3.Response;

import org.json.JSONObject;

public class PrizeTypeApi {

    public static void fetchPrizeType(String sn, PrizeTypeCallback callback) {
        int prizeType = AppConfig.getInstance().getActivateType();
        // Only positive values count as cached: 0 and -1 both go to the server.
        if (prizeType > 0) {
            callback.onResult(ErrorCode.SUCCEED.getCode(), "ok", prizeType);
        } else {
            requestPrizeType(sn, new PrizeTypeCallback() {
                @Override
                public void onResult(int code, String msg, int prizeType) {
                    // The value is stored on any success code, even -1 when the reply lacked
                    // prize_type; since -1 is not positive, the next call asks the server again.
                    if (code == ErrorCode.SUCCEED.getCode()) {
                        AppConfig.getInstance().setActivateType(prizeType);
                    }
                    callback.onResult(code, msg, prizeType);
                }
            });
        }
    }

    private static void requestPrizeType(String sn, final PrizeTypeCallback callback) {
        PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + "/activate/gettype" + ApiEndpoints.getAppVersionQuery())
                .params("sn", sn);
        request.execute(new BaseCallBack() {
            @Override
            public void onResult(int errorCode, String errMsg, Response response) {
                callback.onResult(errorCode, errMsg, -1);
            }

            @Override
            public void onFailure(Exception exception, String string) {
                callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), -1);
            }

            @Override
            public void onSuccess2(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int iRet = json.optInt("iRet", -1);
                    String sMsg = json.optString("sMsg", "");
                    int prizeType = -1;
                    if (iRet == ErrorCode.SUCCEED.getCode()) {
                        // If iRet is success but data is missing, optJSONObject returns null and
                        // the next line throws, which the catch reports as ERR_ANALYSIS.
                        JSONObject data = json.optJSONObject("data");
                        prizeType = data.optInt("prize_type", -1);
                    }

                    callback.onResult(iRet, sMsg, prizeType);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage(), -1);
                }
            }
        });
    }

    public interface PrizeTypeCallback {
        void onResult(int code, String msg, int prizeType);
    }
}
