package com.welnora.minecloud.ui2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.MediaScanner;
import com.welnora.minecloud.util.selectFile.ThumbnailCache;

import java.util.List;

public class FileAlbumAdapter extends BaseListAdapter<MediaScanner.ImageBucket> {
    public static final String TAG = FileAlbumAdapter.class.getSimpleName();

    private Resources resources;
    private LayoutInflater inflater;
    private int mode;

    public FileAlbumAdapter(Context context, List<MediaScanner.ImageBucket> items, int mode) {
        super(context, items);
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike the base version there is no range check here, so a position outside the list
        // throws rather than returning null.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row inflates the layout and looks up its three views; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_file_album_folder, parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_album_img);
            holder.name = (TextView) convertView.findViewById(R.id.tv_file_album_name);
            holder.num = (TextView) convertView.findViewById(R.id.tv_file_album_num);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String tagthumbPath = "file://" + items.get(position).getTagImagePath();
        XLLog.e(TAG, "getView position : " + position + " , getTagImagePath() : " + tagthumbPath);
        if (mode == 22) {
            // The icon is tagged with the raw bucket cover path before the cache load is started.
            holder.icon.setTag(items.get(position).getTagImagePath());
            ThumbnailCache.getInstance().loadImage(items.get(position).getTagImagePath(), holder.icon);
        } else {
            ImageLoader2.displayImage(tagthumbPath, holder.icon, ImageLoader2.displayOptions);
        }
        holder.name.setText(items.get(position).getName());
        // The count string resource is used as a format pattern, with the bucket's getSize value
        // as its argument.
        holder.num.setText(String.format(resources.getString(R.string.file_album_item_size), items.get(position).getSize()));
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
        TextView num;
    }
}
