/*
 * Loads categories and videos page by page and turns a loaded page of video groups into a doubly
 * linked chain of VideoNode objects, one per group. initData chains three asynchronous steps:
 * fetch categories, fetch the first category's videos, build its chain. mVideoNodes holds chain
 * heads in category order, so an index from getCategoryIndexById also indexes mVideoNodes, and
 * mCurrentVideoNode is the shared playback cursor.
 */
package com.cyvolio.yueyangvod.vod.ui.deprecated;

import android.text.TextUtils;

import b.a.b.a_2;
import b.d.c_2;

import com.cyvolio.yueyangvod.net.request.QueryVodCategory;
import com.cyvolio.yueyangvod.net.request.QueryVodVideo;
import com.cyvolio.yueyangvod.net.response.CategoryData;
import com.cyvolio.yueyangvod.net.response.VideoData;

import java.util.ArrayList;
import java.util.List;

public class VodModule implements IVodModule {

	public static final int PAGE_SIZE = 20;

	public static interface QueryCategoryCallback {

		public void onQuery(int code, CategoryData result);
	}

	public static interface QueryVideoCallback {

		public void onQuery(int code, VideoData result);
	}

	/**
	 * Inner class so a node can read mVideoNodes, look up categories and move the module's cursor.
	 * videoUrlPosition counts URLs already handed out from currentVideo; videoCount is the
	 * category total from the server, not the chain length.
	 */
	public class VideoNode {

		public VideoData.VideoGroupEntities currentVideo;
		public int videoPosition;
		public int videoUrlPosition;
		public int videoCount;
		public int videoType;
		public VideoNode prevNode;
		public VideoNode nextNode;

		/**
		 * Returns the next URL entry, or null at the end. Example: a group with 3 URLs returns
		 * entries 0, 1, 2; the fourth call sees position 3 equal to the count, moves the cursor on
		 * and recurses on the new current node.
		 */
		public VideoData.VideoGroupEntities.VideoEntities getNextVideoUrl() {

			VideoData.VideoGroupEntities.VideoEntities videoEntity = null;

			if (videoUrlPosition == currentVideo.getVideo_url_count()) {
				// The last video by the server's total jumps to the next category's head, if one
				// has been loaded; with a total of 20 this happens at videoPosition 19.
				if (videoPosition + 1 == videoCount) {
					int categoryIndex = getCategoryIndexById(currentVideo
							.getCategory_type_id());
					if (categoryIndex != -1 && categoryIndex + 1 < mVideoNodes.size()) {
						// 最后一集了
						setCurrentNode(mVideoNodes.get(categoryIndex + 1));
						videoEntity = mCurrentVideoNode.getNextVideoUrl();
						return videoEntity;
					} else {
						return null;
					}
				}
				// A chain shorter than the total, such as one loaded page of 20 out of 35, ends
				// here with null.
				if (nextNode == null) {
					return null;
				}
				setCurrentNode(nextNode);

				videoEntity = mCurrentVideoNode.getNextVideoUrl();
				return videoEntity;
			} else {
				getNextVideoGroup(currentVideo.getCategory_type_id());
			}

			// Post-increment returns the entry at the current position and then advances, so the
			// count check above fires on the call after the last URL.
			return currentVideo.getVideo_url_list().get(videoUrlPosition++);
		}

	}

	private VodModule.VideoNode mCurrentVideoNode;
	List<VideoNode> mVideoNodes = new ArrayList<VideoNode>(100);
	private List<CategoryData.Category> mCategoryList = new ArrayList<CategoryData.Category>(50);
	private VodPresenter mPresenter;

	public VodModule(VodPresenter presenter) {
		mPresenter = presenter;

	}

	private CategoryData.Category getCategoryById(String id) {
		for (CategoryData.Category category : mCategoryList) {
			if (TextUtils.equals(id, category.getId())) {
				return category;
			}
		}
		return null;
	}

	/**
	 * Linear scan returning the matching index or -1: with ids a, b, c, id b gives 1, while id z
	 * runs i up to 3 and returns -1.
	 */
	private int getCategoryIndexById(String id) {
		int i = 0;
		for (CategoryData.Category category : mCategoryList) {
			if (TextUtils.equals(id, category.getId())) {
				break;
			}
			i++;
		}
		if (i == mCategoryList.size()) {
			return -1;
		}

		return i;
	}

	@Override
	public void initData() {
		queryCategory(1, PAGE_SIZE, mInitCategoryCallback);
	}

	private QueryCategoryCallback mInitCategoryCallback = new QueryCategoryCallback() {

		@Override
		public void onQuery(int code, CategoryData result) {

			if (code == 0) {
				// Categories are appended, not replaced, and only the first one's videos are
				// requested; a non-zero code or empty list stops the chain.
				List<CategoryData.Category> categorys = result.getData();
				if (categorys != null && !categorys.isEmpty()) {
					for (CategoryData.Category category : categorys) {
						mCategoryList.add(category);
					}
					queryVideo(mCategoryList.get(0).getId(), 1, PAGE_SIZE,
							mInitVideoCallback);

				}
			}
		}
	};

