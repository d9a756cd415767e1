/*
 * Reports sliced playback outcomes: a failure with one of the three type codes below, a download
 * event, or success with a playable URL, each carrying cid, gcid and title.
 */
package com.cyvolio.yueyangvod.vodplayer;

/**
 * 拆分播放以及下控接口定义
 */
public interface OnSlicedVodPlayListener {
	public static final int SLICED_PLAY_FAILED_WEB_ERROR =  1;
	public static final int SLICED_PLAY_FAILED_TIMEOUT =  2;	
	public static final int SLICED_PLAY_FAILED_PARAMS_ERROR =  3;	
	public void onSlicedFailed(int failedType, String cid, String gcid, String url, String title);
	public void onSlicedDownload(String cid, String gcid, String url, String title, String poster);
	public void onSlicedVodPlaySuccess(String cid, String gcid, String playUrl, String title, String poster);
}
