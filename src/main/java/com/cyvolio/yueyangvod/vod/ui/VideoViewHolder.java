/*
 * ViewHolder for one video cell: on binding it takes the Video at the position from a
 * VodVideoData, shows its name, and loads its placard image through ImageLoaderUtils. Focus
 * changes toggle the FocusLayout's look. It uses the same item_vod_video layout as the group and
 * "more" cells.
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

public class VideoViewHolder extends VodViewHolder {
    private static final String TAG = VideoViewHolder.class.getSimpleName();

    private FocusLayout mFocusLayout;

    private ImageView mIvShortcut;

    private TextView mTvName;

    private VodAdapter mAdapter;

    private int mPosition;

    public VideoViewHolder(View itemView) {
        super(itemView);
        initUI(itemView);
    }

    public static VideoViewHolder createViewHolder(Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_vod_video, null);
        VideoViewHolder holder = new VideoViewHolder(itemView);

        // Focusable so that focus navigation can reach the cell and trigger focusChange.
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

        // data.getData() must be a VodVideoData, or the cast throws. The position indexes
        // videoList directly and must be in range.
        VideoGroup.Video video = ((VodAdapter.VodVideoData) data.getData()).videoList.get(position);
        mTvName.setText(video.name);
        // The image is fetched from video.placardPath into the shortcut view, replacing whatever a
        // recycled binding left there once it loads.
        ImageLoaderUtils.showImageWithUrl(video.placardPath, mIvShortcut);
        mPosition = position;

    }

    @Override
    public void focusChange(boolean hasFocus) {
        // Toggles the FocusLayout's focused look; the stored position is read only for logging.
        if (hasFocus) {//聚焦
            mFocusLayout.onFocused();
            XLLogVod.d("FocusTAG", "onFocusChange mPosition : " + mPosition);

        } else {//离开聚焦
            mFocusLayout.onUnFocused();
        }
    }
}
