/*
 * Holds one episode's playback data as a serializable value object, so it can be passed whole
 * between components; most fields are public and set directly by callers. Sliced playback is
 * described by mSliced plus mSlicedUrlList, where each entry pairs a segment URL with its
 * duration. Extra named resources are collected lazily through addOneResourceData.
 */
package com.cyvolio.yueyangvod.vodplayer.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 远程播放要发送的 分集 播放命令信息 <br>
 */
public class EpisodeInfo implements Serializable {
	
	private static final long serialVersionUID = -5539264522636232162L; 
	
	/**
	 * Callers can compare mVodType against this constant; the class itself never reads it.
	 */
	public final static int VOD_TYPE_USE_CLOUD = 1;

	public String mID;

	public String mTitle;

	public String mUrl;
	
	public String mTag;

	public int mDuration;

	public String mDurationStr;
	
	/** 文件大小，以字节为单位 **/
	public long mFileSize;

	public String mCID;

	public String mGCID;
	
	/** 影片类型（直接播放了离线等等） **/
	public int mVodType;
	
	/** 当前播放的 mUrl 地址 **/
	public String mCurPlayUrl;
	
	/** 当前播放的位置 **/
	public int mCurPlayPos;
	
	/** 下面是 sliced vod info*/
	public boolean mHaveNext = false;
	public boolean mHavePrev = false;
	public boolean mSliced = false;
	public List<SlicedUrlInfo> mSlicedUrlList = null; // 分片 url List
                                                      // 信息，每项对应一块 url和 其
                                                      // duration
	
	/**判断是否是完整视频，true是完整文件，false是切片文件,还没有缓存下来**/
	public boolean mIsFinished = true;
	//0表示未知大小，1表示完整视频的大小，2表示第一个切片的大小
	public int mSizeType = 1;
	
	/**
	 * Stays null until the first addOneResourceData call, so getResourceDataList returns null, not
	 * an empty list, for an episode with no resources.
	 */
	private List<SingleResourceData> mResourceDataList = null; //资源数据列表
	
	public EpisodeInfo () {
	}
	
	/**
	 * Appends in call order, keeps duplicates, and creates the list on first use.
	 */
	public void addOneResourceData(SingleResourceData resData) {
		
		if(mResourceDataList == null) {
			mResourceDataList = new ArrayList<EpisodeInfo.SingleResourceData>();
		}
		mResourceDataList.add(resData);
	}

	/**
	 * Getter method for property <tt>mResourceDataList</tt>.
	 * 
	 * @return property mResourceDataList
	 */
	public final List<SingleResourceData> getResourceDataList() {
		// Returns the live list itself, so a caller that adds to it changes this episode.
		return mResourceDataList;
	}

	public static class SingleResourceData implements Serializable {
		private static final long serialVersionUID = 8506728919898537523L;

		public String mName;
		public String mUrl;
	}
	
	/** 影片内容格式 **/
	public VodProtocolManager.VodVideoFormat mVodVideoFormat;

	// 点播 sliced 方案下，使用的每一块数据信息
	public static class SlicedUrlInfo implements Serializable {
		private static final long serialVersionUID = 5047737814942279263L;
		
		public String mSlicedUrl;
		public int mSlicedDuration;
	}

}
