/*
 * Shows local images full screen in a pager, with an optional mode for selecting some of them.
 * There are three inputs: a single path, whose folder's images are browsed; a path list with a
 * start index; or the same list with edit mode and a selection. startVastEdit instead passes the
 * lists through the shared SelectFileState object. onCreate runs loadImages to build imageFiles,
 * currentIndex and selectedIndexes, then binds the views and fills the pager. Page changes move
 * currentIndex and refresh the title, and the select icon toggles currentIndex in selectedIndexes.
 * In edit mode, back returns the selection as the "selectlist" extra or in
 * SelectFileState.resultSelectedIndexes.
 */
package com.welnora.minecloud.ui.activity;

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
import com.welnora.minecloud.ui.fragment.selectFile.SelectFileState;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.NoScrollViewPager;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 用于浏览本地图片
 */
public final class LocalImageViewerActivity extends BaseActivity {

    /**
     * Files in pager order; stays null when loading found nothing or threw.
     */
    private List<File> imageFiles;
    /**
     * Position of the shown page in imageFiles; also the value toggled in selectedIndexes.
     */
    private int currentIndex;

    /**
     * When true, the select icon is shown and back sets RESULT_OK with the selection.
     */
    private boolean editMode;

    private View titleBar;
    private TextView titleText;
    private TextView subTitleText;

    private ImageView selectImageView;

    private NoScrollViewPager viewPager;
    /**
     * Selected positions within imageFiles; in edit modes no file is filtered out, so they match
     * the caller's list positions.
     */
    private Set<Integer> selectedIndexes;

    /**
     * True when started by startVastEdit; input and result both go through SelectFileState.
     */
    private boolean vastEdit;

    /**
     * Browse-only start; loadImages lists the images in this file's folder.
     */
    public static void start(final Activity activity, String imagePath) {
        Intent intent = new Intent(activity, LocalImageViewerActivity.class);
        intent.putExtra("imagepath", imagePath);
        activity.startActivity(intent);
    }

    /**
     * Browse-only start over a given list; missing or non-image entries are dropped.
     */
    public static void start(final Activity activity, ArrayList<String> paths, int index) {
        Intent intent = new Intent(activity, LocalImageViewerActivity.class);
        intent.putStringArrayListExtra("imglist", paths);
        intent.putExtra("index", index);
        activity.startActivity(intent);
    }

