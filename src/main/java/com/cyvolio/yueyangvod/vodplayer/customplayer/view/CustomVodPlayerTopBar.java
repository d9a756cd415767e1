/*
 * A header bar for the player, showing a back control, a title, a player-state text and DLNA and
 * settings buttons. onFinishInflate looks these up among the bar's own XML children; it inflates
 * nothing itself. Every setter and getter checks its view for null, so a call made before
 * inflation, or with a missing child, does nothing or returns a default.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;

public class CustomVodPlayerTopBar extends RelativeLayout {

	private ImageView mTextBack;
	private TextView mTVTitle; // 播放的title
	private TextView mPlayerStateTitle;
	private ImageButton mDlnaBtn;
	private ImageButton mSettingBtn;
	
	
	public CustomVodPlayerTopBar(Context context) {
		super(context);
	}
	
	public CustomVodPlayerTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomVodPlayerTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ImageButton getDlnaBtnView() {
		return mDlnaBtn;
	}
	
	public String getTitleViewText() {
		// Returns an empty string instead of null when the title view is absent.
		return mTVTitle != null ? mTVTitle.getText().toString() : "";
	}
	
	@Override
	protected void onFinishInflate() {
        super.onFinishInflate();
        
        mTextBack = (ImageView) findViewById(R.id.vod_player_btn_back);
        mTVTitle = (TextView) findViewById(R.id.vod_player_tv_title);
        mPlayerStateTitle = (TextView) findViewById(R.id.vod_player_player_state_title);
        mDlnaBtn = (ImageButton) findViewById(R.id.vod_player_dlna_btn);
        mSettingBtn = (ImageButton) findViewById(R.id.vod_player_setting_btn);
	}
	
	/**
	 * One listener is shared by the back, DLNA and settings buttons. It has to tell them apart,
	 * for example by view id.
	 */
	public void setOnBackBtnClickListener(OnClickListener onClickListener) {
		if (mTextBack != null) {
			mTextBack.setOnClickListener(onClickListener);
		}
		if (mDlnaBtn != null) {
			mDlnaBtn.setOnClickListener(onClickListener);
		}
		if (mSettingBtn != null) {
			mSettingBtn.setOnClickListener(onClickListener);
		}
	}
	
	/** 播放器的状态title */
	public void setPlayerStateText(String text) {
		if (mPlayerStateTitle != null) {
			mPlayerStateTitle.setText(text);
		}
	}

	public void setDlnaBtnVisible(boolean visible) {
		if (mDlnaBtn != null) {
			// GONE removes the button from layout, so the neighbouring views in the RelativeLayout
			// can shift into its space.
			mDlnaBtn.setVisibility(
					visible ? View.VISIBLE : View.GONE
					);
		}
	}
	
	public boolean isDlnaBtnVisible() {
		// Returns false when the button does not exist, not only when it is hidden.
		return mDlnaBtn != null && mDlnaBtn.getVisibility() == View.VISIBLE;
	}
	
	public void setTitleViewText(String text) {
		if (mTVTitle != null) {
			mTVTitle.setText(text);
		}
	}
	
}
