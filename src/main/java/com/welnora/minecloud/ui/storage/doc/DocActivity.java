/*
 * Shows a device's files of one category (documents, music or other, chosen by a launch extra) as
 * pull-to-refresh list pages in a ViewPager. In document mode the files are also split into All,
 * DOC, XLS, PPT, PDF and TXT tabs. loadData asks DevGetFileRequest for the category, buildLists
 * turns the reply into DiskFile lists, and refreshPages or updateAdapters either builds pages from
 * those lists or redraws them; setViewState then shows the has-data, no-data, no-net or loading
 * layout. Edit mode tracks selected row positions of the current page and hands them to a bottom
 * action dialog through getSelectedFiles. EventBus events for rename, delete, removal and download
 * changes come back through onEventMainThread, which patches the in-memory lists, rebuilds pages
 * that became empty and leaves edit mode.
 */
package com.welnora.minecloud.ui.storage.doc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.ItemAdapter;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadHelper;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetFileRequest;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.manager.event.EmptyState;
import com.welnora.minecloud.manager.event.ExportFormat;
import com.welnora.minecloud.manager.event.FileOperation;
import com.welnora.minecloud.manager.event.FileSelection;
import com.welnora.minecloud.manager.event.UploadRequest;
import com.welnora.minecloud.manager.event.ViewHolder;
import com.welnora.minecloud.ui.storage.fmgr.FileSortComparator;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.ui2.dialog.OpenAsDialog;
import com.welnora.minecloud.ui2.dialog.SelectionBottomDialog;
import com.welnora.minecloud.util.CursorAnimUtil;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.FileTypes;
import com.welnora.minecloud.util.NoScrollViewPager;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static butterknife.ButterKnife.findById;

/**
 * Registered as the provider of its SelectionBottomDialog in enterEditMode, so the dialog gets the
 * current selection from getSelectedFiles.
 */
public class DocActivity extends WPSBaseActivity implements SelectionBottomDialog.SelectedFilesProvider {

    /**
     * The only message RefreshHandler handles; sending it starts a loop that redraws the current
     * page once per second.
     */
    private static final int REFRESH_MESSAGE = 1;
    /**
     * Intent extra key carrying openWay; onCreate reads it with a default of 2, so a launch
     * without the extra shows the other-files category.
     */
    private static final String OPEN_WAY_KEY = "open_activity_way";
    private TextView titleView;
    private TextView smallTitleView;
    private TextView subTitleView;

    private ImageView backButton;
    private ImageView editButton;
    private ImageView searchButton;
    private TextView cancelButton;
    private TextView selectAllButton;
    private TextView unselectAllButton;

    // 中间
    private TabLayout tabLayout;     // 切换
    private RelativeLayout tabsContainer;
    private NoScrollViewPager viewPager;                 // 显示
    private View viewPagerCursor;           //游标
    private PagerSlidingTabStrip tabStrip;
    // 右上角
    private View rightLayout;


    // 数据
    private int currentPage;                    // 当前页
    /**
     * One ListView per page, kept in the same order as tabTitles and ptrLayouts, so the
     * ViewPager's current item indexes all three.
     */
    private List<ListView> listViews;        // 属性等
    /**
     * Every file from the last reply. The five lists below hold the subsets for FileTypes codes 1
     * to 5 and are filled only in document mode.
     */
    private List<DiskFile> allFiles;
    private List<DiskFile> docFiles;
    private List<DiskFile> xlsFiles;
    private List<DiskFile> pptFiles;
    private List<DiskFile> pdfFiles;
    private List<DiskFile> txtFiles;
    private List<PtrFrameLayout> ptrLayouts;

    private int pageCount = 0;

    private TextView hintText;

    private LinearLayout bottomLayout;

    private List<String> tabTitles;
    /**
     * The six lists above in fixed order, walked when a removed file must be taken out of every
     * list it appears in.
     */
    private List<List<DiskFile>> allFileLists;

    // 编辑模式
    private Set<Integer> selectedPositions = new HashSet<>();

    /**
     * 0 means documents, 1 music and any other value other files; it decides the request category,
     * the title, whether tabs appear and the empty-page artwork.
     */
    private int openWay;
    private String title;

    private boolean inEditMode;
    private RefreshHandler refreshHandler;

    private FileHandleDialog fileDialog;
    private TextView noNetRefreshButton;

    /**
     * The last state passed to setViewState; loadData reads it to decide which pull-to-refresh
     * layout's spinner to settle.
     */
    private int viewState;
    /**
     * Values for viewState; setViewState maps each one to one set of layout visibilities.
     */
    private final int STATE_HAS_DATA = 0;

    private final int STATE_NO_DATA = 1;
    private final int STATE_NO_NET = 2;
    private final int STATE_LOADING = 3;

    private View hasDataLayout;
    private View noDataLayout;
    private View noDataContent;
    private View noNetLayout;
    private View loadingLayout;

    private ImageView noFileImage;
    private TextView noFileText;
    private SortPopupWindow sortMenu;
    private int sortType;
    /**
     * Files keyed by path that may be removed later. getSelectedFiles and the row menu fill it,
     * and the UploadRequest branch of onEventMainThread reads it.
     */
    private Map<String, DiskFile> selectedFiles = new HashMap<>();

    /**
     * The last non-empty file list from the device; buildLists rebuilds every DiskFile list from
     * it.
     */
    private List<DevGetFileRequest.MyResponse.MyFileInfo> remoteFiles;
    /**
     * Category number sent to getFilesOfType, set in setupUI from openWay as 8, 4 or 2.
     */
    private int requestCategory;
    private String categoryTitle;
    private SelectionBottomDialog actionDialog;
    private PtrFrameLayout noDataRefreshLayout;
    private ViewGroup errorLayout;
    /**
     * Kept so setupPager can unregister the previous listener before adding a new one; without
     * this, each refreshPages call would stack another listener.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private View.OnLayoutChangeListener cursorLayoutListener;

    /**
     * Starts the screen with openWait stored under OPEN_WAY_KEY; pass 0 for documents, 1 for
     * music, or another value for other files.
     */
    public static void launch(Context context, int openWait) {
        Intent intent = new Intent(context, DocActivity.class);
        intent.putExtra(OPEN_WAY_KEY, openWait);
        context.startActivity(intent);
    }

