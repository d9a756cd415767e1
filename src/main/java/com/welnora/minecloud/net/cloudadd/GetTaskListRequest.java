/*
 * Builds the paged task-list query for offline downloads at /list with API version 2 and maps the
 * reply onto a TaskListInfo.
 */
package com.welnora.minecloud.net.cloudadd;

import com.google.gson.Gson;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.net.model.TaskListInfo;

/**
 * des:离线下载 任务列表
 */
public class GetTaskListRequest extends BaseRequest {
	public static final String TAG = GetTaskListRequest.class.getSimpleName();

	private final int version = 2;

	public GetTaskListRequest(int taskType, int pos, int number, int needUrl) {
        super(ApiEndpoints.remoteDlBaseUrl + "/list", false);
		// 请求体
		putInt("pos", pos);
		putInt("number", number);
		putInt("type", taskType);
		putInt("needUrl", needUrl);
    }

	@Override
	public int getApiVersion() {
		return version;
	}

	@Override
	protected Object parseResult() {
        return parseResponse();
	}

	protected TaskListInfo parseResponse() {
		TaskListInfo entry = new Gson().fromJson(getResponseBody(), TaskListInfo.class);
		return entry;
	}

}
