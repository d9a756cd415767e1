/*
 * Shows search hits for one file type as a four-column thumbnail grid, ending in a footer row that
 * reports the hit count. The type comes from the "pagetype" argument that newInstance stores and
 * onCreate reads, and onViewCreated then builds the grid and its adapter. A caller drives the page
 * through the SearchResultView methods: showResults filters the raw hits into the results field
 * that the adapter reads, showState picks which of the grid, network-error text and empty text is
 * visible, and showKeyword fills in the empty text. Each of these returns early while the fragment
 * is not added.
 */
package com.welnora.minecloud.ui.storage.search.page;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.fdrawer.FileDataUrl;
import com.welnora.minecloud.ui.storage.search.SearchDividerDecoration;
import com.welnora.minecloud.ui.storage.search.SearchFileData;
import com.welnora.minecloud.ui.storage.search.SearchResultView;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索框show出后文件分类展示
 */
public class SearchPicFragment extends BaseFragment implements SearchResultView {
    /**
     * Grid of hits whose last position, results.size(), is the footer row, so it always holds one
     * more item than results.
     */
    private RecyclerView resultView;
    /**
     * Filtered hits read by the adapter, the span lookup and the click handler; null until the
     * first showResults, then replaced with a new list on each call rather than edited in place.
     */
    private List<SearchFileData> results;
    private TextView errorNetText;
    private TextView emptyText;
    private RecyclerView.Adapter adapter;

    private String keyword;
    /**
     * Type filter for this page: 0 keeps every type other than 2, 3, 4 and 5, and any other value
     * keeps only that exact type. It also picks the empty-text string, and for 2 and 5 it changes
     * how cells look and what a click opens.
     */
    private int pageType = 5;
    private static final int defaultPageType = 4;

