/*
 * Base class for typed HTTP requests built on OkGo: a subclass supplies getApiVersion and
 * parseResult, and callers fill params through the put methods, register listeners, then start one
 * of the send methods with a tag. The constructor reads the current device's peer id, can add
 * common parameters and a logging error listener, and builds the one callback shared by every send
 * method. That callback turns HTTP errors, transport failures, unparsable bodies and a nonzero
 * "rtn" field into RequestException notifications. Any other body is stored in responseBody,
 * parsed by parseResult and passed to every success listener in the order the listeners were
 * added.
 */
package com.welnora.minecloud.net;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求抽象类。
 */
public abstract class BaseRequest<Result>
{
    /**
     * Sent as the "ct" parameter by addCommonParams.
     */
    public static final int CLIENT_TYPE = 32;

    public static final String TAG = BaseRequest.class.getSimpleName();


    protected String baseUrl;

    protected String requestTag;

    protected String peerId;

    /**
     * Shared by every send method: the query string for GET and JSON posts, and the body fields
     * for form and multipart posts. HashMap gives no fixed order, so parameter order on the wire
     * can vary.
     */
    protected HashMap<String, String> params = new HashMap<String, String>();


    protected BaseCallBack callback;

    /**
     * LinkedHashSet keeps the order listeners were added and ignores a listener that is added
     * twice.
     */
    protected Set<RequestCallbacks.SuccessCallback<Result>> successListeners = new LinkedHashSet<RequestCallbacks.SuccessCallback<Result>>();

    protected Set<RequestCallbacks.FailureCallback<Result>> errorListeners = new LinkedHashSet<RequestCallbacks.FailureCallback<Result>>();

    /**
     * Registered only when the constructor gets addErrorLogger true; setErrorListener removes it.
     */
    protected BaseRequest<Result>.FailureLogger defaultErrorListener = new FailureLogger();



    /**
     * Stays null until a body passes the rtn check; it is assigned just before parseResult runs,
     * so subclasses can parse it there.
     */
    protected String responseBody;



    /**
     * No logging listener; common parameters are added.
     */
    public BaseRequest(String url) 
    {
        this(url, false);
    }

    /**
     * addErrorLogger is unboxed, so it must not be null.
     */
    public BaseRequest(String url, Boolean addErrorLogger) 
    {
        this(url, addErrorLogger, true);
    }

    public BaseRequest(String url, Boolean addErrorLogger, boolean addParam) 
    {
        this.baseUrl = url;

        // With no current device peerId stays null, and putObject then skips "pid".
        if (DeviceManager.getInstance().getCurrentDevice() != null)
        {
            peerId = DeviceManager.getInstance().getCurrentDevice().getPeerId();
        }

        if (addParam)
        {
            // This runs inside the constructor, so getApiVersion is called before subclass field
            // initializers have run; it must not depend on subclass fields.
            addCommonParams();
        }

        if (addErrorLogger)
        {
            addErrorListener(defaultErrorListener);
        }


        callback =  new BaseCallBack() {
            @Override
            public void onResult(int code, String msg, Response response) {

                // An HTTP-level error keeps its own code as the RequestException code.
                XLLog.d(BaseRequest.TAG,"do http error errorCode= "+code);
                
                RequestException requestException = new RequestException(code, msg);
                notifyError(null, requestException);
            }

            @Override
            public void onFailure(Exception e, String msg) {

                XLLog.d(BaseRequest.TAG,"doException, delete = " +msg);

                // Transport failures, and bodies that are not a JSON object, all report
                // ErrorCode.UNWORK, which is -1.
                RequestException requestException = new RequestException(ErrorCode.UNWORK.getCode(), msg);
                notifyError(null, requestException);

            }

            @Override
            public void onSuccess2(String response) {
                try
                {
                    //先检查是否返回了错误的rtn，有的话exception。错误消息从msg中解析。
                    if (response == null)
                        return;

                    //正常解析数据，看是否有rtn，然后检查rtn。
                    JSONObject subObject = new JSONObject(response);
                    if (subObject.has("rtn"))
                    {
                        // optInt gives 0 for a value that is not a number, so such a body is
                        // treated as success.
                        int rtn = subObject.optInt("rtn");
                        if (rtn != 0)
                        {

                            RequestException requestException = null;

                            // The message comes from "msg", else "sMsg", else a fixed text; for
                            // example {"rtn":-105,"msg":"x"} gives RequestException(-105, "x").
                            if (subObject.has("msg"))
                            {
                                requestException = new RequestException(rtn, subObject.getString("msg"));
                            }
                            else if (subObject.has("sMsg"))
                            {
                                requestException = new RequestException(rtn, subObject.getString("sMsg"));
                            }
                            else
                            {
                                requestException = new RequestException(rtn, "rtn is not 0");
                            }

                            notifyError(null, requestException);
                            return;
                        }

                    }
                    responseBody = response;

                }
                catch (JSONException e){

                    // Reached when the body is not a JSON object, such as plain text or an array.
                    onFailure(new Exception("rtn response error"), "rtn is not 0");
                    return;
                }
                // This is outside the try, so runtime exceptions from parseResult are not turned
                // into error notifications.
                notifySuccess(parseResult());

            }
        };

    }

