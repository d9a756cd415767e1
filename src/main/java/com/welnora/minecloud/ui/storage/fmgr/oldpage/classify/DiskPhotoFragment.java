/*
 * Photo tab of the classified disk view. A load fetches the device's photo list in the background,
 * maps each record to a DiskFile, replaces files, writes the count into the footer and sorts. On
 * failure a toast shows the server message and the old list stays. Search opens with 1, the same
 * number as FileCategory.PHOTO's code.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage.classify;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetFileRequest;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.DiskClassifyFragment;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.support.FileCategory;
import com.welnora.minecloud.ui.storage.search.oldpage.FileSearchActivity;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;

@Deprecated
public class DiskPhotoFragment extends DiskClassifyFragment {
    public static DiskPhotoFragment newInstance() {
        return new DiskPhotoFragment();
    }

    @Override
    protected void loadFiles(boolean isRefresh) {
        // The base class's load logic runs before the request. The loading dialog shows only on a
        // refresh.
        super.loadFiles(isRefresh);
        if (isRefresh) {
            mActivity.showLoading(getString(R.string.loading2), true);
        }
        // Asynchronous request. Whatever the outcome, the loading dialog and refresh indicator are
        // closed before the code is checked. A fragment detached meanwhile shows nothing.
        DevGetFileRequest.getFilesOfType(1, new DevGetFileRequest.GetFileCallback() {
            @Override
            public void onResult(int code, String msg, DevGetFileRequest.MyResponse response) {
                if (mActivity == null) {
                    return;
                }
                mActivity.dismissLoading();
                listView.refreshComplete();
                XLLog.d(TAG, code + "~~" + msg + "~~" + response);
                // code 0 with a non-null albumlist counts as success, even when the list is empty.
                if (code == 0 && response != null && response.albumlist != null) {
                    exitSelectMode();
                    // Replaces the list rather than appending to it, so repeated refreshes never
                    // duplicate entries.
                    files = new ArrayList<>();
                    for (DevGetFileRequest.MyResponse.MyFileInfo fileInfo : response.albumlist) {
                        // The L suffix keeps the product in long arithmetic.
                        long time = fileInfo.time * 1000L;
                        DiskFile diskFile = new DiskFile(fileInfo.path, 2, time, fileInfo.size, 0);
                        diskFile.setId(fileInfo.id);
                        files.add(diskFile);
                    }
                    // The count shown is the size of the list just built.
                    footerText.setText(String.format(getString(R.string.pic_file_num), files.size()));
                    sortFiles();
                } else {
                    ToastUtil2.show(String.format(getString(R.string.series_video_get_data_fail), msg));
                }
            }
        });
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.PHOTO;
    }

    @Override
    public String getDirPath() {
        return super.getDirPath();
    }

    @Override
    public void openSearch() {
        super.openSearch();
        // 1 is the same number as FileCategory.PHOTO's code.
        FileSearchActivity.start(mActivity, 1, null);
    }
}
