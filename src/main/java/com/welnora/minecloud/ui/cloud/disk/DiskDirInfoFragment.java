/*
 * Shows one level of a connected device's storage in a list: all disks, the partitions of one
 * disk, or the files in one folder, chosen by dirType. After onViewCreated wires the views,
 * adapter and arguments, loadData sends the load to one of three loaders. Each loader replaces
 * items, and refreshView then redraws the list and reports the selection to the host's
 * DiskDirCallback. A load that finds exactly one disk or one partition changes dirType and dirPath
 * and loads again, so the view can drop straight through to a folder. selectedPositions are
 * indexes into items, so every rebuild or reorder of items clears them first.
 */
package com.welnora.minecloud.ui.cloud.disk;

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

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadStatusHelper;
import com.welnora.minecloud.device.protocol.fdrawer.ThumbnailUrlBuilder;
import com.welnora.minecloud.device.protocol.fmgr.DevMkDirRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryDirRequest;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.manager.bean.DefaultPartitionDir;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.cloudadd.CloudAddCollectionRequest;
import com.welnora.minecloud.net.cloudadd.GetLinkContentRequest;
import com.welnora.minecloud.ui.album.GalleryActivity;
import com.welnora.minecloud.ui.cloud.DiskFileItem;
import com.welnora.minecloud.ui.cloud.diskdir.FileSortComparator;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.dialog.FileHandleDialog;
import com.welnora.minecloud.ui.dialog.NewFolderDialog;
import com.welnora.minecloud.ui.dialog.ResultToastDialog;
import com.welnora.minecloud.ui.doc.OpenFileActivity;
import com.welnora.minecloud.ui.video.VideoHistoryManager;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.FileAttrUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.stat.StatManager;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import okhttp3.Response;

