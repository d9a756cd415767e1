/*
 * Shows one category of cloud-disk files in a pull-to-refresh list and runs a multi-select mode
 * over it. The files list holds the data, and the selection is kept as indices into that list in
 * selectedPositions. Every selection change goes through notifySelectionChanged, which redraws the
 * adapter, rebuilds the sorted selectedFiles2 from those indices, and pushes counts, bottom-bar
 * mode and action flags to the host. Views are wired in onViewCreated and the adapter in
 * onActivityCreated, which runs afterwards, so both must exist before any selection or sort call.
 * The sort menu flips between two comparator settings and re-sorts the list in place.
 */
package com.welnora.minecloud.ui.cloud;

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
import com.welnora.minecloud.ui.cloud.diskdir.FileManagerFragment;
import com.welnora.minecloud.ui.cloud.diskdir.FileSortComparator;
import com.welnora.minecloud.ui.dialog.PopupMenuDialog;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.FileSizeUtil;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 云盘分类文件基类
 */
public abstract class DiskClassifyFragment extends FilesBaseFragment {

    /**
     * Backing data for the adapter. Selection indices point into this list, so any reordering or
     * replacement must clear selectedPositions first.
     */
    protected List<DiskFile> files = new ArrayList<DiskFile>();
    /**
     * Indices into files of the checked rows. Being a set, adding the same row twice still leaves
     * one entry.
     */
    protected Set<Integer> selectedPositions = new HashSet<Integer>();
    /**
     * Rebuilt from selectedPositions on each notifySelectionChanged and handed to the base class
     * as selectedFiles. That field then refers to this same list object, so later rebuilds change
     * what it holds.
     */
    protected List<DiskFile> selectedFiles2 = new LinkedList<DiskFile>();
    /**
     * True while the multi-select UI is shown. It is separate from the inherited selectMode, which
     * here holds the sort setting.
     */
    protected boolean selectMode2;
    protected PtrFrameLayout refreshLayout;
    protected ListView listView;
    protected TextView footerText;
    protected BaseAdapter adapter;

