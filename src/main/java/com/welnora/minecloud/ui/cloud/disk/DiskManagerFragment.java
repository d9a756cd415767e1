/*
 * Disk browser screen that keeps a stack of directory pages through DiskDirManager inside
 * fl_fragment_disk_dir and draws one shared toolbar for the page on top. Pages report back through
 * the DiskDirCallback methods. updateState stores mode, selection, counts and title, then redraws
 * the toolbar in normal or selection form, while getSortMode and isSortAscending let pages read
 * the order chosen in the sort popup. Toolbar clicks, sort changes and back presses are passed on
 * to the current page. While the fragment exists it is registered on EventBus, and file, device,
 * upload, download and disk events reload or redraw the current page or every stacked page.
 */
package com.welnora.minecloud.ui.cloud.disk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseEvent;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.download.DownloadStateEvent;
import com.welnora.minecloud.device.protocol.upload.FileUploadEvent;
import com.welnora.minecloud.manager.event.CloudFileChangedEvent;
import com.welnora.minecloud.manager.event.DeviceOfflineEvent;
import com.welnora.minecloud.manager.event.DiskEvent;
import com.welnora.minecloud.manager.event.DownloadStartedEvent;
import com.welnora.minecloud.manager.event.FileDeletedEvent;
import com.welnora.minecloud.ui.dialog.FileHandleDialog;
import com.welnora.minecloud.ui.dialog.SelectDialog;
import com.welnora.minecloud.ui.doc.DocSortManager;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DiskManagerFragment extends BaseFragment implements DiskDirCallback {
    private static final String ALL_TEXT = "全部";

    private TextView titleTextView;
    private TextView smallTitleTextView;
    private TextView subTitleTextView;
    private TextView selectAllTextView;
    private TextView unselectAllTextView;
    private TextView cancelTextView;
    private ImageView backImageView;
    private ImageView searchImageView;
    private ImageView editImageView;

    private DiskDirManager dirManager;
    private int mode;
    private boolean selectMode;
    private int selectedCount;
    private int totalCount;
    private List<DiskFile> selectedFiles;
    private String title;
    private boolean searchActive;
    private SelectDialog actionDialog;
    private DocSortManager sortPopup;
    /**
     * Sort order read by the pages: sort type 0 gives mode 3 descending and type 1 gives mode 0
     * ascending, while any other type keeps the previous values.
     */
    protected int sortMode = 0;
    protected boolean sortAscending = true;

    /**
     * The arguments are read in initViews, where a null or empty fileDir opens the root listing
     * instead of a given folder.
     */
    public static DiskManagerFragment newInstance(String fileDir, String fileName) {
        DiskManagerFragment fragment = new DiskManagerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fileDir", fileDir);
        bundle.putString("fileName", fileName);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void bindViews(View view) {
        titleTextView = ButterKnife.findById(view, R.id.title_text_view);
        smallTitleTextView = ButterKnife.findById(view, R.id.small_title_text_view);
        subTitleTextView = ButterKnife.findById(view, R.id.sub_title_text_view);
        selectAllTextView = ButterKnife.findById(view, R.id.select_all_text_view);
        unselectAllTextView = ButterKnife.findById(view, R.id.unselect_all_text_view);
        cancelTextView = ButterKnife.findById(view, R.id.cancel_text_view);

        backImageView = ButterKnife.findById(view, R.id.back_image_view);// 返回图标
        searchImageView = ButterKnife.findById(view, R.id.search_image_view);
        // The search button is reused as the sort button; it gets the sort icon here, and its
        // click opens the sort popup in onClick.
        searchImageView.setImageResource(R.drawable.icon_doc_sort);
        editImageView = ButterKnife.findById(view, R.id.edit_image_view);// 编辑图标
    }

    private void initViews() {
        titleTextView.setText(ALL_TEXT);

        // 设置回调
        backImageView.setOnClickListener(this);
        selectAllTextView.setOnClickListener(this);
        unselectAllTextView.setOnClickListener(this);
        cancelTextView.setOnClickListener(this);
        searchImageView.setOnClickListener(this);
        editImageView.setOnClickListener(this);

        // The sort order is taken from the popup's saved type only when the popup is first
        // created; when the view is rebuilt later, the current sortMode and sortAscending are
        // kept.
        if(sortPopup==null) {
            sortPopup = new DocSortManager(activity);
            switch(sortPopup.getSortType()) {
                case 0:
                    sortMode = 3;
                    sortAscending = false;
                    break;
                case 1:
                    sortMode = 0;
                    sortAscending = true;
                    break;
            }
        }

        dirManager = new DiskDirManager(activity, R.id.fl_fragment_disk_dir, this);
        Bundle arguments = getArguments();
        // Without a directory, the manager opens in mode 2 at an empty path titled ALL_TEXT. With
        // one, File splits the path, so "/docs/photos/" opens "/docs/photos" titled "photos", with
        // fileName as the last argument.
        if(arguments==null || TextUtils.isEmpty(arguments.getString("fileDir"))) {
            dirManager.openDir(2, "", ALL_TEXT, "");
        } else {
            File file = new File(arguments.getString("fileDir"));
            dirManager.openDir(0, file.getPath(), file.getName(), arguments.getString("fileName"));
        }
    }

    private void updateToolbar() {
        if(selectMode) {
            showSelectMode();
        } else {
            showNormalMode();
        }
    }

    /**
     * With a selection, the big title is swapped for a small title plus a count line such as 3 of
     * 10 items; with none, the big title alone shows the prompt. Unselect-all replaces select-all
     * only when every item is selected and there is at least one, so an empty page with 0 of 0
     * still offers select-all.
     */
    private void showSelectMode() {
        // 标题
        if(selectedCount > 0){
            titleTextView.setVisibility(View.GONE);
            smallTitleTextView.setVisibility(View.VISIBLE);
            smallTitleTextView.setText("选择文件");
            subTitleTextView.setVisibility(View.VISIBLE);
            subTitleTextView.setText(String.format(Locale.getDefault(), "已选择%d项，共%d项", selectedCount, totalCount));
        } else {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText("选择文件");
            smallTitleTextView.setVisibility(View.GONE);
            subTitleTextView.setVisibility(View.GONE);
        }

        // 全选/取消全选
        if(selectedCount == totalCount && totalCount > 0) {
            selectAllTextView.setVisibility(View.GONE);
            unselectAllTextView.setVisibility(View.VISIBLE);
        } else {
            selectAllTextView.setVisibility(View.VISIBLE);
            unselectAllTextView.setVisibility(View.GONE);
        }

        cancelTextView.setVisibility(View.VISIBLE);
        backImageView.setVisibility(View.GONE);
        searchImageView.setVisibility(View.GONE);
        editImageView.setVisibility(View.GONE);

        // The action dialog is built once and reused; each call in selection mode updates its
        // count and shows it again.
        if(actionDialog==null) {
            actionDialog = new SelectDialog(activity){
                @Override
                public void onClick(View v) {
                    if(DiskManagerFragment.this.selectedFiles!=null && !DiskManagerFragment.this.selectedFiles.isEmpty()){
                        // The handle dialog gets its own list copied from the current selection,
                        // so later updateState calls that replace selectedFiles do not change what
                        // it received.
                        List<DiskFile> files = new ArrayList<DiskFile>();
                        for(DiskFile file:DiskManagerFragment.this.selectedFiles) {
                            files.add(file);
                        }
                        FileHandleDialog dialog = new FileHandleDialog(DiskManagerFragment.this.activity);
                        dialog.setHideLabelButton(true);
                        dialog.setSelectedFiles(files);
                        dialog.show();
                    } else {
                        ToastUtil2.showToast("请选择文件");
                    }
                }
            };
            actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Closing the dialog while still selecting leaves selection mode through the
                    // current page. When showNormalMode dismisses it, selectMode is already false,
                    // so no call goes back to the page.
                    if(selectMode) {
                        cancelSelection();
                    }
                }
            });
        }

        actionDialog.setSelectedCount(selectedCount);
        actionDialog.show();
    }

    private void showNormalMode() {
        titleTextView.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        } else {
            titleTextView.setText(ALL_TEXT);
        }
        smallTitleTextView.setVisibility(View.GONE);
        subTitleTextView.setVisibility(View.GONE);

        selectAllTextView.setVisibility(View.GONE);
        unselectAllTextView.setVisibility(View.GONE);
        cancelTextView.setVisibility(View.GONE);
        backImageView.setVisibility(View.VISIBLE);
        // Sort and edit buttons appear only in mode 0; sort is hidden while a search is active,
        // and edit appears only when the page has items.
        if(mode == 0) {
            searchImageView.setVisibility(searchActive?View.GONE:View.VISIBLE);
            editImageView.setVisibility(totalCount>0?View.VISIBLE:View.GONE);
        } else {
            searchImageView.setVisibility(View.GONE);
            editImageView.setVisibility(View.GONE);
        }
        if(actionDialog!=null) {
            actionDialog.dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_disk_manager;
    }

    @Override
    public void updateDirectory(int mode, String dirPath, String title, String filter) {
        // Directory changes reported after the fragment has lost its activity are dropped.
        if(getActivity()!=null) {
            dirManager.openDir(mode, dirPath, title, filter);
        }
    }

    @Override
    public void updateState(int mode, boolean selectMode, int selectedCount, int totalCount, List<DiskFile> selectedFiles, String path, String title, boolean searchActive) {
        // All stored values are replaced from one page report before the toolbar is redrawn, so
        // the toolbar methods read a single consistent snapshot.
        this.mode = mode;
        this.selectMode = selectMode;
        this.selectedCount = selectedCount;
        this.totalCount = totalCount;
        this.selectedFiles = selectedFiles;
        this.title = title;
        this.searchActive = searchActive;
        updateToolbar();
    }

    public void showSortPopup(View view) {
        if(sortPopup==null) {
            sortPopup = new DocSortManager(activity);
        }
        sortPopup.show(view, new DocSortManager.OnSortChangedListener() {

            @Override
            public void onSortChanged(int sortType) {
                if(sortType==0) {
                    sortMode = 3;
                    sortAscending = false;
                } else if(sortType==1) {
                    sortMode = 0;
                    sortAscending = true;
                }
                // Only the current page is asked to re-sort after the values change.
                dirManager.getCurrentFragment().sortItems();
            }
        });
    }

    public void search(String key) {
        dirManager.getCurrentFragment().createFolder(key);
    }

    public void refreshList(boolean useCache) {
        // useCache goes straight to the page's loadData; the event handler below passes false in
        // every case.
        dirManager.getCurrentFragment().loadData(useCache);
    }

    @Override
    public boolean isCurrentFragment(Fragment f) {
        // Returns false before the view is set up, while dirManager is still null.
        return (dirManager!=null && f == dirManager.getCurrentFragment());
    }

    @Override
    public int getSortMode() {
        return sortMode;
    }

    @Override
    public boolean isSortAscending() {
        return sortAscending;
    }

    public void toggleEditMode() {
        dirManager.getCurrentFragment().startEditMode();
    }

    public void cancelSelection() {
        dirManager.getCurrentFragment().exitEditMode();
    }

    public void toggleSelectAll() {
        dirManager.getCurrentFragment().toggleSelectAll();
    }

    public boolean hasSearchResult() {
        return dirManager.getCurrentFragment().isDirectoryMode();
    }

    public String getCurrentKeyword() {
        return dirManager.getCurrentFragment().getDirPath();
    }

    public void onOperationDone() {
        if(hasSearchResult()) {
            search(null);
        }
    }

    @Override
    public boolean onBackHandled() {
        // Back is consumed when the current page handles it or when a directory is popped, so the
        // activity finishes only from the root.
        return dirManager.getCurrentFragment().onBackPressed() || !dirManager.popBack();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_image_view:
                activity.onBackPressed();
                break;

            case R.id.search_image_view:
                showSortPopup(v);
                break;
            case R.id.edit_image_view:
                toggleEditMode();
                break;

            // Select-all and unselect-all share one toggle on the page; the toolbar decides which
            // label is visible from the counts.
            case R.id.select_all_text_view:
                toggleSelectAll();
                break;
            case R.id.unselect_all_text_view:
                toggleSelectAll();
                break;
            case R.id.cancel_text_view:
                cancelSelection();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, so events can arrive before the views and
        // dirManager exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    public void onEventMainThread(BaseEvent event) {
        // Events that arrive before initViews has created the manager, or while it has no current
        // page, are dropped.
        if(dirManager == null || dirManager.getCurrentFragment()==null) {
            return;
        }

        // These three events reload the current page without its cache.
        if(event instanceof CloudFileChangedEvent
                || event instanceof DeviceOfflineEvent
                || event instanceof FileDeletedEvent) {
            XLLog.d(TAG, "数据改变了，刷新搜索结果");
            dirManager.getCurrentFragment().loadData(false);
        }
        else if(event instanceof DownloadStartedEvent) {// 开启下载任务
            dirManager.getCurrentFragment().refreshView();
        }
        else if(event instanceof DownloadStateEvent) {// 下载状态改变
            // Only state 1 redraws the page; other download states are ignored.
            if(((DownloadStateEvent) event).state == 1) {
                dirManager.getCurrentFragment().refreshView();
            }
        }
        else if(event instanceof FileUploadEvent) {
            FileUploadEvent fe = (FileUploadEvent)event;
            // An upload with status 1 reloads the current page only when the upload's remote
            // directory equals that page's path; uploads into other folders leave it alone.
            if (fe.getStatus() == 1 && fe.getTask() != null) {
                final String curNetdiskPath = fe.getTask().getRemoteDir();
                // 文件上传后更新列表
                DiskDirInfoFragment disk = dirManager.getCurrentFragment();
                if(curNetdiskPath != null && curNetdiskPath.equals(disk.getDirPath())) {
                    disk.loadData(false);
                }
            }
        } else if(event instanceof DiskEvent) {
            DiskEvent diskEvent = (DiskEvent) event;
            // Code 2 reloads every stacked page, 1 reloads only pages whose path equals the event
            // path, 3 calls loadIfEmpty on the current page, and 0 reloads the current page; other
            // codes do nothing.
            switch(diskEvent.what) {
                case 2:
                    List<DiskDirInfoFragment> fragments = dirManager.getFragments();
                    for(DiskDirInfoFragment fragment:fragments) {
                        fragment.loadData(false);
                    }
                    break;
                case 1:
                    List<DiskDirInfoFragment> fragments1 = dirManager.getFragments();
                    for(DiskDirInfoFragment fragment:fragments1) {
                        if(diskEvent.path != null && diskEvent.path.equals(fragment.getDirPath())){
                            fragment.loadData(false);
                        }
                    }
                    break;
                case 3:
                    dirManager.getCurrentFragment().loadIfEmpty();
                    break;
                case 0:
                    dirManager.getCurrentFragment().loadData(false);
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound first, because initViews sets texts and click listeners on them and
        // opens the first directory.
        bindViews(view);
        initViews();
    }

}
