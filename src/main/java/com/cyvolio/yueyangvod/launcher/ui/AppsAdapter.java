/*
 * Shows one icon per resolved activity in a list or grid, reusing recycled views so that only the
 * drawable changes for each position.
 */
package com.cyvolio.yueyangvod.launcher.ui;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class AppsAdapter extends BaseAdapter {
    private Context mContext;
    private List<ResolveInfo> mApps;

    public AppsAdapter(Context c, List<ResolveInfo> apps) {
        mContext = c;
        mApps = apps;
    }

    @Override
    public final int getCount() {
        return mApps.size();
    }

    @Override
    public final Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list is not reordered
        // or changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;

        // A null convertView means no recycled view is available. A recycled view was built here
        // earlier and keeps its 50x50 layout params, so only the icon is reset below.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new AbsListView.LayoutParams(50, 50));
        } else {
            imageView = (ImageView) convertView;
        }

        // The icon is loaded through the package manager each time a row is bound.
        imageView.setImageDrawable(mApps.get(position).activityInfo.loadIcon(mContext.getPackageManager()));

        return imageView;
    }
}
