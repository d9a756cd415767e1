/*
 * Turns a device reply body into a typed bean and routes it to subclass hooks. OkGo calls
 * onSuccess or onError. onSuccess goes through handleSuccess, which parses the body with Gson into
 * the class given to the constructor and then calls onFinish. onError picks a failure message and
 * also ends in onFinish. Subclasses override onResponse for rtn 0, interceptError to take over
 * other codes, and onFinish, which runs once after either path.
 */
package com.welnora.minecloud.device.protocol;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class BaseDeviceCallBack<T extends BaseDeviceResponse> extends StringCallback {

    private static final String TAG = "BaseServerCallBack";
    /**
     * Target class for Gson; it must be a BaseDeviceResponse subtype so that getRtn and getMsg
     * exist on the parsed bean.
     */
    private Class<T> responseClass;

    public BaseDeviceCallBack(Class<T> clazz) {
        responseClass = clazz;
    }

    /**
     * Only rtn 0 reaches onResponse. Any other rtn goes to interceptError first, and msg is
     * toasted only when that returns false. A Gson error and a null bean (for example an empty
     * body) show the same conversion failure; an error thrown by onResponse or interceptError is
     * logged and shown as a request failure with its own text.
     */
    protected void parseResponse(String response) {
        try {
            T bean = new Gson().fromJson(response, responseClass);
            if (bean == null) {
                showMessage("转换失败");
            } else {
                if (bean.getRtn() == 0) {
                    onResponse(bean);
                } else {
                    if (!interceptError(bean)) {
                        showMessage(bean.getMsg());
                    }
                }
            }
        } catch (JsonParseException e) {
            showMessage("转换失败");
        } catch (Exception e) {
            XLLog.e(TAG, "parseResponse : " + e);
            showMessage("请求失败(" + e + ")");
        }
    }

    protected void onResponse(T bean) {

    }

    protected void onFinish() {
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        // Logs the exception text, or the request URL when only a response is present.
        XLLog.d(TAG, "onError : " + (e == null ? (response == null ? null : response.request().url()) : e.toString()));
        super.onError(call, response, e);
        // A response object means the server answered with an error status, so its code is shown;
        // for example a 404 status gives the failure text ending in (404).
        if (response != null) {
            showMessage("请求失败(" + response.code() + ")");
        } else {
            if (e == null) {
                e = new RuntimeException("未知错误");
            } else if(e instanceof ConnectException) {
                showMessage(AppApplication.getInstance().getString(R.string.msg_error_coturn_net));
                onFinish();
                return;
            }
            showMessage("请求失败(" + e.getMessage() + ")");
        }
        onFinish();
    }

    @Override
    public void onSuccess(String body, Call call, Response response) {
        handleSuccess(body, call, response);
    }

    public void handleSuccess(String body, Call call, Response response) {
        XLLog.d(TAG, "onSuccess : " + body);
        // parseResponse catches its own exceptions, so onFinish is still reached when parsing or a
        // subclass hook fails.
        parseResponse(body);
        onFinish();
    }

    protected void showMessage(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil2.show(msg);
        }
    }

    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);
    }

    /**
     * 拦截错误处理
     *
     * @return 是否已拦截
     */
    protected boolean interceptError(T bean) {
        return false;
    }

}
