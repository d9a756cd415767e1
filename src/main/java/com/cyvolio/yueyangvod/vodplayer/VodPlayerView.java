/*
 * Implements the video player's overlay: a RelativeLayout that finds its child views once
 * inflation finishes, creates the video SurfaceView on request, and shows or hides the top, bottom
 * and right bars, lock button, centre progress popups, first-loading panel, episode list,
 * definition list and dialogs. A controller wires its callbacks through initListener, then pushes
 * time, progress, speed, volume and buffering state in through the update and show/hide methods.
 * Pending runnables on the view's own queue hide the bars and lock button after a delay. A single
 * mViewLockState field decides which kind of lock is active and which controls are disabled, and
 * touch handling is detached while a first-loading or play-error lock is held.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vod.ui.ConfirmDialog;
import com.cyvolio.yueyangvod.utils.dialog.OneButtonDialog;
import com.cyvolio.yueyangvod.vodplayer.protocol.EpisodeInfo;

import java.text.DecimalFormat;

/**
 * Each lock can only be taken from Locking_None and only released from its own state, so at most
 * one lock is ever held and a request for a second lock is silently ignored.
 */
public final class VodPlayerView extends RelativeLayout {

    public static final String TAG = VodPlayerView.class.getSimpleName();

    /**
     * Delay in milliseconds, passed to postDelayed by autoHideControlBar.
     */
    private static final int CONTROL_BAR_HIDE_DELAY = 5000;

    /**
     * Delay in milliseconds for hiding the lock button, used by autoHideLockBar and by
     * hideControlBar(true).
     */
    private static final int LOCK_BAR_HIDE_DELAY = 3000;

    /**
     * Set in onFinishInflate; setMainButtonPlay compares the calling thread against it and reposts
     * itself to the view's queue when they differ.
     */
    private Thread mUiThread;

    private VodPlayerControlBar mControlBarView;

    private VodPlayerTopBar mTopBarView;

    /**
     * Last play/pause state accepted by setMainButtonPlay; setMainButtonEnable reads it to choose
     * the greyed image when disabling and to restore the selector when enabling.
     */
    private boolean mIsMainBtnPlay = false;

    /**
     * Created on first use by updateVideoSeekBarThumb and reused afterwards; dismissed by
     * dimissVideoSeekBarThumb.
     */
    private PopupSeekTimeWindow mPopupSeekTimeWindow = null;

    private View mRightBarView = null;

    private VerticalSeekBar mAudioSeekBar = null;

    private ImageView mAudioIndicator = null;

    private ImageButton mBtnLock = null;

    private View mPlayerLayout = null;

    private VodCenterProgressView mCenterProgressView = null;

    private VodCenterProgressWithTextView mCenterProgressWithTextView = null;

    private VodNotifyLoadingCircle mVodNotifyLoadingCircle = null;

    private ViewGroup mSurfaceParent = null;

    /**
     * Null until createSurfaceView runs, and reset to null by removeSurfaceView; getSurfaceHolder
     * returns null while it is null.
     */
    private SurfaceView mSurfaceView = null;

    /**
     * Created on first showWifiNotifyDialog call and reused; isNetworkDialogShowing reports
     * whether it is on screen.
     */
    private ConfirmDialog mXLTwoButtonDialog = null;

    /**
     * Created on first showOneButtonDialog call and reused for later messages.
     */
    private OneButtonDialog mXLOneButtonDialog = null;

    private VodPlayerFirstLoadingView mFirstLoadingView = null;

    private View mEpisodeListParentView = null;

    private ListView mLVEpisodeList = null;

    private PopupDefinitionChoiceView mDefinitionChoideView = null;

    /**
     * Created in initListener and kept so the first-loading and play-error locks can detach it
     * from mPlayerLayout and attach it again on release.
     */
    private TouchListenerProxy mTouchListenerProxy = null;

    private ViewLockState mViewLockState = ViewLockState.Locking_None;

    /**
     * Wall-clock milliseconds stamped by each showFirstLoading call; stays 0 if the first-loading
     * panel was never shown.
     */
    private long mFirstLoadingStartShowTime = 0;

    /**
     * What each lock disables, as set in the lock methods: FirstLoading takes player-area touch,
     * the progress bar, previous/next/main, size and lock buttons; PlayError takes touch, the
     * progress bar, size and lock buttons; LockButton takes volume, the progress bar,
     * previous/next/main and size; LockBottomBar takes the progress bar, previous/next/main, size
     * and the choose-episode button.
     */
    public enum ViewLockState {
        Locking_None, /* 不锁界面 */
        Locking_FirstLoading, /* 因首次缓冲锁界面 */
        Locking_PlayError, /* 因播放错误锁界面 */
        Locking_LockButton, /* 因底下只剩锁按钮时，界面被锁 */
        Locking_LockBottomBar, /* 因底下只剩锁按钮和进度条以上关操作时，界面被锁 */
    }

    public VodPlayerView(Context context) {
        super(context);
    }

    public VodPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VodPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        {
            // Captures the thread that completes inflation; the class treats it as the UI thread
            // for later thread checks.
            mUiThread = Thread.currentThread();
        }

