/*
 * Asks the device to restart cloud storage tasks through /cs/task/restart. create registers the
 * success and failure callbacks, then sends a RestartTaskInfo holding the task ids. The reply is
 * parsed into CloudStorageTaskRestartResponse, with a parse error mapped to EXCEPTION_TERMINAL and
 * the exception text.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.Gson;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;

public class CloudStorageTaskRestartRequest extends CSBaseRequest {
	public static final String TAG = CloudStorageTaskRestartRequest.class.getSimpleName();

	public CloudStorageTaskRestartRequest() {
		super(UrlConstantsDevice.buildDefaultUrl() + "/cs/task/restart");
	}
	
	/**
	 * The ids in deleteKeyList are the tasks to restart; the list must be non-null because addAll
	 * is called on it.
	 */
	public static CloudStorageTaskRestartRequest create(ArrayList<String> deleteKeyList, 
			RequestCallbacks.SuccessCallback<CloudStorageTaskRestartResponse> successCallback, 
			RequestCallbacks.FailureCallback<CloudStorageTaskRestartResponse> failureCallback) {
		CloudStorageTaskRestartRequest request = new CloudStorageTaskRestartRequest();
		request.addResultCallback(successCallback);
		request.addCallback(failureCallback);
		request.sendObjectBody(new RestartTaskInfo(request, deleteKeyList), TAG);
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
	
	protected CloudStorageTaskRestartResponse parseResponse() {
		XLLog.d(TAG, "generateResult-->" + getResponseBody());
		CloudStorageTaskRestartResponse response = null;
		try {
			response = new Gson().fromJson(getResponseBody(),
					CloudStorageTaskRestartResponse.class);
		} catch (Exception e) {
			response = new CloudStorageTaskRestartResponse();
			response.rtn = CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode();
			response.msg = e.toString();
		}
		return response;
	}
	
	public static class RestartTaskInfo extends BaseParamInfo {
		public ArrayList<String> task_ids = new ArrayList<String>();

		public RestartTaskInfo(CSBaseRequest request, ArrayList<String> deleteKeyList) {
			super(request);
			// Copies the ids into the body's own list, so later changes to the caller's list do
			// not alter task_ids.
			task_ids.addAll(deleteKeyList);
		}
	}
}
