/*
 * Keeps the video-on-demand playlist state for a presenter. It fetches the category list, then
 * page 1 of groups for every category, caches the groups by category id and keeps a cursor of
 * current category, group and video. init starts the chain, and each group response passes through
 * handleVideoData. That method stores the groups and calls checkPlayFirst until a first unwatched
 * video is chosen and reported through InitCallback. getNextVideo and getPreviousVideo move the
 * cursor across videos, groups and categories, while hasNext and hasPrevious follow the same walks
 * without moving it. Requests run on the io scheduler and deliver results on the Android main
 * thread, so the callbacks that change the cache and cursor run on the main thread.
 */
package com.cyvolio.yueyangvod.vod.ui.commonlogic;

import android.os.Environment;
import android.text.TextUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.cyvolio.yueyangvod.common.XLDeviceConfigure;
import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.request.QuerySubCategory;
import com.cyvolio.yueyangvod.net.request.QueryUserVideo;
import com.cyvolio.yueyangvod.net.request.QueryVodCategory;
import com.cyvolio.yueyangvod.net.request.QueryVodVideo;
import com.cyvolio.yueyangvod.net.request.UpdateVideoPlayed;
import com.cyvolio.yueyangvod.net.response.CategoryData;
import com.cyvolio.yueyangvod.net.response.SubCategoryData;
import com.cyvolio.yueyangvod.net.response.VideoData;
import com.cyvolio.yueyangvod.net.response.VideoPlayedData;
import com.cyvolio.yueyangvod.utils.UserUtil;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 点播核心逻辑处理
 * <p/>
 */
public class VodModule implements IVodModule {

    private static final String TAG = VodModule.class.getSimpleName();
    /**
     * Maps a category id to its groups in server page order. Page 1 fills it for each category,
     * and loadMoreFirstVideo later extends a list in place. Navigation walks these lists by index,
     * so their order decides what plays next.
     */
    private Map<String, List<VideoGroup>> mAllVideoGroups;
    /**
     * Starts as an empty list so getCategoryById and the navigation lookups work before init's
     * response arrives. It is replaced whole when a non-empty server list comes in.
     */
    private List<SubCategoryData.SubData> mAllCategorys;
    /**
     * These three fields form the playback cursor. mCurrentCategoryId keys mAllVideoGroups,
     * mCurrentVideoGroup should be one of that key's groups, and mCurrentVideo one of that group's
     * videos. If not, indexOf returns -1 and navigation drops to the next level.
     */
    private String mCurrentCategoryId;
    private VideoGroup mCurrentVideoGroup;
    private VideoGroup.Video mCurrentVideo;
    /**
     * Page size for every list query here. Page 1 is fetched at start, so loadMoreFirstVideo asks
     * for page 2 onward.
     */
    public static final int PAGE_SIZE = 20;

    public static final String TEMP_USER_ID = "123456789";

    /**
     * Receives updateVideoGroups once groups for a category that missed the cache have been
     * stored.
     */
    private VodPresenter mPresenter;

    /**
     * Counter behind the request cookies; AtomicInteger keeps each increment distinct whichever
     * thread starts a request.
     */
    private final AtomicInteger mCookie;

    /**
     * Category to start playback in. init sends it with the sub-category query, and checkPlayFirst
     * replaces it with the first category when getCategoryById cannot find it.
     */
    private String mTargetCategoryId;

    private String mUserId;

    /**
     * Must be set through setInitCallback before init's response arrives, because init calls
     * onQueryCategory on it directly.
     */
    private InitCallback mInitCallback;

    private String mLastVideoId;

    private String dir = Environment.getExternalStorageDirectory().getAbsolutePath();

    public final String LOCAL_URL_1 = "http://vod.cntv.lxdns.com/flash/mp4video36/TMS/2014/10/08/390f327e485d4736955051836e08f841_h264418000nero_aac32-15.mp4";
    public final String LOCAL_URL_2 = "http://vod.cntv.lxdns.com/flash/mp4video36/TMS/2014/10/08/ca9072cb2fdc4202a73faf86e4cbdf0f_h264418000nero_aac32-16.mp4";
    public final String LOCAL_URL_3 = "http://vod.cntv.lxdns.com/flash/mp4video36/TMS/2014/10/08/ca9072cb2fdc4202a73faf86e4cbdf0f_h264418000nero_aac32-17.mp4";

    String[] URL_ARRAY = {LOCAL_URL_1, LOCAL_URL_2, LOCAL_URL_3};

