/*
 * Base for requests whose reply is either handed back as the raw body or parsed by Gson into the
 * result class the subclass names; it reports version 0.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.Gson;

public abstract class CloudStorageJsonRequest<Result> extends CSBaseRequest<Result> {
	
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_ALTERNATE = 1;

	public CloudStorageJsonRequest(String url) {
		super(url, false, false);
	}
	
	protected abstract Class<Result> getResultClass();
	
	@Override
	public int getVersion() {
		return 0;
	}
	
	@Override
	protected Result generateResult() {
		Result result = null;
		try {
			String body = getResponseBody();
			Class<String> stringResult = String.class;
			Class<Result> resultClass = getResultClass();
			// A String result class skips Gson, so the body is returned as is; any exception while
			// parsing is printed and null is returned instead.
			if (stringResult.equals(resultClass)) {
				result = (Result) getResponseBody();
			} else {
				Gson gson = new Gson();
				result = gson.fromJson(body, resultClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
