/*
 * Callback contract for the file-manager pages. FragmentNavigator hands it to every
 * FileManagerFragment it opens, through setListener.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage.support;

import android.support.v4.app.Fragment;

import com.welnora.minecloud.device.file.DiskFile;

import java.util.List;

public interface FileManagerCallback {
    int getMode();

    boolean canHandle(Fragment fragment);

    void openDir(int id, String dirPath, String dirName, String name);

    void openFile(String path, String suffix, String des);

    void onFilesLoaded(int pageIndex, int totalCount, List<DiskFile> files);

    void setEditMode(boolean isEdit);

    boolean isSortAscending();
}
