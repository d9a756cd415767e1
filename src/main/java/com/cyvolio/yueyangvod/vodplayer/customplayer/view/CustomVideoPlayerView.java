/*
 * Drives the on-screen controls of a video player that is built from an XML layout. After
 * inflation it binds the top, bottom and right control bars, the lock button, the center progress
 * and tip overlays, the loading views, the volume seek bar and the container that holds a
 * SurfaceView created on demand. A controller calls initListener to send clicks, touch gestures
 * and seek-bar changes back to itself. It then pushes playback state in through the update, show
 * and hide methods. Hiding of bars and tips is timed with Runnables posted to this view's message
 * queue. A single ViewLockState value, shared by every lock setter, decides whether gestures, the
 * lock button and the seek bars respond, so only one lock is held at a time.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vod.ui.ConfirmDialog;
import com.cyvolio.yueyangvod.utils.dialog.OneButtonDialog;
import com.cyvolio.yueyangvod.vodplayer.TouchListenerProxy;
import com.cyvolio.yueyangvod.vodplayer.VerticalSeekBar;
import com.cyvolio.yueyangvod.vodplayer.VodCenterProgressView;
import com.cyvolio.yueyangvod.vodplayer.VodCenterProgressWithTextView;
import com.cyvolio.yueyangvod.vodplayer.VodCenterTips;
import com.cyvolio.yueyangvod.vodplayer.VodNotifyLoadingCircle;
import com.cyvolio.yueyangvod.vodplayer.VodPlayerFirstLoadingView;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.data.CustomVideoPlayerParams;

import java.text.DecimalFormat;

public final class CustomVideoPlayerView extends RelativeLayout {
    public static final String TAG = CustomVideoPlayerView.class.getSimpleName();

    // 锁屏或者点击播放错误后的锁状态
    public enum ViewLockState {
        /**
         * Locking_None is the only state from which any lock can be taken, and each lock setter
         * only moves between None and its own state. For example, setPlayErrorLock(true) while
         * Locking_LockButton is held does nothing.
         */
        Locking_None,
        Locking_FirstLoading,
        Locking_PlayError,
        Locking_LockButton,
        Locking_LockBottomBar
    }
    private static final int CONTROL_BAR_HIDE_DELAY = 5000;   // 播放器控制条（上下）栏显示持续时间(ms)
    private static final int LOCK_BAR_HIDE_DELAY = 3000;    // 播放器锁屏图标显示持续时间(ms)
    private static final int SUBTITLE_HIDE_DELAY = 1000;    // 左下角字幕显示持续时间（ms）
    private boolean mIsMainBtnPlay = false;
    /**
     * Set once in onFinishInflate to the thread that inflated the view.
     */
    private Thread mUiThread; // UI线程

    private int mPopupWidth = 0;
    private int mPopupHeight = 0;
    private int thumbDelta = 0;
    private VerticalSeekBar mAudioSeekBar = null;
    private ImageView mAudioIndicator = null;
    private CustomVodPlayerTopBar mTopBarView; // 播放器标题栏
    private CustomVodPlayerControlBar mControlBarView;      // 播放器底部控制栏
    private View mRightBarView = null;              // 右边的控制栏
    private ViewGroup mSurfaceParent = null;      // 播放器的父容器
    private ImageButton mBtnLock = null;
    private View mPlayerLayout = null;
    private VodCenterProgressView mCenterProgressView = null;
    private VodCenterProgressWithTextView mCenterProgressWithTextView = null;
    private VodCenterTips mCenterTipsView = null;
    private VodCenterTips mLeftCornerTipsView = null;
    private VodNotifyLoadingCircle mVodNotifyLoadingCircle = null;  // 视频中间旋转类型的loading进度view
    private SurfaceView mSurfaceView = null;            // 播放器的surface view
    private ConfirmDialog mXLTwoButtonDialog = null;
    private OneButtonDialog mXLOneButtonDialog = null;
    private VodPlayerFirstLoadingView mFirstLoadingView = null;  // 播放器首层加载时显示的界面
    /**
     * The same proxy instance is put back on mPlayerLayout when a first-loading or play-error lock
     * is released. Gestures therefore resume only if initListener has created it before those
     * locks are lifted.
     */
    private TouchListenerProxy mTouchListenerProxy = null; // 用来代理接收PlayerLayout的触屏事件

    private ViewLockState mViewLockState = ViewLockState.Locking_None; // 锁屏或者点击播放错误后的锁屏

    /**
     * Wall-clock milliseconds of the latest showFirstLoading call; it stays 0 until the first
     * call.
     */
    private long mFirstLoadingStartShowTime = 0;

    /**
     * The constructors only call super, and every child reference is bound in onFinishInflate. The
     * view must therefore come from layout inflation before any other method that touches those
     * fields is used.
     */
    public CustomVideoPlayerView(Context context) {
        super(context);
    }

    public CustomVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoPlayerView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Posted by showLeftCornerTips; it hides the corner tip SUBTITLE_HIDE_DELAY after the most
     * recent show, unless the tip was already hidden.
     */
    private Runnable mHideSubtitleRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLeftCornerTipsVisible()) {
                mLeftCornerTipsView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * While the user guide is showing, the runnable re-posts itself for another
     * CONTROL_BAR_HIDE_DELAY instead of hiding. The bars stay up until the first check that finds
     * the guide gone, which is at most 5 s after it closes. Removing before posting keeps only one
     * copy pending.
     */
    private Runnable mHideControlBarRunnable =  new Runnable() {
        @Override
        public void run() {
            if (VodUtil.getInstance().isUserGuideShowing()) {
                CustomVideoPlayerView.this.removeCallbacks(mHideControlBarRunnable);
                CustomVideoPlayerView.this.postDelayed(mHideControlBarRunnable, CONTROL_BAR_HIDE_DELAY);
            } else {
                hideControlBar(false);
            }
        }
    };

    /**
     * Runs either after LOCK_BAR_HIDE_DELAY or directly from hideControlBar. The visibility check
     * makes a late run harmless, and showControlBar removes a pending run so a freshly shown
     * button is not hidden.
     */
    private Runnable mHideLockBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBtnLock.getVisibility() == View.VISIBLE) {
                mBtnLock.startAnimation(
                        AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_left_out));
                showLockBtn(false);
            }
        }
    };

    // 设置屏幕解锁/锁屏
    private void setScreenLock(boolean isLocking) {
        XLLogVod.d(TAG, "func setScreenLock, mViewLockState " + mViewLockState);
        // Locking is taken only from Locking_None, so it is ignored during first loading or a play
        // error. It disables the volume and progress seek bars but leaves the touch proxy
        // attached, so gestures still reach the dispatcher listener while the screen is locked.
        if (isLocking) {
            if (mViewLockState == ViewLockState.Locking_None) {
                mViewLockState = ViewLockState.Locking_LockButton;
                mAudioSeekBar.setEnabled(false);
                mControlBarView.setVideoProgressSeekBarEnabled(false);
            }
        } else  {
            if (mViewLockState == ViewLockState.Locking_LockButton) {
                mViewLockState = ViewLockState.Locking_None;
                mAudioSeekBar.setEnabled(true);
                mControlBarView.setVideoProgressSeekBarEnabled(true);
            }
        }
    }

    // 显示锁屏图标
    private void showLockBtn(boolean isVisible) {
        if (mBtnLock != null) {
            // INVISIBLE keeps the button's space in the layout, whereas showTopBar uses GONE.
            mBtnLock.setVisibility( isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // 显示右侧操作图标
    private void showRightBar(boolean isVisible) {
        if (mRightBarView != null) {
            mRightBarView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Passing true restarts the 5 s countdown; removing first keeps at most one pending hide.
     * Passing false only cancels it, which is how showControlBar and hideControlBar stop a stale
     * timer.
     */
    public void autoHideControlBar(boolean bHide) {
        if (bHide) {
            removeCallbacks(mHideControlBarRunnable);
            postDelayed(mHideControlBarRunnable, CONTROL_BAR_HIDE_DELAY);
        } else {
            removeCallbacks(mHideControlBarRunnable);
        }
    }

    /**
     * Each setter releases only its own state, so this clears whichever of the first-loading,
     * play-error and screen locks is held. Locking_LockBottomBar is not touched here. initParams
     * is only passed on to setFirstLoadingLock.
     */
    public void clearAllLocks(CustomVideoPlayerParams initParams) {
        XLLogVod.d(TAG, "func clearAllLocks");
        setFirstLoadingLock(false, initParams);
        setPlayErrorLock(false);
        setScreenLock(false);
    }

    /**
     * Returns true only when a new SurfaceView was created and added, so the caller knows a fresh
     * holder exists. It returns false while one already exists. It needs mSurfaceParent, which
     * onFinishInflate binds.
     */
    public boolean createSurfaceView() {
        XLLogVod.d(TAG, "createSurfaceView");
        boolean bNeedAttachHolder = false;

        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(this.getContext());
            // Fills the parent at first; setScreenSize may later replace the width and height with
            // explicit pixel sizes.
            ViewGroup.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mSurfaceView.setLayoutParams(videoParams);
            mSurfaceParent.addView(mSurfaceView);
            bNeedAttachHolder = true;
        }

        return bNeedAttachHolder;
    }

    /**
     * Converts bytes to KB with long integer division before widening to double, caps the value at
     * 4096 KB and switches to the MB format string from 1024 KB upward. For example, 3,145,728
     * gives 3072 KB, then 3.0, then "3" in the MB string. An input of 1,536 gives 1 KB because the
     * fraction is dropped, and zero or negative input gives "0" in the KB string.
     */
    public String formatSpeed(long lSize) {
        double dData = 0.0;
        if (lSize > 0) {
            dData = lSize / 1024;
        }
        // Any speed above 4096 KB is shown as 4 in the MB format.
        if (dData > 4 * 1024) {
            dData = 4 * 1024;
        }
        // The pattern "0.#" keeps at most one decimal and drops a trailing zero: 1536 KB divided
        // by 1024 prints "1.5", while 2048 KB prints "2".
        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        if (dData >= 1024) {
            return String.format(getResources().getString(R.string.vod_speed_format_mb),
                    decimalFormat.format(dData / 1024));
        } else {
            return String.format(getResources().getString(R.string.vod_speed_format_kb),
                    decimalFormat.format(dData));
        }
    }

    /**
     * Same byte-to-KB integer division as formatSpeed, but with no cap and no unit string. For
     * example, 10,240 gives "10", and 0 or negative input gives "0".
     */
    public String formatSpeedKB(long lSize) {
        double dData = 0.0;
        if (lSize > 0) {
            dData = lSize / 1024;
        }

        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        return decimalFormat.format(dData);
    }

    public long getFirstLoadingStartShowTime() {
        return mFirstLoadingStartShowTime;
    }

    public ViewLockState getLockState() {
        return mViewLockState;
    }

    /**
     * Reads the bottom bar's video seek bar and returns 0 when there is no control bar.
     */
    public int getSeekBarProgress() {
        if (mControlBarView != null) {
            int iProgress = mControlBarView.getVideoProgressSeekBar().getProgress();
            return iProgress;
        }

        return 0;
    }

    // 获取播放器的surface holder
    public SurfaceHolder getSurfaceHolder() {
        if (mSurfaceView != null) {
            return mSurfaceView.getHolder();
        }

        return null;
    }

    // 获取播放器的surface view
    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public View getTitleBarView() {
        if (mTopBarView != null) {
            return mTopBarView;
        }
        return null;
    }

    /**
     * Has no null check, so it relies on onFinishInflate having bound the top bar.
     */
    public String getTitleText() {
        return mTopBarView.getTitleViewText();
    }

    /**
     * The plain center progress view is hidden only when bImmediately is true. The text progress
     * view and the center tips are faded out on every call if they are visible.
     */
    public void hideCenterProgressView(boolean bImmediately) {
        if (bImmediately) {
            if (mCenterProgressView.getVisibility() == View.VISIBLE) {
                mCenterProgressView.setVisibility(View.GONE);
                mCenterProgressView.startAnimation(
                        AnimationUtils.loadAnimation(this.getContext(), R.anim.vod_notify_hide));
            }
        }
        if (mCenterProgressWithTextView.getVisibility() == View.VISIBLE) {
            mCenterProgressWithTextView.setVisibility(View.GONE);
            mCenterProgressWithTextView.startAnimation(
                    AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_hide));
        }
        if (mCenterTipsView.getVisibility() == View.VISIBLE) {
            mCenterTipsView.setVisibility(View.GONE);
            mCenterTipsView.startAnimation(
                    AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_hide));
        }
    }

    // 隐藏播放器中间的加载圈
    public void hideCircleLoading() {
        if (mVodNotifyLoadingCircle != null) {
            mVodNotifyLoadingCircle.hide();
        }
    }

    /**
     * Cancels any pending auto-hide first so it cannot fire again after this manual hide. When
     * delay is true the lock button lingers for LOCK_BAR_HIDE_DELAY (switchScreenLock uses this so
     * the lock icon can still be tapped); otherwise it goes at once.
     */
    public void hideControlBar(boolean delay) {
        XLLogVod.d(TAG, "func hideControlBar");
        autoHideControlBar(false);

        // 隐藏锁屏的图标
        if (mBtnLock.getVisibility() == View.VISIBLE) {
            if (delay) {
                this.postDelayed(mHideLockBarRunnable, LOCK_BAR_HIDE_DELAY);
            } else {
                mHideLockBarRunnable.run();
            }
        }

        // 隐藏控制条
        if (mControlBarView.getVisibility() == View.VISIBLE) {
            mControlBarView.startAnimation(
                    AnimationUtils.loadAnimation(this.getContext(), R.anim.vod_control_bar_bottom_out));
            mTopBarView.startAnimation(
                    AnimationUtils.loadAnimation(this.getContext(), R.anim.vod_control_bar_top_out));
            mControlBarView.setVisibility(View.GONE);
            showTopBar(false);
        }

        // 隐藏右边操作栏
        if (mRightBarView.getVisibility() == View.VISIBLE) {
            mRightBarView.startAnimation(
                    AnimationUtils.loadAnimation(this.getContext(), R.anim.vod_control_bar_right_out));
            showRightBar(false);
        }
    }

    /**
     * Hides without animation and leaves the right bar, the lock button and the auto-hide timer
     * untouched.
     */
    public void hideControlBarFast() {
        mControlBarView.setVisibility(View.GONE);
        showTopBar(false);
    }

    // 隐藏首层加载的界面
    public void hideFirstLoading() {
        // Re-enables the video seek bar that showFirstLoading disabled. When the loading view is
        // already hidden, nothing changes, including the seek bar.
        if (mFirstLoadingView.getVisibility() == View.VISIBLE) {

            // 隐藏加载的界面
            mFirstLoadingView.startAnimation(
                    AnimationUtils.loadAnimation(this.getContext(), R.anim.vod_notify_hide));
            mFirstLoadingView.setVisibility(GONE);

            setSeekBarEnable(true);
        }
    }

    /**
     * One click listener serves the back, lock, play and next buttons, so the handler must tell
     * them apart by view. Player-layout touches go through a new TouchListenerProxy to
     * onDispatcherTouchListener. Call this once after inflation and before any first-loading or
     * play-error lock is released.
     */
    public void initListener(int iVolumeProgress,
                             String siPlayerStateText,
                             CustomVideoPlayerParams initParams,
                             View.OnClickListener onClickListener,
                             TouchListenerProxy.ProxyTouchListener onDispatcherTouchListener,
                             SeekBar.OnSeekBarChangeListener onVideoProgressSeekBarChangeListener,
                             SeekBar.OnSeekBarChangeListener onAudioSeekBarChangeListener) {
        mTopBarView.setOnBackBtnClickListener(onClickListener);
        mBtnLock.setOnClickListener(onClickListener);
        mControlBarView.setPlayBtnOnClickListener(onClickListener);
        mControlBarView.setNextBtnOnClickListener(onClickListener);

        // 注册触屏事件
        mTouchListenerProxy = new TouchListenerProxy();
        mTouchListenerProxy.setDispatcherTouchListener(onDispatcherTouchListener);
        mPlayerLayout.setOnTouchListener(mTouchListenerProxy);

        mControlBarView.setOnVideoProgressSeekBarChangeListener(onVideoProgressSeekBarChangeListener);
        mAudioSeekBar.setOnSeekBarChangeListener(onAudioSeekBarChangeListener);
        mAudioSeekBar.setProgress(iVolumeProgress);
        // A starting volume of 0 or less shows the silence icon; any positive value shows the
        // normal volume icon.
        if (iVolumeProgress <= 0)
            setVolBtnBgSilence(true);
        else
            setVolBtnBgSilence(false);

        // Consuming every touch that lands on the bar keeps it from falling through to the player
        // layout's gesture handling.
        mControlBarView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;  // 拦截事件传递
            }
        });

        // Same as the bottom bar: touches on the right bar are consumed there.
        mRightBarView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;  // 拦截事件传递
            }
        });
    }

    // 初始化标题
    public void initTitle(String siTitle) {
        // Drops everything from the last dot onward and then a single leading dot. For example,
        // "movie.part1.mp4" becomes "movie.part1" and ".a.mkv" becomes "a". A name that is only
        // ".mkv" becomes an empty title, and a null or empty title also shows as empty.
        XLLogVod.d(TAG, "func initTitle : " + siTitle);
        if (!TextUtils.isEmpty(siTitle)) {
            StringBuilder strBuilder = new StringBuilder();
            if (siTitle.contains(".")) {
                // Using lastIndexOf means only the final extension is removed, so dots inside the
                // name are kept.
                strBuilder.append(siTitle.substring(0, siTitle.lastIndexOf(".")));
            } else {
                strBuilder.append(siTitle);
            }
            String siFileName = strBuilder.toString();
            if (siFileName.startsWith(".")) {
                siFileName = siFileName.substring(1);
            }
            mTopBarView.setTitleViewText(siFileName);

        } else {
            mTopBarView.setTitleViewText("");
        }
    }

    /**
     * True when either center progress variant is visible.
     */
    public boolean isCenterProgressViewShown() {
        return (mCenterProgressView != null && mCenterProgressView.getVisibility() == View.VISIBLE
                || mCenterProgressWithTextView != null && mCenterProgressWithTextView.getVisibility() == View.VISIBLE);
    }

    public boolean isCenterTipsWithTextVisible() {
        return (mCenterTipsView != null) && (mCenterTipsView.getVisibility() == View.VISIBLE);
    }

    public boolean isControlBarVisible() {
        return mControlBarView.getVisibility() == View.VISIBLE;
    }

    public boolean isDlnaBtnVisible() {
        if (mTopBarView != null) {
            return mTopBarView.isDlnaBtnVisible();
        }

        return false;
    }

    // 加载过程中出错了
    public boolean isFirstLoadingErrorShown() {
        // Matches the state left by showFirstLoadingError, which hides the progress bar but keeps
        // the loading view up.
        return isFirstLoadingShowing() && !mFirstLoadingView.isProgressBarVisible();
    }

    // 是否显示加载的界面
    public boolean isFirstLoadingShowing() {
        return mFirstLoadingView.getVisibility() == View.VISIBLE;
    }

    public boolean isLeftCornerTipsVisible() {
        return (mLeftCornerTipsView != null) && (mLeftCornerTipsView.getVisibility() == View.VISIBLE);
    }

    /**
     * Only the two-button dialog from showWifiNotifyDialog is checked here.
     */
    public boolean isNetworkDialogShowing() {
        return mXLTwoButtonDialog != null && mXLTwoButtonDialog.isShowing();
    }

    /**
     * Sets up the time display with the duration and the start position. The 5 s auto-hide is
     * started only when playback starts at 0; with a nonzero start, the bars stay until something
     * else hides them.
     */
    public void mediaPlayerPrepared(int iRealDragProgress, int iDuration) {
        mControlBarView.initVideoTime(iDuration, iRealDragProgress);
        if (iRealDragProgress == 0) {
            autoHideControlBar(true);
        }
    }

    /**
     * Binds every child view by id. Nearly all other methods use these fields without null checks,
     * so they assume inflation has finished. It also records the current thread as the UI thread.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mUiThread = Thread.currentThread();
        mAudioSeekBar = (VerticalSeekBar) findViewById(R.id.vod_player_volume_seekbar);
        mAudioIndicator = (ImageView) findViewById(R.id.vod_player_volume_indicator);
        mTopBarView = (CustomVodPlayerTopBar) findViewById(R.id.vod_player_top_bar);
        mControlBarView = (CustomVodPlayerControlBar) findViewById(R.id.vod_player_bottom_bar);
        mRightBarView = findViewById(R.id.vod_player_right_bar);
        mSurfaceParent = (ViewGroup) findViewById(R.id.vod_player_surfaceparent);
        mBtnLock = (ImageButton) findViewById(R.id.vod_player_btn_lock);
        mCenterProgressView = (VodCenterProgressView) findViewById(R.id.vod_center_progress_view);
        mCenterProgressWithTextView = (VodCenterProgressWithTextView) findViewById(R.id.vod_center_progress_with_text_view);
        mCenterTipsView = (VodCenterTips) findViewById(R.id.vod_center_tips_text_view);
        mLeftCornerTipsView = (VodCenterTips) findViewById(R.id.vod_left_corner_tips_text_view);
        mVodNotifyLoadingCircle = (VodNotifyLoadingCircle) findViewById(R.id.vod_player_loading_circle);
        mPlayerLayout = findViewById(R.id.vod_player_layout);
        mFirstLoadingView = (VodPlayerFirstLoadingView) findViewById(R.id.vod_player_first_loading_view);
    }

    /**
     * Removes every child of the surface container, not only the surface, and clears the field so
     * the next createSurfaceView builds a new one and returns true. It does nothing when no
     * surface exists.
     */
    public void removeSurfaceView() {
        XLLogVod.d(TAG, "func removeSurfaceView");

        if (mSurfaceView != null) {
            mSurfaceParent.removeAllViews();
            mSurfaceView = null;
        }
    }

    // 设置底部进度条的解锁/锁定
    public void setBottomBarLock(boolean isLocking, CustomVideoPlayerParams initParams) {
        XLLogVod.d(TAG, "func setBottomBarLock, mViewLockState " + mViewLockState);
        if (isLocking) {
            if (mViewLockState == ViewLockState.Locking_None) {
                XLLogVod.d(TAG, "setBottomBarLock Locking_LockBottomBar");
                mViewLockState = ViewLockState.Locking_LockBottomBar;
                mControlBarView.setVideoProgressSeekBarEnabled(false);
            }
        } else {
            if (mViewLockState == ViewLockState.Locking_LockBottomBar) {
                XLLogVod.d(TAG, "setBottomBarLock Locking_None");
                mViewLockState = ViewLockState.Locking_None;
                mControlBarView.setVideoProgressSeekBarEnabled(true);
            }
        }
    }

    // 设置首层加载界面的锁
    public void setFirstLoadingLock(boolean isLocking, CustomVideoPlayerParams initParams) {
        // Locking removes the player layout's touch listener so gestures are dropped, and disables
        // the progress seek bar and the lock button. Unlocking re-attaches mTouchListenerProxy and
        // enables them again.
        XLLogVod.d(TAG, "func setFirstLoadingLock, mViewLockState " + mViewLockState);
        if (isLocking) {
            if (mViewLockState == ViewLockState.Locking_None) {
                XLLogVod.d(TAG, "setFirstLoadingLock Locking_FirstLoading");
                mViewLockState = ViewLockState.Locking_FirstLoading;
                mPlayerLayout.setOnTouchListener(null);
                mControlBarView.setVideoProgressSeekBarEnabled(false);
                mBtnLock.setEnabled(false);
            }
        } else {
            if (mViewLockState == ViewLockState.Locking_FirstLoading) {
                XLLogVod.d(TAG, "setFirstLoadingLock Locking_None");
                mViewLockState = ViewLockState.Locking_None;
                mPlayerLayout.setOnTouchListener(mTouchListenerProxy);
                mControlBarView.setVideoProgressSeekBarEnabled(true);
                mBtnLock.setEnabled(true);
            }
        }
    }

    // 设置首层加载界面的进度
    public void setFirstLoadingProgress(int iProgress) {
        // Progress updates are dropped while the first-loading view is not visible.
        if (mFirstLoadingView.getVisibility() == View.VISIBLE) {
            mFirstLoadingView.setLoadingProgress(iProgress);
        }
    }

    public void setLoadingBackBtnVisible(boolean isVisible) {
        mFirstLoadingView.setBackBtnVisible(isVisible);
    }

    // 设置播放失败后的锁
    public void setPlayErrorLock(boolean isLocking) {
        // Has the same side effects as the first-loading lock but uses a separate state, so it is
        // released only by setPlayErrorLock(false) or clearAllLocks.
        XLLogVod.d(TAG, "func setPlayErrorLock , mViewLockState " + mViewLockState);
        if (isLocking) {
            if (mViewLockState == ViewLockState.Locking_None) {
                XLLogVod.d(TAG, "setPlayErrorLock Locking_PlayError");
                mViewLockState = ViewLockState.Locking_PlayError;
                mPlayerLayout.setOnTouchListener(null);
                mControlBarView.setVideoProgressSeekBarEnabled(false);
                mBtnLock.setEnabled(false);
            }
        } else {
            if(mViewLockState == ViewLockState.Locking_PlayError) {
                XLLogVod.d(TAG, "setPlayErrorLock Locking_None");
                mViewLockState = ViewLockState.Locking_None;
                mPlayerLayout.setOnTouchListener(mTouchListenerProxy);
                mControlBarView.setVideoProgressSeekBarEnabled(true);
                mBtnLock.setEnabled(true);
            }
        }
    }

    public void setPlayerStateText(String siText) {
        if (mTopBarView != null) {
            mTopBarView.setPlayerStateText(siText);
        }
    }

    public void setScreenSize(boolean isFullScreen, int iScreenLong, int iScreenShort) {
        // The long side becomes the width and the short side the height; for example, 1920 and
        // 1080 give a 1920×1080 surface. The layout is left unchanged when there is no surface or
        // either size is zero or negative.
        if (mSurfaceView != null && iScreenLong > 0 && iScreenShort > 0) {
            ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
            layoutParams.width = iScreenLong;
            layoutParams.height = iScreenShort;
            mSurfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Changes the seek bar directly without consulting or updating mViewLockState.
     */
    public void setSeekBarEnable(boolean bEnable) {
        if (mControlBarView != null) {
            mControlBarView.getVideoProgressSeekBar().setEnabled(bEnable);
        }
    }

    /**
     * Only swaps the indicator image; the seek bar position is set separately by setVolProgress.
     */
    public void setVolBtnBgSilence(boolean isSilence) {
        if (isSilence) {
            mAudioIndicator.setImageResource(R.drawable.vod_player_btn_vol_silence);
        } else {
            mAudioIndicator.setImageResource(R.drawable.vod_player_btn_vol_selector);
        }
    }

    /**
     * Moves the volume bar only. The indicator icon changes only when setVolBtnBgSilence is
     * called.
     */
    public void setVolProgress(int iProgress) {
        mAudioSeekBar.setProgress(iProgress);
    }

    /**
     * Acts only when the text progress view is hidden, initializing it with a secondary value of 0
     * and the caller's label. Calls made while it is visible are ignored;
     * updateCenterProgressWithText changes a visible one.
     */
    public void showCenterProgress(int iLongProgress, String siTimeText) {
        XLLogVod.d(TAG, "func showCenterProgress");
        if (mCenterProgressWithTextView.getVisibility() != View.VISIBLE ) {
            mCenterProgressWithTextView.init(iLongProgress, 0, siTimeText);
            mCenterProgressWithTextView.setVisibility(View.VISIBLE);
            mCenterProgressWithTextView.startAnimation(
                    AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
        }
    }

    /**
     * Only the call that makes the view visible sets its type and values. Later changes while it
     * is shown go through updateCenterProgressView.
     */
    public void showCenterProgressView(VodCenterProgressView.CenterProgressType centerProgressType, int iLongProgress, int iShortProgress) {
        XLLogVod.d(TAG, "func showCenterProgressView");
        if (mCenterProgressView.getVisibility() != View.VISIBLE) {
            mCenterProgressView.init(centerProgressType, iLongProgress, iShortProgress);
            mCenterProgressView.setVisibility(View.VISIBLE);
            mCenterProgressView.startAnimation(
                    AnimationUtils.loadAnimation(this.getContext(), R.anim.vod_notify_show));
        }
    }

    /**
     * Unlike showCenterProgress, this re-initializes the view even while it is visible, with the
     * label formatted from iLongProgress by VodUtil.formatTime. The show animation plays only on
     * the first call.
     */
    public void showCenterProgressWithTextView(int iLongProgress, int iShortProgress) {
        XLLogVod.d(TAG, "func showCenterProgressWithTextView");
        if (mCenterProgressWithTextView.getVisibility() != View.VISIBLE ) {
            mCenterProgressWithTextView.init(iLongProgress, iShortProgress, VodUtil.formatTime(getContext(), iLongProgress));
            mCenterProgressWithTextView.setVisibility(View.VISIBLE);
            mCenterProgressWithTextView.startAnimation(
                    AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
        } else {
            mCenterProgressWithTextView.init(iLongProgress, iShortProgress, VodUtil.formatTime(getContext(), iLongProgress));
        }
    }

    /**
     * Updates the text even when the tip is already visible and never animates. Empty or null text
     * is ignored and leaves the tip as it was.
     */
    public void showCenterTipsWithNoAnimation(String siText) {
        XLLogVod.d(TAG, "func showCenterTipsWithNoAnimation");
        if (!TextUtils.isEmpty(siText)) {
            if (mCenterTipsView.getVisibility() != View.VISIBLE) {
                mCenterTipsView.setVisibility(View.VISIBLE);
            }
            mCenterTipsView.setText(siText);
        }
    }

    /**
     * Ignored when the tip is already visible or the text is empty, so it never replaces the text
     * of a visible tip.
     */
    public void showCenterTipsWithSpannable(SpannableStringBuilder spanText) {
        XLLogVod.d(TAG, "func showCenterTipsWithSpannable");
        if (mCenterTipsView.getVisibility() != View.VISIBLE && !TextUtils.isEmpty(spanText)) {
            mCenterTipsView.setSpannableText(spanText);
            mCenterTipsView.setVisibility(View.VISIBLE);
            mCenterTipsView.startAnimation(
                    AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
        }
    }

    /**
     * The fade-in plays only when the tip becomes visible; later calls just replace the text.
     */
    public void showCenterTipsWithText(String siText) {
        XLLogVod.d(TAG, "func showCenterTipsWithText");
        if (!TextUtils.isEmpty(siText)) {
            if (mCenterTipsView.getVisibility() != View.VISIBLE) {
                mCenterTipsView.setText(siText);
                mCenterTipsView.setVisibility(View.VISIBLE);
                mCenterTipsView.startAnimation(
                        AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
            } else {
                mCenterTipsView.setText(siText);
            }
        }
    }

    // 显示播放器中间的loading 进度
    public void showCircleLoading(int iCurrentRate) {
        // The circle is shown once, and its progress is updated on every call.
        if (!mVodNotifyLoadingCircle.isShowing()) {
            mVodNotifyLoadingCircle.show();
            XLLogVod.d(TAG, "loading on showCircleLoading(int)");
        }
        mVodNotifyLoadingCircle.updateProgress(iCurrentRate);
    }

    /**
     * Cancels both the pending bar hide and the pending lock-button hide, then always shows the
     * lock button. The bars appear only when the screen lock is not held, so in that state only
     * the lock icon appears. Nothing schedules a later hide here; switchControlBarVisibleAutoHide
     * adds that.
     */
    public void showControlBar() {
        XLLogVod.d(TAG, "func showControlBar");
        autoHideControlBar(false);

        removeCallbacks(mHideLockBarRunnable);
        showLockBtn(true);

        if (mViewLockState != ViewLockState.Locking_LockButton) {
            // Keyed on the bottom bar: if it is already visible, nothing is animated again.
            if (mControlBarView.getVisibility() != View.VISIBLE) {
                mTopBarView.startAnimation(
                        AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_top_in));
                mControlBarView.startAnimation(
                        AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_bottom_in));
                mRightBarView.startAnimation(
                        AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_right_in));
                mControlBarView.setVisibility(View.VISIBLE);
                showTopBar(true);
                showRightBar(true);
            }
        }
    }

    public void showDlnaBtn(boolean bShow) {
        if (mTopBarView != null) {
            mTopBarView.setDlnaBtnVisible(bShow);
        }
    }

    /**
     * strMsg is a string resource id resolved with getText, so any styling in the resource is
     * kept.
     */
    public void showFirstLoading(
            int strMsg, VodPlayerFirstLoadingView.FirstLoadingInfoListener listener) {
        CharSequence titleText = getContext().getResources().getText(strMsg);
        showFirstLoading(titleText, listener);
    }

    /**
     * The fade-in and the progress-bar reset happen only when the view was GONE. The title,
     * listener, start timestamp and seek-bar disabling are applied on every call.
     */
    public void showFirstLoading(CharSequence siTitleText, VodPlayerFirstLoadingView.FirstLoadingInfoListener listener) {
        if (mFirstLoadingView.getVisibility() == View.GONE) {
            mFirstLoadingView.setVisibility(View.VISIBLE);
            mFirstLoadingView.setProgressBarVisible(true);
            mFirstLoadingView.startAnimation(
                    AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
        }

        mFirstLoadingStartShowTime = System.currentTimeMillis();
        mFirstLoadingView.setTitleText(siTitleText);
        mFirstLoadingView.init(listener);

        setSeekBarEnable(false);
    }

    public void showFirstLoadingError(String siError) {
        // Leaves the loading view visible with its progress bar hidden, which is the state
        // isFirstLoadingErrorShown reports.
        mFirstLoadingView.setProgressBarVisible(false);
        mFirstLoadingView.showCenterText(siError);
    }

    /**
     * Each show restarts the 1 s timer, so repeated calls keep the tip up until 1 s after the last
     * one. Hiding cancels the timer.
     */
    public void showLeftCornerTips(boolean bShowLeftCornerSubTitle, String siLeftCornerSubTitleText) {
        if (mLeftCornerTipsView != null) {
            if (bShowLeftCornerSubTitle) {
                mLeftCornerTipsView.setText(siLeftCornerSubTitleText);
                mLeftCornerTipsView.setVisibility(View.VISIBLE);

                removeCallbacks(mHideSubtitleRunnable);
                this.postDelayed(mHideSubtitleRunnable, SUBTITLE_HIDE_DELAY);
            } else {
                removeCallbacks(mHideSubtitleRunnable);
                mLeftCornerTipsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The dialog is created once and reused. If it is already showing, the whole call is ignored
     * and the old content stays. It is not cancelable unless a cancel listener is given.
     */
    public void showOneButtonDialog(String siContent,
                                    String siBottomBtn,
                                    DialogInterface.OnClickListener bottomBtnListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        if (mXLOneButtonDialog == null) {
            mXLOneButtonDialog = new OneButtonDialog(getContext());
        }
        if (!mXLOneButtonDialog.isShowing()) {
            mXLOneButtonDialog.setCancelable(false);
            mXLOneButtonDialog.setCanceledOnTouchOutside(false);
            mXLOneButtonDialog.setContent(siContent);
            mXLOneButtonDialog.setBottomBtnStr(siBottomBtn);
            mXLOneButtonDialog.setBottomBtnListener(bottomBtnListener);
            if (cancelListener != null) {
                mXLOneButtonDialog.setOnCancelListener(cancelListener);
                mXLOneButtonDialog.setCancelable(true);
            }

            mXLOneButtonDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Widens the dialog to half the default display width, for example 960 px on a
                    // 1920 px display. The cast requires this view's context to be an Activity.
                    Dialog myDialog = (Dialog) dialog;
                    Window window = myDialog.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams attr = myDialog.getWindow().getAttributes();
                        attr.width = (int)(((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth() * 0.5);
                        myDialog.getWindow().setAttributes(attr);
                    }

                }
            });

            mXLOneButtonDialog.show();
        }
      }

    public void showTopBar(boolean bShow) {
        mTopBarView.setVisibility(bShow ? VISIBLE : GONE);
    }

    /**
     * Unlike showOneButtonDialog, the content and listeners are applied even while the dialog is
     * showing, so a visible dialog is updated in place. show is called only when it is not already
     * showing.
     */
    public void showWifiNotifyDialog(String siContent,
                                     String siLeftBtn,
                                     String siRightBtn,
                                     DialogInterface.OnClickListener leftBootBtnListener,
                                     DialogInterface.OnClickListener rightBootBtnListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        if (mXLTwoButtonDialog == null) {
            mXLTwoButtonDialog = new ConfirmDialog(getContext());
        }
        mXLTwoButtonDialog.setCancelable(false);
        mXLTwoButtonDialog.setCanceledOnTouchOutside(false);
        mXLTwoButtonDialog.setContent(siContent);
        mXLTwoButtonDialog.setLeftBtnStr(siLeftBtn);
        mXLTwoButtonDialog.setLeftBtnListener(leftBootBtnListener);
        mXLTwoButtonDialog.setRightBtnStr(siRightBtn);
        mXLTwoButtonDialog.setRightBtnListener(rightBootBtnListener);
        if (cancelListener != null) {
            mXLTwoButtonDialog.setOnCancelListener(cancelListener);
            mXLTwoButtonDialog.setCancelable(true);
        }

        mXLTwoButtonDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Same sizing as the one-button dialog: half the default display width, with the
                // view's context cast to Activity.
                Dialog myDialog = (Dialog) dialog;
                Window window = myDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams attr = myDialog.getWindow().getAttributes();
                    attr.width = (int)(((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth() * 0.5);
                    myDialog.getWindow().setAttributes(attr);
                }

            }
        });

        if (!mXLTwoButtonDialog.isShowing()) {
            mXLTwoButtonDialog.show();
        }
    }

    // 切换是否显示操作栏的状态
    public void switchControlBarVisibleAutoHide() {
        // Toggles the bars. After showing them it starts the 5 s auto-hide, which showControlBar
        // alone does not do.
        if (isControlBarVisible()) {
            hideControlBar(false);
        } else {
            showControlBar();
            autoHideControlBar(true);
        }
    }

    // 切换锁屏状态
    public void switchScreenLock() {
        // Acts only in Locking_None and Locking_LockButton; any other lock state makes the call do
        // nothing. Locking hides the bars with a delay so the lock icon remains tappable for 3 s,
        // then swaps the icon.
        XLLogVod.d(TAG, "func switchScreenLock");
        if (mViewLockState == ViewLockState.Locking_None) {
            hideControlBar(true);
            setScreenLock(true);
            mBtnLock.setImageResource(R.drawable.vod_player_btn_lock);
        } else if (mViewLockState == ViewLockState.Locking_LockButton) {
            // 展开控制条
            setScreenLock(false);
            showControlBar();
            mBtnLock.setImageResource(R.drawable.vod_player_btn_lock_open);
        }
    }

    public void updateCenterProgressView(int iLongProgress) {
        // Ignored while the plain center progress view is hidden.
        if (mCenterProgressView.getVisibility() == View.VISIBLE) {
            mCenterProgressView.setProgress(iLongProgress);
        }
    }

    public void updateCenterProgressWithText(int iProgress) {
        // The label is rebuilt from the same value with VodUtil.formatTime, so the bar and the
        // text stay in step.
        if (mCenterProgressWithTextView.getVisibility() == View.VISIBLE ) {
            String siProgress = VodUtil.formatTime(getContext(), iProgress);
            mCenterProgressWithTextView.setProgress(iProgress);
            mCenterProgressWithTextView.setText(siProgress);
            XLLogVod.i(TAG, "updateCenterProgressWithText progress : "+ iProgress);
        }
    }

    // 更新下一集按钮
    public void updateNextBtnImg(boolean bNextSong) {
        if (mControlBarView != null) {
            mControlBarView.updateNextBtnImg(bNextSong);
        }
    }

    // 设置播放按钮是暂停还是播放
    public void updatePlayBtnImg(boolean bPlay) {
        if (mControlBarView != null) {
            mControlBarView.updatePlayBtnImg(bPlay);
        }
    }

    // 更新播放进度
    public void updateProgress(int iCurPlayMs, String siTimePassed, int iVideoDuration) {
        // Negative positions are ignored. Only the seek bar position is updated; the elapsed-time
        // text comes from updateTimeElap.
        if (iCurPlayMs >= 0) {
            mControlBarView.setVideoProgressSeekBarProgress(iCurPlayMs);
        }
    }

    public void updateSecondProgress(int iCurPlayMs) {
        // Sets the seek bar's secondary progress; negative values are ignored.
        if (iCurPlayMs >= 0) {
            mControlBarView.setVideoProgressSeekBarSecondaryProgress(iCurPlayMs);
        }
    }

    public void updateTimeElap(String siTimePassed) {
        // Null or empty text is ignored, so the last shown elapsed time stays.
        if (!TextUtils.isEmpty(siTimePassed)) {
            if (mControlBarView != null) {
                mControlBarView.setTimeElap(siTimePassed);
            }
        }
    }
}
