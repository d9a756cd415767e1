/*
 * Hosts a stack of directory pages for a device disk and drives its title bar, its tool menu, its
 * select mode and a tips bar for file operations. Each page reports its state back through
 * refreshFileList, and the fragment then redraws the title bar, the selection bottom dialog and
 * the floating button to match. Delete, move and copy jobs are sent from a worker thread via
 * DevFilesOptRequest and then handed to DiskFileAsynOptChecker, whose onTaskAdded and onTaskOver
 * callbacks show the running and finished tips. Bus events received between onCreate and onDestroy
 * reload one, some or all of the pages.
 */
package com.welnora.minecloud.ui.storage.fmgr.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.manager.DiskFileAsynOptChecker;
import com.welnora.minecloud.device.protocol.download.DownloadEvent;
import com.welnora.minecloud.device.protocol.fmgr.DevFilesOptRequest;
import com.welnora.minecloud.device.protocol.fmgr.FmgrErrorCode;
import com.welnora.minecloud.device.protocol.upload.UploadTaskResult;
import com.welnora.minecloud.manager.DebugMenuManager;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.manager.event.DeviceChangeEvent;
import com.welnora.minecloud.manager.event.EmptyState;
import com.welnora.minecloud.manager.event.FileOperation;
import com.welnora.minecloud.manager.event.FileSelection;
import com.welnora.minecloud.manager.event.UploadRequest;
import com.welnora.minecloud.ui.cstorage.regain.SelectRegainPathActivity;
import com.welnora.minecloud.ui.storage.fmgr.page.crumbs.CrumbNavigator;
import com.welnora.minecloud.ui.storage.fmgr.page.crumbs.CrumbsBar;
import com.welnora.minecloud.ui.storage.fmgr.page.crumbs.FileManagerCallback;
import com.welnora.minecloud.ui2.dialog.ConfirmBottomDialog;
import com.welnora.minecloud.ui2.dialog.DirMenuPopup;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.ui2.dialog.MoreOptionDialog;
import com.welnora.minecloud.ui2.dialog.NewFolderDialog;
import com.welnora.minecloud.ui2.dialog.SelectionBottomDialog;
import com.welnora.minecloud.ui2.dialog.UploadFileDialog;
import com.welnora.minecloud.util.DiskFileUtil;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.SharedStackStore;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文件管理
 */
public class DiskManagerFragment extends BaseFragment implements DiskFileAsynOptChecker.TaskListener, FileManagerCallback {

    /**
     * Request codes for the path picker, so that onActivityResult can tell a move result from a
     * copy result.
     */
    private static final int REQUEST_MOVE_FILE = 0x3201;
    private static final int REQUEST_COPY_FILE = 0x3202;
    /**
     * Milliseconds that the finished-operation tip stays visible before the delayed runnable in
     * onTaskOver may hide it.
     */
    private static final long OPT_RESULT_DELAY = 3000;
    /**
     * Read once when the class loads, so AppApplication.getInstance() must already be set up by
     * then.
     */
    private static final String ALL_TITLE = AppApplication.getInstance().getResources().getString(R.string.all);
    /**
     * Sort mode and direction are set by applySortOption and read by pages through getCurrentMode
     * and isSortAscending.
     */
    protected int sortMode = 0;
    protected boolean sortAscending = true;   // 升序/降序
    /**
     * The selection fields below are copied from the latest refreshFileList call, and
     * showSelectMode reads them.
     */
    private boolean selectMode;
    private List<DiskFile> selectedFiles;
    private int selectedCount;
    private int selectableCount;
    private int totalCount;
    private SelectionBottomDialog actionDialog;
    /**
     * Files chosen for a move or copy, kept while the path picker is open, because
     * onActivityResult receives only the destination path.
     */
    private List<DiskFile> pendingFiles;
    private FrameLayout optTipsBar;
    private RelativeLayout optDoingLayout;
    private TextView optDoingText;
    private RelativeLayout optDoneLayout;
    private TextView optDoneText;
    private FloatingActionButton optionFab;
    private TextView titleText;
    private TextView smallTitleText;
    private TextView subTitleText;
    private TextView selectAllText;
    private TextView unselectAllText;
    private TextView cancelText;
    private ImageView backImage;
    private ImageView closeImage;
    private ImageView searchImage;
    private RecyclerView crumbsBar;
    private View dirContainer;
    private CrumbNavigator dirController;
    private CrumbsBar dirPageAdapter;
    private boolean isRootDir;
    /**
     * Index of the chosen sort label (0 date, 1 name, 2 size). It is stored in AppConfig and also
     * marks the checked row in showSortMenu.
     */
    private int sortType;
    private int viewType;
    private String customTitle;
    private boolean needRefresh;

