/*
 * Hosts a stack of FileManagerFragment directory pages inside fl_fragment_disk_dir through a
 * FragmentNavigator, opened at the cloud root in onViewCreated. Menu actions, refresh, selection
 * and folder creation are forwarded to the page on top of the stack. The pages report back through
 * the FileManagerCallback methods, which update the path bar and relay counts and modes to
 * hostListener and tabController. Upload results and device change events arrive through EventBus,
 * which is registered in onCreate and unregistered in onDestroy, and they reload matching pages on
 * the main thread. Most delegating methods use the navigator that onViewCreated creates.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.upload.UploadTaskResult;
import com.welnora.minecloud.manager.event.DeviceChangeEvent;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.support.FileCategory;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.support.FileManagerCallback;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.support.FragmentNavigator;
import com.welnora.minecloud.ui.storage.search.oldpage.FileSearchActivity;
import com.welnora.minecloud.ui2.dialog.IconListPopup;
import com.welnora.minecloud.ui2.dialog.UploadFileDialog;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.util.List;

@Deprecated
public class DiskDirFragment extends FilesBaseFragment implements FileManagerCallback {
    private TextView pathText;
    private LinearLayout pathLayout;
    private ImageView backButton;
    /**
     * Owns the child page stack; null until onViewCreated.
     */
    private FragmentNavigator fileFragmentPager;

    public static DiskDirFragment newInstance() {
        return new DiskDirFragment();
    }

    private void initViews(View view) {
        pathText = (TextView) view.findViewById(R.id.tv_dir_path);
        pathLayout = (LinearLayout) view.findViewById(R.id.ll_dir_path);
        backButton = (ImageView) view.findViewById(R.id.iv_fm_dir_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow reuses the Back handling and ignores whether Back was consumed.
                onBackPressed();
            }
        });
    }

    @Override
    protected void refresh() {
        super.refresh();
        // Any exception from the current page, including a null navigator before onViewCreated, is
        // printed instead of thrown.
        try {
            fileFragmentPager.getCurrent().loadFiles(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFilesLoaded(int selectedCount, int totalCount, List<DiskFile> files) {
        // Ignored once the fragment is detached from its activity.
        if (getActivity() == null) {
            return;
        }

        if (null != hostListener) {
            hostListener.onProgress(selectedCount, totalCount);
            // Stores the page's list as the base class selection. The first three options need at
            // least one selected file and the fourth needs exactly one, so selectedCount 1 gives
            // {true,true,true,true}.
            selectedFiles = files;
            boolean editable = selectedCount > 0;
            boolean[] options = new boolean[]{editable, editable, editable, (selectedCount == 1)};
            hostListener.onSelectionChanged(options);
        }
    }

    @Override
    public void openDir(int type, String dirName, String dirPath, String remotePath) {
        if (getActivity() == null) {
            return;
        }
        fileFragmentPager.openFolder(type, dirName, dirPath, remotePath);
    }

    @Override
    public void showSortMenu(View parentView) {
        super.showSortMenu(parentView);

        // Popup indices are 0 new folder, 1 sort toggle, 2 multi-choose and 3 upload to the
        // current directory; the switch below dispatches on these.
        String[] labels = new String[]{getString(R.string.new_folder), getString(R.string.sort_by_date), getString(R.string.multi_choose), getString(R.string.upload_to_this_dir)};
        int[] icons = {R.drawable.icon_tool_newfolder, R.drawable.icon_tool_sort_by_time, R.drawable.icon_tool_multiple_choice, R.drawable.icon_tool_newfolder};
        if (sortType == 0) {
            labels[1] = getString(R.string.sort_by_date);
            icons[1] = R.drawable.icon_tool_sort_by_time;
        } else {
            labels[1] = getString(R.string.sort_by_name);
            icons[1] = R.drawable.icon_tool_sort_by_time;
        }

        IconListPopup.show(baseActivity, parentView, labels, icons, new IconListPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int id) {
                switch (id) {
                    case 0://new folder
                        // A folder can only be created where the current page has a directory
                        // path; otherwise a toast says the root directory cannot take one.
                        if (hasDirPath()) {
                            createFolder(null);
                        } else {
                            ToastUtil2.show(R.string.cannot_new_folder_in_root_dir);
                        }
                        break;
                    case 1:
                        // Toggles between sortType 0 ascending and 3 descending, then the current
                        // page re-sorts itself.
                        if (sortType == 0) {
                            sortType = 3;
                            sortAscending = false;
                        } else {
                            sortType = 0;
                            sortAscending = true;
                        }
                        fileFragmentPager.getCurrent().sortAndRefresh();
                        break;
                    case 2://多选模式
                        onMultiChoose();
                        break;
                    case 3://上传到当前目录
                        // Uploads target the current page's directory path.
                        UploadFileDialog.showUploadDialog(baseActivity, getDirPath());
                        break;
                }

            }
        });
    }

    @Override
    public void createFolder(final String newDirName) {
        super.createFolder(newDirName);
        // The menu passes null as the name, and the current page receives it as given.
        fileFragmentPager.getCurrent().createFolder(newDirName);
    }

    @Override
    public void openFile(String rootname, String dirName, String remotePath) {
        if (getActivity() == null || hostListener == null) {
            return;
        }

        // An empty root name means the root is shown: the back arrow becomes invisible but keeps
        // its space, editing is turned off and the host gets a negative result. Otherwise the name
        // is shown and the host gets the directory name and remote path. The path layout is hidden
        // in both cases.
        if (TextUtils.isEmpty(rootname)) {
            pathText.setText(R.string.cloud_root_menu);
            pathLayout.setVisibility(View.GONE);
            backButton.setVisibility(View.INVISIBLE);
            hostListener.onEditToggled(false);
            hostListener.onResult(false, null, null);
        } else {
            pathText.setText(rootname);
            pathLayout.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            hostListener.onEditToggled(true);
            hostListener.onResult(true, dirName, remotePath);
        }
    }

    @Override
    public void setEditMode(boolean isEdit) {
        if (getActivity() == null || hostListener == null || tabController == null) {
            return;
        }

        // Edit mode maps to host mode 1 with tabController false; leaving it maps to mode 0 with
        // true.
        if (isEdit) {
            hostListener.onModeChanged(1);
            tabController.onLoginStateChanged(false);
        } else {
            hostListener.onModeChanged(0);
            tabController.onLoginStateChanged(true);
        }
    }

    @Override
    public boolean canHandle(Fragment f) {
        // True only for the page on top of the navigator's stack.
        return fileFragmentPager != null && f == fileFragmentPager.getCurrent();
    }

    @Override
    public void setUserVisible(boolean visible) {
        // Only the top page reloads, with the new visibility as its flag.
        fileFragmentPager.getCurrent().loadFiles(visible);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_disk_dir;
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.ALL;
    }

    @Override
    public boolean hasDirPath() {
        return fileFragmentPager.getCurrent().hasDirPath();
    }

    @Override
    public int getMode() {
        return sortType;
    }

    @Override
    public boolean isSortAscending() {
        return sortAscending;
    }

    @Override
    public void onMultiChoose() {
        super.onMultiChoose();
        fileFragmentPager.getCurrent().startMultiSelect();
    }

    @Override
    public void onExitSelectMode() {
        super.onExitSelectMode();
        fileFragmentPager.getCurrent().exitMultiSelect();
    }

    @Override
    public void onToggleSelectAll() {
        super.onToggleSelectAll();
        fileFragmentPager.getCurrent().toggleSelectAll();
    }

    @Override
    public String getDirPath() {
        return fileFragmentPager.getCurrent().getDirPath();
    }

    @Override
    public void openSearch() {
        super.openSearch();
        FileSearchActivity.start(baseActivity, 0, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Balanced by the unregister in onDestroy; both event handlers below run on the main
        // thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only code2 equal to 1 with task info triggers a reload, and only of stacked pages whose
     * directory path equals the task's remote directory; a null remote directory matches none.
     */
    public void onEventMainThread(UploadTaskResult uploadTaskResult) {
        int state = uploadTaskResult.getCode2();
        if (fileFragmentPager != null && state == 1 && uploadTaskResult.getTaskInfo() != null) {
            String remoteDir = uploadTaskResult.getTaskInfo().getRemoteDir();
            for (final FileManagerFragment fragment : fileFragmentPager.getStack()) {

                if (remoteDir != null && remoteDir.equals(fragment.getDirPath())) {
                    fragment.loadFiles(false);
                }
            }
        }
    }

    public void onEventMainThread(final DeviceChangeEvent deviceChangeEvent) {
        if (fileFragmentPager != null) {
            // Type 0 reloads the top page, 1 reloads stacked pages whose path equals dirPath, 2
            // reloads every stacked page, and 3 calls reloadIfEmpty on the top page; other types
            // are ignored.
            switch (deviceChangeEvent.type) {
                case 0: {
                    fileFragmentPager.getCurrent().loadFiles(false);
                    break;
                }
                case 1:
                    for (FileManagerFragment fragment : fileFragmentPager.getStack()) {
                        if (deviceChangeEvent.dirPath != null && deviceChangeEvent.dirPath.equals(fragment.getDirPath())) {
                            fragment.loadFiles(false);
                        }
                    }
                    break;
                case 2:
                    for (FileManagerFragment fragment : fileFragmentPager.getStack()) {
                        fragment.loadFiles(false);
                    }
                    break;
                case 3:
                    fileFragmentPager.getCurrent().reloadIfEmpty();
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        fileFragmentPager = new FragmentNavigator(getChildFragmentManager(), R.id.fl_fragment_disk_dir, this);
        // Opens the root page with type 0, an empty directory name and the root menu label as its
        // path.
        fileFragmentPager.openFolder(0, "", getString(R.string.cloud_root_menu), "");
    }

    @Override
    public boolean onBackPressed() {
        // The top page gets Back first; if it declines, the navigator goes back. Back counts as
        // handled when the page consumed it or when goBack returned false.
        return fileFragmentPager.getCurrent().onBackPressed() || !fileFragmentPager.goBack();
    }

}
