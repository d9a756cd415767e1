/*
 * Wraps the HTTP string callback so that requests are signed before they are sent and failures are
 * turned into readable messages. onBefore adds sign parameters in one of two ways: for GET, as
 * separate query params when signing is on and no sign is present; otherwise by rewriting the URL
 * through addSignParams. onError sorts failures into sign errors, HTTP status errors and transport
 * exceptions. onSuccess logs the body and passes it on. Subclasses get results through doSuccess,
 * doException and doHttpError, after the parent callback's monitoring hooks have run.
 */
package com.cyvolio.yueyangvod.net.base;

import android.text.TextUtils;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.VodApplication;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class BaseCallBackDevHDMI extends OneCloudBaseCallBack {
    private static final String TAG = "BaseCallBackDevHDMI";

    /**
     * Returns the request's string form, or null when there is no call or request.
     */
    private String getCallUrl(Call call) {
        if (call == null || call.request() == null) {
            return null;
        }

        return call.request().toString();
    }

    @Override
    public void onBefore(com.lzy.okgo.request.BaseRequest request) {
        super.onBefore(request);
        String url = "";
        if (request != null) {
            url = request.getUrl();
        }

        // With a null request or empty URL no signing happens, and only the log line below runs.
        if (request != null && !TextUtils.isEmpty(url)) {
            String method = request.getMethod();
            if ("GET".equalsIgnoreCase(method)) {
                // Checking for an existing sign param keeps a request that the caller already
                // signed from being signed twice.
                if (UrlConstants.shouldLanProtocolSecret()
                        && TextUtils.isEmpty(request.getUrlParam("sign"))) {

                    try {
                        String signMapping = UrlConstants.getSignParams(url, UrlConstants.SIGN_TIME_OUT_NORMAL);
                        // Expects "k=v&k2=v2". An empty result splits to [""], so pair[1] throws and
                        // the request goes out unsigned. A value that itself contains "=" keeps
                        // only its first piece.
                        String[] split = signMapping.split("&");
                        for (String s : split) {
                            String[] pair = s.split("=");
                            request.params(pair[0], pair[1], true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // For non-GET, addSignParams returns the URL unchanged for file URLs, when signing
                // is off, or when a sign is already present.
                url = UrlConstants.addSignParams(url, UrlConstants.SIGN_TIME_OUT_NORMAL);
                request.url(url);
            }
        }

        XLLogVod.d(TAG, "onBefore url=" + url);
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);

        // Sign errors are checked first and reported with the fixed code 403, even when a response
        // with its own status exists.
        if (UrlConstants.isSignError(response)) {
            String msg = getString(R.string.net_sign_validate_fail, e == null ? "Sign Error" : e.getMessage());
            doHttpError(UrlConstants.SIGN_ERROR_HTTP_CODE, msg, response);
        } else if (response != null) {
            int stateCode = response.code();
            XLLogVod.d(TAG, "onError http error code = " + stateCode);
            // Without an application context the fallback template ends in "(%d)", which
            // String.format fills with the status, e.g. "Error Code(500)" when e is null.
            String format = String.format(getString(R.string.request_fail_with_code, (e == null ? "Error Code" : e.getMessage()) + "(%d)"), stateCode);
            doHttpError(stateCode, format, response);
        } else {
            String msg;
            if (e == null) {
                msg = getString(R.string.unknow_message, "UNKNOWN");
            } else if (e instanceof ConnectException) {
                // A ConnectException means no connection could be made, so it gets its own message
                // instead of the generic one.
                msg = getString(R.string.msg_error_coturn_net, e.getMessage());
            } else {
                // The fallback template is the message plus "(%s)", which is then filled with the
                // same message again.
                msg = String.format(getString(R.string.request_fail_with_message, e.getMessage() + "(%s)"), e.getMessage());
            }
            XLLogVod.d(TAG, "onError exception msg = " + msg);
            doException(e, msg);
        }
    }

    @Override
    public void onSuccess(String s, Call call, Response response) {
        // The parent runs first so its request stats are recorded before the subclass handles the
        // body.
        super.onSuccess(s, call, response);
        XLLogVod.d(TAG, "onSuccess result=" + s);
        doSuccess(s);
    }

    public abstract void doSuccess(String rsp);

    public abstract void doException(Exception e, String msg);

    public abstract void doHttpError(int code, String msg, Response response);

    /**
     * Returns the resource text as-is when the application context exists; def is used only when
     * there is no context.
     */
    private String getString(int resId, String def) {
        if (VodApplication.getContext() != null) {
            return VodApplication.getContext().getString(resId);
        }
        return def;
    }
}
