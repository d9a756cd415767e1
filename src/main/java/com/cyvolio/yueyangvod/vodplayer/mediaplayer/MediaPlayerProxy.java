/*
 * Wraps an inner player behind the MediaPlayer API and chooses between a system-backed player and
 * a native soft player, switching to the soft one when the system one fails. Callers use it like a
 * MediaPlayer. setDataSource creates the inner player, setDisplay registers a surface callback,
 * and prepareAsync waits until the surface exists. The proxy keeps its own state in mMPState and
 * checks each guarded call against it in verifyState. The internal listeners update that state and
 * pass events on to the caller's listeners with the proxy as the source. Static helpers load the
 * native libraries and probe the CPU.
 */
package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

// 这个类提供了对于系统MediaPlayer的包装，以达到控制播放用何种播放器的目的
// 要做到不同版本的系统都能够兼容，请遵循API文档中注明的标准来使用MediaPlayerProxy
public class MediaPlayerProxy extends MediaPlayer {
	private static final String TAG = MediaPlayerProxy.class.getSimpleName();
	
	public static final String NATIVE_LIBRARY_VERSION 			="2.1.3.16";
	public static final String VERSION 							= "2.1.3.19";
	public static String CPU_ABI_ARMV7A 						= "armeabi-v7a";
	public static String CPU_ABI_ARM 							= "armeabi";
	public static String CPU_ABI_X86 							= "x86";
	public static String CPU_ABI_MIPS 							= "mips";
	/**
	 * Set before the load is attempted, so loadLibraries runs its body at most once per process
	 * even when loading fails. A later attempt has to go through loadLibrariesByPath.
	 */
	private static boolean HAVE_LOAD							= false;
	
	public enum MediaPlayerType {
		MediaPlayer_Undefined,				// 由系统判定使用哪种Player
		MediaPlayer_System,					// 使用系统提供的MediaPlayer
		MediaPlayer_SoftPlayer				// 使用软解播放器
	}
	// 播放器状态
	public class MPS {
		public static final int ERROR               =-1;
	    public static final int UNINITIALIZED       =0;
	    public static final int IDLE                =1;
	    public static final int INITIALIZED         =2;
	    public static final int PREPARING           =3;
	    public static final int PREPARED            =4;
	    public static final int STARTED             =5;
	    public static final int PAUSED              =6;
	    public static final int STOPPED             =7;
	    public static final int END                 =8;
	    public static final int PLAYBACKCOMPLETED   =9;
	    public static final int SEEKING 			=10;
	}
	
	/**
	 * The codes only need to be distinct, because verifyState matches on them to find the states
	 * that forbid each call.
	 */
	private class MPAction {
		public static final int GETCURRENTPOSITION		=30;
		public static final int GETDURATION				=35;
		public static final int GETVIDEOHEIGHT			=40;
		public static final int GETVIDEOWIDTH			=45;
		public static final int ISPLAYING				=50;
		public static final int PAUSE					=55;
		public static final int PREPARE					=60;
		public static final int PREPAREASYNC			=65;
		public static final int RELEASE					=70;
		public static final int RESET					=75;
		public static final int SEEKTO					=80;
		public static final int SETAUDIOSTREAMTYPE		=85;
		public static final int SETDATASOURCE			=90;
		public static final int START					=95;
		public static final int STOP					=100;
	}
	
	/**
	 * Each value is a separate bit, so a combined subtitle type can be tested with a bitwise and.
	 */
	public class SubtiteType {
		public static final int NONE       =0;
		public static final int INNERTEXT  =1;
		public static final int INNERBITMAP=2;
		public static final int OUTERTEXT  =4;
		public static final int OUTERBITMAP=8;
	}
	
	/**
	 * Created lazily by setDataSource and dropped by release. reset keeps it and resets it in
	 * place.
	 */
	private OriginalMediaPlayer mInnerPlayer     		= null;
	public static final int MEDIA_INFO_READY_PLAY_PERCENT = 1021;
	/**
	 * True when the inner player is the soft player. tryChangeToSoftPlayer checks it so the
	 * fallback starts only from the system player, and setDisplay uses it to pick the surface
	 * type.
	 */
	private boolean 		isUseUPlayer				= false;
	private SurfaceView 	mSurfaceView 				= null; 
	private SurfaceHolder 	mHolder 					= null;
	private boolean       	mInnerDisplaySet			= false;
	
