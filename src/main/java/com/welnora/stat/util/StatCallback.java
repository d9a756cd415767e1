/*
 * Wraps OkGo's StringCallback so that each request made with it is prepared before sending, and
 * its outcome is turned into three simpler hooks. In onBefore, prepareRequest puts the StatSession
 * cookies into a Cookie header. Unless the request carries a body media type, it also adds a sign
 * parameter built from the sorted URL parameters plus the session id. A success passes the body
 * string through handleSuccess to onResult. An error becomes onHttpError when a response exists,
 * and onException when it does not.
 */
package com.welnora.stat.util;

import android.text.TextUtils;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseBodyRequest;
import com.lzy.okgo.request.BaseRequest;
import com.welnora.stat.R;
import com.welnora.stat.db.StatDBManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 异步网络请求的回调
 */
public abstract class StatCallback extends StringCallback {

    public static final String COOKIE_HEADER = "Cookie";

    private String getStringResource(int res) {
        return StatDBManager.getInstance().getContext() != null ? StatDBManager.getInstance().getContext().getString(res) : "";
    }

    /**
     * Sorts the given list in place and joins it with "&". When session cookies exist, it appends
     * "&key=" and the sessionid cookie, then returns Md5.md5 of the result. For kvs ["b=2", "a=1"]
     * and sessionid s, the source is "a=1&b=2&key=s". If there is no sessionid entry, the text
     * null is appended.
     */
    private static String buildSignSource(List<String> kvs) {
        Collections.sort(kvs);
        StringBuilder signSourceStringBuilder = new StringBuilder();

        for (int i = 0; i < kvs.size(); ++i) {
            signSourceStringBuilder.append(kvs.get(i));
            if (i != kvs.size() - 1) {
                signSourceStringBuilder.append("&");
            }
        }
        if (StatSession.cookies != null) {
            signSourceStringBuilder.append("&").append("key=").append(StatSession.cookies.get("sessionid"));
        }
        return Md5.md5(signSourceStringBuilder.toString());
    }

    /**
     * Drops entries whose key or value is null or empty, so {a:"1", b:""} signs only "a=1".
     */
    public static String buildSign(Map<String, String> paramsMap) {
        List<String> kvs = new LinkedList<>();
        for (String key : paramsMap.keySet()) {
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(paramsMap.get(key))) {
                continue;
            }
            kvs.add(key + "=" + paramsMap.get(key));
        }
        return buildSignSource(kvs);
    }

    public abstract void onHttpError(int errorCode, String errorMessage, Response response);

    public abstract void onException(Exception exception, String errorMessage);

    public abstract void onResult(String result);

    /**
     * 处理请求成功时的结果, 具体请求结果处理在这个方法里处理
     *
     * @param data     响应字符串
     * @param response 响应
     */
    public void handleSuccess(String data, Call call, Response response) {
        onResult(data);
    }

    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);
        prepareRequest(request);
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
        // With a response, the HTTP status code goes to onHttpError. Without one, the exception
        // path runs, and a null e is replaced by a RuntimeException carrying the
        // request_fail_unknow_message text, so onException always gets an exception.
        if (response != null) {
            int responseCode = response.code();
            onHttpError(responseCode, String.format(getStringResource(R.string.request_fail_with_code), responseCode), response);
        } else {
            if (e == null) {
                e = new RuntimeException(getStringResource(R.string.request_fail_unknow_message));
            }
            onException(e, String.format(getStringResource(R.string.request_fail_with_message), e.getMessage()));
        }
    }

    @Override
    public void onSuccess(Object body, Call call, Response response) {
        handleSuccess((String) body, call, response);
    }

    /**
     * Builds "name=value;" for every session cookie in map order, for example
     * "sessionid=s;userid=u;". Returns an empty string when StatSession.cookies is null.
     */
    public String getCookieHeader() {
        String cookies = "";
        if (StatSession.cookies != null) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : StatSession.cookies.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                builder.append(key);
                builder.append("=");
                builder.append(value);
                builder.append(";");
            }
            cookies = builder.toString();
        }
        return cookies;
    }

    public void prepareRequest(BaseRequest request) {
        String cookieHeader = getCookieHeader();
        request.headers(COOKIE_HEADER, cookieHeader);
        if (StatConfig.logEnabled) {
            XLLogStat.debug("StatManager", "StatCallBack Cookie：" + (TextUtils.isEmpty(cookieHeader) ? "" : "***"));
        }
        //如果是上传请求则忽略签名过程
        if (request instanceof BaseBodyRequest) {
            // Reads BaseBodyRequest's private mediaType field by reflection. A non-null value
            // returns early, leaving the Cookie header set but no sign added. If the reflection
            // throws, the error is printed and signing goes on.
            try {
                Field mediaType = BaseBodyRequest.class.getDeclaredField("mediaType");
                mediaType.setAccessible(true);
                if (mediaType.get(request) != null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A key may hold several values, and each non-empty one becomes its own entry, so a=[1,2]
        // adds "a=1" and "a=2".
        LinkedHashMap<String, List<String>> urlParamsMap = new LinkedHashMap<>(request.getParams().urlParamsMap);
        List<String> kvs = new LinkedList<>();
        synchronized (StatCallback.class) {
            for (String key : urlParamsMap.keySet()) {
                if (urlParamsMap.get(key) == null) {
                    continue;
                }
                for (String value : urlParamsMap.get(key)) {
                    if (!TextUtils.isEmpty(value)) {
                        kvs.add(key + "=" + value);
                    }
                }
            }
        }
        // 更新sign
        String sign = buildSignSource(kvs);
        request.params("sign", sign);
    }
}
