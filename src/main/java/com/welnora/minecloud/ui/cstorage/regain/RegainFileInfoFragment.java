/*
 * Shows one cloud-storage folder as a paged list, lets the user select rows in edit mode, and
 * reports the list and selection state to a host listener. On view creation the views, adapter,
 * arguments and first load are set up in that order, because reload needs the adapter and the
 * empty view. Each page of PAGE_SIZE rows is read from the server at the offset of the rows
 * already held and appended to fileList. Scrolling onto the footer asks for the next page, and
 * pull-to-refresh re-reads the loaded depth. Selection is kept as indexes into fileList, so every
 * step that reorders, clears or replaces the list leaves edit mode first. The static helpers open
 * a DiskFile by its type and create a cloud BT task from a torrent.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadHelper;
import com.welnora.minecloud.device.protocol.fmgr.DevMkDirRequest;
import com.welnora.minecloud.manager.bean.DefaultPartitionDir;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.CreateBtTaskRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageReadDirRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageReadDirResponse;
import com.welnora.minecloud.net.cloudstorage.CloudStorageReadDirResponse.CloudStorageReadDirInfo;
import com.welnora.minecloud.net.model.BTTaskInfo;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.ui.storage.doc.OpenFileActivity;
import com.welnora.minecloud.ui.storage.video.VideoHistoryManager;
import com.welnora.minecloud.ui2.dialog.BottomSnackbarDialog;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.ui2.dialog.NewFolderDialog;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 还原文件夹列表
 */
public class RegainFileInfoFragment extends BaseFragment implements OnClickListener {
    /**
     * Kind of list, read from the "type" argument. It is passed on to the host in
     * onFileListLoaded, and isNormalType treats TYPE_RECYCLE and TYPE_DELETED as the special
     * kinds.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_RECYCLE = 1;
    public static final int TYPE_DELETED = 2;

    /**
     * Rows asked for by each loadMore call; the offset is the number of rows already loaded, so 40
     * held rows ask for rows 40 to 59.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * Argument-derived state: dirPath falls back to "/", dirName falls back to the last segment of
     * dirPath, and a non-empty fileName is joined onto dirPath by getCurrentDirPath.
     */
    private int type;
    private String dirPath;
    private String dirName;
    private String fileName;
    /**
     * Host listener. Without it refreshSelection returns at once, so the adapter is not notified
     * through that path and the host gets no state.
     */
    private RegainFileListener callback;

    /**
     * Backs the adapter. Pages are appended to it, reload clears it, refreshList replaces it and
     * filter narrows it.
     */
    private List<CloudStorageReadDirInfo> fileList = new ArrayList<>();
    /**
     * Footer count text. When a pass counts no rows at all, the previous text is kept.
     */
    private String countText2 = "";

    /**
     * In edit mode rows show check boxes instead of the more button, and both pull-to-refresh and
     * scroll paging are turned off.
     */
    private boolean editMode;
    private BaseAdapter listAdapter;
    private ListView listView;
    private TextView emptyView;
    private View netErrorView;
    private View refreshView;
    private PtrFrameLayout ptrLayout;

    /**
     * Indexes into fileList. They stay valid only while the list is not reordered or shortened,
     * since refreshSelection reads fileList.get for each of them.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    /**
     * Rebuilt from selectedPositions on each refreshSelection and handed to the host.
     */
    private List<CloudStorageReadDirInfo> selectedItems = new LinkedList<>();

    /**
     * List footer that shows countText2. It is inflated in initViews and attached once in
     * initAdapter.
     */
    private View footerView;
    private TextView footerText;

    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d H:mm");

    /**
     * Set by initData so that the onResume which follows view creation does not run onStateChange
     * as well.
     */
    private boolean skipResume;

    /**
     * True while a loadMore request is pending. Both callbacks reset it, and the scroll listener
     * will not send a second request while it is set.
     */
    private boolean loadingMore;

    /**
     * A fromState of 1 asks for the next page after the rows already held; any other value only
     * redraws and reports the selection. onResume passes 0.
     */
    public void onStateChange(int fromState) {
        if (fromState == 1) {
            refreshSelection();
            loadList(false);
        } else {
            refreshSelection();
        }
    }

    public void setCallback(RegainFileListener callback) {
        this.callback = callback;
    }

