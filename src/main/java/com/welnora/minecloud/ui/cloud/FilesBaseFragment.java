/*
 * Base for file list pages whose host activity is both a BaseActivity and a FileHostActivity. It
 * loads data once the page is both created and visible, or shows a login prompt when no user is
 * logged in. Subclasses supply the list, the selection in selectedFiles, the current directory and
 * the empty hook methods. This class runs the shared file actions on that selection: detail, open
 * in the disk manager, download, rename, delete and move. Menu codes arrive through onMenuAction,
 * and most actions end by calling onFileOpDone or refreshList so the subclass can reset or reload.
 * A move takes two calls: moveSelected opens the directory picker, and onActivityResult sends the
 * move request for the chosen directory.
 */
package com.welnora.minecloud.ui.cloud;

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
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.ui.account.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.activity.FileDetailInfoActivity;
import com.welnora.minecloud.ui.activity.FileHostActivity;
import com.welnora.minecloud.ui.activity.FileSelectActivity;
import com.welnora.minecloud.ui.activity.MainActivity;
import com.welnora.minecloud.ui.activity.SelectRemoteDirActivity;
import com.welnora.minecloud.ui.dialog.ConfirmDialog3;
import com.welnora.minecloud.ui.dialog.ListDialog2;
import com.welnora.minecloud.ui.dialog.RenameDialog;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件列表页面基类
 */
public abstract class FilesBaseFragment extends BaseFragment {
	/**
	 * Request code given to the remote directory picker in moveSelected and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_SELECT_DIR = 4097;

    /**
     * Page states passed to showPageState; the non-zero ones start at 257, so none of them equals
     * ACTION_NONE.
     */
    protected static final int ACTION_NONE = 0;
    protected static final int ACTION_LOGIN = 256+1;
    protected static final int ACTION_RENAME = 256+2;
    protected static final int ACTION_DELETE = 256+3;
    protected static final int ACTION_MOVE = 256+4;

	/**
	 * Both references point at the same activity and are set in onAttach; they stay null until
	 * then, and refreshIfReady checks baseActivity for that.
	 */
	protected BaseActivity baseActivity;

	protected FileHostActivity hostActivity;
	/**
	 * Set from outside through setListener; while it is null, refreshIfReady neither loads nor
	 * shows the login prompt.
	 */
	protected FilesPageCallback listener;

	protected int selectMode = ACTION_NONE;

	/**
	 * Current selection, filled by subclasses; each action below reads it at the moment it runs
	 * and treats null like an empty selection.
	 */
	protected List<DiskFile> selectedFiles;

	protected boolean enabled = true;
	public boolean showMenu = true;

	/**
	 * Both flags must be true before a visible refresh runs, so whichever of onActivityCreated and
	 * setUserVisibleHint(true) comes later triggers the load.
	 */
	protected boolean visibleToUser;
	protected boolean activityCreated;

	private void refreshOnVisible() {
		refreshIfReady(true);
	}