    /**
     * Month, day and hour are not zero-padded. The instance is shared by every getView call.
     */
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d H:mm");

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_disk_classify;
    }


    /**
     * Menu item 0 toggles the sort and item 1 starts multi-select. The first label depends on
     * selectMode: 0 shows the time-sort entry, anything else the name-sort entry, and both use the
     * same icon.
     */
    @Override
    public void showSortPopup(View parent) {
        super.showSortPopup(parent);
        String[] titles = {"按时间排序", "多选"};
        int[] icons = {R.drawable.icon_tool_sort_by_time, R.drawable.icon_tool_multiple_choice};
        if (selectMode == 0) {
            titles[0] = "按时间排序";
            icons[0] = R.drawable.icon_tool_sort_by_time;
        } else {
            titles[0] = "按名称排序";
            icons[0] = R.drawable.icon_tool_sort_by_time;
        }
        PopupMenuDialog.show(baseActivity, parent, titles, icons, new PopupMenuDialog.MenuItemListener() {

            @Override
            public void onItemClick(int index) {
                switch (index) {
                    case 0:
                        // Toggles between the pairs (selectMode 0, enabled true) and (selectMode
                        // 3, enabled false), the second being the pair set in onCreate.
                        // refreshOnVisible then re-sorts with the new pair.
                        if (selectMode == 0) {
                            selectMode = 3;
                            enabled = false;
                        } else {
                            selectMode = 0;
                            enabled = true;
                        }
                        refreshOnVisible();
                        break;
                    case 1:
                        onPrepare();
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Empty here. onRefresh, loadData and the pull-to-refresh handler all call it, so it is the
     * single hook for reloading files.
     */
    protected void refreshIfReady(boolean showRefresh) {

    }

    /**
     * A negative position enters select mode without checking any row, as clearSelection does with
     * -1.
     */
    protected void enterSelectMode(int position) {
        selectMode2 = true;
        if (position >= 0)
            selectedPositions.add(position);
        notifySelectionChanged();
    }

    @Override
    public void onRefresh(boolean showLoad) {
        refreshIfReady(showLoad);
    }

    @Override
    protected void loadData() {
        super.loadData();
        refreshIfReady(false);
    }

    /**
     * Sorting reorders files, so the selection by index is cleared first.
     */
    protected void refreshOnVisible() {
        // 排序
        selectedPositions.clear();
        // The comparator comes from the current sort pair, the same one notifySelectionChanged
        // uses to order selectedFiles2.
        Collections.sort(files, FileSortComparator.getComparator(selectMode, enabled));
        notifySelectionChanged();
    }

    /**
     * Outside select mode a tap opens the file at that index instead of selecting it.
     */
    protected void toggleSelect(int pos) {
        if (selectMode2) {
            if (selectedPositions.contains(pos)) {
                // Set.remove takes an Object, so pos is boxed and removed by value, not used as an
                // index.
                selectedPositions.remove(pos);
            } else {
                selectedPositions.add(pos);
            }
            notifySelectionChanged();
        } else {
            FileManagerFragment.openFile(pos, files, baseActivity);
        }
    }

    protected void exitSelectMode() {
        selectMode2 = false;
        selectedPositions.clear();
        notifySelectionChanged();
    }

    /**
     * Works as a select-all/deselect-all switch. With 5 files and 3 checked, all 5 end up checked;
     * with 5 of 5 checked, none remain. An empty list counts as fully selected and just clears.
     * Nothing happens outside select mode.
     */
    protected void toggleSelectAll() {
        if (selectMode2) {
            boolean selectAll = selectedPositions.size() == files.size();
            if (selectAll) {
                selectedPositions.clear();
            } else {
                selectedPositions.clear();
                for (int i = 0; i < files.size(); i++) {
                    selectedPositions.add(i);
                }
            }
            notifySelectionChanged();
        }
    }

    /**
     * Reached from the multi-select menu item; it puts the list into select mode with nothing
     * checked.
     */
    @Override
    public void onPrepare() {
        super.onPrepare();
        clearSelection();
    }

    /**
     * After a file operation finishes, select mode is left and the checks are dropped.
     */
    @Override
    public void onFileOpDone() {
        super.onFileOpDone();
        exitSelectMode();
    }

    /**
     * Routed to the select-all toggle rather than to a plain clear.
     */
    @Override
    public void onSelectionClear() {
        super.onSelectionClear();
        toggleSelectAll();
    }

    @Override
    public String getCurrentDir() {
        return super.getCurrentDir();
    }

    /**
     * adapter is created only in onActivityCreated, so this must not run earlier. Every index in
     * selectedPositions must still be valid in files, or get throws.
     */
    protected void notifySelectionChanged() {
        adapter.notifyDataSetChanged();

        selectedFiles2.clear();
        for (int pos : selectedPositions) {
            selectedFiles2.add(files.get(pos));
        }
        // Selected files are ordered with the list's comparator, not in the set's iteration order.
        Collections.sort(selectedFiles2, FileSortComparator.getComparator(selectMode, enabled));

        // Host updates are skipped when listener or hostActivity is missing, but the local list is
        // still rebuilt.
        if (listener != null && hostActivity != null) {
            if (selectMode2) {
                listener.setBottomStatus(1);
                hostActivity.setNormalMode(false);
            } else {
                listener.setBottomStatus(0);
                hostActivity.setNormalMode(true);
            }
            selectedFiles = selectedFiles2;
            listener.setSelectCount(selectedPositions.size(), files.size());
            boolean isSelected = selectedFiles2.size() > 0;
            boolean isSelectOnlyOneFile = selectedFiles2.size() == 1;
            // The first three actions are enabled when anything is selected and the fourth only
            // for exactly one file. 2 selected gives {true, true, true, false}, 1 gives all true,
            // 0 gives all false.
            listener.setActionsEnabled(new boolean[] { isSelected, isSelected, isSelected, isSelectOnlyOneFile });
        }
    }

    @Override
    public void onDataRefresh() {
        super.onDataRefresh();
    }

    /**
     * Enters select mode with no row checked; the -1 position skips the add.
     */
    protected void clearSelection() {
        enterSelectMode(-1);
    }

    @Override
    public void openFile() {
        super.openFile();
    }

    /**
     * While selecting, back leaves select mode and is consumed. Otherwise it returns false so the
     * caller handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (selectMode2) {
            exitSelectMode();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter reads files and selectedPositions directly, so each notifyDataSetChanged
        // shows whatever those fields hold at that moment.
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
                return position;
            }


            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                // A row is inflated once and its ViewHolder is stored as the tag. The else branch
                // reuses a recycled row and skips the findViewById lookups.
                if (convertView == null) {
                    convertView = View.inflate(baseActivity, R.layout.item_file_manager_default, null);
                    holder = new ViewHolder();
                    holder.fileItem = (LinearLayout) convertView.findViewById(R.id.ll_file_item);
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_file_name);
                    holder.infos = (LinearLayout) convertView.findViewById(R.id.ll_file_infos);
                    holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_state_icon);
                    holder.date = (TextView) convertView.findViewById(R.id.tv_file_date);
                    holder.size = (TextView) convertView.findViewById(R.id.tv_file_size);
                    holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select_file);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                DiskFile file = files.get(position);
                FileManagerFragment.loadFileIcon(holder.icon, file);
                holder.name.setText(file.getName());
                holder.size.setText(FileSizeUtil.formatSize(file.length(), 2));
                // Non-positive timestamps show N/A instead of a date near the epoch.
                if (file.lastModified() > 0)
                    holder.date.setText(dateFormat.format(new Date(file.lastModified())));
                else
                    holder.date.setText("N/A");
                FileManagerFragment.loadThumbnail(holder.stateIcon, file);
                // The select icon has three looks: checked or unchecked in select mode, and the
                // multi-select button otherwise.
                if (selectMode2) {
                    if (selectedPositions.contains(position)) {
                        holder.selectIcon.setImageResource(R.drawable.common_selected);
                    } else {
                        holder.selectIcon.setImageResource(R.drawable.common_unselected);
                    }
                } else {
                    holder.selectIcon.setImageResource(R.drawable.btn_multiselect);
                }

                // The listener is replaced on every bind, because a recycled row would otherwise
                // keep the position of the row it last showed.
                holder.selectIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (selectMode2) {
                            toggleSelect(position);
                        } else {
                            enterSelectMode(position);
                        }
                    }
                });
                return convertView;
            }

            class ViewHolder {
                private LinearLayout fileItem;
                private ImageView icon;
                private TextView name;
                private LinearLayout infos;
                private ImageView stateIcon;
                private TextView date;

                private TextView size;
                private ImageView selectIcon;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                // The footer added in onViewCreated sits at position files.size(), so taps on it
                // are ignored here.
                if (pos >= files.size())
                    return;
                toggleSelect(pos);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> av, View view, int pos, long id) {
                if (!selectMode2 && pos < files.size()) {
                    enterSelectMode(pos);
                }
                // Returns true even when nothing happens, so the long press is consumed and no
                // click follows it.
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with the (3, false) sort pair, which showSortPopup toggles away from first.
        selectMode = 3;
        enabled = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (PtrFrameLayout) view.findViewById(R.id.ptrfl_disk);
        // header
        final MaterialHeader materialHeader = new MaterialHeader(baseActivity);
        materialHeader.setPadding(0, DensityUtil.dp2px(baseActivity, 10.0F), 0, 0);
        // The material header is both the header view and a UI handler, so it animates with the
        // pull. Pulling down calls refreshIfReady(false).
        refreshLayout.setHeaderView(materialHeader);
        refreshLayout.addPtrUIHandler(materialHeader);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshIfReady(false);
            }
        });
        // Keeps the content in place while the header is pulled, instead of sliding it down.
        refreshLayout.setPinContent(true);

        // listView is set here, before onActivityCreated attaches the adapter to it.
        listView = (ListView) view.findViewById(R.id.lv_disk);
        listView.setEmptyView(view.findViewById(R.id.tv_empty_view));
        View footerView = LayoutInflater.from(baseActivity).inflate(R.layout.item_file_manager_footerview, null);
        footerText = (TextView) footerView.findViewById(R.id.tv_footer);
        footerText.setText("");
        // The footer is added before setAdapter runs in onActivityCreated, which older ListView
        // versions require. Its text starts empty.
        listView.addFooterView(footerView);
    }

}
