/*
 * Shows the connected device's videos as a paged grid of single videos and series, with a slide-in
 * bar at the bottom that offers to resume the last watched video or reports video transfers. The
 * adapter is created after the first layout pass, which then loads the first page. Pages of
 * PAGE_SIZE entries come from DevGetRealVideoRequest, and each loaded batch is then sent to a
 * Douban search to fill in ratings and covers. A handler polls the watch history and transfer
 * counters every few seconds while the fragment is resumed. EventBus events and local broadcasts
 * trigger reloads or hide the bar.
 */
package com.welnora.minecloud.ui.storage.video;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.VideoHistory;
import com.welnora.minecloud.db.entity.VideoHistoryDao;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadEvent;
import com.welnora.minecloud.device.protocol.upload.UploadTaskResult;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetRealVideoRequest;
import com.welnora.minecloud.manager.event.DeviceChangeEvent;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.video.VideoPageDoubanRequest;
import com.welnora.minecloud.ui.cadd.list.CloudAddListActivity;
import com.welnora.minecloud.ui.storage.video.adapter.VideosAdapter;
import com.welnora.minecloud.ui.upload.tasklist.TaskListActivity;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.RecyclerViewUtil;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.transmitList.TransmitStats;
import com.welnora.stat.StatManager;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself with the adapter as the item-click and load-more listener, so grid taps and
 * scrolling to the end come back to onItemClick and onLoadMore.
 */
