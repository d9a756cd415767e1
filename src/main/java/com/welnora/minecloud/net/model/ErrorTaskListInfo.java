/*
 * Each TaskResult pairs a task id with its result code. tasks has no initializer, so it stays null
 * when the reply omits it, and callers must check it before iterating.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

/**
 * 离线下载 开始/暂停任务的返回: 每个任务的操作结果
 */
public class ErrorTaskListInfo extends BaseResponse {
    public List<TaskResult> tasks;

    public static class TaskResult extends BaseResponse {
        public String id;
        public int result;
    }
}
