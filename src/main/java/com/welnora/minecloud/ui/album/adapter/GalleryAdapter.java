/*
 * Supplies the pages of a swipeable gallery of device files. Each page is a PhotoView that shows a
 * locally cached copy when one exists and otherwise loads the image from the device, with a
 * smaller thumbnail request shown while the full one loads. Only the first page built after
 * construction can take part in the shared-element entry transition: it starts as a screen-width
 * square and switches to full size once a load finishes or fails. A drag-to-dismiss layout on each
 * page reports to one shared listener, which fades the activity's container background and can
 * finish the activity.
 */
package com.welnora.minecloud.ui.album.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.OkHttpGlideModule;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.fdrawer.ThumbnailUrlBuilder;
import com.welnora.minecloud.ui.album.GalleryActivity;
import com.welnora.minecloud.ui.album.view.DismissFrameLayout;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.DisplayUtil;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.ImageSizeUtil;
import com.welnora.minecloud.util.RotateTransformation;
import com.welnora.minecloud.util.XLLog;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;

public final class GalleryAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Log tag for the scale-change messages.
     */
    private static final String TAG = "GalleryAdapter";
    /**
     * Format for each page's transition name: position 3 gives transition_name_3.
     */
    public static final String TRANSITION_NAME_FORMAT = "transition_name_%d";
    private static final int ALPHA_OPAQUE = 255;

    private ViewPager pager;
    /**
     * Backing list read by position in getCount, instantiateItem, onClick and the dismiss
     * listener, so its size and order must match the pager's pages.
     */
    private List<DiskImageFile> files;
    private GalleryActivity activity;
    /**
     * Page that receives the entry transition; instantiateItem sets it to -1 after its first call,
     * so only the first page built is treated as the transition page.
     */
    private int transitionPosition;
    private boolean transitionEnabled;
    /**
     * The activity's gallery_container, whose background alpha the dismiss listener changes;
     * instantiateItem and destroyItem use a parameter of the same name for the pager itself.
     */
    private View container;
    /**
     * May be null, and then the transition page loads a device thumbnail like any other page.
     */
    private Drawable transitionThumbnail;
    /**
     * Full display height in pixels, used as the limit above which a zoomed image can no longer be
     * dragged to dismiss.
     */
    private int screenHeight;

    /**
     * Cached images whose width or height reaches this size get a width from ImageSizeUtil; a
     * value of zero or less disables that check.
     */
    private int maxImageSize;


    /**
     * Captures the activity's views and display size once, so the adapter must be created after
     * the activity's layout is set, or gallery_container will not be found.
     */
    public GalleryAdapter(ViewPager pager, List<DiskImageFile> files, GalleryActivity activity,
                          int transitionPosition, boolean transitionEnabled, Drawable transitionThumbnail) {
        this.pager = pager;
        this.files = files;
        maxImageSize = DisplayUtil.getMaxImageSize();
        this.activity = activity;
        this.transitionPosition = transitionPosition;
        this.transitionEnabled = transitionEnabled;
        this.container = ButterKnife.findById(activity, R.id.gallery_container);
        this.transitionThumbnail = transitionThumbnail;
        // mutate gives this drawable its own state, so later alpha changes do not reach other
        // users of the same background; it starts fully opaque here.
        Drawable background = DrawableCompat.wrap(container.getBackground()).mutate();
        background.setAlpha(ALPHA_OPAQUE);
        ViewCompat.setBackground(container, background);

        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize, available from API 17, includes system decoration areas, while getSize on
        // older versions excludes them.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        screenHeight = size.y;

    }

    /**
     * Changes the view's existing layout params in place, so the view must already have them;
     * pages inflated against the pager do.
     */
    private void setViewSize(ImageView iv, int size){
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        iv.setLayoutParams(layoutParams);
    }

    /**
     * Finds the page for the pager's current item by the tag set in instantiateItem; it returns
     * null if that page is not attached.
     */
    public View findCurrentItemView(ViewPager pager) {
        int position = pager.getCurrentItem();
        String tag = "GalleryAdapter_" + position;
        return pager.findViewWithTag(tag);
    }

    /**
     * Same lookup as findCurrentItemView, but for a given position.
     */
    public View findItemView(ViewPager pager, int position) {
        String tag = "GalleryAdapter_" + position;
        return pager.findViewWithTag(tag);
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this rebuilds every live page from the new
     * list, not just changed ones.
     */
    public void setFiles(List<DiskImageFile> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the page view returned from instantiateItem, as isViewFromObject requires.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return files.size();
    }


    @Override
    public int getItemPosition(Object object) {
        //重写这个，是为了数据更新后能重建所有页面
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Context context = container.getContext();
        final DiskImageFile file = files.get(position);

        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_gallery, container, false);
        // The tag format must stay the same as in findCurrentItemView and findItemView, or those
        // lookups return null.
        String tag = "GalleryAdapter_" + position;
        view.setTag(tag);

        final PhotoView photoView = ButterKnife.findById(view, R.id.item_gallery_image_view);
        // Only image files can be zoomed; videos show a still frame with a play button.
        boolean zoomable = FileTypeUtil2.isImage(file.getPath());
        photoView.setZoomable(zoomable);
        photoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        photoView.setOnClickListener(this);

        // Drag-to-dismiss and shared-element naming need transitions enabled and Lollipop or
        // later; otherwise the page fills at once and cannot be dismissed by dragging.
        if (transitionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((DismissFrameLayout) view).setDismissEnable(true);
            ((DismissFrameLayout) view).setDismissListener(dismissListener);

            photoView.setTransitionName(String.format(Locale.getDefault(), TRANSITION_NAME_FORMAT, position));
            photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    RectF rectF = photoView.getDisplayRect();
                    if (rectF == null) {
                        XLLog.d(TAG,"onScaleChange -- rectF == null");
                        return;
                    }

                    XLLog.d(TAG,"onScaleChange -- scaleFactor:" + scaleFactor + ", rectF.height():" + rectF.height() + ", mScreenHeight:" + screenHeight);

                    // Dragging to dismiss is allowed only while the displayed image is shorter
                    // than the screen plus 50 pixels; with a 1920 pixel screen, a 1960 pixel tall
                    // image is allowed and a 1980 pixel one is not.
                    final boolean enable = rectF.height() < screenHeight + 50;

                    ((DismissFrameLayout) view).setDismissEnable(enable);

                }
            });

            //非转场页面，图片直接铺满
            if (position != transitionPosition) {
                // Only the transition page keeps its initial size until its load completes; every
                // other page fills at once.
                setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } else {
            setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);
            ((DismissFrameLayout) view).setDismissEnable(false);
        }

        final ImageView playView = ButterKnife.findById(view, R.id.item_gallery_play_image_view);
        playView.setOnClickListener(this);
        playView.setClickable(true);
        // Hidden until a load succeeds, and then shown only for videos.
        playView.setVisibility(View.GONE);


        final ProgressBar progressBar = ButterKnife.findById(view, R.id.item_gallery_progress_bar);

        // Both cache locations use a file name guessed from the download URL, so two files whose
        // URLs give the same name map to the same cache file.
        File galleryCacheFile = new File(GalleryActivity.CACHE_DIR, URLUtil.guessFileName(file.getDownloadUrl(), null, null));
        File sdCardDownloadCacheFile = new File(AppApplication.getDownloadDir(), URLUtil.guessFileName(file.getDownloadUrl(), null, null));

        File downloadCacheFile;
        // A copy in the download directory takes precedence over the gallery cache.
        if (sdCardDownloadCacheFile.exists()) {
            downloadCacheFile = sdCardDownloadCacheFile;
        } else {
            downloadCacheFile = galleryCacheFile;
        }

        if (downloadCacheFile.exists()) {
            progressBar.setVisibility(View.GONE);

            // inJustDecodeBounds reads only the image dimensions without decoding pixels; if the
            // file cannot be decoded, outWidth and outHeight are -1, which fails the size check
            // below.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(downloadCacheFile.getPath(), options);
            final int imageHeight = options.outHeight;
            final int imageWidth = options.outWidth;

            DrawableTypeRequest<File> thumbnailRequest =
                    Glide.c(context).load(downloadCacheFile);

            // The transition page reuses the thumbnail handed in for the transition instead of
            // requesting one from the device.
            if (transitionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && position == transitionPosition && transitionThumbnail != null) {
                thumbnailRequest.a(transitionThumbnail);
            } else {
                // Other pages request a smaller thumbnail from the device to show while the cached
                // file loads; when it loads or fails, the page is sized to fill.
                DrawableTypeRequest<String> deviceThumb =
                        Glide.c(context).load(ThumbnailUrlBuilder.buildThumbnailUrl(file.getPath(), file.getSize()));

                deviceThumb.e(ImageSizeUtil.getTargetWidth(context), Integer.MIN_VALUE);
                deviceThumb.listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String s, Target<GlideDrawable> target, boolean isFromMemoryCache,
                                     boolean isFirstResource) {
                        setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);

                        return false;
                    }
                });

                thumbnailRequest.thumbnail(deviceThumb.g());
            }

            // For example, with maxImageSize 4096, a 4000x5000 image gets the ImageSizeUtil width
            // and a 3000x2000 image does not.
            if (maxImageSize > 0 && (imageWidth >= maxImageSize || imageHeight >= maxImageSize)) {
                thumbnailRequest.e(ImageSizeUtil.getTargetWidth(context), Integer.MIN_VALUE);
            } else {
                thumbnailRequest.e(Integer.MIN_VALUE, Integer.MIN_VALUE);
            }

            // Returning false from both callbacks lets Glide go on to its normal handling of the
            // result for the PhotoView target.
            thumbnailRequest.listener(new RequestListener<File, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, File model, Target<GlideDrawable> target,
                                 boolean isFirstResource) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target,
                                 boolean isFromMemoryCache, boolean isFirstResource) {
                    setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The play button appears 300 ms after the image is shown, and only for video
                    // files.
                    playView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playView.setVisibility(FileTypeUtil2.isVideo(file.getPath()) ? View.VISIBLE : View.GONE);
                        }
                    }, 300);
                    return false;
                }
            }).into(photoView);

        } else {
            // No local copy exists, so the image is loaded from the device and the progress bar
            // stays visible until that load succeeds or fails.
            progressBar.setVisibility(View.VISIBLE);

            DrawableRequestBuilder<OkHttpGlideModule.DeviceImageModel> imageRequest =
                    Glide.c(context)
                            .load(new OkHttpGlideModule.DeviceImageModel(ThumbnailUrlBuilder.buildImageUrl(file.getPath(), file.getSize())))
                            .j(R.drawable.pic_default)
            ;
            if (transitionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && position == transitionPosition && transitionThumbnail != null) {
                imageRequest.a(transitionThumbnail);
            } else {
                DrawableRequestBuilder<String> thumbnailRequest = Glide.c(context).load(ThumbnailUrlBuilder.buildThumbnailUrl(file.getPath(), file.getSize()));

                // The thumbnail gets the same rotation as the full image, so the two line up while
                // switching from one to the other.
                if (file.getRotation() != 0) {
                    thumbnailRequest.transform(new RotateTransformation(context, file.getRotation()));
                }

                thumbnailRequest.e(ImageSizeUtil.getTargetWidth(context), Integer.MIN_VALUE);
                thumbnailRequest.listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);

                        return false;
                    }
                });
                // The thumbnail request is attached to the full image request rather than loaded
                // into the view by itself.
                imageRequest.thumbnail(thumbnailRequest.g());
            }

            if (file.getRotation() != 0) {
                imageRequest.transform(new RotateTransformation(context, file.getRotation()));
            }
            // Device images always get the ImageSizeUtil width, unlike cached files, where it
            // depends on their measured size.
            imageRequest.e(ImageSizeUtil.getTargetWidth(context), Integer.MIN_VALUE);
            imageRequest.listener(new RequestListener<OkHttpGlideModule.DeviceImageModel, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, OkHttpGlideModule.DeviceImageModel model, Target<GlideDrawable> target, boolean isFirstResource) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Only the full image request hides the progress bar; the thumbnail listeners
                    // leave it alone.
                    progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, OkHttpGlideModule.DeviceImageModel model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);
                    progressBar.setVisibility(View.GONE);
                    playView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playView.setVisibility(FileTypeUtil2.isVideo(file.getPath()) ? View.VISIBLE : View.GONE);
                        }
                    }, 300);
                    return false;
                }
            }).into(photoView);
        }

        // Index 0 puts each new page behind the ones already in the pager.
        container.addView(view, 0);
        // The transition page starts as a screen-width square and is handed to the activity to
        // start the postponed transition; a listener above later makes it fill the page.
        if (transitionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && position == transitionPosition) {

            ViewGroup.LayoutParams lp = photoView.getLayoutParams();
            lp.width = DensityUtil.getScreenWidth(activity);
            lp.height = lp.width;

            photoView.setLayoutParams(lp);
            activity.setStartPostTransition(photoView);
        }

        // Reset after every call, so the check above matches only on the first page built.
        transitionPosition = -1;

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its own root view.
        return view == object;
    }

    @Override
    public void onClick(View v) {
        // The file comes from the pager's current item, not from the page that holds the clicked
        // view.
        DiskImageFile file = files.get(pager.getCurrentItem());
        switch (v.getId()) {
            case R.id.item_gallery_image_view:
                // A tap toggles full screen only for images and only when the view's context is a
                // GalleryActivity.
                if (FileTypeUtil2.isImage(file.getPath()) && v.getContext() instanceof GalleryActivity) {
                    ((GalleryActivity) (v.getContext())).toggleFullScreen();
                }
                break;
            case R.id.item_gallery_play_image_view:
                if (FileTypeUtil2.isVideo(file.getPath())) {
                    // The player gets the file name from the device path and streams from the
                    // download URL.
                    CustomVideoPlayerActivity.startVideoPlayer(v.getContext(), new File(file.getPath()).getName(), file.getDownloadUrl());
                }
                break;
            default:
                break;
        }
    }

    /**
     * One listener shared by all pages; it reads the current page at callback time, so it follows
     * swipes without being re-registered.
     */
    private DismissFrameLayout.DismissListener dismissListener = new DismissFrameLayout.DismissListener() {
        @Override
        public void onDismiss() {
            // Finishing after the transition lets the image animate back only when transitions
            // were enabled on Lollipop or later.
            if (transitionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.finishAfterTransition();
            } else {
                activity.finish();
            }
        }

        @Override
        public void onDragProgress(float ratio) {
            // Drawable.getAlpha is only available from API 19, so on older versions the background
            // does not fade during a drag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (FileTypeUtil2.isVideo(files.get(pager.getCurrentItem()).getPath())) {
                    // The play button is hidden during a drag so it does not float over the moving
                    // video frame.
                    ButterKnife.findById(findCurrentItemView(pager), R.id.item_gallery_play_image_view).setVisibility(View.GONE);
                }
                //按拖动比例降低背景透明度
                Drawable background = DrawableCompat.wrap(container.getBackground()).mutate();
                // ratio is this drag step's fraction, so each call subtracts from the current
                // alpha: from 255, steps of 0.2 give 204, then 153. The result stays within 0..255.
                background.setAlpha(Math.max(0, Math.min(ALPHA_OPAQUE, background.getAlpha() - (int) (ALPHA_OPAQUE * ratio))));
                ViewCompat.setBackground(container, background);
            }
        }

        @Override
        public void onRestore() {
            // Undoes onDragProgress: the play button returns for videos and the background goes
            // back to fully opaque.
            if (FileTypeUtil2.isVideo(files.get(pager.getCurrentItem()).getPath())) {
                ButterKnife.findById(findCurrentItemView(pager), R.id.item_gallery_play_image_view).setVisibility(View.VISIBLE);
            }
            Drawable background = DrawableCompat.wrap(container.getBackground()).mutate();
            background.setAlpha(ALPHA_OPAQUE);
            ViewCompat.setBackground(container, background);
        }
    };
}
