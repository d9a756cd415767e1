/*
 * Drives a RecyclerView of video-on-demand rows from a data object that supplies the item count,
 * the view type at each position and the view holders to create. Binding attaches focus and click
 * listeners to each row. When a row gains focus, its position is recorded and the focus listener
 * is asked to center it. A click moves the selected state to the clicked view, records its
 * position and posts the click callback through a handler. The nested classes wrap video,
 * video-group, category and sub-category lists as VodBase data sources.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.net.response.CategoryData;
import com.cyvolio.yueyangvod.net.response.SubCategoryData;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.util.List;

public class VodAdapter extends RecyclerView.Adapter<VodViewHolder> {

    private static final String TAG = VodAdapter.class.getSimpleName();
    private Context mContext;
    private VodData mVodData;
    private ItemClickListener mClickListener;
    /**
     * Must be set before any row can gain focus, because the focus handler calls it without a null
     * check.
     */
    private VodViewHolder.ItemFocusChangeListener mFocusChanegListner;
    /**
     * Shared by the sub-category bind, which decides selected state from it, and by clickRunnable,
     * which reports it.
     */
    private int mSelectedPos;
    private int mCurFocusPosition;
    /**
     * Remembered so the next click can clear it, leaving at most one tracked view selected.
     */
    private View mSelectedItemView;

    public static final int VIEW_TYPE_VOD_CATEGORY = 1;
    public static final int VIEW_TYPE_VOD_VIDEOGROUP = 2;
    public static final int VIEW_TYPE_VOD_VIDEO = 3;
    public static final int VIEW_TYPE_VOD_MORE = 4;

    /**
     * Lets only the first video-group row bound take focus, so later binds do not steal focus
     * again.
     */
    private boolean isFirstLoad = true;
    private Handler mHandler = new Handler();

    /**
     * Reads mSelectedPos when it runs, not when it was posted, so a later setSelectPos call before
     * then changes the reported position.
     */
    final Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            if (mClickListener != null) {
                mClickListener.onClick(mSelectedPos);
            }
        }
    };

    private Object mMoreObject = new Object();

    public VodAdapter(Context context) {
        this.mContext = context;
    }

    public VodAdapter(Context context, VodData vodData) {
        this.mContext = context;
        this.mVodData = vodData;
    }

    /**
     * Clears the old view before marking the new one, then stores the position before posting so
     * clickRunnable reports this click.
     */
    private void fireItemClick(View itemView, int position) {
        XLLogVod.w(TAG, "fireItemClick (mSelectedItemView != null) : " + (mSelectedItemView != null));
        if (mSelectedItemView != null) {
            mSelectedItemView.setSelected(false);
        }
        setSelectPos(position);
        itemView.setSelected(true);
        mSelectedItemView = itemView;
        // Runs the listener on a later turn of the handler's looper, outside the click or focus
        // callback that triggered it.
        mHandler.post(clickRunnable);
    }

    @Override
    public int getItemCount() {
        return mVodData == null ? 0 : mVodData.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {

        if (mVodData != null) {
            return mVodData.getViewType(position);
        }
        // With no data getItemCount returns 0, so RecyclerView asks for no view types and this
        // throw is not reached through it.
        throw new NullPointerException("VodData cannot be null");
    }

    public int getSelectPos() {
        return mSelectedPos;
    }

    @Override
    public void onBindViewHolder(final VodViewHolder holder, final int position) {
        holder.fillData(this, mVodData, position);
        // The focus handler reads the position back from this tag rather than from the captured
        // parameter.
        holder.itemView.setTag(position);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                XLLogVod.i(TAG, "onFocusChange holder type is SubCategoryViewHolder : " + (holder instanceof CategoryViewHolder));
                if (hasFocus) {
                    mCurFocusPosition = (int) holder.itemView.getTag();
                    XLLogVod.d(TAG, "onFocusChange position : " + position + " -- hasFocus : " + hasFocus + " , mSelectedPos : " + mSelectedPos + " , mCurFocusPosition : " + mCurFocusPosition);
                    mFocusChanegListner.smoothToCenter(mCurFocusPosition);
                } else {
                    XLLogVod.i(TAG, "onFocusChange position : " + position + " -- hasFocus : " + hasFocus + " , mSelectedPos : " + mSelectedPos);
                }
                holder.focusChange(hasFocus);
                // A focused sub-category row clicks itself, so moving focus onto it also selects
                // it through fireItemClick.
                if (holder instanceof SubCategoryViewHolder && hasFocus) {
                    holder.itemView.performClick();
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireItemClick(v, position);
            }
        });

        // A sub-category row is marked selected only when it is bound at the saved position.
        if (holder instanceof SubCategoryViewHolder) {
            XLLogVod.d(TAG, "onBindViewHolder SubCategoryViewHolder setSelected.....mSelectedPos : " + mSelectedPos + " , position : " + position);
            if (mSelectedPos == position) {
                // A recycled view rebound at the saved position becomes the tracked selected view
                // again, and every other sub-category row is explicitly unselected.
                mSelectedItemView = holder.itemView;
                mSelectedItemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
        }

        if (holder instanceof VideoGroupViewHolder && isFirstLoad) {
            XLLogVod.w(TAG, "onBindViewHolder VideoGroupViewHolder requestFocus.....");
            isFirstLoad = false;
            holder.itemView.requestFocus();
        }
    }

    @Override
    public VodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Needs mVodData set first; unlike getItemCount there is no null check here.
        return mVodData.createViewHolder(mContext, viewType);
    }

    public void setClickListner(ItemClickListener listner) {
        mClickListener = listner;
    }

    public void setData(VodData vodData) {
        // Only swaps the reference; nothing here notifies the RecyclerView of the change.
        this.mVodData = vodData;
    }

    public void setFocusChangeListner(VodViewHolder.ItemFocusChangeListener focusChanegListner) {
        this.mFocusChanegListner = focusChanegListner;
    }

    /**
     * This only records the position. The views' selected state is changed in fireItemClick and in
     * the sub-category bind.
     */
    public void setSelectPos(int selectPos) {
        this.mSelectedPos = selectPos;
        XLLogVod.i(TAG, "setSelectPos mSelectedPos : " + mSelectedPos);
    }

    public interface ItemClickListener {
        void onClick(int position);
    }

    public static class VodVideoData extends VodBase {
        List<VideoGroup.Video> videoList;

        public VodVideoData(List<VideoGroup.Video> videoList) {
            this.videoList = videoList;
        }

        @Override
        public VideoViewHolder createViewHolder(Context context, int viewType) {
            return VideoViewHolder.createViewHolder(context);
        }

        @Override
        public int getItemCount() {
            // A null or empty list gives 0 items.
            return (videoList != null && !videoList.isEmpty()) ? videoList.size() : 0;
        }

        @Override
        public int getViewType(int position) {
            return VIEW_TYPE_VOD_VIDEO;
        }
    }

    public static class VodVideoGroupData extends VodBase {
        List<VideoGroup> videoGroupList;

        public VodVideoGroupData(List<VideoGroup> videoGroupList) {
            this.videoGroupList = videoGroupList;
        }

        @Override
        public VodViewHolder createViewHolder(Context context, int viewType) {
            if (viewType == VIEW_TYPE_VOD_MORE) {
                return MoreViewHolder.createViewHolder(context);
            }
            return VideoGroupViewHolder.createViewHolder(context);
        }

        // One extra trailing item for the "more" entry
        @Override
        public int getItemCount() {
            return (videoGroupList != null && !videoGroupList.isEmpty()) ? videoGroupList.size() + 1 : 0;
        }

        @Override
        public int getViewType(int position) {
            // The index one past the last group is the "more" item: with 3 groups, position 3
            // returns VIEW_TYPE_VOD_MORE and positions 0–2 return VIEW_TYPE_VOD_VIDEOGROUP.
            return position == videoGroupList.size() ? VIEW_TYPE_VOD_MORE : VIEW_TYPE_VOD_VIDEOGROUP;
        }
    }

    @Deprecated
    public static class VodCategoryData extends VodBase {
        public List<CategoryData.Category> categoryList;

        public VodCategoryData(List<CategoryData.Category> categoryList) {
            this.categoryList = categoryList;
        }

        @Override
        public CategoryViewHolder createViewHolder(Context context, int viewType) {
            return CategoryViewHolder.createViewHolder(context);
        }

        @Override
        public int getItemCount() {
            return (categoryList != null && !categoryList.isEmpty()) ? categoryList.size() : 0;
        }

        @Override
        public int getViewType(int position) {
            return VIEW_TYPE_VOD_CATEGORY;
        }
    }
    public static class VodSubCategoryData extends VodBase {
        public List<SubCategoryData.SubData> categoryList;

        public VodSubCategoryData(List<SubCategoryData.SubData> categoryList) {
            this.categoryList = categoryList;
        }

        @Override
        public SubCategoryViewHolder createViewHolder(Context context, int viewType) {
            // Ignores viewType, since every position in this list yields the same holder.
            return SubCategoryViewHolder.createViewHolder(context);
        }

        @Override
        public int getItemCount() {
            return (categoryList != null && !categoryList.isEmpty()) ? categoryList.size() : 0;
        }

        @Override
        public int getViewType(int position) {
            return VIEW_TYPE_VOD_CATEGORY;
        }
    }
}
