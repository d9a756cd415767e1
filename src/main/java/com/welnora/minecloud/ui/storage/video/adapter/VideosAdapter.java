/*
 * Backs a single-column RecyclerView of video entries. Its first two positions are drawn as
 * category rows (camera and other) using the file counts of the first two list entries, followed
 * by video or series cards and then a block of three footer rows that show a spinner or a count
 * line. The owning VideosFragment supplies data through setVideos, addVideos and setVideoCounts,
 * and is told through onAdapterDataChanged whenever selection state changes. A scroll listener
 * installed in the constructor asks the OnLoadMoreListener for the next page once a footer row
 * becomes visible, guarded by the loading and hasMore flags. In selection mode taps toggle
 * per-video check state held in selectionMap; otherwise they go to the OnItemClickListener.
 */
package com.welnora.minecloud.ui.storage.video.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppGlideModule;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetRealVideoRequest.MyResponse;
import com.welnora.minecloud.ui.storage.video.SeriesVideoActivity;
import com.welnora.minecloud.ui.storage.video.VideosFragment;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    protected final String TAG = VideosAdapter.class.getSimpleName();

    /**
     * View-type codes as used by this adapter: TYPE_CAMERA (0) is returned for ordinary video
     * cards and TYPE_OTHER (1) for footer rows, while VIEW_TYPE_DEFAULT (2) marks the two category
     * rows at positions 0 and 1.
     */
    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_OTHER = 1;

    private static final int VIEW_TYPE_DEFAULT = 2;

    /**
     * Minimum gap between two load-more callbacks from the scroll listener, measured against
     * lastLoadTime.
     */
    private static final long SCROLL_INTERVAL_MS = 200;

    /**
     * Number of footer rows appended after the videos. It is also the video count below which no
     * footers are shown at all, and the modulus used to pick which footer shows content.
     */
    private int footerCount = 3;

    private static final int DEFAULT_FOOTER_COUNT = 6;

    /**
     * Compares the value against 0 and 1; getItemViewType passes a position here, so it is true
     * exactly for the first two rows.
     */
    public static boolean isDefaultViewType(int viewType) {
        return viewType == TYPE_CAMERA || viewType == TYPE_OTHER;
    }

    private long lastLoadTime;
    private final int columnCount;
    /**
     * Null until setVideos is called and again after clear(); getVideosCount and getVideo treat
     * null as an empty list.
     */
    private volatile List<MyResponse.MyVideoInfo> videos;
    private VideosFragment fragment;
    private boolean selectionMode;
    private boolean hasMore;
    /**
     * Set to true just before onLoadMore fires and only cleared by a caller's setLoading(false),
     * so no further load request fires while one is outstanding.
     */
    private volatile boolean loading;
    private LayoutInflater inflater;

    //记录每个视频是否被选中
    private volatile Map<MyResponse.MyVideoInfo, Boolean> selectionMap;

    public List<MyResponse.MyVideoInfo> getVideos() {
        return videos;
    }

    /**
     * Indexes outside the list are ignored. The adapter is not notified here, so the caller must
     * refresh the RecyclerView itself.
     */
    public void removeVideo(int position) {
        if (position >=0 && position < videos.size()) {
            videos.remove(position);
        }
    }

    private OnLoadMoreListener loadMoreListener;
    private OnItemClickListener itemClickListener;

    /**
     * Both numbers are only displayed, in the footer's count line once hasMore is false.
     */
    public void setVideoCounts(int videoCount, int totalCount) {
        this.videoCount = videoCount;
        this.totalCount = totalCount;
    }

    private int videoCount;
    private int totalCount;

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the adapter and addVideos
     * has a list of its own to append to.
     */
    public void setVideos(List<MyResponse.MyVideoInfo> videos) {
        this.videos = new ArrayList<>(videos);
    }

    /**
     * Switching the mode discards every recorded selection; calling with the current mode keeps
     * them, but the fragment is notified either way.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (this.selectionMode != selectionMode) {
            this.selectionMode = selectionMode;
            selectionMap.clear();
        }
        fragment.onAdapterDataChanged();
    }

    /**
     * After this, videos is null, so setVideos must run before addVideos, which appends to the
     * existing list.
     */
    public void clear() {
        this.videos = null;
        this.videoCount = 0;
        this.totalCount = 0;
    }

    public void addVideos(List<MyResponse.MyVideoInfo> videos) {
        this.videos.addAll(new ArrayList<>(videos));
    }

    /**
     * Only acts in selection mode, where it rebuilds the map with every current video mapped to
     * the given flag; outside it only the fragment notification happens.
     */
    public void selectAll(boolean selected) {
        if (selectionMode) {
            selectionMap.clear();
            for (MyResponse.MyVideoInfo video : videos) {
                selectionMap.put(video, selected);
            }
        }
        fragment.onAdapterDataChanged();
    }

    public MyResponse.MyVideoInfo getVideo(int position) {
        if (videos != null && position >= 0 && position < videos.size()) {
            return videos.get(position);
        }
        return null;
    }


    /**
     * The RecyclerView must use a LinearLayoutManager or a subclass, otherwise the scroll listener
     * throws on the first scroll that passes its checks.
     */
    public VideosAdapter(VideosFragment fragment, final RecyclerView recyclerView) {
        this.fragment = fragment;
        //最少传过来一个父View对象，用来获取LayoutInflater对象
        this.inflater = LayoutInflater.from(recyclerView.getContext());
        this.columnCount = 1;
        this.selectionMap = new LinkedHashMap<>();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                long now = System.currentTimeMillis();
                // All four checks must pass: more than 200 ms since the last request, more pages
                // expected, no request in flight and a listener registered.
                if (now - lastLoadTime > SCROLL_INTERVAL_MS && hasMore && !loading && loadMoreListener != null) {
                    //可视的最后一个位置到达视频末尾时，回调加载更多数据

                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (!(layoutManager instanceof LinearLayoutManager)) {
                        throw new RuntimeException();
                    }

                    // Footers start at index getVideosCount() (for example, 20 videos put footers
                    // at 20 to 22), so reaching that index means the end of the loaded videos is
                    // on screen.
                    int aPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    if (aPosition >= getVideosCount()) {
                        // The flag is raised before the callback, so a listener that finishes
                        // synchronously can reset it with setLoading(false) without that being
                        // overwritten.
                        setLoading(true);
                        loadMoreListener.onLoadMore();
                        lastLoadTime = now;
                    }
                }
            }
        });
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns selected videos in the order they were first put into selectionMap. It skips entries
     * mapped to false and entries whose video is no longer in the list, for example after
     * removeVideo. The result is empty outside selection mode.
     */
    public List<MyResponse.MyVideoInfo> getSelectedVideos() {
        List<MyResponse.MyVideoInfo> selectedList = new ArrayList<>();
        if (selectionMode) {
            for (Map.Entry<MyResponse.MyVideoInfo, Boolean> entry : selectionMap.entrySet()) {
                if (videos.contains(entry.getKey()) && entry.getValue()) {
                    selectedList.add(entry.getKey());
                }
            }
        }
        return selectedList;
    }

    /**
     * Starting a load also forces hasMore to true, so the content footer shows the spinner instead
     * of the count line while loading.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading && !hasMore) {
            setHasMore(true);
        }
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * -1 signals that selection mode is off, which is distinct from zero selected items.
     */
    public int getSelectedCount() {
        return selectionMode ? getSelectedVideos().size() : -1;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public int getVideosCount() {
        return videos == null? 0: videos.size();
    }

    @Override
    public int getItemCount() {
        // Footers are only added once there are at least three videos: 2 videos give 2 rows, and 5
        // videos give 8 rows (5 entries plus 3 footers).
        return getVideosCount() < footerCount? getVideosCount(): getVideosCount() + footerCount;
    }


    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are always category rows. A position is a footer if it is at least 3
        // and within the last three rows; anything else is a video card. With 5 videos: 0 and 1
        // are category rows, 2 to 4 are cards and 5 to 7 are footers.
        return isDefaultViewType(position) ? VIEW_TYPE_DEFAULT : position >= footerCount && (position >= getItemCount() - footerCount) ?
                TYPE_OTHER : TYPE_CAMERA;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof DefaultTypeViewHolder) {
            DefaultTypeViewHolder defaultTypeViewHolder = (DefaultTypeViewHolder) holder;
            // The listener captures the bind-time position, which for these rows is always 0 or 1;
            // without an active network it only shows a toast.
            defaultTypeViewHolder.typeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WirelessUtils.isActiveNetworkConnected(fragment.getActivity())) {
                        MyResponse.MyVideoInfo info = getVideo(position);
                        if (info == null) {
                            XLLog.d(TAG, "info == null");
                        } else {
                            SeriesVideoActivity.launch(fragment.getActivity(), position, info);
                        }
                    } else {
                        ToastUtil2.showToast(fragment.getActivity().getResources().getString(R.string.no_network_pls_retry));
                    }
                }
            });
            // Position 0 gets the camera title and icon, and position 1 gets the other-category
            // title and icon.
            if (position == 0) {
                defaultTypeViewHolder.titleText.setText(fragment.getActivity().getResources().getString(R.string.video_default_type_camera));
                Drawable drawableTop = ContextCompat.getDrawable(fragment.getActivity(), R.drawable.ic_video_default_type_camera);
                drawableTop.setBounds(0, 0, ScreenUtils2.dipToPixels(fragment.getActivity(), 17.0F), 0);
                defaultTypeViewHolder.titleText.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
            } else if (position == 1) {
                defaultTypeViewHolder.titleText.setText(fragment.getActivity().getResources().getString(R.string.video_default_type_other));
                Drawable drawableTop = ContextCompat.getDrawable(fragment.getActivity(), R.drawable.ic_video_default_type_other);
                drawableTop.setBounds(0, 0, ScreenUtils2.dipToPixels(fragment.getActivity(), 17.0F), 0);
                defaultTypeViewHolder.titleText.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
            }

            // The count shown is the filecount of the list entry at the same position.
            MyResponse.MyVideoInfo info = getVideo(position);
            if (info != null) {
                defaultTypeViewHolder.typeCountText.setText(String.valueOf(info.filecount));
            }

        } else if (holder instanceof FooterViewHolder) {
            Context applicationContext = holder.itemView.getContext().getApplicationContext();
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // With three footers, (position + 1) % 3 == 1 holds for exactly one of them, the one
            // whose index is a multiple of 3. For 5 videos the footers are 5, 6 and 7, so 6
            // qualifies; the other two stay blank.
            if ((position + 1) % footerCount == footerCount / 2) {
                if (hasMore) {
                    footerHolder.progressBar.setVisibility(View.VISIBLE);
                    footerHolder.countText.setVisibility(View.GONE);
                } else {
                    footerHolder.progressBar.setVisibility(View.GONE);
                    footerHolder.countText.setVisibility(View.VISIBLE);
                    footerHolder.countText.setText(String.format(Locale.getDefault(),
                            applicationContext.getResources().getString(R.string.video_main_page_bottom_count),
                            videoCount, totalCount));
                }
                XLLog.c(TAG, "onBindViewHolder FooterHolder position : " + position + " , getVideosCount() : " + getVideosCount()
                        + " , getItemCount() : " + getItemCount() + " , mHasMore : " + hasMore);
                //通过position判断是否是必须占满一个屏幕的那条footer，如果是这条footer，并且文件数量不满一个屏幕，就占满一屏高度
                if (position == getVideosCount() && !hasMore) {
                    holder.itemView.setPadding(0, applicationContext.getResources().getDimensionPixelOffset(R.dimen.video_page_item_height), 0, 0);
                } else {
                    // Holders are recycled, so the padding must be reset whenever the condition
                    // fails.
                    holder.itemView.setPadding(0, 0, 0, 0);
                }
            } else {
                footerHolder.progressBar.setVisibility(View.GONE);
                footerHolder.countText.setVisibility(View.GONE);
                holder.itemView.setPadding(0, 0, 0, 0);
            }

        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            final MyResponse.MyVideoInfo info = getVideo(position);
            Context applicationContext = videoHolder.itemView.getContext().getApplicationContext();

            // Type 1 takes videoname and type 2 takes seriesname; any other type falls back to the
            // unknown label.
            String name = info.type == 1 ? info.videoname :
                    info.type == 2 ? info.seriesname :
                            fragment.getActivity().getResources().getString(R.string.vod_unknown);
            videoHolder.nameText.setText(name);

            // The poster URL comes from a device file path (imgpath for type 1, imagepath for type
            // 2) passed through DiskFile.getDownloadUrl(0). If that yields nothing, doubanCoverUrl
            // is used, which may itself be empty.
            DiskFile file = new DiskFile();
            String imgurl = null;
            if (info.type == 1 && !TextUtils.isEmpty(info.imgpath)) {
                file.setPath(info.imgpath);
                imgurl = file.getDownloadUrl(0);
            } else if (info.type == 2 && !TextUtils.isEmpty(info.imagepath)) {
                file.setPath(info.imagepath);
                imgurl = file.getDownloadUrl(0);
            }
            if (TextUtils.isEmpty(imgurl)) {
                imgurl = info.doubanCoverUrl;
            }

            // The badge background and text colour are reset on every bind, since the seriesid 0
            // and -15 branches below change them and holders are reused.
            videoHolder.fileCountContainer.setBackgroundResource(R.drawable.video_item_count_bg_shape);
            videoHolder.fileCountText.setTextColor(applicationContext.getResources().getColor(R.color.white));

            if (info.type == 2 && info.seriesid == 0) {
                //我的电影
                Glide.with(applicationContext)
                        .load(Integer.valueOf(R.drawable.video_group_pic_mine))
                        .asBitmap()
                        .centerCrop()
                        .into(videoHolder.posterImage);
                videoHolder.fileCountContainer.setBackgroundResource(R.color.transparent);
            } else if (info.type == 2 && info.seriesid == -15L) {
                Glide.with(applicationContext)
                        .load(Integer.valueOf(R.drawable.video_group_pic_other))
                        .asBitmap()
                        .centerCrop()
                        .into(videoHolder.posterImage);
                videoHolder.fileCountContainer.setBackgroundResource(R.color.transparent);
                videoHolder.fileCountText.setTextColor(applicationContext.getResources().getColor(R.color.text_color_gray_dark));
            } else if (TextUtils.isEmpty(imgurl)) {
                Glide.with(applicationContext)
                        .load(Integer.valueOf(R.drawable.video_group_pic_default))
                        .asBitmap()
                        .centerCrop()
                        .into(videoHolder.posterImage);
            } else {
                // The rounded placeholder with 6 dp corners shows while the remote poster loads; a
                // failed load falls back to the default artwork without rounding.
                RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(applicationContext.getResources(), BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.video_group_pic_default));
                roundedImage.setCornerRadius(ScreenUtils2.dipToPixels(applicationContext, 6.0F));
                Glide.with(applicationContext)
                        .load(new AppGlideModule.DeviceImageModel(imgurl))
                        .asBitmap()
                        .placeholder(roundedImage)
                        .error(R.drawable.video_group_pic_default)
                        .centerCrop()
                        .into(videoHolder.posterImage);
            }

            // The badge shows the formatted duration for type 1 and the file count for type 2, and
            // is hidden for other types.
            if (info.type == 1) {
                videoHolder.fileCountText.setVisibility(View.VISIBLE);
                videoHolder.fileCountText.setText(TimeUtil.formatDuration(info.duration));
            } else {
                if (info.type == 2) {
                    videoHolder.fileCountText.setVisibility(View.VISIBLE);
                            videoHolder.fileCountText.setText(String.format(Locale.getDefault(),
                                    applicationContext.getResources().getString(R.string.video_number_count),
                                    info.filecount));
                } else {
                    videoHolder.fileCountText.setVisibility(View.GONE);
                }
            }

            // Scores keep one decimal with half-up rounding: 7.25 becomes 7.3, and 0.5 becomes .5
            // because the integer digit is optional in the pattern.
            DecimalFormat df = new DecimalFormat("#.0");
            df.setRoundingMode(RoundingMode.HALF_UP);
            if (info.doubanscore > 0) {
                videoHolder.scoreText.setVisibility(View.VISIBLE);
                videoHolder.scoreText.setText(String.format(Locale.getDefault(),
                        applicationContext.getResources().getString(R.string.video_list_item_douban_score),
                        df.format(info.doubanscore)));
            } else {
                // INVISIBLE rather than GONE keeps the score view's space in the layout.
                videoHolder.scoreText.setVisibility(View.INVISIBLE);
            }

            if (selectionMode) {
                videoHolder.checkBox.setVisibility(View.VISIBLE);
                // containsKey guards the unboxing of get(), since videos never tapped or selected
                // are absent from the map.
                videoHolder.checkBox.setChecked(selectionMap.containsKey(info) && selectionMap.get(info));
            } else {
                videoHolder.checkBox.setVisibility(View.GONE);
                videoHolder.checkBox.setChecked(false);
            }

            // The adapter itself handles the click, and the holder is stored as the tag so that
            // onClick can read the current adapter position.
            videoHolder.itemView.setClickable(true);
            videoHolder.itemView.setOnClickListener(this);
            videoHolder.itemView.setTag(videoHolder);
        }

    }

    @Override
    public void onClick(View v) {
        // Only video cards carry a VideoViewHolder tag; category rows have their own listener and
        // footers have none.
        if (v.getTag() instanceof VideoViewHolder) {
            VideoViewHolder holder = (VideoViewHolder) v.getTag();
            // getAdapterPosition reflects moves since binding and returns NO_POSITION (-1) for a
            // holder being removed, which getVideo maps to null.
            final MyResponse.MyVideoInfo video = getVideo(holder.getAdapterPosition());
            if (video == null) {
                XLLog.d(TAG, "video == null");
            } else {
                // In selection mode a tap flips the checkbox and records the new state for this
                // video instead of opening it.
                if (selectionMode) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    selectionMap.put(video, holder.checkBox.isChecked());
                    fragment.onAdapterDataChanged();
                } else {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(holder.getAdapterPosition(), video);
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // TYPE_CAMERA (0) falls through to the video card layout.
        if (viewType == VIEW_TYPE_DEFAULT) {
            viewHolder = new DefaultTypeViewHolder(inflater.inflate(R.layout.item_video_default_type, parent, false));
        } else if (viewType == TYPE_OTHER) {
            viewHolder = new FooterViewHolder(inflater.inflate(R.layout.item_progress_bar_footer, parent, false));
        } else {
            View view = inflater.inflate(R.layout.item_video, parent, false);
            viewHolder = new VideosAdapter.VideoViewHolder(view);
        }
        return viewHolder;
    }

    private static final class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView posterImage;
        TextView nameText;
        TextView scoreText;
        TextView fileCountText;
        CheckBox checkBox;
        View posterContainer;
        RelativeLayout fileCountContainer;

        VideoViewHolder(View view) {
            super(view);
            posterContainer = ButterKnife.findById(view, R.id.item_video_poster_container);
            posterImage = (ImageView) ButterKnife.findById(view, R.id.item_video_poster_image_view);
            checkBox = (CheckBox) ButterKnife.findById(view, R.id.item_video_check_box);
            // The checkbox cannot take focus or clicks, so taps reach itemView, where onClick
            // toggles the checkbox itself.
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setClickable(false);
            fileCountContainer = (RelativeLayout) ButterKnife.findById(view, R.id.rl_item_video_file_count);
            fileCountText = (TextView) ButterKnife.findById(view, R.id.item_video_file_count_text_view);
            nameText = (TextView) ButterKnife.findById(view, R.id.item_video_name_text_view);
            scoreText = (TextView) ButterKnife.findById(view, R.id.item_video_score_text_view);
        }
    }

    /**
     * 底部加载更多View
     */
    private static final class FooterViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView countText;

        FooterViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            countText = (TextView) view.findViewById(R.id.tv_video_item_count);
        }
    }

    private static final class DefaultTypeViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout typeContainer;
        TextView titleText;
        TextView typeCountText;

        DefaultTypeViewHolder(View view) {
            super(view);
            typeContainer = (RelativeLayout) view.findViewById(R.id.rl_video_default_type);
            titleText = (TextView) view.findViewById(R.id.tv_video_default_type_title);
            typeCountText = (TextView) view.findViewById(R.id.tv_video_default_type_count);
        }
    }

    /**
     * Called from the scroll listener after loading is set; the adapter never clears loading
     * itself.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, MyResponse.MyVideoInfo info);
    }
}
