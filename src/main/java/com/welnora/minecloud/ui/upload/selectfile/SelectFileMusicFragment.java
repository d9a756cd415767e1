/*
 * Lets the user pick music files for upload from a flat list built out of date groups.
 * onViewCreated starts a scan on a pool thread that fills musicFilesByDate and the sorted
 * dateList, then calls onDataChanged, which posts to the UI thread. There clearSelection flattens
 * the groups into musicItems with buildLineList and refreshes through updateSelection. The
 * selection is a set of positions into musicItems, turned into files for the callback along with
 * the total row count, which also decides between the select-all and no-select title. onCreate has
 * to run first because it creates the selection collections.
 */
package com.welnora.minecloud.ui.upload.selectfile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.MediaScanner;
import com.welnora.minecloud.util.selectFile.MusicFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SelectFileMusicFragment extends SelectFileBaseFragment {

    private final String TAG = SelectFileMusicFragment.class.getSimpleName();

    private ListView listView;
    private BaseAdapter adapter;
    private Set<Integer> selectedPositions;
    /**
     * onCreate assigns a new ArrayList to this field, so this LinkedList is only the value held
     * before onCreate.
     */
    private List<File> selectedFiles = new LinkedList<File>();

    /**
     * Music files grouped under date string keys, filled on the scan thread; buildLineList casts
     * each value element to MusicFile.
     */
    private Map<String, List<File>> musicFilesByDate;
    /**
     * Keys of musicFilesByDate in the order given by MediaScanner.getSortedDates; this order sets
     * the row order.
     */
    private List<String> dateList;
    /**
     * The flattened rows the adapter shows; selectedPositions indexes into this list.
     */
    private List<MusicFile> musicItems;

    public static SelectFileBaseFragment newInstance() {
        SelectFileMusicFragment fragment = new SelectFileMusicFragment();
        return fragment;
    }

    private void clearSelection() {
        selectedPositions.clear();
        selectedFiles.clear();

        // Rows are rebuilt before updateSelection, so the callback count and the repaint use the
        // new rows and no old position is left pointing into them.
        buildLineList();
        updateSelection();
    }

    // Flattens the date-grouped music files into a single list, in date order.
    private void buildLineList() {
        // An existing list is cleared and reused, so the adapter keeps reading the same object.
        if (musicItems == null) {
            musicItems = new ArrayList<>();
        } else {
            musicItems.clear();
        }

        XLLog.log(TAG, "initLineList mMusicDateList size : " + (dateList != null ? dateList.size() : -1));

        if (dateList != null) {
            for (int i = 0; i < dateList.size(); i++) {
                String date = dateList.get(i);
                // A date with no entry in the map is skipped rather than failing.
                List<File> fileListPerData = musicFilesByDate.get(date);

                if (fileListPerData != null) {
                    for (File f : fileListPerData) {
                        // Each File must be a MusicFile or the cast throws ClassCastException.
                        // Example: dates d1 and d2 holding 2 and 1 files give rows 0 and 1 from d1
                        // and row 2 from d2.
                        musicItems.add((MusicFile) f);
                    }
                }
            }
        }
    }

    private void initAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return musicItems != null ? musicItems.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return musicItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                // A fresh row inflates the layout and caches its four child views in a ViewHolder
                // tag; a recycled row reuses that tag.
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_cloud_select_file_info, null);
                    viewHolder = new ViewHolder();
                    viewHolder.iconView = ButterKnife.findById(convertView, R.id.iv_file_icon);
                    viewHolder.nameView = ButterKnife.findById(convertView, R.id.tv_file_name);
                    viewHolder.dateView = ButterKnife.findById(convertView, R.id.tv_file_date);
                    viewHolder.checkBox = ButterKnife.findById(convertView, R.id.cb_select_file);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                MusicFile file = musicItems.get(position);
                XLLog.log(TAG, "position : " + position + " , " + file.toString());
                if (file.isDirectory()) {
                    viewHolder.iconView.setImageResource(R.drawable.query_dir_folder);
                } else {
                    viewHolder.iconView.setImageResource(FileTypeUtil.getIconResId(file.getName(), false));
                }

                viewHolder.nameView.setText(file.getName());

                // The detail line joins the modified time, the file's own formatted size and its
                // duration text, separated by full-width spaces.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
                String dateFormat = formatter.format(new Date(file.lastModified()));
                String sizeString = dateFormat + "　" + file.getFormattedSize() + "　" + file.getDurationText();

                viewHolder.dateView.setText("" + sizeString);

                // Set both ways on every bind, because a recycled row keeps the check state of the
                // row it last showed.
                if (selectedPositions.contains(position)) {
                    viewHolder.checkBox.setChecked(true);
                } else {
                    viewHolder.checkBox.setChecked(false);
                }

                return convertView;
            }

            class ViewHolder {
                ImageView iconView;
                TextView nameView;
                TextView dateView;
                CheckBox checkBox;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap toggles that position; updateSelection then re-derives the files and
                // repaints the check boxes.
                if (selectedPositions.contains(position)) {
                    selectedPositions.remove(position);
                } else {
                    selectedPositions.add(position);
                }
                updateSelection();
            }
        });
    }

    // Toggles between selecting all files and selecting none.
    @Override
    public void refreshSelection() {
        // With no rows built yet there is nothing to toggle, so only the title is reset.
        if (musicItems == null) {
            callback.setRightTitle(getString(R.string.cloud_all_select));
            return;
        }

        // Example: with 4 rows and 2 selected, positions 0 to 3 are added and all 4 are selected;
        // the next call finds 4 == 4 and clears them.
        if (selectedPositions.size() == musicItems.size()) {
            selectedPositions.clear();
        } else {
            for (int i = 0; i < musicItems.size(); i++) {
                selectedPositions.add(i);
            }
        }
        updateSelection();
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
    }

    @Override
    public void onDataChanged() {
        // This runs from the scan thread, so nothing is posted once the fragment is no longer
        // attached, and the posted task does nothing if the fragment is detached before it runs.
        if (getActivity() != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    // clearSelection also rebuilds musicItems from the new groups, so the rows
                    // change only here, on the UI thread.
                    clearSelection();

                    // Judged by dateList, so the toast shows when the scan returns no dates at
                    // all, whether null or empty.
                    if (dateList == null || dateList.size() == 0) {
                        ToastUtil2.showToast(getString(R.string.cloud_scan_none_music));
                    }
                }
            });
        }
    }

    public void updateSelection() {
        // Without rows the positions are discarded, so the loop below reads no row.
        if (musicItems == null) {
            selectedPositions.clear();
        }

        selectedFiles.clear();

        for (Integer i : selectedPositions) {
            selectedFiles.add(musicItems.get(i));
        }

        // The total passed with the selection is the number of flattened rows.
        callback.setSelectFiles(selectedFiles, musicItems.size());
        adapter.notifyDataSetChanged();

        // The title offers to deselect only when every row is checked and there is at least one; 5
        // of 5 shows the no-select text, 4 of 5 the select-all text.
        if (selectedPositions.size() > 0 && selectedPositions.size() == musicItems.size()) {
            callback.setRightTitle(getString(R.string.cloud_no_select));
        } else {
            callback.setRightTitle(getString(R.string.cloud_all_select));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both selection collections are created here, before the view and the scan exist, so the
        // later methods can use them.
        selectedPositions = new HashSet<>();
        selectedFiles = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the document picker, which supplies the lv_files_list ListView.
        View root = inflater.inflate(R.layout.fragment_cloud_select_doc, null);
        listView = (ListView) root.findViewById(R.id.lv_files_list);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // On first creation musicItems is null, so getCount returns 0 and the list stays empty
        // until onDataChanged builds the rows.
        initAdapter();

        // Scan music files in the background, then refresh the list on the UI thread.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Both group fields are written on the pool thread; onDataChanged then moves the
                // rest of the work to the UI thread.
                musicFilesByDate = MediaScanner.getMusicFilesByDate(activity);
                dateList = MediaScanner.getSortedDates(musicFilesByDate);

                onDataChanged();
            }
        });
    }
}
