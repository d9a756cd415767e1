/*
 * Shows the current user's and device's video play history as a list, resumes an entry in the
 * player on tap, and offers a selection mode for deleting entries. Loading and deleting both run
 * through DatabaseHelper.async: a Worker acts on the VideoHistoryDao, and a Callback updates the
 * views with its result. An adapter data observer calls updateSelectionBar after each
 * notifyDataSetChanged, so the title bar and the bottom delete bar follow the adapter's selection
 * state. A local receiver, registered in onCreate and removed in onDestroy, reloads the list
 * quietly whenever VideoHistoryManager reports that a playback position was saved.
 */
package com.welnora.minecloud.ui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.VideoHistory;
import com.welnora.minecloud.db.entity.VideoHistoryDao;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.ui.video.adapter.VideoHistoryAdapter;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 最近播放
 */
@Deprecated
public final class VideoHistoryActivity extends BaseActivity implements VideoHistoryAdapter.SelectionListener {
	private static final String TAG = VideoHistoryActivity.class.getSimpleName();
	
	// view
	private View emptyView;
	private View loadingView;
	
	// title bar
	private ViewGroup titleBar;
	private ImageView backImageView;
	private ImageView editImageView;
	private TextView titleTextView;
	private TextView selectAllTextView;
	private TextView unselectAllTextView;
	private TextView cancelTextView;
	
	// recycler view
	private RecyclerView recyclerView;
	private VideoHistoryAdapter adapter;
	private RecyclerView.AdapterDataObserver adapterObserver;
	
	// bottom bar
	private ViewGroup bottomBar;
	
