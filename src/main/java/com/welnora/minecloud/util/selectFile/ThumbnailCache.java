/*
 * Keeps video thumbnails in a process-wide in-memory LRU cache keyed by file path and shows them
 * in ImageViews. loadImage sets a cached bitmap directly. Otherwise it shows a placeholder, tags
 * the view with the path and starts a ThumbnailTask. The task builds the thumbnail off the main
 * thread, stores it, and sets it only if the view's tag still names that path.
 */
package com.welnora.minecloud.util.selectFile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.welnora.minecloud.R;

public class ThumbnailCache {
	private LruCache<String, Bitmap> memoryCache;
	private static ThumbnailCache instance;

	@SuppressLint("NewApi")
    private ThumbnailCache() {
		final long maxMemory = Runtime.getRuntime().maxMemory();
		// The budget is in bytes, matching sizeOf below: with a 256 MB heap limit the cache holds
		// up to 32 MB of bitmaps before evicting the least recently used.
		final int cacheSize = (int) (maxMemory / 8);

		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return byteSize(key, bitmap);
			}
			
            protected int byteSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
		};
	}

	public static ThumbnailCache getInstance() {
		if(instance == null) {
			instance = new ThumbnailCache();
		}
		return instance;
	}
	
	public Bitmap getBitmap(String path) {
		return memoryCache.get(path);
	}
	
	public void cacheBitmap(String path, Bitmap bitmap) {
		// The first bitmap stored for a path wins; a later one for the same path is dropped while
		// the first is still cached.
		if(path != null && bitmap != null && getBitmap(path) == null) {
			memoryCache.put(path, bitmap);
		}
	}

	public void loadImage(String path, ImageView imageView) {
		loadImage(path, imageView, R.drawable.pic_default);
	}

	public void loadImage(String path, ImageView imageView, int placeholderRes) {
		if(path != null && imageView != null) {

			// The tag records which path this view currently wants, so a task started earlier for
			// another path on a reused view can tell its result is stale.
			imageView.setTag(path);

			if(getBitmap(path) == null) {
				imageView.setImageResource(placeholderRes);
				new ThumbnailTask(imageView, path, placeholderRes).execute(path);
			} else {
				imageView.setImageBitmap(getBitmap(path));
			}
		}
	}

	class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView imageView;
		private String path;
		private int placeholderRes;

		public ThumbnailTask(ImageView imageView, String path, int placeholderRes) {
			this.imageView = imageView;
			this.path = path;
			this.placeholderRes = placeholderRes;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // The thumbnail is decoded even when another task already cached this path; in that
            // case the new bitmap is shown but not stored.
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);

			if(getBitmap(params[0]) == null) {
			    if (bitmap != null) {
				    cacheBitmap(path, bitmap);
                    return bitmap;
                } else {
			        return null;
                }
			} else {
				return bitmap;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showThumbnail(result);
		}

		protected void showThumbnail(Bitmap bitmap) {
			if(imageView.getTag() != null && imageView.getTag().equals(path)) {
				if(bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(placeholderRes);
				}
			}
		}
	}
}
