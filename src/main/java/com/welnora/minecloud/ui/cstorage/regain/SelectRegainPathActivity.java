/*
 * Lets the user pick a destination folder, either to start a cloud regain download of the source
 * paths or to return the picked path to the caller. A PathSelectorFragment does the browsing. Both
 * its listener and onBackPressed show the bottom bar (new folder and done) only at folder level
 * and set the title from the current level. Done either returns the path as the activity result or
 * sends the download request; after a successful download the activity stores the path, opens the
 * task list and finishes.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.event.EmptyNotice;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudstorage.CloudStorageDownloadRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageDownloadResponse;
import com.welnora.minecloud.ui.cstorage.list.CloudStorageTaskListActivity;
import com.welnora.minecloud.ui.cstorage.pathselector.AdapterItem;
import com.welnora.minecloud.ui.cstorage.pathselector.PathSelectorFragment;
import com.welnora.minecloud.ui.cstorage.pathselector.PathSelectorListener;
import com.welnora.minecloud.ui.cstorage.sort.SortComparator;
import com.welnora.minecloud.ui2.dialog.NewFolderDialog;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择保存的路径界面
 */
public class SelectRegainPathActivity extends BaseActivity<RegainFileInfoView, RegainFileInfoPresenter> implements RegainFileInfoView {
	public static final String PAGE_TYPE_KEY = "key_page_type"; //页面类型
	public static final String SRC_PATHS_KEY = "key_src_paths"; //资源路径
	public static final String SELECT_PATH_KEY = "key_select_path"; //选择的结果

	/**
	 * Used as the default when the intent carries no page type.
	 */
	public static final int PAGE_TYPE_DOWNLOAD = 0; // 取回
	public static final int PAGE_TYPE_PICK = 1; // 选取路径
	public static final int PAGE_TYPE_SELECT = 2; // 选取文件夹

	@BindView(R.id.title_bar)
	View mTitleBar;

	@BindView(R.id.bottom_layout)
	View mBottomLayout;

	@BindView(R.id.text_selected_info)
	TextView mNewFolder;

	@BindView(R.id.btn_done)
	TextView mTextDone;

	private PathSelectorFragment pathSelector;
	private int pageType; //页面类型
	private ArrayList<String> srcPaths; //操作的文件路径


	//create a new folder
	private NewFolderDialog newFolderDialog;
	/**
	 * 以取回模式打开
	 */
	public static void start(Context context, ArrayList<String> filePaths) {
		// With no current device, nothing opens and a toast is shown instead.
		if (DeviceManager.getInstance().getCurrentDevice() == null) {
			ToastUtil2.show(R.string.no_device_found);
			return;
		}
		Intent intent = new Intent(context, SelectRegainPathActivity.class);
		intent.putExtra(PAGE_TYPE_KEY, PAGE_TYPE_DOWNLOAD);
		intent.putStringArrayListExtra(SRC_PATHS_KEY, filePaths);

		context.startActivity(intent);
	}

	/**
	 * 更新标题
	 *
	 * @param path 路径
	 */
	private void updateTitle(String path) {

		if (TextUtils.isEmpty(path)) { //未选择文件夹 显示默认标题 否则显示选中的文件夹
			switch (pageType) {
			case PAGE_TYPE_DOWNLOAD:
				((TextView) ButterKnife.findById(this, R.id.tv_title)).setText(R.string.choose_regain_des);
				break;
			default:
				((TextView) ButterKnife.findById(this, R.id.tv_title)).setText(R.string.floder_select);
				break;
			}
		} else {
			((TextView) ButterKnife.findById(this, R.id.tv_title)).setText(path);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regain_path_choice);
		ButterKnife.bind(this);

		// srcPaths stays null when the extra is missing, and only the download request reads it.
		if (getIntent() != null) {
			pageType = getIntent().getIntExtra(PAGE_TYPE_KEY, PAGE_TYPE_DOWNLOAD);
			srcPaths = getIntent().getStringArrayListExtra(SRC_PATHS_KEY);
		}
		// A failure while building the selector is only logged, and the default title is still set
		// afterwards.
		try {
			initPathSelector();
		} catch (Exception e) {
			XLLog.error(TAG, "init path selector exception-->" + e.toString());
		}
		showDefaultTitle();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void showDefaultTitle() {
		updateTitle(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void openTaskListAndFinish() {
		// Waits 2000 ms on the main thread, then opens the task list on tab 1, saves the chosen
		// path under the regain-destination preference, posts EmptyNotice and finishes.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				CloudStorageTaskListActivity.startWithTab(activity, 1);
				AppConfig.getInstance().putString2("prefs_cloud_storage_regain_des_once", pathSelector.getCurrentPath());
				EventBus.getDefault().post(new EmptyNotice());
				finish();
			}
		}, 2000);
	}

	/**
	 * 创建一个新的文件夹
	 */
	private void showNewFolderDialog() {
		// Nothing happens until the selector has a current path.
		if (pathSelector == null || TextUtils.isEmpty(pathSelector.getCurrentPath())) return;

		// Built once and reused. Each show re-targets it at the current folder and clears the
		// previous name, and a successful create reloads the folder so the new entry appears.
		if (newFolderDialog == null) {
			newFolderDialog = new NewFolderDialog(activity, new NewFolderDialog.OnFolderCreatedListener() {
				@Override
				public void onFolderCreated(int errno, String folderName, String parentPath) {
					if (errno == 0) {
						ToastUtil2.show(R.string.mkdir_success);
						pathSelector.reloadCurrent();
					} else {
						ToastUtil2.show(R.string.mkdir_fail);
					}
				}
			});
		}
		newFolderDialog.showWithParent(pathSelector.getCurrentPath());
		newFolderDialog.clearInput();
		newFolderDialog.show();
	}

