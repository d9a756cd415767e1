/*
 * Wraps OkGo requests to the device API: before sending, it signs the request when encryption is
 * available, then routes the outcome to subclass hooks. A success passes the body to onResult,
 * stores it in ProtocolCache under the request URL when caching is enabled, and reports timing
 * stats. A failure first tries that cache when caching is enabled. Otherwise it sorts the failure
 * into a sign check, an HTTP status, a connection error or an unknown case, calls onRequestFailed
 * or onErrorMessage, and reports stats. The request captured in onBefore is the shared state later
 * callbacks use as the cache key, so onBefore must run first for caching to work.
 */
package com.welnora.minecloud.device.protocol;

import android.text.TextUtils;

import com.lzy.okgo.request.BaseRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.OneCloudBaseCallBack;
import com.welnora.minecloud.util.PathUtils;
import com.welnora.minecloud.util.ProtocolCache;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;
import com.welnora.stat.model.StatRequestMonitorModel;

import java.net.ConnectException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public abstract class BaseCallBackDevice extends OneCloudBaseCallBack {
    private static final String TAG = "BaseCallBackDevice";
    /**
     * Set by onBefore only when the URL is non-empty and stays null otherwise, which turns off
     * both cache reads and cache writes for this callback.
     */
    private BaseRequest request;

    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);
        // Requests with a null or empty URL are neither signed nor remembered.
        if (request != null && !TextUtils.isEmpty(request.getUrl())) {
            if (DevProtocolEncryptHelper.isEncryptionAvailable()) {
                int requestType = getRequestType();
                // GET requests carry the signature as query parameters. The true flag replaces any
                // existing value, so calling onBefore twice adds no duplicates.
                if ("GET".equalsIgnoreCase(request.getMethod())) {
                    // The timestamp is the current time in seconds adjusted by an offset tied to
                    // the device serial. The same value feeds both the sign and req_time, so the
                    // two always match.
                    long currTime = DevProtocolEncryptHelper.currentSecondsWithOffset(DeviceManager
                            .getInstance().getDeviceSn());
                    request.params("sign", DevProtocolEncryptHelper.computeSign(request.getUrl(), currTime,
                            requestType), true);
                    request.params("req_time", currTime, true);
                    request.params("req_type", requestType, true);
                } else {
                    // Other methods get the signature appended to the URL itself. This is skipped
                    // when the URL already has a non-empty sign parameter, so a reused request is
                    // not signed twice.
                    HashMap<String, String> map = PathUtils.getUrlParams(request.getUrl());
                    if (map == null || TextUtils.isEmpty(map.get("sign"))) {
                        // The sign is computed from the URL before the sign parameter is added.
                        // The separator depends on whether a query exists: a URL ending in /fmgr
                        // gets ?, while one ending in /fmgr?opt=rename gets &.
                        String url = request.getUrl();
                        if (request.getUrl().contains("?")) {
                            request.url(request.getUrl() + "&" + DevProtocolEncryptHelper.buildSignParam
                                    (url, requestType));
                        } else {
                            request.url(request.getUrl() + "?" + DevProtocolEncryptHelper.buildSignParam
                                    (url, requestType));
                        }
                    }
                }
            }
            this.request = request;
        }

    }

    /**
     * Order matters here. When caching is enabled and a cached body exists, it is delivered
     * through onResult and the method returns early, so neither failure hook nor stat report runs.
     */
    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
        // 如果需要，请求失败的时候尝试返回缓存
        if (shouldCacheResponse()) {
            if (request != null) {
                String cached = ProtocolCache.readProtocolCache(request.getUrl());
                if (!TextUtils.isEmpty(cached)) {
                    onResult(cached);
                    return;
                }
            }
        }
        String msg;
        // A failed sign check takes priority over the HTTP status: it is reported with the
        // forbidden code and the sign-failure text instead of the raw status.
        if (DevProtocolEncryptHelper.isSignError(response)) {
            int code = DevProtocolEncryptHelper.HTTP_FORBIDDEN;
            msg = "" + code;
            onRequestFailed(code, ResourceUtils.getString(R.string.net_sign_validate_fail), response);
        } else {
            //请求失败
            if (response != null) {
                // With a response, the HTTP status becomes both the code and part of the message;
                // for example, a 500 yields the request_fail_with_code text formatted with 500.
                int code = response.code();
                msg = "" + response.code();
                XLLog.d(TAG, "onError http error code = " + msg);
                if (msg.matches("-?\\d+")) {
                    onRequestFailed(code, String.format(ResourceUtils.getString(R.string.request_fail_with_code),
                            Integer.parseInt("" + response.code())), response);
                } else {
                    onRequestFailed(code, String.format(ResourceUtils.getString(R.string.request_fail_with_message),
                            msg), response);
                }
            } else if (e == null) {
                msg = ResourceUtils.getString(R.string.request_fail_unknow);
                XLLog.d(TAG, "onError exception msg = " + msg);
                onErrorMessage(e, msg);
            } else {
                // A refused connection gets the tunnel-network message when the application
                // instance exists. Otherwise, and for every other exception, the exception's own
                // message is formatted into the text.
                if (e instanceof ConnectException) {
                    if (AppApplication.getInstance() != null) {
                        msg = AppApplication.getInstance().getString(R.string.msg_error_coturn_net);
                    } else {
                        msg = String.format(ResourceUtils.getString(R.string.request_fail_with_message),
                                e.getMessage());
                    }
                } else {
                    msg = String.format(ResourceUtils.getString(R.string.request_fail_with_message),
                            e.getMessage());
                }
                XLLog.d(TAG, "onError exception msg = " + msg);
                onErrorMessage(e, msg);
            }
        }
        // 上报
        reportRequestStat(msg, response);
    }

    /**
     * Called for sign failures and for responses that carry an HTTP status; it receives that
     * status or the forbidden code, plus a display message.
     */
    public abstract void onRequestFailed(int code, String message, Response response);

    /**
     * Called when there is no response; the exception argument may be null.
     */
    public abstract void onErrorMessage(Exception e, String message);


    /**
     * The converter's result must be a String, or this cast throws.
     */
    @Override
    public void onSuccess(Object response, Call call, Response httpResponse) {
        String body = (String) response;
        handleResponse(body, call, httpResponse);

    }

    /**
     * onResult runs before the cache write, so the subclass receives the body first. The body is
     * then cached under the URL saved by onBefore, and every success ends with a stat report.
     */
    @Override
    public void handleResponse(String body, Call call, Response response) {
        super.handleResponse(body, call, response);
        this.onResult(body);
        if (shouldCacheResponse() && request != null) {
            // 如果需要，请求成功的时候缓存结果
            ProtocolCache.writeProtocolCache(request.getUrl(), body);
        }
        // 上报
        reportRequestStat(body, response);
    }

    public abstract void onResult(String body);

    /**
     * 是否需要缓存下来
     */
    public boolean shouldCacheResponse() {
        // Off by default. Subclasses return true to turn on both caching on success and the cache
        // fallback on failure.
        return false;
    }

    public int getRequestType() {
        // Default request type, used in the signature and sent as req_type. Subclasses override it
        // to sign with another type.
        return 1;
    }

    private String requestToString(Call call) {
        return call != null ? (call.request() != null ? call.request().toString() : null) : null;
    }

    /**
     * Builds one monitoring record from the OkHttp response. Duration is received time minus sent
     * time in milliseconds; for example, 1200 and 1450 give 250. Any exception, including one from
     * a null response on the failure path, is caught and printed, so reporting never breaks the
     * callback.
     */
    private void reportRequestStat(String returnData, Response response) { // 上报
        try {
            StatRequestMonitorModel model = new StatRequestMonitorModel();
            model.setDomain(response.request().url().host());
            model.setUser_id(UserCenter.getInstance().getUserId());
            model.setDsn(DeviceManager.getInstance().getDeviceSn());
            model.setRequest_time("" + response.sentRequestAtMillis());
            model.setRequest_duration(String.valueOf(response.receivedResponseAtMillis() - response
                    .sentRequestAtMillis()));
            model.setRequest_result("" + response.code());
            model.setRtn(0);
            model.setRs(0);
            // Only the path and the opt/func parts of the URL are reported; other parameters, such
            // as the signature, are dropped.
            model.setRequest_uri(extractRequestPath(response.request().url().toString()));
            model.setNc(StatManager.getInstance().getLogSink().getNetType());
            model.setClient_Version(AppApplication.getVersionName());
            // The firmware version is added only when a current device is known.
            if (DeviceManager.getInstance().getCurrentDevice() != null) {
                model.setDver(DeviceManager.getInstance().getCurrentDevice().getVersion());
            }
            XLLog.d(TAG, model.toString());
            StatManager.cacheObject("COMMON", model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the last path segment and, from the query, only the opt and func parameters, with opt
     * always first. For example, /sysmgr?func=reboot&x=1&opt=mnt gives
     * /sysmgr?opt=mnt&func=reboot, and /fmgr?opt=querydir&sign=s gives /fmgr?opt=querydir. An
     * empty URL gives an empty string.
     */
    protected String extractRequestPath(String url) {
        String requestPath = "";
        if (!TextUtils.isEmpty(url)) {
            String optString = "";
            String funcString = "";
            String[] urlParts = url.split("\\?");
            if (!TextUtils.isEmpty(urlParts[0])) {
                requestPath = urlParts[0].substring(urlParts[0].lastIndexOf("/"));
            }
            // 没有查询参数时按空串处理
            String query = urlParts.length > 1 ? urlParts[1] : "";
            if (!TextUtils.isEmpty(query)) {
                if (!TextUtils.isEmpty(query)) {
                    String[] params;
                    params = query.split("&");
                    // If opt or func appears more than once, the last occurrence wins.
                    for (String param : params) {
                        if (!TextUtils.isEmpty(param) && param.startsWith("opt=")) {
                            optString = param;
                        } else if (!TextUtils.isEmpty(param) && param.startsWith("func=")) {
                            funcString = param;
                        }
                    }
                }
                if (!TextUtils.isEmpty(optString)) {
                    requestPath += "?" + optString;
                }
                if (!TextUtils.isEmpty(funcString)) {
                    requestPath += (TextUtils.isEmpty(optString) ? "?" : "&") + funcString;
                }
            }
        }
        return requestPath;
    }
}
