/*
 * Builds a request for a page of cloud storage tasks at /cs/task/list. create attaches both
 * callbacks and then sends a TaskListInfo body. The reply is parsed by Gson into
 * CloudStorageTaskListResponse, and a parse failure becomes a response carrying EXCEPTION_TERMINAL
 * and the exception text instead of being thrown.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.Gson;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.util.XLLog;

public class CloudStorageTaskListRequest extends CSBaseRequest {
	public static final String TAG = CloudStorageTaskListRequest.class.getSimpleName();
	
	public static final int PAGE_SIZE = 15;
	public static final int TYPE_FIRST = 1;
	public static final int TYPE_SECOND = 2;
	public static final int TYPE_THIRD = 0; // tasks of either type

	public CloudStorageTaskListRequest() {
		super(UrlConstantsDevice.buildDefaultUrl() + "/cs/task/list");
	}
	
	/**
	 * Callbacks are registered before sendObjectBody so they are in place when the body goes out;
	 * pos and num pick the window, e.g. pos 15 and num 15 ask for items 15 to 29.
	 */
	public static CloudStorageTaskListRequest create(int pos, int num, int type, int status, 
			RequestCallbacks.SuccessCallback<CloudStorageTaskListResponse> successCallback,
			RequestCallbacks.FailureCallback<CloudStorageTaskListResponse> failureCallback) {
		CloudStorageTaskListRequest request = new CloudStorageTaskListRequest();
		request.addResultCallback(successCallback);
		request.addCallback(failureCallback);
		request.sendObjectBody(new TaskListInfo(request, pos, num, type, status), TAG);
		return request;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	protected Object generateResult() {
		return parseResponse();
	}
	
	protected CloudStorageTaskListResponse parseResponse() {
		XLLog.d(TAG, "generateResult-->" + getResponseBody());
		CloudStorageTaskListResponse response = null;
		try {
			response = new Gson().fromJson(getResponseBody(),
					CloudStorageTaskListResponse.class);
		} catch (Exception e) {
			// A malformed body never reaches the callbacks as an exception; the EXCEPTION_TERMINAL
			// rtn lets callers tell it apart from a device reply.
			response = new CloudStorageTaskListResponse();
			response.rtn = CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode();
			response.msg = e.toString();
		}
		return response;
	}
	
	public static class TaskListInfo extends BaseParamInfo {
		public int pos; // 起始位置
		public int num; // 获取数量
		public int type;
		public int status; // 1->失败，2->进行中，4->等待中，8->完成

		public TaskListInfo(CSBaseRequest request, int pos, int num, int type, int status) {
			super(request);
			this.pos = pos;
			this.num = num;
			this.type = type;
			this.status = status;
		}
	}
}
