/*
 * Builds a horizontal ProgressBar in code. init sets which level the bar shows, along with its max
 * and current value. getCenterProgressType lets the caller check whether the bar now on screen is
 * brightness or volume.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The level bar shown in the middle of the player while the user drags brightness or volume.
 */
public class VodCenterProgressView extends LinearLayout {

	public enum CenterProgressType {
		CenterProgress_Brightness,
		CenterProgress_Volume
	}

	private CenterProgressType mCenterProgressType;
	private ProgressBar mProgressBar;

	public VodCenterProgressView(Context context) {
		this(context, null);
	}

	public VodCenterProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void init(CenterProgressType centerProgressType, int progress, int max) {
		mCenterProgressType = centerProgressType;
		// The max is set before the progress because ProgressBar clamps progress to the current
		// max. With an old max of 15, a new max of 255 and progress 200, setting the progress
		// first would leave 15.
		mProgressBar.setMax(max);
		setProgress(progress);
	}

	public CenterProgressType getCenterProgressType() {
		// Null until init has run.
		return mCenterProgressType;
	}

	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
	}
}
