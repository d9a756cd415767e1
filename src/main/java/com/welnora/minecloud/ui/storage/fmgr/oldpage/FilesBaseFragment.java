/*
 * Base class for file-list pages that browse remote disk files, showing a not-logged-in state or
 * triggering a refresh once the fragment is both visible and its activity is created. Subclasses
 * supply listing, sorting and selection by overriding the empty hooks, and keep selectedFiles
 * current. The shared actions (download, delete, move, rename, detail, jump to directory) all read
 * selectedFiles, call device requests or open other screens, then reload through refreshList or
 * leave selection mode. Moving is split in two: moveFiles opens a directory picker, and
 * onActivityResult submits the move when the picker returns.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.fmgr.DevDeleteFileExRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevFilesOptRequest;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.home.MineFragmentListener;
import com.welnora.minecloud.ui.storage.fmgr.extpage.FileDetailInfoActivity;
import com.welnora.minecloud.ui.storage.fmgr.extpage.SelectRemoteDirActivity;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.support.FileCategory;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.support.FileOpCallback;
import com.welnora.minecloud.ui.upload.selectfile.FileSelectActivity;
import com.welnora.minecloud.ui2.dialog.DeleteConfirmDialog;
import com.welnora.minecloud.ui2.dialog.MoreOptionDialog;
import com.welnora.minecloud.ui2.dialog.RenameFileDialog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public  abstract  class FilesBaseFragment extends BaseFragment {

    /*
     * Loading state
     */

	protected static final int STATE_NONE = 0;

    /**
     * Nonzero page states passed to showState; STATE_NONE clears any state view before a refresh.
     */
    protected static final int STATE_NOT_LOGIN = 257;

	protected static final int STATE_EMPTY = 258;

	protected static final int STATE_NO_NETWORK = 259;

	protected static final int STATE_ERROR = 260;

    protected int sortType = 0;

    /**
     * Current selection read by every action below; null and empty both count as nothing selected,
     * and each action checks both before use.
     */
    protected List<DiskFile> selectedFiles;

    public boolean moreVisible = true;

    protected BaseActivity baseActivity;

    protected FileOpCallback hostListener;

    /**
     * This flag and visibleToUser must both be true before a visible-triggered load runs,
     * whichever lifecycle callback sets the second one.
     */
    protected boolean activityCreated;

    protected boolean visibleToUser;

    protected MineFragmentListener tabController;

    protected boolean sortAscending = true;


    /**
     * 加载内容
     */
    private void loadContent(boolean isVisibleNow) {
        // Nothing can be shown or launched without the callback and host activity, so loading is
        // skipped silently until both are set.
        if (hostListener == null || baseActivity == null)
            return;
        // Visible-triggered loads also wait for activity creation and user visibility; with false
        // the gate is skipped.
        if (isVisibleNow) {
            if (!activityCreated || !visibleToUser)
                return;
        }
        // A logged-out user gets a state view whose action button opens the login screen, and no
        // refresh is attempted.
        if (!UserCenter.getInstance().isLogin()) {
            showState(STATE_NOT_LOGIN, R.drawable.ic_pageerror, getString(R.string.tip_has_not_login),
                    getString(R.string.more_feature_action_goto_login),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            baseActivity.startActivity(new Intent(baseActivity, LoginAuthCodeActivity.class));
                        }
                    }, null, null);
        } else {
            // Clears any earlier state view before the subclass reloads its data.
            showState(STATE_NONE, 0, null, null, null, null, null);
            refresh();
        }
    }

    private void loadWhenVisible() {
        loadContent(true);
    }

    /**
     * Empty hooks from here on are meant for subclasses; this base class only calls them.
     */
    protected void refresh() {

    }

    protected void showState(int state, int imageResource, String description, String actionBtnName, View.OnClickListener actionListener, String subActionBtnName, View.OnClickListener subActionListener) {

    }

    public void showSortMenu(View parentView) {
    }

    public void setCallback(FileOpCallback callback) {
        this.hostListener = callback;
    }

    public void createFolder(String newDirName) {
    }

    /**
     * Cuts at the last '/', so "/a/b/c.txt" gives "/a/b"; a path with no '/' makes lastIndexOf
     * return -1 and substring throws.
     */
    protected String getParentPath(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    public FileCategory getCategory() {
        // Returns null here, which differs from FileCategory.ALL, so the More menu offers the
        // third option unless a subclass reports ALL.
        return null;
    }

    public boolean hasDirPath() {
        return false;
    }

    public void openSearch() {
    }

    public void setUserVisible(boolean visible) {
    }

    /**
     * Op 1 downloads, 2 deletes, 3 moves and 4 opens the More menu; any other value does nothing.
     */
    public void onToolClicked(int op) {
        switch (op){
            case 1:

                addToDownload();
                break;
            case 2:
                deleteFiles();
                break;
            case 3:
                moveFiles();
                break;
            case 4:
                String[] moreOptions = {getString(R.string.handle_query_detail), getString(R.string.handle_rename)};
                String[] moreOptionsOther = {getString(R.string.handle_query_detail), getString(R.string.handle_rename), getString(R.string.turn_to_directory)};
                // The jump-to-directory option is index 2, so it only exists in the three-item
                // list used outside the ALL category.
                if (FileCategory.ALL != getCategory()) {
                    moreOptions = moreOptionsOther;
                }
                MoreOptionDialog.showOptions(baseActivity, moreOptions, new MoreOptionDialog.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected( int optionIndex) {
                        switch (optionIndex) {
                            case 0:
                                openDetail();
                                break;
                            case 1:
                                renameFile();
                                break;
                            case 2:
                                turnToDirectory();
                                break;
                            default:
                                break;
                        }

                    }
                });
                break;
        }
    }

    public void onMultiChoose() {
    }

    public void onPrepare() {
    }

    public String getDirPath() {
        return "";
    }

    public void onToggleSelectAll() {
    }

    public void turnToDirectory() {
        // Needs exactly one selected entry that is a regular file; a directory or a multiple
        // selection only shows a toast.
        if (selectedFiles != null && selectedFiles.size() == 1 && !selectedFiles.get(0).isDirectory()) {
            DiskFile selectFile = selectedFiles.get(0);
            String path = getParentPath(selectFile.getPath());
            // Selection mode is left before navigating; the parent path and file name go to the
            // disk manager.
            onExitSelectMode();
            MainActivity.openDiskManager(baseActivity, path, selectFile.getName());
        } else {
            ToastUtil2.show(R.string.choose_one_file);
        }
    }

    public void onExitSelectMode() {
    }

    protected void onHiddenToUser() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
        // Covers the case where the page became visible before its activity was created and the
        // load was deferred.
        loadWhenVisible();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the move picker's result is handled; other request codes just reach super.
        if (requestCode == REQUEST_MOVE_DIR) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dir = data.getStringExtra("selectedDir");
                if (!TextUtils.isEmpty(dir)) {
                    if (selectedFiles != null && selectedFiles.size() > 0) {
                        List<String> srcList = new ArrayList<>();
                        List<String> dstList = new ArrayList<>();
                        // Builds parallel lists of equal length, each source path paired with the
                        // same destination directory picked by the user.
                        for (DiskFile file : selectedFiles) {
                            srcList.add(file.getPath());
                            dstList.add(dir);
                        }
                        baseActivity.showLoading(getString(R.string.series_video_moving_file), true);
                        DevFilesOptRequest.submitFilesOpt(0, 1, srcList, dstList, new DevFilesOptRequest.FilesOptCallback() {
                            @Override
                            public void onResult(int errcode, int count) {
                                baseActivity.dismissLoading();
                                // Any nonzero error code is reported as a failed move; on success
                                // the list reloads after a 150 ms delay on the main handler.
                                if (errcode != 0) {
                                    ToastUtil2.show(R.string.series_video_move_file_fail);
                                } else {
                                    AppApplication.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshList();
                                        }
                                    },150);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be both a BaseActivity and a MineFragmentListener, otherwise
        // these casts throw ClassCastException.
        baseActivity = (BaseActivity) activity;
        tabController = (MineFragmentListener) activity;
    }
    @Override
    public void onDetach() {
        try {
            // Clears the support Fragment's private child fragment manager field by reflection
            // before super.onDetach runs; a missing or inaccessible field is rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        super.onDetach();
    }

    private static final int REQUEST_MOVE_DIR = 0x1001;


    ///////////////// Action interface ///////////

    public void refreshList() {
        // Reload is routed through setUserVisible, which is empty here, so nothing reloads unless
        // a subclass overrides it.
        setUserVisible(true);
    }

    public void openFileSelect() {

        FileSelectActivity.start(baseActivity,
                25,
                null, getDirPath());
    }

    public void addToDownload() {
        if (selectedFiles != null && selectedFiles.size() > 0) {
            //todo 文件夹暂时不支持
            int dirCnt = 0;
            int fileCnt = 0;
            for (DiskFile File : selectedFiles) {
                if (File.isDirectory()) {
                    dirCnt++;
                    continue;
                }
                fileCnt++;
                DownloadFileManager.getInstance().createTask(File);
            }
            // With any directory skipped the toast shows the file count, e.g. two files and one
            // folder gives "2" followed by the count text; otherwise a plain success message.
            if (dirCnt > 0) {
                ToastUtil2.show(fileCnt + AppApplication.getInstance().getString(R.string.add_to_download_list_cnt));
            } else {
                ToastUtil2.show(R.string.add_to_download_list_success);
            }
            // Leaves selection mode after queuing, including when every selected entry was a
            // directory.
            onExitSelectMode();

        } else {
            ToastUtil2.show(R.string.series_video_choose_file_to_download);
        }
    }

    public void deleteFiles() {
        if (selectedFiles != null && selectedFiles.size() > 0) {
            // The delete request only runs after the user confirms in the dialog; cancelling
            // leaves the selection untouched.
            final DeleteConfirmDialog dialog = new DeleteConfirmDialog(baseActivity, 2);
            dialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    List<String> paths = new ArrayList<String>();
                    // selectedFiles is read at click time, not when the dialog opened.
                    for (DiskFile file : selectedFiles) {
                        paths.add(file.getPath());
                    }
                    baseActivity.showLoading(getString(R.string.series_video_file_deleting), true);
                    DevDeleteFileExRequest.deleteFiles(paths, new DevDeleteFileExRequest.DeleteCallback() {
                        @Override
                        public void onResult(int errcode, String errmsg, DevDeleteFileExRequest.MyResponse response) {
                            baseActivity.dismissLoading();
                            // A nonzero code, a null response or a null result list counts as a
                            // total failure and skips the reload.
                            if (errcode != 0 || response == null || response.resultlist == null) {
                                ToastUtil2.showError(getString(R.string.file_delete_fail) + "："
                                        + errmsg + "(" + errcode + ")");
                            } else {
                                int failCount = 0;
                                List<DevDeleteFileExRequest.MyResponse.MyResult> resultlist = response.resultlist;
                                for (DevDeleteFileExRequest.MyResponse.MyResult result : resultlist) {
                                    XLLog.d(TAG, "del file：" + result.path + "~~~result：" + result.result);
                                    // Each path carries its own result; nonzero results are
                                    // counted and reported, yet the list still reloads so
                                    // successful deletions disappear.
                                    if (result.result != 0) {
                                        failCount++;
                                    }
                                }
                                if (failCount > 0) {
                                    ToastUtil2.show(getString(R.string.file_delete_result, failCount));
                                }
                                refreshList();
                            }
                        }
                    });
                }
            });
            dialog.show();

        } else {
            ToastUtil2.show(R.string.series_video_choose_file_to_delete);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        XLLog.d(TAG, "setUserVisibleHint isVisibleToUser : "+isVisibleToUser);
        // Reads the hint back after super so the flag matches the stored value. A load blocked
        // here because the activity is not created yet runs from onActivityCreated.
        if (getUserVisibleHint()) {
            visibleToUser = true;
            loadWhenVisible();
        } else {
            visibleToUser = false;
            onHiddenToUser();
        }
    }


    public void renameFile() {
        if (selectedFiles != null && selectedFiles.size() > 0) {
            // Rename handles one file at a time; a multiple selection is refused before any dialog
            // opens.
            if (selectedFiles.size() > 1) {
                ToastUtil2.show(R.string.rename_multi_file_unsupport);
                return;
            }
            DiskFile selectFile = selectedFiles.get(0);
            final RenameFileDialog renameDialog = new RenameFileDialog(baseActivity, new RenameFileDialog.OnRenameListener() {
                @Override
                public void onRenamed(int ret, String msg, String srcName, String dstName) {
                    // Zero from the dialog means success and reloads; otherwise the message and
                    // code are formatted into the failure text.
                    if (ret == 0) {
                        ToastUtil2.show(R.string.rename_success);
                        // refresh
                        refreshList();
                    } else {
                        ToastUtil2.showError(String.format(getString(R.string.search_result_rename_fail), msg, ret));
                    }
                }
            });
            renameDialog.bindFile(selectFile);
            renameDialog.show();
        } else {
            ToastUtil2.show(R.string.rename_choose);
        }
    }

    public void moveFiles() {
        if (selectedFiles != null && selectedFiles.size() > 0) {
            // Only opens the picker starting at the current directory; the move itself happens in
            // onActivityResult under REQUEST_MOVE_DIR.
            SelectRemoteDirActivity.start(baseActivity, 0, "", getDirPath(), REQUEST_MOVE_DIR);

        } else {
            ToastUtil2.show(R.string.move_file_choose);
        }
    }


    public void openDetail() {
        // Needs exactly one selected entry, file or directory; its id, path and type go to the
        // detail screen before selection mode is left.
        if (selectedFiles != null && selectedFiles.size() == 1) {
            DiskFile file = selectedFiles.get(0);
            FileDetailInfoActivity.start(baseActivity, file.getId(), file.getPath(),file.getType());
            onExitSelectMode();
        } else {
            ToastUtil2.show(R.string.choose_one_file);
        }
    }
}
