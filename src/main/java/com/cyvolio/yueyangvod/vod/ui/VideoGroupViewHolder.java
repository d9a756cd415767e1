/*
 * ViewHolder for one video group cell: on binding it takes the VideoGroup at the position from a
 * VodVideoGroupData, shows its title, and loads its placard image from a URL into the shortcut
 * ImageView. Focus changes toggle the FocusLayout's look. It shares item_vod_video with the video
 * and "more" cells.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.utils.ImageLoaderUtils;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.view.FocusLayout;

public class VideoGroupViewHolder extends VodViewHolder {
    private static final String TAG = VideoGroupViewHolder.class.getSimpleName();

    private FocusLayout mFocusLayout;

    private ImageView mIvShortcut;

    private TextView mTvName;

    private VodAdapter mAdapter;

    private int mPosition;

    public VideoGroupViewHolder(View itemView) {
        super(itemView);
        initUI(itemView);
    }

    public static VideoGroupViewHolder createViewHolder(Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_vod_video, null);
        VideoGroupViewHolder holder = new VideoGroupViewHolder(itemView);

        // Focusable so the cell can receive focus and the adapter's focus callbacks reach
        // focusChange.
        itemView.setFocusable(true);
        return holder;
    }

    private void initUI(View itemView) {
        mFocusLayout = (FocusLayout) itemView.findViewById(R.id.fl_focus);
        mIvShortcut = (ImageView) itemView.findViewById(R.id.iv_shortcut);
        mTvName = (TextView) itemView.findViewById(R.id.tv_name);
    }

    @Override
    public void fillData(VodAdapter adapter, VodData data, int position) {
        mAdapter = adapter;

        // data.getData() must be a VodVideoGroupData, or the cast throws. The position indexes
        // videoGroupList directly, so it must be within that list.
        VideoGroup videoGroup = ((VodAdapter.VodVideoGroupData) data.getData()).videoGroupList.get(position);

        mTvName.setText(videoGroup.title);
        // The image request goes through ImageLoaderUtils with placardPath as the URL. The holder
        // is recycled, so each binding issues a new request for the same ImageView.
        ImageLoaderUtils.showImageWithUrl(videoGroup.placardPath, mIvShortcut);
        mPosition = position;

        XLLogVod.i("FocusTAG", "VideoGroupViewHolder fillData position : " + position);

    }

    @Override
    public void focusChange(boolean hasFocus) {
        // Switches the FocusLayout between its focused and unfocused look; mPosition is used only
        // in the log line.
        if (hasFocus) {//聚焦
            mFocusLayout.onFocused();
            XLLogVod.d("FocusTAG", "VideoGroupViewHolder onFocusChange mPosition : " + mPosition);

        } else {//离开聚焦
            mFocusLayout.onUnFocused();
        }
    }
}
