/*
 * Callbacks a directory page uses to reach the file manager that hosts it; CrumbNavigator sets the
 * one instance on each page, both when pushing and when restoring pages.
 */
package com.welnora.minecloud.ui.storage.fmgr.page.crumbs;

import android.support.v4.app.Fragment;

import com.welnora.minecloud.device.file.DiskFile;

import java.util.List;

public interface FileManagerCallback {

	void openDirectory(int anim, String dirId, String dirPath, String folderName);

	void refreshFileList(int anim, boolean isCollection, int type, int fileModuleType, List<DiskFile> list, String dirId, String dirPath, boolean isEditModel, int orderType);

	boolean onFragmentBack(Fragment fragment);

	boolean selectFiles(List<DiskFile> list, int type);

	boolean isSortAscending();

	int getCurrentMode();

	void exitEditMode();
}
