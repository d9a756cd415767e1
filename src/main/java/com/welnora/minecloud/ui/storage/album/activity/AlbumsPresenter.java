/*
 * Drives the albums screen: start registers on the default EventBus and calls the view's set-up
 * methods in order, clicks arrive through onViewClick, and release undoes the registration and
 * drops the view. Between those it keeps a copy of the selected files and uses it to open a
 * FileHandleDialog. Bus events for file operations, uploads and device changes reload the current
 * content, and a ViewHolder event leaves edit mode.
 */
package com.welnora.minecloud.ui.storage.album.activity;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.manager.event.DeviceChangeEvent;
import com.welnora.minecloud.manager.event.FileOperation;
import com.welnora.minecloud.manager.event.UploadRequest;
import com.welnora.minecloud.manager.event.ViewHolder;
import com.welnora.minecloud.ui.storage.album.fragment.AlbumsTimeLoader;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public final class AlbumsPresenter {
    /**
     * Set to null by release, so each entry point checks it and does nothing once the screen is
     * destroyed.
     */
    @Nullable
    private AlbumsView view;

    @NonNull
    private final AlbumsTimeLoader state;
    private List<DiskFile> selectedFiles;
    private FileHandleDialog fileDialog;

    AlbumsPresenter(@NonNull AlbumsView view) {
        super();
        this.view = view;
        this.state = new AlbumsTimeLoader();
    }

    void start() {
        EventBus.getDefault().register(this);

        if (view != null) {
            view.initViews();
            view.initDialog();
            view.setupTitleBar();
            view.setupTabs();
            view.setupViewPager();
            view.setTabsBarVisible(false);
            // Runs after setupViewPager, since selecting a tab reads the pager adapter.
            view.selectTab(AlbumsActivity.TAB_FIRST);
            view.setEditVisible(true);
        }
    }

    void onViewClick(View v) {
        if (view != null) {
            switch (v.getId()) {
                default:
                    break;
                case R.id.albums_tab_1:
                    view.selectTab(AlbumsActivity.TAB_FIRST);
                    break;
                case R.id.albums_tab_2:
                    view.selectTab(AlbumsActivity.TAB_SECOND);
                    break;
                case R.id.albums_tab_3:
                    view.selectTab(AlbumsActivity.TAB_THIRD);
                    break;
                case R.id.albums_tab_4:
                    view.selectTab(AlbumsActivity.TAB_FOURTH);
                    break;
                case R.id.back_image_view:
                    // Goes through the activity's onBackPressed and so back into
                    // handleBackPressed.
                    view.onBackPressed();
                    break;
                case R.id.edit_image_view:
                    view.enterSelectionMode();
                    break;
                case R.id.select_all_text_view:
                    view.selectAll();
                    break;
                case R.id.unselect_all_text_view:
                    view.unselectAll();
                    break;
                case R.id.cancel_text_view:
                    view.exitEditMode();
                    break;
            }
        }
    }

    void showFileHandleDialog(BaseActivity activity) {
        if (view == null) {
            return;
        }
        // A null or empty selection stops here with a toast and opens nothing.
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            ToastUtil2.showToast("请选择照片");
            return;
        }

        // Only one file actions dialog is kept; an open one is dismissed before the new one
        // replaces it.
        if (fileDialog != null && fileDialog.isShowing()) {
            fileDialog.dismiss();
        }
        fileDialog = new FileHandleDialog(activity);
        fileDialog.setDownloadEnabled(false);
        // A single file goes through showFile and several through showFiles.
        if (selectedFiles.size() == 1) {
            fileDialog.showFile(selectedFiles.get(0));
        } else {
            fileDialog.showFiles(selectedFiles);
        }
        fileDialog.show();
        fileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field is cleared only if it still points at this dialog, so when a second
                // dialog has replaced the first, the first one's dismissal leaves the second in
                // place.
                if (fileDialog == dialog) {
                    fileDialog = null;
                }
            }
        });
    }

    void setSelection(List<DiskFile> selection) {
        if (selection == null) {
            selectedFiles = null;
        } else {
            // The copy means later changes to the fragment's own list do not alter what the dialog
            // receives until the next call.
            selectedFiles = new ArrayList<>(selection);
        }
    }

    void release() {
        // Unregistering first stops event callbacks before the view reference is cleared.
        EventBus.getDefault().unregister(this);
        if (fileDialog != null && fileDialog.isShowing()) {
            fileDialog.dismiss();
        }
        if (view != null) {
            view.hideDialog();
        }
        view = null;
    }

    boolean handleBackPressed() {
        if (view != null && view.canHandleBack()) {
            view.exitEditMode();
            // True tells the activity the back press was consumed.
            return true;
        } else {
            return false;
        }
    }

    /**
     * The onEventMainThread name makes EventBus deliver this on the main thread; an ApiResponse of
     * any other type is ignored.
     */
    public void onEventMainThread(ApiResponse event) {
        if (view == null) {
            return;
        }

        if (event instanceof FileOperation) {
            view.refreshContent();
        } else if (event instanceof UploadRequest) {
            view.refreshContent();
        } else if (event instanceof DeviceChangeEvent) {
            view.refreshContent();
        } else if (event instanceof ViewHolder) {
            view.exitEditMode();
        }
    }
}
