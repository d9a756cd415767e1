/*
 * Fetches the device's file list for request code 4 and shows it as this category's list, with no
 * local filtering. refreshIfReady posts the request. Its callback ends the loading and
 * pull-to-refresh states. On success it replaces the inherited files list, updates the footer
 * count and redraws; on failure it shows a toast and leaves the old list in place.
 */
package com.welnora.minecloud.ui.cloud.diskclassify;

import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetFileRequest;
import com.welnora.minecloud.ui.activity.FileSearchActivity;
import com.welnora.minecloud.ui.cloud.DiskClassifyFragment;
import com.welnora.minecloud.ui.cloud.DiskFileCategory;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

import java.util.ArrayList;

/**
 * 磁盘中音乐分类Fragment
 */

public class DiskMusicFragment extends DiskClassifyFragment {

    public static DiskMusicFragment newInstance() {
        return new DiskMusicFragment();
    }

    @Override
    protected void refreshIfReady(boolean isRefresh) {
        super.refreshIfReady(isRefresh);
        if(isRefresh) {
            baseActivity.showLoading("正在加载中...", true);
        }
        DevGetFileRequest.request(4, new DevGetFileRequest.ResponseCallback() {
            @Override
            public void onResponse(int ret, String msg, DevGetFileRequest.MyResponse response) {
                baseActivity.hideLoading();
                refreshLayout.refreshComplete();
                String info = ret + "~~" + msg + "~~" + response;
                
                XLLog.d(TAG, info);
                // A null albumlist counts as failure, while an empty but present list still clears
                // the view and shows a count of 0.
                if (ret == 0 && response != null && response.albumlist != null) {
                    exitSelectMode();
                    files = new ArrayList<>();
                    for (DevGetFileRequest.MyResponse.MyFileInfo info1 : response.albumlist) {
                        // 1000L keeps the time scaling in long arithmetic, so large time values do
                        // not wrap around.
                        DiskFile diskFile = new DiskFile(info1.path, 2, 1000L * info1.time, info1.size, 0);
                        diskFile.setId(info1.id);
                        files.add(diskFile);
                    }
                    footerText.setText(String.format("%d首音乐", files.size()));
                    refreshOnVisible();
                } else {
                    ToastUtil2.show("获取数据失败:" + msg);
                }
            }
        });
    }

    @Override
    public DiskFileCategory getFilterType() {
        return DiskFileCategory.MUSIC;
    }

    @Override
    public String getCurrentDir() {
        return super.getCurrentDir();
    }

    @Override
    public void onDataRefresh() {
        super.onDataRefresh();
        // Opens FileSearchActivity with code 4 and a null third argument.
        FileSearchActivity.start(baseActivity, 4, null);
    }
}
