/*
 * Shows search hits for one file type as a list of rows with name, date, size and an icon or video
 * thumbnail, followed by a footer that reports the hit count. The type comes from the "pagetype"
 * argument, read in onCreate with 4 as the default, and onViewCreated wires up the ListView, its
 * adapter, the footer and the click handler. A caller then uses the SearchResultView methods:
 * showResults filters hits into results and updates the footer count, showState picks which of the
 * list, network-error text and empty text is visible, and showKeyword sets the empty text and the
 * keyword that row names highlight.
 */
package com.welnora.minecloud.ui.storage.search.page;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.protocol.fdrawer.FileDataUrl;
import com.welnora.minecloud.ui.storage.search.SearchFileData;
import com.welnora.minecloud.ui.storage.search.SearchResultView;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 搜索框show出后文件分类展示
 */
public class SearchUnPicFragment extends BaseFragment implements SearchResultView {
    private ListView listView;
    /**
     * Filtered hits read by the adapter and the click handler; null until the first showResults,
     * then replaced with a new list on each call.
     */
    private List<SearchFileData> results;
    private TextView errorNetText;
    private TextView emptyText;
    /**
     * Count label inside the list footer, assigned in onViewCreated.
     */
    private TextView countText;
    private BaseAdapter adapter;

    /**
     * Highlighted in each row's name; showKeyword stores it even when empty, which turns
     * highlighting off.
     */
    private String keyword;
    /**
     * 0 keeps every type other than 2, 3, 4 and 5; any other value keeps only that type.
     */
    private int pageType = 4;

