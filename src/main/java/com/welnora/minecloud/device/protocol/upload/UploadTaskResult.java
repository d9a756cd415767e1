/*
 * Pairs an UploadTaskInfo with a second int code, on top of ApiResponse.
 */
package com.welnora.minecloud.device.protocol.upload;

import com.welnora.minecloud.base.ApiResponse;

public class UploadTaskResult  extends ApiResponse {

    private UploadTaskInfo taskInfo;

    /**
     * code2 travels beside the task; this class gives it no meaning of its own.
     */
    private int code2;

    public UploadTaskResult(int code2, UploadTaskInfo taskInfo) {
        this.code2 = code2;
        this.taskInfo = taskInfo;
    }


    public void setTaskInfo(UploadTaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void setCode2(int code2) {
        this.code2 = code2;
    }

    public UploadTaskInfo getTaskInfo() {
        return taskInfo;
    }

    public int getCode2() {
        return code2;
    }

}
