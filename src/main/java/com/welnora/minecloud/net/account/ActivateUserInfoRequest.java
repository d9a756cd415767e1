/*
 * Asks the server for the device's activation user-info type and caches it in AppConfig.
 * activateUserInfo sends the request in the background and only stores the type when the reply
 * succeeds. getUserInfo answers from the cache when the cached type is above 1, and otherwise
 * requests the type, caches it and then passes the result on. Both go through postUserInfo, which
 * posts the device sn and turns every outcome into an (iRet, sMsg, type) triple, with -1 as the
 * type whenever none was read.
 */
package com.welnora.minecloud.net.account;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.util.XLLog;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 请求 activate/userinfo，成功时把结果类型缓存到 AppConfig
 */
public class ActivateUserInfoRequest {

    private static final String TAG = ActivateUserInfoRequest.class.getSimpleName();

    /**
     * Receives one outcome of the user-info request; infoType is -1 whenever the request failed or
     * no type was parsed.
     */
    public interface UserInfoCallback {
        void onResult(int iRet, String sMsg, int infoType);
    }


    /**
     * 静默请求Activate/userinfo
     */
    public static void activateUserInfo() {

        // With a null or empty sn the method logs and returns without any request, so the cached
        // type stays as it was.
        String sn = DeviceManager.getInstance().getDeviceSn();

        if (TextUtils.isEmpty(sn)) {
            XLLog.error(TAG, "TextUtils.isEmpty(sn)");
            return;
        }
        ActivateUserInfoRequest.postUserInfo(sn, new UserInfoCallback() {
            @Override
            public void onResult(int iRet, String sMsg, int infoType) {

                // Only a success code writes the cache, so a failed refresh keeps the previously
                // cached type.
                if (iRet == com.welnora.minecloud.net.ErrorCode.SUCCEED.getCode()) {

                    AppConfig.getInstance().setActivateUserInfoType(infoType);
                }

            }
        });


    }


    /**
     * 请求UserInfo接口
     * @param sn        设备sn
     * @param callback  回调
     */
    public static void getUserInfo(String sn,final UserInfoCallback callback) {

        // Cached values of 1 or below, including the -1 failure marker, count as absent. For
        // example, a cached 2 makes the callback run at once inside this call with SUCCEED and no
        // network use; a cached 1 sends a request and the callback runs later from the response
        // handler.
        int userInfoType = AppConfig.getInstance().getActivateUserInfoType();
        //看看缓存是否存在数据
        if (userInfoType > 1) {
            //存在，就直接回调结果
            callback.onResult(com.welnora.minecloud.net.ErrorCode.SUCCEED.getCode(),com.welnora.minecloud.net.ErrorCode.SUCCEED.getMessage() , userInfoType);
        } else {//缓存不存在

            ActivateUserInfoRequest.postUserInfo(sn, new UserInfoCallback() {
                @Override
                public void onResult(int iRet, String sMsg, int infoType) {
                    // The type is cached before the caller is told, so a getUserInfo call made
                    // from inside the caller's callback already finds the new value.
                    if (iRet == com.welnora.minecloud.net.ErrorCode.SUCCEED.getCode()) {

                        AppConfig.getInstance().setActivateUserInfoType(infoType);
                    }

                    // Forwarded for every outcome, including failures with infoType -1.
                    callback.onResult(iRet, sMsg, infoType);

                }
            });

        }
    }




    private static void postUserInfo(String sn, final UserInfoCallback callback) {

        // The sn is sent as a form parameter to /activate/userinfo, with the app-version query
        // appended to the URL.
        String url = ApiEndpoints.apiBaseUrl + "/activate/userinfo" + ApiEndpoints.getAppVersionQuery();

        PostRequest request = OkGo.post(url)
                .params("sn", sn);

        request.execute(new BaseCallBack() {
            @Override
            public void onFailure(Exception e, String toastMsg) {
                callback.onResult(com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getCode(), com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getMessage(), -1);
            }

            @Override
            public void onSuccess2(String resp) {
                try {
                    JSONObject obj = new JSONObject(resp);
                    // A reply without iRet yields -1, which is not the success code, so no type is
                    // read.
                    int iRet = obj.optInt("iRet" ,-1);
                    String sMsg = obj.optString("sMsg", "");
                    int type = -1;
                    // The type is read only on success. If that reply has no data object, the call
                    // on null throws and the catch below reports ERR_ANALYSIS with type -1.
                    if (iRet == com.welnora.minecloud.net.ErrorCode.SUCCEED.getCode()) {
                        JSONObject jsonObject = obj.optJSONObject("data");
                        type = jsonObject.optInt("type", -1);
                    }

                    callback.onResult(iRet, sMsg, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getCode(), com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getMessage(), -1);
                }
            }

            @Override
            public void onResult(int code, String msg, Response response) {
                // Passes BaseCallBack's code and message through unchanged, with no type.
                callback.onResult(code, msg,  -1);
            }
        });
    }

}
