/*
 * Playlist source for the player: it steps forward and back through videos and triggers the
 * played-video update, whose result arrives through a callback.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.model;

import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.data.CustomVideoData;

public interface ICustomVideoModel {
    public CustomVideoData getNextVideo();

    public CustomVideoData getPreVideo();

    public void updateVideoPlayed(UpdateUserVideoPlayedCallback callback);
}
