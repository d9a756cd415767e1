/*
 * Wraps a native media player: the Java side keeps the listeners, the keep-screen-on state and the
 * display surface, and the playback calls go straight to native methods. native_setup is handed a
 * weak reference to the player. Events come back through postEventFromNative, which maps the
 * native's extended codes in the 1000 range onto the basic MsgID codes. It then queues them on an
 * EventHandler bound to a Looper, so every listener runs on that Looper's thread. start, pause,
 * stop, reset and release each call stayAwake before the matching native call, keeping the
 * keep-screen-on state in step with playback.
 */
package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.lang.ref.WeakReference;

public class SoftMediaPlayer extends OriginalMediaPlayer {
    private final static String TAG = SoftMediaPlayer.class
            .getSimpleName();

    /**
     * Only read in the shown Java code, by EventHandler.handleMessage. While it is 0, queued
     * events are discarded instead of reaching listeners; any other value must come from native
     * code.
     */
    private int mNativeContext = 0;

    /**
     * The Surface last passed to _setVideoSurface, or null after the display has been cleared.
     */
    private Surface mSurface = null;
    
    /**
     * The holder whose keep-screen-on flag updateSurfaceScreenOn drives. It is also the holder
     * given to EGLUtil in setDisplay.
     */
    private SurfaceHolder mSurfaceHolder = null;
    private EventHandler mEventHandler = null;

    private OnPreparedListener mPreparedListener;
    private OnErrorListener mErrorListener;
    private OnInfoListener mInfoListener;

    private OnBufferingUpdateListener mBufferingUpdateListener;
    private OnSeekCompleteListener mSeekCompleteListener;
    private OnCompletionListener mCompletionListener;
    private OnVideoSizeChangedListener mVideoSizeChangedListener;