    private int random = 0;

    public VodModule(VodPresenter presenter) {
        mCookie = new AtomicInteger(0);
        mPresenter = presenter;
        mAllCategorys = new ArrayList<>(20);
        mAllVideoGroups = new HashMap<>(20);
    }

    /**
     * Runs after each stored group page until a current video exists. Example: target "a" is
     * absent from categories [b, c], so the target becomes b. If b's groups have not arrived, it
     * returns and waits for the next call; otherwise it takes b's first group and that group's
     * first video with viewType 0. If no video has viewType 0, mCurrentVideo stays null,
     * onInitFinish receives null, and the next group response runs the check again.
     */
    private void checkPlayFirst() {
        XLLogVod.d(TAG, "检查是否需要自动开始播放");
        // 尚未选定当前视频时才开始检查，已选定后加载到的数据不处理
        if (mAllCategorys == null || mAllCategorys.isEmpty() || mCurrentVideo != null)
            return;
        // The fallback is written back into mTargetCategoryId, so later calls keep using the same
        // category.
        if (getCategoryById(mTargetCategoryId) == null) {
            mTargetCategoryId = mAllCategorys.get(0).getId();
        }
        List<VideoGroup> videoGroups = mAllVideoGroups.get(mTargetCategoryId);
        // 如果第一个视频集对应视频还没有拿到，则等待下次通知检查
        if (videoGroups == null || videoGroups.isEmpty()) {
            XLLogVod.d(TAG, "还没拿到第一个视频集或者视频集为空，直接返回 firstCategoryId = " + mTargetCategoryId);
            return;
        }
        // The group's own categoryId becomes the cursor key. It matches the map key because
        // handleVideoData stores a page under its first group's categoryId.
        setCurrentVideoGroup(videoGroups.get(0));
        setCurrentCategoryId(mCurrentVideoGroup.categoryId);
        List<VideoGroup.Video> videos = videoGroups.get(0).videoLists;

        if (videos == null || videos.isEmpty()) {
            XLLogVod.d(TAG, "处理下视频内容为空的情况，理论上应该不会出现");
            return;
        }
        // Only the first video in list order whose viewType is 0 is picked.
        for (VideoGroup.Video video : videos) {
            if (video.viewType == 0) {
                setCurrentVideo(video);
                XLLogVod.d(TAG, "得到了第一个未播放过的视频，设置到当前视频里");
                break;
            }
        }
        // 最后通知第一个视频选取完毕，可以开始播放了
        if (mInitCallback != null) {
            XLLogVod.d(TAG, "然后告知播放器，播放吧");
            // Code and index are passed as fixed zeros.
            mInitCallback.onInitFinish(0, mCurrentVideo, 0);
        }
    }

    /**
     * Converts server entities into VideoGroup models, one Video per entry in each url list,
     * keeping server order for groups and videos. Every group gets viewType 0, and each video
     * keeps its is_view value, which checkPlayFirst reads. Each entity is expected to carry a url
     * list.
     */
    private List<VideoGroup> composeVideoGroups(List<VideoData.VideoGroupEntities> videoGroupEntitiesList) {
        List<VideoGroup> videoGroups = new ArrayList<>();
        for (VideoData.VideoGroupEntities videoGroupEntities : videoGroupEntitiesList) {
            VideoGroup videoGroup = new VideoGroup();
            videoGroup.title = videoGroupEntities.getTitle();
            videoGroup.groupId = videoGroupEntities.getId();
            videoGroup.categoryId = videoGroupEntities.getCategory_type_id();
            videoGroup.viewType = 0;
            videoGroup.videoLists = new ArrayList<>();
            videoGroup.videoType = videoGroupEntities.getVideo_type();
            videoGroup.placardPath = videoGroupEntities.getPlacard_path();
            List<VideoData.VideoGroupEntities.VideoEntities> videoEntitieses = videoGroupEntities.getVideo_url_list();

            for (VideoData.VideoGroupEntities.VideoEntities videoEntities : videoEntitieses) {
                VideoGroup.Video video = new VideoGroup.Video();
                video.name = videoEntities.getTitle();
                video.videoId = videoEntities.getVideo_id();
                video.videoUrl = videoEntities.getVideo_url();
                video.viewType = videoEntities.getIs_view();
                video.placardPath = videoEntities.getPlacard_path();

                videoGroup.videoLists.add(video);
            }
            videoGroups.add(videoGroup);
        }
        return videoGroups;
    }

