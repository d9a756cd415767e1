/*
 * Shows local image files full-screen in a pager, one zoomable PhotoView per page, under a title
 * bar that gives the position or name and a date. readIntentExtras builds files and currentIndex
 * from one of three launch forms, initViews binds the views, and showImages fills the pager. In
 * edit mode the tick icon adds or removes currentIndex in selectedPositions. onBackPressed returns
 * that selection through ImageSelectionHolder in vast-edit mode, or through a selectlist extra
 * otherwise. Tapping a page toggles the title bar, and each page change updates currentIndex and
 * refreshes the title, date and tick.
 */
package com.welnora.minecloud.ui.upload.imgviewer;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.NoScrollViewPager;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LocalImageViewerActivity extends BaseActivity {
    private View titleBar;
    private TextView titleText;
    private TextView subTitleText;
    private ImageView selectImageView;
    private NoScrollViewPager viewPager;
    /**
     * Images in page order; a pager position is always an index into this list.
     */
    private List<File> files;
    /**
     * Index into files of the visible page. readIntentExtras sets it at launch and onPageSelected
     * sets it afterwards; it stays at 0 when no requested index matches.
     */
    private int currentIndex;
    private boolean editMode;
    /**
     * Ticked indexes into files. Only the two list branches of readIntentExtras create it, and it
     * is only read when editMode is true, so the single-path mode never touches it while it is
     * null.
     */
    private Set<Integer> selectedPositions;
    //相册模式, 无限个
    private boolean vastEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor needs API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.color_333333));
        }
        setContentView(R.layout.activity_local_image_viewer);
        readIntentExtras();
        initViews();
        // showImages needs files and currentIndex from readIntentExtras and the views from
        // initViews, so this order is fixed.
        showImages();
    }

    /**
     * The launch form is picked in this order: isVastEdit, then a non-empty imglist, then a single
     * imagepath. Any exception is only printed and leaves files as far as it was built, possibly
     * null or empty, which showImages then reports with a toast instead of showing pages.
     */
    private void readIntentExtras() {
        try {
            if (getIntent() != null) {

                vastEdit = getIntent().getBooleanExtra("isVastEdit", false);
                List<String> paths = getIntent().getStringArrayListExtra("imglist");
                if (vastEdit) {
                    editMode = true;
                    // The imglist extra is ignored here, and paths come from the holder filled by
                    // startVastEdit. If that list is null, files is already an empty list when
                    // paths.size() throws, so the viewer shows the toast.
                    paths = ImageSelectionHolder.getInstance().imagePaths;
                    int requestedIndex = ImageSelectionHolder.getInstance().currentIndex;
                    List<Integer> selected = ImageSelectionHolder.getInstance().selectedPositions;
                    files = new ArrayList<File>();
                    selectedPositions = new HashSet<>();
                    for (int i = 0; i < paths.size(); i++) {
                        String path = paths.get(i);
                        File file = new File(path);
                        // A requestedIndex outside 0 to size-1 never matches, so the viewer opens
                        // on the first image.
                        if (requestedIndex == i) {
                            currentIndex = i;
                        }
                        if (selected != null && selected.contains(i)) {
                            selectedPositions.add(i);
                        }
                        files.add(file);
                    }
                } else if (paths != null && !paths.isEmpty()) {
                    int index = getIntent().getIntExtra("index", 0);
                    editMode = getIntent().getBooleanExtra("isEditMode", false);
                    List<Integer> selectlist = getIntent().getIntegerArrayListExtra("selectlist");
                    files = new ArrayList<File>();
                    selectedPositions = new HashSet<>();
                    for (int i = 0; i < paths.size(); i++) {
                        String path = paths.get(i);
                        File file = new File(path);
                        // Edit mode keeps every path, missing files included, so positions match
                        // the caller's list and the returned selectlist indexes refer to the same
                        // entries.
                        if (editMode) {
                            if (index == i) {
                                currentIndex = i;
                            }
                            if (selectlist != null && selectlist.contains(i)) {
                                selectedPositions.add(i);
                            }
                            files.add(file);
                        } else {
                            // View mode drops missing files, directories and non-images, so the
                            // start index is remapped to the filtered position. For paths [a,
                            // missing, c] with index 2, c is stored at files index 1 and
                            // currentIndex becomes 1.
                            if (file.exists() && !file.isDirectory() && FileTypeUtil.isImage(file.getName())) {
                                if (index == i) {
                                    currentIndex = files.size();
                                }
                                files.add(file);
                            }
                        }
                    }
                } else {
                    editMode = false;
                    String imagepath = getIntent().getStringExtra("imagepath");
                    if (!TextUtils.isEmpty(imagepath) && FileTypeUtil.isImage(imagepath)) {
                        File file = new File(imagepath);
                        if (file.exists()) {
                            files = new ArrayList<File>();
                            // Pages through every image in the opened file's folder, in listFiles
                            // order, and uses the opened file's own position as currentIndex; a
                            // folder that can't be listed leaves files empty.
                            File[] subFiles = file.getParentFile().listFiles();
                            if (subFiles != null) {
                                for (File subFile : subFiles) {
                                    if (!subFile.isDirectory() && FileTypeUtil.isImage(subFile.getName())) {
                                        if (file.equals(subFile)) {
                                            currentIndex = files.size();
                                        }
                                        files.add(subFile);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        titleBar = findViewById(R.id.image_title_bar);
        titleText = (TextView) findViewById(R.id.image_title_text_view);
        subTitleText = (TextView) findViewById(R.id.image_sub_title_text_view);
        selectImageView = (ImageView) findViewById(R.id.image_select_image_view);
        viewPager = (NoScrollViewPager) findViewById(R.id.image_view_pager);

        findViewById(R.id.image_back_image_view).setOnClickListener(this);
        findViewById(R.id.image_select_image_view).setOnClickListener(this);

        titleText.setVisibility(View.VISIBLE);
        subTitleText.setVisibility(View.GONE);
    }

    public static void startWithPath(Activity mContext, String path) {
        Intent intent = new Intent(mContext, LocalImageViewerActivity.class);
        intent.putExtra("imagepath", path);
        mContext.startActivity(intent);
    }

    public static void startWithList(Activity mContext, ArrayList<String> list, int index) {
        Intent intent = new Intent(mContext, LocalImageViewerActivity.class);
        intent.putStringArrayListExtra("imglist", list);
        intent.putExtra("index", index);
        mContext.startActivity(intent);
    }

    public static void startForEdit(Activity mContext, ArrayList<String> list, int index, ArrayList<Integer> selectlist, int requestCode) {
        // The caller gets back the ticked indexes into list as the selectlist extra of the result
        // Intent.
        Intent intent = new Intent(mContext, LocalImageViewerActivity.class);
        intent.putStringArrayListExtra("imglist", list);
        intent.putExtra("index", index);
        intent.putExtra("isEditMode", true);
        intent.putIntegerArrayListExtra("selectlist", selectlist);
        mContext.startActivityForResult(intent, requestCode);
    }

    //相册中选择
    public static void startVastEdit(Activity mContext, ArrayList<String> imageList, int index, ArrayList<Integer> selectlist, int requestCode) {
        // Hands the lists over through ImageSelectionHolder rather than extras. The selection
        // comes back in the holder's resultSelection, and the result Intent carries no extras.
        ImageSelectionHolder.getInstance().imagePaths = imageList;
        ImageSelectionHolder.getInstance().currentIndex = index;
        ImageSelectionHolder.getInstance().selectedPositions = selectlist;
        Intent intent = new Intent(mContext, LocalImageViewerActivity.class);
        intent.putExtra("isVastEdit", true);
        mContext.startActivityForResult(intent, requestCode);
    }

    private void showImages() {
        if (files == null || files.isEmpty()) {
            ToastUtil2.show(R.string.pic_to_preview_not_exists);
            return;
        }
        // Title and tick are set for the start page here; after that, onPageSelected keeps them in
        // step with paging.
        refreshPageInfo();
        setupPager();
        viewPager.setCurrentItem(currentIndex);
    }

    private void setupPager() {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return files != null ? files.size() : 0;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the PhotoView itself as the page key, so an identity
                // comparison matches a page to its view.
                return arg0 == arg1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return files.get(position).getName();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView photoView = new PhotoView(activity);
                ImageLoader2.displayImage("file://" + files.get(position).getAbsolutePath(), photoView);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleTitleBar();
                    }
                });
                container.addView(photoView);
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentIndex must follow the visible page, because the select button and
                // refreshPageInfo act on it.
                currentIndex = position;
                refreshPageInfo();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void toggleTitleBar() {
        if (titleBar.getVisibility() == View.VISIBLE) {
            titleBar.setVisibility(View.GONE);
        } else {
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPageInfo() {
        if (files == null || files.isEmpty()) {
            return;
        }
        File file = files.get(currentIndex);

        String title;
        // For example, the third of five images reads 3/5, while a lone image shows its file name
        // after a space.
        if (files.size() > 1) {
            title = (currentIndex + 1) + "/" + files.size();
        } else {
            title = " " + file.getName();
        }
        titleText.setText(title);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

        // The subtitle date is the EXIF DateTime tag parsed as yyyy:MM:dd HH:mm:ss. A missing tag,
        // a parse failure or an unreadable file throws into the empty catch and leaves 0, so the
        // file's modification time is used instead.
        long lastModifiedTime = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
            String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);//日期yyyy:MM:dd HH:mm:ss
            lastModifiedTime = dateFormat2.parse(dateTime).getTime();

            // Width and height are only logged.
            String width = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);//图片宽度(像素px)
            String height = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);//图片高度(像素px)
            XLLog.d(TAG,"img info --- dateTime:"+dateTime+" - width:"+width+" - height:"+height);
        } catch (Exception e) {
        }
        if (lastModifiedTime <= 0) {
            lastModifiedTime = file.lastModified();
        }
        subTitleText.setText(dateFormat.format(lastModifiedTime));
        // The tick shows whether currentIndex is in selectedPositions; outside edit mode the icon
        // is hidden.
        if (editMode) {
            selectImageView.setVisibility(View.VISIBLE);
            if (selectedPositions.contains(currentIndex)) {
                selectImageView.setImageResource(R.drawable.common_selected);
            } else {
                selectImageView.setImageResource(R.drawable.common_unselected);
            }
        } else {
            selectImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // A result is set only in edit mode; otherwise the caller receives the default result. The
        // returned list follows the set's iteration order, not the order in which images were
        // ticked.
        if (editMode) {
            Intent intent = new Intent();
            ArrayList<Integer> selectlist = new ArrayList<>(selectedPositions);
            // In vast-edit mode the list goes to the holder and the Intent stays empty, so the
            // caller must read resultSelection.
            if(vastEdit){
                ImageSelectionHolder.getInstance().resultSelection = selectlist;
            }else{
                intent.putIntegerArrayListExtra("selectlist", selectlist);
            }
            setResult(Activity.RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.image_back_image_view:
                onBackPressed();
                break;
            case R.id.image_select_image_view:
                if (editMode) {
                    // Set has no remove(int), so currentIndex is boxed and removed as a value, not
                    // as a position.
                    if (selectedPositions.contains(currentIndex)) {
                        selectedPositions.remove(currentIndex);
                    } else {
                        selectedPositions.add(currentIndex);
                    }
                    refreshPageInfo();
                }
                break;
        }
    }
}
