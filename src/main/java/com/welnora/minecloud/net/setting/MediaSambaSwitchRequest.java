/*
 * Queries the device's Samba service, turns it on or off, and sets its user name and password
 * through the device's sysmgr endpoint. Every request parses the reply into SambaResponse and
 * reports one code and text. A null body gives NO_RESPONSE, unparseable JSON gives PARSE_ERROR, an
 * HTTP error gives its status code, and a transport failure gives NETWORK_ERROR. Otherwise rtn and
 * its TfmgrErrorCode description are reported. Only querySambaStatus passes the parsed response
 * on; the credential and switch calls share SambaSwitchCallback, which receives only the code and
 * text.
 */
package com.welnora.minecloud.net.setting;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.DeviceErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.tfmgr.TfmgrErrorCode;
import com.welnora.minecloud.net.BaseResponse;

import okhttp3.Response;

public class MediaSambaSwitchRequest {

	/**
	 * 获取Samba状态
	 * @param callback 回调
	 */
	public static void querySambaStatus(final SambaStatusCallback callback) {
		OkGo.get(UrlConstantsDevice.getDeviceBaseUrl() + "/sysmgr?opt=self&func=smb&stat=query").execute(new BaseCallBackDevice() {
			@Override
			public void onResponse(String responseString) {
				if (responseString == null) {
					callback.onResult(DeviceErrorCode.NO_RESPONSE, "服务器无响应",null);
					return;
				}
				SambaResponse response = null;
				try {
					// A parse exception is printed and leaves response null, which is then
					// reported as PARSE_ERROR.
					response = new Gson().fromJson(responseString, SambaResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response == null) {
					callback.onResult(DeviceErrorCode.PARSE_ERROR, "解析失败",null);
					return;
				}
				// The parsed response goes to the caller together with rtn, so status can be read
				// from it.
				callback.onResult(response.rtn, TfmgrErrorCode.getDesc(response.rtn),response);
			}

			@Override
			public void onHttpError(int httpCode, String err, Response response) {
				// The HTTP status code is reported in place of a device code, and no response
				// object is given.
				callback.onResult(httpCode, err, null);
			}

			@Override
			public void onFailure(Exception e, String errMsg) {
				callback.onResult(DeviceErrorCode.NETWORK_ERROR, errMsg,null);
			}
		});
	}

	/**
	 * 获取samba状态回调
	 */
	public interface SambaStatusCallback {
		void onResult(int resultCode, String desc, SambaResponse sambaResponse);
	}

	/**
	 * 修改samba用户名密码
	 * @param username 用户名
	 * @param password 密码
	 * @param callback 回调
	 */
	public static void setSambaUser(String username, String password, final SambaSwitchCallback callback) {
		// Gson serialises the private fields of SambaNameAndPwdJson by name, so the JSON body has
		// the keys username and password; by Gson's default, a null value is left out of the body.
		String json = new Gson().toJson(new SambaNameAndPwdJson(username, password));
		// stat=user selects the credential change, and the credentials travel in the JSON POST
		// body, not in the query string.
		String url = UrlConstantsDevice.getDeviceBaseUrl() + "/sysmgr?opt=self&func=smb&stat=user";
		((PostRequest) OkGo.post(url).upJson(json)).execute(new BaseCallBackDevice() {

			@Override
			public void onResponse(String responseString) {
				if (responseString == null) {
					callback.onResult(DeviceErrorCode.NO_RESPONSE, "服务器无响应");
					return;
				}
				SambaResponse response = null;
				try {
					response = new Gson().fromJson(responseString, SambaResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response == null) {
					callback.onResult(DeviceErrorCode.PARSE_ERROR, "解析失败");
					return;
				}
				// A reply that parses is reported with the device's rtn even when that code
				// signals failure, so the callback has to check resultCode.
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
	 * Samba用户密码
	 */
	private static class SambaNameAndPwdJson extends BaseJavaBean {
		/**
		 * These field names are the JSON keys the device receives, so renaming them changes the
		 * request.
		 */
		private final String username;
		private final String password;

		private SambaNameAndPwdJson(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}

	/**
	 * 打开或关闭samba
	 * @param enabled 是否打开samba
	 * @param callback 回调
	 */
	public static void setSambaEnabled(boolean enabled, final SambaSwitchCallback callback) {
		// This is the same endpoint as the query, with stat set to enable or disable; this POST
		// carries no body.
		String url = UrlConstantsDevice.getDeviceBaseUrl() + "/sysmgr?opt=self&func=smb&stat=" + (enabled ? "enable" : "disable");
		OkGo.post(url).execute(new BaseCallBackDevice() {

			@Override
			public void onResponse(String responseString) {
				if (responseString == null) {
					callback.onResult(DeviceErrorCode.NO_RESPONSE, "服务器无响应");
					return;
				}
				SambaResponse response = null;
				try {
					response = new Gson().fromJson(responseString, SambaResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response == null) {
					callback.onResult(DeviceErrorCode.PARSE_ERROR, "解析失败");
					return;
				}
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
	 * 开启或关闭Samba回调
	 */
	public interface SambaSwitchCallback {
		void onResult(int resultCode, String desc);
	}

	/**
	 * Samba response
	 */
	public static class SambaResponse extends BaseResponse {
        public String status;// Samba 服务当前状态，enable，disable
        /**
         * The device's result code, which every handler here reports as resultCode when the reply
         * parses.
         */
        public int rtn;
    }
}
