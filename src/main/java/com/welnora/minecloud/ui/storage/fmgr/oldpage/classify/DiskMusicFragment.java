/*
 * Music tab of the classified disk view. Each load asks the device for the music list and turns
 * every returned record into a DiskFile. The result replaces files, updates the footer count and
 * is sorted. No unfiltered copy is kept, so each refresh goes back to the device. Search opens
 * with 4, the same number as FileCategory.MUSIC's code.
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

/**
 * 网盘音乐列表页
 */
@Deprecated
public class DiskMusicFragment extends DiskClassifyFragment {

    public static DiskMusicFragment newInstance() {
        return new DiskMusicFragment();
    }

    @Override
    protected void loadFiles(boolean isRefresh) {
        // The base class runs first. The loading dialog appears only when isRefresh is true, so
        // other loads give no dialog.
        super.loadFiles(isRefresh);
        if (isRefresh) {
            mActivity.showLoading(getString(R.string.loading2), true);
        }
        // The result comes back in a callback. Loading and pull-to-refresh always end, and on
        // failure the current list stays on screen. A fragment detached meanwhile shows nothing.
        DevGetFileRequest.getFilesOfType(4, new DevGetFileRequest.GetFileCallback() {
            @Override
            public void onResult(int code, String msg, DevGetFileRequest.MyResponse response) {
                if (mActivity == null) {
                    return;
                }
                mActivity.dismissLoading();
                listView.refreshComplete();
                XLLog.d(TAG, code + "~~" + msg + "~~" + response);

                // Success needs code 0 and a non-null albumlist. An empty list is still a success
                // and shows zero files.
                if (code == 0 && response != null && response.albumlist != null) {
                    exitSelectMode();
                    // A new list replaces the old one on every success; results are not merged.
                    files = new ArrayList<>();
                    for (DevGetFileRequest.MyResponse.MyFileInfo fileInfo : response.albumlist) {
                        // The L suffix makes the multiplication happen in long arithmetic.
                        long time = fileInfo.time * 1000L;
                        DiskFile diskFile = new DiskFile(fileInfo.path, 2, time, fileInfo.size, 0);
                        diskFile.setId(fileInfo.id);
                        files.add(diskFile);
                    }
                    // The footer is set before sortFiles, and it uses the count of files just
                    // built.
                    footerText.setText(String.format(getString(R.string.music_file_num),files.size()));
                    sortFiles();
                } else {
                    ToastUtil2.show(String.format(getString(R.string.series_video_get_data_fail), msg));
                }
            }
        });
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.MUSIC;
    }

    @Override
    public String getDirPath() {
        return super.getDirPath();
    }

    @Override
    public void openSearch() {
        super.openSearch();
        // 4 is the same number as FileCategory.MUSIC's code.
        FileSearchActivity.start(mActivity, 4, null);
    }
}
