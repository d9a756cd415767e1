/*
 * Builds the request that deletes offline-download tasks. It sends the tasks as one
 * comma-separated string together with the recycleTask and deleteFile flags. The reply is not
 * parsed and yields null.
 */
package com.welnora.minecloud.net.cloudadd;

import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.util.XLLog;

import java.util.List;

/**
 * des:离线下载 删除下载任务
 */
public class CloudTaskDeleteRequest extends BaseRequest {
	public static final String TAG = CloudTaskDeleteRequest.class.getSimpleName();

	private final int version = 1;

	public CloudTaskDeleteRequest(List<TaskInfo> tasks, boolean deleteFile) {
        super(ApiEndpoints.remoteDlBaseUrl + "/del", false);
		// 请求体, 格式 "{任务id}_{任务状态}"
		StringBuilder sb = new StringBuilder();
		// Each task becomes id_state followed by a comma, e.g. tasks (id 7, state 1) and (id 9,
		// state 0) build "7_1,9_0," before the trailing comma is cut.
		for(TaskInfo task : tasks) {
			XLLog.d(TAG, "id = " + task.id + ", status = " + task.state);
			sb = sb.append(task.id+"_"+task.state+",");
		}
		// Removes the final comma, so tasks must hold at least one entry: with an empty list this
		// becomes deleteCharAt(-1) and throws StringIndexOutOfBoundsException.
		sb.deleteCharAt(sb.length() - 1);
		putObject("tasks", sb.toString());
		// recycleTask goes out as the string "false", not as a boolean like deleteFile below.
		putObject("recycleTask", "false");
		putBoolean("deleteFile", deleteFile);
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
