/*
 * Fetches the device's network settings, either straight from the device or through the server,
 * and defines two holders for the reply. NetInfoResponse extends BaseServerResponse, and
 * NetInfoModel extends BaseJavaBean and adds value equality. The constants are the string values
 * that the type and dnstype fields are compared against by isAutoIP and isAutoDNS. The reply is
 * passed to the caller's BaseServerCallBack without being parsed here.
 */
package com.welnora.minecloud.net.setting;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.ApiUrls;
import com.welnora.minecloud.net.BaseServerCallBack;
import com.welnora.minecloud.net.BaseServerResponse;

public class GetNetInfoRequest {
	public static final String IP_TYPE_DHCP = "dhcp";
	public static final String IP_TYPE_STATIC = "static";
	public static final String DNS_TYPE_AUTOMATIC = "automatic";
	public static final String DNS_TYPE_MANUAL = "manual";

	public static void getNetInfo(BaseServerCallBack callBack) {
		// When useDeviceApi is true, the device's own sysmgr endpoint is queried and the method
		// returns early, so the server request below, which needs the device id, is never built.
		if (UrlConstantsDevice.useDeviceApi()) {
			// 直接请求设备
			String url = UrlConstantsDevice.getDeviceBaseUrl() + "/sysmgr?opt=netcfg&func=get_network";
			OkGo.get(url).execute(callBack);
			return;
		}
		// On the server path, the device id from DeviceManager tells the server which device's
		// settings to return.
		String url = ApiUrls.SERVER_URL + "/getNetInfo";
		GetRequest request = OkGo.get(url).params("deviceid", DeviceManager.getInstance().getDeviceId());
		request.execute(callBack);
	}

	/**
	 * {
	 * "type": "xxx",
	 * "ip": "xxx",
	 * "netmask": "xxx",
	 * "gateway": "xxx",
	 * "dnstype": "xx"
	 * "dns1": "xxx",
	 * "dns2": "xxx"
	 * }
	 */
	public static class NetInfoResponse extends BaseServerResponse {
		public String type;// 连接类型， dhcp：自动获取，static：静态设置
		public String ip;
		public String netmask;
		public String gateway;
		public String dnstype;// DNS 类型， automatic ：自动获取， manual：手动设置
		public String dns1; // DNS 1
		public String dns2; // DNS 2

		public boolean isAutoIP() {

			// Calling equals on the constant instead of on type means a missing or null type
			// yields false, so such a reply counts as not DHCP.
			return IP_TYPE_DHCP.equals(type);
		}

		public boolean isAutoDNS() {
			// A null or unrecognised dnstype counts as manual DNS here, for the same reason as
			// isAutoIP.
			return DNS_TYPE_AUTOMATIC.equals(dnstype);
		}
		
		

	}

	/**
	 * {
	 * "type": "xxx",
	 * "ip": "xxx",
	 * "netmask": "xxx",
	 * "gateway": "xxx",
	 * "dnstype": "xx"
	 * "dns1": "xxx",
	 * "dns2": "xxx"
	 * }
	 */
	public static class NetInfoModel extends BaseJavaBean {
		public String type;// 连接类型， dhcp：自动获取，static：静态设置
		public String ip;
		public String netmask;
		public String gateway;
		public String dnstype;// DNS 类型， automatic ：自动获取， manual：手动设置
		public String dns1; // DNS 1
		public String dns2; // DNS 2

		public boolean isAutoIP() {
			return IP_TYPE_DHCP.equals(type);
		}

		public boolean isAutoDNS() {
			return DNS_TYPE_AUTOMATIC.equals(dnstype);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()){
				return false;
			}

			NetInfoModel that = (NetInfoModel) o;

			// Compares all seven string fields and treats two nulls as equal; a change in any one
			// of them, for example dns2 going from null to a value, makes the two models unequal.
			return (type != null ? type.equals(that.type) : that.type == null) && (ip != null ? ip.equals(that.ip) : that.ip == null) && (netmask != null ? netmask.equals(that.netmask) : that.netmask == null) && (gateway != null ? gateway.equals(that.gateway) : that.gateway == null) && (dnstype != null ? dnstype.equals(that.dnstype) : that.dnstype == null) && (dns1 != null ? dns1.equals(that.dns1) : that.dns1 == null) && (dns2 != null ? dns2.equals(that.dns2) : that.dns2 == null);
		}

		@Override
		public int hashCode() {
			// Folds the same seven fields as equals with the multiplier 31, with null adding 0, so
			// models that are equal get equal hashes; any field added to equals must be added here
			// as well.
			int result = type != null ? type.hashCode() : 0;
			result = 31 * result + (ip != null ? ip.hashCode() : 0);
			result = 31 * result + (netmask != null ? netmask.hashCode() : 0);
			result = 31 * result + (gateway != null ? gateway.hashCode() : 0);
			result = 31 * result + (dnstype != null ? dnstype.hashCode() : 0);
			result = 31 * result + (dns1 != null ? dns1.hashCode() : 0);
			result = 31 * result + (dns2 != null ? dns2.hashCode() : 0);
			return result;
		}
	}
}
