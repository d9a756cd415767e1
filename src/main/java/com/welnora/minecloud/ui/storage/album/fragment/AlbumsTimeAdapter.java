/*
 * Shows date-grouped photos and videos as a list of four-column rows followed by one footer row.
 * setData and appendData store the groups, then recount, rebuildImageFiles and rebuildRowIndex
 * derive the row count, a flat file list and the row-to-group map. onBindViewHolder, onClick and
 * getSectionTitle read those derived values, so any change to dateGroups must be followed by the
 * three rebuilds and then refresh. A scroll listener requests more data near the end and reports
 * visible thumbnails for shared-element transitions. Taps and long presses either open the viewer
 * or an album, or, in selection mode, edit selectedItems and selectedFiles together.
 */
package com.welnora.minecloud.ui.storage.album.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppGlideModule;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest.MyResponse.MyImgInfo;
import com.welnora.minecloud.device.protocol.fdrawer.FileDataUrl;
import com.welnora.minecloud.net.geocoder.BaiduGeocoderRequest;
import com.welnora.minecloud.ui.storage.album.AlbumsTransitionCallback;
import com.welnora.minecloud.ui.storage.album.GpsCoordinate;
import com.welnora.minecloud.ui.storage.album.activity.AlbumsActivity;
import com.welnora.minecloud.ui2.customview.GlideRecyclerView;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p/>
 * 相册 - 按时间排序的相册列表适配器<p/>
 * <p/>
 */
public final class AlbumsTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener, SectionTitleProvider
{
    /**
     * 每行列数<p/>
     */
    private static final int COLUMN_COUNT = 4;
    /**
     * 加载更多的最小时间间隔<p/>
     */
    private static final long LOAD_INTERVAL_MS = 2 * 1000L;
    /**
     * 视图类型 - 内容<p/>
     */
    public static final int VIEW_TYPE_ITEM = 1;
    /**
     * 视图类型 - 脚<p/>
     */
    public static final int VIEW_TYPE_FOOTER = 2;
    public static final int VIEW_TYPE_HEADER = 3;
    /**
     * 无位置<p/>
     */
    public static final int NO_POSITION = -1;
    private static final int UNSET_VALUE = -1;
    private static final int SELECTED_STATE = 1;
    /**
     * itemView 标记 - 标题行<p/>
     */
    private static final int TAG_HEADER = 2;
    /**
     * itemView 标记 - 第一组的标题行<p/>
     */
    private static final int TAG_FIRST_HEADER = 1;
    /**
     * 展示在时间排序列表中的数据<p/>
     */
    private List<List<MyImgInfo>> dateGroups;
    /**
     * 选中的文件列表<p/>
     */
    private List<DiskFile> selectedFiles;
    /**
     * 存放选中的图片和视频<p/>
     */
    private Map<MyImgInfo, Boolean> selectedItems;
    /**
     * 布局填充器<p/>
     */
    private LayoutInflater inflater;
    /**
     * 加载更多监听<p/>
     */
    private LoadMoreListener loadMoreListener;
    /**
     * 根Activity<p/>
     */
    private Activity activity;
    /**
     * 图片点击监听<p/>
     */
    private ImageClickListener imageClickListener;
    /**
     * 缩略图边长<p/>
     */
    private int thumbnailSize;
    /**
     * 是否启用共享元素动画<p/>
     */
    private boolean transitionEnabled;
    /**
     * 列表<p/>
     */
    private RecyclerView recyclerView;
    /**
     * 是否在加载<p/>
     */
    private boolean isLoading;
    /**
     * 图片文件列表<p/>
     */
    private List<DiskImageFile> imageFiles;
    /**
     * 上次加载更多的时间<p/>
     */
    private long lastLoadTime;
    /**
     * 上一次加载的时候坐标<p/>
     */
    private int lastLoadPosition;
    /**
     * 每行对应的组及组内偏移<p/>
     */
    private SparseArray<PositionInfo> rowPositions;
    /**
     * 行数<p/>
     */
    private int rowCount;
    /**
     * 文件总数<p/>
     */
    private int imageCount;
    /**
     * 图片数量<p/>
     */
    private int pictureCount;
    /**
     * 视频数量<p/>
     */
    private int videoCount;
    /**
     * 是否处于选择模式<p/>
     */
    private boolean selectionMode;
    /**
     * 是否允许点击位置标题<p/>
     */
    private boolean locationEnabled;
    /**
     * 共享元素动画回调<p/>
     */
    private AlbumsTransitionCallback transitionCallback;
    /**
     * 是否还可以加载<p/>
     */
    private boolean hasMore;
    /**
     * 文件路径对应的行<p/>
     */
    private Map<String, Integer> pathToRow;
    /**
     * 呈现层<p/>
     */
    private AlbumsTimePresenter presenter;

