/*
 * Shows two horizontal rows, a category row on top and a video row below, filled from a
 * VodPresenter that onCreateView creates and starts. The presenter answers through mInitCallback,
 * both with the category list and with the initial video and its category. The video row holds
 * either the groups of the shown category or, after a group with videoType 2 is clicked, that
 * group's videos. mVideoType tracks which of the two is shown, and consumeBackPressed undoes the
 * drill-in. Picking a video records it in the presenter and passes its name and URL to the
 * OnVodInfoListener, while next and previous lookups for the player are delegated to the
 * presenter.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.response.SubCategoryData;
import com.cyvolio.yueyangvod.utils.ToastUtil;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.video.VideoCategoryActivity;
import com.cyvolio.yueyangvod.vod.ui.commonlogic.VodModule;
import com.cyvolio.yueyangvod.vod.ui.commonlogic.VodPresenter;
import com.cyvolio.yueyangvod.vodplayer.IVideoPlay;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.OnVodInfoListener;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.HorizontalLayoutManager;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.HorizontalRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明: 视频内容fragment
 */

public class VodContentFragment extends Fragment implements IVodView, IVideoPlay {
	/**
	 * Bundle keys written by the newInstance overloads and read back in parseArgument.
	 */
	private static final String ARG_TARGET_CATEGORY_ID = "target_category_id";
	private static final String ARG_TARGET_CATEGORY_NAME = "target_category_name";
	private static final String TAG = VodContentFragment.class.getSimpleName();

	private LinearLayout                    test_layout;
	private HorizontalRecyclerView mRcvCategory;
	private HorizontalRecyclerView mRcvVideo;
	private HorizontalLayoutManager mCategoryLayoutManager;
	private VodAdapter              mCategoryAdapter;
	private HorizontalLayoutManager mVideoLayoutManager;
	private VodAdapter              mVideoAdapter;
	private FragmentActivity        mActivity;
	private List<SubCategoryData.SubData> mCategoryList;
	/**
	 * Groups currently in the video row; a group click position indexes this list, and the
	 * position equal to its size is the extra item after the last group.
	 */
	private List<VideoGroup> mCurrentShowGroups;
	/**
	 * Group whose video list videoClickOperation indexes into; it is set on group click, on init
	 * and when an unclickable category switches playback.
	 */
	private VideoGroup       mCurrentVideoGroup;
	private String           mCurrentShowCategoryId;
	private VodPresenter     mPresenter;
	private OnVodInfoListener mVodInfoListener;
	/**
	 * Values for mVideoType: the row lists groups (0) or the videos of one group (1);
	 * consumeBackPressed treats any value other than 0 as the drilled-in state.
	 */
	private static final int VOD_VIDEO_GROUP_TYPE = 0;
	private static final int VOD_VIDEO_TYPE       = 1;
	private       int    mVideoType            = VOD_VIDEO_GROUP_TYPE;
	//目标栏目的id
	private String mTargetCategoryId;
	//目标栏目的名称
	private String mCategoryName;

	/**
	 * Builds a fragment without arguments, so mTargetCategoryId stays null and the presenter is
	 * given a null target id.
	 */
	public static VodContentFragment newInstance(OnVodInfoListener listener) {
		VodContentFragment fragment = new VodContentFragment();
		fragment.setVodInfoListener(listener);
		return fragment;
	}