	private QueryVideoCallback mInitVideoCallback = new QueryVideoCallback() {

		@Override
		public void onQuery(int code, VideoData result) {

			if (code == 0) {
				initFirstCategory(result);
			}
		}
	};

	/**
	 * Builds the chain for one page of groups; only the first node is made current and added to
	 * mVideoNodes, so each call adds one head.
	 */
	private void initFirstCategory(VideoData result) {
		List<VideoData.VideoGroupEntities> videoGroupEntities = result.getData();
		if (videoGroupEntities != null) {

			mCurrentVideoNode = null;

			VideoNode prevNode = null;
			VideoNode currentNode = null;
			int videoPosition = 0;
			for (VideoData.VideoGroupEntities videoGroup : videoGroupEntities) {

				currentNode = new VideoNode();
				currentNode.currentVideo = videoGroup;
				currentNode.videoPosition = videoPosition;
				currentNode.videoUrlPosition = 0;

				currentNode.prevNode = prevNode;
				currentNode.nextNode = null;
				// Every node gets the server's total, so the end-of-category check compares
				// against it rather than the page length.
				currentNode.videoCount = result.getTotal_num();
				currentNode.videoType = videoGroup.getVideo_type();

				if (prevNode != null) {
					prevNode.nextNode = currentNode;
				}

				videoPosition++;

				if (mCurrentVideoNode == null) {
					mCurrentVideoNode = currentNode;
					mVideoNodes.add(currentNode);
				}
				prevNode = currentNode;
			}
		}

	}

	@Override
	public void queryCategory(int page, int pageSize,
			final QueryCategoryCallback callback) {

		// The callback gets -1 for a null result, -2 when the error handler runs, and otherwise
		// the result's own code, 0 meaning success.
		new QueryVodCategory(page, pageSize)
				.getObservable(CategoryData.class)
				.d(b.i.c_2.e())
				.a(a_2.a())
				.b(new c_2<CategoryData>() {

					@Override
					public void call(CategoryData result) {
						if (result == null) {
							callback.onQuery(-1, null);
						} else {
							if (result.getCode() != 0) {
								callback.onQuery(result.getCode(), result);
							} else {
								callback.onQuery(0, result);
							}

						}
					}
				}, new c_2<Throwable>() {

					@Override
					public void call(Throwable t1) {

						callback.onQuery(-2, null);
					}

				});
	}

	@Override
	public void queryVideo(String categoryId, int page, int pageSize,
			final QueryVideoCallback callback) {

		new QueryVodVideo(categoryId, page, pageSize)
				.getObservable(VideoData.class)
				.d(b.i.c_2.e())
				.a(a_2.a())
				.b(new c_2<VideoData>() {

					@Override
					public void call(VideoData result) {
						if (result == null) {
							callback.onQuery(-1, null);
						} else {
							if (result.getCode() != 0) {
								callback.onQuery(result.getCode(), result);
							} else {
								callback.onQuery(0, result);
							}

						}
					}
				}, new c_2<Throwable>() {

					@Override
					public void call(Throwable t1) {

						callback.onQuery(-2, null);
					}

				});
	}

	@Override
	public void getNextVideoGroup(String categoryTypeId) {

	}

	@Override
	public VideoData.VideoGroupEntities.VideoEntities getNextVideoUrl() {

		// Needs the init chain to have finished; until then mCurrentVideoNode is null.
		VideoData.VideoGroupEntities.VideoEntities videoEntity = mCurrentVideoNode.getNextVideoUrl();

		return videoEntity;
	}

	/**
	 * Resets the outgoing node's position to 0 first, so coming back to it replays its URLs from
	 * the start.
	 */
	private void setCurrentNode(VideoNode node) {
		resetCurrentNode();

		mCurrentVideoNode = node;
	}

	private void resetCurrentNode() {
		mCurrentVideoNode.videoUrlPosition = 0;
	}

	/**
	 * Finds the category's head by index, walks nextNode comparing group ids, and on a match makes
	 * that node current at videoUrlPosition; an unknown category or group leaves the cursor
	 * unchanged.
	 */
	@Override
	public void setCurrentVideoUrl(String categoryId,
			VideoData.VideoGroupEntities videoGroup, int videoUrlPosition) {

		int categoryIndex = getCategoryIndexById(categoryId);

		if (categoryIndex != -1) {
			VideoNode node = mVideoNodes.get(categoryIndex);

			while (node != null) {
				if (TextUtils.equals(node.currentVideo.getId(),
						videoGroup.getId())) {
					break;
				}
				node = node.nextNode;
			}
			if (node != null) {
				mCurrentVideoNode = node;

				mCurrentVideoNode.videoUrlPosition = videoUrlPosition;
			}
		}
	}

}
