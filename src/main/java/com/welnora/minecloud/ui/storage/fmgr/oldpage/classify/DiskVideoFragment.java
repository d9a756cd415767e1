/*
 * Video tab of the classified disk view. Each load requests the device's video list
 * asynchronously. On success it builds a new DiskFile list, shows its size in the footer and sorts
 * it; on failure it shows a toast with the server message and leaves the list as it was. Search
 * opens with 2, the same number as FileCategory.VIDEO's code.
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
public class DiskVideoFragment extends DiskClassifyFragment {

    public static DiskVideoFragment newInstance() {
        return new DiskVideoFragment();
    }

    @Override
    protected void loadFiles(boolean isRefresh) {
        // The base class logic comes first. The dialog shows only for a refresh, not for other
        // loads.
        super.loadFiles(isRefresh);
        if (isRefresh) {
            mActivity.showLoading(getString(R.string.loading2), true);
        }
        // Asynchronous request. The loading and refresh states end before the code is checked, so
        // failures also clear them. A fragment detached meanwhile shows nothing.
        DevGetFileRequest.getFilesOfType(112, new DevGetFileRequest.GetFileCallback() {
            @Override
            public void onResult(int code, String msg, DevGetFileRequest.MyResponse response) {
                if (mActivity == null) {
                    return;
                }
                mActivity.dismissLoading();
                listView.refreshComplete();
                XLLog.d(TAG, code + "~~" + msg + "~~" + response);

                // Success needs code 0 and a non-null albumlist. An empty list gives an empty page
                // and a count of zero.
                if (code == 0 && response != null && response.albumlist != null) {
                    exitSelectMode();
                    // Each successful response fully replaces files.
                    files = new ArrayList<>();
                    for (DevGetFileRequest.MyResponse.MyFileInfo fileInfo : response.albumlist) {
                        // The L suffix makes the product a long.
                        long time = fileInfo.time * 1000L;
                        DiskFile diskFile = new DiskFile(fileInfo.path, 2, time, fileInfo.size, 0);
                        diskFile.setId(fileInfo.id);
                        files.add(diskFile);
                    }
                    // The footer counts the list built from this response.
                    footerText.setText(String.format(getString(R.string.video_file_num), files.size()));
                    sortFiles();
                } else {
                    ToastUtil2.show(String.format(getString(R.string.series_video_get_data_fail), msg));
                }
            }
        });
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.VIDEO;
    }

    @Override
    public String getDirPath() {
        return super.getDirPath();
    }

    @Override
    public void openSearch() {
        super.openSearch();
        // 2 is the same number as FileCategory.VIDEO's code.
        FileSearchActivity.start(mActivity, 2, null);
    }
}
