/*
 * Plays a beep through a MediaPlayer on the music stream and vibrates for 200 ms when a scan
 * succeeds. The player is created once in the constructor and rewound after each play so it can be
 * started again.
 */
package com.welnora.minecloud.ui.main.qrcode.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class BeepPlayer implements MediaPlayer.OnCompletionListener {
	
	private final float volume; 
	private final long vibrateDuration;
	private MediaPlayer mediaPlayer;
	private Activity activity;	
	private boolean playBeep;
	private String TAG = this.getClass().getSimpleName();
	
	public BeepPlayer(Activity activity) {
		this.playBeep = true;
		this.volume = 1.0f;
		this.vibrateDuration = 200L;
		this.activity = activity;
		initMediaPlayer();
	}
	
	private void initMediaPlayer() {
		// The player is built only while beeping is enabled, which is always true at construction;
		// later calls to setPlayBeep do not create or release it.
		if (playBeep && mediaPlayer == null) {
			// play on the music stream
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
	            public boolean onError(MediaPlayer mp, int what, int extra) {
					// media player error, so release it
					mediaPlayer.release();
					mediaPlayer = null;
					return true;
	            }
			});
		}
	}
	
	public void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			try {
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Vibration happens even when beeping is turned off or the player was dropped.
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(vibrateDuration);
		}
	}
	
	public void setPlayBeep(boolean playBeep) {
		this.playBeep = playBeep;
	}
	
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the beep has finished playing, rewind to queue up another one.
		mp.seekTo(0);
	}
}
