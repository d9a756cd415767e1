package com.welnora.minecloud.net.bind;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.bean.DefaultResponse;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.ErrorCode;

import okhttp3.Response;

/**
 * 解除设备与当前账号的绑定
 */
public class UnBindDeviceRequest {

    public interface UnbindCallback {
        void onResult(int code, String msg);
    }

    public static void unbind(String deviceId, final UnbindCallback callback) {
        OkGo.get(ApiEndpoints.CONTROL_BASE_URL + ApiEndpoints.PEER_UNBIND_PATH)
                .params("deviceid", deviceId)
                .params("appversion", AppApplication.getVersionName())
                .params("v", 1)
                .params("ct", 1)
                .execute(new BaseCallBack() {
                    @Override
                    public void onResult(int code, String msg, Response response) {
                        callback.onResult(code, msg);
                    }

                    @Override
                    public void onFailure(Exception e, String msg) {
                        callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), msg);
                    }

                    @Override
                    public void onSuccess2(String result) {
                        try {
                            DefaultResponse response = new Gson().fromJson(result, DefaultResponse.class);
                            callback.onResult(response.getRtn(), response.getMsg());
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage());
                        }
                    }
                });
    }
}
