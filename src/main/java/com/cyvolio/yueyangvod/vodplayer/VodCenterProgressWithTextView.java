package com.cyvolio.yueyangvod.vodplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The seek target shown in the middle of the player while the user drags along the video: the
 * time as text over a bar of the whole duration.
 */
public class VodCenterProgressWithTextView extends LinearLayout {

	private TextView mTextView;
	private ProgressBar mProgressBar;

	public VodCenterProgressWithTextView(Context context) {
		this(context, null);
	}

	public VodCenterProgressWithTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mTextView = new TextView(context);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setGravity(Gravity.CENTER);
		addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void init(int progress, int max, String text) {
		mProgressBar.setMax(max);
		setProgress(progress);
		setText(text);
	}

	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
	}

	public void setText(String text) {
		mTextView.setText(text);
	}
}
