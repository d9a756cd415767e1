/*
 * Runs a file-name search on the device for a keyword, groups the hits into folders and five
 * file-type buckets, puts a title row at the head of each non-empty bucket, and lists them in an
 * order chosen by the search type. search() saves the keyword to the search history, shows a
 * loading dialog and fills the shared results list in the request callback. The adapter built in
 * onViewCreated draws title rows and file rows from that list and highlights the keyword in file
 * names. Each file row has a menu for download, delete, rename, jump to folder and details. Delete
 * and rename change results or its items in place and notify the adapter again. The search
 * callback uses infoText and resultAdapter, so search() must run after onViewCreated.
 */
package com.welnora.minecloud.ui.cloud.search;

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
import com.welnora.minecloud.device.protocol.fmgr.DeleteErrorMessages;
import com.welnora.minecloud.ui.activity.FileDetailInfoActivity;
import com.welnora.minecloud.ui.activity.MainActivity;
import com.welnora.minecloud.ui.cloud.diskdir.FileManagerFragment;
import com.welnora.minecloud.ui.cloud.diskdir.FileSortComparator;
import com.welnora.minecloud.ui.dialog.ConfirmDialog3;
import com.welnora.minecloud.ui.dialog.ListDialog2;
import com.welnora.minecloud.ui.dialog.RenameDialog;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.FileAttrUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.FileTypeUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 搜索结果Fragment
 */
public class SearchResultFragment extends BaseFragment {

    /**
     * Tag used when logging each per-file delete result.
     */
    private final static String TAG = SearchResultFragment.class.getSimpleName();

    // 关键词
    private String keyword;

    // 搜索结果类型
    private int searchType;

    /**
     * Summary line above the list; it reads "搜索结果" until a search succeeds and then shows the hit
     * count.
     */
    private TextView infoText;

    private ListView resultListView;
    private BaseAdapter resultAdapter;
    /**
     * Merged list of title rows and file rows in display order. It stays null until the first
     * successful search, and the adapter and item click handler index into it by position.
     */
    private List<DiskFile> results;

    /**
     * Stores the type in the arguments bundle under "searchType"; search() sets the searchType
     * field from its own parameter.
     */
    public static SearchResultFragment newInstance(int searchType) {
        SearchResultFragment resultFragment = new SearchResultFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("searchType", searchType);

        resultFragment.setArguments(bundle);
        return resultFragment;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_search_result;
    }