    /**
     * 设置错误回调
     */
    public BaseRequest<Result> setErrorListener(RequestCallbacks.FailureCallback<Result> listener)
    {
        // Clearing also drops the default logging listener, if one was added.
        errorListeners.clear();
        errorListeners.add(listener);
        return this;
    }

    /**
     * 设置请求成功回调
     * @param listener
     * @return
     */
    public BaseRequest<Result> setSuccessListener(RequestCallbacks.SuccessCallback<Result> listener)
    {
        successListeners.clear();
        successListeners.add(listener);
        return this;
    }

    /**
     * Returns an empty string if Gson throws, and postObject then posts that empty body.
     */
    protected String toJson(Object obj)
    {

        Gson gson=new Gson();

        String requestBody = "";
        try {

            requestBody = gson.toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestBody;

    }



    /**
     * 将对象转为json后post。
     * @param object
     * @param tag
     */
    public void postObject(Object object, String tag)
    {
        String jsonString = toJson(object);
        postJson(jsonString, tag);
    }

    public void executeGet(String tag)
    {
        requestTag = tag;

        String url = baseUrl + buildQueryString();
        GetRequest request = OkGo.<String>get(url)
                .tag(tag);

        request.execute(callback);
    }



    /**
     * Sends a multipart POST; params go in as form fields instead of the URL, and the file goes
     * under the field name "file".
     */
    public void uploadFile(String tag,File file)
    {
        requestTag = tag;

        String url = baseUrl ;
        PostRequest postRequest = OkGo.<String>post(url).isMultipart(true);

        Set<String> keys = params.keySet();
        for (String key : keys) {
            String v = params.get(key);
            if (v != null) {
                postRequest.params(key, v);
            }
        }
        postRequest.params("file",file);
        postRequest.tag(tag);

        postRequest.execute(callback);


    }

    /**
     * 以表单形式post参数。
     * @param tag
     */
    public void postForm(String tag)
    {
        // Sends params as form fields; nothing is added to the URL.
        requestTag = tag;

        String url = baseUrl ;

        PostRequest postRequest = OkGo.<String>post(url);
        Set<String> keys = params.keySet();
        for (String key : keys) {
            String v = params.get(key);
            if (v != null) {
                postRequest.params(key, v);
            }
        }
        postRequest.tag(tag);

        postRequest.execute(callback);

    }

    public void putDouble(String key, double param){
        // A null or empty key is ignored in every put method, and an existing key is overwritten.
        if (!TextUtils.isEmpty(key)) {
            params.put(key, Double.toString(param));
        }
    }

    public void putFloat(String key, float param){
        if (!TextUtils.isEmpty(key)) {
            params.put(key, Float.toString(param));
        }
    }

    public void putInt(String key, int param){
        if (!TextUtils.isEmpty(key)) {
            params.put(key, Integer.toString(param));
        }
    }

    public void putLong(String key, long param){
        if (!TextUtils.isEmpty(key)) {
            params.put(key, Long.toString(param));
        }
    }

    public void putObject(String key, Object param){
        if (!TextUtils.isEmpty(key) && param != null) {
            params.put(key, param.toString());
        }
    }

    public void putBoolean(String key, boolean param){
        if (!TextUtils.isEmpty(key)) {
            params.put(key, Boolean.toString(param));
        }
    }


    public void putLongArray(String key, long[] param){
        if (!TextUtils.isEmpty(key) && param != null) {
            // Arrays.toString gives the format "[1, 2, 3]", which is sent as is.
            params.put(key, Arrays.toString(param));
        }
    }

    public void putStringArray(String key, String[] param){
        if (!TextUtils.isEmpty(key) && param != null) {
            params.put(key, Arrays.toString(param));
        }
    }


    protected abstract Result parseResult();

    /**
     * 追加错误监听。
     * 
     * @param listener
     * @return
     */
    public BaseRequest<Result> addErrorListener(RequestCallbacks.FailureCallback<Result> listener)
    {
        errorListeners.add(listener);
        return this;
    }

    /**
     * 追加成功请求监听。
     * 
     * @param listener
     * @return
     */
    public BaseRequest<Result> addSuccessListener(RequestCallbacks.SuccessCallback<Result> listener)
    {
        successListeners.add(listener);
        return this;
    }

    /**
     * The keys are pid (skipped when null), v from getApiVersion, ct and appversion; removeParam
     * can drop any of them.
     */
    protected  void addCommonParams()
    {
        // 加入通用参数。
        putObject("pid", peerId);
        putInt("v", getApiVersion());
        putInt("ct", CLIENT_TYPE);
        putObject("appversion", AppApplication.getVersionName());
    }




    public void postJson(String requestBody, String tag)
    {
        requestTag = tag;

        XLLog.d(TAG,"add requestbody = " +requestBody);

        // params still go in the query string here, while the JSON text is sent as the body.
        String url = baseUrl + buildQueryString();
        PostRequest request = OkGo.<String>post(url)
                .upJson(requestBody)
                .tag(tag);

        request.execute(callback);

    }


    /**
     * 以下为处理结果，可以在外部直接调用。
     */
    /**
     * 通知请求成功
     */
    public void notifySuccess(Result result)
    {
        if (successListeners.size() != 0)
        {
            for (RequestCallbacks.SuccessCallback<Result> callback : successListeners)
            {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * 通知请求失败
     * @param result
     * @param error
     */
    public void notifyError(Result result, RequestException error)
    {
        if (errorListeners.size() != 0)
        {
            for (RequestCallbacks.FailureCallback<Result> callback : errorListeners)
            {
                callback.onFailure(result, error);
            }
        }
    }

    // 一些默认的监听
    public class FailureLogger implements RequestCallbacks.FailureCallback<Result>
    {
        @Override
        public void onFailure(Result result, RequestException error)
        {
            XLLog.d(TAG, "onTaskFailed, errorCode = " + error.getErrorCode());
        }
    }

    /**
     * Cancels every OkGo request with the most recent tag, including requests from other objects
     * that use the same tag.
     */
    public void cancel(){
        OkGo.getInstance().cancelTag(requestTag);
    }


    public void removeParam(String key) {
        if (!TextUtils.isEmpty(key)) {
            params.remove(key);
        }
    }

    /**
     * 拼接查询参数
     * @return
     */
    protected String buildQueryString()
    {
        // Keys and values are percent-encoded with Uri.encode; for example {ct=32, v=1} gives
        // "?ct=32&v=1" in HashMap order, and no parameters give "".
        String query = "";

        Set<Map.Entry<String, String>> entries = params.entrySet();
        for (Map.Entry<String, String> entry : entries)
        {
            if (entry.getValue() != null) 
            {
                String k = Uri.encode(entry.getKey().toString());
                String v = Uri.encode(entry.getValue().toString());


                if(!StringUtil2.isEmpty(query)){
                    query += "&";
                }

                query += k + "=" + v;


            }

        }

        if (!TextUtils.isEmpty(query))
        {
            return "?" + query;
        }
        return "";
    }

    /**
     * Sent as the "v" parameter, and read during construction when common parameters are added.
     */
    public abstract int getApiVersion();

    public String getResponseBody() {
        return responseBody;
    }
}
