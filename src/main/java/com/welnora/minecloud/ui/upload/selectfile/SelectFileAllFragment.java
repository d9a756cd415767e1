/*
 * A two-level file browser for picking files to upload: at depth 0 it lists the device's storage
 * roots with used and total space, and deeper it lists a directory's non-hidden children. Tapping
 * a directory increments depth and loads it, tapping a file toggles its index in
 * selectedPositions, and onBackPressed walks back up. loadFiles scans on a thread pool and posts
 * the result to the main thread, where stale results are dropped and the selection is reset.
 * updateSelection and refreshSelection rebuild selectedFiles from the indices and report them, the
 * file count and the select-all title to the host callback.
 */
package com.welnora.minecloud.ui.upload.selectfile;

import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.selectFile.DocScanner;
import com.welnora.minecloud.util.selectFile.AutoBackupController;
import com.welnora.minecloud.util.selectFile.ThumbnailCache;
import com.welnora.minecloud.util.StorageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectFileAllFragment extends SelectFileBaseFragment {

    private ListView     listView;
    private BaseAdapter  adapter;
    private TextView     pathView;
    private View         emptyView;

    /**
     * The current listing; null until the first load finishes, then replaced as a whole by each
     * load.
     */
    private List<File> files;
    /**
     * The directory being shown; null at depth 0, where the storage roots are listed instead.
     */
    private File currentDir;
    /**
     * 0 means the storage-root list and each level below adds one; onBackPressed decrements it to
     * -1 when it returns false.
     */
    private int depth;

    /**
     * Indices into files of the checked files; they are only valid for the current listing, so
     * every load clears them.
     */
    private Set<Integer> selectedPositions;
    /**
     * Rebuilt from selectedPositions on each selection change and passed to the callback; the same
     * list object is cleared and refilled.
     */
    private List<File> selectedFiles;

    public static SelectFileBaseFragment newInstance() {
        return new SelectFileAllFragment();
    }

    /**
     * Counts only non-directory entries, which is the number select-all compares against; a null
     * list counts 0.
     */
    private int countFiles(List<File> files) {
        int result = 0;
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * A listing with any directory gets no select-all toggle in updateSelection and
     * refreshSelection.
     */
    private boolean containsDirectory(List<File> files) {
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setupList() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files != null ? files.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SelectFileAllViewHolder holder;

                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_cloud_select_file_all_info, null);
                    holder = new SelectFileAllViewHolder();
                    holder.icon = ButterKnife.findById(convertView, R.id.iv_file_icon);
                    holder.name = ButterKnife.findById(convertView, R.id.tv_file_name);
                    holder.date = ButterKnife.findById(convertView, R.id.tv_file_date);
                    holder.checkBox = ButterKnife.findById(convertView, R.id.cb_select_file);
                    holder.rightIcon = ButterKnife.findById(convertView, R.id.fl_right_icon);
                    convertView.setTag(holder);
                } else {
                    holder = (SelectFileAllViewHolder) convertView.getTag();
                }

                // A position past the current end of files returns the recycled row unchanged.
                if (position < 0 || position >= files.size()) {
                    return convertView;
                }

                File f = files.get(position);
                holder.icon.setTag(f.getAbsolutePath());
                // At depth 0 every row is a storage root and gets the folder icon and a space
                // summary instead of a date.
                if (depth == 0) {
                    ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                    holder.icon.setImageResource(R.drawable.query_dir_folder);

                    String name = f.getName();// 名称非路径
                    holder.name.setText(name);

                    try {
                        StatFs fileStatFs = new StatFs(f.getAbsolutePath());
                        // The casts to long come before the multiplication, so large volumes don't
                        // overflow int: 4,000,000 blocks of 4096 bytes is 16,384,000,000 bytes,
                        // far above the int limit of 2,147,483,647.
                        long allSize = (long) fileStatFs.getBlockCount() * fileStatFs.getBlockSize();
                        // This value is total blocks minus available blocks, that is the used
                        // space, so the row reads used/total.
                        long availableSize = (long) fileStatFs.getBlockCount() * fileStatFs.getBlockSize() - (long) fileStatFs.getAvailableBlocks() * fileStatFs.getBlockSize();
                        String allSizeStr = StorageInfo.formatSizeWithPrecision(allSize, 2);
                        String availableSizeStr = StorageInfo.formatSizeWithPrecision(availableSize, 2);
                        holder.date.setText(availableSizeStr + "/" + allSizeStr);
                        holder.date.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When StatFs can't read the path it throws, and the space line is hidden
                        // rather than keeping text from a recycled row.
                        holder.date.setVisibility(View.GONE);
                    }
                } else {
                    if (f.isDirectory()) {//目录
                        ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                        holder.icon.setImageResource(R.drawable.query_dir_folder);
                    } else {
                        if (FileTypeUtil.getFileType(f.getName()) == FileTypeUtil.TYPE_PICTURE) {
                            ImageLoader2.displayImage("file://" + f.getAbsolutePath(), holder.icon);
                        } else if (FileTypeUtil.getFileType(f.getName()) == FileTypeUtil.TYPE_VIDEO) {
                            ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                            ThumbnailCache.getInstance().loadImage(f.getAbsolutePath(), holder.icon, FileTypeUtil.getFileIcon(f.getName(), false));
                        } else {
                            ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                            holder.icon.setImageResource(FileTypeUtil.getFileIcon(f.getName(), false));
                        }
                    }
                    holder.name.setText(f.getName());
                    holder.date.setVisibility(View.VISIBLE);
                    // Directories show only the modification time; files add an ideographic space
                    // and the size with one decimal.
                    String dateText = TimeUtil.formatDateTimeWithFlags(activity, new Date(f.lastModified()), true, true);
                    if (f.isDirectory()) {
                        holder.date.setText(dateText + "");
                    } else {
                        dateText = dateText + "　" + StorageInfo.formatSizeWithPrecision(f.length(), 1);
                        holder.date.setText(dateText + "");
                    }
                }

                // Directories have no checkbox and show the right icon instead, since tapping them
                // navigates; setChecked(false) clears state left from a recycled row.
                if (f.isDirectory()) {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.checkBox.setChecked(false);
                    holder.rightIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // The checked state comes from selectedPositions rather than from the
                    // CheckBox, so a recycled row always shows the right state.
                    if (selectedPositions.contains(position)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    holder.rightIcon.setVisibility(View.GONE);
                }
                return convertView;
            }

            class SelectFileAllViewHolder {
                ImageView icon;
                TextView  name;
                TextView  date;
                CheckBox  checkBox;
                ImageView rightIcon;
            }
        };
        listView.setAdapter(adapter);
        // Universal Image Loader pauses loading while the list is scrolled or flung, so thumbnails
        // load once scrolling stops.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = files.get(position);
                //进入子目录
                if (f.isDirectory()) {
                    // Entering a directory only changes depth and currentDir; loadFiles then
                    // clears the selection for the new listing.
                    depth++;
                    currentDir = f;
                    loadFiles();
                } else {
                    if (selectedPositions.contains(position)) {
                        // Set has only remove(Object), so the int is boxed and this removes that
                        // index value from the set.
                        selectedPositions.remove(position);
                    } else {
                        selectedPositions.add(position);
                    }
                    updateSelection();
                }
            }
        });
    }

    private void updateSelection() {
        // Guards against a call after the fragment is detached, when getString would throw and the
        // callback is not usable.
        if (activity == null || !isAdded()) {
            XLLog.d("mActivity == null || !isAdded()");
            return;
        }

        adapter.notifyDataSetChanged();
        int fileCount = countFiles(files);
        selectedFiles.clear();
        for (Integer pos : selectedPositions) {
            selectedFiles.add(files.get(pos));
        }
        callback.setSelectFiles(selectedFiles, fileCount);
        // The right title names the next action: with 3 files and all 3 selected it offers
        // cloud_no_select, otherwise cloud_all_select; listings with no files or with any
        // directory get an empty title.
        if (fileCount != 0 && !containsDirectory(files)) {
            if (selectedPositions.size() == fileCount) {
                callback.setRightTitle(getString(R.string.cloud_no_select));
            } else {
                callback.setRightTitle(getString(R.string.cloud_all_select));
            }
        } else {
            callback.setRightTitle("");
        }

        // With nothing selected the host title falls back to the current location name.
        if (selectedFiles.size() == 0) {
            callback.setSelectTitle(getCurrentTitle());
        }
    }

    private String getCurrentTitle() {
        // The root shows phone_dir; deeper levels show the current directory's name.
        return depth == 0 ? getString(R.string.phone_dir) : currentDir.getName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_select_all, null);
        listView = (ListView) view.findViewById(R.id.lv_files_list);
        pathView = (TextView) view.findViewById(R.id.tv_dir_path);
        emptyView = view.findViewById(R.id.ll_empty_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupList();

        // The empty view appears whenever getCount is 0, which includes the time before the first
        // load completes.
        listView.setEmptyView(emptyView);

        // Every new view starts again at the storage-root list.
        depth = 0;
        currentDir = null;
        loadFiles();
    }

    private void loadFiles() {

        // The path header changes at once, before the background scan starts.
        if (depth == 0) {
            pathView.setText(getString(R.string.cloud_root_menu));
        } else {
            pathView.setText(currentDir.getAbsolutePath());
        }
        activity.showDefaultLoading();
        // depth and currentDir are captured for the background task so the result can be checked
        // against the location still shown when it arrives.
        final int loadDepth = depth;
        final File loadDir = currentDir;
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A new list is filled here and handed to the adapter on the main thread.
                final List<File> list = new ArrayList<File>();

                //根目录下展示的是存储分区
                if (loadDepth == 0) {
                    // Null entries and paths that don't exist or aren't directories are skipped.
                    String[] paths = DocScanner.getStoragePaths(activity);
                    for (String path : paths) {
                        if (path == null) {
                            continue;
                        }
                        File file_path = new File(path);
                        if (!file_path.exists() || !file_path.isDirectory()) {
                            continue;
                        }
                        list.add(file_path);
                    }
                } else {
                    // listFiles returns null for a directory that can't be read, which leaves an
                    // empty listing.
                    File[] childFiles = loadDir.listFiles();
                    if (childFiles != null) {
                        for (File f : childFiles) {
                            // Names starting with a dot are hidden.
                            if (!f.getName().startsWith(".")) {
                                list.add(f);
                            }
                        }
                    }

                    // Only directory listings are sorted; storage roots keep the order DocScanner
                    // returns.
                    Collections.sort(list, AutoBackupController.getFileComparator());
                }

                AppApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || !isAdded()) {
                            XLLog.d("mActivity == null || !isAdded()");
                            return;
                        }
                        // The user navigated again before this scan finished, so the result is
                        // dropped and the loading indicator is left to the newer load; currentDir
                        // is compared by reference.
                        if (loadDepth != depth || loadDir != currentDir) {
                            return;
                        }
                        activity.dismissLoading();
                        files = list;
                        // Created on the first load and cleared on later ones, so a selection
                        // never carries into another directory.
                        if (selectedPositions == null) {
                            selectedPositions = new HashSet<Integer>();
                        } else {
                            selectedPositions.clear();
                        }
                        if (selectedFiles == null) {
                            selectedFiles = new ArrayList<File>();
                        } else {
                            selectedFiles.clear();
                        }

                        // Reports the cleared selection and refreshes the adapter with the new
                        // list.
                        updateSelection();
                        if (files != null && files.size() > 0) {
                            listView.setSelection(0);//第一个条目
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Depth is decremented first; going below 0 returns false so the host handles back itself.
        depth--;
        if (depth < 0) {
            return false;
        }

        // Example: at depth 2 inside a root's DCIM directory, back gives depth 1 with currentDir
        // set to the root; a second back gives depth 0, currentDir null and the storage list.
        if (depth == 0) {
            currentDir = null;
        } else {
            currentDir = currentDir.getParentFile();
        }
        loadFiles();

        return true;
    }


    @Override
    public void refreshSelection() {
        // Before the first load there is nothing to toggle.
        if (files == null) {
            callback.setRightTitle("");
            return;
        }

        int fileCount = countFiles(files);
        if (containsDirectory(files)) {
            callback.setRightTitle("");
        } else if (fileCount == 0) {
            callback.setRightTitle("");
            selectedPositions.clear();
        } else if (selectedPositions.size() == fileCount) {
            callback.setRightTitle(getString(R.string.cloud_all_select));
            selectedPositions.clear();
        } else {
            callback.setRightTitle(getString(R.string.cloud_no_select));
            // 全部选中
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                if (f.isDirectory()) {
                    continue;
                }
                selectedPositions.add(i);
            }
        }

        // selectedFiles is rebuilt from the updated indices and reported with the file count, as
        // updateSelection does.
        selectedFiles.clear();
        for (Integer pos : selectedPositions) {
            selectedFiles.add(files.get(pos));
        }
        callback.setSelectFiles(selectedFiles, fileCount);
        adapter.notifyDataSetChanged();

        if (selectedFiles.size() == 0) {
            callback.setSelectTitle(getCurrentTitle());
        }
    }
}
