package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

import android.util.Base64;

/**
 * Joins the slices of one video into a single url a player opens: an HLS playlist (one entry per
 * slice, with its duration in seconds) carried in a data: url.
 */
public class PlayListUrl {

	private final StringBuilder mEntries = new StringBuilder();
	private int mMaxDuration = 0;

	public void addOneUrl(String url, int duration) {
		mEntries.append("#EXTINF:").append(duration).append(",\n").append(url).append('\n');
		mMaxDuration = Math.max(mMaxDuration, duration);
	}

	public String makeUrl() {
		String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:" + mMaxDuration + "\n" + mEntries + "#EXT-X-ENDLIST\n";
		return "data:application/vnd.apple.mpegurl;base64," + Base64.encodeToString(playlist.getBytes(), Base64.NO_WRAP);
	}
}
