/*
 * Builds an in-memory playlist from network queries and walks it forward and backward with
 * wraparound. Each request is an RxJava observable subscribed on the io scheduler and observed on
 * the Android main thread, so the callbacks, and the parsing they trigger, run on the main thread.
 * Every query is tagged with a cookie from a shared counter so callers can match responses to
 * requests. Results are flattened into videoInfos, one map per playable URL, with curPos marking
 * the current entry. loadVideoLoop appends a launcher page, while getVideoByCategoryId replaces
 * the whole list with one category's videos.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.model;

import android.text.TextUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.cyvolio.yueyangvod.net.request.LauncherVideoInfoRequest;
import com.cyvolio.yueyangvod.net.request.QueryUserVideo;
import com.cyvolio.yueyangvod.net.request.QueryVodCategory;
import com.cyvolio.yueyangvod.net.response.CategoryData;
import com.cyvolio.yueyangvod.net.response.VideoData;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.GetVideoByCategoryListener;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.OnVodInfoListener;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.data.CustomVideoData;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.data.LauncherVideoInfo;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.data.VideoInfo;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.data.VideoUrlInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MainPage 视频数据源
 */
public class MainPageVideoModel implements ICustomVideoModel {
    private static final String TAG = MainPageVideoModel.class.getSimpleName();

    /**
     * Page size for the requests this class starts itself, each of which asks for page 1, so at
     * most 20 groups or categories come back per query.
     */
    private static final int PAGE_CAPACITY = 20;

    /**
     * Shared by queryCategory and queryUserVideo; the atomic increment keeps cookies distinct even
     * if requests start from different threads.
     */
    private final AtomicInteger mCookie = new AtomicInteger(0);

    /**
     * Flattened playlist: one map per playable URL with keys video_url, title and id; a single
     * group with several URLs adds several entries.
     */
    private List<Map<String, String>> videoInfos;
    /**
     * Index of the current entry in videoInfos; it is only read while the list is non-empty.
     */
    private int curPos;
    private OnVodInfoListener mListener;
    private List<CategoryData.Category> mAllCategorys;

    public MainPageVideoModel() {
        videoInfos = new ArrayList<>();
        mAllCategorys = new ArrayList<>();
        initQueryCategory();
    }

    /**
     * Pre-increments, so the first request gets cookie 1.
     */
    private int generateCookie() {
        return mCookie.addAndGet(1);
    }

    /**
     * A null or empty category list from the server leaves the previously stored categories in
     * place.
     */
    private void handleCategoryData(CategoryData catalogData) {
        List<CategoryData.Category> categoryList = catalogData.getData();
        if (categoryList != null && !categoryList.isEmpty()) {
            mAllCategorys = categoryList;
        }
    }

    /**
     * Runs from the constructor, so every instance fires a category request at once; failures,
     * meaning a nonzero code or null data, are only logged.
     */
    private void initQueryCategory() {
        queryCategory(1, PAGE_CAPACITY, new QueryCategoryCallback() {
            @Override
            public void onQueryFinish(int code, CategoryData catalogData, int cookie) {
                if (code != 0 || catalogData == null) {
                    XLLogVod.d(TAG, "请求分类数据失败");
                    return;
                }
                handleCategoryData(catalogData);
            }
        });
    }

    //解析VideoInfo
    private void parseData(LauncherVideoInfo launcherVideoInfo) {
        // Appends to videoInfos without clearing it or resetting curPos. total_num counts the
        // whole list while data holds one page, so the loop stops at whichever is smaller.
        int totalNum = launcherVideoInfo.total_num;
        List<VideoInfo> videoInfoList = launcherVideoInfo.data;
        for (int i = 0; i < totalNum && i < videoInfoList.size(); i++) {
            VideoInfo videoInfo = videoInfoList.get(i);
            int size = videoInfo.video_url_list.size();
            for (int t = 0; t < size; t++) {
                VideoUrlInfo urlInfo = videoInfo.video_url_list.get(t);
                Map<String, String> map = new HashMap<>();
                // URL entries that are null or have an empty URL are skipped, so a group whose
                // URLs are all empty adds nothing.
                if (urlInfo != null && !TextUtils.isEmpty(urlInfo.video_url)) {
                    map.put("video_url", urlInfo.video_url);
                    map.put("title", urlInfo.title);
                    map.put("id", urlInfo.id);
                    videoInfos.add(map);
                }
            }
        }
    }

