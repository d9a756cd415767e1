/*
 * Sends a network configuration to the device and reports the answer as a return code and message.
 * The model is serialized to JSON once and then posted by one of two routes. When
 * UrlConstantsDevice reports a direct connection, it goes straight to the device. Otherwise it
 * goes to the cloud control endpoint with a signed query. Both routes finish in dispatchResponse,
 * with transport errors mapped to ErrorCode.NETWORK_BUSY_CODE and parse errors to
 * ErrorCode.ANALYSIS_ERROR_CODE, so the callback fires once per request.
 */
package com.welnora.minecloud.device.protocol.remote;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.bean.DefaultResponse;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class SetNetInfoRequest {

    /**
     * Receives rtn and msg from the device, the cloud or the local error codes; no route checks it
     * for null, so callers must pass an instance.
     */
    public interface ResultCallback {
        void onResult(int rtn, String msg);
    }

    public static void setNetInfo(GetNetInfoRequest.NetInfoModel netInfo, ResultCallback callback) {
        Gson gson = new Gson();
        // Serialized before the route is chosen, so both routes post the same JSON body.
        String json = gson.toJson(netInfo);
        if (UrlConstantsDevice.isConnected()) {
            StringBuilder urlBuilder = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
            urlBuilder.append("/sysmgr?opt=netcfg&func=set_network");
            OkGo.<String>post(urlBuilder.toString()).upJson(json).execute(new BaseCallBackDevice() {
                @Override
                public void onRequestFailed(int rtn, String msg, Response resp) {
                    callback.onResult(rtn, msg);
                }

                @Override
                public void onErrorMessage(Exception e, String msg) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg);
                }

                @Override
                public void onResult(String response) {
                    SetNetInfoRequest.dispatchResponse(callback, response);
                }
            });
            // Without this return the cloud request below would also be sent and the callback
            // would fire twice.
            return;
        }
        // Not reachable directly: send through the cloud endpoint with a signed query
        StringBuilder urlBuilder2 = new StringBuilder();
        urlBuilder2.append(ApiEndpoints.CONTROL_BASE_URL).append("/setNetInfo").append(ApiEndpoints.getAppVersionQuery());
        // The signed list holds four entries in this order: deviceid, v, appversion, ct; the URL
        // itself appends deviceid, v and ct after the version query, then the sign.
        List<String> params = new ArrayList<>();
        params.add("deviceid=" + DeviceManager.getInstance().getDeviceId());
        params.add("v=1");
        params.add("appversion=" + AppApplication.getVersionName());
        params.add("ct=1");
        urlBuilder2.append("&deviceid=").append(DeviceManager.getInstance().getDeviceId()).append("&v=1&ct=1&sign=").append(BaseCallBack.signParams(params));
        OkGo.<String>post(urlBuilder2.toString()).upJson(json).execute(new BaseCallBack() {
            @Override
            public void onResult(int rtn, String msg, Response resp) {
                callback.onResult(rtn, msg);
            }

            @Override
            public void onFailure(Exception e, String msg) {
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg);
            }

            @Override
            public void onSuccess2(String response) {
                // The cloud reply wraps the device answer, so extractResult pulls out the inner
                // part before it is parsed like a direct reply.
                SetNetInfoRequest.dispatchResponse(callback, BaseCallBack.extractResult(response));
            }
        });
    }

    /**
     * Gson returns null for an empty or null body, so getRtn then throws and the catch reports
     * ANALYSIS_ERROR_CODE, the same as for malformed JSON.
     */
    private static void dispatchResponse(ResultCallback callback, String response) {
        try {
            DefaultResponse defaultResponse = new Gson().fromJson(response, DefaultResponse.class);
            callback.onResult(defaultResponse.getRtn(), defaultResponse.getMsg());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, ErrorCode.getMessageByCode(ErrorCode.ANALYSIS_ERROR_CODE));
        }
    }
}
