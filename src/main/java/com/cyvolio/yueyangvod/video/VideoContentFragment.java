/*
 * Shows one category's video groups in a load-more grid and a chosen group's videos in a second
 * grid. newInstance stores the category id in the arguments, and onCreateView binds the grids and
 * reads that id. onViewCreated then creates the presenter and starts the first group query,
 * keeping the returned cookie. The query callbacks act only on the latest cookie, pulling the
 * group list back from the presenter and refreshing the adapter. Clicking a group either plays its
 * first video or swaps to the video grid, which onBackConsumed swaps back; the selection fields
 * drive each cell's focused look.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.base.BaseFragment;
import com.cyvolio.yueyangvod.base.view.LoadMoreGridView;
import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.response.VideoData;
import com.cyvolio.yueyangvod.utils.ImageLoaderUtils;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.video.commonlogic.VideoModule;
import com.cyvolio.yueyangvod.video.commonlogic.VideoPresenter;
import com.cyvolio.yueyangvod.view.FocusLayout;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.util.List;

public class VideoContentFragment extends BaseFragment implements IVideoView {
    private static final String TAG = VideoContentFragment.class.getSimpleName();
    /**
     * Key shared by newInstance, which writes the category id into the arguments, and parseIntent,
     * which reads it back.
     */
    private static final String CATEGORY_ID = "category_id";

    public static final int VIEW_TYPE_LOADING = 0;
    /**
     * mViewType holds one of these; setViewState shows the matching grid and onBackConsumed checks
     * for the video state.
     */
    public static final int VIEW_TYPE_GROUP = 1;
    public static final int VIEW_TYPE_VIDEO = 2;

    /**
     * Row types from the group adapter's getItemViewType: a position equal to the group count is
     * the extra loading-more row.
     */
    public static final int GV_VIEW_TYPE_DATA = 0;
    public static final int GV_VIEW_TYPE_LOADING_MROE = 1;
    private LoadMoreGridView mGvVideoGroups;
    private GridView mGvVideos;
    private List<VideoGroup> mVideoGroups;
    private List<VideoGroup.Video> mVideos;
    private String mCategoryId;
    private VideoCategoryActivity mActivity;
    private int mViewType;
    private VideoPresenter mPresenter;
    /**
     * Value returned by the latest queryFirstGroup or loadMoreGroup call; both callbacks drop
     * responses whose cookie differs, so an older request cannot overwrite newer data.
     */
    private int mCookie;
    /**
     * Called from the group adapter's getCount, so the presenter must exist before any groups
     * arrive; initData creates it before the first query is sent.
     */
    private boolean hasMore() {
        return mPresenter.hasMore();
    }

    /**
     * Highlighted group position, -1 for none; mLastGroupPos keeps it while the group grid is
     * unfocused so the same cell lights up again on return.
     */
    private int mGroupPos = -1;
    private int mVideoPos = -1;
    private int mLastGroupPos = -1;
    private int mLastVideoPos = -1;

    /**
     * On gaining focus the saved position is restored and the grid redrawn, then the matching
     * on-screen child is marked selected. The child index is the adapter position minus the first
     * visible position, e.g. position 12 with 8 first visible gives child 4; a null child means it
     * is scrolled off. On losing focus the position is saved and cleared, so no cell stays
     * highlighted.
     */
    private View.OnFocusChangeListener mGroupFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            XLLogVod.d(TAG, "mGvGroupAdapter onFocusChange " + hasFocus + " mGroupPos = " + mGroupPos +  " mLastGroupPos = " + mLastGroupPos);
            if (hasFocus) {
                //restore last selected pos data  and update UI state
                if (mLastGroupPos >= 0) {
                    mGroupPos = mLastGroupPos;
                }

                if (mGroupPos >= 0) {
                    mGvGroupAdapter.notifyDataSetChanged();
                    View selectedCom = mGvVideoGroups.getChildAt(mGroupPos - mGvVideoGroups.getFirstVisiblePosition());
                    if (selectedCom != null) {
                        selectedCom.setSelected(true);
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
     * mGroupPos always follows the selection, but the grid is only redrawn while it has focus, so
     * moving the selection from elsewhere draws no highlight until focus returns.
     */
    private AdapterView.OnItemSelectedListener mGroupItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            XLLogVod.d(TAG, "mGvVideoGroups onItemSelected i = " + position);
            mGroupPos = position;
            if (mGvVideoGroups.isFocused()) {
                mGvGroupAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            XLLogVod.d(TAG, "mGvVideoGroups onNothingSelected");
            mGroupPos = -1;
            mGvGroupAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Every selection change redraws the video grid so only the cell at mVideoPos shows the
     * focused state.
     */
    private AdapterView.OnItemSelectedListener mVideoItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            mVideoPos = position;
            mGvVideoAdapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            XLLogVod.d(TAG, "mGvVideos onNothingSelected");
        }
    };

    /**
     * Factory that passes the category id through the arguments bundle, which parseIntent reads
     * once the view is created.
     */
    public static VideoContentFragment newInstance(String categoryId) {
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, categoryId);

        VideoContentFragment videoContentFragment = new VideoContentFragment();
        videoContentFragment.setArguments(args);
        return videoContentFragment;
    }

    private LoadMoreGridView.OnLoadMoreListener mGvGroupsLoadMoreListener = new LoadMoreGridView.OnLoadMoreListener() {
        @Override
        public void onLoadingMore() {
            loadMoreData();
        }
    };

    /**
     * Sends a further page request only when the presenter reports more data; the new cookie
     * replaces the old one, so a first-query response arriving after this point is ignored.
     */
    private void loadMoreData() {
        if (mPresenter != null) {
            if (mPresenter.hasMore()) {
                mCookie = mPresenter.loadMoreGroup(mCategoryId, mQueryCallback);
            }
        }
    }

    private AdapterView.OnItemClickListener mGroupItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Position equal to the group count is the loading-more row, so clicks on it do
            // nothing.
            if (position != mVideoGroups.size()) {
                final VideoGroup group = mVideoGroups.get(position);
                // A group of type 1 plays its first video directly, if it has one; other groups
                // open their videos in the second grid.
                if (group.videoType == 1) {
                    if (group.videoLists == null || group.videoLists.isEmpty()) {
                        return;
                    }
                    VideoGroup.Video video = group.videoLists.get(0);
                    CustomVideoPlayerActivity.startVideoPlayer(getActivity(), video.name, video.videoUrl);
                } else {
                    // The presenter supplies the group's videos; the video adapter is refreshed
                    // before the grids are swapped so the grid becomes visible with current data.
                    mVideos = mPresenter.getVideosByGroupId(group.groupId);
                    mGvVideoAdapter.notifyDataSetChanged();
                    setViewState(VIEW_TYPE_VIDEO);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mVideoItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            VideoGroup.Video video = mVideos.get(position);
            CustomVideoPlayerActivity.startVideoPlayer(getActivity(), video.name, video.videoUrl);

        }
    };

    /**
     * A result of 0 is treated as success; on any other result the group list stays as it was.
     */
    private VideoModule.QueryVideoCallback mQueryCallback = new VideoModule.QueryVideoCallback() {
        @Override
        public void onLoadMoreFinish(int result, VideoData videoData, int cookie) {
            XLLogVod.d(TAG, "onLoadMoreFinish result = " + result +" cookie = " + cookie);
            if (mCookie == cookie) {
                // Cleared before the result check, so a failed page does not leave the grid marked
                // as loading.
                mGvVideoGroups.setIsLoadingMore(false);
                if (result == 0) {
                    mGvVideoGroups.setHasMore(mPresenter.hasMore());
                    mVideoGroups = mPresenter.getVideoGroups();
                    mGvGroupAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onQueryFirstFinish(int result, VideoData videoData, int cookie) {
            XLLogVod.d(TAG, "onQueryFirstFinish result = " + result +" cookie = " + cookie);
            // The first query never set a loading-more flag, so only the success path touches the
            // grid here.
            if (mCookie == cookie) {
                if (result == 0) {
                    mGvVideoGroups.setHasMore(mPresenter.hasMore());
                    mVideoGroups = mPresenter.getVideoGroups();
                    mGvGroupAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    BaseAdapter mGvVideoAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Null and empty lists both give a count of 0.
            return mVideos != null && !mVideos.isEmpty() ? mVideos.size() : 0;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.item_category_video, parent, false);
                holder = new ViewHolder();
                holder.flFocus = (FocusLayout)convertView.findViewById(R.id.fl_focus);
                holder.tv = (TextView)convertView.findViewById(R.id.tv_name);
                holder.imageView = (ImageView)convertView.findViewById(R.id.iv_video);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Each cell shows the poster image and the video name at this position.
            final VideoGroup.Video videoLists = mVideos.get(position);
            ImageLoaderUtils.showImageWithUrl(videoLists.placardPath, holder.imageView);
            holder.tv.setText(videoLists.name);
            // The click on the name starts playback of the video at the position captured when the
            // cell was bound.
            holder.tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final VideoGroup.Video video = mVideos.get(position);
                    CustomVideoPlayerActivity.startVideoPlayer(getActivity(), video.name, video.videoUrl);
                }
            });

            // Only the cell at mVideoPos is drawn focused; every other recycled cell is reset to
            // unfocused.
            if (mVideoPos == position) {
                holder.flFocus.onFocused();
            } else {
                holder.flFocus.onUnFocused();
            }

            return convertView;
        }
    };

    BaseAdapter mGvGroupAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Adds one row for loading more only while the presenter has more: 20 groups with more
            // pending gives 21 rows, position 20 being the loading row. With no groups the count
            // is 0, so the loading row never shows alone.
            return mVideoGroups != null && !mVideoGroups.isEmpty() ? (hasMore() ? mVideoGroups.size() + 1 : mVideoGroups.size()) : 0;
        }

        @Override
        public Object getItem(int position) {
            // The extra row maps to mLoadingMoreObject rather than a group.
            return (position == mVideoGroups.size()) ? mLoadingMoreObject : mVideoGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return ((position == mVideoGroups.size()) ? GV_VIEW_TYPE_LOADING_MROE : GV_VIEW_TYPE_DATA);
        }

        @Override
        public int getViewTypeCount() {
            // Two types keep the loading row and the group cells in separate recycling pools, so a
            // group cell is not handed a loading-row view.
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder = null;
            if (type == GV_VIEW_TYPE_LOADING_MROE) {
                // A recycled loading row is reused only if it is a FrameLayout; otherwise a new
                // one is inflated and the view returned by addFooterView becomes the row.
                if (convertView == null || !(convertView instanceof FrameLayout)) {
                    convertView = mActivity.getLayoutInflater().inflate(R.layout.item_loading_more, null);
                    convertView = mGvVideoGroups.addFooterView(convertView);
                }

            } else {
                if (convertView == null) {
                    convertView = mActivity.getLayoutInflater().inflate(R.layout.item_category_video, parent, false);
                    holder = new ViewHolder();
                    holder.flFocus = (FocusLayout)convertView.findViewById(R.id.fl_focus);
                    holder.llRoot = (LinearLayout)convertView.findViewById(R.id.ll_root);
                    holder.tv = (TextView)convertView.findViewById(R.id.tv_name);
                    holder.imageView = (ImageView)convertView.findViewById(R.id.iv_video);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }

                // Group cells show the group's poster and title from the list position.
                final VideoGroup videoGroup = mVideoGroups.get(position);
                ImageLoaderUtils.showImageWithUrl(videoGroup.placardPath, holder.imageView);
                holder.tv.setText(videoGroup.title);
                // Clicking the title follows the same rule as clicking the grid item: a group of
                // type 1 plays its first video if it has one, other groups open their videos in
                // the second grid.
                holder.tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final VideoGroup group = mVideoGroups.get(position);
                        if (group.videoType == 1) {
                            if (group.videoLists == null || group.videoLists.isEmpty()) {
                                return;
                            }
                            VideoGroup.Video video = group.videoLists.get(0);
                            CustomVideoPlayerActivity.startVideoPlayer(getActivity(), video.name, video.videoUrl);
                        } else {
                            mVideos = mPresenter.getVideosByGroupId(group.groupId);
                            mGvVideoAdapter.notifyDataSetChanged();
                            setViewState(VIEW_TYPE_VIDEO);

                        }
                    }
                });

                // Only the cell at mGroupPos is drawn focused; this is cleared to -1 while the
                // grid is unfocused.
                if (mGroupPos == position) {
                    holder.flFocus.onFocused();
                } else {
                    holder.flFocus.onUnFocused();
                }
            }
            return convertView;
        }
    };

    /**
     * Placeholder returned by getItem for the loading-more row; only its identity matters.
     */
    private Object mLoadingMoreObject = new Object();


    /**
     * Caches a cell's child views in its tag so recycled cells skip findViewById; llRoot is filled
     * only by the group adapter.
     */
    static class ViewHolder {
        ImageView imageView;
        LinearLayout llRoot;
        TextView tv;
        FocusLayout flFocus;
    }

    public VideoContentFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VideoCategoryActivity or the cast throws; the adapters use it for
        // their layout inflater.
        mActivity = (VideoCategoryActivity)activity;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_content, container, false);
        // Grids and listeners are set up first, then the category id is read; both are in place
        // before onViewCreated starts the query.
        initUI(view);
        parseIntent();
        return view;
    }

    private void initUI(View view) {
        mGvVideoGroups = (LoadMoreGridView)view.findViewById(R.id.gv_videogroups);
        mGvVideos = (GridView)view.findViewById(R.id.gv_videos);
        mGvVideoGroups.setAdapter(mGvGroupAdapter);
        mGvVideos.setAdapter(mGvVideoAdapter);
        mGvVideoGroups.setOnItemClickListener(mGroupItemClick);
        mGvVideos.setOnItemClickListener(mVideoItemClick);
        // The fragment opens on the group grid.
        setViewState(VIEW_TYPE_GROUP);
        mGvVideoGroups.setLoadMoreListener(mGvGroupsLoadMoreListener);
        mGvVideoGroups.setOnItemSelectedListener(mGroupItemSelected);
        mGvVideoGroups.setOnFocusChangeListener(mGroupFocusChange);

        mGvVideos.setOnItemSelectedListener(mVideoItemSelected);
    }

    /**
     * Shows exactly one grid for the group and video states; any other value is only stored in
     * mViewType.
     */
    private void setViewState(int type) {
        mViewType = type;
        switch (mViewType) {
            case VIEW_TYPE_GROUP :
                mGvVideoGroups.setVisibility(View.VISIBLE);
                mGvVideos.setVisibility(View.GONE);
                break;

            case VIEW_TYPE_VIDEO :
                mGvVideoGroups.setVisibility(View.GONE);
                mGvVideos.setVisibility(View.VISIBLE);
            default :
                break;
        }
    }

    private void parseIntent() {
        // Relies on the bundle set by newInstance; without arguments getArguments returns null and
        // this line throws.
        Bundle bundle = getArguments();
        mCategoryId = bundle.getString(CATEGORY_ID);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after the view exists, so the callbacks can update the grids.
        initData();
    }

    private void initData() {
        mPresenter = new VideoPresenter(this);
        // The cookie from this first query is what onQueryFirstFinish must match.
        mCookie = mPresenter.queryFirstGroup(mCategoryId, mQueryCallback);
    }

    /**
     * Consumes back only while the video grid is showing, switching back to the groups; otherwise
     * returns false so the caller handles it.
     */
    public boolean onBackConsumed() {
        boolean consumed = false;
        if (mViewType == VIEW_TYPE_VIDEO) {
            consumed = true;
            setViewState(VIEW_TYPE_GROUP);
        }
        return consumed;
    }

}