	private int           	mMPState             		= MPS.IDLE;
	/**
	 * Holds the state recorded at the last seekTo or state-changing call. onSeekComplete copies it
	 * back into mMPState.
	 */
	private int           	mMPLastState         		= MPS.IDLE;
	private String        	mPath                		= null;
	/**
	 * While this is -1, both prepare paths apply STREAM_MUSIC instead.
	 */
	private int           	mAudioStreamType     		= -1;	// 未设定
	/**
	 * Gates both prepare paths. While it is false they return without preparing and leave the
	 * state INITIALIZED, so surfaceCreated can pick it up later.
	 */
	private boolean       	mIsSurfaceCreated    		= false;
	private int           	mVideoWidth 				= 0;
	private int           	mVideoHeight				= 0;
	/**
	 * False means mVideoWidth and mVideoHeight are still pending, and _prepare pushes them to the
	 * inner player once.
	 */
	private boolean       	mSetVideoSize				= false;
	/**
	 * createInnerPlayer reads this and fills it in, and tryChangeToSoftPlayer forces it to the
	 * soft player.
	 */
	private MediaPlayerType mPlayerTypeHint 			= MediaPlayerType.MediaPlayer_Undefined;
	
	private OnBufferingUpdateListener mOuterBufferingUpdateListener = null;
	private OnCompletionListener 	  mOuterCompletionListener      = null;
	private OnErrorListener           mOuterErrorListener           = null;
	private OnInfoListener            mOuterInfoListener            = null;
	private OnPreparedListener        mOuterPreparedListener        = null;
	private OnSeekCompleteListener    mOuterSeekCompleteListener    = null;
	private OnVideoSizeChangedListener mOuterVideoSizeChangedListener = null;
	
	private Callback mCallback = null;
	
	/**
	 * Supplies the player type when the hint is undefined, and a new SurfaceView when switching to
	 * the soft player. Without a callback, no fallback happens.
	 */
	public interface Callback {
		MediaPlayerType onGetPlayerType();	// 获取制定播放器类型
		SurfaceView onRecreateSurface();	// 播放失败通知，以便上层重新创建Surface
	}
	
	public MediaPlayerProxy() {
		mInnerPlayer = null;
		mHolder = null;
		mInnerDisplaySet = false;
		mPath = null;
		mMPState = MPS.IDLE;
		mMPLastState = MPS.IDLE;
	}
	
	/**
	 * Static, so the task holds only the inner player and not the proxy. release hands the player
	 * over so its release runs on a background thread instead of the caller's thread.
	 */
	static class ReleaseAsyncTask extends AsyncTask<Void, Void, Void> {            
        private OriginalMediaPlayer mPlayer = null;   

        public ReleaseAsyncTask(OriginalMediaPlayer player) {
            mPlayer = player;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            mPlayer.release();
            mPlayer = null;
            
            return null;
        }
	}
	
