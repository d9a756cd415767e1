/*
 * Gson model of the restart reply: rtn, msg and, for each task, its id and a reason string.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

public class CloudStorageTaskRestartResponse extends BaseResponse {
	public int rtn;
	public String msg;
	
	public List<CloudStorageRestartItemInfo> tasks;

	public class CloudStorageRestartItemInfo extends BaseJavaBean {
		public String task_id;
		public String reason;
	}
}
