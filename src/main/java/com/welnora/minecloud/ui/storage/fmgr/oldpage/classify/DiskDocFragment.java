/*
 * Document tab of the classified disk view. A load fetches the device's document list into
 * allFiles, and applyFilter derives the shown files list from it by path suffix, using filterType.
 * The child DocTypeFragment writes filterType and then calls refresh2. refresh2 reloads from the
 * device only when nothing is cached; otherwise it filters allFiles again in memory. Every filter
 * pass updates the footer count and sorts the result.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage.classify;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetFileRequest;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.DiskClassifyFragment;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.support.FileCategory;
import com.welnora.minecloud.ui.storage.search.oldpage.FileSearchActivity;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class DiskDocFragment extends DiskClassifyFragment {
    /**
     * Values for filterType. DocTypeFragment passes its tab index straight through, so the tab
     * order must match these numbers.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_DOC = 1;
    public static final int TYPE_XLS = 2;
    public static final int TYPE_PPT = 3;
    public static final int TYPE_PDF = 4;
    public static final int TYPE_TXT = 5;
    /**
     * 当前选择的文件类型：0=全部，1=文档，2=表格，3=幻灯片，4=PDF，5=TXT
     */
    public int filterType;
    /**
     * 原始文件列表
     */
    public List<DiskFile> allFiles;

    /**
     * Suffix lists for each filter. String.endsWith is case-sensitive, so "a.pdf" matches ".pdf"
     * but "A.PDF" does not.
     */
    private static final String[] DOC_SUFFIXES = {".doc", ".docx"};
    private static final String[] XLS_SUFFIXES = {".xls", ".xlsx"};
    private static final String[] PPT_SUFFIXES = {".ppt", ".pptx"};
    private static final String[] PDF_SUFFIXES = {".pdf"};
    private static final String[] TXT_SUFFIXES = {".txt"};

    /**
     * A null file or an empty path is rejected under every filter, TYPE_ALL included. An unknown
     * filterType falls through to default and keeps every file that has a path.
     */
    private boolean matchesFilter(DiskFile diskFile) {
        if (diskFile != null && !TextUtils.isEmpty(diskFile.getPath())) {
            switch (filterType) {
                case TYPE_DOC:
                    return hasSuffix(diskFile, DOC_SUFFIXES);
                case TYPE_XLS:
                    return hasSuffix(diskFile, XLS_SUFFIXES);
                case TYPE_PPT:
                    return hasSuffix(diskFile, PPT_SUFFIXES);
                case TYPE_PDF:
                    return hasSuffix(diskFile, PDF_SUFFIXES);
                case TYPE_TXT:
                    return hasSuffix(diskFile, TXT_SUFFIXES);
                case TYPE_ALL:
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true on the first suffix that matches. For "notes.docx" against DOC_SUFFIXES, ".doc"
     * fails and ".docx" matches, so the result is true.
     */
    private boolean hasSuffix(DiskFile diskFile, String[] suffixes) {
        boolean result = false;
        for (String suffix : suffixes) {
            if (diskFile.getPath().endsWith(suffix)) {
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
     * Builds a new files list from allFiles each time rather than filtering files in place, so
     * going from PDF back to ALL brings the full list back. allFiles must not be null here.
     */
    private void applyFilter() {
        files = new ArrayList<>();
        for (DiskFile diskFile : allFiles) {
            if (matchesFilter(diskFile)) {
                files.add(diskFile);
            }
        }

        // The footer counts the filtered files, not the full fetched list.
        footerText.setText(String.format(getString(R.string.doc_file_num),files.size()));
        sortFiles();
    }

    @Override
    protected void loadFiles(boolean isRefresh) {
        super.loadFiles(isRefresh);
        if (isRefresh) {
            mActivity.showLoading(getString(R.string.loading2), true);
        }
        // The result arrives in a callback. The loading dialog and pull-to-refresh end whatever
        // the outcome, and on failure allFiles and files keep their previous contents. A fragment
        // detached meanwhile shows nothing.
        DevGetFileRequest.getFilesOfType(8, new DevGetFileRequest.GetFileCallback() {
            @Override
            public void onResult(int code, String msg, DevGetFileRequest.MyResponse response) {
                if (mActivity == null) {
                    return;
                }
                mActivity.dismissLoading();
                listView.refreshComplete();
                XLLog.d(TAG, code + "~~" + msg + "~~" + response);
                // Success needs code 0 and a non-null albumlist. An empty albumlist still counts
                // as success and yields zero files.
                if (code == 0 && response != null && response.albumlist != null) {
                    exitSelectMode();

                    allFiles = new ArrayList<>();
                    allFiles = new ArrayList<>();
                    for (DevGetFileRequest.MyResponse.MyFileInfo fileInfo : response.albumlist) {
                        // The L suffix makes the product a long.
                        long time = fileInfo.time * 1000L;
                        DiskFile diskFile = new DiskFile(fileInfo.path, 2, time, fileInfo.size, 0);
                        diskFile.setId(fileInfo.id);
                        allFiles.add(diskFile);
                    }
                    // The filter already selected applies right away, so a fresh fetch keeps the
                    // current tab's view.
                    applyFilter();
                } else {
                    ToastUtil2.show(String.format(getString(R.string.series_video_get_data_fail), msg));
                }
            }
        });
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.DOC;
    }

    @Override
    public String getDirPath() {
        return super.getDirPath();
    }


    @Override
    public void openSearch() {
        super.openSearch();
        // 3 is the same number as FileCategory.DOC's code.
        FileSearchActivity.start(mActivity, 3, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The suffix tab container is made visible and filled with DocTypeFragment, which keeps a
        // reference back to this fragment to set filterType and call refresh2.
        View tabView = view.findViewById(R.id.fl_fragment_suffix_tab);
        tabView.setVisibility(View.VISIBLE);

        DocTypeFragment fragment = DocTypeFragment.newInstance();
        fragment.setDiskFragment(this);
        // replace swaps out any fragment already in the container instead of stacking a second
        // one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_fragment_suffix_tab, fragment)
                .commit();

    }

    /**
     * Called after filterType changes. If allFiles is null or empty, it does a full device load
     * with the loading dialog. Otherwise it filters allFiles again locally and scrolls to the top.
     * For example, switching from ALL to PDF with 20 cached files makes no request.
     */
    public void refresh2() {
        boolean isEmpty = (allFiles == null) || allFiles.isEmpty();
        if (isEmpty) {
            loadFiles(true);
        } else {
            applyFilter();
            ptrLayout.setSelection(0);
        }
    }
}