	/**
	 * The bundle is empty and onCreate reads nothing from the intent, so every launch starts from
	 * the database query.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, VideoHistoryActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * 初始化视图
	 */
	private void initViews() {
		// empty view
		emptyView = ButterKnife.findById(this, R.id.video_history_empty_view);
		// loading view
		loadingView = ButterKnife.findById(this, R.id.loading_page_layout);
		// title bar
		titleBar = ButterKnife.findById(this, R.id.video_history_title_bar);
		backImageView = ButterKnife.findById(this, R.id.video_history_back_image_view);
		// Every clickable view in the title bar routes to this activity's onClick, which
		// dispatches on the view id.
		backImageView.setOnClickListener(this);
		editImageView = ButterKnife.findById(this, R.id.video_history_edit_image_view);
		editImageView.setOnClickListener(this);
		titleTextView = ButterKnife.findById(this, R.id.video_history_title_text_view);
		selectAllTextView = ButterKnife.findById(this, R.id.video_history_select_all_text_view);
		selectAllTextView.setOnClickListener(this);
		unselectAllTextView = ButterKnife.findById(this, R.id.video_history_unselect_all_text_view);
		unselectAllTextView.setOnClickListener(this);
		cancelTextView = ButterKnife.findById(this, R.id.video_history_cancel_text_view);
		cancelTextView.setOnClickListener(this);
		// recycler view
		recyclerView = ButterKnife.findById(this, R.id.video_history_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		adapter = new VideoHistoryAdapter(this, recyclerView);
		adapter.setSelectionListener(this);
		recyclerView.setAdapter(adapter);
		// Must come after the adapter is created, because registerAdapterObserver does nothing
		// while adapter is null.
		registerAdapterObserver();
		// bottom bar
		bottomBar = ButterKnife.findById(this, R.id.video_history_bottom_bar);
		// The whole bottom bar acts as the delete button; a click anywhere on it runs
		// deleteSelected.
		bottomBar.setOnClickListener(this);
	}
	
	/**
	 * 设置是否全选
	 * 
	 * @param selected true:全选, false:非全选
	 */
	private void setAllSelected(boolean selected) {
		if (adapter != null) {
			adapter.setAllSelected(selected);
			// Besides redrawing rows, this reaches the registered observer, which refreshes the
			// title and the select-all/unselect-all toggle.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 加载播放历史
	 * 
	 * @param showLoading 是否显示加载状态
	 */
	private void loadHistory(boolean showLoading) {
		// Callers pass false for refreshes after a delete or a position broadcast, so the current
		// rows stay visible without the loading view.
		showLoading(showLoading);
		DatabaseHelper.async(VideoHistory.class, 
				new DatabaseHelper.Worker() {
					public List<VideoHistory> query(VideoHistoryDao dao) {
						// When the user id or device id is empty, the no-argument form of the
						// property call is used instead of one built from that value.
						String userId = UserManager.getInstance().getUserId();
						String deviceId = DeviceManager.getInstance().getCurrentDeviceId();
						return dao.queryBuilder()
								.a(TextUtils.isEmpty(userId) ? VideoHistoryDao.Properties.UserId.a() : VideoHistoryDao.Properties.UserId.a((Object) userId),
										TextUtils.isEmpty(deviceId) ? VideoHistoryDao.Properties.DeviceId.a() : VideoHistoryDao.Properties.DeviceId.a((Object) deviceId))
								.b(VideoHistoryDao.Properties.UpdateTime)
								.g();
					}

					@Override
					public Object call(Object o) {
						// DatabaseHelper hands the worker an untyped DAO; whatever query returns
						// is what the Callback below receives in call.
						return query((VideoHistoryDao) o);
					}
				}, 
				new DatabaseHelper.Callback() {
					public void onResult(@Nullable List<VideoHistory> result) {
						showLoading(false);
						if (result != null) {
							// An empty list clears the adapter and shows the empty state; a
							// non-empty list replaces the adapter data and redraws.
							if (result.isEmpty()) {
								adapter.clear();
								showEmptyState(true);
								if (recyclerView != null) {
									recyclerView.setVisibility(View.GONE);
								}
							} else {
								showEmptyState(false);
								if (recyclerView != null) {
									recyclerView.setVisibility(View.VISIBLE);
								}
								adapter.setData(result);
								adapter.notifyDataSetChanged();
							}
						} else {
							// 空说明获取数据失败了
							if (adapter == null || adapter.getItemCount() == 0) {
								ToastUtil2.show("获取数据失败");
							}
						}
					}

					@Override
					public void call(@Nullable Object o) {
						onResult((List<VideoHistory>) o);
					}
				});
	}
	
	/**
	 * 是否显示空状态
	 * 
	 * @param show true:显示空状态, false:隐藏
	 */
	private void showEmptyState(boolean show) {
		if (show) {
			// Hiding the edit icon in the empty state means selection mode cannot be entered when
			// there is nothing to delete.
			editImageView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			editImageView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 是否显示加载状态
	 * 
	 * @param show true:显示加载状态, false:隐藏
	 */
	private void showLoading(boolean show) {
		if (show) {
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置默认的标题
	 */
	private void setDefaultTitle() {
		titleTextView.setText("最近观看");
	}
	
	/**
	 * 注册播放位置 Receiver
	 */
	private void registerPositionReceiver() {
		// Listens for VideoHistoryManager's ACTION_VIDEO_POSITION_CHANGED, which is sent after a
		// reported position has been written to the database.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				positionReceiver, new IntentFilter(VideoHistoryManager.ACTION_VIDEO_POSITION_CHANGED));
	}
	
	/**
	 * 注销播放位置 Receiver
	 */
	private void unregisterPositionReceiver() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(positionReceiver);
	}
	
	/**
	 * 注册适配器观察者
	 */
	private void registerAdapterObserver() {
		if (adapter != null) {
			// The observer is created once and reused, so unregisterAdapterObserver removes the
			// same instance that was registered.
			if (adapterObserver == null) {
				adapterObserver = new RecyclerView.AdapterDataObserver() {
					@Override
					public void onChanged() {
						// Only onChanged is overridden; each adapter refresh in this class uses
						// notifyDataSetChanged, which lands here.
						updateSelectionBar();
					}
				};
			}
			adapter.registerAdapterDataObserver(adapterObserver);
		}
	}
	
	/**
	 * 注销适配器观察者
	 */
	private void unregisterAdapterObserver() {
		if (adapter != null && adapterObserver != null) {
			adapter.unregisterAdapterDataObserver(adapterObserver);
		}
	}
	
	/**
	 * 删除已选
	 */
	private void deleteSelected() {
		DatabaseHelper.async(VideoHistory.class, new DatabaseHelper.Worker() {
			public Boolean delete(VideoHistoryDao dao) {
				// The selection is read from the adapter when the worker runs, not when the bottom
				// bar was clicked.
				List<VideoHistory> selectedItems = adapter.getSelectedItems();
				if (!selectedItems.isEmpty()) {
					dao.deleteInTx(selectedItems);
					return true;
				}
				// With nothing selected, false is returned and the callback leaves both the
				// selection mode and the list as they are.
				return false;
			}

			@Override
			public Object call(Object o) {
				return delete((VideoHistoryDao) o);
			}
		}, new DatabaseHelper.Callback() {
			public void onDeleted(@Nullable Boolean result) {
				if (result != null && result) {
					if (adapter != null) {
						// Selection mode is left before the reload, so the refreshed list appears
						// in normal mode.
						setSelectionMode(false);
						loadHistory(false);
						ToastUtil2.show("已清除播放记录");
					}
				}
			}

			@Override
			public void call(@Nullable Object o) {
				onDeleted((Boolean) o);
			}
		});
	}
	
	/**
	 * 更新选中栏
	 */
	public void updateSelectionBar() {
		int selectedCount = adapter.getSelectedCount();
		int itemCount = adapter.getSelectableCount();
		// The delete bar is visible only while at least one item is selected.
		bottomBar.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
		if (selectedCount > -1) {
			titleTextView.setText(String.format(Locale.getDefault(), "已选择%d项", selectedCount));
			// For example, 3 of 5 selectable items selected shows "select all"; 5 of 5 hides it
			// and shows "unselect all" instead.
			selectAllTextView.setVisibility(selectedCount < itemCount ? View.VISIBLE : View.GONE);
			unselectAllTextView.setVisibility(selectedCount < itemCount ? View.GONE : View.VISIBLE);
			cancelTextView.setVisibility(View.VISIBLE);
			backImageView.setVisibility(View.GONE);
			editImageView.setVisibility(View.GONE);
		} else {
			setDefaultTitle();
			backImageView.setVisibility(View.VISIBLE);
			editImageView.setVisibility(View.VISIBLE);
			selectAllTextView.setVisibility(View.GONE);
			unselectAllTextView.setVisibility(View.GONE);
			cancelTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onVideoClick(VideoHistory history, long currentPosition) {
		if (history != null) {
			long videoDuration = -1;
			if(history != null){
				videoDuration = history.getDuration();
			}
			XLLog.d("VideoPlay", "history onVideoClick currentPosition : " + currentPosition + " , videoDuration : " + videoDuration);
			// An entry within 3000 ms of its end restarts from 0: position 118000 with duration
			// 120000 gives 121000 >= 120000. A stored duration of 0, which create writes, makes
			// any non-negative position restart.
			if(currentPosition + 3000 >= videoDuration){
				currentPosition = 0;
				XLLog.e("VideoPlay", "history set currentPosition : " + currentPosition);
			}
			DiskFile file = new DiskFile();
			file.setPath(history.getFilepath());
			ArrayList<String> videoNames = new ArrayList<String>();
			videoNames.add(history.getVideoname());
			ArrayList<String> videoUrls = new ArrayList<String>();
			// History entries always stream the device download URL; unlike
			// VideoHistoryManager.play, no local copy is looked for here.
			videoUrls.add(file.getDownloadUrl());
			ArrayList<String> downloadUrls = new ArrayList<String>();
			downloadUrls.add(file.getDownloadUrl());
			ArrayList videoIds = new ArrayList();
			// The history row goes in as the player's id entry alongside ACTION_VIDEO_POSITION,
			// the action on which VideoHistoryManager rebuilds a VideoHistory from a "token" extra
			// and saves progress.
			videoIds.add(history);
			CustomVideoPlayerActivity.startVideoPlayer(context, false, videoNames, videoUrls, 
					currentPosition, VideoHistoryManager.ACTION_VIDEO_POSITION, videoIds, downloadUrls);
		}
	}

	public void setSelectionMode(boolean inSelectionMode) {
		if (adapter != null) {
			// Outside selection mode the bar is always hidden; inside it, it shows only when
			// something is already selected.
			bottomBar.setVisibility(inSelectionMode ? (adapter.getSelectedCount() > 0 ? View.VISIBLE : View.GONE) : View.GONE);
			adapter.setSelectionMode(inSelectionMode);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onBackPressed() {
		// While selecting, Back leaves selection mode instead of closing the screen.
		if (adapter.isSelectionMode()) {
			setSelectionMode(false);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.video_history_back_image_view:
			finish();
			break;
		case R.id.video_history_edit_image_view:
			setSelectionMode(true);
			break;
		case R.id.video_history_select_all_text_view:
			setAllSelected(true);
			break;
		case R.id.video_history_unselect_all_text_view:
			setAllSelected(false);
			break;
		case R.id.video_history_cancel_text_view:
			setSelectionMode(false);
			break;
		case R.id.video_history_bottom_bar:
			deleteSelected();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_history);
		// 初始化视图
		initViews();
		setDefaultTitle();
		// The list starts visible with the empty view hidden until the first query result decides
		// which to show.
		showEmptyState(false);
		// 加载播放历史
		loadHistory(true);
		// From here on, each saved position triggers loadHistory(false) for as long as this
		// activity exists.
		registerPositionReceiver();
	}
	
	@Override
	protected void onDestroy() {
		// Both are removed before super.onDestroy, so neither the observer nor the receiver calls
		// into this activity after it is destroyed.
		unregisterAdapterObserver();
		unregisterPositionReceiver();
		super.onDestroy();
	}
	
	private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), VideoHistoryManager.ACTION_VIDEO_POSITION_CHANGED)) {
				try {
					// Only the presence of the extra is checked; the whole list is reloaded from
					// the database instead of patching one row, and a failed read is printed and
					// ignored.
					VideoHistory history = (VideoHistory) intent.getSerializableExtra("videoHistory");
					if (history != null && adapter != null) {
						loadHistory(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

}