    /**
     * A null or empty keyword does nothing: no history entry, no request, and the current results
     * stay as they are.
     */
    public void search(int searchType, String keyword) {
        this.searchType = searchType;
        this.keyword = keyword;

        if (!TextUtils.isEmpty(this.keyword)) {

            // 保存搜索历史
            SearchHistoryManager.addHistory(this.keyword);

            // hostActivity is checked for null before the loading dialog is shown; when it is null
            // the search still runs, just without the dialog.
            if (hostActivity != null) {
                hostActivity.showLoadingDialog("正在搜索中", true);
            }

            DevSearchFileRequest.request(this.keyword, new DevSearchFileRequest.SearchFileCallback() {

                @Override
                public void onResponse(int errcode, String message, DevSearchFileRequest.MyResponse resp) {
                    // The dialog is dismissed before the response is checked, so it also closes
                    // when the search fails.
                    if (hostActivity != null) {
                        hostActivity.dismissLoadingDialog();
                    }

                    // Only a zero errcode with a non-null response and file list fills the list;
                    // any other outcome shows a toast and keeps the previous results.
                    if (errcode == 0 && resp != null && resp.filelist != null) {

                        List<DiskFile> dirs = new ArrayList<DiskFile>();
                        List<DiskFile> imgs = new ArrayList<DiskFile>();
                        List<DiskFile> videos = new ArrayList<DiskFile>();
                        List<DiskFile> docs = new ArrayList<DiskFile>();
                        List<DiskFile> musics = new ArrayList<DiskFile>();
                        List<DiskFile> others = new ArrayList<DiskFile>();

                        List<DiskFile> allList = new ArrayList<DiskFile>();

                        for (DevSearchFileRequest.MyResponse.SearchFile file : resp.filelist) {

                            // The long literal makes the multiplication run in long arithmetic, so
                            // a large value does not overflow int. For example, 1,700,000,000
                            // becomes 1,700,000,000,000. The server's id is copied onto the
                            // DiskFile.
                            DiskFile diskFile = new DiskFile(file.path, file.type, 1000L * file.time, file.size, 0);
                            diskFile.setId(file.id);
                            allList.add(diskFile);

                        }

                        // The full list is sorted once before it is split, so each bucket, filled
                        // in iteration order, keeps the comparator's order.
                        Collections.sort(allList, FileSortComparator.getComparator(3, false));

                        // Folders go to dirs whatever their name. Files are placed by the code
                        // FileTypeUtil2 returns for their name: 2 goes to videos, 3 to musics, 4
                        // to docs, 5 to imgs, and any other code to others.
                        for (DiskFile file : allList) {
                            if (file.isDirectory()) {
                                dirs.add(file);
                            } else {
                                String fileName = file.getName();

                                switch (FileTypeUtil2.getFileType(fileName)) {
                                    case 2:
                                        videos.add(file);
                                        break;
                                    case 3:
                                        musics.add(file);
                                        break;
                                    case 4:
                                        docs.add(file);
                                        break;
                                    case 5:
                                        imgs.add(file);
                                        break;
                                    default:
                                        others.add(file);
                                }

                            }
                        }

                        // The count is taken from allList before title rows are inserted. For
                        // example, 4 hits spread over 2 buckets still report 4, not 6.
                        infoText.setText("名称包含关键词“" + SearchResultFragment.this.keyword + "”的文件共" + allList.size() + "个");

                        // A title row is a DiskFile with id "-1", inserted at index 0 of a
                        // non-empty bucket and named with that bucket's size. For example, 3
                        // folders produce "文件夹(3个)" followed by the 3 folders. Empty buckets get
                        // no title row. getItemViewType and the item click handler both recognise
                        // title rows by this id.
                        if (dirs.size() > 0) {
                            DiskFile dirFile = new DiskFile("-1"); // id=-1代表为title
                            dirFile.setName("文件夹(" + dirs.size() + "个)");
                            dirs.add(0, dirFile);
                        }

                        if (imgs.size() > 0) {
                            DiskFile dirFile = new DiskFile("-1");
                            dirFile.setName("图片(" + imgs.size() + "个)");
                            imgs.add(0, dirFile);
                        }

                        if (videos.size() > 0) {
                            DiskFile dirFile = new DiskFile("-1");
                            dirFile.setName("视频(" + videos.size() + "个)");
                            videos.add(0, dirFile);
                        }

                        if (docs.size() > 0) {
                            DiskFile dirFile = new DiskFile("-1");
                            dirFile.setName("文档(" + docs.size() + "个)");
                            docs.add(0, dirFile);
                        }

                        if (musics.size() > 0) {
                            DiskFile dirFile = new DiskFile("-1");
                            dirFile.setName("音乐(" + musics.size() + "个)");
                            musics.add(0, dirFile);
                        }

                        if (others.size() > 0) {
                            DiskFile dirFile = new DiskFile("-1");
                            dirFile.setName("其他文件(" + others.size() + "个)");
                            others.add(0, dirFile);
                        }

                        // Each successful search builds a new list that replaces the previous
                        // results.
                        results = new ArrayList<DiskFile>();

                        // searchType decides which bucket leads: 1 puts images first, 2 videos, 3
                        // documents and 4 music, with folders second in each of these. Any other
                        // value puts folders first, followed by documents, videos, images and
                        // music. The other-files bucket is always last.
                        switch (SearchResultFragment.this.searchType) {
                            case 1:
                                results.addAll(imgs);
                                results.addAll(dirs);
                                results.addAll(docs);
                                results.addAll(videos);
                                results.addAll(musics);
                                results.addAll(others);
                                break;
                            case 2:
                                results.addAll(videos);
                                results.addAll(dirs);
                                results.addAll(docs);
                                results.addAll(imgs);
                                results.addAll(musics);
                                results.addAll(others);
                                break;
                            case 3:
                                results.addAll(docs);
                                results.addAll(dirs);
                                results.addAll(videos);
                                results.addAll(imgs);
                                results.addAll(musics);
                                results.addAll(others);
                                break;
                            case 4:
                                results.addAll(musics);
                                results.addAll(dirs);
                                results.addAll(docs);
                                results.addAll(videos);
                                results.addAll(imgs);
                                results.addAll(others);
                                break;

                            default:
                                results.addAll(dirs);
                                results.addAll(docs);
                                results.addAll(videos);
                                results.addAll(imgs);
                                results.addAll(musics);
                                results.addAll(others);
                                break;
                        }

                        // Makes the ListView re-read the new results and redraw.
                        resultAdapter.notifyDataSetChanged();

                    } else {
                        ToastUtil2.show("搜索失败");
                    }
                }
            });
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        infoText = (TextView) view.findViewById(R.id.tv_search_result_info);
        infoText.setText("搜索结果");

        resultListView = (ListView) view.findViewById(R.id.lv_search_result);
        resultListView.setEmptyView(view.findViewById(R.id.search_result_empty_view));

        resultAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // getViewTypeCount returns 2 and getItemViewType separates title rows from file
                // rows, so a recycled convertView always carries the holder type that is cast
                // below.
                int type = getItemViewType(position);
                switch (type) {
                    case 0: {
                        TitleViewHolder holder;

                        if (convertView == null) {
                            convertView = View.inflate(hostActivity, R.layout.item_file_search_result_title, null);
                            holder = new TitleViewHolder();
                            holder.titleText = (TextView) convertView.findViewById(R.id.tv_title_name);
                            convertView.setTag(holder);
                        } else {
                            holder = (TitleViewHolder) convertView.getTag();
                        }

                        // Title rows show only the name built in search(), such as "图片(3个)".
                        holder.titleText.setText(results.get(position).getName());
                        break;
                    }

                    case 1: {

                        FileViewHolder holder;

                        if (convertView == null) {
                            convertView = View.inflate(hostActivity, R.layout.item_file_search_result, null);

                            holder = new FileViewHolder();
                            holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                            holder.nameText = (TextView) convertView.findViewById(R.id.tv_file_name);
                            holder.dirText = (TextView) convertView.findViewById(R.id.tv_file_dir);
                            holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select_file);

                            convertView.setTag(holder);
                        } else {
                            holder = (FileViewHolder) convertView.getTag();
                        }

                        final DiskFile diskFile = results.get(position);

                        FileManagerFragment.loadFileIcon(holder.icon, diskFile);

                        // With no keyword the plain name is shown. This can happen, for example,
                        // when no search has set the field.
                        if (TextUtils.isEmpty(keyword)) {
                            holder.nameText.setText(diskFile.getName());
                        } else {
                            // 高亮匹配的关键词，关键词按字面匹配
                            String regex = Pattern.quote(keyword) + "|" + Pattern.quote(keyword.toLowerCase()) + "|" + Pattern.quote(keyword.toUpperCase());
                            // The alternatives cover the keyword as typed, in all lower case and
                            // in all upper case. For example, "Ab" highlights "Ab", "ab" and "AB"
                            // but not "aB". Matches are coloured with the theme_blue colour
                            // resource.
                            SpannableString ss = FileAttrUtil.highlight(diskFile.getName(), Pattern.compile(regex), getResources().getColor(R.color.theme_blue));
                            holder.nameText.setText(ss);
                        }

                        // Shows the containing directory: a path "/a/b/c.txt" is shown as "/a/b".
                        holder.dirText.setText(new File(diskFile.getPath()).getParent());

                        // The menu listener is set again on every bind so that a recycled row acts
                        // on the DiskFile now at its position.
                        holder.selectIcon.setVisibility(View.VISIBLE);
                        holder.selectIcon.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // The option indices 0 to 4 match the cases of the switch below.
                                String[] options = { "下载", "删除", "重命名", "跳转到目录", "详细信息" };

                                ListDialog2.show(hostActivity, options, new ListDialog2.ListDialogItemListener() {

                                    @Override
                                    public void onItemClick(int which) {

                                        switch (which) {
                                            case 0: { // 下载

                                                // Folders are refused with a toast, and only plain
                                                // files are added to the download manager.
                                                if (diskFile.isDirectory()) {
                                                    ToastUtil2.show("暂不支持下载文件夹");
                                                } else {
                                                    DownloadFileManager.getInstance().addTask(diskFile);
                                                    ToastUtil2.show("文件加入下载列表成功");
                                                }
                                                break;
                                            }
                                            case 1: { // 删除

                                                final ConfirmDialog3 deleteDialog = new ConfirmDialog3(hostActivity, 2);
                                                // The confirm button dismisses the dialog before the
                                                // request is sent, and the loading dialog then
                                                // covers the wait.
                                                deleteDialog.confirmButton.setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View view) {
                                                        deleteDialog.dismiss();

                                                        // The request takes a list; this holds the single
                                                        // file's path.
                                                        List<String> ids = new ArrayList<String>();
                                                        ids.add(diskFile.getPath());

                                                        hostActivity.showLoadingDialog("正在删除文件", true);
                                                        DevDeleteFileExRequest.request(ids, new DevDeleteFileExRequest.DeleteFileCallback() {

                                                            @Override
                                                            public void onResponse(int errcode, String message, DevDeleteFileExRequest.MyResponse resp) {
                                                                if (hostActivity != null) {
                                                                    hostActivity.dismissLoadingDialog();
                                                                }

                                                                // Every per-file result that is not zero counts as
                                                                // an error, and errcodFile keeps the last such code
                                                                // for the message. For example, results [0, 5] give
                                                                // errorCount 1 and the message for code 5.
                                                                if (errcode == 0 && resp != null && resp.resultlist != null) {
                                                                    int errcodFile = 0; // 文件或文件夹错误
                                                                    int errorCount = 0; // 错误计数

                                                                    for (DevDeleteFileExRequest.MyResponse.MyResult result : resp.resultlist) {
                                                                        XLLog.d(TAG, "删除文件：" + result.path + "~~~结果：" + result.result);

                                                                        if (result.result != 0) {
                                                                            errorCount++;
                                                                            errcodFile = result.result;
                                                                        }
                                                                    }

                                                                    if (errorCount > 0) {
                                                                        ToastUtil2.showError("删除文件失败(" + DeleteErrorMessages.getMessage(errcodFile) + ")");
                                                                    } else {
                                                                        ToastUtil2.show("删除文件成功");
                                                                        // Only full success removes the entry from results,
                                                                        // through List.remove(Object), and redraws the list.
                                                                        results.remove(diskFile);
                                                                        resultAdapter.notifyDataSetChanged();
                                                                    }

                                                                } else {
                                                                    // A failure of the whole request shows the server
                                                                    // message with its errcode.
                                                                    ToastUtil2.showError("删除文件失败：" + message + "(" + errcode + ")");
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                                deleteDialog.show();
                                                break;
                                            }
                                            case 2: { // 重命名

                                                RenameDialog renameDialog = new RenameDialog(hostActivity, new RenameDialog.RenameListener() {

                                                    @Override
                                                    public void onRenamed(int errcode, String message, String oldPath, String newPath) {
                                                        if (errcode == 0) {
                                                            ToastUtil2.show("重命名成功");

                                                            // A successful rename updates the item in place: the
                                                            // path is replaced and the name is taken from its
                                                            // last segment, so "/a/new.txt" becomes "new.txt".
                                                            // The row keeps its position and the list is not
                                                            // sorted again.
                                                            diskFile.setPath(newPath);
                                                            diskFile.setName(new File(newPath).getName());

                                                            resultAdapter.notifyDataSetChanged();
                                                        } else {
                                                            ToastUtil2.showError("重命名失败：" + message + "(" + errcode + ")");
                                                        }
                                                    }
                                                });
                                                renameDialog.setFile(diskFile);
                                                renameDialog.show();
                                                break;
                                            }
                                            case 3: { // 跳转到目录

                                                // A folder is opened itself. For a file, the parent
                                                // folder is opened and the file name is passed as
                                                // well: "/a/b/c.txt" opens "/a/b" with "c.txt".
                                                if (diskFile.isDirectory()) {
                                                    // 打开这个文件夹
                                                    MainActivity.openDiskManager(hostActivity, diskFile.getPath(), null);

                                                } else {
                                                    MainActivity.openDiskManager(hostActivity, new File(diskFile.getPath()).getParent(), diskFile.getName());
                                                }
                                                break;
                                            }
                                            case 4: { // 详细信息
                                                // Passes the server id, the path and the type to the
                                                // detail screen.
                                                FileDetailInfoActivity.start(hostActivity, diskFile.getId(), diskFile.getPath(), diskFile.getType());
                                                break;
                                            }
                                        }
                                    }
                                });
                            }
                        });

                        break;
                    }
                }

                return convertView;
            }


            @Override
            public long getItemId(int position) {
                return position;
            }


            @Override
            public Object getItem(int position) {
                return results.get(position);
            }


            @Override
            public int getCount() {
                // A null results list, as before the first successful search, counts as zero rows,
                // so the empty view shows.
                return results == null ? 0 : results.size();
            }


            @Override
            public int getViewTypeCount() {
                return 2;
            }


            @Override
            public int getItemViewType(int position) {
                // The id "-1" marks title rows, which get type 0; every other row gets type 1.
                return "-1".equals(results.get(position).getId()) ? 0 : 1;
            }


            class TitleViewHolder {
                TextView titleText;
            }


            class FileViewHolder {
                ImageView icon;
                TextView nameText;
                TextView dirText;
                ImageView selectIcon;
            }
        };
        resultListView.setAdapter(resultAdapter);

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DiskFile diskFile = results.get(position);
                // Title rows ignore clicks; only file and folder rows react.
                if (!"-1".equals(diskFile.getId())) {

                    if (diskFile.isDirectory()) {
                        // 打开这个文件夹
                        MainActivity.openDiskManager(hostActivity, diskFile.getPath(), null);

                    } else { // 打开文件
                        // openFile gets the clicked position together with the whole results list,
                        // title rows included.
                        FileManagerFragment.openFile(position, results, hostActivity);
                    }
                }
            }
        });

    }
}
