/*
 * Gson model of a task-list reply: per-category counts and the tasks. tasks stays null when the
 * reply omits it.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

import java.util.ArrayList;

public class TaskListInfo extends BaseResponse {
    public int rtn;
    public int sync;
    public int dlNum;
    public int completeNum;
    public int serverFailNum;
    public int recycleNum;
    public ArrayList<TaskInfo> tasks;
}