    /**
     * Returns 1, 2, 3… in call order. Each query returns its value to the caller and also passes
     * it to its callback, so a response can be matched to its request.
     */
    private int generateCookie() {
        return mCookie.addAndGet(1);
    }

    private int getCookie() {
        return mCookie.get();
    }

    /**
     * 根据分类id获取上一次看的视频id
     */
    private String getLastVideoIdByCategory(String categoryId) {
        // Reads under the same category-id key that setLastCategoryVideo writes.
        return XLDeviceConfigure.getInstance().getData(categoryId, "");
    }

    private void handleCategoryData(CategoryData categoryData) {
    }

    /**
     * Stores a non-empty category list and starts one page-1 user video query per category, all in
     * flight at once. Responses may return in any order, and each goes through handleVideoData, so
     * the first video can be chosen before every category has loaded. A null or empty list keeps
     * the previous categories and starts no queries.
     */
    private void handleSubCategoryData(SubCategoryData subCategoryData) {
        List<SubCategoryData.SubData> subDatas = subCategoryData.getData();

        if (subDatas == null || subDatas.isEmpty())
            return;
        mAllCategorys = subDatas;

        XLLogVod.d(TAG, "开始请求分类下的每个视频集数据");
        for (SubCategoryData.SubData subData : mAllCategorys) {
            final String categoryId = subData.getId();
            // 请求第一页数据作为初始查询
            queryUserVideo(categoryId, UserUtil.getUserId(), "", 1, PAGE_SIZE, new QueryUserVideoCallback() {
                @Override
                public void onQueryFinish(int code, VideoData videoData, int cookie) {
                    if (code == 0 && videoData != null) {
                        XLLogVod.d(TAG, "请求得到了  用户  视频集数据");
                        handleVideoData(videoData);
                    }
                }
            });
        }

    }

    /**
     * Keys the whole page by its first group's categoryId, not by the id that was requested. A
     * lookup by the requested id finds it only when the server's category_type_id equals that id.
     * A later page 1 for the same key replaces the earlier list. An empty response returns before
     * checkPlayFirst runs.
     */
    private void handleVideoData(VideoData videoData) {
        List<VideoData.VideoGroupEntities> videoGroupEntitieses = videoData.getData();
        if (videoGroupEntitieses == null || videoGroupEntitieses.isEmpty()) {
            return;
        } else {
            List<VideoGroup> videoGroups = composeVideoGroups(videoGroupEntitieses);
            mAllVideoGroups.put(videoGroups.get(0).categoryId, videoGroups);
        }
        checkPlayFirst();
    }

    /**
     * Next page number for loadMoreFirstVideo. It advances only when a response carries a data
     * list, so a failed page is requested again.
     */
    private int mFirstPageIndex = 2;

    /**
     * True while a load-more request is in flight. The callback clears it, and the callback also
     * runs on network errors with code -2, so a failure does not block later loads.
     */
    private boolean mLoadingMore;

    /**
     * 加载当前分类的下一页内容
     */
    private void loadMoreFirstVideo() {
        // Drops the call while a request is pending. getNextVideo can call this on every step near
        // the end of a list.
        if (mLoadingMore)
            return;
        mLoadingMore = true;
        final String categoryId = mCurrentCategoryId;
        queryUserVideo(categoryId, "", "", mFirstPageIndex, PAGE_SIZE, new QueryUserVideoCallback() {
            @Override
            public void onQueryFinish(int code, VideoData videoData, int cookie) {
                // Cleared before any data check so that every outcome unlocks the next load.
                mLoadingMore = false;
                // Appends whenever a data list is present, without checking the code; an empty
                // list still advances the page number.
                if (videoData != null && videoData.getData() != null) {
                    mFirstPageIndex++;
                    List<VideoGroup> videoGroups = composeVideoGroups(videoData.getData());
                    // Appends to the categoryId captured at request time. That category's list
                    // must exist in the map.
                    mAllVideoGroups.get(categoryId).addAll(videoGroups);
                }
            }
        });
    }

    private void setCurrentCategoryId(String currentCategoryId) {
        mCurrentCategoryId = currentCategoryId;
    }

    private void setCurrentVideo(VideoGroup.Video currentVideo) {
        mCurrentVideo = currentVideo;
    }

    private void setCurrentVideoGroup(VideoGroup currentVideoGroup) {
        mCurrentVideoGroup = currentVideoGroup;
    }

