/*
 * Builds the request that resolves a download link at /urlResolve. It serializes body objects with
 * HTML escaping turned off and maps the reply onto a UrlResolveEntity.
 */
package com.welnora.minecloud.net.cloudadd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.net.model.UrlResolveEntity;

import java.net.URLEncoder;

/**
 * des:离线下载 解析下载链接
 */
public class UrlResolveRequest extends BaseRequest {
	public static final String TAG = UrlResolveRequest.class.getSimpleName();

	private final int version = 1;

	public UrlResolveRequest() {
        super(ApiEndpoints.remoteDlBaseUrl + "/urlResolve", false);
    }

	@Override
	public int getApiVersion() {
		return version;
	}
	@Override
	protected String toJson(Object object) {
        // Stays empty if any step in the try block throws, in which case the method returns an
        // empty string.
        String returnStr = "";
        try {
            StringBuffer temptResult = new StringBuffer();
            // Disabling HTML escaping keeps &, =, < and > in the link literal rather than
            // Unicode-escaped, so the JSON carries the URL as typed.
            GsonBuilder gb = new GsonBuilder();
            gb.disableHtmlEscaping();
            Gson gson = gb.create();
            temptResult.append(URLEncoder.encode(gson.toJson(object), "utf-8"));
            // The returned text is the plain Gson JSON; it is not URL-encoded.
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

	protected UrlResolveEntity parseResponse() {
		// Gson maps the full reply body onto UrlResolveEntity; an empty body yields null.
		UrlResolveEntity entry = new Gson().fromJson(getResponseBody(), UrlResolveEntity.class);
		return entry;
	}

}
