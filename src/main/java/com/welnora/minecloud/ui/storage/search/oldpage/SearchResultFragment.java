/*
 * Shows the device's keyword search results in a list grouped by kind, and offers actions on each
 * file. A call to search records the keyword in search history, asks the device for matches, sorts
 * them by time, and splits them into a directory group and five file-type groups, each with a
 * header row. It then joins the groups in an order picked by the search type and refreshes the
 * list. The adapter built in onViewCreated reads the shared resultFiles and keyword fields, so the
 * view must exist before a search result arrives. Each file row's menu can download, delete,
 * rename, open the containing folder or show details, and the delete and rename callbacks change
 * resultFiles in place before redrawing.
 */
package com.welnora.minecloud.ui.storage.search.oldpage;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.fdrawer.DevSearchFileRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevDeleteFileExRequest;
import com.welnora.minecloud.device.protocol.fmgr.FmgrErrorCode;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.storage.fmgr.FileSortComparator;
import com.welnora.minecloud.ui.storage.fmgr.extpage.FileDetailInfoActivity;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.FileManagerFragment;
import com.welnora.minecloud.ui.storage.search.SearchHistory;
import com.welnora.minecloud.ui2.dialog.DeleteConfirmDialog;
import com.welnora.minecloud.ui2.dialog.MoreOptionDialog;
import com.welnora.minecloud.ui2.dialog.RenameFileDialog;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fragment holding one search result list; the keyword and search type of the latest call to
 * search drive both the grouping order and the highlighting of names.
 */
@Deprecated
public class SearchResultFragment extends BaseFragment {
    private static final String TAG = SearchResultFragment.class.getSimpleName();

    /**
     * Built in onViewCreated over resultFiles; search and the delete and rename callbacks call
     * notifyDataSetChanged on it after changing the list.
     */
    private BaseAdapter adapter;

    /**
     * Shows the title before any search, then the keyword with the total match count.
     */
    private TextView infoText;
    private ListView listView;

    /**
     * Chooses which group comes first: values 1, 2, 4 and 3 lead with the image, video, music and
     * document groups, and any other value leads with directories.
     */
    private int searchType;
    /**
     * Also read by the adapter when drawing names, so changing it changes the highlighting on the
     * next redraw.
     */
    private String keyword;
    /**
     * Flat list of header rows and file rows in display order; it stays null until the first
     * successful search, which getCount treats as zero rows.
     */
    private List<DiskFile> resultFiles;

