/*
 * Keeps one VideoPresenter per second-level category id and routes group queries, load-more
 * requests and hasMore checks to the presenter for a given id, or for the current id set by
 * setCurrentCategoryId. initCategoryIds must run before the by-id query methods, because they take
 * the presenter from the map and call it directly. Every presenter gets this object as its view,
 * so all categories report to the same control.
 */
package com.cyvolio.yueyangvod.video.commonlogic;

import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.response.SubCategoryData;
import com.cyvolio.yueyangvod.video.IVideoView;
import com.cyvolio.yueyangvod.video.VideoListFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**通常来说，一个VideoView对应一个VideoPresenter，而该类统一管理着所有的VideoPresenter，需要了解的是
 * VideoView的数量实际上就对应这二级分类的数量*/
public class VideoListControl implements IVideoView {

    private final static String TAG = VideoListControl.class.getSimpleName();

    /**
     * Keyed by category id and filled only by initCategoryIds. A repeated id replaces the earlier
     * presenter, and the groups it had loaded go with it.
     */
    private Map<String, VideoPresenter> mPrestenerMap;
    private VideoListFragment mFragment;
    private String mCurrentCategoryId;

    public VideoListControl(VideoListFragment fragment) {
        init();
        mFragment = fragment;
    }

    private void init() {
        mPrestenerMap = new HashMap<>();
    }

    public String getCurrentCategoryId() {
        return mCurrentCategoryId;
    }

    public List<VideoGroup> getCurrentGroups() {
        if (mCurrentCategoryId.isEmpty()) {
            return null;
        }
        return mPrestenerMap.get(mCurrentCategoryId).getVideoGroups();
    }

    /** 指定categoryID 的视频组 */
    public List<VideoGroup> getCurrentGroupsById(String categoryId) {
        if (categoryId.isEmpty()) {
            return null;
        }
        return mPrestenerMap.get(categoryId).getVideoGroups();
    }

    public VideoPresenter getCurrentPresenter() {
        return getPresenterByCategoryId(mCurrentCategoryId);

    }

    public VideoPresenter getPresenterByCategoryId(String id) {
        return mPrestenerMap.get(id);

    }

    /**
     * Returns false for a null or empty id and for an id with no presenter, so callers need no
     * separate check before asking.
     */
    public boolean hasMore(String categoryId) {
        if (categoryId == null || categoryId.isEmpty()) {
            return false;
        }
        VideoPresenter presenter = mPrestenerMap.get(categoryId);
        if (null == presenter) {
            return false;
        }
        return presenter.hasMore();
    }

    /**
     * A null or empty list leaves the map unchanged, and presenters for earlier ids stay in place.
     */
    public void initCategoryIds(List<SubCategoryData.SubData> subDatas) {
        if (subDatas == null || subDatas.isEmpty()) {
            return;
        }
        for (SubCategoryData.SubData subData : subDatas) {
            String key = subData.getId();
            mPrestenerMap.put(key, new VideoPresenter(this));
        }
    }

    public int loadMoreGroupById(String categoryId, VideoModule.QueryVideoCallback callback) {
     return   mPrestenerMap.get(categoryId).loadMoreGroup(categoryId, callback);
    }

    /**
     * The returned cookie comes from that category's own module counter, so cookies from different
     * categories can be equal.
     */
    public int queryFirstGroupById(String categoryId, VideoModule.QueryVideoCallback callback) {
        return  mPrestenerMap.get(categoryId).queryFirstGroup(categoryId, callback);
    }

    public void setCurrentCategoryId(String mCurrentCategoryId) {
        this.mCurrentCategoryId = mCurrentCategoryId;
    }

}
