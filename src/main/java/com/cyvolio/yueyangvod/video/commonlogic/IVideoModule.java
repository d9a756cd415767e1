package com.cyvolio.yueyangvod.video.commonlogic;

import com.cyvolio.yueyangvod.net.entities.VideoGroup;

import java.util.List;

/**
 * 视频数据操作接口
 */
public interface IVideoModule {

    /**
     * @param categoryId : 点播二级分类的id
     * @return 返回任务cookie
     */
    int loadMoreGroup(String categoryId, VideoModule.QueryVideoCallback callback);

    /**
     * Restarts paging from the first page and returns the cookie that will be passed back to the
     * callback.
     */
    int queryFirstGroup(String categoryId, VideoModule.QueryVideoCallback callback);


    /**
     * Groups loaded so far, in the order the pages arrived.
     */
    List<VideoGroup> getVideoGroups();

    /**
     * 由视频分组的id 查询得到该分组下的所有视频
     *
     * @param groupId:  视频分组id
     * @return 返回该分组中所有的视频
     */
    List<VideoGroup.Video> getVideosByGroupId(String groupId);

    /**
     * True while more groups remain on the server than have been requested.
     */
    boolean hasMore();
}
