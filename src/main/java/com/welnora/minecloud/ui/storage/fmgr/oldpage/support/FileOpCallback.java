/*
 * Defines three mode constants and the callbacks for mode changes, refresh, selection, edit
 * toggles, results and progress.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage.support;

public interface FileOpCallback {
    int MODE_NORMAL = 0;
    int MODE_EDIT = 1;
    int MODE_SELECT = 2;

    void onModeChanged(int mode);

    void onRefresh(boolean manual);

    void onSelectionChanged(boolean[] selected);

    void onEditToggled(boolean manual);

    void onResult(boolean success, String errorMsg, String error);

    void onProgress(int current, int total);
}