public class DiskDirInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * List modes: TYPE_NORMAL lists a folder at dirPath, TYPE_DISK_ID lists the partitions of the
     * disk whose id is held as text in dirPath, and TYPE_PARTITION_LIST lists all disks.
     */
    public static final int TYPE_NORMAL = 0, TYPE_DISK_ID = 1, TYPE_PARTITION_LIST = 2;
    private int dirType;
    /**
     * Its meaning follows dirType: a folder path for TYPE_NORMAL, a disk id as text for
     * TYPE_DISK_ID. It can be empty for the top level, and enterEditMode refuses to start there.
     */
    private String dirPath;
    private String dirName;
    /**
     * Name of an entry to scroll to after the next folder load. loadDirectory sets it to null
     * after one attempt, and the loaders set it to an empty string when they drop into a single
     * disk or partition.
     */
    private String targetName;
    private BaseAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private View netErrorView;
    private View noNetRefreshView;
    private PtrFrameLayout refreshLayout;
    private boolean selectMode;
    private DiskDirCallback callback;
    /**
     * Set after initData starts the first load, so the onResume that follows view creation skips
     * one redundant refreshView.
     */
    private boolean skipNextResume;
    private List<DiskFileItem> items = new ArrayList<DiskFileItem>();
    /**
     * Indexes into items of the checked rows, only ever of item type 0. They go stale as soon as
     * items is replaced or sorted, so the code clears them at those points.
     */
    private Set<Integer> selectedPositions = new HashSet<Integer>();
    /**
     * Rebuilt from selectedPositions on each refreshView and sorted with the list's comparator
     * before it is passed to the callback.
     */
    private List<DiskFile> selectedFiles = new LinkedList<DiskFile>();
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d H:mm");

    /**
     * Handles a tap, from either the row's content layout or the ListView. In select mode it
     * toggles the tapped row. Otherwise it opens a folder through the callback, or opens a file.
     */
    private void onItemClicked(int position) {
        DiskFileItem item = items.get(position);
        // Footer rows carry only summary text and no file, so they are ignored in both modes.
        if (item.getItemType() == 2) {// footer
            return;
        }
        if (selectMode) {
            // Only type 0 rows can be checked; taps on other rows in select mode do nothing.
            if (item.getItemType() == 0) {
                if (selectedPositions.contains(position)) {
                    selectedPositions.remove(position);
                } else {
                    selectedPositions.add(position);
                }
                refreshView();
            }
        } else {
            if (item.getFile().isDirectory()) {
                DiskFile file = item.getFile();// 分区和空间也在这里面
                if (callback != null) {
                    // The mode decides what a directory-like entry means: in the disk list a
                    // DiskPartition stands for a whole disk and opens by disk id; in a disk's view
                    // it opens its own path; anything else is an ordinary folder.
                    if (dirType == TYPE_PARTITION_LIST && file instanceof DiskPartition) {
                        callback.openDir(TYPE_DISK_ID, String.valueOf(((DiskPartition) file).getDiskId()),
                                ((DiskPartition) file).getLabel(), null);// 去查某个磁盘上面的分区列表
                    } else if (dirType == TYPE_DISK_ID && file instanceof DiskPartition) {
                        callback.openDir(TYPE_NORMAL, file.getPath(),
                                ((DiskPartition) file).getLabel(), null);// 打开某个空间
                    } else {
                        callback.openDir(TYPE_NORMAL, file.getPath(),
                                file.getName(), null);// 打开某个文件夹
                    }
                }
            } else {
                // Passes every item's file, not only the real files, so the index in the new list
                // equals the tapped position that openFileAt reads.
                List<DiskFile> list = new LinkedList<DiskFile>();
                for (DiskFileItem fileItem : items) {
                    list.add(fileItem.getFile());
                }
                openFileAt(position, list, activity);
            }
        }
    }

    /**
     * Always returns true, so the long press is consumed. It only starts select mode, with the
     * pressed row checked, when not already selecting and the row is type 0.
     */
    private boolean onItemLongPressed(int position) {
        DiskFileItem item = items.get(position);
        if (selectMode || item.getItemType() != 0) {
            return true;
        }
        enterEditMode(position);
        return true;
    }

    /**
     * Opens the file at position by the type FileTypeUtil2 gives for its name. Directories are
     * ignored. The image and torrent branches also use the whole list or device storage, not just
     * the file.
     */
    public static void openFileAt(int position, List<DiskFile> files, BaseActivity activity) {
        final DiskFile file = files.get(position);
        if (!file.isDirectory()) {// 打开某个文件
            int type = FileTypeUtil2.getFileType(file.getName());
            switch (type) {
                case 2:// video
                    VideoHistoryManager.play(activity, file, DownloadFileManager.getInstance().getLocalFile(file));
                    break;
                case 3:
                    OpenFileActivity.start4(activity, file, 1, 0);
                    break;
                case 4:
                    OpenFileActivity.start4(activity, file, 0, 0);
                    break;
                case 5:// image
                    // Builds the gallery from the image files alone, in list order. For example,
                    // with [folder, img1, doc, img2] and a tap on img2 at position 3, the gallery
                    // gets [img1, img2] and opens at index 1.
                    List<DiskImageFile> imageFiles = new ArrayList<DiskImageFile>();
                    int index = 0;
                    int actionPosition = 0;
                    for (DiskFile file1 : files) {
                        // Entries can be null here because footer items are passed in too, and
                        // they are skipped.
                        if (file1 != null && !file1.isDirectory()) {
                            int type1 = FileTypeUtil2.getFileType(file1.getName());
                            if (type1 == 5) {
                                imageFiles.add(new DiskImageFile(file1.getPath(), file1.getType(), file1.getLastModified(), file1.getSize(), 0));
                                // Compares by identity, so the clicked entry is found even when
                                // two files share a name.
                                if (file == file1) {
                                    actionPosition = index;
                                }
                                index++;
                            }
                        }
                    }
                    GalleryActivity.startGallery(activity, imageFiles, actionPosition);
                    break;
                case 6:// torrent
                    // Asks device storage for a default download folder that can hold this file's
                    // size. The task is offered only if a partition was found, the folder is not
                    // empty and the user's usable space is at least the file length. For example,
                    // a 5 MB torrent with 3 MB usable shows the space toast.
                    final DefaultPartitionDir partitionDir = DeviceManager.getInstance().getStorageInfo().getDefaultDir(-1, false, file.length());
                    if (partitionDir.dp == null || TextUtils.isEmpty(partitionDir.defaultDir)
                            || partitionDir.dp.getUserUseableSpace() < file.length()) {
                        ToastUtil2.show(R.string.remain_space_not_enough);
                    } else {
                        final ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
                        confirmDialog.setStyle(8);
                        confirmDialog.setMessage(activity.getString(R.string.create_bt_task_note));
                        confirmDialog.setNegativeText(activity.getString(R.string.dialog_cancel));
                        confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {// cancel
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDialog.dismiss();
                                createBtTask(file, partitionDir, activity);
                            }
                        });
                        confirmDialog.show();
                        // Reports the scene with 1 when the confirmation is shown; createBtTask
                        // reports 0 once the task is created.
                        StatManager.reportCloudAddScene("", "bt", 1);
                    }
                    break;
                default:
                    OpenFileActivity.start4(activity, file, 2, 0);
                    break;
            }
        }
    }

    /**
     * Submits the torrent file to create a cloud task saved into the chosen partition's default
     * folder. HTTP errors and exceptions are logged and show the same failure toast.
     */
    private static void createBtTask(DiskFile file, DefaultPartitionDir partitionDir, final BaseActivity activity) {
        GetLinkContentRequest.createBtTaskFromFile(file, partitionDir.defaultDir, new BaseCallBack() {
            @Override
            public void onHttpError(int statusCode, String error, Response response) {
                XLLog.error(GetLinkContentRequest.TAG, "doHttpError = " + statusCode + ", msg = " + error);
                ToastUtil2.show(R.string.created_task_fail);
            }

            @Override
            public void onException(Exception throwable, String error) {
                XLLog.error(GetLinkContentRequest.TAG, "doException = " + throwable.toString() + ", msg = " + error);
                ToastUtil2.show(R.string.created_task_fail);
            }

            @Override
            public void onSuccess(String result) {
                // The reply is parsed as a CloudAddCollectionRequest.Response and rtn 0 means
                // success. A parse failure is printed and shows the failure toast.
                XLLog.d(GetLinkContentRequest.TAG, "result = " + result);
                try {
                    CloudAddCollectionRequest.Response taskResult = new Gson().fromJson(result, CloudAddCollectionRequest.Response.class);
                    if (taskResult.rtn == 0) {//success
                        ResultToastDialog toastDialog = new ResultToastDialog(activity, 2);
                        toastDialog.setMessage(activity.getString(R.string.add_in_cloud_list));
                        toastDialog.show();
                        StatManager.reportCloudAddScene("", "bt", 0);
                    } else {
                        ToastUtil2.show(R.string.created_task_fail);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil2.show(R.string.created_task_fail);
                }
            }
        });
    }

    /**
     * Binds the list, the empty and network-error views, and the pull-to-refresh frame. It must
     * run before initAdapter, which uses listView and emptyView.
     */
    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.lv_file_manager);
        emptyView = (TextView) view.findViewById(R.id.view_empty);
        netErrorView = view.findViewById(R.id.view_net_error);
        noNetRefreshView = view.findViewById(R.id.tv_no_net_click_to_refresh);
        // If the device is not ready yet, starts a device search, shows loading and checks again
        // once after 1000 ms. The delayed check does nothing if the fragment is gone, and reloads
        // only if the device became ready in that time.
        noNetRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UrlConstantsDevice.isDeviceReady()) {
                    refresh();
                } else {
                    UrlConstantsDevice.searchDevice();
                    activity.showLoading(null, true);
                    AppApplication.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null && isAdded()) {
                                activity.hideLoading();
                                if (UrlConstantsDevice.isDeviceReady()) {
                                    refresh();
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });
        // Pull to refresh
        refreshLayout = (PtrFrameLayout) view.findViewById(R.id.ptrfl_disk_dir);
        MaterialHeader header = new MaterialHeader(activity);
        header.setPadding(0, DensityUtil.dp2px(activity, 10.0F), 0, 0);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout arg0) {
                // Passes false so no loading dialog is added on top of the pull header's own
                // progress; loadData or the loaders call refreshComplete to close the header.
                loadData(false);
            }
        });
        refreshLayout.setPinContent(true);
    }

    /**
     * Shows the download status icon of the file.
     */
    public static void showDownloadStatus(ImageView statusIcon, DiskFile file) {
        DownloadStatusHelper.showStatus(statusIcon, file);
    }

    /**
     * Chooses the row icon. For directories, the type argument (the list's dirType) selects a
     * disk, partition-list or folder drawable. Images and videos get a thumbnail URL built from
     * path and size and are center-cropped. Other files use the icon resource for their name and
     * are stretched to fit.
     */
    public static void loadFileIcon(ImageView iconView, DiskFile file, int type) {
        if (file.isDirectory()) {
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            switch (type) {
                case TYPE_DISK_ID:// disk
                    ImageLoader2.display("drawable://2130838067", iconView);
                    break;
                case TYPE_PARTITION_LIST:// 分区列表
                    ImageLoader2.display("drawable://2130838055", iconView);
                    break;
                default:// 普通文件夹
                    ImageLoader2.display("drawable://2130838063", iconView);
                    break;
            }
        } else {
            final int type1 = FileTypeUtil2.getFileType(file.getName());
            if (type1 == 5) {// 显示图片缩略图
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader2.display(ThumbnailUrlBuilder.build(file.getPath(), file.getSize()), iconView);
            } else if (type1 == 2) {// 显示视频缩略图
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader2.display(ThumbnailUrlBuilder.build(file.getPath(), file.getSize()), iconView);
            } else {// 显示filetype图标
                iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader2.display("drawable://" + FileTypeUtil2.getIconRes(file.getName(), false), iconView);
            }
        }
    }

    private void initAdapter() {
        // The three view types are the item types used in items: 0 and -1 share the file-row
        // layout, and 2 is the summary footer.
        adapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                return items.get(position).getItemType();
            }

            @Override
            public int getCount() {
                // Guards a null list, though every assignment in this class gives items a new
                // list.
                return items == null ? 0 : items.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                int type = getItemViewType(position);
                switch (type) {
                    case 0:
                    case -1:
                        final ItemHolder holder;
                        if (convertView != null) {
                            holder = (ItemHolder) convertView.getTag();
                        } else {
                            convertView = View.inflate(activity, R.layout.item_file_manager_info, null);
                            holder = new ItemHolder();
                            holder.contentLayout = (ViewGroup) convertView.findViewById(R.id.layout_content);
                            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                            holder.infoLayout = (ViewGroup) convertView.findViewById(R.id.fl_file_info);
                            holder.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
                            holder.statusIcon = (ImageView) convertView.findViewById(R.id.image_download_status);
                            holder.dateView = (TextView) convertView.findViewById(R.id.tv_file_date);
                            holder.moreButton = (ImageButton) convertView.findViewById(R.id.ibtn_more);
                            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select_file);
                            holder.divider = convertView.findViewById(R.id.view_divide_line);
                            convertView.setTag(holder);
                        }
                        final DiskFile file = items.get(position).getFile();
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onItemClicked(position);
                            }
                        });
                        holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return onItemLongPressed(position);
                            }
                        });

                        loadFileIcon(holder.iconView, file, dirType);

                        holder.infoLayout.setVisibility(View.VISIBLE);
                        // A partition with a non-empty label shows the label; otherwise the file
                        // name is used.
                        if (file instanceof DiskPartition && !TextUtils.isEmpty(((DiskPartition) file).getLabel())) {
                            holder.nameView.setText(((DiskPartition) file).getLabel());
                        } else {
                            holder.nameView.setText(file.getName());
                        }
                        // Partitions show available and total space; folders show their
                        // modification time; files show time and size.
                        if (file instanceof DiskPartition) {
                            String userSpace = FileSizeUtil.format(((DiskPartition) file).getCanUse(), 2);
                            String totalSpace = FileSizeUtil.format(((DiskPartition) file).getCapacity(), 2);
                            holder.dateView.setText(String.format("可用%s  总共%s", userSpace, totalSpace));
                        } else if (file.isDirectory()) {
                            String dateDesc = dateFormat.format(new Date(file.lastModified()));
                            holder.dateView.setText(dateDesc);
                        } else {
                            String dateDesc = dateFormat.format(new Date(file.lastModified()));
                            String sizeDesc = FileSizeUtil.format(file.length(), 2);
                            holder.dateView.setText(dateDesc + "  " + sizeDesc);
                        }
                        // showing the download status icon
                        showDownloadStatus(holder.statusIcon, file);
                        // Rows that are not type 0 never show a checkbox or a more button, so they
                        // can't be selected or acted on one by one.
                        if (type != 0) {
                            holder.checkBox.setVisibility(View.GONE);
                            holder.moreButton.setVisibility(View.GONE);
                        } else if (selectMode) {// 编辑模式
                            holder.checkBox.setVisibility(View.VISIBLE);
                            holder.moreButton.setVisibility(View.GONE);
                            if (selectedPositions.contains(position)) {
                                holder.checkBox.setChecked(true);
                            } else {
                                holder.checkBox.setChecked(false);
                            }
                        } else {
                            holder.checkBox.setVisibility(View.GONE);
                            holder.moreButton.setVisibility(View.VISIBLE);
                            // The more button opens the file action dialog for this row's file,
                            // with its label button hidden.
                            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FileHandleDialog dialog = new FileHandleDialog(activity);
                                    dialog.setHideLabelButton(true);
                                    dialog.setSelectedFile(file);
                                    dialog.show();
                                }
                            });
                        }
                        // The divider is drawn only when another non-footer row follows. For [A,
                        // B, footer], A shows a divider and B hides it, so the last file row has
                        // no line above the footer.
                        if (position < items.size() - 1
                                && items.get(position + 1).getItemType() != 2) {
                            holder.divider.setVisibility(View.VISIBLE);
                        } else {
                            holder.divider.setVisibility(View.GONE);
                        }
                        break;
                    case 2:// footer
                        FooterHolder holder1;
                        if (convertView != null) {
                            holder1 = (FooterHolder) convertView.getTag();
                        } else {
                            convertView = View.inflate(activity, R.layout.item_file_manager_footerview, null);
                            holder1 = new FooterHolder();
                            holder1.footerText = (TextView) convertView.findViewById(R.id.tv_footer);
                            holder1.footerBlank = convertView.findViewById(R.id.view_blank);
                            convertView.setTag(holder1);
                        }
                        holder1.footerText.setText(items.get(position).getBottomInfo());
                        // The footer gets a blank spacer in select mode, shown or hidden on every
                        // bind.
                        holder1.footerBlank.setVisibility(selectMode ? View.VISIBLE : View.GONE);
                        break;
                }
                return convertView;
            }

            class ItemHolder {
                private ViewGroup contentLayout;
                private ImageView iconView;
                private ViewGroup infoLayout;
                private TextView nameView;
                private ImageView statusIcon;
                private TextView dateView;
                private ImageButton moreButton;
                private CheckBox checkBox;
                private View divider;
            }

            class FooterHolder {
                private TextView footerText;
                private View footerBlank;
            }

        };
        listView.setAdapter(adapter);
        // The empty view is shown whenever items is empty; the loaders set its text to loading, an
        // empty-disk message or an empty-folder message.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return onItemLongPressed(position);
            }
        });
    }

    /**
     * Reads the mode, path, title and scroll target from the fragment arguments, so it must run
     * before initData starts the first load. When only a path is given, the title is its last
     * part: "/data/Photos" gives "Photos".
     */
    private void readArguments() {
        dirType = getArguments().getInt("type", TYPE_NORMAL);
        dirPath = getArguments().getString("dirPath");
        dirName = getArguments().getString("dirName");
        targetName = getArguments().getString("name");
        if (!TextUtils.isEmpty(dirPath) && TextUtils.isEmpty(dirName)) {
            dirName = new File(dirPath).getName();
        }
    }

    /**
     * Draws the current state, starts a load with the loading dialog, then marks the next resume
     * to be skipped.
     */
    private void initData() {
        refreshView();
        refresh();
        skipNextResume = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_manager;
    }

    /**
     * Index 1 reloads without the loading dialog; any other index only redraws the list and
     * reports the current selection again.
     */
    public void onTabChanged(int index) {
        if (index == 1) {
            refreshView();
            loadData(false);
        } else {
            refreshView();
        }
    }

    /**
     * True only when the fragment has an activity and is visible. onResume uses it so hidden
     * fragments do nothing.
     */
    private boolean isReady() {
        return activity != null && isVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        onSwitchState(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isReady()) {
            if (!skipNextResume) {
                // Calls with index 0, which only redraws and does not reload.
                onTabChanged(0);
            } else {
                skipNextResume = false;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initAdapter();
        readArguments();
        initData();
    }

    /**
     * Counts only type 0 rows, the selectable ones, so the footer and type -1 rows are left out of
     * the total sent to the callback and of select-all.
     */
    private int countNormalItems() {
        int count = 0;
        if (items != null) {
            for (DiskFileItem item : items) {
                count += (item.getItemType() == 0 ? 1 : 0);
            }
        }
        return count;
    }

    public void setCallback(DiskDirCallback callback) {
        this.callback = callback;
    }

    /**
     * An empty name opens a dialog that creates the folder under dirPath. A given name is created
     * directly at dirPath plus "/" plus the name, with a loading dialog. In both cases a result of
     * 0 reloads the list, and any other result shows the message with its code.
     */
    public void createFolder(String newFolderName) {
        if (TextUtils.isEmpty(newFolderName)) {// 对话框输入新建文件夹的名字
            NewFolderDialog newFolderDialog = new NewFolderDialog(activity, new NewFolderDialog.NewFolderCallback() {
                @Override
                public void onNewFolderResult(int result, String msg, String folderPath) {
                    XLLog.d(TAG, "onNewFolderResult:  result-" + result + "  msg-" + msg + "   folderPath-" + folderPath);
                    if (result == 0) {
                        ToastUtil2.show("创建文件夹成功");
                        refresh();
                    } else {
                        ToastUtil2.show("创建文件夹失败：" + msg + "(" + result + ")");
                    }
                }
            });
            newFolderDialog.setParentPath(dirPath);
            newFolderDialog.show();
        } else {// 直接新建文件夹，不弹出对话框
            activity.showLoading("正在创建文件夹", true);
            DevMkDirRequest.request(dirPath + "/" + newFolderName, new DevMkDirRequest.MkDirCallback() {
                @Override
                public void onResult(int result, String msg) {
                    activity.hideLoading();
                    if (result == 0) {
                        ToastUtil2.show("创建文件夹成功");
                        refresh();
                    } else {
                        ToastUtil2.show("创建文件夹失败：" + msg + "(" + result + ")");
                    }
                }
            });
        }
    }

    /**
     * Shared entry point for every reload. animate only decides whether a loading dialog is shown.
     * With no network or no ready device it ends any pull refresh, shows the network-error view
     * and returns, leaving the current items in place.
     */
    public void loadData(boolean animate) {// 加载数据
        if (animate) {
            activity.showLoading("正在加载中...", true);
        }
        // The empty view says loading while the request runs, and each loader replaces the text
        // when it finishes.
        emptyView.setText("正在加载中...");
        if (!NetworkUtil.isConnected((Context) activity) || !UrlConstantsDevice.isDeviceReady()) {
            activity.hideLoading();
            refreshLayout.refreshComplete();
            netErrorView.setVisibility(View.VISIBLE);
            return;
        }
        netErrorView.setVisibility(View.GONE);
        if (dirType == TYPE_PARTITION_LIST) {
            loadPartitions();
        } else if (dirType == TYPE_DISK_ID) {// 根据磁盘盘符，展示其上分区情况
            loadLocalPartitions();
        } else {// normal, list files under the directory
            loadDirectory();
        }
    }

    /**
     * Requests the partitions from the device, then lists them from PartitionManager. The callback
     * ignores its result if the fragment was detached while waiting.
     */
    private void loadPartitions() {
        DevGetPartitionsRequest.request(new DevGetPartitionsRequest.PartitionsCallback() {
            @Override
            public void onResult(int result, List<DiskPartition> partitions) {
                if (activity == null || !isAdded()) {
                    return;
                }
                activity.hideLoading();
                refreshLayout.refreshComplete();
                emptyView.setText(DiskDirInfoFragment.this.getString(R.string.msg_error_page_empty_disk));
                List<DiskPartition> localPartitions = PartitionManager.getInstance().getPartitions();

                // Several entries are listed for the user to choose from. Exactly one makes this
                // fragment switch itself to that disk's partition view and reload. None leaves an
                // empty list, which shows the empty-disk text.
                if (localPartitions.size() > 1) {// show partition to select
                    exitEditMode();
                    items = new ArrayList<DiskFileItem>();// reset position data
                    for (DiskPartition partition : localPartitions) {
                        items.add(new DiskFileItem(partition, true));
                    }
                    refreshView();
                } else if (localPartitions.size() == 1) {// go into the only disk
                    // dirType and dirPath are changed in place, so this and later refreshes load
                    // the disk's partitions through loadLocalPartitions.
                    dirType = TYPE_DISK_ID;
                    dirPath = String.valueOf(localPartitions.get(0).getDiskId());
                    targetName = "";
                    refresh();
                } else {
                    exitEditMode();
                    items = new ArrayList<DiskFileItem>();
                    refreshView();
                }
            }
        });
    }

    /**
     * Reads partitions from PartitionManager with no network request, so it ends the loading state
     * at once. dirPath must hold the disk id as text; text that fails to parse falls back to disk
     * id 0.
     */
    private void loadLocalPartitions() {// 从本地查询
        activity.hideLoading();
        refreshLayout.refreshComplete();
        emptyView.setText(DiskDirInfoFragment.this.getString(R.string.msg_error_page_empty_disk));
        int diskId;
        try {
            diskId = Integer.parseInt(dirPath);
        } catch (Exception e) {
            e.printStackTrace();
            diskId = 0;
        }
        List<DiskPartition> partitions = PartitionManager.getInstance().getPartitionsOfDisk(diskId);
        // Same three cases as loadPartitions. A single partition makes this a folder view of that
        // partition's path and reloads it through loadDirectory. So one disk with one partition
        // goes straight to its files after two reloads.
        if (partitions.size() > 1) {// show partition to select
            exitEditMode();
            items = new ArrayList<DiskFileItem>();
            for (DiskPartition partition : partitions) {
                items.add(new DiskFileItem(partition, true));
            }
            refreshView();
        } else if (partitions.size() == 1) {// go into the only partition
            dirType = TYPE_NORMAL;
            dirPath = partitions.get(0).getPath();
            targetName = "";
            refresh();
        } else {
            exitEditMode();
            items = new ArrayList<DiskFileItem>();
            refreshView();
        }
    }

    /**
     * Lists the folder at dirPath on the device and turns each entry into a DiskFile, whose
     * directory flag is parsed from the entry's attribute. It then adds a count footer, sorts, and
     * scrolls to targetName if one is set. A non-zero result or a null list keeps the old items
     * and only changes the empty text.
     */
    private void loadDirectory() {
        DevQueryDirRequest.request(dirPath, new DevQueryDirRequest.DirQueryListener() {
            @Override
            public void onResult(int result, final String dirPath, List<DevQueryDirRequest.DevQueryDirResponse.FilelistBean> filelist) {
                if (activity == null || !isAdded()) {
                    return;
                }
                activity.hideLoading();
                refreshLayout.refreshComplete();
                emptyView.setText(getString(R.string.msg_error_page_empty_folder));
                if (result == 0 && filelist != null) {
                    // Leaving select mode clears selectedPositions before items is replaced, so no
                    // stale index can point into the new list.
                    exitEditMode();
                    List<DiskFile> files = new LinkedList<DiskFile>();
                    for (DevQueryDirRequest.DevQueryDirResponse.FilelistBean file : filelist) {
                        int type = FileAttrUtil.parse(file.attribute, 2);
                        // The entry time is multiplied by 1000 into the millisecond value that new
                        // Date(...) in getView formats, and the long literal keeps the product in
                        // long arithmetic.
                        files.add(new DiskFile(dirPath + "/" + file.name, file.name, type, file.time * 1000L, file.size, 0));
                    }
                    items = new ArrayList<DiskFileItem>();
                    int dirCount = 0, fileCount = 0;
                    for (DiskFile file : files) {
                        items.add(new DiskFileItem(file, file.isDirectory()));
                        if (file.isDirectory()) {
                            dirCount++;
                        } else {
                            fileCount++;
                        }
                    }
                    // The footer text reflects the counts: 3 folders and 2 files give both counts,
                    // only folders or only files give one, and an empty folder gets no footer, so
                    // items stays empty and the empty view shows.
                    if (dirCount > 0 && fileCount > 0) {
                        items.add(new DiskFileItem(String.format("%d个文件夹，%d个文件", dirCount, fileCount)));
                    } else if (dirCount > 0) {
                        items.add(new DiskFileItem(String.format("%d个文件夹", dirCount)));
                    } else if (fileCount > 0) {
                        items.add(new DiskFileItem(String.format("%d个文件", fileCount)));
                    }
                    // Sorting uses the callback's current sort type and order and redraws the
                    // list, which is why the scroll search below runs after it, on final
                    // positions.
                    sortItems();
                    listView.requestFocus();
                    if (!TextUtils.isEmpty(targetName)) {
                        XLLog.d(TAG, "定位到文件：" + targetName);
                        for (int i = 0; i < items.size(); i++) {
                            int itemType = items.get(i).getItemType();
                            // Only file rows are matched, since the footer has no file name. The
                            // first match wins, and targetName is then cleared so later reloads
                            // don't scroll again.
                            if ((itemType == 0 || itemType == -1)
                                    && targetName.equals(items.get(i).getFile().getName())) {
                                XLLog.d(TAG, "定位到文件位置：" + i);
                                listView.setSelection(i);
                                break;
                            }
                        }
                        targetName = null;
                    }
                }
            }
        });
    }

    public void onSwitchState(int index) {
    }

    /**
     * Does nothing, not even an adapter redraw, until a callback is set. Otherwise it redraws the
     * rows, rebuilds selectedFiles in sort order, and reports the mode, counts, files, path, title
     * and whether items is empty, but only while the callback says this fragment is current.
     */
    public void refreshView() {//刷新标题和底部
        //检查callback、selectedFiles、items、selectedPositions是否为空
        if (callback != null && selectedFiles != null && items != null && selectedPositions != null) {
            adapter.notifyDataSetChanged();
            selectedFiles.clear();
            for (int position : selectedPositions) {
                selectedFiles.add(items.get(position).getFile());
            }
            Collections.sort(selectedFiles, FileSortComparator.create(callback.getSortType(), callback.getSortOrder()));
            if (callback.isCurrent(this)) {// 更新tab和底部
                int totalCount = countNormalItems();
                callback.onSelectionChanged(dirType, selectMode, selectedPositions.size(),
                        totalCount, selectedFiles, dirPath, dirName, items.isEmpty());
            }
        }
    }

    /**
     * Fails with a toast when dirPath is empty, so the top disk list can't be edited. A negative
     * position enters select mode with nothing checked, which is what startEditMode uses.
     */
    public void enterEditMode(int position) {// 进入编辑模式
        if (TextUtils.isEmpty(dirPath)) {
            ToastUtil2.show("根目录不支持编辑操作");
            return;
        }
        selectMode = true;
        if (position >= 0) {
            selectedPositions.add(position);
        }
        refreshView();
    }

    public void startEditMode() {
        enterEditMode(-1);
    }

    public void exitEditMode() {
        selectMode = false;
        selectedPositions.clear();
        refreshView();
    }

    /**
     * Decides by comparing counts: with 4 selectable rows and 4 checked, all are unchecked; with 2
     * checked, all 4 become checked. Only type 0 rows are ever added.
     */
    public void toggleSelectAll() {
        if (!selectMode) {
            return;
        }
        int totalNormalCount = countNormalItems();
        boolean isAllSelected = selectedPositions.size() == totalNormalCount;
        if (isAllSelected) {
            selectedPositions.clear();
        } else {
            selectedPositions.clear();
            for (int position = 0; position < items.size(); position++) {//push to select all
                if (items.get(position).getItemType() == 0) {
                    selectedPositions.add(position);
                }
            }
        }
        refreshView();
    }

    @Override
    public boolean onBackPressed() {
        if (selectMode) {
            exitEditMode();
            return true;
        }
        return false;
    }

    /**
     * Reloads only when nothing is listed. A folder with content always has a footer, so it never
     * counts as empty here.
     */
    public void loadIfEmpty() {
        if (items == null || items.size() == 0) {
            loadData(false);
        }
    }

    public void refresh() {
        loadData(true);
    }

    /**
     * Clears the selection before reordering, since the checked indexes would otherwise point to
     * different rows after the sort. Without a callback there is no sort order, so it returns
     * without sorting.
     */
    public void sortItems() {
        if (callback == null) {
            return;
        }
        selectedPositions.clear();
        Collections.sort(items, FileSortComparator.create(callback.getSortType(), callback.getSortOrder()));
        refreshView();
    }

    /**
     * True for TYPE_NORMAL and for any other value outside the two storage-list modes.
     */
    public boolean isDirectoryMode() {
        return dirType != TYPE_PARTITION_LIST && dirType != TYPE_DISK_ID;
    }

    public int getDirType() {
        return dirType;
    }

    public String getDirPath() {
        return dirPath;
    }
}
