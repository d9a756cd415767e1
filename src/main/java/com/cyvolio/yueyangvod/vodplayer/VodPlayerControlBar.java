/*
 * Wraps the bar's child views behind setters so player code does not touch them directly.
 * onFinishInflate looks the children up once, and initVideoTime fixes the total duration and the
 * seek bar range. Each progress update then moves the seek bar and rewrites the elapsed/total text
 * from the same value. Every setter uses a field set in onFinishInflate, so none may be called
 * before the bar is inflated.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;

/**
 * Bottom bar of the legacy player: play/pause, previous and next episode, screen size, definition
 * choice, download speed, and the progress bar with the elapsed and total time. Its children come
 * from the layout that holds it and are found in onFinishInflate.
 */
public class VodPlayerControlBar extends RelativeLayout {

	private ImageButton mMainBtn;
	private ImageButton mForwardBtn;
	private ImageButton mRewindBtn;
	private ImageButton mSizeBtn;
	private TextView mDefinitionChoiceBtn;
	private TextView mSpeedView;
	private SeekBar mVideoProgressSeekBar;
	private TextView mTVTimeElap;
	private String mTotalTime;

	public VodPlayerControlBar(Context context) {
		super(context);
	}

	public VodPlayerControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Each lookup expects its id in the inflated layout. A missing id leaves the field null,
		// and the matching setters then throw NullPointerException.
		mMainBtn = (ImageButton) findViewById(R.id.vod_player_btn_main);
		mForwardBtn = (ImageButton) findViewById(R.id.vod_player_btn_forward);
		mRewindBtn = (ImageButton) findViewById(R.id.vod_player_btn_rewind);
		mSizeBtn = (ImageButton) findViewById(R.id.vod_player_btn_size);
		mDefinitionChoiceBtn = (TextView) findViewById(R.id.vod_player_btn_definition_choice);
		mSpeedView = (TextView) findViewById(R.id.vod_player_tv_speed);
		mVideoProgressSeekBar = (SeekBar) findViewById(R.id.vod_player_video_seekbar);
		mTVTimeElap = (TextView) findViewById(R.id.vod_player_tv_time_elapsed);
		// The bar starts empty until initVideoTime sets its range.
		mVideoProgressSeekBar.setProgress(0);
	}

	/** 初始化时间 */
	public void initVideoTime(int allTime, int currTime) {
		// The total is formatted once and kept, because setTimeElap needs it on every update.
		mTotalTime = VodUtil.formatTime(getContext(), allTime);
		// The seek bar's max is the duration itself, so progress values passed later are in the
		// same unit as allTime, and formatTime reads them the same way.
		mVideoProgressSeekBar.setMax(allTime);
		mVideoProgressSeekBar.setEnabled(true);
		// Goes through setVideoProgressSeekBarProgress so the time text is drawn right away too.
		setVideoProgressSeekBarProgress(currTime);
	}

	/**
	 * Shows "elapsed / total" once both are known; under one hour both drop their "00:".
	 */
	public void setTimeElap(String timeElapsed) {
		// Nothing is shown until initVideoTime has stored the total.
		if (TextUtils.isEmpty(mTotalTime) || TextUtils.isEmpty(timeElapsed)) {
			return;
		}
		// A total of "00:45:10" with an elapsed time of "00:03:07" formats "03:07" and "45:10". A
		// total of "01:20:00" keeps both strings whole.
		if (mTotalTime.startsWith("00:") && timeElapsed.length() > 3 && mTotalTime.length() > 3) {
			mTVTimeElap.setText(String.format(getResources().getString(R.string.vod_time_format_elapsed),
					timeElapsed.substring(3), mTotalTime.substring(3)));
		} else {
			mTVTimeElap.setText(String.format(getResources().getString(R.string.vod_time_format_elapsed),
					timeElapsed, mTotalTime));
		}
	}

	public void setVideoProgressSeekBarProgress(int progress) {
		mVideoProgressSeekBar.setProgress(progress);
		// The text is formatted from the same value as the bar, so the two cannot drift apart.
		setTimeElap(VodUtil.formatTime(getContext(), progress));
	}

	public void setVideoProgressSeekBarSecondaryProgress(int secondaryProgress) {
		// Uses the same max, and so the same unit, as the main progress.
		mVideoProgressSeekBar.setSecondaryProgress(secondaryProgress);
	}

	public void setVideoProgressSeekBarEnabled(boolean enabled) {
		mVideoProgressSeekBar.setEnabled(enabled);
	}

	/**
	 * SeekBar also reports the changes made by setVideoProgressSeekBarProgress, with fromUser
	 * false. A listener tells user drags from updates by that flag.
	 */
	public void setOnVideoProgressSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		mVideoProgressSeekBar.setOnSeekBarChangeListener(listener);
	}

	public boolean isMainBtnEnabled() {
		return mMainBtn.isEnabled();
	}

	public void setMainBtnEnabled(boolean enabled) {
		mMainBtn.setEnabled(enabled);
	}

	public void setMainBtnImageResource(int resId) {
		mMainBtn.setImageResource(resId);
	}

	public void setOnMainBtnClickListener(OnClickListener listener) {
		mMainBtn.setOnClickListener(listener);
	}

	public void setForwardBtnEnabled(boolean enabled) {
		mForwardBtn.setEnabled(enabled);
	}

	public void setForwardBtnImageResource(int resId) {
		mForwardBtn.setImageResource(resId);
	}

	public void setForwardBtnVisible(int visibility) {
		mForwardBtn.setVisibility(visibility);
	}

	public void setOnForwardBtnClickListener(OnClickListener listener) {
		mForwardBtn.setOnClickListener(listener);
	}

	public void setRewindBtnEnabled(boolean enabled) {
		mRewindBtn.setEnabled(enabled);
	}

	public void setRewindBtnImageResource(int resId) {
		mRewindBtn.setImageResource(resId);
	}

	public void setRewindBtnVisible(int visibility) {
		mRewindBtn.setVisibility(visibility);
	}

	public void setOnRewindBtnClickListener(OnClickListener listener) {
		mRewindBtn.setOnClickListener(listener);
	}

	public void setSizeBtnEnabled(boolean enabled) {
		mSizeBtn.setEnabled(enabled);
	}

	public void setSizeBtnImageResource(int resId) {
		mSizeBtn.setImageResource(resId);
	}

	public void setOnSizeBtnClickListener(OnClickListener listener) {
		mSizeBtn.setOnClickListener(listener);
	}

	public void setDefinitionChoiceBtnEnabled(boolean enabled) {
		mDefinitionChoiceBtn.setEnabled(enabled);
	}

	public void setDefinitionChoiceBtnSelected(boolean selected) {
		mDefinitionChoiceBtn.setSelected(selected);
	}

	public void setDefinitionChoiceBtnVisible(int visibility) {
		mDefinitionChoiceBtn.setVisibility(visibility);
	}

	public void settDefinitionChoiceBtnText(String text) {
		mDefinitionChoiceBtn.setText(text);
	}

	public void setOnDefinitionChoiceBtnClickListener(OnClickListener listener) {
		mDefinitionChoiceBtn.setOnClickListener(listener);
	}

	public void setSpeed(String speed) {
		mSpeedView.setText(speed);
	}

	public void setSpeedViewVisible(int visibility) {
		mSpeedView.setVisibility(visibility);
	}
}
