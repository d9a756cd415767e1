/*
 * A RelativeLayout shown while the player first loads: once inflated, it looks up its center text,
 * back button, title and the progress bar held by a VodNotifyLoadingCircle child. init stores the
 * back-button listener and resets both percent counters. setLoadingProgress accepts only rising
 * targets and posts updateLoadPercentRunnable, which raises mTempPercent by a fixed step every
 * LOADING_UPDATE_INTEVAL ms and passes each value to setPercent. onFinishInflate must run before
 * the progress-bar, center-text and title methods are called, since those fields start null.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;

/**
 * 负责播放器第一次加载时的显示
 *
 */
public class VodPlayerFirstLoadingView extends RelativeLayout implements View.OnClickListener {
	/**
	 * 加载提示view 交互接口
	 *
	 */
	public interface FirstLoadingInfoListener {
		/**
		 * 点击正在播放界面的后退按钮时回调。
		 */
		public void onFirstLoadingBackClicked();
	}
	/**最小加载时间（毫秒），如果加载的比较快，那么也至少显示的这个时间*/
	private static long LOADING_MINIMUM_TIME = 1000;
	private static long LOADING_UPDATE_INTEVAL = 15;
	/**
	 * Long integer division: 1000 / 15 = 66, then 100 / 66 = 1, so each tick adds 1 percent.
	 */
	private static long LOADING_UPDATE_INCREATMENT = 100 / (LOADING_MINIMUM_TIME / LOADING_UPDATE_INTEVAL) ;

	private TextView mCenterTextView = null;

	/**正在播放界面的加载进度条*/
	private View mProgressBar = null;

	private View mBackBtn = null;
	private TextView mTitleTextView = null;
	private FirstLoadingInfoListener mLoadingInfoListener = null;
	/**
	 * Highest target passed to setLoadingProgress, while mTempPercent is the value the runnable
	 * has stepped up to so far.
	 */
	private int mCurPercent = 0;
	private int mTempPercent = 0;

	/** 初始化 */
	public VodPlayerFirstLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public VodPlayerFirstLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public VodPlayerFirstLoadingView(Context context) {
		super(context);
	}

	/**
	 * Resets both counters so a reused view steps up from 0 again; without this,
	 * setLoadingProgress would ignore targets at or below the old mCurPercent.
	 */
	public void init(FirstLoadingInfoListener listener){
		mLoadingInfoListener = listener;
		mCurPercent = 0;
		mTempPercent = 0;
	}

	/** 进度条是否显示 */
	public boolean isProgressBarVisible(){
		return mProgressBar.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.vod_player_first_loading_btn_back){
			if(mLoadingInfoListener != null){
				mLoadingInfoListener.onFirstLoadingBackClicked();
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mCenterTextView = (TextView) findViewById(R.id.vod_player_first_loading_center_text);
		mBackBtn = findViewById(R.id.vod_player_first_loading_btn_back);
		mBackBtn.setOnClickListener(this);

		mTitleTextView = (TextView) findViewById(R.id.vod_player_first_loading_title);

		// The cast requires this id to name a VodNotifyLoadingCircle; only its inner progress bar
		// is kept and toggled.
		mProgressBar = ((VodNotifyLoadingCircle) findViewById(R.id.vod_player_loading_circle)).getProgressBar();
	}

	/** 设置后退按钮是否显示 */
	public void setBackBtnVisible(boolean visible){
		if(mBackBtn != null){
			mBackBtn.setVisibility(visible? View.VISIBLE: View.GONE);
		}
	}

	/** 百分比显示，当前不做任何处理 */
	@SuppressLint("DefaultLocale")
	private void setPercent(int percent){
	}

	/**
	 * 设置加载进度 百分比
	 *
	 * @param percent 范围[0, 100]
	 */
	public void setLoadingProgress(int percent){
		// Targets equal to or below the current one, including repeats, are ignored.
		if( percent > mCurPercent ){
			mCurPercent = percent;
			
			// 匀速更新
			removeCallbacks(updateLoadPercentRunnable);
			// A target of 100 or more skips the stepping and calls setPercent directly with the
			// final value.
			if( percent < 100 ){
					post( updateLoadPercentRunnable );
			}else{
				setPercent(percent);
			}
		}
	}

	/**
	 * 设置进度条显示状态
	 * 
	 * @param visible
	 *            true 显示进度条, false 显示中间文字
	 */
	public void setProgressBarVisible(boolean visible){
		if(visible){
				mProgressBar.setVisibility(View.VISIBLE);
				mCenterTextView.setVisibility(View.GONE);
		}
		else{
			mProgressBar.setVisibility(View.GONE);
			mCenterTextView.setVisibility(View.VISIBLE);
		}
	}

	/** 设置标题 */
	public void setTitleText(CharSequence text){
		mTitleTextView.setText(text);
	}

	/** 显示中间文字 */
	public void showCenterText(CharSequence text){
		mCenterTextView.setVisibility(View.VISIBLE);
		mCenterTextView.setText(text);
	}
	
	private Runnable updateLoadPercentRunnable = new Runnable() {
		@Override
		public void run() {
			// With a step of 1 and a 15 ms interval, going from 0 to a target of 30 takes 30
			// ticks, about 450 ms.
			mTempPercent += LOADING_UPDATE_INCREATMENT;
			setPercent(mTempPercent);

			// Reschedules only while below the target; reaching it stops the chain until a higher
			// target arrives.
			if ( mTempPercent < mCurPercent ) {
				postDelayed(updateLoadPercentRunnable, LOADING_UPDATE_INTEVAL);
			}
			
			// Once 100 is reached, any tick still queued is dropped.
			if ( mTempPercent >= 100 ) {
				removeCallbacks(updateLoadPercentRunnable);
				if ( mLoadingInfoListener != null ) {}
			}
		}
	};
}
