/*
 * A playback control bar with play and next buttons, a progress SeekBar and an elapsed/total time
 * label. Its children exist only after onFinishInflate inflates custom_vod_player_controlbar into
 * the bar. Calls that touch the SeekBar before that point dereference a null field. The owning
 * player attaches listeners, calls initVideoTime once it knows the duration, and then pushes
 * progress through setVideoProgressSeekBarProgress. Each of those calls updates the SeekBar and
 * the time label together.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

public class CustomVodPlayerControlBar extends RelativeLayout {

	private ImageButton mPlayerPlayBtn;
	private ImageButton mPlayerNextBtn;
	private SeekBar mVideoProgressSeekBar;
	private TextView mTVTimeElap;
	/**
	 * The formatted total duration, cached by initVideoTime. Until it is set, setTimeElap ignores
	 * every update.
	 */
	private String mTotalTime;
	private View rootView;
	
	public CustomVodPlayerControlBar(Context context) {
		super(context);
	}
	
	public CustomVodPlayerControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomVodPlayerControlBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Binds the child views from the inflated layout and starts the SeekBar at 0.
	 */
	private void initView(View rootView) {
		mPlayerPlayBtn = (ImageButton) rootView.findViewById(R.id.vod_player_play_btn);
		mPlayerNextBtn = (ImageButton) rootView.findViewById(R.id.vod_player_next_btn);
		mTVTimeElap = (TextView) rootView.findViewById(R.id.vod_player_tv_time_elapsed);
		mVideoProgressSeekBar = (SeekBar) rootView.findViewById(R.id.vod_player_video_seekbar);
		mVideoProgressSeekBar.setProgress(0);
	}
	
	public SeekBar getVideoProgressSeekBar() {
		return mVideoProgressSeekBar;
	}
	
	/** 初始化时间 */
	public void initVideoTime(int allTime, int currTime) {
		// mTotalTime is stored before setTimeElap runs, because setTimeElap returns early while
		// the total is empty. setMax runs before setProgress so that the current time is not
		// clamped to the previous maximum.
		String timeElaps = VodUtil.formatTime(getContext(), currTime);
		mTotalTime = VodUtil.formatTime(getContext(), allTime);
		setTimeElap(timeElaps);
		mVideoProgressSeekBar.setMax(allTime);
		mVideoProgressSeekBar.setEnabled(true);
		mVideoProgressSeekBar.setProgress(currTime);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
       
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // attachToRoot is true, so the layout's views become children of this bar. onFinishInflate
        // runs only when the bar itself is inflated from XML. A bar built only through a
        // constructor keeps all its view fields null.
        rootView = inflater.inflate(R.layout.custom_vod_player_controlbar, this, true);
        initView(rootView);
        
	}
	
	public void setNextBtnOnClickListener(OnClickListener onClickListener) {
		if (mPlayerNextBtn != null) {
			mPlayerNextBtn.setOnClickListener(onClickListener);
		}
	}

	/** 对进度条设置 */
	public void setOnVideoProgressSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
		mVideoProgressSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}
	
	public void setPlayBtnOnClickListener(OnClickListener onClickListener) {
		if (mPlayerPlayBtn != null) {
			mPlayerPlayBtn.setOnClickListener(onClickListener);
		}
	}

	public void setTimeElap(String timeElapsed)
	{
		if (TextUtils.isEmpty(mTotalTime) || TextUtils.isEmpty(timeElapsed))
			return;
		
		// Drops a leading "00:" hour part from both strings. For example, a total of "00:45:10"
		// and an elapsed time of "00:03:20" are shown as "03:20" and "45:10". Only the total is
		// tested, so the elapsed string is cut the same way on the assumption that it shares the
		// format.
		if (mTotalTime.startsWith("00:") && timeElapsed.length() > 3 && mTotalTime.length() > 3)
		{
			mTVTimeElap.setText(
					String.format(
							getResources().getString(
									R.string.vod_time_format_elapsed
									),
									timeElapsed.substring(3), mTotalTime.substring(3)
									));
		}
		else
		{
			mTVTimeElap.setText(
					String.format(
							getResources().getString(
									R.string.vod_time_format_elapsed
									),
									timeElapsed, mTotalTime
									));
		}
	}
	
	public void setVideoProgressSeekBarEnabled(boolean enabled) {
		mVideoProgressSeekBar.setEnabled(enabled);
	}
	
	/** 设置已经播放时间长度 */
	public void setVideoProgressSeekBarProgress(int progress) {
		// Moves the thumb and refreshes the label, using the same units that were passed to
		// initVideoTime.
		mVideoProgressSeekBar.setProgress(progress);
		String timeElaps = VodUtil.formatTime(getContext(), progress);
		setTimeElap(timeElaps);
	}
	
	public void setVideoProgressSeekBarSecondaryProgress(int secondaryProgress) {
		mVideoProgressSeekBar.setSecondaryProgress(secondaryProgress);
	}
	
	/**
	 * Only the icon changes; the click listener stays attached in both states.
	 */
	public void updateNextBtnImg(boolean enable) {
		if (mPlayerNextBtn != null) {
			if (enable) {
				mPlayerNextBtn.setImageResource(R.drawable.vod_player_play_btn_next);
			} else {
				mPlayerNextBtn.setImageResource(R.drawable.vod_player_play_btn_next_grey);
			}
		}
	}
	
	public void updatePlayBtnImg(boolean playing) {
		if (mPlayerPlayBtn != null) {
			// true shows the vod_player_play_btn_play drawable and false shows
			// vod_player_play_btn_pause.
			if (playing) {
				mPlayerPlayBtn.setImageResource(R.drawable.vod_player_play_btn_play);
			} else {
				mPlayerPlayBtn.setImageResource(R.drawable.vod_player_play_btn_pause);
			}
		}
	}

}
