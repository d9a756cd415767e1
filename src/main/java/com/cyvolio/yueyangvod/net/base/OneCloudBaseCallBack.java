/*
 * Base string callback that records a monitoring stat for each completed call. Both success and
 * error call statRequestMonitor with a result code: rtn from the JSON body on success, -1 on
 * error. A stat is kept only when the network is available, a response exists and its host is one
 * of two control hosts. The model gets user and device ids, timing, status, URI path, network type
 * and versions, and is cached under "COMMON".
 */
package com.cyvolio.yueyangvod.net.base;

import android.text.TextUtils;

import com.lzy.okgo.callback.StringCallback;
import com.welnora.stat.StatManager;
import com.welnora.stat.model.StatRequestMonitorModel;
import com.cyvolio.yueyangvod.VodApplication;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.utils.NetHelper;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class OneCloudBaseCallBack extends StringCallback {
    String TAG = "OneCloudBaseCallBack";

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
        statRequestMonitor(-1, response);
    }

    @Override
    public void onSuccess(String s, Call call, Response response) {
        // The body's rtn becomes the result code for the stat.
        int rtn = readJsonGetRtn(s);
        statRequestMonitor(rtn, response);
    }

    /**
     * Returns 0 for an empty body, non-JSON or a missing rtn, so those count as success in the
     * stats; {"rtn":-3} gives -3.
     */
    public int readJsonGetRtn(String json) {
        int rtn = 0;
        if (TextUtils.isEmpty(json)) {
            return rtn;
        }
        try {
            JSONObject jsonObject = new JSONObject(json.toString());
            rtn = jsonObject.getInt("rtn");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtn;
    }


    private void statRequestMonitor(int rs, Response response) {
        if (!NetHelper.isNetworkAvailable(VodApplication.getContext())) {
            return;
        }

        if (response == null) {
            return;
        }

        try {
            StatRequestMonitorModel model = new StatRequestMonitorModel();
            String domain = response.request().url().host();
            // Responses from any other host are ignored.
            if (!"control.cloud-service.example".equals(domain) && !"control-remotedl.cloud-service.example".equals(domain)) {
                return;
            }
            model.setUser_id(VodManager.getInstance().getAppDataListener().getUserId());
            model.setDsn(VodManager.getInstance().getAppDataListener().getDeviceSNCode());
            model.setRequest_time(response.sentRequestAtMillis() + "");
            // Uses the response timestamps, e.g. sent at 1000 and received at 1250 gives a
            // duration of 250 ms.
            long duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
            model.setRequest_duration(String.valueOf(duration));
            model.setRequest_result(response.code() + "");
            model.setRtn(rs);
            // rtn is kept as-is, while rs collapses any nonzero value to -1.
            model.setRs(rs == 0 ? 0 : -1);
            model.setDomain(domain);
            String url = response.request().url().toString();
            int index = url.indexOf(domain);
            String requestUri;
            if (url.contains("?")) {
                requestUri = url.toString().substring(index + domain.length(), url.toString().indexOf("?"));
            } else {
                requestUri = url.toString().substring(index + domain.length());
            }
            model.setRequest_uri(requestUri);
            String nc = StatManager.getInstance().getLogSink().getNetType();
            model.setNc(nc);
            model.setClient_Version(VodManager.getInstance().getAppDataListener().getAppVersion());
            model.setDver(VodManager.getInstance().getAppDataListener().getDeviceVersion());
            // Any failure while building the model is caught, so monitoring never breaks the
            // callback.
            StatManager.cacheObject("COMMON", model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