public final class VideosFragment extends BaseFragment
		implements VideosAdapter.OnItemClickListener, VideosAdapter.OnLoadMoreListener {
	protected final String TAG = VideosFragment.class.getSimpleName();

	/**
	 * Series id given to the placeholder series that addExtraItems puts first; entries with it are
	 * left out of the Douban lookup and the series count.
	 */
	public final static long                   ZERO_SERIES_ID            = 0L;
	/**
	 * Series id of the second placeholder series; it is treated like ZERO_SERIES_ID in the Douban
	 * lookup and the footer counts.
	 */
	public final static long                   OTHER_SERIES_ID           = -15L;
	/**
	 * The same value as OTHER_SERIES_ID read as an unsigned 32-bit number: 2^32 - 15 = 0xfffffff1.
	 */
	public static final long                   OTHER_SERIES_ID_UNSIGNED = 0xfffffff1L;

	// Item类型
	public final static int TYPE_VIDEO = 1, TYPE_SERIES = 2;

	/**
	 * The grid has 6 columns; items take 3 columns (two per row) or 2 columns (three per row), as
	 * chosen in bindViews.
	 */
	private static final int GRID_COLUMNS  = 6;
	private static final int SPAN_NARROW   = 2;
	private static final int SPAN_WIDE     = 3;
	/**
	 * Entries per page; a page's offset is pageIndex * PAGE_SIZE.
	 */
	private static final int PAGE_SIZE     = 20;


	private PtrClassicFrameLayout      refreshLayout;
	private RecyclerView               recyclerView;
	private GridLayoutManager                  mGridLayoutManager;
	private VideosAdapter videosAdapter;
	private View emptyView;
	private ViewGroup                  errorLayout;
	private View                       loadingLayout;
	private TextView                   titleTextView;
	private ImageView                  backImageView;
	private View                       contentLayout;
	private View                       recentBar;
	private ImageView                  recentImageView;
	private TextView                   recentTextView;
	/**
	 * Zero-based index of the last page requested. loadFirstPage resets it to 0, loadNextPage
	 * raises it, and refreshPage uses it to reload every page loaded so far.
	 */
	private int pageIndex = 0;
	/**
	 * Last download counts seen by onEventMainThread(DownloadEvent); the adapter is redrawn only
	 * when one of them changes.
	 */
	private int pendingDownloadCount;
	private int finishedDownloadCount;
	private RecyclerView.AdapterDataObserver                  mAdapterDataObserver;

	/**
	 * True only while the bar shows a resume-watching prompt; onClick then opens the player rather
	 * than a transfer list.
	 */
	private boolean recentBarActive;
	/**
	 * Last state passed to setRecentBarVisible, so the show and hide animations run only on a real
	 * change.
	 */
	private boolean recentBarVisible;

	private final int  ANIMATION_DURATION_MS = 500;
	private ValueAnimator showAnimator;
	private ValueAnimator hideAnimator;
	/**
	 * Static, so it is shared by every instance: once one fragment has shown the resume prompt,
	 * none shows it again until setRecentBarShown(false) is called.
	 */
	private static boolean sRecentBarShown;
	/**
	 * A history entry whose position is within this many milliseconds of the end counts as
	 * finished and gets no resume prompt.
	 */
	private final int RESUME_WINDOW_MS      = 3000;
	private final int RECENT_CHECK_INTERVAL_MS = 5000;
	/**
	 * Set in onPause and cleared in onResume; the polling runnable stops itself while it is true.
	 */
	private boolean paused;
	private Handler handler;
	private Runnable recentCheckRunnable;
	/**
	 * Remember that a transfer was running at the last poll, so the next poll after it ends shows
	 * a single "done" message.
	 */
	private boolean wasUploading;
	private boolean wasDownloading;

	/**
	 * 8000 ms between the upload-done message and the reload of the list.
	 */
	private final int RELOAD_DELAY_MS = 3 * 1000 + 5 * 1000;
	private Runnable reloadRunnable;

	/**
	 * Holds the onResume timestamp until onPause turns it into the time spent on screen.
	 */
	private long                    mResumeTime;
	private String title;
	/**
	 * Guards against overlapping requests; it is set before a request starts and cleared in the
	 * result callback.
	 */
	private volatile boolean loadingData;

	/**
	 * Use this to create the fragment, because onCreate reads the "title" argument and
	 * getArguments() is null when no arguments were set.
	 */
	public static VideosFragment newInstance(String title) {
		VideosFragment fragment = new VideosFragment();
		Bundle         args     = new Bundle();
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Pull-to-refresh is turned on first, and only the disconnected branch turns it off again.
	 * When connected, an ERR_NO_DISK_DB code shows the disk page and any other code shows the
	 * empty-video page. When disconnected, the network page is shown whatever the code.
	 */
	private void showErrorState(int errorType, boolean show) {
		refreshLayout.setEnabled(true);
		if (show) {
			// The old page is removed first, so repeated calls replace the error view instead of
			// stacking a second one.
			errorLayout.removeAllViews();
			if (UrlConstantsDevice.isAnyConnected()) {
				if (errorType == ErrorCode.ERR_NO_DISK_DB.getCode()) {
					View errorView = mActivity
							.getLayoutInflater().inflate(R.layout.error_page_disk_db, errorLayout, false);
					errorLayout.addView(errorView);
				} else {
					View errorView = mActivity
							.getLayoutInflater().inflate(R.layout.error_page_video_empty, errorLayout, false);
					errorLayout.addView(errorView);
				}
			} else {
				refreshLayout.setEnabled(false);
				View view = mActivity
						.getLayoutInflater().inflate(R.layout.error_page_network, errorLayout, false);
				errorLayout.addView(view);
				// The retry text exists only inside the network page, so its listener has to be
				// set after each inflate; taps go to onClick.
				ButterKnife.findById(errorLayout, R.id.tv_no_net_click_to_refresh).setOnClickListener(this);
			}
			errorLayout.setVisibility(View.VISIBLE);
		} else {

			// Hiding the error leaves pull-to-refresh on only while a device connection exists.
			refreshLayout.setEnabled(UrlConstantsDevice.isAnyConnected());
			errorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Views must be bound before anything else touches them; onViewCreated calls this first. The
	 * adapter does not exist when this returns; it is created in the layout callback below.
	 */
	private void bindViews(View view) {
		emptyView = ButterKnife.findById(view, R.id.video_empty_view);
		errorLayout = ButterKnife.findById(view, R.id.error_layout);
		loadingLayout = ButterKnife.findById(view, R.id.loading_page_layout);
		contentLayout = ButterKnife.findById(view, R.id.video_content_layout);
		titleTextView = ButterKnife.findById(view, R.id.video_title_text_view);
		titleTextView.setText(title);
		backImageView = ButterKnife.findById(view, R.id.video_main_page_back_image_view);
		backImageView.setOnClickListener(this);
		recentBar = ButterKnife.findById(view, R.id.video_recently_bar);
		recentBar.setOnClickListener(this);
		recentImageView = ButterKnife.findById(view, R.id.iv_video_recently_bar_video_name);
		recentTextView = ButterKnife.findById(view, R.id.video_recently_bar_video_name_text_view);

		MaterialHeader header = new MaterialHeader(mActivity);
		float          ptrDp  = 10.0F;
		int            paddingPx = ScreenUtils2.dipToPixels(mActivity, ptrDp);
		header.setPadding(0, paddingPx, 0, 0);

		refreshLayout = ButterKnife.findById(view, R.id.video_refresh_layout);
		refreshLayout.setLastUpdateTimeRelateObject(this);
		refreshLayout.setPinContent(true);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);
		// A pull gesture reloads page 0 without the loading dialog, and it may only start when the
		// list is scrolled to the top.
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				loadFirstPage(false);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return RecyclerViewUtil.isAtTop(recyclerView);
			}
		});

		recyclerView = ButterKnife.findById(view, R.id.video_recycler_view);
		// Worked spans: positions for which VideosAdapter.isDefaultViewType is true take 3 of the
		// 6 columns, so two fit in a row; all other positions take 2 columns, so three fit in a
		// row.
		mGridLayoutManager = new GridLayoutManager(mActivity, GRID_COLUMNS);
		mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return VideosAdapter.isDefaultViewType(position) ? SPAN_WIDE : SPAN_NARROW;
			}
		});
		recyclerView.setLayoutManager(mGridLayoutManager);
		// Creating the adapter here means the RecyclerView has already been measured when the
		// adapter is built. The listener removes itself, so this runs only once per view.
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				videosAdapter = new VideosAdapter(VideosFragment.this, recyclerView);
				videosAdapter.setOnItemClickListener((VideosAdapter.OnItemClickListener) VideosFragment.this);
				videosAdapter.setOnLoadMoreListener((VideosAdapter.OnLoadMoreListener) VideosFragment.this);
				recyclerView.setAdapter(videosAdapter);
				registerAdapterObserver();
				// removeOnGlobalLayoutListener exists from API 16 on; older releases only have the
				// removeGlobalOnLayoutListener spelling.
				if (Build.VERSION.SDK_INT >= 16) {
					recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				// First load. Until this point videosAdapter is null, and loadData returns at
				// once.
				loadFirstPage(true);
			}
		});
	}

	/**
	 * Lets other screens reset or set the shared flag that suppresses the resume prompt.
	 */
	public static void setRecentBarShown(boolean shown) {
		sRecentBarShown = shown;
	}

	/**
	 * Asks the device for count entries starting at from and applies the result to the adapter and
	 * to the empty, error and list views. Calls made while a request is running, or before the
	 * adapter exists, are dropped and not queued.
	 */
	private void loadData(boolean isShowLoading, int from, int count) {
		if (loadingData || videosAdapter == null) {
			XLLog.d(TAG, "loadData, mIsLoadingData:" + loadingData);
			return;
		}
		// Set before the request, so a second load-more or refresh started before the callback
		// arrives is ignored.
		loadingData = true;
		if (isShowLoading) {
			mActivity.showLoading(null, true);
		}
		XLLog.d(TAG, "loadData isShowLoading : " + isShowLoading + " , start : " + from + " , count : " + count);
		if (videosAdapter != null) {
			DevGetRealVideoRequest.getRealVideo(
					from, count, 0, 1, -1L,
					0, UserCenter.getInstance().getUserId(), "", null, 0,
					new DevGetRealVideoRequest.ResultCallback() {
				@Override
				public void onResult(int rtn, String msg, DevGetRealVideoRequest.MyResponse info) {
					// The loading flag, the dialog and the pull-to-refresh spinner are reset
					// first, so every branch below ends in the same idle state.
					loadingData = false;
					mActivity.dismissLoading();// stop loading
					refreshLayout.refreshComplete();

					if (rtn != 0 || info == null) {
						// A later page failed, so the items already shown stay; paging stops and
						// the footer counts are refreshed.
						if (pageIndex > 0) {
							// The toast appears only while the fragment is visible to the user.
							if (getUserVisibleHint()) {
								ToastUtil2.show("获取数据失败:" + msg);
							}
							setEmptyViewVisible(false);
							showErrorState(-1, false);
							videosAdapter.setLoading(false);
							videosAdapter.setHasMore(false);
							updateFooterInfo2();
							videosAdapter.notifyDataSetChanged();
						} else {
							// The first page failed or came back without data. A SUCCEED code
							// means the empty view; any other code shows the error page. The list
							// is cleared in both cases.
							if (rtn == ErrorCode.SUCCEED.getCode()) {
								setEmptyViewVisible(true);
								showErrorState(rtn, false);
							} else {
								setEmptyViewVisible(false);
								showErrorState(rtn, true);
							}
							videosAdapter.clear();
							videosAdapter.notifyDataSetChanged();
							if (recyclerView != null) {
								recyclerView.setVisibility(View.GONE);
							}
						}
					} else {
						XLLog.d(TAG, "loadData code : " + rtn + " , mVideosAdapter.getItemCount() : " + videosAdapter.getItemCount() + " , info.seriestotle : " + info.seriestotle + " , info.videototle : " + info.videototle);
						videosAdapter.setLoading(false);
						// A successful reply with no entries ends paging. The empty or error view
						// is shown only when the device also reports no videos at all.
						if (info.videolist == null || info.videolist.isEmpty()) {
							XLLog.d(TAG, "loadData videolist == null , mVideosAdapter.getItemCount() : " + videosAdapter.getItemCount() + " , info.seriestotle : " + info.seriestotle + " , info.videototle : " + info.videototle);
							videosAdapter.setHasMore(false);
							updateFooterInfo2();
							videosAdapter.notifyDataSetChanged();
							if (info.videototle <= 0) {
								if (rtn == ErrorCode.SUCCEED.getCode()) {
									setEmptyViewVisible(true);
									showErrorState(rtn, false);
								} else {
									setEmptyViewVisible(false);
									showErrorState(rtn, true);
								}
								if (refreshLayout != null) {
									refreshLayout.setVisibility(View.GONE);
								}
                            }
						} else {
							// The empty view follows the device's total: with videototle 0 it is
							// shown and the refresh layout is hidden.
							setEmptyViewVisible(info.videototle <= 0);
							showErrorState(-1, false);
							if (refreshLayout != null) {
								refreshLayout.setVisibility(info.videototle > 0 ? View.VISIBLE : View.GONE);
							}
							// A first page, or a refresh that asked for more than one page,
							// replaces the list through addExtraItems. Example: refreshPage at
							// pageIndex 1 asks for from 0, count 40, and 40 - 0 > 20. Any other
							// page is appended.
							if (pageIndex == 0 || count - from > PAGE_SIZE) {
								addExtraItems(info.videolist);
							} else {
								videosAdapter.addVideos(info.videolist);
							}
							// Runs after the items reach the adapter; the ratings that arrive
							// later are written into these same objects.
							fetchDoubanScores(info.videolist);
							XLLog.d(TAG, "loadData mVideosAdapter.getItemCount() : " + videosAdapter.getItemCount() + " , info.seriestotle : " + info.seriestotle + " , info.videototle : " + info.videototle + " , info.videolist size : " + info.videolist.size());
							// There are more pages while the counted videos are below the device's
							// total. Example: 5 single videos plus series with 30 files give 35,
							// which is below a videototle of 50, so more pages remain. The
							// placeholder series have filecount 0 and add nothing.
							videosAdapter.setHasMore(countTotalVideos() < info.videototle);
							if (!videosAdapter.hasMore()) {
								updateFooterInfo2();
							}
							videosAdapter.notifyDataSetChanged();
						}
						// The list is made visible again only once it has entries, undoing an
						// earlier hide from the failure path.
						if (videosAdapter != null && videosAdapter.getItemCount() > 0) {
							recyclerView.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}

	/**
	 * Sends the names of one batch to a Douban search and copies the rating and cover of each
	 * exact title match onto the entry. Nothing is sent when the batch holds only placeholder
	 * series.
	 */
	private void fetchDoubanScores(final List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoList) {
		if (videoList == null)
			return;
		XLLog.e(TAG, "getDoubanScore queryInfo start....");
		StringBuilder nameBuilder = new StringBuilder();
		final int videoListSize = videoList.size();
		for (int index = 0; index < videoListSize; index++) {
			DevGetRealVideoRequest.MyResponse.MyVideoInfo curVideoPack = videoList.get(index);
			// The two placeholder series get no lookup; a single video is looked up by its video
			// name and a series by its series name.
			if (curVideoPack.seriesid == ZERO_SERIES_ID || curVideoPack.seriesid == OTHER_SERIES_ID) {
				continue;
			}
			String realName;
			if (curVideoPack.type == TYPE_VIDEO) {
				realName = curVideoPack.videoname;
			} else {
				realName = curVideoPack.seriesname;
			}
			realName += ",";
			nameBuilder.append(realName);
		}
		if (nameBuilder.length() == 0) {
			return;
		}
		// Drops the trailing comma, so the names "A" and "B" are sent as "A,B".
		nameBuilder.deleteCharAt(nameBuilder.length() - 1);
		XLLog.i(TAG, "onGetRealVideo videoListSize : " + videoListSize + " , nameBuilder : " + nameBuilder.toString());
		// 获取豆瓣名称
		XLLog.e(TAG, "onGetRealVideo queryInfo real start....");
		// The callback always redraws the adapter, even when the search fails, so the list is
		// redrawn after every search.
		VideoPageDoubanRequest.search(nameBuilder.toString(), new VideoPageDoubanRequest.DoubanCallback() {
			@Override
			public void onResult(int rtn, String msg, VideoPageDoubanRequest.DoubanResponse info) {
				XLLog.i(TAG, "onGetRealVideo onQuery rtn : " + rtn + " , msg : " + msg);
				if (rtn == 0 && info != null) {
					List<VideoPageDoubanRequest.DoubanResponse.DoubanItem> doubanList = info.getResp_list();
					if (doubanList != null) {
						int doubanListSize = doubanList.size();
						List<String> doubanTitleList = new ArrayList<String>();
						// The titles are collected into a list so that each entry can be matched
						// with indexOf. The match is an exact, case-sensitive comparison, and the
						// first result with that title wins.
						for (VideoPageDoubanRequest.DoubanResponse.DoubanItem mRespListBean : doubanList) {
							doubanTitleList.add(mRespListBean.getTitle());
						}
						XLLog.i(TAG, "onGetRealVideo onQuery doubanList.size : " + doubanListSize + " , doubanTitleList size : " + doubanTitleList.size());
						for (int index = 0; index < videoListSize; index++) {
							DevGetRealVideoRequest.MyResponse.MyVideoInfo curVideoPack = videoList.get(index);
							if (curVideoPack.seriesid == ZERO_SERIES_ID || curVideoPack.seriesid == OTHER_SERIES_ID) {
								continue;
							}
							String realName;
							if (curVideoPack.type == TYPE_VIDEO) {
								realName = curVideoPack.videoname;
							} else {
								realName = curVideoPack.seriesname;
							}
							if (doubanList.size() > 0) {
								// Example: with results titled ["X","Y"], an entry named "Y" gets
								// position 1 and takes result 1's rating and cover; an entry named
								// "Z" gets -1 and is only logged.
								int position = doubanTitleList.indexOf(realName);
								if (position >= 0 && position < doubanListSize) {
									curVideoPack.doubanscore = doubanList.get(position).getRating();
									curVideoPack.doubanCoverUrl = doubanList.get(position).getCover();
									XLLog.i(TAG, "onQuery index : " + index + " , realName : " + realName + " , position : " + position + " , getRate : " + curVideoPack.doubanscore);
								} else {
									XLLog.e(TAG, "onQuery index : " + index + " , realName : " + realName + " , position : " + position + " , getRate : null");
								}
							}
						}
					}
				}
				videosAdapter.notifyDataSetChanged();
				XLLog.e(TAG, "onGetRealVideo queryInfo end....");
			}
		});
	}

	/**
	 * Starts over from page 0 when connected. Without a connection it stops the refresh spinner
	 * and shows the network error page.
	 */
	private void loadFirstPage(boolean isShowLoading) {
		XLLog.d(TAG, "loadFirstPage.....");
		if (UrlConstantsDevice.isAnyConnected()) {
			pageIndex = 0;
			// Paging stays off until the first page's result decides whether more pages exist.
			videosAdapter.setHasMore(false);
			requestPage(isShowLoading);
			setErrorVisible(false);
		} else {
			// The pull-to-refresh spinner has to be stopped here, because no request callback will
			// do it.
			refreshLayout.refreshComplete();
			setEmptyViewVisible(false);
			showErrorState(-1, false);
			setErrorVisible(true);
		}
	}

	/**
	 * Turns pageIndex into an offset: page 2 asks for entries 40 to 59.
	 */
	private void requestPage(boolean isShowLoading) {
		XLLog.i(TAG, "loadData....isShowLoading : " + isShowLoading);
		loadData(isShowLoading, pageIndex * PAGE_SIZE, PAGE_SIZE);
	}

	private void setEmptyViewVisible(boolean visible) {
		if (visible) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * The receiver listens for position updates and play events from the video player. It is
	 * registered in onViewCreated and removed in onDestroyView.
	 */
	private void registerLocalReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welnora.minecloud.action.VIDEO_POSITION_CHANGED");
		intentFilter.addAction("com.cyvolio.yueyangvod.action.ACTION_VIDEO_PLAY");
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(localReceiver, intentFilter);
	}

	private void setLoadingVisible(boolean visible) {
		if (visible) {
			loadingLayout.setVisibility(View.VISIBLE);
		} else {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the play action has an effect: a player starting playback hides the recent bar. The
	 * position-changed action is received but ignored.
	 */
	private BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "com.welnora.minecloud.action.VIDEO_POSITION_CHANGED")) {
			} else if (TextUtils.equals(intent.getAction(), "com.cyvolio.yueyangvod.action.ACTION_VIDEO_PLAY")) {
				setRecentBarVisible(false);
			}
		}
	};

	private void unregisterLocalReceiver() {
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(localReceiver);
	}

	/**
	 * Shows or hides the error page without a specific code, so a shown page is chosen only by the
	 * connection state.
	 */
	private void setErrorVisible(boolean visible) {
		showErrorState(-1, visible);
	}

	/**
	 * Loads the most recently updated history row off the main thread, then picks what the recent
	 * bar shows. It shows a resume prompt for an unfinished video of the current user and device;
	 * otherwise it shows upload or download progress and the "done" message after either ends, or
	 * it hides the bar.
	 */
	private void checkRecentHistory() {
		DatabaseHelper.async(VideoHistory.class, new DatabaseHelper.Worker() {
			// Sorts by update time, newest first, and keeps one row; the result is null when the
			// table is empty.
			public VideoHistory queryLatestHistory(VideoHistoryDao dao) {
				return dao.queryBuilder()
						.orderDesc(VideoHistoryDao.Properties.UpdateTime)
						.limit(1).unique();
			}

			@Override
			public Object call(Object dao) {
				return queryLatestHistory((VideoHistoryDao) dao);
			}
		}, new DatabaseHelper.Callback() {
			public void onHistoryLoaded(@Nullable VideoHistory history) {
				ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
				// No resume prompt when one was already shown, when there is no history or it is
				// marked skip, or when it belongs to another user. The same holds when a current
				// device exists and differs from the history's, or when the video is nearly
				// finished. Example: duration 60000, position 57500 gives 57500 + 3000 >= 60000,
				// which counts as finished.
				if (sRecentBarShown
						|| (history == null) || (history.getSkip()
						|| !TextUtils.equals(UserCenter.getInstance().getUserId(), history.getUserId())
						|| (device != null && !TextUtils.equals(device.getDeviceId(), history.getDeviceId()))
						|| history.getCurrentPosition() + RESUME_WINDOW_MS >= history.getDuration())) {
					// From here on the bar only reports transfers, so a tap opens a task list
					// instead of the player.
					recentBarActive = false;
					// 如果当前视频正在上传
					if (TransmitStats.getInstance().countUploadingVideos() > 0) {
						if (!wasUploading) {
							wasUploading = true;
						}
						setRecentBarVisible(true);
						recentImageView.setImageResource(R.drawable.icon_video_uploading);
						recentTextView.setText(mActivity.getString(R.string.video_main_page_uploading_video));
						recentBar.setTag(history);
					} else if (wasUploading) {
							setRecentBarVisible(true);
							wasUploading = false;
							recentImageView.setImageResource(R.drawable.icon_video_uploading);
							recentTextView.setText(mActivity.getString(R.string.video_main_page_uploading_video_done));
							recentBar.setTag(history);
							scheduleReload();
					} else if (TransmitStats.getInstance().countDownloadingVideos() + TransmitStats.getInstance().getVideoTaskCount() > 0) {
							// 如果一键转存中或等待列表中有视频
							if (!wasDownloading) {
								wasDownloading = true;
							}
							setRecentBarVisible(true);
							recentImageView.setImageResource(R.drawable.icon_video_downloading);
							recentTextView.setText(mActivity.getString(R.string.video_main_page_downloading_video));
							recentBar.setTag(history);
					} else if (wasDownloading) {
							wasDownloading = false;
							setRecentBarVisible(true);
							recentImageView.setImageResource(R.drawable.icon_video_downloading);
							recentTextView.setText(mActivity.getString(R.string.video_main_page_downloading_video_done));
							recentBar.setTag(history);
					} else {
						setRecentBarVisible(false);
					}
				} else {
					// Marks the prompt as shown for every instance, so later polls fall into the
					// transfer branch above.
					if (!sRecentBarShown) {
						sRecentBarShown = true;
						recentBarActive = true;
						recentImageView.setImageResource(R.drawable.icon_video_uploading);
						setRecentBarVisible(true);

						@Nullable String videoName = null;
						// A history type of TYPE_VIDEO uses the video name and TYPE_SERIES the
						// series name. With a null type or no name, the file name is guessed from
						// the stored path.
						if (history.getType() == null) {
							videoName = null;
						} else if (history.getType() == TYPE_VIDEO) {
							videoName = history.getVideoname();
						} else if (history.getType() == TYPE_SERIES) {
							videoName = history.getSeriesname();
						}
						// The percentage is position over duration, cut off to an integer: 45000
						// of 180000 ms shows "25%".
						if (TextUtils.isEmpty(videoName)) {
							recentTextView.setText(String.format(Locale.getDefault(), mActivity.getString(R.string
									.video_main_page_go_on_watch),
									URLUtil.guessFileName(history.getFilepath(), null, null),
									(int) (history.getCurrentPosition() * 1.0F / history.getDuration() * 100) + "%"));
						} else {
							recentTextView.setText(String.format(Locale.getDefault(), mActivity.getString(R.string
											.video_main_page_go_on_watch), videoName,
									(int) (history.getCurrentPosition() * 1.0F / history.getDuration() * 100) + "%"));
						}
						recentBar.setTag(history);
						// Polling is paused while the prompt is on screen; after
						// RECENT_HIDE_DELAY_MS the runnable hides the bar and restarts polling.
						handler.removeCallbacks(recentCheckRunnable);
						AppApplication.getMainHandler().postDelayed(autoShowRunnable, RECENT_HIDE_DELAY_MS);
					}
				}
			}

			@Override
			public void call(@Nullable Object history) {
				onHistoryLoaded((VideoHistory) history);
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_videos;
	}

	/**
	 * The observer is created once and reused, so unregisterAdapterObserver removes the same
	 * instance that was added.
	 */
	private void registerAdapterObserver() {
		if (videosAdapter != null) {
			if (mAdapterDataObserver == null) {
				mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
					@Override
					public void onChanged() {
						onAdapterDataChanged();
					}
				};
			}
			videosAdapter.registerAdapterDataObserver(mAdapterDataObserver);
		}
	}

	private void unregisterAdapterObserver() {
		if (videosAdapter != null && mAdapterDataObserver != null)
			videosAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
	}
	/**
	 * Opens the series or video screen only while a device connection exists; otherwise it shows a
	 * no-network toast.
	 */
	@Override
	public void onItemClick(int position, DevGetRealVideoRequest.MyResponse.MyVideoInfo packInfo) {
		if (UrlConstantsDevice.isAnyConnected()) {
			SeriesVideoActivity.launch(mActivity, position, packInfo);
		} else {
			ToastUtil2.show(mActivity.getResources().getString(R.string.no_network_pls_retry));
		}
	}

	public void onAdapterDataChanged() {

	}

	/**
	 * Changes the given list in place and then hands it to the adapter as its full content,
	 * replacing what was shown. For a non-empty list it makes sure the two placeholder series sit
	 * at positions 0 and 1. An empty list is passed on as is.
	 */
	public void addExtraItems(List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> allVideoPacks) {
		if (videosAdapter == null || allVideoPacks == null) {
			return;
		}
		int beforeSize = allVideoPacks.size();
		if (!(beforeSize <= 0)) {
			// The camera placeholder is added unless the device already sent series 0 first.
			if (allVideoPacks.get(0).seriesid != ZERO_SERIES_ID) {
				DevGetRealVideoRequest.MyResponse.MyVideoInfo zeroVideoPack = new DevGetRealVideoRequest.MyResponse.MyVideoInfo();
				zeroVideoPack.type = TYPE_SERIES;
				zeroVideoPack.seriesid = ZERO_SERIES_ID;
				zeroVideoPack.seriesname = mActivity.getResources()
						.getString(R.string.video_default_type_camera);
				zeroVideoPack.filecount = 0;
				zeroVideoPack.firstletter = "#";
				allVideoPacks.add(0, zeroVideoPack);
			}
			// Example: [A, B] becomes [camera, A, B] above and then [camera, other, A, B] here. A
			// list that holds only a series-0 entry has size 1 at this point, so "other" is
			// appended instead.
			DevGetRealVideoRequest.MyResponse.MyVideoInfo otherVideoPack = new DevGetRealVideoRequest.MyResponse.MyVideoInfo();
			otherVideoPack.type = TYPE_SERIES;
			otherVideoPack.seriesid = OTHER_SERIES_ID;
			otherVideoPack.seriesname = mActivity.getResources()
					.getString(R.string.video_default_type_other);
			otherVideoPack.filecount = 0;
			otherVideoPack.firstletter = "#";

			if (allVideoPacks.size() == 1) {
				allVideoPacks.add(otherVideoPack);
			} else if (allVideoPacks.size() > 1 && allVideoPacks.get(1).seriesid != OTHER_SERIES_ID) {
				allVideoPacks.add(1, otherVideoPack);
			}
		}

		XLLog.i(TAG, "setExtraVideoData()...size before : " + beforeSize + " , after size : " + allVideoPacks.size());

		videosAdapter.setVideos(allVideoPacks);
	}

	/**
	 * Counts every video behind the adapter's entries: 1 for each single video plus filecount for
	 * each series. loadData compares this with the device's total to decide whether more pages
	 * exist.
	 */
	public int countTotalVideos() {
		int totalVideoCount = 0;
		if (videosAdapter != null) {
			for (DevGetRealVideoRequest.MyResponse.MyVideoInfo curVideoInfo : videosAdapter.getVideos()) {
				switch (curVideoInfo.type) {
					case TYPE_VIDEO:
						totalVideoCount++;
						break;
					case TYPE_SERIES:
						totalVideoCount += curVideoInfo.filecount;
						break;
				}
			}
			XLLog.i(TAG, "getCurTotalVideo().....totalVideoCount : " + totalVideoCount);
		}
		return totalVideoCount;
	}

	/**
	 * Back first leaves selection mode and consumes the press; only outside that mode does it fall
	 * through to the activity.
	 */
	@Override
	public boolean onBackPressed() {
		if (videosAdapter.isSelectionMode()) {
			setSelectMode(false);
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Handles taps on the back arrow, the network-retry text and the recent bar.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.video_main_page_back_image_view:
				mActivity.finish();
				break;
			case R.id.tv_no_net_click_to_refresh:
				// When connected, retry reloads every page loaded so far. Otherwise it starts a
				// connection attempt, shows loading, and checks the connection again after one
				// second.
				if (UrlConstantsDevice.isAnyConnected()) {
					refreshPage(true);
					break;
				}
				UrlConstantsDevice.tryToConnectDevice();
				mActivity.showLoading(null, true);
				setErrorVisible(false);
				AppApplication.getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The delayed check skips its work when the activity reference is gone.
						if (mActivity != null) {
							mActivity.dismissLoading();
							if (UrlConstantsDevice.isAnyConnected()) {
								refreshPage(true);
							} else {
								setErrorVisible(true);
							}
						}
					}
				}, 1000);
				break;
			case R.id.video_recently_bar:
				// A resume prompt plays the stored history entry. Other taps are routed by the
				// text on the bar, which links only the in-progress messages to a screen.
				if (recentBarActive) {
					if (view.getTag() instanceof VideoHistory) {
						VideoHistory history = (VideoHistory) view.getTag();
						String videoName = TextUtils.isEmpty(history.getVideoname()) ? FileUtils.getFileName(history
								.getFilepath()) : history.getVideoname();
						DiskFile df = new DiskFile();
						df.setDeviceId(history.getDeviceId());
						df.setId(String.valueOf(history.getFileid()));
						df.setPath(history.getFilepath());
						df.setSize(history.getFilesize() == null ? 0 : history.getFilesize());
						File downFile = DownloadFileManager.getInstance().getLocalFile(df);
						String localPath = df.getDownloadUrl();
						if (downFile != null && downFile.exists()) {
							localPath = "file://" + downFile.getAbsolutePath();
						}
						ArrayList<String> videoTitleList = new ArrayList<>();
						videoTitleList.add(videoName);
						ArrayList<String> dataUrlList = new ArrayList<>();
						dataUrlList.add(localPath);
						ArrayList<String> lDownUrlList = new ArrayList<>();
						lDownUrlList.add(df.getDownloadUrl());
						ArrayList extraInfoList = new ArrayList<>();
						extraInfoList.add(history);
						// The player starts at the saved position and receives the history row as
						// extra info, along with the position action string it uses for its
						// reports.
						CustomVideoPlayerActivity.startVideoPlayer(mActivity, false, videoTitleList, dataUrlList,
								history.getCurrentPosition(), null, "com.welnora.minecloud.action.VIDEO_POSITION",
								extraInfoList, lDownUrlList);

					}
					break;
				}
				if (mActivity.getString(R.string.video_main_page_uploading_video).equals(recentTextView.getText()
						.toString())) {
					TaskListActivity.start(mActivity, 0);
					break;
				}
				if (mActivity.getString(R.string.video_main_page_downloading_video).equals(recentTextView.getText()
						.toString())) {
					// Queued save-to-cloud video tasks open their own list; otherwise the download
					// tab of the task list opens.
					if (TransmitStats.getInstance().getVideoTaskCount() > 0) {
						CloudAddListActivity.start(mActivity);
						break;
					}
					TaskListActivity.start(mActivity, 1);
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatManager.reportEvent("report/enter/video/homepage");

		// The title must be read here, before bindViews puts it into the title view.
		title = getArguments().getString("title");
		// Created on the main thread, so the polling and reload runnables run there too.
		handler = new Handler();
	}

	/**
	 * Undoes what onViewCreated and the event handlers set up: the delayed refresh, the adapter
	 * observer, the broadcast receiver and the EventBus subscription.
	 */
	@Override
	public void onDestroyView() {
		AppApplication.getMainHandler().removeCallbacks(refreshRunnable);
		unregisterAdapterObserver();
		unregisterLocalReceiver();
		EventBus.getDefault().unregister(this);
		TransmitStats.getInstance().release();

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// clear the support library's child fragment manager so a re-attach does not reuse a stale one
		try {
			Field mChildFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			mChildFragmentManager.setAccessible(true);
			mChildFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * EventBus delivers this on the main thread. It recounts every download task and redraws the
	 * list only when the pending or finished count changes.
	 */
	public void onEventMainThread(DownloadEvent event) {
		List<DownloadInfo> downLoadInfos = DownloadFileManager.getInstance().getAllTasks();
		int pendingDownloadCount = 0;
		int finishedDownloadCount = 0;
		for (DownloadInfo info : downLoadInfos) {
			// Task state 4 is counted as finished and states 0 to 3 and 5 as pending; any other
			// state is not counted.
			switch (info.getState()) {
				case 4:
					finishedDownloadCount++;
					break;
				case 0:
				case 1:
				case 2:
				case 3:
				case 5:
					pendingDownloadCount++;
					break;
				default:
					break;
			}
		}
		if (this.pendingDownloadCount != pendingDownloadCount || this.finishedDownloadCount != finishedDownloadCount) {
			this.pendingDownloadCount = pendingDownloadCount;
			this.finishedDownloadCount = finishedDownloadCount;
			refreshAdapter();
		}
	}

	/**
	 * After a video upload reports code2 1, the list is reloaded one second later through
	 * refreshRunnable, which onDestroyView cancels.
	 */
	public void onEventMainThread(UploadTaskResult event) {
		if (event.getCode2() == 1 && event.getTaskInfo() != null) {
			if (FileTypeUtil.isVideo(event.getTaskInfo().getLocalFilePath())) {
				AppApplication.getMainHandler().postDelayed(refreshRunnable, 1000);
			}
		}
	}

	/**
	 * A device event of type 3 reloads only when the list is still empty; every other type always
	 * reloads.
	 */
	public void onEventMainThread(DeviceChangeEvent event) {
		if (event.type == 3) {
			if (videosAdapter == null || videosAdapter.getItemCount() == 0) {
				refreshPage(false);
			}
		} else {
			refreshPage(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Turns the resume timestamp into the time on screen and reports it in whole seconds:
		// 65400 ms is reported as 65.
		mResumeTime = System.currentTimeMillis() - mResumeTime;
		if (mResumeTime > 0) {
			VodUtil.getInstance().reportPageDuration("video_homepage", mResumeTime / 1000);
		}
		paused = true;
		// Stops polling and any pending reload; onResume starts polling again.
		handler.removeCallbacks(recentCheckRunnable);
		handler.removeCallbacks(reloadRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		mResumeTime = System.currentTimeMillis();
		paused = false;
		// Polling starts again at once, so the bar catches up with transfers that changed while
		// the fragment was paused.
		scheduleRecentCheck();
		refreshAdapter();
	}

	/**
	 * Binds views and shows the initial state before subscribing, so broadcast and event handlers
	 * never see unbound views.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		bindViews(view);
		setEmptyViewVisible(false);
		showErrorState(-1, false);
		setErrorVisible(false);
		registerLocalReceiver();
		EventBus.getDefault().register(this);
	}

	/**
	 * Pull-to-refresh is off while selecting, so a pull cannot reload the list in the middle of a
	 * selection.
	 */
	public void setSelectMode(boolean selectMode) {
		refreshLayout.setEnabled(!selectMode);
		if (videosAdapter != null) {
			videosAdapter.setSelectionMode(selectMode);
			videosAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Animates only when the state changes; calling it twice with the same value does nothing.
	 */
	public void setRecentBarVisible(boolean visible) {
		if (visible) {
			if (!recentBarVisible) {
				showRecentBar();
			}
		} else {
			if (recentBarVisible) {
				hideRecentBar();
			}
		}
		recentBarVisible = visible;
	}

	public void refreshAdapter() {
		if (videosAdapter != null) {
			videosAdapter.notifyDataSetChanged();
		}
	}

	public void setLoadingFooter(boolean isVisible) {
		if (videosAdapter != null) {
			videosAdapter.setLoading(isVisible);
			videosAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The animator is built once and reused. It slides the content down by the bar's height and
	 * adds the same bottom padding when it starts, so the bottom of the content still fits on
	 * screen while shifted.
	 */
	public void showRecentBar() {
		if (contentLayout != null) {
			if (showAnimator == null) {
				showAnimator = ValueAnimator.ofFloat(0,
						mActivity.getResources().getDimensionPixelOffset(R.dimen
								.video_page_recent_bar_height));
				showAnimator.setTarget(contentLayout);
				showAnimator.setDuration(ANIMATION_DURATION_MS);
				showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						contentLayout.setTranslationY((float) animation.getAnimatedValue());
					}
				});
				showAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						contentLayout.setPadding(0, 0, 0, mActivity.getResources()
								.getDimensionPixelOffset(R.dimen.video_page_recent_bar_height));
					}
				});
			}
			showAnimator.start();
		}
	}

	/**
	 * Reloads from offset 0 with enough entries to cover every loaded page: at pageIndex 2 it asks
	 * for 60. It does nothing without a connection and leaves pageIndex unchanged.
	 */
	public void refreshPage(boolean isShowLoading) {
		XLLog.d(TAG, "refreshPage.....");
		if (UrlConstantsDevice.isAnyConnected()) {
			loadData(isShowLoading, 0, (pageIndex + 1) * PAGE_SIZE);
		}
	}

	/**
	 * The reverse of showRecentBar: it slides the content back to 0 and removes the bottom padding
	 * only when the animation ends, so nothing jumps during the slide.
	 */
	public void hideRecentBar() {
		if (contentLayout != null) {
			if (hideAnimator == null) {
				hideAnimator = ValueAnimator.ofFloat(mActivity.getResources()
								.getDimensionPixelOffset(R.dimen.video_page_recent_bar_height),
						0);
				hideAnimator.setTarget(contentLayout);
				hideAnimator.setDuration(ANIMATION_DURATION_MS);
				hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						contentLayout.setTranslationY((float) animation.getAnimatedValue());
					}
				});
				hideAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						contentLayout.setPadding(0, 0, 0, 0);
					}
				});
			}
			hideAnimator.start();
		}
	}

	/**
	 * Posted after video uploads; it skips the reload when the fragment is no longer attached to
	 * an activity.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (getActivity() == null)
				return;
			refreshPage(false);
		}
	};

	/**
	 * How long the resume prompt stays on screen before the bar is hidden.
	 */
	private final int  RECENT_HIDE_DELAY_MS = 5000;
	/**
	 * Runs RECENT_HIDE_DELAY_MS after a resume prompt. It hides the bar while attached and always
	 * restarts the polling that the prompt paused.
	 */
	private Runnable   autoShowRunnable = new Runnable() {
		@Override
		public void run() {
			if (getActivity() != null)
				setRecentBarVisible(false);
			scheduleRecentCheck();
		}
	};

	/**
	 * Starts the polling chain. Each run posts the next one RECENT_CHECK_INTERVAL_MS later before
	 * it queries the history, and the chain ends when a run finds the fragment paused.
	 */
	private void scheduleRecentCheck() {
		if (handler != null) {
			if (recentCheckRunnable == null) {
				recentCheckRunnable = new Runnable() {
					@Override
					public void run() {
						if (!paused) {
							handler.postDelayed(recentCheckRunnable, RECENT_CHECK_INTERVAL_MS);
							checkRecentHistory();
						} else {
							handler.removeCallbacks(recentCheckRunnable);
						}
					}
				};
			}
			// Any pending run is removed before the immediate post, so repeated calls keep a
			// single chain instead of adding parallel ones.
			handler.removeCallbacks(recentCheckRunnable);
			handler.postDelayed(recentCheckRunnable, 0);
		}
	}

	/**
	 * The runnable is built once; onPause cancels it through handler.removeCallbacks.
	 */
	private void scheduleReload() {
		if (handler != null) {
			if (reloadRunnable == null) {
				reloadRunnable = new Runnable() {
					@Override
					public void run() {
						refreshPage(true);
					}
				};
			}
			// Reloads every loaded page with the loading indicator shown.
			handler.postDelayed(reloadRunnable, RELOAD_DELAY_MS);
		}
	}

	@Override
	public void onLoadMore() {
		loadNextPage();
	}

	/**
	 * Requests the next page when connected and idle. pageIndex is raised before requestPage, so
	 * it turns into the new page's offset.
	 */
	private void loadNextPage() {
		XLLog.d(TAG, "loadNextPage.....");
		if (UrlConstantsDevice.isAnyConnected()) {
			// While a request is running, the call returns before pageIndex is raised, so no page
			// is skipped.
			if (loadingData) {
				return;
			}
			pageIndex++;
			requestPage(false);
			setErrorVisible(false);
		} else {
			// Without a connection the footer spinner stops and paging turns off until a full
			// reload.
			videosAdapter.setLoading(false);
			videosAdapter.setHasMore(false);
			videosAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Counts the single videos and the real series shown, leaving out the two placeholders, and
	 * hands both numbers to the adapter's footer.
	 */
	private void updateFooterInfo2() {
		if (videosAdapter != null) {
			XLLog.i(TAG, "updateFooterInfo().....");
			int seriesNumber = 0, videoNumber = 0;
			for (DevGetRealVideoRequest.MyResponse.MyVideoInfo curVideoInfo : videosAdapter.getVideos()) {
				switch (curVideoInfo.type) {
					case TYPE_VIDEO:
						videoNumber++;
						break;
					case TYPE_SERIES:
						if (curVideoInfo.seriesid != ZERO_SERIES_ID
								&& curVideoInfo.seriesid != OTHER_SERIES_ID) {
							seriesNumber++;
						}
						break;
				}
			}
			videosAdapter.setVideoCounts(videoNumber, seriesNumber);
		}
	}

}
