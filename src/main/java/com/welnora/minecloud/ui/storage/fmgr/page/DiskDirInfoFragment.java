/*
 * Shows one level of a device's storage tree in a pull-to-refresh list: all disks, the partitions
 * of one disk, or the files of one folder, chosen by the type field. loadData checks connectivity
 * and dispatches on type to a loader whose result replaces items and calls refreshList, which
 * redraws the adapter and reports counts and the sorted selection to the FileManagerCallback
 * listener. A disk list with one disk, or a disk with one partition, rewrites type and dirPath and
 * reloads, so the page descends on its own. Selection is stored as list positions, so every
 * successful load and every sort clears it. The static helpers open, preview or hand off a single
 * file and take an activity from the caller.
 */
package com.welnora.minecloud.ui.storage.fmgr.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadHelper;
import com.welnora.minecloud.device.protocol.fdrawer.FileDataUrl;
import com.welnora.minecloud.device.protocol.fmgr.DevMkDirRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryDirRequest;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.GetDiskinfoRequest;
import com.welnora.minecloud.manager.bean.DefaultPartitionDir;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.CreateBtTaskRequest;
import com.welnora.minecloud.net.model.BTTaskInfo;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.ui.storage.doc.OpenFileActivity;
import com.welnora.minecloud.ui.storage.fmgr.DiskFileItem;
import com.welnora.minecloud.ui.storage.fmgr.FileSortComparator;
import com.welnora.minecloud.ui.storage.fmgr.page.crumbs.FileManagerCallback;
import com.welnora.minecloud.ui.storage.video.VideoHistoryManager;
import com.welnora.minecloud.ui2.dialog.BottomSnackbarDialog;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.ui2.dialog.NewFolderDialog;
import com.welnora.minecloud.util.DiskFileUtil;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DiskDirInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Values of type: TYPE_FOLDER lists the files under dirPath, TYPE_DISK lists the partitions of
     * the disk whose id is held in dirPath, TYPE_PARTITION lists all disks.
     */
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_DISK = 1;
    public static final int TYPE_PARTITION = 2;

    private ListView listView;
    private BaseAdapter adapter;
    private TextView emptyView;
    private View noDiskView;
    private View netErrorView;
    private View noNetRefreshView;

    private PtrFrameLayout ptrLayout;

    /**
     * Rewritten at run time by loadDiskList and loadPartitionsByPath when a level has only one
     * child, so it can differ from the "type" argument the fragment was created with.
     */
    private int type;  //目录类型：0文件夹  1磁盘下的分区列表  2磁盘列表
    /**
     * Holds a folder path for TYPE_FOLDER and a decimal disk id for TYPE_DISK; it is the parent of
     * new folders, and select mode refuses to start while it is empty.
     */
    private String dirPath;
    private String dirName;
    /**
     * Name of a file to scroll to after the next folder load; loadDirFiles clears it after one
     * attempt, so later reloads keep the user's scroll position.
     */
    private String targetFileName;

    /**
     * While true, normal rows show checkboxes instead of the more button, system rows show their
     * tip, the footer shows its spacer, taps toggle selection and pull-to-refresh does not reload.
     */
    private boolean selectMode;

    /**
     * Row kinds come from DiskFileItem.getItemType: 0 normal entry, -1 system entry, 2 summary
     * footer. Loaders assign a new list rather than editing this one, and the adapter reads the
     * field directly.
     */
    private List<DiskFileItem> items = new ArrayList<>();  //当前文件列表
    /**
     * Indexes into items, not file identities, so they point at the wrong rows once items is
     * rebuilt or reordered; sortItems and every successful loader therefore clear them.
     */
    private Set<Integer> selectedPositions = new HashSet<Integer>();
    /**
     * Rebuilt from selectedPositions on each refreshList call and sorted with the listener's
     * current comparator before it is handed to refreshFileList.
     */
    private List<DiskFile> selectedFiles = new LinkedList<DiskFile>();

    /**
     * Set once in initData from DiskFileUtil.getPartitionDepth and passed to each new DiskFileItem
     * in loadDirFiles to decide whether a regular entry becomes a system row; -1 until initData
     * runs.
     */
    private int systemFlag = -1;

    @SuppressLint("SimpleDateFormat")
    private FileManagerCallback listener;

    /**
     * Set by initData so the onResume that follows view creation does not repeat the load initData
     * has just started.
     */
    private boolean skipNextResume;

    /**
     * View lookups for one file or system row, kept as the row view's tag so a recycled row skips
     * findViewById.
     */
    private class ItemHolder {
        private ViewGroup contentLayout;
        private ImageView icon;
        private ViewGroup infoLayout;
        private TextView nameText;
        private ImageView statusIcon;
        private TextView dateText;
        private ImageButton moreButton;
        private CheckBox checkBox;
        private View divideLine;
        private TextView sysDirText;
    }

    /**
     * View lookups for the summary footer row, kept as its tag like ItemHolder.
     */
    private class FooterHolder {
        private TextView footerText;
        private View blankView;
    }

    /**
     * Opens the file at position according to FileTypeUtil's category for its name; directories
     * are ignored. position must index files, and the gallery branch scans the rest of files too,
     * so callers pass the whole listing in display order.
     */
    public static void openFile(int position, final List<DiskFile> files, final BaseActivity activity) {
        DiskFile diskFile = files.get(position);
        if (diskFile.isDirectory()) {
            return;
        }
        final DiskFile finalDiskFile = diskFile;
        switch (FileTypeUtil.getFileCategory(diskFile.getName())) {
            case 6:
                // With cloud addition turned off in config, category 6 files open like
                // unrecognised files (mode 2); otherwise they are offered as a task on the current
                // device.
                if (!AppConfig.getInstance().getConfigOrDefault().showCloudAddition) {
                    OpenFileActivity.start(activity, diskFile, 2, 0);
                    return;
                }
                final ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
                if (dev == null) {
                    ToastUtil2.show(R.string.no_device_found);
                    return;
                }
                // The file's length is the space required: a missing partition, an empty default
                // directory, or usable space below the length (e.g. 500 MB free for a 600 MB file)
                // gives a toast and no dialog.
                final DefaultPartitionDir defaultPartitionDir = dev.getDefaultDir(-1, false, diskFile.length());

                if (defaultPartitionDir.dp == null || TextUtils.isEmpty(defaultPartitionDir.defaultDir) || defaultPartitionDir.dp.getUserUseableSpace() < diskFile.length()) {
                    ToastUtil2.show(R.string.remain_space_not_enough);
                } else {
                    final ConfirmDialog2 dialog2 = new ConfirmDialog2(activity);
                    dialog2.setTitleVisibility(8);
                    dialog2.setContentText(activity.getString(R.string.create_bt_task_note));
                    dialog2.setLeftButtonText(activity.getString(R.string.dialog_cancel));
                    dialog2.setLeftButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog2.dismiss();
                        }
                    });
                    dialog2.setRightButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog2.dismiss();
                            // The confirm button dismisses the dialog first and then starts the
                            // request with the partition chosen before the dialog opened.
                            createBtTask(finalDiskFile.getName(), finalDiskFile.getPath(), defaultPartitionDir, activity);
                        }
                    });
                    dialog2.show();
                    // Reported with 1 when the dialog is shown; createBtTask reports the same
                    // scene with 0 on success.
                    StatManager.reportCloudAddScene("", "bt", 1);
                }
                break;
            case 5:
                //图片文件，跳转到图片浏览
                List<DiskImageFile> mImages = new ArrayList<>();
                // The gallery gets only category-5 entries, and position2 is the tapped file's
                // index within that filtered list, not within files.
                int position2 = 0;
                int index = 0;
                for (DiskFile f : files) {
                    if (f != null && !f.isDirectory() && FileTypeUtil.getFileCategory(f.getName()) == 5) {
                        mImages.add(new DiskImageFile(f.getPath(), f.getType(), f.getLastModified(), f.getSize(), 0));
                        // Compared by reference, so the tapped entry must be the same object as
                        // files.get(position); e.g. for [folder, a.jpg, b.txt, c.jpg] and position
                        // 3, mImages is [a, c] and position2 is 1.
                        if (finalDiskFile == f) {
                            position2 = index;
                        }
                        index++;
                    }
                }
                GalleryActivity.start(activity, mImages, position2);
                break;
            case 4:
                OpenFileActivity.start(activity, diskFile, 0, 0);
                break;
            case 3:
                OpenFileActivity.start(activity, diskFile, 1, 0);
                break;
            // The player receives both the remote entry and whatever DownloadFileManager returns
            // as its local file.
            case 2:
                //视频文件
                VideoHistoryManager.playVideo(activity, diskFile, DownloadFileManager.getInstance().getLocalFile(diskFile));
                break;
            default:
                //其他文件
                OpenFileActivity.start(activity, diskFile, 2, 0);
                break;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_manager;
    }

    /**
     * The adapter reads the items field itself, so replacing items and calling
     * notifyDataSetChanged is enough to redraw. Must run after bindViews because it uses listView
     * and emptyView.
     */
    private void setupAdapter(final Context context) {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // Sized for the row kinds -1, 0 and 2 that getItemViewType passes through from
                // DiskFileItem.
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                return items.get(position).getItemType();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // -1：系统文件，0：普通文件，2：底部信息
                switch (getItemViewType(position)) {
                    // Normal and system rows share one layout; they differ only in the checkbox,
                    // more button and system tip set below.
                    case 0:
                    case -1:
                        final ItemHolder holder;
                        if (convertView != null) {
                            holder = (ItemHolder) convertView.getTag();
                        } else {
                            convertView = View.inflate(context, R.layout.item_file_manager_info, null);
                            holder = new ItemHolder();
                            holder.contentLayout = (ViewGroup) convertView.findViewById(R.id.layout_content);
                            holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                            holder.infoLayout = (ViewGroup) convertView.findViewById(R.id.fl_file_info);
                            holder.nameText = (TextView) convertView.findViewById(R.id.tv_file_name);
                            holder.statusIcon = (ImageView) convertView.findViewById(R.id.image_download_status);
                            holder.dateText = (TextView) convertView.findViewById(R.id.tv_file_date);
                            holder.moreButton = (ImageButton) convertView.findViewById(R.id.ibtn_more);
                            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select_file);
                            holder.divideLine = convertView.findViewById(R.id.view_divide_line);
                            holder.sysDirText = (TextView) convertView.findViewById(R.id.tv_tip_sys_dir);
                            convertView.setTag(holder);
                        }
                        DiskFile file = items.get(position).getFile();

                        // Listeners are attached again on every bind so a recycled view reports
                        // its current position rather than the one it was first built for.
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DiskDirInfoFragment.this.onItemTapped(position);
                            }
                        });
                        holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return DiskDirInfoFragment.this.onItemLongTapped(position);
                            }
                        });

                        // type here is the fragment's listing type, which decides whether a
                        // directory gets the disk, partition or folder icon.
                        loadIconByType(holder.icon, file, type);
                        holder.infoLayout.setVisibility(View.VISIBLE);

                        //目录或文件名
                        if (file instanceof DiskPartition && !TextUtils.isEmpty(((DiskPartition) file).getLabel())) {
                            // A partition with a label shows the label, otherwise its name; both
                            // are cut by StringUtils.truncate to 48.
                            holder.nameText.setText(truncateName(((DiskPartition) file).getLabel()));
                        } else {
                            holder.nameText.setText(truncateName(file.getName()));
                        }

                        if (file instanceof DiskPartition) {  //分区：显示可用空间信息
                            // Partitions show free and total space, each formatted to two
                            // decimals, filled into the cnt_use_all pattern in that order.
                            String canUse = StorageInfo.formatSizeWithPrecision(((DiskPartition) file).getCanUse(), 2);
                            String capacity = StorageInfo.formatSizeWithPrecision(((DiskPartition) file).getCapacity(), 2);
                            holder.dateText.setText(String.format(getString(R.string.cnt_use_all), canUse, capacity));
                        } else if (file.isDirectory()) {  //文件夹：显示最后修改时间
                            String time = TimeUtil.formatDateTimeWithFlags(mActivity, new Date(file.lastModified()), true, true);
                            holder.dateText.setText(time);
                        } else {  //文件：显示修改时间和大小
                            // Files show the date and the size separated by two spaces, e.g. a
                            // date followed by "  1.50 MB".
                            String time = TimeUtil.formatDateTimeWithFlags(mActivity, new Date(file.lastModified()), true, true);
                            String size = StorageInfo.formatSizeWithPrecision(file.length(), 2);
                            holder.dateText.setText(time + "  " + size);
                        }

                        //下载状态显示
                        loadFileIcon(holder.statusIcon, file);

                        // Only normal rows can be selected or get the more menu; system rows hide
                        // both controls and show a tip only in select mode.
                        if (getItemViewType(position) == 0) {
                            if (selectMode) {
                                holder.checkBox.setVisibility(View.VISIBLE);
                                holder.moreButton.setVisibility(View.GONE);
                                // Set in both branches because the view may be recycled from a row
                                // with the opposite checked state.
                                if (selectedPositions.contains(position)) {
                                    holder.checkBox.setChecked(true);
                                } else {
                                    holder.checkBox.setChecked(false);
                                }
                            } else {
                                holder.checkBox.setVisibility(View.GONE);
                                holder.moreButton.setVisibility(View.VISIBLE);
                                // The menu works on this one file: each action code chosen in
                                // FileHandleDialog is forwarded as listener.selectFiles with a
                                // one-element list, and the interceptor returns false when there
                                // is no listener or the fragment is detached.
                                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mActivity == null) {
                                            return;
                                        }
                                        FileHandleDialog dialog = new FileHandleDialog(mActivity);
                                        dialog.setClickInterceptor(new FileHandleDialog.ClickInterceptor() {
                                            @Override
                                            public boolean interceptClick(int code) {
                                                if (listener == null || !isAdded()) {
                                                    return false;
                                                }

                                                List<DiskFile> selected = new ArrayList<DiskFile>();
                                                selected.add(file);
                                                return listener.selectFiles(selected, code);
                                            }
                                        });
                                        dialog.setManageMode(true);
                                        dialog.showFile(file);
                                        dialog.show();
                                    }
                                });
                            }
                            holder.sysDirText.setVisibility(View.GONE);
                        } else {
                            holder.checkBox.setVisibility(View.GONE);
                            holder.moreButton.setVisibility(View.GONE);

                            if (selectMode) { //编辑模式下显示系统目录提示
                                holder.sysDirText.setVisibility(View.VISIBLE);
                            } else {
                                holder.sysDirText.setVisibility(View.GONE);
                            }
                        }

                        //最后一个item及底部信息前的item不显示分隔条
                        if (position >= items.size() - 1
                                || items.get(position + 1).getItemType() == 2) {
                            // The bounds test short-circuits, so items.get(position + 1) is
                            // reached only when a next row exists; the last row and the row just
                            // above the footer hide their divider.
                            holder.divideLine.setVisibility(View.GONE);
                        } else {
                            holder.divideLine.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        final FooterHolder mHolder;
                        if (convertView != null) {
                            mHolder = (FooterHolder) convertView.getTag();
                        } else {
                            convertView = View.inflate(context, R.layout.item_file_manager_footerview, null);
                            mHolder = new FooterHolder();
                            mHolder.footerText = (TextView) convertView.findViewById(R.id.tv_footer);
                            mHolder.blankView = convertView.findViewById(R.id.view_blank);
                            convertView.setTag(mHolder);
                        }
                        mHolder.footerText.setText(items.get(position).getBottomInfo());
                        // The spacer below the footer text is shown only in select mode.
                        mHolder.blankView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
                        break;
                }
                return convertView;
            }

            private String truncateName(String name) {
                return StringUtils.truncate(name, 48);
            }
        };
        // The empty view shows while items is empty; loadData sets it to the loading text and each
        // loader swaps in the empty-folder or empty-disk message.
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        // Taps can arrive from contentLayout or from the ListView itself; both paths use the same
        // handlers.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DiskDirInfoFragment.this.onItemTapped(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                           int position, long id) {
                return DiskDirInfoFragment.this.onItemLongTapped(position);
            }
        });
    }


    /**
     * Binds the views and wires the retry link and pull-to-refresh; it must run before
     * setupAdapter, which uses listView and emptyView.
     */
    private void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.lv_file_manager);
        emptyView = (TextView) view.findViewById(R.id.view_empty);
        noDiskView = view.findViewById(R.id.view_no_disk);
        netErrorView = view.findViewById(R.id.view_net_error);
        noNetRefreshView = view.findViewById(R.id.tv_no_net_click_to_refresh);
        noNetRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a device already connected the retry just reloads; otherwise it asks for a
                // connection, shows a loading dialog, and checks once more after 1000 ms,
                // reloading only if a connection exists by then.
                if (UrlConstantsDevice.isAnyConnected()) {
                    DiskDirInfoFragment.this.refresh();
                } else {
                    UrlConstantsDevice.tryToConnectDevice();
                    if (mActivity != null) {
                        mActivity.showLoading(null, true);
                    }
                    AppApplication.getMainHandler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have been detached or lost its activity
                                    // during the delay, so nothing is touched in that case.
                                    if (mActivity != null && isAdded()) {
                                        mActivity.dismissLoading();
                                        if (UrlConstantsDevice.isAnyConnected()) {
                                            DiskDirInfoFragment.this.refresh();
                                        }
                                    }
                                }
                            },
                            1000L
                    );
                }
            }
        });

        ptrLayout = (PtrFrameLayout) view.findViewById(R.id.ptrfl_disk_dir);
        // The pull header and handler are set only when an activity is already attached; without
        // one the layout gets neither.
        if (mActivity != null) {
            MaterialHeader header = new MaterialHeader(mActivity);
            int pd = ScreenUtils2.dipToPixels(mActivity, 10.0F);
            header.setPadding(0, pd, 0, 0);
            ptrLayout.setHeaderView(header);
            ptrLayout.addPtrUIHandler(header);
            ptrLayout.setPtrHandler(new PtrDefaultHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // Reloading would clear the selection (each loader calls exitEditMode), so in
                    // select mode the pull only stops its spinner after 600 ms.
                    if (selectMode) {
                        ptrLayout.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ptrLayout.refreshComplete();
                                    }
                                },
                                600L
                        );
                    } else {
                        // Reloads without the loading dialog; the loaders and the no-network
                        // branch of loadData each call refreshComplete to end the pull.
                        DiskDirInfoFragment.this.loadData(false);
                    }
                }
            });
            ptrLayout.setPinContent(true);
        }
    }

    /**
     * Delegates the download-state badge for file to DownloadHelper.
     */
    public static void loadFileIcon(ImageView iv, DiskFile file) {
        DownloadHelper.setStatusIcon(iv, file);
    }

    /**
     * The icon's tag holds the path last loaded into it, so rebinding a recycled view to the same
     * file skips a new load, and entries with a null path are skipped. Directory icons depend on
     * the listing type; images (5) and videos (2) load a thumbnail from FileDataUrl with centre
     * crop; other files get a resource icon chosen by name.
     */
    public static void loadIconByType(ImageView icon, DiskFile file, int type) {
        if (file.getPath() != null && !file.getPath().equals(icon.getTag())) {
            if (file.isDirectory()) {
                icon.setScaleType(ImageView.ScaleType.FIT_XY);
                switch (type) {
                    case TYPE_DISK:
                        ImageLoader2.displayImage("drawable://" + R.drawable.ic_type_partition, icon);
                        break;
                    case TYPE_PARTITION:
                        ImageLoader2.displayImage("drawable://" + R.drawable.ic_type_disk, icon);
                        break;
                    case TYPE_FOLDER:
                    default:
                        ImageLoader2.displayImage("drawable://" + R.drawable.ic_type_folder, icon);
                        break;
                }
            } else {
                if (FileTypeUtil.getFileCategory(file.getName()) == 5) {
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageLoader2.displayImage(FileDataUrl.getFileDataUrl(file.getPath(), file.getSize()), icon);
                } else if (FileTypeUtil.getFileCategory(file.getName()) == 2) {
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageLoader2.displayImage(FileDataUrl.getFileDataUrl(file.getPath(), file.getSize()), icon);
                } else {
                    icon.setScaleType(ImageView.ScaleType.FIT_XY);
                    ImageLoader2.displayImage("drawable://" + FileTypeUtil.getIconResId(file.getName(), false), icon);
                }
            }
            icon.setTag(file.getPath());
        }
    }

    public static void createBtTask(String name, String path, DefaultPartitionDir defaultPartitionDir, final BaseActivity activity) {
        BTTaskInfo info = new BTTaskInfo();
        info.infohash = "00A2A11B6694646F319729030D113172EEF3FA39";
        info.userid = Long.parseLong(UserCenter.getInstance().getUserId());
        info.path = defaultPartitionDir.defaultDir + "/onecloud/tddownload";
        info.name = name;
        info.localfile = "file://" + path;
        new CreateBtTaskRequest().addSuccessListener(new RequestCallbacks.SuccessCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                BottomSnackbarDialog bottomSnackbarDialog = new BottomSnackbarDialog(activity, 2);
                String message = activity.getString(R.string.add_in_cloud_list);
                bottomSnackbarDialog.setMessage(message);
                bottomSnackbarDialog.show();
                StatManager.reportCloudAddScene("", "bt", 0);
            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object object, RequestException exception) {
                // Error code 202 shows the already-added message with the happy icon; any other
                // failure shows the generic failure toast.
                if (202 == exception.getErrorCode()) {
                    ToastUtil2.show(
                            AppApplication
                                    .getInstance()
                                    .getResources().getString(R.string.add_in_cloud_list_already),
                            R.drawable.icon_toast_happy);
                } else {
                    ToastUtil2.show(R.string.created_task_fail);
                }
            }
        }).postObject(info, CreateBtTaskRequest.TAG);
    }

    /**
     * Counts selectable rows, optionally with system rows; the footer never counts. E.g. for [-1,
     * 0, 0, 2], false gives 2 and true gives 3.
     */
    private int countItems(boolean inclSystemFile) {
        int count = 0;
        //布局元素计数
        if (items != null) {
            for (DiskFileItem item : items) {
                if (item.getItemType() == 0) {
                    count++;
                } else if (inclSystemFile && item.getItemType() == -1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Footer taps are ignored. In select mode only normal rows toggle and system rows do nothing;
     * outside it, directories navigate through the listener and files open.
     */
    private void onItemTapped(int position) {
        DiskFileItem item = items.get(position);

        if (item.getItemType() == 2) {
            return;
        }

        if (selectMode) {
            if (item.getItemType() == 0) {
                if (selectedPositions.contains(position)) {
                    // position autoboxes to Integer, so Set.remove(Object) removes the stored
                    // index rather than treating it as a slot.
                    selectedPositions.remove(position);
                } else {
                    selectedPositions.add(position);
                }
                refreshList();
            }
        } else {
            if (item.getFile().isDirectory()) {
                DiskFile f = item.getFile();
                if (listener != null) {
                    // From the disk list a partition entry opens its disk by id; from a disk's
                    // partition list it opens the partition path as a folder, titled by its label.
                    if (type == TYPE_PARTITION && f instanceof DiskPartition) {
                        listener.openDirectory(TYPE_DISK, String.valueOf(((DiskPartition) f).getDiskId()),
                                ((DiskPartition) f).getLabel(), null);
                    } else if (type == TYPE_DISK && f instanceof DiskPartition) {
                        listener.openDirectory(TYPE_FOLDER, f.getPath(), ((DiskPartition) f).getLabel(), null);
                    } else {
                        listener.openDirectory(TYPE_FOLDER, f.getPath(), f.getName(), null);
                    }
                }
            } else {
                // Every item's file is copied in order, footer included, so position still indexes
                // the tapped entry in files for openFile.
                List<DiskFile> files = new LinkedList<DiskFile>();
                for (DiskFileItem dfi : items) {
                    files.add(dfi.getFile());
                }
                if (mActivity != null) {
                    openFile(position, files, mActivity);
                }
            }
        }
    }

    /**
     * Always returns true so the long press is consumed and no tap follows; only a normal row,
     * outside select mode, starts selection with itself selected.
     */
    private boolean onItemLongTapped(int position) {
        DiskFileItem item = items.get(position);
        if (!selectMode) {
            if (item.getItemType() == 0) {
                enterEditMode(position);
            }
        }
        return true;
    }

    /**
     * When only a path is given, the title falls back to its last segment, e.g.
     * "/media/sda1/Movies" gives "Movies".
     */
    private void readArguments() {
        Bundle args = getArguments();
        type = args.getInt("type", TYPE_FOLDER);
        dirPath = args.getString("dirPath");
        dirName = args.getString("dirName");
        targetFileName = args.getString("name");
        if (!TextUtils.isEmpty(dirPath) && TextUtils.isEmpty(dirName)) {
            dirName = new File(dirPath).getName();
        }
    }

    /**
     * systemFlag must be set before the first folder load uses it; refresh starts the load, and
     * skipNextResume stops onResume from starting a second one.
     */
    private void initData() {
        systemFlag = DiskFileUtil.getPartitionDepth((ZQBDevice) null);
        refreshList();
        refresh();
        skipNextResume = true;
        if (listener != null) {
            listener.exitEditMode();
        }
    }

    /**
     * Requires an attached activity and a visible fragment; onResume reloads only when this holds.
     */
    private boolean isFragmentReady() {
        return mActivity != null && isVisible();
    }


    /**
     * Requests the partition list and then disk info, one after the other; neither callback's data
     * is read here, and loadDiskList takes the disks from PartitionManager whatever the result
     * codes are.
     */
    private void loadPartitionsByDisk() {
        DevGetPartitionsRequest.getPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
            @Override
            public void onResult(int result, List<DiskPartition> list) {
                GetDiskinfoRequest.getDiskinfo(new GetDiskinfoRequest.DiskinfoCallback() {
                    @Override
                    public void onResult(int result, String errinfo, ArrayList<GetDiskinfoRequest.Diskinfo> diskinfos, String diskinfo, String partition) {
                        loadDiskList();
                    }
                });

            }
        });
    }

    /**
     * 加载磁盘列表
     */
    private void loadDiskList() {
        // The request chain can finish after the fragment is detached, so nothing is touched in
        // that case.
        if (mActivity == null || !isAdded()) {
            return;
        }
        mActivity.dismissLoading();
        ptrLayout.refreshComplete();
        emptyView.setText(getString(R.string.msg_error_page_empty_disk));
        List<DiskPartition> disks = PartitionManager.getInstance().getDisks();
        if (disks.size() > 1) { //多磁盘
            exitEditMode();
            this.items = new ArrayList<>();
            for (DiskPartition disk : disks) {
                DiskFileItem item = new DiskFileItem(disk, true);
                items.add(item);
            }
            refreshList();
        } else if (disks.size() == 1) { //单磁盘，直接显示其分区
            // With a single disk the page becomes that disk's partition list, using its id as
            // dirPath, and reloads; a disk with one partition then descends again into that
            // partition's folder.
            type = TYPE_DISK;
            dirPath = String.valueOf(disks.get(0).getDiskId());
            targetFileName = "";
            refresh();
        } else { //无磁盘
            exitEditMode();
            this.items = new ArrayList<DiskFileItem>();
            refreshList();
            // The no-disk view replaces both the network-error view and the empty text.
            noDiskView.setVisibility(View.VISIBLE);
            netErrorView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE); //不显示空文件夹信息
        }
    }

    /**
     * 加载磁盘分区列表
     */
    private void loadPartitionsByPath() {
        // Runs synchronously from loadData on PartitionManager's current data; no device request
        // is made here.
        if (mActivity == null) {
            return;
        }
        mActivity.dismissLoading();
        ptrLayout.refreshComplete();
        emptyView.setText(getString(R.string.msg_error_page_empty_disk));
        int diskId = 0;
        // A dirPath that is not a number is logged and disk id 0 is used instead.
        try {
            diskId = Integer.parseInt(dirPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<DiskPartition> partitions = PartitionManager.getInstance().getPartitionsOfDisk(diskId);
        if (partitions.size() > 1) {
            exitEditMode();
            this.items = new ArrayList<>();
            for (DiskPartition partition : partitions) {
                DiskFileItem item = new DiskFileItem(partition, true);
                items.add(item);
            }
            refreshList();
        } else if (partitions.size() == 1) { //磁盘仅存在一个分区，则直接展示该分区下的内容
            // With a single partition the page becomes that partition's folder listing and
            // reloads.
            type = TYPE_FOLDER;
            dirPath = partitions.get(0).getPath();
            targetFileName = "";
            refresh();
        } else { //无可用分区
            exitEditMode();
            this.items = new ArrayList<DiskFileItem>();
            refreshList();
        }
    }

    /**
     * 加载目录下的文件列表
     */
    private void loadDirFiles() {
        // Queries the device for dirPath's entries; when the answer arrives, it rebuilds items,
        // appends a count footer, sorts and optionally scrolls to targetFileName.
        DevQueryDirRequest.queryDir(dirPath, new DevQueryDirRequest.QueryDirCallback() {
            @Override
            public void onResult(final int result, final String path, final List<DevQueryDirRequest.DevQueryDirResponse.FilelistBean> filelist) {
                if (mActivity != null && isAdded()) {
                    mActivity.dismissLoading();
                    ptrLayout.refreshComplete();
                    emptyView.setText(getString(R.string.msg_error_page_empty_folder));
                    // A non-zero result or a null list only stops the spinners; the previous items
                    // stay on screen.
                    if (result == 0 && filelist != null) {
                        exitEditMode();
                        //生成文件列表
                        List<DiskFile> files = new LinkedList<DiskFile>();
                        for (DevQueryDirRequest.DevQueryDirResponse.FilelistBean f : filelist) {
                            // Entry times are in seconds and multiplied by 1000 for Date; paths
                            // are joined with "/", e.g. path "/data" and name "a.txt" give
                            // "/data/a.txt".
                            DiskFile df = new DiskFile(path + "/" + f.name, f.name, ResourceUtils.getBitValue(f.attribute, 2), f.time * 1000L, f.size, 0, f.isSystemFile());
                            files.add(df);
                        }
                        items = new ArrayList<DiskFileItem>();
                        int dirCount = 0, fileCount = 0;
                        for (DiskFile f : files) {
                            // Entries the device marks as system become system rows; for the rest
                            // DiskFileItem decides using systemFlag, and that decision is written
                            // back into the file so later code reads it from there.
                            if (f.isSystemFile()) {
                                items.add(new DiskFileItem(f, true));
                            } else {
                                DiskFileItem item = new DiskFileItem(f, systemFlag);
                                item.getFile().setSystemFile(item.getItemType() == -1);
                                items.add(item);
                            }

                            if (f.isDirectory()) {
                                dirCount++;
                            } else {
                                fileCount++;
                            }
                        }
                        // The footer counts folders and files separately, e.g. 3 folders and 5
                        // files use folder_file_cnt; an empty folder gets no footer.
                        if (dirCount > 0 && fileCount > 0) {
                            items.add(new DiskFileItem(String.format(getString(R.string.folder_file_cnt), dirCount, fileCount)));
                        } else if (dirCount > 0) {
                            items.add(new DiskFileItem(String.format(getString(R.string.folder_cnt), dirCount)));
                        } else if (fileCount > 0) {
                            items.add(new DiskFileItem(String.format(getString(R.string.file_cnt), fileCount)));
                        }
                        // sortItems also clears the selection and calls refreshList, which
                        // notifies the adapter of the new items.
                        sortItems();
                        listView.requestFocus();
                        // Both normal and system rows can match; the first row whose file name
                        // equals targetFileName is scrolled to.
                        if (!TextUtils.isEmpty(targetFileName)) {
                            XLLog.d(TAG, "定位到文件：" + targetFileName);
                            for (int i = 0; i < items.size(); i++) {
                                int type = items.get(i).getItemType();
                                //定位到目标文件（含系统文件）
                                if (!(type == 0 || type == -1)) {
                                    continue;
                                }
                                if (targetFileName.equals(items.get(i).getFile().getName())) {
                                    XLLog.d(TAG, "定位到文件位置：" + i);
                                    listView.setSelection(i);
                                    break;
                                }
                            }
                            targetFileName = null; //已定位
                        }
                    }
                }
            }
        });
    }

    /**
     * Needs the listener and adapter; until setListener and setupAdapter have run it does nothing,
     * without redrawing.
     */
    public void refreshList() {
        if (listener == null || selectedFiles == null || items == null || selectedPositions == null || adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();

        //收集选中文件并排序
        selectedFiles.clear();
        // Each selected index is read against the current items, so selectedPositions must have
        // been cleared whenever items changed.
        for (Integer position : selectedPositions) {
            selectedFiles.add(items.get(position).getFile());
        }
        // The selection is ordered with the same mode and direction the listener uses for the
        // list.
        Collections.sort(selectedFiles, FileSortComparator.create(listener.getCurrentMode(), listener.isSortAscending()));

        // Counts and selection are pushed only when listener.onFragmentBack accepts this fragment;
        // countItems(false) is the selectable total and countItems(true) includes system rows.
        if (listener.onFragmentBack(this)) {
            listener.refreshFileList(type, selectMode, selectedPositions.size(),
                    countItems(false), selectedFiles, dirPath, dirName, items.isEmpty(), countItems(true));
        }
    }

    /**
     * what == 1 redraws and then reloads without a loading dialog; any other value only redraws
     * with the data already held.
     */
    public void onReloadRequest(int what) {
        if (what == 1) {
            refreshList();
            loadData(false);
        } else {
            refreshList();
        }
    }

    public void setListener(FileManagerCallback listener) {
        this.listener = listener;
    }

    /**
     * 创建文件夹
     *
     * @param folderName 文件夹名，如果为空会弹出新建文件夹输入框
     */
    public void createFolder(String folderName) {
        // A null or empty name opens NewFolderDialog under dirPath; a given name is created
        // directly. Either way a success shows a toast and reloads, and a failure shows the
        // message with the code appended in brackets.
        if (mActivity == null) {
            return;
        }

        if (TextUtils.isEmpty(folderName)) {
            NewFolderDialog dialog = new NewFolderDialog(mActivity, new NewFolderDialog.OnFolderCreatedListener() {
                @Override
                public void onFolderCreated(int result, String msg, String folderPath) {
                    XLLog.d(TAG, "onNewFolderResult:  result-" + result + "  msg-" + msg + "   folderPath-" + folderPath);
                    if (result == 0) {
                        //创建成功时，自动刷新文件列表展示
                        ToastUtil2.show(R.string.creat_folder_suc); //创建文件夹成功
                        refresh();
                    } else {
                        //创建失败时，显示错误信息
                        ToastUtil2.show(
                                getString(R.string.creat_folder_fail) + msg + "(" + result + ")"); //创建文件夹失败
                    }
                }
            });
            dialog.showWithParent(dirPath);
            dialog.show();
        } else {
            // Direct creation shows a loading dialog that the callback dismisses, unless the
            // fragment has been detached by then.
            mActivity.showLoading(getString(R.string.creat_folder_now), true); //正在创建文件夹
            //创建文件夹
            DevMkDirRequest.makeDir(dirPath + "/" + folderName, new DevMkDirRequest.MkDirCallback() {
                @Override
                public void onResult(int result, String msg) {
                    if (mActivity == null || !isAdded()) {
                        return;
                    }
                    mActivity.dismissLoading();
                    if (result == 0) {
                        //创建成功时，自动刷新文件列表展示
                        ToastUtil2.show(R.string.creat_folder_suc); //创建文件夹成功
                        refresh();
                    } else {
                        //创建失败时，显示错误信息
                        ToastUtil2.show(getString(R.string.creat_folder_fail) + msg + "(" + result + ")"); //创建文件夹失败
                    }
                }
            });
        }
    }

    /**
     * Does nothing without an activity. With no active network or no device connection it shows
     * the network-error view and stops; otherwise it hides both error views and loads by type.
     */
    public void loadData(boolean showLoading) {
        if (mActivity == null) {
            return;
        }

        String action = null;
        if (showLoading) {
            action = getString(R.string.loading);
            mActivity.showLoading(action, true);
        }

        emptyView.setText(R.string.loading);
        if (!WirelessUtils.isActiveNetworkConnected(mActivity) || !UrlConstantsDevice.isAnyConnected()) {
            mActivity.dismissLoading();
            ptrLayout.refreshComplete();
            noDiskView.setVisibility(View.GONE);
            netErrorView.setVisibility(View.VISIBLE);
        } else {
            noDiskView.setVisibility(View.GONE);
            netErrorView.setVisibility(View.GONE);
            if (type == TYPE_PARTITION) {//显示磁盘列表
                loadPartitionsByDisk();
            } else if (type == TYPE_DISK) {//显示磁盘下的分区列表
                loadPartitionsByPath();
            } else {  //加载目录下文件列表
                loadDirFiles();
            }
        }
    }

    /**
     * Enters select mode without adding a position; indexes already selected are kept.
     */
    public void resetSelection() {
        enterEditMode(-1);
    }

    public void onPageHidden(int what) {}

    /**
     * 进入编辑模式
     *
     * @param position 编辑模式下默认选中的item位置
     */
    public void enterEditMode(int position) {
        // A page without dirPath cannot enter select mode and only shows a toast; a negative
        // position enters the mode with nothing new selected.
        if (TextUtils.isEmpty(dirPath)) {
            ToastUtil2.show(R.string.not_supported_edit);
            return;
        }
        selectMode = true;
        if (position >= 0) {
            selectedPositions.add(position);
        }
        refreshList();
    }

    /**
     * 退出编辑模式
     */
    public void exitEditMode() {
        // Clearing positions here is what loaders depend on before they replace items.
        selectMode = false;
        selectedPositions.clear();
        refreshList();
    }

    /**
     * 全选或取消全选
     */
    public void toggleSelectAll() {
        // The all-selected test compares against normal rows only, e.g. 2 selected out of 2 normal
        // rows clears the selection; otherwise every normal row, never a system row, is selected.
        if (selectMode) { //编辑模式，切换选择全部或全部不选择
            boolean isAll = selectedPositions.size() == countItems(false);
            if (isAll) { //取消全选
                selectedPositions.clear();
            } else { //全选
                selectedPositions.clear();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getItemType() == 0) {
                        selectedPositions.add(i);
                    }
                }
            }
            refreshList();
        }
    }

    /**
     * 文件列表为空时自动刷新列表
     */
    public void loadIfEmpty() {
        // Reloads only when no rows are held, including the footer, and without a loading dialog.
        if (items == null || items.size() == 0) {
            loadData(false);
        }
    }

    /**
     * 刷新文件列表
     */
    public void refresh() {
        // Same as loadData with the loading dialog shown.
        loadData(true);
    }

    /**
     * Nothing happens without a listener because the sort mode and direction come from it;
     * positions are cleared since sorting moves rows under them.
     */
    public void sortItems() {
        if (listener != null) {
            selectedPositions.clear();
            Collections.sort(items, FileSortComparator.create(listener.getCurrentMode(), listener.isSortAscending()));
            refreshList();
        }
    }

    /**
     * 是否为文件夹页面
     *
     * @return boolean
     */
    public boolean hasContent() {
        // isFolderType covers the other two checks, so the result equals type == TYPE_FOLDER.
        return isFolderWithItems() || isFolderType() || isFolderNonEmpty();
    }

    /**
     * 判断是否是含有内容的文件夹类型
     *
     * @return boolean
     */
    public boolean isFolderWithItems() {
        return type == TYPE_FOLDER && items != null && items.size() > 0;
    }

    /**
     * Same condition as isFolderWithItems.
     */
    public boolean isFolderNonEmpty() {
        return type == TYPE_FOLDER && items != null && items.size() > 0;
    }

    public boolean isFolderType() {
        return type == TYPE_FOLDER;
    }

    public int getType() {
        return type;
    }

    /**
     * 获取当前目录路径
     */
    public String getDirPath() {
        return dirPath;
    }

    /**
     * Only stores the path; it takes effect at the next loadData.
     */
    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are bound before the adapter uses them, and arguments are read before initData
        // starts a load that depends on type and dirPath.
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupAdapter(view.getContext());
        readArguments();
        initData();
    }

    @Override
    public void onPause() {
        onPageHidden(0);
        super.onPause();
    }

    @Override
    public void onResume() {
        // The first resume after initData only resets the flag; later resumes redraw from held
        // data without a network request, and only while the fragment is ready.
        super.onResume();
        if (isFragmentReady()) {
            if (!skipNextResume) {
                onReloadRequest(0);
            } else {
                skipNextResume = false;
            }
        }
    }

    public String getDirName() {
        return dirName;
    }

    @Override
    public boolean onBackPressed() {
        // In select mode Back leaves the mode and is consumed; otherwise it is left to the caller.
        if (selectMode) {
            exitEditMode();
            return true;
        }
        return false;
    }
}
