/*
 * Top bar of the playback screen. Every constructor chains to the three-argument one, whose
 * initViews inflates vod_player_topbar into this layout and keeps references to its children. The
 * public methods then set text, progress, listeners, checked state and visibility on those
 * children.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvolio.yueyangvod.R;

/**
 * 播放界面顶部
 *
 */
public class VodPlayerTopBar extends RelativeLayout {
	private ToggleButton mBtnChooseEpisode = null;
	private View mBtnChooseEpisodeParent = null;
	private ImageButton mBtnBack = null;
	private TextView mTVTitle = null;
	private ProgressBar mPBPower = null;
	private TextView mSystemTimeView = null;

	public VodPlayerTopBar(Context context) {
		this(context, null);
	}

	public VodPlayerTopBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VodPlayerTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/** 初始化 */
	private void initViews(Context context) {
		// Passing this as the root attaches the inflated children to this layout, so the lookups
		// on view and on this find the same views.
		final View view = View.inflate(context, R.layout.vod_player_topbar, this);
		mSystemTimeView = (TextView) view.findViewById(R.id.vod_player_system_time);
		mPBPower = (ProgressBar) findViewById(R.id.vod_player_pb_power);
		mBtnChooseEpisodeParent = findViewById(R.id.vod_player_btn_choose_episode_parent);
		mBtnChooseEpisode = (ToggleButton) findViewById(R.id.vod_player_btn_choose_episode);
		mBtnBack =  (ImageButton) findViewById(R.id.vod_player_btn_back);
		mTVTitle = (TextView) findViewById(R.id.vod_player_tv_title);
	}

	public void performChooseEpisodeClick() {
		// Clicking only when enabled keeps a disabled toggle from firing its listener or changing
		// state.
		if( mBtnChooseEpisode.isEnabled() ){
			mBtnChooseEpisode.performClick();
		}
	}

	public void setChooseEpisodeChecked(boolean chooseEpisodePressed) {
		mBtnChooseEpisode.setChecked( chooseEpisodePressed );
	}

	public void setChooseEpisodeEnable(boolean chooseEpisodeEnabled) {
		mBtnChooseEpisode.setEnabled( chooseEpisodeEnabled );
	}

	/**
	 * Affects only the toggle itself; its parent's visibility is controlled by showDetailInfo.
	 */
	public void setChooseEpisodeVisible(int visibility) {
		mBtnChooseEpisode.setVisibility(visibility);
	}


	public void setCurTime(String formatDateTime) {
		mSystemTimeView.setText(formatDateTime);
	}

	public void setOnBackBtnClickListener(View.OnClickListener onClickListener){
		mBtnBack.setOnClickListener(onClickListener);
	}

	public void setOnChooseEpisodeClickListener(View.OnClickListener onClickListener){
		// The same listener goes on the parent and on the toggle, so a tap on either one reaches
		// it.
		mBtnChooseEpisodeParent.setOnClickListener(onClickListener);
		mBtnChooseEpisode.setOnClickListener(onClickListener);
	}

	public void setPowerProcess( int powerProcess ) {
		mPBPower.setProgress(powerProcess);
	}

	public void setTitleViewText(String title) {
		mTVTitle.setText( title );
	}

	public void showDetailInfo(boolean showAllInfo) {
		// INVISIBLE rather than GONE keeps these views' space in the layout while they are hidden.
		mSystemTimeView.setVisibility( showAllInfo ? View.VISIBLE : View.INVISIBLE );
		mPBPower.setVisibility( showAllInfo ? View.VISIBLE : View.INVISIBLE );
		mBtnChooseEpisodeParent.setVisibility( showAllInfo ? View.VISIBLE : View.INVISIBLE );

	}
}