    /**
     * Computes the square thumbnail side from the screen width and registers a scroll listener
     * that drives paging and transition updates. The RecyclerView passed here is the one
     * getVisibleThumbnails and getSectionTitle query, so it should be the list this adapter is
     * attached to.
     */
    public AlbumsTimeAdapter(AlbumsTimePresenter presenter, Activity activity, RecyclerView recyclerView,
                             boolean enableLocation, AlbumsTransitionCallback transitionCallback)
    {
        this.presenter = presenter;
        this.activity = activity;
        this.recyclerView = recyclerView;
        inflater = LayoutInflater.from(activity);
        locationEnabled = enableLocation;
        // Removes a 3 dp gap from the screen width and splits the rest over four columns. For
        // example, a 1080 px width with a 9 px gap gives (1080 - 9) / 4 = 267.75, which rounds to
        // 268 px per cell.
        thumbnailSize = Math.round((ScreenUtils2.screenWidth(this.activity) - ScreenUtils2.dpToPx(3.0F)) / ((float) COLUMN_COUNT));
        this.transitionCallback = transitionCallback;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override public void onScrolled(RecyclerView view, int dx, int dy)
            {
                // Paging is only checked for LinearLayoutManager and its subclasses; with any
                // other layout manager the list never asks for more data.
                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                //检查满足条件的情况下,加载更多
                if (layoutManager instanceof LinearLayoutManager)
                {
                    int lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    long currentTime = System.currentTimeMillis();
                    // Fires when the list has more data, no load is running, a listener is set and
                    // the last visible row is within the final three rows, counting the footer. A
                    // repeat at the same position is allowed only after 2 s. With 20 rows it
                    // triggers once row 17 or later is visible.
                    if ((currentTime - lastLoadTime > LOAD_INTERVAL_MS || lastLoadPosition != lastPosition) && hasMore
                            && !isLoading && loadMoreListener != null
                            && lastPosition >= getItemCount() - 1 - 2)
                    {
                        // Sets isLoading before the request, so further scroll events during this
                        // load fail the !isLoading test. The flag stays set until
                        // setLoadingMore(false), which setData and appendData both call.
                        setLoadingMore(true);
                        // Defers refresh out of the scroll callback, because RecyclerView rejects
                        // data-change notifications made while it is scrolling. The rebind then
                        // shows the progress bar in the footer.
                        view.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                refresh();
                            }
                        });
                        loadMoreListener.onLoadMore();
                        // Records the time and position that the throttle above compares against
                        // on later scroll events.
                        lastLoadTime = currentTime;
                        lastLoadPosition = lastPosition;
                    }
                }
                //共享元素动画
                if (transitionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && AlbumsTimeAdapter.this.transitionCallback != null)
                {
                    // Passes the current on-screen thumbnails after every scroll, so the
                    // transition callback always holds views that are still visible.
                    AlbumsTimeAdapter.this.transitionCallback.onSharedViewsChanged(getVisibleThumbnails());
                }
            }
        });
    }
    /**
     * 行在组中的位置
     */
    private static final class PositionInfo
    {
        /**
         * Locates one adapter row: the index of its group in dateGroups, and the index of the
         * row's first item within that group.
         */
        PositionInfo(int groupIndex, int offsetInGroup)
        {
            this.group = groupIndex;
            this.offset = offsetInGroup;
        }
        final int group;
        /**
         * Always a multiple of COLUMN_COUNT, as built by rebuildRowIndex; for example, the second
         * row of a group has offset 4.
         */
        final int offset;
    }
    /**
     * 绑定内容<p/>
     */
    private void bindCells(ContentViewHolder holder, int groupIndex, int offset)
    {
        // Here offset is the row number inside the group, not an item index; onBindViewHolder
        // converts it by dividing PositionInfo.offset by COLUMN_COUNT.
        List<MyImgInfo> list = dateGroups.get(groupIndex);
        int count = list.size();
        // Visits all four columns on every bind, so a recycled row is fully reset, whether its
        // cell is filled or empty.
        for (int i = 0; i < COLUMN_COUNT; i++)
        {
            //布局显示
            ViewGroup cellLayout = holder.cellLayouts[i];
            // A weight of 1 with zero width gives each cell an equal share of the row, and a
            // height of thumbnailSize keeps the cells square.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cellLayout.getLayoutParams();
            layoutParams.weight = 1;
            layoutParams.width = 0;
            layoutParams.height = thumbnailSize;
            cellLayout.setLayoutParams(layoutParams);
            //图片显示
            ImageView thumbnailImageView = holder.thumbnails[i];
            ViewGroup.LayoutParams thumbLayoutParams = thumbnailImageView.getLayoutParams();
            thumbLayoutParams.width = thumbnailSize;
            thumbLayoutParams.height = thumbnailSize;
            thumbnailImageView.setLayoutParams(thumbLayoutParams);
            //视频时长显示
            TextView durationTextView = holder.durations[i];
            // Stretches the duration label across the cell width and pins it to the bottom edge,
            // over the thumbnail.
            FrameLayout.LayoutParams durationLayoutParams = (FrameLayout.LayoutParams) durationTextView.getLayoutParams();
            durationLayoutParams.width = thumbnailSize;
            durationLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            durationLayoutParams.gravity = Gravity.BOTTOM;
            durationTextView.setLayoutParams(durationLayoutParams);
            //播放按钮显示
            ImageView playIconImageView = holder.playIcons[i];
            FrameLayout.LayoutParams playIconLayoutParams = (FrameLayout.LayoutParams) playIconImageView.getLayoutParams();
            playIconLayoutParams.gravity = Gravity.CENTER;
            playIconImageView.setLayoutParams(playIconLayoutParams);
            //复选框显示
            CheckBox checkBox = holder.checkBoxes[i];
            // Converts the row and column into an item index within the group. In row 1, column 2
            // the index is 6; in a group of 7 items, row 1 column 3 gives 7, so that cell is left
            // empty.
            int currentPos = offset * COLUMN_COUNT + i;
            if (currentPos < count)
            {
                MyImgInfo data = dateGroups.get(groupIndex).get(currentPos);
                // onClick reads the holder back from this tag to find the row and its group.
                cellLayout.setTag(holder);
                cellLayout.setClickable(true);
                cellLayout.setLongClickable(true);
                cellLayout.setOnClickListener(this);
                cellLayout.setOnLongClickListener(this);
                thumbnailImageView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Names the view after the item's index in imageFiles, found with indexOf.
                    // onClick uses the same lookup for the viewer position, so the shared-element
                    // name and the opened page refer to the same index.
                    String shareName = String.format(Locale.getDefault(),
                            "transition_name_%d",
                            imageFiles.indexOf(toDiskImageFile(data)));
                    thumbnailImageView.setTransitionName(shareName);
                }
                // Unrotated items load straight into the view at thumbnail size. Rotated items
                // load as a bitmap and are turned before display.
                if (data.rotation == 0)
                {
                    Glide.with(activity).load(new AppGlideModule.DeviceImageModel(FileDataUrl.getFileDataUrl(data.path, data.size)))
                            .error(R.drawable.pic_default).override(thumbnailSize, thumbnailSize).into(thumbnailImageView);
                }
                else
                {
                    //按旋转角度加载并旋转图片
                    Glide.with(activity)
                            .load(new AppGlideModule.DeviceImageModel(FileDataUrl.getFileDataUrl(data.path, data.size)))
                            .asBitmap()
                            .placeholder(R.drawable.pic_default)
                            .centerCrop()
                            .into(new BitmapImageViewTarget(thumbnailImageView)
                            {
                                // Rotates a thumbnailSize square cut from the top-left of the
                                // loaded bitmap by the item's rotation in degrees, and shows the
                                // result instead of the raw bitmap.
                                @Override protected void setResource(Bitmap bitmap)
                                {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(data.rotation);
                                    thumbnailImageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, thumbnailSize, thumbnailSize, matrix, true));
                                }
                            });
                }
                // Video cells show the duration label and picture cells hide it; the label text
                // itself is filled in when the play icon loads.
                if (FileTypeUtil.isVideo(data.path))
                {
                    durationTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    durationTextView.setVisibility(View.GONE);
                }
                if (FileTypeUtil.isVideo(data.path))
                {
                    // The duration text is set in this listener's onResourceReady, so it appears
                    // once the play icon has loaded. A failed load only prints the stack trace and
                    // leaves the text as it was.
                    Glide.with(activity).load(Integer.valueOf(R.drawable.ic_albums_play))
                            .listener(new RequestListener<Integer, GlideDrawable>()
                            {
                                @Override
                                public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                                {
                                    // Treats duration as seconds and converts it to milliseconds
                                    // for formatting; for example, 75.5 becomes 75500.
                                    durationTextView.setText(ResourceUtils.formatDuration((long) (data.duration * 1000)));
                                    return false;
                                }
                                @Override
                                public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource)
                                {
                                    if (e != null)
                                    {
                                        e.printStackTrace();
                                    }
                                    // Returning false lets Glide continue its own handling of the
                                    // result and the error.
                                    return false;
                                }
                            }).into(playIconImageView);
                    playIconImageView.setImageResource(R.drawable.ic_albums_play);
                    playIconImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    playIconImageView.setVisibility(View.GONE);
                }
                // The checkbox carries the item itself; onClick and onLongClick read the item back
                // from this tag.
                checkBox.setTag(data);
                checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
                // The checkbox only mirrors selectedItems. Toggling is done by the cell's click
                // handlers followed by a refresh.
                checkBox.setChecked(isImageSelected(data));
            }
            else
            {
                // Empty cells in a partial last row are made non-clickable, so listeners left from
                // an earlier bind of this recycled view do not fire.
                cellLayout.setClickable(false);
                cellLayout.setLongClickable(false);
                thumbnailImageView.setVisibility(View.GONE);
                durationTextView.setVisibility(View.GONE);
                playIconImageView.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            }
        }
    }
    /**
     * 绑定标题<p/>
     */
    private void bindHeader(ContentViewHolder holder, boolean isInfo, int groupIndex)
    {
        // The date always comes from the group's first item, even when the header is shown for a
        // later row of the group.
        final MyImgInfo firstData = dateGroups.get(groupIndex).get(0);
        holder.headerView.setVisibility(View.VISIBLE);
        holder.headerDateText.setText(formatDate(StringUtils.parseDate(firstData.time)));
        if (isInfo)
        {
            holder.headerLocationText.setVisibility(View.VISIBLE);
            // The coordinate string stored as the content description identifies which request
            // this header is waiting for.
            final GpsCoordinate coordinate = GpsCoordinate.fromExif(firstData.gpslat, firstData.gpslon, firstData.gpslatref,
                    firstData.gpslonref);
            holder.headerLocationText.setContentDescription(coordinate.toString());
            // The location text stays hidden and empty until a geocoding result arrives, so a
            // recycled header never shows the previous group's place.
            holder.headerLocationText.setVisibility(View.GONE);
            holder.headerLocationText.setText(null);
            BaiduGeocoderRequest.reverseGeocode(coordinate.getLatitude(), coordinate.getLongitude(), new BaiduGeocoderRequest.GeocodeCallback()
            {
                @Override
                public void onResult(int errCode, String errMsg, String result)
                {
                    // Ignores a result whose coordinate no longer matches the header. This covers
                    // a holder that was rebound to another group before the reply arrived.
                    if (TextUtils.equals(holder.headerLocationText.getContentDescription(), coordinate.toString()))
                    {
                        if (errCode == 0)
                        {
                            // A successful lookup with an empty address is handled like a failure:
                            // there is no text and no arrow, and the header is clickable only in
                            // selection mode, where it toggles the group.
                            if (TextUtils.isEmpty(result))
                            {
                                holder.headerArrowImage.setVisibility(View.GONE);
                                holder.headerLocationText.setVisibility(View.GONE);
                                holder.headerLocationText.setText(null);
                                if (isSelectionMode())
                                {
                                    holder.headerView.setClickable(true);
                                    holder.headerView.setOnClickListener(AlbumsTimeAdapter.this);
                                }
                                else
                                {
                                    holder.headerView.setClickable(false);
                                    holder.headerView.setOnClickListener(null);
                                }
                            }
                            else
                            {
                                holder.headerLocationText.setVisibility(View.VISIBLE);
                                holder.headerLocationText.setText(result);
                                // When location browsing is enabled, the header opens the place
                                // album outside selection mode and toggles the group inside it.
                                // The arrow is shown only outside selection mode.
                                if (locationEnabled)
                                {
                                    holder.headerArrowImage.setVisibility(isSelectionMode() ? View.GONE : View.VISIBLE);
                                    holder.headerView.setClickable(true);
                                    holder.headerView.setOnClickListener(AlbumsTimeAdapter.this);
                                }
                                else
                                {
                                    holder.headerArrowImage.setVisibility(View.GONE);
                                    holder.headerView.setClickable(isSelectionMode());
                                    holder.headerView.setOnClickListener(isSelectionMode() ? AlbumsTimeAdapter.this : null);
                                }
                            }
                        }
                        else
                        {
                            holder.headerArrowImage.setVisibility(View.GONE);
                            holder.headerLocationText.setVisibility(View.GONE);
                            holder.headerLocationText.setText(null);
                            if (isSelectionMode())
                            {
                                holder.headerView.setClickable(true);
                                holder.headerView.setOnClickListener(AlbumsTimeAdapter.this);
                            }
                            else
                            {
                                holder.headerView.setClickable(false);
                                holder.headerView.setOnClickListener(null);
                            }
                        }
                    }
                }
            });
        }
        else
        {
            holder.headerLocationText.setVisibility(View.GONE);
        }
    }
    /**
     * 图片是否被选中<p/>
     */
    private boolean isImageSelected(MyImgInfo data)
    {
        // Only true values are ever stored, so a missing key and an unselected item are the same;
        // the containsKey check avoids unboxing a null.
        return selectedItems.containsKey(data) && selectedItems.get(data);
    }
    /**
     * 是否同一天且同一位置<p/>
     */
    private boolean isSameSection(final MyImgInfo data1, final MyImgInfo data2)
    {
        // Two items are in the same section when they share a calendar day according to TimeUtil
        // and their GPS coordinates compare as the same location.
        return TimeUtil.isSameDate(StringUtils.parseDate(data1.time), StringUtils.parseDate(data2.time)) &&
                GpsCoordinate.fromExif(data1.gpslat, data1.gpslon, data1.gpslatref, data1.gpslonref).isSameLocation(
                        GpsCoordinate.fromExif(data2.gpslat, data2.gpslon, data2.gpslatref, data2.gpslonref));
    }
    /**
     * 两组的首项是否同一天且同一位置<p/>
     */
    private boolean isSameGroup(final List<MyImgInfo> group1, final List<MyImgInfo> group2)
    {
        // Applies the section test to the first items only. Both lists must be non-empty.
        final MyImgInfo firstData1 = group1.get(0);
        final MyImgInfo firstData2 = group2.get(0);
        return TimeUtil.isSameDate(StringUtils.parseDate(firstData1.time), StringUtils.parseDate(firstData2.time)) &&
                GpsCoordinate.fromExif(firstData1.gpslat, firstData1.gpslon, firstData1.gpslatref, firstData1.gpslonref).isSameLocation(
                        GpsCoordinate.fromExif(firstData2.gpslat, firstData2.gpslon, firstData2.gpslatref, firstData2.gpslonref));
    }
    /**
     * 转化图片为文件<p/>
     */
    private DiskFile toDiskFile(MyImgInfo data)
    {
        // Builds the DiskFile form of an item, with its id, used for selectedFiles. The time is
        // the parsed date in epoch milliseconds.
        DiskFile diskFile = new DiskFile(data.path, 2, StringUtils.parseDate(data.time).getTime(), data.size,
                0);
        diskFile.setId(data.id);
        return diskFile;
    }
    /**
     * 转化为图片文件<p/>
     */
    private DiskImageFile toDiskImageFile(MyImgInfo data)
    {
        // Like toDiskFile, but also carries the rotation, for the image viewer list and for index
        // lookups in imageFiles.
        DiskImageFile diskFile = new DiskImageFile(data.path, 2, StringUtils.parseDate(data.time).getTime(), data.size,
                0);
        diskFile.setId(data.id);
        diskFile.setRotation(data.rotation);
        return diskFile;
    }
    /**
     * 可视的视图<p/>
     */
    private View[] getVisibleThumbnails()
    {
        List<View> views = new ArrayList<>();
        // Before Lollipop there are no transition names, so an empty array is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Assumes a LinearLayoutManager; any other layout manager makes this cast throw.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            int lastPosition = layoutManager.findLastVisibleItemPosition();
            for (int i = firstPosition; i <= lastPosition; i++)
            {
                // Returns null for positions that are not laid out yet. The instanceof test skips
                // those and the footer holder.
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (!(viewHolder instanceof ContentViewHolder)) continue;
                ContentViewHolder holder = (ContentViewHolder) viewHolder;
                for (View thumb : holder.thumbnails)
                {
                    // Collects only cells that bindCells filled and named; empty cells are GONE
                    // and are skipped.
                    if (thumb == null || thumb.getVisibility() != View.VISIBLE || TextUtils.isEmpty(thumb.getTransitionName()))
                    {
                        continue;
                    }
                    views.add(thumb);
                }
            }
        }
        return views.toArray(new View[views.size()]);
    }
    /**
     * 重建图片文件列表<p/>
     */
    private void rebuildImageFiles()
    {
        // Flattens the groups in display order, so an item's index here is its global position.
        // With groups of 5 and 3, the third item of group 1 is at index 7. The field is null when
        // there is no data.
        if (dateGroups == null || dateGroups.isEmpty())
        {
            imageFiles = null;
            return;
        }
        imageFiles = new ArrayList<>();
        for (int i = 0, groupCount = dateGroups.size(); i < groupCount; ++i)
        {
            for (int j = 0, groupSize = dateGroups.get(i).size(); j < groupSize; ++j)
            {
                imageFiles.add(toDiskImageFile(dateGroups.get(i).get(j)));
            }
        }
    }
    /**
     * 重建行索引<p/>
     */
    private void rebuildRowIndex()
    {
        // Both maps are null when there is no data. onClick checks for that, while getRowForPath
        // and onBindViewHolder expect data to be present.
        if (dateGroups == null || dateGroups.isEmpty())
        {
            pathToRow = null;
            rowPositions = null;
            return;
        }
        pathToRow = new HashMap<>();
        rowPositions = new SparseArray<>();
        int row = 0;
        for (int groupIndex = 0, groupCount = dateGroups.size(); groupIndex < groupCount; ++groupIndex)
        {
            if (dateGroups.get(groupIndex) == null || dateGroups.get(groupIndex).size() == 0)
            {
                // Every group must hold at least one item; a null or empty group aborts the whole
                // rebuild.
                throw new RuntimeException();
            }
            // Rows a group needs, rounded up: 5 items need ceil(1.25) = 2 rows.
            int totalRows = (int) Math.ceil(dateGroups.get(groupIndex).size() / (float) COLUMN_COUNT);
            for (int rowOfGroup = 0; rowOfGroup < totalRows; ++rowOfGroup, row++)
            {
                for (int column = 0; column < COLUMN_COUNT; ++column)
                {
                    int offset = rowOfGroup * COLUMN_COUNT + column;
                    if (offset >= dateGroups.get(groupIndex).size()) break;
                    // Maps each path to its adapter row; if two items share a path, the later row
                    // wins.
                    pathToRow.put(dateGroups.get(groupIndex).get(offset).path, row);
                }
                // With groups of 5 and 3 items, rows 0 and 1 map to group 0 at offsets 0 and 4,
                // and row 2 maps to group 1 at offset 0. The footer row gets no entry.
                rowPositions.put(row, new PositionInfo(groupIndex, rowOfGroup * COLUMN_COUNT));
            }
        }
    }
    /**
     * 重新计数<p/>
     */
    private void recount()
    {
        rowCount = 0;
        imageCount = 0;
        pictureCount = 0;
        videoCount = 0;
        // All counters stay zero when there is no data, which gives an empty list without a
        // footer.
        if (dateGroups == null || dateGroups.isEmpty()) return;
        for (int groupIndex = 0, groupCount = dateGroups.size(); groupIndex < groupCount; ++groupIndex)
        {
            if (dateGroups.get(groupIndex) == null || dateGroups.get(groupIndex).size() == 0)
            {
                throw new RuntimeException();
            }
            int groupSize = dateGroups.get(groupIndex).size();
            // The compound assignment adds the rounded-up row count and narrows it back to int;
            // for example, 3 items add 1 row.
            rowCount += Math.ceil(groupSize / (float) COLUMN_COUNT);
            for (int j = 0; j < groupSize; ++j)
            {
                ++imageCount;
                // Pictures and videos are counted separately by path. A file that is neither still
                // adds to imageCount, so the two counts need not sum to it.
                if (FileTypeUtil.isImage(dateGroups.get(groupIndex).get(j).path))
                {
                    ++pictureCount;
                }
                if (FileTypeUtil.isVideo(dateGroups.get(groupIndex).get(j).path))
                {
                    ++videoCount;
                }
            }
        }
        // Adds one extra row for the footer whenever there is at least one content row; groups of
        // 5 and 3 give 3 + 1 = 4.
        rowCount = rowCount == 0 ? 0 : rowCount + 1;
    }
    /**
     * 获取组数<p/>
     */
    public int getGroupCount()
    {
        return dateGroups == null ? 0 : dateGroups.size();
    }
    /**
     * 获取路径所在的行<p/>
     *
     * @param path 具体路径
     */
    public int getRowForPath(String path)
    {
        // Precondition: the path belongs to a loaded item. The Integer is unboxed, so an unknown
        // path throws, as does an empty adapter, where the map is null.
        return pathToRow.get(path);
    }
    @Override
    public String getSectionTitle(int pos)
    {
        // Supplies the fast-scroll bubble with the start of the day, in local time and epoch
        // milliseconds as a string, of the item at the top of the list.
        String result;
        try
        {
            // With a linear layout the given position is replaced by the first visible row, so the
            // title follows the top of the screen rather than the scroll handle.
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
            {
                pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            }
            Calendar date = Calendar.getInstance();
            PositionInfo positionInfo = rowPositions.get(pos);
            if (positionInfo == null)
            {
                // The footer row has no PositionInfo, so it falls back to the first item of the
                // last group.
                date.setTimeInMillis(StringUtils.parseDate(dateGroups.get(getGroupCount() - 1).get(0).time).getTime());
            }
            else
            {
                date.setTimeInMillis(StringUtils.parseDate(dateGroups.get(positionInfo.group).get(positionInfo.offset).time).getTime());
            }
            // Clears the time of day, so every row on the same date yields the same title; for
            // example, 14:35 on a day becomes 00:00 of that day.
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            result = String.valueOf(date.getTimeInMillis());
        }
        catch (Exception e)
        {
            XLLog.error(e.getMessage());
            // Any failure, such as missing data or an unparsable date, yields "0" instead of
            // propagating.
            result = "0";
        }
        return result;
    }
    /**
     * 格式化日期<p/>
     *
     * @param date 日期
     */
    public String formatDate(Date date)
    {
        // A zero timestamp is shown as the unknown-date string. Otherwise the date is formatted,
        // and the year is included when isSameYear reports that the date is not in the current
        // year.
        return date.getTime() == 0 ? activity.getString(R.string.unknown_date) :
                TimeUtil.formatDateTimeWithFlags(activity, date, !TimeUtil.isSameYear(date.getTime()), false);
    }
    /**
     * 设置数据<p/>
     */
    public void setData(int total, List<List<MyImgInfo>> groups)
    {
        if (groups == null)
        {
            dateGroups = null;
        }
        else
        {
            // Copies only the outer list into a synchronized list; the inner group lists are the
            // caller's own objects, which appendData may later extend.
            dateGroups = Collections.synchronizedList(new ArrayList<>(groups));
        }
        // New data always starts with an empty selection.
        selectedFiles = new ArrayList<>();
        selectedItems = new LinkedHashMap<>();
        // recount must run before refresh, because getItemCount returns the rowCount it sets; the
        // two rebuilds supply the maps that binding reads.
        recount();
        rebuildImageFiles();
        rebuildRowIndex();
        setLoadingMore(false);
        // More data is expected while fewer items are held than the server total; for example, 120
        // of 300 sets hasMore.
        setHasMore(getImageCount() < total);
        //共享元素动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && transitionCallback != null)
        {
            transitionCallback.onSharedViewsChanged(getVisibleThumbnails());
        }
        //刷新
        refresh();
    }
    /**
     * 切换整组的选中状态<p/>
     */
    public void toggleGroup(View view)
    {
        // view must contain a header of a currently bound content row; the holder comes from the
        // tag set in onBindViewHolder, and its position is resolved through rowPositions.
        View headerView = ButterKnife.findById(view, R.id.albums_header_layout);
        ContentViewHolder holder = (ContentViewHolder) headerView.getTag();
        PositionInfo positionInfo = rowPositions.get(holder.getAdapterPosition());
        int groupIndex = positionInfo.group;
        List<MyImgInfo> group = dateGroups.get(groupIndex);
        if (isSelectionMode())
        {
            if (headerView == holder.headerView)
            {
                for (MyImgInfo data : group)
                {
                    // The header checkbox shows whether the whole group is selected. A checked box
                    // deselects every item in the group; otherwise only the items not yet selected
                    // are added, so no item is listed twice.
                    if (holder.headerCheckBox.isChecked())
                    {
                        selectedFiles.remove(toDiskFile(data));
                        selectedItems.remove(data);
                    }
                    else if (!isImageSelected(data))
                    {
                        selectedFiles.add(toDiskFile(data));
                        selectedItems.put(data, true);
                    }
                }
            }
            refresh();
        }
    }
    /**
     * 设置图片点击事件<p/>
     */
    public void setImageClickListener(ImageClickListener imageClickListener)
    {
        this.imageClickListener = imageClickListener;
    }
    /**
     * 设置载入更多<p/>
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener)
    {
        this.loadMoreListener = loadMoreListener;
    }
    /**
     * 设置是否还可以载入<p/>
     */
    public void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }
    /**
     * 整组是否被选中<p/>
     */
    public boolean isGroupSelected(List<MyImgInfo> group)
    {
        // An empty group reports false. Otherwise the result is true only when every item is
        // selected.
        boolean result = group.size() > 0;
        for (MyImgInfo data : group)
        {
            result &= isImageSelected(data);
        }
        return result;
    }
    /**
     * 获取文件总数<p/>
     */
    public int getImageCount()
    {
        return imageCount;
    }
    /**
     * 获取组目标<p/>
     */
    public List<MyImgInfo> getGroup(int groupIndex)
    {
        // Returns null instead of throwing for an index out of range or when there is no data.
        return dateGroups == null || groupIndex < 0 || groupIndex >= dateGroups.size() ? null : dateGroups.get(groupIndex);
    }
    /**
     * 追加数据<p/>
     *
     * @param total     总共拥有数据
     * @param newGroups 组合数据
     */
    public void appendData(int total, final List<List<MyImgInfo>> newGroups)
    {
        // With no data yet, this behaves like setData: the list is copied and a fresh, empty
        // selection is created.
        if (dateGroups == null)
        {
            if (newGroups == null)
            {
                dateGroups = null;
            }
            else
            {
                dateGroups = Collections.synchronizedList(new ArrayList<>(newGroups));
            }
            selectedFiles = new ArrayList<>();
            selectedItems = new LinkedHashMap<>();
        }
        else if (newGroups != null && !newGroups.isEmpty())
        {
            // Merges across a page boundary: when the new page's first group shares a day and
            // place with the last loaded group, its items join that group instead of starting a
            // new section.
            List<MyImgInfo> oldGroup = dateGroups.get(dateGroups.size() - 1);
            List<MyImgInfo> newGroup = newGroups.get(0);
            if (isSameGroup(oldGroup, newGroup))
            {
                // Removes the first element from the caller's newGroups list itself, and extends
                // the existing last group in place before the remaining groups are added.
                newGroups.remove(0);
                oldGroup.addAll(new ArrayList<>(newGroup));
                dateGroups.addAll(new ArrayList<>(newGroups));
            }
            else
            {
                dateGroups.addAll(new ArrayList<>(newGroups));
            }
        }
        // Same rebuild order as setData; the current selection is kept, because only the derived
        // counts and maps are rebuilt.
        recount();
        rebuildImageFiles();
        rebuildRowIndex();
        setLoadingMore(false);
        // The total may be 0; then hasMore is false, since imageCount is never negative.
        setHasMore(getImageCount() < total);
        //共享元素动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && transitionCallback != null)
        {
            transitionCallback.onSharedViewsChanged(getVisibleThumbnails());
        }
        //刷新
        refresh();
    }
    /**
     * 是否在加载<p/>
     */
    public void setLoadingMore(boolean isLoading)
    {
        this.isLoading = isLoading;
        // On a GlideRecyclerView the loading flag is also forwarded as
        // setSkipScrollResumeRequests, which is on while a page load runs and off afterwards.
        if (recyclerView instanceof GlideRecyclerView)
        {
            if (isLoading)
            {
                ((GlideRecyclerView) recyclerView).setSkipScrollResumeRequests(true);
            }
            else
            {
                ((GlideRecyclerView) recyclerView).setSkipScrollResumeRequests(false);
            }
        }
    }
    /**
     * 图片点击监听<p/>
     */
    public interface ImageClickListener
    {
        /**
         * images is the adapter's own imageFiles list, and position is the clicked item's index in
         * it; transitionView is the cell's first child.
         */
        void onImageClick(View transitionView, List<DiskImageFile> images, int position);
    }
    /**
     * 获取选中<p/>
     */
    public int getSelectedCount()
    {
        // Selection size is the number of map entries, so an item counts once however it was
        // selected.
        return selectedItems == null ? 0 : selectedItems.size();
    }
    /**
     * 设置是否启用共享元素动画<p/>
     */
    public void setTransitionEnabled(boolean transitionEnabled)
    {
        this.transitionEnabled = transitionEnabled;
    }
    /**
     * 获取选择的文件<p/>
     */
    public List<DiskFile> getSelectedFiles()
    {
        // Returns null when nothing is selected; otherwise it returns the live list, which later
        // selection changes modify.
        return selectedItems == null || selectedItems.isEmpty() ? null : selectedFiles;
    }
    /**
     * 进入选择模式<p/>
     */
    public void enterSelectionMode()
    {
        // Entering and leaving selection mode both clear any selection, then rebind so that
        // checkboxes appear or disappear.
        selectionMode = true;
        if (selectedFiles != null) selectedFiles.clear();
        if (selectedItems != null) selectedItems.clear();
        refresh();
    }
    /**
     * 退出选择模式<p/>
     */
    public void exitSelectionMode()
    {
        selectionMode = false;
        if (selectedFiles != null) selectedFiles.clear();
        if (selectedItems != null) selectedItems.clear();
        refresh();
    }
    /**
     * 选择全部图片<p/>
     */
    public void selectAll()
    {
        // With no data, nothing is cleared and the method returns without a refresh.
        if (dateGroups == null) return;
        if (selectedFiles != null) selectedFiles.clear();
        if (selectedItems != null) selectedItems.clear();
        // Rebuilds the selection from scratch in display order. The lists exist here because
        // setData or appendData created them when dateGroups was set.
        for (List<MyImgInfo> dateGroup : dateGroups)
        {
            for (MyImgInfo data : dateGroup)
            {
                selectedFiles.add(toDiskFile(data));
                selectedItems.put(data, true);
            }
        }
        refresh();
    }
    @Override public int getItemCount()
    {
        // Content rows plus the footer, or 0 when empty.
        return rowCount;
    }
    @Override public long getItemId(int position)
    {
        // The id is just the position, so it changes whenever rows shift.
        return position;
    }
    @Override public int getItemViewType(int position)
    {
        // Only the last position is the footer; every other row, including position 0, is a
        // content row. With 4 rows, position 3 is the footer.
        return position < 1 ? VIEW_TYPE_ITEM : position >= getItemCount() - 1 ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
    }
    /**
     * 清理选项<p/>
     */
    public void clearSelection()
    {
        // Keeps selection mode on and clears only the chosen items.
        if (selectedFiles != null) selectedFiles.clear();
        if (selectedItems != null) selectedItems.clear();
        refresh();
    }
    /**
     * 是否处于选择模式<p/>
     */
    public boolean isSelectionMode()
    {
        return selectionMode;
    }
    /**
     * 刷新界面<p/>
     */
    public void refresh()
    {
        // Rebinds every row and then notifies the presenter. Each data or selection change goes
        // through here, and presenter must not be null.
        notifyDataSetChanged();
        presenter.onDataLoaded(this);
    }
    /**
     * 列表底部<p/>
     */
    private static final class FooterViewHolder extends RecyclerView.ViewHolder
    {
        /** 进度条<p/> */
        ProgressBar progressBar;
        /** 数量文字<p/> */
        TextView countText;
        /**
         * Footer row: a progress bar while a page loads, otherwise a count of pictures and videos.
         */
        FooterViewHolder(View itemView)
        {
            super(itemView);
            progressBar = ButterKnife.findById(itemView, R.id.progress_bar);
            countText = ButterKnife.findById(itemView, R.id.tv_video_item_count);
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof FooterViewHolder)
        {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // The spinner shows only while a load is running and more data is expected; otherwise
            // the counts are shown.
            if (hasMore && isLoading)
            {
                footerViewHolder.progressBar.setVisibility(View.VISIBLE);
                footerViewHolder.countText.setVisibility(View.GONE);
            }
            else
            {
                footerViewHolder.progressBar.setVisibility(View.GONE);
                footerViewHolder.countText.setVisibility(View.VISIBLE);
                if (pictureCount > 0 && videoCount > 0)
                {
                    footerViewHolder.countText.setText(activity.getString(R.string.footer_pic_video_count, pictureCount, videoCount));
                }
                else if (pictureCount > 0)
                {
                    footerViewHolder.countText.setText(activity.getString(R.string.footer_pic_count, pictureCount));
                }
                else if (videoCount > 0)
                {
                    // When both counts are zero, no text is set, so the label keeps whatever text
                    // it had before.
                    footerViewHolder.countText.setText(activity.getString(R.string.footer_video_count, videoCount));
                }
            }
        }
        else if (holder instanceof ContentViewHolder)
        {
            ContentViewHolder cellViewHolder = (ContentViewHolder) holder;
            // Footer rows never reach this branch, so every content position has an entry in
            // rowPositions.
            int groupPos = rowPositions.get(position).group;
            int offsetPos = rowPositions.get(position).offset;
            // Turns the item offset into the row number within the group; for example, offset 8 is
            // row 2.
            int row = offsetPos / COLUMN_COUNT;
            List<MyImgInfo> group = dateGroups.get(groupPos);
            if (group != null && !group.isEmpty())
            {
                cellViewHolder.headerView.setVisibility(View.VISIBLE);
                cellViewHolder.contentLayout.setVisibility(View.VISIBLE);
                MyImgInfo data = group.get(offsetPos);
                //是否有位置信息
                boolean hasInfo = (data.gpslat != 0 || data.gpslon != 0);
                // The first row of a group always shows the header.
                if (offsetPos == 0)
                {
                    bindHeader(cellViewHolder, hasInfo, groupPos);
                    if (groupPos == 0)
                    {
                        cellViewHolder.headerView.setBackgroundColor(0xFFFFFFFF);
                        cellViewHolder.itemView.setTag(TAG_FIRST_HEADER);
                    }
                    else
                    {
                        cellViewHolder.headerView.setBackgroundColor(0xFFFFFFFF);
                        cellViewHolder.itemView.setTag(TAG_HEADER);
                    }
                }
                else
                {
                    // A later row shows a header again only when its first item differs in day or
                    // place from the last item of the previous row.
                    MyImgInfo lastData = group.get(offsetPos - 1);
                    if (isSameSection(data, lastData))
                    {
                        cellViewHolder.headerView.setVisibility(View.GONE);
                        // Continuation rows carry tag 3, distinct from TAG_FIRST_HEADER and
                        // TAG_HEADER.
                        cellViewHolder.itemView.setTag(3);
                    }
                    else
                    {
                        cellViewHolder.headerView.setBackgroundColor(0xFFFFFFFF);
                        bindHeader(cellViewHolder, hasInfo, groupPos);
                        cellViewHolder.itemView.setTag(TAG_HEADER);
                    }
                }
                // Stores the group index as text on the row view.
                cellViewHolder.itemView.setContentDescription(String.valueOf(groupPos));
                // onClick and toggleGroup find the holder through this tag when the header is
                // tapped.
                cellViewHolder.headerView.setTag(cellViewHolder);
                // In selection mode the header toggles the group. Otherwise it opens the place
                // album only when the location text is already visible; for a freshly bound header
                // that text stays hidden until the geocoding callback runs, and the callback then
                // sets clickability again.
                if (isSelectionMode())
                {
                    cellViewHolder.headerView.setClickable(true);
                    cellViewHolder.headerView.setOnClickListener(this);
                }
                else if (hasInfo && cellViewHolder.headerLocationText.getVisibility() == View.VISIBLE && locationEnabled)
                {
                    cellViewHolder.headerView.setClickable(true);
                    cellViewHolder.headerView.setOnClickListener(this);
                }
                else
                {
                    cellViewHolder.headerView.setClickable(false);
                    cellViewHolder.headerView.setOnClickListener(null);
                }
                cellViewHolder.headerCheckBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
                // The header checkbox is recomputed from selectedItems on each bind, so it is
                // checked only when every item of the group is selected.
                cellViewHolder.headerCheckBox.setChecked(isGroupSelected(group));
                if (isSelectionMode())
                {
                    cellViewHolder.headerArrowImage.setVisibility(View.GONE);
                }
                else if (hasInfo && cellViewHolder.headerLocationText.getVisibility() == View.VISIBLE && locationEnabled)
                {
                    cellViewHolder.headerArrowImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    cellViewHolder.headerArrowImage.setVisibility(View.GONE);
                }
                // Passes the row number within the group, not the item offset.
                bindCells(cellViewHolder, groupPos, row);
            }
            else
            {
                // An empty group hides the whole row; rebuildRowIndex rejects empty groups, so
                // this is only a fallback.
                cellViewHolder.headerView.setVisibility(View.GONE);
                cellViewHolder.contentLayout.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onClick(View v)
    {
        // Clicks that arrive while there is no data are ignored.
        if (rowPositions == null) return;
        ContentViewHolder holder = (ContentViewHolder) v.getTag();
        // getAdapterPosition is NO_POSITION while an update is pending. That key is never in
        // rowPositions, so the click falls through to the range check and is dropped.
        int groupPos = rowPositions.indexOfKey(holder.getAdapterPosition()) >= 0 ? rowPositions.get(holder.getAdapterPosition()).group : NO_POSITION;
        if (dateGroups == null || groupPos < 0 || groupPos >= dateGroups.size()) return;
        List<MyImgInfo> group = dateGroups.get(groupPos);
        if (isSelectionMode())
        {
            // The header toggles the whole group the same way toggleGroup does; a cell toggles
            // only its own item.
            if (v == holder.headerView)
            {
                for (MyImgInfo data : group)
                {
                    if (holder.headerCheckBox.isChecked())
                    {
                        selectedFiles.remove(toDiskFile(data));
                        selectedItems.remove(data);
                    }
                    else if (!isImageSelected(data))
                    {
                        selectedFiles.add(toDiskFile(data));
                        selectedItems.put(data, true);
                    }
                }
            }
            else
            {
                ViewGroup cellLayout = (ViewGroup) v;
                // Assumes the checkbox is the fourth child of every cell layout, as the cell
                // branch below and onLongClick also do; changing the child order of the row layout
                // breaks all three.
                CheckBox checkBox = (CheckBox) cellLayout.getChildAt(3);
                MyImgInfo data = ((MyImgInfo) checkBox.getTag());
                // The checkbox state from the last bind decides the direction: a checked item is
                // removed, an unchecked one is added.
                if (checkBox.isChecked())
                {
                    selectedFiles.remove(toDiskFile(data));
                    selectedItems.remove(data);
                }
                else
                {
                    selectedFiles.add(toDiskFile(data));
                    selectedItems.put(data, true);
                }
            }
            refresh();
        }
        else if (v == holder.headerView)
        {
            // The location text is used as the album title only when it is visible, meaning
            // geocoding returned an address; otherwise the title is null.
            String title = null;
            TextView locationTextView = ButterKnife.findById(holder.headerView, R.id.albums_header_location_text_view);
            if (locationTextView.getVisibility() == View.VISIBLE)
            {
                title = locationTextView.getText().toString();
            }
            presenter.openAlbum(activity, title, group);
        }
        else
        {
            MyImgInfo data;
            int pos;
            //共享元素动画
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && transitionCallback != null)
            {
                // Refreshes the transition views before opening the viewer, so the shared element
                // is among the views on screen.
                transitionCallback.onSharedViewsChanged(getVisibleThumbnails());
            }
            ViewGroup cellLayout = (ViewGroup) v;
            data = (MyImgInfo) cellLayout.getChildAt(3).getTag();
            // Finds the viewer position by looking the item up in imageFiles; if it is not found,
            // the result is -1 and nothing opens.
            pos = imageFiles.indexOf(toDiskImageFile(data));
            //显示大图界面
            if (pos >= 0 && imageClickListener != null)
            {
                // The cell's first child is passed as the shared-element view.
                imageClickListener.onImageClick(cellLayout.getChildAt(0), imageFiles, pos);
            }
        }
    }
    /**
     * 标题和一行图片<p/>
     */
    private static final class ContentViewHolder extends RecyclerView.ViewHolder
    {
        private static final int FIRST_CELL_INDEX = 0;
        private static final int SECOND_CELL_INDEX = 1;
        private static final int THIRD_CELL_INDEX = 2;
        private static final int FOURTH_CELL_INDEX = 3;
        /** 标题信息<p/> */
        View headerView;
        ViewGroup contentLayout;
        CheckBox headerCheckBox;
        TextView headerDateText;
        TextView headerLocationText;
        ImageView headerArrowImage;
        ViewGroup cell1Layout;
        ImageView thumbnail1, playIcon1;
        CheckBox checkBox1;
        TextView duration1, text1;
        ViewGroup cell2Layout;
        ImageView thumbnail2, playIcon2;
        CheckBox checkBox2;
        TextView duration2, text2;
        ViewGroup cell3Layout;
        ImageView thumbnail3, playIcon3;
        CheckBox checkBox3;
        TextView duration3, text3;
        ViewGroup cell4Layout;
        ImageView thumbnail4, playIcon4;
        CheckBox checkBox4;
        TextView duration4, text4;
        ViewGroup[] cellLayouts;
        ImageView[] thumbnails;
        CheckBox[] checkBoxes;
        ImageView[] playIcons;
        TextView[] texts;
        TextView[] durations;
        /**
         * Looks up every header and cell view once, then groups the four cells' views into arrays
         * indexed by column, from 0 to 3, for bindCells.
         */
        ContentViewHolder(View itemView)
        {
            super(itemView);
            headerView = ButterKnife.findById(itemView, R.id.albums_header_layout);
            headerCheckBox = ButterKnife.findById(itemView, R.id.albums_header_check_box);
            headerDateText = ButterKnife.findById(itemView, R.id.albums_header_date_time_text_view);
            headerLocationText = ButterKnife.findById(itemView, R.id.albums_header_location_text_view);
            headerArrowImage = ButterKnife.findById(itemView, R.id.albums_header_arrow_image_view);
            // The header checkbox cannot take focus or clicks, so taps reach the header layout and
            // the box only shows the state set during binding.
            headerCheckBox.setFocusable(false);
            headerCheckBox.setFocusableInTouchMode(false);
            headerCheckBox.setClickable(false);
            contentLayout = ButterKnife.findById(itemView, R.id.albums_time_content_layout);
            cell1Layout = ButterKnife.findById(itemView, R.id.albums_time_cell_1_layout);
            thumbnail1 = ButterKnife.findById(itemView, R.id.albums_time_thumbnail_1_image_view);
            playIcon1 = ButterKnife.findById(itemView, R.id.albums_time_play_icon_1_image_view);
            duration1 = ButterKnife.findById(itemView, R.id.albums_time_duration_1_text_view);
            checkBox1 = ButterKnife.findById(itemView, R.id.albums_time_check_box_1);
            text1 = ButterKnife.findById(itemView, R.id.albums_time_text_view_1);
            cell2Layout = ButterKnife.findById(itemView, R.id.albums_time_cell_2_layout);
            thumbnail2 = ButterKnife.findById(itemView, R.id.albums_time_thumbnail_2_image_view);
            playIcon2 = ButterKnife.findById(itemView, R.id.albums_time_play_icon_2_image_view);
            duration2 = ButterKnife.findById(itemView, R.id.albums_time_duration_2_text_view);
            checkBox2 = ButterKnife.findById(itemView, R.id.albums_time_check_box_2);
            text2 = ButterKnife.findById(itemView, R.id.albums_time_text_view_2);
            cell3Layout = ButterKnife.findById(itemView, R.id.albums_time_cell_3_layout);
            thumbnail3 = ButterKnife.findById(itemView, R.id.albums_time_thumbnail_3_image_view);
            playIcon3 = ButterKnife.findById(itemView, R.id.albums_time_play_icon_3_image_view);
            duration3 = ButterKnife.findById(itemView, R.id.albums_time_duration_3_text_view);
            checkBox3 = ButterKnife.findById(itemView, R.id.albums_time_check_box_3);
            text3 = ButterKnife.findById(itemView, R.id.albums_time_text_view_3);
            cell4Layout = ButterKnife.findById(itemView, R.id.albums_time_cell_4_layout);
            thumbnail4 = ButterKnife.findById(itemView, R.id.albums_time_thumbnail_4_image_view);
            playIcon4 = ButterKnife.findById(itemView, R.id.albums_time_play_icon_4_image_view);
            duration4 = ButterKnife.findById(itemView, R.id.albums_time_duration_4_text_view);
            checkBox4 = ButterKnife.findById(itemView, R.id.albums_time_check_box_4);
            text4 = ButterKnife.findById(itemView, R.id.albums_time_text_view_4);
            cellLayouts = new ViewGroup[]{cell1Layout, cell2Layout, cell3Layout, cell4Layout};
            thumbnails = new ImageView[]{thumbnail1, thumbnail2, thumbnail3, thumbnail4};
            playIcons = new ImageView[]{playIcon1, playIcon2, playIcon3, playIcon4};
            durations = new TextView[]{duration1, duration2, duration3, duration4};
            checkBoxes = new CheckBox[]{checkBox1, checkBox2, checkBox3, checkBox4};
            texts = new TextView[]{text1, text2, text3, text4};
        }
    }
    /**
     * 加载更多监听<p/>
     */
    public interface LoadMoreListener
    {
        /** 加载<p/> */
        void onLoadMore();
    }
    /**
     * Only the footer type gets the footer layout; every other type is a content row.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return viewType == VIEW_TYPE_FOOTER ? new FooterViewHolder(inflater.inflate(R.layout.item_progress_bar_footer, parent, false)) :
                new ContentViewHolder(inflater.inflate(R.layout.item_albums_time, parent, false));
    }
    /**
     * Registered only on filled cells. It starts selection mode with the pressed item already
     * selected.
     */
    @Override public boolean onLongClick(View v)
    {
        ViewGroup cellLayout = (ViewGroup) v;
        // Depends on the same child order as onClick: the checkbox is the cell's fourth child, and
        // its tag holds the item.
        CheckBox checkBox = (CheckBox) cellLayout.getChildAt(3);
        MyImgInfo data = ((MyImgInfo) checkBox.getTag());
        if (!isSelectionMode())
        {
            // The item is added after the activity has been told, so it stays selected even if
            // entering selection mode clears the selection, as the adapter's own
            // enterSelectionMode does.
            if (activity instanceof AlbumsActivity)
            {
                ((AlbumsActivity) activity).enterSelectionMode();
            }
            if (!checkBox.isChecked())
            {
                selectedFiles.add(toDiskFile(data));
                selectedItems.put(data, true);
            }
            // Gives haptic feedback to confirm that selection mode has started.
            checkBox.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            refresh();
        }
        // Always consumes the press, so no click follows it, even when selection mode was already
        // on and nothing changed.
        return true;
    }
}
