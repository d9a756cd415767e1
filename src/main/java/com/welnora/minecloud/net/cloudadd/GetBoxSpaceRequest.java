/*
 * Builds the request for the box storage space at /boxSpace and returns the reply body as a raw
 * string, leaving any parsing to the caller.
 */
package com.welnora.minecloud.net.cloudadd;

import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;

/**
 * des:离线下载 获取宝箱空间
 */
public class GetBoxSpaceRequest extends BaseRequest {
	public static final String TAG = GetBoxSpaceRequest.class.getSimpleName();

	private final int version = 1;

	public GetBoxSpaceRequest() {
        super(ApiEndpoints.remoteDlBaseUrl + "/boxSpace", false);
    }

	@Override
	public int getApiVersion() {
		return version;
	}

	@Override
	protected Object parseResult() {
        return parseResponse();
	}

	protected String parseResponse() {
		 String entry = getResponseBody();
		return entry;
	}

}
