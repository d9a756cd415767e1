/*
 * Presenter for the older module: it builds its own VodModule, passing itself, and forwards paged
 * category and video queries unchanged, so results reach callers only through their callbacks.
 */
package com.cyvolio.yueyangvod.vod.ui.deprecated;

import com.cyvolio.yueyangvod.vod.ui.IVodView;

public class VodPresenter {

	private IVodModule mModule;
	private IVodView mView;

	public VodPresenter(IVodView view) {
		mView = view;
		mModule = new VodModule(this);
	}

	public void queryCategory(int page, int pageSize,
			final VodModule.QueryCategoryCallback callback) {
		mModule.queryCategory(page, pageSize, callback);
	}

	public void queryVideo(String categoryId, int page, int pageSize,
			final VodModule.QueryVideoCallback callback) {
		mModule.queryVideo(categoryId, page, pageSize, callback);
	}
}
