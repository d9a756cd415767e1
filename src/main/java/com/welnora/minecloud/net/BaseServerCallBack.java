/*
 * Wraps server HTTP calls in two halves. Before sending, it adds default parameters, a Cookie
 * header and an MD5 signature. After receiving, it saves cookies, handles app-wide error codes and
 * parses the body into the bean type given to the constructor. These extra steps run only when
 * forceServer is set or no device IP is known; on the local route the body goes straight to
 * parseResponse. parseResponse tries the wrapped result format first, falls back to reading the
 * whole body as the bean, and then hands the outcome to onResponse, or to interceptError and
 * showError, before onFinish runs.
 */
package com.welnora.minecloud.net;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.request.BaseRequest;
import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.update.UpdateManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.Md5Utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装了转换成jsonbean等操作的StringCallback
 */
public abstract class BaseServerCallBack<T extends BaseServerResponse> extends StringCallback {

    private static final String TAG = "BaseServerCallBack";
    private Class<T> responseClass;
    /**
     * Stays false with the one-argument constructor, so such requests follow whatever
     * UrlConstantsDevice.hasDeviceIp reports.
     */
    private boolean forceServer; //request是否强制公网

    public BaseServerCallBack(Class<T> clazz) {
        responseClass = clazz;
    }

    /**
     * @param forceServer 该请求是否强制走公网
     */
    public BaseServerCallBack(Class<T> clazz, boolean forceServer) {
        responseClass = clazz;
        this.forceServer = forceServer;
    }

    /**
     * Sorts the key=value strings in place, joins them with &, appends &key= plus the session id
     * and returns the MD5 hex of the whole. For example ["v=1","ct=1"] is hashed as
     * ct=1&v=1&key=<session id>, and an empty list is hashed as &key=<session id>.
     */
    public static String signParams(List<String> params) {
        if (params == null) {
            return "";
        }
        Collections.sort(params);
        StringBuilder keyBuilder = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            keyBuilder.append(param);

            if (i != params.size() - 1) {
                keyBuilder.append("&");
            }
        }
        keyBuilder.append("&");
        int keyStart = keyBuilder.length();
        String sessionId = CookieManager2.getInstance().getSessionId();
        keyBuilder.append("key=").append(sessionId);