	/**
	 * 初始化路径选择
	 */
	private void initPathSelector() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		pathSelector = new PathSelectorFragment();
		// Folders only, with no checkboxes: the folder shown is the one chosen.
		pathSelector.setShowFiles(false);
		pathSelector.setSelectionEnabled(false);
		pathSelector.setShowFolders(false);
		pathSelector.setShowDisks(false);
		pathSelector.setShowPartitions(false);

		// Only pick and select modes apply the saved disk sort; download mode keeps the selector's
		// default order. Example: a saved index of 1 is neither 0 nor 2, so dirType becomes 0.
		if (pageType == PAGE_TYPE_PICK || pageType == PAGE_TYPE_SELECT) {
			// 设置排序方式
			int dirType;
			switch (AppConfig.getInstance().getDiskDirSortIndex()) {
			case 0:
				dirType = 3;
				break;
			case 2:
				dirType = 2;
				break;
			default:
				dirType = 0;
				break;
			}
			pathSelector.setSortComparator(new SortComparator(dirType));
		}

		// The listener is attached after commit is called, and commit only schedules the
		// transaction.
		ft.replace(R.id.layout_path_selector, pathSelector);
		ft.commit();

		// 路径变化时更新底部栏和标题
		pathSelector.setPathSelectorListener(new PathSelectorListener() {

			@Override
			public void onPathListChanged(int dirType, List<AdapterItem> items) {
				// The bottom bar shows only at folder level. Disk and partition levels show the
				// default title, while deeper levels show the current folder name.
				if (dirType == AdapterItem.TYPE_DIR) {
					mBottomLayout.setVisibility(View.VISIBLE);
				} else {
					mBottomLayout.setVisibility(View.GONE);
				}
				if (dirType == AdapterItem.TYPE_DISK || dirType == AdapterItem.TYPE_PARTITION) {
					updateTitle(null);
				} else {
					updateTitle(pathSelector.getCurrentName());
				}
			}

			@Override
			public void onItemClick(AdapterItem item, View view, int position) {
			}

			@Override
			public void onItemAction(AdapterItem item, List<String> items, boolean checked, boolean overLimit) {
			}
		});
	}

	@OnClick(R.id.btn_back)
	public void goBack() {
		onBackPressed();
	}

	/**
	 * 创建新文件夹
	 */
	@OnClick(R.id.text_selected_info)
	public void goNewFolder() {
		showNewFolderDialog();
	}

	/**
	 * 取回到选中的路径，或返回选中的路径
	 */
	@OnClick(R.id.btn_done)
	public void goRegain() {
		// Done does nothing while there is no current path.
		if (pathSelector != null && !TextUtils.isEmpty(pathSelector.getCurrentPath())) {
			// Pick and select modes return the path as RESULT_OK under SELECT_PATH_KEY and close
			// without sending any request.
			if (pageType != PAGE_TYPE_DOWNLOAD) {
				Intent data = new Intent();
				data.putExtra(SELECT_PATH_KEY, pathSelector.getCurrentPath());
				setResult(RESULT_OK, data);
				finish();
				return;
			}
			// Regain mode asks the server to download srcPaths into the chosen folder. On failure
			// only a toast is shown and the page stays open.
			CloudStorageDownloadRequest.sendDownload(srcPaths, pathSelector.getCurrentPath(), new RequestCallbacks.SuccessCallback<CloudStorageDownloadResponse>() {
				@Override
				public void onSuccess(CloudStorageDownloadResponse resp) {
					ToastUtil2.showWithIcon(SelectRegainPathActivity.this.getString(R.string.regain_suc), R.drawable.icon_toast_happy);
					openTaskListAndFinish();
				}
			}, new RequestCallbacks.FailureCallback<CloudStorageDownloadResponse>() {
				@Override
				public void onFailure(CloudStorageDownloadResponse resp, RequestException e) {
					ToastUtil2.showWithIcon(SelectRegainPathActivity.this.getResources().getString(R.string.cs_task_fail_tip), R.drawable.icon_toast_cry);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// True means the selector moved up a level, so the bar and title are refreshed with
			// the same rules as onPathListChanged; otherwise the activity handles back itself. Any
			// exception is logged rather than thrown.
			boolean isPop = pathSelector.onBackPressed();
			if (isPop) {
				if (pathSelector.getCurrentType() == AdapterItem.TYPE_DIR) {
					mBottomLayout.setVisibility(View.VISIBLE);
				} else {
					mBottomLayout.setVisibility(View.GONE);
				}
				if (pathSelector.getCurrentType() == AdapterItem.TYPE_DISK || pathSelector.getCurrentType() == AdapterItem.TYPE_PARTITION) {
					updateTitle(null);
				} else {
					updateTitle(pathSelector.getCurrentName());
				}
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			XLLog.error(TAG, "backup path choice aty exception-->" + e.toString());
		}
	}
}
