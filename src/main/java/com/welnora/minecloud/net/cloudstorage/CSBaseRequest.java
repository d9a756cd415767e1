/*
 * Base for the device cloud-storage calls. The constructor gathers common query parameters and
 * builds one HTTP callback. A send method (sendGet, sendJsonBody through sendObjectBody, or
 * sendPost) issues the call through OkGo, and that callback routes the reply. A JSON reply with no
 * "rtn" or with rtn 0 is stored, then turned by the subclass's generateResult() into the Result
 * given to every SuccessCallback. Any other rtn, an HTTP failure or an unparseable body becomes a
 * RequestException for every FailureCallback.
 */
package com.welnora.minecloud.net.cloudstorage;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.OneCloudBaseCallBack;
import com.welnora.minecloud.net.RequestCallbacks.FailureCallback;
import com.welnora.minecloud.net.RequestCallbacks.SuccessCallback;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.XLLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CSBaseRequest<Result> {

	public static final String TAG = CSBaseRequest.class.getSimpleName();


	public static final int CLIENT_TYPE = 32;
	protected String url;

	protected String tag;

	/**
	 * Query or form parameters, all kept as strings. This is a HashMap, so their order in the URL
	 * is not fixed.
	 */
	protected HashMap<String, String> params = new HashMap<>();
	/**
	 * These are sets, so adding the same callback object twice registers it once, and the call
	 * order among several callbacks is not fixed.
	 */
	protected Set<SuccessCallback<Result>> resultCallbacks = new HashSet<>();
	protected Set<FailureCallback<Result>> taskCallbacks = new HashSet<>();
	/**
	 * Only logs the error code, and is registered only when the constructor is asked to add it.
	 */
	protected DefaultTaskCallback defaultCallback = new DefaultTaskCallback();
	protected String peerId;
	/**
	 * Raw reply text, set only on the success path just before generateResult() runs; subclasses
	 * parse it from here.
	 */
	protected String responseBody;
	protected OneCloudBaseCallBack httpCallback;


    /**
     * Runs from the base constructor through addCommonParams, before the subclass constructor
     * body, so it must not rely on subclass instance fields. The subclasses here return the
     * constant 1.
     */
    public abstract int getVersion();

    public CSBaseRequest(String url) {
		this(url, false);

	}

	public CSBaseRequest(String url, Boolean addDefaultCallback) {
		this(url, addDefaultCallback, true);
	}

	public CSBaseRequest(String url, Boolean addDefaultCallback, boolean addCommonParams) {
		this.url = url;

		// With no current device, peerId stays null and putObject skips it, so no "pid" parameter
		// is sent.
		if (DeviceManager.getInstance().getCurrentDevice() != null) {
			peerId = DeviceManager.getInstance().getCurrentDevice().getPeerId();
		}

		if (addCommonParams) {
			addCommonParams();
		}

		if (addDefaultCallback) {
			addCallback(defaultCallback);
		}

		// There is one callback per request object, shared by all send methods. Each outcome below
		// ends in one notify call, except a null body, which returns without notifying either
		// callback set.
		httpCallback = new BaseCallBackDevice() {

			@Override
			public void onRequestFailed(int errorCode, String message, Response response) {
				XLLog.d(CSBaseRequest.TAG, "do http error errorCode= " + errorCode);
				RequestException exception = new RequestException(errorCode, message);
				CSBaseRequest.this.notifyTaskCallbacks(null, exception);
			}

			@Override
			public void onErrorMessage(Exception e, String message) {
				XLLog.d(CSBaseRequest.TAG, "doException, delete = " + message);
				RequestException exception = new RequestException(
						ErrorCode.UNWORK.getCode(),
						message);
				CSBaseRequest.this.notifyTaskCallbacks(null, exception);
			}

			@Override
			public void onResult(String response) {
				try {
					if (response == null)
						return;

					JSONObject jsonObject = new JSONObject(response);
					// A body with no "rtn" key counts as success, the same as rtn 0. For example,
					// {"rtn":3,"sMsg":"busy"} has no "msg", so failure callbacks get
					// RequestException(3, "busy").
					if (!jsonObject.has("rtn") || jsonObject.optInt("rtn") == 0) {
						responseBody = response;
					} else {
						int errorCode = jsonObject.optInt("rtn");
						RequestException exception;

						if (jsonObject.has("msg")) {
							exception = new RequestException(errorCode, jsonObject.getString("msg"));
						} else if (jsonObject.has("sMsg")) {
							exception = new RequestException(errorCode, jsonObject.getString("sMsg"));
						} else {
							exception = new RequestException(errorCode, "rtn is not 0");
						}

						CSBaseRequest.this.notifyTaskCallbacks(null, exception);
						return;
					}
				} catch (JSONException e) {
					// A body that is not a JSON object is reported through the same path as a
					// transport error, with the ErrorCode.UNWORK code.
					onErrorMessage(new Exception("rtn response error"), "rtn is not 0");
					return;
				}
				// This runs outside the try, so exceptions from generateResult() or from a success
				// callback are not turned into failure notifications.
				CSBaseRequest.this.notifyResults(generateResult());
			}


		};
	}

	/**
	 * Replaces all failure callbacks, including the default one the constructor may have added.
	 */
	public CSBaseRequest<Result> setCallback(FailureCallback<Result> taskCallback) {
		taskCallbacks.clear();
		return addCallback(taskCallback);
	}

	public CSBaseRequest<Result> setResultCallback(SuccessCallback<Result> resultCallback) {
		resultCallbacks.clear();
		return addResultCallback(resultCallback);
	}

	/**
	 * Returns "" if Gson throws, and the request is then still sent with that empty body.
	 */
	protected String toJson(Object object) {
		Gson gson = new Gson();
		String json = "";
		try {
			json = gson.toJson(object);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public void notifyTaskCallbacks(Result result, RequestException exception) {
		if (taskCallbacks.size() != 0) {
			for (FailureCallback<Result> taskCallback : taskCallbacks) {
				taskCallback.onFailure(result, exception);
			}
		}
	}

	/**
	 * The body goes into the POST payload as JSON, while the common parameters still travel in the
	 * query string built by buildQuery().
	 */
	public void sendObjectBody(Object body, String tag) {
		String requestBody = toJson(body);
		sendJsonBody(requestBody, tag);
	}

	public void sendGet(String tag) {
		this.tag = tag;
		GetRequest request = OkGo.get(url + buildQuery());
		request.tag(tag).execute(httpCallback);
	}

	public void putDouble(String key, double value) {
		if (!TextUtils.isEmpty(key)) {
			params.put(key, Double.toString(value));
		}
	}

	public void putFloat(String key, float value) {
		if (!TextUtils.isEmpty(key)) {
			params.put(key, Float.toString(value));
		}
	}

	public void putInt(String key, int value) {
		if (!TextUtils.isEmpty(key)) {
			params.put(key, Integer.toString(value));
		}
	}

	public void putLong(String key, long value) {
		if (!TextUtils.isEmpty(key)) {
			params.put(key, Long.toString(value));
		}
	}

	public void putObject(String key, Object value) {
		if (!TextUtils.isEmpty(key) && value != null) {
			params.put(key, value.toString());
		}
	}

	/**
	 * 发送一个json请求
	 *
	 * @param tag 请求标签
	 */
	public void sendJsonBody(String body, String tag) {
		this.tag = tag;
		XLLog.d(TAG, "add requestbody = " + body);
		// The query holds the put parameters, for example url + "?v=1&ct=32&...", while the JSON
		// text is the request body.
		PostRequest postRequest = OkGo.post(url + buildQuery());
		postRequest.upJson(body).tag(tag).execute(httpCallback);
	}

	public void putBoolean(String key, boolean value) {
		if (!TextUtils.isEmpty(key)) {
			params.put(key, Boolean.toString(value));
		}
	}

	public void putLongArray(String key, long[] value) {
		if (!TextUtils.isEmpty(key) && value != null) {
			params.put(key, Arrays.toString(value));
		}
	}

	public void putStringArray(String key, String[] value) {
		if (!TextUtils.isEmpty(key) && value != null) {
			params.put(key, Arrays.toString(value));
		}
	}

	public CSBaseRequest<Result> addCallback(FailureCallback<Result> taskCallback) {
		taskCallbacks.add(taskCallback);
		return this;
	}

	public CSBaseRequest<Result> addResultCallback(SuccessCallback<Result> resultCallback) {
		resultCallbacks.add(resultCallback);
		return this;
	}

	protected void addCommonParams() {
		putObject("pid", peerId);
		putInt("v", getVersion());
		putInt("ct", CLIENT_TYPE);
		putObject("appversion", AppApplication.getVersionName());
	}

	public void notifyResults(Result result) {
		if (resultCallbacks.size() != 0) {
			for (SuccessCallback<Result> resultCallback : resultCallbacks) {
				resultCallback.onSuccess(result);
			}
		}
	}


	/**
	 * Unlike the other send methods, this sends params as form fields in the POST body, with no
	 * query string.
	 */
	public void sendPost(String tag) {
		this.tag = tag;
		PostRequest postRequest = OkGo.post(url);
		for (String key : params.keySet()) {
			String value = params.get(key);
			if (value != null) {
				postRequest.params(key, value);
			}
		}

		postRequest.tag(tag).execute(httpCallback);
	}

	public void cancel() {
		// Cancels by the tag of the latest send, and OkGo cancels every call sharing that tag. The
		// subclasses here use their class TAG, so this reaches all in-flight requests of that
		// class.
		OkGo.getInstance().cancelTag(tag);
	}

	public void removeParam(String key) {
		if (!TextUtils.isEmpty(key)) {
			params.remove(key);
		}
	}


	/**
	 * Keys are appended as they are and values are URI-encoded. For example,
	 * {"v":"1","appversion":"2.0 beta"} gives "?v=1&appversion=2.0%20beta" (the order may differ),
	 * and an empty map gives "".
	 */
	protected String buildQuery() {
		String str = "";
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null)

			{
				continue;
			}
			String key = entry.getKey().toString();
			String value = Uri.encode(entry.getValue().toString());
			if (!StringUtil2.isEmpty(str)) {
				str += "&";
			}
			str += key + "=" + value;
		}
		if (TextUtils.isEmpty(str)) {
			return "";
		} else {
			return "?" + str;
		}
	}

	public String getResponseBody() {
		return responseBody;
	}

	/**
	 * Called only after a successful reply, with responseBody already set.
	 */
	protected abstract Result generateResult();

	public class DefaultTaskCallback implements FailureCallback<Result> {
		@Override
		public void onFailure(Result result, RequestException exception) {
			XLLog.d(CSBaseRequest.TAG, "onTaskFailed, errorCode = " + exception.getErrorCode());

		}
	}
}
