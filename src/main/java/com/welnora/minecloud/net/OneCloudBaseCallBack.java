/*
 * String callback that reads the "rtn" field from each body and records request statistics for two
 * control hosts. On success the body's rtn is parsed and reported, and on error rtn -1 is
 * reported. Recording happens only when a network is active, the HTTP response is present and its
 * host is one of the two named control hosts. The record holds user, device serial, timing, HTTP
 * code, rtn, the path without the query, network type and versions, and it is queued in
 * StatManager under "COMMON".
 */
package com.welnora.minecloud.net;

import android.text.TextUtils;

import com.lzy.okgo.callback.StringCallback;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;
import com.welnora.stat.model.StatRequestMonitorModel;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求回调，返回的rtn不是http code，需要从onSuccess中的body中获取
 */

public class OneCloudBaseCallBack extends StringCallback {
    String TAG = OneCloudBaseCallBack.class.getSimpleName();

    private void reportStats(int rtn, Response response) {
        if (WirelessUtils.isActiveNetworkConnected(AppApplication.getInstance().getApplicationContext())) {
            try {
                if (response != null) {
                    StatRequestMonitorModel data = new StatRequestMonitorModel();

                    String domain = response.request().url().host();
                    data.setDomain(domain);

                    // Other hosts are not recorded.
                    if ("control.cloud.example".equals(domain) || "control-remotedl.cloud.example".equals(domain)) {

                        data.setUser_id(UserCenter.getInstance().getUserId());
                        data.setDsn(DeviceManager.getInstance().getDeviceSn());
                        data.setRequest_time(response.sentRequestAtMillis() + "");
                        // Duration in milliseconds, from OkHttp's send and receive timestamps.
                        data.setRequest_duration((response.receivedResponseAtMillis() - response.sentRequestAtMillis()) + "");
                        data.setRequest_result(response.code() + "");
                        data.setRtn(rtn);
                        // rs is 0 only when rtn is 0, and -1 otherwise.
                        data.setRs(rtn == 0 ? 0 : -1);

                        String fullUrl = response.request().url().toString();
                        int i = fullUrl.indexOf(domain);
                        String url = "";
                        if (fullUrl.contains("?")) {
                            url = fullUrl.substring(domain.length() + i, fullUrl.indexOf("?"));
                            XLLog.d(TAG, "有？ = " + url);
                        } else {
                            url = fullUrl.substring(domain.length() + i);
                            XLLog.d(TAG, "没有？ = " + url);
                        }

                        data.setRequest_uri(url);
                        data.setNc(StatManager.getInstance().getLogSink().getNetType());
                        data.setClient_Version(AppApplication.getVersionName());
                        if (DeviceManager.getInstance().getCurrentDevice() != null) {
                            data.setDver(DeviceManager.getInstance().getCurrentDevice().getVersion());
                        }

                        XLLog.d(TAG, data.toString());

                        StatManager.cacheObject("COMMON", data);
                    }
                }
            } catch (Exception e) {
                // Errors here are only printed, so recording never affects the request result.
                e.printStackTrace();
            }

        }
    }

    public void handleResponse(String response, Call call, Response httpResponse) {
        int rtn = parseRtn(response);
        reportStats(rtn, httpResponse);
    }

    //解析rtn
    public int parseRtn(String response) {
        int rtn = 0;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject obj = new JSONObject(response);
                rtn = obj.optInt("rtn", RequestException.SUCCESS_CODE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rtn;
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
        // rtn -1 is reported even when an HTTP response exists; reportStats skips the record when
        // response is null.
        reportStats(-1, response);
    }

    @Override
    public void onSuccess(String response, Call call, Response httpResponse) {
        String result = response;

        handleResponse(result, call, httpResponse);
    }

}
