/*
 * Shows the videos of one series, or a single video, fetched from the connected device page by
 * page, and lets the user play, download, clear downloaded copies of, delete or move them. start()
 * passes the list position and the video record; onCreate reads them, builds the views, loads the
 * first page and subscribes to local broadcasts and EventBus events. Paging state lives in
 * pageIndex and in the adapter's loading and has-more flags. Every load result runs through
 * loadVideoList, which picks between the list, the empty view and the error page. Each
 * notifyDataSetChanged reaches updateBottomBarState through a data observer, which keeps the title
 * bar, bottom bar and file action dialog in step with the selection. Device, download, upload and
 * disk events, and returning to the foreground, call refreshPage2 to reload what is already shown.
 */
package com.welnora.minecloud.ui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.VideoHistory;
import com.welnora.minecloud.db.entity.VideoHistoryDao;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.ProtocolResultCode;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadStateEvent;
import com.welnora.minecloud.device.protocol.download.DownloadStatusHelper;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetRealVideoRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevDeleteFileExRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevFilesOptRequest;
import com.welnora.minecloud.device.protocol.upload.FileUploadEvent;
import com.welnora.minecloud.manager.event.FileDirLocalUpdateEvent;
import com.welnora.minecloud.manager.event.DiskEvent;
import com.welnora.minecloud.manager.receiver.NetChangeReceiver;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.ui.dialog.FileHandleDialog;
import com.welnora.minecloud.ui.dialog.ConfirmDialog3;
import com.welnora.minecloud.ui.dialog.ResultToastDialog;
import com.welnora.minecloud.ui.video.adapter.SeriesVideoAdapter;
import com.welnora.minecloud.util.FileUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.RecyclerViewUtil;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.stat.StatManager;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerFragment;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the adapter's load-more and video-click listener, and handles clicks on its own views
 * in onClick.
 */
