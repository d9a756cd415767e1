/*
 * Shows a flat, pull-to-refreshable list of DiskFile entries with a multi-select mode, and leaves
 * how files are fetched to subclasses through the loadFiles hook. Subclasses fill files and the
 * adapter renders it. A click either opens an item or, in select mode, toggles its index in
 * selectedPositions. Every selection change goes through refreshSelection, which redraws the list,
 * rebuilds the sorted selectedFiles list and reports the mode, counts and enabled actions to
 * hostListener and tabController. The adapter is attached in onActivityCreated to the ListView
 * that onViewCreated found earlier.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.ui.storage.fmgr.FileSortComparator;
import com.welnora.minecloud.ui2.dialog.IconListPopup;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StorageInfo;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@Deprecated
public abstract class DiskClassifyFragment extends FilesBaseFragment {
    /**
     * Built in onActivityCreated; refreshSelection calls notifyDataSetChanged on it, so it must
     * exist before any selection change.
     */
    protected BaseAdapter adapter;
    /**
     * Backing list read live by the adapter; subclasses refill it in loadFiles, and sortFiles
     * reorders it in place.
     */
    protected List<DiskFile> files = new ArrayList<DiskFile>();
    /**
     * The ListView holding the file rows plus one footer row; set in onViewCreated.
     */
    protected ListView ptrLayout;
    protected TextView footerText;
    /**
     * The pull-to-refresh container; a pull calls loadFiles(false).
     */
    protected PtrFrameLayout listView;
    protected boolean selectMode;
    /**
     * Holds indices into files, so any reorder or reload of files must remap or clear them;
     * sortFiles does the remap.
     */
    protected Set<Integer> selectedPositions = new HashSet<>();//选中的item

    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d H:mm");

    /**
     * Rebuilt from selectedPositions on every refreshSelection, sorted with the current
     * comparator, and handed to the base class's selectedFiles.
     */
    protected List<DiskFile> selectedFiles = new LinkedList<>();

    @Override
    protected void refresh() {
        super.refresh();
        loadFiles(false);
    }

    /**
     * Outside select mode a click opens the file at index i. Inside it, the click toggles i in or
     * out of the selection; for example, selection {1,4} with a click on 4 becomes {1}.
     */
    protected void handleItemClick(final int i) {
        if (selectMode) {
            if (selectedPositions.contains(i)) {
                selectedPositions.remove(i);
            } else {
                selectedPositions.add(i);
            }
            refreshSelection();
        } else {
            FileManagerFragment.openItem(i, files, baseActivity);
        }
    }

    /**
     * Empty hook; it receives setUserVisible's flag, and false from refresh and from
     * pull-to-refresh.
     */
    protected void loadFiles(boolean userVisibleChanged) {
    }


    @Override
    public void showSortMenu(View parentView) {
        super.showSortMenu(parentView);

        // Index 0 is the sort toggle and index 1 is multi-choose; the popup reports the chosen
        // index, which the switch below dispatches on.
        String[] labels = new String[]{getString(R.string.sort_by_date), getString(R.string.multi_choose)};
        int[] icons = {R.drawable.icon_tool_sort_by_time, R.drawable.icon_tool_multiple_choice};
        // The label reads sort_by_date while sortType is 0 and sort_by_name otherwise.
        if (sortType == 0) {
            labels[0] = getString(R.string.sort_by_date);
            icons[0] = R.drawable.icon_tool_sort_by_time;
        } else {
            labels[0] = getString(R.string.sort_by_name);
            icons[0] = R.drawable.icon_tool_sort_by_time;
        }

        IconListPopup.show(baseActivity, parentView, labels, icons, new IconListPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int id) {
                switch (id) {
                    case 0://切换排序
                        // Toggles between sortType 0 ascending and sortType 3 descending; the
                        // descending state is the onCreate default.
                        if (sortType == 0) {
                            sortType = 3;
                            sortAscending = false;
                        } else {
                            sortType = 0;
                            sortAscending = true;
                        }

                        sortFiles();
                        break;
                    case 1://多选模式
                        onMultiChoose();
                        break;
                }

            }
        });
    }

    protected void sortFiles() {
        // The selection is keyed by position, so it is remapped to the selected files' new
        // indices after the reorder.
        Set<DiskFile> selected = Collections.newSetFromMap(new IdentityHashMap<DiskFile, Boolean>());
        // Captures the selected objects before sorting, because their indices are about to change.
        // Example: files [b,a,c] with positions {0,2} captures b and c; after sorting to [a,b,c]
        // the positions become {1,2}.
        for (int i : selectedPositions) {
            selected.add(files.get(i));
        }
        Collections.sort(files, FileSortComparator.create(sortType, sortAscending));
        selectedPositions.clear();
        for (int i = 0; i < files.size(); i++) {
            if (selected.contains(files.get(i))) {
                selectedPositions.add(i);
            }
        }
        refreshSelection();
    }


    /**
     * A negative i enters select mode without selecting anything, as startMultiChoose does.
     */
    protected void enterSelectMode(int i) {
        selectMode = true;
        if (i >= 0) {
            selectedPositions.add(i);
        }
        refreshSelection();
    }

    @Override
    public void setUserVisible(boolean visible) {
        // A visibility change triggers a reload, with the new visibility as the flag.
        loadFiles(visible);
    }



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_disk_classify;
    }

    protected void exitSelectMode() {
        selectMode = false;
        selectedPositions.clear();
        refreshSelection();
    }

    /**
     * Acts only in select mode. If every index is selected it clears them all; otherwise it
     * selects every index, so 3 files with {1} selected become {0,1,2}.
     */
    protected void toggleSelectAll() {
        if (selectMode) {
            if (selectedPositions.size() == files.size()) {
                selectedPositions.clear();
            } else {
                selectedPositions.clear();
                for (int i = 0; i < files.size(); i++) {
                    selectedPositions.add(i);
                }
            }
            refreshSelection();
        }
    }

    @Override
    public void onMultiChoose() {
        // Runs the base hook first, then this page's own select mode.
        super.onMultiChoose();
        startMultiChoose();
    }

    @Override
    public void onExitSelectMode() {
        super.onExitSelectMode();
        exitSelectMode();
    }

    @Override
    public void onToggleSelectAll() {
        super.onToggleSelectAll();
        toggleSelectAll();
    }

    @Override
    public String getDirPath() {
        return super.getDirPath();
    }

    @Override
    public void openSearch() {
        super.openSearch();
    }


    @Override
    public void onPrepare() {
        super.onPrepare();
    }

    /**
     * 适配器
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter reads files directly, so any change to the list needs a notifyDataSetChanged
        // before it shows.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files == null ? 0 : files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the ID, so IDs shift whenever files is reordered.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Row views are inflated once and then recycled; the ViewHolder in the tag saves
                // repeated findViewById lookups.
                if (convertView == null) {
                    convertView = View.inflate(baseActivity, R.layout.item_file_manager_default, null);
                    holder = new ViewHolder();
                    holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_file_item);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_file_name);
                    holder.infoLayout = (LinearLayout) convertView.findViewById(R.id.ll_file_infos);
                    holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_state_icon);
                    holder.dateText = (TextView) convertView.findViewById(R.id.tv_file_date);
                    holder.sizeText = (TextView) convertView.findViewById(R.id.tv_file_size);
                    holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select_file);
                    convertView.setTag(holder);
                } else {
                    holder = ((ViewHolder) convertView.getTag());
                }
                DiskFile df = files.get(position);
                FileManagerFragment.loadFileIcon(holder.iconView, df);

                holder.nameText.setText(df.getName());

                holder.sizeText.setText(StorageInfo.formatSizeWithPrecision(df.length(), 2));
                // A non-positive timestamp is shown as N/A instead of as a date.
                if (df.lastModified() > 0) {
                    holder.dateText.setText(dateFormat.format(new Date(df.lastModified())));
                } else {
                    holder.dateText.setText("N/A");
                }

                FileManagerFragment.loadStateIcon(holder.stateIcon, df);

                // The select icon has three looks: a selected or unselected checkbox in select
                // mode, and a multi-select button otherwise.
                if (selectMode) {
                    if (selectedPositions.contains(position)) {
                        holder.selectIcon.setImageResource(R.drawable.common_selected);
                    } else {
                        holder.selectIcon.setImageResource(R.drawable.common_unselected);
                    }
                } else {
                    holder.selectIcon.setImageResource(R.drawable.btn_multiselect);
                }

                // A listener is set on every bind, so a recycled row reports its current position
                // rather than the one it was inflated for. Tapping it outside select mode enters
                // select mode with this row selected.
                holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectMode) {
                            handleItemClick(position);
                        } else {
                            enterSelectMode(position);
                        }
                    }
                });


                return convertView;
            }

            /**
             * 视图缓存器
             */
            class ViewHolder {
                private LinearLayout itemLayout;
                private ImageView iconView;
                private TextView nameText;
                private LinearLayout infoLayout;
                private ImageView stateIcon;
                private TextView dateText;
                private TextView sizeText;
                private ImageView selectIcon;
            }
        };

        // ptrLayout comes from onViewCreated, which the fragment lifecycle runs before
        // onActivityCreated.
        ptrLayout.setAdapter(adapter);
        ptrLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 页脚不对应任何文件
                if (position < files.size()) {
                    handleItemClick(position);
                }
            }
        });
        ptrLayout.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long press is consumed by returning true even when nothing is done, so no
                // ordinary click fires after it.
                if (!selectMode && position < files.size()) {
                    enterSelectMode(position);
                }

                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts on sortType 3 in descending order, one of the two states the sort menu toggles
        // between.
        sortType = 3;
        sortAscending = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (PtrFrameLayout) view.findViewById(R.id.ptrfl_disk);
        MaterialHeader header = new MaterialHeader(baseActivity);
        // Ten dp of top padding, converted to pixels for this screen's density.
        header.setPadding(0, ScreenUtils2.dipToPixels(baseActivity, 10.0F), 0, 0);
        listView.setHeaderView(header);
        // Registered both as the header view and as a UI handler, so it receives pull progress and
        // animates.
        listView.addPtrUIHandler(header);
        listView.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadFiles(false);
            }
        });
        // Keeps the list in place while the header is pulled down.
        listView.setPinContent(true);
        ptrLayout = (ListView) view.findViewById(R.id.lv_disk);
        ptrLayout.setEmptyView(view.findViewById(R.id.tv_empty_view));
        // The footer is added here, before onActivityCreated attaches the adapter; its text starts
        // empty.
        View footerView = LayoutInflater.from(baseActivity).inflate(R.layout.item_file_manager_footerview, null);
        footerText = (TextView) footerView.findViewById(R.id.tv_footer);
        footerText.setText("");
        ptrLayout.addFooterView(footerView);
    }

    @Override
    public boolean onBackPressed() {
        // Consumes Back only to leave select mode; otherwise it returns false so the caller
        // handles it.
        boolean handled = false;
        if (selectMode) {
            exitSelectMode();
            handled = true;
        }
        return handled;
    }

    /**
     * Example: 2 of 10 files selected in select mode gives onProgress(2, 10) and options {true,
     * true, true, false}; exactly one selected also turns the fourth option on.
     */
    protected void refreshSelection() {
        adapter.notifyDataSetChanged();
        selectedFiles.clear();
        for (int i : selectedPositions) {
            selectedFiles.add(files.get(i));
        }
        Collections.sort(selectedFiles, FileSortComparator.create(sortType, sortAscending));
        // Without both a host listener and a tab controller, only the list and selectedFiles are
        // updated.
        if (hostListener != null && tabController != null) {
            if (selectMode) {
                hostListener.onModeChanged(1);
                tabController.onLoginStateChanged(false);
            } else {
                hostListener.onModeChanged(0);
                tabController.onLoginStateChanged(true);
            }

            // Publishes this page's list object to the base class, so later refreshes mutate the
            // same list that the base holds.
            super.selectedFiles = selectedFiles;
            hostListener.onProgress(selectedPositions.size(), files.size());

            boolean editable = selectedFiles.size() > 0;

            boolean[] options = new boolean[]{
                    editable,
                    editable,
                    editable,
                    selectedFiles.size() == 1
            };
            hostListener.onSelectionChanged(options);
        }


    }

    protected void startMultiChoose() {
        // -1 enters select mode with an empty selection.
        enterSelectMode(-1);
    }
}
