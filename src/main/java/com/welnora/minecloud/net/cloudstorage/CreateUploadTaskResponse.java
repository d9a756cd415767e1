/*
 * Gson model of the upload-task reply: rtn, msg, the "new" flag as a string, a key, and the source
 * path and task id of each created task.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.annotations.SerializedName;
import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

@Deprecated
public class CreateUploadTaskResponse extends BaseResponse {
	@SerializedName("rtn")
	public int rtn = -1;
	public String msg;
	@SerializedName("tasks")
	public List<TaskItem> mUploadItems;

	/**
	 * Set by CreateUploadTaskRequest from mNewTask after parsing.
	 */
	public boolean mIsNewTask;
	@SerializedName("new")
	public String mNewTask;
	
	@SerializedName("key")
	public String key = "";
	
	public CreateUploadTaskResponse(int rtn, String msg) {
		super();
		this.rtn = rtn;
		this.msg = msg;
	}

	public class TaskItem {
		@SerializedName("src_path")
		public String srcPath;
		@SerializedName("task_id")
		public String taskId;
	}
}
