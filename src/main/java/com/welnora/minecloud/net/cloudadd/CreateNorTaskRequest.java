/*
 * Builds the request that creates an ordinary download task at /createTask with API version 2. It
 * serializes body objects with HTML escaping turned off and parses the reply into a
 * NormalTaskRespone.
 */
package com.welnora.minecloud.net.cloudadd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.net.model.NormalTaskRespone;

import java.net.URLEncoder;

/**
 * des:离线下载 新建下载任务
 */
public class CreateNorTaskRequest extends BaseRequest {
	public static final String TAG = CreateNorTaskRequest.class.getSimpleName();

	private final int version = 2;

	public CreateNorTaskRequest() {
        super(ApiEndpoints.remoteDlBaseUrl + "/createTask", false);
    }

	@Override
	public int getApiVersion() {
		return version;
	}
	@Override
	protected String toJson(Object object) {
		// Starts as the empty string, which is what the method returns if anything in the try
		// block throws.
		String returnStr = "";
        try {
            StringBuffer temptResult = new StringBuffer();
            // Disabling HTML escaping keeps characters common in download links, such as & and =,
            // literal in the JSON rather than turned into Unicode escapes.
            GsonBuilder gb = new GsonBuilder();
            gb.disableHtmlEscaping();
            Gson gson = gb.create();
            temptResult.append(URLEncoder.encode(gson.toJson(object), "utf-8"));
            // The returned text is the plain Gson JSON, not a URL-encoded form.
            returnStr = gson.toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnStr;
	}
	
	@Override
	protected Object parseResult() {
        return parseResponse();
	}

	protected NormalTaskRespone parseResponse() {
		// Gson maps the whole reply body onto NormalTaskRespone.
		NormalTaskRespone entry = new Gson().fromJson(getResponseBody(), NormalTaskRespone.class);
		return entry;
	}

}