    /**
     * Edit-mode start; the caller gets the selection back in the "selectlist" extra.
     */
    public static void startForEdit(final Activity activity, ArrayList<String> paths, int index, ArrayList<Integer> selectedIndexes, int requestCode) {
        Intent intent = new Intent(activity, LocalImageViewerActivity.class);
        intent.putStringArrayListExtra("imglist", paths);
        intent.putExtra("index", index);
        intent.putExtra("isEditMode", true);
        intent.putIntegerArrayListExtra("selectlist", selectedIndexes);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the status bar color needs API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.color_333333));
        }

        setContentView(R.layout.activity_local_image_viewer);

        // Order matters: showImages reads what loadImages built and the views that initViews
        // found.
        loadImages();
        initViews();
        showImages();
    }

    /**
     * Fills imageFiles, currentIndex and, where there is a list, selectedIndexes. Any exception is
     * only printed, which can leave imageFiles null or partly filled; showImages then shows a
     * toast for a null or empty list.
     */
    private void loadImages() {
        try {
            if (getIntent() != null) {
                vastEdit = getIntent().getBooleanExtra("isVastEdit", false);
                List<String> paths = getIntent().getStringArrayListExtra("imglist");
                // Batch data is used as given, without checking files, so positions stay equal to
                // the caller's.
                if (vastEdit) {// 批量编辑，数据从全局状态读取
                    editMode = true;
                    List<String> paths2 = SelectFileState.getInstance().imagePaths;
                    int index2 = SelectFileState.getInstance().currentIndex;
                    List<Integer> selectedIndexes2 = SelectFileState.getInstance().selectedIndexes;
                    imageFiles = new ArrayList<>();
                    selectedIndexes = new HashSet<>();
                    for (int i = 0; i < paths2.size(); i++) {
                        File file = new File(paths2.get(i));
                        // If the stored index is outside the list, currentIndex keeps its default
                        // of 0.
                        if (index2 == i) {
                            currentIndex = i;
                        }
                        if (selectedIndexes2 != null && selectedIndexes2.contains(i)) {
                            selectedIndexes.add(i);
                        }
                        imageFiles.add(file);
                    }
                } else {
                    if (paths != null && !paths.isEmpty()) {
                        int index = getIntent().getIntExtra("index", 0);
                        editMode = getIntent().getBooleanExtra("isEditMode", false);
                        List<Integer> selectedIndexes2 = getIntent().getIntegerArrayListExtra("selectlist");
                        imageFiles = new ArrayList<>();
                        selectedIndexes = new HashSet<>();
                        for (int i = 0; i < paths.size(); ++i) {
                            File file = new File(paths.get(i));
                            // Edit mode keeps every path, even missing files, so each selection
                            // index maps one to one onto the caller's list.
                            if (editMode) {
                                if (index == i) {
                                    currentIndex = i;
                                }
                                if (selectedIndexes2 != null && selectedIndexes2.contains(i)) {
                                    selectedIndexes.add(i);
                                }
                                imageFiles.add(file);
                            } else {
                                // Browse mode drops missing files, folders and non-images, so the
                                // start index is remapped. For example, paths [a.jpg, gone.jpg,
                                // c.jpg] with index 2 give imageFiles [a, c] and currentIndex 1;
                                // if the start entry itself is dropped, currentIndex stays 0.
                                if (file.exists() && !file.isDirectory() && FileTypeUtil2.isImage(file.getName())) {
                                    if (index == i) {
                                        currentIndex = imageFiles.size();
                                    }
                                    imageFiles.add(file);
                                }
                            }
                        }
                    } else {
                        // No list was given, so the single "imagepath" extra is used instead.
                        editMode = false;
                        // 单张图片路径，浏览其所在目录的图片
                        String path = getIntent().getStringExtra("imagepath");
                        if (!TextUtils.isEmpty(path) && FileTypeUtil2.isImage(path)) {
                            File file = new File(path);
                            if (file.exists()) {
                                imageFiles = new ArrayList<>();

                                // 读出所有的图片
                                File parentDir = file.getParentFile();
                                // listFiles returns null when the folder can't be read, and it
                                // gives no ordering guarantee, so page order follows the file
                                // system.
                                File files[] = parentDir.listFiles();
                                if (files != null)
                                    for (File f : files) {
                                        if (f.isDirectory() || !FileTypeUtil2.isImage(f.getName())) {
                                            continue;
                                        }
                                        // The launched file's position in the filtered list
                                        // becomes the start page.
                                        if (file.equals(f)) {
                                            currentIndex = imageFiles.size();
                                        }
                                        imageFiles.add(f);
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

    /**
     * Stores the lists in the SelectFileState singleton rather than in intent extras; loadImages
     * reads them back when "isVastEdit" is set.
     */
    public static void startVastEdit(final Activity activity, ArrayList<String> paths, int index, ArrayList<Integer> selectedIndexes, int requestCode) {
        //把数据放到全局
        SelectFileState.getInstance().imagePaths = paths;
        SelectFileState.getInstance().currentIndex = index;
        SelectFileState.getInstance().selectedIndexes = selectedIndexes;

        Intent intent = new Intent(activity, LocalImageViewerActivity.class);
        intent.putExtra("isVastEdit", true);
        activity.startActivityForResult(intent, requestCode);
    }

    private void showImages() {
        // With no images the toast is shown and the pager is never given an adapter.
        if (imageFiles == null || imageFiles.isEmpty()) {
            ToastUtil2.show(R.string.pic_to_preview_not_exists);
            return;
        }

        // The title is set directly, so it is correct even if selecting the page fires no
        // page-change event.
        updateInfo();

        setupPager();

        viewPager.setCurrentItem(currentIndex);
    }

    private void setupPager() {

        // Each page gets a new PhotoView that destroyItem removes, so no page views are reused.
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return imageFiles != null ? imageFiles.size() : 0;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return imageFiles.get(position).getName();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView photoView = new PhotoView(context);
                String path = imageFiles.get(position).getAbsolutePath();
                ImageLoader2.display("file://" + path, photoView);
                // Tapping an image shows or hides the title bar.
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
            public boolean isViewFromObject(View view, Object obj) {
                return view == obj;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex in step with swipes, so the title and select icon follow the
                // visible page.
                currentIndex = position;
                updateInfo();
            }

            @Override
            public void onPageScrolled(int position, float percent, int distance) {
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

    /**
     * Refreshes the title, the date line and the select icon for currentIndex. For example, the
     * third of ten files shows "3/10 name".
     */
    private void updateInfo() {
        if (imageFiles == null || imageFiles.isEmpty()) {
            return;
        }
        File file = imageFiles.get(currentIndex);

        titleText.setText((currentIndex + 1) + "/" + imageFiles.size() + " " + file.getName());

        // Uses the EXIF date and time if it parses. When the attribute is missing or malformed,
        // the parse throws, which is caught here, and time stays 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long time = 0;
        try {
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

            String dt = ei.getAttribute(ExifInterface.TAG_DATETIME);
            time = sdf2.parse(dt).getTime();

            // 顺便得到宽和高
            String width = ei.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            String height = ei.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            XLLog.d(TAG, "img info --- dateTime:" + dt + " - width:" + width + " - height:" + height);
        } catch (Exception e) {
            // 没有可用的EXIF时间时使用文件修改时间
        }

        // Falls back to the file's last-modified time when no EXIF time was found.
        subTitleText.setText(sdf.format(time > 0 ? time : file.lastModified()));

        if (editMode) {
            selectImageView.setVisibility(View.VISIBLE);
            if (selectedIndexes.contains(currentIndex)) {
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
        // The result is sent only in edit mode. The set is copied into a list in HashSet iteration
        // order, which is not sorted. In batch mode the intent carries no extras and the list goes
        // to SelectFileState instead.
        if (editMode) {
            Intent intent = new Intent();
            ArrayList<Integer> selectedIndexes2 = new ArrayList<>(selectedIndexes);
            if (vastEdit)
                SelectFileState.getInstance().resultSelectedIndexes = selectedIndexes2;
            else
                intent.putIntegerArrayListExtra("selectlist", selectedIndexes2);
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
                // Outside edit mode the icon is hidden and taps do nothing.
                if (editMode) {
                    if (selectedIndexes.contains(currentIndex)) {
                        // Set.remove takes the boxed index as a value, so it removes this position
                        // from the selection.
                        selectedIndexes.remove(currentIndex);
                    } else {
                        selectedIndexes.add(currentIndex);
                    }
                    updateInfo();
                }
                break;
        }
    }

}
