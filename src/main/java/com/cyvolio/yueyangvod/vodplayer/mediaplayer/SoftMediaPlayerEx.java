/*
 * Adapts the OriginalMediaPlayer interface onto an APlayerAndroid instance created in the
 * constructor. setDataSource only stores the path, and prepareAsync opens it. The library's
 * open-success callback then becomes onPrepared. Buffer-progress callbacks become info events:
 * buffering start, ready-to-play percent and buffering end, tracked with mBuffering. Callbacks are
 * registered once in the constructor and read the listener fields when they fire, so listeners set
 * later are still used.
 */
package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.util.ArrayList;
import java.util.Map;

public class SoftMediaPlayerEx extends OriginalMediaPlayer {
    private static String TAG = SoftMediaPlayerEx.class.getSimpleName();
    private APlayerAndroid mAPlayerAndroid;
    private OnPreparedListener mPreparedListener;
    private OnErrorListener mErrorListener;
    private OnInfoListener mInfoListener;

    private OnBufferingUpdateListener mBufferingUpdateListener;
    private OnSeekCompleteListener mSeekCompleteListener;
    private OnCompletionListener mCompletionListener;
    private OnVideoSizeChangedListener mVideoSizeChangedListener;

    private String mVideoPath;
    private boolean mScreenOnWhilePlaying = false;
    
    private SurfaceHolder mSurfaceHolder = null;

    /**
     * True from the first progress report below 100 until a report of exactly 100. It lets only
     * the first report of a buffering spell raise BUFFERING_START, while later ones report a
     * percentage.
     */
    private boolean mBuffering = false;

