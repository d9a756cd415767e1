/*
 * Callback contract between listing fragments and their host. The fragments push file lists,
 * folder-open requests and load results up through it, and ask the host back about display state
 * before acting. RegainFileNavigator hands one listener to every fragment it creates via
 * setCallback.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import android.support.v4.app.Fragment;

import com.welnora.minecloud.net.cloudstorage.CloudStorageReadDirResponse;

import java.util.List;

public interface RegainFileListener {


    void showFiles(List<CloudStorageReadDirResponse.CloudStorageReadDirInfo> files);

    void appendFiles(List<CloudStorageReadDirResponse.CloudStorageReadDirInfo> files);

    void openFolder(int position, String dirId, String shareToken, String fileName);

    void onFileListLoaded(final int code, final boolean isRootDir, final int size,
                          final int totalSize, final List<CloudStorageReadDirResponse.CloudStorageReadDirInfo> files,
                          final String parentDirId, final String fileName, boolean isVertical);

    boolean isTopFragment(Fragment fragment);

    boolean isSelectionMode();

    int getViewType();
}
