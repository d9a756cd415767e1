/*
 * Asks the control server for the current device's upgrade status, sending its id as the deviceid
 * parameter and passing the reply to the caller's callback. StatusResponse exposes the reply's
 * result list as plain objects. UpgradeInfo holds one package's url, version, state, hash and
 * name, with getters for state and hash.
 */
package com.welnora.minecloud.net.upgrade;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseServerCallBack;
import com.welnora.minecloud.net.BaseServerResponse;

import java.util.List;

public class GetUpgradeStatusRequest {
	
	public static class UpgradeInfo{
		String url;// 升级包下载地址
		String version;// 升级包版本号
		String state;
		String hash;
		String name;// 升级包名称
		
		public String getState() {
			return state;
		}
		public String getHash() {
			return hash;			
		}
	}
	public static class StatusResponse extends BaseServerResponse{
		/**
		 * Declared as List<Object>, so its elements are not typed as UpgradeInfo.
		 */
		List<Object> result;
		
		public List<Object> getResult(){
			return result;
		}
	}
	public static void getUpgradeStatus(BaseServerCallBack callBack){
		String deviceId = DeviceManager.getInstance().getDeviceId();
		GetRequest request = OkGo.get(ApiEndpoints.CONTROL_BASE_URL + "/upgradeStatus").params("deviceid", deviceId);
		request.execute(callBack);
	}
}
