/*
 * A thin layer that creates its own VideoModule and forwards every query and lookup to it, so each
 * presenter holds the paging state and groups of one category.
 */
package com.cyvolio.yueyangvod.video.commonlogic;

import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.video.IVideoView;

import java.util.List;

public class VideoPresenter {

    private IVideoView mView;
    private IVideoModule mModule;

    /**
     * The module is built here with this presenter, so each presenter has exactly one module for
     * its whole life.
     */
    public VideoPresenter(IVideoView view) {
        mView = view;
        mModule = new VideoModule(this);
    }

    public List<VideoGroup> getVideoGroups() {
        return mModule.getVideoGroups();
    }

    public List<VideoGroup.Video> getVideosByGroupId(String groupId) {
       return mModule.getVideosByGroupId(groupId);
    }

    public boolean hasMore() {
        return mModule.hasMore();
    }

    public int loadMoreGroup(String categoryId, VideoModule.QueryVideoCallback callback) {
       return mModule.loadMoreGroup(categoryId, callback);
    }

    public int queryFirstGroup(String categoryId, VideoModule.QueryVideoCallback callback) {
       return mModule.queryFirstGroup(categoryId, callback);
    }
}
