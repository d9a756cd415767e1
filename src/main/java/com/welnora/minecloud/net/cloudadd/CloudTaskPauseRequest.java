/*
 * Builds the request that pauses offline-download tasks at /pause. The constructor packs the tasks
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
 * des:离线下载 暂停任务
 */
public class CloudTaskPauseRequest extends BaseRequest {
	public static final String TAG = CloudTaskPauseRequest.class.getSimpleName();

	private final int version = 1;

	public CloudTaskPauseRequest(List<TaskInfo> tasks) {
        super(ApiEndpoints.remoteDlBaseUrl + "/pause", true);
		// 请求体, 格式 "{任务id}_{任务状态}"
		StringBuilder sb = new StringBuilder();
		// Produces id_state entries each followed by a comma, e.g. ids 3 and 4 both in state 2
		// give "3_2,4_2," before trimming.
		for(TaskInfo task : tasks) {
			XLLog.d(TAG, "id = " + task.id + ", status = " + task.state);
			sb = sb.append(task.id+"_"+task.state+",");
		}
		// Drops the trailing comma; an empty task list leaves nothing to drop, and
		// deleteCharAt(-1) throws, so callers must pass at least one task.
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
