/*
 * Adapts a list of video watch-history entries for a RecyclerView and appends one footer row that
 * shows the entry count. Outside edit mode, tapping a row's play icon passes the entry and its
 * saved position to the listener, and long-pressing the row asks the activity to enter edit mode
 * and checks that row. In edit mode, tapping a row toggles its check box and records the choice in
 * selectedMap. Selection changes are reported back through activity.onSelectionChanged().
 * setHistoryList must run before any row is bound, because getItem reads historyList directly.
 */
package com.welnora.minecloud.ui.storage.video.adapter;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppGlideModule;
import com.welnora.minecloud.db.entity.VideoHistory;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.ui.storage.video.VideoHistoryActivity;
import com.welnora.minecloud.util.StorageInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VideoHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * View types returned by getItemViewType; the footer is the single last row.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_FOOTER = 1;

	private VideoHistoryActivity activity;

	private LayoutInflater inflater;

	/**
	 * Stays null until setHistoryList runs, and clearHistory sets it back to null, which makes
	 * getItemCount return 0.
	 */
	private volatile List<VideoHistory> historyList;

	/**
	 * Holds the checked state of each entry touched in edit mode; unchecked entries stay in the
	 * map with false, and LinkedHashMap keeps getSelectedItems in insertion order.
	 */
	private volatile Map<VideoHistory, Boolean> selectedMap;

	private boolean isEditMode;

	private OnHistoryClickListener listener;

	public VideoHistoryAdapter(VideoHistoryActivity activity, RecyclerView recyclerView) {
		this.activity = activity;
		inflater = LayoutInflater.from(recyclerView.getContext());
		selectedMap = new LinkedHashMap<>();
	}

	private VideoHistory getItem(int position) {
		return historyList.get(position);
	}

	/**
	 * Takes milliseconds and returns the default string for negative input; for example 3725000 ms
	 * becomes 3725 s, so h=1, m=2, s=5, each zero-padded to "01", "02", "05" before formatting;
	 * hours are not capped, so 100 h or more prints three digits.
	 */
	private String formatDuration(Context context, int duration) {
		String result = context.getString(R.string.vod_time_format_default);
		if (duration >= 0) {
			duration /= 1000;
			int h = duration / 3600;
			int m = duration / 60 % 60;
			int s = duration % 60;
			StringBuilder hBuilder = new StringBuilder();
			StringBuilder mBuilder = new StringBuilder();
			StringBuilder sBuilder = new StringBuilder();

			if (h < 10) {
				hBuilder.append(0);
			}
			if (m < 10) {
				mBuilder.append(0);
			}
			if (s < 10) {
				sBuilder.append(0);
			}
			result = String.format(context.getString(R.string.vod_time_format), hBuilder.append(h),
					mBuilder.append(m), sBuilder.append(s));
		}
		return result;
	}

	public void clearHistory() {
		historyList = null;
	}

	public void setOnHistoryClickListener(OnHistoryClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Copies the given list into a new ArrayList, so later changes to the caller's list do not
	 * shift rows; no notify call is made here.
	 */
	public void setHistoryList(List<VideoHistory> historyList) {
		this.historyList = new ArrayList<>(historyList);
	}

	/**
	 * The selection is cleared only when the mode really changes; activity.onSelectionChanged() runs
	 * on every call.
	 */
	public void setEditMode(boolean isEditMode) {
		if (this.isEditMode != isEditMode) {
			this.isEditMode = isEditMode;
			selectedMap.clear();
		}
		activity.onSelectionChanged();
	}

	/**
	 * Only in edit mode, rebuilds the map with every current entry set to select, so passing false
	 * stores false for all rows; the activity is notified either way.
	 */
	public void selectAll(boolean select) {
		if (isEditMode) {
			selectedMap.clear();
			for (VideoHistory video : historyList) {
				selectedMap.put(video, select);
			}
		}
		activity.onSelectionChanged();
	}

	public boolean isEditMode() {
		return isEditMode;
	}

	/**
	 * Skips entries that are no longer in historyList, such as those left over after a new list
	 * was set, and those stored as false; outside edit mode the result is empty.
	 */
	public List<VideoHistory> getSelectedItems() {
		List<VideoHistory> selectedList = new ArrayList<>();
		if (isEditMode) {
			for (Map.Entry<VideoHistory, Boolean> entry : selectedMap.entrySet()) {
				if (historyList.contains(entry.getKey()) && entry.getValue()) {
					selectedList.add(entry.getKey());
				}
			}
		}
		return selectedList;
	}

	/**
	 * -1 marks "not in edit mode" and stays distinct from 0 selected.
	 */
	public int getSelectedCount() {
		return isEditMode ? getSelectedItems().size() : -1;
	}

	public int getHistoryCount() {
		return historyList == null ? 0 : historyList.size();
	}

	@Override
	public int getItemCount() {
		// The footer appears only when there is at least one entry: 0 entries give 0 rows, 3
		// entries give 4 rows.
		return getHistoryCount() <= 0 ? getHistoryCount() : getHistoryCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// With 3 entries getItemCount is 4, so positions 0 to 2 are items and position 3 is the
		// footer; with 1 entry, position 0 is an item and position 1 is the footer.
		return position < 1 || position < getItemCount() - 1 ? TYPE_ITEM : TYPE_FOOTER;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof FooterViewHolder) {
			FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
			footerViewHolder.progressBar.setVisibility(View.GONE);
			footerViewHolder.countText.setVisibility(View.VISIBLE);
			// getItemCount() - 1 removes the footer itself, leaving the number of history entries.
			footerViewHolder.countText.setText(String.format(activity.getString(R.string.video_list_item_record_count), getItemCount() - 1));
		} else if (holder instanceof VideoHistoryViewHolder) {
			VideoHistoryViewHolder viewHolder = (VideoHistoryViewHolder) holder;
			VideoHistory video = getItem(position);
			Context context = holder.itemView.getContext().getApplicationContext();
			String name;
			// Type 1 takes the video name and type 2 the series name; any other type shows the
			// localized unknown label.
			if (video.getType().intValue() == 1) {
				name = video.getVideoname();
			} else if (video.getType().intValue() == 2) {
				name = video.getSeriesname();
			} else {
				name = activity.getResources().getString(R.string.vod_unknown);
			}
			// An empty name falls back to a file name that URLUtil guesses from the entry's file
			// path.
			if (TextUtils.isEmpty(name)) {
				viewHolder.nameText.setText(URLUtil.guessFileName(video.getFilepath(), null, null));
			} else {
				viewHolder.nameText.setText(name);
			}

			DiskFile posterFile = new DiskFile();
			// Type 2 reads the poster from imagepath and every other type from imgpath.
			posterFile.setPath(video.getType().intValue() == 2 ? video.getImagepath() : video.getImgpath());

			// 电影是imgPath
			// 电视剧， 取的是imagePath
			String imgUrl = video.getType().intValue() == 1 && !TextUtils.isEmpty(video.getImgpath()) ? posterFile.getDownloadUrl(0) :
					video.getType().intValue() == 2 && !TextUtils.isEmpty(video.getImagepath()) ? posterFile.getDownloadUrl(0) : null;
			// imgUrl is null for types other than 1 and 2 or for an empty poster path, and then
			// the default drawable is loaded; otherwise the device image model is loaded, with the
			// same drawable as the error fallback.
			if (TextUtils.isEmpty(imgUrl)) {
				Glide.with(context).load(Integer.valueOf(R.drawable.video_item_pic_default))
						.error(R.drawable.video_item_pic_default)
						.centerCrop()
						.into(viewHolder.posterImage);

			} else {
				Glide.with(context)
						.load(new AppGlideModule.DeviceImageModel(imgUrl))
						.error(R.drawable.video_item_pic_default)
						.centerCrop()
						.into(viewHolder.posterImage);
			}

			// A null duration or position counts as 0, which later selects the file-size display.
			int duration = video.getDuration() == null ? 0 : video.getDuration().intValue();
			// Kept on the holder so onClick can pass the bound position to the listener without
			// reading the entry again.
			viewHolder.currentPosition = video.getCurrentPosition() == null ? 0L : video.getCurrentPosition().intValue();

			viewHolder.positionText.setVisibility(View.VISIBLE);
			viewHolder.positionText.setText(formatDuration(context, (int) viewHolder.currentPosition));

			viewHolder.durationText.setVisibility(View.VISIBLE);
			viewHolder.durationText.setText(String.format(Locale.getDefault(), "/%s", formatDuration(context, duration)));

			// When either value is 0, the row shows the file size and hides the percentage.
			if (viewHolder.currentPosition == 0 || duration == 0) {
				viewHolder.sizeText.setText(StorageInfo.formatSize(video.getFilesize().longValue()));
				viewHolder.progressText.setVisibility(View.GONE);
				viewHolder.sizeText.setVisibility(View.VISIBLE);
			} else {
				// For example, position 30000 and duration 120000 give (int)(0.25 * 100) = 25,
				// shown as "25%".
				viewHolder.progressText.setText(String.format(Locale.getDefault(),
						activity.getResources().getString(R.string.video_list_item_watched_progress),
						((int) (1.0f * viewHolder.currentPosition / duration * 100)) + "%"));
				viewHolder.progressText.setVisibility(View.VISIBLE);
				viewHolder.sizeText.setVisibility(View.GONE);
			}

			// In edit mode the whole row takes clicks to toggle selection, and the play icon is
			// disabled and its tag cleared; the theme's selectableItemBackground gives the row
			// touch feedback.
			if (isEditMode) {
				viewHolder.playImage.setVisibility(View.GONE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				// containsKey is checked first so an entry missing from the map reads as unchecked
				// rather than unboxing a null.
				viewHolder.checkBox.setChecked(selectedMap.containsKey(video) && selectedMap.get(video));

				viewHolder.playImage.setClickable(false);
				viewHolder.playImage.setOnClickListener(null);
				viewHolder.playImage.setTag(null);

				viewHolder.container.setClickable(true);
				viewHolder.container.setOnClickListener(this);
				viewHolder.container.setOnLongClickListener(null);
				viewHolder.container.setTag(viewHolder);
				TypedValue typedValue = new TypedValue();
				viewHolder.container.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
				viewHolder.container.setBackgroundResource(typedValue.resourceId);
			} else {
				// In normal mode only the play icon takes clicks, and the row takes only long
				// clicks; both tags point at the holder so the handlers can find it.
				viewHolder.playImage.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.checkBox.setChecked(false);

				viewHolder.playImage.setClickable(true);
				viewHolder.playImage.setOnClickListener(this);
				viewHolder.playImage.setTag(viewHolder);

				viewHolder.container.setClickable(false);
				viewHolder.container.setOnClickListener(null);
				viewHolder.container.setOnLongClickListener(this);
				viewHolder.container.setTag(viewHolder);
				ViewCompat.setBackground(viewHolder.container, null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Views without a holder tag are ignored, such as the play icon while it is disabled in
		// edit mode.
		if (v.getTag() instanceof VideoHistoryViewHolder) {
			VideoHistoryViewHolder viewHolder = (VideoHistoryViewHolder) v.getTag();
			// getAdapterPosition is read at click time, so the lookup follows the holder's current
			// position rather than the one it was bound at.
			VideoHistory video = getItem(viewHolder.getAdapterPosition());
			if (isEditMode) {
				// The check box itself is not clickable, so it is toggled here and its new state
				// is copied into selectedMap.
				viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
				selectedMap.put(video, viewHolder.checkBox.isChecked());
				activity.onSelectionChanged();
			} else {
				if (listener != null) {
					listener.onItemClick(video, viewHolder.currentPosition);
				}
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
		RecyclerView.ViewHolder viewHolder;
		// The parameter named position holds the view type from getItemViewType, so it is compared
		// with TYPE_FOOTER.
		if (position == TYPE_FOOTER) {
			viewHolder = new FooterViewHolder(inflater.inflate(R.layout.item_progress_bar_footer, viewGroup, false));
		} else {
			View inflate = inflater.inflate(R.layout.item_video_history, viewGroup, false);
			viewHolder = new VideoHistoryViewHolder(inflate);
		}
		return viewHolder;
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getTag() instanceof VideoHistoryViewHolder) {
			VideoHistoryViewHolder viewHolder = (VideoHistoryViewHolder) v.getTag();
			VideoHistory video = getItem(viewHolder.getAdapterPosition());
			// The row is checked and recorded only after the activity has been asked to switch
			// modes; a long press while already in edit mode does nothing.
			if (!isEditMode) {
				activity.setEditMode(true);
				viewHolder.checkBox.setChecked(true);
				selectedMap.put(video, viewHolder.checkBox.isChecked());
				activity.onSelectionChanged();
			}
		}
		// Returning false reports the long click as not consumed.
		return false;
	}

	/**
	 * Receives the tapped entry and the playback position that was saved for it when the row was
	 * bound.
	 */
	public interface OnHistoryClickListener {
		void onItemClick(VideoHistory video, long position);
	}

	private static final class FooterViewHolder extends RecyclerView.ViewHolder {

		ProgressBar progressBar;

		TextView countText;

		FooterViewHolder(View itemView) {
			super(itemView);
			// The progress bar is hidden on every bind, so the footer shows only the count text.
			progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
			countText = ButterKnife.findById(itemView, R.id.tv_video_item_count);
		}

	}

	private static final class VideoHistoryViewHolder extends RecyclerView.ViewHolder {
		View container;

		CheckBox checkBox;

		ImageView posterImage;

		TextView nameText;

		TextView positionText;

		TextView durationText;

		TextView sizeText;

		TextView progressText;

		ImageView playImage;

		/**
		 * Set on each bind from the entry's saved position and read back when the play icon is
		 * tapped.
		 */
		long currentPosition;

		VideoHistoryViewHolder(View itemView) {
			super(itemView);
			container = ButterKnife.findById(itemView, R.id.item_video_history_container);
			checkBox = ButterKnife.findById(itemView, R.id.item_video_history_check_box);
			// Taking focus and clicks away from the check box lets touches reach the row, so its
			// state changes only through onClick and onLongClick.
			checkBox.setFocusable(false);
			checkBox.setFocusableInTouchMode(false);
			checkBox.setClickable(false);

			posterImage = ButterKnife.findById(itemView, R.id.item_video_history_poster_image_view);

			nameText = ButterKnife.findById(itemView, R.id.item_video_history_name_text_view);
			positionText = ButterKnife.findById(itemView, R.id.item_video_history_current_position_text_view);
			durationText = ButterKnife.findById(itemView, R.id.item_video_history_total_duration_text_view);
			progressText = ButterKnife.findById(itemView, R.id.item_video_history_progress_text_view);
			sizeText = ButterKnife.findById(itemView, R.id.item_video_history_size_text_view);

			playImage = ButterKnife.findById(itemView, R.id.item_video_history_play_image_view);

			currentPosition = 0;
		}

	}
}
