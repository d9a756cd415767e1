/*
 * Shows file search results as a sectioned list and lets the user select or open them. setResults
 * drops directories, groups the rest into documents, images, videos, music and others, flattens
 * them in that order into files, and builds lines, the row models the anonymous BaseAdapter draws:
 * a header row, a title per group, one row per document, music or other file, four-cell grid rows
 * for images and videos, and a total-count row. Each line's fileIndex is an index into files, and
 * selectedIndexes holds those same indices, so taps, group toggles, long presses and select-all
 * all edit one set. refreshSelection then redraws the list and reports the selected files to the
 * SelectionCallback. Views are bound in onViewCreated, so setKeyword, setResults and the selection
 * methods need it to have run first.
 */
package com.welnora.minecloud.ui.search;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadStatusHelper;
import com.welnora.minecloud.device.protocol.fdrawer.ThumbnailUrlBuilder;
import com.welnora.minecloud.ui.album.GalleryActivity;
import com.welnora.minecloud.ui.doc.OpenFileActivity;
import com.welnora.minecloud.ui.video.VideoHistoryManager;
import com.welnora.minecloud.util.FileAttrUtil;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Acts as both FileSearchView and SearchSelectionController; every override below reads and writes
 * the same lines, files and selectedIndexes state.
 */
public class SearchAllFragment extends BaseFragment implements
        FileSearchView, SearchSelectionController {

    /**
     * Values taken by setState; besides these two, setState also handles 2 for the no-result view
     * and 3 to hide every view.
     */
    public static final int STATE_LIST = 0;
    public static final int STATE_ERROR = 1;
    /**
     * Views switched by setState; emptyTagView is the no-result view used when fileType is 1,
     * emptyView the one used otherwise.
     */
    private TextView errorView, emptyView, emptyTagView;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Row models for the adapter, one per list row; replaced as a whole by setResults and read by
     * getCount, getItemViewType and getView.
     */
    private List<SearchLineData> lines;
    /**
     * Receives selection changes from refreshSelection; while it is null the selection still
     * changes but nothing is reported.
     */
    private SelectionCallback selectionCallback;

    /**
     * True while the list is in multi-select mode; it turns taps into toggles instead of opening
     * files, shows check marks and swaps the header for the placeholder view.
     */
    private  boolean selectMode;
    // 每个元素保存是 files 中的下标。
    private Set<Integer> selectedIndexes = new HashSet<Integer>();
    /**
     * Results flattened in display order: documents, images, videos, music, others. Indices into
     * this list are what fileIndex and selectedIndexes hold, so it has to be replaced together
     * with lines.
     */
    private List<SearchFileData> files;
    /**
     * Rebuilt as a new list by each refreshSelection that has both files and a callback, then
     * handed to that callback.
     */
    private List<SearchFileData> selectedFiles = new LinkedList<SearchFileData>();
    /**
     * Search text; when it is non-empty, file rows highlight the matching parts of each name.
     */
    private String keyword;
    /**
     * Read from the "type" argument in onViewCreated, default 0. A value of 1 enables long-press
     * selection and picks emptyTagView for the no-result state.
     */
    private int fileType = 0;
    /**
     * headerView comes from setHeaderView and is drawn as the first row; placeholderView is an
     * empty view drawn there instead in select mode or when no header is set.
     */
    private View headerView,placeholderView;
    /**
     * Starts false; with no results, setResults keeps the header row only when this is true and a
     * headerView is set, otherwise it shows the no-result state.
     */
    private boolean headerEnabled = false;

    /**
     * Stores the file type under "type", the key onViewCreated reads back into fileType.
     */
    public static SearchAllFragment newInstance(int type){
        SearchAllFragment fragment = new SearchAllFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 打开文件
     */
    public static void openFileAt(int position, List<DiskFile> files, BaseActivity activity){
        // Directories are ignored and nothing opens for them. Other files are dispatched on the
        // category FileTypeUtil2 derives from the file name.
        DiskFile file = files.get(position);
        if(!file.isDirectory()){
            switch(FileTypeUtil2.getFileCategory(file.getName())){
                case 5: // 图片
                	// For an image, the gallery gets every non-null, non-directory image in the
                	// list, and startPosition is the tapped file's place counted among those
                	// images only. Example: files [doc, imgA, folder, imgB] with position 3 gives
                	// imageFiles [imgA, imgB] and startPosition 1.
                	List<DiskImageFile> imageFiles = new ArrayList<DiskImageFile>();
                	int index = 0;
                	int startPosition = 0;
                	for(DiskFile dFile : files){
                		if(null != dFile && !dFile.isDirectory() && 5 == FileTypeUtil2.getFileCategory(dFile.getName())){
                			DiskImageFile diskImageFile;
                			// Entries that already are DiskImageFile are reused as is; others are
                			// wrapped with their path, type, time and size, and 0 as the last
                			// constructor argument.
                			if(dFile instanceof DiskImageFile){
                				 diskImageFile = (DiskImageFile)dFile;
                			}else{
                				 diskImageFile = new DiskImageFile(dFile.getPath(), dFile.getType(), dFile.getLastModified(), dFile.getSize(), 0);
                			}
                			imageFiles.add(diskImageFile);
                			// Matched by reference, not by equals; this finds the tapped file
                			// because file was taken from this same list.
                			if(file ==dFile){
                    			startPosition = index;
                    		}
                			index++;
                		}
                	}

                    GalleryActivity.startGallery(activity, imageFiles, startPosition);
                    break;
                case 2: // 视频
                	// Video plays through VideoHistoryManager, given the local path
                	// DownloadFileManager reports for the file.
                	VideoHistoryManager.play(activity, file, DownloadFileManager.getInstance().getLocalPath(file));
                    break;
                case 3: // 音乐
                	// Music, documents and all other categories open in OpenFileActivity,
                	// differing only in the third argument: 1, 0 and 2.
                	OpenFileActivity.start4(activity, file, 1, 0);
                    break;
                case 4: // 文档
                	OpenFileActivity.start4(activity, file, 0, 0);
                    break;
                default:
                	OpenFileActivity.start4(activity, file, 2, 0);
                    break;
            }
        }
    }

    /**
     * Opens a single file by wrapping it in a one-element list, so an image opens in a gallery
     * holding just that image at position 0.
     */
    public static void openFile(DiskFile file, BaseActivity activity){
        List<DiskFile> tmp = new ArrayList<DiskFile>();
        tmp.add(file);
        openFileAt(0, tmp, activity);
    }

    /**
     * Loads no image itself: it builds a DiskFile carrying only id, path and size and lets
     * DownloadStatusHelper bind that file's download status to the given view.
     */
    public static void loadThumbnail(SearchFileData data, final ImageView iv_thumbnail){
        DiskFile file = new DiskFile();
        file.setId(data.id);
        file.setPath(data.path);
        file.setSize(data.size);

        DownloadStatusHelper.bindDownloadStatus(iv_thumbnail, file);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_all;
    }

    /**
     * Only stores the view; it appears the next time the adapter draws the first row, for example
     * after setResults or a selection refresh.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    @Override
    public void setSelectionCallback(SelectionCallback callback) {
        selectionCallback = callback;
    }

    @Override
    public void setKeyword(String key) {
        this.keyword = key;
        if (!TextUtils.isEmpty(key)) {
            emptyView.setText(String.format(getString(R.string.searchfile_empty_tips), key));
        }
    }

    /**
     * 这个方法会同步更新文件列表以及相关UI。如果 scrollToTop 为true，会将列表滚动两顶部。
     */
    @Override
    synchronized public void setResults(List<SearchFileData> files, boolean scrollToTop) {
        // Only non-null, non-empty input is regrouped. Since directories are dropped, a list of
        // folders only still builds lines with just the header row, an empty files list and no
        // count row. synchronized serialises setResults calls with each other; no other method
        // here is synchronized.
        if ((files != null) && (files.size() > 0)) {
            // 根据类型，将文件分类
            List<SearchLineData> lines = new ArrayList<SearchLineData>();
            // result collects files in the same order the lines below are built, which is what
            // makes each line's fileIndex a valid index into it.
            List<SearchFileData> result = new ArrayList<SearchFileData>();
            List<SearchFileData> docs = new LinkedList<SearchFileData>();
            List<SearchFileData> images = new LinkedList<SearchFileData>();
            List<SearchFileData> videos = new LinkedList<SearchFileData>();
            List<SearchFileData> musics = new LinkedList<SearchFileData>();
            List<SearchFileData> others = new LinkedList<SearchFileData>();

            // getType() picks the group; the numbers match the categories in openFileAt, and any
            // other value goes to others.
            for (SearchFileData file : files) {
                if (!file.isDir) {
                    switch (file.getType()) {
                        case 4: // 文档
                            docs.add(file);
                            break;
                        case 5: // 图片
                        	images.add(file);
                            break;
                        case 3: // 音乐
                        	musics.add(file);
                            break;
                        case 2: // 视频
                        	videos.add(file);
                            break;
                        default:
                        	others.add(file);
                            break;
                    }
                }
            }

            // 生成新的 lines 数组
            // 生成头部占位Line
            lines.add(new SearchLineData(5));
            // Running count of files placed so far; each group's title and rows take their
            // fileIndex from it, and it then advances by that group's size.
            int lastFileIndex = 0;

            // 文档
            if (docs.size() > 0) {
                // A title line records where its group starts in files and how many files it
                // holds; the title row's group toggle uses exactly that range.
                lines.add(SearchLineData.createTitleLine(4)
                        .setFileIndex(lastFileIndex)
                        .setFileCount(docs.size()));
                for (int i = 0; i < docs.size(); ++i) {
                    // One list row per document, each pointing at its own index in files.
                    lines.add(SearchLineData.createFileLine(4, docs.get(i))
                            .setFileIndex(lastFileIndex + i));
                    result.add(docs.get(i));
                }
                lastFileIndex += docs.size();
            }

            // 图片
            if (images.size() > 0) {
                lines.add(SearchLineData.createTitleLine(5)
                        .setFileIndex(lastFileIndex)
                        .setFileCount(images.size()));

                // Image rows pack four files each. The first row starts empty and is filled from i
                // = 0; every later row is created when i % 4 == 0, and a row is added after its
                // fourth cell or after the last image. Example: 6 images at lastFileIndex 2 give a
                // row with fileIndex 2 holding images 0 to 3, then a row with fileIndex 6 holding
                // images 4 and 5 with file3 and file4 null.
                SearchLineData lineData = SearchLineData.createImgLine(null, null, null, null)
                        .setFileIndex(lastFileIndex);
                for (int i = 0; i < images.size(); ++i) {
                	result.add(images.get(i));

                    switch (i % 4) {
                        case 0:
                            if (i == 0) {
                                lineData.file1 = images.get(i);
                            } else {
                                lineData = SearchLineData.createImgLine(images.get(i), null, null, null)
                                        .setFileIndex(lastFileIndex + i);
                            }
                            break;
                        case 1:
                            lineData.file2 = images.get(i);
                            break;
                        case 2:
                            lineData.file3 = images.get(i);
                            break;
                        case 3:
                            lineData.file4 = images.get(i);
                            break;
                    }

                    // A partly filled last row keeps null cells, which bindThumbnailCell hides
                    // when the row is drawn.
                    if ((i == images.size() - 1) || ((i % 4) == 3)) {
                        lines.add(lineData);
                    }
                }
                lastFileIndex += images.size();
            }

            // 视频
            if (videos.size() > 0) {
                lines.add(SearchLineData.createTitleLine(2)
                        .setFileIndex(lastFileIndex)
                        .setFileCount(videos.size()));

                // Video rows are built exactly like image rows, four files per row, using the
                // video line factory instead.
                SearchLineData lineData = SearchLineData.createVideoLine(null, null, null, null)
                        .setFileIndex(lastFileIndex);
                for (int i = 0; i < videos.size(); ++i) {
                    result.add(videos.get(i));

                    switch (i % 4) {
                        case 0:
                            if (i == 0) {
                                lineData.file1 = videos.get(i);
                            } else {
                                lineData = SearchLineData.createVideoLine(videos.get(i), null, null, null)
                                        .setFileIndex(lastFileIndex + i);
                            }
                            break;
                        case 1:
                            lineData.file2 = videos.get(i);
                            break;
                        case 2:
                            lineData.file3 = videos.get(i);
                            break;
                        case 3:
                            lineData.file4 = videos.get(i);
                            break;
                    }

                    if ((i == videos.size() - 1) || ((i % 4) == 3)) {
                        lines.add(lineData);
                    }
                }
                lastFileIndex += videos.size();
            }

            // 音频
            if (musics.size() > 0) {
                // Music is laid out like documents: a title line, then one file line per track,
                // each with its own index in files.
                lines.add(SearchLineData.createTitleLine(3)
                    .setFileIndex(lastFileIndex)
                    .setFileCount(musics.size()));
                for (int i = 0; i < musics.size(); ++i) {
                    lines.add(SearchLineData.createFileLine(3, musics.get(i))
                        .setFileIndex(lastFileIndex + i));
                    result.add(musics.get(i));
                }
                lastFileIndex += musics.size();
            }

            // 其他
            if (others.size() > 0) {
                // Other files use the same title-plus-one-row-each layout, with a title line built
                // for category 0.
                lines.add(SearchLineData.createTitleLine(0)
                    .setFileIndex(lastFileIndex)
                    .setFileCount(others.size()));
                for (int i = 0; i < others.size(); ++i) {
                    lines.add(SearchLineData.createFileLine(0, others.get(i))
                        .setFileIndex(lastFileIndex + i));
                    result.add(others.get(i));
                }
                lastFileIndex += others.size();
            }

            // 统计
            if (lastFileIndex > 0) {
                // Added only when at least one file was placed; it carries the total and the
                // per-group counts, though the count row draws only the total.
                lines.add(SearchLineData.createCountLine(new SearchLineData.SearchFileCount(lastFileIndex,
                        docs.size(), images.size(), videos.size(), musics.size(), others.size())));
            }

            // files and lines are swapped together before exitSelectMode, so the redraw and the
            // callback it triggers already see the new data; exitSelectMode also clears
            // selectedIndexes, whose old indices would otherwise point at different files.
            this.files = result;
            this.lines = lines;
            exitSelectMode();

            if (scrollToTop) {
                // Jumps straight to the first row, the header.
                listView.setSelection(0);
            }
        } else {
            // With no results, only the header row stays when headerEnabled is true and a
            // headerView is set; otherwise setState(2) switches to the no-result view.
            if (headerEnabled && headerView != null) {
                List<SearchLineData> lines = new ArrayList<SearchLineData>();
                lines.add(new SearchLineData(5));
                this.lines = lines;
                exitSelectMode();
                if (scrollToTop) {
                    listView.setSelection(0);
                }
            } else {
                setState(2);
            }
        }
    }

    @Override
    public void setState(int state) {
        // Does nothing until onViewCreated has bound the views, and any state outside 0 to 3
        // changes nothing.
        if (listView != null) {
            switch (state) {
                case STATE_LIST:
                    listView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    emptyTagView.setVisibility(View.GONE);
                    break;
                case STATE_ERROR:
                    listView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    emptyTagView.setVisibility(View.GONE);
                    break;
                case 2: // 无结果
                    listView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                	// The no-result view is chosen by fileType: emptyTagView for 1, emptyView for
                	// anything else.
                	if(fileType == 1){
                		emptyTagView.setVisibility(View.VISIBLE);
                	}else{
                		emptyView.setVisibility(View.VISIBLE);
                	}
                    break;
                case 3: // 全部隐藏
                    listView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    emptyTagView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void refresh() {
        // Redraws the list and re-reports the current selection; it does not reload any results.
        refreshSelection();
    }

    @Override
    public boolean enterSelectMode() {
        // Returns false when there is nothing to select; otherwise select mode starts with an
        // empty selection.
        if (files == null || files.isEmpty()) {
            return false;
        }

        selectMode = true;
        selectedIndexes.clear();

        refreshSelection();

        return true;
    }

    @Override
    public void toggleSelectAll() {
        if (files != null) {
            // Toggles between all and none: when every index is selected it clears them, otherwise
            // it selects indices 0 to size - 1, even if some were already chosen. Example: 5 files
            // with 2 selected become 5 selected; a second call clears all 5.
            if (selectedIndexes.size() == files.size()) {
                selectedIndexes.clear();
            } else {
                selectedIndexes.clear();
                for (int i = 0; i < files.size(); ++i) {
                    selectedIndexes.add(i);
                }
            }
            refreshSelection();
        }
    }

    @Override
    public void exitSelectMode() {
        // setResults also calls this for every new result set, so any selection is dropped
        // whenever the results change.
        selectMode = false;
        selectedIndexes.clear();
        refreshSelection();
    }

    @Override
    public boolean handleBack() {
        // Returns true when the back press was used up leaving select mode, false so the caller
        // can handle it.
        if (selectMode) {
            exitSelectMode();
            return true;
        }
        return false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getArguments() !=null){
        	  // fileType stays 0 when no arguments were set, as happens when the fragment was not
        	  // built by newInstance.
        	  fileType = getArguments().getInt("type", 0);
        }

        errorView = (TextView) view.findViewById(R.id.tv_error_net);
        emptyView = (TextView) view.findViewById(R.id.tv_empty_view);
        emptyTagView = (TextView) view.findViewById(R.id.tv_empty_filetags);
        listView = (ListView) view.findViewById(R.id.rv_search_result);
        // Empty view drawn in the header row's place in select mode or when no headerView is set.
        placeholderView = new View(activity);
        adapter = new BaseAdapter(){

            @Override
            public int getCount() {
                // Zero until lines is first set, so the list is empty before any results arrive.
                return lines == null ? 0 : lines.size();
            }

            @Override
            public Object getItem(int position) {
                // getView reads lines directly rather than going through getItem.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view;

                // Dispatches on the line's type from getItemViewType; with getViewTypeCount at 6,
                // ListView hands back only a convertView made for the same type, so the holder
                // casts from the tag below match.
                switch (getItemViewType(position)) {
                    case 5: { // 头部占位
                        // convertView is not used here: the same headerView or placeholderView
                        // instance is returned every time.
                        if (selectMode || (headerView == null)) {
                            view = placeholderView;
                        } else {
                            view = headerView;
                        }
                        break;
                    }
                    case 0: // 标题
                        TitleRowHolder titleHolder;

                        // The row's child views are looked up once, cached in a holder stored as
                        // the tag, and reused when ListView recycles the row.
                        if (convertView == null) {
                            convertView = View.inflate(activity,
                                    R.layout.item_file_search_result_title, null);
                            titleHolder = new TitleRowHolder();
                            titleHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_title_icon);
                            titleHolder.nameView = (TextView) convertView.findViewById(R.id.tv_title_name);
                            titleHolder.partLine = convertView.findViewById(R.id.view_partline);
                            convertView.setTag(titleHolder);
                        } else {
                            titleHolder = (TitleRowHolder) convertView.getTag();
                        }

                        String title = "";

                        // Icon and label follow the group's category; the divider line is hidden
                        // for image and video groups and shown for the rest.
                        switch (lines.get(position).fileType) {
                            case 5:
                                titleHolder.iconView.setImageResource(R.drawable.search_icon_pic);
                                title = "图片";
                                titleHolder.partLine.setVisibility(View.GONE);
                                break;
                            case 2:
                                titleHolder.iconView.setImageResource(R.drawable.search_icon_video);
                                title = "视频";
                                titleHolder.partLine.setVisibility(View.GONE);
                                break;
                            case 3:
                                titleHolder.iconView.setImageResource(R.drawable.search_icon_music);
                                title = "音乐";
                                titleHolder.partLine.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                titleHolder.iconView.setImageResource(R.drawable.search_icon_doc);
                                title = "文档";
                                titleHolder.partLine.setVisibility(View.VISIBLE);
                                break;
                            default:
                                titleHolder.iconView.setImageResource(R.drawable.search_icon_doc);
                                title = "其他";
                                titleHolder.partLine.setVisibility(View.VISIBLE);
                                break;
                        }

                        titleHolder.nameView.setText(title);
                        // In select mode the icon becomes a group check box, checked only when
                        // every index from fileIndex to fileIndex + fileCount - 1 is selected.
                        // Example: a title with fileIndex 3 and fileCount 2 shows checked only
                        // when both 3 and 4 are in selectedIndexes.
                        if (selectMode) {
                            boolean selected = true;
                            for (int i = (lines.get(position).fileIndex);
                                 i < (lines.get(position).fileIndex + lines.get(position).fileCount); ++i) {
                                if (!selectedIndexes.contains(i)) {
                                    selected = false;
                                    break;
                                }
                            }

                            if (selected) {
                                titleHolder.iconView.setImageResource(R.drawable.common_selected);
                            } else {
                                titleHolder.iconView.setImageResource(R.drawable.common_unselected_header);
                            }

                            // Captured at draw time: a click unselects the whole group if it was
                            // fully selected, otherwise selects all of it, then refreshSelection
                            // redraws every row with the new state.
                            final boolean selectAll = selected;

                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    for (int i = (lines.get(position).fileIndex);
                                         i < (lines.get(position).fileIndex + lines.get(position).fileCount); ++i) {
                                        if (selectAll) {
                                            selectedIndexes.remove(i);
                                        } else {
                                            selectedIndexes.add(i);
                                        }
                                    }
                                    refreshSelection();
                                }
                            });
                        } else {
                            // Listeners are reset on each bind because a recycled row still
                            // carries the ones set for its earlier position.
                            convertView.setOnClickListener(null);
                        }

                        view = convertView;
                        break;
                    case 1: // 文件
                        FileRowHolder fileHolder;

                        if (convertView == null) {
                            convertView = View.inflate(activity, R.layout.item_file_search_result_file, null);
                            fileHolder = new FileRowHolder();
                            fileHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                            fileHolder.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
                            fileHolder.infoView = (TextView) convertView.findViewById(R.id.tv_file_info);
                            fileHolder.selectView = (ImageView) convertView.findViewById(R.id.iv_select_file);
                            fileHolder.downloadStatusView = (ImageView) convertView.findViewById(R.id.image_download_status);
                            convertView.setTag(fileHolder);
                        } else {
                            fileHolder = (FileRowHolder) convertView.getTag();
                        }

                        fileHolder.iconView.setImageResource(FileTypeUtil2.getIconResId(lines.get(position).file1.path, false));

                        // With a keyword, the name is highlighted using a regex built from the
                        // keyword by FileAttrUtil, compiled again on every bind.
                        if (TextUtils.isEmpty(keyword)) {
                            fileHolder.nameView.setText(lines.get(position).file1.getName());
                        } else {
                            String spliter = FileAttrUtil.toSearchRegex(keyword);
                            SpannableString spanName = FileAttrUtil.highlight(lines.get(position).file1.getName(),
                                    Pattern.compile(spliter),
                                    getResources().getColor(R.color.theme_blue));
                            fileHolder.nameView.setText(spanName);
                        }


                        // Shows modification time and size on one line; file1.time is read as
                        // milliseconds since the epoch, and a new SimpleDateFormat is made per
                        // bind with the default locale and time zone.
                        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
                                new Date(lines.get(position).file1.time));
                        String size = FileSizeUtil.formatSize(lines.get(position).file1.size, 2);
                        fileHolder.infoView.setText(time + "  " + size);
                        // The download-status icon is bound through loadThumbnail.
                        loadThumbnail(lines.get(position).file1, fileHolder.downloadStatusView);

                        if (selectMode) {
                            fileHolder.selectView.setVisibility(View.VISIBLE);
                            // A file row's fileIndex is its own index in files, the same number
                            // selectedIndexes holds.
                            if (selectedIndexes.contains(lines.get(position).fileIndex)) {
                                fileHolder.selectView.setImageResource(R.drawable.common_selected);
                            } else {
                                fileHolder.selectView.setImageResource(R.drawable.common_unselected);
                            }
                        } else {
                            fileHolder.selectView.setVisibility(View.GONE);
                        }

                        // A tap toggles selection in select mode or opens the file otherwise;
                        // onItemClick decides this when the tap happens, not when the row is
                        // drawn.
                        convertView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                onItemClick(lines.get(position).fileIndex);
                            }
                        });

                        // A long press may start select mode with this file chosen; see
                        // selectOnLongPress.
                        convertView.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                return selectOnLongPress(lines.get(position).fileIndex);
                            }
                        });

                        view = convertView;
                        break;
                    case 2: // 图片行
                    case 3: // 视频行
                        ImageRowHolder imageHolder;

                        if (convertView == null) {
                            convertView = View.inflate(activity, R.layout.item_file_search_result_img, null);
                            imageHolder = new ImageRowHolder();
                            imageHolder.item1 = (ViewGroup) convertView.findViewById(R.id.rl_line_item_1);
                            imageHolder.item2 = (ViewGroup) convertView.findViewById(R.id.rl_line_item_2);
                            imageHolder.item3 = (ViewGroup) convertView.findViewById(R.id.rl_line_item_3);
                            imageHolder.item4 = (ViewGroup) convertView.findViewById(R.id.rl_line_item_4);
                            imageHolder.img1 = (ImageView) convertView.findViewById(R.id.iv_line_img_1);
                            imageHolder.img2 = (ImageView) convertView.findViewById(R.id.iv_line_img_2);
                            imageHolder.img3 = (ImageView) convertView.findViewById(R.id.iv_line_img_3);
                            imageHolder.img4 = (ImageView) convertView.findViewById(R.id.iv_line_img_4);
                            imageHolder.playBtn1 = (ImageView) convertView.findViewById(R.id.iv_line_playbtn_1);
                            imageHolder.playBtn2 = (ImageView) convertView.findViewById(R.id.iv_line_playbtn_2);
                            imageHolder.playBtn3 = (ImageView) convertView.findViewById(R.id.iv_line_playbtn_3);
                            imageHolder.playBtn4 = (ImageView) convertView.findViewById(R.id.iv_line_playbtn_4);
                            imageHolder.duration1 = (TextView) convertView.findViewById(R.id.tv_line_duration_1);
                            imageHolder.duration2 = (TextView) convertView.findViewById(R.id.tv_line_duration_2);
                            imageHolder.duration3 = (TextView) convertView.findViewById(R.id.tv_line_duration_3);
                            imageHolder.duration4 = (TextView) convertView.findViewById(R.id.tv_line_duration_4);
                            imageHolder.select1 = (ImageView) convertView.findViewById(R.id.iv_line_select_1);
                            imageHolder.select2 = (ImageView) convertView.findViewById(R.id.iv_line_select_2);
                            imageHolder.select3 = (ImageView) convertView.findViewById(R.id.iv_line_select_3);
                            imageHolder.select4 = (ImageView) convertView.findViewById(R.id.iv_line_select_4);
                            imageHolder.title1 = (TextView) convertView.findViewById(R.id.tv_line_title_1);
                            imageHolder.title2 = (TextView) convertView.findViewById(R.id.tv_line_title_2);
                            imageHolder.title3 = (TextView) convertView.findViewById(R.id.tv_line_title_3);
                            imageHolder.title4 = (TextView) convertView.findViewById(R.id.tv_line_title_4);

                            convertView.setTag(imageHolder);
                        } else {
                            imageHolder = (ImageRowHolder) convertView.getTag();
                        }

                        // The four cells map to files indices fileIndex to fileIndex + 3; cells
                        // whose file is null are hidden, so the extra indices of a short last row
                        // are never used.
                        bindThumbnailCell(lines.get(position).file1, imageHolder.img1,
                                imageHolder.item1, imageHolder.select1, lines.get(position).fileIndex);
                        bindThumbnailCell(lines.get(position).file2, imageHolder.img2,
                                imageHolder.item2, imageHolder.select2, lines.get(position).fileIndex + 1);
                        bindThumbnailCell(lines.get(position).file3, imageHolder.img3,
                                imageHolder.item3, imageHolder.select3, lines.get(position).fileIndex + 2);
                        bindThumbnailCell(lines.get(position).file4, imageHolder.img4,
                                imageHolder.item4, imageHolder.select4, lines.get(position).fileIndex + 3);
                        // The play button and duration are shown only on video rows; image rows
                        // hide them.
                        bindFileInfo(position, lines.get(position).file1, imageHolder.playBtn1,
                                imageHolder.duration1, imageHolder.title1);
                        bindFileInfo(position, lines.get(position).file2, imageHolder.playBtn2,
                                imageHolder.duration2, imageHolder.title2);
                        bindFileInfo(position, lines.get(position).file3, imageHolder.playBtn3,
                                imageHolder.duration3, imageHolder.title3);
                        bindFileInfo(position, lines.get(position).file4, imageHolder.playBtn4,
                                imageHolder.duration4, imageHolder.title4);

                        view = convertView;
                        break;
                    case 4: // 统计
                        BottomHolder bottomHolder;

                        if (convertView == null) {
                            convertView = View.inflate(activity, R.layout.item_file_search_result_bottom, null);
                            bottomHolder = new BottomHolder();
                            bottomHolder.countView = (TextView) convertView.findViewById(R.id.tv_title_name);
                            convertView.setTag(bottomHolder);
                        } else {
                            bottomHolder = (BottomHolder) convertView.getTag();
                        }

                        // Shows only the total from statInfo, formatted with the default locale.
                        bottomHolder.countView.setText(String.format("共%d个文件",lines.get(position).statInfo.countAll));

                        view = convertView;
                        break;
                    default:
                        view = convertView;
                }

                return view;
            }

            // Binds one grid cell: loads the thumbnail from a URL built from path and size, wires
            // tap and long press to the cell's index in files, and shows the check mark in select
            // mode. A null file sets the cell INVISIBLE, which unlike GONE keeps its space in the
            // row.
            private void bindThumbnailCell(final SearchFileData file, final ImageView imageView,
                            final ViewGroup container, ImageView selectedView, final int position) {
                        if (file != null) {
                            String url = ThumbnailUrlBuilder.build(file.path, file.size);
                            ImageLoader2.load(url, imageView);
                            container.setVisibility(View.VISIBLE);
                            container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onItemClick(position);
                                }
                            });
                            container.setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    return selectOnLongPress(position);
                                }
                            });

                            if (selectMode) {
                                selectedView.setVisibility(View.VISIBLE);
                                if (selectedIndexes.contains(position)) {
                                    selectedView.setImageResource(R.drawable.common_selected);
                                } else {
                                    selectedView.setImageResource(R.drawable.common_unselected_grid);
                                }
                            } else {
                                selectedView.setVisibility(View.GONE);
                            }
                        } else {
                            container.setOnClickListener(null);
                            container.setVisibility(View.INVISIBLE);
                        }
                    }

            @Override
            public int getViewTypeCount() {
                return 6;
            }

            @Override
            public int getItemViewType(int position) {
                // Returns the line's type as is; it has to lie in 0 to 5 to fit getViewTypeCount.
                return lines.get(position).type;
            }

            private void bindFileInfo(int position, SearchFileData file,
                                      ImageView iv_play_btn, TextView tv_duration, TextView tv_title) {
                // 视频行显示播放按钮和时长，其余隐藏
                if (getItemViewType(position) == 3) {
                    iv_play_btn.setVisibility(View.VISIBLE);
                    tv_duration.setVisibility(View.VISIBLE);
                    // A null cell on a video row shows the duration formatted from 0.
                    tv_duration.setText(FileAttrUtil.formatDuration(((null == file) ? 0 : file.duration)));
                    tv_title.setVisibility(View.GONE);
                    // The title text is filled even though the title view stays hidden.
                    tv_title.setText(((null == file) ? "" : StringUtil.formatName(file.getName())));
                } else {
                    iv_play_btn.setVisibility(View.GONE);
                    tv_duration.setVisibility(View.GONE);
                    tv_title.setVisibility(View.GONE);
                }
            }

            // Holders cache a row's child views in the tag so recycled rows skip findViewById.
            class TitleRowHolder {
                ImageView iconView;
                TextView nameView;
                View partLine;
            }

            class FileRowHolder {
                ImageView iconView;
                TextView nameView;
                TextView infoView;
                ImageView selectView;
                ImageView downloadStatusView;
            }

            class ImageRowHolder {
                ViewGroup item1;
                ImageView img1;
                ImageView playBtn1;
                TextView duration1;
                ImageView select1;
                TextView title1;
                ViewGroup item2;
                ImageView img2;
                ImageView playBtn2;
                TextView duration2;
                ImageView select2;
                TextView title2;

                ViewGroup item3;
                ImageView img3;
                ImageView playBtn3;
                TextView duration3;
                ImageView select3;
                TextView title3;

                ViewGroup item4;
                ImageView img4;
                ImageView playBtn4;
                TextView duration4;
                ImageView select4;
                TextView title4;
            }

            class BottomHolder {
                TextView countView;
            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * Acts only when fileType is 1 and select mode is off: it enters select mode, marks the
     * pressed index and returns true, so the long press counts as handled and no click follows it.
     * Otherwise it returns false and the press goes on to the normal tap.
     */
    private boolean selectOnLongPress(final int position) {
        if (fileType != 1 || selectMode) {
            return false;
        } else {
            enterSelectMode();
            selectedIndexes.add(Integer.valueOf(position));
            refreshSelection();
            return true;
        }
    }

    /**
     * position is an index into files, not a list row position.
     */
    private void onItemClick(int position) {
        if (selectMode) {
            // In select mode a tap flips the index in or out of the set, then refreshSelection
            // redraws the rows and reports the change.
            if (selectedIndexes.contains(Integer.valueOf(position))) {
                selectedIndexes.remove(Integer.valueOf(position));
            } else {
                selectedIndexes.add(Integer.valueOf(position));
            }
            refreshSelection();
        } else {
            if (files != null) {
                SearchFileData file = files.get(position);
                switch (file.getType()) {
                    case 5: // 图片
                    	// For images, every result, image or not, is turned into a DiskImageFile
                    	// so diskFiles lines up index for index with files and position can be
                    	// passed on unchanged; openFileAt then keeps only the images for the
                    	// gallery. Directories get type 1, files 2.
                    	List<DiskFile> diskFiles = new ArrayList<DiskFile>();
                        for(SearchFileData fd : files){
                        	DiskImageFile image = new DiskImageFile(fd.path, fd.isDir ? 1 : 2, fd.time, fd.size, 0);
                        	image.setId(fd.id);
                        	image.setRotation(fd.rotation);
                        	diskFiles.add(image);
                        }
                        openFileAt(position, diskFiles, activity);
                        break;
                    default:
                        // Any other type opens on its own through toDiskFile and openFile.
                        DiskFile diskFile = file.toDiskFile();
                        openFile(diskFile,activity);
                        break;
                }
            }
        }
    }

    /**
     * Redraws every row, then rebuilds selectedFiles from selectedIndexes and reports select mode,
     * the selected files, their count and the total. HashSet iteration order is not guaranteed to
     * follow index order, so neither is selectedFiles. Needs adapter, so it must not run before
     * onViewCreated.
     */
    private void refreshSelection() {
        adapter.notifyDataSetChanged();
        if (files != null && selectionCallback != null) {
            selectedFiles = new LinkedList<SearchFileData>();
            for (Integer index : selectedIndexes) {
                selectedFiles.add(files.get(index.intValue()));
            }

            selectionCallback.onSelectionChanged(selectMode, selectedFiles, selectedFiles.size(), files.size());
        }
    }
}
