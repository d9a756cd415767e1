/*
 * Pairs a target path with the task items to create there; the constructor stores the caller's
 * list itself, replacing the empty default.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

import java.util.ArrayList;

public class CreateTaskInfo extends BaseResponse {
    public String path;
    public ArrayList<CreateTaskItemInfo> tasks = new ArrayList<>();

    public CreateTaskInfo(String path, ArrayList<CreateTaskItemInfo> tasks) {
        this.path = path;
        this.tasks = tasks;
    }
}