    /**
     * An empty title opens the new-folder dialog under dirPath; otherwise the folder dirPath + "/"
     * + title is made directly. Either way success reloads the list, and failure shows the fail
     * text followed by the message and the code in brackets, such as "...exists(5)".
     */
    public void createFolder(String title) {

        if (TextUtils.isEmpty(title)) {
            NewFolderDialog dialog = new NewFolderDialog(mActivity, new NewFolderDialog.OnFolderCreatedListener() {
                @Override
                public void onFolderCreated(int result, String msg, String path) {
                    XLLog.d(TAG, "onNewFolderResult:  result-" + result + "  msg-" + msg + "   folderPath-" + path);
                    if (result == 0) {
                        ToastUtil2.show(R.string.creat_folder_suc);
                        reload();
                    } else {
                        ToastUtil2.show(getString(R.string.creat_folder_fail) + msg + "(" + result + ")");
                    }
                }
            });
            // The dialog is given dirPath, not the path with fileName joined on.
            dialog.showWithParent(dirPath);
            dialog.show();

        } else {
            // The loading indicator stays up until the mkdir callback dismisses it.
            mActivity.showLoading(getString(R.string.creat_folder_now), true);

            DevMkDirRequest.makeDir(dirPath + "/" + title, new DevMkDirRequest.MkDirCallback() {

                @Override
                public void onResult(int result, String msg) {
                    mActivity.dismissLoading();
                    if (result == 0) {
                        ToastUtil2.show(R.string.creat_folder_suc);
                        reload();
                    } else {
                        ToastUtil2.show(getString(R.string.creat_folder_fail) + msg + "(" + result + ")");
                    }
                }
            });

        }
    }