    /**
     * The type goes into the arguments under "pagetype" so onCreate can read it back when the
     * fragment is created.
     */
    public static SearchPicFragment newInstance(int fileType) {
        SearchPicFragment fragment = new SearchPicFragment();
        Bundle args = new Bundle();
        args.putInt("pagetype", fileType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only re-notifies the adapter; results is left as it is, so the grid redraws whatever list
     * showResults last built.
     */
    @Override
    public void clearResults() {
        if (!isAdded()) return;
        adapter.notifyDataSetChanged();
    }

    /**
     * Makes one view visible per state: 0 shows the grid, 1 the network-error text, 2 the empty
     * text, and 3 hides all three. Any other value changes nothing. The views are assigned in
     * onViewCreated, so this depends on that having run.
     */
    @Override
    public void showState(int state) {
        if (!isAdded()) return;
        switch (state) {
            case 0:
                resultView.setVisibility(View.VISIBLE);
                errorNetText.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                break;
            case 1:
                resultView.setVisibility(View.GONE);
                errorNetText.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                break;
            case 2:
                resultView.setVisibility(View.GONE);
                errorNetText.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                break;
            case 3:
                resultView.setVisibility(View.GONE);
                errorNetText.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Formats the tip string that matches pageType with the keyword, for example pageType 3 with
     * "abc" fills searchfile_empty_tips_music with "abc". A null or empty keyword leaves the
     * previous text in place.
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
     * Rebuilds results from the raw hits, dropping directories and keeping files that pass the
     * pageType filter. For example, with pageType 2 and hits of type 2, 5 and 2 plus one folder,
     * results holds the two type-2 files. A null or empty input gives an empty list. Only the
     * empty case changes the state, to 2; a non-empty result leaves the visible state for the
     * caller to set.
     */
    @Override
    public synchronized void showResults(List<SearchFileData> files, boolean needScrollToTop) {
        if (!isAdded()) return;
        results = new ArrayList<>();
        if (files != null && files.size() > 0) {
            for (SearchFileData f : files) {
                if (!f.isDir) {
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
        }

        // Must come after results is reassigned, since the adapter reads the field itself rather
        // than keeping its own copy.
        adapter.notifyDataSetChanged();

        if (needScrollToTop) {
            resultView.scrollToPosition(0);
        }

        if (results.isEmpty()) {
            showState(2);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_image;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments pageType keeps its field default of 5.
        if (getArguments() != null) {
            pageType = getArguments().getInt("pagetype", 5);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorNetText = (TextView) view.findViewById(R.id.tv_error_net);
        emptyText = (TextView) view.findViewById(R.id.tv_empty_view);
        resultView = (RecyclerView) view.findViewById(R.id.rv_search_result);
        // Four columns per row; the span lookup below widens only the footer.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(view.getContext(), 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer sits at position results.size() and takes all four spans so it gets a
                // row of its own. With 6 hits, positions 0 to 5 fill a row of four and a row of
                // two, and position 6 starts a full-width row.
                if (results == null || results.isEmpty() || position != results.size()) {
                    return 1;
                } else {
                    return 4;
                }
            }
        });
        resultView.setLayoutManager(gridLayoutManager);
        resultView.addItemDecoration(new SearchDividerDecoration(view.getContext()));
        adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemViewType(int position) {
                // The index just past the last hit is the footer (type 1); every other position is
                // a thumbnail cell (type 0).
                if (position == results.size()) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public int getItemCount() {
                // One extra item for the footer, so an empty list still shows the count row;
                // before the first showResults there are no items at all.
                return results == null ? 0 : results.size() + 1;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
                int viewType = getItemViewType(position);
                if (viewType == 1) {
                    BottomViewHolder bottomViewHolder = (BottomViewHolder) viewHolder;
                    bottomViewHolder.countText.setText(String.format(getString
                            (R.string.search_pic_file_count), results.size()));
                } else {
                    ImageViewHolder imageViewHolder = (ImageViewHolder) viewHolder;
                    // The thumbnail URL is built from the file's path and size.
                    ImageLoader2.display(FileDataUrl.getFileDataUrl(results.get(position).path, results.get(position).size),
                            imageViewHolder.thumb);

                    // Type 2 cells show a duration badge and play icon; the title text is set but
                    // kept hidden. A null entry falls back to zero duration and an empty title.
                    if (pageType == 2) {
                        imageViewHolder.durationText.setVisibility(View.VISIBLE);
                        imageViewHolder.playIcon.setVisibility(View.VISIBLE);
                        imageViewHolder.durationText.setText(ResourceUtils.formatDuration(results.get(position) == null ? 0L : results.get(position).duration));
                        imageViewHolder.titleText.setVisibility(View.GONE);
                        String title = results.get(position) == null ? "" : StringUtils.sanitize(results.get(position).getName());
                        imageViewHolder.titleText.setText(title);
                    } else {
                        // Cells are recycled, so the video-only views must be hidden again for
                        // every other type.
                        imageViewHolder.durationText.setVisibility(View.GONE);
                        imageViewHolder.playIcon.setVisibility(View.GONE);
                        imageViewHolder.titleText.setVisibility(View.GONE);
                    }
                    imageViewHolder.selectIcon.setVisibility(View.GONE);
                    imageViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks are dropped while mActivity is null.
                            if (mActivity == null) {
                                return;
                            }
                            // For this type every hit becomes a DiskImageFile and the viewer opens
                            // the whole list at the tapped index, so the user can page through all
                            // results. showResults drops directories, so the second constructor
                            // argument is 2 for every entry here.
                            if (pageType == 5/*图片详情*/) {
                                List<DiskFile> showedFileList = new ArrayList<>();
                                for (SearchFileData next : results) {
                                    DiskImageFile file = new DiskImageFile(next.path, next.isDir ? 1 : 2,
                                            next.time, next.size, 0);
                                    file.setId(next.id);
                                    file.setRotation(next.rotation);
                                    showedFileList.add(file);
                                }
                                SearchAllFragment.openFileAt(position, showedFileList, mActivity);
                            } else {
                                // Any other type opens only the tapped file.
                                SearchAllFragment.openFile(results.get(position).toDiskFile(), mActivity);
                            }
                        }
                    });
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // Type 1 inflates the footer row; any other type inflates a thumbnail cell.
                if (viewType == 1) {
                    View bottomView = View.inflate(view.getContext(), R.layout.item_file_search_result_bottom, null);
                    return new BottomViewHolder(bottomView);
                } else {
                    View imgView = View.inflate(view.getContext(), R.layout.item_file_search_img_view, null);
                    return new ImageViewHolder(imgView);
                }
            }
        };

        resultView.setAdapter(adapter);
    }

    /**
     * Holds a cell's child views so binding does not look them up again on each reuse.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        ImageView playIcon;
        TextView durationText;
        ImageView selectIcon;
        TextView titleText;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.thumb = (ImageView) itemView.findViewById(R.id.iv_view_img);
            this.playIcon = (ImageView) itemView.findViewById(R.id.iv_view_playbtn);
            this.durationText = (TextView) itemView.findViewById(R.id.tv_view_duration);
            this.selectIcon = (ImageView) itemView.findViewById(R.id.iv_view_select);
            this.titleText = (TextView) itemView.findViewById(R.id.tv_line_title);
        }
    }

    /**
     * Footer row holding only the count text.
     */
    class BottomViewHolder extends RecyclerView.ViewHolder {
        TextView countText;

        public BottomViewHolder(View itemView) {
            super(itemView);
            this.countText = (TextView) itemView.findViewById(R.id.tv_title_name);
        }
    }
}
