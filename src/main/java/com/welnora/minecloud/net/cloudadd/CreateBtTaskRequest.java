/*
 * Builds the request that creates a BT download task at /createBtTask with API version 2. Objects
 * handed to toJson are serialized by the override below. The reply is ignored and parsing yields
 * null.
 */
package com.welnora.minecloud.net.cloudadd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;

/**
 * des:离线下载 新建BT下载任务
 */
public class CreateBtTaskRequest extends BaseRequest {
	public static final String TAG = CreateBtTaskRequest.class.getSimpleName();

	private final int version = 2;

	public CreateBtTaskRequest() {
        super(ApiEndpoints.remoteDlBaseUrl + "/createBtTask", false);
    }

	@Override
	public int getApiVersion() {
		return version;
	}

	@Override
	protected String toJson(Object object) {
    	// A fresh Gson with HTML escaping turned off writes characters such as <, >, & and =
    	// literally instead of as Unicode escapes.
    	GsonBuilder gb = new GsonBuilder();
    	gb.disableHtmlEscaping();
    	Gson gson = gb.create();
		return gson.toJson(object);
	}

	@Override
	protected Object parseResult() {
        return parseResponse();
	}

	protected Void parseResponse() {
		return null;
	}

}
