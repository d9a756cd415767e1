/*
 * Shows one category's video groups in a paging list, plus a second list of single videos, and
 * keeps track of which group and video are playing. A category change goes through
 * notifyCategoryChange, which either shows the groups the control already holds or starts a
 * first-page query. Query results come back through mQueryCallback and are accepted only when
 * their cookie matches the latest request. Clicks and the next/previous methods update
 * mCurrentVideoGroup and mCurrentVideo, which both adapters read to mark the playing row. onAttach
 * must set mActivity, onCreateView must build the views, and onViewCreated must create mControl
 * before data calls reach the control.
 */
package com.cyvolio.yueyangvod.video;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.base.BaseFragment;
import com.cyvolio.yueyangvod.base.view.LoadMoreListView;
import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.entities.VideoGroup.Video;
import com.cyvolio.yueyangvod.net.response.SubCategoryData;
import com.cyvolio.yueyangvod.net.response.VideoData;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.video.commonlogic.VideoListControl;
import com.cyvolio.yueyangvod.video.commonlogic.VideoModule;
import com.cyvolio.yueyangvod.view.FocusLayout;
import com.cyvolio.yueyangvod.vodplayer.IVideoPlay;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.OnVodInfoListener;

import java.util.List;

/**
 * Passes itself to VideoListControl as the IVideoView. As IVideoPlay, it lets the player step
 * through videos with getNextVideo and getPreVideo.
 */
public class VideoListFragment extends BaseFragment implements IVideoView, IVideoPlay{
    /**
     * setViewState uses these states. VIEW_TYPE_LOADING changes no visibility.
     */
    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_GROUP = 1;
    public static final int VIEW_TYPE_VIDEO = 2;
    /**
     * Holds the last state given to setViewState, which onBackConsumed reads.
     */
    private int mViewType;
    private static final String TAG = VideoListFragment.class.getSimpleName();
    private static final String CATEGORY_ID = "category_id";
    private LoadMoreListView mLvVideoGroups;
    private ListView mLvVideos;
    private RelativeLayout mRlContent;
    private ImageView mHasMoreView;
    /**
     * Item view types returned by mLvGroupAdapter. The loading type is used only for the extra row
     * after the last group.
     */
    public static final int GV_VIEW_TYPE_DATA = 0;

    public static final int GV_VIEW_TYPE_LOADING_MROE = 1;
    /** 单集视频集合 */
    private List<Video> mVideos;
    private String mCategoryId;
    private VideoCategoryActivity mActivity;
    private View mRoot;
    private OnVodInfoListener mVodInfoListener;
    private VideoListControl mControl;
    /** 视频分集的集合列表   [[..],...,[..]] */
    private List<VideoGroup> mVideoGroups;
    /**
     * Token returned by the control for the latest query. A callback with any other cookie is
     * stale and is ignored.
     */
    private int mCookie;
    /** 当前正在播放的视频所属分集(该分集下有多个视频单集,所以方便管理当前正在播放的单集,对正在播放的视频单集做标识) */
    private VideoGroup mCurrentVideoGroup;
    /** 当前正在播放的子视频 */
    private Video mCurrentVideo;
    /** 当前显示的视频分集列表 */
    private VideoGroup mCurrentShowGroup;
    /**
     * Group row to highlight, or -1 for none. mLastGroupPos keeps the position while the group
     * list is unfocused.
     */
    private int mGroupPos = -1;
    private int mVideoPos = -1;
    private int mLastGroupPos = -1;
    private int mLastVideoPos = -1;

