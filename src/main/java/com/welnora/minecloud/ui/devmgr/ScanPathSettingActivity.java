/*
 * Lets the user choose which directories a connected device scans, in one of three modes: each
 * usable partition's OneCloud folder, each partition root, or a custom list kept in a RecyclerView
 * adapter. onCreate wires the views, restores custom items from a JSON file in app storage, then
 * asks the device for its current scan directories; showPaths infers the mode from that answer and
 * records it in savedMode. The three checkboxes act as one radio group through onCheckedChanged
 * and selectCheckBox, with selectedMode holding the index of the checked one. Leaving the page
 * writes the custom items back to the file and, when needed, confirms before sending the chosen
 * directories to the device.
 */
package com.welnora.minecloud.ui.devmgr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.remote.DevGetScanDirRequest;
import com.welnora.minecloud.device.protocol.remote.DevSetScanDirRequest;
import com.welnora.minecloud.ui2.adapter.ScanPathAdapter;
import com.welnora.minecloud.ui2.customview.ItemSpacingDecoration;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.ToastUtil2;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three mode constants double as indexes into checkBoxes, so their values must stay 0, 1 and 2
 * to match the array built in onCreate.
 */
@Deprecated
public class ScanPathSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String SCAN_PATH_FILE_NAME = "SCAN_PATH.txt";
    private static final int DEFAULT_PATH_MODE = 0;
    private static final int ALL_PATH_MODE = 1;
    private static final int CUSTOM_PATH_MODE = 2;

    private TextView defaultPathText;
    private TextView allPathText;

    private CheckBox[] checkBoxes;
    private View addNewPathView;
    private ScanPathAdapter pathAdapter;
    
    /**
     * Index of the checked mode, updated only by selectCheckBox; savedMode holds the mode reported
     * by the device so onBackPressed can tell whether anything changed.
     */
    private int selectedMode = DEFAULT_PATH_MODE;
    private int savedMode = selectedMode;

    /**
     * Maps a device path back to a display name by comparing it case-insensitively with each
     * partition's path, alone or with "/OneCloud" added. For a partition at "/mnt/sda1" labelled
     * "Disk1", the path "/MNT/SDA1/onecloud" yields "Disk1/OneCloud"; a path that matches no
     * partition yields null.
     */
    private String getPartitionLabel(List<DiskPartition> partitionList, String path) {
        for (DiskPartition partition : partitionList) {
            if (partition.getPath().equalsIgnoreCase(path)) {
                return partition.getLabel();
            } else if ((partition.getPath() + "/OneCloud").equalsIgnoreCase(path)) {
                return partition.getLabel() + "/OneCloud";
            }
        }
        return null;
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, ScanPathSettingActivity.class));
    }

    /**
     * Makes the checkboxes exclusive: the clicked one takes isChecked and becomes selectedMode,
     * and every other one is cleared. Each listener is detached during setChecked so these
     * programmatic changes do not re-enter onCheckedChanged.
     */
    private void selectCheckBox(CompoundButton buttonView, boolean isChecked) {
        CheckBox checkBox;
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBox = checkBoxes[i];
            checkBox.setOnCheckedChangeListener(null);
            if (checkBox == buttonView) {
                checkBox.setChecked(isChecked);
                selectedMode = i;
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Accepts null, so finally blocks can pass a stream that failed to open; a failing close is
     * only logged.
     */
    private void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares paths exactly and case-sensitively, unlike getPartitionLabel; a null items list
     * counts as containing nothing.
     */
    private boolean containsPath(List<ScanPathAdapter.PathItem> items, String path) {
        if (null != items) {
            for (ScanPathAdapter.PathItem item : items) {
                if (null != item.path && item.path.equals(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills both summary labels from the usable partitions and picks a mode from the device's path
     * list.
     */
    private void showPaths(List<String> list) {
        List<DiskPartition> partitionList = PartitionManager.getInstance().getUsablePartitions();
        if (null == partitionList || partitionList.isEmpty()) {
            // 没有分区，关闭页面
            finish();
            return;
        }
        // Labels are joined with commas and the trailing comma is removed; the early return above
        // guarantees at least one partition, so deleteCharAt never sees an empty builder. With
        // labels A and B this gives "A/OneCloud,B/OneCloud" and "A,B".
        StringBuilder defaultPaths = new StringBuilder();
        StringBuilder allPaths = new StringBuilder();
        for (DiskPartition partition : partitionList) {
            defaultPaths.append(partition.getLabel()).append("/OneCloud").append(",");
            allPaths.append(partition.getLabel()).append(",");
        }
        defaultPaths.deleteCharAt(defaultPaths.length() - 1);
        allPaths.deleteCharAt(allPaths.length() - 1);
        defaultPathText.setText(defaultPaths.toString());
        allPathText.setText(allPaths.toString());
        // A list no longer than the partition count is read as one of the fixed modes: if any path
        // contains "onecloud" in any case it is default mode, otherwise all. With two partitions,
        // ["/mnt/sda1/OneCloud"] selects default, while three paths select custom.
        if (list.size() <= partitionList.size()) {
            // 路径中包含 OneCloud 视为默认路径，否则视为全部路径
            boolean isDefault = false;
            for (String s : list) {
                if (s.toLowerCase().contains("onecloud")) {
                    isDefault = true;
                    break;
                }
            }
            if (isDefault) {
                onCheckedChanged(checkBoxes[DEFAULT_PATH_MODE], true);
            } else {
                onCheckedChanged(checkBoxes[ALL_PATH_MODE], true);
            }
        } else {
            List<ScanPathAdapter.PathItem> pathItems = new ArrayList<>();
            // Paths already restored from the local file are skipped, so the adapter holds each
            // path only once.
            for (String path : list) {
                if (containsPath(pathAdapter.getItems(), path)) {
                    continue;
                }
                ScanPathAdapter.PathItem pathItem = new ScanPathAdapter.PathItem();
                pathItem.path = path;
                pathItem.name = getPartitionLabel(partitionList, path);
                pathItems.add(pathItem);
            }
            pathAdapter.addAll(pathItems);
            onCheckedChanged(checkBoxes[CUSTOM_PATH_MODE], true);
        }
        // Records the mode that came from the device, so going back prompts when the user picked
        // a different one, or in custom mode, whose paths may have been edited.
        savedMode = selectedMode;
    }

    private void requestScanDirs() {
        // A zero error code with a response shows the paths; any failure shows the device's
        // message and closes the page, since there is no state to edit.
        DevGetScanDirRequest.getScanDirs(new DevGetScanDirRequest.ScanDirCallback() {
            @Override
            public void onResult(int errCode, String errMsg, DevGetScanDirRequest.GetScanDirResponse response) {
                if (errCode == 0 && null != response) {
                    showPaths(response.paths);
                } else {
                    ToastUtil2.show(errMsg);
                    finish();
                }
            }
        });
    }

    /**
     * Rebuilds the directory list from whichever checkbox is checked; the default and all modes
     * use the partitions as they are now, not as they were when the page opened.
     */
    private void saveScanDirs() {
        List<String> dirs = new ArrayList<>();
        if (checkBoxes[DEFAULT_PATH_MODE].isChecked()) {
            List<DiskPartition> partitionList = PartitionManager.getInstance().getUsablePartitions();
            for (DiskPartition partition : partitionList) {
                dirs.add(partition.getPath() + "/OneCloud");
            }
        } else if (checkBoxes[ALL_PATH_MODE].isChecked()) {
            List<DiskPartition> partitionList = PartitionManager.getInstance().getUsablePartitions();
            for (DiskPartition partition : partitionList) {
                dirs.add(partition.getPath());
            }
        } else {
            List<ScanPathAdapter.PathItem> pathList = pathAdapter.getItems();
            if (null != pathList) {
                for (ScanPathAdapter.PathItem item : pathList) {
                    dirs.add(item.path);
                }
            }
        }
        // On success the page closes through the superclass handler, bypassing this class's
        // onBackPressed so the confirm dialog is not shown again; on failure the page stays open
        // for another try.
        DevSetScanDirRequest.setScanDirs(dirs, new DevSetScanDirRequest.SetScanDirCallback() {
            @Override
            public void onResult(int errCode, String errMsg) {
                if (errCode == 0) {
                    ToastUtil2.show(getString(R.string.scan_path_setting_save_success));
                    ScanPathSettingActivity.super.onBackPressed();
                } else {
                    ToastUtil2.show(errMsg);
                }
            }
        });
    }

    // 读取本地保存的自定义路径
    public void loadSavedPaths() {
        // The whole file is read in one call sized by available(), then parsed by Gson as an array
        // of items; read, I/O and JSON errors are only logged, leaving the adapter as it was.
        File scanPathFile = new File(getFilesDir(), SCAN_PATH_FILE_NAME);
        if (scanPathFile.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(scanPathFile);
                byte[] buff = new byte[inputStream.available()];
                inputStream.read(buff);
                String json = new String(buff);
                ScanPathAdapter.PathItem[] items = new Gson().fromJson(json, ScanPathAdapter.PathItem[].class);
                pathAdapter.addAll(Arrays.asList(items));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(inputStream);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The custom items are written to the file on every back press, before the dialog, so they
        // persist whether or not the user then confirms.
        List<ScanPathAdapter.PathItem> pathItems = pathAdapter.getItems();
        String json = new Gson().toJson(pathItems);
        File scanPathFile = new File(getFilesDir(), SCAN_PATH_FILE_NAME);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(scanPathFile);
            outputStream.write(json.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(outputStream);
        }
        // The dialog appears when the mode differs from the device's, or always in custom mode,
        // where the list may have been edited. Both buttons close through the superclass handler,
        // and only the right one sends the directories first.
        if (savedMode != selectedMode || selectedMode == CUSTOM_PATH_MODE) {
            ConfirmDialog2 dialog2 = new ConfirmDialog2(this);
            dialog2.setContentRes(R.string.scan_path_change_dialog_content);
            dialog2.setRightButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    saveScanDirs();
                }
            });
            dialog2.setLeftButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ScanPathSettingActivity.super.onBackPressed();
                }
            });
            dialog2.setContentGravity(Gravity.CENTER_HORIZONTAL);
            dialog2.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Tapping the already selected mode cannot clear it: the box is forced back on with its
        // listener detached, so one mode always stays checked.
        if (buttonView.getId() == checkBoxes[selectedMode].getId()) {
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(true);
            buttonView.setOnCheckedChangeListener(this);
        } else {
            selectCheckBox(buttonView, isChecked);
            // Adding and editing custom paths are allowed only while custom mode is selected.
            addNewPathView.setEnabled(selectedMode == CUSTOM_PATH_MODE);
            pathAdapter.setEditable(selectedMode == CUSTOM_PATH_MODE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.default_path_layout:
                // Tapping a row toggles its checkbox, which then goes through onCheckedChanged
                // like a direct tap on the box.
                checkBoxes[DEFAULT_PATH_MODE].toggle();
                break;
            case R.id.all_path_layout:
                checkBoxes[ALL_PATH_MODE].toggle();
                break;
            case R.id.custom_path_layout:
                checkBoxes[CUSTOM_PATH_MODE].toggle();
                break;
            case R.id.add_new_path:
                // Appends one item whose name and path end with the current item count, so with
                // two items present the new name is "i: 2".
                ScanPathAdapter.PathItem pathItem = new ScanPathAdapter.PathItem();
                pathItem.name = "i: " + pathAdapter.getItemCount();
                pathItem.path = " IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII " + pathAdapter.getItemCount();
                List<ScanPathAdapter.PathItem> pathItems = new ArrayList<>();
                pathItems.add(pathItem);
                pathAdapter.addAll(pathItems);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_path_setting);

        findViewById(R.id.btn_back).setOnClickListener(this);

        View defaultPathView = findViewById(R.id.default_path_layout);
        defaultPathView.setOnClickListener(this);

        View allPathView = findViewById(R.id.all_path_layout);
        allPathView.setOnClickListener(this);

        View customPathView = findViewById(R.id.custom_path_layout);
        customPathView.setOnClickListener(this);

        defaultPathText = (TextView) findViewById(R.id.default_path);
        allPathText = (TextView) findViewById(R.id.all_path);

        // Each checkbox is looked up inside its own row and stored at the index of its mode
        // constant.
        checkBoxes = new CheckBox[3];
        checkBoxes[DEFAULT_PATH_MODE] = (CheckBox) defaultPathView.findViewById(R.id.checkbox_default);
        checkBoxes[DEFAULT_PATH_MODE].setOnCheckedChangeListener(this);

        checkBoxes[ALL_PATH_MODE] = (CheckBox) allPathView.findViewById(R.id.checkbox_all);
        checkBoxes[ALL_PATH_MODE].setOnCheckedChangeListener(this);

        checkBoxes[CUSTOM_PATH_MODE] = (CheckBox) customPathView.findViewById(R.id.checkbox_custom);
        checkBoxes[CUSTOM_PATH_MODE].setOnCheckedChangeListener(this);

        addNewPathView = findViewById(R.id.add_new_path);
        addNewPathView.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.new_path_recycler_view);
        pathAdapter = new ScanPathAdapter();
        recyclerView.setAdapter(pathAdapter);
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Local items are loaded before the device request, so showPaths can skip device paths
        // that are already in the adapter.
        loadSavedPaths();
        requestScanDirs();
    }
}
