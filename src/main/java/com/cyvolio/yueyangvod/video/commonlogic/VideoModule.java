/*
 * Fetches pages of video groups for one second-level category and keeps the groups received so
 * far. queryFirstGroup resets paging and requests page 1, and loadMoreGroup requests the next
 * page. Both run the request on an IO thread and deliver the result on the main thread, where a
 * good page is turned into VideoGroup objects and stored before the callback fires. Each call
 * returns its cookie at once, and the same cookie reaches the callback, so the caller can match a
 * result to its request.
 */
package com.cyvolio.yueyangvod.video.commonlogic;

import android.text.TextUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.request.QueryVodVideo;
import com.cyvolio.yueyangvod.net.response.VideoData;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**查询指定二级分类下的视频*/
public class VideoModule implements IVideoModule {

    /**视频数据返回后的回调接口*/
    public interface QueryVideoCallback {
        /**
         * @param loadStatus:  返回码
         * @param data:  请求失败的话，data 为 null
         * @param cookie:数据的id：用来标记任务
         */
        void onLoadMoreFinish(int loadStatus, VideoData data, int cookie );

        /** @param loadStatus : 0 表示加载成功，-1 表示返回数据为空，
         *                    -2 表示请求失败，其他为接口返回码
         * @param data：  对应的json 数据实体
         * @param cookie:数据的id：用来标记任务*/
        void onQueryFirstFinish(int loadStatus, VideoData data, int cookie);
    }

    private final static String TAG = VideoModule.class.getSimpleName();
    /** 对一个二级分类列表 每次任务所具有一个cookie，用来标记各自任务*/
    private AtomicInteger mCookie = new AtomicInteger(0);

    /**视频组的总数量*/
    private int mTotalGroupCount;
    /**从0开始*/
    private int mPageIndex = 0;
    /**
     * Sent as the page size with every request. hasMore also uses it to turn the page count into a
     * group count.
     */
    private int PAGE_SIZE = 10;

    /** 保存目前已经获得的视频组*/
    private List<VideoGroup> mVideoGroups;

    private VideoPresenter mPresenter;

    public VideoModule(VideoPresenter presenter) {
        mPresenter = presenter;
        mVideoGroups = new ArrayList<>(PAGE_SIZE * 5);
    }

    /**
     * Cookies start at 1 and grow by one per request from this module, so a later request gets a
     * larger cookie.
     */
    private int generateCookie() {
        return mCookie.addAndGet(1);
    }

    @Override
    public boolean hasMore() {
        // mPageIndex counts pages requested, and mTotalGroupCount stays 0 until a non-empty page
        // arrives, so this is false before any success. With a total of 25: after page 1, 10 < 25
        // is true; after page 2, 20 < 25 is true; after page 3, 30 < 25 is false.
        return ((mPageIndex * PAGE_SIZE) < mTotalGroupCount);
    }

    @Override
    public int queryFirstGroup(String categoryId,
                               final QueryVideoCallback callback) {
        // The reset followed by a pre-increment makes the first request ask for page 1. Page
        // numbers sent are therefore 1-based, and mPageIndex ends up equal to the number of pages
        // requested.
        mPageIndex = 0;
        QueryVodVideo queryVodVideo = new QueryVodVideo(categoryId,
                ++mPageIndex, PAGE_SIZE);
        final int cookie = generateCookie();
        queryVodVideo.getObservable(VideoData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VideoData>() {
                    @Override
                    public void call(VideoData data) {
                       // Result codes are -1 for a null body, the server's own nonzero code, 0 on
                       // success, and -2 in the error handler below. Only the success branch
                       // changes the stored groups.
                       if(data == null) {
                           callback.onQueryFirstFinish(-1, data, cookie);
                       } else if(data.getCode() != 0){
                           callback.onQueryFirstFinish(data.getCode(), data, cookie);
                       } else {
                           XLLogVod.d(TAG, "\u8bf7\u6c42\u7b2c\u4e00\u7ec4\u6210\u529f");
                           // Old groups are cleared only here, after a good first page arrives, so
                           // a failed refresh keeps the previously loaded groups.
                           mVideoGroups.clear();
                           handleVideoData(data);
                           callback.onQueryFirstFinish(0, data, cookie);
                       }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        XLLogVod.d(TAG, "\u8bf7\u6c42\u7b2c\u4e00\u7ec4\u5931\u8d25");
                        callback.onQueryFirstFinish(-2, null, cookie);
                    }
                });

        return  cookie;
    }

