/*
 * Gson model of the upload reply; the "new" field arrives as a string, and isNew is true only for
 * the exact text "true".
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.annotations.SerializedName;
import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

public class CloudStorageUploadResponse extends BaseResponse {
	public int rtn;
	public String msg;
	@SerializedName("new")
	public String isNew;
	public boolean isNew(){
		return "true".equals(isNew);
	}
	public String key;
	public List<UploadItem> tasks;

	public static class UploadItem extends BaseResponse {
		public String src_path;
		public String task_id;
	}
}
