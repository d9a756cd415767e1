/*
 * Builds a spinning ProgressBar with a white percent text under it. show and hide switch the whole
 * view, and updateProgress fills in the text while the view is up.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The turning loading circle in the middle of the player, with the buffered percent under it.
 */
public class VodNotifyLoadingCircle extends LinearLayout {

	private ProgressBar mProgressBar;
	private TextView mPercentView;

	public VodNotifyLoadingCircle(Context context) {
		this(context, null);
	}

	public VodNotifyLoadingCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mProgressBar = new ProgressBar(context);
		addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mPercentView = new TextView(context);
		mPercentView.setTextColor(Color.WHITE);
		addView(mPercentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void show() {
		// The text is cleared on each show so a percent from an earlier load does not appear.
		mPercentView.setText("");
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE rather than INVISIBLE, so the view takes no space while hidden, and isShowing then
		// reports false.
		setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public void updateProgress(int percent) {
		// A value of 42 shows as "42%". The value is not range-checked.
		mPercentView.setText(percent + "%");
	}
}