    /**
     * Applies a rename reported by a FileOperation to the in-memory DiskFiles. The type list is
     * chosen from the old name because the file still sits in the list for its old type. Files are
     * matched by non-empty id, and only the first match in each list is updated.
     */
    private void updateFileInfo(ApiResponse event) {
        FileOperation operation = (FileOperation) event;
        String oldName = operation.getOldName();
        DiskFile file = operation.getFile();
        List<DiskFile> list = null;

        // For example, an old name with type code 3 selects pptFiles; codes outside 1 to 5 match
        // no case, leaving list null so only allFiles is patched.
        int fileType = FileTypes.getFileType(oldName);
        switch (fileType) {
            case 1:
                list = docFiles;
                break;
            case 2:
                list = xlsFiles;
                break;
            case 3:
                list = pptFiles;
                break;
            case 4:
                list = pdfFiles;
                break;
            case 5:
                list = txtFiles;
                break;
        }

        // 先改成新的名字看看效果
        for (int i = 0; i < allFiles.size(); i++) {
            DiskFile f = allFiles.get(i);
            if (f != null && !TextUtils.isEmpty(f.getId()) && f.getId().equals(file.getId())) {
                f.setName(file.getName());
                f.setPath(file.getPath());
                break;
            }
        }

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                DiskFile f = list.get(i);
                if (f != null && !TextUtils.isEmpty(f.getId()) && f.getId().equals(file.getId())) {
                    f.setName(file.getName());
                    f.setPath(file.getPath());
                    break;
                }
            }
        }

        // Only the visible page is redrawn here; other pages show the new name when their rows are
        // next bound.
        notifyCurrentAdapter();

    }

    /**
     * Passes the file to the download manager's createTask and posts EmptyState. onEventMainThread
     * answers that event by leaving edit mode, redrawing every page and starting the
     * once-per-second refresh. A null file is ignored.
     */
    private void cancelDownload(DiskFile file) {
        if (file != null) {
            DownloadFileManager.getInstance().createTask(file);
            EventBus.getDefault().post(new EmptyState());
        }
    }

    /**
     * Edit action of the row menu: asks for confirmation, then opens the file through
     * OpenFileActivity.
     */
    private class EditActionListener implements FileHandleDialog.EditDocCallback {
        DiskFile file;

        public EditActionListener(DiskFile file) {
            this.file = file;
        }

        @Override
        public void onEditDoc() {
            showOpenDialog(getString(R.string.tips_open_doc_to_edit_doc), file);
        }
    }

    /**
     * Open-with action of the row menu. A downloaded copy is preferred over a cached one, and the
     * chosen copy must exist on disk or the action does nothing. With neither copy, the file is
     * opened through OpenFileActivity if a device connection exists; otherwise a no-network toast
     * is shown.
     */
    private class OpenActionListener implements FileHandleDialog.OpenOtherCallback {
        DiskFile file;

        public OpenActionListener(DiskFile file) {
            this.file = file;
        }

        @Override
        public void onOpenOther() {
            if (DocCacheHelper.isDownloaded(file)) {
                File f = DocCacheHelper.getDownloadedFile(file);
                if (f == null || TextUtils.isEmpty(f.getPath()) || !f.exists()) {
                    return;
                }
                XLLog.d(TAG, "读取已下载文件");
                OpenAsDialog.showOpenAs(DocActivity.this, f);
            } else if (DocCacheHelper.isCached(file)) {
                File f = DocCacheHelper.getCacheFile(file);
                if (f == null || TextUtils.isEmpty(f.getPath()) || !f.exists()) {
                    return;
                }
                XLLog.d(TAG, "读取已加载文件");
                OpenAsDialog.showOpenAs(DocActivity.this, f);
            } else {
                if (!UrlConstantsDevice.isAnyConnected()) {
                    ToastUtil2.show(R.string.tips_no_net);
                } else {
                    OpenFileActivity.start(DocActivity.this, file, 0, 0);
                }
            }
        }
    }

    /**
     * Two-button confirm dialog. Cancel only dismisses it. Open dismisses it and checks the
     * connection at click time, not when the dialog was shown, before starting OpenFileActivity.
     */
    private void showOpenDialog(String text, final DiskFile file) {
        final ConfirmDialog2 confirmDialog = new ConfirmDialog2(DocActivity.this);
        confirmDialog.setTitleVisibility(View.GONE);
        confirmDialog.setContentText(text);
        confirmDialog.setContentTextSize(16);
        confirmDialog.setContentTextColor(getResources().getColor(R.color.black));
        confirmDialog.setLeftButtonText(getString(R.string.dialog_cancel));
        confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setRightButtonText(getString(R.string.dialog_open));
        confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                confirmDialog.dismiss();
                if (!UrlConstantsDevice.isAnyConnected()) {
                    ToastUtil2.show(R.string.tips_no_net);
                } else {
                    OpenFileActivity.start(DocActivity.this, file, 0, 0);
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Switches to the given page, leaving edit mode first because the selected positions belong to
     * the page being left.
     */
    private class PageClickListener implements View.OnClickListener {
        private int position = 0;

        public PageClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (inEditMode) {
                exitEditMode();
            }
            selectPage(position);
        }
    }

    /**
     * The sort order is read from the sort menu on every call. Type 0 uses comparator (SORT_BY_TIME, false),
     * type 1 uses (SORT_BY_NAME, true), and any other value leaves the order unchanged. Null or empty lists
     * are skipped.
     */
    private void sortList(List<DiskFile> list) {
        // Sorts in place, so the list passed in is reordered rather than replaced.
        if (list != null && list.size() > 0) {
            sortType = sortMenu.getSortType();
            if (sortType == 0) {
                Collections.sort(list, FileSortComparator.create(FileSortComparator.SORT_BY_TIME, false));
            } else if (sortType == 1) {
                Collections.sort(list, FileSortComparator.create(FileSortComparator.SORT_BY_NAME, true));
            }
        }
    }

    /**
     * Builds one pull-to-refresh page for a non-empty list and appends its ListView, title and
     * layout at the same index. A null or empty list adds no page: if the only documents are PDFs,
     * the pager holds two pages, All and PDF. Each page added increments pageCount.
     */
    private void addPage(List<DiskFile> list, String tabTitle) {
        if (list != null && list.size() > 0) {
            PtrFrameLayout ptrLayout = (PtrFrameLayout) View.inflate(this, R.layout.activity_doc_list, null);
            MaterialHeader header = new MaterialHeader(activity);
            header.setPadding(0, ScreenUtils2.dipToPixels(activity, 10), 0, 0);
            ptrLayout.setHeaderView(header);
            ptrLayout.addPtrUIHandler(header);
            // A pull while in edit mode only closes the spinner, since a reload would replace the
            // items the selected positions point at. Otherwise it reloads without rebuilding pages
            // and without the loading overlay.
            ptrLayout.setPtrHandler(new PtrDefaultHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    if (inEditMode) {
                        ptrLayout.refreshComplete();
                    } else {
                        loadData(false, false);
                    }
                }
            });
            ptrLayout.setPinContent(true);

            ListView listView = (ListView) ptrLayout.findViewById(R.id.list_view_doc);
            // No content view is passed, so getContentView returns null for these adapters.
            listView.setAdapter(new DocAdapter(this, list, null));
            listView.setFooterDividersEnabled(false);
            listView.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
            // In edit mode a tap toggles the row's selection. Otherwise, if any device connection
            // exists, the row's file is opened with openWay passed through.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    XLLog.d(TAG, "onItemClick: page = " + viewPager.getCurrentItem() + ", pst = " + position);
                    if (inEditMode) {
                        toggleSelection(position);
                    } else {
                        XLLog.d(TAG, "===== open file =====");
                        if (!UrlConstantsDevice.isAnyConnected()) {
                            ToastUtil2.show(getString(R.string.tips_no_net));
                        } else {
                            // The item is read from this page's adapter, so the same position can
                            // mean different files on the All page and on a type page.
                            DocAdapter docAdapter = (DocAdapter) listView.getAdapter();
                            DiskFile file = (DiskFile) docAdapter.getItem(position);
                            OpenFileActivity.start(DocActivity.this, file, openWay, 0);
                        }
                    }
                }
            });

            listViews.add(listView);
            tabTitles.add(tabTitle);
            ptrLayouts.add(ptrLayout);

            TextView tabTitleView = null;

            if (tabTitleView != null) {
                tabTitleView.setTag(listView);
            }
            pageCount++;
        }
    }


    /**
     * Select-all (true) or clear-all (false) for the current page. Positions are cleared first;
     * with true, every index 0..n-1 of the current adapter is added, so a 5-row page yields
     * {0,1,2,3,4} and the subtitle reads 5 of 5. Both branches update the subtitle, the dialog
     * counter and the page. actionDialog must already exist, which holds once enterEditMode has
     * run.
     */
    private void setSelectMode(boolean inEditMode) {
        selectedPositions.clear();

        if (inEditMode) {
            titleView.setVisibility(View.GONE);
            smallTitleView.setVisibility(View.VISIBLE);
            smallTitleView.setText(R.string.cloud_select_file);
            subTitleView.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
            unselectAllButton.setVisibility(View.VISIBLE);

            DocAdapter adapter = getCurrentAdapter();
            if (adapter != null) {
                for (int i = 0; i < getCurrentAdapter().getItems().size(); i++) {
                    selectedPositions.add(i);
                }
            }
        } else {
            titleView.setVisibility(View.VISIBLE);
            smallTitleView.setVisibility(View.GONE);
            subTitleView.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.VISIBLE);
            unselectAllButton.setVisibility(View.GONE);
        }

        subTitleView.setText(getString(R.string.cloud_upload_with_count, selectedPositions.size(), getCurrentAdapter().getItems().size()));
        actionDialog.updateCount(selectedPositions.size());
        notifyCurrentAdapter();
    }

    /**
     * Fetches the category list from the device. needSetupViewPager rebuilds all pages (first
     * load, pull on the empty page, retry) instead of only redrawing existing adapters;
     * needShowLoading shows the blocking loader. Without a connection nothing is requested: the
     * spinner of the pull layout in use is settled and the no-net state is shown.
     */
    private void loadData(final boolean needSetupViewPager, final boolean needShowLoading) {
        if (!UrlConstantsDevice.isAnyConnected()) {
            if (viewState == STATE_HAS_DATA) {    // 有类型的菜单列表 只显示正在加载正常刷新
                if (listViews != null && listViews.size() > 0) {
                    // The spinner is tracked per page, so only the current page's layout can be
                    // refreshing from a user pull.
                    PtrFrameLayout ptrFrameLayout = ptrLayouts.get(viewPager.getCurrentItem());
                    if (ptrFrameLayout.isRefreshing()) {
                        ptrFrameLayout.refreshComplete();
                    }
                }
            } else if (noDataRefreshLayout.getVisibility() == View.VISIBLE) {
                if (noDataRefreshLayout.isRefreshing()) {
                    noDataRefreshLayout.refreshComplete();
                }
            }
            setViewState(STATE_NO_NET);
        } else {
            // 已经连接  显示正在加载
            if (needShowLoading) {
                activity.showLoading(null, true);
                setViewState(STATE_LOADING);
            }

            // The result picks the final state. Code 0 with a positive total and a list gives
            // has-data; code 0 otherwise gives no-data; a non-zero code gives no-data or no-net
            // depending on the connection at that moment.
            DevGetFileRequest.getFilesOfType(requestCategory, new DevGetFileRequest.GetFileCallback() {
                @Override
                public void onResult(int code, String tip, DevGetFileRequest.MyResponse response) {
                    if (code == 0) {   // 判断文件数量是否大于0
                        // Both inner branches set no-data, whether the total is zero or the list
                        // is missing.
                        if (response == null || response.total <= 0 || response.albumlist == null) {
                            if (response == null || response.total == 0) {
                                setViewState(STATE_NO_DATA);
                            } else {
                                setViewState(STATE_NO_DATA);
                            }
                        } else {
                            remoteFiles = response.albumlist;
                            // Pages are rebuilt only when asked. updateAdapters keeps the existing
                            // pages, so it cannot add a tab for a type that had no files before.
                            if (needSetupViewPager) {
                                refreshPages();
                            } else {
                                updateAdapters();
                            }
                            // Set after the lists are built, so the has-data layout appears with
                            // filled pages.
                            setViewState(STATE_HAS_DATA);
                        }
                    } else {
                        if (UrlConstantsDevice.isAnyConnected()) {
                            setViewState(STATE_NO_DATA);
                        } else {
                            setViewState(STATE_NO_NET);
                        }
                    }

                    // The loader is dismissed on every result path, including failures.
                    activity.dismissLoading();

                    // Reads viewState as just set above, so the spinner that gets settled belongs
                    // to the layout now visible.
                    if (viewState == STATE_HAS_DATA) {
                        PtrFrameLayout ptrFrameLayout = ptrLayouts.get(viewPager.getCurrentItem());
                        if (ptrFrameLayout.isRefreshing()) {
                            ptrFrameLayout.refreshComplete();
                        }
                    } else {
                        if (noDataRefreshLayout.getVisibility() == View.VISIBLE) {
                            if (noDataRefreshLayout.isRefreshing()) {
                                noDataRefreshLayout.refreshComplete();
                            }
                        }
                    }

                    // showErrorPage also updates the no-data area. The toast with the device's tip
                    // appears only for a failure while connected that is not disk-related.
                    if (showErrorPage(code)) {
                        ToastUtil2.show(getString(R.string.series_video_get_data_fail, tip));
                    }
                }
            });
        }
    }

    /**
     * Deletes the local cache copies of the files carried by a FileSelection or UploadRequest, on
     * a pool thread so disk work stays off the main thread. Other event types and empty lists do
     * nothing. Each file is tried separately, so one failure does not stop the rest.
     */
    private void deleteCachedFiles(final ApiResponse event) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<DiskFile> files = null;
                if (event instanceof FileSelection) {
                    files = ((FileSelection) event).getFiles();
                } else if (event instanceof UploadRequest) {
                    files = ((UploadRequest) event).getFiles();
                }

                if (files != null && files.size() > 0) {
                    for (int i = 0; i < files.size(); i++) {
                        try {
                            File file = DocCacheHelper.getCacheFile(files.get(i));
                            if (file != null && file.exists()) {
                                file.delete();
                                XLLog.d(TAG, "deleteCacheAfterDeleteDownLoad 删除 " + file.getPath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    /**
     * Chooses what the no-data area shows for a result code and returns whether the caller should
     * toast. Success shows the normal empty content. On failure, the disk-db error page replaces
     * it when the current device reports no disk, or when the code is ERR_NO_DISK_DB while
     * connected. Any other failure while connected returns true. While disconnected, the empty
     * content stays and no toast is asked for.
     */
    private boolean showErrorPage(int errorCode) {
        // Cleared first so repeated calls do not stack error pages.
        errorLayout.removeAllViews();

        if (errorCode == ErrorCode.SUCCEED.getCode()) {
            noDataContent.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        } else {
            ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
            if (currentDevice != null && currentDevice.isNoDisk()) {  // ZBOX 无磁盘
                noDataContent.setVisibility(View.GONE);
                errorLayout.addView(activity.getLayoutInflater().inflate(com.welnora.minecloud.R.layout.error_page_disk_db, errorLayout, false));
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                if (UrlConstantsDevice.isAnyConnected()) {
                    if (errorCode == ErrorCode.ERR_NO_DISK_DB.getCode()) {         // 数据库未创建
                        noDataContent.setVisibility(View.GONE);
                        errorLayout.addView(activity.getLayoutInflater().inflate(com.welnora.minecloud.R.layout.error_page_disk_db, errorLayout, false));
                        errorLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataContent.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        return true;
                    }
                } else {            // 未连接ZBOX
                    noDataContent.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }
            }
        }
        return false;
    }

    /**
     * Flips one row of the current page and updates the header. Any selection shows the small
     * title and the count subtitle; none restores the main title. When the selection covers every
     * row, select-all is swapped for unselect-all: 3 of 3 selected shows unselect-all, 2 of 3
     * shows select-all.
     */
    private void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            // Set only has remove(Object), so the int is boxed and removed as a value, not treated
            // as an index.
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }

        int size = selectedPositions.size();

        if (size > 0) {
            titleView.setVisibility(View.GONE);
            if (smallTitleView.getVisibility() != View.VISIBLE) {
                smallTitleView.setVisibility(View.VISIBLE);
                smallTitleView.setText(R.string.cloud_select_file);
            }

            if (subTitleView.getVisibility() != View.VISIBLE) {
                subTitleView.setVisibility(View.VISIBLE);
            }
        } else {
            titleView.setVisibility(View.VISIBLE);
            smallTitleView.setVisibility(View.GONE);
            subTitleView.setVisibility(View.GONE);
        }

        DocAdapter adapter = getCurrentAdapter();
        // The subtitle reads the selected count against the current page's row count, using 0 when
        // there is no adapter.
        subTitleView.setText(getString(R.string.cloud_upload_with_count, size, adapter == null ? 0 : adapter.getItems().size()));
        actionDialog.updateCount(size);
        notifyCurrentAdapter();
        if (size == getCurrentAdapter().getItems().size()) {
            selectAllButton.setVisibility(View.GONE);
            unselectAllButton.setVisibility(View.VISIBLE);
        } else {
            selectAllButton.setVisibility(View.VISIBLE);
            unselectAllButton.setVisibility(View.GONE);
        }
    }

    @Override
    public List<DiskFile> getSelectedFiles() {
        List<DiskFile> files = new ArrayList<>();
        if (getCurrentAdapter() != null) {
            List<DiskFile> items = getCurrentAdapter().getItems();
            for (Integer pst : selectedPositions) {
                DiskFile file = items.get(pst);
                files.add(file);
                selectedFiles.put(file.getPath(), file);       // 保存 记着要在移除
            }
        }
        return files;
    }

    @Override
    public void onBackPressed() {
        if (inEditMode) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    // 按钮事件
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Retry. If already connected, it reloads with a full rebuild. Otherwise it asks for a
            // reconnect and checks again one second later on the main handler.
            case R.id.tv_no_net_click_to_refresh:
                if (UrlConstantsDevice.isAnyConnected()) {
                    loadData(true, true);
                } else {      // 重新连接ZBOX
                    UrlConstantsDevice.tryToConnectDevice();
                    activity.showLoading(null, true);
                    setViewState(STATE_LOADING);

                    AppApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the delayed work when the base activity reference is null.
                            if (activity != null) {
                                activity.dismissLoading();
                                if (UrlConstantsDevice.isAnyConnected()) {
                                    loadData(true, true);
                                } else {
                                    setViewState(STATE_NO_NET);
                                }
                            }
                        }
                    }, 1000L);
                }
                break;
            case R.id.back_image_view:
                finish();
                break;
            case R.id.search_image_view:
                if (listViews.size() > 0) {
                    // Each choice reorders every page's adapter items in place and redraws them.
                    // Choice 0 uses the time comparator with flag false and choice 1 the name
                    // comparator with flag true, the same pair sortList uses, so later reloads
                    // keep the order the menu reports. The menu opens only when pages exist.
                    sortMenu.showPopup(v, new SortPopupWindow.SortSelectListener() {
                        @Override
                        public void onSortSelected(int position) {
                            if (position == 0) {
                                for (ListView list : listViews) {
                                    DocAdapter adapter = (DocAdapter) list.getAdapter();
                                    Collections.sort(adapter.getItems(), FileSortComparator.create(FileSortComparator.SORT_BY_TIME, false));
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (position == 1) {
                                for (ListView list : listViews) {
                                    DocAdapter adapter = (DocAdapter) list.getAdapter();
                                    Collections.sort(adapter.getItems(), FileSortComparator.create(FileSortComparator.SORT_BY_NAME, true));
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.edit_image_view:
                enterEditMode();
                break;
            case R.id.select_all_text_view:          // 设置全选未选等
                setSelectMode(true);
                break;
            case R.id.unselect_all_text_view:
                setSelectMode(false);
                break;
            case R.id.cancel_text_view:
                exitEditMode();
                break;
        }
    }

    /**
     * Maps a state to layout visibility. The edit and sort buttons appear only with data, and tabs
     * appear only with data in document mode. The loading state hides every state layout, leaving
     * the loader put up by showLoading as the only indicator.
     */
    private void setViewState(int state) {
        viewState = state;

        switch (viewState) {
            case STATE_HAS_DATA:
                hasDataLayout.setVisibility(View.VISIBLE);

                if (openWay == 0) {   // 文档
                    tabsContainer.setVisibility(View.VISIBLE);
                } else {    // 音乐和其他没有切换选卡
                    tabsContainer.setVisibility(View.GONE);
                }

                noDataLayout.setVisibility(View.GONE);
                noNetLayout.setVisibility(View.GONE);

                editButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);

                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                break;
            case STATE_NO_DATA:
                tabsContainer.setVisibility(View.GONE);

                hasDataLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);

                editButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);

                noNetLayout.setVisibility(View.GONE);

                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);

                // 无文件 显示图片  不显示 搜索框和排序
                switch (openWay) {
                    case 0:
                        noFileImage.setImageResource(R.drawable.icon_error_doc_no_doc);
                        noFileText.setText(getString(R.string.error_no_data_tip, getString(R.string.file_album_title_doc)));
                        break;
                    case 1:
                        noFileImage.setImageResource(R.drawable.icon_error_doc_no_music);
                        noFileText.setText(getString(R.string.error_no_data_tip, getString(R.string.file_album_title_music)));
                        break;
                    case 2:
                        noFileImage.setImageResource(R.drawable.icon_error_doc_no_other_file);
                        noFileText.setText(getString(R.string.error_no_data_tip, getString(R.string.file_album_title_other)));
                        break;
                    default:
                        break;
                }
                break;
            case STATE_NO_NET:
                tabsContainer.setVisibility(View.GONE);

                hasDataLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);

                editButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);

                noNetLayout.setVisibility(View.VISIBLE);

                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);

                break;
            case STATE_LOADING:
                tabsContainer.setVisibility(View.GONE);

                hasDataLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);

                editButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);

                noNetLayout.setVisibility(View.GONE);

                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Allocates the file lists and page lists before setupUI triggers the first load. Later code
     * only clears and refills them, so allFileLists keeps pointing at the same six lists.
     */
    private void readVersionName() {
        allFiles = new ArrayList<>();
        docFiles = new ArrayList<>();
        xlsFiles = new ArrayList<>();
        pptFiles = new ArrayList<>();
        pdfFiles = new ArrayList<>();
        txtFiles = new ArrayList<>();
        allFileLists = new ArrayList<>();

        allFileLists.add(allFiles);
        allFileLists.add(docFiles);
        allFileLists.add(xlsFiles);
        allFileLists.add(pptFiles);
        allFileLists.add(pdfFiles);
        allFileLists.add(txtFiles);

        tabTitles = new ArrayList<>();
        listViews = new ArrayList<>();
        ptrLayouts = new ArrayList<>();
    }

    /**
     * Full rebuild: drops all pages, regenerates the file lists from remoteFiles, adds a page for
     * each non-empty list and installs a new pager adapter. Outside document mode the type lists
     * stay empty, so only the All page is added.
     */
    private void refreshPages() {
        tabTitles.clear();
        listViews.clear();
        ptrLayouts.clear();
        pageCount = 0;

        buildLists();

        addPage(allFiles, getString(R.string.all));
        addPage(docFiles, "DOC");
        addPage(xlsFiles, "XLS");
        addPage(pptFiles, "PPT");
        addPage(pdfFiles, "PDF");
        addPage(txtFiles, "TXT");

        setupPager();
    }

    /**
     * Light refresh used by pull-to-refresh: refills the same lists and redraws the existing pages
     * without changing how many there are.
     */
    private void updateAdapters() {
        buildLists();
        notifyAllAdapters();
    }

    /**
     * Converts remoteFiles into DiskFiles and splits them by type. remoteFiles must be set, which
     * loadData does before calling this. The type split happens only in document mode, and each
     * list is sorted with the menu's current order.
     */
    private void buildLists() {
        allFiles.clear();
        docFiles.clear();
        xlsFiles.clear();
        pptFiles.clear();
        pdfFiles.clear();
        txtFiles.clear();

        for (DevGetFileRequest.MyResponse.MyFileInfo file : remoteFiles) {
            // The reply time is multiplied by 1000, so 1 becomes 1000; bindFileInfo later passes
            // getLastModified to Date, which takes milliseconds.
            DiskFile f = new DiskFile(file.path, 2, file.time * 1000L, file.size, 0);
            f.setId(file.id);
            allFiles.add(f);

            if (openWay == 0) {
                // The type comes from the name DiskFile derives from the path. Codes 1 to 5 map to
                // DOC, XLS, PPT, PDF and TXT; any other code leaves the file only in allFiles.
                int fileType = FileTypes.getFileType(f.getName());
                if (fileType == 1) {
                    docFiles.add(f);
                }

                if (fileType == 2) {
                    xlsFiles.add(f);
                }

                if (fileType == 3) {
                    pptFiles.add(f);
                }

                if (fileType == 4) {
                    pdfFiles.add(f);
                }

                if (fileType == 5) {
                    txtFiles.add(f);
                }
            }
        }

        if (allFiles.size() > 0) {
            sortList(allFiles);
            if (openWay == 0) {
                sortList(docFiles);
                sortList(xlsFiles);
                sortList(pptFiles);
                sortList(pdfFiles);
                sortList(txtFiles);
            }
        }
    }


    /**
     * Installs a pager adapter backed by ptrLayouts, ties the TabLayout to it and replaces the
     * page-change and cursor listeners. It must run after addPage has filled the three page lists,
     * because the page count and titles are read from them.
     */
    private void setupPager() {
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return listViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return instantiatePage(container, position);
            }

            public View instantiatePage(ViewGroup container, int position) {
                // Pages are pre-built layouts, so instantiation only attaches the stored view and
                // destroyItem detaches it; nothing is inflated here.
                View view = ptrLayouts.get(position);
                container.addView(view);
                PtrFrameLayout ptrLayout = (PtrFrameLayout) view;
                // Takes the list view as the page's first child; it is used only for the log line.
                ListView listView = (ListView) ptrLayout.getChildAt(0);
                DocAdapter resultAdapter = (DocAdapter) listView.getAdapter();
                XLLog.d(TAG, "PagerAdapter instantiateItem = position = " + position + " resultAdapter.size() " + resultAdapter.getCount());
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles.get(position);
            }
        });

        tabLayout.setupWithViewPager(viewPager);

        // Tab selection leaves edit mode first, because the selected positions belong to the
        // previous page.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                if (inEditMode) {
                    exitEditMode();
                }
                selectPage(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // 设置 动画游标 和当前分卡
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the cursor continuously with the swipe offset, dividing the strip by the
                // number of tabs.
                CursorAnimUtil.moveCursor(activity, viewPagerCursor, tabTitles.size(), position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Outside document mode the tabs are hidden, so only currentPage is tracked.
                if (openWay == 0) {
                    CursorAnimUtil.moveCursor(activity, viewPagerCursor, tabTitles.size(), position, 0);
                    selectPage(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        // 设置 动画游标 之后的布局完成后 复位 offset = 0.0f
        if (cursorLayoutListener != null) {
            viewPagerCursor.removeOnLayoutChangeListener(cursorLayoutListener);
        }
        cursorLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // After a layout pass that puts the cursor back at left 0, it is moved to the
                // current page with no offset, so a relayout does not leave it on the first tab.
                if (left == 0) {
                    CursorAnimUtil.moveCursor(activity, viewPagerCursor, tabTitles.size(), viewPager.getCurrentItem(), 0);
                }
            }
        };
        viewPagerCursor.addOnLayoutChangeListener(cursorLayoutListener);
    }

    /**
     * Moves to a valid page and ignores anything else; with three pages only 0 to 2 are accepted.
     * It then stops any refresh spinner on every page and records currentPage.
     */
    private void selectPage(int position) {
        if (position < 0 || position > viewPager.getAdapter().getCount() - 1) {
            return;
        }

        viewPager.setCurrentItem(position);

        for (PtrFrameLayout ptrFrameLayout : ptrLayouts) {
            if (ptrFrameLayout.isRefreshing()) {
                ptrFrameLayout.refreshComplete();
            }
        }

        currentPage = position;
    }

    /**
     * Starts selection on the current page when at least one page exists. Swiping is disabled so
     * the page cannot change under the positions. The bottom dialog is created once and reused,
     * and dismissing it also ends edit mode.
     */
    private void enterEditMode() {
        if (listViews.size() > 0) {
            selectedPositions.clear();
            selectedFiles.clear();

            // Hide top right buttons
            inEditMode = true;
            viewPager.setNoScroll(true);
            rightLayout.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);

            cancelButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);
            unselectAllButton.setVisibility(View.GONE);      // 默认未全选
            titleView.setText(R.string.cloud_select_file);
            notifyCurrentAdapter();

            // 显示 dialog
            if (actionDialog == null) {
                actionDialog = new SelectionBottomDialog(this);
                actionDialog.setProvider(this);
                actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (inEditMode) {
                            exitEditMode();
                        }
                    }
                });
            }
            actionDialog.show();
            actionDialog.updateCount(selectedPositions.size());
        }
    }

    /**
     * Restores the normal header and swiping, and dismisses the dialog. inEditMode is cleared
     * first, so the dialog's dismiss listener does not call back into this method.
     * selectedPositions is left as is; enterEditMode clears it on the next entry.
     */
    private void exitEditMode() {
        // Show top right buttons
        inEditMode = false;
        viewPager.setNoScroll(false);

        rightLayout.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);

        cancelButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        unselectAllButton.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(categoryTitle);
        smallTitleView.setVisibility(View.GONE);
        subTitleView.setVisibility(View.GONE);

        notifyCurrentAdapter();

        if (actionDialog != null && actionDialog.isShowing()) {
            actionDialog.dismiss();
        }
    }

    private void notifyCurrentAdapter() {
        if (getCurrentAdapter() != null) {
            getCurrentAdapter().notifyDataSetChanged();
        }
    }

    @Nullable
    private DocAdapter getCurrentAdapter() {
        // Returns null when no pages exist; otherwise returns the adapter of the page the pager is
        // showing.
        return listViews.size() > 0 ? (DocAdapter) listViews.get(viewPager.getCurrentItem()).getAdapter() : null;
    }

    private void notifyAllAdapters() {
        for (int i = 0; i < listViews.size(); i++) {
            DocAdapter adapter = (DocAdapter) listViews.get(i).getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // 重建 界面
    private void rebuildPages() {
        // 先清除一切
        tabTitles.clear();
        listViews.clear();
        ptrLayouts.clear();
        pageCount = 0;

        // 再一个个添加
        if (allFiles.size() > 0) {
            addPage(allFiles, getString(R.string.all));

            if (openWay == 0) {
                addPage(docFiles, "DOC");
                addPage(xlsFiles, "XLS");
                addPage(pptFiles, "PPT");
                addPage(pdfFiles, "PDF");
                addPage(txtFiles, "TXT");
            }

            setupPager();
            // 看下当前页面停留在哪里
            if (currentPage - 1 >= 0) {
                selectPage(currentPage - 1);
            } else {
                selectPage(0);
            }
        }
    }

    // 编辑动作
    public void onEventMainThread(ApiResponse event) {
        if (event instanceof FileOperation) {
            FileOperation operation = (FileOperation) event;
            // A rename done on this screen only needs a redraw; one done in OpenFileActivity must
            // first patch the stored DiskFiles.
            if (getClass().getSimpleName().equals(operation.getNewName())) {     // 重命名文件/文件夹 在本页面
                // 刷新数据
                notifyCurrentAdapter();

            } else if (OpenFileActivity.class.getSimpleName().equals(operation.getNewName())) {
                updateFileInfo(event);
            }

            // 退出编辑模式
            exitEditMode();
        } else if (event instanceof FileSelection) {  // 删除
            // Delete: redraw, leave edit mode, then clear the cached copies in the background.
            notifyCurrentAdapter();

            // 退出编辑模式
            exitEditMode();

            // 成功删除文件
            deleteCachedFiles(event);

        } else if (event instanceof UploadRequest) {
            // 删除缓存
            if (getClass().getSimpleName().equals(((UploadRequest) event).getName())) {
                deleteCachedFiles((UploadRequest) event);
            }

            // 删除内存中的文件
            if (getClass().getSimpleName().equals(((UploadRequest) event).getName())) {
                // Paths are matched through selectedFiles, so only files selected here or opened
                // from the row menu are removed; other listed paths are skipped.
                for (String s : ((UploadRequest) event).getPaths()) {    // 需要删除的文件可能没有浏览过，所以可能找不到
                    if (selectedFiles.containsKey(s)) {
                        DiskFile file = selectedFiles.get(s);
                        for (List<DiskFile> list : allFileLists) {
                            // The same DiskFile object is removed from every list that holds it,
                            // for example from both allFiles and pdfFiles.
                            if (list.contains(file)) {
                                list.remove(file);
                            }
                        }
                    }
                }
            } else if (OpenFileActivity.class.getSimpleName().equals(((UploadRequest) event).getName())) {
                // For removals reported by OpenFileActivity, each path is searched in every page's
                // adapter items, and the first match on each page is removed.
                for (String s : ((UploadRequest) event).getPaths()) {
                    XLLog.d(TAG, s);
                    for (ListView listView : listViews) {
                        DocAdapter adapter = (DocAdapter) listView.getAdapter();
                        List<DiskFile> items = adapter.getItems();
                        for (int i = 0; i < items.size(); i++) {
                            DiskFile f = items.get(i);
                            XLLog.d(TAG, f.getPath());
                            if (f != null && !TextUtils.isEmpty(f.getPath()) && f.getPath().equals(s)) {
                                items.remove(f);
                                break;
                            }
                        }
                    }
                }

            }

            // 再判断所有的集合里面的大小  是否为0
            if (allFiles.size() != 0) {
                boolean isRebuild = false;
                for (ListView listView : listViews) {
                    DocAdapter adapter = (DocAdapter) listView.getAdapter();
                    if (adapter.getItems().size() == 0) {
                        isRebuild = true;
                        break;
                    }
                }

                if (isRebuild) {
                    rebuildPages();
                } else {
                    notifyAllAdapters();
                }
            } else {    // 所有的为空了  就是没有任何文件了
                setViewState(STATE_NO_DATA);
                tabTitles.clear();
                listViews.clear();
                ptrLayouts.clear();
                pageCount = 0;
                allFiles.clear();
                docFiles.clear();
                xlsFiles.clear();
                pptFiles.clear();
                pdfFiles.clear();
                txtFiles.clear();
            }

            // 退出编辑模式
            exitEditMode();

        } else if (event instanceof EmptyState) {        // 取消下载
            exitEditMode();
            for (ListView listView : listViews) {
                ((DocAdapter) listView.getAdapter()).notifyDataSetChanged();
            }

            // Starts the once-per-second redraw, so the download status icons set in bindFileInfo
            // keep updating.
            refreshHandler.sendEmptyMessage(REFRESH_MESSAGE);

        } else if (event instanceof ExportFormat) {
            // 不处理
        } else if (event instanceof ViewHolder) {
            ViewHolder editSeries = (ViewHolder) event;
            if (editSeries.view.getId() == R.id.btn_edit_label) {
                exitEditMode();
            }
        }
    }

    /**
     * Redraws the current page once per second by re-sending REFRESH_MESSAGE to itself. It holds
     * the activity weakly, so pending messages do not keep a finished activity in memory. The loop
     * stops when no page exists or when onDestroy removes the message.
     */
    private static class RefreshHandler extends Handler {
        private WeakReference<DocActivity> activityRef;

        private RefreshHandler(DocActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DocActivity instance = activityRef.get();
            if (instance != null) {
                switch (msg.what) {
                    case REFRESH_MESSAGE:
                        if (instance.getCurrentAdapter() == null) {
                            XLLog.f("instance.getCurrentResultAdapter() == null");
                        } else {
                            instance.getCurrentAdapter().notifyDataSetChanged();
                            sendEmptyMessageDelayed(REFRESH_MESSAGE, 1000);
                        }
                        break;
                }
            }
        }
    }

    /**
     * The handler and the EventBus registration are set up first, then readVersionName allocates
     * the lists that the first loadData inside setupUI needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc);
        refreshHandler = new RefreshHandler(DocActivity.this);

        EventBus.getDefault().register(this);

        readVersionName();
        setupUI();
    }

    /**
     * Binds the views, wires the listeners, derives the request category and title from the launch
     * extra, and starts the first load with page setup and the loader. The WPS service is bound
     * only for documents, and only when WPS is installed.
     */
    private void setupUI() {
        // top
        titleView = (TextView) findById(this, R.id.title_text_view);
        findById(this, R.id.bar_bottom_line).setVisibility(View.GONE);

        smallTitleView = (TextView) findById(this, R.id.small_title_text_view);
        subTitleView = (TextView) findById(this, R.id.sub_title_text_view);

        // TOP RIGHT
        rightLayout = findById(this, R.id.layout_right);

        // 中间
        tabLayout = (TabLayout) findById(this, R.id.doc_tabs);

        tabsContainer = (RelativeLayout) findById(this, R.id.layout_doc_tabs);
        viewPagerCursor = findViewById(R.id.viewpager_cursor);

        noDataRefreshLayout = (PtrFrameLayout) findViewById(R.id.ptr_doc_no_data);
        MaterialHeader header = new MaterialHeader(activity);
        header.setPadding(0, ScreenUtils2.dipToPixels(activity, 10), 0, 0);
        noDataRefreshLayout.setHeaderView(header);
        noDataRefreshLayout.addPtrUIHandler(header);
        // A pull on the empty page reloads with full page setup, because there are no pages yet to
        // redraw.
        noDataRefreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadData(true, false);
                XLLog.d(TAG, " 没有数据页面 下拉刷新 ");
            }
        });
        noDataRefreshLayout.setPinContent(true);

        noDataContent = findViewById(R.id.layout_doc_no_data_content);

        hasDataLayout = findById(this, R.id.layout_doc_has_data);
        noDataLayout = findById(this, R.id.layout_doc_no_data);
        noNetLayout = findById(this, R.id.layout_doc_no_net);
        loadingLayout = findById(this, R.id.layout_doc_loading_hard);
        errorLayout = (ViewGroup) findById(this, R.id.error_layout);

        // no net
        noNetRefreshButton = (TextView) findById(this, R.id.tv_no_net_click_to_refresh);
        noNetRefreshButton.setOnClickListener(this);


        noFileImage = (ImageView) findById(this, R.id.image_no_file);
        noFileText = (TextView) findById(this, R.id.tv_no_file);

        backButton = (ImageView) findById(this, R.id.back_image_view);
        backButton.setOnClickListener(this);
        editButton = (ImageView) findById(this, R.id.edit_image_view);
        searchButton = (ImageView) findById(this, R.id.search_image_view);
        searchButton.setImageResource(R.drawable.icon_doc_sort);
        // Edit and sort stay hidden until setViewState reports data.
        editButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        editButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        cancelButton = (TextView) findById(this, R.id.cancel_text_view);
        cancelButton.setOnClickListener(this);
        selectAllButton = (TextView) findById(this, R.id.select_all_text_view);
        selectAllButton.setOnClickListener(this);
        unselectAllButton = (TextView) findById(this, R.id.unselect_all_text_view);
        unselectAllButton.setOnClickListener(this);

        sortMenu = new SortPopupWindow(this);
        sortType = sortMenu.getSortType();

        // first setting
        // 获取和设置标题器
        openWay = getIntent().getIntExtra(OPEN_WAY_KEY, 2);
        viewPager = (NoScrollViewPager) findViewById(R.id.doc_view_pager);
        if (openWay == 0) {
            requestCategory = 8;
            categoryTitle = getString(R.string.file_album_title_doc);
        } else if (openWay == 1) {
            requestCategory = 4;
            categoryTitle = getString(R.string.file_album_title_music);
        } else {
            requestCategory = 2;
            categoryTitle = getString(R.string.file_album_title_other);
        }
        titleView.setText(categoryTitle);
        // 绑定WPS服务 预加载
        if (openWay == 0 && isWpsInstalled()) {
            bindWpsService();
        }

        loadData(true, true);
    }

    /**
     * Unregisters from EventBus, empties each adapter's items, stops the refresh loop and clears
     * the WPS manager's current file, then runs the base teardown.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        for (ListView listView : listViews) {
            DocAdapter adapter = (DocAdapter) listView.getAdapter();
            adapter.getItems().clear();
        }
        if (refreshHandler.hasMessages(REFRESH_MESSAGE)) {
            refreshHandler.removeMessages(REFRESH_MESSAGE);
        }

        // 清除文件信息
        WPSManager.getInstance(getApplicationContext()).clearCurrentFile();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Row adapter for one page. A row's look depends on the activity's inEditMode and
     * selectedPositions, so each change to them needs a notify on the current adapter.
     */
    private class DocAdapter extends ItemAdapter {

        private View contentView;

        public DocAdapter(Context context, List<DiskFile> list, View contentView) {
            super(context, list);
            this.contentView = contentView;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.activity_doc_list_adt;
        }

        @Override
        protected Object createViewHolder(View view) {
            return newViewHolder(view);
        }

        @Override
        protected void bindViewHolder(int position, Object item, Object viewHolder) {
            bindItem(position, (DiskFile) item, (FileViewHolder) viewHolder);
        }

        /**
         * Returns without touching the row when the item is null or its path or name is empty.
         */
        protected void bindItem(int position, DiskFile item, FileViewHolder viewHolder) {
            if (item == null || TextUtils.isEmpty(item.getPath()) || TextUtils.isEmpty(item.getName())) {
                return;
            }

            // 图标
            viewHolder.icon.setImageResource(FileTypeUtil.getIconResId(item.getName(), false));
            // 名字
            viewHolder.nameText.setText(StringUtils.truncate(item.getName(), 48));
            // 其他文件信息： 下载状态~修改日期~大小
            bindFileInfo(item, viewHolder.statusImage, viewHolder.dateText);

            if (DocActivity.this.inEditMode) {
                viewHolder.moreButton.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(selectedPositions.contains(position));
                viewHolder.countText.setVisibility(View.GONE);
                viewHolder.divideLine.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.moreButton.setVisibility(View.VISIBLE);
                // The listener is created on each bind so that it captures this row's position.
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fileDialog == null) {
                            fileDialog = new FileHandleDialog(DocActivity.this);
                        }
                        if (openWay == 0) {
                            fileDialog.setEditDocEnabled(true);
                        }
                        DiskFile item = (DiskFile) getItem(position);
                        fileDialog.showFile(item);
                        fileDialog.setEditDocCallback(new DocActivity.EditActionListener(item));
                        fileDialog.setOpenOtherCallback(new DocActivity.OpenActionListener(item));
                        fileDialog.show();

                        // 记着保存一下DiskFile，删除的时候要用到
                        selectedFiles.clear();
                        selectedFiles.put(item.getPath(), item);
                    }
                });

                int downloadState = DownloadFileManager.getInstance().getDownloadState(item);
                // The menu button is hidden while the download state is 2.
                if (downloadState == 2) {
                    viewHolder.moreButton.setVisibility(View.GONE);
                } else {
                    viewHolder.moreButton.setVisibility(View.VISIBLE);
                }

                // The total row count appears only under the last row: on a 7-row page, position 6
                // shows the count and no divider.
                int size = getItems().size();

                viewHolder.countText.setText(getString(R.string.file_num, size));
                if (position == size - 1) {
                    viewHolder.countText.setVisibility(View.VISIBLE);
                    viewHolder.divideLine.setVisibility(View.GONE);
                } else {
                    viewHolder.countText.setVisibility(View.GONE);
                    viewHolder.divideLine.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * another file info
         */
        private void bindFileInfo(DiskFile item, ImageView statusImage, TextView dateText) {
            // Sets the status icon, then one text with the modification time and the size at 2
            // digits of precision, separated by two spaces.
            DownloadHelper.setStatusIcon(statusImage, item);
            // date + size
            String info = TimeUtil.formatDateTimeWithFlags(activity, new Date(item.getLastModified()), true, true) + "  "
                    + StorageInfo.formatSizeWithPrecision(item.getSize(), 2);
            dateText.setText(info);
        }

        protected FileViewHolder newViewHolder(View view) {
            return new FileViewHolder(view);
        }

        public View getContentView() {
            return contentView;
        }

        /**
         * Caches the row's child views, looked up once per inflated row.
         */
        class FileViewHolder {
            ImageView icon;
            ImageView divideLine;
            TextView nameText;
            TextView dateText;
            TextView countText;
            CheckBox checkBox;
            ImageView moreButton;
            ImageView statusImage;         // 状态图标

            public FileViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.iv_file_icon);
                divideLine = (ImageView) view.findViewById(R.id.view_divide_line);
                nameText = (TextView) view.findViewById(R.id.tv_file_name);
                dateText = (TextView) view.findViewById(R.id.tv_file_date);
                countText = (TextView) view.findViewById(R.id.text_file_num);
                checkBox = (CheckBox) view.findViewById(R.id.cb_select_file);
                moreButton = (ImageView) view.findViewById(R.id.ibtn_more);
                statusImage = (ImageView) view.findViewById(R.id.image_download_status);
            }
        }
    }
}
