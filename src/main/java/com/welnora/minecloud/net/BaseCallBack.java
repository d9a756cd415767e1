/*
 * Base OkGo callback that signs outgoing requests and sorts incoming replies into success and
 * failure. Before sending, onBefore sets the User-Agent and Cookie headers and, for requests
 * without a preset media type, the default nc and pc params plus an MD5 sign. Replies reach
 * handleResponse through onSuccess, which stores Set-Cookie values and then checks the JSON for
 * session and upgrade codes to pick onSuccess2 or onFailure. Transport errors go to onError, which
 * calls onResult when an HTTP response exists and onFailure otherwise.
 */
package com.welnora.minecloud.net;

import android.text.TextUtils;

import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.BaseBodyRequest;
import com.lzy.okgo.request.BaseRequest;
import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.manager.update.UpdateManager;
import com.welnora.minecloud.manager.user.UserLoginChecker;
import com.welnora.minecloud.util.DeviceInfo;
import com.welnora.minecloud.util.Md5Utils;
import com.welnora.minecloud.util.XLLog;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseCallBack extends OneCloudBaseCallBack {
    private static final String TAG = "BaseCallBack";

    public static final int RTN_SESSION_EXPIRED = 10302;// 登录态过期

    /**
     * Appends a parenthesised key=value list with version, device id and configured area to OkGo's
     * default agent string.
     */
    public static String getUserAgent() {
        final String ua = HttpHeaders.getUserAgent() + " (ver=" + AppApplication.getVersionName() + "&origin=1"
                + "&nc=GB" + "&did=" + DeviceInfo.getDeviceUuid(AppApplication.getInstance()) + "&area="
                + AppConfig.getInstance().getConfigOrDefault().area + ")";
        return ua;
    }

    /**
     * Sorts the caller's list in place, joins it with &, appends &key= and the session id, and
     * returns the MD5 hex. For example, [b=2, a=1] hashes "a=1&b=2&key=" followed by the session
     * id. An empty list hashes just "&key=" plus the session id, and null returns the empty
     * string.
     */
    public static String signParams(final List<String> params) {
        if (params == null) {
            return "";
        }
        Collections.sort(params);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i));
            if (i != params.size() - 1) {
                sb.append("&");
            }
        }
        sb.append("&");
        sb.append("key=").append(CookieManager2.getInstance().getSessionId());// 用户sessionid
        return Md5Utils.md5Hex(sb.toString());
    }

    /**
     * 添加headers数据
     */
    public static void addRequestHeaders(BaseRequest req) {
        final String userAgent = getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            req.headers("User-Agent", userAgent);
        }
        String cookieStr = CookieManager2.getInstance().getCookieHeader();
        req.headers("Cookie", cookieStr);

        // A body request whose private mediaType field is already set carries a raw body, so it
        // returns here without the default params or a sign. If reflection fails, the error is
        // printed and the params are still added.
        if (req instanceof BaseBodyRequest) {
            try {
                Field mediaTypeField = BaseBodyRequest.class.getDeclaredField("mediaType");
                mediaTypeField.setAccessible(true);
                if (mediaTypeField.get(req) != null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final String nc = req.getUrlParam("nc");
        final String pc = req.getUrlParam("pc");

        // Absent params get defaults; when FLAG_COMBINED is set, a caller that already supplied nc
        // or pc makes this throw so the clash shows up.
        if (TextUtils.isEmpty(nc)) {
            req.params("nc", "GB");
        } else if (AppBuildConfig.FLAG_COMBINED) {
            throw new RuntimeException("param ‘nc’ has used before , protocol url is : " + req.getUrl());
        }
        if (TextUtils.isEmpty(pc)) {
            req.params("pc", "meizu");
        } else if (AppBuildConfig.FLAG_COMBINED) {
            throw new RuntimeException("param ‘pc’ has used before , protocol url is : " + req.getUrl());
        }

        {// 签名
            LinkedHashMap<String, List<String>> urlParamsList = req.getParams().urlParamsMap;
            List<String> params = new LinkedList<>();
            // Every non-empty value of every URL param goes in, nc and pc included; a key with
            // several values adds one key=value entry each. Key order does not matter because
            // signParams sorts.
            for (String key : urlParamsList.keySet()) {
                if (urlParamsList.get(key) != null) {
                    for (String value : urlParamsList.get(key)) {
                        if (!TextUtils.isEmpty(value)) {
                            params.add(key + "=" + value);
                        }
                    }
                }
            }
            String sign = BaseCallBack.signParams(params);
            // Added only after the sign is computed, so it is never part of its own input.
            req.params("sign", sign);
        }


    }

    public static void saveCookies(Response response) {
        //保存cookie
        List<String> cookies = response.headers("Set-Cookie");
        // Each Set-Cookie header is passed to the cookie store separately.
        for (String cookie : cookies) {
            CookieManager2.getInstance().setCookiesFromHeader(cookie);
        }
    }

    public static boolean handleResponseError(String resp) {
        boolean result = false;
        try {
            JSONObject json = new JSONObject(resp);
            int iRet = json.optInt("iRet", 0);
            int rtn = json.optInt("rtn", 0);
            String errorMsg = "";
            if (json.has("sMsg")) {
                errorMsg = json.optString("sMsg");
            } else {
                errorMsg = json.optString("msg");
            }
            // The rtn check comes first, so a reply that carries both the expired rtn and the
            // login iRet only triggers checkSession. That branch leaves result false, so the
            // caller still treats the reply as success.
            if (rtn == RTN_SESSION_EXPIRED) {
                UserLoginChecker.getInstance().checkSession();
            } else if (iRet == ErrorCode.ERR_LOGIN.getCode()) {
                // True when tipSessionFailure showed or kept a dialog, which sends the reply to
                // onFailure.
                result = UserLoginChecker.getInstance().tipSessionFailure();
            } else if (iRet == ErrorCode.ERR_FORCE_UPGRADE.getCode()) {
                XLLog.logDebug(TAG, "强制升级url : " + errorMsg);
                UpdateManager.getInstance().handleUpdateMessage(errorMsg);
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Unwraps replies shaped as rtn 0 with a two-element result array whose first item is 0. For
     * example, {"rtn":0,"result":[0,{"a":1}]} returns {"a":1}. Any other shape, a missing rtn
     * (read as -1) or bad JSON returns the input unchanged.
     */
    public static String extractResult(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            int rtn = json.optInt("rtn", -1);
            if (rtn == 0) {
                JSONArray jsonArray = json.optJSONArray("result");
                if (jsonArray != null && jsonArray.length() == 2) {
                    int respCode = jsonArray.optInt(0, -1);
                    if (respCode == 0) {
                        resp = jsonArray.optString(1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public abstract void onResult(final int code, final String resp, final Response response);

    public abstract void onFailure(final Exception ex, final String turnTip);

    public abstract void onSuccess2(final String json);

    /**
     * 保存cookie
     * <p/>
     * 对返回数据进行错误处理
     */
    @Override
    public void handleResponse(String resp, Call call, Response response) {
        // Cookies are saved before error handling, so new cookies are stored even when the reply
        // is routed to onFailure. In that case the raw reply text is passed as turnTip.
        super.handleResponse(resp, call, response);
        if (response != null) {// 保存cookie
            saveCookies(response);
        }
        if (!handleResponseError(resp)) {// 返回业务成功数据
            onSuccess2(resp);
        } else {
            onFailure(null, resp);
        }
    }

    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);
        addRequestHeaders(request);
    }

    /**
     * 网络请求错误处理
     */
    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
        // With an HTTP response, its status code goes to onResult together with the ERR_HTTP_CODE
        // message, and cookies from that response are kept.
        if (response != null) {
            saveCookies(response);
            onResult(response.code(), ErrorCode.ERR_HTTP_CODE.getMessage(), response);
        } else {
            // With no response, a null exception is replaced by one carrying the UNWORK message;
            // every no-response path ends in onFailure with the NETWORK_BUSY message.
            if (e == null) {
                e = new RuntimeException(ErrorCode.UNWORK.getMessage());
            } else {
                if (e instanceof ConnectException) {// 当前网络较差提示
                    onFailure(e, ErrorCode.NETWORK_BUSY.getMessage());
                    return;
                }
            }
            onFailure(e, ErrorCode.NETWORK_BUSY.getMessage());
        }
    }

    @Override
    public void onSuccess(Object s, Call call, Response response) {
        // The body is expected to be a String here.
        handleResponse((String) s, call, response);
    }
}
