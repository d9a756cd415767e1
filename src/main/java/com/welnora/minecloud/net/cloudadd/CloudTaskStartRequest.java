/*
 * Builds the request that starts offline-download tasks at /start. The constructor packs the tasks
 * into one comma-separated tasks string, and the reply is parsed into an ErrorTaskListInfo.
 */
package com.welnora.minecloud.net.cloudadd;

import com.google.gson.Gson;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.net.model.ErrorTaskListInfo;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.util.XLLog;

import java.util.List;

/**
 * des:离线下载 开始任务
 */
public class CloudTaskStartRequest extends BaseRequest {
	public static final String TAG = CloudTaskStartRequest.class.getSimpleName();

	private final int version = 1;

	public CloudTaskStartRequest(List<TaskInfo> tasks) {
        super(ApiEndpoints.remoteDlBaseUrl + "/start", true);
		// 请求体, 格式 "{任务id}_{任务状态}"
		StringBuilder sb = new StringBuilder();
		// Produces id_state entries each followed by a comma, e.g. a single task with id 5 in
		// state 3 gives "5_3," before trimming.
		for(TaskInfo task : tasks) {
			XLLog.d(TAG, "id = " + task.id + ", status = " + task.state);
			sb = sb.append(task.id+"_"+task.state+",");
		}
		// Drops the trailing comma; with no tasks the builder is empty, deleteCharAt(-1) throws,
		// and the request is never built.
		sb.deleteCharAt(sb.length() - 1);
		putObject("tasks", sb.toString());
    }

	@Override
	public int getApiVersion() {
		return version;
	}

	@Override
	protected Object parseResult() {
        return parseResponse();
	}

	protected ErrorTaskListInfo parseResponse() {
		// Gson maps the whole reply body onto ErrorTaskListInfo.
		ErrorTaskListInfo entry = new Gson().fromJson(getResponseBody(), ErrorTaskListInfo.class);
		return entry;
	}

}
