/*
 * Carries the common inputs of a VOD protocol request through plain getter and setter pairs with
 * no validation: the cid and gcid identifiers, title, URL, file size, stream format, source type
 * and a numeric type. Every field starts null or zero except the type, which starts at 1.
 */
package com.cyvolio.yueyangvod.vodplayer.protocol;

/**
 * 所有点播协议传入参数的基类
 * 
 */
public class VodProtocolBaseRequest {
	
	private String mCID;
	/** mTitle的内容包括后台格式 **/
	private String mTitle; 
	private String mGCID;
	private String mUrl;
	
	/** 视频内容格式，flv or mp4 **/
	private VodProtocolManager.VodVideoFormat mVodVideoFormat;
	
	/** 点播源的内容类型 **/
	private VodProtocolManager.VodSourceType mVodSourceType;
	
	private long mFileSize;
	
	/** 点播源的类型 **/
	private int mVodType = 1; 
	
	/** 获取点播流媒体内容的格式，flv or mp4 **/
	public VodProtocolManager.VodVideoFormat getVodVideoFormat() {
		return mVodVideoFormat;
	}
	
	/** 获取点播源类型，在线点播？本地？历史记录？ **/
	public VodProtocolManager.VodSourceType getVodSourceType() {
		return mVodSourceType;
	}
	
	/** 获取 cid **/
	public String getCID() {
		return mCID;
	}

	/** 获取文件名，mTitle 的内容包括后台格式，所以可能和实际文件不同 **/
	public String getTitle() {
		return mTitle;
	}

	/** 获取 gcid **/
	public String getGCID() {
		return mGCID;
	}
	
	/** 获取文件长度 **/
	public long getFileSize() {
		return mFileSize;
	}

	public int getVodType() {
		return mVodType;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setVodVideoFormat (VodProtocolManager.VodVideoFormat vodVideoFormat) {
		mVodVideoFormat = vodVideoFormat;
	}
	
	public void setVodSourceType(VodProtocolManager.VodSourceType soureType) {
		mVodSourceType = soureType;
	}

	public void setCID(String cid) {
		mCID = cid;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setGCID(String gcid) {
		mGCID = gcid;
	}

	public void setFileSize(long filesize) {
		mFileSize = filesize;
	}

	public void setVodType(int vod_type) {
		mVodType = vod_type;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	public String toString() {
		// Labels and values are joined with no separators, so title "a" and cid "b" print as
		// "title:acid:b...".
		return "title:" + mTitle + "cid:" + mCID + "gcid:" + mGCID + "url:"
				+ mUrl;
	}
}
