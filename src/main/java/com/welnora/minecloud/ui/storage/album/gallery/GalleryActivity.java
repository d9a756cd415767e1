/*
 * Shows a list of DiskImageFile items full screen in a ViewPager, with a title bar giving each
 * item's date and time, a bar that offers to download the original image, a file-action dialog and
 * optional HDMI casting. Callers launch it through start or startWithSharedElement. Those pass the
 * list in the Intent bundle, or for 100 or more items only through the static pendingImages field,
 * and onCreate reads it back and builds a GalleryAdapter. Page changes update the shared position
 * field, which gates every progress and bar update, so results for pages the user has left are
 * ignored. Originals download to a temp file that is renamed on success and then loaded into the
 * page with Glide, while EventBus events remove or append items as long as the screen is open.
 */
package com.welnora.minecloud.ui.storage.album.gallery;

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
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.BaseRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.SignCheckFileCallback;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;
import com.welnora.minecloud.manager.event.FileOperation;
import com.welnora.minecloud.manager.event.ImageGroups;
import com.welnora.minecloud.manager.event.NamePair;
import com.welnora.minecloud.manager.event.UploadRequest;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ImmersiveUtil;
import com.welnora.minecloud.util.NavigationBarHelper;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.TintedDrawables;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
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

//全屏显示图片
public final class GalleryActivity extends BaseActivity {

    /**
     * Appended to the target file name for an in-progress download; onSuccess renames the finished
     * temp file to the target name, and onDestroy deletes a leftover one.
     */
    private static final String TEMP_SUFFIX = ".temp";
    /**
     * Bundle keys shared by the two start methods and readIntentExtras; a missing position key
     * reads back as -1, which makes readIntentExtras finish the activity.
     */
    private static final String EXTRA_POSITION = "KEY_POSITION";
    private static final String EXTRA_IMAGES = "KEY_IMAGES";
    private static final String EXTRA_SCENE_TRANSITION = "KEY_SCENE_TRANSITION";
    
						/*下载原图的临时路径*/
	public static final String originalImageDir = AppApplication.getFileCacheDir();

    /**
     * Held statically so startWithSharedElement can hand the tapped thumbnail's drawable to the
     * new instance, which passes it on to GalleryAdapter; the weak reference means the static
     * field alone does not keep the drawable alive, and onDestroy clears it.
     */
    private static WeakReference<Drawable> transitionDrawable;   // 过度背景图片
    private static final int DEFAULT_VALUE = 1;
    /**
     * True only when launched by startWithSharedElement; start leaves the key out, so it reads
     * back as false.
     */
    private boolean sceneTransition;
    /**
     * Index of the page on screen, written by pageChangeListener; methods that receive a page
     * index compare it with this field and skip their work when the two differ.
     */
    private int position;
    /**
     * Page index at launch; finishAfterTransition compares it with position to decide whether the
     * return transition must be remapped onto the current page's image.
     */
    private int initialPosition;
    private List<DiskImageFile> images;
    private ViewPager viewPager;
    private GalleryAdapter adapter;
    /**
     * Set in the download's onBefore and cleared in its onAfter; read on the UI thread to refuse a
     * second download, and by onDestroy to cancel the running one.
     */
    private volatile boolean downloading;
    /**
     * File name of the image whose original is being downloaded, so onDestroy cleans up that
     * download's files rather than the current page's.
     */
    private String downloadFileName;
    private ViewGroup originalImageBar;
    /**
     * Largest texture edge reported by ScreenUtils2; images whose width or height reaches it are
     * drawn with a software layer, and a value of zero or less turns that check off.
     */
    private int maxImageSize;
    private ImageView backImageView;
    private ImageView editImageView;
    private TextView smallTitleView;
    private TextView subTitleView;
    private ViewGroup titleBar;
    private TextView originalImageText;
    private ViewGroup galleryContainer;
    private FileHandleDialog fileHandleDialog;