	/**
	 * The listener is kept in a field rather than in the arguments Bundle; a null listener leaves
	 * the field unset.
	 */
	public static VodContentFragment newInstance(String targetCategoryId, String categoryName, OnVodInfoListener listener) {
		VodContentFragment fragment = new VodContentFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TARGET_CATEGORY_ID, targetCategoryId);
		args.putString(ARG_TARGET_CATEGORY_NAME, categoryName);
		fragment.setArguments(args);
		if (listener != null) {
			fragment.setVodInfoListener(listener);
		}
		return fragment;
	}

	public static VodContentFragment newInstance(String targetCategoryId, String categoryName) {
		VodContentFragment fragment = new VodContentFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TARGET_CATEGORY_ID, targetCategoryId);
		args.putString(ARG_TARGET_CATEGORY_NAME, categoryName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a FragmentActivity; mActivity is used for adapters,
		// toasts and the show/hide transactions, which are skipped while it is null.
		mActivity = (FragmentActivity) activity;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Arguments must be parsed before initData, because initData hands mTargetCategoryId to
		// the presenter before starting it.
		View view = inflater.inflate(R.layout.fragment_vod_content, container, false);
		parseArgument();
		initUI(view);
		initData();
		return view;
	}

	/**
	 * mPresenter exists only after onCreateView has run, so this method and init() must not be
	 * called earlier.
	 */
	public void updateVideoPlayed(UpdateUserVideoPlayedCallback callback) {
		mPresenter.updateVideoPlayed(callback);
	}

	private void parseArgument(){
		Bundle bundle = getArguments();
		if(bundle != null){
			mTargetCategoryId = bundle.getString(ARG_TARGET_CATEGORY_ID);
			mCategoryName = bundle.getString(ARG_TARGET_CATEGORY_NAME);
		}
	}

	private void initUI(View view) {
		mRcvCategory = (HorizontalRecyclerView) view.findViewById(R.id.rcv_category);
		mRcvVideo = (HorizontalRecyclerView) view.findViewById(R.id.rcv_video);
		// 0 = 水平方向
		mCategoryLayoutManager = new HorizontalLayoutManager(getActivity(),
				0, false);
		// The category row's next-focus-down view is the video row, and the video row's
		// next-focus-up view is the category row, pairing the two rows for vertical focus moves.
		mCategoryLayoutManager.setNextFocusDownView(mRcvVideo);
		mRcvCategory.setLayoutManager(mCategoryLayoutManager);
		mVideoLayoutManager = new HorizontalLayoutManager(getActivity(),
				0, false);
		mVideoLayoutManager.setNextFocusUpView(mRcvCategory);
		mRcvVideo.setLayoutManager(mVideoLayoutManager);
	}

	private void initData() {
		mCategoryList = new ArrayList<>(20);
		mCurrentShowGroups = new ArrayList<>(20);
		// The presenter gets this fragment as its IVodView, which is how updateVideoGroups is
		// called back when group data arrives later.
		mPresenter = new VodPresenter(this);
		//设置分类内容
		mCategoryAdapter = new VodAdapter(mActivity);
		mCategoryAdapter.setClickListner(mCategoryClick);
		// When an item gains focus, its row scrolls it toward the centre.
		mCategoryAdapter.setFocusChangeListner(new VodViewHolder.ItemFocusChangeListener() {
			@Override
			public void smoothToCenter(int position) {
				mRcvCategory.smoothToCenter(position);
			}
		});

		mRcvCategory.setAdapter(mCategoryAdapter);

		//设置视频集内容
		mVideoAdapter = new VodAdapter(mActivity);
		mVideoAdapter.setClickListner(mVideoGroupClick);
		mVideoAdapter.setFocusChangeListner(new VodViewHolder.ItemFocusChangeListener() {
			@Override
			public void smoothToCenter(int position) {
				mRcvVideo.smoothToCenter(position);
			}
		});
		mRcvVideo.setAdapter(mVideoAdapter);
		mPresenter.setTargetCategoryId(mTargetCategoryId);
		mPresenter.init(mInitCallback);
	}

	private VodModule.InitCallback mInitCallback = new VodModule.InitCallback() {
		@Override
		public void onInitFinish(int errCode, VideoGroup.Video video, int page) {
			// errCode 0 is the only success case; any other code leaves the screen unchanged.
			if (errCode == 0) {
				if (mVodInfoListener != null) {
					XLLogVod.d(TAG,"初始化成功，可以播放第一个视频 name " + video.name + " , videoUrl = " + video.videoUrl);
					// The first video's name and URL go to the listener so playback can start;
					// video is only dereferenced when a listener is set.
					mVodInfoListener.onFinishLoadingInfo(video.name, video.videoUrl);
				}
				SubCategoryData.SubData currentCategory = mPresenter.getCurrentCategory();
				if(currentCategory != null){
					setCurrentShowCategoryId(currentCategory.getId());
					List<VideoGroup> groups = getVideoGroupsByCategoryId(currentCategory.getId());
					setCurrentShowGroups(groups);
					// The current group stays empty when the category has no group yet.
					setCurrentVideoGroup(groups != null && !groups.isEmpty() ? groups.get(0) : null);
					showVideoGroupData(groups);
					// fix_type 1 marks a category whose groups cannot be clicked, so the video
					// row's click listener is removed; any other value restores the group click
					// handler.
					if(currentCategory.getFix_type() == 1){
						mVideoAdapter.setClickListner(null);
					}else{
						mVideoAdapter.setClickListner(mVideoGroupClick);
					}
				}
			}
		}

		@Override
		public void onQueryCategory(int errCode, int page) {
			if (errCode == 0) {
				// On success the category row is rebuilt from the presenter's full list.
				upateCategorys();
				XLLogVod.d(TAG,"获取到分类数据");
			}
		}
	};

	private VodAdapter.ItemClickListener mCategoryClick = new VodAdapter.ItemClickListener() {
		@Override
		public void onClick(int position) {
			XLLogVod.i(TAG, "mCategoryClick position : " + position);
			categoryClickOperation(position);
		}
	};
	private VodAdapter.ItemClickListener mVideoClick = new VodAdapter.ItemClickListener() {
		@Override
		public void onClick(int position) {
			XLLogVod.i(TAG, "mVideoClick position : " + position);
			videoClickOperation(position);
		}
	};

	private VodAdapter.ItemClickListener mVideoGroupClick = new VodAdapter.ItemClickListener() {
		@Override
		public void onClick(int position) {
			//当点击了查看更多后跳到更多视频集界面
			if( position == mCurrentShowGroups.size() ){
				VideoCategoryActivity.startActivity(mActivity, mTargetCategoryId, mCategoryName);
			}else{
				VideoGroup group = mCurrentShowGroups.get(position);
				setCurrentVideoGroup(group);
				// videoType 2 drills into the group, and its videos replace the groups in the row,
				// with clicks now playing a video; a null or empty list leaves the row unchanged.
				// Other groups play their first video directly.
				if (group.videoType == 2) {
					List<VideoGroup.Video> videos = group.videoLists;
					if (videos != null && !videos.isEmpty()) {
						// showVideoData then overwrites this with VOD_VIDEO_TYPE, which is the
						// value consumeBackPressed sees.
						mVideoType = 2;
						XLLogVod.d(TAG,"视频集发生了点击事件， position = " + position);
						showVideoData(videos);
						mVideoAdapter.setClickListner(mVideoClick);
					}
				} else if (group.videoLists != null && !group.videoLists.isEmpty()) {
					VideoGroup.Video video = group.videoLists.get(0);
					mPresenter.setCurrentVideo(mCurrentShowCategoryId, group, 0);
					clickPlayVideo(video);
				}
			}
		}
	};

	private void showVideoData(List<VideoGroup.Video> videos) {
		// Null or empty lists are ignored, leaving both the row contents and mVideoType as they
		// were.
		if (null != videos && !videos.isEmpty()) {
			mVideoType = VOD_VIDEO_TYPE;
			VodAdapter.VodVideoData data = new VodAdapter.VodVideoData(videos);
			notifyVideoData(data);
		}
	}

	private void showVideoGroupData(List<VideoGroup> groups) {
		if (null != groups && !groups.isEmpty()) {
			mVideoType = VOD_VIDEO_GROUP_TYPE;
			VodAdapter.VodVideoGroupData videoGroupData = new VodAdapter.VodVideoGroupData(groups);

			notifyVideoData(videoGroupData);
		}
	}

	/**
	 * Wraps the typed data in a VodData and replaces the adapter's whole data set, rebinding every
	 * item.
	 */
	private void notifyVideoData(VodBase data) {
		VodData videoData = new VodData(data);
		mVideoAdapter.setData(videoData);
		mVideoAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true when the back press was used to leave a group's video list, after restoring the
	 * group row and group click handler. In group mode it returns false, so the caller handles
	 * back itself.
	 */
	public boolean consumeBackPressed() {

		boolean isNeedConsume = false;
		if (mVideoType == VOD_VIDEO_GROUP_TYPE) {
			isNeedConsume = false;
		} else {
			showVideoGroupData(mCurrentShowGroups);
			mVideoAdapter.setClickListner(mVideoGroupClick);
			isNeedConsume = true;
		}
		return isNeedConsume;
	}

	private void categoryClickOperation(int position) {
		XLLogVod.d(TAG,"分类发生了点击事件，获取视频内容 position = " + position);
		// Positions outside the category list are ignored.
		if (position >= 0 && position < mCategoryList.size()) {
			SubCategoryData.SubData subData = mCategoryList.get(position);
			setCurrentShowCategoryId(subData.getId());
			List<VideoGroup> groups = getVideoGroupsByCategoryId(subData.getId());
			setCurrentShowGroups(groups);
			// Unlike showVideoGroupData, this sets the row even when groups are null or empty, so
			// an empty category clears the old items; mVideoType is not reset here.
			VodAdapter.VodVideoGroupData data = new VodAdapter.VodVideoGroupData(groups);
			VodData vodData = new VodData(data);
			mVideoAdapter.setData(vodData);
			mVideoAdapter.notifyDataSetChanged();
			if(subData.getFix_type() == 1){//不可点击
				mVideoAdapter.setClickListner(null);
				// For an unclickable category, playback jumps to the first video of its first
				// group. This happens only if the current group belongs to a different category
				// and the new category has at least one group; otherwise the current video keeps
				// playing.
				if(mCurrentVideoGroup != null && !TextUtils.equals(mCurrentVideoGroup.categoryId, subData.getId())
						&& mCurrentShowGroups != null && !mCurrentShowGroups.isEmpty()){
					setCurrentVideoGroup(mCurrentShowGroups.get(0));
					mPresenter.setCurrentVideo(mCurrentShowCategoryId, mCurrentVideoGroup, 0);
					clickToPlayFirstVideos();
				}
			}else{
				mVideoAdapter.setClickListner(mVideoGroupClick);
			}
			// An empty category shows a try-later toast after its row has been cleared.
			if(groups==null|| groups.isEmpty() ){
				ToastUtil.getIntance().toast(mActivity.getResources().getString
						(R.string.vod_video_try_later));
			}
		}
	}

	private void videoClickOperation(int position) {
		VideoGroup group = mCurrentVideoGroup;
		// A missing group, or a position outside the current group's video list, is ignored.
		if ( position >= 0 ) {
			if (group != null && group.videoLists != null && position < group.videoLists.size()) {
				VideoGroup.Video video = group.videoLists.get(position);
				XLLogVod.d(TAG,"视频集发生了点击事件， position = " + position);
				mPresenter.setCurrentVideo(mCurrentShowCategoryId, group, position);
				clickPlayVideo(video);
			}
		}
	}

	private void clickToPlayFirstVideos() {
		// Callers must ensure mCurrentShowGroups is non-empty, since get(0) is read after only a
		// null check; the video then played is whatever the presenter reports as current.
		if(!TextUtils.isEmpty(mCurrentShowCategoryId) &&
				   mCurrentShowGroups != null){
			mPresenter.setCurrentVideo(mCurrentShowCategoryId, mCurrentShowGroups.get(0), 0);
			clickPlayVideo(mPresenter.getCurrentVideo());
		}
	}

	private void clickPlayVideo(VideoGroup.Video video) {
		// A null video is ignored, and playback is only requested when a listener is set.
		if (video != null) {
			XLLogVod.d(TAG,"点击播放视频 name " + video.name + " , videoUrl = " + video.videoUrl);
			if (mVodInfoListener != null) {
				mVodInfoListener.playVideo(video.name, video.videoUrl);
			}
		}
	}

	private void upateCategorys() {
		// The presenter's list replaces the one built in initData, so click positions in
		// categoryClickOperation follow the presenter's order.
		mCategoryList = mPresenter.getAllCategorys();

		VodAdapter.VodSubCategoryData data = new VodAdapter.VodSubCategoryData(mCategoryList);
		VodData videoData = new VodData(data);
		mCategoryAdapter.setData(videoData);
		mCategoryAdapter.notifyDataSetChanged();
		XLLogVod.i(TAG, "upateCategorys mCategoryAdapter.getItemCount() = " +
				mCategoryAdapter.getItemCount() +
				" , mRcvCategory.getChildCount() = " +
				mRcvCategory.getChildCount());
	}

	private List<VideoGroup> getVideoGroupsByCategoryId(String categoryId) {
		return mPresenter.getVideoGroupsByCategoryId(categoryId);
	}

	private void setCurrentShowCategoryId(String categoryId) {
		mCurrentShowCategoryId = categoryId;
	}

	private void setCurrentVideoGroup(VideoGroup group) {
		mCurrentVideoGroup = group;
	}

	private void setCurrentShowGroups(List<VideoGroup> groups) {
		mCurrentShowGroups = groups;
	}

	@Override
	public void updateVideoGroups(String categoryId) {
		// Updates for a category other than the shown one are ignored; that category's groups are
		// fetched again when it is clicked. A matching, non-empty update also returns the row to
		// group mode.
		if (TextUtils.equals(mCurrentShowCategoryId, categoryId)) {
			mCurrentShowGroups = mPresenter.getVideoGroupsByCategoryId(categoryId);
			showVideoGroupData(mCurrentShowGroups);
		}
	}

	private void setCategoryItemFocus() {
		// selectPos counts up to the index of the shown category and is only logged; if no
		// category matches, the adapter is not refreshed.
		int selectPos = 0;
		for (SubCategoryData.SubData subData : mCategoryList) {
			if (TextUtils.equals(subData.getId(), mCurrentShowCategoryId)) {
				mCategoryAdapter.notifyDataSetChanged();
				XLLogVod.i(TAG, "setCategoryItemFocus mCurrentShowCategoryId : " +
						mCurrentShowCategoryId + " , selectPos : " + selectPos);
				break;
			}
			selectPos++;
		}
	}

	public void setVodInfoListener(OnVodInfoListener vodInfoListener) {
		mVodInfoListener = vodInfoListener;
	}

	/**
	 * Restarts loading through the same callback; it requires onCreateView to have created
	 * mPresenter.
	 */
	public void init() {
		mPresenter.init(mInitCallback);
	}

	public void hideFragment() {
		// Before onAttach has set mActivity, these transactions are skipped.
		if (mActivity != null) {
			mActivity.getSupportFragmentManager().beginTransaction().hide(this).commit();
		}
	}

	public void showFragment() {
		if (mActivity != null) {
			mActivity.getSupportFragmentManager().beginTransaction().show(this).commit();
		}
	}

	@Override
	public VideoGroup.Video getNextVideo() {
		return mPresenter.getNextVideo();
	}

	@Override
	public VideoGroup.Video getPreVideo() {
		return mPresenter.getPreviousVideo();
	}

}
