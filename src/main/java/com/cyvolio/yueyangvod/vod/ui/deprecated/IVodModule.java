/*
 * Contract for the older paged module: initData starts loading, the two queries fetch one page and
 * answer through a callback, and the URL methods walk or reposition playback within loaded groups.
 */
package com.cyvolio.yueyangvod.vod.ui.deprecated;

import com.cyvolio.yueyangvod.net.response.VideoData;

public interface IVodModule {

	public void initData();

	public void queryCategory(int page, int pageSize,
			final VodModule.QueryCategoryCallback callback);

	public void queryVideo(String categoryId, int page, int pageSize,
			final VodModule.QueryVideoCallback callback);

	public void getNextVideoGroup(String categoryTypeId);

	public VideoData.VideoGroupEntities.VideoEntities getNextVideoUrl();

	public void setCurrentVideoUrl(String categoryId,
			VideoData.VideoGroupEntities videoGroup, int videoUrlPosition);

}