	/**
	 * Each internal listener below re-issues its event to the caller's listener, with the proxy
	 * rather than the inner player as the source.
	 */
	private OnBufferingUpdateListener mBufferingUpdateListener = new OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if(mOuterBufferingUpdateListener != null) {
				mOuterBufferingUpdateListener.onBufferingUpdate(MediaPlayerProxy.this, percent);
			}
		}
	};
	
	private OnCompletionListener mCompletionListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			XLLogVod.i(TAG, "onCompletion in MediaPlayerProxy");
			// The state is recorded before the caller is told, so a caller that reads getState
			// inside its callback sees PLAYBACKCOMPLETED.
			mMPState = MPS.PLAYBACKCOMPLETED;
            // Without a caller listener the proxy releases itself, ending in END with no inner
            // player.
            if(mOuterCompletionListener != null) {
    			mOuterCompletionListener.onCompletion(MediaPlayerProxy.this);
            }
            else {
            	// 默认完成就释放掉
            	release();
            }
		}
	};
	
	private OnErrorListener mErrorListener = new OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			XLLogVod.i(TAG, "OnErrorListener onError mp=" + mp + " extra=" + extra);
			// The fallback is tried first. If it succeeds, the caller's error listener is not told
			// at all.
			boolean bChanged = tryChangeToSoftPlayer();
			if(!bChanged) {
				if(mOuterErrorListener != null) {
					// OuterError返回false时，设置当前状态为MPS.ERROR
					if(!mOuterErrorListener.onError(MediaPlayerProxy.this, what, extra)) {
						mMPState = MPS.ERROR;
					}
				}
			}
			
			// The inner player gets true in every branch, whether or not anyone handled the error.
			return true;
		}
	};
	
	private OnInfoListener mInfoListener = new OnInfoListener() {
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			boolean ret = false;
			if(mOuterInfoListener != null) {
				ret = mOuterInfoListener.onInfo(MediaPlayerProxy.this, what, extra);
			}
			// Stays false when no caller listener is set.
			return ret;
		}
	};
	
	private OnPreparedListener mPreparedListener = new OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			mMPState = MPS.PREPARED;
			if(mOuterPreparedListener != null) {
				mOuterPreparedListener.onPrepared(MediaPlayerProxy.this);
			}
		}
	};
	
	private OnSeekCompleteListener mSeekCompleteListener = new OnSeekCompleteListener() {
		public void onSeekComplete(MediaPlayer mp) {
			// seekTo records the state it was called in, so a seek from STARTED ends back in
			// STARTED. A pause, start or stop during the seek overwrites that record first.
			mMPState = mMPLastState;
			if(mOuterSeekCompleteListener != null) {
				mOuterSeekCompleteListener.onSeekComplete(MediaPlayerProxy.this);
			}
		}
	};
	
	private OnVideoSizeChangedListener mVideoSizeChangedListener = new OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			if(mOuterVideoSizeChangedListener != null) {
				mOuterVideoSizeChangedListener.onVideoSizeChanged(MediaPlayerProxy.this, width, height);
			}
		}
	};
	
	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int F, int w, int h) {
			XLLogVod.i(TAG, "SurfaceHolder function surfaceChanged enter");
		}
	
		public void surfaceCreated(SurfaceHolder holder){
			XLLogVod.i(TAG, "SurfaceHolder function surfaceCreated enter");
			// Set before the prepare below, because _prepareAsync returns early while this flag is
			// false.
			mIsSurfaceCreated = true;
			MediaPlayerProxy.this.setScreenOnWhilePlaying(true);
			// surface创建前已设置数据源时，补充调用一次prepareAsync
			if(mMPState == MPS.INITIALIZED) {
				MediaPlayerProxy.this.prepareAsync();
			}
		}
	
		public void surfaceDestroyed(SurfaceHolder holder){
			XLLogVod.i(TAG, "SurfaceHolder function surfaceDestroyed enter");
			// From here on, prepare calls return without preparing until a new surface is created.
			mIsSurfaceCreated = false;
			MediaPlayerProxy.this.setScreenOnWhilePlaying(false);
		}
	};

	/**
	 * Throws IllegalStateException when the current state forbids the action, while release and
	 * reset always pass. For example, seekTo passes in PREPARED, STARTED or PAUSED but throws in
	 * STOPPED, and prepare passes only from INITIALIZED or STOPPED.
	 */
	private void verifyState(int action) {
		boolean throwException = false;
		
		if( action == MPAction.RELEASE || 
		    action == MPAction.RESET ) {
			// 这两个函数总是可以调用的，不用判定mMPState的值
			throwException = false;
		}
		else if( action == MPAction.GETCURRENTPOSITION ) {
			if (mMPState == MPS.ERROR )
				throwException = true;
		}
		else if( action == MPAction.GETDURATION ) {
			if ( mMPState == MPS.IDLE || 
				 mMPState == MPS.INITIALIZED || 
				 mMPState == MPS.ERROR)
				throwException = true;
		}
		else if( action == MPAction.GETVIDEOHEIGHT ) {
			if ( mMPState == MPS.ERROR )
				throwException = true;
		}
		else if( action == MPAction.GETVIDEOWIDTH ) {
			if ( mMPState == MPS.ERROR )
				throwException = true;
		}
		else if( action == MPAction.ISPLAYING ) {
			if ( mMPState == MPS.ERROR )
				throwException = true;
		}
		else if( action == MPAction.PAUSE ) {
			if ( mMPState == MPS.IDLE || 
				 mMPState == MPS.INITIALIZED || 
				 mMPState == MPS.PREPARED ||
				 mMPState == MPS.STOPPED ||
				 mMPState == MPS.PLAYBACKCOMPLETED ||
				 mMPState == MPS.ERROR)
				throwException = true;
		}
		else if( action == MPAction.PREPARE || 
				 action == MPAction.PREPAREASYNC ) {
			if ( mMPState != MPS.INITIALIZED && 
				 mMPState != MPS.STOPPED )
				throwException = true;
		}
		else if( action == MPAction.SEEKTO ) {
			if ( mMPState == MPS.IDLE || 
				 mMPState == MPS.INITIALIZED || 
				 mMPState == MPS.STOPPED ||
				 mMPState == MPS.ERROR)
				throwException = true;
		}
		else if( action == MPAction.SETAUDIOSTREAMTYPE ) {
			if ( mMPState == MPS.ERROR )
				throwException = true;
		}
		else if( action == MPAction.SETDATASOURCE ) {
			// Only IDLE accepts a data source. After release, a reset is needed before
			// setDataSource, which is the order tryChangeToSoftPlayer uses.
			if ( mMPState != MPS.IDLE )
				throwException = true;
		}
		else if( action == MPAction.START ) {
			if ( mMPState == MPS.IDLE || 
				 mMPState == MPS.INITIALIZED || 
				 mMPState == MPS.STOPPED ||
				 mMPState == MPS.ERROR)
				throwException = true;
		}
		else if( action == MPAction.STOP ) {
			if ( mMPState == MPS.IDLE || 
				 mMPState == MPS.INITIALIZED || 
				 mMPState == MPS.ERROR)
				throwException = true;
		}
		
		if(throwException) {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Synchronous counterpart of _prepareAsync that also pushes a pending video size once. Any
	 * exception goes to mErrorListener, which may switch to the soft player rather than throw to
	 * the caller.
	 */
	private void _prepare() {
		// Without a surface nothing is prepared and the state stays INITIALIZED, so surfaceCreated
		// can later call prepareAsync.
		if(!mIsSurfaceCreated) return;
		
		try {
			if ( mAudioStreamType != -1 ){
				mInnerPlayer.setAudioStreamType(mAudioStreamType);
			}
			else {
				mInnerPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			if ( !mSetVideoSize ) {
				mSetVideoSize = true;
				mInnerPlayer.changeVideoSize(mVideoWidth, mVideoHeight);
			}
			mInnerPlayer.setScreenOnWhilePlaying(true);
			mMPState = MPS.PREPARING;
			mInnerPlayer.prepare();
		} catch (Exception e) {  
			mErrorListener.onError(mInnerPlayer, 1, 0);
		}
		
	}
	
	/**
	 * Same flow as _prepare except that it does not push the pending video size. The inner
	 * prepared callback later moves the state from PREPARING to PREPARED.
	 */
	private void _prepareAsync() {  
		XLLogVod.i(TAG, "function _prepareAsync enter");
		if(!mIsSurfaceCreated) {
			XLLogVod.i(TAG, "function _prepareAsync surface is not create exit");
			return;
		}
		
		try {  
			if ( mAudioStreamType != -1 ){
				mInnerPlayer.setAudioStreamType(mAudioStreamType);
			} else {
				mInnerPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			mInnerPlayer.setScreenOnWhilePlaying(true);
			mMPState = MPS.PREPARING;
			mInnerPlayer.prepareAsync();
		} catch (Exception e) {  
			mErrorListener.onError(mInnerPlayer, 1, 0);
		}
		
		XLLogVod.i(TAG, "function _prepareAsync exit");
	}
	
	/**
	 * Releases the inner player on the calling thread, unlike release, which hands it to a
	 * ReleaseAsyncTask.
	 */
	private void _release() {
		if(mInnerPlayer == null) {
			return;
		}
		
		mInnerPlayer.release();
		mInnerPlayer = null;
	}
	
	/**
	 * Builds the inner player only when none exists, so after reset the same player is reused. The
	 * choice goes in this order: the stored hint, then the callback's type, then a device-model
	 * and file-extension rule, and finally a forced system player when the native libraries are
	 * not loaded.
	 */
	private void createInnerPlayer() {
		if(mInnerPlayer == null) {
			new PlayerChooser(mPath).addAlternative(new PlayerChooser.PlayerAlternative() {
				
				@Override
				public boolean rule(String path) {
					return true;
				}
				
				@Override
				public void action() {
					XLLogVod.i(TAG, "function action enter mPlayerTypeHint=" + mPlayerTypeHint);
					
					// 制定播放器类型
					if(mPlayerTypeHint == MediaPlayerType.MediaPlayer_Undefined && mCallback != null) {
						mPlayerTypeHint = mCallback.onGetPlayerType();
						XLLogVod.i(TAG, "mCallback.onGetPlayerType() is " + mPlayerTypeHint);
					}
					// 系统选择播放器
					if(mPlayerTypeHint == MediaPlayerType.MediaPlayer_Undefined) {
						
						// The path is upper-cased and trimmed, and a null path becomes empty, so
						// the suffix checks just fail. A listed model with a path ending in .mkv
						// makes needUsePlayer true and picks the soft player; any other
						// combination picks the system player.
						String strDeviceModel = Build.MODEL.toUpperCase();
						String path = mPath == null ? "" : mPath.toUpperCase().trim();
						
						boolean bUMPP        = (strDeviceModel.contains("MI 2") || strDeviceModel.contains("MI-ONE")) && path.endsWith(".MKV");
						boolean bUMPP2       = (strDeviceModel.equals("GT-I9300") && path.endsWith(".RMVB"));
						boolean bUMPP3       = strDeviceModel.equals("LENOVO K900");
						boolean needUsePlayer = bUMPP || bUMPP2 || bUMPP3;
						mPlayerTypeHint = needUsePlayer ? MediaPlayerType.MediaPlayer_SoftPlayer : MediaPlayerType.MediaPlayer_System;
					}
					// This overrides every earlier choice, including a soft hint set by
					// tryChangeToSoftPlayer.
					if(!InternalConfig.isSoFileOk) {
						mPlayerTypeHint = MediaPlayerType.MediaPlayer_System;
					}
					
					// 创建播放器
					if(mPlayerTypeHint == MediaPlayerType.MediaPlayer_System) {
						mInnerPlayer = new SystemMediaPlayer();
						isUseUPlayer = false;
						XLLogVod.i("aaaa", "System MediaPlayer is created");
					}
					else {
						mInnerPlayer = new SoftMediaPlayerEx();
						isUseUPlayer = true;
						XLLogVod.i("aaaa", "UMediaPlayer is created");
					}
				}
			}).decide();
			// The inner player reports to these internal listeners, which keep mMPState current
			// before forwarding.
			mInnerPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mInnerPlayer.setOnCompletionListener(mCompletionListener);
			mInnerPlayer.setOnErrorListener(mErrorListener);
			mInnerPlayer.setOnInfoListener(mInfoListener);
			mInnerPlayer.setOnPreparedListener(mPreparedListener);
			mInnerPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
			mInnerPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
		}
	}
	
	public static String getCpuABI() {
		XLLogVod.i(TAG, "CPU_ABI: " + Build.CPU_ABI);
		XLLogVod.i(TAG, "CPU_ABI2: " + Build.CPU_ABI2);
		// Lower-cased so it can be compared with CPU_ABI_ARMV7A.
		return Build.CPU_ABI.toLowerCase();
	}
	
	// 读取cpu0最大频率，结果按1000向上取整
	private static int getCpuFrequency() {
		int freq = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			String line = reader.readLine();
			String cpuInfo;
			if(line != null) {
				String value = line.trim();
				// A non-numeric line throws here and lands in the catch, leaving freq at 0.
				freq = Integer.parseInt(value);
				cpuInfo = "cpu0 max frequency: " + value;
			}
			else {
				cpuInfo = "";
				freq = 0;
			}
			XLLogVod.i(TAG, "getCpuFrequency cupInfo : " + cpuInfo);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Adding 999 before dividing rounds up. For example, 1512000 gives 1512, 1500001 gives
		// 1501, and an unreadable file stays 0 because 999 / 1000 is 0.
		freq += 999;
		return freq / 1000;
	}
	
	// 从/proc/cpuinfo的Features行判断是否支持NEON
	private static boolean isCpuNenoSupport() {
		boolean support = false;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String cpuInfo = "";
			support = false;
			// Every line is read, so when several Features lines exist the last one decides.
			while(true) {
				String line = reader.readLine();
				if(line == null) {
					break;
				}
				cpuInfo = cpuInfo + line + "\n";
				String upper = line.toUpperCase();
				if(upper.startsWith("FEATURES")) {
					int index = upper.indexOf(':');
					if(index != -1) {
						index++;
						// Only the text after the colon is searched, upper-cased, so a line such
						// as "Features : swp half thumb vfp neon" yields true.
						support = upper.substring(index).indexOf("NEON") != -1;
					}
				}
			}
			XLLogVod.i(TAG, "isNenoSupport cupInfo : " + cpuInfo);
			reader.close();
			return support;
		} catch (IOException e) {
		}
		return support;
	}
	
	/**
	 * True only on SDK 8 or later, with the primary ABI exactly armeabi-v7a and NEON listed in
	 * /proc/cpuinfo.
	 */
	public static boolean isSoftPlayerNenoSupported() {
		boolean supported = false;
		XLLogVod.i(TAG, "--------------------------------------------");
		if(Build.VERSION.SDK_INT < 8) {
			XLLogVod.i(TAG, "Android version is less than 2.2, not supported by Uplayer!!");
		}
		else {
			boolean isArmV7a = getCpuABI().equals(CPU_ABI_ARMV7A);
			boolean neonSupport = isCpuNenoSupport();
			if(isArmV7a && neonSupport) {
				supported = true;
			}
		}
		return supported;
	}
	
	/**
	 * Requires the system player, a callback and loaded native libraries. release and then reset
	 * take the state from END back to IDLE so setDataSource is allowed again. setDisplay then
	 * registers the surface callback, and when the new surface is created, surfaceCreated sees
	 * INITIALIZED and calls prepareAsync.
	 */
	private boolean tryChangeToSoftPlayer() {
		XLLogVod.i(TAG, "function tryChangeToSoftPlayer enter");
		
		boolean bChanged = false;
		if(!isUseSoftPlayer() && mCallback != null && InternalConfig.isSoFileOk) {
			release();
			reset();
			try {
				if(mCallback != null) {
					// 重新创建SurfaceView
					SurfaceView sv = mCallback.onRecreateSurface();
					// A null view leaves the proxy IDLE with no inner player and returns false, so
					// the error reaches the caller.
					if(sv != null) {
						mPlayerTypeHint = MediaPlayerType.MediaPlayer_SoftPlayer;
						// With the hint forced to the soft player and the libraries loaded,
						// createInnerPlayer builds a SoftMediaPlayerEx.
						setDataSource(mPath);	// 重新设置原始视频路径
						setDisplay(sv, "tryChangeToSoftPlayer");
						bChanged = true;
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bChanged;
	}
	
	/**
	 * The sdk argument only matters when the running SDK is 8 or lower. For example, SDK_INT 10
	 * loads uplayer23, and SDK_INT 8 with sdk 8 loads uplayer22. isSoFileOk becomes true only
	 * after native_init returns, while a link error leaves it false and keeps the proxy on the
	 * system player.
	 */
	public static void loadLibraries(int sdk) {
		if(HAVE_LOAD) return;
		HAVE_LOAD = true;
		
		XLLogVod.i(TAG, "allSupport = " + InternalConfig.allSupport + ", cpuarch = " + InternalConfig.cpuarch);
		
		try {
			System.loadLibrary("uffmpeg");
			
			if (Build.VERSION.SDK_INT > 8) {
				System.loadLibrary("uplayer23");
			}
			else if (sdk <= 8) {
				System.loadLibrary("uplayer22");
			}
			
			SoftMediaPlayer.native_init();
			InternalConfig.isSoFileOk = true;
		} catch (UnsatisfiedLinkError e) {
			InternalConfig.isSoFileOk = false;
		}
	}
	
	// 使用指定路径来加载uffmpeg和uplayer库
	public static boolean loadLibrariesByPath(String libuffmpegpath, String libuplayerpath) {
		// Returns the current flag at once when the libraries are already loaded, and returns
		// false for an empty path. The flag is set first and cleared if either file is missing or
		// linking fails. The first library is loaded before the second path is checked.
		if(!InternalConfig.isSoFileOk) {
			try {
				
				if( TextUtils.isEmpty(libuffmpegpath) ||
					TextUtils.isEmpty(libuplayerpath) ) {
					return false;
				}
				
				InternalConfig.isSoFileOk = true;
				File f = new File(libuffmpegpath);
				if (!f.exists()) {
					LogOutput.err(TAG, "libs not found : " + f.getAbsolutePath());
					InternalConfig.isSoFileOk = false;
				}
				else {
					System.load(libuffmpegpath);
					
					f = new File(libuplayerpath);
					if (!f.exists()) {
						LogOutput.err(TAG, "libs not found : " + f.getAbsolutePath());
						InternalConfig.isSoFileOk = false;
					} else {
						System.load(libuplayerpath);
					}
				}
				
				if(InternalConfig.isSoFileOk) {
					SoftMediaPlayer.native_init();
				}
	        } catch (UnsatisfiedLinkError e) {
	        	InternalConfig.isSoFileOk = false;
	        }
		}
		
		return InternalConfig.isSoFileOk;
	}
	
	// 下面的函数都属于MediaPlayer的包装，提供对这些接口的拦截
	public void setAudioStreamType(int streamtype) {
		verifyState(MPAction.SETAUDIOSTREAMTYPE);
		mAudioStreamType = streamtype;
		// In IDLE the type is only stored for the prepare paths. In any later state it is also
		// applied to the inner player at once.
		if( mMPState == MPS.IDLE ) {
			mAudioStreamType = streamtype;
		}
		else {
			mInnerPlayer.setAudioStreamType(streamtype);
		}
	}
	
	/**
	 * Without an inner player the size is kept as pending for _prepare. reset also marks it
	 * pending again while keeping the last width and height.
	 */
	public void changeVideoSize(int width, int height) {
		if( mInnerPlayer != null ) {
			mInnerPlayer.changeVideoSize(width, height);
			mSetVideoSize = true;
			mVideoHeight = height;
			mVideoWidth  = width;
		}
		else {
			mSetVideoSize = false;
			mVideoHeight = height;
			mVideoWidth  = width;
		}
	}
	
	
	public boolean isUseSoftPlayer() {
		return isUseUPlayer;
	}
	
	/**
	 * IDLE is answered without touching the inner player, which may not exist yet.
	 */
	public boolean isLooping() {
		return mMPState == MPS.IDLE ? false : mInnerPlayer.isLooping();
	}
	
	public ArrayList<Map<String, String>> getSubtitleList() {
		return mInnerPlayer != null ? mInnerPlayer.getSubtitleList() : new ArrayList<Map<String, String>>() ;
	}
	
	public ArrayList<Map<String, String>> getAudioTrackList() {
		return mInnerPlayer != null ? mInnerPlayer.getAudioTrackList() : new ArrayList<Map<String, String>>() ;
	}
	
	/**
	 * Returns null below API 16 or when no inner player exists.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	public MediaPlayer.TrackInfo[] getTrackInfo() {
		if ((mInnerPlayer != null) && (Build.VERSION.SDK_INT >= 16)) {
			return mInnerPlayer.getTrackInfo();
		}
		return null;
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	public int getCurrentPosition() {
		verifyState(MPAction.GETCURRENTPOSITION);
		// Returns 0 in IDLE or with no inner player, so it can be polled before setDataSource.
		return mMPState == MPS.IDLE || mInnerPlayer == null ? 0 : mInnerPlayer.getCurrentPosition();
	}
	
	public int getDuration() {
		verifyState(MPAction.GETDURATION);
		// No null check here, because verifyState already rejects IDLE, INITIALIZED and ERROR.
		return mInnerPlayer.getDuration();
	}
	
	public int getVideoHeight() {
		verifyState(MPAction.GETVIDEOHEIGHT);
		return mMPState == MPS.IDLE ? 0 : mInnerPlayer.getVideoHeight();
		
	}
	
	public int getVideoWidth() {
		verifyState(MPAction.GETVIDEOWIDTH);
		return mMPState == MPS.IDLE ? 0 : mInnerPlayer.getVideoWidth();
	}
	
	public int getState() {
		return mMPState;
	}
	
	public boolean isPlaying() {
		verifyState(MPAction.ISPLAYING);
		return mMPState == MPS.IDLE || mInnerPlayer == null ? false : mInnerPlayer.isPlaying();
	}
	
	public void pause() {
		verifyState(MPAction.PAUSE);
		mInnerPlayer.pause();
		// Both fields change together, so a later seek completion restores PAUSED.
		mMPState = MPS.PAUSED;
		mMPLastState = mMPState;
	}
	
	public void prepare() {
		verifyState(MPAction.PREPARE);
		_prepare();
	}
	
	public void prepareAsync() {
		XLLogVod.i(TAG, "function prepareAsync enter");
		verifyState(MPAction.PREPAREASYNC);
		_prepareAsync();
		XLLogVod.i(TAG, "function prepareAsync exit");
	}
	
	/**
	 * Accepted in any state. The surface callback is detached first, so a later surfaceCreated
	 * cannot prepare a released proxy. The inner field is cleared at once, so after reset the next
	 * setDataSource builds a new player.
	 */
	public void release() {
		if(mHolder != null) {
			mHolder.removeCallback(mSurfaceCallback);
			mHolder = null;
		}
		
		if(mInnerPlayer != null) {
			ReleaseAsyncTask task = new ReleaseAsyncTask(mInnerPlayer);
			task.execute((Void)null, (Void)null, (Void)null);
			mInnerPlayer = null;
		}
		
		mMPState = MPS.END;
		mMPLastState = mMPState;
	}
	
	/**
	 * Keeps the path, audio type, stored video size, callback, listeners and player hint.
	 * Returning to IDLE is what allows setDataSource again.
	 */
	public void reset() {
		if(mInnerPlayer != null) {
			mInnerPlayer.reset();
		}
		
		mInnerDisplaySet = false;
		mSetVideoSize = false;
		mMPState = MPS.IDLE;
		mMPLastState = mMPState;
	}
	
	public void seekTo(int msec) {
		verifyState(MPAction.SEEKTO);
		mInnerPlayer.seekTo(msec);			// 这里位置切换后会有异步回调
		// Only mMPLastState is updated here. mMPState keeps its value, and onSeekComplete later
		// restores the recorded one.
		mMPLastState = mMPState;
	}
	
	public void setDataSource(String path) throws IOException{
		verifyState(MPAction.SETDATASOURCE);
		XLLogVod.i(TAG, "function setDataSource enter ");
		try {
			mPath = path;
			createInnerPlayer();
			// The state becomes INITIALIZED before the inner call. A failure then triggers the
			// soft-player fallback, and if that also fails the exception is wrapped in an
			// IOException.
			mMPState = MPS.INITIALIZED;
			mMPLastState = mMPState;
			mInnerPlayer.setDataSource(mPath);
		}
		catch (Exception e) {
			XLLogVod.i(TAG, "function setDataSource catch Exception " + e.toString());
			if(!tryChangeToSoftPlayer()) {
				throw new IOException(e);
			}
		}
	}
	
	/**
	 * verifyState rejects IDLE, INITIALIZED, STOPPED and ERROR, so start works after prepare,
	 * after a pause or after completion.
	 */
	public void start() {
		verifyState(MPAction.START);
		mInnerPlayer.start();
		mMPState = MPS.STARTED;
		mMPLastState = mMPState;
	}
	
	public void stop() {
		verifyState(MPAction.STOP);
		mInnerPlayer.stop();
		mMPState = MPS.STOPPED;
		mMPLastState = mMPState;
	}
	
	/**
	 * The caller listeners are only stored here. The internal listeners read them as each event
	 * arrives, so they can be set before or after setDataSource.
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOuterBufferingUpdateListener = listener;
	}
	
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOuterCompletionListener = listener;
	}
	
	public void setOnErrorListener(OnErrorListener listener) {
		mOuterErrorListener = listener;
	}
	
	public void setOnInfoListener(OnInfoListener listener) {
		mOuterInfoListener = listener;
	}
	
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOuterPreparedListener = listener;
	}
	
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOuterSeekCompleteListener = listener;
	}
	
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOuterVideoSizeChangedListener = listener;
	}
	
	/**
	 * A null holder detaches the display from the inner player. Otherwise the surface type suits
	 * the chosen player: NORMAL for the soft player and PUSH_BUFFERS for the system player. The
	 * pre-Honeycomb check covers the case where no inner player exists yet.
	 */
	public void setDisplay(SurfaceHolder h) {
		mHolder = h;
		XLLogVod.i(TAG, "function setDisplay enter mInnerPlayer:" + mInnerPlayer + " mHolder:" + mHolder);
		if ( mHolder == null ) {
			XLLogVod.i(TAG, "function setDisplay enter mHolder == null");
			if( mInnerPlayer != null ) {
				mInnerPlayer.setDisplay((SurfaceView) null);
			}
		}
		else {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && 
					mCallback != null &&
					mCallback.onGetPlayerType() != MediaPlayerType.MediaPlayer_SoftPlayer &&
					mPlayerTypeHint != MediaPlayerType.MediaPlayer_SoftPlayer) {
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			
			if( mInnerPlayer != null ) {
				XLLogVod.i(TAG, "function setDisplay mInnerPlayer != null");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isUseUPlayer)
				{
					mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
				}
				else {
					mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				}
				
				if (isUseUPlayer)
				{
					mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
				}
				
				// The inner player receives mSurfaceView, the view last given to the two-argument
				// overload, rather than the holder h.
				mInnerPlayer.setDisplay(mSurfaceView);
				mInnerDisplaySet = true;
			}
			
			XLLogVod.i(TAG, "function setDisplay setCallBack");
			// Removing first keeps the callback registered only once when setDisplay is called
			// again with the same holder.
			mHolder.removeCallback(mSurfaceCallback);
			mHolder.addCallback(mSurfaceCallback);
		}
	}
	
	// 设置当前SurfaceView
	public void setDisplay(SurfaceView sv, String fref) {
		// tryChangeToSoftPlayer also uses this overload for the recreated view, and fref is only
		// logged.
		XLLogVod.i(TAG, "function setDisplay enter fref=" + fref);
		mSurfaceView = sv;
		if(mSurfaceView != null) {
			setDisplay(mSurfaceView.getHolder());
		}
		else {
			setDisplay(null);
		}
	}
	
	// -- 下面存放跟播放器独特实现相关的函数
	public void loadSubtitleFromFile(String fileName) {
		// These player-specific calls have no null check, so they need an inner player: after
		// setDataSource and before release.
		mInnerPlayer.loadSubtitleFromFile(fileName);
	}
	
	public int getDataSourceSpeed() {
		return mInnerPlayer.getDataSourceSpeed();
	}
	
	public void unloadSubtitleFile() {
		mInnerPlayer.unloadSubtitleFile();
	}
	
	public int getSubtitleType() {
		return mInnerPlayer.getSubtitleType();
	}
	
	public void setSubtitleCachePath(String path) {
		mInnerPlayer.setSubtitleCachePath(path);
	}
	
}
