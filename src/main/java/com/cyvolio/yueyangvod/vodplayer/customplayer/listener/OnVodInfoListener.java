/*
 * Receives a video's title and URL, either to play it or once loading its info has finished.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.listener;

public interface OnVodInfoListener {
    public void playVideo(String title, String videoUrl);

    public void onFinishLoadingInfo(String title, String videoUrl);
}