    /**
     * Rows are removed by equality and the adapter is told. Nothing happens when either list is
     * null or empty. The selection indexes are not changed here.
     */
    public void removeItems(List<CloudStorageReadDirInfo> items) {
        if (items == null || items.size() <= 0 || fileList == null || fileList.size() <= 0) {
            return;
        }
        fileList.removeAll(items);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The loading argument only decides whether the blocking spinner is shown; loadMore shows its
     * own default loading as well. A page is asked for only when the phone has an active network
     * and a device connection exists; otherwise the spinner and the pull header are stopped and
     * the error view is shown.
     */
    public void loadList(boolean loading) {
        if (loading) {
            mActivity.showLoading(getString(R.string.loading), true);
        }
        emptyView.setText(getString(R.string.loading));
        if (WirelessUtils.isActiveNetworkConnected(mActivity) && UrlConstantsDevice.isAnyConnected()) {
            netErrorView.setVisibility(View.GONE);
            loadMore();
        } else {
            mActivity.dismissLoading();
            ptrLayout.refreshComplete();
            netErrorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_manager;
    }

    /**
     * The index argument is not read; entering edit mode only sets the flag and redraws.
     */
    public void enterEditMode(int index) {
        editMode = true;
        refreshSelection();
    }

    /**
     * The selection is cleared with the mode, so a later entry starts with nothing checked.
     */
    public void exitEditMode() {
        editMode = false;
        selectedPositions.clear();
        refreshSelection();
    }

    public void startEditMode() {
        enterEditMode(0);
    }

    /**
     * Opens the file at position by its type; a directory returns at once. Music, documents and
     * other files go to OpenFileActivity with modes 1, 0 and 2. Pictures open the gallery and
     * torrents may become a cloud task.
     */
    public static void openFile(int position, List<DiskFile> futureFileList, BaseActivity activity) {

        DiskFile file = futureFileList.get(position);
        if (file.isDirectory()) {
            return;
        }

        int type = FileTypeUtil.getFileType(file.getName());
        switch (type) {
            case FileTypeUtil.TYPE_VIDEO:
                // The local downloaded copy, if the download manager has one, is passed along with
                // the remote file.
                VideoHistoryManager.playVideo(activity, file, DownloadFileManager.getInstance().getLocalFile(file));
                break;
            case FileTypeUtil.TYPE_MUSIC:
                OpenFileActivity.start(activity, file, 1, 0);
                break;
            case FileTypeUtil.TYPE_DOC:
                OpenFileActivity.start(activity, file, 0, 0);
                break;
            case FileTypeUtil.TYPE_PICTURE:
                // The gallery gets only the picture files, skipping null entries and folders, and
                // imageIndex is where the tapped file lands in that shorter list. For [folder,
                // a.jpg, b.txt, c.png] and position 3 the gallery gets [a.jpg, c.png] and index 1.
                List<DiskImageFile> imageList = new ArrayList<DiskImageFile>();
                int index = 0;
                int imageIndex = 0;
                for (DiskFile diskFile : futureFileList) {
                    if (diskFile == null || diskFile.isDirectory()) {
                        continue;
                    }
                    int type2 = FileTypeUtil.getFileType(diskFile.getName());
                    if (type2 == FileTypeUtil.TYPE_PICTURE) {
                        DiskImageFile diskImageFile = new DiskImageFile(diskFile.getPath(), diskFile.getType(), diskFile.getLastModified(), diskFile.getSize(), 0);
                        imageList.add(diskImageFile);
                        // Compared by reference, so only the very object taken at position
                        // matches.
                        if (file == diskFile) {
                            imageIndex = index;
                        }
                        index++;
                    }
                }
                GalleryActivity.start(activity, imageList, imageIndex);
                break;
            case FileTypeUtil.TYPE_TORRENT:
                // With cloud addition turned off in the config, a torrent opens like any other
                // file.
                if (AppConfig.getInstance().getConfigOrDefault().showCloudAddition) {
                    DefaultPartitionDir partition = DeviceManager.getInstance().getCurrentDevice().getDefaultDir(-1, false, file.length());
                    // The task is refused before any dialog when there is no partition, no default
                    // directory, or less usable space than the torrent's length.
                    if (partition.dp == null || TextUtils.isEmpty(partition.defaultDir) || partition.dp.getUserUseableSpace() < file.length()) {
                        ToastUtil2.show(R.string.remain_space_not_enough);
                        return;
                    }
                    final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                    dialog.setTitleVisibility(View.GONE);
                    dialog.setContentText(activity.getString(R.string.create_bt_task_note));
                    dialog.setLeftButtonText(activity.getString(R.string.dialog_cancel));
                    dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog2, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog2, int which) {
                            dialog.dismiss();
                            createBtTask(file.getName(), file.getPath(), partition, activity);
                        }
                    });
                    dialog.show();
                    // Reports the confirm dialog being shown with scene 1; a created task reports
                    // 0 in createBtTask.
                    StatManager.reportCloudAddScene("", "bt", 1);
                } else {
                    OpenFileActivity.start(activity, file, 2, 0);
                }
                break;
            default:
                OpenFileActivity.start(activity, file, 2, 0);
                break;
        }
    }

    /**
     * Looks up the views, wires the retry control and pull-to-refresh, and inflates the footer.
     * initAdapter relies on listView and footerView set here.
     */
    private void initViews(View contentView) {
        listView = (ListView) contentView.findViewById(R.id.lv_file_manager);
        emptyView = (TextView) contentView.findViewById(R.id.view_empty);
        netErrorView = contentView.findViewById(R.id.view_net_error);
        refreshView = contentView.findViewById(R.id.tv_no_net_click_to_refresh);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a device already connected the retry reloads at once. Otherwise it asks for
                // a connection and checks again one second later.
                if (UrlConstantsDevice.isAnyConnected()) {
                    reload();
                } else {
                    UrlConstantsDevice.tryToConnectDevice();
                    mActivity.showLoading(null, true);
                    AppApplication.getMainHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The fragment may have been detached during the delay, so the check
                            // runs only while it is still attached.
                            if (mActivity != null && isAdded()) {
                                mActivity.dismissLoading();
                                if (UrlConstantsDevice.isAnyConnected()) {
                                    reload();
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });
        ptrLayout = (PtrFrameLayout) contentView.findViewById(R.id.ptrfl_disk_dir);
        final MaterialHeader header = new MaterialHeader(mActivity);
        int padding = ScreenUtils2.dipToPixels(mActivity, 10);
        header.setPadding(0, padding, 0, 0);
        ptrLayout.setHeaderView(header);
        ptrLayout.addPtrUIHandler(header);
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshList();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only where the default handler allows it, and never in edit mode,
                // because a refresh replaces the rows the selection points at.
                return super.checkCanDoRefresh(frame, content, header) && !editMode;
            }
        });
        // Keeps the list in place while the header is pulled down.
        ptrLayout.setPinContent(true);

        footerView = View.inflate(mActivity, R.layout.item_file_manager_footerview, null);
        footerText = (TextView) footerView.findViewById(R.id.tv_footer);
    }

    public static void loadFileThumb(ImageView iv, DiskFile fileInfo) {
        DownloadHelper.setStatusIcon(iv, fileInfo);
    }

    /**
     * Folders get a fixed drawable through ImageLoader2, torrents the BT icon, and other files the
     * icon FileTypeUtil picks from the name. Both branches stretch the image to fill the view. A
     * null entry leaves the view as it is.
     */
    public static void setFileIcon(ImageView iconView, CloudStorageReadDirInfo fileInfo, int parentType) {
        if (fileInfo == null) {
            return;
        }
        if (fileInfo.isDirectory()) {
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader2.displayImage("drawable://2130838141", iconView);
        } else {
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (FileTypeUtil.TYPE_TORRENT == FileTypeUtil.getFileType(fileInfo.getName())) {
                iconView.setImageResource(R.drawable.remote_download_ca_bt_ic);
            } else {
                iconView.setImageResource(FileTypeUtil.getFileIcon(fileInfo.getName(), false));
            }
        }
    }

    /**
     * Always reports the long press as handled, so the list does not treat it as a click.
     */
    private boolean handleLongPress(final int position) {
        return true;
    }

    /**
     * The bounds check drops taps outside fileList, such as the footer, whose position equals
     * fileList.size(). In edit mode a tap toggles the row; otherwise only folders act, by asking
     * the host to open the folder's path, which ends with "/".
     */
    private void onItemClick2(int position) {
        if (position >= 0 && position < fileList.size()) {
            CloudStorageReadDirInfo info = fileList.get(position);
            if (editMode) {
                if (selectedPositions.contains(position)) {
                    // Set has only remove(Object), so the int is boxed and the matching value is
                    // removed, not an element at an index.
                    selectedPositions.remove(position);
                } else {
                    selectedPositions.add(position);
                }
                refreshSelection();
            } else if (info.isDirectory()) {
                if (callback != null) {
                    callback.openFolder(TYPE_DEFAULT, dirPath, dirName,info.getPath());
                }
            }
        }
    }

    /**
     * Builds the row adapter over fileList and attaches it together with the footer, the empty
     * view, the click and long-press handlers, and the scroll paging.
     */
    private void initAdapter() {
        listAdapter = new BaseAdapter() {

            class ItemViewHolder {
                private ViewGroup contentLayout;
                private ImageView iconView;
                private ViewGroup infoLayout;
                private TextView nameView;
                private ImageView statusIcon;
                private TextView dateView;
                private ImageButton moreButton;
                private CheckBox checkBox;
                private View dividerView;
            }

            class TitleHolder {
                private TextView titleView;
                private View divider;
            }

            @Override
            public int getViewTypeCount() {
                // The list keeps two recycling pools, but every row is inflated from the same
                // layout.
                return 2;
            }

            @Override
            public int getCount() {
                return fileList == null ? 0 : fileList.size();
            }

            @Override
            public Object getItem(int arg0) {
                return fileList.get(arg0);
            }

            @Override
            public long getItemId(int arg0) {
                return arg0;
            }

            @Override
            public int getItemViewType(int position) {
                // ListView needs this value to be in the range 0 to getViewTypeCount() - 1.
                CloudStorageReadDirInfo file = fileList.get(position);
                return file.getItemType();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup arg2) {
                getItemViewType(position);
                ItemViewHolder holder;
                if (convertView != null) {
                    // A recycled row already carries its holder in the tag set when it was first
                    // inflated.
                    holder = (ItemViewHolder) convertView.getTag();
                } else {
                    convertView = View.inflate(mActivity, R.layout.regain_file_item, null);
                    holder = new ItemViewHolder();
                    (holder).contentLayout = (ViewGroup) convertView.findViewById(R.id.layout_content);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                    holder.infoLayout = (ViewGroup) convertView.findViewById(R.id.fl_file_info);
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.image_download_status);
                    holder.dateView = (TextView) convertView.findViewById(R.id.tv_file_date);
                    holder.moreButton = (ImageButton) convertView.findViewById(R.id.ibtn_more);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select_file);
                    holder.dividerView = convertView.findViewById(R.id.view_divide_line);

                    convertView.setTag(holder);
                }

                final CloudStorageReadDirInfo info = fileList.get(position);
                setFileIcon(holder.iconView, info, type);
                holder.infoLayout.setVisibility(View.VISIBLE);

                holder.nameView.setText(info.getName());
                // lastModified is in seconds, so it is scaled to milliseconds for Date, and the L
                // suffix keeps the product in long arithmetic.
                String strRecentModifiedDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).format(new Date(info.lastModified() * 1000L));
                if (info.isDirectory()) {

                    holder.dateView.setText(strRecentModifiedDate);
                } else {
                    // Files add their size, formatted with two decimal places, after the date;
                    // folders show only the date.
                    String size = StorageInfo.formatSizeWithPrecision(info.getSize(), 2);
                    holder.dateView.setText(strRecentModifiedDate + "  " + size);
                }

                if (editMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.moreButton.setVisibility(View.GONE);
                    // The check box is set in both branches so a recycled row does not keep the
                    // state of the row it showed before.
                    if (selectedPositions.contains(position)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.moreButton.setVisibility(View.VISIBLE);
                    // The listener is set on each bind because it captures this row's entry, and
                    // recycled views would otherwise act on an old row.
                    holder.moreButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            FileHandleDialog dialog = new FileHandleDialog(mActivity);
                            dialog.showCloudFile(info);
                            ArrayList<Integer> visibleButtons = new ArrayList<Integer>();
                            visibleButtons.add(R.id.btn_del_by_cloud_storage);
                            visibleButtons.add(R.id.btn_regain_file);
                            dialog.setVisibleButtons(visibleButtons);
                            dialog.setTitleText(info.getName());

                            // The dialog's actions always work on a one-item list holding only
                            // this row.
                            final List<CloudStorageReadDirInfo> selectedFiles = new ArrayList<CloudStorageReadDirInfo>();
                            selectedFiles.add(info);

                            dialog.setClickInterceptor(new FileHandleDialog.ClickInterceptor() {
                                @Override
                                public void onClickedView(int id) {
                                    switch (id) {
                                        // The delete button hands the file to the host's
                                        // appendFiles, and the regain button hands it to
                                        // showFiles.
                                        case R.id.btn_del_by_cloud_storage: {
                                            if (callback != null) {
                                                callback.appendFiles(selectedFiles);
                                            }
                                            break;
                                        }
                                        case R.id.btn_regain_file: {
                                            if (callback != null) {
                                                callback.showFiles(selectedFiles);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            });
                            dialog.show();
                        }
                    });
                }

                // The divider is shown unless this is the last row or the next row has item type
                // 2.
                if (position < fileList.size() - 1 && fileList.get(position + 1).getItemType() != 2) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerView.setVisibility(View.GONE);
                }

                //点击条目
                holder.contentLayout.setOnClickListener(new OnClickListener() {
                    // Row taps go through onItemClick2, the same handler as list item clicks, so
                    // they get the same bounds check and edit-mode toggle.
                    @Override
                    public void onClick(View v) {
                        onItemClick2(position);
                    }
                });

                return convertView;
            }

        };

        // The footer is added only once, before setAdapter, and disabled so it does not react to
        // taps.
        if (listView.getFooterViewsCount() <= 0) {
            footerView.setEnabled(false);
            listView.addFooterView(footerView);
        }

        listView.setAdapter(listAdapter);
        // The empty view follows the wrapped adapter, so it appears when fileList is empty even
        // though the footer row exists.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // arg2 is the list position; the footer's position is out of range and is dropped
                // by onItemClick2.
                onItemClick2(arg2);
            }
        });
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {

                return handleLongPress(arg2);
            }
        });
        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer row, so the last visible position equals getCount()
                // - 1 once the footer is on screen. Only then, and outside edit mode, is the next
                // page requested, and a stop sends it only when no page request is pending.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && !editMode && !loadingMore) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Reads the list kind, folder path, folder name and optional file name from the fragment
     * arguments.
     */
    private void initArguments() {
        type = getArguments().getInt("type", TYPE_DEFAULT);
        dirPath = getArguments().getString("dirPath");
        if (TextUtils.isEmpty(dirPath)) {
            dirPath = "/";
        }
        dirName = getArguments().getString("dirName");
        fileName = getArguments().getString("name");
        if (!TextUtils.isEmpty(dirPath) && TextUtils.isEmpty(dirName)) {
            File currentFolder = new File(dirPath);
            // For "/a/b" this gives "b"; for the fallback "/" it gives an empty name.
            dirName = currentFolder.getName();
        }
    }

    /**
     * Reports the empty state, starts the first load with a spinner, and marks the next onResume
     * to be skipped.
     */
    private void initData() {
        refreshSelection();
        reload();
        skipResume = true;
    }

    /**
     * Guards onResume: work is done only while the activity exists and the fragment is visible.
     */
    private boolean isReady() {
        return mActivity != null && isVisible();
    }

    private int getItemCount() {
        return fileList == null ? 0 : fileList.size();
    }

    /**
     * Requests PAGE_SIZE rows starting at the current row count, for the folder from
     * getCurrentDirPath.
     */
    private void loadMore() {
        mActivity.showDefaultLoading();
        loadingMore = true;
        CloudStorageReadDirRequest.sendReadDir(fileList.size(), PAGE_SIZE, getCurrentDirPath(), new RequestCallbacks.SuccessCallback<CloudStorageReadDirResponse>() {
            @Override
            public void onSuccess(CloudStorageReadDirResponse response) {
                loadingMore = false;
                if (mActivity != null) {
                    mActivity.dismissLoading();
                }
                ptrLayout.refreshComplete();
                if (mActivity != null && isAdded() && response.params != null && !StringUtil2.isEmpty(response.params.children)) {

                    // Edit mode ends before rows arrive, and clears the selection with it.
                    if (editMode) {
                        exitEditMode();
                    }

                    // Each child gets a full path: the folder path, a "/" unless the folder path
                    // already ends with one, then the name, plus a trailing "/" for folders. In
                    // "/a", the folder "x" becomes "/a/x/" and the file "y.txt" becomes
                    // "/a/y.txt".
                    for (CloudStorageReadDirResponse.CloudStorageReadDirInfo cloudStorageReadDirInfo : response.params.children) {
                        if (getCurrentDirPath().endsWith("/")) {
                            cloudStorageReadDirInfo.setPath(getCurrentDirPath() + cloudStorageReadDirInfo.getName());
                        } else {
                            cloudStorageReadDirInfo.setPath(getCurrentDirPath() + "/" + cloudStorageReadDirInfo.getName());
                        }
                        if (cloudStorageReadDirInfo.isDirectory()) {
                            cloudStorageReadDirInfo.setPath(cloudStorageReadDirInfo.path + "/");
                        }
                    }

                    fileList.addAll(response.params.children);
                    // Counts run over all loaded rows, not only the new page. With 3 folders and
                    // 17 files the footer uses folder_file_cnt with 3 and 17; with only folders or
                    // only files it uses the matching single-count text.
                    int fileNum = 0;
                    int dirNum = 0;
                    for (final CloudStorageReadDirInfo item : fileList) {
                        if (item.isDirectory()) {
                            dirNum++;
                        } else {
                            fileNum++;
                        }
                    }
                    if (dirNum > 0 && fileNum > 0) {
                        countText2 = String.format(getString(R.string.folder_file_cnt), dirNum, fileNum);
                    } else if (dirNum > 0) {
                        countText2 = String.format(getString(R.string.folder_cnt), dirNum);
                    } else if (fileNum > 0) {
                        countText2 = String.format(getString(R.string.file_cnt), fileNum);
                    }
                    // Redraws the list through the adapter and reports the new totals to the host.
                    refreshSelection();
                    footerText.setText(countText2);

                } else if (isAdded()) {
                    // Reached for an empty or missing page while attached.
                    // Loaded rows stay; only the empty-view text changes.
                    emptyView.setText(getString(R.string.regain_file_empty_folder));
                }
            }
        }, new RequestCallbacks.FailureCallback<CloudStorageReadDirResponse>() {
            @Override
            public void onFailure(CloudStorageReadDirResponse data, RequestException e) {
                loadingMore = false;
                if (mActivity != null) {
                    mActivity.dismissLoading();
                }
                ptrLayout.refreshComplete();
                // The empty-folder text is set only when no rows are held; rows already loaded
                // stay shown after a failed page.
                if (fileList.size() <= 0 && isAdded()) {
                    emptyView.setText(getString(R.string.regain_file_empty_folder));
                }
            }
        });
    }

    private void refreshList() {
        if (fileList != null && fileList.size() > 0) {
            // Re-reads as many rows as are already shown, starting at 0, so a pull-to-refresh
            // keeps the loaded depth. With 40 rows held it asks for 40 from offset 0 and replaces
            // the list. When the list is empty, the first page is loaded instead.
            CloudStorageReadDirRequest.sendReadDir(0, fileList.size(), getCurrentDirPath(), new RequestCallbacks.SuccessCallback<CloudStorageReadDirResponse>() {
                @Override
                public void onSuccess(CloudStorageReadDirResponse response) {
                    // Ends the pull header. This path does not touch loadingMore or the loading
                    // spinner.
                    ptrLayout.refreshComplete();
                    // Only a null child list is skipped; an empty one clears the rows below.
                    if (mActivity != null && isAdded() && response.params != null && response.params.children != null) {

                        if (editMode) {
                            exitEditMode();
                        }

                        for (CloudStorageReadDirResponse.CloudStorageReadDirInfo cloudStorageReadDirInfo : response.params.children) {
                            if (getCurrentDirPath().endsWith("/")) {
                                cloudStorageReadDirInfo.setPath(getCurrentDirPath() + cloudStorageReadDirInfo.getName());
                            } else {
                                cloudStorageReadDirInfo.setPath(getCurrentDirPath() + "/" + cloudStorageReadDirInfo.getName());
                            }
                            if (cloudStorageReadDirInfo.isDirectory()) {
                                cloudStorageReadDirInfo.setPath(cloudStorageReadDirInfo.path + "/");
                            }
                        }

                        // Replaces the rows rather than appending, so the list matches the
                        // server's first N entries.
                        fileList.clear();
                        fileList.addAll(response.params.children);

                        int fileNum = 0;
                        int dirNum = 0;
                        for (final CloudStorageReadDirInfo item : fileList) {
                            if (item.isDirectory()) {
                                dirNum++;
                            } else {
                                fileNum++;
                            }
                        }

                        if (dirNum > 0 && fileNum > 0) {
                            countText2 = String.format(getString(R.string.folder_file_cnt), dirNum, fileNum);
                        } else if (dirNum > 0) {
                            countText2 = String.format(getString(R.string.folder_cnt), dirNum);
                        } else if (fileNum > 0) {
                            countText2 = String.format(getString(R.string.file_cnt), fileNum);
                        }

                        refreshSelection();
                        footerText.setText(countText2);
                    }
                }
            }, new RequestCallbacks.FailureCallback<CloudStorageReadDirResponse>() {
                @Override
                public void onFailure(CloudStorageReadDirResponse data, RequestException e) {
                    // On failure only the header is closed, and the rows on screen stay as they
                    // were.
                    ptrLayout.refreshComplete();
                }
            });
        } else {
            loadList(false);
        }
    }

    private String getCurrentDirPath() {
        String path = dirPath;
        // fileName, when given, is appended to dirPath. The separator is added only when dirPath
        // does not end with "/", so "/a/" and "b" give "/a/b".
        if (!TextUtils.isEmpty(fileName)) {
            if (dirPath.endsWith("/")) {
                path = dirPath + fileName;
            } else {
                path = dirPath + "/" + fileName;
            }
        }
        return path;
    }

    /**
     * Notifies the adapter, rebuilds selectedItems from the selected indexes, and, when the host
     * says this fragment is on top, sends it the kind, mode, counts, selected items, folder and
     * whether the list is empty. It returns early until the host listener and the adapter both
     * exist.
     */
    public void refreshSelection() {
        if (callback == null || selectedItems == null || fileList == null || selectedPositions == null || listAdapter == null) {
            return;
        }

        listAdapter.notifyDataSetChanged();

        selectedItems.clear();
        for (int pos : selectedPositions) {
            // Each index must be below fileList.size(), which is why callers leave edit mode
            // before the list shrinks or is replaced.
            selectedItems.add(fileList.get(pos));
        }
        if (callback.isTopFragment(this)) {
            int total = getItemCount();
            callback.onFileListLoaded(type, editMode, selectedPositions.size(), total, selectedItems, dirPath, dirName, fileList.isEmpty());
        }
    }

    /**
     * Has an empty body; onPause calls it with 0.
     */
    public void resetState(int fromState) {
    }

    /**
     * When every row is selected the selection is emptied; otherwise all rows 0 to n - 1 are
     * selected. With 5 rows and 2 selected all 5 become selected, and pressing again selects none.
     */
    public void toggleSelectAll() {
        if (!editMode) {
            return;
        }
        boolean selectAll = selectedPositions.size() == getItemCount();
        if (selectAll) {
            selectedPositions.clear();
        } else {
            selectedPositions.clear();
            for (int i = 0; i < fileList.size(); i++) {
                selectedPositions.add(i);
            }
        }
        refreshSelection();
    }

    public boolean hasSelection() {
        return !selectedPositions.isEmpty();
    }

    /**
     * Selects every loaded row, or none; only in edit mode.
     */
    public void setSelectAll(boolean selectAll) {
        if (!editMode) {
            return;
        }
        // The selection is cleared first, so passing false leaves no row selected.
        selectedPositions.clear();
        if (selectAll) {
            for (int i = 0; i < fileList.size(); i++) {
                selectedPositions.add(i);
            }
        }
        refreshSelection();
    }

    /**
     * Orders the loaded rows as the host's sort menu set: folders first, then by time when the
     * sort type is 3, else by name; the host's flag turns the order round. Edit mode ends first,
     * because the selection is kept as row indexes.
     */
    public void sortFiles() {
        if (editMode) {
            exitEditMode();
        }
        final boolean byTime = callback.getViewType() == 3;
        final boolean reversed = callback.isSelectionMode();
        Collections.sort(fileList, new Comparator<CloudStorageReadDirInfo>() {
            @Override
            public int compare(CloudStorageReadDirInfo a, CloudStorageReadDirInfo b) {
                // Rows of different item types are never mixed; the lower type comes first,
                // whichever way the order runs.
                if (a.getItemType() != b.getItemType()) {
                    return a.getItemType() - b.getItemType();
                }
                // Long.compare avoids the overflow a subtraction of timestamps could give, and
                // names compare without regard to case.
                int result = byTime ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareToIgnoreCase(b.getName());
                // Only the order inside each item-type group is turned round, so the groups keep
                // their places.
                return reversed ? -result : result;
            }
        });
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps only the loaded rows whose name holds the keyword; an empty keyword loads the folder
     * again from the start.
     */
    public void filter(String keyword) {
        if (editMode) {
            exitEditMode();
        }
        if (TextUtils.isEmpty(keyword)) {
            // Clearing first makes the following load start again at offset 0.
            fileList.clear();
            loadList(false);
            return;
        }
        List<CloudStorageReadDirInfo> matches = new ArrayList<>();
        for (CloudStorageReadDirInfo info : fileList) {
            // The match is case-sensitive and runs only over rows already loaded, so "photo" keeps
            // "photos" but not "Photo", and a second filter narrows the first.
            if (info.getName().contains(keyword)) {
                matches.add(info);
            }
        }
        fileList.clear();
        fileList.addAll(matches);
        refreshSelection();
    }

    /**
     * With no rows the load starts at offset 0, so this fetches the first page.
     */
    public void refreshIfEmpty() {
        if (fileList == null || fileList.size() == 0) {
            loadList(false);
        }
    }

    public void reload() {
        // Edit mode ends before the clear, because refreshSelection would read the selected
        // indexes from an empty list.
        if (editMode) {
            exitEditMode();
        }
        fileList.clear();
        // The adapter is told at once so the cleared list is drawn before the spinner and the
        // request.
        listAdapter.notifyDataSetChanged();
        loadList(true);
    }

    public void updateUi() {
        if (callback != null) {
            refreshSelection();
        }
    }

    /**
     * True for TYPE_DEFAULT and for any value other than the recycle and deleted kinds.
     */
    public boolean isNormalType() {
        return type != TYPE_DELETED && type != TYPE_RECYCLE;
    }

    public int getType() {
        return type;
    }

    @Override
    public void onPause() {
        resetState(0);
        super.onPause();
    }

    /**
     * The first resume after creation only clears skipResume; later resumes call onStateChange(0),
     * which redraws and reports without loading.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isReady()) {
            if (!skipResume) {
                onStateChange(0);
            } else {
                skipResume = false;
            }
        }
    }

    /**
     * The order is needed: initAdapter uses views from initViews, and initData reloads through the
     * adapter and the path read by initArguments.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initAdapter();
        initArguments();
        initData();
    }

    /**
     * Back first leaves edit mode and reports the press as handled; outside edit mode it is left
     * to the host.
     */
    @Override
    public boolean onBackPressed() {
        if (editMode) {
            exitEditMode();
            return true;
        }
        return false;
    }

    /**
     * Builds a BT task for the torrent at path and posts it; success shows a bottom message and
     * reports scene 0.
     */
    public static void createBtTask(String fileName, String path, final DefaultPartitionDir partition, final BaseActivity activity) {
        BTTaskInfo info = new BTTaskInfo();
        // The info hash is a fixed literal here and is not read from the torrent file.
        info.infohash = "00A2A11B6694646F319729030D113172EEF3FA39";
        // Long.parseLong throws NumberFormatException when the user id is not a decimal number.
        info.userid = Long.parseLong(UserCenter.getInstance().getUserId());
        // Downloads go to a fixed folder below the partition's default directory.
        info.path = partition.defaultDir + "/onecloud/tddownload";
        info.name = fileName;
        // The local file is given as a file URI built from the torrent's path.
        info.localfile = "file://" + path;
        new CreateBtTaskRequest().addSuccessListener(new RequestCallbacks.SuccessCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                BottomSnackbarDialog dialog = new BottomSnackbarDialog(activity, 2);
                dialog.setMessage(activity.getString(R.string.add_in_cloud_list));
                dialog.show();
                StatManager.reportCloudAddScene("", "bt", 0);
            }
        })
                .addErrorListener(new RequestCallbacks.FailureCallback() {
                    @Override
                    public void onFailure(Object data, RequestException e) {
                        // 202: the task already exists in the cloud list
                        if (202 == e.getErrorCode()) {
                            ToastUtil2.show(AppApplication.getInstance().getResources().getString(R.string.add_in_cloud_list_already), R.drawable.icon_toast_happy);
                        } else {
                            ToastUtil2.show(R.string.created_task_fail);
                        }
                    }
                })
                .postObject(info, CreateBtTaskRequest.TAG);
    }
}
