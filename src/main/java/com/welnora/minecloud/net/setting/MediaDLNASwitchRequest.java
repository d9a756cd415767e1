/*
 * Queries and switches the device's DLNA service by calling the device's sysmgr endpoint directly.
 * Each call gives BaseCallBackDevice a handler that reduces the outcome to one result code and
 * description. A null body becomes NO_RESPONSE, unparseable JSON becomes PARSE_ERROR, an HTTP
 * error passes its status code through, and a transport failure becomes NETWORK_ERROR. Otherwise
 * the device's rtn and its TfmgrErrorCode text are reported. Only the query hands the parsed
 * DlnaResponse to its callback.
 */
package com.welnora.minecloud.net.setting;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.DeviceErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.tfmgr.TfmgrErrorCode;
import com.welnora.minecloud.net.BaseResponse;

import okhttp3.Response;

public class MediaDLNASwitchRequest {

	/**
	 * 获取DLNA状态
	 * @param callback 回调
	 */
	public static void queryDlnaStatus(final DlnaStatusCallback callback) {
		OkGo.get(UrlConstantsDevice.getDeviceBaseUrl() + "/sysmgr?opt=self&func=dlna&stat=query").execute(new BaseCallBackDevice() {
			@Override
			public void onResponse(String responseString) {
				if (responseString == null) {
					callback.onResult(DeviceErrorCode.NO_RESPONSE, "服务器无响应",null);
					return;
				}
				DlnaResponse response = null;
				try {
					// Any parse exception is printed and leaves response null, which falls into
					// the PARSE_ERROR branch below.
					response = new Gson().fromJson(responseString, DlnaResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response == null) {
					callback.onResult(DeviceErrorCode.PARSE_ERROR, "解析失败",null);
					return;
				}
				// The device's rtn is passed on as it is, even when it signals failure; the parsed
				// object also carries status, the current enable or disable state.
				callback.onResult(response.rtn, TfmgrErrorCode.getDesc(response.rtn),response);
			}

			@Override
			public void onHttpError(int httpCode, String err, Response response) {
				// The HTTP status code itself becomes the result code, so it shares a slot with
				// the device and DeviceErrorCode codes.
				callback.onResult(httpCode, err,null);
			}

			@Override
			public void onFailure(Exception e, String errMsg) {
				callback.onResult(DeviceErrorCode.NETWORK_ERROR, errMsg,null);
			}
		});
	}

	/**
	 * 获取DLNA状态回调
	 */
	public interface DlnaStatusCallback {
		void onResult(int resultCode, String desc,DlnaResponse response);
	}

	/**
	 * 打开或关闭DLNA
	 * @param enabled 是否开启DLNA
	 * @param callback 回调
	 */
	public static void setDlnaEnabled(boolean enabled, final DlnaSwitchCallback callback) {
		// The stat parameter carries the wanted state, enable or disable, and the POST is sent
		// with no body.
		String url = UrlConstantsDevice.getDeviceBaseUrl() + "/sysmgr?opt=self&func=dlna&stat=" + (enabled ? "enable" : "disable");
		OkGo.post(url).execute(new BaseCallBackDevice() {

			@Override
			public void onResponse(String responseString) {
				if (responseString == null) {
					callback.onResult(DeviceErrorCode.NO_RESPONSE, "服务器无响应");
					return;
				}
				DlnaResponse response = null;
				try {
					response = new Gson().fromJson(responseString, DlnaResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response == null) {
					callback.onResult(DeviceErrorCode.PARSE_ERROR, "解析失败");
					return;
				}
				// No parsed object is passed on here, so a caller learns the new state only
				// through rtn and its description.
				callback.onResult(response.rtn, TfmgrErrorCode.getDesc(response.rtn));
			}

			@Override
			public void onHttpError(int httpCode, String err, Response response) {
				callback.onResult(httpCode, err);
			}

			@Override
			public void onFailure(Exception e, String errMsg) {
				callback.onResult(DeviceErrorCode.NETWORK_ERROR, errMsg);
			}
		});
	}

	/**
	 * 开启或关闭DLNA回调
	 */
	public interface DlnaSwitchCallback {
		void onResult(int resultCode, String desc);
	}

	/**
	 * DLNA response
	 */
	public static class DlnaResponse extends BaseResponse {
        public String status;// DLNA 服务当前状态，enable，disable
        /**
         * The device's result code; both handlers report it as resultCode.
         */
        public int rtn;
    }
}