    /**
     * The screen is kept on only while both this flag and mStayAwake are true: this one is set by
     * the caller, and mStayAwake follows start and pause.
     */
    private boolean mScreenOnWhilePlaying = false;
    private boolean mStayAwake = false;
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Default constructor.
     * <p>
     * When done with the MediaPlayer, you should call {@link #release()}, to
     * free the resources.
     * </p>
     */
    public SoftMediaPlayer() {

        // Events are delivered on the creating thread if it has a Looper, otherwise on the main
        // thread. If neither exists, mEventHandler stays null and postEventFromNative drops every
        // event.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // A failure here is only logged; construction still goes on to native_setup.
        try {
			new RegisterCodec();
		} catch (Exception e) {
			XLLogVod.w(TAG,
					"Error: failed to register codecs!");
		}
        /**
         * Native setup requires a weak reference to our object.
         */
        native_setup(new WeakReference<SoftMediaPlayer>(this));
    }

    /**
     * Acquires the WakeLock when awake is true and releases it otherwise, if
     * there is a WakeLock.
     */
    private void stayAwake(boolean awake) {
        // The isHeld checks keep acquire and release paired, so repeated start or pause calls
        // never acquire twice or release a lock that is not held. While mWakeLock is null only
        // the keep-screen-on state is updated.
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    /**
     * Called whenever either flag or the holder changes. Without a holder it does nothing, so
     * setDisplay calls it again to apply the current state to a newly attached holder.
     */
    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /*
     * Update the MediaPlayer surface. Call after setting a new display
     * surface.
     */
    private native void _setVideoSurface(Surface surface);

    /**
     * Holds two sets of codes. One set uses the same values as the codes EventHandler switches on.
     * The other is the native extended set from 1000 upward, which postEventFromNative rewrites
     * into the first set before queueing.
     */
    private class MsgID{
	    public static final int MEDIA_NOP = 0;
	    public static final int MEDIA_PREPARED = 1;
	    public static final int MEDIA_PLAYBACK_COMPLETE = 2;
	    public static final int MEDIA_BUFFERING_UPDATE = 3;
	    public static final int MEDIA_SEEK_COMPLETE = 4;
	    public static final int MEDIA_SET_VIDEO_SIZE = 5;
	    public static final int MEDIA_ERROR = 100;
	    public static final int MEDIA_INFO = 200;
	
	    public static final int MEDIA_INFO_FRAMERATE_VIDEO = 900;
	    public static final int MEDIA_INFO_FRAMERATE_AUDIO = 901;
	    public static final int MEIDA_INFO_UNKNOWN = 1;
	    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
	    public static final int MEDIA_INFO_BUFFERING_START = 701;
	    public static final int MEDIA_INFO_BUFFERING_END = 702;
	    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
	    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
	    public static final int MEIDA_INFO_METADATA_UPDATE = 802;
	
	    public static final int MEDIA_INFO_PREPARED = 1000;
	    public static final int MEDIA_INFO_COMPLETED = 1001;
	    public static final int MEDIA_INFO_PLAYERROR = 1002;
	    public static final int MEDIA_INFO_START_LOADING = 1003;
	    public static final int MEDIA_INFO_END_LOADING = 1004;
	    public static final int MEDIA_INFO_NETWORK_DISSCONNECTED = 1005;
	    public static final int MEDIA_INFO_DATA_SOURCE_ERROR = 1006;
	    public static final int MEDIA_INFO_PREPARE_ERROR = 1007;
	    public static final int MEDIA_INFO_NETWORK_ERROR = 1008;
	    public static final int MEDIA_INFO_SEEK_ERROR = 1009;
	
	    public static final int MEDIA_INFO_READY_PLAY_PERCENT = 1021;
	    public static final int MEDIA_INFO_BUFFERING_UPDATE = 1031;
	    public static final int MEDIA_INFO_SET_VIDEO_SIZE = 1030;
    }

    /**
     * Register a callback to be invoked when the media source is ready for
     * playback.
     * 
     * @param listener
     *            the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media source has been
     * reached during playback.
     * 
     * @param listener
     *            the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    /**
     * Register a callback to be invoked when an error occurs during playback or
     * setup.
     * 
     * @param listener
     *            the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * Register a callback to be invoked when an info/warning is available.
     * 
     * @param listener
     *            the callback that will be run
     */
    public void setOnInfoListener(OnInfoListener listener) {
        mInfoListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.mSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(
            OnVideoSizeChangedListener listener) {
        this.mVideoSizeChangedListener = listener;
    }

    public native void setVideoOrientation(int i4Orientation);

    public native void setHttpUserAgent(String userAgent);

    /**
     * Sets the data source.
     * 
     * @param path
     *            the content to fetch media data from
     */
    public native void setDataSource(String path);
    public native void loadSubtitleFromFile(String path);
    public native void unloadSubtitleFile();

    public native void setSubtitleCachePath(String path);
    public native void prepare();
    /**
     * Prepares the player for playback, asynchronously.
     */
    public native void prepareAsync();

    /**
     * Starts or resumes playback.
     */
    public void start() {
        // Marks the player as awake before native playback begins, so the holder's keep-screen-on
        // is already set when frames start.
        stayAwake(true);
        _start();
    }

    public native void setAudioStreamType(int streamType);

    /**
     * Pauses playback. Call start() to resume.
     * 
     */
    public void pause() {
        // Clears the awake state first, so the screen may turn off once paused.
        stayAwake(false);
        _pause();
    }

    public native boolean isPlaying();
    public native boolean isSeeking();
    public native void seekTo(int secs);
    public native void changeVideoSize(int w, int h);
    public native int getCurrentPosition();
    public native int getDuration();
    public native int getVideoWidth();
    public native int getVideoHeight();
    public native int getSubtitleType();
    public native int getDataSourceSpeed();


    /**
     * Releases resources associated with this MediaPlayer object and clears
     * all listeners.
     */
    public void release() {
        // Listeners are cleared before _release. Any event still queued on the handler then finds
        // null listeners and does nothing.
        stayAwake(false);
        updateSurfaceScreenOn();
        mPreparedListener = null;
        mBufferingUpdateListener = null;
        mCompletionListener = null;
        mSeekCompleteListener = null;
        mErrorListener = null;
        mVideoSizeChangedListener = null;
        mInfoListener = null;
        _release();
    }

    /**
     * Resets the MediaPlayer to its uninitialized state.
     */
    public void reset() {
        // Unlike release, the listeners stay registered, so the same callbacks fire after the
        // player is set up again.
        stayAwake(false);
        _reset();
    }

    /**
     * Control whether we should use the attached SurfaceHolder to keep the
     * screen on while video playback is occurring.
     * 
     * @param screenOn
     *            Supply true to keep the screen on, false to allow it to turn
     *            off.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Repeated calls with the same value do not touch the holder.
        if (mScreenOnWhilePlaying != screenOn) {
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * Lets native resources be freed when the object is garbage collected, even if release was
     * never called.
     */
    protected void finalize() {
        native_finalize();
    }

    /**
     * mediaplayer_ref matches the WeakReference built in the constructor for native_setup. Once
     * the player has been collected, get() returns null and the event is dropped. obtainMessage
     * copies what, arg1, arg2 and obj into the Message, so only the codes rewritten below differ
     * from what arrived.
     */
    private static void postEventFromNative(Object mediaplayer_ref,
            int what, int arg1, int arg2, Object obj) {
        SoftMediaPlayer mp = (SoftMediaPlayer) ((WeakReference) mediaplayer_ref)
                .get();
        if (mp == null) {
            return;
        }

        if (mp.mEventHandler != null) {
            Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            switch (m.what) {
                // The frame-rate codes are logged here and still queued unchanged; the handler has
                // no case for them and reaches its default branch.
                case MsgID.MEDIA_INFO_FRAMERATE_VIDEO:
                    XLLogVod.d(TAG, "Video frame rate: " + arg1);
                    break;
                case MsgID.MEDIA_INFO_FRAMERATE_AUDIO:
                    XLLogVod.d(TAG, "Audio frame rate: " + arg1);
                    break;
                default:

                    // Maps each extended code onto a basic one. For example, what =
                    // MEDIA_INFO_PREPARED (1000) becomes MEDIA_PREPARED (1). what =
                    // MEDIA_INFO_SEEK_ERROR (1009) becomes MEDIA_ERROR (100) with arg1 = 1009 and
                    // arg2 unchanged, so the error listener receives the specific failure as its
                    // first extra. Codes not listed pass through as sent.
                    if (m.what == MsgID.MEDIA_INFO_PREPARED) {
                        XLLogVod.d(TAG,"MEDIA_INFO_PREPARED is received");
                        m.what = MsgID.MEDIA_PREPARED;

                    } else if (m.what == MsgID.MEDIA_INFO_COMPLETED) {
                        XLLogVod.d(TAG,"MEDIA_INFO_COMPLETED is received");
                        m.what = MsgID.MEDIA_PLAYBACK_COMPLETE;

                    } else if (m.what == MsgID.MEDIA_INFO_SET_VIDEO_SIZE) {
                        XLLogVod.d(TAG,"MEDIA_INFO_SET_VIDEO_SIZE is received");
                        m.what = MsgID.MEDIA_SET_VIDEO_SIZE;
                        m.arg1 = arg1;
                        m.arg2 = arg2;

                    } else if (m.what == MsgID.MEDIA_INFO_BUFFERING_UPDATE) {
                        XLLogVod.d(TAG,"MEDIA_INFO_BUFFERING_UPDATE is received");
                        m.what = MsgID.MEDIA_BUFFERING_UPDATE;
                        m.arg1 = arg1;
                        m.arg2 = arg2;

                    }else if (m.what == MsgID.MEDIA_INFO_DATA_SOURCE_ERROR) {
                        XLLogVod.d(TAG,"MEDIA_INFO_DATA_SOURCE_ERROR is received");
                        m.what = MsgID.MEDIA_ERROR;
                        m.arg1 = MsgID.MEDIA_INFO_DATA_SOURCE_ERROR;

                    } else if (m.what == MsgID.MEDIA_INFO_PREPARE_ERROR) {
                        XLLogVod.d(TAG,"MEDIA_INFO_PREPARE_ERROR is received");
                        m.what = MsgID.MEDIA_ERROR;
                        m.arg1 = MsgID.MEDIA_INFO_PREPARE_ERROR;

                    } else if (m.what == MsgID.MEDIA_INFO_NETWORK_ERROR) {
                        XLLogVod.d(TAG,"MEDIA_INFO_NETWORK_ERROR is received");
                        m.what = MsgID.MEDIA_ERROR;
                        m.arg1 = MsgID.MEDIA_INFO_NETWORK_ERROR;

                    } else if (m.what == MsgID.MEDIA_INFO_NETWORK_DISSCONNECTED) {
                        XLLogVod.d(TAG,"MEDIA_INFO_NETWORK_DISSCONNECTED is received");
                        m.what = MsgID.MEDIA_ERROR;
                        m.arg1 = MsgID.MEDIA_INFO_NETWORK_DISSCONNECTED;

                    } else if (m.what == MsgID.MEDIA_INFO_SEEK_ERROR) {
                        XLLogVod.d(TAG,"MEDIA_INFO_SEEK_ERROR is received");
                        m.what = MsgID.MEDIA_ERROR;
                        m.arg1 = MsgID.MEDIA_INFO_SEEK_ERROR;
                    }

                    break;
            }
            // Queueing instead of calling listeners here moves every callback off the calling
            // thread and onto the handler's Looper thread.
            mp.mEventHandler.sendMessage(m);
        }
    }

    private static native void registerAVcodec();
    
    /**
     * Inner class: the listener fields it reads belong to the enclosing player and are read when
     * each message is handled, not when it is queued.
     */
    private class EventHandler extends Handler {
        SoftMediaPlayer mp = null;

        public EventHandler(SoftMediaPlayer mp, Looper looper) {
            super(looper);
            this.mp = mp;
        }

        @Override
        public void handleMessage(Message msg) {

            // Covers messages still queued after the player was torn down, as well as a player
            // whose native context was never set.
            if (mp == null || mp.mNativeContext == 0) {
                XLLogVod.w(TAG,
                        "mediaplayer went away with unhandled events");
                return;
            }

            switch (msg.what) {
                case MsgID.MEDIA_NOP:
                    break;

                case MsgID.MEDIA_PREPARED:
                    XLLogVod.d(TAG,"MEDIA_PREPARED is received");
                    // Each branch checks for null because any listener may be unset, or cleared by
                    // release while the message waited in the queue.
                    if (mPreparedListener != null)
                        mPreparedListener.onPrepared(mp);
                    return;

                case MsgID.MEDIA_PLAYBACK_COMPLETE:
                    XLLogVod.d(TAG,"MEDIA_PLAYBACK_COMPLETE is received");
                    if (mCompletionListener != null)
                        mCompletionListener.onCompletion(mp);
                    return;

                case MsgID.MEDIA_BUFFERING_UPDATE:
                    if (mBufferingUpdateListener != null)
                        mBufferingUpdateListener.onBufferingUpdate(mp,
                                msg.arg1);
                    return;

                case MsgID.MEDIA_SEEK_COMPLETE:
                    XLLogVod.d(TAG,"MEDIA_SEEK_COMPLETE is received");
                    if (mSeekCompleteListener != null)
                        mSeekCompleteListener.onSeekComplete(mp);
                    return;

                case MsgID.MEDIA_SET_VIDEO_SIZE:
                    XLLogVod.d(TAG,"MEDIA_SET_VIDEO_SIZE is received");
                    if (mVideoSizeChangedListener != null)
                        mVideoSizeChangedListener.onVideoSizeChanged(mp,
                                msg.arg1, msg.arg2);
                    return;

                // Through the fall-through below, the buffering listener is also told 0 after
                // every error, the same value MEDIA_INFO_START_LOADING sends.
                case MsgID.MEDIA_ERROR:
                    XLLogVod.d(TAG,"Error: (" + "arg1 = " + msg.arg1 + ", " + "arg2 = "
                                    + msg.arg2 + ")");
                    if (mErrorListener != null)
                        mErrorListener.onError(mp, msg.arg1, msg.arg2);
                    // falls through to MEDIA_INFO_START_LOADING

                case MsgID.MEDIA_INFO_START_LOADING:
                    XLLogVod.d(TAG,"MEDIA_INFO_START_LOADING is received");
                    if (mBufferingUpdateListener != null)
                        mBufferingUpdateListener.onBufferingUpdate(mp, 0);
                    return;

                // The info listener always gets extra 0 here; msg.arg1 is not forwarded.
                case MsgID.MEDIA_INFO_BUFFERING_START:
                    if (mInfoListener != null)
                        mInfoListener.onInfo(mp,
                                MsgID.MEDIA_INFO_BUFFERING_START, 0);
                    return;

                case MsgID.MEDIA_INFO_BUFFERING_END:
                    if (mInfoListener != null)
                        mInfoListener.onInfo(mp,
                                MsgID.MEDIA_INFO_BUFFERING_END, 0);
                    return;

                // Reports full buffering (100) to the buffering listener, the counterpart of the 0
                // sent for MEDIA_INFO_START_LOADING.
                case MsgID.MEDIA_INFO_END_LOADING:
                    XLLogVod.d(TAG,"MEDIA_INFO_END_LOADING is received");
                    if (mBufferingUpdateListener != null)
                        mBufferingUpdateListener.onBufferingUpdate(mp, 100);
                    return;

                // Unlike the buffering cases, the native's arg1 is passed on as the extra.
                case MsgID.MEDIA_INFO_READY_PLAY_PERCENT:
                    if (mInfoListener != null)
                        mInfoListener.onInfo(mp, MsgID.MEDIA_INFO_READY_PLAY_PERCENT, msg.arg1);
                    return;
                    
                // Any code without a case ends here and is only logged. That includes MEDIA_INFO
                // and the frame-rate codes queued above.
                default:
                    XLLogVod.e(TAG,
                            "Unknown message tyupe " + msg.what);
                    return;
            }
        }

    };

    private final native void native_setup(Object mediaplayer_this);

    private final native void native_finalize();

    static final native void native_init();

    private static final native void native_set_egl_path(String path);

    private static synchronized native int getFileDuration(String path);

    private native int native_suspend_resume(boolean suspend);

    /**
     * Starts or resumes playback.
     */
    private native void _start();

    /**
     * Stops playback after playback has been stopped or paused.
     */
    public void stop() {
        stayAwake(false);
        _stop();
    }

    private native void _stop();

    /**
     * Pauses playback. Call start() to resume.
     */
    private native void _pause();

    private native void _release();

    /*
     * Reset the MediaPlayer to its uninitialized state. After calling this
     * method, you will have to initialize it again by setting the data source
     * and calling prepare().
     */
    private native void _reset();

    /**
     * Always returns null, so callers get no track list from this player.
     */
    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        return null;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mBufferingUpdateListener = listener;
    }

    /**
     * Passing null detaches the video: _setVideoSurface then receives null. For a real holder, the
     * pixel format is set before its Surface is fetched and handed to native code. The
     * keep-screen-on state is then reapplied to the new holder.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
        EGLUtil.setSurfaceHolder(mSurfaceHolder);
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setFormat(PixelFormat.RGB_565);
            mSurface = mSurfaceHolder.getSurface();
        }else{
            mSurface = null;
        }
        _setVideoSurface(mSurface);
        updateSurfaceScreenOn();
    }

    /**
     * The cast on the null branch selects the SurfaceHolder overload; a bare null would be
     * ambiguous between the two setDisplay overloads and would not compile.
     */
    @Override
    public void setDisplay(SurfaceView sv) {
        if (sv != null) {
            setDisplay(sv.getHolder());
        }else{
        	setDisplay((SurfaceHolder)null);
        }
    }
}