    /**
     * Persists the video id under its category id. getNextVideo calls this after each successful
     * move.
     */
    private void setLastCategoryVideo(String categoryId, String videoId) {
        XLDeviceConfigure.getInstance().setData(categoryId, videoId);
    }

    @Override
    public List<SubCategoryData.SubData> getAllCategorys() {
        return mAllCategorys;
    }

    /**
     * Linear search by id. TextUtils.equals lets a null id match only a category whose id is also
     * null, and a miss returns null.
     */
    public SubCategoryData.SubData getCategoryById(String categoryId) {
        for (SubCategoryData.SubData subData : mAllCategorys) {
            if (TextUtils.equals(categoryId, subData.getId()))
                return subData;
        }
        return null;
    }

    @Override
    public SubCategoryData.SubData getCurrentCategory() {
        return getCategoryById(mCurrentCategoryId);
    }

    @Override
    public VideoGroup.Video getCurrentVideo() {
        return mCurrentVideo;
    }

    /**
     * Moves the cursor forward and returns the new video. It returns null when the next category
     * has no groups or the current category is unknown. It tries, in order, the next video in the
     * same group (videoType 2 only), the first video of the next group, and the first group of the
     * next category, wrapping from the last category to the first. Example with categories [a, b],
     * the cursor in b whose groups hold [3, 1] videos, at group 0 video 2: the next step goes to
     * group 1 video 0, and the step after that wraps to category a, group 0, video 0.
     */
    @Override
    public VideoGroup.Video getNextVideo() {
        SubCategoryData.SubData subData = getCategoryById(mCurrentCategoryId);
        // Groups of any other videoType are treated as one unit, so any step leaves the group.
        if (mCurrentVideoGroup.videoType == 2) {
            List<VideoGroup.Video> videos = mCurrentVideoGroup.videoLists;
            // 同一视频集下的下一个
            int videoIndex = videos.indexOf(mCurrentVideo);
            if (videoIndex != -1 && videoIndex != videos.size() - 1) {// 当前视频存在并且不是最后一个视频，那么播放视频集下的下一个视频
                setCurrentVideo(videos.get(videoIndex + 1));
                XLLogVod.d(TAG, "找到当前视频集的下一个视频 video = " + videos.get(videoIndex + 1).name);
                setLastCategoryVideo(mCurrentCategoryId, mCurrentVideo.videoId);
                return mCurrentVideo;
            }
        }
        // 不存在同一视频集下的下一个，则在当前分类中查找
        List<VideoGroup> videoGroupList = mAllVideoGroups.get(mCurrentCategoryId);
        // Example with 20 groups: indexes 18 and 19 start a load-more when the category's fix_type
        // is 1, so the next page can be appended before the end is reached.
        int videoGroupIndex = videoGroupList.indexOf(mCurrentVideoGroup);
        if (subData.getFix_type() == 1 && videoGroupIndex >= videoGroupList.size() - 2) {
            loadMoreFirstVideo();
        }
        // Decided on the list as it is now; the load-more answer arrives later on the main thread.
        if (videoGroupIndex != -1 && videoGroupIndex != videoGroupList.size() - 1) {// 当前视频集存在并且不是最后一个视频集，那么播放下一个视频集第一个视频
            VideoGroup videoGroup = videoGroupList.get(videoGroupIndex + 1);
            setCurrentVideoGroup(videoGroup);
            setCurrentVideo(videoGroup.videoLists.get(0));
            XLLogVod.d(TAG, "找到下一个视频集的第一个视频 videoGroup = " + videoGroup.title);
            setLastCategoryVideo(mCurrentCategoryId, mCurrentVideo.videoId);
            return mCurrentVideo;
        } else {// 不存在同一分类下的下一个视频集，则查找下一个分类
            if (subData != null && !mAllCategorys.isEmpty()) {
                int subCategoryIndex = mAllCategorys.indexOf(subData);
                // The last category wraps around to index 0.
                if (subCategoryIndex != -1 && subCategoryIndex != mAllCategorys.size() - 1) {// 当前分类存在并且不是最后一个分类，那么播放下一个分类的第一个视频集第一个视频
                    subCategoryIndex++;
                } else {
                    XLLogVod.d(TAG, "找不到下一个分类了，从头开始播");
                    subCategoryIndex = 0;
                }
                subData = mAllCategorys.get(subCategoryIndex);
                List<VideoGroup> nextVideoGroups = mAllVideoGroups.get(subData.getId());
                // Returns before any setter runs, so the cursor stays on the current video.
                if (nextVideoGroups == null || nextVideoGroups.isEmpty()) {
                    XLLogVod.d(TAG, "下一个分类没有视频集");
                    return null;
                }
                setCurrentCategoryId(subData.getId());
                // The chosen category's first group must have at least one video.
                setCurrentVideoGroup(nextVideoGroups.get(0));
                setCurrentVideo(mCurrentVideoGroup.videoLists.get(0));
                XLLogVod.d(TAG, "找到下一个分类了 category = " + subData.getName() + " videoGroup = " + mCurrentVideoGroup.title + " video = " + mCurrentVideoGroup.videoLists.get(0).name);
                setLastCategoryVideo(mCurrentCategoryId, mCurrentVideo.videoId);
                return mCurrentVideo;
            } else {
                XLLogVod.d(TAG, "当前分类不存在，异常情况，处理下");
                return null;
            }
        }
    }

