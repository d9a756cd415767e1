/*
 * Gson model of the task list reply: rtn and msg, counts of succeeded, failed and hung tasks, and
 * one CloudStorageTaskInfo per task. Each task converts its raw fields for display, decoding paths
 * through PathUtils, pulling a numeric code out of the failure reason and formatting speed and
 * file count.
 */
package com.welnora.minecloud.net.cloudstorage;

import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.PathUtils;
import com.welnora.minecloud.util.StorageInfo;

import java.util.List;

public class CloudStorageTaskListResponse extends BaseResponse {

	/**
	 * Status values are distinct powers of two, the same values a list request sends as its status
	 * filter.
	 */
	public final static int STATUS_ERRO = 1;
	public final static int STATUS_PROCESSING = 2;
	public final static int STATUS_WAITING = 4;
	public final static int STATUS_DOWN = 8;

	public int rtn;
	public String msg;

	public List<CloudStorageTaskInfo> tasks;

	public int succ_num;
	public int fail_num;
	public int hang_num;

	public class CloudStorageTaskInfo extends BaseJavaBean {

		public String task_id; // 任务ID
		public String start_time; // 任务时间
		public String reason; // 任务失败原因

		public long speed; // 任务速度 -1为准备中
		public long files_total; // 总文件个数
		public long files_succ; // 成功文件个数

		public int status; // 任务状态：枚举
		public int percentage; // 任务完成百分比
		public String filesize; // 文件或文件夹大小
		public String src; // 源路径
		public String dst; // 目标路径

		public CloudStorageTaskInfo(String task_id, String start_time,
				int status, int percentage, String filesize, String src,
				String dst) {
			super();
			this.task_id = task_id;
			this.start_time = start_time;
			this.status = status;
			this.percentage = percentage;
			this.filesize = filesize;
			this.src = src;
			this.dst = dst;
		}
		
		public boolean isProcessing() {
			return status == STATUS_PROCESSING;
		}

		/**
		 * A source longer than one character that ends in a slash is a folder, so a bare "/"
		 * counts as not a folder.
		 */
		public boolean isDirectory() {
			if (!TextUtils.isEmpty(getSrc()) && getSrc().length() > 1) {
				return getSrc().endsWith("/");
			}
			return false;
		}

		/**
		 * Reads the digits before the first colon, e.g. "42:text" gives 42; an empty reason, no
		 * colon or a leading colon gives 0, and non-numeric text before the colon throws
		 * NumberFormatException.
		 */
		public int getErrorCode() {
			int code = 0;
			if (!TextUtils.isEmpty(reason) && reason.contains(":")) {
				int pos = reason.indexOf(":");
				if (pos > 0) {
					code = Integer.valueOf(reason.substring(0, pos));
				}
			}
			return code;
		}

		public String getSrc() {
			return PathUtils.decodePath(src);
		}
		
		/**
		 * Drops one trailing slash unless the path is just "/".
		 */
		public String getDst() {
			String path = PathUtils.decodePath(dst);
			if (path.endsWith("/") && path.length() > 1) {
				path = path.substring(0, path.length() - 1);
			}
			return path;
		}
		
		public String getFiles_total_string(){
			if (files_total >= 10000) {
				return "10000+";
			}
			return files_total + "";
		}

		/**
		 * Strips one trailing slash, then keeps what follows the last slash, e.g. "/a/b/" gives
		 * "b"; an empty or one-character source is returned unchanged.
		 */
		public String getFileName() {
			String result = getSrc();

			if (!TextUtils.isEmpty(result) && result.length() > 1) {
				if (result.endsWith("/")) {
					result = result.substring(0, result.length() - 1);
				}

				int pos = result.lastIndexOf("/");
				if (pos >= 0) {
					result = result.substring(pos + 1);
				}
			}

			return result;
		}

		public boolean isSizeValid() {
			// Non-numeric size text throws NumberFormatException rather than returning false.
			return !TextUtils.isEmpty(filesize) && Long.valueOf(filesize) > 0L;
		}

		/**
		 * -1 shows the preparing text, other negatives show nothing, and zero or more shows the
		 * size formatted to two places plus "/s".
		 */
		public String getSpeedStr() {
			// -1 准备中
			if (speed == -1) {
				return AppApplication.getInstance().getString(
						R.string.cloud_storage_preparing);
			} else if (speed < 0) {
				return "";
			} else {
				return StorageInfo.formatSizeWithPrecision(speed, 2)
						+ "/s";
			}
		}

		public boolean isPreparing() {
			return speed == -1;
		}
	}
}