    public SoftMediaPlayerEx() {
        XLLogVod.i(TAG, "SoftMediaPlayerEx enter");
        mAPlayerAndroid = new APlayerAndroid();

        mAPlayerAndroid.setOnOpenSuccessListener(new APlayerAndroid.OnOpenSuccessListener() {

            @Override
            public void onOpenSuccess() {
                XLLogVod.i(TAG, "setOnOpenSuccessListener");
                if (null != mPreparedListener)
                    mPreparedListener.onPrepared(SoftMediaPlayerEx.this);
            }
        });

        mAPlayerAndroid.setOnBufferListener(new APlayerAndroid.OnBufferListener() {

            @Override
            public void onBuffer(int progress) {
                XLLogVod.i(TAG, "onBuffer i = " + progress);
                // Trace for progress 30, 60, 100: 30 sets mBuffering and sends
                // MEDIA_INFO_BUFFERING_START. 60 sends MEDIA_INFO_READY_PLAY_PERCENT with extra 59
                // (progress minus 1). 100 clears mBuffering and sends MEDIA_INFO_BUFFERING_END. A
                // 100 that arrives while not buffering sends nothing, and the first value of a
                // spell is never reported as a percentage.
                if (progress != 100) { // 缓冲中 1--100
                    if (!mBuffering) {
                        mBuffering = true;
                        if (null != mInfoListener)
                            mInfoListener.onInfo(SoftMediaPlayerEx.this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                    } else if (null != mInfoListener)
                        mInfoListener.onInfo(SoftMediaPlayerEx.this, MediaPlayerProxy.MEDIA_INFO_READY_PLAY_PERCENT, progress - 1); // ready-to-play percent

                } else if (mBuffering) { // 缓冲结束
                    mBuffering = false;
                    if (null != mInfoListener)
                        mInfoListener.onInfo(SoftMediaPlayerEx.this, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);

                }

            }
        });

        mAPlayerAndroid.setOnPlayStateChangeListener(new APlayerAndroid.OnPlayStateChangeListener() {

            @Override
            public void onPlayStateChange(int param1, int param2) {
                XLLogVod.i(TAG, "onPlayStateChange param1 = " + param1 + " param2 =" + param2);

                if (param1 == 0 && param2 == 6 && mCompletionListener != null) {
                }
            }
        });

    }

    @Override
    public ArrayList<Map<String, String>> getAudioTrackList() {
        if (mAPlayerAndroid != null) {
            String audioTrackList = mAPlayerAndroid.getConfig(402);
            XLLogVod.i(TAG, "audioTrackList=" + audioTrackList);
            return new ArrayList<Map<String, String>>();//TODO 转换成标准List
        } else {
            return new ArrayList<Map<String, String>>();//TODO 转换成标准List
        }

    }

    /**
     * Falls back to 0 without a player, and logs the position on every call.
     */
    @Override
    public int getCurrentPosition() {
        int position = 0;
        if (mAPlayerAndroid != null) {
            position = mAPlayerAndroid.getPosition();
            XLLogVod.i(TAG, "position=" + position);
            return position;
        } else {
            return position;
        }
    }

    /**
     * Returns -1, not 0, when there is no player instance.
     */
    @Override
    public int getDuration() {
        if (mAPlayerAndroid != null) {
            return mAPlayerAndroid.getDuration();
        } else {
            return -1;
        }
    }

    public ArrayList<Map<String, String>> getSubtitleList() {
        if (mAPlayerAndroid != null) {
            String subtitleList = mAPlayerAndroid.getConfig(505);
            XLLogVod.i(TAG, "subtitleList=" + subtitleList);
            return new ArrayList<Map<String, String>>();//TODO 转换成标准List
        } else {
            return new ArrayList<Map<String, String>>();//TODO 转换成标准List
        }

    }

    /**
     * Without a player both dimensions fall back to 1, not 0.
     */
    @Override
    public int getVideoHeight() {
        if (mAPlayerAndroid != null)
            return mAPlayerAndroid.getVideoHeight();
        else
            return 1;
    }

    @Override
    public int getVideoWidth() {
        if (mAPlayerAndroid != null)
            return mAPlayerAndroid.getVideoWidth();
        else
            return 1;
    }

    /**
     * Player states 4 and 5 both count as playing; every other state, and a missing player, gives
     * false.
     */
    @Override
    public boolean isPlaying() {
        if (mAPlayerAndroid != null) {
            int state = mAPlayerAndroid.getState();
            if (state == 4 || state == 5) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void pause() {
        if (mAPlayerAndroid != null)
            mAPlayerAndroid.pause();
    }

    @Override
    public void prepare() {
    }

    /**
     * Needs setDataSource first: with no stored path nothing is opened, and the prepared listener
     * is never called.
     */
    @Override
    public void prepareAsync() {
        if (mAPlayerAndroid != null) {
        	if (null != mVideoPath) {
        		mAPlayerAndroid.open(mVideoPath);
        	}
        }
    }

    /**
     * Closes the open media before destroying the library instance.
     */
    @Override
    public void release() {
        XLLogVod.i(TAG, "release enter");
        if (mAPlayerAndroid != null) {
            mAPlayerAndroid.close();
            mAPlayerAndroid.destroy();
        }
    }

    @Override
    public void reset() {
    }

    /**
     * msec is passed unchanged to setPosition.
     */
    @Override
    public void seekTo(int msec) {
        XLLogVod.i(TAG, "seekTo " + msec);
        if (mAPlayerAndroid != null)
            mAPlayerAndroid.setPosition(msec);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    /**
     * Opening is deferred until prepareAsync.
     */
    @Override
    public void setDataSource(String path) {
        mVideoPath = path;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
    }

    /**
     * Only a non-null view is attached through setView; a null view is just logged and nothing is
     * sent to the player.
     */
    @Override
    public void setDisplay(SurfaceView sv) {
        XLLogVod.i(TAG, "setDisplay(SurfaceView sv) enter");
        if (mAPlayerAndroid != null) {
            XLLogVod.i(TAG, "setDisplay(SurfaceView sv) enter mAPlayerAndroid != null");
            if (sv == null) {
                XLLogVod.i(TAG, "setDisplay(SurfaceView sv) enter sv == null");
            } else {
                mAPlayerAndroid.setView(sv);
                XLLogVod.i(TAG, "setDisplay(SurfaceView sv) sv != null");
            }
        }
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mBufferingUpdateListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }
    
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    	mInfoListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
    	mPreparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.mSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        this.mVideoSizeChangedListener = listener;
    }

    /**
     * Acts only on a change of value. Here the flag alone decides keep-screen-on, with no tie to
     * whether playback is running.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            mScreenOnWhilePlaying = screenOn;
            if (mSurfaceHolder != null) {
                mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying);
            }
        }
    }

    @Override
    public void start() {
        if (mAPlayerAndroid != null)
        	mAPlayerAndroid.play();
    }

    /**
     * Stops by calling close, the same call release makes before destroy.
     */
    @Override
    public void stop() {
        if (mAPlayerAndroid != null)
            mAPlayerAndroid.close();
    }

}