    /**
     * Mirrors getNextVideo backward. It tries the previous video in a videoType 2 group, then the
     * last video of the previous group, then the last video of the previous category's last group.
     * It does not wrap, so at the first category it returns null, and the new position is not
     * saved through setLastCategoryVideo. Example: in groups [g0 with 2 videos, g1], a step back
     * from g1 goes to g0 video 1.
     */
    @Override
    public VideoGroup.Video getPreviousVideo() {
        if (mCurrentVideoGroup.videoType == 2) {
            List<VideoGroup.Video> videos = mCurrentVideoGroup.videoLists;
            // 同一视频集下的上一个
            int videoIndex = videos.indexOf(mCurrentVideo);
            if (videoIndex != -1 && videoIndex != 0) {// 当前视频存在并且不是第一个视频，那么播放视频集下的上一个视频
                setCurrentVideo(videos.get(videoIndex - 1));
                XLLogVod.d(TAG, "getPreviousVideo 当前视频集存在上一个视频 " + mCurrentVideo.name);
                return mCurrentVideo;
            }
        }
        // 不存在同一视频集下的上一个，则在当前分类中查找
        List<VideoGroup> videoGroupList = mAllVideoGroups.get(mCurrentCategoryId);
        int videoGroupIndex = videoGroupList.indexOf(mCurrentVideoGroup);
        if (videoGroupIndex != -1 && videoGroupIndex != 0) {// 当前视频集存在并且不是第一个视频集，那么播放上一个视频集最后一个视频
            VideoGroup videoGroup = videoGroupList.get(videoGroupIndex - 1);
            setCurrentVideoGroup(videoGroup);
            // The previous group must hold at least one video, since size() - 1 picks its last
            // video.
            setCurrentVideo(videoGroup.videoLists.get(videoGroup.videoLists.size() - 1));
            XLLogVod.d(TAG, "getPreviousVideo 当前分类存在上一个视频集 " + mCurrentVideoGroup.title + " 视频 " + mCurrentVideo.name);
            return mCurrentVideo;
        } else {// 不存在同一分类下的上一个视频集，则查找上一个分类
            SubCategoryData.SubData subData = getCategoryById(mCurrentCategoryId);
            if (subData == null) {
                XLLogVod.d(TAG, "getPreviousVideo 当前分类不存在");
                return null;
            }
            int subCategoryIndex = mAllCategorys.indexOf(subData);
            if (subCategoryIndex != -1 && subCategoryIndex != 0) {// 当前分类存在并且不是第一个分类，那么播放上一个分类的最后一个视频集最后一个视频
                subData = mAllCategorys.get(subCategoryIndex - 1);
                List<VideoGroup> videoGroups = mAllVideoGroups.get(subData.getId());
                if (videoGroups == null || videoGroups.isEmpty()) {
                    XLLogVod.d(TAG, "getPreviousVideo 上一个分类没有视频集");
                    return null;
                }
                setCurrentCategoryId(subData.getId());
                // Assigns the fields directly, with the same effect as the setters used elsewhere.
                mCurrentVideoGroup = videoGroups.get(videoGroups.size() - 1);
                mCurrentVideo = mCurrentVideoGroup.videoLists.get(mCurrentVideoGroup.videoLists.size() - 1);
                XLLogVod.d(TAG, "getPreviousVideo 找到了上一个分类 " + subData.getName() + " 视频集 " + mCurrentVideoGroup.title + " 视频 " + mCurrentVideo.name);
                return mCurrentVideo;
            } else {
                XLLogVod.d(TAG, "getPreviousVideo 上一个分类不存在");
                return null;
            }
        }
    }

