/*
 * Hosts a directory browser for the whole disk. A DiskDirManager, created in onViewCreated, keeps
 * one FileManagerFragment per opened directory, and most menu, refresh, select and back actions
 * are forwarded to its current fragment. Child fragments call back through DiskDirCallback to
 * update the path bar, the selection counts and the bottom-bar mode, and they read the sort pair
 * through getSortMode and isDescending. Upload and disk events from EventBus refresh the matching
 * open directories. Most forwarding methods use dirManager without a null check, so they assume
 * onViewCreated has already run.
 */
package com.welnora.minecloud.ui.cloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.upload.FileUploadEvent;
import com.welnora.minecloud.manager.event.DiskEvent;
import com.welnora.minecloud.ui.activity.FileSearchActivity;
import com.welnora.minecloud.ui.cloud.diskdir.DiskDirCallback;
import com.welnora.minecloud.ui.cloud.diskdir.DiskDirManager;
import com.welnora.minecloud.ui.cloud.diskdir.FileManagerFragment;
import com.welnora.minecloud.ui.dialog.PopupMenuDialog;
import com.welnora.minecloud.ui.dialog.UploadFileDialog;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.util.List;

public class DiskDirFragment extends FilesBaseFragment implements DiskDirCallback {

	private TextView pathText;
	private LinearLayout pathLayout;
	private ImageView backButton;

