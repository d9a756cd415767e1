/*
 * Changes a device's display name on the server: renameDevice builds a GET request carrying the
 * device id, new name and app version, then turns each callback outcome into one OnRenameListener
 * call with a code and message.
 */
package com.welnora.minecloud.net.bind;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.bean.DefaultResponse;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.util.XLLog;

import okhttp3.Response;

public class RenameDeviceRequest {
	private static final String TAG = RenameDeviceRequest.class.getSimpleName();

	/**
	 * Receives the code and message from whichever callback path fires.
	 */
	public interface OnRenameListener {
		void onRenameResult(int code, String msg);
	}

	/**
	 * Api提供修改设备名称
	 * @param deviceId 设备ID
	 * @param deviceName 设备名
	 * @param listener 请求回调
	 */
	public static void renameDevice(String deviceId, String deviceName, final OnRenameListener listener) {
		String url = ApiEndpoints.CONTROL_BASE_URL + ApiEndpoints.SET_DEVICE_NAME_PATH;
		// Only the URL is logged, not the device id or the new name.
		String s = "request " + "url : " + url;
		XLLog.debug(TAG, s);
		GetRequest request = OkGo.get(url)
				.params("deviceid",deviceId)
				.params("devicename",deviceName)
				.params("appversion", AppApplication.getVersionName())
				.params("v", 1)
				.params("ct", 1);
		request.execute(new BaseCallBack() {
			@Override
			public void onResult(int code, String msg, Response response) {
				// The listener is called without a null check, so callers must pass one.
				listener.onRenameResult(code, msg);
			}

			@Override
			public void onFailure(Exception e, String msg) {
				// Every transport failure reports the NETWORK_BUSY code but keeps the callback's
				// own message.
				listener.onRenameResult(ErrorCode.NETWORK_BUSY.getCode(), msg);
			}

			@Override
			public void onSuccess2(String result) {
				try {
					DefaultResponse response = new Gson().fromJson(result, DefaultResponse.class);
					listener.onRenameResult(response.getRtn(), response.getMsg());
				} catch (Exception e) {
					e.printStackTrace();
					listener.onRenameResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage());
				}
			}
		});
	}

}
