/*
 * ViewHolder for the fixed "more" cell that closes a video row. It reuses the item_vod_video
 * layout but ignores the bound data, always showing the same image and the R.string.more label,
 * and toggles the FocusLayout's look on focus changes.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.VodApplication;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.view.FocusLayout;

public class MoreViewHolder extends VodViewHolder {
    private static final String TAG = MoreViewHolder.class.getSimpleName();

    private FocusLayout mFocusLayout;

    private ImageView mIvShortcut;

    private TextView mTvName;

    private VodAdapter mAdapter;

    private int mPosition;

    public MoreViewHolder(View itemView) {
        super(itemView);
        initUI(itemView);
    }

    /**
     * Shares the video item layout, so only the content set in fillData tells this cell apart from
     * a video cell.
     */
    public static MoreViewHolder createViewHolder(Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_vod_video, null);
        MoreViewHolder holder = new MoreViewHolder(itemView);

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

        // The data argument is not read; every binding shows the same fixed image and the text
        // resolved from the application context.
        mIvShortcut.setImageResource(R.drawable.vod_content_video_item_more_img);
        mTvName.setText(VodApplication.getContext().getString(R.string.more));
        // The position is kept only for the focus log line.
        mPosition = position;
    }

    @Override
    public void focusChange(boolean hasFocus) {
        if (hasFocus) {//聚焦
            mFocusLayout.onFocused();
            XLLogVod.d("FocusTAG", "MoreViewHolder onFocusChange mPosition : " + mPosition);

        } else {//离开聚焦
            mFocusLayout.onUnFocused();
        }
    }
}
