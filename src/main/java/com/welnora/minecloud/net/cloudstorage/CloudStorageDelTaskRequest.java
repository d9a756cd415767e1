/*
 * Asks the device to delete tasks by id, using the same send-and-parse flow as the other
 * CSBaseRequest subclasses. sendDeleteTasks posts a DelTaskInfo body, and parseResponse() turns
 * the stored reply into a CloudStorageDelTaskResponse.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.Gson;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.RequestCallbacks.FailureCallback;
import com.welnora.minecloud.net.RequestCallbacks.SuccessCallback;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;

public class CloudStorageDelTaskRequest extends CSBaseRequest {

    public static final String TAG = CloudStorageDelTaskRequest.class.getSimpleName();

    public CloudStorageDelTaskRequest() {
        super(UrlConstantsDevice.buildDefaultUrl() + "/cs/task/del");
    }

    /**
     * Registers both callbacks before posting so the asynchronous reply finds them, and returns
     * the request for cancel().
     */
    public static CloudStorageDelTaskRequest sendDeleteTasks(ArrayList<String> task_ids, SuccessCallback<CloudStorageDelTaskResponse> resultCallback, FailureCallback<CloudStorageDelTaskResponse> taskCallback) {

        CloudStorageDelTaskRequest request = new CloudStorageDelTaskRequest();
        request.addResultCallback(resultCallback);
        request.addCallback(taskCallback);
        DelTaskInfo delTaskInfo = new DelTaskInfo(request, task_ids);
        request.sendObjectBody(delTaskInfo, TAG);
        return request;

    }

    @Override
    protected Object generateResult() {
        return parseResponse();
    }

    /**
     * On a Gson failure, returns a response with rtn set to EXCEPTION_TERMINAL's code and msg set
     * to the exception text instead of throwing.
     */
    protected CloudStorageDelTaskResponse parseResponse() {
        XLLog.d(TAG, "generateResult-->" + getResponseBody());
        CloudStorageDelTaskResponse response = null;
        try {
            Gson gson = new Gson();
            response = gson.fromJson(getResponseBody(), CloudStorageDelTaskResponse.class);
        } catch (Exception e) {
            response = new CloudStorageDelTaskResponse();
            response.rtn = CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode();
            response.msg = e.toString();
        }
        return response;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public static class DelTaskInfo extends BaseParamInfo {
        public ArrayList<String> task_ids = new ArrayList<String>();

        public DelTaskInfo(CSBaseRequest request, ArrayList<String> task_ids) {
            super(request);
            // Copies the ids into the body's own list, so later changes to the caller's list do
            // not alter this body; the JSON field name is task_ids.
            this.task_ids.addAll(task_ids);
        }
    }

}