    /**
     * Creates the fragment with the search type placed in its arguments under the key
     * "searchType".
     */
    public static SearchResultFragment newInstance(int searchType) {

        Bundle args = new Bundle();
        args.putInt("searchType", searchType);

        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Both values are stored before the empty check, so an empty keyword still replaces the stored
     * one, which turns off highlighting while the last results stay in place; only a non-empty
     * keyword is added to history and sent to the device.
     */
    public void search(int searchType, String keyword) {
        this.searchType = searchType;
        this.keyword = keyword;
        if (TextUtils.isEmpty(this.keyword)) {
            return;
        }
        SearchHistory.add(keyword);
        // The fragment may be detached when search is called; then no loading indicator is shown,
        // but the request is still sent.
        if (mActivity != null) {
            mActivity.showLoading(getString(R.string.search_result_searching), true);
        }
        DevSearchFileRequest.searchFileByKey(keyword, new DevSearchFileRequest.SearchFileCallback() {
            @Override
            public void onResult(int rtnCode, String msg, DevSearchFileRequest.MyResponse response) {
                // The loading indicator is dismissed before the result is checked, so it closes on
                // both success and failure. A fragment detached meanwhile shows nothing.
                if (mActivity == null) {
                    return;
                }
                mActivity.dismissLoading();
                // A nonzero code, a missing response or a missing file list all lead to the same
                // failure toast and leave the previous results on screen.
                if (rtnCode == 0 && response != null && response.filelist != null) {
                    List<DiskFile> dirList = new ArrayList<>();
                    List<DiskFile> imageList = new ArrayList<>();
                    List<DiskFile> videoList = new ArrayList<>();
                    List<DiskFile> docList = new ArrayList<>();
                    List<DiskFile> musicList = new ArrayList<>();
                    List<DiskFile> otherList = new ArrayList<>();

                    // Converted entries are gathered into one list first, so a single sort orders
                    // everything before grouping.
                    List<DiskFile> files = new ArrayList<>();
                    for (DevSearchFileRequest.MyResponse.SearchFile file : response.filelist) {
                        // The device time is multiplied by 1000 with a long literal, so the
                        // product is computed in long arithmetic; 1,700,000,000 becomes
                        // 1,700,000,000,000 instead of wrapping as an int product would.
                        DiskFile diskFile = new DiskFile(file.path, file.type, 1000L * file.time, file.size, 0);
                        diskFile.setId(file.id);
                        files.add(diskFile);
                    }
                    // Sorting happens before the split, and each group is filled by appending in
                    // list order, so every group keeps the time order chosen here, with false as
                    // the second argument.
                    Collections.sort(files, FileSortComparator.create(FileSortComparator.SORT_BY_TIME, false));

                    // Directories are checked first and never passed to the file type lookup;
                    // every other entry lands in exactly one of the five groups, and any type not
                    // listed falls into the other group.
                    for (DiskFile file : files) {
                        if (file.isDirectory()) {
                            dirList.add(file);
                        } else {
                            int type = FileTypeUtil.getFileType(file.getName());
                            switch (type) {
                                case 5:
                                    imageList.add(file);
                                    break;
                                case 2:
                                    videoList.add(file);
                                    break;
                                case 4:
                                    docList.add(file);
                                    break;
                                case 3:
                                    musicList.add(file);
                                    break;
                                default:
                                    otherList.add(file);
                                    break;
                            }
                        }
                    }
                    // The total uses files.size(), taken before any header row is added, so three
                    // directories and two images report 5, not 7.
                    infoText.setText(String.format(getString(R.string.search_result_search_result_info), SearchResultFragment.this.keyword, files.size()));
                    // Each non-empty group gets a header entry at index 0 whose name carries that
                    // group's count of real entries, taken before the insert; an empty group gets
                    // no header. The header entries are made with DiskFile("-1"), and the adapter
                    // treats rows whose id is "-1" as headers.
                    if (dirList.size() > 0) {
                        DiskFile dirTitle = new DiskFile("-1");
                        dirTitle.setName(String.format(getString(R.string.search_result_dir_count), dirList.size()));
                        dirList.add(0, dirTitle);
                    }
                    if (imageList.size() > 0) {
                        DiskFile imageTitle = new DiskFile("-1");
                        imageTitle.setName(String.format(getString(R.string.search_result_image_count), imageList.size()));
                        imageList.add(0, imageTitle);
                    }
                    if (videoList.size() > 0) {
                        DiskFile videoTitle = new DiskFile("-1");
                        videoTitle.setName(String.format(getString(R.string.search_result_video_count), videoList.size()));
                        videoList.add(0, videoTitle);
                    }
                    if (docList.size() > 0) {
                        DiskFile docTitle = new DiskFile("-1");
                        docTitle.setName(String.format(getString(R.string.search_result_doc_count), docList.size()));
                        docList.add(0, docTitle);
                    }
                    if (musicList.size() > 0) {
                        DiskFile musicTitle = new DiskFile("-1");
                        musicTitle.setName(String.format(getString(R.string.search_result_music_count), musicList.size()));
                        musicList.add(0, musicTitle);
                    }
                    if (otherList.size() > 0) {
                        DiskFile otherTitle = new DiskFile("-1");
                        otherTitle.setName(String.format(getString(R.string.search_result_other_count), otherList.size()));
                        otherList.add(0, otherTitle);
                    }
                    // A fresh list replaces the old one, so rows from an earlier search never mix
                    // in. For searchType 2 with two videos and one directory, the rows become
                    // video header, video, video, directory header, directory.
                    resultFiles = new ArrayList<>();
                    switch (SearchResultFragment.this.searchType) {
                        case 1:
                            resultFiles.addAll(imageList);
                            resultFiles.addAll(dirList);
                            resultFiles.addAll(docList);
                            resultFiles.addAll(videoList);
                            resultFiles.addAll(musicList);
                            resultFiles.addAll(otherList);
                            break;
                        case 2:
                            resultFiles.addAll(videoList);
                            resultFiles.addAll(dirList);
                            resultFiles.addAll(docList);
                            resultFiles.addAll(imageList);
                            resultFiles.addAll(musicList);
                            resultFiles.addAll(otherList);
                            break;
                        case 4:
                            resultFiles.addAll(musicList);
                            resultFiles.addAll(dirList);
                            resultFiles.addAll(docList);
                            resultFiles.addAll(videoList);
                            resultFiles.addAll(imageList);
                            resultFiles.addAll(otherList);
                            break;
                        case 3:
                            resultFiles.addAll(docList);
                            resultFiles.addAll(dirList);
                            resultFiles.addAll(videoList);
                            resultFiles.addAll(imageList);
                            resultFiles.addAll(musicList);
                            resultFiles.addAll(otherList);
                            break;
                        default:
                            resultFiles.addAll(dirList);
                            resultFiles.addAll(docList);
                            resultFiles.addAll(videoList);
                            resultFiles.addAll(imageList);
                            resultFiles.addAll(musicList);
                            resultFiles.addAll(otherList);
                            break;
                    }
                    // Needs the adapter from onViewCreated; a result arriving before the view
                    // exists would find adapter and infoText still null.
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtil2.show(getString(R.string.search_result_search_fail));
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_search_result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        infoText = (TextView) rootView.findViewById(R.id.tv_search_result_info);
        // The placeholder title stays until the first successful search replaces it with the
        // result summary.
        infoText.setText(R.string.search_result_title);

        listView = (ListView) rootView.findViewById(R.id.lv_search_result);
        // When there are no rows, including before the first search, the list shows the empty view
        // instead.
        listView.setEmptyView(rootView.findViewById(R.id.search_result_empty_view));
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The row count includes header rows, so it is the number of matches plus one for
                // each non-empty group.
                return resultFiles == null ? 0 : resultFiles.size();
            }

            @Override
            public Object getItem(int position) {
                // Only called for positions below getCount, which is zero while resultFiles is
                // null.
                return resultFiles.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions double as ids, so the ids shift whenever a row is removed.
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // With two view types the ListView recycles header rows and file rows apart, so a
                // recycled convertView always carries the holder type that the casts in getView
                // expect.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Type 0 is a header row, found by the id "-1"; any other id, including a null
                // one, gives a file row.
                String id = resultFiles.get(position).getId();
                if ("-1".equals(id)) {
                    return 0;
                } else {
                    return 1;
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                switch (getItemViewType(position)) {
                    case 0:
                        TitleItemHolder titleItemHolder;
                        // Inflation and the view lookups run only for a new row; a recycled row
                        // reuses the holder stored in its tag.
                        if (convertView == null) {
                            convertView = View.inflate(rootView.getContext(), R.layout.item_file_search_result_title, null);
                            titleItemHolder = new TitleItemHolder();
                            titleItemHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title_name);
                            convertView.setTag(titleItemHolder);

                        } else {
                            titleItemHolder = (TitleItemHolder) convertView.getTag();
                        }
                        // The header text is the count string set as the entry's name during
                        // search.
                        titleItemHolder.titleView.setText(resultFiles.get(position).getName());
                        break;
                    case 1:
                        FileItemHolder fileItemHolder;
                        if (convertView == null) {
                            convertView = View.inflate(rootView.getContext(), R.layout.item_file_search_result, null);
                            fileItemHolder = new FileItemHolder();
                            fileItemHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                            fileItemHolder.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
                            fileItemHolder.dirView = (TextView) convertView.findViewById(R.id.tv_file_dir);
                            fileItemHolder.selectView = (ImageView) convertView.findViewById(R.id.iv_select_file);

                            convertView.setTag(fileItemHolder);
                        } else {
                            fileItemHolder = (FileItemHolder) convertView.getTag();
                        }

                        final DiskFile file = resultFiles.get(position);
                        FileManagerFragment.loadFileIcon(fileItemHolder.iconView, file);
                        // Without a keyword, the plain name is shown.
                        if (TextUtils.isEmpty(keyword)) {
                            fileItemHolder.nameView.setText(file.getName());
                        } else {
                            // Each spelling is quoted, so a dot or bracket in the keyword matches
                            // literally, and the three alternatives cover the keyword as typed,
                            // all lower case and all upper case. For keyword "Ab" the spellings
                            // "Ab", "ab" and "AB" are highlighted, but "aB" is not.
                            String searchReg = Pattern.quote(keyword) + "|" + Pattern.quote(keyword.toLowerCase()) + "|" + Pattern.quote(keyword.toUpperCase());
                            SpannableString highlightText = ResourceUtils.highlight(file.getName(), Pattern.compile(searchReg), getResources().getColor(R.color.theme_blue));
                            fileItemHolder.nameView.setText(highlightText);
                        }
                        // The second line shows the parent directory of the file's path.
                        fileItemHolder.dirView.setText(new File(file.getPath()).getParent());
                        fileItemHolder.selectView.setVisibility(View.VISIBLE);
                        // A new listener is attached on every bind, so a recycled row always acts
                        // on the file it now shows.
                        fileItemHolder.selectView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Option indices follow the order of this array (0 download, 1
                                // delete, 2 rename, 3 open folder, 4 details), and the switch
                                // below depends on that order.
                                if (mActivity != null) {
                                    String[] options = new String[]{
                                            getString(R.string.search_result_download),
                                            getString(R.string.search_result_delete),
                                            getString(R.string.search_result_rename),
                                            getString(R.string.search_result_jump_to_dir),
                                            getString(R.string.search_result_detail_info)
                                    };
                                    MoreOptionDialog.showOptions(mActivity, options, new MoreOptionDialog.OnOptionSelectedListener() {
                                        @Override
                                        public void onOptionSelected(int position) {
                                            switch (position) {
                                                case 0:// 下载
                                                    // Directories cannot be queued; a file is handed to
                                                    // the shared download manager, and the success toast
                                                    // follows at once without waiting for the transfer.
                                                    if (file.isDirectory()) {
                                                        ToastUtil2.show(getString(R.string.search_result_not_support_download_dir));
                                                    } else {
                                                        DownloadFileManager.getInstance().createTask(file);
                                                        ToastUtil2.show(getString(R.string.search_result_add_to_download_list_success));
                                                    }
                                                    break;
                                                case 1:// 删除
                                                    // Deletion starts only when the dialog's OK button
                                                    // is pressed; the dialog is dismissed first, then
                                                    // the loading indicator covers the request.
                                                    final DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog(mActivity, 2);
                                                    deleteDialog.okButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            deleteDialog.dismiss();
                                                            List<String> docIds = new ArrayList<>();
                                                            // The request takes a list of paths; here it holds
                                                            // only this row's path.
                                                            docIds.add(file.getPath());
                                                            mActivity.showLoading(getString(R.string.search_result_deleting_file), true);
                                                            DevDeleteFileExRequest.deleteFiles(docIds, new DevDeleteFileExRequest.DeleteCallback() {
                                                                @Override
                                                                public void onResult(int rtnCode, String msg, DevDeleteFileExRequest.MyResponse response) {
                                                                    // Loading is dismissed before the result is
                                                                    // inspected, so it closes on every outcome. A
                                                                    // fragment detached meanwhile shows nothing.
                                                                    if (mActivity == null) {
                                                                        return;
                                                                    }
                                                                    mActivity.dismissLoading();
                                                                    // The request counts as answered only with a zero
                                                                    // code and a result list; each entry is then
                                                                    // checked, and any nonzero entry counts as a
                                                                    // failure.
                                                                    if (rtnCode == 0 && response != null && response.resultlist != null) {
                                                                        int failCount = 0;
                                                                        int errorCode = 0;
                                                                        for (DevDeleteFileExRequest.MyResponse.MyResult result : response.resultlist) {
                                                                            XLLog.d(TAG, "删除文件：" + result.path + "~~~结果：" + result.result);
                                                                            if (result.result != 0) {
                                                                                failCount++;
                                                                                // Only the last failing entry's code is kept, and it
                                                                                // is shown through FmgrErrorCode.
                                                                                errorCode = result.result;
                                                                            }
                                                                        }
                                                                        if (failCount > 0) {
                                                                            ToastUtil2.showError(String.format(getString(R.string.search_result_delete_fail_with_message), FmgrErrorCode.fromCode(errorCode)));
                                                                        } else {
                                                                            ToastUtil2.show(getString(R.string.search_result_delete_file_success));
                                                                            // Only a full success removes the row from the local
                                                                            // list, without running a new search.
                                                                            resultFiles.remove(file);
                                                                            adapter.notifyDataSetChanged();
                                                                        }
                                                                    } else {
                                                                        ToastUtil2.showError(String.format(getString(R.string.search_result_delete_file_fail), msg, rtnCode));
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                    deleteDialog.show();
                                                    break;
                                                case 2:// 重命名
                                                    RenameFileDialog renameDialog = new RenameFileDialog(mActivity, new RenameFileDialog.OnRenameListener() {
                                                        @Override
                                                        public void onRenamed(int rtnCode, String msg, String oldPath, String newPath) {
                                                            // On success the same DiskFile object gets the new
                                                            // path and the name from its last segment, so the
                                                            // row redraws with the new name and parent without a
                                                            // new search.
                                                            if (rtnCode == 0) {
                                                                ToastUtil2.show(getString(R.string.search_result_rename_success));
                                                                file.setPath(newPath);
                                                                file.setName(new File(newPath).getName());
                                                                adapter.notifyDataSetChanged();
                                                            } else {
                                                                ToastUtil2.showError(String.format(getString(R.string.search_result_rename_fail), msg, rtnCode));
                                                            }
                                                        }
                                                    });
                                                    renameDialog.bindFile(file);
                                                    renameDialog.show();
                                                    break;
                                                case 3:// 跳转到文件所在的目录
                                                    // A directory opens itself; a file opens its parent
                                                    // folder with the file's name passed along.
                                                    if (file.isDirectory()) {
                                                        MainActivity.openDiskManager(mActivity, file.getPath(), null);
                                                    } else {
                                                        MainActivity.openDiskManager(mActivity, new File(file.getPath()).getParent(), file.getName());
                                                    }
                                                    break;
                                                case 4: // 显示详情
                                                    // The details screen gets the id, path and type of
                                                    // this row's file.
                                                    FileDetailInfoActivity.start(mActivity, file.getId(), file.getPath(), file.getType());
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        break;
                }
                return convertView;
            }

            // Holder for a header row's single text view.
            class TitleItemHolder {
                TextView titleView;
            }

            // Holder caching the four views of a file row, so recycled rows skip the lookups.
            class FileItemHolder {
                ImageView iconView;
                TextView nameView;
                TextView dirView;
                ImageView selectView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored when detached, and header rows (id "-1") do nothing.
                if (mActivity != null) {
                    DiskFile file = resultFiles.get(position);
                    if (!"-1".equals(file.getId())) {
                        // Directories open in the disk manager; files go to
                        // FileManagerFragment.openItem with the full row list including headers,
                        // and the position indexes that same list.
                        if (file.isDirectory()) {
                            // 文件夹
                            MainActivity.openDiskManager(mActivity, file.getPath(), null);
                        } else {
                            // 文件
                            FileManagerFragment.openItem(position, resultFiles, mActivity);

                        }
                    }
                }
            }
        });
    }
}
