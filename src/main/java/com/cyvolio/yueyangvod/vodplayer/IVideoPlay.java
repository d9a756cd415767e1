/*
 * Lets the player ask for the video after or before the current one.
 */
package com.cyvolio.yueyangvod.vodplayer;

import com.cyvolio.yueyangvod.net.entities.VideoGroup;

public interface IVideoPlay {
	public VideoGroup.Video getNextVideo();
	public VideoGroup.Video getPreVideo();
}