    public static SearchUnPicFragment newInstance(int fileType) {
        SearchUnPicFragment fragment = new SearchUnPicFragment();
        Bundle args = new Bundle();
        args.putInt("pagetype", fileType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Redraws from the current results without changing them.
     */
    @Override
    public void clearResults() {
        if (!isAdded()) return;
        adapter.notifyDataSetChanged();
    }

    /**
     * Same mapping as the grid page: 0 shows the list, 1 the network-error text, 2 the empty text,
     * 3 none. The null check skips calls made before onViewCreated has found the views.
     */
    @Override
    public void showState(int state) {
        if (!isAdded()) return;
        if (listView == null) return;
        switch (state) {
            case 0:
                listView.setVisibility(View.VISIBLE);
                errorNetText.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                break;
            case 1:
                listView.setVisibility(View.GONE);
                errorNetText.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                break;
            case 2:
                listView.setVisibility(View.GONE);
                errorNetText.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                break;
            case 3:
                listView.setVisibility(View.GONE);
                errorNetText.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The keyword is stored before the empty check, so an empty keyword clears the highlighting
     * while the empty text keeps its previous wording.
     */
    @Override
    public void showKeyword(String keyword) {
        if (!isAdded()) return;
        this.keyword = keyword;
        if (!TextUtils.isEmpty(keyword)) {
            switch (pageType) {
                case 5:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_pic), keyword));
                    break;
                case 2:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_video), keyword));
                    break;
                case 3:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_music), keyword));
                    break;
                case 4:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_doc), keyword));
                    break;
                default:
                    emptyText.setText(String.format(getString(R.string.searchfile_empty_tips_other), keyword));
                    break;
            }
        }
    }

    /**
     * Directories are skipped, and a file is kept when its type equals pageType, or, for pageType
     * 0, when it is none of 2, 3, 4 and 5. For example, pageType 4 with hits of type 4, 4 and 3
     * keeps two, and the footer shows 2. Only an empty result changes the state, to 2.
     */
    @Override
    public synchronized void showResults(List<SearchFileData> files, boolean needScrollToTop) {
        if (!isAdded()) return;
        results = new ArrayList<>();
        if (files != null && files.size() > 0) {
            for (SearchFileData f : files) {
                if (f.isDir) {
                    continue;
                }
                switch (pageType) {

                    case 0:
                        if (f.getType() != 4 && f.getType() != 5
                                && f.getType() != 2 && f.getType() != 3) {
                            results.add(f);
                        }
                        break;
                    default:
                        if (f.getType() == pageType) {
                            results.add(f);
                        }
                        break;
                }
            }
        }
        // The footer count is set from the same new list the adapter is about to redraw.
        countText.setText(String.format(getString(R.string.search_unpic_file_count), results.size()));
        adapter.notifyDataSetChanged();
        if (needScrollToTop) {
            listView.setSelection(0);
        }

        if (results.isEmpty()) {
            showState(2);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_all;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments pageType stays 4.
            pageType = getArguments().getInt("pagetype", 4);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorNetText = (TextView) view.findViewById(R.id.tv_error_net);
        emptyText = (TextView) view.findViewById(R.id.tv_empty_view);
        listView = (ListView) view.findViewById(R.id.rv_search_result);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The footer is added through addFooterView, so it is not counted here.
                return results == null ? 0 : results.size();
            }

            @Override
            public Object getItem(int position) {
                // Rows and clicks read results directly, so no item object is returned.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FileViewHolder holder;
                // Rows are recycled through the holder kept in the view's tag, so every field
                // bound below is set again for each row because a reused view still carries the
                // previous row's values.
                if (convertView == null) {
                    convertView = View.inflate(view.getContext(), R.layout.item_file_search_result_file, null);
                    holder = new FileViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_file_name);
                    holder.infoText = (TextView) convertView.findViewById(R.id.tv_file_info);
                    holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select_file);
                    holder.downloadStatusIcon = (ImageView) convertView.findViewById(R.id.image_download_status);
                    convertView.setTag(holder);
                } else {
                    holder = (FileViewHolder) convertView.getTag();
                }
                SearchFileData data = results.get(position);

                //计算缩略图属性
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
                // Category 2 files get a square thumbnail loaded from the file URL; other files
                // get a fixed-size type icon with their own margins. Both branches set width,
                // height and all three margins because the params object belongs to a possibly
                // recycled row.
                if (FileTypeUtil.getFileCategory(data.path) == 2) {//视频显示缩略图
                    ImageLoader2.display(FileDataUrl.getFileDataUrl(data.path, data.size), holder.icon);
                    layoutParams.width = view.getContext().getResources().getDimensionPixelSize(R.dimen
                            .fm_file_search_video_size);
                    layoutParams.height = layoutParams.width;
                    layoutParams.leftMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen
                            .images_padding_small);
                    layoutParams.topMargin = 0;
                    layoutParams.bottomMargin = layoutParams.topMargin;

                } else {
                    layoutParams.width = view.getContext().getResources().getDimensionPixelSize(R.dimen
                            .fm_file_search_icon_width);
                    layoutParams.height = view.getContext().getResources().getDimensionPixelSize(R.dimen
                            .fm_file_search_icon_height);
                    holder.icon.setImageResource(FileTypeUtil.getIconResId(data.path, false));
                    layoutParams.leftMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen
                            .fm_file_search_margin_left);
                    layoutParams.topMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen
                            .fm_file_search_margin_top);
                    layoutParams.bottomMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen
                            .fm_file_search_margin_bottom);
                }
                holder.icon.setLayoutParams(layoutParams);

                if (TextUtils.isEmpty(keyword)) {
                    holder.nameText.setText(data.getName());
                } else {
                    // The keyword is passed through ResourceUtils.escapeRegex before
                    // Pattern.compile, and the matches in the name are coloured theme_blue.
                    String pattern = ResourceUtils.escapeRegex(keyword);
                    SpannableString styledText = ResourceUtils.highlightMatches(data.getName(), Pattern.compile
                            (pattern), getResources().getColor(R.color.theme_blue));
                    holder.nameText.setText(styledText);
                }

                // The info line is the formatted date and time, then the size at precision 2,
                // joined by two spaces.
                String timeText = TimeUtil.formatDateTimeWithFlags(mActivity, new Date(data.time), true, true);
                String sizeText = StorageInfo.formatSizeWithPrecision(data.size, 2);
                holder.infoText.setText(timeText + "  " + sizeText);
                // SearchAllFragment.loadThumb sets the download-status icon from this hit.
                SearchAllFragment.loadThumb(data, holder.downloadStatusIcon);
                holder.selectIcon.setVisibility(View.GONE);
                return convertView;
            }

            // Child views of one row, kept in the row's tag.
            class FileViewHolder {
                ImageView icon;
                TextView nameText;
                TextView infoText;
                ImageView selectIcon;
                ImageView downloadStatusIcon;
            }
        };
        listView.setAdapter(adapter);
        // After this footer is added, list positions run over results and then one footer row at
        // position results.size().
        View footerView = View.inflate(view.getContext(), R.layout.item_file_search_result_bottom, null);
        countText = (TextView) footerView.findViewById(R.id.tv_title_name);
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the footer gives position results.size(), which the size check rejects;
                // a null mActivity or results also drops the click.
                if (mActivity != null && results != null && results.size() > position) {
                    SearchAllFragment.openFile(results.get(position).toDiskFile(), mActivity);
                }
            }
        });
    }
}
