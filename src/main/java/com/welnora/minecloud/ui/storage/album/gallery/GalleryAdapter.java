/*
 * Supplies a ViewPager with one page per DiskImageFile, each inflated from item_gallery and tagged
 * "GalleryAdapter_<position>" so getCurrentPageView and getPageView can find it again.
 * instantiateItem first looks for a saved copy, checking the album dir and then
 * GalleryActivity.originalImageDir, and shows it through loadFileImage. With no saved copy it runs
 * a Glide request for a HEIF model of the full file, with a smaller thumbnail request shown first.
 * When shared transitions are on (Lollipop and up), the page at transitionPosition gets the given
 * placeholder, a fixed size and the activity's post-transition hook. transitionPosition is set to
 * -1 after every instantiateItem, so only the first page built gets that treatment. The
 * drag-to-dismiss listener fades the container background and finishes the activity.
 */
package com.welnora.minecloud.ui.storage.album.gallery;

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
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppGlideModule;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.fdrawer.FileDataUrl;
import com.welnora.minecloud.ui.storage.album.view.DismissFrameLayout;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.RotateTransformation;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.VersionUtils;
import com.welnora.minecloud.util.XLLog;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;

public final class GalleryAdapter extends PagerAdapter implements View.OnClickListener {

    private static final String TAG = "GalleryAdapter";
    private static final int OPAQUE_ALPHA = 255;
    /**
     * Used with the page position, e.g. position 3 gives "transition_name_3"; the matching view in
     * the calling screen must use the same name for the shared transition to pair up.
     */
    public static final String transitionNameFormat = "transition_name_%d";

    private ViewPager viewPager;
    private List<DiskImageFile> images;
    private int maxImageSize;
    private GalleryActivity activity;
    /**
     * Page index that takes part in the shared element transition; -1 once the first page has been
     * built.
     */
    private int transitionPosition;
    private boolean useSharedTransition;
    private View container;
    private Drawable placeholder;
    /**
     * Full display height in pixels, compared against the zoomed image height to decide whether
     * dismiss-by-drag is allowed.
     */
    private int screenHeight;

    public GalleryAdapter(ViewPager viewPager, List<DiskImageFile> images, GalleryActivity activity, int transitionPosition, boolean useSharedTransition, Drawable placeholder) {
        this.viewPager = viewPager;
        this.images = images;
        this.maxImageSize = ScreenUtils2.getMaxImageSize();
        this.activity = activity;
        this.transitionPosition = transitionPosition;
        this.useSharedTransition = useSharedTransition;
        this.container = ButterKnife.findById(activity, R.id.gallery_container);
        this.placeholder = placeholder;

        // mutate() gives this drawable its own state, so changing its alpha does not change other
        // drawables that share the same background resource; the background starts fully opaque.
        Drawable bg = DrawableCompat.wrap(container.getBackground()).mutate();
        bg.setAlpha(OPAQUE_ALPHA);
        ViewCompat.setBackground(container, bg);

        Display display=activity.getWindowManager().getDefaultDisplay();
        Point point=new Point();
        // getRealSize counts system decorations such as the navigation bar, so on API 17 and up
        // screenHeight is the physical height; older versions fall back to the app area only.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        screenHeight = point.y;

    }

