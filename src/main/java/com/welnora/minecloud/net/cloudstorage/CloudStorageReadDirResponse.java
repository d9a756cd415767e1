/*
 * Gson model of a directory listing reply: rtn and msg, with params.children holding one entry per
 * file or folder. Each entry turns its string fields into typed values: the type string becomes
 * TYPE_FILE or TYPE_DIR, size and time become longs, and the name is decoded through PathUtils.
 */
package com.welnora.minecloud.net.cloudstorage;

import android.text.TextUtils;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.PathUtils;

import java.util.List;

public class CloudStorageReadDirResponse extends BaseResponse {
	public int rtn;
	public String msg;
	public Data params;

	public class Data extends BaseJavaBean {
		public List<CloudStorageReadDirInfo> children;
	}
	
	public static final String TYPE_FILE_STR = "file";
	public static final String TYPE_DIR_STR = "dir";
	public static final int TYPE_FILE = 1;
	public static final int TYPE_DIR = 0;

	public class CloudStorageReadDirInfo extends BaseJavaBean {
		
		public String path;
		public String name;
		public String type;
		public String time;
		public String size;
		
		public CloudStorageReadDirInfo(String name, String type, String time,
				String size) {
			super();
			this.name = name;
			this.type = type;
			this.time = time;
			this.size = size;
		}

		/**
		 * Empty, "dir" and any unrecognised type all count as TYPE_DIR; only the exact text "file"
		 * gives TYPE_FILE.
		 */
		public int getItemType() {
			int type = TYPE_DIR;
			if (TextUtils.isEmpty(this.type)) {
				type = TYPE_DIR;
			} else if (this.type.equals(TYPE_DIR_STR)) {
				type = TYPE_DIR;
			} else if (this.type.equals(TYPE_FILE_STR)) {
				type = TYPE_FILE;
			}
			return type;
		}

		public boolean isDirectory() {
			return getItemType() == TYPE_DIR;
		}

		public String getPath() {
			return path;
		}
		
		public String getName() {
			return PathUtils.decodePath(name);
		}

		/**
		 * Throws NumberFormatException when size is null or not a whole number.
		 */
		public long getSize() {
			return Long.valueOf(size);
		}
		
		/**
		 * A null or empty time yields 0 rather than an exception.
		 */
		public long lastModified() {
			long lastModified = 0;
			if (!TextUtils.isEmpty(time)) {
				lastModified = Long.valueOf(time);
			}
			return lastModified;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}
}
