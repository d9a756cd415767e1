/*
 * Builds the login request to the offline-download server at /login; it adds no body fields of its
 * own, and parsing ignores the reply and yields null.
 */
package com.welnora.minecloud.net.cloudadd;

import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;

/**
 * des:离线下载 登录离线下载服务器
 */
public class DeviceLoginRequest extends BaseRequest {
	public static final String TAG = DeviceLoginRequest.class.getSimpleName();

	private final int version = 1;

	public DeviceLoginRequest() {
        super(ApiEndpoints.remoteDlBaseUrl + "/login", false);
    }

	@Override
	public int getApiVersion() {
		return version;
	}

	@Override
	protected Object parseResult() {
        return parseResponse();
	}

	protected Void parseResponse() {
		return null;
	}

}
