/*
 * Lets the user choose which directories the current device scans: each partition's OneCloud
 * folder, each whole partition, or a custom list of paths. On creation it asks the device for its
 * current scan directories and also reads a locally stored JSON list of custom paths into the
 * adapter. The device reply reaches showPaths, which picks the mode and records it as the saved
 * baseline. The three check boxes behave as a radio group through onCheckedChanged and
 * syncCheckBoxes, with selectedType as their shared index. Leaving writes the adapter items back
 * to the local file and, when the mode changed or is custom, asks whether to send the chosen list
 * to the device first.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.remote.DevGetScanDirRequest;
import com.welnora.minecloud.device.protocol.remote.DevSetScanDirRequest;
import com.welnora.minecloud.ui.adapter.PathAdapter;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.view.SpaceItemDecoration;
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
 * 扫描目录设置页面
 */
@Deprecated
public class ScanPathSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Name of the file under getFilesDir() that holds the custom path items as a JSON array.
     * loadSavedPaths reads it and onBackPressed overwrites it.
     */
    private static final String SCAN_PATH_FILE = "SCAN_PATH.txt";
    /**
     * The three TYPE values double as indexes into checkBoxes, so they must stay 0 to 2 and match
     * that array's length of 3.
     */
    private final static int TYPE_DEFAULT = 0;
    private final static int TYPE_ALL = 1;
    private final static int TYPE_CUSTOM = 2;
    /**
     * Index of the checked box; only syncCheckBoxes assigns it.
     */
    private int selectedType = TYPE_DEFAULT;
    /**
     * Mode derived from the device reply, set at the end of showPaths; onBackPressed compares
     * selectedType with it to decide whether to prompt.
     */
    private int savedSelectedType = selectedType; // 保存的类型
    private TextView defaultPathView;
    private TextView allPathView;
    private PathAdapter pathAdapter;
    private View addPathButton;
    private CheckBox[] checkBoxes;

    /**
     * 根据路径获取名称
     */
    private String findPartitionLabel(List<DiskPartition> paths, String target) {
        // Compares case-insensitively against either a partition root or its OneCloud subfolder,
        // and the first match wins. For example, path "/mnt/sda1" with label "Disk1" and target
        // "/mnt/SDA1/onecloud" gives "Disk1/OneCloud". Returns null when no partition matches.
        for (DiskPartition p : paths) {
            if (p.getPath().equalsIgnoreCase(target)) {
                return p.getLabel();
            } else if ((p.getPath() + "/OneCloud").equalsIgnoreCase(target)) {
                return p.getLabel() + "/OneCloud";
            }
        }

        return null;
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, ScanPathSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_path_setting);
        findViewById(R.id.btn_back).setOnClickListener(this);

        View defaultLayout = findViewById(R.id.default_path_layout);
        defaultLayout.setOnClickListener(this);
        View allLayout = findViewById(R.id.all_path_layout);
        allLayout.setOnClickListener(this);
        View customLayout = findViewById(R.id.custom_path_layout);
        customLayout.setOnClickListener(this);
        defaultPathView = (TextView) findViewById(R.id.default_path);
        allPathView = (TextView) findViewById(R.id.all_path);
        // Sized to 3 so that each TYPE constant indexes its own box.
        checkBoxes = new CheckBox[3];
        checkBoxes[TYPE_DEFAULT] = (CheckBox) defaultLayout.findViewById(R.id.checkbox_default);
        checkBoxes[TYPE_DEFAULT].setOnCheckedChangeListener(this);
        checkBoxes[TYPE_ALL] = (CheckBox) allLayout.findViewById(R.id.checkbox_all);
        checkBoxes[TYPE_ALL].setOnCheckedChangeListener(this);
        checkBoxes[TYPE_CUSTOM] = (CheckBox) customLayout.findViewById(R.id.checkbox_custom);
        checkBoxes[TYPE_CUSTOM].setOnCheckedChangeListener(this);


        addPathButton = findViewById(R.id.add_new_path);
        addPathButton.setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.new_path_recycler_view);
        pathAdapter = new PathAdapter();
        recyclerView.setAdapter(pathAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The device request starts before the saved paths load. showPaths skips device paths
        // already in the adapter, so items that loadSavedPaths added first are not added twice.
        requestScanDirs();
        loadSavedPaths(); //加载本地已经存好的文件目录
    }

    /**
     * 同步复选框状态
     */
    private void syncCheckBoxes(CompoundButton currentButton, boolean isChecked) {
        // Each box's listener is detached while its state changes, so setChecked does not re-enter
        // onCheckedChanged, and is then reattached. The box equal to currentButton takes isChecked
        // and its index becomes selectedType; every other box is cleared.
        for (int i = 0; i < checkBoxes.length; i++) {
            CheckBox checkBox = checkBoxes[i];
            checkBox.setOnCheckedChangeListener(null);
            if (checkBox == currentButton) {
                checkBox.setChecked(isChecked);
                this.selectedType = i;
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(this);
        }
    }

    /**
     * 关闭IO
     */
    private void closeQuietly(Closeable io) {
        // A null stream is ignored, and an IOException on close is only printed.
        if (io != null) {
            try {
                io.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示路径
     */
    private void showPaths(List<String> paths) {
        // If the current device reports no partitions, the screen closes before any view is
        // filled.
        List<DiskPartition> diskPartitions = DeviceManager.getInstance().getCurrentDevice().getPartitions();
        if (diskPartitions == null || diskPartitions.isEmpty()) {
            finish();
            return;
        }
        // Builds comma-joined label lists. For example, labels "A" and "B" give
        // "A/OneCloud,B/OneCloud" and "A,B".
        StringBuilder defaultBuilder = new StringBuilder();
        StringBuilder allBuilder = new StringBuilder();
        for (DiskPartition p : diskPartitions) {
            defaultBuilder.append(p.getLabel()).append("/OneCloud").append(",");
            allBuilder.append(p.getLabel()).append(",");
        }
        // Removes the trailing comma; the partition list is non-empty here, so each builder holds
        // at least one character.
        defaultBuilder.deleteCharAt(defaultBuilder.length() - 1);
        allBuilder.deleteCharAt(allBuilder.length() - 1);
        defaultPathView.setText(defaultBuilder.toString());
        allPathView.setText(allBuilder.toString());
        // The mode is inferred from the count: at most one path per partition means a preset mode,
        // and more means custom. With two partitions, paths "/x/OneCloud" and "/y/OneCloud" give
        // size 2 <= 2 and contain "onecloud", so default is chosen. "/x" and "/y" give all, and
        // any three paths give custom.
        int returnSize = paths.size();
        if (returnSize <= diskPartitions.size()) {
            boolean has = false;
            for (String path : paths) {
                if (path.toLowerCase().contains("onecloud")) {
                    has = true;
                    break;
                }
            }
            // The listener is called directly so that selectedType, the add button and the
            // adapter's editable state update together. If the chosen box is already the selected
            // one, onCheckedChanged only forces it checked.
            onCheckedChanged(checkBoxes[has ? TYPE_DEFAULT : TYPE_ALL], true);
        } else {
            List<PathAdapter.PathItem> pathItems = new ArrayList<>();
            // Device paths already in the adapter, for example from the local file, are skipped.
            // The match is exact and case-sensitive, unlike findPartitionLabel.
            List<PathAdapter.PathItem> existingItems = pathAdapter.getItems();
            for (String path : paths) {
                if (containsPath(existingItems, path)) {
                    continue;
                }
                PathAdapter.PathItem pathItem = new PathAdapter.PathItem();
                pathItem.path = path;
                // The label is null when the path is neither a partition root nor its OneCloud
                // folder.
                pathItem.label = findPartitionLabel(diskPartitions, path);
                pathItems.add(pathItem);
            }
            pathAdapter.addItems(pathItems);
            onCheckedChanged(checkBoxes[TYPE_CUSTOM], true);
        }
        // Baseline for onBackPressed: a type different from this one, or custom, prompts to save.
        savedSelectedType = selectedType;
    }

    /**
     * A null list counts as no match, and items with a null path never match.
     */
    private boolean containsPath(List<PathAdapter.PathItem> items, String path) {
        if (items != null) {
            for (PathAdapter.PathItem item : items) {
                if (item.path != null && item.path.equals(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取设备扫描目录
     */
    private void requestScanDirs() {

        // On a nonzero code or a null response, the error message is toasted and the screen
        // closes, so showPaths runs only with a response object.
        DevGetScanDirRequest.request(new DevGetScanDirRequest.GetScanDirCallback() {
            @Override
            public void onResult(int errCode, String errMsg, DevGetScanDirRequest.GetScanDirResponse scanDirResponse) {
                if (errCode == 0 && scanDirResponse != null) {
                    showPaths(scanDirResponse.paths);
                } else {
                    ToastUtil2.show(errMsg);
                    finish();
                }
            }
        });
    }

    /**
     * 保存扫描目录
     */
    private void saveScanDirs() {
        // The list comes from the checked box, tested default first, then all, and otherwise the
        // adapter items in order. Default sends each partition path plus "/OneCloud", and all
        // sends the bare partition paths.
        List<String> scanPaths = new ArrayList<>();
        if (checkBoxes[TYPE_DEFAULT].isChecked()) {
            List<DiskPartition> diskPartitions = DeviceManager.getInstance().getCurrentDevice().getPartitions();
            for (DiskPartition p : diskPartitions) {
                scanPaths.add(p.getPath() + "/OneCloud");
            }
        } else if (checkBoxes[TYPE_ALL].isChecked()) {
            List<DiskPartition> diskPartitions = DeviceManager.getInstance().getCurrentDevice().getPartitions();
            for (DiskPartition p : diskPartitions) {
                scanPaths.add(p.getPath());
            }
        } else {
            List<PathAdapter.PathItem> paths = pathAdapter.getItems();
            if (paths != null) {
                for (PathAdapter.PathItem path : paths) {
                    scanPaths.add(path.path);
                }
            }
        }
        // Only a successful reply closes the screen. It goes through super.onBackPressed, which
        // bypasses this class's override and its prompt. On failure the error is toasted and the
        // screen stays open.
        DevSetScanDirRequest.request(scanPaths, new DevSetScanDirRequest.SetScanDirCallback() {
            @Override
            public void onResult(int errCode, String errMsg) {
                if (errCode == 0) {
                    ToastUtil2.show("保存成功");
                    ScanPathSettingActivity.super.onBackPressed();
                } else {
                    ToastUtil2.show(errMsg);
                }
            }
        });
    }

    /**
     * 加载本地文件存储目录
     */
    public void loadSavedPaths() {
        // Reads the whole file in one read sized by available(), parses it as a PathItem array and
        // appends the items to the adapter. Read and parse errors are printed, and the adapter is
        // left as it was.
        File directory = new File(getFilesDir(), SCAN_PATH_FILE);
        if (directory.exists()) {
            FileInputStream ips = null;
            try {
                ips = new FileInputStream(directory);
                byte[] bytes = new byte[ips.available()];
                ips.read(bytes);
                // Decoded with the platform default charset, the same one getBytes() uses when
                // onBackPressed writes the file.
                String json = new String(bytes);
                Gson gson = new Gson();
                PathAdapter.PathItem[] pathArray = gson.fromJson(json, PathAdapter.PathItem[].class);
                pathAdapter.addItems(Arrays.asList(pathArray));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(ips);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The adapter items are written locally on every back press, before the dialog is shown,
        // so custom edits persist even when they are never sent to the device.
        List<PathAdapter.PathItem> paths = pathAdapter.getItems();
        Gson gson = new Gson();
        String json = gson.toJson(paths);
        File directory = new File(getFilesDir(), SCAN_PATH_FILE);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(directory);
            fos.write(json.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
        // 选择的类型有变化或为自定义时，先确认是否保存到设备
        if (savedSelectedType != selectedType || selectedType == TYPE_CUSTOM) {
            // Confirm sends the list to the device and leaves only after success. Cancel leaves
            // without sending. Both paths use super.onBackPressed so this override is not
            // re-entered.
            ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(this);
            confirmDialog2.setContent(R.string.scan_path_change_dialog_content);
            confirmDialog2.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    saveScanDirs();
                }
            });
            confirmDialog2.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    ScanPathSettingActivity.super.onBackPressed();
                }
            });
            confirmDialog2.setButtonStyle(1);
            confirmDialog2.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

        // 已选中的项不能被取消
        if (checkBox.getId() == checkBoxes[selectedType].getId()) {
            // Clicking the selected box has just unchecked it, so it is checked again with the
            // listener detached. Only a different box can change the mode.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener(this);
        } else {
            // The other box becomes the checked one. Adding paths and editing the list are then
            // enabled only in custom mode.
            syncCheckBoxes(checkBox, isChecked);
            addPathButton.setEnabled(selectedType == TYPE_CUSTOM);
            pathAdapter.setEditable(selectedType == TYPE_CUSTOM);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.default_path_layout:
                // A row tap toggles its box, which fires onCheckedChanged. Toggling the selected
                // box turns it off, and the handler turns it back on at once.
                checkBoxes[TYPE_DEFAULT].toggle();
                break;
            case R.id.all_path_layout:
                checkBoxes[TYPE_ALL].toggle();
                break;
            case R.id.custom_path_layout:
                checkBoxes[TYPE_CUSTOM].toggle();
                break;
            case R.id.add_new_path:
                // Appends one item whose label is "i: " followed by the current item count, for
                // example "i: 3" when three items exist.
                PathAdapter.PathItem pathItem = new PathAdapter.PathItem();
                pathItem.label = "i: " + pathAdapter.getItemCount();
                pathItem.path = " IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII " + pathAdapter.getItemCount();
                List<PathAdapter.PathItem> items = new ArrayList<>();
                items.add(pathItem);
                pathAdapter.addItems(items);
                break;
            default:
                break;
        }
    }
}