    /**
     * Returns the cached list at once, possibly null or empty. On a miss it starts a page-1 fetch
     * and, once groups for this category are stored, asks the presenter to refresh it, so callers
     * should read again after that notification.
     */
    @Override
    public List<VideoGroup> getVideoGroupsByCategoryId(final String categoryId) {
        List<VideoGroup> videoGroups = mAllVideoGroups.get(categoryId);
        if (videoGroups == null || videoGroups.isEmpty()) {
            queryUserVideo(categoryId, UserUtil.getUserId(), "", 1, PAGE_SIZE, new QueryUserVideoCallback() {
                @Override
                public void onQueryFinish(int code, VideoData videoData, int cookie) {
                    // Failures are dropped without a retry; a later call that finds the cache
                    // empty queries again.
                    if (code == 0) {
                        // If no current video has been chosen yet, this can also pick the first
                        // video through checkPlayFirst.
                        handleVideoData(videoData);
                        // An empty page stores nothing, and a refresh would only fetch it again.
                        if (mAllVideoGroups.get(categoryId) != null) {
                            mPresenter.updateVideoGroups(categoryId);
                        }
                    }
                }
            });
        }
        return videoGroups;
    }

    @Override
    public boolean hasNext() {
        // Must stay in step with getNextVideo's branch order. At the last category the result is
        // false instead of wrapping to the first, and it stays true when the next category has no
        // groups loaded, where getNextVideo returns null.
        if (mCurrentVideoGroup.videoType == 2) {
            List<VideoGroup.Video> videos = mCurrentVideoGroup.videoLists;
            // 同一视频集下的下一个
            int videoIndex = videos.indexOf(mCurrentVideo);
            if (videoIndex != -1 && videoIndex != videos.size() - 1) {// 当前视频存在并且不是最后一个视频
                XLLogVod.d(TAG, "hasNext 在当前视频集中非最后一个视频，则返回true");
                return true;
            }
        }
        // 不存在同一视频集下的下一个，则在当前分类中查找
        List<VideoGroup> videoGroupList = mAllVideoGroups.get(mCurrentCategoryId);
        int videoGroupIndex = videoGroupList.indexOf(mCurrentVideoGroup);
        if (videoGroupIndex != -1 && videoGroupIndex != videoGroupList.size() - 1) {// 当前视频集存在并且不是最后一个视频集
            XLLogVod.d(TAG, "hasNext 在当前分类中非最后一个视频集，则返回true");
            return true;
        } else {// 不存在同一分类下的下一个视频集，则查找下一个分类
            SubCategoryData.SubData subData = getCategoryById(mCurrentCategoryId);
            if (subData == null) {
                XLLogVod.d(TAG, "hasNext 当前分类不存在，异常情况，处理下");
                return false;
            }
            int subCategoryIndex = mAllCategorys.indexOf(subData);
            if (subCategoryIndex != -1 && subCategoryIndex != mAllCategorys.size() - 1) {// 当前分类存在并且不是最后一个分类
                XLLogVod.d(TAG, "hasNext 找到了下一个分类，返回true");
                return true;
            } else {
                XLLogVod.d(TAG, "hasNext 找不到下一个分类了，返回false");
                return false;
            }
        }
    }