    /** 分集列表的FocusChange监听,用来恢复和清除选中位置 */
    private View.OnFocusChangeListener mGroupFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // On focus gain the saved position comes back and the list is redrawn. On focus loss
            // the position is saved and cleared, so no row keeps a highlight.
            XLLogVod.d(TAG, "mGvGroupAdapter onFocusChange " + hasFocus + " mGroupPos = " + mGroupPos + " mLastGroupPos = " + mLastGroupPos);
            if(hasFocus){
                if(mLastGroupPos>=0){
                    mGroupPos = mLastGroupPos;
                }
                if(mGroupPos>=0){
                    mLvGroupAdapter.notifyDataSetChanged();
                    // Child indexes count from the first visible row, so position 7 with first
                    // visible 5 is child 2. The result is null if the row is scrolled out of view.
                    if(mLvVideoGroups.getChildAt(mGroupPos - mLvVideoGroups.getFirstVisiblePosition())!=null){
                        mLvVideoGroups.setSelected(true);
                    }
                }
            }else{
                mLastGroupPos = mGroupPos;
                mGroupPos = -1;

                mLvGroupAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * 分集列表的item被选中监听,用来记录选中位置
     */
    private AdapterView.OnItemSelectedListener mGroupItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            XLLogVod.d(TAG, "mGvVideoGroups onItemSelected i = " + position);

            // Both fields are set so the position survives a later focus loss and restore.
            mLastGroupPos = position;
            mGroupPos = position;
            // The group adapter draws the highlight only while the list is focused, so redrawing
            // at other times would change nothing.
            if(mLvVideoGroups.isFocused()){
                mLvGroupAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            XLLogVod.d(TAG, "mGvVideoGroups onNothingSelected");
            // Clearing only mGroupPos keeps mLastGroupPos, so focus can restore it later.
            mGroupPos = -1;
            mLvGroupAdapter.notifyDataSetChanged();
        }
    };
    /**
     * 单集列表item被选中监听,用来更新选中位置
     */
    private AdapterView.OnItemSelectedListener mVideoItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Records the row to highlight in the single-video list and redraws that list.
            mVideoPos = position;
            mLvVideoAdapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            XLLogVod.d(TAG, "mGvVideos onNothingSelected");
        }
    };

    private LoadMoreListView.OnLoadMoreListener mLvGroupsLoadMoreListener = new LoadMoreListView.OnLoadMoreListener() {
        @Override
        public void onLoadingMore() {
            // Fired by LoadMoreListView when the user reaches the end. loadMoreData does nothing
            // when the control reports no more pages.
            loadMoreData();
        }
    };
    /**
     * 分集点击事件,播放被点击分集的第一个视频
     */
    private AdapterView.OnItemClickListener mGroupItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position equal to the group count is the loading-more row, not a group.
            if (position == mVideoGroups.size()) {
                return;
            }
            VideoGroup videoGroup = mVideoGroups.get(position);
            // The shown group is recorded even when it is empty, and mVideoItemClick later plays
            // from it.
            setCurrentShowGroup(videoGroup);
            // A group without videos has nothing to play.
            if (videoGroup.videoLists == null || videoGroup.videoLists.isEmpty()) {
                return;
            }
            Video video = videoGroup.videoLists.get(0);
            // Sets the playing group before the redraw, so the adapter's icon check compares
            // against it.
            setCurrentVideoGroup(videoGroup);
            setCurrentVideo(video);
            mVodInfoListener.playVideo(video.name,video.videoUrl);
            mLvGroupAdapter.notifyDataSetChanged();
        }
    };

    /**
     * 单集列表item的点击事件
     */
    private AdapterView.OnItemClickListener mVideoItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The video is attributed to mCurrentShowGroup, the group last clicked, so next and
            // previous then step within that group.
            Video video = mVideos.get(position);
            setCurrentVideoGroup(mCurrentShowGroup);
            setCurrentVideo(video);
            mVodInfoListener.playVideo(video.name, video.videoUrl);
        }
    };

    private VideoModule.QueryVideoCallback mQueryCallback = new VideoModule.QueryVideoCallback() {

        @Override
        public void onLoadMoreFinish(int reason, VideoData data,int cookie) {
            XLLogVod.d(TAG,"onLoadMoreFinish result = " + reason + " cookie = " + cookie);
            // Drops replies to older requests, for example after a category switch has replaced
            // mCookie.
            if(mCookie == cookie){
                // The loading flag is cleared even on failure, so the list can request again.
                mLvVideoGroups.setIsLoadingMore(false);
                if(reason == 0){
                    mLvVideoGroups.setHasMore(mControl.hasMore(mCategoryId));
                    // The whole list is replaced with the control's list for this category;
                    // nothing is appended here.
                    mVideoGroups = mControl.getCurrentGroupsById(mCategoryId);
                    mLvGroupAdapter.notifyDataSetChanged();
             checkHasMoreView();
                }
            }
        }

        @Override
        public void onQueryFirstFinish(int reason, VideoData data,int cookie) {
            XLLogVod.d(TAG,"onQueryFirstFinish result = " + reason + " cookie = " + cookie);
            // Same stale-reply check as for a load-more reply.
            if(mCookie == cookie){
                mLvVideoGroups.setIsLoadingMore(false);
                if(reason == 0){
                    mLvVideoGroups.setHasMore(mControl.hasMore(mCategoryId));
                    mVideoGroups = mControl.getCurrentGroupsById(mCategoryId);

                    // mCurrentVideo is null only before anything was chosen, so the first load
                    // picks the first video of the first group and reports it through
                    // onFinishLoadingInfo instead of playVideo. No video is picked when there is no
                    // group or the first group has no video.
                    if(mCurrentVideo == null && mVideoGroups != null && !mVideoGroups.isEmpty()){
                        setCurrentVideoGroup(mVideoGroups.get(0));
                        if(mCurrentVideoGroup.videoLists != null && !mCurrentVideoGroup.videoLists.isEmpty()){
                            setCurrentVideo(mCurrentVideoGroup.videoLists.get(0));
                            mVodInfoListener.onFinishLoadingInfo(mCurrentVideo.name,mCurrentVideo.videoUrl);
                        }
                    }
                    // Redraws even when no video was picked, so new groups appear.
                    mLvGroupAdapter.notifyDataSetChanged();
             checkHasMoreView();
                }
            }
        }
    };
    /**
     * 判断是否有更多按钮
     */
    private void checkHasMoreView() {
        // With no groups there is nothing below to scroll to, so the icon is hidden.
        if(mVideoGroups == null || mVideoGroups.isEmpty()){
            hideMoreIcon();
            return;
        }
        // The last visible row is compared with the last group index. With 10 groups and row 6
        // last visible, 6 < 9 shows the icon; at row 9 or the loading row 10 it is hidden.
        int last = mLvVideoGroups.getLastVisiblePosition();
        if(last < mVideoGroups.size() - 1){
            XLLogVod.d(TAG, "checkHasMoreView 需要显示更多的icon");
            showMoreIcon();
        }else{
            XLLogVod.d(TAG, "checkHasMoreView 不需要显示更多的icon");
            hideMoreIcon();
        }
    }
    /**
     *  单集列表adapter
     */
    BaseAdapter mLvVideoAdapter = new BaseAdapter() {


        @Override
        public int getCount() {
            // A null or empty mVideos gives an empty list.
            return mVideos == null || mVideos.isEmpty() ? 0 : mVideos.size();
        }

        @Override
        public Object getItem(int position) {
            return mVideos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {

                // Inflating with attachToRoot false lets the ListView attach the row itself.
                convertView = mActivity.getLayoutInflater().inflate(R.layout.item_video_content, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.flFocus = (FocusLayout) convertView.findViewById(R.id.fl_focus);
                viewHolder.tv = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv_playing);

                convertView.setTag(viewHolder);
            } else {
                // Recycled rows reuse the holder stored in the tag when they were first inflated.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Video video = mVideos.get(position);

            viewHolder.tv.setText(video.name);
            // Every bound row sets both branches, so a recycled view never keeps a stale
            // highlight.
            if (mVideoPos == position) {
                viewHolder.flFocus.onFocused();
                viewHolder.tv.setBackgroundResource(R.color.category_bkg_focus);
            } else {
                viewHolder.flFocus.onUnFocused();
                viewHolder.tv.setBackgroundResource(R.color.transparent);
            }

            // Marks the playing video by videoId. mCurrentVideo must already be set whenever rows
            // are bound.
            if (TextUtils.equals(video.videoId, mCurrentVideo.videoId)) {
                viewHolder.iv.setVisibility(View.VISIBLE);
                viewHolder.tv.setSelected(true);
            } else {
                viewHolder.iv.setVisibility(View.GONE);
                viewHolder.tv.setSelected(false);
            }

            return convertView;
        }
    };

    /**
     * Item returned by getItem for the trailing loading-more row.
     */
    private Object mLoadingMoreObject = new Object();
    /** 分集列表的adapter */
    BaseAdapter mLvGroupAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Returns 0 without groups, and one extra row when the control reports more pages. For
            // example, 5 groups with more pages gives 6 rows, and row 5 is the loading row.
            return mVideoGroups == null || mVideoGroups.isEmpty() ? 0
                    : hasMore()? mVideoGroups.size() +1 : mVideoGroups.size()
                    ;
        }

        @Override
        public Object getItem(int position) {
            return position == mVideoGroups.size()?mLoadingMoreObject:mVideoGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the ListView recycle footer rows and group rows separately.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The row at index mVideoGroups.size() exists only when getCount added it for hasMore.
            return position == mVideoGroups.size() ? GV_VIEW_TYPE_LOADING_MROE
                    : GV_VIEW_TYPE_DATA;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            if(getItemViewType(position) == GV_VIEW_TYPE_LOADING_MROE){
                // A recycled view is reused only if it is a FrameLayout. Otherwise a footer is
                // built and wrapped by addFullFooterView.
                if(convertView == null || !(convertView instanceof FrameLayout)){
                    View footerView = mActivity.getLayoutInflater().inflate(R.layout.item_loading_more, null);
                    convertView = mLvVideoGroups.addFullFooterView(footerView);
                }
            }else{
                ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = mActivity.getLayoutInflater().inflate(R.layout.item_video_content, viewGroup, false);
                    viewHolder = new ViewHolder();
                    viewHolder.flFocus = (FocusLayout) convertView.findViewById(R.id.fl_focus);
                    viewHolder.tv = (TextView) convertView.findViewById(R.id.tv_name);
                    viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv_playing);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                VideoGroup videoGroup = mVideoGroups.get(position);
                viewHolder.tv.setText(videoGroup.title);
                if (mGroupPos == position) {
                    // The focused look is applied only while the group list itself holds focus.
                    if(mLvVideoGroups.isFocused()){
                        viewHolder.flFocus.onFocused();
                        viewHolder.tv.setBackgroundResource(R.color.category_bkg_focus);
                    }
                } else {
                    viewHolder.flFocus.onUnFocused();
                    viewHolder.tv.setBackgroundResource(R.color.transparent);
                }

                // The playing icon matches by groupId against mCurrentVideoGroup, which must be
                // set before group rows are bound.
                if (TextUtils.equals(videoGroup.groupId, mCurrentVideoGroup.groupId)) {
                    viewHolder.iv.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    };

    private boolean hasMore(){
        // Asks the control on each call, so the extra row follows the control's current paging
        // state.
        return mControl.hasMore(mCategoryId);
    }
    /** 隐藏更多的icon */
    private void hideMoreIcon() {
        mHasMoreView.setVisibility(View.INVISIBLE);
    }

    public static VideoListFragment newInstance() {
        return new VideoListFragment();
    }
    /**
     * The id is stored in the arguments, and parseIntent reads it back in onCreateView.
     */
    public static VideoListFragment newInstance(String categoryId) {
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_ID,categoryId);
        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initData() {
        // Created in onViewCreated, after initUI. notifyCategoryChange and loadMoreData skip their
        // work while this is null.
        mControl = new VideoListControl(this);
    }

    private void initUI(View view) {
        mRoot = view;
        mLvVideoGroups = (LoadMoreListView) view.findViewById(R.id.lv_videogroups);
        mLvVideos = (ListView) view.findViewById(R.id.lv_videos);
        mRlContent = (RelativeLayout) view.findViewById(R.id.rl_content);
        mHasMoreView = (ImageView) view.findViewById(R.id.iv_has_more);

        mLvVideoGroups.setAdapter(mLvGroupAdapter);
        mLvVideos.setAdapter(mLvVideoAdapter);

        mLvVideoGroups.setOnItemClickListener(mGroupItemClick);
        mLvVideos.setOnItemClickListener(mVideoItemClick);
        mLvVideoGroups.setOnItemSelectedListener(mGroupItemSelected);
        mLvVideos.setOnItemSelectedListener(mVideoItemSelected);
        mLvVideoGroups.setOnFocusChangeListener(mGroupFocusChange);

        mLvVideoGroups.setLoadMoreListener(mLvGroupsLoadMoreListener);
        // The fragment starts out showing the group list.
        setViewState(VIEW_TYPE_GROUP);
        // Scrolling to the bottom changes the last visible row, so the more-icon is checked again.
        mLvVideoGroups.setOnLMScrollListener(new LoadMoreListView.OnLMScrollListener() {
            @Override
            public void onScrollToBottom(boolean bottom) {
                checkHasMoreView();
            }
        });
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VideoCategoryActivity, or this cast throws ClassCastException.
        mActivity = (VideoCategoryActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_video_content_list, container, false);
        initUI(view);
        // Runs after initUI, so the views exist even when no category id was passed.
        parseIntent();
        return view;
    }

    private void parseIntent() {
        Bundle bundle = getArguments();
        if(bundle!=null){
            mCategoryId = bundle.getString(CATEGORY_ID);
        }
    }

    private void loadMoreData(){
        if(mControl != null && mControl.hasMore(mCategoryId)){
            // The new request's cookie replaces the old one, so only this request's reply is
            // accepted.
            mCookie = mControl.loadMoreGroupById(mCategoryId,mQueryCallback);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    private void setViewState(int viewType) {
        // The state is stored even for VIEW_TYPE_LOADING, which leaves visibility as it was.
        mViewType = viewType;
        switch (mViewType) {
            case VIEW_TYPE_GROUP:

                mLvVideoGroups.setVisibility(View.VISIBLE);
                mLvVideos.setVisibility(View.GONE);

                break;
            case VIEW_TYPE_VIDEO:
                mLvVideoGroups.setVisibility(View.GONE);
                mLvVideos.setVisibility(View.VISIBLE);
                break;

            case VIEW_TYPE_LOADING:
                break;

        }
    }

    /** 显示更多的icon */
    private void showMoreIcon() {
        mHasMoreView.setVisibility(View.VISIBLE);
    }
    public void setVodInfoListener(OnVodInfoListener vodInfoListener) {
        mVodInfoListener = vodInfoListener;
    }

    class ViewHolder {
        FocusLayout flFocus;
        TextView tv;
        ImageView iv;
    }

    public boolean onBackConsumed() {
        // Going back from the video list returns to the group list and consumes the key. Otherwise
        // false lets the caller handle back.
        if(mViewType == VIEW_TYPE_VIDEO){
            setViewState(VIEW_TYPE_GROUP);
            return true;
        }
        return false;
    }

    public void setCurrentCategoryId(String categoryId){
        mCategoryId = categoryId;
        // Before onViewCreated the id is only stored, because notifyCategoryChange needs mControl.
        notifyCategoryChange(mCategoryId);
    }

    private void notifyCategoryChange(String categoryId) {
        if(mControl != null){
            // Invalidates any reply still pending for the previous category before the new
            // request.
            mCookie = -1;
            mControl.setCurrentCategoryId(categoryId);
            if (mLvVideoGroups != null){
                // mLvVideoGroups is null until onCreateView has run, so the paging flags are reset
                // only once the view exists.
                mLvVideoGroups.setHasMore(mControl.hasMore(mCategoryId));
                mLvVideoGroups.setIsLoadingMore(false);
            }
            mVideoGroups = mControl.getCurrentGroupsById(categoryId);
            // Groups the control already holds are shown without a query, and mCookie stays -1.
            if(mVideoGroups != null && !mVideoGroups.isEmpty()){
                mLvGroupAdapter.notifyDataSetChanged();
                return;
            }
            // No cached groups, so the first page is queried, and its cookie is the one the
            // callback will accept.
            mCookie = mControl.queryFirstGroupById(mCategoryId,mQueryCallback);
        }
    }

    public boolean isVideoListFocused() {
        // Reports whether the group list holds focus, for example to route keys between lists.
        return mLvVideoGroups.isFocused();
    }

    public void listGetFocused() {
        mLvVideoGroups.requestFocus();
    }

    public void initCategoryData(List<SubCategoryData.SubData> data){
        // Calls mControl directly, so this must come after onViewCreated.
        mControl.initCategoryIds(data);
    }

    private void setCurrentVideoGroup(VideoGroup videoGroup) {
            mCurrentVideoGroup = videoGroup;
    }

    private void setCurrentVideo(Video video) {
            mCurrentVideo = video;
    }

    private void setCurrentShowGroup(VideoGroup videoGroup) {
        mCurrentShowGroup = videoGroup;
    }

    /**
     * Steps within the current group only when its videoType is 2. Otherwise, or at the group's
     * end, it moves to the next group's first video, and after the last group it wraps to group 0.
     * With three groups of two videos, from group 1 video 1 it returns group 2 video 0, and from
     * group 2 video 1 it returns group 0 video 0.
     */
    @Override
    public VideoGroup.Video getNextVideo() {
//        判断当前分集中是否有下一个视频,有播放下一个视频,没有则播放下一个分集中的第一个视频,如果到达最后一个,则从头开始播放
        if (mCurrentVideoGroup.videoType == 2) { //判断videoType
            List<Video> videoLists = mCurrentVideoGroup.videoLists;

            // indexOf compares by equals. A video not in the list gives -1 and falls through to
            // the group step.
            int videoIndex = videoLists.indexOf(mCurrentVideo);

            if (videoIndex != -1 && videoIndex != videoLists.size() - 1) { //如果下一个视频存在,则播放
                Video nextVideo = videoLists.get(videoIndex + 1);
                setCurrentVideo(nextVideo);
                XLLogVod.d(TAG, "找到当前视频集的下一个视频 video = " + videoLists.get(videoIndex + 1).name);
                // Only the single-video list is redrawn, because the playing group has not
                // changed.
                mLvVideoAdapter.notifyDataSetChanged();

                return mCurrentVideo;
            }
        }
        //单部电影或电视剧集最后一集播放完
        int groupIndex = mVideoGroups.indexOf(mCurrentVideoGroup);
        if (groupIndex != -1 && groupIndex != mVideoGroups.size() - 1) {    //找下一集继续播放
            VideoGroup videoGroup = mVideoGroups.get(groupIndex + 1);
            setCurrentVideoGroup(videoGroup);
            // Takes index 0 of the next group, which must hold at least one video.
            setCurrentVideo(videoGroup.videoLists.get(0));
            XLLogVod.d(TAG, "找到下一个视频集的第一个视频 videoGroup = " + videoGroup.title);
            mLvGroupAdapter.notifyDataSetChanged();

            return mCurrentVideo;
        }

        // Wraps to the first group. mVideoGroups must be non-empty here.
        setCurrentVideoGroup(mVideoGroups.get(0));
        setCurrentVideo(mCurrentVideoGroup.videoLists.get(0));
        mLvGroupAdapter.notifyDataSetChanged();
        XLLogVod.d(TAG, "没有下一个视频集或者找不到，则从头开始播放 videoGroup = " + mCurrentVideoGroup.title);
        return mCurrentVideo;
    }

    @Override
    public VideoGroup.Video getPreVideo() {
        if (mCurrentVideoGroup.videoType == 2) {
            List<Video> videoLists = mCurrentVideoGroup.videoLists;

            int videoIndex = videoLists.indexOf(mCurrentVideo);
//            判断当前分集中是否有上一个视频,有则播放上一个视频,否则播放上一个分集中的最后一个视频,如果到达第一个,则从最后一个分集的最后一个开始播放
            if (videoIndex != -1 && videoIndex != 0) {
                setCurrentVideo(videoLists.get(videoIndex - 1));
                XLLogVod.d(TAG, "getPreviousVideo 当前视频集存在上一个视频 " + mCurrentVideo.name);
                mLvVideoAdapter.notifyDataSetChanged();

                return mCurrentVideo;
            }

        }

        // A group at index 0, or one not found, goes to the wrap-around.
        int groupIndex = mVideoGroups.indexOf(mCurrentVideoGroup);
        if (groupIndex != -1 && groupIndex != 0) {
            VideoGroup videoGroup = mVideoGroups.get(groupIndex - 1);
            setCurrentVideoGroup(videoGroup);
            // Picks the last video, so stepping back continues from that group's end.
            setCurrentVideo(videoGroup.videoLists.get(videoGroup.videoLists.size() - 1));
            XLLogVod.d(TAG, "getPreviousVideo 当前分类存在上一个视频集 " + mCurrentVideoGroup.title + " 视频 " + mCurrentVideo.name);
            mLvGroupAdapter.notifyDataSetChanged();

            return mCurrentVideo;
        }

        // Wraps to the final group and its final video. Both lists must be non-empty.
        setCurrentVideoGroup(mVideoGroups.get(mVideoGroups.size()-1));
        setCurrentVideo(mCurrentVideoGroup.videoLists.get(mCurrentVideoGroup.videoLists.size() - 1));
        mLvGroupAdapter.notifyDataSetChanged();
        XLLogVod.d(TAG, "没有上一个视频集或者找不到，则从尾部最后一个开始播放 videoGroup = " + mCurrentVideoGroup.title);
        return mCurrentVideo;
    }

}