	/**
	 * With visible true the call waits until the page is both created and shown; with false only
	 * the listener and activity are required. A logged-in user gets the page state cleared and
	 * loadData called; otherwise the page shows an error image and a button that opens the login
	 * screen.
	 */
	private void refreshIfReady(boolean visible) {
		if(listener==null || baseActivity==null) {
			return;
		}
		if(visible && (!activityCreated || !visibleToUser) ) {
			return;
		}
		if(UserManager.getInstance().isLoggedIn()) {
    		showPageState(ACTION_NONE, 0, null, null, null, null, null);
    		loadData();
		} else {
			showPageState(ACTION_LOGIN, R.drawable.ic_pageerror, "您尚未登录",
					"去登录", new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					baseActivity.startActivity(new Intent(baseActivity, LoginAuthCodeActivity.class));
    				}
    			}, null, null);
		}
	}

	protected void showPageState(int state, int imageId, String text,
                                 String buttonText, View.OnClickListener listener,
                                 String text2, View.OnClickListener listener2) {

	}

	public void showSortPopup(View view) {

	}

	public void setListener(FilesPageCallback listener) {
		this.listener = listener;
	}

	public void search(String text) {
		
	}
	
	/**
	 * Cuts at the last slash: "/docs/a.txt" gives "/docs" and "/a.txt" gives an empty string,
	 * while a path with no slash makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	protected String getParentPath(String path) {
		return path.substring(0, path.lastIndexOf("/"));
	}

	public void onRefresh(boolean fromUser) {

	}

	/**
	 * 加载数据
	 */
	protected void loadData() {
	}

	/**
	 * 菜单action
	 */
	public void onMenuAction(int action) {
		// Codes 1 to 4 map to download, delete, move and a further list of actions; any other code
		// does nothing.
		switch (action) {
			case 1:
				downloadSelected();
				break;
			case 2:
				deleteSelected();
				break;
			case 3:
				moveSelected();
				break;
			case 4:
				final String[] list_2_items = new String[]{"查看详细信息", "重命名"};
				final String[] list_3_items = new String[]{"查看详细信息", "重命名","跳转到文件目录"};
				// The third choice is offered whenever the filter is not ALL; the base
				// getFilterType returns null, which also differs from ALL, so the base class shows
				// three items.
				String[] listtexts = getFilterType() != DiskFileCategory.ALL? list_3_items:list_2_items;
				ListDialog2.show(baseActivity, listtexts, new ListDialog2.ListDialogItemListener() {
					@Override
					public void onItemClick(int which) {
						// Indexes follow the order of the shown array, so index 2 can only arrive
						// when the three-item list was used.
						switch (which) {
							case 0:
								showDetail();
								break;
							case 1:
								renameSelected();
								break;
							case 2:
								openFile();
								break;
							default:
								break;
						}
					}
				});
				break;
		}
	}

	public DiskFileCategory getFilterType() {
		return null;
	}

	public boolean isEditable() {
		return false;
	}

	public void onPrepare() {
	}

	/**
	 * 文件操作完成
	 */
	public void onFileOpDone() {
	}

	/**
	 * 清空勾选
	 */
	public void onSelectionClear() {
	}

	/**
	 * 当前目录，通过此方法获取
	 */
	public String getCurrentDir() {
		return "";
	}

	/**
	 * 刷新列表
	 */
	public void refreshList() {
		onRefresh(true);
	}

	/**
	 * 重新加载列表的数据
	 */
	public void onDataRefresh() {
		
	}	
	
	/**
	 * 添加文件
	 */
	public void openFileSelector() {
		// The picker starts in the subclass's current directory; the base getCurrentDir gives an
		// empty string.
		FileSelectActivity.start2(baseActivity, 25, null, getCurrentDir());
	}
	
	/**
	 * 文件详情
	 */
	public void showDetail() {
		// Needs exactly one selected item, file or directory; onFileOpDone runs only after the
		// detail screen has been started.
		if(selectedFiles!=null && selectedFiles.size() == 1) {
			DiskFile file = selectedFiles.get(0);
			FileDetailInfoActivity.start(baseActivity, file.getId(), file.getPath(), file.getType());
			onFileOpDone();
		} else {
			ToastUtil2.showToast("请选择单个文件");
		}
	}
	
	/**
	 * 打开文件
	 */
	public void openFile() {
		// Directories are refused here, because the disk manager is opened on the parent folder
		// with the file name passed along.
		if (selectedFiles == null || selectedFiles.size() != 1 || selectedFiles.get(0).isDirectory()) {
			ToastUtil2.showToast("请选择单个文件");
			return;
		}
		
		// Path and name are taken from the selection before onFileOpDone runs; for "/docs/a.txt"
		// the disk manager opens with "/docs" and the file's name.
		DiskFile file = selectedFiles.get(0);
		final String fileDir = getParentPath(file.getPath());
		final String fileName = file.getName();
		onFileOpDone();
		MainActivity.openDiskManager(baseActivity, fileDir, fileName);
	}
	
	/**
	 * 下载文件
	 */
	public void downloadSelected() {
		if(selectedFiles!=null && selectedFiles.size()>0) {
        	// Only plain files are queued, and directories are just counted for the message: three
        	// files plus one folder give a toast that three files were added and folders are not
        	// supported.
        	int fileCount = 0;
        	int dirCount = 0;
    		// 加入下载列表
    		for(DiskFile diskFile: selectedFiles) {
    			if(diskFile.isDirectory()) {
    				dirCount++;
    			} else {
    				fileCount++;
    				DownloadFileManager.getInstance().addDownload(diskFile);
    			}
    		}
    		if(dirCount>0) {
    			ToastUtil2.showToast(fileCount+"个文件加入下载列表成功，暂不支持下载文件夹");
    		} else {
    			ToastUtil2.showToast("选中的文件加入下载列表成功");
    		}
			// Runs even when every selected item was a folder and nothing was queued.
			onFileOpDone();
    	} else {
			ToastUtil2.showToast("请选择要下载的文件");
		}
	}

	public void renameSelected() {
		if(selectedFiles!=null && selectedFiles.size()>0) {
    		// With more than one item selected nothing is renamed; only a single selection opens
    		// the dialog.
    		if(selectedFiles.size()>1) {
    			ToastUtil2.showToast("暂不支持重命名多个文件");
    		} else {
    			DiskFile file = selectedFiles.get(0);//重命名第一个
				RenameDialog dialog = new RenameDialog(baseActivity, new RenameDialog.RenameListener() {
					@Override
					public void onRenameResult(int errcode, String msg, String newFileName, String oldFilePath) {
						// A zero error code reloads the list; any other code shows the message and
						// code and leaves the list as it is.
						if (errcode == 0) {
							ToastUtil2.showToast("重命名成功");
							refreshList();
						} else {
							ToastUtil2.showErrorToast("重命名失败：" + msg + "(" + errcode + ")");
						}
					}
				});
                dialog.setFile(file);
                dialog.show();
    		}
    	} else {
    		ToastUtil2.showToast("请选择要重命名的文件");
    	}
	}

	/**
	 * 删除文件
	 */
	public void deleteSelected() {
		if(selectedFiles!=null && selectedFiles.size()>0) {
			final ConfirmDialog3 dialog = new ConfirmDialog3(baseActivity, 2);
			dialog.confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					List<String> paths = new ArrayList<String>();
					// Paths are collected when the user confirms, so they reflect the selection at
					// that moment rather than when the dialog opened.
					for(DiskFile file:selectedFiles) {
						paths.add(file.getPath());
					}
					baseActivity.showLoading("正在删除文件", true);
					DevDeleteFileExRequest.request(paths, new DevDeleteFileExRequest.DeleteFileCallback() {
						@Override
						public void onResult(int errcode, String msg, DevDeleteFileExRequest.MyResponse response) {
							baseActivity.hideLoading();
							// Success needs a zero code and a result list; each entry with a
							// non-zero result counts as one failure, so five paths with two
							// failures report that two files failed. The list is reloaded even
							// when some entries failed.
							if(errcode==0 && response!=null && response.resultlist!=null) {
								int count = 0;
								for(DevDeleteFileExRequest.MyResponse.MyResult result: response.resultlist) {
									// 文件删除的结果，0 - 成功； 非0 - 失败
									XLLog.d(TAG, "删除文件："+result.path+"~~~结果："+result.result);
									if(result.result!=0) {
										++count;
									}
								}
								if(count>0) {
									ToastUtil2.showToast(count+"个文件删除失败");
								}
								refreshList();
							} else {
								ToastUtil2.showErrorToast("删除文件失败："+msg+"("+errcode+")");
							}
						}
					});
				}
			});
			dialog.show();
		} else {
			ToastUtil2.showToast("请选择要删除的文件");
		}
	}
	
	/**
	 * 移动文件
	 */
	public void moveSelected() {
		if(selectedFiles!=null && selectedFiles.size()>0) {
			// Only opens the picker; the move itself is sent from onActivityResult when the chosen
			// directory comes back under REQUEST_SELECT_DIR.
			SelectRemoteDirActivity.start(baseActivity, 0, "", getCurrentDir(), REQUEST_SELECT_DIR);
		} else {
			ToastUtil2.showToast("请选择要移动的文件");
		}
	}
	
	protected void onHidden() {
		
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is set before the check, so a page that was already marked visible loads now.
		activityCreated = true;
		refreshOnVisible();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SELECT_DIR:
			// Nothing is moved when the picker is cancelled, returns no directory, or the
			// selection has emptied in the meantime.
			if(Activity.RESULT_OK==resultCode && data!=null) {
				String selectedDir = data.getStringExtra("selectedDir");
				if(!TextUtils.isEmpty(selectedDir) && selectedFiles!=null && selectedFiles.size()>0) {
					List<String> from = new ArrayList<String>();
					List<String> to = new ArrayList<String>();
					// from and to are parallel lists with one entry per item and the same
					// destination in every slot: two files give two source paths and two copies of
					// selectedDir.
					for(DiskFile diskFile:selectedFiles) {
						from.add(diskFile.getPath());
						to.add(selectedDir);
					}
					baseActivity.showLoading("正在移动文件", true);
					DevFilesOptRequest.request(0, 1, from, to, new DevFilesOptRequest.OnOptResultListener() {
						@Override
						public void onResult(int errcode, int result){
							baseActivity.hideLoading();
							// Success is judged from errcode alone; on success the reload is
							// posted to the application handler and runs 150 ms later.
							if(errcode!=0) {
								ToastUtil2.showToast("移动文件失败");
							} else {
								// 延时刷新列表
								AppApplication.getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										refreshList();		
									}
								}, 150);
							}
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts require the host to be a BaseActivity and a FileHostActivity; any other host
		// throws ClassCastException here.
		baseActivity = (BaseActivity) activity;
		hostActivity = (FileHostActivity) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the support Fragment's private child fragment manager by reflection, so a
			// later attach does not keep the manager bound to the old activity. If the field name
			// is not found, detaching fails with a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		XLLog.d(TAG, "setUserVisibleHint isVisibleToUser : "+isVisibleToUser);
        // The hint is read back after the super call; becoming visible may start a load through
        // refreshOnVisible, while becoming hidden only calls the onHidden hook.
        if (getUserVisibleHint()) {
        	visibleToUser = true;
        	refreshOnVisible();
        } else {
        	visibleToUser = false;
        	onHidden();
		}
	}
}
