/*
 * Reads or writes the offline-download settings at /settings and parses the reply into a
 * CloudAddSettingInfo. The constructor chosen decides the request body. The no-argument and int
 * forms fix maxRunTaskNumber at 3, and the int form also sends downloadSpeedLimit. The boolean
 * form sends no body fields.
 */
package com.welnora.minecloud.net.cloudadd;

import com.google.gson.Gson;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.net.model.CloudAddSettingInfo;

/**
 * des:离线下载 设置下载属性
 */
public class CloudAddSettingRequest extends BaseRequest {
	public static final String TAG = CloudAddSettingRequest.class.getSimpleName();

	private final int version = 1;

	public CloudAddSettingRequest() {
        super(ApiEndpoints.remoteDlBaseUrl + "/settings", true);
		// 请求体
		putInt("maxRunTaskNumber", 3);
    }
	public CloudAddSettingRequest(int downloadSpeedLimit) {
        super(ApiEndpoints.remoteDlBaseUrl + "/settings", true);
		// 请求体
		putInt("maxRunTaskNumber", 3);
        putInt("downloadSpeedLimit", downloadSpeedLimit);
    }
	
	/**
	 * The boolean's value is never read: true or false both pick this body-less form, which also
	 * passes false rather than true to the base constructor.
	 */
	public CloudAddSettingRequest(boolean isRead) {
        super(ApiEndpoints.remoteDlBaseUrl + "/settings", false);
    }
	
	@Override
	public int getApiVersion() {
		return version;
	}

	@Override
	protected Object parseResult() {
        return parseResponse();
	}

	protected CloudAddSettingInfo parseResponse() {
		// The whole reply body is mapped onto CloudAddSettingInfo; fields absent from the JSON
		// keep their defaults.
		CloudAddSettingInfo entry = new Gson().fromJson(getResponseBody(), CloudAddSettingInfo.class);
		return entry;
	}

}
