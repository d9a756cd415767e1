package com.cyvolio.yueyangvod.video;

/**
 * The view side of a VideoPresenter: the fragments (and the list control) that show the video
 * groups of one sub-category.
 */
public interface IVideoView {
}
