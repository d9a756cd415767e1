/*
 * Lists search results of a single file category in a ListView, with the search keyword
 * highlighted in file names and a footer that shows the result count. A host creates the page
 * through newInstance; the category arrives in onCreate from the fragment arguments, and
 * onViewCreated binds the views and builds an adapter that reads the searchFiles field directly.
 * Each call to showResults rebuilds searchFiles by filtering out folders and files of other
 * categories, then refreshes the adapter and the footer. setKeyword sets the highlight pattern and
 * the empty-state tip, and switchState chooses which of the list, network-error and empty views is
 * visible.
 */
package com.welnora.minecloud.ui.search;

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
import com.welnora.minecloud.util.FileAttrUtil;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.FileTypeUtil2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class SearchUnPicFragment extends BaseFragment implements FileSearchView {

    // file category shown by this page: 0 other, 2 video, 3 music, 4 document, 5 picture
    private int pageType = 4;

    private ListView listView;
    private BaseAdapter adapter;
    private TextView totalCountText;//文件总数等提示信息
    private TextView errorNetText, emptyText;
    private String keyword;
    private List<SearchFileData> searchFiles;

    /**
     * The category goes into the fragment arguments rather than a field, so onCreate can read it
     * back and it survives when the system recreates the fragment.
     */
    public static SearchUnPicFragment newInstance(int pagetype) {

        SearchUnPicFragment fragment = new SearchUnPicFragment();
        Bundle args = new Bundle();
        args.putInt("pagetype", pagetype);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_all;
    }

    @Override
    public void setKeyword(String keyword) {
        this.keyword = keyword;
        if (!TextUtils.isEmpty(keyword)) {
            // Any pageType without its own case, including 0, gets the "other" tip.
            switch (pageType) {
                case 5:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_pic),keyword));
                    break;
                case 2:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_video),keyword));
                    break;
                case 3:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_music),keyword));
                    break;
                case 4:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_doc),keyword));
                    break;
                default:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_other),keyword));
                    break;
            }
        }
    }

    @Override
    public synchronized void showResults(List<SearchFileData> searchFileData, boolean scrollToTop) {
        searchFiles = new ArrayList<>();
        // A null or empty input leaves searchFiles empty, so the count reads 0 and the empty state
        // is shown.
        if(!(searchFileData == null || searchFileData.size() <= 0)) {
            for (SearchFileData data : searchFileData) {
                // Folders are never listed on these category pages.
                if (!data.isDir) {
                    switch (pageType) {
                        case 0:
                            // "other" page: everything that is not document, picture, video or music
                            if(data.getType() != 4 &&
                                    data.getType() != 5 &&
                                    data.getType() != 2 &&
                                    data.getType() != 3){
                                searchFiles.add(data);
                            }
                            break;
                        default:
                            // For example, on pageType 3 an input of files with types 3, 3 and 4
                            // plus one folder keeps the two type-3 files.
                            if (data.getType() == pageType){
                                searchFiles.add(data);
                            }
                    }
                }
            }
        }

        // The count text lives in the list footer, so it refers only to the filtered files.
        totalCountText.setText(String.format("共%d"+"个文件",searchFiles.size()));
        adapter.notifyDataSetChanged();
        if (scrollToTop) {
            listView.setSelection(0);
        }
        // Only the empty state is switched here. A non-empty result does not switch to state 0 in
        // this method.
        if (searchFiles.isEmpty())
            switchState(2);
    }

    @Override
    public void switchState(int state) {
        // State values outside 0 to 3 change nothing.
        switch (state) {
            case 0: // results
                listView.setVisibility(View.VISIBLE);
                errorNetText.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                break;
            case 1: // network error
                listView.setVisibility(View.GONE);
                errorNetText.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                break;
            case 2: // empty
                listView.setVisibility(View.GONE);
                errorNetText.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                break;
            case 3: // nothing shown
                listView.setVisibility(View.GONE);
                errorNetText.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                break;
            default:break;
        }
    }

    @Override
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageType = getArguments().getInt("pagetype",4);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorNetText = (TextView) view.findViewById(R.id.tv_error_net);
        emptyText = (TextView) view.findViewById(R.id.tv_empty_view);
        listView = (ListView) view.findViewById(R.id.rv_search_result);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // searchFiles stays null until the first showResults, so the list starts with no
                // rows.
                return searchFiles == null ? 0 : searchFiles.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                // Recycled rows keep their ViewHolder in the view tag, which avoids repeating
                // findViewById for each bind.
                if(convertView == null){
                    convertView = View.inflate(context, R.layout.item_file_search_result_file, null);
                    viewHolder = new ViewHolder();
                    viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
                    viewHolder.infoView = (TextView) convertView.findViewById(R.id.tv_file_info);
                    viewHolder.selectView = (ImageView) convertView.findViewById(R.id.iv_select_file);
                    viewHolder.downloadStatusView = (ImageView) convertView.findViewById(R.id.image_download_status);
                    convertView.setTag(viewHolder);
                }else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                viewHolder.iconView.setImageResource(FileTypeUtil2.getIconRes(searchFiles.get(position).path,false));
                if (TextUtils.isEmpty(keyword)) {
                    viewHolder.nameView.setText(searchFiles.get(position).getName());
                } else {
                    // The keyword goes through FileAttrUtil.toRegex before it is compiled. The
                    // resulting pattern is used to colour the matching parts of the name in theme
                    // blue.
                    String keyWord = FileAttrUtil.toRegex(keyword);
                    SpannableString s = FileAttrUtil.highlight(searchFiles.get(position).getName(), Pattern.compile(keyWord),getResources().getColor(R.color.theme_blue));
                    viewHolder.nameView.setText(s);
                }
                String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(searchFiles.get(position).time));
                String sizeStr = FileSizeUtil.formatSize(searchFiles.get(position).size, 2);
                // The info line is the modification time, two spaces, then the formatted size.
                viewHolder.infoView.setText(timeStr + "  " + sizeStr);
                SearchAllFragment.loadThumbnail(searchFiles.get(position), viewHolder.downloadStatusView);
                // This page offers no selection, so the select icon is hidden on every row,
                // recycled ones included.
                viewHolder.selectView.setVisibility(View.GONE);
                return convertView;
            }
            class ViewHolder {
                ImageView iconView,selectView,downloadStatusView;
                TextView nameView,infoView;
            }
        };
        listView.setAdapter(adapter);
        // The footer supplies totalCountText, so showResults relies on it being inflated here.
        View footerView = View.inflate(context, R.layout.item_file_search_result_bottom, null);
        totalCountText = (TextView) footerView.findViewById(R.id.tv_title_name);
        //添加底部统计信息栏
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the footer view has no file behind it
                if (searchFiles == null || position >= searchFiles.size()) {
                    return;
                }
                SearchAllFragment.openFile(searchFiles.get(position).toDiskFile(),context);
            }
        });
    }
}
