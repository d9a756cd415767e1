/*
 * Fetches the favorites list from /querylist and returns the reply body unchanged as a string.
 * Before returning, it saves that body as a user-scoped preference under CACHE_KEY.
 */
package com.welnora.minecloud.net.cloudadd;

import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.util.PreferenceUtils;

/**
 * des:   收藏列表.
 */
public class GetCollectionListRequest extends BaseRequest {
	/**
	 * Preference key under which the latest favorites JSON is stored.
	 */
	public static final String CACHE_KEY = "GetCollectionListRequestModel";
	public static final String TAG = GetCollectionListRequest.class.getSimpleName();

	private final int version = 1;

	public GetCollectionListRequest() {
		super(ApiEndpoints.favorBaseUrl + "/querylist", false);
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
		// 缓存最新的收藏列表
		String cacheJson = PreferenceUtils.getUserScopedString("com.welnora.minecloud", CACHE_KEY, "", true);
		// Writes only when the body differs from the stored copy, so an unchanged list costs no
		// preference write.
		if(!getResponseBody().equals(cacheJson)){
			PreferenceUtils.putUserScopedString("com.welnora.minecloud", CACHE_KEY, getResponseBody(), true);
		}
		String entry = getResponseBody();
		return entry;
	}

}
