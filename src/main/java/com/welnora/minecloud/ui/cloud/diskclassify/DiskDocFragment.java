/*
 * Lists the document files reported by the device and narrows them by file-name suffix.
 * refreshIfReady fetches everything into allFiles, and filterAndShow copies the entries that pass
 * matchesDocType into the inherited files list, sets the footer count and redraws. The child
 * DocTypeFragment added in onViewCreated writes docType and calls reload. reload refetches only
 * when nothing is cached and otherwise refilters locally.
 */
package com.welnora.minecloud.ui.cloud.diskclassify;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetFileRequest;
import com.welnora.minecloud.ui.activity.FileSearchActivity;
import com.welnora.minecloud.ui.cloud.DiskClassifyFragment;
import com.welnora.minecloud.ui.cloud.DiskFileCategory;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * 磁盘中文档分类Fragment
 */

public class DiskDocFragment extends DiskClassifyFragment {
    //全部文档
    public static final int TYPE_ALL = 0;
    //word
    public static final int TYPE_DOC = 1;
    //excel
    public static final int TYPE_XLS = 2;
    //ppt
    public static final int TYPE_PPT = 3;
    //pdf
    public static final int TYPE_PDF = 4;
    //txt
    public static final int TYPE_TXT = 5;

    /**
     * Suffix groups are matched with a case-sensitive endsWith against the whole path: '/a/b.docx'
     * matches DOC_SUFFIXES through '.docx', while 'B.PDF' matches no group.
     */
    private static final String[] DOC_SUFFIXES = {".doc", ".docx"};
    private static final String[] XLS_SUFFIXES = {".xls", ".xlsx"};
    private static final String[] PPT_SUFFIXES = {".ppt", ".pptx"};
    private static final String[] PDF_SUFFIXES = {".pdf"};
    private static final String[] TXT_SUFFIXES = {".txt"};

    /**
     * Unfiltered result of the last successful fetch. It is null until the first fetch succeeds,
     * and filterAndShow needs it to be non-null.
     */
    public List<DiskFile> allFiles;
    public int docType = TYPE_ALL;

    /**
     * Entries with a null or empty path are dropped under every type, TYPE_ALL included; a docType
     * outside the TYPE_ constants shows all other entries.
     */
    private boolean matchesDocType(DiskFile file) {
        if (file == null || TextUtils.isEmpty(file.getPath())) {
            return false;
        }
        switch (docType) {
            case TYPE_DOC:
                return hasSuffix(file, DOC_SUFFIXES);
            case TYPE_XLS:
                return hasSuffix(file, XLS_SUFFIXES);
            case TYPE_PPT:
                return hasSuffix(file, PPT_SUFFIXES);
            case TYPE_PDF:
                return hasSuffix(file, PDF_SUFFIXES);
            case TYPE_TXT:
                return hasSuffix(file, TXT_SUFFIXES);
            case TYPE_ALL:
            default:
                return true;
        }
    }

    private boolean hasSuffix(DiskFile file, String[] suffixes) {
        boolean result = false;
        for (String suffix : suffixes) {
            if (file.getPath().endsWith(suffix)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static DiskDocFragment newInstance() {
        return new DiskDocFragment();
    }


    /**
     * Rebuilds files from scratch each time, so repeated tab switches never stack entries. With 12
     * cached files of which 3 end in .pdf, TYPE_PDF gives a footer of 3 and TYPE_ALL gives 12.
     */
    private void filterAndShow() {
        files = new ArrayList<>();
        for (DiskFile file : allFiles) {
            if (matchesDocType(file)) {
                files.add(file);
            }
        }
        footerText.setText(String.format("%d个文档", files.size()));
        refreshOnVisible();
    }

    @Override
    protected void refreshIfReady(boolean isRefresh) {
        super.refreshIfReady(isRefresh);
        if(isRefresh) {
            baseActivity.showLoading("正在加载中...", true);
        }
        DevGetFileRequest.request(8, new DevGetFileRequest.ResponseCallback() {
            @Override
            public void onResponse(int ret, String msg, DevGetFileRequest.MyResponse response) {
                baseActivity.hideLoading();
                refreshLayout.refreshComplete();
                String info = ret + "~~" + msg + "~~" + response;
                
                XLLog.d(TAG, info);
                // On any failure the toast shows the device message, and allFiles and files keep
                // their previous contents.
                if (ret == 0 && response != null && response.albumlist != null) {
                    exitSelectMode();
                    allFiles = new ArrayList<>();
                    allFiles = new ArrayList<>();
                    for (DevGetFileRequest.MyResponse.MyFileInfo info1 : response.albumlist) {
                        // 1000L makes the time scaling run in long arithmetic, so a time of
                        // 2,000,000,000 becomes 2,000,000,000,000 rather than wrapping as int
                        // multiplication would.
                        DiskFile diskFile = new DiskFile(info1.path, 2, 1000L * info1.time, info1.size, 0);
                        diskFile.setId(info1.id);
                        allFiles.add(diskFile);
                    }
                    filterAndShow();
                } else {
                    ToastUtil2.show("获取数据失败:" + msg);
                }
            }
        });
    }

    @Override
    public DiskFileCategory getFilterType() {
        return DiskFileCategory.DOC;
    }

    @Override
    public String getCurrentDir() {
        return super.getCurrentDir();
    }

    @Override
    public void onDataRefresh() {
        super.onDataRefresh();
        FileSearchActivity.start(baseActivity, 3, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only this category shows the suffix tab container; replace leaves a single
        // DocTypeFragment in it if the view is created again.
        view.findViewById(R.id.fl_fragment_suffix_tab).setVisibility(View.VISIBLE);
        DocTypeFragment docTypeFragment = DocTypeFragment.newInstance();
        docTypeFragment.setDocFragment(this);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_fragment_suffix_tab, docTypeFragment)
                .commit();
    }

    /**
     * Without cached files it fetches with the loading dialog. Otherwise it refilters the cache
     * for the current docType and scrolls back to the first row.
     */
    public void reload() {
        if (allFiles == null || allFiles.isEmpty()) {
            refreshIfReady(true);
        } else {
            filterAndShow();
            listView.setSelection(0);
        }
    }
}