    /**
     * The "fileDir" and "fileName" arguments are read by initPages to decide which directory to
     * open first.
     */
    public static DiskManagerFragment newInstance(String dir, String title) {
        DiskManagerFragment fragment = new DiskManagerFragment();
        Bundle args = new Bundle();
        args.putString("fileDir", dir);
        args.putString("fileName", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Joins the success and fail texts with a comma only when both are present. For example, 3
     * successes and 0 failures give only the success text, 2 and 1 give "success,fail", and 0 and
     * 0 give an empty string.
     */
    private String buildOptTipText(int opType, int successCount, int failCount) {
        String actionName = getOptActionName(opType);
        String successTxt = successCount > 0 ? String.format(getString(R.string.opt_file_tips_2), successCount, actionName) : "";
        String failTxt = failCount > 0 ? String.format(getString(R.string.opt_file_tips_3), failCount, actionName) : "";
        return successTxt + (TextUtils.isEmpty(successTxt) || TextUtils.isEmpty(failTxt) ? "" : ",") + failTxt;
    }

    /**
     * Maps a sort label index to a mode and a direction: 0 gives mode 3 descending, 1 gives mode 0
     * ascending, and 2 gives mode 2 descending. Any other value leaves both fields as they were.
     */
    private void applySortOption(int option) {
        switch (option) {
            case 0:
                sortMode = 3;
                sortAscending = false;
                break;
            case 1:
                sortMode = 0;
                sortAscending = true;
                break;
            case 2:
                sortMode = 2;
                sortAscending = false;
                break;
        }
    }

    /**
     * Submits a file operation on the thread pool. optType 0 is a move, 1 a copy and 2 a delete,
     * matching getOptActionName and onActivityResult.
     */
    private void runFileOpt(final String destDir, final String name, final List<String> srcPaths, final List<String> dstNames, final int optType, final int source) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> filteredSrc = new ArrayList<>();
                    List<String> filteredDst = new ArrayList<>();
                    // Moves and deletes skip sources that are still downloading. Destination names
                    // stay aligned by index: with sources [a,b,c], b downloading and destinations
                    // [d,d,d], the result is [a,c] and [d,d]. Copies pass both lists through
                    // unchanged.
                    if (optType == 0 || optType == 2) {
                        for (int i = 0; i < srcPaths.size(); i++) {
                            if (!DiskFileUtil.isDownloadActive(srcPaths.get(i))) {
                                filteredSrc.add(srcPaths.get(i));
                                if (dstNames != null && dstNames.size() > i) {
                                    filteredDst.add(dstNames.get(i));
                                }
                            }
                        }
                    } else {
                        filteredSrc = srcPaths;
                        filteredDst = dstNames;
                    }

                    DevFilesOptRequest.submitFilesOpt(optType, source, filteredSrc, filteredDst, new DevFilesOptRequest.FilesOptCallback() {
                        @Override
                        public void onResult(int errorCode, int queryId) {
                            // Posting to the main handler runs the page reload on the main thread,
                            // 300 ms after the result arrives, whether or not the operation
                            // failed.
                            AppApplication.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setLoading(false);
                                }
                            }, 300);

                            // A nonzero code shows a failure toast chosen by type, with move as
                            // the default. On success the query id is registered with the checker,
                            // which later reports completion through onTaskOver. The count passed
                            // is the size of the unfiltered source list.
                            if (errorCode != 0) {
                                switch (optType) {
                                    case 1:
                                        ToastUtil2.show(R.string.fm_copy_file_fail);
                                        break;
                                    case 2:
                                        ToastUtil2.show(R.string.file_delete_fail);
                                        break;
                                    default:
                                        ToastUtil2.show(R.string.fm_move_file_fail);
                                        break;
                                }
                            } else {
                                DiskFileAsynOptChecker.getInstance().addOptTask(queryId, optType, name, destDir, srcPaths.size());
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception while filtering or submitting is only printed, so no toast
                    // appears and the loading state is not reset.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gives the action word used in the tips texts. Types other than 1 and 2 are treated as a
     * move.
     */
    private String getOptActionName(int opType) {
        switch (opType) {
            case 1:
                return getString(R.string.copy);
            case 2:
                return getString(R.string.delete);
            default:
                return getString(R.string.move);
        }
    }

    /**
     * 初始化控件
     */
    private void bindViews(View view) {
        // Must run before initPages, which sets listeners on these views and reads them.
        titleText = (TextView) ButterKnife.findById(view, R.id.title_text_view);
        smallTitleText = (TextView) ButterKnife.findById(view, R.id.small_title_text_view);
        subTitleText = (TextView) ButterKnife.findById(view, R.id.sub_title_text_view);
        selectAllText = (TextView) ButterKnife.findById(view, R.id.select_all_text_view);
        unselectAllText = (TextView) ButterKnife.findById(view, R.id.unselect_all_text_view);
        cancelText = (TextView) ButterKnife.findById(view, R.id.cancel_text_view);
        backImage = (ImageView) ButterKnife.findById(view, R.id.back_image_view);
        closeImage = (ImageView) ButterKnife.findById(view, R.id.close_image_view_titlebar);
        closeImage.setVisibility(DebugMenuManager.showFmCloseBtn ? View.VISIBLE : View.GONE);
        searchImage = (ImageView) ButterKnife.findById(view, R.id.search_image_view);
        // The search button is reused as the tool-menu button, so its click opens showToolMenu.
        searchImage.setImageResource(R.drawable.icon_toolbar_menu);
        view.findViewById(R.id.edit_image_view).setVisibility(View.GONE);  // 隐藏编辑图标
        crumbsBar = (RecyclerView) ButterKnife.findById(view, R.id.rv_crumbs_bar);
        dirContainer = ButterKnife.findById(view, R.id.fl_fragment_disk_dir);
        optTipsBar = (FrameLayout) ButterKnife.findById(view, R.id.fl_opt_tips_bar);
        optDoingLayout = (RelativeLayout) ButterKnife.findById(view, R.id.rl_opt_tips_bar_doing);
        optDoingText = (TextView) ButterKnife.findById(view, R.id.tv_opt_tips_bar_doing);
        optDoneLayout = (RelativeLayout) ButterKnife.findById(view, R.id.rl_opt_tips_bar_done);
        optDoneText = (TextView) ButterKnife.findById(view, R.id.tv_opt_tips_bar_done);
        optionFab = (FloatingActionButton) ButterKnife.findById(view, R.id.fab_disk_manager_option);
    }

    /**
     * 弹出列表式工具菜单
     */
    private void showToolMenu(final View anchor) {
        // Each menu row is enabled according to the current page: select needs a folder with
        // items, sort needs a non-empty folder, and the remaining rows need a folder type plus
        // their debug flags.
        boolean canAction = dirController.getCurrentFragment().isFolderWithItems();
        boolean canSort = dirController.getCurrentFragment().isFolderNonEmpty();
        boolean isFolder = dirController.getCurrentFragment().isFolderType();

        // items, icons and enabled are parallel arrays, and their index order must match the
        // positions handled in the switch below.
        String[] items = {
            getString(R.string.menu_select),
            getString(R.string.menu_sort),
            getString(R.string.new_folder),
            getString(R.string.upload_to_this_dir),
            getString(R.string.collection)
        };
        int[] icons = {
            R.drawable.icon_menu_select,
            R.drawable.icon_menu_sort,
            R.drawable.icon_menu_new_folder,
            R.drawable.transit_task_resume_upload,
            R.drawable.transit_task_resume_download
        };
        boolean[] enabled = {
            canAction,
            canSort,
            isFolder,
            isFolder && DebugMenuManager.canUploadToDir,
            isFolder && DebugMenuManager.canFmDirCollection
        };

        DirMenuPopup.showDirMenu(mActivity, anchor, items, icons, enabled, new DirMenuPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        enterSelectMode();
                        break;
                    case 1:
                        showSortMenu(anchor);
                        break;
                    case 2:
                        showCreateFolderDialog();
                        break;
                    case 3:
                        UploadFileDialog.showUploadDialog(mActivity, getCurrentDirPath());
                        break;
                    case 4:
                        // Stores the current directory, converted to a remote path, under the
                        // collection key. The returned flag picks the success or failure toast.
                        boolean flag = SharedStackStore.getInstance().addToStack("key_disk_dir_collection", DiskFileUtil.toRemotePath(getCurrentDirPath()), false);
                        if (flag) {
                            ToastUtil2.show(R.string.cloud_collection_success);
                        } else {
                            ToastUtil2.show(R.string.cloud_collection_fail);
                        }
                        break;
                }
            }
        });
    }

