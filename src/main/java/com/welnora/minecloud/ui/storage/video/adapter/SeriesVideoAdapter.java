/*
 * Backs a RecyclerView of series videos plus one footer row. The footer shows a spinner while more
 * pages may come, or the total count once none remain. Scrolling the footer into view asks the
 * load-more listener for a page, and the caller feeds results back through setVideoList,
 * addVideos, setHasMore and setLoadingMore. Binding a row loads its poster with Glide, reads saved
 * watch progress asynchronously from the database, and for type 1 videos records any downloaded
 * local file in localPathMap. checkedMap holds the selection: a tap toggles it in select mode, or
 * otherwise sends the remaining list with local file URLs to the play listener.
 */
package com.welnora.minecloud.ui.storage.video.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppGlideModule;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.VideoHistory;
import com.welnora.minecloud.db.entity.VideoHistoryDao;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadHelper;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetRealVideoRequest;
import com.welnora.minecloud.device.protocol.fdrawer.FileDataUrl;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.storage.video.SeriesVideoActivity;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.XLLog;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One adapter instance is the click and long-click listener for every row container. Each row's
 * view holder is stored as the container's tag, so the shared handlers can find the holder's
 * current adapter position.
 */
public final class SeriesVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * The footer view type exists only when at least one video is loaded, and it always takes the
	 * last position.
	 */
	private static final int TYPE_FOOTER = 1;
	private static final int TYPE_ITEM = 0;
	private final String TAG = SeriesVideoAdapter.class.getSimpleName();
	
	private SeriesVideoActivity activity;
	/**
	 * True while rows show check boxes. Changing it through setSelectMode drops both maps.
	 */
	private boolean selectMode;
	/**
	 * Set through setAllSelected and by a row's download button, where it marks that one video as
	 * chosen outside select mode. It also lets getCheckedVideos and getSelectedLocalPaths report
	 * entries while select mode is off.
	 */
	private boolean allSelected;
	private LayoutInflater inflater;
	private OnPlayListener playListener;
	private OnLoadMoreListener loadMoreListener;
	/**
	 * True from the moment a page is requested until the caller resets it. While it is set, the
	 * scroll listener sends no further requests.
	 */
	private volatile boolean loadingMore;
	private boolean hasMore;
	private volatile List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoList;
	/**
	 * Maps each video touched by selection to its checked state, and an entry holding false still
	 * counts as present for findFirstCheckedIndex. LinkedHashMap keeps insertion order, so lists
	 * built from it follow the order in which rows were checked.
	 */
	private volatile Map<DevGetRealVideoRequest.MyResponse.MyVideoInfo, Boolean> checkedMap;
	/**
	 * Filled during binding for type 1 videos that have a downloaded local file. onClick and
	 * getSelectedLocalPaths read local paths only from here.
	 */
	private volatile Map<DevGetRealVideoRequest.MyResponse.MyVideoInfo, String> localPathMap;
	

	/**
	 * Time of the last load-more request. A new request is considered only after more than
	 * SCROLL_INTERVAL_MS has passed since it.
	 */
	private long lastLoadMoreTime;
	private static final long SCROLL_INTERVAL_MS = 200;

	/**
	 * The RecyclerView must use a LinearLayoutManager. With any other layout manager, the scroll
	 * listener throws a RuntimeException as soon as a page could be requested.
	 */
	public SeriesVideoAdapter(SeriesVideoActivity activity, RecyclerView recyclerView) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(recyclerView.getContext());
		this.checkedMap = new LinkedHashMap<>();
		this.localPathMap = new LinkedHashMap<>();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// 滑动事件太过于频繁，限制滑动时间
				long now = System.currentTimeMillis();
				if (now - lastLoadMoreTime > SCROLL_INTERVAL_MS) {
					if (hasMore && !loadingMore && loadMoreListener != null) {
						final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
						if (layoutManager instanceof LinearLayoutManager) {
							final int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
							// The footer sits at index getVideoCount(), so this fires when the
							// footer is visible. With 20 videos, the request starts once position
							// 20 is on screen.
							if (lastVisibleItem >= getVideoCount()) {
								// Marking loading before calling the listener keeps the following
								// scroll events from sending a second request.
								setLoadingMore(true);
								loadMoreListener.onLoadMore();
								lastLoadMoreTime = now;
							}
						} else {
							throw new RuntimeException();
						}
					}
				}
				
			}
		});
	}

	/**
	 * Returns null for out-of-range positions, which include the footer position and the -1
	 * NO_POSITION of a detached holder.
	 */
	private DevGetRealVideoRequest.MyResponse.MyVideoInfo getVideo(int position) {
		if (videoList == null || position < 0 || position >= videoList.size()) {
			return null;
		}
		return videoList.get(position);
	}

	/**
	 * Linear search comparing filepath with TextUtils.equals, so two null paths match. Returns the
	 * first hit, or null.
	 */
	public DevGetRealVideoRequest.MyResponse.MyVideoInfo findVideoByPath(List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> list, String path) {
		if (list != null) {
			for (DevGetRealVideoRequest.MyResponse.MyVideoInfo video : list) {
				if (TextUtils.equals(video.filepath, path)) {
					return video;
				}
			}
		}
		return null;
	}

	/**
	 * Collects the local paths of checked videos that are still in the list and have a non-empty
	 * entry in localPathMap. Returns an empty list when neither select mode nor allSelected is on.
	 */
	public List<String> getSelectedLocalPaths() {
		List<String> paths = new ArrayList<>();
		if (checkedMap != null && localPathMap != null && (selectMode || allSelected)) {
			String path;
			for (Map.Entry<DevGetRealVideoRequest.MyResponse.MyVideoInfo, Boolean> entry : checkedMap.entrySet()) {
				path = localPathMap.get(entry.getKey());
				if (videoList != null && videoList.contains(entry.getKey()) && entry.getValue() && !TextUtils.isEmpty(path)) {
					paths.add(path);
				}
			}
		}
		return paths;
	}
	
	/**
	 * Changes the path on the shared video object in place and sends no change notification.
	 * Out-of-range positions are ignored.
	 */
	public void updateFilePath(int position, String filePath) {
		if (position >= 0 && position < getVideoCount()) {
			final DevGetRealVideoRequest.MyResponse.MyVideoInfo video = videoList.get(position);
			video.filepath = filePath;
		}
	}

	public void notifyVideoChanged(DevGetRealVideoRequest.MyResponse.MyVideoInfo video) {
		if (videoList != null && video != null) {
			final int position = videoList.indexOf(video);
			if (position >= 0) {
				notifyItemChanged(position);
			}
		}
	}
	
	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public void setPlayListener(OnPlayListener playListener) {
		this.playListener = playListener;
	}

	/**
	 * Stores a copy, so later changes to the caller's list do not reach the adapter. Null leaves
	 * the adapter with zero rows and no footer.
	 */
	public void setVideoList(List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoList) {
		this.videoList = videoList == null ? null : new ArrayList<>(videoList);
	}

	/**
	 * Both maps are cleared only when the mode actually changes, and local paths come back as rows
	 * are rebound. The activity UI is refreshed either way.
	 */
	public void setSelectMode(boolean selectMode) {
		if (this.selectMode != selectMode) {
			this.selectMode = selectMode;
			this.checkedMap.clear();
			this.localPathMap.clear();
		}
		activity.updateSelectUi();
	}

	public List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> getVideoList() {
		return videoList;
	}

	/**
	 * Removes only the first equal entry. No change notification is sent from here.
	 */
	public void removeVideo(DevGetRealVideoRequest.MyResponse.MyVideoInfo video) {
		if (video != null && videoList != null && videoList.contains(video)) {
			videoList.remove(video);
		}
	}

	/**
	 * Appends to the existing list, so setVideoList must have supplied a list first. Null or empty
	 * input is ignored.
	 */
	public void addVideos(List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> list) {
		if (list != null && !list.isEmpty()) {
			videoList.addAll(new ArrayList<>(list));
		}
	}

	/**
	 * Outside select mode nothing changes, but the activity UI still refreshes. In select mode,
	 * every current video gets an entry holding the given value.
	 */
	public void setAllChecked(boolean checked) {
		if (selectMode) {
			checkedMap.clear();
			if (videoList != null) {
				for (DevGetRealVideoRequest.MyResponse.MyVideoInfo video : videoList) {
					checkedMap.put(video, checked);
				}
			}
		}
		activity.updateSelectUi();
	}
	
	/**
	 * Returns the first index whose video has any entry in checkedMap, true or false. Returns -1
	 * when none does.
	 */
	public int findFirstCheckedIndex() {
		if (videoList != null && checkedMap != null) {
			final int size = getVideoCount();
			for (int i = 0; i < size; i++) {
				DevGetRealVideoRequest.MyResponse.MyVideoInfo video = videoList.get(i);
				if (checkedMap.containsKey(video)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public void setAllSelected(boolean allSelected) {
		this.allSelected = allSelected;
	}

	public void clearVideos() {
		videoList = null;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	/**
	 * Starting a load forces hasMore on, so the footer shows the spinner while the request is
	 * pending.
	 */
	public void setLoadingMore(boolean loadingMore) {
		this.loadingMore = loadingMore;
		if (loadingMore && !hasMore) {
			setHasMore(true);
		}
	}
	
	public boolean isSelectMode() {
		return selectMode;
	}

	/**
	 * Keeps only entries whose value is true and whose video is still in the list. The order
	 * follows checkedMap.
	 */
	public List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> getCheckedVideos() {
		List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> checked = new ArrayList<>();
		if (selectMode || allSelected) {
			for (Map.Entry<DevGetRealVideoRequest.MyResponse.MyVideoInfo, Boolean> entry : checkedMap.entrySet()) {
				if (videoList != null && videoList.contains(entry.getKey()) && entry.getValue()) {
					checked.add(entry.getKey());
				}
			}
		}
		return checked;
	}
	
	public boolean isAllSelected() {
		return allSelected;
	}
	
	@Override
	public int getItemCount() {
		// Adds one footer row when at least one video exists. With 5 videos this returns 6; with
		// none it returns 0.
		return getVideoCount() <= 0 ? getVideoCount() : getVideoCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the last position is the footer. With 5 videos, positions 0 to 4 are items and
		// position 5 is the footer.
		return (position < 1 || position < getItemCount() - 1) ? TYPE_ITEM : TYPE_FOOTER;
	}
	
	/**
	 * Returns 1 while allSelected is set, the number of checked videos in select mode, and -1
	 * otherwise.
	 */
	public int getCheckedCount() {
		if (allSelected) {
			return 1;
		} else if (selectMode) {
			return getCheckedVideos().size();
		} else {
			return -1;
		}
	}
	
	public int getVideoCount() {
		return videoList == null ? 0 : videoList.size();
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		if (holder instanceof FooterViewHolder) {
			FooterViewHolder footerHolder = (FooterViewHolder) holder;
			if (hasMore) {
				footerHolder.progressBar.setVisibility(View.VISIBLE);
				footerHolder.countText.setVisibility(View.GONE);
			} else {
				footerHolder.progressBar.setVisibility(View.GONE);
				footerHolder.countText.setVisibility(View.VISIBLE);
				// getItemCount() - 1 equals the video count, since the footer is the extra row.
				footerHolder.countText.setText(String.format(activity.getString(R.string.video_list_item_count), getItemCount() - 1));
			}
		} else if (holder instanceof VideoViewHolder) {
			final VideoViewHolder videosHolder = (VideoViewHolder) holder;
			final DevGetRealVideoRequest.MyResponse.MyVideoInfo video = getVideo(position);
			final Context context = videosHolder.itemView.getContext().getApplicationContext();
			
			XLLog.debug(TAG, "video.type : " + video.type + " , video.videoname : " + video.videoname + " , video.seriesname : " + video.seriesname + " , video.filepath : " + video.filepath );
			videosHolder.nameText.setText(StringUtils.getFileName(video.filepath));
			
			String posterUrl = null;
			DiskFile tempFile = new DiskFile();
			// Type 2 videos keep their poster path in imagepath and type 1 videos in imgpath. Any
			// other type, or an empty path, leaves posterUrl null.
			tempFile.setPath(video.type == 2 ? video.imagepath : video.imgpath);
			if (video.type == 1 && !TextUtils.isEmpty(video.imgpath)) {
				posterUrl = tempFile.getDownloadUrl(0);
			} else if (video.type == 2 && !TextUtils.isEmpty(video.imagepath)) {
				posterUrl = tempFile.getDownloadUrl(0);
			} else {
				posterUrl = null;
			}
			// Without a poster URL, Glide loads an image from the video's own data URL, built from
			// its path and size. Both branches show the default picture on error.
			if (TextUtils.isEmpty(posterUrl)) {
				XLLog.debug(TAG, "onBindViewHolder posterUrl == null ,then use video.filepath : " + video.filepath + " , video.filesize : " + video.filesize + " , video.imagepath : " + video.imagepath );
				Glide.with(context)
						.load(new AppGlideModule.DeviceImageModel(FileDataUrl.getFileDataUrl(video.filepath, video.filesize)))
						.error(R.drawable.video_item_pic_default)
						.centerCrop()
						.into(videosHolder.posterImage);
			} else {
				XLLog.debug(TAG, "onBindViewHolder posterUrl : " + posterUrl );
				Glide.with(context)
						.load(new AppGlideModule.DeviceImageModel(posterUrl))
						.error(R.drawable.video_item_pic_default)
						.centerCrop()
						.into(videosHolder.posterImage);
			}
		
			// Reset before the async query, so a recycled holder does not keep the previous
			// video's resume point while it waits.
			videosHolder.currentPosition = 0;
			DatabaseHelper.async(VideoHistory.class, new DatabaseHelper.Worker<VideoHistoryDao, VideoHistory>() {
				@Override
				public VideoHistory call(VideoHistoryDao dao) {
					return query(dao);
				}

				public VideoHistory query(VideoHistoryDao dao) {
					final String userId = UserCenter.getInstance().getUserId();
					final String deviceId = DeviceManager.getInstance().getDeviceId();
					// An empty user or device id is matched against a null column rather than an
					// empty string. At most one record is returned.
					return dao.queryBuilder().where(
							TextUtils.isEmpty(userId) ? VideoHistoryDao.Properties.UserId.isNull() : VideoHistoryDao.Properties.UserId.eq((Object) userId),
							TextUtils.isEmpty(deviceId) ? VideoHistoryDao.Properties.DeviceId.isNull() : VideoHistoryDao.Properties.DeviceId.eq((Object) deviceId),
							VideoHistoryDao.Properties.Filepath.eq((Object) video.filepath)
					).limit(1).unique();
				}
			}, new DatabaseHelper.Callback<VideoHistory>() {
				@Override
				public void call(@Nullable VideoHistory videoHistory) {
					// The callback arrives later, and by then the holder may have been recycled
					// for another video. Updating it in that case would show the wrong progress.
					if (getVideo(videosHolder.getAdapterPosition()) != video) {
						return;
					}
					// A zero video.duration falls back to the duration stored in the history
					// record. Otherwise video.duration is scaled by 1000.
					int duration = video.duration == 0 && videoHistory != null
							? videoHistory.getDuration().intValue() : (int) (video.duration * 1000);
					videosHolder.currentPosition = videoHistory == null ? 0 : videoHistory.getCurrentPosition().intValue();
					// Example: position 45000 over duration 120000 gives 37.5, rounded up to 38.
					// With duration 0 and position 0 the result is NaN, which casts to 0. A
					// positive position over a zero duration gives infinity, which the next line
					// caps at 100.
					int curProgress = (int) Math.ceil(videosHolder.currentPosition * 1.0f / duration * 100);
					curProgress = curProgress > 100 ? 100 : curProgress;
					
					XLLog.error(TAG,  "videosHolder position :  " + position + " , currentPosition : " + videosHolder.currentPosition + 
							" , duration : " + duration  + " , curProgress : " + curProgress + " , seriesid : " + video.seriesid +
							" , video.time : " + video.time );
					// Videos with seriesid 0 show creation time, duration and size, with no
					// progress label. All others show a watched label plus duration and size only.
					if (video.seriesid == 0) {
						videosHolder.progressText.setVisibility(View.GONE);
						videosHolder.sizeText.setText(String.format(Locale.getDefault(),
								activity.getResources().getString(R.string.video_list_item_create_time_and_duration_and_size),
								TimeUtil.formatDate(video.time), VodUtil.formatTimeShort(context, duration), StorageInfo.formatSize(video.filesize)));
					} else {
						videosHolder.progressText.setVisibility(View.VISIBLE);
						if (curProgress == 0) {
							videosHolder.progressText.setText(activity.getResources().getString(R.string.video_list_item_watched_progress_not_watched));
						} else if (curProgress >= 99) {
							videosHolder.progressText.setText(activity.getResources().getString(R.string.video_list_item_watched_progress_done));
						} else {
							videosHolder.progressText.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.video_list_item_watched_progress), curProgress + "%"));
						}
						videosHolder.sizeText.setText(String.format(Locale.getDefault(),
								activity.getResources().getString(R.string.video_list_item_duration_and_size),
								VodUtil.formatTimeShort(context, duration), StorageInfo.formatSize(video.filesize)));
					}
				}
			});
			//设置下载状态
				List<DownloadInfo> allTasks = new ArrayList<>(DownloadFileManager.getInstance().getAllTasks());
				allTasks = Collections.synchronizedList(allTasks);
				// Only type 1 videos get a download icon and a local path. The stale path is
				// removed first, so a file no longer found locally is not reused.
				if (video.type == 1) {
					boolean isContain = false;
					for (DownloadInfo info:allTasks) {
						String downPath = Uri.parse(info.getUrl()).getPath();
						String path = video.filepath;
						if (TextUtils.equals(downPath,path)) {
							isContain = true;
							break;
						}
					}

					localPathMap.remove(video);
					final DiskFile file = new DiskFile(String.valueOf(video.fileid));
					file.setPath(video.filepath);
					file.setSize(video.filesize);
					DownloadHelper.setStatusIcon(videosHolder.downloadStateImage, file);
					File localFile = DownloadFileManager.getInstance().getLocalFile(file);
					if (localFile != null) {
						localPathMap.put(video, localFile.getAbsolutePath());
					}

				}

			// The listener captures the bind-time position and video. Outside select mode with the
			// bottom bar hidden, a tap makes this video the only checked entry and opens the file
			// dialog. A tap while the bar is showing clears that choice and closes the dialog.
			videosHolder.downloadLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (!isSelectMode()) {
					if (!activity.isBottomBarShowing()) {
						allSelected = true;
                    	checkedMap.clear();
                        checkedMap.put(video, true);
						activity.updateSelectUi();
						activity.setFileDialogVisible(true);
						activity.setSelectedPosition(position);
						activity.setBottomBarEnabled(1);
					} else {
						 XLLog.debug("SeriesVideo","downImageView position : " + position );
                    	allSelected = false;
                    	checkedMap.clear();
                       	checkedMap.put(video, false);
						activity.updateSelectUi();
						activity.setFileDialogVisible(false);
						activity.setSelectedPosition(-1);
						activity.setBottomBarEnabled(0);
					}
				} 
				}
			});
			// In select mode, the check box mirrors checkedMap and the download button is hidden.
			// Otherwise the box is reset, so a recycled row shows no stale check.
			if (selectMode) {
				videosHolder.checkBox.setVisibility(View.VISIBLE);
				videosHolder.checkBox.setChecked(checkedMap.containsKey(video) && checkedMap.get(video));
				videosHolder.downloadLayout.setVisibility(View.GONE);
			} else {
				videosHolder.checkBox.setVisibility(View.GONE);
				videosHolder.checkBox.setChecked(false);
				videosHolder.downloadLayout.setVisibility(View.VISIBLE);
			}
			videosHolder.container.setClickable(true);
			videosHolder.container.setOnClickListener(this);
			videosHolder.container.setOnLongClickListener(this);
			videosHolder.container.setTag(videosHolder);
		}
	}

	/**
	 * In select mode, a tap toggles the row's check box and stores the new state. Otherwise, play
	 * receives the videos from the tapped row to the end of the list, plus a parallel list of
	 * URLs.
	 */
	@Override public void onClick(View v) {
		if (v.getTag() instanceof VideoViewHolder) {
			final VideoViewHolder vh = (VideoViewHolder) v.getTag();
			final DevGetRealVideoRequest.MyResponse.MyVideoInfo video = getVideo(vh.getAdapterPosition());
			if (video == null) {
				XLLog.warn(TAG, "video == null");
			} else if (selectMode) {
				vh.checkBox.setChecked(!vh.checkBox.isChecked());
				checkedMap.put(video, vh.checkBox.isChecked());
				activity.updateSelectUi();
			} else {
				
				// Example: tapping position 3 of 10 videos passes 7 videos, with the tapped one at
				// index 0.
				List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoList  =  new ArrayList<>(this.videoList.subList(vh.getAdapterPosition(), getVideoCount()));
				videoList = Collections.synchronizedList(videoList);
				ArrayList<String> paths = new ArrayList<>();
				File localFile = null;
				String playUrl = "";
				for (DevGetRealVideoRequest.MyResponse.MyVideoInfo info : videoList) {
					localFile = null;
					String path = localPathMap.get(info);
					if (path != null) {
						localFile = new File(path);
					}
					if (localFile != null && localFile.exists()) {
						playUrl = "file://" + localFile.getAbsolutePath();
					} else {
						playUrl = "";
					}
					paths.add(playUrl);
				}
				
				if (playListener != null) {
					// A row labelled finished starts from 0. Any other row resumes from
					// currentPosition, which stays 0 until the history query has answered.
					if (TextUtils.equals(vh.progressText.getText().toString(), activity.getResources().getString(R.string.video_list_item_watched_progress_done))) {
						playListener.play(videoList, 0, paths);
					} else {
						playListener.play(videoList, vh.currentPosition, paths);
					}
				}
			}
		}
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		if (viewType == TYPE_FOOTER) {
			holder = new FooterViewHolder(inflater.inflate(R.layout.item_progress_bar_footer, parent, false));
		} else {
			View view = inflater.inflate(R.layout.item_video_series, parent, false);
			holder = new VideoViewHolder(view);
		}
		return holder;
	}

	/**
	 * Outside select mode, a long press asks the activity to enter select mode and checks the
	 * pressed row. It returns false, so the event is not reported as consumed.
	 */
	@Override public boolean onLongClick(View v) {
		if (v.getTag() instanceof VideoViewHolder) {
			final VideoViewHolder vh = (VideoViewHolder) v.getTag();
			final DevGetRealVideoRequest.MyResponse.MyVideoInfo video = getVideo(vh.getAdapterPosition());
			if (!selectMode) {
				activity.setSelectMode(true);
				vh.checkBox.setChecked(true);
				checkedMap.put(video, vh.checkBox.isChecked());
				activity.updateSelectUi();
			}
		}
		return false;
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/**
	 * paths runs parallel to videoList: entry i is a file URL for video i or an empty string.
	 * currentPosition applies to the first video.
	 */
	public interface OnPlayListener {
		void play(List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoList, long currentPosition, ArrayList<String> paths);
	}

	private static final class VideoViewHolder extends RecyclerView.ViewHolder {
		View container;
		CheckBox checkBox;
		ImageView posterImage;
		TextView nameText;
		ImageView downloadStateImage;
		TextView progressText;
		TextView sizeText;
		/**
		 * Resume point from the watch-history record, set by the async query in onBindViewHolder.
		 */
		long currentPosition;
		RelativeLayout downloadLayout;

		VideoViewHolder(View itemView) {
			super(itemView);
			container = ButterKnife.findById(itemView, R.id.item_video_series_container);
			checkBox = (CheckBox) ButterKnife.findById(itemView, R.id.item_video_series_check_box);
			// The check box ignores focus and clicks so that taps reach the container, whose click
			// handler toggles the box itself.
			checkBox.setFocusable(false);
			checkBox.setFocusableInTouchMode(false);
			checkBox.setClickable(false);
			posterImage = (ImageView) ButterKnife.findById(itemView, R.id.item_video_series_poster_image_view);
			nameText = (TextView) ButterKnife.findById(itemView, R.id.item_video_series_name_text_view);
			downloadStateImage = (ImageView)ButterKnife.findById(itemView, R.id.iv_item_video_series_download_state);
			progressText = (TextView) ButterKnife.findById(itemView, R.id.item_video_series_progress_text_view);
			sizeText = (TextView) ButterKnife.findById(itemView, R.id.item_video_series_size_text_view);
			downloadLayout = (RelativeLayout) ButterKnife.findById(itemView, R.id.rl_item_video_series_down_image);
			currentPosition = 0;
		}
	}

	private static final class FooterViewHolder extends RecyclerView.ViewHolder {
		ProgressBar progressBar;
		TextView countText;

		FooterViewHolder(View itemView) {
			super(itemView);
			progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
			countText = (TextView) ButterKnife.findById(itemView, R.id.tv_video_item_count);
		}
	}
	
}