    @Override
    public boolean hasPrevious() {
        // Must stay in step with getPreviousVideo's branch order; true when getPreviousVideo
        // would return a video, unless the previous category has no groups loaded.
        if (mCurrentVideoGroup.videoType == 2) {
            List<VideoGroup.Video> videos = mCurrentVideoGroup.videoLists;
            // 同一视频集下的上一个
            int videoIndex = videos.indexOf(mCurrentVideo);
            if (videoIndex != -1 && videoIndex != 0) {// 当前视频存在并且不是第一个视频
                XLLogVod.d(TAG, "hasPrevious 当前视频集存在上一个视频，则返回true");
                return true;
            }
        }
        // 不存在同一视频集下的上一个，则在当前分类中查找
        List<VideoGroup> videoGroupList = mAllVideoGroups.get(mCurrentCategoryId);
        int videoGroupIndex = videoGroupList.indexOf(mCurrentVideoGroup);
        if (videoGroupIndex != -1 && videoGroupIndex != 0) {// 当前视频集存在并且不是第一个视频集
            XLLogVod.d(TAG, "hasPrevious 当前分类存在上一个视频集，则返回true");
            return true;
        } else {// 不存在同一分类下的上一个视频集，则查找上一个分类
            SubCategoryData.SubData subData = getCategoryById(mCurrentCategoryId);
            if (subData == null) {
                XLLogVod.d(TAG, "hasPrevious 当前分类不存在，则返回false");
                return false;
            }
            // indexOf finds the category by equals, as getCategoryById returned an element of the
            // same list.
            int subCategoryIndex = mAllCategorys.indexOf(subData);
            if (subCategoryIndex != -1 && subCategoryIndex != 0) {// 当前分类存在并且不是第一个分类
                XLLogVod.d(TAG, "hasPrevious 找到了上一个分类，则返回true");
                return true;
            } else {
                XLLogVod.d(TAG, "hasPrevious 上一个分类不存在，则返回false");
                return false;
            }
        }
    }

    /**
     * Starts the chain by querying page 1 of sub-categories for mTargetCategoryId.
     * handleSubCategoryData then requests the groups for each category. onQueryCategory runs on
     * success and failure alike, after the categories are stored and their group queries started.
     */
    @Override
    public void init() {
        querySubCategory(mTargetCategoryId, 1, PAGE_SIZE, new QuerySubCategoryCallback() {
            @Override
            public void onQueryFinish(int code, SubCategoryData subCategoryData, int cookie) {
                if (code == 0 && subCategoryData != null) {
                    XLLogVod.d(TAG, "请求分类数据成功");
                    handleSubCategoryData(subCategoryData);
                } else {
                    XLLogVod.d(TAG, "请求分类数据失败");
                }
                // Reached for every outcome, with code 0, the server code, -1 or -2.
                mInitCallback.onQueryCategory(code, cookie);
            }
        });
    }