    /**
     * 初始化页面
     */
    private void initPages() {
        // If the fragment is not attached, it returns before any listeners are set or pages are
        // created, and dirController stays null.
        if (mActivity == null || !isAdded()) {
            return;
        }

        titleText.setText(ALL_TITLE);
        backImage.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        unselectAllText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        searchImage.setOnClickListener(this);
        optDoingLayout.setOnClickListener(this);
        optDoneLayout.setOnClickListener(this);
        optionFab.setOnClickListener(this);

        // The saved sort index is applied before any page is pushed, so the first page can sort
        // with it.
        sortType = AppConfig.getInstance().getDiskDirSortIndex();
        applySortOption(sortType);

        dirController = new CrumbNavigator(mActivity, R.id.fl_fragment_disk_dir, this);
        dirPageAdapter = new CrumbsBar(mActivity, dirController, crumbsBar, dirContainer);
        Bundle args = getArguments();
        // After a restore, only the root flag is recomputed from the arguments. Otherwise it opens
        // the given directory with flag 0, passing the title argument fourth, or opens the root
        // listing with flag 2 and an empty path. Opening a given directory leaves isRootDir false.
        if (dirController.restorePages()) {
            isRootDir = args == null || TextUtils.isEmpty(args.getString("fileDir"));
        } else if (args != null && !TextUtils.isEmpty(args.getString("fileDir"))) {
            File dir = new File(args.getString("fileDir"));
            String name = args.getString("fileName");
            dirController.pushDirectory(0, dir.getPath(), dir.getName(), name);
        } else {
            isRootDir = true;
            dirController.pushDirectory(2, "", ALL_TITLE, "");
        }
        // Shows the tips for any operation still running from an earlier visit.
        updateOptTipsBar();
        updateFabVisibility();
    }