    /**
     * Attached to each page's DismissFrameLayout only when shared transitions are enabled, see
     * instantiateItem.
     */
    private DismissFrameLayout.DismissListener dismissListener = new DismissFrameLayout.DismissListener() {
        @Override
        public void onDismiss() {
            // finishAfterTransition plays the shared element return animation; without transitions
            // the activity just closes.
            if(useSharedTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.finishAfterTransition();
            } else {
                activity.finish();
            }
        }

        @Override
        public void onDragProgress(float progress) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The play button is hidden while dragging so it does not float over the moving
                // video thumbnail; onRestore shows it again.
                if(FileTypeUtil.isVideo(images.get(viewPager.getCurrentItem()).getPath())) {
                    // getCurrentPageView may return null if the page is not attached, in which
                    // case findById would fail; this relies on the dragged page being the current
                    // one.
                    View playView = ButterKnife.findById(getCurrentPageView(viewPager), R.id.item_gallery_play_image_view);
                    playView.setVisibility(View.GONE);
                }

                // Alpha is reduced from its current value, not from 255, and stays within 0..255.
                // onRestore sets it back to fully opaque.
                Drawable bg = DrawableCompat.wrap(container.getBackground()).mutate();
                bg.setAlpha(Math.max(0, Math.min(OPAQUE_ALPHA, bg.getAlpha()- (int)(OPAQUE_ALPHA*progress))));
                ViewCompat.setBackground(container, bg);
            }
        }

        @Override
        public void onRestore() {
            // Undoes onDragProgress: play button visible again for videos and background back to
            // alpha 255.
            if(FileTypeUtil.isVideo(images.get(viewPager.getCurrentItem()).getPath())) {
                View playView = ButterKnife.findById(getCurrentPageView(viewPager), R.id.item_gallery_play_image_view);
                playView.setVisibility(View.VISIBLE);
            }
            Drawable bg = DrawableCompat.wrap(container.getBackground()).mutate();
            bg.setAlpha(OPAQUE_ALPHA);
            ViewCompat.setBackground(container, bg);
        }
    };

    public View getCurrentPageView(ViewPager viewPager) {
        // Looks up the page by the tag set in instantiateItem, e.g. current item 2 finds
        // "GalleryAdapter_2"; returns null if that page is not among the pager's children.
        return viewPager.findViewWithTag(TAG + "_" + viewPager.getCurrentItem());
    }

    public View getPageView(ViewPager viewPager, int index) {
        return viewPager.findViewWithTag(TAG + "_" + index);
    }

    public void setImages(List<DiskImageFile> images) {
        // Because getItemPosition always returns POSITION_NONE, this notify makes the pager
        // destroy and rebuild every page against the new list.
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, giving zero pages.
        return images == null ? 0 : images.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Never reports a page as unchanged, so any notifyDataSetChanged rebuilds all pages
        // instead of keeping stale ones.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final Context context = container.getContext();
        final DiskImageFile image = images.get(position);
        final View item = LayoutInflater.from(context).inflate(R.layout.item_gallery, container, false);
        // This tag is what getCurrentPageView and getPageView search for.
        item.setTag(TAG + "_" + position);
        final PhotoView photoView = ButterKnife.findById(item, R.id.item_gallery_image_view);
        // Only images can be pinch-zoomed; other file types are shown fixed.
        photoView.setZoomable(FileTypeUtil.isImage(image.getPath()));
        // A hardware layer keeps zoom and drag redraws cheap.
        photoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        photoView.setOnClickListener(this);

        // The item layout root is cast to DismissFrameLayout in both branches, so item_gallery
        // must use it as its root.
        if(useSharedTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((DismissFrameLayout)item).setDismissEnable(true);
            ((DismissFrameLayout)item).setDismissListener(dismissListener);

            // Must match the name given to the source view so the system can animate between them.
            photoView.setTransitionName(String.format(Locale.getDefault(), transitionNameFormat, position));
            photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    RectF rectF = photoView.getDisplayRect();
                    if(rectF == null) {
                        XLLog.d(TAG, "onScaleChange -- rectF == null");
                        return;
                    }
                    // Dismiss is allowed only while the zoomed image is not much taller than the
                    // screen: with screenHeight 1920, a display rect of 1960 px still allows it,
                    // 1980 px disables it.
                    XLLog.d(TAG, "onScaleChange -- scaleFactor:" + scaleFactor + ", rectF.height():" + rectF.height() + ", mScreenHeight:" + screenHeight);
                    ((DismissFrameLayout)item).setDismissEnable(rectF.height() < screenHeight + 50);
                }
            });
            // Non-transition pages fill the parent at once; the transition page keeps the fixed
            // size set further down.
            if(position != transitionPosition) {
                setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } else {
            setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);
            ((DismissFrameLayout)item).setDismissEnable(false);
        }

        final ImageView playView = ButterKnife.findById(item, R.id.item_gallery_play_image_view);
        playView.setOnClickListener(this);
        playView.setClickable(true);
        // Hidden until a load succeeds; onLocalImageReady and the load listeners show it after 300
        // ms for videos only.
        playView.setVisibility(View.GONE);
        final ProgressBar progressBar = ButterKnife.findById(item, R.id.item_gallery_progress_bar);
        // Two candidate local copies with the same file name; the album dir copy wins when both
        // exist.
        File lastSavedFile = new File(GalleryActivity.originalImageDir, FileUtils.getFileName(image.getPath()));
        File nextSaveFile = new File(AppApplication.getAlbumDir(), FileUtils.getFileName(image.getPath()));

        File targetFile = nextSaveFile.exists() ? nextSaveFile : lastSavedFile;

        // When neither file exists, targetFile is lastSavedFile, this check fails and the image is
        // fetched remotely.
        if(targetFile.exists()) {
            progressBar.setVisibility(View.GONE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;// 只获取图片的边界
            // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
            // are filled, to size the request in loadFileImage.
            BitmapFactory.decodeFile(targetFile.getPath(), options);
            int width = options.outWidth;
            int height = options.outHeight;
            loadFileImage(photoView, playView, targetFile, image, position, width, height);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // pic_default is shown until data arrives, unless replaced below by the transition
            // placeholder.
            DrawableRequestBuilder<AppGlideModule.HeifModel> fullRequest = Glide.with(context)
                    .load(new AppGlideModule.HeifModel(FileDataUrl.getFileDataUrlSecondary(image.getPath(), image.getSize())))
                    .placeholder(R.drawable.pic_default);
            // The thumbnail path is used for every page except the transition page when a
            // placeholder was supplied; that page keeps the placeholder so the shared element has
            // something to animate.
            if(!useSharedTransition || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || position != transitionPosition || placeholder == null) {
                DrawableRequestBuilder<String> thumbRequest = Glide.with(context)
                        .load(FileDataUrl.getFileDataUrl(image.getPath(), image.getSize()));
                // Thumbnails get the same rotation as the full image so the quick preview and the
                // final image agree.
                if(image.getRotation() != 0) {
                    thumbRequest.transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new RotateTransformation(context, image.getRotation())});
                }
                // Integer.MIN_VALUE keeps the original size
                fullRequest.thumbnail(thumbRequest
                                .override(ScreenUtils2.screenWidth(context), Integer.MIN_VALUE)
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        // Restores fill size once the thumbnail shows, undoing the
                                        // fixed square size given to the transition page.
                                        setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);
                                        return false;
                                    }
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        if(e != null) e.printStackTrace();
                                        setViewSize(photoView, ViewGroup.LayoutParams.MATCH_PARENT);
                                        return false;
                                    }
                                })
                                .fitCenter()
                );
            } else {
                // Replaces pic_default so the page starts with the same drawable the calling
                // screen showed.
                fullRequest.placeholder(placeholder);
            }
            if(image.getRotation() != 0) {
                fullRequest.transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new RotateTransformation(context, image.getRotation())});
            }
                // Width limited to the screen width; height left to keep the aspect ratio.
                fullRequest.override(ScreenUtils2.screenWidth(context), Integer.MIN_VALUE)
                        .listener(new RequestListener<AppGlideModule.HeifModel, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, AppGlideModule.HeifModel model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Clears the spinner and resets size so the page is not left stuck
                                // with a progress bar or a fixed size.
                                onLoadError(e, photoView, progressBar);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, AppGlideModule.HeifModel model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Fires for the full image, not the thumbnail, so the spinner
                                // stays until the real image is in.
                                onLocalImageReady(photoView, playView, progressBar, image);
                                return false;
                            }
                        }).into(photoView);
        }

        // Index 0 inserts the page at the bottom of the container's child order.
        container.addView(item, 0);

        // The transition page is sized to a screen-width square, e.g. 1080x1080 on a 1080 px wide
        // screen, until a load callback resets it to MATCH_PARENT.
        if(useSharedTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && position == transitionPosition) {
            setViewSize(photoView, ScreenUtils2.screenWidth(activity));
            activity.setStartPostTransition(photoView);
        }
        // Runs after every page, so only the first instantiated page can match; pages built later
        // by swiping load normally.
        transitionPosition = -1;

        return item;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key and the view are the same
        // object.
        return view == object;
    }

    @Override
    public void onClick(View v) {
        // The file comes from the pager's current item, not from the clicked view.
        DiskImageFile image = images.get(viewPager.getCurrentItem());
        switch (v.getId()) {
            case R.id.item_gallery_image_view:
                // Tapping the photo toggles full screen only for images, and only when the view's
                // context is the gallery activity.
                if(FileTypeUtil.isImage(image.getPath()) && v.getContext() instanceof GalleryActivity) {
                    ((GalleryActivity) v.getContext()).toggleFullScreen();
                }
                break;
            case R.id.item_gallery_play_image_view:
                if(FileTypeUtil.isVideo(image.getPath())) {
                    // Opens the player with the file's name as title and download URL index 0.
                    CustomVideoPlayerActivity.startVideoPlayer(v.getContext(), new File(image.getPath()).getName(),
                            image.getDownloadUrl(0));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets width and height to the same value: MATCH_PARENT to fill the page, or a pixel count for
     * a square.
     */
    private void setViewSize(ImageView view, int size) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = size;
        params.width = size;
        view.setLayoutParams(params);
    }

    private void onLocalImageReady(final ImageView view, final ImageView playView, ProgressBar progressBar, final DiskImageFile image) {
        setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar.setVisibility(View.GONE);
        // The 300 ms delay shows the play icon only after the loaded image has had time to appear;
        // non-video files keep it hidden.
        playView.postDelayed(new Runnable() {
            @Override
            public void run() {
                playView.setVisibility(FileTypeUtil.isVideo(image.getPath()) ? View.VISIBLE : View.GONE);
            }
        }, 300);
    }

    /**
     * Same flow as loadFileImage, but for a DeviceImageModel source instead of a local file.
     */
    private void loadImage(final ImageView view, final ImageView playView, AppGlideModule.DeviceImageModel model,
                           final DiskImageFile image, int position, int width, int height) {
        final Context context = view.getContext();
        DrawableTypeRequest<AppGlideModule.DeviceImageModel> fullRequest = Glide.with(context)
                .load(model);

        // The transition page uses the supplied placeholder; every other page gets a thumbnail
        // from the file data URL first.
        if(useSharedTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && position == transitionPosition && placeholder != null) {
            fullRequest.placeholder(placeholder);
        } else {
            DrawableRequestBuilder<String> thumbRequest = Glide.with(context)
                    .load(FileDataUrl.getFileDataUrl(image.getPath(), image.getSize()));
            fullRequest.thumbnail(thumbRequest
                    .override(ScreenUtils2.screenWidth(context), Integer.MIN_VALUE)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT);
                            return false;
                        }
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            if(e != null) e.printStackTrace();
                            setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT);
                            return false;
                        }
                    })
                    .fitCenter());
        }

        // When both sides reach the limit, the longer side takes priority. With a limit
        // of 4096, an 8000x6000 image gives 4096 x round(4096/8000*6000) = 4096 x 3072. A
        // 3000x5000 image gives round(4096/5000*3000) = 2458 x 4096.
        if(maxImageSize > 0) {
            // Limit the longer side to maxImageSize
            if(width >= maxImageSize && width >= height) {
                fullRequest.override(maxImageSize, Math.round((float)maxImageSize/width*height));
            } else if(height >= maxImageSize) {
                fullRequest.override(Math.round((float)maxImageSize/height*width), maxImageSize);
            } else {
                fullRequest.override(ScreenUtils2.screenWidth(context), Integer.MIN_VALUE);
            }

        } else {
            // A non-positive maxImageSize means no limit, so both sides load at original size.
            fullRequest.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        fullRequest.listener(new RequestListener<AppGlideModule.DeviceImageModel, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, AppGlideModule.DeviceImageModel model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT);
                playView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playView.setVisibility(FileTypeUtil.isVideo(image.getPath()) ? View.VISIBLE : View.GONE);
                    }
                },300);
                return false;
            }

            @Override
            public boolean onException(Exception e, AppGlideModule.DeviceImageModel model, Target<GlideDrawable> target, boolean isFirstResource) {
                if(e != null) e.printStackTrace();
                setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT);
                return false;
            }
        }).into(view);
    }

    private void loadFileImage(final ImageView view, final ImageView playView, File file,
                           final DiskImageFile image, int position, int width, int height) {
        final Context context = view.getContext();
        // Loads the saved copy; width and height are the bounds read in instantiateItem.
        DrawableTypeRequest<File> fullRequest = Glide.with(context).load(file);

        // Same placeholder-or-thumbnail choice as the remote branch of instantiateItem.
        if(useSharedTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && position == transitionPosition && placeholder != null) {
            fullRequest.placeholder(placeholder);
        } else {
            DrawableRequestBuilder<String> thumbRequest = Glide.with(context)
                    .load(FileDataUrl.getFileDataUrl(image.getPath(), image.getSize()));
            // The thumbnail still comes from the remote file data URL, so a quick preview can show
            // before the local file decodes.
            fullRequest.thumbnail(thumbRequest
                    .override(ScreenUtils2.screenWidth(context), Integer.MIN_VALUE)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT);
                            return false;
                        }
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            if(e != null) e.printStackTrace();
                            setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT);
                            return false;
                        }
                    })
                    .fitCenter());
        }

        // Example with limit 4096: a 4096x4096 file takes the first branch and stays 4096x4096; a
        // 2000x1500 file is under the limit on both sides and is sized to the screen width.
        if(maxImageSize > 0) {
            // Limit the longer side to maxImageSize
            if(width >= maxImageSize && width >= height) {
                fullRequest.override(maxImageSize, Math.round((float)maxImageSize/width*height));
            } else if(height >= maxImageSize) {
                fullRequest.override(Math.round((float)maxImageSize/height*width), maxImageSize);
            } else {
                fullRequest.override(ScreenUtils2.screenWidth(context), Integer.MIN_VALUE);
            }

        } else {
            fullRequest.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        fullRequest.listener(new RequestListener<File, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Fill size is restored and the play icon shown for videos after 300 ms, the same
                // result as the remote path.
                setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT);
                playView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playView.setVisibility(FileTypeUtil.isVideo(image.getPath()) ? View.VISIBLE : View.GONE);
                    }
                },300);
                return false;
            }

            @Override
            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                if(e != null) e.printStackTrace();
                // On failure the spinner is not touched, because this path hid it before loading.
                setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT);
                return false;
            }
        }).into(view);
    }

    /**
     * Shared failure handling for the remote full-image request: log, restore fill size and hide
     * the spinner.
     */
    private void onLoadError(Exception e, final ImageView imageView, ProgressBar progressBar) {
        if(e != null) e.printStackTrace();
        setViewSize(imageView, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar.setVisibility(View.GONE);
    }
}