    /**
     * Shared by both start methods, so a call to either within 500 ms of the last accepted launch
     * is dropped; it is only updated when a launch goes ahead.
     */
    private static long lastClickTime;
    private static final long minClickInterval = 500;
    /**
     * Set by every launch whatever the list size; readIntentExtras uses it only when the bundle
     * carries no list, which is the case for 100 or more items, and then sets it to null.
     */
    private static volatile List<DiskImageFile> pendingImages;  // 当图片数量大于100个，不走putExtra逻辑
    /**
     * Runs on each page selection: records the new position, refreshes the title and the
     * original-image bar, broadcasts the selected path and, if an HDMI display is connected, casts
     * the new page.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (viewPager != null) {
                GalleryActivity.this.position = position;
                viewPager.setCurrentItem(position);
                //如果是视频，就显示title
                if (FileTypeUtil
                        .isVideo(images.get(position).getPath())) {
                    // On a video page, when isSystemUiVisible reports that the extra flags from
                    // setSystemUiFlags are active, toggleFullScreen switches back to the
                    // hideSystemUi flag set and brings the title bar back.
                    if (isSystemUiVisible()) {
                        toggleFullScreen();
                    }
                }

                updateDateText(position);
                updateOriginalImageState(position);

                // Announces the newly selected path on EventBus, keyed by this class name, for any
                // subscriber that tracks the open item.
                EventBus.getDefault().post(new NamePair(GalleryActivity.class.getName(), images.get(GalleryActivity.this.position).getPath()));
                View contanier = ButterKnife.findById(activity, R.id.gallery_container);
                if (contanier != null) {
                    // Resets the container to white on every page change, even when
                    // toggleFullScreen had made it black.
                    contanier.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
                }

                // Casting is considered only while VodUtil reports an HDMI connection; the state
                // query then answers asynchronously, and only code 0 with result 3 or 4 leads to
                // casting.
                if (VodUtil.getInstance().isHDMIStatusConnected(AppApplication.getInstance())) {
                    HDMICastingUtil.getInstance(activity).getHdmiState(UrlConstantsDevice.buildDefaultUrl(), new HDMICastingUtil.HDMIResultCallBack() {
                        @Override
                        public void onGetResult(int code, int result) {
                            XLLog.log("HDMI", "onPageSelected getHdmiState code : " + code + " , result : " + result);
                            if (code == 0) {
                                if (result == 4 || result == 3) {
                                    // The loading dialog stays up until the cast callback arrives;
                                    // both outcomes dismiss it, and a nonzero code also shows a
                                    // failure toast.
                                    showLoading(getResources().getString(R.string.vod_hdmi_casting_tips), true);
                                    // position here is the listener's parameter, captured by the
                                    // callbacks, so the page that was selected is the one cast
                                    // even if the field changes before the state reply arrives.
                                    String path = images.get(position).getPath();

                                    // Videos go through start with the path alone; any other file
                                    // goes through showPic together with the default device URL.
                                    if (FileTypeUtil.isVideo(path)) {
                                        HDMICastingUtil.getInstance(activity).start(path, new HDMICastingUtil.HDMICallBack() {
                                            @Override
                                            public void onGetOperation(int code, String msg) {
                                                XLLog.log("HDMI", "onPageSelected showVideo path ; " + path + " , code : " + code + " , msg : " + msg);
                                                if (code != 0) {
                                                    ToastUtil2.show(getResources().getString(R.string.vod_casting_fail));
                                                }
                                                dismissLoading();
                                            }
                                        });
                                    } else {
                                        HDMICastingUtil.getInstance(activity).showPic(UrlConstantsDevice.buildDefaultUrl(), path, new HDMICastingUtil.HDMICallBack() {
                                            @Override
                                            public void onGetOperation(int code, String msg) {
                                                XLLog.log("HDMI", "onPageSelected showPic path ; " + path + " , code : " + code + " , msg : " + msg);
                                                if (code != 0) {
                                                    ToastUtil2.show(getResources().getString(R.string.vod_casting_fail));
                                                }
                                                dismissLoading();
                                            }
                                        });
                                    }

                                }
                            }
                        }
                    });
                }

            }
        }
    };


    /**
     * On API 21 and up, hides a video page's play icon before the exit animation. When the user
     * has swiped away from the launch page, it also returns the current image's transition name as
     * the result and remaps the shared element to that image.
     */
    @Override
    public void finishAfterTransition() {
        // With no images there is no page to map, so the default finish runs directly.
        if (images == null || images.isEmpty()) {
            super.finishAfterTransition();
            return;
        }

        if (Build.VERSION.SDK_INT >= 21) { // compatibility
            if (FileTypeUtil.isVideo(images.get(viewPager.getCurrentItem()).getPath())) {
                View view = adapter.getPageView(viewPager, position);

                View playImageView = ButterKnife.findById(view, R.id.item_gallery_play_image_view);
                playImageView.setVisibility(View.GONE);
            }
            Intent data = new Intent();

            // If position still equals initialPosition, the mapping set up at launch already
            // matches, and no result is set.
            if (initialPosition != position) {
                View view = adapter.getPageView(viewPager, position);
                View imageView = ButterKnife.findById(view, R.id.item_gallery_image_view);

                // Sent under the key exit_transition_name so the launching activity can find the
                // matching thumbnail for the return animation.
                data.putExtra("exit_transition_name", imageView.getTransitionName());

                setResult(RESULT_OK, data);
                setTransitionCallback(imageView);
            }
        }
        super.finishAfterTransition();
    }

