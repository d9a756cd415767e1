package com.welnora.minecloud.net.setting;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.net.ApiUrls;
import com.welnora.minecloud.net.BaseServerCallBack;
import com.welnora.minecloud.util.XLLog;

public class RenameDeviceRequest {
	private static final String TAG = RenameDeviceRequest.class.getSimpleName();

	/**
	 * Api提供修改设备名称
	 * @param deviceId 设备ID
	 * @param deviceName 设备名
	 * @param callBack 请求回调
	 */
	public static void renameDevice(String bssid, String deviceId, String deviceName, BaseServerCallBack callBack) {
		String url = ApiUrls.SERVER_URL + "/setDeviceName";
		// Only the URL is logged, not the device id or the new name.
		String s = "request " + "url : " + url;
		XLLog.debug(s);
		GetRequest request = OkGo.get(url)
				.params("deviceid",deviceId)
				.params("devicename",deviceName);
		request.execute(callBack);
	}

}
