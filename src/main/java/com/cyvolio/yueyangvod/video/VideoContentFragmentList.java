/*
 * Shows a category's video groups in a load-more list and, for a group with several episodes, that
 * group's videos in a second list, with only one list visible at a time; it also picks the next
 * and previous video for the player. Data comes from a VideoPresenter through a query callback:
 * onViewCreated starts the first query, reaching the end of the group list requests another page,
 * and a reply is used only if its cookie matches the latest request. Selection and focus listeners
 * record the highlighted positions, and both adapters redraw the highlight from those positions.
 * Clicks either play a single-episode group at once through the OnVodInfoListener or open its
 * videos; the current group and video fields, shared with getNextVideo and getPreVideo, decide
 * where playback moves next. setVodInfoListener must be called before a click or a successful
 * first query reaches the listener.
 */
package com.cyvolio.yueyangvod.video;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.base.BaseFragment;
import com.cyvolio.yueyangvod.base.view.LoadMoreListView;
import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.response.VideoData;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.video.commonlogic.VideoModule;
import com.cyvolio.yueyangvod.video.commonlogic.VideoPresenter;
import com.cyvolio.yueyangvod.view.FocusLayout;
import com.cyvolio.yueyangvod.vodplayer.IVideoPlay;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.OnVodInfoListener;

import java.util.List;

