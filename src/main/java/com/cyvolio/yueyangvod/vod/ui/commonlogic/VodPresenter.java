/*
 * Presenter that owns one module instance and forwards the view's requests to it, returning the
 * module's results unchanged. The module gets this presenter so it can reach back, and
 * updateVideoGroups is the one path that passes a category id on to the view.
 */
package com.cyvolio.yueyangvod.vod.ui.commonlogic;

import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.response.SubCategoryData;
import com.cyvolio.yueyangvod.vod.ui.IVodView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;

import java.util.List;

public class VodPresenter {

	private IVodModule mModule;
	private IVodView mView;

	public VodPresenter(IVodView view) {
		mView = view;
		// The presenter builds its own module, so each presenter has exactly one, bound to it by
		// passing this.
		mModule = new VodModule(this);
	}

	public void init(VodModule.InitCallback callback) {
		// Storing the callback before init means it is already in place when init starts.
		mModule.setInitCallback(callback);
		mModule.init();
	}

	public List<SubCategoryData.SubData> getAllCategorys() {
		return mModule.getAllCategorys();
	}

	public SubCategoryData.SubData getCurrentCategory() {
		return mModule.getCurrentCategory();
	}

	public VideoGroup.Video getCurrentVideo() {
		return mModule.getCurrentVideo();
	}

	public VideoGroup.Video getCurrentVideoGroup() {
		return null;
	}

	public List<VideoGroup> getVideoGroupsByCategoryId(String categoryId) {
		return mModule.getVideoGroupsByCategoryId(categoryId);
	}

	public VideoGroup.Video getNextVideo() {
		return mModule.getNextVideo();
	}

	public VideoGroup.Video getPreviousVideo() {
		return mModule.getPreviousVideo();
	}

	public void setTargetCategoryId(String categoryId) {
		mModule.setTargetCategoryId(categoryId);
	}

	public void setCurrentVideo(String categoryId, VideoGroup videoGroup,
			int videoUrlPosition) {
		mModule.setCurrentVideo(categoryId, videoGroup, videoUrlPosition);
	}

	public void updateVideoPlayed(final UpdateUserVideoPlayedCallback callback) {
		mModule.updateVideoPlayed(callback);
	}

	/**
	 * Hands a category id to the view so it can refresh the groups it shows for that category.
	 */
	public void updateVideoGroups(String categoryId) {
		mView.updateVideoGroups(categoryId);
	}

	public boolean hasNext() {
		return mModule.hasNext();
	}
	
	public boolean hasPrevious() {
		return mModule.hasPrevious();
	}
	
}