    /**
     * Runs the request on the io scheduler and calls back on the main thread. The code is 0 on
     * success, the server code when that is non-zero, -1 for a null body and -2 for an error, and
     * every query below uses the same mapping. The cookie is returned at once, before the
     * response.
     */
    public int queryCategory(int page, int pageSize, final QueryCategoryCallback callback) {
        QueryVodCategory queryVodCategory = new QueryVodCategory(page, pageSize);
        final int cookie = generateCookie();
        queryVodCategory.getObservable(CategoryData.class)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<CategoryData>() {
                            @Override
                            public void call(CategoryData data) {
                                if (data == null) {
                                    callback.onQueryFinish(-1, null, cookie);
                                } else if (data.getCode() != 0) {
                                    callback.onQueryFinish(data.getCode(), data, cookie);
                                } else {
                                    callback.onQueryFinish(0, data, cookie);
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
     * Same result mapping as queryCategory; categoryId, page and pageSize go into the request as
     * given.
     */
    public int querySubCategory(String categoryId, int page, int pageSize, final QuerySubCategoryCallback callback) {
        QuerySubCategory querySubCategory = new QuerySubCategory(categoryId, page, pageSize);
        final int cookie = generateCookie();
        querySubCategory.getObservable(SubCategoryData.class)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<SubCategoryData>() {
                            @Override
                            public void call(SubCategoryData data) {
                                if (data == null) {
                                    callback.onQueryFinish(-1, null, cookie);
                                } else if (data.getCode() != 0) {
                                    callback.onQueryFinish(data.getCode(), data, cookie);
                                } else {
                                    callback.onQueryFinish(0, data, cookie);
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
     * Same result mapping; userId and filter go into the request unchanged. Callers here send an
     * empty filter. loadMoreFirstVideo sends an empty userId, while first-page queries use
     * UserUtil.getUserId().
     */
    public int queryUserVideo(String catetoryId, String userId, String filter, int page, int pageSize, final QueryUserVideoCallback callback) {
        QueryUserVideo queryUserVideo = new QueryUserVideo(catetoryId, userId, filter, page, pageSize);
        final int cookie = generateCookie();
        queryUserVideo.getObservable(VideoData.class)
                      .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new Action1<VideoData>() {
                          @Override
                          public void call(VideoData data) {
                              if (data == null) {
                                  callback.onQueryFinish(-1, null, cookie);
                              } else if (data.getCode() != 0) {
                                  callback.onQueryFinish(data.getCode(), data, cookie);
                              } else {
                                  callback.onQueryFinish(0, data, cookie);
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
     * Same pattern without user or filter parameters; the returned cookie matches the one passed
     * to the callback.
     */
    public int queryVideo(String catetoryId, int page, int pageSize, final QueryVideoCallback callback) {
        QueryVodVideo queryVodVideo = new QueryVodVideo(catetoryId, page, pageSize);
        final int cookie = generateCookie();
        queryVodVideo.getObservable(VideoData.class)
                     .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                     .subscribe(new Action1<VideoData>() {
                         @Override
                         public void call(VideoData data) {
                             if (data == null) {
                                 callback.onQueryFinish(-1, null, cookie);
                             } else if (data.getCode() != 0) {
                                 callback.onQueryFinish(data.getCode(), data, cookie);
                             } else {
                                 callback.onQueryFinish(0, data, cookie);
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
     * Points the cursor at the given video. index must lie within videoGroup.videoLists, or get
     * throws IndexOutOfBoundsException. categoryId is taken as given, so navigation works only if
     * videoGroup is in that category's cached list. Nothing is persisted.
     */
    @Override
    public void setCurrentVideo(String categoryId, VideoGroup videoGroup, int index) {
        XLLogVod.d(TAG, "设置当前需要播放的video categoryId = " + categoryId + " videoGroup = " + videoGroup.title + " position = " + index);
        setCurrentCategoryId(categoryId);
        setCurrentVideoGroup(videoGroup);
        setCurrentVideo(videoGroup.videoLists.get(index));
    }

    @Override
    public void setInitCallback(InitCallback initCallback) {
        mInitCallback = initCallback;
    }

    /**
     * Affects init and checkPlayFirst only while no current video is set.
     */
    @Override
    public void setTargetCategoryId(String categoryId) {
        mTargetCategoryId = categoryId;
    }

    /**
     * Reports the current video to the server, using the group id, video id and viewType read from
     * the cursor at call time. With no current video it returns without calling the callback.
     * Codes follow the query mapping: 0, the server code, -1 for a null body and -2 on error. No
     * cookie is returned; it only reaches the callback.
     */
    @Override
    public void updateVideoPlayed(final UpdateUserVideoPlayedCallback callback) {
        if (mCurrentVideo == null)
            return;
        UpdateVideoPlayed updateVideoPlayed = new UpdateVideoPlayed(UserUtil.getUserId(), mCurrentVideoGroup.groupId, mCurrentVideo.videoId, mCurrentVideo.viewType);
        final int cookie = generateCookie();
        updateVideoPlayed.getObservable(VideoPlayedData.class)
                         .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                         .subscribe(new Action1<VideoPlayedData>() {
                             @Override
                             public void call(VideoPlayedData videoPlayedData) {
                                 if (videoPlayedData == null) {
                                     callback.onUpdateFinish(-1, null, cookie);
                                 } else if (videoPlayedData.getCode() != 0) {
                                     callback.onUpdateFinish(videoPlayedData.getCode(), videoPlayedData, cookie);
                                 } else {
                                     callback.onUpdateFinish(0, videoPlayedData, cookie);
                                 }
                             }
                         }, new Action1<Throwable>() {
                             @Override
                             public void call(Throwable throwable) {
                                 callback.onUpdateFinish(-2, null, cookie);
                             }
                         });
    }

    /**
     * Each query callback receives the mapped result code, the response when there is one, and the
     * cookie the query returned.
     */
    public interface QueryCategoryCallback {
        public void onQueryFinish(int code, CategoryData categoryData, int cookie);
    }

    public interface QuerySubCategoryCallback {
        public void onQueryFinish(int code, SubCategoryData subCategoryData, int cookie);
    }

    public interface QueryUserVideoCallback {
        public void onQueryFinish(int code, VideoData videoData, int cookie);
    }

    /**
     * 初始化回调：分类查询结果以及选定的第一个播放视频
     */
    public interface InitCallback {
        /**
         * Called once per init response with the sub-category query's code and cookie.
         */
        public void onQueryCategory(int code, int cookie);

        /**
         * checkPlayFirst calls this with code 0, the chosen video (null if none had viewType 0)
         * and index 0.
         */
        public void onInitFinish(int code, VideoGroup.Video video, int index);
    }

    /**
     * Used by queryVideo.
     */
    public interface QueryVideoCallback {
        public void onQueryFinish(int code, VideoData videoData, int cookie);
    }
}