    /**
     * The only place that switches the title bar between its two layouts, and it is called from
     * refreshFileList.
     */
    private void updateSelectState() {
        if (selectMode) {
            showSelectMode();
        } else {
            showNormalMode();
        }
        if (dirPageAdapter != null) {
            dirPageAdapter.updateVisibility(selectMode);
        }
    }

    private void showSelectMode() {
        // 标题
        if (selectedCount > 0) {
            titleText.setVisibility(View.GONE);
            smallTitleText.setVisibility(View.VISIBLE);
            smallTitleText.setText(R.string.cloud_select_file);
            subTitleText.setVisibility(View.VISIBLE);
            subTitleText.setText(String.format(Locale.getDefault(),
                    getString(R.string.cloud_upload_with_count), selectedCount, totalCount));
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.cloud_select_file);
            smallTitleText.setVisibility(View.GONE);
            subTitleText.setVisibility(View.GONE);
        }

        // 全选/取消按钮
        if (selectedCount == selectableCount && selectableCount > 0) {
            selectAllText.setVisibility(View.GONE);
            unselectAllText.setVisibility(View.VISIBLE);
        } else {
            selectAllText.setVisibility(View.VISIBLE);
            unselectAllText.setVisibility(View.GONE);
        }
        cancelText.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        closeImage.setVisibility(View.GONE);
        searchImage.setVisibility(View.GONE);