    /**
     * Replaces the playlist: it clears the list and resets curPos before flattening, unlike
     * parseData, which appends. With total_num 50 and a page of 20 groups, only those 20 groups
     * are read, each adding one entry per non-empty URL.
     */
    private void parseGetVideoData(VideoData videoData) {
        curPos = 0;
        videoInfos.clear();
        int totalNum = videoData.getTotal_num();
        List<VideoData.VideoGroupEntities> videoInfoList = videoData.getData();
        for (int i = 0; i < totalNum && i < videoInfoList.size(); i++) {
            VideoData.VideoGroupEntities videoInfo = videoInfoList.get(i);
            int size = videoInfo.getVideo_url_list().size();
            for (int t = 0; t < size; t++) {
                VideoData.VideoGroupEntities.VideoEntities urlInfo = videoInfo.getVideo_url_list().get(t);
                Map<String, String> map = new HashMap<>();
                if (urlInfo != null && !TextUtils.isEmpty(urlInfo.getVideo_url())) {
                    map.put("video_url", urlInfo.getVideo_url());
                    map.put("title",urlInfo.getTitle());
                    map.put("id",urlInfo.getId());
                    videoInfos.add(map);
                }
            }
        }
    }

    //下一个视频
    @Override
    public CustomVideoData getNextVideo() {
        // Wraps to 0 after the last entry: with 3 videos, curPos goes 2 -> 3 -> 0. An empty list
        // (nothing loaded or nothing playable) gives null.
        if (videoInfos.isEmpty()) {
            return null;
        }
        curPos++;
        if (curPos % videoInfos.size() == 0) {
            curPos = 0;
        }
        Map<String, String> map = videoInfos.get(curPos);
        return new CustomVideoData(map.get("id"), map.get("title"), map.get("video_url"));
    }

    public CustomVideoData getNextVideoInNextCategory() {
        //todo 获取下一个分类
        return null;
    }

    //上一个视频
    @Override
    public CustomVideoData getPreVideo() {
        // Steps back with wraparound: with 3 videos, curPos goes 0 -> -1 -> 2. An empty list gives
        // null.
        if (videoInfos.isEmpty()) {
            return null;
        }
        curPos--;
        if (curPos < 0) {
            curPos = videoInfos.size() - 1;
        }
        Map<String, String> map = videoInfos.get(curPos);
        return new CustomVideoData(map.get("id"), map.get("title"), map.get("video_url"));
    }

    @Override
    public void updateVideoPlayed(UpdateUserVideoPlayedCallback callback) {
    }

    public CustomVideoData getPreVideoInNextCategory() {
        //todo 上一个分类
        return null;
    }


    //根据分类获取视频
    public int getVideoByCategoryId(final String categoryId, final GetVideoByCategoryListener listener) {
        // Fetches page 1 of the category with empty title and creation-time filters and returns
        // the request cookie, which the listener receives as well.
        return queryUserVideo(categoryId, "", "", 1, PAGE_CAPACITY, new QueryUserVideoCallback() {
            @Override
            public void onQueryFinish(int code, VideoData data, int cookie) {
                // A nonzero code or null data reports nulls and leaves the current playlist and
                // curPos untouched.
                if (code != 0) {
                    listener.onGetVideos(cookie, null, null);
                    return;
                }
                if (data==null){
                    listener.onGetVideos(cookie,null,null);
                    return;
                }
                // From here on, the old playlist is gone even if the category turns out to have no
                // playable videos.
                parseGetVideoData(data);
                // 分类下没有可播放的视频
                if (videoInfos.isEmpty()) {
                    listener.onGetVideos(cookie, null, null);
                    return;
                }
                // curPos is 0 after the parse, so this reports the first playable video of the
                // category.
                listener.onGetVideos(cookie, videoInfos.get(curPos).get("title"), videoInfos.get(curPos).get("video_url"));
            }
        });


    }

