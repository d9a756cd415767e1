/*
 * Contract the presenter drives for the category-and-video module: the presenter sets the init
 * callback before calling init, categories and the video groups of a category can be listed, the
 * current category and video are held, and playback steps forward or back, with hasNext and
 * hasPrevious to check first.
 */
package com.cyvolio.yueyangvod.vod.ui.commonlogic;

import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.response.SubCategoryData;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;

import java.util.List;

public interface IVodModule {

	public void init();

	public List<SubCategoryData.SubData> getAllCategorys();

	public SubCategoryData.SubData getCurrentCategory();

	public VideoGroup.Video getCurrentVideo();

	public List<VideoGroup> getVideoGroupsByCategoryId(String categoryId);

	public VideoGroup.Video getNextVideo();

	public void setTargetCategoryId(String categoryId);

	/**
	 * videoUrlPosition picks the entry inside the given group, not a position across groups.
	 */
	public void setCurrentVideo(String categoryId, VideoGroup videoGroup,
			int videoUrlPosition);

	public void updateVideoPlayed(
			final UpdateUserVideoPlayedCallback callback);

	public void setInitCallback(VodModule.InitCallback callback);

	boolean hasNext();

	boolean hasPrevious();

	VideoGroup.Video getPreviousVideo();

}
