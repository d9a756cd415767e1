/*
 * Builds a log report request on BaseRequest: the constructor fixes the report URL and puts the
 * user id, serial number and log text into the request. getApiVersion reports version 1, and
 * parseResult maps the response body with Gson into LogReportResponse.
 */
package com.welnora.minecloud.net.corestat;

import com.google.gson.Gson;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;

/**
 * des: 上报客户端日志 (文件以 uploadFile 发送)
 */
public class LogReportRequest extends BaseRequest<LogReportResponse> {

	private final int version = 1;

	public LogReportRequest(String userId, String sn, String content) {
		super(ApiEndpoints.CORESTAT_BASE_URL + "/report/app/log", false);
		putObject("userid", userId);
		putObject("sn", sn);
		putObject("content", content);
	}

	@Override
	public int getApiVersion() {
		return version;
	}

	@Override
	protected LogReportResponse parseResult() {
		return new Gson().fromJson(getResponseBody(), LogReportResponse.class);
	}

}
