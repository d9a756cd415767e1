/*
 * Signs outgoing OkGo requests and turns OkGo's result callbacks into three abstract hooks. In
 * onBefore it adds ct=1 and the app version, then joins every non-empty URL parameter as sorted
 * key=value pairs. It appends the cookie's session id as key=... and sends the MD5 hex of that
 * text as sign. onError separates HTTP failures, which carry a status code, from exceptions, and
 * onSuccess logs the body and forwards it.
 */
package com.welnora.minecloud.coturn.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.welnora.minecloud.coturn.R;
import com.welnora.minecloud.coturn.util.CoturnLog;
import com.welnora.minecloud.coturn.util.Md5Helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public abstract class ApiCallback extends StringCallback {

    /**
     * Query key the request builders use for the API version, e.g. v=3.
     */
    public static final String PARAM_KEY_VERSION = "v";
    /**
     * Shared static map added to each signed request, so ct=1 is part of every signature.
     */
    private static final Map<String, String> commonParams = new HashMap<String, String>() {{
        put("ct", "1");
    }};
    private final Context context;
    private final String cookie;

    protected ApiCallback(Context context, String cookie) {
        this.context = context;
        this.cookie = cookie;
    }

    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            Context appContext = context.getApplicationContext();
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Parameters must be added before urlParamsMap is read, since only that map is signed; sign is
     * added last and so is not in its own source. Example: v=3, sn=A1, ct=1, appversion=2.0 and
     * cookie "a=1; sessionid=xyz" sign the text "appversion=2.0&ct=1&sn=A1&v=3&key=xyz".
     */
    private void addSignParams(BaseRequest request) {
        // 寻找sessionid
        String sessionId = null;
        if (!TextUtils.isEmpty(cookie)) {
            request.headers("Cookie", cookie);
            String[] items = cookie.split(";");
            for (String item : items) {
                if (item.contains("=")) {
                    // Limit 2 keeps any further '=' inside the value; if several items are named
                    // sessionid, the last one wins.
                    String[] keyValue = item.split("=", 2);
                    if (keyValue.length > 1) {
                        if (TextUtils.equals(keyValue[0].trim(),"sessionid")) {
                            sessionId = keyValue[1].trim();
                        }
                    }
                }
            }
        }

        // 添加通用参数 ct =1
        request.params(ApiCallback.commonParams);

        // 添加版本号
        request.params("appversion", getVersionName(context));

        // 拼接主体结构
        LinkedHashMap<String, List<String>> params = request.getParams().urlParamsMap;

        List<String> paramsList = new LinkedList<>();
        for(String key : params.keySet()) {
            if (params.get(key) != null) {
                for (String value : params.get(key)) {
                    // Empty values, such as the empty appversion left when the package lookup
                    // fails, are still sent but not signed.
                    if (!TextUtils.isEmpty(value)) {
                        paramsList.add(key + "=" + value);
                    }
                }
            }
        }

        // 排序
        Collections.sort(paramsList);

        // 生成字符串
        StringBuilder finalSignString = new StringBuilder();

        // Joins the sorted pairs with '&' between them and none after the last.
        for(int i = 0;i < paramsList.size();i++) {
            finalSignString.append(paramsList.get(i));
            if (i != paramsList.size() - 1) {
                finalSignString.append("&");
            }
        }

        // 拼接上 SessionId
        if (!TextUtils.isEmpty(sessionId)) {
            // Appended after sorting, so the id always ends the string. The log line below relies
            // on that: it cuts sessionId.length() characters off the end and writes *** in their
            // place.
            finalSignString.append("&").append("key").append("=").append(sessionId);
        }

        // 最终待计算签名的str
        final String signSource = finalSignString.toString();

        // 日志中不输出 sessionid
        logMessage("Sign:" + (TextUtils.isEmpty(sessionId) ? signSource : signSource.substring(0, signSource.length() - sessionId.length()) + "***"));

        // 计算签名生成MD5并添加到参数
        String sign = Md5Helper.md5Hex(signSource);
        request.params("sign", sign);

    }

    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);

        addSignParams(request);

    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        // A response means the server answered with a failing status; without one, a null
        // exception is replaced so getMessage has an object to call.
        if (response != null) {
            int code = response.code();
            String errorMessage = String.format(context.getString(R.string.request_fail_with_code), code);
            doHttpError(code, errorMessage, response);
        } else {
            Exception ex = e;
            if (ex == null) {
                ex = new RuntimeException(context.getString(R.string.request_fail_unknow));
            }
            String errorMessage = String.format(context.getString(R.string.request_fail_with_message), ex.getMessage());
            doException(ex, errorMessage);
        }
    }

    @Override
    public void onSuccess(String response, Call call, Response httpResponse) {
        logMessage("onSuccess:" + response);

        doSuccess(response, httpResponse);

    }

    public abstract void doSuccess(String response, Response httpResponse);

    public abstract void doHttpError(int code, String errorMessage, Response response);

    public abstract void doException(Exception e, String exceptionMessage);

    private static void logMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            CoturnLog.logDebug("java_request", message);
        }
    }

}
