package com.welnora.minecloud.ui.storage.album.fragment;

import android.content.Intent;

import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.file.DiskFile;

import java.util.List;

/**
 * A tab of AlbumsActivity. The activity tells each tab whether it is the selected one, drives the
 * selection mode of the selected tab and hands it the result of the gallery it opened.
 */
public abstract class AlbumsBaseFragment extends BaseFragment {
    private boolean tabSelected;

    public void setTabSelected(boolean selected) {
        tabSelected = selected;
    }

    /**
     * True while the fragment is added to a live activity, so views and the activity may be used.
     */
    public boolean isAttached() {
        return mActivity != null && isAdded();
    }

    /**
     * The result of a screen this tab started, e.g. the gallery returning to a thumbnail.
     */
    public void handleResult(int resultCode, Intent data) {
    }

    public abstract void loadData();

    public abstract List<DiskFile> getSelectedFiles();

    public abstract boolean isSelectionMode();

    public abstract void enterSelectionMode();

    public abstract void exitSelectionMode();

    public abstract void selectAll();

    public abstract void clearSelection();
}
