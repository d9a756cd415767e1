/*
 * Receives a category query's result: the request cookie, plus a title and URL that are both null
 * on failure.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.listener;

public interface GetVideoByCategoryListener {
	public void onGetVideos(int cookie, String title, String videoUrl);
}
