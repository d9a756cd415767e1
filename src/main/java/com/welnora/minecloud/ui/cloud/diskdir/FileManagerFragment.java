/*
 * Shows one level of a device disk as a pull-to-refresh list. With no directory path it lists
 * partitions; otherwise it lists the entries of that path. Each load adds a summary footer row. A
 * load goes through refresh to a device request whose callback rebuilds items, leaves selection
 * mode, sorts with the callback's sort field and order, and rebinds through refreshViews.
 * refreshViews reports the list, the selection and the current path to the DiskDirCallback, which
 * also opens subdirectories and supplies sorting, so refreshViews and sortAndRefresh do nothing
 * until setCallback is called. Selection is kept as row positions in items and is cleared whenever
 * items are replaced or re-sorted.
 */
package com.welnora.minecloud.ui.cloud.diskdir;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadStatusHelper;
import com.welnora.minecloud.device.protocol.fdrawer.ThumbnailUrlBuilder;
import com.welnora.minecloud.device.protocol.fmgr.DevMkDirRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryDirRequest;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.ui.activity.FilePreviewActivity;
import com.welnora.minecloud.ui.album.GalleryActivity;
import com.welnora.minecloud.ui.cloud.DiskFileItem;
import com.welnora.minecloud.ui.dialog.NewFolderDialog;
import com.welnora.minecloud.ui.dialog.FileOpenHelper;
import com.welnora.minecloud.ui.video.VideoHistoryManager;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.FileAttrUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.FileSizeUtil;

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

/**
 * 文件管理，展示设备磁盘分区及目录内容
 */