    // 处理视频组数据，此数据已经验证有效
    private void  handleVideoData(VideoData videoData) {
        List<VideoData.VideoGroupEntities> videoGroupEntities =
                videoData.getData();
        // A page with no entries returns early without touching the total or the stored groups,
        // yet the caller still reports success.
        if (videoGroupEntities == null || videoGroupEntities.isEmpty()) {
            return;
        }
        mTotalGroupCount = videoData.getTotal_num();
        // 组装要用的JavaBean
        for (VideoData.VideoGroupEntities entity : videoGroupEntities) {
            VideoGroup videoGroup = new VideoGroup();
            videoGroup.title = entity.getTitle();
            videoGroup.groupId = entity.getId();
            videoGroup.categoryId = entity.getCategory_type_id();
            videoGroup.viewType = 0;
            videoGroup.videoLists = new ArrayList<>();
            videoGroup.videoType = entity.getVideo_type();
            videoGroup.placardPath = entity.getPlacard_path();
            List<VideoData.VideoGroupEntities.VideoEntities> videoEntities
                    = entity.getVideo_url_list();
            // Each group gets its own new list of videos in server order, and viewType 0 is set on
            // both groups and videos.
            for (VideoData.VideoGroupEntities.VideoEntities videoEntity : videoEntities) {
                VideoGroup.Video video = new VideoGroup.Video();
                video.name = videoEntity.getTitle();
                video.videoId = videoEntity.getVideo_id();
                video.videoUrl = videoEntity.getVideo_url();
                video.viewType = 0;
                video.placardPath = videoEntity.getPlacard_path();
                videoGroup.videoLists.add(video);
            }

            mVideoGroups.add(videoGroup);
        }
    }

    @Override
    public int loadMoreGroup(String categoryId,
                             final QueryVideoCallback callback) {
        // mPageIndex is advanced here, when the request is built, not when the response arrives.
        QueryVodVideo queryVodVideo = new QueryVodVideo(categoryId,
                ++mPageIndex, PAGE_SIZE);
        final int cookie = generateCookie();
        queryVodVideo.getObservable(VideoData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VideoData>() {
                    @Override
                    public void call(VideoData videoData) {
                        if (videoData == null) {
                            callback.onLoadMoreFinish(-1, null, cookie);
                        } else if (videoData.getCode() != 0) {
                            callback.onLoadMoreFinish(videoData.getCode(), videoData, cookie);
                        } else {
                            XLLogVod.d(TAG, "\u8bf7\u6c42\u66f4\u591a\u6210\u529f");
                            // Unlike the first-page path, nothing is cleared, so this page's
                            // groups are appended after those already stored.
                            handleVideoData(videoData);
                            callback.onLoadMoreFinish(0, videoData, cookie);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        XLLogVod.d(TAG, "\u8bf7\u6c42\u66f4\u591a\u5931\u8d25");
                        callback.onLoadMoreFinish(-2, null, cookie);
                    }
                });

        return cookie;
    }


    @Override
    public List<VideoGroup> getVideoGroups() {
        // 返回新建的副本，而不是内部列表本身
        List<VideoGroup> list = new ArrayList<>();
        // The copy is shallow. It holds the same VideoGroup objects, so changing a group through
        // it changes the stored one.
        list.addAll(mVideoGroups);
        return list;
    }

    @Override
    public List<VideoGroup.Video> getVideosByGroupId(String groupId) {
        // Searches the groups in stored order, and the first matching id wins. The list returned
        // is the group's own list, not a copy, and when nothing matches the result is null.
        for (VideoGroup entity : mVideoGroups) {
            if (TextUtils.equals(groupId, entity.groupId)) {
                XLLogVod.d(TAG, "\u627e\u5230\u4e86\u89c6\u9891\u7ec4\uff0c\u5219\u8fd4\u56de\u5bf9\u5e94\u7684\u89c6\u9891\u96c6");
                return entity.videoLists;
            }
        }
        return null;
    }

}
