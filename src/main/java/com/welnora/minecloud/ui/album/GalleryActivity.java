/*
 * Shows a swipeable full-screen viewer over a list of DiskImageFile items. Two static launchers
 * pass the list in through a static field and, for lists under 100 entries, also as a serialized
 * intent extra. onCreate runs a fixed order of setup: register with EventBus, read the max texture
 * size, inflate the layout, set layout flags, create the cache and download folders, bind views,
 * read the extras, then build the pager. Page changes refresh the date title and the full-size bar
 * and may forward the item to HDMI casting. Tapping the bar shows a full-size file already on
 * disk, or downloads it with OkGo into a temp file that is renamed on success. EventBus events
 * remove or append items while the viewer is open, and onDestroy cancels any unfinished download
 * and deletes its files.
 */
package com.welnora.minecloud.ui.album;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.aa;
import android.support.annotation.ae;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.BaseRequest;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseEvent;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.FileDownloadCallback;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;
import com.welnora.minecloud.manager.event.FileDeletedEvent;
import com.welnora.minecloud.manager.event.ActivityResultEvent;
import com.welnora.minecloud.manager.event.CloudFileChangedEvent;
import com.welnora.minecloud.manager.event.ImageListEvent;
import com.welnora.minecloud.ui.album.adapter.GalleryAdapter;
import com.welnora.minecloud.ui.dialog.FileHandleDialog;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.DisplayUtil;
import com.welnora.minecloud.util.DrawableUtil;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.HasNavigationBarUtil;
import com.welnora.minecloud.util.ImmersiveUtil;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.cyvolio.yueyangvod.hdmi.HDMICastingUtil;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The fields images and position are the state every helper reads, and position must stay a valid
 * index into images. Most helpers call images.get(position) with no bounds check.
 */
public final class GalleryActivity extends BaseActivity {

	/**
	 * Minimum gap in milliseconds between two accepted launches. With taps at 1000 ms and 1400 ms
	 * only the first starts a gallery, because 400 is not greater than 500.
	 */
	private static final long CLICK_INTERVAL = 500;
	/**
	 * Full-size files are written here when no copy exists in the download folder.
	 * ensureDirectories gives this folder a .nomedia marker.
	 */
	public static final String CACHE_DIR = AppApplication.getRootDir() + "/cache/.files";
	/**
	 * Added to the destination name while bytes arrive. The temp file gets the final name only in
	 * onDownloadSuccess, so a partial download never sits under the final name.
	 */
	private static final String TEMP_SUFFIX = ".temp";
	private static final String EXTRA_POSITION = "KEY_POSITION";
	private static final String EXTRA_IMAGES = "KEY_IMAGES";
	private static final String EXTRA_SCENE_TRANSITION = "KEY_SCENE_TRANSITION";
	/**
	 * Carries the list from a launcher to the new instance with no size limit. readIntentExtras
	 * copies it and then sets it back to null, so each hand-over is read once.
	 */
	private static volatile List<DiskImageFile> pendingImages = null;
	/**
	 * Drawable of the tapped thumbnail, passed to GalleryAdapter in setupPager. It is held weakly
	 * and cleared in onDestroy.
	 */
	private static WeakReference<Drawable> sharedDrawableRef = null;
	/**
	 * Time of the last accepted launch. Both launchers share it, so the debounce spans both entry
	 * points.
	 */
	private static long lastStartTime = 0L;

	/**
	 * Largest texture edge reported by DisplayUtil. A value of 0 or less turns off the
	 * software-layer switch in the full-size load paths.
	 */
	private int maxImageSize;
	private boolean sceneTransition;
	private List<DiskImageFile> images;
	private int position;
	/**
	 * Page the viewer opened on. finishAfterTransition compares it with position to decide whether
	 * the exit animation needs a new target view.
	 */
	private int initialPosition;
	/**
	 * Set in onBefore and cleared in onAfter. It blocks a second download and tells onDestroy to
	 * cancel the request and clean up.
	 */
	private volatile boolean downloading;
	/**
	 * Image whose download is in flight. onDestroy rebuilds the file names to delete from its URL.
	 */
	private DiskImageFile downloadImage;
	private FileHandleDialog fileHandleDialog;

	private ViewGroup container;
	private ViewGroup titleBar;
	private ImageView backImageView;
	private ImageView editImageView;
	private TextView smallTitleView;
	private TextView subTitleView;
	private ViewPager viewPager;
	private ViewGroup originalImageBar;
	private TextView originalImageText;

	private GalleryAdapter adapter;