public class FileManagerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The ListView shows this view whenever the adapter has no rows, for example after a directory
     * load that returned no entries and so added no footer.
     */
    private View emptyView;
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * 目录类型
     */
    private int dirType;
    /**
     * Empty or null means the root level, which loads partitions and refuses selection mode.
     */
    private String dirPath;      // 目录路径
    private String dirName;      // 目录名称
    /**
     * Only used once, to scroll to the matching row after the first successful directory load, and
     * then cleared.
     */
    private String targetName;   // 要定位到的文件名称

    /**
     * Rows in display order, footer included; each successful load replaces the whole list instead
     * of editing it.
     */
    private List<DiskFileItem> items = new ArrayList<>();
    /**
     * Indices into items that are only valid for the current order, so sortAndRefresh and
     * exitSelectMode clear them.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    /**
     * Rebuilt from the unordered HashSet on every refreshViews and then sorted with the list
     * comparator, so the callback receives selected files in list order rather than in tap order.
     */
    private List<DiskFile> selectedFiles = new LinkedList<>();
    private boolean selectMode;
    private DiskDirCallback callback;
    private boolean isRootDir;

    private PtrFrameLayout refreshLayout;

    // 首次加载后跳过下一次onResume中的刷新
    private boolean skipNextResume = false;

    /**
     * Used for non-partition rows with a positive lastModified; zero or negative times show N/A
     * instead.
     */
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d H:mm");

    /**
     * Matches the literal 0 item type that marks selectable file rows throughout the class.
     */
    public static final int ITEM_TYPE_FILE = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_manager;
    }

    /**
     * Page 1 rebinds and then reloads without a loading dialog; any other page only rebinds.
     * onResume passes 0, so resuming alone never reloads from the device.
     */
    public void onPageChanged(int newPage){
        if(newPage == 1){
            refreshViews();
            refresh(false);
        }else{
            refreshViews();
        }
    }

    /**
     * Does nothing for directories, and position must index into files. Type 2 goes to
     * VideoHistoryManager.play with any known download record, and type 5 opens the gallery over
     * every type-5 file in the list. Anything else opens a finished local download if there is
     * one, and otherwise starts a remote preview.
     */
    public static void openFile(int position, List<DiskFile> files, BaseActivity activity){
        DiskFile diskFile = files.get(position);
        if(!diskFile.isDirectory()) {
            switch (FileTypeUtil2.getFileType(diskFile.getName())) {
                case 2:
                    VideoHistoryManager.play(activity, diskFile, DownloadFileManager.getInstance().findDownloadInfo(diskFile));
                    break;
                case 5: {
                    List<DiskImageFile> imageFiles = new ArrayList<>();
                    int startIndex = 0;
                    int currIndex = 0;
                    // Trace: with type-5 files A and B at list positions 1 and 3 and B clicked,
                    // imageFiles holds A and B and startIndex is 1, because currIndex counts only
                    // type-5 files. The match uses identity, so the clicked object must come from
                    // this same list.
                    for(DiskFile file : files){
                        if(file != null && !file.isDirectory()){
                            if(FileTypeUtil2.getFileType(file.getName()) == 5){
                                imageFiles.add(new DiskImageFile(file.getPath(), file.getType(), file.getLastModified(), file.getSize(), 0));
                                if(diskFile == file){
                                    startIndex = currIndex;
                                }
                                currIndex++;
                            }
                        }
                    }
                    GalleryActivity.startGallery(activity, imageFiles, startIndex);
                    break;
                }
                default:
                    //检查是否已下载
                    if(!openDownloaded(diskFile, activity)) {
                        FilePreviewActivity.startPreview(activity, diskFile.getName(), diskFile.getPath(), diskFile
                        .getDownloadUrl(), FilePreviewActivity.cacheDir, diskFile.getSize(), "玩客云");
                    }
                    break;
            }
        }
    }

    /**
     * A pull gesture calls refresh(false), so no loading dialog appears and only the header
     * indicates progress.
     */
    private void initViews(View view){
        listView = (ListView) view.findViewById(R.id.lv_file_manager);
        emptyView = view.findViewById(R.id.view_empty);

        refreshLayout = (PtrFrameLayout) view.findViewById(R.id.ptrfl_disk_dir);
        final MaterialHeader header = new MaterialHeader(activity);
        header.setPadding(0, DensityUtil.dp2px(activity, 10.0F), 0, 0);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh(false);
            }
        });
        refreshLayout.setPinContent(true);
    }

    /**
     * The footer row (type 2) is ignored. In select mode only type-0 rows toggle, so type -1 rows
     * cannot be selected. Outside select mode, directories are handed to the callback and other
     * rows go to openFile.
     */
    private void onItemClicked(int position){
        DiskFileItem item = items.get(position);
        // 底部提示信息项不响应点击
        if(item.getItemType() != 2) {
            if (selectMode) {
                if (item.getItemType() == 0) {
                    // Tapping a selected row again deselects it, and refreshViews then reports the
                    // new count to the callback.
                    if (selectedPositions.contains(position)){
                        selectedPositions.remove(position);
                    }else{
                        selectedPositions.add(position);
                    }
                    refreshViews();
                }
            } else {
                // Nothing opens if no callback is set. A partition passes its label as the display
                // name even when that label is empty.
                if(item.getFile().isDirectory()){
                    DiskFile file = item.getFile();
                    if(null != callback){
                        if(file instanceof DiskPartition){
                            callback.openDir(0, file.getPath(), ((DiskPartition) file).getLabel(), null);
                        }else {
                            callback.openDir(0, file.getPath(), file.getName(), null);
                        }
                    }
                }else{
                    // The file list is built parallel to items so that position still indexes the
                    // same row. The footer contributes whatever its getFile returns, and
                    // openFile's image loop skips null entries.
                    List<DiskFile> files = new LinkedList<>();
                    for(DiskFileItem diskFileItem : items){
                        files.add(diskFileItem.getFile());
                    }
                    openFile(position, files, activity);
                }
            }
        }
    }

    /**
     * Must run after initViews because it binds to listView and emptyView.
     */
    private void initAdapter(){
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items == null?0:items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // The value -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView never
            // recycles those rows and their convertView arrives null; rows of type 0 and 2 are
            // recycled within the three declared types.
            @Override
            public int getItemViewType(int position) {
                return items.get(position).getItemType();
            }

            @Override
            public int getViewTypeCount() {
                return 3;
            }

            // Type -1 and type 0 rows share the file layout and differ only in the select button;
            // the footer row shows the item's bottom info text.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                int type = getItemViewType(position);
                ItemHolder viewHolder;
                FooterHolder footerHolder;
                switch(type){
                    case -1:
                    case 0:
                        if(convertView != null){
                            viewHolder = (ItemHolder) convertView.getTag();
                        }else{
                            convertView = View.inflate(activity, R.layout.item_file_manager_default, null);
                            viewHolder = new ItemHolder();
                            viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_file_item);
                            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
                            viewHolder.infoLayout = (LinearLayout) convertView.findViewById(R.id.ll_file_infos);
                            viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_state_icon);
                            viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_file_date);
                            viewHolder.sizeView = (TextView) convertView.findViewById(R.id.tv_file_size);
                            viewHolder.selectView = (ImageView) convertView.findViewById(R.id.iv_select_file);
                            convertView.setTag(viewHolder);
                        }
                        // A partition with a non-empty label is shown as name and label, e.g. sda1
                        // and Data give "sda1(Data)".
                        DiskFile file = items.get(position).getFile();
                        loadFileIcon(viewHolder.iconView, file);
                        if(file instanceof DiskPartition
                                && !TextUtils.isEmpty(((DiskPartition) file).getLabel())){
                            viewHolder.nameView.setText(file.getName() +"(" + ((DiskPartition) file).getLabel() + ")");
                        }else{
                            viewHolder.nameView.setText(file.getName());
                        }
                        viewHolder.infoLayout.setVisibility(View.VISIBLE);
                        // Directories show a blank size; since views are recycled, the text must
                        // be cleared explicitly here.
                        if(file.isDirectory()){
                            viewHolder.sizeView.setText("");
                        }else {
                            viewHolder.sizeView.setText(FileSizeUtil.formatSize(file.length(), 2));
                        }
                        // Partitions show used and capacity in the date field in place of a
                        // modification time.
                        if(file instanceof DiskPartition){
                            String used = FileSizeUtil.formatSize(((DiskPartition) file).getUsed(), 2);
                            String capacity = FileSizeUtil.formatSize(((DiskPartition) file).getCapacity(), 2);
                            viewHolder.dateView.setText(used + "/" + capacity);
                        }else if(file.lastModified() > 0L) {
                            viewHolder.dateView.setText(dateFormat.format(new Date(file.lastModified())));
                        }else{
                            viewHolder.dateView.setText("N/A");
                        }
                        loadThumbnail(viewHolder.stateIcon, file);
                        switch (type){
                            case 0:
                                viewHolder.selectView.setVisibility(View.VISIBLE);
                                if(selectMode){
                                    if(selectedPositions.contains(position)){
                                        viewHolder.selectView.setImageResource(R.drawable.common_selected);
                                    }else {
                                        viewHolder.selectView.setImageResource(R.drawable.common_unselected);
                                    }
                                }else{
                                    viewHolder.selectView.setImageResource(R.drawable.btn_multiselect);
                                }
                                // The listener is reattached on every bind so that a recycled view
                                // does not act on the position it showed before.
                                viewHolder.selectView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(selectMode){
                                            onItemClicked(position);
                                        }else{
                                            enterSelectMode(position);
                                        }
                                    }
                                });
                                break;
                            // Reached only by type -1 rows, which get no select button.
                            default:
                                viewHolder.selectView.setVisibility(View.GONE);
                                break;
                        }
                        break;
                    case 2:
                        if(convertView != null){
                            footerHolder = (FooterHolder) convertView.getTag();
                        }else{
                            convertView = View.inflate(activity, R.layout.item_file_manager_footerview, null);
                            footerHolder = new FooterHolder();
                            footerHolder.footerText = (TextView) convertView.findViewById(R.id.tv_footer);
                            convertView.setTag(footerHolder);
                        }
                        footerHolder.footerText.setText(items.get(position).getBottomInfo());
                        break;
                }
                return convertView;
            }

            class ItemHolder{
                private LinearLayout itemLayout;
                private ImageView iconView;
                private TextView nameView;
                private LinearLayout infoLayout;
                private ImageView stateIcon;
                private TextView dateView;
                private TextView sizeView;
                private ImageView selectView;
            }
            class FooterHolder{
                private TextView footerText;
            }
        };
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(position);
            }
        });
        // Returning true consumes the long press, so it is not also delivered as a click; only
        // type-0 rows outside select mode enter it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DiskFileItem item = items.get(position);
                if(!selectMode && item.getItemType() == 0){
                    enterSelectMode(position);
                }

                return true;
            }
        });
    }

    public void setCallback(DiskDirCallback callback){
        this.callback = callback;
    }

    /**
     * Counts only type-0 rows, which is the total used by select-all and by the selection count
     * sent to the callback.
     */
    private int countFileItems() {
        int count = 0;
        if (items != null) {
            for (DiskFileItem item : items) {
                if (item.getItemType() == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * An empty name opens a dialog under dirPath; otherwise the folder is requested directly. For
     * example, dirPath "/mnt/sda1" and name "New" request "/mnt/sda1/New". Both paths reload on
     * result 0, which shows the loading dialog again.
     */
    public void createFolder(String dirName) {
        if(TextUtils.isEmpty(dirName)) {
            NewFolderDialog dialog = new NewFolderDialog(activity, new NewFolderDialog.NewFolderCallback() {
                @Override
                public void onNewFolderResult(int result, String resultMsg, String folderPath) {
                    XLLog.d(TAG, "onNewFolderResult:  result-" + result + "  msg-" + resultMsg + "   folderPath-" + folderPath);
                    if (result == 0) {
                        ToastUtil2.show("创建文件夹成功");
                        reload();
                    } else {
                        ToastUtil2.show("创建文件夹失败：" + resultMsg + "(" + result + ")");
                    }

                }
            });
            dialog.setParentPath(dirPath);
            dialog.show();
        }else{
            activity.showLoadingDialog("正在创建文件夹", true);
            String destDirPath = dirPath + "/" + dirName;
            DevMkDirRequest.request(destDirPath, new DevMkDirRequest.Callback() {
                @Override
                public void onResult(int result, String resultMsg) {
                    activity.dismissLoadingDialog();
                    if (result == 0) {
                        ToastUtil2.show("创建文件夹成功");
                        reload();
                    } else {
                        ToastUtil2.show("创建文件夹失败：" + resultMsg + "(" + result + ")");
                    }
                }
            });
        }
    }

    /**
     * An empty dirPath means the root, so partitions are tried first. resetUI only controls
     * whether the loading dialog is shown; both load callbacks dismiss it.
     */
    public void refresh(boolean resetUI){
        if(resetUI)
            activity.showLoadingDialog(getString(R.string.cadd_adding), true);
        if(TextUtils.isEmpty(dirPath)) {
            loadPartitions();
        }else {
            loadDirectory();
        }
    }

    public void onHidden(int newPage) {
    }

    /**
     * Passing -1 enters select mode without preselecting any row.
     */
    public void startSelectMode(){
        enterSelectMode(-1);
    }

    /**
     * Refused with a toast at the root level, whatever the position.
     */
    public void enterSelectMode(int position){
        if(TextUtils.isEmpty(dirPath)){
            ToastUtil2.show("根目录不支持编辑操作");
        }else{
            selectMode = true;
            if(position >= 0)
                selectedPositions.add(position);
            refreshViews();
        }
    }

    /**
     * 退出选择模式
     */
    public void exitSelectMode(){
        selectMode = false;
        selectedPositions.clear();
        refreshViews();
    }

    /**
     * Clears the selection when every type-0 row is already selected, and otherwise selects them
     * all. With 5 file rows and 3 selected, one call selects all 5 and the next call clears them.
     * Does nothing outside select mode.
     */
    public void toggleSelectAll() {
        if (selectMode) {
            boolean selectAll = true;
            int itemCount = countFileItems();
            if (selectedPositions.size() == itemCount) {
                selectAll = false;
            }

            if(selectAll) {
                selectedPositions.clear();
                for(int position = 0; position < items.size(); position++){
                    if(items.get(position).getItemType() == 0){
                        selectedPositions.add(position);
                    }
                }
            } else {
                selectedPositions.clear();
            }

            refreshViews();
        }
    }

    /**
     * Failed loads keep the old items, so this retries silently only when nothing has been loaded
     * yet.
     */
    public void refreshIfEmpty(){
        if(items == null || items.size() == 0)
            refresh(false);
    }

    public void reload(){
        refresh(true);
    }

    /**
     * Falls back to loadDirectory when the result is non-zero, the list is null or the list is
     * empty; at this point dirPath is still empty. The loading dialog is dismissed here and again
     * in the fallback's own callback.
     */
    public void loadPartitions(){
        DevGetPartitionsRequest.request(new DevGetPartitionsRequest.Callback() {

            @Override
            public void onResult(int result, List<DiskPartition> partitions) {
                activity.dismissLoadingDialog();
                refreshLayout.d();
                if(result == 0 && partitions != null && partitions.size() > 0) {
                    exitSelectMode();
                    items = new ArrayList<>();
                    for(DiskPartition partition : partitions){
                        items.add(new DiskFileItem(partition));
                    }
                    // Footer row with the partition count, e.g. 2 partitions give "2个磁盘分区".
                    items.add(new DiskFileItem(String.format("%d个磁盘分区", partitions.size())));
                    sortAndRefresh();
                }else{
                    loadDirectory();
                }
            }
        });
    }

    /**
     * On a non-zero result or a null list, only the dialog is dismissed: items, selection and
     * select mode stay as they were.
     */
    public void loadDirectory(){
        DevQueryDirRequest.request(dirPath, new DevQueryDirRequest.Callback() {
            @Override
            public void onResult(int result, String pathPrefix, List<DevQueryDirRequest.DevQueryDirResponse.FilelistBean> filelist) {
                activity.dismissLoadingDialog();
                refreshLayout.d();
                if (result == 0 && filelist != null) {
                    exitSelectMode();
                    final List<DiskFile> files = new LinkedList<>();
                    for (DevQueryDirRequest.DevQueryDirResponse.FilelistBean file : filelist) {
                        int attr = FileAttrUtil.parseFileType(file.attribute, 2);
                        // The child path is pathPrefix plus "/" plus name, and the time is
                        // multiplied by 1000 to give the milliseconds that Date expects.
                        files.add(new DiskFile(pathPrefix + "/" + file.name, file.name, attr, file.time * 1000L, file.size, 0));
                    }

                    items = new ArrayList<>();
                    int dirs = 0;
                    int fileCount = 0;
                    for(DiskFile file : files){
                        items.add(new DiskFileItem(file));
                        if(file.isDirectory()) {
                            dirs++;
                        }else{
                            fileCount++;
                        }
                    }
                    // For example, 3 folders and 2 files give "3个文件夹，2个文件". An empty directory
                    // gets no footer at all, so the list is empty and emptyView shows.
                    if(dirs > 0 && fileCount > 0){
                        items.add(new DiskFileItem(String.format("%d个文件夹，%d个文件", dirs, fileCount)));
                    }else if(dirs > 0){
                        items.add(new DiskFileItem(String.format("%d个文件夹", dirs)));
                    }else if(fileCount > 0){
                        items.add(new DiskFileItem(String.format("%d个文件", fileCount)));
                    }

                    // Sorting happens before the target search because setSelection needs the
                    // index after sorting.
                    sortAndRefresh();
                    listView.requestFocus();
                    if(!TextUtils.isEmpty(targetName)){
                        XLLog.d(TAG, "定位到文件：" + targetName);
                        for(int i = 0; i < items.size(); i++){
                            int itemType = items.get(i).getItemType();
                            // Only rows that carry a file are compared, which skips the footer.
                            if (itemType == 0
                                    || itemType == -1) {
                                if(targetName.equals(items.get(i).getFile().getName())){
                                    XLLog.d(TAG, "定位到文件位置：" + i);
                                    listView.setSelection(i);
                                    break;
                                }
                            }
                        }

                        // Cleared so that later refreshes keep the user's scroll position instead
                        // of jumping back.
                        targetName = null;
                    }
                }
            }
        });
    }

    /**
     * Without a callback this neither sorts nor notifies the adapter. The selection is cleared
     * first because sorting would leave stored positions pointing at other rows.
     */
    public void sortAndRefresh(){
        if(null != callback){
            selectedPositions.clear();
            Collections.sort(items, FileSortComparator.create(callback.getSortField(), callback.getSortOrder()));
            refreshViews();
        }
    }

    /**
     * Without a callback nothing happens, not even a notify. In select mode the callback receives
     * the selected count, the file-row total and the sorted files. Otherwise it receives the path,
     * but only when it reports this fragment as its current page.
     */
    private void refreshViews(){
        if(null != callback){
            adapter.notifyDataSetChanged();

            //将选中的文件进行排序
            selectedFiles.clear();
            for (int selected : selectedPositions) {
                selectedFiles.add(items.get(selected).getFile());
            }
            Collections.sort(selectedFiles, FileSortComparator.create(callback.getSortField(), callback.getSortOrder()));
            callback.onSelectModeChanged(selectMode);
            if(selectMode){
                int fileCount = countFileItems();
                callback.onSelectionChanged(selectedPositions.size(), fileCount, selectedFiles);
            }else{
                if(callback.isCurrentPage(this))
                    callback.onPathChanged(dirPath, dirName, "");
            }
        }
    }

    /**
     * Partitions and directories use fixed drawables, and file types 5 and 2 load a thumbnail
     * built from path and size. Every other file gets a drawable chosen by FileTypeUtil2 from its
     * name.
     */
    public static void loadFileIcon(ImageView imageView, DiskFile file){
        if(file instanceof DiskPartition){
            ImageLoader2.display("drawable://2130838055", imageView);
        }else if(file.isDirectory()){
            ImageLoader2.display("drawable://2130838063", imageView);
        }else if(FileTypeUtil2.getFileType(file.getName()) == 5){
            ImageLoader2.display(ThumbnailUrlBuilder.build(file.getPath(), file.getSize()), imageView);
        }else if(FileTypeUtil2.getFileType(file.getName()) == 2){
            ImageLoader2.display(ThumbnailUrlBuilder.build(file.getPath(), file.getSize()), imageView);
        }else{
            ImageLoader2.display("drawable://"+ FileTypeUtil2.getIconResId(file.getName(), false), imageView);
        }
    }

    /**
     * The state icon is set entirely by DownloadStatusHelper.showState.
     */
    public static void loadThumbnail(ImageView imageView, DiskFile file){
        DownloadStatusHelper.showState(imageView, file);
    }

    /**
     * Returns true only when the task found by the file's key has state 4 and its target file
     * still exists on disk. A record whose local file was deleted therefore returns false.
     */
    private static boolean openDownloaded(DiskFile file, BaseActivity activity){
        boolean downloaded = false;
        try {
            DownloadInfo downloadInfo = DownloadFileManager.getInstance().queryTask(DownloadFileManager.getInstance().getTaskKey(file));
            if(downloadInfo != null){
                File localFile = new File(downloadInfo.getTargetPath());
                if (downloadInfo.getState() == 4 && localFile.exists()){
                    FileOpenHelper.openFile(activity, localFile);
                    downloaded = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return downloaded;
    }

    public boolean hasDirPath() {
        return !TextUtils.isEmpty(dirPath);
    }

    public String getDirPath() {
        return dirPath;
    }

    /**
     * Consumes back only while in select mode, leaving it; otherwise returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (selectMode) {
            exitSelectMode();
            return true;
        }
        return false;
    }

    /**
     * Guards onResume so that hidden or detached fragments do not rebind.
     */
    private boolean isReady(){
        return activity != null && isVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        onHidden(0);
    }

    /**
     * The first resume after onViewCreated is skipped because initData has just loaded; later
     * resumes only rebind through onPageChanged(0).
     */
    @Override
    public void onResume() {
        super.onResume();
        if(isReady()) {
            if (!skipNextResume)
                onPageChanged(0);
            else
                skipNextResume = false;
        }
    }

    /**
     * The order matters: the adapter needs the views, and initData needs the arguments because
     * refresh chooses partitions or a directory from dirPath.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initAdapter();
        readArguments();
        initData();
    }

    /**
     * Requires non-null arguments. A missing dirName is taken from the last path segment, e.g.
     * "/mnt/sda1/Movies" gives "Movies".
     */
    private void readArguments(){
        dirType = getArguments().getInt("type", 0);
        dirPath = getArguments().getString("dirPath");
        dirName = getArguments().getString("dirName");
        targetName = getArguments().getString("name");
        if(TextUtils.isEmpty(dirPath)){
            isRootDir = true;
        }else{
            if(TextUtils.isEmpty(dirName)){
                dirName = new File(dirPath).getName();
            }
        }
    }

    /**
     * Rebinds first so the callback learns the select-mode state and path before the load, then
     * reloads with the loading dialog.
     */
    private void initData() {
        // 初始化编辑栏等UI显示情况
        refreshViews();
        // 加载文件列表并刷新UI
        reload();
        // 已在此处加载，下一次onResume不再重复刷新
        skipNextResume = true;
    }

}
