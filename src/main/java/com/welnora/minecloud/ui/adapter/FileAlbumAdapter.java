/*
 * Binds a list of MediaScanner image buckets to list rows, each showing a cover image, the bucket
 * name and a formatted size count. The list and context come from BaseListAdapter as mList and
 * mContext, and the constructor caches resources and an inflater from that context. The mode
 * passed in decides which loader draws each cover in getView.
 */
package com.welnora.minecloud.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.selectFile.MediaScanner;
import com.welnora.minecloud.util.selectFile.ApkIconLoader;

import java.util.List;

public class FileAlbumAdapter extends BaseListAdapter<MediaScanner.ImageBucket> {
	public static final String TAG = FileAlbumAdapter.class.getSimpleName();
	private Resources resources;
	private LayoutInflater inflater;
	/**
	 * Fixed at construction; getView compares it with 22 for every row to pick the image loader.
	 */
	private int mode;
	public FileAlbumAdapter(Context context, List<MediaScanner.ImageBucket> list, int mode) {
		super(context, list);
		this.resources = mContext.getResources();
		this.inflater = LayoutInflater.from(mContext);
		this.mode = mode;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when the list view offers no recycled row; the holder kept in the
		// row's tag spares the three findViewById lookups on later binds.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_file_album_folder, parent,false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_file_album_img);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_file_album_name);
			holder.countText = (TextView) convertView.findViewById(R.id.tv_file_album_num);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		String uri = "file://"+mList.get(position).getTagImagePath();
		XLLog.e(TAG, "getView position : "+position+" , getTagImagePath() : "+uri);
		// mode 22 loads the thumbnail through ApkIconLoader, keyed by the view's tag
		if (mode == 22) {
			holder.imageView.setTag(mList.get(position).getTagImagePath());
			ApkIconLoader.getInstance().load(mList.get(position).getTagImagePath(), holder.imageView);
		} else {
			ImageLoader2.displayImage(uri, holder.imageView, ImageLoader2.defaultOptions);
		}
		holder.nameText.setText(mList.get(position).getName());
		// The bucket size is the single format argument of the file_album_item_size string
		// resource.
		holder.countText.setText(String.format(resources.getString(R.string.file_album_item_size), mList.get(position).getSize()));
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView nameText;
		TextView countText;
	}

}
