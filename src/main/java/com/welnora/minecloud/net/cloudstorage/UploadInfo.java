/*
 * Holds the pending upload's source paths, destination, total size, a stored code and a key in one
 * shared instance that callers fill through setters. getUploadBean copies it into a new object for
 * sending, encoding the paths through PathUtils and, for a new creation, clearing the stored code
 * in the copy.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.annotations.SerializedName;
import com.welnora.minecloud.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class UploadInfo extends BaseParamInfo {
	/**
	 * Single shared instance; every caller of getUploadInfo reads and changes this same object.
	 */
	private static UploadInfo sUploadInfo = new UploadInfo();
	
	@SerializedName("src_paths")
	public List<String> mSrcPathList = new ArrayList<String>(); // 用户指定的资源路径
	@SerializedName("dst_path")
	public String mDstPath = ""; // 对应目标机器的上传路径
	@SerializedName("total_size")
	public String mTotalSize;
	
	@SerializedName("lret")
	public String rtn = "";
	@SerializedName("key")
	public String key = "";
	
	//uploadInfo 单例， 私有无参
	private UploadInfo() {}
	
	/**
	 * If encoding throws, the stack trace is printed and any path field not yet assigned keeps its
	 * default, an empty list or empty string, while size, code and key are still set.
	 */
	private UploadInfo(List<String> srcPathList, String dstPath, String total_size, String rtn ,String key) {
		try {
			this.mSrcPathList = PathUtils.encodePaths(srcPathList);
			this.mDstPath = PathUtils.encodePath(dstPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.mTotalSize = total_size;
		this.rtn = rtn;
		this.key = key;
	}
	
	public static UploadInfo getUploadInfo(){
		return sUploadInfo;
	}

	public String getDstPath() {
		return mDstPath;
	}

	public List<String> getSrcPathList() {
		return mSrcPathList;
	}
	
	public String getTotalSize() {
		return mTotalSize;
	}
	
	public UploadInfo getUploadBean(int type) {
		UploadInfo uploadBean = new UploadInfo(mSrcPathList, mDstPath, mTotalSize, this.rtn, this.key);
		// The code is blanked in the copy only; the shared instance keeps it.
		if(type == CreateUploadTaskRequest.TYPE_CREATE_NEW){
			uploadBean.rtn="";
		}
		return uploadBean;
	}

	public void setDstPath(String mDstPath) {
		this.mDstPath = mDstPath;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setRtn(String rtn) {
		this.rtn = rtn;
	}

	public void setSrcPathList(List<String> mSrcPathList) {
		this.mSrcPathList = mSrcPathList;
	}

	public void setTotalSize(String mTotalSize) {
		this.mTotalSize = mTotalSize;
	}
}
