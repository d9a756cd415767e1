/*
 * Delivers the outcome of a played-video update: a result code, the returned data and the cookie
 * of the request it answers.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.listener;

import com.cyvolio.yueyangvod.net.response.VideoPlayedData;

/**
 * 更新用户视频播放统计回调处理接口
 */
public interface UpdateUserVideoPlayedCallback {
	public void onUpdateFinish(int code, VideoPlayedData data, int cookie);
}
