/*
 * Shows the watch history recorded for the current user id and device id as a list, lets the user
 * select entries in an edit mode and delete them, and replays an entry in the player. onCreate
 * binds the views and calls loadHistory, which queries the VideoHistory table on DatabaseHelper's
 * worker and fills the adapter in the callback. Every adapter notifyDataSetChanged reaches
 * onSelectionChanged through a registered observer, which redraws the title bar and the delete
 * bar, so selection and mode changes must be followed by a notify. A local broadcast sent after a
 * position is saved makes the list reload without the loading view.
 */
package com.welnora.minecloud.ui.storage.video;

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
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.storage.video.adapter.VideoHistoryAdapter;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Deprecated
public final class VideoHistoryActivity extends BaseActivity implements VideoHistoryAdapter.OnHistoryClickListener {

    private static final String TAG = VideoHistoryActivity.class.getSimpleName();

    private View emptyView;
    private View loadingView;
    private ViewGroup titleBar;
    private ImageView backImageView;
    private ImageView editImageView;
    private TextView titleTextView;
    private TextView selectAllTextView;
    private TextView unselectAllTextView;
    private TextView cancelTextView;
    private ViewGroup bottomBar;

    private RecyclerView recyclerView;
    private VideoHistoryAdapter adapter;
    /**
     * Created once and kept in this field so onDestroy can unregister the same instance that was
     * registered.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver;
	
    /**
     * Registered from onCreate to onDestroy. It reloads the whole list rather than patching the
     * single entry carried in the intent.
     */
    private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.equals(action, VideoHistoryManager.ACTION_VIDEO_POSITION_CHANGED)) {
				try {
					// The entry is only checked for presence. A wrong extra type throws here and
					// is caught below, so a malformed broadcast cannot crash the screen.
					VideoHistory videoHistory = (VideoHistory) intent.getSerializableExtra("videoHistory");
					if (videoHistory != null && adapter != null) {
						// Passing false keeps the loading overlay hidden, so the refresh is
						// silent.
						loadHistory(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

    public static void start(Context context) {
        Intent intent = new Intent(context, VideoHistoryActivity.class);
        intent.putExtras(new Bundle());
        context.startActivity(intent);
    }

    /**
     * Changes the selection of every entry at once. The notify fires the observer, which updates
     * the selected count in the title and swaps the select-all and unselect-all labels.
     */
    private void setAllItemsSelected(boolean selected) {
        if (adapter != null) {
            adapter.selectAll(selected);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The flag only decides whether the overlay shows while the query runs. The callback always
     * hides it again, whatever the result.
     */
    private void loadHistory(boolean loading) {
        showLoading(loading);
        DatabaseHelper.async(VideoHistory.class, new DatabaseHelper.Worker() {

            @Override
            public Object call(Object o) {
                return queryHistory((VideoHistoryDao) o);
            }

            private List<VideoHistory> queryHistory(VideoHistoryDao videoHistoryDao) {
                // An empty user or device id matches rows whose column is NULL, not every row, so
                // entries saved without an id are listed apart from those saved under one.
                String userId = UserCenter.getInstance().getUserId();
                String deviceId = DeviceManager.getInstance().getDeviceId();
                // Newest UpdateTime comes first, so the most recently reported video heads the
                // list.
                return videoHistoryDao.queryBuilder()
                        .where(TextUtils.isEmpty(userId)
                                ? VideoHistoryDao.Properties.UserId.isNull()
                                : VideoHistoryDao.Properties.UserId.eq((Object) userId),
                                TextUtils.isEmpty(deviceId)
                                ? VideoHistoryDao.Properties.DeviceId.isNull()
                                : VideoHistoryDao.Properties.DeviceId.eq((Object) deviceId)
                        )
                        .orderDesc(VideoHistoryDao.Properties.UpdateTime).list();
            }
        }, new DatabaseHelper.Callback() {

            @Override
            public void call(@Nullable Object o) {
                onHistoryLoaded((List<VideoHistory>) o);
            }

            // When no list is delivered, the current list is left as it is. A toast appears only
            // if nothing is shown yet, so a failed silent refresh does not disturb a filled list.
            private void onHistoryLoaded(@Nullable List<VideoHistory> videoHistories) {
                showLoading(false);
                if (videoHistories != null) {
                    if (videoHistories.isEmpty()) {
                        // The adapter is cleared so that, after a delete removes the last rows, no
                        // old entries remain in it behind the empty view.
                        adapter.clearHistory();
                        showEmptyState(true);
                        if (recyclerView != null) {
                            recyclerView.setVisibility(View.GONE);
                        }
                    } else {
                        showEmptyState(false);
                        if (recyclerView != null) {
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        // The notify that follows also fires the observer, so the bar states are
                        // recomputed for the new data.
                        adapter.setHistoryList(videoHistories);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (adapter == null || adapter.getItemCount() == 0) {
                        ToastUtil2.show(getResources().getString(R.string.vod_watch_history_fail));
                    }
                }
            }
        });
    }

    /**
     * The edit button is hidden together with the list, so edit mode cannot be entered while the
     * history is empty.
     */
    private void showEmptyState(boolean empty) {
        if (empty) {
            editImageView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            editImageView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showLoading(boolean visible) {
        if (visible) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after setContentView. Each click target is given this activity as its listener, and
     * onClick dispatches by view id.
     */
    private void initViews() {
        emptyView = ButterKnife.findById(this, R.id.video_history_empty_view);
        loadingView = ButterKnife.findById(this, R.id.loading_page_layout);

        titleBar = ButterKnife.findById(this, R.id.video_history_title_bar);
        backImageView = ButterKnife.findById(this, R.id.video_history_back_image_view);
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

        recyclerView = ButterKnife.findById(this, R.id.video_history_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new VideoHistoryAdapter(this, recyclerView);
        adapter.setOnHistoryClickListener(this);
        recyclerView.setAdapter(adapter);
        // The observer is registered only after the adapter exists, because
        // registerAdapterObserver does nothing without one.
        registerAdapterObserver();

        bottomBar = ButterKnife.findById(this, R.id.video_history_bottom_bar);
        // A tap anywhere on the bottom bar deletes the selected entries.
        bottomBar.setOnClickListener(this);
    }

    private void initTitle() {
        titleTextView.setText(getResources().getString(R.string.vod_recently_watched));
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this process, such as those from
     * VideoHistoryManager, arrive.
     */
    private void registerPositionReceiver() {
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(
                positionReceiver, new IntentFilter(VideoHistoryManager.ACTION_VIDEO_POSITION_CHANGED));
    }

    private void unregisterPositionReceiver() {
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(positionReceiver);
    }

    /**
     * Creates the observer lazily and keeps it, so the instance unregistered later is the one
     * registered here.
     */
    private void registerAdapterObserver() {
        if (adapter != null) {
            if (adapterDataObserver == null) {
                adapterDataObserver = new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        onSelectionChanged();
                    }
                };
            }
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
    }

    private void unregisterAdapterObserver() {
        if (adapter != null && adapterDataObserver != null) {
            adapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
    }

    /**
     * The selection is read from the adapter when the worker runs. deleteInTx removes all selected
     * rows in one transaction. An empty selection returns false, so the callback does nothing.
     */
    private void deleteSelectedHistory() {
        DatabaseHelper.async(VideoHistory.class, new DatabaseHelper.Worker() {

            @Override
            public Object call(Object o) {
                return deleteHistory((VideoHistoryDao) o);
            }

            private Boolean deleteHistory(VideoHistoryDao videoHistoryDao) {
                List<VideoHistory> selectedHistories = adapter.getSelectedItems();
                boolean deleted = false;
                if (!selectedHistories.isEmpty()) {
                    videoHistoryDao.deleteInTx(selectedHistories);
                    deleted = true;
                }
                return deleted;
            }

        }, new DatabaseHelper.Callback() {

            @Override
            public void call(@Nullable Object o) {
                onDeleted((Boolean) o);
            }

            // Only a true result acts. Edit mode is left first, then the list reloads silently and
            // a toast confirms the deletion.
            private void onDeleted(@Nullable Boolean deleted) {
                if (deleted != null && deleted) {
                    if (adapter != null) {
                        setEditMode(false);
                        loadHistory(false);
                        ToastUtil2.show(getResources().getString(R.string.vod_watch_history_cleared));
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(VideoHistory videoHistory, long currentPosition) {
        if (videoHistory != null) {
            long videoDuration = videoHistory != null ? videoHistory.getDuration() : -1;
            XLLog.log("VideoPlay", "history onVideoClick currentPosition : " + currentPosition + " , videoDuration : " + videoDuration);
            // restart from the beginning when within 3 seconds of the end
            if (currentPosition + 3000L >= videoDuration) {
                currentPosition = 0;
                XLLog.e("VideoPlay", "history set currentPosition : " + currentPosition);
            }
            // The play URL comes from a DiskFile holding only the saved path. The same URL is used
            // for both playing and downloading.
            DiskFile watchFile = new DiskFile();
            watchFile.setPath(videoHistory.getFilepath());
            ArrayList<String> names = new ArrayList<>();
            names.add(videoHistory.getVideoname());
            ArrayList<Long> ses = new ArrayList<>();
            ses.add(videoHistory.getDuration() * 1000);
            ArrayList<String> videoUrls = new ArrayList<>();
            videoUrls.add(watchFile.getDownloadUrl(0));
            ArrayList<String> downloadUrls = new ArrayList<>();
            downloadUrls.add(watchFile.getDownloadUrl(0));

			// The entry is handed to the player as its token, together with ACTION_VIDEO_POSITION.
			// VideoHistoryManager listens for that action and rebuilds a VideoHistory from the
			// token extra.
			ArrayList tokens = new ArrayList<>();
			tokens.add(videoHistory);
            CustomVideoPlayerActivity
                    .startVideoPlayer(activity, false, names,
                            videoUrls, currentPosition, ses, VideoHistoryManager.ACTION_VIDEO_POSITION,
							tokens, downloadUrls);
        }
    }

    /**
     * The bar shows only in edit mode with at least one selection. The notify then fires the
     * observer, which recomputes the bar and swaps the title-bar controls for the new mode.
     */
    public void setEditMode(boolean editMode) {
        if (adapter != null) {
            bottomBar.setVisibility(editMode && adapter.getSelectedCount() > 0 ? View.VISIBLE : View.GONE);
            adapter.setEditMode(editMode);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reached through the adapter observer, so the adapter already exists. Example: with 2 of 5
     * selected the title shows the count and select-all is offered. With 5 of 5 selected
     * unselect-all replaces it.
     */
    public void onSelectionChanged() {
        int selectCount = adapter.getSelectedCount();
        int count = adapter.getHistoryCount();
        bottomBar.setVisibility(selectCount > 0 ? View.VISIBLE : View.GONE);

        if (adapter.isEditMode()) {
            // The resource string is a format pattern that takes the selected count as an integer.
            titleTextView.setText(String.format(Locale.getDefault(), getResources().getString(R.string.vod_already_choose), selectCount));
            selectAllTextView.setVisibility(selectCount < count ? View.VISIBLE : View.GONE);
            unselectAllTextView.setVisibility(selectCount < count ? View.GONE : View.VISIBLE);
            cancelTextView.setVisibility(View.VISIBLE);
            backImageView.setVisibility(View.GONE);
            editImageView.setVisibility(View.GONE);
        } else {
            initTitle();
            backImageView.setVisibility(View.VISIBLE);
            editImageView.setVisibility(View.VISIBLE);
            selectAllTextView.setVisibility(View.GONE);
            unselectAllTextView.setVisibility(View.GONE);
            cancelTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode first. Only outside edit mode does it close the activity.
        if (adapter.isEditMode()) {
            setEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case acts on one view id. Clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.video_history_back_image_view: {
                finish();
            }
            break;

            case R.id.video_history_edit_image_view: {
                setEditMode(true);
            }
            break;

            case R.id.video_history_select_all_text_view: {
                setAllItemsSelected(true);
            }
            break;

            case R.id.video_history_unselect_all_text_view: {
                setAllItemsSelected(false);
            }
            break;

            case R.id.video_history_cancel_text_view: {
                setEditMode(false);
            }
            break;

            case R.id.video_history_bottom_bar: {
                deleteSelectedHistory();    
            }
            break;

            default: {
                /* do nothing */
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before showEmptyState and loadHistory touch them. The list area is
        // shown at first and is replaced by the empty view only if the query returns no rows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_history);
        initViews();
        initTitle();
        showEmptyState(false);
        loadHistory(true);
        registerPositionReceiver();
    }

    @Override
    protected void onDestroy() {
        // Undoes the two registrations made while the screen was built, so the adapter and the
        // broadcast manager no longer call into this activity.
        unregisterAdapterObserver();
        unregisterPositionReceiver();
        super.onDestroy();
    }
}