        String sign = keyBuilder.toString();
        if (AppBuildConfig.DEBUG) {
            // 不输出签名密钥
            XLLog.d(TAG, "sign：" + sign.substring(0, keyStart) + "key=***");
        }
        sign = Md5Utils.md5Hex(sign);
        return sign;
    }

    public static void prepareRequest(BaseRequest request) {
        String sessionId = CookieManager2.getInstance().getCookieHeader();
        request.headers("Cookie", sessionId);
        if (AppBuildConfig.DEBUG) {
            // 不输出Cookie内容
            XLLog.d(TAG, "Cookie：" + (TextUtils.isEmpty(sessionId) ? "" : "***"));
        }
        //计算签名
        if (request.generateRequestBody() == null || HttpParams.MEDIA_TYPE_JSON != request.generateRequestBody().contentType()) {

            // Only requests without a JSON body are signed. The signature covers URL parameters
            // with non-empty values, and the sign parameter itself is added after it is computed.
            LinkedHashMap<String, List<String>> urlParamsMap = request.getParams().urlParamsMap;
            List<String> params = new LinkedList<>();
            for (String key : urlParamsMap.keySet()) {
                if (urlParamsMap.get(key) != null) {
                    for (String value : urlParamsMap.get(key)) {
                        if (!TextUtils.isEmpty(value)) {
                            params.add(key + "=" + value);
                        }
                    }
                }
            }
            String sign = signParams(params);
            request.params("sign", sign);
        }
    }

    /**
     * Passes each Set-Cookie header to CookieManager2 in turn; a response without such headers
     * changes nothing.
     */
    public static void saveCookies(Response response) {
        List<String> cookies = response.headers("Set-Cookie");
        for (String cookie : cookies) {
            CookieManager2.getInstance().setCookiesFromHeader(cookie);
        }
    }

    /**
     * 统一处理错误，比如强制升级
     *
     * @param s
     * @return true代表已处理，不需要后面的操作
     */
    public static boolean handleCommonError(String s) {
        // Returns true only when the code was handled here. Login expiry opens the login screen
        // unless it is already on top, the force-upgrade code hands msg to UpdateManager, and
        // 10201 shows the network-error string resource. A body that is not a JSON object is
        // treated as not handled.
        try {
            JSONObject jsonObject = new JSONObject(s);
            int rtn = jsonObject.optInt("rtn", 0);
            String msg = jsonObject.optString("msg");

            if (rtn == ErrorCode.ERR_LOGIN.getCode()) {
                try {
                    // The user info is cleared before the top-activity check, so it is cleared
                    // even when false is returned.
                    UserCenter.getInstance().setUserInfo(null); // 用户处于未登录状态
                    BaseActivity activity = (BaseActivity) ActivityHolder.getInstance().getTopActivity();
                    if (activity instanceof LoginAuthCodeActivity) {
                        return false;
                    }

                    ToastUtil2.show("您的登录状态已失效，请重新登录");
                    activity.startActivity(new Intent(activity, LoginAuthCodeActivity.class));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (rtn == ErrorCode.ERR_FORCE_UPGRADE.getCode()) {
                XLLog.d(TAG, "强制升级url : " + msg);
                UpdateManager.getInstance().handleUpdateMessage(msg); // msg为apk的url
                return true;
            } else if (rtn == 10201) {
                XLLog.d(TAG, "request to kjapi failed");
                ToastUtil2.show(R.string.msg_error_coturn_net);
                return true;
            }

        } catch (Exception e) {
            // 无法解析时视为未处理
        }
        return false;
    }

    private void addDefaultParams(BaseRequest request) {
        String deviceId = DeviceManager.getInstance().getDeviceId();
        // POST requests get appversion appended to the URL string, unless they carry a JSON body,
        // in which case they return before ct and v are added too. Other methods get appversion,
        // and deviceid when it is missing, as parameters.
        if ("post".equalsIgnoreCase(request.getMethod())) {
            if (request.generateRequestBody() != null && HttpParams.MEDIA_TYPE_JSON == request.generateRequestBody().contentType()) {
                return;
            }
            String oldUrl = request.getUrl();
            StringBuilder newUrl = new StringBuilder(oldUrl);
            if (oldUrl.contains("?")) {
                newUrl.append("&appversion=");
            } else {
                newUrl.append("?appversion=");
            }
            newUrl.append(AppApplication.getVersionName());
            request.url(newUrl.toString());
        } else {
            request.params("appversion", AppApplication.getVersionName());
            if (!TextUtils.isEmpty(deviceId)) {
                if (request.getUrlParam("deviceid") == null) {
                    request.params("deviceid", deviceId);
                }
            }
        }
        request.params("ct", 1);
        if (request.getUrlParam("v") == null) {
            request.params("v", 1);
        }
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
        if (response != null) {
            // Cookies are saved even from failed responses. Without a response nothing is shown,
            // since showError ignores null.
            saveCookies(response);
            showError("请求失败(" + response.code() + ")");
        } else {
            showError(null);
        }
        onFinish();
    }

    @Override
    public void onSuccess(String s, Call call, Response response) {
        handleSuccess(s, call, response);
    }

    public void handleSuccess(String s, Call call, Response response) {
        XLLog.d(TAG, "onSuccess : " + s);

        // On the local route the body goes straight to parseResponse, with no cookie saving and no
        // common-error handling. On the server route a handled common error stops parsing, so
        // onResponse is not called.
        if (!forceServer && UrlConstantsDevice.hasDeviceIp()) { // 要走局域网 且 检测为内网环境
            parseResponse(s);
        } else {
            if (response != null) {
                saveCookies(response);
            }

            if (!handleCommonError(s)) {
                parseResponse(s);
            } else {
                showError(null);
            }
        }
        onFinish();
    }

    protected void parseResponse(String response) {

        // 尝试按照新的解析方式进行解析
        T bean = null;
        try {
            // The newer format is {"rtn":0,"result":[0,"<bean json>"]} with exactly two result
            // items; item 1 becomes the bean passed to onResponse. A nonzero rtn with an error
            // object shows error.message and stops. Anything else falls through to the fallback
            // below.
            JSONObject jsonObject = new JSONObject(response);
            int rtn = jsonObject.optInt("rtn", -1);
            if(rtn == 0){
                JSONArray result = jsonObject.optJSONArray("result");
                if (result != null && result.length() == 2) {
                    int iRet = result.optInt(0, -1);
                    if (iRet == 0) {
                        bean = new Gson().fromJson(result.optString(1), responseClass);
                        if (bean != null) {
                            onResponse(bean);
                            return;
                        }
                    }
                }
            } else {
                JSONObject errorBean = jsonObject.optJSONObject("error");
                if (errorBean != null) {
                    showError(errorBean.optString("message"));
                    return;
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 若 基于新的解析方式解析错误，则使用旧的方法进行解析
        try {
            // The fallback parses the whole body as the bean, which covers replies that carry rtn
            // and msg, or iRet and sMsg, at the top level.
            bean = new Gson().fromJson(response, responseClass);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (bean == null) {
            showError(null);
        } else {
            // Either code at 0 counts as success, so {"iRet":0} succeeds with rtn left at -1. The
            // message falls back to sMsg only when msg is null.
            if (bean.getRtn() == 0 || bean.getiRet() == 0) { //新服务器 老服务器
                onResponse(bean);
            } else {
                if (!interceptError(bean)) {
                    showError(bean.getMsg() == null ? bean.getsMsg() : bean.getMsg());
                }
            }
        }
    }

    /**
     * 拦截错误处理
     *
     * @return 是否已拦截
     */
    protected boolean interceptError(T bean) {
        return false;
    }

    protected void showError(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil2.show(msg);
        }
    }

    /**
     * 解析成功时回调
     *
     * @param bean
     */
    protected void onResponse(T bean) {

    }

    protected void onFinish() {
    }

    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);
        // addDefaultParams runs before prepareRequest, so the signature is computed after the
        // defaults are in place.
        if (forceServer || !UrlConstantsDevice.hasDeviceIp()) {
            addDefaultParams(request);
            prepareRequest(request);
        }
    }

}