        // Child views are looked up once here; later methods use these fields without null checks,
        // so the layout must contain every one of these ids.
        mAudioSeekBar = (VerticalSeekBar) findViewById(R.id.vod_player_volume_seekbar);
        mAudioIndicator = (ImageView) findViewById(R.id.vod_player_volume_indicator);
        mControlBarView = (VodPlayerControlBar) findViewById(R.id.vod_player_bottom_bar);
        mTopBarView = (VodPlayerTopBar) findViewById(R.id.vod_player_top_bar);
        mRightBarView = findViewById(R.id.vod_player_right_bar);
        mSurfaceParent = (ViewGroup) findViewById(R.id.vod_player_surfaceparent);
        mBtnLock = (ImageButton) findViewById(R.id.vod_player_btn_lock);
        mCenterProgressView = (VodCenterProgressView) findViewById(R.id.vod_center_progress_view);
        mCenterProgressWithTextView = (VodCenterProgressWithTextView) findViewById(R.id.vod_center_progress_with_text_view);
        mVodNotifyLoadingCircle = (VodNotifyLoadingCircle) findViewById(R.id.vod_player_loading_circle);
        mPlayerLayout = findViewById(R.id.vod_player_layout);
        mFirstLoadingView = (VodPlayerFirstLoadingView) findViewById(R.id.vod_player_first_loading_view);
        mEpisodeListParentView = findViewById(R.id.vod_player_episode_list_layout);
        mLVEpisodeList = (ListView) findViewById(R.id.vod_player_episode_list);
        mDefinitionChoideView = (PopupDefinitionChoiceView)findViewById(R.id.vod_player_definition_list);
    }

    /**
     * Turns bytes per second into a display string: integer division to whole KB, capped at 4096
     * KB, then shown in MB from 1024 KB upward. Example: 3,145,728 B/s gives 3072 KB, which is at
     * least 1024, so 3072 / 1024 = 3 is formatted with the MB string.
     */
    private String formatSpeed(int a_iBytesPerSecond){
        double dSpeed = 0.0d;
        // Zero or negative input leaves the speed at 0. Because the division is on ints, the
        // remainder is dropped, so 1500 B/s becomes 1 KB.
        if (a_iBytesPerSecond > 0){
            dSpeed = a_iBytesPerSecond / 1024;
        }

        // Caps the displayed speed at 4096 KB, which the MB branch shows as 4.
        final double dSpeedUp = 4 * 1024.0d;
        if (dSpeed > dSpeedUp){
            dSpeed = dSpeedUp;
        }

        // The "0.#" pattern prints at most one decimal and drops a trailing zero, so 1.5 prints as
        // "1.5" and 2.0 as "2".
        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        final double dMB = 1024.0d;
        if (dSpeed >= dMB){
            return String.format(getResources().getString(R.string.vod_speed_format_mb), decimalFormat.format(dSpeed / dMB));
        } else {
            return String.format(getResources().getString(R.string.vod_speed_format_kb), decimalFormat.format(dSpeed));
        }
    }

    /**
     * Splits milliseconds into zero-padded hour, minute and second parts for the vod_time_format
     * resource. Example: 3,725,000 ms is 3725 s, which gives hour 1, minute 2 and second 5, passed
     * as "01", "02", "05". Negative input returns the default time string.
     */
    private String formatTime(int iTimeMs) {
        Context context = getContext();
        String strTime = null;
        if (iTimeMs >= 0) {
            int iTime = iTimeMs / 1000;
            final int iPerTime = 60;
            int iHour = (iTime / iPerTime / iPerTime);
            int iMinute = (iTime / iPerTime) % iPerTime;
            int iSecond = iTime % iPerTime;

            StringBuilder hour = new StringBuilder();
            StringBuilder minute = new StringBuilder();
            StringBuilder second = new StringBuilder();
            // Padding is added only below 10, so a part of 100 or more hours prints with three or
            // more digits.
            if (iHour < 10) {
                hour.append(0);
            }
            if (iMinute < 10) {
                minute.append(0);
            }
            if (iSecond < 10) {
                second.append(0);
            }
            hour.append(iHour);
            minute.append(iMinute);
            second.append(iSecond);

            strTime = String.format(context.getString(R.string.vod_time_format), hour, minute.toString(), second.toString());
        } else {
            strTime = context.getString(R.string.vod_time_format_default);
        }
        return strTime;
    }

    /**
     * 锁按钮加锁和解锁
     */
    private void setScreenLock(boolean lock, VodPlayerParams playerParams) {
        XLLogVod.d(TAG, "func setScreenLock, mViewLockState " + mViewLockState);
        // Locking is only taken from Locking_None, so a request made while a first-loading,
        // play-error or bottom-bar lock is held does nothing.
        if (lock) {
            if (mViewLockState == ViewLockState.Locking_None) {
                mViewLockState = ViewLockState.Locking_LockButton;

                mAudioSeekBar.setEnabled(false);
                mControlBarView.setVideoProgressSeekBarEnabled(false);
                setPriviousButtonEnable(false);
                setNextButtonEnable(false);
                setMainButtonEnable(false);
                mControlBarView.setSizeBtnEnabled(false);
            }
        } else {
            if (mViewLockState == ViewLockState.Locking_LockButton) {
                mViewLockState = ViewLockState.Locking_None;

                mAudioSeekBar.setEnabled(true);
                mControlBarView.setVideoProgressSeekBarEnabled(true);
                // Previous and next come back from the episode's neighbour flags rather than being
                // blindly enabled; with null params or no current episode they stay disabled.
                setPrevNextBtnEnable(playerParams);
                setMainButtonEnable(true);
                mControlBarView.setSizeBtnEnabled(true);
            }
        }
    }

    public void setVolProgress(int iValue) {
        mAudioSeekBar.setProgress(iValue);
    }

    public void setMainButtonPlay(final boolean isPlay) {
        // A call from any other thread is reposted to the view's queue and returns at once, so the
        // image change happens later on the UI thread.
        if (Thread.currentThread() != mUiThread) {
            post(new Runnable() {
                @Override
                public void run() {
                    setMainButtonPlay(isPlay);
                }
            });
            return;
        }

        XLLogVod.d(TAG, "func setMainButtonPlay");
        // While the main button is disabled the call is dropped entirely and mIsMainBtnPlay keeps
        // its old value.
        if (mControlBarView.isMainBtnEnabled()) {
            mIsMainBtnPlay = isPlay;
            if (isPlay){
                mControlBarView.setMainBtnImageResource(R.drawable.vod_player_btn_play_selector);
            } else {
                mControlBarView.setMainBtnImageResource(R.drawable.vod_player_btn_pause_selector);
            }
        }
    }

    /**
     * 自动隐藏顶部和底部控制栏
     *
     * @see #CONTROL_BAR_HIDE_DELAY
     */
    public void autoHideControlBar(boolean isAutoHide) {
        if (isAutoHide) {
            // Removing first restarts the 5-second countdown instead of queueing a second hide.
            removeCallbacks(mHideControlBarRunnable);
            postDelayed(mHideControlBarRunnable, CONTROL_BAR_HIDE_DELAY);
        } else {
            removeCallbacks(mHideControlBarRunnable);
        }
    }

    /**
     * 自动隐藏锁按钮
     */
    public void autoHideLockBar(boolean isAutoHide) {
        if (isAutoHide) {
            // Same restart pattern as autoHideControlBar, with the shorter lock-button delay.
            removeCallbacks(mHideLockBarRunnable);
            postDelayed(mHideLockBarRunnable, LOCK_BAR_HIDE_DELAY);
        } else {
            removeCallbacks(mHideLockBarRunnable);
        }
    }

    /**
     * The params are used by the three releases that restore previous/next buttons from episode
     * data; setPlayErrorLock never changes those buttons.
     */
    public void clearAllLocks(VodPlayerParams params) {
        XLLogVod.d(TAG, "func clearAllLocks");
        // Each release only acts when its own kind of lock is held, so calling all four clears
        // whichever one is active.
        setFirstLoadingLock(false, params);
        setPlayErrorLock(false);
        setScreenLock(false, params);
        setBottomBarLock(false, params);
    }

    /**
     * 创建surfaceview
     *
     * @return 是否第一次创建
     */
    public boolean createSurfaceView() {
        XLLogVod.d(TAG, "createSurfaceView");


        boolean bIsFirstCreat = false;
        // Only the first call after construction or after removeSurfaceView builds a full-size
        // surface; later calls return false and leave the existing surface in place, so a true
        // result means the holder is new.
        if (mSurfaceView == null) {

            mSurfaceView = new SurfaceView(getContext());
            mSurfaceView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            mSurfaceParent.addView(mSurfaceView);

            bIsFirstCreat = true;
        }

        return bIsFirstCreat;
    }

    public void dimissVideoSeekBarThumb() {
        // Does nothing if the popup was never created or is already hidden.
        if (mPopupSeekTimeWindow != null && mPopupSeekTimeWindow.isShowing()) {
            mPopupSeekTimeWindow.dismiss();
        }
    }

    /**
     * Lets callers measure how long the first-loading panel has been up; 0 means it was never
     * shown.
     */
    public long getFirstLoadingStartShowTime(){
        return mFirstLoadingStartShowTime;
    }

    /**
     * 获取锁的状态
     */
    public ViewLockState getLockState() {
        return mViewLockState;
    }

    public SurfaceHolder getSurfaceHolder() {
        if (mSurfaceView != null){
            return mSurfaceView.getHolder();
        } else {
            return null;
        }
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public void hideCenterProgressView() {
        XLLogVod.d(TAG, "func hideCenterProgressView");
        // Each of the two centre views is checked separately, so whichever is showing is hidden,
        // each with its own fade animation.
        if (mCenterProgressView.getVisibility() == View.VISIBLE) {
            mCenterProgressView.setVisibility(View.GONE);
            mCenterProgressView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_hide));
        }
        if (mCenterProgressWithTextView.getVisibility() == View.VISIBLE){
            mCenterProgressWithTextView.setVisibility(View.GONE);
            mCenterProgressWithTextView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_hide));
        }
    }

    public void hideCircleLoading() {
        XLLogVod.d(TAG, "func hideLoading");
        if (mVodNotifyLoadingCircle != null) {
            mVodNotifyLoadingCircle.hide();
        }
    }

    /**
     * Cancels both pending auto-hides first, so a timer posted earlier cannot fire after this call
     * and undo a later show.
     */
    public void hideControlBar(boolean isAutoHide) {
        XLLogVod.d(TAG, "func hideControlBar");

        autoHideControlBar(false);
        autoHideLockBar(false);

        // With isAutoHide the lock button lingers for LOCK_BAR_HIDE_DELAY before the runnable
        // hides it; otherwise it is hidden immediately.
        if (mBtnLock.getVisibility() == View.VISIBLE){
            if (isAutoHide) {
                postDelayed(mHideLockBarRunnable, LOCK_BAR_HIDE_DELAY);
            } else {
                mHideLockBarRunnable.run();
            }
        }

        // The top bar is hidden along with the bottom bar, and only the bottom bar's visibility is
        // checked for both.
        if (mControlBarView.getVisibility() == View.VISIBLE){
            mControlBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_bottom_out));
            mTopBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_top_out));
            mControlBarView.setVisibility(View.GONE);
            mTopBarView.setVisibility(View.GONE);
        }

        if (mRightBarView.getVisibility() == View.VISIBLE){
            mRightBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_right_out));
            mRightBarView.setVisibility(View.GONE);
        }

        if (mEpisodeListParentView.getVisibility() == View.VISIBLE){
            mEpisodeListParentView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_right_out));
            mEpisodeListParentView.setVisibility(View.GONE);

            // Unchecks the top bar's episode toggle so it matches the list that has just closed.
            mTopBarView.setChooseEpisodeChecked(false);
        }

        if (mDefinitionChoideView.getVisibility() == View.VISIBLE){
            mDefinitionChoideView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_left_out));
            mDefinitionChoideView.setVisibility(View.GONE);

            // Clears the selected look of the definition button so it matches the closed list.
            mControlBarView.setDefinitionChoiceBtnSelected(false);
        }
    }

    public void hideEpisodeList(){
        // Brings back the right bar that switchEpisodeList hid, then restarts the control-bar hide
        // timer.
        if (mEpisodeListParentView.getVisibility() == View.VISIBLE) {
            mRightBarView.setVisibility(View.VISIBLE);
            mEpisodeListParentView.setVisibility(View.GONE);
            mTopBarView.setChooseEpisodeChecked(false);
            autoHideControlBar(true);
        }
    }

    public void hideFirstLoading(){
        if (mFirstLoadingView.getVisibility() == View.VISIBLE){
            mFirstLoadingView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_hide));
            mFirstLoadingView.setVisibility(View.GONE);
        }
    }

    public void initDefinitionList(int[] definitions, int choicedDefinition, OnDefinitionChoicedListener listener){
        mDefinitionChoideView.enableDefinitions(definitions);
        mDefinitionChoideView.setChoicedDefinition(choicedDefinition);
        mDefinitionChoideView.setOnDefinitionChoicedListener(listener);
    }

    public void initEpisodeList(ListAdapter adapter, String url, AdapterView.OnItemClickListener listener){

        // Finds the widest item and the item whose mUrl equals url, then sizes the list container
        // to that width clamped between the min and max dimens; an empty adapter only hides the
        // choose-episode button.
        if (adapter.getCount() > 0){

            int iMaxWidth = 0;
            int iChooseSelection = 0;
            for (int i = 0; i < adapter.getCount(); i++){
                // Each row view is built fresh with no convert view, so the cost grows with the
                // episode count.
                View itemView = adapter.getView(i, null, mLVEpisodeList);
                // Items must be SingleResourceData; null items are skipped for both the width and
                // the selection. If several items match url, the last match wins, and with no
                // match the selection stays at 0.
                EpisodeInfo.SingleResourceData singleResourceData = (EpisodeInfo.SingleResourceData)adapter.getItem(i);
                if (singleResourceData != null){
                    if (singleResourceData.mUrl.equals(url)) iChooseSelection = i;

                    // Both specs are 0, which is MeasureSpec.UNSPECIFIED, so each row reports its
                    // natural width in pixels.
                    itemView.measure(0, 0);
                    int iItemWidth = itemView.getMeasuredWidth();
                    if (iItemWidth > iMaxWidth){
                        iMaxWidth = iItemWidth; // 此时都是px单位
                    }
                }
            }

            XLLogVod.d(TAG, "initEpisodeList itemWidth:" + iMaxWidth);

            final int iMinEpisodeListWidth = getContext().getResources().getDimensionPixelSize(R.dimen.vod_player_episode_list_min_width);
            final int iMaxEpisodeListWidth = getContext().getResources().getDimensionPixelSize(R.dimen.vod_player_episode_list_max_width);

            // Example: if the widest row measures 80 px and the minimum dimen is 120 px, the
            // container is set to 120 px.
            if (iMaxWidth < iMinEpisodeListWidth) {
                iMaxWidth = iMinEpisodeListWidth;
            }
            if (iMaxWidth > iMaxEpisodeListWidth){
                iMaxWidth = iMaxEpisodeListWidth;
            }

            mTopBarView.setChooseEpisodeVisible(View.VISIBLE);
            mLVEpisodeList.setAdapter(adapter);
            mLVEpisodeList.setOnItemClickListener(listener);

            ViewGroup.LayoutParams layoutParams = mEpisodeListParentView.getLayoutParams();
            layoutParams.width = iMaxWidth;
            mEpisodeListParentView.setLayoutParams(layoutParams);

            // The selection is applied after the adapter is set so the list scrolls to the current
            // episode.
            mLVEpisodeList.setSelection(iChooseSelection);
        } else {
            mTopBarView.setChooseEpisodeVisible(View.GONE);
        }
    }

    public void initListener(int iVolProcess, String strTime, final VodPlayerParams playerParams,
                             OnClickListener clickListener,
                             TouchListenerProxy.ProxyTouchListener touchListener,
                             SeekBar.OnSeekBarChangeListener progressListener,
                             SeekBar.OnSeekBarChangeListener volListener) {
        // For local sources the definition button is disabled and never gets a click listener; the
        // speed view is hidden on both paths.
        if (playerParams != null && VodUtil.isLocalSourceType(playerParams.mVodSourceType)) {
            mControlBarView.setDefinitionChoiceBtnEnabled(false);
            mControlBarView.setSpeedViewVisible(View.GONE);
        } else {
            mControlBarView.setOnDefinitionChoiceBtnClickListener(clickListener);
            mControlBarView.setSpeedViewVisible(View.GONE);
        }

        // One click listener serves every button here, so it must tell the buttons apart by the
        // view it receives.
        mTopBarView.setOnBackBtnClickListener(clickListener);
        mControlBarView.setOnForwardBtnClickListener(clickListener);
        mControlBarView.setOnRewindBtnClickListener(clickListener);
        mControlBarView.setOnMainBtnClickListener(clickListener);
        mControlBarView.setOnSizeBtnClickListener(clickListener);

        mBtnLock.setOnClickListener(clickListener);

        mTopBarView.setOnChooseEpisodeClickListener(clickListener);

        {
            // Touches on the player area go through the proxy, which the first-loading and
            // play-error locks detach and attach again.
            mTouchListenerProxy = new TouchListenerProxy();
            mTouchListenerProxy.setDispatcherTouchListener(touchListener);
            mPlayerLayout.setOnTouchListener(mTouchListenerProxy);
        }

        mControlBarView.setOnVideoProgressSeekBarChangeListener(progressListener);
        mAudioSeekBar.setOnSeekBarChangeListener(volListener);
        mAudioSeekBar.setProgress(iVolProcess);
        // A starting volume of zero or less shows the silence icon.
        if (iVolProcess <= 0) {
            setVolBtnBgSilence(true);
        } else {
            setVolBtnBgSilence(false);
        }


        mControlBarView.setOnTouchListener(new OnTouchListener() {
            //防止点击bar的区域的时候,事件向下传递
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mRightBarView.setOnTouchListener(new OnTouchListener() {
            //防止点击右侧栏的区域的时候,事件向下传递
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Shows the time passed in until updateProgress starts replacing it.
        mTopBarView.setCurTime(strTime);

    }

    public void initTitle(VodPlayerParams playerParams) {
        XLLogVod.d(TAG, "func initTitle");
        // A null params, a missing episode or an empty title all clear the title text.
        if (playerParams == null || playerParams.getCurrentEpisode() == null
                || TextUtils.isEmpty(playerParams.getCurrentEpisode().mTitle)) {
            mTopBarView.setTitleViewText("");
        } else {
            StringBuilder builder = new StringBuilder();
            switch (playerParams.mVodSourceType) {
                case local_system:
                case local_appinner: {
                    //除去路径，只显示文件名
                    if (playerParams.getCurrentEpisode().mTitle.contains("/")) {
                        // Points just past the last '/', so a title ending in '/' becomes empty.
                        int index = playerParams.getCurrentEpisode().mTitle.lastIndexOf("/") + 1;
                        if (index >= 0 && index <= playerParams.getCurrentEpisode().mTitle.length()) {
                            // The stripped name is written back into the episode object, so later
                            // reads of mTitle see only the file name.
                            playerParams.getCurrentEpisode().mTitle = playerParams.getCurrentEpisode().mTitle.substring(index);
                        }
                    }
                }
                default:
                    break;
            }

            // Cuts from the last '.', dropping only the final extension. Example:
            // "/sdcard/a/clip.part1.mp4" becomes "clip.part1.mp4" and then "clip.part1".
            if (playerParams.getCurrentEpisode().mTitle.contains(".")) {
                builder.append(playerParams.getCurrentEpisode().mTitle.substring(0,
                        playerParams.getCurrentEpisode().mTitle.lastIndexOf(".")));
            } else {
                builder.append(playerParams.getCurrentEpisode().mTitle);
            }

            String strTitle = builder.toString();
            // Example: ".a.mp4" loses the extension to give ".a", and this step then gives "a".
            if (strTitle.startsWith(".")){
                // 截取掉“.”符号
                strTitle = strTitle.substring(1);
            }
            mTopBarView.setTitleViewText(strTitle);
        }
    }

    public boolean isCenterProgressViewShown() {
        // True if either of the two centre popups is on screen.
        return mCenterProgressView != null && mCenterProgressView.getVisibility() == View.VISIBLE
                || mCenterProgressWithTextView != null && mCenterProgressWithTextView.getVisibility() == View.VISIBLE;
    }

    public boolean isControlBarVisible() {
        return mControlBarView.getVisibility() == View.VISIBLE;
    }

    public boolean isFirstLoadingErrorShown(){
        // The error state is recognised as the panel being visible with its progress bar hidden,
        // which showFirstLoadingError sets.
        return isFirstLoadingShown() && !mFirstLoadingView.isProgressBarVisible();
    }

    public boolean isFirstLoadingShown(){
        return mFirstLoadingView.getVisibility() == View.VISIBLE;
    }

    public boolean isNetworkDialogShowing() {
        return mXLTwoButtonDialog != null && mXLTwoButtonDialog.isShowing();
    }

    /**
     * 在prepared中初始化时间栏的时间显示
     */
    public void mediaPlayerPrepared(final int curProgress , final int duration) {

        // Bars start their auto-hide countdown only when playback begins at position 0; a resumed
        // position leaves them without a hide timer.
        mControlBarView.initVideoTime(duration, curProgress);

        if (curProgress == 0) {
            autoHideControlBar(true);
        }
    }

    public void performChooseEpisodeClick(){
        mTopBarView.performChooseEpisodeClick();
    }

    public void removeSurfaceView() {
        XLLogVod.d(TAG, "func removeSurfaceView");
        if (mSurfaceView != null) {
            // Removes every child of the surface parent, not only the surface this class created.
            mSurfaceParent.removeAllViews();
            mSurfaceView = null;
        }
    }

    public void setBottomBarLock(boolean lock, VodPlayerParams playerParams) {
        XLLogVod.d(TAG, "func setBottomBarLock, mViewLockState " + mViewLockState);
        // Unlike the screen lock, this leaves the volume bar usable and also disables the
        // choose-episode button.
        if (lock) {
            if (mViewLockState == ViewLockState.Locking_None) {
                XLLogVod.d(TAG, "setBottomBarLock Locking_LockBottomBar");
                mViewLockState = ViewLockState.Locking_LockBottomBar;

                mControlBarView.setVideoProgressSeekBarEnabled(false);
                setPriviousButtonEnable(false);
                setNextButtonEnable(false);
                setMainButtonEnable(false);
                mControlBarView.setSizeBtnEnabled(false);
                mTopBarView.setChooseEpisodeEnable(false);
            }
        } else {
            if (mViewLockState == ViewLockState.Locking_LockBottomBar) {
                XLLogVod.d(TAG, "setBottomBarLock Locking_None");
                mViewLockState = ViewLockState.Locking_None;
                mControlBarView.setVideoProgressSeekBarEnabled(true);
                setPrevNextBtnEnable(playerParams);
                setMainButtonEnable(true);
                mControlBarView.setSizeBtnEnabled(true);
                mTopBarView.setChooseEpisodeEnable(true);
            }
        }
    }

    /** 首次缓冲加锁和解锁 */
    public void setFirstLoadingLock(boolean lock, VodPlayerParams playerParams) {
        XLLogVod.d(TAG, "func setFirstLoadingLock, mViewLockState " + mViewLockState);
        if (lock) {
            if (mViewLockState == ViewLockState.Locking_None) {
                XLLogVod.d(TAG, "setFirstLoadingLock Locking_FirstLoading");
                mViewLockState = ViewLockState.Locking_FirstLoading;

                // Detaching the touch proxy stops player-area touches from being handled until the
                // lock is released.
                mPlayerLayout.setOnTouchListener(null);
                mControlBarView.setVideoProgressSeekBarEnabled(false);
                setPriviousButtonEnable(false);
                setNextButtonEnable(false);
                setMainButtonEnable(false);
                mControlBarView.setSizeBtnEnabled(false);
                // The lock button is disabled as well, so the screen lock cannot be toggled while
                // first loading holds the lock.
                mBtnLock.setEnabled(false);
            }
        } else {
            if (mViewLockState == ViewLockState.Locking_FirstLoading) {
                XLLogVod.d(TAG, "setFirstLoadingLock Locking_None");
                mViewLockState = ViewLockState.Locking_None;

                mPlayerLayout.setOnTouchListener(mTouchListenerProxy);
                mControlBarView.setVideoProgressSeekBarEnabled(true);
                setPrevNextBtnEnable(playerParams);
                setMainButtonEnable(true);
                mControlBarView.setSizeBtnEnabled(true);
                mBtnLock.setEnabled(true);
            }
        }
    }

    public void setFirstLoadingProgress(int iProgress){
        // Progress updates are dropped while the panel is hidden.
        if (mFirstLoadingView.getVisibility() == View.VISIBLE){
            mFirstLoadingView.setLoadingProgress(iProgress);
        }
    }

    public void setMainButtonEnable(boolean isEnable) {
        XLLogVod.d(TAG, "func setMainButtonEnable " + isEnable);
        // The enabled flag is set before any image call, so setMainButtonPlay's enabled check
        // passes on the enable path.
        mControlBarView.setMainBtnEnabled(isEnable);

        // Disabled images follow the last play state, so the button keeps showing play or pause in
        // its greyed form.
        if (!isEnable){
            if (mIsMainBtnPlay){
                mControlBarView.setMainBtnImageResource(R.drawable.vod_player_btn_play_none);
            } else {
                mControlBarView.setMainBtnImageResource(R.drawable.vod_player_btn_pause_none);
            }
        } else {
            setMainButtonPlay(mIsMainBtnPlay);
        }
    }

    public void setNextButtonEnable(boolean isEnable) {
        XLLogVod.d(TAG, "func setNextButtonEnable " + isEnable);
        if (isEnable){
            mControlBarView.setForwardBtnImageResource(R.drawable.vod_player_btn_forward_selector);
        } else {
            mControlBarView.setForwardBtnImageResource(R.drawable.vod_player_btn_next_none);
        }
        mControlBarView.setForwardBtnEnabled(isEnable);
    }

    /**
     * Leaves the previous, next and main buttons in whatever state they were in.
     */
    public void setPlayErrorLock(boolean lock) {
        XLLogVod.d(TAG, "func setPlayErrorLock , mViewLockState " + mViewLockState);
        if (lock) {
            if (mViewLockState == ViewLockState.Locking_None) {
                XLLogVod.d(TAG, "setPlayErrorLock Locking_PlayError");
                mViewLockState = ViewLockState.Locking_PlayError;

                mPlayerLayout.setOnTouchListener(null);
                mControlBarView.setVideoProgressSeekBarEnabled(false);
                mControlBarView.setSizeBtnEnabled(false);
                mBtnLock.setEnabled(false);
            }
        } else {
            if (mViewLockState == ViewLockState.Locking_PlayError) {
                XLLogVod.d(TAG, "setPlayErrorLock Locking_None");
                mViewLockState = ViewLockState.Locking_None;

                mPlayerLayout.setOnTouchListener(mTouchListenerProxy);
                mControlBarView.setVideoProgressSeekBarEnabled(true);
                mControlBarView.setSizeBtnEnabled(true);
                mBtnLock.setEnabled(true);
            }
        }
    }

    public void setPower(int iPower) {
        mTopBarView.setPowerProcess(iPower);
    }

    public void setPrevNextBtnEnable(VodPlayerParams info) {
        XLLogVod.d(TAG, "func setPrevNextBtnEnable");
        // With null info or no current episode the buttons keep their current state.
        if (info != null && info.getCurrentEpisode() != null) {
            boolean havePrev = info.getCurrentEpisode().mHavePrev;
            boolean haveNext = info.getCurrentEpisode().mHaveNext;
            setPriviousButtonEnable(havePrev);
            setNextButtonEnable(haveNext);
        }
    }

    public void setPrevNextBtnVisibility(boolean isShow){
        XLLogVod.d(TAG, "func setPrevNextBtnVisibility");
        if (isShow){
            mControlBarView.setRewindBtnVisible(View.VISIBLE);
            mControlBarView.setForwardBtnVisible(View.VISIBLE);
        } else {
            mControlBarView.setRewindBtnVisible(View.GONE);
            mControlBarView.setForwardBtnVisible(View.GONE);
        }
    }

    public void setPriviousButtonEnable(boolean isEnable) {
        XLLogVod.d(TAG, "func setPriviousButtonEnable " + isEnable);
        if (isEnable){
            mControlBarView.setRewindBtnImageResource(R.drawable.vod_player_btn_rewind_selector);
        } else {
            mControlBarView.setRewindBtnImageResource(R.drawable.vod_player_btn_prev_none);
        }
        mControlBarView.setRewindBtnEnabled(isEnable);
    }

    /**
     * The boolean only chooses the size-button icon; nothing changes at all while no surface
     * exists.
     */
    public void setScreenSize(boolean a_bUseSurfaceParent, int width, int height) {

        if (mSurfaceView != null) {

            if (a_bUseSurfaceParent){

                mControlBarView.setSizeBtnImageResource(R.drawable.vod_player_btn_size_suite_selector);

            } else {
                mControlBarView.setSizeBtnImageResource(R.drawable.vod_player_btn_size_full_selector);
            }

        // A zero or negative dimension keeps the surface's current layout size.
        if (width <= 0 || height <= 0) {
            return;
        }

            ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            mSurfaceView.setLayoutParams(layoutParams);
        }
    }

    public void setSelectedDefinition(int defitinion){
        // Only 1, 2 and 3 map to a label; any other value leaves the button text unchanged.
        switch (defitinion){
            case 1:
                mControlBarView.settDefinitionChoiceBtnText(getContext().getString(R.string.vod_definition_normal));
                break;
            case 2:
                mControlBarView.settDefinitionChoiceBtnText(getContext().getString(R.string.vod_definition_high));
                break;
            case 3:
                mControlBarView.settDefinitionChoiceBtnText(getContext().getString(R.string.vod_definition_ultra));
                break;
        }
    }

    public void setSpeedViewVisible(boolean isVisible){
        if (isVisible){
            mControlBarView.setSpeedViewVisible(View.VISIBLE);
        } else {
            mControlBarView.setSpeedViewVisible(View.GONE);
        }
    }

    public void setVolBtnBgSilence(boolean isSilence) {
        if (isSilence) {
            mAudioIndicator.setImageResource(R.drawable.vod_player_btn_vol_silence);
        } else {
            mAudioIndicator.setImageResource(R.drawable.vod_player_btn_vol_selector);
        }
    }

    public void showCenterProgressView(VodCenterProgressView.CenterProgressType centerProgressType,int progress,int max) {
        XLLogVod.d(TAG, "func showCenterProgressView");
        // init runs only when the popup is hidden; while it is visible, repeated calls do nothing
        // and changes go through updateCenterProgressView.
        if (mCenterProgressView.getVisibility() != View.VISIBLE) {
            mCenterProgressView.init(centerProgressType, progress, max);
            mCenterProgressView.setVisibility(View.VISIBLE);
            mCenterProgressView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
        }
    }

    public void showCenterProgressWithTextView(int progress,int max){
        XLLogVod.d(TAG, "func showCenterProgressWithTextView");

        // Same show-once pattern, with the label built from the position by formatTime.
        if (mCenterProgressWithTextView.getVisibility() != View.VISIBLE){
            String strText = formatTime(progress);
            mCenterProgressWithTextView.init(progress, max, strText);
            mCenterProgressWithTextView.setVisibility(View.VISIBLE);
            mCenterProgressWithTextView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
        }
    }

    public void showCircleLoading(int titleId) {
        XLLogVod.d(TAG, "func showCircleLoading");
        // Showing the spinner also closes an open episode list; calls while it is already showing
        // do nothing.
        if (!mVodNotifyLoadingCircle.isShowing()) {
            mVodNotifyLoadingCircle.show();
            XLLogVod.d(TAG, "loading on showCircleLoading(int)");

            hideEpisodeList();
        }
    }

    /**
     * Cancels pending hides so a timer from an earlier show cannot hide the bars that are about to
     * appear.
     */
    public void showControlBar() {
        XLLogVod.d(TAG, "func showControlBar");
        autoHideControlBar(false);
        autoHideLockBar(false);

        // The lock button is shown even while the screen lock is held.
        if (mBtnLock.getVisibility() != View.VISIBLE){
            mBtnLock.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_left_in));
            mBtnLock.setVisibility(View.VISIBLE);
        }

        // While the screen lock is held only the lock button appears, so a tap in locked mode
        // cannot bring back the other controls.
        if (mViewLockState != ViewLockState.Locking_LockButton && mControlBarView.getVisibility() != View.VISIBLE) {
            mTopBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_top_in));
            mControlBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_bottom_in));
            mRightBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_right_in));
            mControlBarView.setVisibility(View.VISIBLE);
            mTopBarView.setVisibility(View.VISIBLE);
            mRightBarView.setVisibility(View.VISIBLE);
        }
    }

    public void showDefinitionChoice(boolean isShow, boolean isEnabled){
        if (isShow){

            mControlBarView.setDefinitionChoiceBtnVisible(View.VISIBLE);

            if (isEnabled){
                mControlBarView.setDefinitionChoiceBtnEnabled(true);
            } else {
                mControlBarView.setDefinitionChoiceBtnEnabled(false);
            }

        } else {
            mControlBarView.setDefinitionChoiceBtnVisible(View.GONE);
        }
    }

    public void showFirstLoading(int titleRes, VodPlayerFirstLoadingView.FirstLoadingInfoListener listener){
        showFirstLoading(getContext().getResources().getText(titleRes), listener);
    }

    public void showFirstLoading(CharSequence titleText, VodPlayerFirstLoadingView.FirstLoadingInfoListener listener){
        // The appear animation runs only from GONE; a call while the panel is up just refreshes
        // the title and listener.
        if (mFirstLoadingView.getVisibility() == View.GONE){
            mFirstLoadingView.setVisibility(View.VISIBLE);
            mFirstLoadingView.setProgressBarVisible(true);
            mFirstLoadingView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
        }

        // Restamped on every call, including when the panel is already visible.
        mFirstLoadingStartShowTime = System.currentTimeMillis();

        mFirstLoadingView.setTitleText(titleText);
        mFirstLoadingView.init(listener);
    }

    public void showFirstLoadingError(String textStr){
        // Hides the spinner so isFirstLoadingErrorShown reports true while the panel stays
        // visible.
        mFirstLoadingView.setProgressBarVisible(false);
        mFirstLoadingView.showCenterText(textStr);
    }

    public void showOneButtonDialog(final String strMsgDialog, final String bottomBtnRes,
            final DialogInterface.OnClickListener bottomBtnListener, final DialogInterface.OnCancelListener cancelListener) {

        if (mXLOneButtonDialog == null) {
            mXLOneButtonDialog = new OneButtonDialog(getContext());
        }

        // Reset on every call so the dialog is not cancelable unless this call passes a
        // cancelListener.
        mXLOneButtonDialog.setCancelable(false);
        mXLOneButtonDialog.setCanceledOnTouchOutside(false);
        mXLOneButtonDialog.setContent(strMsgDialog);
        mXLOneButtonDialog.setBottomBtnStr(bottomBtnRes);
        mXLOneButtonDialog.setBottomBtnListener(bottomBtnListener);

        if (cancelListener != null) {
            mXLOneButtonDialog.setOnCancelListener(cancelListener);
            mXLOneButtonDialog.setCancelable(true);
        }

        mXLOneButtonDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Dialog dialog = (Dialog) dialogInterface;
                final double fDialogWidthScale = 0.5;
                if (dialog.getWindow() != null) {
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    // Sizes the dialog to half the display width, e.g. 960 px on a 1920 px
                    // display; the cast requires the view's context to be an Activity.
                    lp.width = (int) (((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() * fDialogWidthScale);
                    dialog.getWindow().setAttributes(lp);
                }

            }
        });
        // If the dialog is already up, its content and listeners are updated in place without
        // showing it again.
        if (!mXLOneButtonDialog.isShowing()) {
            mXLOneButtonDialog.show();
        }
    }

    public void updateCenterProgressView(int progress){
        // Ignored while the popup is hidden.
        if (mCenterProgressView.getVisibility() == View.VISIBLE){
            mCenterProgressView.setProgress(progress);
        }
    }

    public void updateCenterProgressWithText(int iPosition){
        // Moves the bar and refreshes the time label together so they stay in step.
        if (mCenterProgressWithTextView.getVisibility() == View.VISIBLE){
            String strTime = formatTime(iPosition);
            mCenterProgressWithTextView.setProgress(iPosition);
            mCenterProgressWithTextView.setText(strTime);
        }
    }

    @SuppressLint("DefaultLocale")
    public void updateCircleLoadingPercent(int titleId, int iPercent) {
    	if(mVodNotifyLoadingCircle.isShowing())
    	{
	    	// Clamps to 0..100, so -5 becomes 0 and 150 becomes 100; "%1$d%%" then formats 45 as
	    	// "45%".
	    	if (iPercent < 0) {
	    		iPercent = 0;
	    	} else if (iPercent > 100) {
	    		iPercent = 100;
	    	}
	    	
	    	String title = this.getContext().getString(titleId);
	    	String percent = String.format("%1$d%%", iPercent);
	    	StringBuilder sb = new StringBuilder();
	    	sb.append(title).append(" ").append(percent);
    	}
    }

    public void updateProgress(final int iTotalProgress, final String strCurTime, final int iSpeedBps) {
        // A negative progress, an empty time or a negative speed each mean that field is left
        // unchanged.
        if (iTotalProgress >= 0) {
            mControlBarView.setVideoProgressSeekBarProgress(iTotalProgress);
        }
        if (!TextUtils.isEmpty(strCurTime)) {
            mTopBarView.setCurTime(strCurTime);
        }
        if (iSpeedBps >= 0) {
            mControlBarView.setSpeed(formatSpeed(iSpeedBps));
        }
    }

    public void updateSecondProgress(int iSecondProgress){
        mControlBarView.setVideoProgressSeekBarSecondaryProgress(iSecondProgress);
    }

    /**
     * SeekBar中显示当前播放位置的Thumb
     *
     * @param a_iVideoTime 当前播放位置
     */
    public void updateVideoSeekBarThumb(SeekBar a_SeekBar, int a_iVideoTime) {

        // The popup is created once and reused for every thumb move.
        if (mPopupSeekTimeWindow == null) {
            mPopupSeekTimeWindow = new PopupSeekTimeWindow(getContext());
        }

        if (a_SeekBar != null) {
            // Centres the popup over the thumb: the thumb's x is width × progress / max. Example:
            // popup 100 px, bar 1000 px, progress 250 of 1000, thumb offset 20 gives 50 − 250 + 20
            // = −180, so −offsetX places the popup 180 px from the bar's left edge.
            int offsetX = (int)(mPopupSeekTimeWindow.getViewWidth() / 2 - a_SeekBar.getWidth() * ((double)a_SeekBar.getProgress() / a_SeekBar.getMax()) + a_SeekBar.getThumbOffset());
            // Negating this raises the popup from below the bar to above it, by the bar's height
            // plus the popup's own height.
            int offsetY = mPopupSeekTimeWindow.getViewHeight() + a_SeekBar.getHeight();
            String strTime = formatTime(a_iVideoTime);
            mPopupSeekTimeWindow.setTimeText(strTime);
            if (mPopupSeekTimeWindow.isShowing()){
                // Width and height of −1 keep the popup's current size while only its position
                // changes.
                mPopupSeekTimeWindow.update(a_SeekBar, -offsetX, -offsetY, -1, -1);
            } else {
                mPopupSeekTimeWindow.showAsDropDown(a_SeekBar, -offsetX, -offsetY);
            }

            // The elapsed-time label on the bar shows the same text as the popup.
            mControlBarView.setTimeElap(strTime);
        }
    }


    /**
     * 延时自动隐藏控制条的Runnable
     */
    private Runnable mHideControlBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Passing false also hides the lock button at once instead of after its own delay.
            hideControlBar(false);
        }
    };

    /**
     * 延时自动隐藏锁按钮
     */
    private Runnable mHideLockBarRunnable = new Runnable() {
        @Override
        public void run() {
            // The visibility check keeps the fade from replaying on a button that is already gone.
            if (mBtnLock.getVisibility() == View.VISIBLE) {
                mBtnLock.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_left_out));
                mBtnLock.setVisibility(View.GONE);
            }
        }
    };

    public void switchControlBarVisibleAutoHide() {
        if (isControlBarVisible()) {
            hideControlBar(false);
        } else {
            // Showing restarts the hide timer, while hiding through this toggle leaves no timer
            // pending.
            showControlBar();
            // 只有控制栏处于显示状态，才会自动隐藏
            autoHideControlBar(true);
        }
    }

    public void switchDefinitionChoiceWindow(){
        // Closing restores the lock button only when the bars are up, then restarts the hide
        // timer.
        if (mDefinitionChoideView.getVisibility() == View.VISIBLE){
            mDefinitionChoideView.setVisibility(View.GONE);
            mControlBarView.setDefinitionChoiceBtnSelected(false);

            if (isControlBarVisible()){
                mBtnLock.setVisibility(View.VISIBLE);
            }

            autoHideControlBar(true);
        } else if (isControlBarVisible()) {
            mControlBarView.setDefinitionChoiceBtnSelected(true);
            mDefinitionChoideView.setVisibility(View.VISIBLE);
            mBtnLock.setVisibility(View.GONE);

            autoHideControlBar(false);
        }
    }

    public void switchEpisodeList(){
        // Unlike the definition list, this opens whether or not the bars are visible, swapping out
        // the right bar and stopping auto-hide while it is open.
        if (mEpisodeListParentView.getVisibility() == View.VISIBLE){
            mRightBarView.setVisibility(View.VISIBLE);
            mEpisodeListParentView.setVisibility(View.GONE);

            mTopBarView.setChooseEpisodeChecked(false);

            autoHideControlBar(true);
        } else {
            mRightBarView.setVisibility(View.GONE);
            mEpisodeListParentView.setVisibility(View.VISIBLE);
            autoHideControlBar(false);
        }
    }

    public void switchScreenLock(VodPlayerParams playerParams) {
        XLLogVod.d(TAG, "func switchScreenLock");
        if (mViewLockState == ViewLockState.Locking_None) {
            // Bars are hidden before locking so the lock button lingers for LOCK_BAR_HIDE_DELAY
            // and can be tapped again to unlock.
            hideControlBar(true);
            setScreenLock(true, playerParams);
            mBtnLock.setImageResource(R.drawable.vod_player_btn_lock);
        } else if (mViewLockState == ViewLockState.Locking_LockButton) {
            // The lock is released before showControlBar because that method skips the bars while
            // Locking_LockButton is held. With any other lock held, this method does nothing.
            setScreenLock(false, playerParams);
            showControlBar();
            mBtnLock.setImageResource(R.drawable.vod_player_btn_lock_open);
        }
    }

    public void showWifiNotifyDialog(String msgDialog, String strLeftBtn, String strRightBtn,
            DialogInterface.OnClickListener leftBtnListener, DialogInterface.OnClickListener rightBtnListener,
            DialogInterface.OnCancelListener cancelListener) {

        if (mXLTwoButtonDialog == null) {
            mXLTwoButtonDialog = new ConfirmDialog(getContext());
        }

        // Same reuse and cancel rules as showOneButtonDialog, with two buttons.
        mXLTwoButtonDialog.setCancelable(false);
        mXLTwoButtonDialog.setCanceledOnTouchOutside(false);
        mXLTwoButtonDialog.setContent(msgDialog);
        mXLTwoButtonDialog.setLeftBtnStr(strLeftBtn);
        mXLTwoButtonDialog.setLeftBtnListener(leftBtnListener);
        mXLTwoButtonDialog.setRightBtnStr(strRightBtn);
        mXLTwoButtonDialog.setRightBtnListener(rightBtnListener);

        if (cancelListener != null) {
            mXLTwoButtonDialog.setOnCancelListener(cancelListener);
            mXLTwoButtonDialog.setCancelable(true);
        }

        mXLTwoButtonDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Dialog dialog = (Dialog) dialogInterface;
                final double fDialogWidthScale = 0.5;
                if (dialog.getWindow() != null) {
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = (int) (((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() * fDialogWidthScale);
                    dialog.getWindow().setAttributes(lp);
                }
            }
        });
        // An open dialog keeps showing with its refreshed text and listeners.
        if (!mXLTwoButtonDialog.isShowing()) {
            mXLTwoButtonDialog.show();
        }
    }
}