    //加载第一次播放的视频
    public void loadVideoLoop(final OnVodInfoListener listener) {//初始化获取InfoList支持循环播放
        mListener = listener;
        // Requests page 1 of the launcher video list, 20 entries per page.
        LauncherVideoInfoRequest launcherVideoInfoRequest = new LauncherVideoInfoRequest(1L, PAGE_CAPACITY);
        launcherVideoInfoRequest.getObservable(LauncherVideoInfo.class).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LauncherVideoInfo>() {
            @Override
            public void call(LauncherVideoInfo videoInfo) {
                XLLogVod.d(TAG, "launcherVideoInfo 请求成功:" + videoInfo);
                // parseData appends, so a second loadVideoLoop adds its page after the earlier
                // entries, and curPos then moves back to the first entry.
                parseData(videoInfo);
                // If nothing playable has been parsed, the listener is not called at all.
                if (videoInfos.size() > 0) {
                    curPos = 0;
                    listener.onFinishLoadingInfo(videoInfos.get(curPos).get("title"), videoInfos.get(curPos).get("video_url"));
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Errors are only logged; the listener receives no call.
                XLLogVod.d(TAG, "queryCategoryData Exception = " + throwable);
            }
        });
    }

    //请求列别
    public int queryCategory(final int pageIndex, final int pageCapacity, final QueryCategoryCallback callback) {
        // The cookie is returned right away, and the callback gets the same cookie with code 0 on
        // success, the server's code when it is nonzero, -1 for a null response or -2 if the
        // request threw.
        QueryVodCategory queryVodCategory = new QueryVodCategory(pageIndex, pageCapacity);
        final int cookie = generateCookie();
        queryVodCategory.getObservable(CategoryData.class).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CategoryData>() {
            @Override
            public void call(CategoryData categoryData) {
                if (categoryData == null) {
                    callback.onQueryFinish(-1, null, cookie);//null为失败
                } else {
                    if (categoryData.getCode() != 0) {
                        callback.onQueryFinish(categoryData.getCode(), categoryData, cookie);
                        return;
                    }
                    callback.onQueryFinish(0, categoryData, cookie);//成功
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                callback.onQueryFinish(-2, null, cookie);
            }
        });
        return cookie;
    }

    //请求该category下的视频List
    public int queryUserVideo(String categoryId, String searchTitle, String searchCreatetime, int pageIndex, int pageCapacity, final QueryUserVideoCallback callback) {
        // Follows the same result protocol as queryCategory: 0, the server's nonzero code, -1 for
        // a null response or -2 on error, always paired with the cookie returned here.
        QueryUserVideo queryVideo = new QueryUserVideo(categoryId, searchTitle, searchCreatetime, pageIndex, pageCapacity);
        final int cookie = generateCookie();
        queryVideo.getObservable(VideoData.class).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<VideoData>() {
            @Override
            public void call(VideoData videoData) {
                if (videoData == null) {
                    callback.onQueryFinish(-1, null, cookie);
                } else {
                    if (videoData.getCode() != 0) {
                        callback.onQueryFinish(videoData.getCode(), videoData, cookie);
                        return;
                    }
                    callback.onQueryFinish(0, videoData, cookie);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                callback.onQueryFinish(-2, null, cookie);
            }
        });
        return cookie;
    }

    /**
     * 请求分类callback
     */
    public interface QueryCategoryCallback {
        /**
         * code follows queryCategory's protocol; the data is null for -1 and -2 and still present
         * when the server returns a nonzero code.
         */
        public void onQueryFinish(int code, CategoryData videoData, int cookie);
    }

    /**
     * 请求用户视频callback
     */
    public interface QueryUserVideoCallback {
        /**
         * code follows queryUserVideo's protocol; the data is null for -1 and -2 and still present
         * when the server returns a nonzero code.
         */
        public void onQueryFinish(int code, VideoData categoryData, int cookie);
    }
}
