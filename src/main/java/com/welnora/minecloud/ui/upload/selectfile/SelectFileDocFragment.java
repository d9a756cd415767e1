/*
 * Lets the user pick document files for upload from a list. The constructor takes the scanner's
 * cached document list so rows can show at once. onViewCreated then starts a rescan on a pool
 * thread, swaps the new list in on the UI thread and calls onDataChanged, which drops the
 * selection and hides the loading indicator. The selection is kept as a set of list positions;
 * updateSelection turns it into File objects, hands them and the total count to the callback,
 * repaints the rows and sets the select-all title. onCreate must run before any of this, since it
 * creates both selection collections.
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
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.DocScanner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SelectFileDocFragment extends SelectFileBaseFragment {

    private final String TAG = SelectFileDocFragment.class.getSimpleName();

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Indexes into docFiles of the checked rows; they only mean something for the current
     * docFiles, which is why a new scan result clears them.
     */
    private Set<Integer> selectedPositions;
    /**
     * Derived from selectedPositions by updateSelection and handed to the callback.
     */
    private List<File> selectedFiles;
    /**
     * May be null when the scanner has nothing; getCount then reports 0, so the adapter asks for
     * no rows.
     */
    private List<File> docFiles;

    public SelectFileDocFragment() {
        // Starts from whatever the shared DocScanner already holds, so rows from an earlier scan
        // can show before the rescan in onViewCreated finishes.
        docFiles = DocScanner.getInstance().getFiles();
    }

    public static SelectFileBaseFragment newInstance() {
        SelectFileDocFragment fragment = new SelectFileDocFragment();
        return fragment;
    }

    /**
     * Empties both selection collections, then runs updateSelection so the callback sees an empty
     * selection and the rows lose their checks.
     */
    private void clearSelection(){
        selectedPositions.clear();
        selectedFiles.clear();
        updateSelection();
    }

    private void initAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return docFiles != null ? docFiles.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return docFiles.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row position doubles as its id, so ids do not follow a file across a rescan.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                // A fresh row inflates the layout and caches its four child views in a ViewHolder
                // tag; a recycled row reuses that tag instead of looking the views up again.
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

                File file = docFiles.get(position);
                if (file.isDirectory()) {
                    viewHolder.iconView.setImageResource(R.drawable.query_dir_folder);
                } else {
                    viewHolder.iconView.setImageResource(FileTypeUtil.getIconResId(file.getName(), false));
                }

                viewHolder.nameView.setText(file.getName());

                // The modified time is shown as year/month/day hours:minutes with English locale
                // formatting, then a full-width space and the size formatted by StorageInfo with
                // precision 2.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
                String dateFormat = formatter.format(new Date(file.lastModified()));
                String sizeString = dateFormat + "　" + StorageInfo.formatSizeWithPrecision(file.length(), 2);
                viewHolder.dateView.setText(sizeString);

                // Set both ways on every bind, because a recycled row still carries the check
                // state of the row it last showed.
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
                // A tap toggles that position in the set; updateSelection then re-derives the
                // files and repaints the check boxes.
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
        // With no list there is nothing to toggle, so only the title is reset to the select-all
        // text.
        if (docFiles == null){
            callback.setRightTitle(getString(R.string.cloud_all_select));
            return;
        }

        // Example: with 3 files and 1 selected, positions 0 to 2 are added and the set holds all
        // 3; the next call finds 3 == 3 and clears it. An empty list has 0 == 0, so it takes the
        // clear branch.
        if(selectedPositions.size() == docFiles.size()){
            selectedPositions.clear();
        }else {
            for (int i = 0; i < docFiles.size(); i++) {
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
        // This runs once a scan has finished, so nothing is done once the fragment is no longer
        // attached.
        if (getActivity() != null) {
            // Activity.runOnUiThread runs the task at once when already on the UI thread, as it is
            // when called from the scan's posted task.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Positions refer to the old list, so they are dropped; keeping them could
                    // index past the end of a shorter new list in updateSelection.
                    clearSelection();
                    activity.dismissLoading();
                    if (docFiles == null || docFiles.size() == 0) {
                        ToastUtil2.showToast(getString(R.string.cloud_scan_none_doc));
                    }
                }
            });
        }
    }

    /**
     * With no list the positions are discarded first, so the loop below does not index a null
     * list.
     */
    public void updateSelection(){
        if (docFiles == null){
            selectedPositions.clear();
        }
        selectedFiles.clear();
        for (Integer i : selectedPositions){
            selectedFiles.add(docFiles.get(i));
        }
        // The total count sent with the selection is 0 when there is no list.
        int count = docFiles != null ? docFiles.size() : 0;
        callback.setSelectFiles(selectedFiles, count);
        adapter.notifyDataSetChanged();


        // The title offers to deselect only when every row is checked and there is at least one: 3
        // of 3 checked shows the no-select text, while 0 of 0 or 2 of 3 show the select-all text.
        if(selectedPositions.size() > 0 && selectedPositions.size() == count){
            callback.setRightTitle(getString(R.string.cloud_no_select));
        }else{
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

        // Both selection collections are created here, before the view exists, so initAdapter and
        // updateSelection can use them.
        selectedPositions = new HashSet<>();
        selectedFiles = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from container are not applied to the
        // root.
        View root = inflater.inflate(R.layout.fragment_cloud_select_doc, null);
        listView = (ListView) root.findViewById(R.id.lv_files_list);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initAdapter();

        // A missing or empty cached list shows a loading indicator that onDataChanged dismisses;
        // otherwise the cached rows and title are set at once.
        if (docFiles == null || docFiles.size() < 1) {
            activity.showLoading(getString(R.string.scanning_phone_doc_file), true);
        } else {
            updateSelection();
        }

        // Rescan documents in the background, then refresh the list on the UI thread.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Scanned on the pool thread; the list is replaced on the UI thread, where
                // onDataChanged clears the selection and finishes the refresh.
                final List<File> files = DocScanner.getInstance().scanDocuments();
                // Logs -1 when the scanner returns null, to tell that apart from an empty result.
                XLLog.log(TAG, "mLocalDocFiles size : " + (files != null ? files.size() : -1));
                // The result is dropped if the fragment has lost its activity during the scan.
                if (getActivity() != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Assigned on the UI thread, so the adapter reads the list only from
                            // the thread it is replaced on.
                            docFiles = files;
                            onDataChanged();
                        }
                    });
                }
            }
        });
    }
}
