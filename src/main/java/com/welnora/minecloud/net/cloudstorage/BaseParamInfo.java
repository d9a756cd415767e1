/*
 * Holds the common fields that request bodies carry, which Gson serializes by field name. Both
 * request-taking constructors go through the no-arg constructor to fill the app version, user id
 * and device serial, then replace v with the request's getVersion().
 */
package com.welnora.minecloud.net.cloudstorage;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.user.UserCenter;

public class BaseParamInfo extends BaseJavaBean {
	public String appversion;
	public int v;//version
	public int ct;//client_type
	public String userid;
	public String sn;

	@Deprecated
	public BaseParamInfo() {
		super();
		appversion = AppApplication.getVersionName();
		ct = 1;
		v = 0;
		userid = UserCenter.getInstance().getUserId();
		sn = DeviceManager.getInstance().getDeviceSn();
	}
	public BaseParamInfo(CSBaseRequest request) {
		this();
		// v starts at 0 and is overwritten here, so the body's v equals the v that CSBaseRequest
		// puts in the query string.
		setV(request.getVersion());

	}

    public BaseParamInfo(CloudStorageJsonRequest request) {
        this();
        setV(request.getVersion());

    }

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setV(int v) {
		this.v = v;
	}
}
