/*
 * A RelativeLayout shown inside the custom player while a cast is being attempted or running.
 * After XML inflation it adds vod_dlna_casting_view into itself and looks up the device name,
 * progress bar, tip text and cancel button. Callers then switch the tips between the trying and
 * casting states, show error text, toggle the loading bar and attach the cancel handler. The child
 * fields are set only in onFinishInflate, so every setter except showLoadingBar needs the view to
 * have been inflated from XML first.
 */
package com.cyvolio.yueyangvod.dlna;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerFragment;

/**
 * 点播详情自定义播放器视图-用于展示投屏尝试中或投屏浮动提示框
 */
public class VodDLNACastingView extends RelativeLayout {

    private Context mContext;

    private View rootView;
    private TextView mTVCastTips;
    private ProgressBar mCastLoadingBar;
    private Button mCastCancelBtn;
    private TextView mTVName;

    public VodDLNACastingView(Context context) {
        super(context);
        mContext = context;
    }

    public VodDLNACastingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public VodDLNACastingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * 初始化视图
     */
    private void initView(View contentView) {
        mTVName = contentView.findViewById(R.id.tv_vod_dlna_info_tv_name);
        mCastLoadingBar = contentView.findViewById(R.id.vod_dlna_control_progressbar);
        mTVCastTips = contentView.findViewById(R.id.tv_vod_dlna_control_tips);
        mCastCancelBtn = contentView.findViewById(R.id.vod_dlna_control_cancle_btn);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // attachToRoot is true, so the layout's children become children of this view, and the
        // returned root is this view.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.vod_dlna_casting_view, this, true);
        initView(rootView);
    }


    public void setCancelClickListener(OnClickListener cancelClickListener) {
        mCastCancelBtn.setOnClickListener(cancelClickListener);
    }

    /**
     * 显示投屏错误提示
     *
     * @param failMsg 错误提示信息
     */
    public void showCastingError(String failMsg) {
        // Uses the same tip view as the status text, reset to white so that it does not keep the
        // blue casting colour.
        mTVCastTips.setTextColor(ContextCompat.getColor(mContext, R.color.vod_player_text_white));
        mTVCastTips.setText(failMsg);
    }

    /**
     * 隐藏加载进度条，并将投屏播放状态置为3
     */
    public void showFailorErrorIcon(boolean show) {
        // Hides the progress bar and sets the player fragment's static cast state to 3. That state
        // is shared with other code that reads it.
        mCastLoadingBar.setVisibility(GONE);
        CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState = 3;
    }

    public void showLoadingBar(boolean isShow) {
        // This is the only setter that checks for null, so it can be called before inflation.
        if (mCastLoadingBar != null) {
            mCastLoadingBar.setVisibility(isShow ? VISIBLE : GONE);
        }
    }

    public void updateCastingTips(boolean isCasting, String name) {
        // The device name is shown in both states.
        mTVName.setText(name);
        // Casting shows blue tips with a stop label on the button. Otherwise the tips are white,
        // say a cast is being tried, and the button reads cancel.
        if (isCasting) {
            mTVCastTips.setTextColor(ContextCompat.getColor(mContext, R.color.vod_player_blue_color));
            mTVCastTips.setText(mContext.getResources().getString(R.string.vod_dlna_is_casting));
            mCastCancelBtn.setText(mContext.getResources().getString(R.string.vod_dlna_stop_casting));
        } else {
            mTVCastTips.setTextColor(ContextCompat.getColor(mContext, R.color.vod_player_text_white));
            mTVCastTips.setText(mContext.getResources().getString(R.string.vod_dlna_try_to_cast));
            mCastCancelBtn.setText(mContext.getResources().getString(R.string.cancel));
        }
    }

}