	/**
	 * Acts only while the downloading page is still the current page, so progress for a page the
	 * user left does not change the shared bar. progress is a fraction: 0.374 rounds to 37 and
	 * shows "37%", while exactly 1.0 shows the completion text.
	 */
	private void updateDownloadProgress(final int position, final float progress) {
		if (this.position == position) {
			View itemView = this.adapter.getCurrentView(this.viewPager);
			if (itemView != null) {
				((ProgressBar) itemView.findViewById(R.id.item_gallery_progress_bar)).setVisibility(View.VISIBLE);
			}

			// The bar is shown only in title-bar mode, that is, while isSystemUiHidden returns
			// false.
			setOriginalBarVisible(position, !isSystemUiHidden());
			if (progress == 1.0F) {
				originalImageText.setText("已完成");
			} else {
				originalImageText.setText(String.format(Locale.getDefault(), "%d%s", new Object[] {Integer.valueOf(Math.round(progress * 100.0F)), "%"}));
			}
		}
	}

	/**
	 * Calls for any page other than the current one are ignored. Video items keep the bar hidden
	 * whatever show is.
	 */
	private void setOriginalBarVisible(final int position, final boolean show) {
		if (this.position == position) {
			if (FileTypeUtil2.isVideo(images.get(position).getPath())) {
				originalImageBar.setVisibility(View.GONE);
			} else {
				originalImageBar.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Needs a non-empty list, and needs a gap of more than CLICK_INTERVAL since the last accepted
	 * launch. The list always goes into pendingImages and also goes into the extras below 100
	 * entries, so 250 images travel only through the static field. view must be an ImageView with
	 * a transition name. Request code 0 lets the caller receive the exit transition name set in
	 * finishAfterTransition.
	 */
	@ae(b = 21)
	public static void startWithTransition(Activity activity, View view, List<DiskImageFile> images, int position) {
		long currTime = System.currentTimeMillis();
		if (currTime - lastStartTime > CLICK_INTERVAL && images != null
				&& !images.isEmpty()) {
			lastStartTime = currTime;
			pendingImages = images;
			// mutate() gives the wrapped drawable its own state, so changes made to it in the
			// gallery do not reach other drawables that share the thumbnail's state.
			sharedDrawableRef = new WeakReference<>(DrawableCompat
					.wrap(((ImageView) view).getDrawable()).mutate());
			Intent intent = new Intent(activity, GalleryActivity.class);
			Bundle extras = new Bundle();
			extras.putInt(EXTRA_POSITION, position);
			if (images.size() < 100) {
				extras.putSerializable(EXTRA_IMAGES, (Serializable) images);
			}
			extras.putBoolean(EXTRA_SCENE_TRANSITION, true);
			intent.putExtras(extras);
			ActivityOptions activityOptions = ActivityOptions
					.makeSceneTransitionAnimation(activity, view,
							view.getTransitionName());
			activity.startActivityForResult(intent, 0, activityOptions.toBundle());
		}

	}

	/**
	 * Uses the same debounce and list hand-over as startWithTransition, but sets no
	 * scene-transition flag and no shared element, so setupPager passes false for sceneTransition.
	 */
	public static void startGallery(Context context, List<DiskImageFile> images, int position) {
		long currTime = System.currentTimeMillis();
		if (currTime - lastStartTime > CLICK_INTERVAL && images != null
				&& !images.isEmpty()) {
			lastStartTime = currTime;
			pendingImages = images;
			Intent intent = new Intent(context, GalleryActivity.class);
			Bundle extras = new Bundle();
			extras.putInt(EXTRA_POSITION, position);
			if (images.size() < 100) {
				extras.putSerializable(EXTRA_IMAGES, (Serializable) images);
			}
			intent.putExtras(extras);
			context.startActivity(intent);
		}

	}

	/**
	 * Replaces the names the framework mapped with this single view, so the return animation
	 * targets the page now shown rather than the one that opened. Only finishAfterTransition calls
	 * it, when the page changed.
	 */
	@TargetApi(21)
	private void bindTransitionName(final View view) {
		setEnterSharedElementCallback(new SharedElementCallback() {
			@Override
			public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
				names.clear();
				sharedElements.clear();
				names.add(view.getTransitionName());
				sharedElements.put(view.getTransitionName(), view);
			}
		});
	}

	private void setTitleBarVisible(boolean show) {
		titleBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds one day and asks whether the result is today. A timestamp at 23:00 yesterday becomes
	 * 23:00 today and gives true.
	 */
	private boolean isYesterday(long lastModified) {
		return DateUtils.isToday(lastModified + DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * Both variants hide the navigation bar in immersive mode, and the first keeps the status bar
	 * by leaving out SYSTEM_UI_FLAG_FULLSCREEN. Either set differs from the one hideSystemUi
	 * applies, so isSystemUiHidden returns true afterwards.
	 */
	private void applySystemUiMode() {
		if (ImmersiveUtil.keepStatusBar()) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE |
					View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	/**
	 * Picks the title in this order: a zero timestamp gives the placeholder, then today,
	 * yesterday, same year without the year, otherwise the date with the year. The today and
	 * yesterday checks must run before the year check, or those dates would fall into it. The
	 * subtitle is set even for a zero timestamp.
	 */
	private void updateDateText(int i) {
		long lastModified = this.images.get(i).lastModified();
		if (lastModified == 0L) {
			this.smallTitleView.setText("-年-月-日");
		} else if (DateUtils.isToday(lastModified)) {
			this.smallTitleView.setText("今天");
		} else if (isYesterday(lastModified)) {
			this.smallTitleView.setText("昨天");
		} else if (isSameYear(lastModified)) {
			this.smallTitleView.setText(DateUtils.formatDateTime(this.context, lastModified, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
		} else {
			this.smallTitleView.setText(DateUtils.formatDateTime(this.context, lastModified, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		}

		this.subTitleView.setText(DateUtils.formatDateTime(this.context, lastModified, DateUtils.FORMAT_SHOW_TIME));
	}

	/**
	 * Targets the given page, which may no longer be current. A null item view, such as for a page
	 * the pager has dropped, is skipped.
	 */
	private void setItemProgressVisible(int position, boolean show) {
		View itemView = this.adapter.getItemView(this.viewPager, position);
		if (itemView != null) {
			((ProgressBar) itemView.findViewById(R.id.item_gallery_progress_bar)).setVisibility(show ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Reads the current year before moving the same Calendar to lastModified. Both years use the
	 * default time zone.
	 */
	private boolean isSameYear(long lastModified) {
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		calendar.setTimeInMillis(lastModified);
		int imageYear = calendar.get(Calendar.YEAR);
		return imageYear == currentYear;
	}

	/**
	 * Looks for a full-size copy in the download folder first, then in the cache. Both are keyed
	 * by the file name URLUtil guesses from the download URL. With no copy, the bar shows only in
	 * title-bar mode and only while the current page has no item_gallery tag, which the load
	 * listeners set after a full-size image is drawn. The label holds the size formatted with one
	 * decimal.
	 */
	private void updateOriginalImageState(int i) {
		if (position == i) {

			File imgFile = null;
			DiskImageFile imageFile = this.images.get(i);

			File cachedFile = new File(CACHE_DIR, URLUtil.guessFileName(imageFile.getDownloadUrl(), null, null));
			File downloadFile = new File(AppApplication.getDownloadDir(), URLUtil.guessFileName(imageFile.getDownloadUrl(), null, null));
			imgFile = downloadFile.exists() ? downloadFile : cachedFile;

			if (imgFile.exists()) {
				setOriginalBarVisible(i, false);
			} else {
				View itemView = this.adapter.getCurrentView(this.viewPager);
				setOriginalBarVisible(i, !this.isSystemUiHidden() && (itemView == null || itemView.getTag(R.id.item_gallery) == null));
				this.originalImageText.setText(String.format(Locale.getDefault(), "查看原图(%s)", FileSizeUtil.format(imageFile.getSize(), 1)));
			}
		}

	}

	/**
	 * Sets only the three layout flags, 0x100 + 0x200 + 0x400 = 1792, which clears the
	 * hide-navigation, immersive and fullscreen flags. The bars reappear while content still lays
	 * out behind them.
	 */
	private void hideSystemUi() {
		this.getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/**
	 * Returns true whenever the flags differ from the 1792 set that hideSystemUi applies, such as
	 * after applySystemUiMode. The name reads the other way round from this test.
	 */
	private boolean isSystemUiHidden() {
		return this.getWindow().getDecorView().getSystemUiVisibility() != 1792;
	}

	/**
	 * The network check runs first, even when the file is already on disk. position is copied into
	 * a final local so that every callback below acts on the page that started the load, even
	 * after a swipe.
	 */
	private void downloadOriginalImage() {
		if (!UrlConstantsDevice.isNetworkAvailable()) {
			ToastUtil2.show(context.getResources().getString(R.string.msg_error_page_network));
			return;
		}

		if (downloading) {
			ToastUtil2.show("正在下载图片，请稍后再操作...");
		} else {
			final int position = this.position;
			DiskImageFile imageFile = images.get(position);

			File cachedFile = new File(CACHE_DIR, URLUtil.guessFileName(imageFile.getDownloadUrl(), null, null));
			File downloadFile = new File(AppApplication.getDownloadDir(), URLUtil.guessFileName(imageFile.getDownloadUrl(), null, null));
			File imgFile = downloadFile.exists() ? downloadFile : cachedFile;

			// A file already on disk is decoded straight into the current page, and no download
			// starts.
			if (imgFile.exists()) {

				// Uses the page on screen now, which matches the captured position because this
				// runs synchronously from the click.
				final View itemView = this.adapter.getCurrentView(this.viewPager);
				ImageView imageView = (ImageView) ButterKnife.findById(itemView, R.id.item_gallery_image_view);

				// inJustDecodeBounds fills outWidth and outHeight without loading pixels. With
				// maxImageSize 4096, a 4096x3000 image meets the limit and gets a software layer.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgFile.getPath(), options);
				int realHeight = options.outHeight;
				int realWidth = options.outWidth;

				// very large images are drawn in software to stay within texture limits
				if (this.maxImageSize > 0 && (realWidth >= maxImageSize || realHeight >= maxImageSize)) {
					imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				} else {
					imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}

				Glide.c(getApplicationContext())
						.a(imgFile)
						.a(imageView.getDrawable())
						.e(Integer.MIN_VALUE, Integer.MIN_VALUE)
						.a(new com.bumptech.glide.request.e<File, com.bumptech.glide.load.resource.b.b_2>() {
							// A non-null tag marks the page as showing its full-size file.
							// updateOriginalImageState then keeps the bar hidden for it.
							@Override
							public boolean a(com.bumptech.glide.load.resource.b.b_2 resource, File model,
									com.bumptech.glide.request.target.m<com.bumptech.glide.load.resource.b.b_2> target,
									boolean isFromMemoryCache, boolean isFirstResource) {
								itemView.setTag(R.id.item_gallery, new Object());
								GalleryActivity.this.setItemProgressVisible(position, false);
								GalleryActivity.this.updateOriginalImageState(position);
								return false;
							}

							// Clearing the tag lets the bar show again, so the user can retry.
							@Override
							public boolean a(Exception e, File model,
									com.bumptech.glide.request.target.m<com.bumptech.glide.load.resource.b.b_2> target,
									boolean isFirstResource) {
								if (e != null) {
									e.printStackTrace();
								}

								itemView.setTag(R.id.item_gallery, null);
								GalleryActivity.this.setItemProgressVisible(position, false);
								GalleryActivity.this.updateOriginalImageState(position);
								return false;
							}
						}).g().a(imageView);
			} else {
				// Reaching this branch means neither file exists, and the ternary above picked the
				// cache path. New downloads therefore always go to CACHE_DIR, and the temp file
				// sits in the same folder.
				final File destinationFile = imgFile;
				final File tempFile = new File(destinationFile.getParent(), destinationFile.getName() + TEMP_SUFFIX);
				// Recorded so that onDestroy can rebuild the cache and temp names if the activity
				// dies mid-download.
				downloadImage = imageFile;

				((GetRequest) OkGo.get(imageFile.getDownloadUrl()).tag(this))
						.execute(new FileDownloadCallback(tempFile.getParent(), tempFile.getName()) {

							// Clears the flag set in onBefore. onAfter routes here.
							public void onDownloadFinished(File file, Exception e) {
								GalleryActivity.this.downloading = false;
							}

							@Override
							public void onAfter(Object o, Exception e) {
								onDownloadFinished((File) o,e);
							}

							// Deletes any temp file left by an earlier interrupted download before
							// new bytes are written, then marks the download as running.
							@Override
							public void onBefore(BaseRequest request) {
								if (tempFile.exists()) {
									((File) tempFile).delete();
								}

								GalleryActivity.this.downloading = true;
							}

							// Forwards progress with the captured page. updateDownloadProgress
							// drops it if that page is no longer current.
							@Override
							public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
								GalleryActivity.this.updateDownloadProgress(position, progress);
							}

							// Renames the temp file to its final name, then asks the media scanner
							// to index the path. The captured page is redrawn only if its view
							// still exists, and the decode-bounds and layer choice repeat the
							// local-file path.
							public void onDownloadSuccess(File file, Call call, Response response) {
								((File) file).renameTo(destinationFile);
								MediaScannerConnection.scanFile(GalleryActivity.this.getApplicationContext(),
										new String[] {destinationFile.getAbsolutePath()}, (String[]) null, (MediaScannerConnection.OnScanCompletedListener) null);
								final View itemView = GalleryActivity.this.adapter.getItemView(GalleryActivity.this.viewPager, position);
								if (itemView != null) {
									ImageView imageView = (ImageView) ButterKnife.findById(itemView, R.id.item_gallery_image_view);
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(((File) destinationFile).getPath(), options);
									int realHeight = options.outHeight;
									int realWidth = options.outWidth;
									if (GalleryActivity.this.maxImageSize > 0 && (realWidth >= GalleryActivity.this.maxImageSize || realHeight >= GalleryActivity.this.maxImageSize)) {
										imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
									} else {
										imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
									}

									Glide.c(GalleryActivity.this.getApplicationContext()).a(destinationFile).a(imageView.getDrawable()).e(Integer.MIN_VALUE, Integer.MIN_VALUE).a(new com.bumptech.glide.request.e<File, com.bumptech.glide.load.resource.b.b_2>() {
										@Override
										public boolean a(com.bumptech.glide.load.resource.b.b_2 resource, File model,
												com.bumptech.glide.request.target.m<com.bumptech.glide.load.resource.b.b_2> target,
												boolean isFromMemoryCache, boolean isFirstResource) {
											// Same tagging as the local-file path, so the bar
											// hides once the downloaded image is drawn.
											itemView.setTag(R.id.item_gallery, new Object());
											GalleryActivity.this.setItemProgressVisible(position, false);
											GalleryActivity.this.updateOriginalImageState(position);
											return false;
										}

										@Override
										public boolean a(Exception exception, File model,
												com.bumptech.glide.request.target.m<com.bumptech.glide.load.resource.b.b_2> target,
												boolean isFirstResource) {
											if (exception != null) {
												exception.printStackTrace();
											}

											itemView.setTag(R.id.item_gallery, null);
											GalleryActivity.this.setItemProgressVisible(position, false);
											GalleryActivity.this.updateOriginalImageState(position);
											return false;
										}
									}).g().a(imageView);
								}
							}

							// Shows an error toast, then clears the tag, hides the spinner and
							// recomputes the bar for the captured page so the user can tap again.
							@Override
							public void onError(Call call, Response response, Exception e) {
								ToastUtil2.show(R.string.view_original_image_error);
								View itemView = GalleryActivity.this.adapter.getItemView(GalleryActivity.this.viewPager, position);
								if (itemView != null) {
									itemView.setTag(R.id.item_gallery, null);
								}

								GalleryActivity.this.setItemProgressVisible(position, false);
								GalleryActivity.this.updateOriginalImageState(position);
							}

							@Override
							public void onSuccess(Object o, Call call, Response response) {
								onDownloadSuccess((File) o, call, response);
							}
						});
			}

		}
	}

	/**
	 * Runs in onCreate before any path is built from CACHE_DIR or the download folder. If creating
	 * the .nomedia marker fails, the error is only printed.
	 */
	private void ensureDirectories() {
		File dir = new File(CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File noMediaFile = new File(dir, ".nomedia");
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		dir = new File(AppApplication.getDownloadDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}

	}

	private void initViews() {
		ButterKnife.findById(this, R.id.bar_bottom_line).setVisibility(View.GONE);
		container = (ViewGroup) ButterKnife.findById(this, R.id.gallery_container);
		titleBar = (ViewGroup) ButterKnife.findById(this, R.id.gallery_title_bar);
		backImageView = (ImageView) ButterKnife.findById(this, R.id.back_image_view);
		backImageView.setOnClickListener(this);
		editImageView = (ImageView) ButterKnife.findById(this, R.id.edit_image_view);
		editImageView.setVisibility(View.VISIBLE);
		editImageView.setImageDrawable(DrawableUtil.getTintedDrawable(context, R.drawable.btn_more, -1));
		editImageView.setOnClickListener(this);
		ButterKnife.findById(this, R.id.search_image_view).setVisibility(View.GONE);
		ButterKnife.findById(this, R.id.title_text_view).setVisibility(View.GONE);
		smallTitleView = (TextView) ButterKnife.findById(this, R.id.small_title_text_view);
		smallTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5F);
		smallTitleView.setTypeface((Typeface) null, Typeface.BOLD);
		smallTitleView.setVisibility(View.VISIBLE);
		subTitleView = (TextView) ButterKnife.findById(this, R.id.sub_title_text_view);
		subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
		subTitleView.setVisibility(View.VISIBLE);
		viewPager = (ViewPager) ButterKnife.findById(this, R.id.gallery_view_pager);
		// Only one page on each side is kept. Item-view lookups for farther pages can return null,
		// and the callers check for that.
		viewPager.setOffscreenPageLimit(1);
		originalImageBar = (ViewGroup) ButterKnife.findById(this, R.id.gallery_view_original_image_bar);
		originalImageBar.setOnClickListener(this);
		originalImageText = (TextView) ButterKnife.findById(this, R.id.gallery_view_original_image_text_view);
		((ViewGroup.MarginLayoutParams) titleBar.getLayoutParams()).topMargin += DensityUtil.getStatusBarHeight(this.context);
		if (HasNavigationBarUtil.hasNavigationBar(context)) {
			((ViewGroup.MarginLayoutParams) originalImageBar.getLayoutParams()).bottomMargin += DensityUtil.getNavigationBarHeight(this.context);
		}

	}

	/**
	 * Prefers the serialized extra and falls back to pendingImages. Either source is copied into a
	 * new ArrayList, so later removals in onEventMainThread leave the caller's list alone. A
	 * missing intent or missing extras throws. A missing position defaults to -1.
	 */
	private void readIntentExtras() {
		Intent intent = this.getIntent();
		if (intent == null) {
			throw new RuntimeException();
		} else {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				throw new RuntimeException();
			} else {
				if (bundle.containsKey(EXTRA_IMAGES)) {
					images = new ArrayList<>((List) bundle.getSerializable(EXTRA_IMAGES));
				} else if (pendingImages != null) {
					images = new ArrayList(pendingImages);
				}

				pendingImages = null;
				position = bundle.getInt(EXTRA_POSITION, -1);
				initialPosition = position;
				sceneTransition = bundle.getBoolean(EXTRA_SCENE_TRANSITION, false);
				// finish() does not end this method. The caller still runs the following setup
				// steps; setupPager returns at once without images.
				if (images == null || images.isEmpty() || position == -1) {
					XLLog.error("mImages == null || mImages.isEmpty() || mPosition == -1");
					finish();
				}

			}
		}
	}

	/**
	 * Returns early when there are no images. The adapter receives the opening page, the
	 * transition flag and the thumbnail drawable if it is still reachable. The date and bar are
	 * set directly for the first page.
	 */
	private void setupPager() {
		if (images == null || images.isEmpty()) {
			return;
		}

		adapter = new GalleryAdapter(viewPager, images, this, initialPosition, sceneTransition, sharedDrawableRef == null ? null : (Drawable) sharedDrawableRef.get());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(pageChangeListener);
		viewPager.setCurrentItem(position);
		updateDateText(position);
		updateOriginalImageState(position);
	}

	private void removePageListener() {
		viewPager.removeOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Dismisses an older dialog before opening a new one for the current file.
	 */
	private void showFileHandleDialog() {
		if (fileHandleDialog != null && fileHandleDialog.isShowing()) {
			fileHandleDialog.dismiss();
		}

		fileHandleDialog = new FileHandleDialog(context);
		fileHandleDialog.setFromGallery(true);
		fileHandleDialog.setFile(images.get(position));
		fileHandleDialog.show();
		fileHandleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Clears the field only if the dismissed dialog is still the current one, so a
				// late dismissal of an old dialog cannot drop the new reference.
				if (fileHandleDialog == dialogInterface) {
					fileHandleDialog = null;
				}
			}
		});
	}

	/**
	 * When isSystemUiHidden is true, this restores the layout-only flags, shows the bar only if no
	 * full-size copy is on disk, shows the title bar and uses a white background. Otherwise it
	 * enters immersive mode, hides both bars and uses black. setOriginalBarVisible still keeps the
	 * bar hidden for video items.
	 */
	public void toggleFullScreen() {

		if (this.isSystemUiHidden()) {
			this.hideSystemUi();
			File cachedFile = null;
			DiskImageFile imageFile = images.get(position);

			cachedFile = new File(CACHE_DIR, URLUtil.guessFileName(imageFile.getDownloadUrl(), null, null));
			File downloadFile = new File(AppApplication.getDownloadDir(), URLUtil.guessFileName(imageFile.getDownloadUrl(), null, null));

			cachedFile = downloadFile.exists() ? downloadFile : cachedFile;

			this.setOriginalBarVisible(this.position, !cachedFile.exists());
			this.setTitleBarVisible(true);
			this.container.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
		} else {
			applySystemUiMode();
			this.setOriginalBarVisible(this.position, false);
			this.setTitleBarVisible(false);
			this.container.setBackgroundColor(ContextCompat.getColor(this.context, R.color.black));
		}

	}

	/**
	 * From API 21, hides the play icon of a current video page. If the user swiped away from the
	 * opening page, it returns that page's transition name with RESULT_OK and remaps the shared
	 * element, so the exit animation lands on the new page's thumbnail.
	 */
	@Override
	public void finishAfterTransition() {
		if (Build.VERSION.SDK_INT >= 21) {
			if (FileTypeUtil2.isVideo(images.get(viewPager.getCurrentItem()).getPath())) {
				ButterKnife.findById(adapter.getItemView(viewPager, position), R.id.item_gallery_play_image_view).setVisibility(View.GONE);
			}
			Intent intent = new Intent();
			if (initialPosition != position) {
				View view = ButterKnife.findById(adapter.getItemView(viewPager, position), R.id.item_gallery_image_view);
				intent.putExtra("exit_transition_name", view.getTransitionName());
				setResult(Activity.RESULT_OK, intent);
				bindTransitionName(view);
			}
		}

		super.finishAfterTransition();
	}

	@Override
	public void onBackPressed() {
		// In immersive mode the first back press only leaves it, and a second press finishes.
		if (isSystemUiHidden()) {
			toggleFullScreen();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_image_view:
				onBackPressed();
				break;
			case R.id.edit_image_view:
				showFileHandleDialog();
				break;
			case R.id.gallery_view_original_image_bar:
				downloadOriginalImage();
				break;
			default:
				break;
		}
	}


	/**
	 * The enter transition is postponed until setStartPostTransition sees a view about to draw.
	 * readIntentExtras must run before setupPager, because it fills images and position.
	 */
	@Override
	protected void onCreate(@aa Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 21) {
			postponeEnterTransition();
		}

		EventBus.getDefault().register(this);
		maxImageSize = DisplayUtil.getMaxTextureSize();
		setContentView(R.layout.activity_gallery);
		hideSystemUi();
		ensureDirectories();
		initViews();
		readIntentExtras();
		setupPager();
	}

	@Override
	protected void onDestroy() {
		if (Build.VERSION.SDK_INT >= 21) {
			// Drops the shared-element callback that bindTransitionName may have set.
			this.setEnterSharedElementCallback((SharedElementCallback) null);
		}

		EventBus.getDefault().unregister(this);
		if (this.fileHandleDialog != null && this.fileHandleDialog.isShowing()) {
			this.fileHandleDialog.dismiss();
		}

		if (downloading) {
			downloading = false;

			// Cancels requests tagged with this activity, then deletes the cache file and temp
			// file built from the downloading image's URL.
			OkGo.getInstance().cancelTag(this);
			DiskImageFile image = downloadImage;
			File cachedFile = new File(CACHE_DIR, URLUtil.guessFileName(image.getDownloadUrl(), null, null));
			if (cachedFile.exists()) {
				cachedFile.delete();
			}

			// New downloads always target CACHE_DIR, so these names match the files written by
			// downloadOriginalImage.
			File tempFile = new File(CACHE_DIR, URLUtil.guessFileName(image.getDownloadUrl(), null, null) + TEMP_SUFFIX);
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}

		// The drawable reference is static and shared across instances, so it is cleared here to
		// release the thumbnail.
		if (sharedDrawableRef != null) {
			sharedDrawableRef.clear();
			sharedDrawableRef = null;
		}

		removePageListener();

		// Any exception from the base class teardown is caught and printed.
		try {
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * CloudFileChangedEvent is ignored. A FileDeletedEvent acts only when it holds exactly one
	 * path and that path is the current item's.
	 */
	public void onEventMainThread(BaseEvent event) {
		if (event instanceof CloudFileChangedEvent) {
			// nothing to do for this event
		} else if (event instanceof FileDeletedEvent) {
			List<String> files = ((FileDeletedEvent) event).getPaths();
			if (files != null && files.size() == 1 && TextUtils.equals(files.get(0), images.get(position).getPath())) {
				// -2 means nothing to remove, which is the case when the last remaining item is
				// deleted and the activity finishes.
				int removeIndex = -2;
				if (images.size() == 1) {
					this.finish();
				} else if (position == 0) {
					removeIndex = position;
					this.viewPager.setCurrentItem(position + 1, true);
				} else if (position == images.size() - 1) {
					removeIndex = position;
					this.viewPager.setCurrentItem(position - 1, true);
				} else {
					removeIndex = position;
					this.viewPager.setCurrentItem(position + 1, true);
				}

				if (removeIndex != -2) {
					final int index = removeIndex;
					// After the 400 ms scroll, removes the deleted index and jumps to that index
					// without animation. For 5 items at position 2, the pager scrolls to 3, item 2
					// is removed, and the old item 3 now sits at index 2, so it stays on screen.
					this.viewPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							GalleryActivity.this.images.remove(index);
							GalleryActivity.this.adapter.setImages(GalleryActivity.this.images);
							GalleryActivity.this.viewPager.setCurrentItem(index, false);
						}
					}, 400L);
				}
			}
		} else if (event instanceof ImageListEvent) {
			// Flattens the chunked lists, keeps only image paths and builds a DiskImageFile from
			// each path, parsed time and size. Items are appended at the end, so existing indices,
			// including position, stay valid.
			List<List<DevGetImgRequest.MyResponse.MyImgInfo>> mListChuckedImgInfos = ((ImageListEvent) event).imgInfoLists;
			List<DiskImageFile> diskImageFiles = new ArrayList<>();
			for (int i = 0, size = mListChuckedImgInfos.size(); i < size; i++) {
				for (int j = 0, sizeJ = mListChuckedImgInfos.get(i).size(); j < sizeJ; j++) {
					if (FileTypeUtil2.isImage(mListChuckedImgInfos.get(i).get(j).path)) {
						DiskImageFile imageFile = new DiskImageFile(mListChuckedImgInfos.get(i).get(j).path,
								2,
								StringUtil.toDate(mListChuckedImgInfos.get(i).get(j).time).getTime(),
								mListChuckedImgInfos.get(i).get(j).size,
								0);
						imageFile.setRotation(mListChuckedImgInfos.get(i).get(j).rotation);
						diskImageFiles.add(imageFile);
					}
				}
			}
			if (!diskImageFiles.isEmpty()) {
				images.addAll(diskImageFiles);
				adapter.setImages(images);
			}
		}
	}

	/**
	 * The one-shot listener removes itself before starting the postponed enter transition.
	 * Returning false cancels that frame's draw.
	 */
	@TargetApi(21)
	public void setStartPostTransition(final View view) {
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				startPostponedEnterTransition();
				return false;
			}
		});
	}

	/**
	 * position is updated first because every helper called below reads it. A video page in
	 * immersive mode switches back to title-bar mode. The new path is posted as an
	 * ActivityResultEvent.
	 */
	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(final int position) {
			if (GalleryActivity.this.viewPager != null) {
				GalleryActivity.this.position = position;
				viewPager.setCurrentItem(position);
				DiskImageFile imageFile = GalleryActivity.this.images.get(position);

				if (FileTypeUtil2.isVideo(imageFile.getPath())) {
					if (isSystemUiHidden()) {
						toggleFullScreen();
					}
				}

				GalleryActivity.this.updateDateText(position);
				GalleryActivity.this.updateOriginalImageState(position);

				EventBus.getDefault().post(new ActivityResultEvent(GalleryActivity.class.getName(),GalleryActivity.this.images.get(GalleryActivity.this.position).getPath()));

				// When HDMI is connected, queries the device state. Casting goes ahead only when
				// code is 0 and result is 3 or 4. Videos use start and other items use showPic.
				// Each shows a toast on a non-zero code and always closes the loading dialog.
				if (VodUtil.getInstance().isHDMIStatusConnected(AppApplication.getAppContext())) {
					HDMICastingUtil.getInstance(GalleryActivity.this.context).getHdmiState(UrlConstantsDevice.getDeviceHost(), new HDMICastingUtil.HDMIResultCallBack() {
						@Override
						public void onGetResult(int code, int result) {
							XLLog.debug("HDMI", "onPageSelected getHdmiState code : " + code + " , result : " + result);
							if (code == 0 && (result == 4 || result == 3)) {
								GalleryActivity.this.showLoadingDialog(GalleryActivity.this.getResources().getString(R.string.vod_hdmi_casting_tips), true);
								final String path = GalleryActivity.this.images.get(position).getPath();
								if (FileTypeUtil2.isVideo(path)) {
									HDMICastingUtil.getInstance(GalleryActivity.this.context).start(path, new HDMICastingUtil.HDMICallBack() {
										@Override
										public void onGetOperation(int code, String msg) {
											XLLog.debug("HDMI", "onPageSelected showVideo path ; " + path + " , code : " + code + " , msg : " + msg);
											if (code != 0) {
												ToastUtil2.show(GalleryActivity.this.getResources().getString(R.string.vod_casting_fail));
											}

											GalleryActivity.this.dismissLoadingDialog();
										}
									});
								} else {
									HDMICastingUtil.getInstance(GalleryActivity.this.context).showPic(UrlConstantsDevice.getDeviceHost(), path, new HDMICastingUtil.HDMICallBack() {
										@Override
										public void onGetOperation(int code, String msg) {
											XLLog.debug("HDMI", "onPageSelected showPic path ; " + path + " , code : " + code + " , msg : " + msg);
											if (code != 0) {
												ToastUtil2.show(GalleryActivity.this.getResources().getString(R.string.vod_casting_fail));
											}

											GalleryActivity.this.dismissLoadingDialog();
										}
									});
								}
							}

						}
					});
				}

			}
		}
	};
}
