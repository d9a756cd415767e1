/*
 * Builds the request that adds an entry to the favorites list at the favor base URL plus /add; it
 * sends no body fields of its own, and parsing ignores the reply and yields null.
 */
package com.welnora.minecloud.net.cloudadd;

import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;

/**
 * des:收藏列表添加.
 */
public class AddCollectionItemRequest extends BaseRequest {
	public static final String TAG = AddCollectionItemRequest.class.getSimpleName();

	private final int version = 1;

	public AddCollectionItemRequest() {
        super(ApiEndpoints.favorBaseUrl + "/add", false);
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