public final class SeriesVideoActivity extends BaseActivity
		implements SeriesVideoAdapter.OnLoadMoreListener, SeriesVideoAdapter.OnVideoClickListener {

	/**
	 * Request code that onActivityResult checks to find the reply carrying the target directory
	 * for a move.
	 */
	private static final int REQUEST_CODE_SELECT_DIR = 12289;
	private final String TAG = SeriesVideoActivity.class.getSimpleName();
	/**
	 * Items per page; page n covers offsets n*50 up to n*50+49.
	 */
	private static final int PAGE_SIZE = 50;
	/**
	 * Bundle keys shared by start() and parseIntent(); both sides must use the same pair.
	 */
	private static final String EXTRA_VIDEO_POSITION = "KEY_VIDEO_POSITION";
	private static final String EXTRA_VIDEO_OBJECT = "KEY_VIDEO_OBJECT";


    /**
     * Parallel to BOTTOM_MENU_ICONS: entry i of each array describes the same menu item, so the
     * two must keep the same length and order.
     */
    public static final String[] BOTTOM_MENU_TITLES = {
            "下载到手机", "清除下载文件", "删除云文件"
    };
    public static final int[] BOTTOM_MENU_ICONS = {
            R.drawable.ic_common_bottom_bar_download,
            R.drawable.ic_common_bottom_bar_clear,
            R.drawable.ic_common_bottom_bar_delete};

	private View bottomBarLayout;
	private TextView selectCountTextView;
	private RelativeLayout moreButtonLayout;
	private ResultToastDialog progressDialog;

	/**
	 * Set in onPause so the next onResume reloads the list once, then cleared.
	 */
	private boolean needRefresh;
	private FileHandleDialog fileHandleDialog;
	/**
	 * Holds the resume time while the page is visible, then in onPause becomes the elapsed
	 * milliseconds that get reported.
	 */
	private long pageStartTime;

	/**
	 * Zero-based index of the last page requested. loadNextPage raises it before fetching, and an
	 * offline next-page load lowers it again.
	 */
	private int pageIndex = 0;
	private int videoPosition;//当前视频在视频列表中的位置
	/**
	 * The series or single video this page was opened for. It is set to null after every listed
	 * video is deleted, or after the last one is moved away.
	 */
	private DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo;
	private View emptyView;
	private ViewGroup errorLayout;
	private View loadingLayout;
	private ViewGroup titleBar;
	private ImageView backImageView;
	private ImageView moreImageView;
	private TextView titleTextView;
	private TextView selectAllTextView;
	private TextView unselectAllTextView;
	private TextView cancelTextView;
	private PtrClassicFrameLayout refreshLayout;
	private RecyclerView recyclerView;
	private SeriesVideoAdapter adapter;
	/**
	 * Created once and kept, so unregisterAdapterObserver removes the same instance in onDestroy.
	 */
	private RecyclerView.AdapterDataObserver adapterDataObserver;

	/**
	 * Gets playback position updates over LocalBroadcastManager while the activity lives. It turns
	 * the VideoHistory extra into a video record and hands it to the adapter. A missing extra or
	 * adapter is ignored, and any exception is only printed.
	 */
	private BroadcastReceiver videoPositionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.equals(action, "com.welnora.minecloud.action.VIDEO_POSITION_CHANGED")) {
				try {
					VideoHistory videoHistory = (VideoHistory) intent.getSerializableExtra("videoHistory");
					if (videoHistory != null && adapter != null) {
						adapter.updateVideoHistory(VideoHistoryManager.toVideoInfo(videoHistory));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Posted one second after a video upload finishes and removed in onDestroy, so a refresh never
	 * runs after the activity is gone.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			XLLog.info(TAG, "mRefreshRunnable....refreshPage");
			refreshPage2(false);
		}
	};

	/**
	 * Show error page
	 * 
	 * @param show if 'true' show error page, or hide error page.
	 */
	private void showErrorLayout(int result, boolean show) {
		// Pull-to-refresh starts enabled each time; only the no-network page turns it off again
		// below.
		refreshLayout.setEnabled(true);
		if (show) {
			// Old error content is removed first, so at most one error page sits in the container.
			errorLayout.removeAllViews();
			// When connected, the disk page is used only for the ERR_NO_DISK_DB code; any other
			// result gets the generic empty-video page.
			if (UrlConstantsDevice.isConnected()) {
				//设置盒子出错，如硬盘出错，没插入硬盘
				if (result == ProtocolResultCode.ERR_NO_DISK_DB.getCode()) {
					errorLayout.addView(activity.getLayoutInflater().inflate(
						R.layout.error_page_disk_db, errorLayout, false));
				} else {
					errorLayout.addView(activity.getLayoutInflater().inflate(
						R.layout.error_page_video_empty, errorLayout, false));
				}
			} else {
				// Without a connection, pull-to-refresh is disabled and the retry text is routed
				// to onClick, which reconnects or reloads.
				refreshLayout.setEnabled(false);
				errorLayout.addView(activity.getLayoutInflater().inflate(
						R.layout.error_page_network, errorLayout, false));
				ButterKnife.findById(errorLayout, R.id.tv_no_net_click_to_refresh).setOnClickListener(this);
			}
			errorLayout.setVisibility(View.VISIBLE);
		} else {
			// When the error page is hidden, pull-to-refresh follows the connection state.
			refreshLayout.setEnabled(UrlConstantsDevice.isConnected());
			errorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Launches the page with videoInfo as a Serializable extra. videoPosition is echoed back in
	 * FileDirLocalUpdateEvent after deletes.
	 */
	public static void start(Context context, int videoPosition, DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo) {
		Intent intent = new Intent(context, SeriesVideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_VIDEO_POSITION, videoPosition);
		bundle.putSerializable(EXTRA_VIDEO_OBJECT, videoInfo);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Get video list
	 *
	 * @param showLoading if 'true' show loading View, or not.
	 * @param start indicate first item position
	 * @param length indicate the number of requested items
	 */
	private void loadVideoList(final boolean showLoading, final int start, final int length) {
		XLLog.info(TAG, "loadData isShowLoading : " + showLoading + " , start : " + start + " , count : " + length);
		// When offline, this ends the pull spinner and clears the loading-more footer. For a
		// next-page load (start > 0) it undoes the pageIndex increment from loadNextPage, so the
		// same page is asked for again later.
		if (!DeviceManager.getInstance().isDeviceOnline()) {
			ToastUtil2.show("设备不在线");
			refreshLayout.refreshComplete();
			if (start > 0) {
				pageIndex--;
			}
			adapter.setLoadingMore(false);
			adapter.notifyDataSetChanged();
			return;
		}

		if (showLoading) {
			activity.showLoading(null, true);
		}
		// Asks for length items from offset start, in the current device's sort order, filtered to
		// this series id. The callback handles first-page, refresh and next-page replies alike.
		DevGetRealVideoRequest.request(start, length, AppConfig.getInstance().getVideoSortType(DeviceManager.getInstance().getCurrentDevice()),
				0, videoInfo.seriesid, 0, UserManager.getInstance().getUserId(), "",
				null, 0, new DevGetRealVideoRequest.Callback() {
					@Override
					public void onResult(int result, String msg, DevGetRealVideoRequest.MyResponse response) {
						// Both spinners stop whatever the outcome.
						activity.hideLoading();
						refreshLayout.refreshComplete();
						XLLog.debug(TAG, "loadData getRealVideo code : " + result + " , info : " + response);
						if (result == 0 && response != null) {
							adapter.setLoadingMore(false);
                            //视频列表
                            if (response.videolist != null && !response.videolist.isEmpty()) {
                                // With items present, the empty view shows only if the reported
                                // total is zero or less.
                                showEmptyView(response.videototle <= 0);
                                showErrorLayout(-1, false);
                                // Chooses between replacing and appending. A refresh sends start 0
                                // with (pageIndex+1)*50 items, so pageIndex 2 sends length 150,
                                // and 150 - 0 > 50 replaces the list. A next page at pageIndex 2
                                // sends start 100, length 50: pageIndex is not 0 and 50 - 100 is
                                // not above 50, so it appends. The first page (pageIndex 0) always
                                // replaces.
                                if (pageIndex == 0 || length - start > PAGE_SIZE) {
                                    adapter.setData(response.videolist);
                                } else {
                                    adapter.addData(response.videolist);
                                }
                                // More pages remain while the adapter holds fewer items than
                                // videototle. For example, 100 shown of 120 keeps loading, while
                                // 120 of 120 stops.
                                adapter.setHasMore(adapter.getItemCount() >= response.videototle ? false : true);
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty list ends paging. The empty view (SUCCEED) or error
                                // page (other codes) appears only when the total is zero or less,
                                // so an empty later page leaves earlier items on screen.
                                adapter.setHasMore(false);
                                adapter.notifyDataSetChanged();
                                if (response.videototle <= 0) {
                                    if (result == ProtocolResultCode.SUCCEED.getCode()) {
                                        showEmptyView(true);
                                        showErrorLayout(result, false);
                                    } else {
                                        showEmptyView(false);
                                        showErrorLayout(result, true);
                                    }
                                }
                            }
                            // The list is made visible again once it holds anything, since the
                            // failure branch below hides it.
                            if (adapter != null && adapter.getItemCount() > 0) {
								recyclerView.setVisibility(View.VISIBLE);
							}
						} else if(pageIndex > 0){
							// 加载下一页出错
							ToastUtil2.show("获取数据失败:" + msg);
							// A failed next page keeps the items already loaded, hides the empty
							// and error pages and stops further load-more attempts; pageIndex
							// stays raised.
							showEmptyView(false);
							showErrorLayout(-1, false);
							adapter.setLoadingMore(false);
							adapter.setHasMore(false);
							adapter.notifyDataSetChanged();
						} else {
							// A failed first page or refresh empties the list and hides the
							// RecyclerView. It then shows the empty view for SUCCEED, or the error
							// page for any other code.
							if (result == ProtocolResultCode.SUCCEED.getCode()) {
								showEmptyView(true);
								showErrorLayout(result, false);
							} else {
								showEmptyView(false);
								showErrorLayout(result, true);
							}
							adapter.clear();
							adapter.notifyDataSetChanged();
							if (recyclerView != null) {
								recyclerView.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	//全选/取消全选
	private void selectAllItems(boolean selectAll) {
		// Selection state lives in the adapter; the notify also runs updateBottomBarState through
		// the data observer.
		if (adapter != null) {
			adapter.selectAll(selectAll);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Used at start and on pull-to-refresh. A single video (type 1) becomes a one-item list with
	 * paging and pull-to-refresh off. A series (type 2) restarts from the first page. Any other
	 * type leaves the list as it is.
	 */
	private void loadInitialData(boolean showLoading) {
		if (videoInfo == null) {
			finish();
		} else {
			switch (videoInfo.type) {
				case 1: {//单部电影或电视剧
					showEmptyView(false);
					showErrorLayout(-1, false);
					updateErrorLayout(false);
					pageIndex = 0;
					adapter.setData(Arrays.asList(videoInfo));
					adapter.setHasMore(false);
					adapter.notifyDataSetChanged();
					refreshLayout.setEnabled(false);
					break;
				}
				case 2: {//电视剧剧集
					reloadPage(showLoading);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * 刷新页面
	 */
	private void refreshPage2(boolean showLoading) {
		// Unlike loadInitialData, a null videoInfo does not finish the activity. The list is
		// cleared and the empty view shown, which is the state after every video was deleted.
		if (videoInfo == null) {
			XLLog.error(TAG, "refreshPage().....mVideoInfo == null");
			showEmptyView(true);
			showErrorLayout(-1, false);
			updateErrorLayout(false);
			pageIndex = 0;
			// The cast picks the List form of setData for the null argument.
			adapter.setData((List<DevGetRealVideoRequest.MyResponse.MyVideoInfo>) null);
			adapter.setHasMore(false);
			adapter.notifyDataSetChanged();
			refreshLayout.setEnabled(false);
		} else {
			XLLog.error(TAG, "refreshPage().....mVideoInfo.type : " + videoInfo.type);
			switch (videoInfo.type) {
				case 1: {//单部电影或电视剧
					showEmptyView(false);
					showErrorLayout(-1, false);
					updateErrorLayout(false);
					pageIndex = 0;
					adapter.setData(Arrays.asList(videoInfo));
					adapter.setHasMore(false);
					adapter.notifyDataSetChanged();
					refreshLayout.setEnabled(false);
					break;
				}
				case 2: {//电视剧剧集
					// A series refresh keeps every page loaded so far instead of going back to
					// page one.
					refreshData2(showLoading);
					break;
				}
				default:
					break;
			}
		}
	}

	//加载第一页
	private void reloadPage(boolean showLoading) {
		// Resets to page 0 and turns off has-more until the reply decides it. When offline it
		// stops the pull spinner and shows the error page instead.
		if (UrlConstantsDevice.isConnected()) {
			pageIndex = 0;
			adapter.setHasMore(false);
			loadCurrentPage(showLoading);
			updateErrorLayout(false);
		} else {
			refreshLayout.refreshComplete();
			showEmptyView(false);
			showErrorLayout(-1, false);
			updateErrorLayout(true);
		}
	}

	private void downloadSelected() {
        // Each selected item is queued as a DiskFile only inside the listener given to
        // NetChangeReceiver.runWithNetworkCheck. Select mode is then left.
        if (adapter.getSelectedCount() > 0) {
            NetChangeReceiver.runWithNetworkCheck(2,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo : adapter.getSelectedItems()) {
                                DiskFile diskFile = new DiskFile(
                                        videoInfo.filepath, 2, videoInfo.time, videoInfo.filesize, 0);
                                DownloadFileManager.getInstance().addDownload(diskFile);
                            }
                            ToastUtil2.show(getString(R.string.bottom_dialog_tip_downloading));
                            setSelectMode(false);
                        }
                    } );
        } else {
			ToastUtil2.show("请选择要下载的文件");
		}
	}

	private void refreshData2(boolean showLoading) {
		XLLog.info(TAG, "refreshData().....");
		// Returns without a request when disconnected, so no spinner or list state is touched.
		if (!UrlConstantsDevice.isConnected()) {
			return;
		}
		// One request covers everything shown so far; pageIndex 1 gives start 0 and length 100.
		loadVideoList(showLoading, 0, (pageIndex + 1) * PAGE_SIZE);
	}

	private void batchClearOperate() {
		// Count and list are read when the action is chosen and captured for the confirm button.
		final int count = adapter.getSelectedCount();
		final List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> selectedVideos = adapter.getSelectedItems();
		if (count <= 0 || selectedVideos == null) {
			ToastUtil2.show("请选择要清除的文件");
		} else {
			final ConfirmDialog3 confirmDialog = new ConfirmDialog3(activity, 2);
			confirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					// For each selected video, the downloaded copy is cleared and its download
					// task removed; the cloud file is not touched. The toast then reports the
					// selected count.
					for (DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo : selectedVideos) {
						XLLog.info(TAG, "batchClearOperate MyVideoInfo : " + videoInfo);
						// Each DiskFile gets the file id, path and size before it goes to the
						// download helpers.
						DiskFile diskFile = new DiskFile(String.valueOf(videoInfo.fileid));
						diskFile.setPath(videoInfo.filepath);
						diskFile.setSize(videoInfo.filesize);
						DownloadStatusHelper.clearDownloadedFile(diskFile);
						DownloadFileManager.getInstance().removeTask(DownloadFileManager.getInstance().getTask(diskFile));
					}
					adapter.notifyDataSetChanged();
					ToastUtil2.show(count + "个文件清除成功");
					setSelectMode(false);
				}
			});
			confirmDialog.show();
		}
	}

	private void loadCurrentPage(boolean showLoading) {
		// Fetches only the page at pageIndex: start = pageIndex*50, length 50.
		loadVideoList(showLoading, pageIndex * PAGE_SIZE, PAGE_SIZE);
	}

	private void batchDeleteOperate() {
		final int count = adapter.getSelectedCount();
		// Count and list are captured now, when the action is chosen, for use in the confirm
		// handler.
		final List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> selectedVideos = adapter.getSelectedItems();
		if (count <= 0 || selectedVideos == null) {
			ToastUtil2.show("请选择要删除的文件");
		} else {
			final ConfirmDialog3 confirmDialog = new ConfirmDialog3(activity, 2);
			confirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					// The paths of all selected videos go into one batch delete request.
					List<String> filePaths = new ArrayList<String>();
					for (DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo : selectedVideos) {
						filePaths.add(videoInfo.filepath);
						XLLog.error(TAG, "batchDeleteOperate videoInfo.videoname : " + videoInfo.videoname
								+ " , videoInfo.filepath :" + videoInfo.filepath);
					}
					// 调删除协议
					activity.showLoading("正在删除文件", true);
					//批量删除指定路径的文件
					DevDeleteFileExRequest.request(filePaths, new DevDeleteFileExRequest.DeleteFileCallback() {
						@Override
						public void onResult(int errorCode, String errorInfo, DevDeleteFileExRequest.MyResponse myResponse) {
							// Each result entry is checked: a success removes the matching row
							// from the adapter, a failure is counted.
							activity.hideLoading();
							if (errorCode == 0 && myResponse != null && myResponse.resultlist != null) {
								int errorCount = 0;
								for (DevDeleteFileExRequest.MyResponse.MyResult value : myResponse.resultlist) {
									XLLog.debug(TAG, "删除文件：" + value.path
											+ " , result : " + value.result);
									if (value.result != 0) {
										errorCount++;
									} else {
										// The row to drop is found by looking up the returned path
										// among the selected videos.
										int position = adapter.findPosition(selectedVideos, value.path);
										adapter.removeItem(position);
									}
								}
								if (errorCount > 0) {
									ToastUtil2.show(errorCount + "个文件删除失败");
								}
								XLLog.debug(TAG, "删除文件 delErrorCount : " + errorCount
										+ " , mSeriesVideoAdapter.getItemCount() : " + adapter.getItemCount());
								// When all were removed without error, FileDirLocalUpdateEvent
								// type 1 with count 0 is posted. videoInfo is then cleared, so
								// later refreshes show the empty state.
								if (errorCount == 0 && adapter.getItemCount() == 0) {//全部删除
									adapter.notifyDataSetChanged();
									EventBus.getDefault().post(new FileDirLocalUpdateEvent(1,
											videoPosition, 0));
									videoInfo = null;
									showEmptyView(true);
									showErrorLayout(-1, false);
								} else {
									// Otherwise the event has type 0 and the number removed; 5
									// results with 2 failures report 3.
									adapter.notifyDataSetChanged();
									EventBus.getDefault().post(new FileDirLocalUpdateEvent(0,
											videoPosition, myResponse.resultlist.size() - errorCount));
								}
							} else {
								ToastUtil2.showLong("删除文件失败："+ errorInfo + "(" + errorCode + ")");
							}
						}
					});
					// Select mode is left right after the request is sent, before its result
					// arrives.
					setSelectMode(false);
				}
			});
			confirmDialog.show();
		}
	}

	private void showEmptyView(boolean show) {
		XLLog.info(TAG, "showEmptyView show : " + show);
		if (show) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the launch extras; a missing intent, bundle or video record finishes the activity.
	 * finish() does not stop onCreate, so the later steps still run, and loadInitialData checks
	 * videoInfo again.
	 */
	private void parseIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			XLLog.warn(TAG, "intent == null");
			finish();
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			XLLog.warn(TAG, "extras == null");
			finish();
			return;
		}
		// videoPosition is 0 when the extra is absent.
		videoPosition = bundle.getInt(EXTRA_VIDEO_POSITION);
		videoInfo = (DevGetRealVideoRequest.MyResponse.MyVideoInfo) bundle.getSerializable(EXTRA_VIDEO_OBJECT);

		if (videoInfo == null) {
			XLLog.warn(TAG, "mVideoInfo == null");
			finish();
		}
	}

	private void showLoadingView(boolean showLoadingView) {
		if (showLoadingView) {
			loadingLayout.setVisibility(View.VISIBLE);
		} else {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the views and listeners. It must run before anything touches refreshLayout, the
	 * adapter or the title views.
	 */
	private void initViews() {
		emptyView = ButterKnife.findById(this, R.id.series_video_empty_view);
		errorLayout = ButterKnife.findById(this, R.id.error_layout);
		loadingLayout = ButterKnife.findById(this, R.id.loading_page_layout);
		titleBar = ButterKnife.findById(this, R.id.series_video_title_bar);
		backImageView = ButterKnife.findById(this, R.id.series_video_back_image_view);
		backImageView.setOnClickListener(this);
		moreImageView = ButterKnife.findById(this, R.id.series_video_more_image_view);
		moreImageView.setOnClickListener(this);
		titleTextView = ButterKnife.findById(this, R.id.series_video_title_text_view);
		selectAllTextView = ButterKnife.findById(this, R.id.series_video_select_all_text_view);
		selectAllTextView.setOnClickListener(this);
		unselectAllTextView = ButterKnife.findById(this, R.id.series_video_unselect_all_text_view);
		unselectAllTextView.setOnClickListener(this);
		cancelTextView = ButterKnife.findById(this, R.id.series_video_cancel_text_view);
		cancelTextView.setOnClickListener(this);
		// 下拉刷新控件
		MaterialHeader header = new MaterialHeader(activity);
		header.setPadding(0, DensityUtil.dip2px(activity, 10.0F), 0, 0);
		refreshLayout = ButterKnife.findById(this, R.id.series_video_refresh_layout);
		refreshLayout.setLastUpdateTimeRelateObject(this);
		refreshLayout.setPinContent(true);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull restarts a series from page one.
				loadInitialData(false);
			}
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View footer) {
				// A pull only starts when the list is scrolled to the top.
				return RecyclerViewUtil.isScrolledToTop(recyclerView);
			}
		});
		recyclerView = (RecyclerView) ButterKnife.findById(this, R.id.series_video_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		// The adapter reports load-more requests and video clicks back to this activity.
		adapter = new SeriesVideoAdapter(this, recyclerView);
		adapter.setOnLoadMoreListener(this);
		adapter.setOnVideoClickListener(this);
		recyclerView.setAdapter(adapter);
		// From here on, every notifyDataSetChanged also updates the title and bottom bars.
		registerAdapterObserver();
		bottomBarLayout = ButterKnife.findById(this, R.id.video_bottom_tip_layout);
		selectCountTextView = ButterKnife.findById(bottomBarLayout, R.id.multi_select_bottom_bar_select_count_text_view);
		moreButtonLayout = ButterKnife.findById(bottomBarLayout, R.id.rl_multi_select_bottom_bar_more);
		moreButtonLayout.setOnClickListener(this);
	}

	/**
	 * Update error page view.
	 * 
	 * @param show if 'true' show error page, or hide error page.
	 */
	private void updateErrorLayout(boolean show) {
		showErrorLayout(-1, show);
	}

	/**
	 * Single videos show videoname, series show seriesname, and any other type shows a fixed
	 * placeholder. A null videoInfo leaves the title unchanged.
	 */
	private void updateTitle() {
		if (videoInfo != null) {
			switch (videoInfo.type) {
				case 1:
					titleTextView.setText(videoInfo.videoname);
					break;
				case 2:
					titleTextView.setText(videoInfo.seriesname);
					break;
				default:
					titleTextView.setText("未知");
					break;
			}
		}
	}

	/**
	 * Registered in onCreate and removed in onDestroy, which ties the receiver to the activity's
	 * lifetime.
	 */
	private void registerVideoPositionReceiver() {
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				videoPositionReceiver, new IntentFilter("com.welnora.minecloud.action.VIDEO_POSITION_CHANGED"));
	}

	private void unregisterVideoPositionReceiver() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(videoPositionReceiver);
	}

	/**
	 * One observer is reused, so register and unregister act on the same object. Only onChanged is
	 * overridden, so item-range notices do not reach updateBottomBarState.
	 */
	private void registerAdapterObserver() {
		if (adapter != null) {
			if (adapterDataObserver == null) {
				adapterDataObserver = new RecyclerView.AdapterDataObserver() {
					@Override
					public void onChanged() {
						updateBottomBarState();
					}
				};
			}
			adapter.registerAdapterDataObserver(adapterDataObserver);
		}
	}

	//反注册数据集变化监听器
	private void unregisterAdapterObserver() {
		if (adapter != null && adapterDataObserver != null) {
			adapter.unregisterAdapterDataObserver(adapterDataObserver);
		}
	}

	//清除列表中视频的播放记录
	private void clearPlayRecords() {
		// The worker gets the VideoHistory DAO and looks up one history row per listed video, by
		// file path and current user and device. An empty id matches a null column. All rows found
		// are deleted in one transaction, and it returns true only if something was deleted.
		DatabaseHelper.async(VideoHistory.class, new DatabaseHelper.Worker<VideoHistoryDao, Boolean>() {
			@Override
			public Boolean call(VideoHistoryDao dao) {
				String userId = UserManager.getInstance().getUserId();
				String deviceId = DeviceManager.getInstance().getCurrentDeviceId();
				// The adapter's list is read from inside the worker.
				List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoInfos = (adapter).getData();
				if (videoInfos != null && !videoInfos.isEmpty()) {
					List<VideoHistory> videoHistories = new ArrayList<>();
					for (DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo : videoInfos) {
						VideoHistory videoHistory = dao.queryBuilder()
								.where(TextUtils.isEmpty(userId) ? VideoHistoryDao.Properties.UserId.isNull()
										: VideoHistoryDao.Properties.UserId.eq(userId),
										TextUtils.isEmpty(deviceId) ? VideoHistoryDao.Properties.DeviceId.isNull()
												: VideoHistoryDao.Properties.DeviceId.eq(deviceId),
										VideoHistoryDao.Properties.Filepath.eq(videoInfo.filepath))
								.limit(1).unique();
						if (videoHistory != null) {
							videoHistories.add(videoHistory);
						}
					}
					if (!videoHistories.isEmpty()) {
						dao.deleteInTx(videoHistories);
						return true;
					}
				}
				return false;
			}

		}, new DatabaseHelper.Callback<Boolean>() {
			@Override
			public void call(@Nullable Boolean result) {
				// A null or false result shows nothing; true redraws the list and shows a
				// confirming toast.
				if (result != null && result && adapter != null) {
					adapter.notifyDataSetChanged();
					ToastUtil2.show("已清除播放记录");
				}
			}
		});
	}

	/**
	 * Called through onLoadMore. When offline it stops the loading footer and turns off load-more
	 * instead of requesting.
	 */
	private void loadNextPage() {
		XLLog.info(TAG, "loadNextPage.....");
		if (UrlConstantsDevice.isConnected()) {
			// Raised before the request; loadVideoList lowers it again if the device turns out to
			// be offline.
			pageIndex++;
			loadCurrentPage(false);
			updateErrorLayout(false);
		} else {
			adapter.setLoadingMore(false);
			adapter.setHasMore(false);
			adapter.notifyDataSetChanged();
		}
	}

	private void updateMoreButtonVisibility() {
		if (moreImageView == null) {
			return;
		}
		// Runs on every data change via updateBottomBarState. In select or file-handle mode it
		// returns early, and updateBottomBarState hides the button itself.
		List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoInfos = adapter.getData();//剧集至少有2个才显示更多按钮
		XLLog.info(TAG, "updateMoreBtnVisibility size : " + (videoInfos != null ? videoInfos.size() : -1));
		if (adapter.isSelectMode() || adapter.isFileHandleMode()) {//编辑状态下不更新更多按钮
			return;
		}
		// Visible only with at least two items, so a single movie hides it.
		moreImageView.setVisibility(videoInfos != null && videoInfos.size() > 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoadMore() {
		loadNextPage();
	}

	/**
	 * Plays a list of videos from currentPosition. videoList and localPathList are index-aligned
	 * and must be non-empty and the same size; otherwise the click is only logged.
	 */
	@Override
	public void onVideoClick(final List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoList, long currentPosition, ArrayList<String> localPathList) {
		if (videoList == null || videoList.size() == 0
				|| localPathList == null || localPathList.size() == 0
				|| videoList.size() != localPathList.size()) {
			XLLog.info("VideoPlay", "onVideoClick videoList : " + (videoList != null ? videoList.size() : -1)
					+ " , localPathList : " + (localPathList != null ? localPathList.size() : -1));
			return;
		}
		int videoListSize = videoList.size();
		DevGetRealVideoRequest.MyResponse.MyVideoInfo firstVideo = videoList.get(0);
		// The record's duration is scaled by 1000 so it can be compared with currentPosition.
		long duration = firstVideo != null ? firstVideo.duration * 1000L : -1L;
		CustomVideoPlayerActivity.mCurVideoFileSize = FileSizeUtil.formatFileSize(firstVideo.filesize);
		// Playback starts from the beginning for seriesid 0, or when the saved position is within
		// 3000 of the end. For example, duration 600 gives 600000, and position 598000 + 3000 =
		// 601000 >= 600000 resets to 0.
		if (firstVideo.seriesid == 0 || currentPosition + 3000 >= duration) {
			currentPosition = 0;
		}
		XLLog.error("VideoPlay", "onVideoClick set currentPosition : " + currentPosition
				+ " , firstVideo.seriesid : " + firstVideo.seriesid);
		final ArrayList<String> videoTitleList = new ArrayList<String>();
		final ArrayList<String> videoUrlList = new ArrayList<String>();
		final ArrayList<String> videoExtraRemoteUrlList = new ArrayList<String>();
		final ArrayList<VideoHistory> videoHistoryList = new ArrayList<VideoHistory>();
		// Builds four lists in step, one entry per video: title, play URL, remote URL and history
		// record.
		for (int i = 0; i < videoListSize; i++) {
			DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videoList.get(i);
			String localPath = localPathList.get(i);
			String videoTitle = videoInfo.videoname;
			// An empty videoname falls back to the file name taken from the path.
			if (TextUtils.isEmpty(videoTitle)) {
				videoTitle = FileUtil.getFileName(videoInfo.filepath);
			}
			DiskFile diskFile = new DiskFile();
			diskFile.setPath(videoInfo.filepath);
			String remoteUrl = diskFile.getDownloadUrl();
            // With no local copy, the device download URL is played; that URL is also kept as the
            // remote URL for every entry.
            if (TextUtils.isEmpty(localPath)) {
				localPath = diskFile.getDownloadUrl();
			}
			videoTitleList.add(videoTitle);
			videoUrlList.add(localPath);
			videoExtraRemoteUrlList.add(remoteUrl);
			videoHistoryList.add(VideoHistoryManager.fromVideoInfo(videoInfo));
		}
        // 主要方便内部拿到视频类型、大小等信息
		CustomVideoPlayerFragment.mSeriesVideoDataListener = new CustomVideoPlayerFragment.SeriesVideoDataListener() {
			@Override
			public String getFileType(int currentIndex) {
				String fileType = null;
				if (currentIndex >= 0 && currentIndex < videoUrlList.size()) {
					String filePath = videoUrlList.get(currentIndex);
					// The extension is the text after the last dot of the play path or URL. No
					// dot, or a dot at index 0, gives null; 'ep1.mkv' gives 'mkv'.
					int dotLastIndex = filePath.lastIndexOf(".");
					if (dotLastIndex > 0) {
						fileType = filePath.substring(dotLastIndex + 1);
					}
				}
				return fileType;
			}

			@Override
			public String getFileDuration(int currentIndex) {
				String fileDuration = null;
				if (currentIndex >= 0 && currentIndex < videoList.size()) {
					DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videoList.get(currentIndex);
					if (videoInfo != null) {
						fileDuration = videoInfo.duration + "";
					}
				}
				return fileDuration;
			}

			@Override
			public String getFileSize(int currentIndex) {
				String fileSize = null;
				if (currentIndex >= 0 && currentIndex < videoList.size()) {
					DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videoList.get(currentIndex);
					if (videoInfo != null) {
						// The size is divided by 1024 and shown with no decimals; 2048000 gives
						// 2000.
						fileSize = FileSizeUtil.formatNumber(videoInfo.filesize / 1024f, 0);
					}
				}
				return fileSize;
			}

			@Override
			public String getVideoBitrate(int currentIndex) {
				String videoBitrate = null;
				if (currentIndex >= 0 && currentIndex < videoList.size()) {
					DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videoList.get(currentIndex);
					// Long arithmetic runs before the float cast, so fractions are dropped. Size
					// 1024000 over duration 100 gives 1024000*8/1024/100 = 80, and a zero duration
					// yields null instead of dividing.
					videoBitrate = videoInfo != null && videoInfo.duration != 0
							? FileSizeUtil.formatNumber((float) (videoInfo.filesize * 8L / 1024L / videoInfo.duration), 0) : null;
				}
				return videoBitrate;
			}
		};
		XLLog.debug("VideoPlay", "onVideoClick videoUrlList size : " + videoUrlList.size());
		// Caption support is passed as false for seriesid 0, -15 and 0xfffffff1L, and true for any
		// other value.
		boolean hasCaptionTag = firstVideo.seriesid != 0 && firstVideo.seriesid != -15 && firstVideo.seriesid != 0xfffffff1L;
		CustomVideoPlayerActivity.startVideoPlayer(activity, hasCaptionTag, videoTitleList, videoUrlList,
				currentPosition, "com.welnora.minecloud.action.VIDEO_POSITION", videoHistoryList, videoExtraRemoteUrlList);
	}

	/**
	 * Leaving select mode also dismisses the file action dialog and ends file-handle mode.
	 * Pull-to-refresh stays off while selecting, and the final notify runs updateBottomBarState.
	 */
	public void setSelectMode(boolean selectMode) {
		XLLog.debug(TAG, "setSelectMode selectMode : " + selectMode);
		if (!selectMode) {
			showFileHandleDialog(false);
			if (adapter != null) {
				adapter.setFileHandleMode(false);
			}
		}
		refreshLayout.setEnabled(!selectMode);
		if (adapter != null) {
			adapter.setSelectMode(selectMode);
			adapter.notifyDataSetChanged();
		}
	}

	//决定标题栏和底部栏显示
	public void updateBottomBarState() {
		// Updates which actions the file dialog offers before the bars are decided.
		setBottomBarEnabled(adapter.getSelectedCount());
		int selectedCount = adapter.getSelectedCount();
		int totalCount = adapter.getSelectableCount();
		// 更多按钮决定是否显示
		updateMoreButtonVisibility();
		// While file-handle mode is on, the bars are left as they are.
		if (adapter.isFileHandleMode()) {
			return;
		}
		// The adapter's selected count picks the mode. A negative value restores the normal title
		// bar and hides the bottom bar; zero or more shows the selection bars.
		if (selectedCount <= -1) {//选中数量为负数才显示标题
			updateTitle();
			backImageView.setVisibility(View.VISIBLE);
			selectAllTextView.setVisibility(View.GONE);
			unselectAllTextView.setVisibility(View.GONE);
			cancelTextView.setVisibility(View.GONE);
			setBottomBarVisible(false);
		} else {
			// The bars are not redrawn while the dialog is showing.
			if (isFileHandleDialogShowing()) {
				return;
			}
			setBottomBarVisible(true);
			selectCountTextView.setText(String.format(Locale.getDefault(),
					getResources().getString(R.string.select_mode_tip_cur_selected), selectedCount));
			selectCountTextView.setEnabled(selectedCount > 0);//选中数量为0，则不能点击
			// Select-all shows while not everything is selected, and unselect-all once every
			// selectable item is; 3 of 5 shows select-all, 5 of 5 shows unselect-all.
			selectAllTextView.setVisibility(selectedCount < totalCount ? View.VISIBLE : View.GONE);
			unselectAllTextView.setVisibility(selectedCount < totalCount ? View.GONE : View.VISIBLE);
			cancelTextView.setVisibility(View.VISIBLE);
			backImageView.setVisibility(View.GONE);
			moreImageView.setVisibility(View.GONE);
		}
	}

	//设置可选区的状态
	public void setBottomBarEnabled(int selectedCount) {
		XLLog.error(TAG, "setBottomBarEnabled selectedCount : " + selectedCount);
		int selectedDownloadPathSize = 0;
		// Actions follow the download state of the selection. Download is offered only when no
		// selected item has a download path, clear only when all have one, and delete whenever
		// anything is selected. With 3 selected and 1 downloaded, only delete is offered.
		List<String> localPathList = adapter.getSelectedDownloadPaths();
		if (localPathList != null) {
			selectedDownloadPathSize = localPathList.size();
		}
		XLLog.error(TAG, "setBottomBarEnabled selectedDownloadPathSize : " + selectedDownloadPathSize);
		//显示下载选项按钮
		ArrayList<Integer> buttonIds = new ArrayList<Integer>();
		if (selectedCount > 0 && selectedDownloadPathSize == 0) {
			buttonIds.add(R.id.btn_download);
		}
		// 显示清除下载选项按钮
		if (selectedCount > 0 && selectedDownloadPathSize == selectedCount) {
			buttonIds.add(R.id.btn_delete_download);
		}
		// 显示删除文件选项按钮
		if (selectedCount > 0) {
			buttonIds.add(R.id.btn_delete);
		}
		//显示文件操作菜单
		if (fileHandleDialog == null) {
			fileHandleDialog = new FileHandleDialog(this);
			fileHandleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (adapter != null) {
						adapter.setFileHandleMode(false);
					}
				}
			});
			fileHandleDialog.setActionListener(new FileHandleDialog.ActionListener() {
				@Override
				public void onAction(int id) {
					switch (id) {
						case R.id.btn_download: {
							downloadSelected();
							break;
						}
						case R.id.btn_delete_download: {
							batchClearOperate();
							break;
						}
						case R.id.btn_delete: {
							batchDeleteOperate();
							break;
						}
						default:
							break;
					}
				}
			});
		}
		// Buttons and selected files are set on every call, so the dialog matches the current
		// selection.
		fileHandleDialog.setVisibleButtons(buttonIds);
		fileHandleDialog.setSelectedFiles(adapter.getSelectedItems());
	}

	public void setBottomBarVisible(boolean visible) {
		if (bottomBarLayout != null) {
			bottomBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows the dialog only when asked and not already visible. Every other call dismisses it,
	 * including a show request while it is visible.
	 */
	public void showFileHandleDialog(boolean show) {
		if (fileHandleDialog != null) {
			if (show && !fileHandleDialog.isShowing()) {
				fileHandleDialog.show();
			} else {
				fileHandleDialog.dismiss();
			}
		}
	}

	public boolean isBottomBarVisible() {
		return bottomBarLayout != null
				&& bottomBarLayout.getVisibility() == View.VISIBLE;
	}

	public boolean isFileHandleDialogShowing() {
		return fileHandleDialog != null && fileHandleDialog.isShowing();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply with data is handled. Select mode is then left, but no move is
		// sent if the directory is empty or nothing was selected.
		if (requestCode == REQUEST_CODE_SELECT_DIR) {
			if (resultCode == RESULT_OK && data != null) {
				final String selectedDir = data.getStringExtra("selectedDir");
				// The selection is copied and counted before setSelectMode(false), so the move
				// uses the selection as it stood when the reply arrived.
				List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoList =
						new ArrayList<DevGetRealVideoRequest.MyResponse.MyVideoInfo>(adapter.getSelectedItems());
				int selectedCount = adapter.getSelectedCount();
				setSelectMode(false);
				if (!TextUtils.isEmpty(selectedDir) && selectedCount > 0) {
					// Parallel lists: every selected path is paired with the same target
					// directory.
					List<String> pathList = new ArrayList<String>();
					List<String> dirList = new ArrayList<String>();
					for (DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo : videoList) {
						pathList.add(videoInfo.filepath);
						dirList.add(selectedDir);
					}
					activity.showLoading("正在移动文件", true);
					//批量移动文件
					DevFilesOptRequest.request(0,
							1,
							pathList, dirList, new DevFilesOptRequest.OnOptResultListener() {
								@Override
								public void onResult(int operate, int fileType) {
									activity.hideLoading();
									// After a successful move, a page that held one item posts
									// DiskEvent, clears videoInfo and closes. Otherwise DiskEvent
									// is posted after one second, and this class's DiskEvent
									// handler reloads the list as its type dictates.
									if (operate == 0) {
										if (adapter.getItemCount() == 1) {
											//剧集下仅剩一个视频，退出页面
											EventBus.getDefault().post(new DiskEvent());
											videoInfo = null;
											finish();
										} else {
											//剧集下有多个文件，移动指定视频文件后，重新拉取
											AppApplication.getHandler().postDelayed(new Runnable() {
												@Override
												public void run() {
													EventBus.getDefault().post(new DiskEvent());
												}
											}, 1000);
										}
									} else {
										ToastUtil2.show("移动文件失败");
									}
								}
							});
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// Back first leaves select or file-handle mode and only closes the page outside those
			// modes. Exceptions are logged, not rethrown.
			if (adapter.isSelectMode() || adapter.isFileHandleMode()) {
				setSelectMode(false);
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			XLLog.warn(TAG, e.getMessage());
		}
	}

	@Override
	public void onClick(View view) {
		// One click handler serves the title-bar views, the bottom bar's more button and the
		// no-network retry text.
		switch (view.getId()) {
			case R.id.series_video_back_image_view: {
				finish();
				break;
			}
			case R.id.series_video_more_image_view: {
				// Entering select mode is skipped while file-handle mode is on.
				if(!adapter.isFileHandleMode()){
					setSelectMode(true);
				}
				break;
			}
			case R.id.series_video_select_all_text_view: {
				selectAllItems(true);
				break;
			}
			case R.id.series_video_unselect_all_text_view: {
				selectAllItems(false);
				break;
			}
			case R.id.series_video_cancel_text_view: {
				setSelectMode(false);
				break;
			}
			case R.id.rl_multi_select_bottom_bar_more: {
				// The action dialog opens only with at least one selected item.
				if (adapter.getSelectedCount() > 0){
					showFileHandleDialog(true);
				} else {
					ToastUtil2.show(getResources().getString(R.string.select_mode_tip_cur_selected_zero));
				}
				break;
			}
			case R.id.tv_no_net_click_to_refresh: {
				// Retry reloads at once if connected. Otherwise it asks for a reconnect, shows
				// loading, and checks again after one second, showing the error page again if
				// still offline.
				if (UrlConstantsDevice.isConnected()) {
					refreshPage2(true);
				} else {
					UrlConstantsDevice.reconnect();
					activity.showLoading(null, true);
					updateErrorLayout(false);
					//延时后重新检测网络
					AppApplication.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (activity != null) {
								activity.hideLoading();
								if (UrlConstantsDevice.isConnected()) {
									refreshPage2(true);
								} else {
									updateErrorLayout(true);
								}
							}
						}
					}, 1000);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the intent is read before updateTitle and loadInitialData use videoInfo,
		// and views exist before they are filled. The broadcast and event listeners are added
		// last.
		StatManager.reportEvent("report/enter/video/listpage");
		setContentView(R.layout.activity_series_video);
		parseIntent();
		initViews();
		updateTitle();
		showEmptyView(false);
		showErrorLayout(-1, false);
		updateErrorLayout(false);
		loadInitialData(true);
		registerVideoPositionReceiver();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		// Drops any pending delayed refresh before removing the observers and subscriptions.
		AppApplication.getHandler().removeCallbacks(refreshRunnable);
		unregisterAdapterObserver();
		unregisterVideoPositionReceiver();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(DownloadStateEvent etEvent) {
		// Only a download event of type 1 reloads the list.
		if (etEvent != null && etEvent.type == 1) {
			XLLog.info(TAG, "DownloadFileManagerEvent....TYPE_FINISH");
			refreshPage2(false);
		}
	}

	public void onEventMainThread(FileUploadEvent event) {
		// Only a finished upload (state 1) of a file FileTypeUtil2 counts as video schedules a
		// refresh one second later. Each such upload posts the runnable again.
		int uploadState = event.getState();
		//上传成功刷新文件列表
		if (uploadState == 1 && event.getUploadInfo() != null
				&& FileTypeUtil2.isVideoFile(event.getUploadInfo().getLocalFilePath())) {
			// 延时刷新
			AppApplication.getHandler().postDelayed(refreshRunnable, 1000);
		}
	}

	public void onEventMainThread(DiskEvent event) {
		XLLog.info(TAG, "onEventMainThread FileDirUpdateEvent event.type : "
				+ event.type + " , refreshPage....");
		// Type 3 reloads only when the list is empty; every other type reloads unconditionally.
		switch (event.type) {
			case 3:
				//空数据表现在空白页上，此时刷新一次
				if (adapter == null || adapter.getItemCount() == 0) {
					refreshPage2(false);
				}
				break;
			default:
				refreshPage2(false);
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Turns the stored resume time into elapsed milliseconds and reports whole seconds; 125400
		// ms reports 125.
		pageStartTime = System.currentTimeMillis() - pageStartTime;
		if (pageStartTime > 0) {
			VodUtil.getInstance().reportPageDuration("video_listpage", pageStartTime / 1000);
		}
		// Any pause, including opening the player, makes the next resume reload the list.
		needRefresh = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the start of the visible period for the next onPause.
		pageStartTime = System.currentTimeMillis();
		if (needRefresh) {
			XLLog.info(TAG, "onResume....refreshPage");
			refreshPage2(false);
			needRefresh = false;
		}
	}
}
