package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base of the players MediaPlayerProxy can run: a MediaPlayer with the extra calls of the soft
 * players (subtitle files, video size, source speed). A player that has none of these keeps the
 * defaults here: no subtitles or tracks listed, speed 0.
 */
public abstract class OriginalMediaPlayer extends MediaPlayer {

	public void setDisplay(SurfaceView sv) {
		setDisplay(sv != null ? sv.getHolder() : (SurfaceHolder) null);
	}

	public void changeVideoSize(int width, int height) {
	}

	public ArrayList<Map<String, String>> getSubtitleList() {
		return new ArrayList<Map<String, String>>();
	}

	public ArrayList<Map<String, String>> getAudioTrackList() {
		return new ArrayList<Map<String, String>>();
	}

	public void loadSubtitleFromFile(String path) {
	}

	public void unloadSubtitleFile() {
	}

	public void setSubtitleCachePath(String path) {
	}

	public int getSubtitleType() {
		return MediaPlayerProxy.SubtiteType.NONE;
	}

	public int getDataSourceSpeed() {
		return 0;
	}
}
