/*
 * Opens a screen that lists one backup directory through a PathSelectorFragment configured for
 * viewing only, with a chosen file pinned by the sort comparator. start refuses to launch when no
 * device is selected. onCreate builds the title bar and then the selector from the intent's
 * directory path and file name. Tapping a file opens it through DiskDirInfoFragment. Back presses
 * go to the selector first, so they step up a folder before leaving the screen, with the title
 * following the selector's current name.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.ui.cstorage.pathselector.AdapterItem;
import com.welnora.minecloud.ui.cstorage.pathselector.PathSelectorFragment;
import com.welnora.minecloud.ui.cstorage.pathselector.PathSelectorListener;
import com.welnora.minecloud.ui.cstorage.sort.PinnedPathComparator;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskDirInfoFragment;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one backup directory read-only, with the given file pinned by the comparator. No row has
 * a checkbox; folders can still be entered.
 */
public class ShowBackupFileActivity extends BaseActivity {

    /**
     * Intent extra keys written by start and read back in setupPathSelector.
     */
    public static final String KEY_DATA_DIR_PATH = "sbf_data_dir_path";
    public static final String KEY_DATA_FILE_NAME = "sbf_data_file_name";

    private TextView titleView;

    /**
     * 路径选择器fragment
     */
    private PathSelectorFragment pathSelector;

    /**
     * Without a current device only a toast is shown and no activity is started.
     */
    public static void start(Context context, String dirPath, String fileName) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent intent = new Intent(context, ShowBackupFileActivity.class);
            intent.putExtra(KEY_DATA_DIR_PATH, dirPath);
            intent.putExtra(KEY_DATA_FILE_NAME, fileName);
            context.startActivity(intent);
        }
    }

    /**
     * The title starts empty and is filled once the directory path is known; btn_back is routed to
     * this activity's onClick.
     */
    private void initTitleBar() {
        ButterKnife.findById(this, R.id.btn_back).setOnClickListener(this);
        titleView = ButterKnife.findById(this, R.id.tv_title);
        titleView.setText("");
    }

    /**
     * 加载选择路径的fragment
     */
    private void setupPathSelector() {
        try {

            Intent intent = getIntent();
            // Both extras are null when the intent lacks them.
            String dirPath = intent.getStringExtra(KEY_DATA_DIR_PATH);
            String fileName = intent.getStringExtra(KEY_DATA_FILE_NAME);
            try {
                // The title is the text after the last separator; with no separator lastIndexOf
                // gives -1 and the whole path is used. A null path throws here, and the catch
                // leaves the title empty while setup carries on.
                int index = dirPath.lastIndexOf(PathSelectorFragment.SEPARATOR);
                titleView.setText(dirPath.substring(index + 1, dirPath.length()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            pathSelector = new PathSelectorFragment();
            // View only: no row shows a checkbox and no selection is kept.
            pathSelector.setShowFolders(false);
            pathSelector.setSelectionEnabled(false);
            pathSelector.setShowDisks(false);
            pathSelector.setShowPartitions(false);
            pathSelector.setShowOthers(false);
            pathSelector.setRootPath(dirPath);

            // The comparator receives the file's full path, built from the root path, the
            // separator and the file name.
            pathSelector.setSortComparator(new PinnedPathComparator(dirPath + PathSelectorFragment.SEPARATOR + fileName));

            trans.replace(R.id.layout_path_selector, pathSelector);
            // commit only schedules the transaction, so the listener set just below is in place
            // before the fragment is attached.
            trans.commit();

            pathSelector.setPathSelectorListener(new PathSelectorListener() {

                @Override
                public void onItemAction(AdapterItem sourceItem, List<String> selectedPath, boolean checked, boolean overLimit) {
                }

                @Override
                public void onItemClick(AdapterItem item, View view, int position) {
                    // Only file rows that carry a DiskFile are opened; the file is passed as a
                    // one-element list with index 0.
                    if(item.type == AdapterItem.TYPE_FILE) {
                        if(item.diskFile != null) {
                            List<DiskFile> data = new ArrayList<>();
                            data.add(item.diskFile);
                            DiskDirInfoFragment.openFile(0, data, activity);
                        }
                    }
                }

                @Override
                public void onPathListChanged(int type, List<AdapterItem> selectItems) {
                    // Only for type 2 does the title follow the selector's current name.
                    if(type == 2) {
                        titleView.setText(pathSelector.getCurrentName());
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The selector gets the press first; true means it handled it, so only the title is
            // refreshed and the screen stays. If anything throws here, for example when setup
            // failed and pathSelector is null, the error is logged and the press has no effect.
            if(pathSelector.onBackPressed()) {
                titleView.setText(pathSelector.getCurrentName());
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            XLLog.e(TAG, "backup path choice aty exception-->" + ex.toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // The title-bar back button takes the same path as the hardware back key,
                // including stepping up a folder.
                onBackPressed();
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_backup_file);
        // initTitleBar must run first because setupPathSelector writes to titleView, which is only
        // assigned there.
        initTitleBar();
        setupPathSelector();
    }
}