    /**
     * A back press while the setSystemUiFlags flags are active only returns to the hideSystemUi
     * flag state with the title bar shown; the next press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (images == null || images.isEmpty()) {
            super.onBackPressed();
        } else {
            if (isSystemUiVisible()) {
                toggleFullScreen();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /**
             * 查看原图
             */
            case R.id.gallery_view_original_image_bar:
                loadOriginalImage();
                break;
            /**
             * 返回
             */
            case R.id.back_image_view:
                onBackPressed();
                break;
            /**
             * 更多功能
             */
            case R.id.edit_image_view:
                showFileHandleDialog();
                break;
        }


    }

    /**
     * The steps run in a fixed order. The enter transition is postponed until
     * setStartPostTransition sees a view about to draw, the cache directories exist before any
     * download, and views are bound before readIntentExtras and setupAdapter use them. If
     * readIntentExtras finishes the activity for lack of images, setupAdapter returns early.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            postponeEnterTransition();
        }
        EventBus.getDefault().register(this);
        maxImageSize = ScreenUtils2.getMaxTextureSize();

        setContentView(R.layout.activity_gallery);
        hideSystemUi();
        ensureCacheDirs();
        initViews();
        readIntentExtras();
        setupAdapter();
    }

    /**
     * Binds the title bar and the original-image bar once. The title bar's top margin grows by the
     * status bar height, and the other bar's bottom margin by the navigation bar height when one
     * exists, because the layout flags let content draw under those bars.
     */
    private void initViews() {
        ButterKnife.findById(this, R.id.bar_bottom_line).setVisibility(View.GONE);
        galleryContainer = ButterKnife.findById(this, R.id.gallery_container);

        titleBar = ButterKnife.findById(this, R.id.gallery_title_bar);
        backImageView = ButterKnife.findById(this, R.id.back_image_view);
        backImageView.setOnClickListener(this);
        editImageView = ButterKnife.findById(this, R.id.edit_image_view);
        editImageView.setVisibility(View.VISIBLE);
        editImageView.setImageDrawable(TintedDrawables.createTintedDrawable(activity, R.drawable.btn_more, -1));
        editImageView.setOnClickListener(this);

        View searchImageView = ButterKnife.findById(this, R.id.search_image_view);
        searchImageView.setVisibility(View.GONE);
        ButterKnife.findById(this, R.id.title_text_view).setVisibility(View.GONE);
        smallTitleView = ButterKnife.findById(this, R.id.small_title_text_view);
        smallTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        smallTitleView.setTypeface(null, Typeface.BOLD);
        smallTitleView.setVisibility(View.VISIBLE);
        subTitleView = ButterKnife.findById(this, R.id.sub_title_text_view);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        subTitleView.setVisibility(View.VISIBLE);
        viewPager = ButterKnife.findById(this, R.id.gallery_view_pager);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        originalImageBar = ButterKnife.findById(this, R.id.gallery_view_original_image_bar);
        originalImageBar.setOnClickListener(this);
        originalImageText = ButterKnife.findById(this, R.id.gallery_view_original_image_text_view);

        ((ViewGroup.MarginLayoutParams) titleBar.getLayoutParams()).topMargin += ScreenUtils2.statusBarHeight(activity);
        if (NavigationBarHelper.hasNavigationBar(activity)) {
            ((ViewGroup.MarginLayoutParams) originalImageBar.getLayoutParams()).bottomMargin += ScreenUtils2.navigationBarHeight(activity);
        }

    }

    /**
     * Throws if started without an Intent or without extras. The list comes from the bundle when
     * it holds one, otherwise from pendingImages, and either way it is copied into a new ArrayList
     * so later removals and additions from events leave the caller's list unchanged.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            throw new RuntimeException();
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            throw new RuntimeException();
        }

        if (bundle.containsKey(EXTRA_IMAGES)) {
            images = new ArrayList<>((List<DiskImageFile>) bundle.getSerializable(EXTRA_IMAGES));
        } else if (pendingImages != null) {
            images = new ArrayList<>(pendingImages);
        }

        // Cleared after every read so a later launch cannot pick up a stale list.
        pendingImages = null;
        position = bundle.getInt(EXTRA_POSITION, -1);
        initialPosition = position;
        sceneTransition = bundle.getBoolean(EXTRA_SCENE_TRANSITION, false);

        // A missing list, an empty list or the -1 default position ends the activity; finish only
        // takes effect after onCreate returns, so setupAdapter still runs and guards itself
        // against an empty list.
        if (images == null || images.isEmpty() || position == -1) {
            XLLog.print("mImages == null || mImages.isEmpty() || mPosition == -1");

            finish();
        }
    }


    /**
     * Builds the adapter with the launch index, the transition flag and the static drawable if the
     * weak reference still holds one. The listener is added before setCurrentItem, and the title
     * and bar are filled in directly here for the first page.
     */
    private void setupAdapter() {
        if (images == null || images.isEmpty()) {
            return;
        }

        adapter = new GalleryAdapter(viewPager, images, this, initialPosition, sceneTransition,
                                     transitionDrawable == null ? null : transitionDrawable.get());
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
     * Sets exactly these three layout flags, which let content draw behind the status and
     * navigation bars without hiding them; isSystemUiVisible compares against this same
     * combination.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


    }

    /**
     * True whenever the decor flags differ from the exact set that hideSystemUi applies, for
     * example after setSystemUiFlags adds HIDE_NAVIGATION and IMMERSIVE; changing either flag set
     * without the other changes this result.
     */
    private boolean isSystemUiVisible() {
        return getWindow().getDecorView().getSystemUiVisibility() !=
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Hides the navigation bar in IMMERSIVE mode, and where ImmersiveUtil reports no support it
     * also adds FULLSCREEN to hide the status bar. Both combinations differ from the hideSystemUi
     * set, so isSystemUiVisible returns true afterwards.
     */
    private void setSystemUiFlags() {
        if (ImmersiveUtil.isSupported()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Shifts the timestamp forward one day and asks whether that falls today; for example, 23:00
     * yesterday plus 24 hours is 23:00 today.
     */
    private boolean isYesterday(long date) {
        return DateUtils.isToday(date + DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Compares the calendar year of now with that of the timestamp in the default time zone; the
     * same Calendar is reused, so the current year must be read before setTimeInMillis.
     */
    private boolean isSameYear(long date) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(date);
        return calendar.get(Calendar.YEAR) == year;
    }

    /**
     * The small title shows a relative or short date, and the subtitle shows the time of day. The
     * checks run in order: 0 means unknown, then today, then yesterday, then the same year without
     * the year shown, and any other year with it; a picture from March of last year, for example,
     * shows month, day and year.
     */
    private void updateDateText(int position) {
        long date = images.get(position).lastModified();
        if (date == 0) {
            smallTitleView.setText(R.string.unknown_date);
        } else if (DateUtils.isToday(date)) {
            smallTitleView.setText(R.string.today);
        } else if (isYesterday(date)) {
            smallTitleView.setText(R.string.yesterday);
        } else if (isSameYear(date)) {
            smallTitleView.setText(DateUtils.formatDateTime(
                    activity, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        } else {
            smallTitleView.setText(DateUtils.formatDateTime(
                    activity, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        }
        subTitleView.setText(DateUtils.formatDateTime(activity, date,
                                                      DateUtils.FORMAT_SHOW_TIME));
    }

    /**
     * Acts only for the page on screen. When the original already exists in the album or cache
     * directory, the bar is hidden. Otherwise it shows only in the hideSystemUi flag state and
     * only if the page view lacks the item_gallery tag, which the Glide listeners set after a
     * successful original load; its text appends the file size with one decimal.
     */
    private void updateOriginalImageState(int position) {
        if (this.position != position) {
            return;
        }

        DiskImageFile image = images.get(position);
        File cacheFile = new File(originalImageDir, FileUtils.getFileName(image.getPath()));
        File albumFile = new File(AppApplication.getAlbumDir(), FileUtils.getFileName(image.getPath()));
        // The album copy is preferred when both exist.
        File targetFile = albumFile.exists() ? albumFile : cacheFile;

        if (targetFile.exists()) {//已经存在
            updateOriginalImageBar(position, false);
        } else {
            View view = adapter.getCurrentPageView(viewPager);
            updateOriginalImageBar(position,
                                   !isSystemUiVisible() && (view == null || view.getTag(R.id.item_gallery) == null));
            String text = getString(R.string.view_original_image) + "(" + StorageInfo
                    .formatSizeWithPrecision(image.getSize(), 1) + ")";
            originalImageText.setText(text);
        }
    }

    /**
     * Looks the view up by index rather than taking the current page, so a download's callbacks
     * reach the page that started it; does nothing when no view exists for that index.
     */
    private void setProgressVisible(int position, boolean visible) {
        View view = adapter.getPageView(viewPager, position);
        if (view != null) {
            ProgressBar progressBar = ButterKnife.findById(view, R.id.item_gallery_progress_bar);
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Repeats the current-page check so callers with a stale index have no effect; video pages
     * never show the bar, whatever visible says.
     */
    private void updateOriginalImageBar(int position, boolean visible) {
        if (this.position != position) {
            return;
        }


        if (FileTypeUtil.isVideo(images
                                                            .get(position).getPath())) { //视频没有右下角提示
            originalImageBar.setVisibility(View.GONE);
        } else {
            originalImageBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Creates the original-image cache directory and the album directory if they are missing; a
     * failed createNewFile is only logged.
     */
    private void ensureCacheDirs() {

        File dir = new File(originalImageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // An empty .nomedia file makes the Android media scanner skip the cache directory; the
        // album directory gets none.
        File nomedia = new File(dir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File albumDir = new File(AppApplication.getAlbumDir());
        if (!albumDir.exists()) {
            albumDir.mkdirs();
        }
    }

    /**
     * Ignored for pages that are no longer on screen. Progress is a fraction: 0.456 becomes
     * Math.round(45.6) = 46 and shows "46%", while exactly 1.0 shows the completed text instead.
     */
    private void showDownloadProgress(int position, float progress) {
        if (this.position != position) {
            return;
        }

        View view = adapter.getCurrentPageView(viewPager);
        if (view != null) {
            ProgressBar progressBar = ButterKnife.findById(view, R.id.item_gallery_progress_bar);
            progressBar.setVisibility(View.VISIBLE);
        }

        // The bar is shown only in the hideSystemUi flag state and stays hidden on video pages.
        updateOriginalImageBar(position, !isSystemUiVisible());

        if (progress == 1.0F) {
            originalImageText.setText(R.string.completed);
        } else {
            originalImageText.setText(String.format(Locale.getDefault(), "%d%s",
                                                    Math.round(progress * 100), "%"));
        }
    }

    /**
     * Needs a device connection and no other download running. If the original is already on disk,
     * it is loaded straight into the current page; otherwise it is downloaded first to a temp
     * file. Every callback uses pagePostion, the index at the time of the tap, so it affects that
     * page even after the user swipes away.
     */
    private void loadOriginalImage() {
        if (!UrlConstantsDevice.isAnyConnected()) {
            ToastUtil2.show(activity.getResources()
                                              .getString(R.string.msg_error_page_network));
            return;
        }

        if (downloading) {
            return;
        }

        final int pagePostion = position;

        DiskImageFile image = images.get(pagePostion);
        File cacheFile = new File(originalImageDir, FileUtils.getFileName(image.getPath()));
        File albumFile = new File(AppApplication.getAlbumDir(),
                                  FileUtils.getFileName(image.getPath()));

        // When neither copy exists this is the cache file, so new downloads always land in
        // originalImageDir, which is where onDestroy looks for leftovers.
        final File targetFile = albumFile.exists() ? albumFile : cacheFile;

        if (targetFile.exists()) {//如果已经下载过
            final View pageView = adapter.getCurrentPageView(viewPager);
            final ImageView imageView = ButterKnife
                    .findById(pageView, R.id.item_gallery_image_view);

            // Reads only the header to get the dimensions without decoding pixels; with
            // maxImageSize 4096, for example, a 5000 by 3000 image gets a software layer and a
            // 4000 by 3000 one a hardware layer.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(targetFile.getPath(), options);

            int height = options.outHeight;
            int width = options.outWidth;

            if (maxImageSize > 0 && (width >= maxImageSize || height >= maxImageSize)) {
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                //尺寸过大的图片使用软件图层
            } else {
                imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            // Integer.MIN_VALUE for both sizes is Glide's SIZE_ORIGINAL, so the full resolution is
            // decoded rather than the view size, and the current drawable stays as the placeholder
            // so no blank frame appears. Both listener methods return false so that Glide still
            // sets the result or the error on the target.
            Glide.with(getApplicationContext())
                 .load(targetFile)
                 .placeholder(imageView.getDrawable()).override(Integer.MIN_VALUE, Integer.MIN_VALUE).listener(new RequestListener<File, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // The tag marks the page as showing its original; updateOriginalImageState
                    // checks it to keep the bar hidden.
                    pageView.setTag(R.id.item_gallery, new Object());
                    setProgressVisible(pagePostion, false);
                    updateOriginalImageState(pagePostion);

                    return false;
                }

                @Override
                public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    pageView.setTag(R.id.item_gallery, null);
                    setProgressVisible(pagePostion, false);
                    updateOriginalImageState(pagePostion);

                    return false;
                }
            }).fitCenter()
                 .into(imageView);
        } else {
            // Kept beside the target with the .temp suffix, so the target name only exists after a
            // complete transfer. The name is recorded so onDestroy can delete the right files even
            // after the user has swiped to another page.
            final File tempFile = new File(targetFile.getParent(), targetFile.getName() + TEMP_SUFFIX);
            downloadFileName = targetFile.getName();
            // Tagged with this activity so that onDestroy can cancel the request through
            // cancelTag(this).
            OkGo.get(image.getDownloadUrl(0)).tag(this).execute(new
                                                                                       SignCheckFileCallback(
                                                                                               tempFile.getParent(),
                                                                                               tempFile.getName()) {
                                                                                           @Override
                                                                                           public void onBefore(BaseRequest request) {

                                                                                               // A temp file left by an earlier attempt is removed
                                                                                               // before the new transfer writes to the same name.
                                                                                               if (
                                                                                                       tempFile
                                                                                                               .exists()) {

                                                                                                   tempFile
                                                                                                           .delete();
                                                                                               }

                                                                                               downloading = true;
                                                                                           }

                                                                                           @Override
                                                                                           public void onAfter(
                                                                                                   File file,
                                                                                                   Exception e) {

                                                                                               downloading = false;

                                                                                           }

                                                                                           @Override
                                                                                           public
                                                                                           void downloadProgress(
                                                                                                   long currentSize,
                                                                                                   long totalSize,
                                                                                                   float progress,
                                                                                                   long networkSpeed) {
                                                                                               // Called for each progress report;
                                                                                               // showDownloadProgress drops it once pagePostion is
                                                                                               // no longer the current page.
                                                                                               showDownloadProgress(
                                                                                                       pagePostion,
                                                                                                       progress);
                                                                                           }

                                                                                           @Override
                                                                                           public
                                                                                           void onSuccess(
                                                                                                   File file,
                                                                                                   Call call,
                                                                                                   final Response response) {
                                                                                               // The target name only comes into existence here, so
                                                                                               // the exists() checks in updateOriginalImageState
                                                                                               // and toggleFullScreen switch to "already downloaded"
                                                                                               // only after a complete transfer.
                                                                                               file.renameTo(
                                                                                                       targetFile);

                                                                                               //通知媒体库扫描下载后的文件
                                                                                               MediaScannerConnection
                                                                                                       .scanFile(
                                                                                                               getApplicationContext(),
                                                                                                               new String[]{
                                                                                                                       targetFile
                                                                                                                               .getAbsolutePath()},
                                                                                                               null,
                                                                                                               null);

                                                                                               // The finished original is loaded only if the
                                                                                               // adapter still returns a view for the page that
                                                                                               // started the download; the bounds check, layer
                                                                                               // choice and Glide settings match the
                                                                                               // already-downloaded branch above.
                                                                                               final View view = adapter
                                                                                                       .getPageView(
                                                                                                               viewPager,
                                                                                                               pagePostion);
                                                                                               if (
                                                                                                       view !=
                                                                                                               null) {
                                                                                                   final ImageView
                                                                                                           imageView =
                                                                                                           ButterKnife
                                                                                                                   .findById(
                                                                                                                           view,
                                                                                                                           R.id.item_gallery_image_view);

                                                                                                   BitmapFactory.Options options = new BitmapFactory.Options();
                                                                                                   options.inJustDecodeBounds = true;
                                                                                                   BitmapFactory
                                                                                                           .decodeFile(
                                                                                                                   targetFile
                                                                                                                           .getPath(),
                                                                                                                   options);

                                                                                                   int height = options.outHeight;
                                                                                                   int width = options.outWidth;
                                                                                                   if (
                                                                                                           maxImageSize >
                                                                                                                   0
                                                                                                                   &&
                                                                                                                   (width >=
                                                                                                                           maxImageSize
                                                                                                                           ||
                                                                                                                           height >=
                                                                                                                                   maxImageSize)) {
                                                                                                       imageView
                                                                                                               .setLayerType(
                                                                                                                       View.LAYER_TYPE_SOFTWARE,
                                                                                                                       null);
                                                                                                       //尺寸过大的图片使用软件图层
                                                                                                   } else {
                                                                                                       imageView
                                                                                                               .setLayerType(
                                                                                                                       View.LAYER_TYPE_HARDWARE,
                                                                                                                       null);
                                                                                                   }
                                                                                                   Glide
                                                                                                           .with(getApplicationContext())
                                                                                                           .load(targetFile)
                                                                                                           .placeholder(imageView
                                                                                                                      .getDrawable())
                                                                                                           .override(Integer.MIN_VALUE,
                                                                                                              Integer.MIN_VALUE)
                                                                                                           .listener(
                                                                                                                   new RequestListener<File, GlideDrawable>() {
                                                                                                                       @Override
                                                                                                                       public
                                                                                                                       boolean onResourceReady(
                                                                                                                               GlideDrawable resource,
                                                                                                                               File model,
                                                                                                                               Target<GlideDrawable> target,
                                                                                                                               boolean isFromMemoryCache,
                                                                                                                               boolean isFirstResource) {
                                                                                                                           view.setTag(
                                                                                                                                   R.id.item_gallery,
                                                                                                                                   new Object());
                                                                                                                           setProgressVisible(
                                                                                                                                   pagePostion,
                                                                                                                                   false);
                                                                                                                           updateOriginalImageState(
                                                                                                                                   pagePostion);

                                                                                                                           return false;
                                                                                                                       }

                                                                                                                       @Override
                                                                                                                       public
                                                                                                                       boolean onException(
                                                                                                                               Exception e,
                                                                                                                               File model,
                                                                                                                               Target<GlideDrawable> target,
                                                                                                                               boolean isFirstResource) {
                                                                                                                           if (
                                                                                                                                   e !=
                                                                                                                                           null) {
                                                                                                                               e.printStackTrace();
                                                                                                                           }
                                                                                                                           view.setTag(
                                                                                                                                   R.id.item_gallery,
                                                                                                                                   null);
                                                                                                                           setProgressVisible(
                                                                                                                                   pagePostion,
                                                                                                                                   false);
                                                                                                                           updateOriginalImageState(
                                                                                                                                   pagePostion);

                                                                                                                           return false;
                                                                                                                       }
                                                                                                                   }
                                                                                                           )
                                                                                                           .fitCenter()
                                                                                                           .into(imageView);
                                                                                               }
                                                                                           }

                                                                                           @Override
                                                                                           public
                                                                                           void onError(
                                                                                                   Call call,
                                                                                                   Response response,
                                                                                                   Exception e) {
                                                                                               // On failure the page loses the original tag, the
                                                                                               // spinner is hidden, and updateOriginalImageState
                                                                                               // brings back the bar with the size text, so the
                                                                                               // user can tap again once onAfter has cleared
                                                                                               // downloading.
                                                                                               ToastUtil2
                                                                                                       .show(R.string
                                                                                                                          .view_original_image_error);
                                                                                               View view = adapter
                                                                                                       .getPageView(
                                                                                                               viewPager,
                                                                                                               pagePostion);
                                                                                               if (
                                                                                                       view !=
                                                                                                               null) {
                                                                                                   view.setTag(
                                                                                                           R.id.item_gallery,
                                                                                                           null);
                                                                                               }
                                                                                               setProgressVisible(
                                                                                                       pagePostion,
                                                                                                       false);

                                                                                               updateOriginalImageState(
                                                                                                       pagePostion);
                                                                                           }

                                                                                       }
                                                                               );
        }
    }

    /**
     * Keeps at most one dialog open: any open one is dismissed before a new one is built for the
     * current image in cloud mode.
     */
    private void showFileHandleDialog() {
        if (fileHandleDialog != null && fileHandleDialog.isShowing()) {
            fileHandleDialog.dismiss();
        }
        fileHandleDialog = new FileHandleDialog(activity);
        fileHandleDialog.setCloudMode(true);
        fileHandleDialog.showFile(images.get(position));
        fileHandleDialog.show();

        fileHandleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A late dismissal of an older dialog must not clear the field that now holds a
                // newer one, so only the matching instance resets it.
                if (fileHandleDialog == dialog) {
                    fileHandleDialog = null;
                }
            }
        });


    }

    /**
     * Switches between two states. From the setSystemUiFlags state it restores the hideSystemUi
     * flags, shows the title bar on white, and shows the original-image bar only if no original is
     * on disk. Otherwise it applies setSystemUiFlags, hides both bars and turns the background
     * black.
     */
    public void toggleFullScreen() {
        if (isSystemUiVisible()) {
            hideSystemUi();

            DiskImageFile image = images.get(position);
            File cacheFile = new File(originalImageDir, FileUtils.getFileName(image.getPath()));
            File albumFile = new File(AppApplication.getAlbumDir(), FileUtils.getFileName(image.getPath()));
            File targetFile = albumFile.exists() ? albumFile : cacheFile;
            updateOriginalImageBar(position, !targetFile.exists());
            setTitleBarVisible(true);

            galleryContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));

        } else {
            setSystemUiFlags();
            updateOriginalImageBar(position, false);
            setTitleBarVisible(false);

            galleryContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
        }
    }

    private void setTitleBarVisible(boolean visible) {
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces whatever pairs the framework proposes with the single given view, so the return
     * animation targets the image now on screen rather than the one tapped at launch.
     */
    @TargetApi(21)
    private void setTransitionCallback(final View view) {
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

    /**
     * Resumes the enter transition postponed in onCreate once the given view is about to draw for
     * the first time. The listener removes itself so it fires only once, and it returns false to
     * skip that frame, so the transition starts from the laid-out view.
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
     * 图集活动（带共享元素过渡动画）
     *
     * @param activity
     * @param view 当前播放的图片的控件 过渡动画用到的
     * @param images 图片列表
     * @param position 当前显示的图片的下标
     */
    @RequiresApi(api = 21)
    public static void startWithSharedElement(Activity activity, View view,
            List<DiskImageFile> images, int position) {
        //防止短时间内多次点击
        long time = System.currentTimeMillis();
        // Example: a launch accepted at 1000 ms blocks a call at 1400 ms, since the gap of 400 is
        // not over 500, and allows one at 1501 ms.
        if (time - lastClickTime <= minClickInterval) {
            return;
        }
        if (images == null || images.isEmpty()) {
            return;
        }
        lastClickTime = time;

        // Set before the size check so that lists of 100 or more still reach the activity; only
        // smaller lists also travel in the bundle.
        GalleryActivity.pendingImages = images;
        // The view must be an ImageView; its drawable is wrapped and mutated before the static
        // field holds it for the new activity.
        transitionDrawable = new WeakReference<>(
                DrawableCompat.wrap(((ImageView) view).getDrawable()).mutate());
        Intent intent = new Intent(activity, GalleryActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_POSITION, position);
        if (images.size() < 100) {
            bundle.putSerializable(EXTRA_IMAGES, (Serializable) images);
        }
        bundle.putBoolean(EXTRA_SCENE_TRANSITION, true);

        intent.putExtras(bundle);
        // Started for a result with request code 0 so that the exit_transition_name set in
        // finishAfterTransition comes back to the caller; the scene transition pairs the view with
        // its own transition name.
        activity.startActivityForResult(intent,
                                        0,
                                        ActivityOptions.makeSceneTransitionAnimation(activity, view, view.getTransitionName()).toBundle());

    }

    /**
     * 跳转到图集活动（无过渡动画）
     *
     * @param context
     * @param images（图片列表）
     * @param position （当前预览图片的下标）
     */
    public static void start(Context context, List<DiskImageFile> images, int position) {
        //防止短时间内多次点击
        long time = System.currentTimeMillis();
        if (time - lastClickTime <= minClickInterval) {
            return;
        }
        if (images == null || images.isEmpty()) {
            return;
        }
        lastClickTime = time;

        // Uses the same debounce and list hand-off as startWithSharedElement, but a plain
        // startActivity without the scene-transition key, so sceneTransition reads false.
        GalleryActivity.pendingImages = images;
        Intent intent = new Intent(context, GalleryActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_POSITION, position);
        if (images.size() < 100) {
            bundle.putSerializable(EXTRA_IMAGES, (Serializable) images);
        }

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Called on the main thread, as EventBus does for the onEventMainThread name. An UploadRequest
     * with exactly one path equal to the current image removes that image, and ImageGroups appends
     * new image entries.
     */
    public void onEventMainThread(ApiResponse response) {

        if (response instanceof FileOperation) {

        } else if (response instanceof UploadRequest) {
            List<String> paths = ((UploadRequest) response).getPaths();
            if (paths == null || paths.size() != 1) {
                return;
            }
            String path = paths.get(0);
            // The current page is first animated to a neighbour; after 400 ms the item is removed
            // and the pager jumps without animation to the old index. For example, with five
            // images on index 2, the pager slides to 3, index 2 is removed, the former index 3
            // moves to 2, and setCurrentItem(2) keeps that picture in view.
            if (TextUtils.equals(path, images.get(position).getPath())) {
                //先切换页 再setData
                int nextPosition = -2;
                // A single image leaves nothing to show, so the activity finishes and nextPosition
                // stays at -2, which skips the delayed removal.
                if (images.size() == 1) {
                    finish();
                } else if (position == 0) {
                    nextPosition = position;
                    viewPager.setCurrentItem(position + 1, true);
                } else if (position == images.size() - 1) {
                    // The last page has no next neighbour, so the slide goes to position - 1
                    // instead.
                    nextPosition = position;
                    viewPager.setCurrentItem(position - 1, true);
                } else {
                    nextPosition = position;
                    viewPager.setCurrentItem(position + 1, true);
                }

                if (nextPosition != -2) {
                    // Captured as a local because pageChangeListener rewrites position during the
                    // slide.
                    final int delay = nextPosition;
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            images.remove(delay);
                            adapter.setImages(images);
                            viewPager.setCurrentItem(delay, false);
                        }
                    }, 400);
                }
            }
        } else if (response instanceof ImageGroups) {
            // Flattens the groups in order, keeps only entries whose path FileTypeUtil treats as
            // an image, and builds a DiskImageFile from each entry's path, parsed time in
            // milliseconds and size, copying the rotation as well.
            List<List<DevGetImgRequest.MyResponse.MyImgInfo>> addGroups = ((ImageGroups) response).groups;
            List<DiskImageFile> imgFiles = new ArrayList<>();
            int size = addGroups.size();
            for (int i = 0; i < size; i++) {
                int groupSize = addGroups.get(i).size();
                for (int j = 0; j < groupSize; j++) {
                    if (FileTypeUtil.isImage(addGroups.get(i).get(j).path)) {
                        DiskImageFile file = new DiskImageFile(addGroups.get(i).get(j).path, 2,
                                                               StringUtils.parseDate(addGroups.get(i).get(j).time).getTime(),
                                                               addGroups.get(i).get(j).size, 0);
                        file.setRotation(addGroups.get(i).get(j).rotation);// 添加图片旋转角度
                        imgFiles.add(file);
                    }
                }
            }
            // New items go to the end of the list, so the indices of pages already shown,
            // including position, do not shift; the adapter is refreshed only when something was
            // added.
            if (!imgFiles.isEmpty()) {
                images.addAll(imgFiles);
                adapter.setImages(images);
            }
        }
    }

    /**
     * Tears down in order: the shared-element callback, the EventBus subscription, any open
     * dialog, a running download with its partial files, the static transition drawable and the
     * page listener. super.onDestroy runs last, and any exception it throws is only logged.
     */
    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= 21) {
            this.setEnterSharedElementCallback((SharedElementCallback) null);
        }
        EventBus.getDefault().unregister(this);
        if (fileHandleDialog != null && fileHandleDialog.isShowing()) {
            fileHandleDialog.dismiss();
        }

        if (downloading) {
            downloading = false;
            // Cancels by the tag set in loadOriginalImage, then deletes the cache copy and temp
            // file named after the image being downloaded.
            OkGo.getInstance().cancelTag(this);
            if (downloadFileName != null) {
                File lowerResFile = new File(originalImageDir, downloadFileName);
                if (lowerResFile.exists()) {
                    lowerResFile.delete();
                }

                File tempFile = new File(originalImageDir, downloadFileName + TEMP_SUFFIX);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }

        // Clears the static reference so the next launch has no drawable unless
        // startWithSharedElement sets a new one.
        if (transitionDrawable != null) {
            transitionDrawable.clear();
            transitionDrawable = null;
        }

        removePageListener();
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