        // 显示底部操作对话框
        if (mActivity != null) {
            // The bottom dialog is built once and reused. Later calls only refresh its count and
            // show it again.
            if (actionDialog == null) {
                actionDialog = new SelectionBottomDialog(mActivity) {
                    @Override
                    public void onClick(View v) {
                        // Clicking with nothing selected just shows a toast.
                        if (null == DiskManagerFragment.this.selectedFiles || DiskManagerFragment.this.selectedFiles.isEmpty()) {
                            ToastUtil2.show(R.string.please_select_file);
                            return;
                        }
                        // The selection is copied so that the handle dialog and its interceptor
                        // keep acting on these files even if the page's list changes while the
                        // dialog is open.
                        final List<DiskFile> selected = new ArrayList<>();
                        for (DiskFile df : DiskManagerFragment.this.selectedFiles) {
                            selected.add(df);
                        }
                        FileHandleDialog dialog = new FileHandleDialog(DiskManagerFragment.this.mActivity);
                        FileHandleDialog.ClickInterceptor interceptor = new FileHandleDialog.ClickInterceptor() {
                            @Override
                            public boolean interceptClick(int id) {
                                return selectFiles(selected, id);
                            }
                        };
                        dialog.setClickInterceptor(interceptor);
                        dialog.setManageMode(true);
                        dialog.setSelectedFiles(selected, true);
                        dialog.show();
                    }
                };
                // Dismissing the bottom dialog while still in select mode cancels the selection.
                // When showNormalMode dismisses it, selectMode is already false, so no reset is
                // triggered again.
                actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (selectMode) {
                            cancelSelect();
                        }
                    }
                });
            }
            actionDialog.updateCount(selectedCount);
            actionDialog.setHandleEnabled(true);
            actionDialog.show();
        }
    }

    private void showNormalMode() {
        // 标题
        titleText.setVisibility(View.VISIBLE);
        // An empty custom title from the page falls back to the "all" title.
        if (TextUtils.isEmpty(customTitle)) {
            titleText.setText(ALL_TITLE);
        } else {
            titleText.setText(customTitle);
        }
        smallTitleText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);

        // 全选/取消按钮
        selectAllText.setVisibility(View.GONE);
        unselectAllText.setVisibility(View.GONE);
        cancelText.setVisibility(View.GONE);
        backImage.setVisibility(View.VISIBLE);
        closeImage.setVisibility(DebugMenuManager.showFmCloseBtn ? View.VISIBLE : View.GONE);

        // 有内容时显示菜单按钮
        if (dirController.getCurrentFragment().hasContent()) {
            searchImage.setVisibility(View.VISIBLE);
        } else {
            searchImage.setVisibility(View.GONE);
        }

        if (DebugMenuManager.showCrumbs) {
            crumbsBar.setVisibility(View.VISIBLE);
        }
        // Closing the selection bottom dialog here is what removes it when select mode ends.
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
    }

    private void updateOptTipsBar() {
        // A running task shows the "doing" row and stores its query id as a tag on the row's text.
        // onTaskOver compares that tag to decide whether a finished task is the one on display.
        DiskFileAsynOptChecker.OptInfo runningTask = DiskFileAsynOptChecker.getInstance().getRunningTask();
        if (runningTask != null) {
            optTipsBar.setVisibility(View.VISIBLE);
            optDoingLayout.setVisibility(View.VISIBLE);
            optDoingText.setText(String.format(getString(R.string.opt_file_tips_1),
                    getOptActionName(runningTask.type), runningTask.totalSize));
            optDoingText.setTag(runningTask.queryId);
        } else {
            // With no running task, the bar stays visible only if the "done" row is still showing.
            optDoingLayout.setVisibility(View.GONE);
            updateOptTipsVisibility();
        }
    }

    private void updateOptTipsVisibility() {
        if (optDoingLayout.getVisibility() == View.VISIBLE || optDoneLayout.getVisibility() == View.VISIBLE) {
            optTipsBar.setVisibility(View.VISIBLE);
        } else {
            optTipsBar.setVisibility(View.GONE);
        }
    }

    private void updateFabVisibility() {
        // The floating button shows only on the root listing, when the collection flag is on and
        // exactly one page is on the stack.
        if (isRootDir && DebugMenuManager.canFmDirCollection
                && dirController.getStack().size() == 1) {
            optionFab.setVisibility(View.VISIBLE);
        } else {
            optionFab.setVisibility(View.GONE);
        }
    }

    /**
     * 进入文件的编辑模式
     */
    public void enterSelectMode() {
        // Makes the same page call as cancelSelect. The title bar changes only when the page next
        // calls refreshFileList.
        dirController.getCurrentFragment().resetSelection();
    }

    @Override
    public void openDirectory(int firstFlag, String path, String name, String encodePath) {
        // Pushes only while attached to an activity, so a late callback after detach is ignored.
        if (getActivity() != null) {
            dirController.pushDirectory(firstFlag, path, name, encodePath);
        }
    }

    @Override
    public void refreshFileList(int viewType, boolean selectMode, int selectedCount,
                                int selectableCount, List<DiskFile> selectedFiles,
                                String dirPath, String customTitle, boolean needRefresh, int totalCount) {
        // Stores the page's state for showSelectMode and showNormalMode, then redraws the title
        // bar and the floating button.
        this.viewType = viewType;
        this.selectMode = selectMode;
        this.selectedCount = selectedCount;
        this.selectableCount = selectableCount;
        this.selectedFiles = selectedFiles;
        this.customTitle = customTitle;
        this.needRefresh = needRefresh;
        this.totalCount = totalCount;
        updateSelectState();
        updateFabVisibility();
    }

    /**
     * 显示文件排序列表窗口
     */
    public void showSortMenu(View anchor) {
        // sortType must be 0 to 2, because it indexes the icon array to place the check mark.
        if (mActivity != null) {
            String[] labels = {getString(R.string.sort_by_date), getString(R.string.sort_by_name), getString(R.string.sort_by_size)};
            int[] icons = {-1, -1, -1};
            icons[sortType] = R.drawable.icon_sort_item_check;
            MoreOptionDialog.showOptionsWithIcons(mActivity, labels, icons, new MoreOptionDialog.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(int position) {
                    // The choice is saved, mapped to a mode and direction, and the current page is
                    // re-sorted. Other pages on the stack are not re-sorted here.
                    sortType = position;
                    AppConfig.getInstance().setDiskDirSortIndex(sortType);
                    applySortOption(position);
                    dirController.getCurrentFragment().sortItems();
                }
            });
        }
    }

    @Override
    public void onTaskAdded(DiskFileAsynOptChecker.OptInfo info) {
        // Listener calls can arrive while the fragment is detached, and then there are no views
        // worth updating.
        if (mActivity == null || !isAdded()) {
            return;
        }
        updateOptTipsBar();
    }

    public void setDirPath(String path) {
        dirController.getCurrentFragment().setDirPath(path);
    }

    /**
     * The flag is passed straight to the current page's loadData.
     */
    public void setLoading(boolean needRefresh) {
        dirController.getCurrentFragment().loadData(needRefresh);
    }

    @Override
    public boolean onFragmentBack(Fragment frag) {
        // True only for the page at the top of the stack.
        return dirController != null && frag == dirController.getCurrentFragment();
    }

    @Override
    public boolean selectFiles(final List<DiskFile> selectedFiles, int resId) {
        if (mActivity == null || !isAdded() || selectedFiles == null || selectedFiles.isEmpty()) {
            return false;
        }
        if (resId <= 0) {
            return false;
        }
        switch (resId) {
            case R.id.btn_delete:
                String title = null;
                String message = null;
                // A single file shows its name as the confirmation message. Several files show a
                // title carrying the count and no message.
                if (selectedFiles.size() == 1) {
                    title = getString(R.string.handle_delete_title);
                    message = selectedFiles.get(0).getName();
                } else {
                    title = getString(R.string.handle_delete_title_num, selectedFiles.size());
                }
                ConfirmBottomDialog confirmDialog = new ConfirmBottomDialog(mActivity, title, message);
                confirmDialog.setListener(new ConfirmBottomDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The first file's parent path becomes the task name shown by the checker.
                        // A delete has no destination directory or names.
                        String parent = FileUtils.getParentPath(selectedFiles.get(0).getPath());
                        List<String> paths = new ArrayList<>();
                        for (DiskFile file : selectedFiles) {
                            paths.add(file.getPath());
                        }
                        runFileOpt(null, parent, paths, null, 2, 1);
                    }
                });
                confirmDialog.show();
                break;
            case R.id.btn_move_file: {
                // The files wait in pendingFiles until the picker returns. Page type 1 is used for
                // a move and 2 for a copy.
                pendingFiles = selectedFiles;
                Intent intent = new Intent(mActivity, SelectRegainPathActivity.class);
                intent.putExtra("key_page_type", 1);
                startActivityForResult(intent, REQUEST_MOVE_FILE);
                break;
            }
            case R.id.btn_copy_file: {
                pendingFiles = selectedFiles;
                Intent intent = new Intent(mActivity, SelectRegainPathActivity.class);
                intent.putExtra("key_page_type", 2);
                startActivityForResult(intent, REQUEST_COPY_FILE);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    public void cancelSelect() {
        dirController.getCurrentFragment().resetSelection();
    }

    @Override
    public void onTaskOver(DiskFileAsynOptChecker.OptInfo info) {
        if (mActivity == null || !isAdded()) {
            return;
        }
        dirController.getCurrentFragment().loadData(false);

        Object queryTag = this.optDoingText.getTag();
        int tagQueryId = -1;
        if (queryTag != null && queryTag instanceof Integer) {
            tagQueryId = ((Integer) queryTag).intValue();
        }

        if (info.queryId == tagQueryId) { // 对应本操作
            if (info.result == 1 || info.result == 2) {
                optTipsBar.setVisibility(View.VISIBLE);
                optDoneLayout.setVisibility(View.VISIBLE);
                int failSize = info.totalSize - info.successSize;
                optDoneText.setText(buildOptTipText(info.type, info.successSize, failSize));
                optDoneText.setTag(System.currentTimeMillis());
                AppApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long showTime = (long) optDoneText.getTag();
                            long curTime = System.currentTimeMillis();
                            if (curTime - showTime >= (OPT_RESULT_DELAY - 200)) {
                                optDoneLayout.setVisibility(View.GONE);
                                updateOptTipsVisibility();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, OPT_RESULT_DELAY);
            } else {
                XLLog.d(TAG, "onOptTaskOver: request opt process exception");
            }
        }

        updateOptTipsBar();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_disk_manager;
    }

    public void selectAll() {
        dirController.getCurrentFragment().toggleSelectAll();
    }

    public String getCurrentDirPath() {
        return dirController.getCurrentFragment().getDirPath();
    }

    public void showCreateFolderDialog() {
        NewFolderDialog folderDialog = new NewFolderDialog(mActivity, new NewFolderDialog.OnFolderCreatedListener() {
            @Override
            public void onFolderCreated(int errorCode, String errMsg, String path) {
                if (!isAdded()) {
                    return;
                }
                if (errorCode == 0) {
                    ToastUtil2.show(R.string.creat_folder_suc);
                    setLoading(true);
                } else if (errorCode == FmgrErrorCode.ECODE_DSTEXIST.getCode()) {
                    ToastUtil2.show(FmgrErrorCode.ECODE_DSTEXIST.getMessage());
                } else {
                    ToastUtil2.show(getString(R.string.creat_folder_fail) + "(" + errorCode + ")");
                }
            }

        });
        String samba = dirController.getCurrentFragment().getDirPath();
        folderDialog.showWithParent(samba);
        folderDialog.show();
    }

    @Override
    public int getCurrentMode() {
        return sortMode;
    }

    @Override
    public boolean isSortAscending() {
        return sortAscending;
    }

    @Override
    public void exitEditMode() {
        if (dirPageAdapter != null) {
            dirPageAdapter.refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results and results without data are ignored, and the pending files are left as
        // they are.
        super.onActivityResult(requestCode, resultCode, data);
        boolean resultOK = (resultCode == Activity.RESULT_OK);
        if (!resultOK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_MOVE_FILE:
            case REQUEST_COPY_FILE: {
                // The selection is reset before the checks below, so it clears even when the
                // chosen path is rejected.
                cancelSelect(); // 重置选择
                String selPath = data.getStringExtra("key_select_path");
                int type = 0;
                if (requestCode == REQUEST_COPY_FILE) {
                    type = 1;
                }
                // Returns with no operation when nothing is pending or the picker returned an
                // empty path.
                if (pendingFiles == null || pendingFiles.size() <= 0 ||
                        TextUtils.isEmpty(selPath)) {
                    return;
                }

                // Choosing the directory currently shown only shows a toast, and nothing is
                // submitted.
                if (selPath.equals(getCurrentDirPath())) {
                    ToastUtil2.show(R.string.files_has_in_the_folder);
                    return;
                }

                String parent = FileUtils.getParentPath(pendingFiles.get(0).getPath());
                List<String> srcPaths = new ArrayList<>();
                List<String> dstNames = new ArrayList<>();
                // Every source gets the same destination directory as its name entry, so the two
                // lists keep equal length for the index filtering in runFileOpt.
                for (DiskFile file : pendingFiles) {
                    srcPaths.add(file.getPath());
                    dstNames.add(selPath);
                }
                runFileOpt(selPath, parent, srcPaths, dstNames, type, 1);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.fab_disk_manager_option:
                if (DebugMenuManager.canFmDirCollection) {
                    // Picking a collected directory pushes it as a new page. An empty choice does
                    // nothing.
                    DebugMenuManager.showDirCollectionDialog(mActivity, new DebugMenuManager.DirSelectListener() {
                        @Override
                        public void onItemSelected(int pos, String dir) {
                            if (!TextUtils.isEmpty(dir)) {
                                File file = new File(dir);
                                dirController.pushDirectory(0, file.getPath(), file.getName(), null);
                            }
                        }
                    });
                }
                break;
            case R.id.back_image_view:
                if (mActivity != null) {
                    mActivity.onBackPressed();
                }
                break;
            case R.id.search_image_view:
                // 更多菜单
                showToolMenu(v);
                break;
            // Both select-all and unselect-all call selectAll, which toggles on the current page.
            case R.id.select_all_text_view:
                selectAll();
                break;
            case R.id.unselect_all_text_view:
                selectAll();
                break;
            case R.id.cancel_text_view:
                cancelSelect();
                break;
            case R.id.close_image_view_titlebar:
                if (mActivity != null) {
                    mActivity.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistration in onDestroy. Without that pairing, the
        // bus and the checker singleton would keep calling a destroyed fragment.
        EventBus.getDefault().register(this);
        DiskFileAsynOptChecker.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        DiskFileAsynOptChecker.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * EventBus calls this on the main thread for each posted ApiResponse. It returns early until a
     * page exists, for example before initPages has run.
     */
    public void onEventMainThread(ApiResponse event) {
        if (null == dirController || null == dirController.getCurrentFragment()) {
            return;
        }
        if (event instanceof FileOperation || event instanceof FileSelection || event instanceof UploadRequest) {
            XLLog.d(TAG, getString(R.string.data_change));
            dirController.getCurrentFragment().loadData(false);
        } else if (event instanceof EmptyState) {
            dirController.getCurrentFragment().refresh();
        } else if (event instanceof DownloadEvent) {
            dirController.getCurrentFragment().refresh();
        } else if (event instanceof UploadTaskResult) {
            UploadTaskResult utResult = (UploadTaskResult) event;
            // After a finished upload, the current page reloads only if it shows the upload's
            // remote directory.
            if (utResult.getCode2() == 1 && utResult.getTaskInfo() != null) {
                String remoteDir = utResult.getTaskInfo().getRemoteDir();
                DiskDirInfoFragment dirFrag = dirController.getCurrentFragment();
                if (remoteDir != null && remoteDir.equals(dirFrag.getDirPath())) {
                    dirFrag.loadData(false);
                }
            }
        } else if (event instanceof DeviceChangeEvent) {
            DeviceChangeEvent ev = (DeviceChangeEvent) event;
            // The event type picks the scope: 0 reloads the current page, 1 reloads stacked pages
            // whose path equals the event's path, 2 reloads every stacked page, and 3 asks the
            // current page to load only if it is empty.
            switch (ev.type) {
                case 0: {
                    dirController.getCurrentFragment().loadData(false);
                    break;
                }
                case 1: {
                    for (DiskDirInfoFragment dir : dirController.getStack()) {
                        if (ev.dirPath != null && ev.dirPath.equals(dir.getDirPath())) {
                            dir.loadData(false);
                        }
                    }
                    break;
                }
                case 2: {
                    for (DiskDirInfoFragment dir : dirController.getStack()) {
                        dir.loadData(false);
                    }
                    break;
                }
                case 3: {
                    dirController.getCurrentFragment().loadIfEmpty();
                    break;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Views must be bound first, because initPages sets listeners on them.
        initPages();
    }

    @Override
    public boolean handleBackPressed() {
        // The current page gets the first chance, for example to leave select mode. Otherwise the
        // top page is popped. Returning false once the stack is empty lets the activity handle the
        // back press.
        if (dirController.getCurrentFragment().onBackPressed()) {
            return true;
        } else {
            boolean stackEmpty = dirController.popDirectory();
            dirPageAdapter.refresh();
            return !stackEmpty;
        }
    }

}
