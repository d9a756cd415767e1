/*
 * Adapts the VOD content fragment's playlist to ICustomVideoModel. Next and previous calls ask the
 * fragment for a video and copy its id, name and URL into a new CustomVideoData. Played-video
 * updates are forwarded to the fragment along with the caller's callback. A null fragment makes
 * every call a no-op, and the getters then return null.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.model;

import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.vod.ui.VodContentFragment;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.data.CustomVideoData;

public class CustomVideoModel implements ICustomVideoModel {
    private static final String TAG = CustomVideoModel.class.getSimpleName();
    private VodContentFragment mVodFragment;

    public CustomVideoModel(VodContentFragment vodFragment) {
        mVodFragment = vodFragment;
    }

    @Override
    public CustomVideoData getNextVideo() {
        if(mVodFragment!=null){
            // The fragment decides which video comes next; a null from it means there is none, and
            // that null is passed on to the caller.
            VideoGroup.Video video = mVodFragment.getNextVideo();
            if(video!=null){
                return new CustomVideoData(video.videoId, video.name, video.videoUrl);
            }
        }
        return null;
    }

    @Override
    public CustomVideoData getPreVideo() {
        if(mVodFragment!=null){
            VideoGroup.Video video = mVodFragment.getPreVideo();
            if(video!=null){
                return new CustomVideoData(video.videoId, video.name, video.videoUrl);
            }
        }
        return null;
    }

    @Override
    public void updateVideoPlayed(UpdateUserVideoPlayedCallback callback) {
        if(mVodFragment!=null){
            // When the fragment is null, the callback is never invoked.
            mVodFragment.updateVideoPlayed(callback);
        }
    }
}