	private void initPathViews(View view) {
		pathText = (TextView) view.findViewById(R.id.tv_dir_path);
		pathLayout = (LinearLayout) view.findViewById(R.id.ll_dir_path);
		backButton = (ImageView) view.findViewById(R.id.iv_fm_dir_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	public static DiskDirFragment newInstance() {
		return new DiskDirFragment();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_disk_dir;
	}

	/**
	 * A child fragment reports its selection here. The first three actions need at least one file
	 * and the fourth exactly one. The call is skipped when detached or when there is no listener.
	 */
	@Override
	public void updateFileList(int selectedNumber, int fileNumber,
			List<DiskFile> selectedFilesList) {
		if (getActivity() != null && listener != null) {
			listener.setSelectCount(selectedNumber, fileNumber);
			selectedFiles = selectedFilesList;
			boolean isSelected = selectedNumber > 0;
			boolean isSelectOnlyOneFile = selectedNumber == 1;
			listener.setActionsEnabled(new boolean[] {isSelected, isSelected, isSelected, isSelectOnlyOneFile });
		}
	}

	/**
	 * Ignored once the fragment is detached from its activity. Otherwise the manager opens the
	 * requested directory.
	 */
	@Override
	public void postDiskEvent(int action, String dir, String toDir, String path) {
		if (getActivity() == null) {
			return;
		}
		dirManager.openDir(action, dir, toDir, path);
	}

	/** 弹出设置菜单 */
	@Override
	public void showSortPopup(View parent) {
		super.showSortPopup(parent);
		String[] titles = {"新建文件夹", "按时间排序", "多选", "上传至此目录"};
		int[] icons = {R.drawable.icon_tool_newfolder, R.drawable.icon_tool_sort_by_time,
				R.drawable.icon_tool_multiple_choice, R.drawable.icon_tool_newfolder };
		if (selectMode == 0) {
			titles[1] = "按时间排序";
			icons[1] = R.drawable.icon_tool_sort_by_time;
		} else {
			titles[1] = "按名称排序";
			icons[1] = R.drawable.icon_tool_sort_by_time;
		}
		PopupMenuDialog.show(baseActivity, parent, titles, icons, new PopupMenuDialog.MenuItemListener() {

			@Override
			public void onItemClick(int index) {
				switch (index) {
				case 0:
					// Creates a folder through search(null), but only when the current directory
					// has a path. The root has none, so a toast is shown there instead.
					if (isEditable()) {
						search(null);
					} else {
						ToastUtil2.show("根目录不支持创建文件夹操作");
					}
					break;
				case 1:
					// Flips between the (0, true) and (3, false) pairs and has the current
					// directory fragment re-sort.
					if (selectMode == 0) {
						selectMode = 3;
						enabled = false;
					} else {
						selectMode = 0;
						enabled = true;
					}
					dirManager.getCurrentFragment().sortAndRefresh();
					break;
				case 2:
					onPrepare();
					break;
				case 3:
					// The upload target is the current directory's path.
					UploadFileDialog.show(baseActivity, getCurrentDir());
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Reuses the search hook to create a folder named by text in the current directory. The menu
	 * passes null.
	 */
	@Override
	public void search(String text) {
		super.search(text);
		dirManager.getCurrentFragment().createFolder(text);
	}

	/**
	 * An empty current path marks the root. In that case the label is fixed, the back arrow is
	 * hidden but keeps its space, and the host's back path is cleared. pathLayout is hidden in
	 * both branches.
	 */
	@Override
	public void updatePathBar(String currentFilePath, String backFilePath, String backPath) {
		if (getActivity() == null || listener == null)
			return;
		if (TextUtils.isEmpty(currentFilePath)) {
			pathText.setText("根目录");
			pathLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.INVISIBLE);
            listener.setBackVisible(false);
            listener.setBackPath(false, null, null);
		} else {
			pathText.setText(currentFilePath);
			pathLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
            listener.setBackVisible(true);
            listener.setBackPath(true, backFilePath, backPath);
		}
	}

	@Override
	public void onSelectModeChanged(boolean inSelectMode) {
		if (getActivity() == null || listener == null || hostActivity == null)
			return;
		if (inSelectMode) {
			listener.setBottomStatus(1);
			hostActivity.setNormalMode(false);
		} else {
			listener.setBottomStatus(0);
			hostActivity.setNormalMode(true);
		}
	}

	@Override
	public boolean isCurrentFragment(Fragment fragment) {
		// Identity comparison against the manager's current fragment. It returns false before
		// dirManager exists.
		return dirManager != null && fragment == dirManager.getCurrentFragment();
	}

	@Override
	public void onRefresh(boolean showLoad) {
		dirManager.getCurrentFragment().refresh(showLoad);
	}

	@Override
	protected void loadData() {
		super.loadData();
		// Exceptions from the refresh, such as a null dirManager before onViewCreated, are printed
		// and swallowed.
		try {
			dirManager.getCurrentFragment().refresh(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public DiskFileCategory getFilterType() {
		return DiskFileCategory.ALL;
	}

	@Override
	public boolean isEditable() {
		return dirManager.getCurrentFragment().hasDirPath();
	}

	/**
	 * The sort settings live in the inherited selectMode and enabled fields. Child fragments read
	 * them through these two getters.
	 */
	@Override
	public int getSortMode() {
		return selectMode;
	}

	@Override
	public boolean isDescending() {
		return enabled;
	}

	@Override
	public void onPrepare() {
		super.onPrepare();
		dirManager.getCurrentFragment().startSelectMode();
	}

	@Override
	public void onFileOpDone() {
		super.onFileOpDone();
		dirManager.getCurrentFragment().exitSelectMode();
	}

	@Override
	public void onSelectionClear() {
		super.onSelectionClear();
		dirManager.getCurrentFragment().toggleSelectAll();
	}

	@Override
	public String getCurrentDir() {
		return dirManager.getCurrentFragment().getDirPath();
	}

	/**
	 * This data-refresh hook opens the search screen instead of reloading.
	 */
	@Override
	public void onDataRefresh() {
		super.onDataRefresh();
		FileSearchActivity.start(baseActivity, 0, null);
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when the current directory fragment consumes back, or when popBack returns
		// false. A successful pop gives false.
		return dirManager.getCurrentFragment().onBackPressed() || !dirManager.popBack();
	}

	/**
	 * Created in onViewCreated and null before then; the event handlers check for that.
	 */
	private DiskDirManager dirManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered from onCreate to onDestroy, so events can arrive while dirManager is still
		// null.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers onEventMainThread methods on the UI thread. Only events with state 1 and a
	 * task are used. Every open directory whose path equals the task's remote dir reloads,
	 * including ones further back in the stack.
	 */
	public void onEventMainThread(FileUploadEvent event) {
		if (dirManager != null && event.getState() == 1 && event.getTask() != null) {
			String containingDir = event.getTask().getRemoteDir();
			for (FileManagerFragment file : dirManager.getFragments()) {
				if (containingDir != null && containingDir.equals(file.getDirPath())) {
					file.refresh(false);
				}
			}
		}
	}

	public void onEventMainThread(DiskEvent event) {
		if (dirManager == null) {
			return;
		}
		// Action 0 reloads the current directory, 1 those whose path matches dirPath, 2 all open
		// ones, and 3 the current one only if it is empty. Other actions are ignored.
		switch (event.action) {
			case 0:
				dirManager.getCurrentFragment().refresh(false);
				break;
			case 1:
				for (FileManagerFragment file : dirManager.getFragments()) {
					if (event.dirPath != null && event.dirPath.equals(file.getDirPath())) {
						file.refresh(false);
					}
				}
				break;
			case 2:
				for (FileManagerFragment file : dirManager.getFragments()) {
					file.refresh(false);
				}
				break;
			case 3:
				dirManager.getCurrentFragment().refreshIfEmpty();
				break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initPathViews(view);
		// The manager hosts its fragments in fl_fragment_disk_dir and reports back to this class.
		// The root is then opened with action 0 and an empty dir and path.
		dirManager = new DiskDirManager(baseActivity, R.id.fl_fragment_disk_dir, this);
		dirManager.openDir(0, "", "根目录", "");
	}
}