public class VideoContentFragmentList extends BaseFragment implements IVideoView,
        IVideoPlay {
    public static final int GV_VIEW_TYPE_LOADING_MROE = 0x01;
    public static final int GV_VIEW_TYPE_DATA = 0x00;
    public static final int VIEW_TYPE_LOADING = 0x00;
    public static final int VIEW_TYPE_GROUP = 0x01;
    public static final int VIEW_TYPE_VIDEO = 0x02;
    private static final String CATEGORY_ID = "category_id";
    private static final String TAG = VideoContentFragment.class.getSimpleName();
    /**
     * When the group list loses focus, the position is saved in mLastGroupPos and mGroupPos is
     * cleared, so no row is drawn highlighted; when focus returns, the saved position comes back.
     * Example: row 3 is selected and focus leaves, giving mLastGroupPos=3 and mGroupPos=-1; when
     * focus returns, mGroupPos=3 and row 3 is highlighted again.
     */
    private View.OnFocusChangeListener mGroupFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            XLLogVod.d(TAG, "mGvGroupAdapter onFocusChange " + hasFocus + " " +
                    "mGroupPos = " + mGroupPos + " mLastGroupPos = " + mLastGroupPos);
            if (hasFocus) {
                if (mLastGroupPos >= 0) {
                    mGroupPos = mLastGroupPos;
                }
                // mGroupPos is still -1 if no row was ever selected, and then no row is marked.
                if (mGroupPos >= 0) {
                    mGvGroupAdapter.notifyDataSetChanged();
                    // getChildAt counts only the visible children, so the adapter position is
                    // offset by the first visible position. A null result is
                    // skipped.
                    View child = mLvVideoGroups.getChildAt(mGroupPos
                            - mLvVideoGroups.getFirstVisiblePosition());
                    if (child != null) {
                        child.setSelected(true);
                    }
                }
            } else {
                mLastGroupPos = mGroupPos;
                mGroupPos = -1;
                mGvGroupAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Token returned by the latest presenter request; replies that carry any other cookie are
     * ignored, so an older page cannot overwrite newer data.
     */
    private int mCookie;
    private List<VideoGroup> mVideoGroups;
    private List<VideoGroup.Video> mVideos;
    private LoadMoreListView mLvVideoGroups;
    private ListView mLvVideos;
    private String mCategoryId;
    /**
     * Holds the last value passed to setViewState; onBackConsumed reads it to decide whether back
     * leaves the video list.
     */
    private int mViewType;
    /**
     * 当前显示的列表的group
     */
    private VideoGroup mCurrentShowGroup;
    /**
     * 当前播放视频的对象
     */
    private VideoGroup.Video mCurrentVideo;
    /**
     * 当前视频集合对象
     */
    private VideoGroup mCurrentVideoGroup;
    /**
     * 当前选中的视频分类索引
     */
    private int mGroupPos = -1;
    /**
     * 当前选中的视频索引
     */
    private int mVideoPos = -1;
    /**
     * 上一个成为焦点的视频分类索引，用于重新获得焦点时恢复选中项
     */
    private int mLastGroupPos = -1;
    /**
     * 上一个成为焦点的视频索引
     */
    private int mLastVideoPos = -1;
    /**
     * Set in onAttach by a cast, so attaching to an activity of another type throws
     * ClassCastException.
     */
    private VideoCategoryActivity mActivity;
    /**
     * Lists mVideos. The row at mVideoPos gets the focused look and every other row the unfocused
     * look, so each notifyDataSetChanged redraws the highlight.
     */
    BaseAdapter mLvVideoAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // A null or empty list gives zero rows, so getItem and getView are never asked for a
            // row of a missing list.
            return mVideos == null || mVideos.isEmpty() ? 0 : mVideos.size();
        }

        @Override
        public Object getItem(int position) {
            return mVideos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
            // tag only when there is no view to reuse.
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout
                        .item_video_content, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.flFocus = (FocusLayout) convertView.findViewById(R.id
                        .fl_focus);
                viewHolder.tv = (TextView) convertView.findViewById(R.id
                        .tv_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            VideoGroup.Video video = mVideos.get(position);
            viewHolder.tv.setText(video.name);
            if (mVideoPos == position) {
                viewHolder.flFocus.onFocused();
            } else {
                viewHolder.flFocus.onUnFocused();
            }
            return convertView;
        }
    };
    /**
     * Item returned for the extra trailing row that stands for the loading footer.
     */
    private Object mLoadingMoreObject = new Object();
    /**
     * Has two row types. While the presenter reports more pages, one extra row at index
     * mVideoGroups.size() is appended for loading. Example: 5 groups with more pending gives 6
     * rows, and position 5 is type 1; with no more pages there are 5 rows.
     */
    BaseAdapter mGvGroupAdapter = new BaseAdapter() {
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // An empty or null group list gives 0 rows even when more pages are pending, so the
            // loading row never shows on its own.
            return mVideoGroups == null || mVideoGroups.isEmpty() ? 0 : hasMore
                    () ? mVideoGroups.size() + 1 : mVideoGroups.size();
        }

        @Override
        public Object getItem(int position) {
            return position == mVideoGroups.size() ? mLoadingMoreObject :
                    mVideoGroups.get
                            (position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position == mVideoGroups.size() ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            // The loading row uses the view returned by addFullFooterView. A recycled view is
            // reused only if it is a FrameLayout; otherwise a new one is built.
            if (viewType == 1) {
                if (convertView == null || !(convertView instanceof
                        FrameLayout)) {
                    View loadmoreView = mActivity.getLayoutInflater().inflate
                            (R.layout.item_loading_more, null);
                    convertView = mLvVideoGroups.addFullFooterView(loadmoreView);
                }
            } else {
                // Data rows use the same item layout and holder as the video list.
                ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = mActivity.getLayoutInflater().inflate(R.layout
                            .item_video_content, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.flFocus = (FocusLayout) convertView.findViewById(R.id
                            .fl_focus);
                    viewHolder.tv = (TextView) convertView.findViewById(R.id
                            .tv_name);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                VideoGroup videoGroup = mVideoGroups.get(position);
                viewHolder.tv.setText(videoGroup.title);
                if (mGroupPos == position) {
                    viewHolder.flFocus.onFocused();
                } else {
                    viewHolder.flFocus.onUnFocused();
                }
            }
            return convertView;
        }
    };
    /**
     * Stores the selected position every time, but redraws only while the group list has focus, so
     * moving the selection in an unfocused list shows no highlight until the focus listener
     * restores it.
     */
    private AdapterView.OnItemSelectedListener mGroupItemSelected = new
            AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int
                        position, long id) {
                    XLLogVod.d(TAG, "mGvVideoGroups onItemSelected i = " + position);
                    mGroupPos = position;
                    if (mLvVideoGroups.isFocused()) {
                        mGvGroupAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    XLLogVod.d(TAG, "mGvVideoGroups onNothingSelected");
                    mGroupPos = -1;
                    mGvGroupAdapter.notifyDataSetChanged();
                }
            };
    /**
     * Unlike the group list, video selection redraws on every change, whether or not the list has
     * focus.
     */
    private AdapterView.OnItemSelectedListener mVideoItemSelected = new
            AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int
                        position, long id) {
                    mVideoPos = position;
                    mLvVideoAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    XLLogVod.d(TAG, "mGvVideos onNothingSelected");
                }
            };
    private OnVodInfoListener mVodInfoListener;
    private VideoPresenter mPresenter;
    /**
     * Called by the list when it reaches its end, and requests the next page of groups.
     */
    private LoadMoreListView.OnLoadMoreListener mLvGroupsLoadMoreListener =
            new LoadMoreListView.OnLoadMoreListener() {

                @Override
                public void onLoadingMore() {
                    loadMoreData();
                }
            };
    private AdapterView.OnItemClickListener mGroupItemClick = new AdapterView
            .OnItemClickListener() {

        @Override
        public void
        onItemClick(AdapterView<?> parent, View view, int position, long
                id) {
            // A click on the trailing loading row does nothing.
            if (position == mVideoGroups.size()) {
                return;
            }
            VideoGroup videoGroup = mVideoGroups.get(position);
            setCurrentShowGroup(videoGroup);
            // 判断分类的类型
            if (videoGroup.videoType == 1) {// 如果是单集则直接播放
                // A single-episode group with no videos is ignored, but it stays remembered as the
                // shown group.
                if (videoGroup.videoLists == null || videoGroup.videoLists.isEmpty()) {
                    return;
                }
                VideoGroup.Video video = videoGroup.videoLists.get(0);
                // Both the group and the video are made current, so next and previous navigation
                // start from this video.
                setCurrentVideoGroup(videoGroup);
                setCurrentVideo(video);
                mVodInfoListener.playVideo(video.name, video.videoUrl);
            } else {// 多集则跳转到视频列表
                // mVideos is replaced by the presenter's list for this group id before the list
                // switches to the video view; mCurrentShowGroup, set above, is the group that a
                // later video click plays from.
                mVideos = mPresenter.getVideosByGroupId(videoGroup.groupId);


                mLvVideoAdapter.notifyDataSetChanged();
                setViewState(VIEW_TYPE_VIDEO);
            }

        }
    };
    /**
     * The group used for playback is mCurrentShowGroup, the group that was opened last, not the
     * group that was playing before.
     */
    private AdapterView.OnItemClickListener mVideoItemClick = new AdapterView
            .OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long
                id) {
            VideoGroup.Video video = mVideos.get(position);
            setCurrentVideoGroup(mCurrentShowGroup);
            setCurrentVideo(video);
            mVodInfoListener.playVideo(video.name, video.videoUrl);
        }
    };

    private boolean hasMore() {
        return mPresenter.hasMore();
    }

    public static VideoContentFragmentList newInstance(String id) {
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, id);
        VideoContentFragmentList videoContentFragment = new
                VideoContentFragmentList();
        videoContentFragment.setArguments(args);
        return videoContentFragment;
    }

    /*** 获取当前播放视频之后的下一集（同一视频分类）或者下一个视频分类的第一集 (非 Javadoc)
     *
     * @see com.cyvolio.yueyangvod.vodplayer.IVideoPlay#getNextVideo() */

    @Override
    public VideoGroup.Video getNextVideo() {
        // 从当前视频分类中寻找下一个视频，如果找到则返回没找到则寻找下一个分类中的第一个视频，如果还是寻找不到，
        // 则返回第一个分类中的第一个视频
        if (mCurrentVideoGroup.videoType == 2) {// 在已知当前视频的情况下寻找下一个视频  遍历只能找到第一个，两个相同内容的只会播放第一个
            // Only a type 2 group steps through its own videos; any other type goes straight to
            // the next group.
            List<VideoGroup.Video> videos = mCurrentVideoGroup.videoLists;
            int i = videos.indexOf(mCurrentVideo);

            // Example: with 4 videos and the current one at index 1, index 2 is returned; at index
            // 3 (the last) or when not found, the search moves on to the next group.
            if (i != -1 && i != videos.size() - 1) {
                setCurrentVideo(videos.get(i + 1));
                XLLogVod.d(TAG, "找到当前视频集的下一个视频 video = " + videos.get(i + 1).name);
                return mCurrentVideo;
            }
        }
        // Example: with 3 groups and the current one at index 2, or not found (-1), playback wraps
        // to group 0.
        int i = mVideoGroups.indexOf(mCurrentVideoGroup);

        if (i != -1 && i != mVideoGroups.size() - 1) {
            VideoGroup videoGroup = mVideoGroups.get(i + 1);
            setCurrentVideoGroup(videoGroup);
            // The target group must hold at least one video, otherwise get(0) throws.
            setCurrentVideo(videoGroup.videoLists.get(0));
            XLLogVod.d(TAG, "找到下一个视频集的第一个视频 videoGroup = " + videoGroup.title);
            return mCurrentVideo;
        } else {
            setCurrentVideoGroup(mVideoGroups.get(0));
            setCurrentVideo(mCurrentVideoGroup.videoLists.get(0));
            XLLogVod.d(TAG, "没有下一个视频集或者找不到，则从头开始播放 videoGroup = " + mCurrentVideoGroup.title);

            return mCurrentVideo;
        }

    }

    /*** 获取当前播放视频之前的上一集（同一视频分类）或者上一个视频分类的最后一集 (非 Javadoc)
     *
     * @see com.cyvolio.yueyangvod.vodplayer.IVideoPlay#getPreVideo() */

    @Override
    public VideoGroup.Video getPreVideo() {
        // 从当前视频分类中寻找上一个视频，如果找到则返回没找到则寻找上一个分类中的最后一个视频，如果还是寻找不到，
        // 则返回最后一个分类中的最后一个视频
        if (mCurrentVideoGroup.videoType == 2) {// 在已知当前视频的情况下寻找上一个视频
            // Mirrors getNextVideo: only a type 2 group steps back within its own videos.
            List<VideoGroup.Video> videos = mCurrentVideoGroup.videoLists;
            int i = videos.indexOf(mCurrentVideo);

            // Example: with the current video at index 2, index 1 is returned; at index 0 or when
            // not found, the search moves to the previous group.
            if (i != -1 && i != 0) {
                setCurrentVideo(videos.get(i - 1));
                XLLogVod.d(TAG, "getPreviousVideo 当前视频集存在上一个视频 " + mCurrentVideo.name);
                return mCurrentVideo;
            }
        }

        int i = mVideoGroups.indexOf(mCurrentVideoGroup);

        // Example: with 3 groups and the current one at index 0, or not found, playback wraps to
        // the last video of group 2.
        if (i != -1 && i != 0) {
            VideoGroup videoGroup = mVideoGroups.get(i - 1);
            setCurrentVideoGroup(videoGroup);
            // The previous group is entered at its last video, so stepping back continues
            // backwards through it.
            setCurrentVideo(videoGroup.videoLists.get(videoGroup.videoLists.size() - 1));
            XLLogVod.d(TAG, "getPreviousVideo 当前分类存在上一个视频集 " + mCurrentVideoGroup.title + " 视频 " +
                            mCurrentVideo.name);
            return mCurrentVideo;
        } else {
            setCurrentVideoGroup(mVideoGroups.get(mVideoGroups.size() - 1));
            setCurrentVideo(mCurrentVideoGroup.videoLists.get(mCurrentVideoGroup.videoLists.size() - 1));
            XLLogVod.d(TAG, "没有上一个视频集或者找不到，则从尾部最后一个开始播放 videoGroup = " +
                    mCurrentVideoGroup.title);

            return mCurrentVideo;
        }
    }

    /**
     * Does nothing before the presenter exists or when no pages remain. Storing the new cookie
     * makes replies to any earlier request stale.
     */
    private void loadMoreData() {
        if (mPresenter != null && mPresenter.hasMore()) {
            mCookie = mPresenter.loadMoreGroup(mCategoryId, mQueryCallback);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast ties this fragment to VideoCategoryActivity; its layout inflater is used by
        // both adapters.
        mActivity = (VideoCategoryActivity) activity;
    }

    private void parseIntent() {
        mCategoryId = getArguments().getString(CATEGORY_ID);
    }

    /**
     * initUI and parseIntent both run before onViewCreated calls initData, which needs the list
     * views and mCategoryId.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_content_list, container, false);
        initUI(v);
        parseIntent();
        return v;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    /**
     * The presenter is created here. The group adapter's getCount reaches hasMore only after a
     * callback has filled mVideoGroups, which happens after this point.
     */
    private void initData() {
        mPresenter = new VideoPresenter(this);
        mCookie = mPresenter.queryFirstGroup(mCategoryId, mQueryCallback);
    }

    /**
     * Wires both lists to their adapters and listeners and starts with the group list visible.
     */
    private void initUI(View v) {
        mLvVideoGroups = (LoadMoreListView) v.findViewById(R.id.lv_videogroups);
        mLvVideos = (ListView) v.findViewById(R.id.lv_videos);

        mLvVideoGroups.setAdapter(mGvGroupAdapter);
        mLvVideos.setAdapter(mLvVideoAdapter);
        mLvVideoGroups.setOnItemClickListener(mGroupItemClick);
        mLvVideos.setOnItemClickListener(mVideoItemClick);

        mLvVideoGroups.setOnItemSelectedListener(mGroupItemSelected);
        mLvVideos.setOnItemSelectedListener(mVideoItemSelected);
        mLvVideoGroups.setOnFocusChangeListener(mGroupFocusChange);
        mLvVideoGroups.setLoadMoreListener(mLvGroupsLoadMoreListener);
        setViewState(VIEW_TYPE_GROUP);
    }

    /**
     * A value other than VIEW_TYPE_GROUP or VIEW_TYPE_VIDEO, such as VIEW_TYPE_LOADING, is stored
     * but leaves both lists' visibility unchanged.
     */
    private void setViewState(int viewState) {
        mViewType = viewState;
        switch (mViewType) {
            case VIEW_TYPE_GROUP:
                mLvVideoGroups.setVisibility(View.VISIBLE);
                mLvVideos.setVisibility(View.GONE);
                break;
            case VIEW_TYPE_VIDEO:
                mLvVideoGroups.setVisibility(View.GONE);
                mLvVideos.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returns true when back only switches from the video list to the group list; false tells the
     * caller to handle back itself.
     */
    public boolean onBackConsumed() {
        boolean isBackConsumed = true;
        if (mViewType == VIEW_TYPE_VIDEO) {
            setViewState(VIEW_TYPE_GROUP);
        } else {
            isBackConsumed = false;
        }
        return isBackConsumed;
    }

    public void setVodInfoListener(OnVodInfoListener listener) {
        mVodInfoListener = listener;
    }

    private VideoModule.QueryVideoCallback mQueryCallback = new
            VideoModule.QueryVideoCallback() {
                @Override
                public void onLoadMoreFinish(int code, VideoData data, int
                        cookie) {
                    XLLogVod.d(TAG, "onLoadMoreFinish result = " + code + " cookie = " + cookie);
                    // For the current request, the loading flag is cleared whether or not it
                    // succeeded, but the data and the has-more state are refreshed only when code
                    // is 0.
                    if (mCookie == cookie) {
                        mLvVideoGroups.setIsLoadingMore(false);
                        if (code == 0) {
                            mLvVideoGroups.setHasMore(mPresenter.hasMore());
                            // The whole group list is read again from the presenter rather than
                            // appended to.
                            mVideoGroups = mPresenter.getVideoGroups();
                            mGvGroupAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onQueryFirstFinish(int code, VideoData data, int
                        cookie) {
                    XLLogVod.d(TAG, "onQueryFirstFinish result = " + code + " cookie = " + cookie);
                    // On success the first video of the first group becomes current and is
                    // reported; nothing is picked when there is no group or the first group has
                    // no video. The listener must be set before the result arrives.
                    if (mCookie == cookie && code == 0) {
                        mLvVideoGroups.setHasMore(mPresenter.hasMore());
                        mVideoGroups = mPresenter.getVideoGroups();
                        mGvGroupAdapter.notifyDataSetChanged();
                        if (mVideoGroups != null && !mVideoGroups.isEmpty()) {
                            setCurrentVideoGroup(mVideoGroups.get(0));
                            if (mCurrentVideoGroup.videoLists != null && !mCurrentVideoGroup.videoLists.isEmpty()) {
                                setCurrentVideo(mCurrentVideoGroup.videoLists.get(0));
                                mVodInfoListener.onFinishLoadingInfo(mCurrentVideo.name, mCurrentVideo.videoUrl);
                            }
                        }
                    }
                }
            };

    private void setCurrentVideoGroup(VideoGroup videoGroup) {
        mCurrentVideoGroup = videoGroup;
    }

    private void setCurrentVideo(VideoGroup.Video video) {
        mCurrentVideo = video;
    }

    private void setCurrentShowGroup(VideoGroup videoGroup) {
        mCurrentShowGroup = videoGroup;
    }

    /**
     * Caches a row's focus frame and title; it is stored as the row's tag for reuse.
     */
    class ViewHolder {
        FocusLayout flFocus;
        TextView tv;
    }
}
