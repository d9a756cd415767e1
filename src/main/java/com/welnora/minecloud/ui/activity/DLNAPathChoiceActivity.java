/*
 * Lets the user choose which folders on the current device's disks are shared, for DLNA or for
 * Samba depending on an intent extra, and sends the chosen list back to the device. onCreate first
 * fetches the paths the device already has configured, then the disk and partition list. It seeds
 * selectedStates from both and shows disks, partitions or folders one level at a time, caching
 * each level's rows under a key pushed on navigationStack. selectedStates maps a path, or a disk
 * id as text for disk rows, to 0 for fully selected or 1 for partly selected, and an absent key
 * means unselected. Toggling a row updates the key of the level it sits in, and stepping back
 * recomputes the key of the level returned to. On OK or on leaving, the remaining levels are
 * folded the same way on a copy, and the topmost fully selected paths are saved.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.base.BaseListAdapter;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryDirRequest;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DLNAPathRequest;
import com.welnora.minecloud.device.protocol.sysmgr.SambaPathRequest;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.minecloud.util.FileAttrUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.FileSizeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class DLNAPathChoiceActivity extends BaseActivity {
    /**
     * Mode values carried by the "data_from_aty" extra; saveSelection treats any value other than
     * MODE_SAMBA as DLNA.
     */
    private static final int MODE_DLNA = 0;
    private static final int MODE_SAMBA = 1;

    /**
     * Equals "/"; it joins folder paths and, with the separator appended, makes prefix checks stop
     * at whole segments, so "/mnt/ab" is not taken as lying under "/mnt/a".
     */
    private static final String PATH_SEPARATOR = "/".trim();

    /**
     * Navigation key of the multi-disk level; goBack does not fold that level into anything,
     * because disk rows are the top.
     */
    private static final String diskTypeKey = "ITEM_DISK_TYPE";

    /**
     * Opens the picker only when a current device exists, otherwise shows a toast and returns;
     * picksFrom is MODE_DLNA or MODE_SAMBA and is read back in onCreate.
     */
    public static void start(Context context, int picksFrom) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }
        Intent intent = new Intent(context, DLNAPathChoiceActivity.class);
        intent.putExtra("data_from_aty", picksFrom);
        context.startActivity(intent);
    }


    private ListView listView;
    private FileListAdapter adapter;
    private View emptyView;

    private TextView rightTitleView;

    /**
     * MODE_DLNA or MODE_SAMBA from the launching intent; it decides which request loads and which
     * saves the paths.
     */
    private int dataSource;

    // 存放显示列表的数据
    private List<AdapterItem> items = new ArrayList<>();
    // 存放选中的项, key为路径
    private Map<String, Integer> selectedStates = new HashMap<>();
    // 服务端已配置的路径
    private List<String> serverPaths = new ArrayList<>();
    // 磁盘卷的所有路径
    private List<String> partitionPaths = new ArrayList<>();
    // 存放导航信息，点击一次后，就进入相应的下级目录
    private List<String> navigationStack = new ArrayList<>();
    // 存放已经打开过的下级目录的内容，key为路径
    private Map<String, List<AdapterItem>> levelItemsCache = new HashMap<>();

    /**
     * Runs once the configured paths have been loaded or have failed to load. It reads the disks
     * from PartitionManager rather than the callback's arguments and records every partition path.
     * Each disk id key gets 0 when every partition equals a configured path, and 1 when only some
     * do or a configured path lies inside one. Example: partitions /mnt/a and /mnt/b with
     * configured "/mnt/a/" give one match of two, so the disk key gets 1. A disk with no match
     * gets no key.
     */
    private void loadPartitions() {
        DevGetPartitionsRequest.request(new DevGetPartitionsRequest.Callback() {
            @Override
            public void onResult(int partCount, List<DiskPartition> partitions) {
                List<DiskPartition> diskList = PartitionManager.getInstance().getDisks();
                // With no disks there is nothing to choose, so the empty view takes the list's
                // place and the loading dialog is closed here.
                if (diskList.size() == 0) {
                    showEmptyView();
                    loadingDialog.dismiss();
                } else {
                    for (DiskPartition disk : diskList) {
                        XLLog.d(TAG, "queryDisk-->" + disk + ", disk path-->" + disk.getPath());

                        List<DiskPartition> sons = PartitionManager.getInstance().getDiskPartitions(disk.getDiskId());
                        int fullySelectedCount = 0;
                        boolean partSelected = false;
                        for (DiskPartition son : sons) {
                            partitionPaths.add(son.getPath());
                            for (String string : serverPaths) {
                                // Configured paths may end with a separator; it is dropped so they
                                // compare equal to partition paths.
                                if (string.endsWith(PATH_SEPARATOR)) {
                                    string = string.substring(0, string.length() - 1);
                                }
                                if (string.equals(son.getPath())) {
                                    fullySelectedCount++;
                                } else if (string.startsWith(son.getPath() + PATH_SEPARATOR)) {
                                    partSelected = true;
                                }
                            }
                        }

                        if (sons.size() > 0) {
                            if (fullySelectedCount == sons.size()) {
                                selectedStates.put(String.valueOf(disk.getDiskId()), 0);
                            } else if (fullySelectedCount < sons.size() && fullySelectedCount > 0) {
                                selectedStates.put(String.valueOf(disk.getDiskId()), 1);
                            } else if (partSelected) {
                                selectedStates.put(String.valueOf(disk.getDiskId()), 1);
                            }
                        }
                    }

                    // 将服务端已配置的路径标记为选中
                    markPartitionsSelected();

                    List<AdapterItem> items = new ArrayList<>();
                    // With a single disk the disk level is skipped, and its partitions or folders
                    // become the first level; the loading dialog stays up until that load
                    // dismisses it. Otherwise each disk becomes a row whose path is its id as
                    // text, the same key the states above were stored under.
                    if (diskList.size() == 1) {
                        loadDiskPartitions(diskList.get(0).getDiskId());
                    } else {
                        loadingDialog.dismiss();
                        for (DiskPartition disk : diskList) {
                            String capacity = FileSizeUtil.formatSize(disk.getCapacity(), 2);
                            String canUse = FileSizeUtil.formatSize(disk.getCanUse(), 2);

                            items.add(new AdapterItem(AdapterItem.TYPE_DISK, String.valueOf(disk.getDiskId()),
                                    disk.getLabel(),
                                    getString(R.string.disk_use_info, canUse, capacity), disk.getDiskId()));
                        }
                        pushLevel(items, diskTypeKey);
                    }
                }
            }
        });
    }

    /**
     * Fetches the device's configured DLNA folders into serverPaths, then loads the partitions. An
     * HTTP error, a failure (passed on with code -99999) or a non-zero rtn still goes on to
     * loadPartitions, so the picker opens with nothing preselected instead of closing.
     */
    private void loadDlnaPaths() {
        loadingDialog.show(getString(R.string.cadd_adding), true);

        DLNAPathRequest.getAccessDir(new BaseCallBackDevice() {
            @Override
            public void doHttpError(int httpCode, String message, Response response) {
                XLLog.error(TAG, "getDLNAAccessDir doHttpError-->" + httpCode + ", " + message + ", " + response);
                loadPartitions();
            }

            @Override
            public void doFailure(Exception e, String message) {
                doHttpError(-99999, message, null);
            }

            @Override
            public void doSuccess(String data) {
                XLLog.d(TAG, "getDLNAAccessDir doSuccess-->" + data);
                Gson gson = new Gson();
                DLNAPathRequest.ResponseBody responseBody = gson.fromJson(data, DLNAPathRequest.ResponseBody.class);
                if (responseBody.rtn == 0) {
                    serverPaths.addAll(responseBody.paths);
                    loadPartitions();
                } else {
                    doHttpError(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    /**
     * Same flow as loadDlnaPaths but with the Samba request; the reply is parsed with the DLNA
     * response body type.
     */
    private void loadSambaPaths() {
        loadingDialog.show(getString(R.string.cadd_adding), true);
        SambaPathRequest.getAccessDir(new BaseCallBackDevice() {
            @Override
            public void doHttpError(int httpCode, String message, Response response) {
                XLLog.error(TAG, "getSambaAccessDir doHttpError-->" + httpCode + ", " + message + ", " + response);
                loadPartitions();
            }

            @Override
            public void doFailure(Exception e, String message) {
                doHttpError(-99999, message, null);
            }

            @Override
            public void doSuccess(String data) {
                XLLog.d(TAG, "getSambaAccessDir doSuccess-->" + data);
                Gson gson = new Gson();
                DLNAPathRequest.ResponseBody responseBody = gson.fromJson(data, DLNAPathRequest.ResponseBody.class);
                if (responseBody.rtn == 0) {
                    serverPaths.addAll(responseBody.paths);
                    loadPartitions();
                } else {
                    doHttpError(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    // 将服务端已配置的路径标记为被选中的状态
    private void markPartitionsSelected() {
        // Adds every configured path, trailing separator removed, as fully selected. The outer
        // loop only repeats the same puts, so the result does not depend on which partitions
        // exist, except that nothing is marked when no partition path was collected.
        for (String partitionPath : partitionPaths) {
            XLLog.d(TAG, "partitionPath-->" + partitionPath);
            for (String serverPath : serverPaths) {
                if (serverPath.endsWith(PATH_SEPARATOR)) {
                    serverPath = serverPath.substring(0, serverPath.length() - 1);
                }
                XLLog.d(TAG, "serverPath, serverPath-->" + serverPath);
                selectedStates.put(serverPath, 0);
            }
        }
    }

    // 初始化界面控件
    private void initViews() {
        ButterKnife.findById(this, R.id.btn_back).setOnClickListener(this);
        rightTitleView = ButterKnife.findById(this, R.id.tv_right_title);
        rightTitleView.setText(R.string.ok);
        rightTitleView.setOnClickListener(this);
        rightTitleView.setVisibility(View.VISIBLE);

        TextView title = ButterKnife.findById(this, R.id.tv_title);
        title.setText(R.string.dlna_path_choice);

        // The list view and adapter are created here. The load started in onCreate fills them
        // through pushLevel and showEmptyView.
        listView = ButterKnife.findById(this, R.id.list_view);
        adapter = new FileListAdapter(this, items);
        listView.setAdapter(adapter);
        // A tap on a disk row opens its partitions, and a tap on any other row opens that folder's
        // listing with the loading dialog; checkbox taps are handled in bindItem.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterItem item = (AdapterItem) adapter.getItem(position);
                if (item.type == AdapterItem.TYPE_DISK) {
                    loadDiskPartitions(item.diskId);
                } else {
                    loadDirectory(item.path, true);
                }
            }
        });
    }

    // 根据磁盘ID加载磁盘卷列表
    private void loadDiskPartitions(int diskId) {
        List<DiskPartition> partitions = PartitionManager.getInstance().getDiskPartitions(diskId);
        // No partitions: a toast is shown and no level is pushed.
        if (partitions.size() == 0) {
            loadingDialog.dismiss();
            ToastUtil2.show(R.string.sdcard_backup_partition_error);
        } else {
            for (DiskPartition item : partitions) {
                XLLog.d(TAG, "getDiskPartitions-->" + item);
            }
            // One partition skips the partition level and lists that partition's folders, passing
            // false so the dialog is not shown again. Several partitions become rows keyed by
            // their paths and pushed under the disk id as text, which is also the disk row's key,
            // so going back past this level sets that disk's state.
            if (partitions.size() == 1) {
                loadDirectory(partitions.get(0).getPath(), false);
            } else {
                loadingDialog.dismiss();
                // 多分区
                List<AdapterItem> items = new ArrayList<>();
                for (DiskPartition disk : partitions) {

                    String capacity = FileSizeUtil.formatSize(disk.getCapacity(), 2);
                    String canUse = FileSizeUtil.formatSize(disk.getCanUse(), 2);
                    items.add(new AdapterItem(AdapterItem.TYPE_PARTITION, disk.getPath(), disk.getLabel(),
                            getString(R.string.disk_use_info, canUse, capacity)));
                }
                pushLevel(items, String.valueOf(diskId));
                markChildSelections(items);
            }
        }
    }

    // 加载路径下的目录
    private void loadDirectory(final String path, boolean showLoading) {
        if (showLoading) {
            loadingDialog.show(getString(R.string.cadd_adding), true);
        }

        // The callback closes the loading dialog whether or not it was opened here. On success
        // only directories become rows, each path built as the returned path plus separator plus
        // name. The time is multiplied by 1000 because Date takes milliseconds, and it is shown as
        // yyyy/MM/dd HH:mm.
        DevQueryDirRequest.query(path, new DevQueryDirRequest.Callback() {

            @Override
            public void onResult(int errno, String resPath, List<DevQueryDirRequest.DevQueryDirResponse.FilelistBean> files) {
                XLLog.info(TAG, "return path-->" + resPath);
                loadingDialog.dismiss();
                if (errno == 0 && files != null) {
                    List<AdapterItem> items = new ArrayList<AdapterItem>();
                    for (DevQueryDirRequest.DevQueryDirResponse.FilelistBean item : files) {
                        DiskFile diskFile = new DiskFile(resPath + PATH_SEPARATOR + item.name, item.name, FileAttrUtil.isSet(item.attribute, 2), item.time * 1000L, item.size, 0);
                        if (diskFile.isDirectory()) {
                            XLLog.d(TAG, "diskFile-->" + diskFile);
                            items.add(new AdapterItem(AdapterItem.TYPE_FILE, diskFile.getPath(),
                                    diskFile.getName(), new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(diskFile.getLastModified()))));

                            // A fully selected folder passes its full selection down, so each
                            // child folder is marked 0 when listed; unticking one of several
                            // children later makes the parent partly selected.
                            if (selectedStates.containsKey(resPath) && selectedStates.get(resPath) == 0) {
                                selectedStates.put(diskFile.getPath(), 0);
                            }
                        }
                    }
                    // The level is keyed by the path the device returned, which is also what
                    // getParentPath2 yields for each row, so toggles in this level update this
                    // key.
                    pushLevel(items, resPath);
                    markChildSelections(items);
                } else {
                    // On error no level is pushed and the previous level stays on screen; the list
                    // is cleared only when nothing has been shown yet, and the empty view appears
                    // when no rows remain.
                    if (navigationStack.isEmpty()) {
                        DLNAPathChoiceActivity.this.items.clear();
                    }
                    adapter.notifyDataSetChanged();
                    if (adapter.getCount() == 0) {
                        showEmptyView();
                    }
                    ToastUtil2.show(R.string.error_view_note_info);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Below the first level, back pops one level and recomputes the state of the level now
        // shown from its cached rows, which include the folder just left. At the first level any
        // selected path, including ones that were already configured, prompts a save-or-discard
        // dialog; with none the screen closes.
        if (navigationStack.size() > 1) {
            items.clear();
            items.addAll(goBack(navigationStack, selectedStates));
            adapter.notifyDataSetChanged();
        } else {
            Map<String, Integer> map = buildSelectionMap();
            final List<String> paths = collectSelectedPaths(map);
            if (paths.size() > 0) {
                showUnsavedDialog(paths);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // OK saves the topmost fully selected paths; with none chosen it only shows a hint and
            // the screen stays open.
            case R.id.tv_right_title:
                Map<String, Integer> map = buildSelectionMap();
                final List<String> paths = collectSelectedPaths(map);
                if (paths.size() > 0) {
                    saveSelection(paths);
                } else {
                    ToastUtil2.show(getString(R.string.dlna_no_path_tip));
                }
                break;
            // The title-bar back button steps up one level, like the system back key.
            case R.id.btn_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    // 构建选择结果
    private Map<String, Integer> buildSelectionMap() {
        // goBack 会修改导航栈, 因此使用副本
        List<String> navigationStack = new ArrayList<>();
        // Working on copies brings every ancestor of the shown level up to date without changing
        // what is on screen or the real stack.
        navigationStack.addAll(this.navigationStack);
        // 复制 selectedStates 到 map
        Map<String, Integer> map = new HashMap<>();
        for (String path : selectedStates.keySet()) {
            map.put(path, selectedStates.get(path));
        }
        // map 就是所有选中条目经过还原过后形成的结果
        while (navigationStack.size() > 1) {
            // Each pass drops the top key and recomputes the key now on top; with stack
            // [ITEM_DISK_TYPE, "1", "/mnt/a"] the first pass sets disk key "1" and the second
            // reaches the disk level, which is left as is.
            goBack(navigationStack, map);
        }
        return map;
    }

    // 在map基础上还原一步
    private List<AdapterItem> goBack(List<String> navigationStack, Map<String, Integer> selectedStates) {
        // Needs at least two keys on the stack. It writes into the given map, which is the live
        // selectedStates on back and a copy in buildSelectionMap. It returns the cached rows of
        // the key now on top, or null when that key has none.
        navigationStack.remove(navigationStack.size() - 1);
        String path = navigationStack.get(navigationStack.size() - 1);
        XLLog.d(TAG, "press back-->" + path);
        List<AdapterItem> items = levelItemsCache.get(path);
        if (items == null) {
            XLLog.d(TAG, "press back-->" + items);
        } else if (!path.equals(diskTypeKey)) {
            updateParentState(path, items, selectedStates);
        }
        return items;
    }

    // 从map中收集被选中且没有被全选的上级目录的路径
    private List<String> collectSelectedPaths(Map<String, Integer> selectedPaths) {
        // Keeps keys at 0 that start with the separator, which leaves out disk id keys, and drops
        // any key that has an ancestor also at 0, since saving the ancestor covers it. Example:
        // {/mnt/a:0, /mnt/a/x:0, /mnt/b:1, /mnt/b/y:0} gives /mnt/a and /mnt/b/y. The order
        // follows HashMap iteration and is not fixed.
        List<String> paths = new ArrayList<>();
        for (String key : selectedPaths.keySet()) {
            if (selectedPaths.get(key) == 0) {
                String path = key;
                if (path.startsWith(PATH_SEPARATOR)) {
                    boolean flag = true;
                    String parentPath = getParentPath2(path);
                    // The walk goes up one segment at a time, /mnt/a/x to /mnt/a to /mnt to the
                    // empty string, which ends the loop.
                    while (!StringUtil.isEmpty(parentPath)) {
                        if (selectedPaths.containsKey(parentPath) && selectedPaths.get(parentPath) == 0) {
                            flag = false;
                        }
                        parentPath = getParentPath2(parentPath);
                    }
                    if (flag) {
                        paths.add(path);
                    }
                }
            }
        }
        for (String path : paths) {
            XLLog.d(TAG, "\u6700\u7ec8\u9009\u4e2d\uff0cselectedPath = " + path);
        }
        return paths;
    }

    // 将当前目录的选中状态应用到map中
    private void updateParentState(final String parentPath,
                                   List<AdapterItem> items, Map<String, Integer> map) {
        // parentPath gets 0 only when every row is at 0, and gets 1 when any row has a key of
        // either value. Example: 3 rows, 2 at 0 and one absent, gives 1. If no row has a key,
        // every key equal to or under parentPath is removed, the parent's own key included, but only
        // when parentPath was already a key. Empty rows always take that branch.
        boolean itemSelected = false;
        int selectedChildCount = 0;
        for (String path : map.keySet()) {
            XLLog.d(TAG, "--------->selectedPath = " + path + ", value = " + String.valueOf(map.get(path)));
            for (AdapterItem file : items) {
                if (file.path.equals(path)) {
                    if (map.get(path) == 0) {
                        selectedChildCount++;
                        itemSelected = true;
                    } else {
                        itemSelected = true;
                    }
                }
            }
        }
        // For the partition level, parentPath is a disk id such as "1", so it is the disk row's
        // key that is set or removed here.
        if (itemSelected) {
            if (selectedChildCount == items.size()) {
                map.put(parentPath, 0);
                XLLog.d(TAG, "\u5168\u90e8\u9009\u4e2d\uff0c\u6dfb\u52a0\u7236\u76ee\u5f55\uff0c\u7236\u76ee\u5f55\u72b6\u6001\u4e3a0= " + selectedChildCount);
            } else {
                map.put(parentPath, 1);
                XLLog.d(TAG, "\u90e8\u5206\u9009\u4e2d\uff0c\u6dfb\u52a0\u7236\u76ee\u5f55\uff0c\u7236\u76ee\u5f55\u72b6\u6001\u4e3a1, = " + selectedChildCount);
            }
        } else {
            XLLog.d(TAG, "\u5f53\u524d\u5217\u8868\u7684\u5404\u4e2a\u8def\u5f84\u5747\u4e0d\u5728\u9009\u4e2d\u5217\u8868");
            if (map.containsKey(parentPath)) {
                // Keys are removed through the iterator, because removing from the map inside a
                // for-each over keySet would throw ConcurrentModificationException. The separator
                // in the prefix keeps a sibling such as /mnt/ab when parentPath is /mnt/a.
                for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext(); ) {
                    String itemPath = iter.next();
                    if (itemPath.equals(parentPath) || itemPath.startsWith(parentPath + PATH_SEPARATOR)) {
                        iter.remove();
                    }
                }
            }
        }
        for (String path : map.keySet()) {
            XLLog.d(TAG, "\u9002\u914d\u5668\u9009\u4e2d = " + path + ", value = " + String.valueOf(map.get(path)));
        }
    }

    // 显示尚未保存提示
    private void showUnsavedDialog(final List<String> paths) {
        // Asks whether to save the pending paths and shows how many there are. Cancel closes the
        // screen without sending anything; Save sends them, and that request closes the screen
        // when it ends, on success or failure.
        final ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setTitleVisibility(View.GONE);
        dialog.setMessage(getString(R.string.dlna_path_not_save_tip, paths.size()));
        dialog.setMessageSize(16L);
        dialog.setNegativeText(getString(R.string.dialog_cancel));
        dialog.setPositiveText(getString(R.string.save));
        dialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveSelection(paths);
            }
        });
        dialog.show();
    }

    private void saveSelection(List<String> paths) {
        // MODE_SAMBA saves through the Samba request; every other mode value goes to DLNA.
        if (dataSource == MODE_SAMBA) {
            saveSambaPaths(paths);
        } else {
            saveDlnaPaths(paths);
        }
    }

    // 执行选择保存
    private void saveDlnaPaths(List<String> paths) {
        // OK is disabled while the request runs and re-enabled on either outcome. An HTTP error, a
        // failure or a non-zero rtn shows a failure toast and still closes the screen; on rtn 0
        // prefs_dlna_path_custom is stored as true before closing.
        ToastUtil2.show(getString(R.string.saving));
        rightTitleView.setEnabled(false);

        DLNAPathRequest.setAccessDir(new DLNAPathRequest.RequestBody(paths), new BaseCallBackDevice() {
            @Override
            public void doHttpError(int httpCode, String message, Response response) {
                XLLog.error(TAG, "setDLNAAccessDir doHttpError-->" + httpCode + ", " + message + ", " + response);
                ToastUtil2.show(getString(R.string.tips_save_fail));
                rightTitleView.setEnabled(true);

                finish();
            }

            @Override
            public void doFailure(Exception e, String message) {
                doHttpError(-99999, message, null);
            }

            @Override
            public void doSuccess(String data) {
                XLLog.d(TAG, "setDLNAAccessDir doSuccess-->" + data);
                Gson gson = new Gson();
                DLNAPathRequest.ResponseBody responseBody = gson.fromJson(data, DLNAPathRequest.ResponseBody.class);
                if (responseBody.rtn == 0) {
                    AppConfig.putBoolean("prefs_dlna_path_custom", true);

                    ToastUtil2.show(getString(R.string.tips_save_success));
                    rightTitleView.setEnabled(true);

                    finish();
                } else {
                    doHttpError(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    /**
     * Same flow as saveDlnaPaths, using the Samba request, the DLNA request body type and the
     * prefs_samba_path_custom flag on success.
     */
    private void saveSambaPaths(List<String> paths) {
        ToastUtil2.show(getString(R.string.saving));
        rightTitleView.setEnabled(false);

        SambaPathRequest.setAccessDir(new DLNAPathRequest.RequestBody(paths), new BaseCallBackDevice() {
            @Override
            public void doHttpError(int httpCode, String message, Response response) {
                XLLog.error(TAG, "setSambaAccessDir doHttpError-->" + httpCode + ", " + message + ", " + response);
                ToastUtil2.show(getString(R.string.tips_save_fail));
                rightTitleView.setEnabled(true);

                finish();
            }

            @Override
            public void doFailure(Exception e, String message) {
                doHttpError(-99999, message, null);
            }

            @Override
            public void doSuccess(String data) {
                XLLog.d(TAG, "setSambaAccessDir doSuccess-->" + data);
                Gson gson = new Gson();
                DLNAPathRequest.ResponseBody responseBody = gson.fromJson(data, DLNAPathRequest.ResponseBody.class);
                if (responseBody.rtn == 0) {
                    AppConfig.putBoolean("prefs_samba_path_custom", true);

                    ToastUtil2.show(getString(R.string.tips_save_success));
                    rightTitleView.setEnabled(true);

                    finish();
                } else {
                    doHttpError(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    // 获取上层父目录路径
    private String getParentPath2(String path) {
        String parentPath = "";
        try {
            // Returns everything before the last separator, so /mnt/a/x gives /mnt/a and /mnt
            // gives the empty string. A path with no separator makes substring throw; that is
            // logged and the empty string is returned from finally.
            int index = path.lastIndexOf(PATH_SEPARATOR);
            parentPath = path.substring(0, index);
        } catch (Exception e) {
            XLLog.error(TAG, "getParentPath(String) Exception-->" + e.toString());
        } finally {
            return parentPath;
        }
    }

    //标记某个目录下所有的选中的子目录
    private void markChildSelections(List<AdapterItem> items) {
        // Marks a row as partly selected when a server path lies strictly below it. This reads
        // only the server configuration, not the user's current choices, and it overwrites any
        // state the row already had except a full selection.
        for (String string : serverPaths) {
            for (AdapterItem file : items) {
                if (string.endsWith(PATH_SEPARATOR)) {
                    string = string.substring(0, string.length() - 1);
                }
                // Example: configured /mnt/a/x/ gives row /mnt/a state 1 unless it is already 0,
                // while row /mnt/a/x is left alone because the check needs a separator after the
                // row path.
                if (string.startsWith(file.path + PATH_SEPARATOR)
                        && !Integer.valueOf(0).equals(selectedStates.get(file.path))) {
                    selectedStates.put(file.path, 1);
                }
            }
        }
        // Redraws the rows so bindItem shows the new part-selected marks.
        adapter.notifyDataSetChanged();
    }

    // 点击某项的反应
    private void toggleItem(AdapterItem item, boolean selected) {
        // A disk row stands for all its partitions: ticking it marks each partition path and the
        // disk key as 0. Unticking removes the disk key and, for each partition that has a key,
        // that partition and every key under it; keys under a partition without its own key stay.
        // No parent state is recomputed, since disks are the top level.
        if (item.type == AdapterItem.TYPE_DISK) {
            List<DiskPartition> partitions = PartitionManager.getInstance().getDiskPartitions(item.diskId);
            if (selected) {
                // 当前行被置为选中, 加到已选择里面
                for (DiskPartition partition : partitions) {
                    selectedStates.put(partition.getPath(), 0);
                }
                selectedStates.put(item.path, 0);
            } else {
                // 当前行取消选中, 从已选择里面删除
                for (DiskPartition partition : partitions) {
                    if (selectedStates.containsKey(partition.getPath())) {
                        for (Iterator<String> it = selectedStates.keySet().iterator(); it.hasNext(); ) {
                            String path = it.next();
                            if (path.equals(partition.getPath()) || path.startsWith(partition.getPath() + PATH_SEPARATOR)) {
                                it.remove();
                            }
                        }
                    }
                }
                if (selectedStates.containsKey(item.path)) {
                    selectedStates.remove(item.path);
                }
            }

            adapter.notifyDataSetChanged();
        } else {
            // Ticking a folder or partition marks only that row, and its children get 0 when the
            // folder is next listed. Unticking removes the row and every key below it, but only
            // when the row had a key.
            String path = item.path;
            // 更新已选择项列表
            if (selected) {
                selectedStates.put(path, 0);
            } else {
                if (selectedStates.containsKey(path)) {
                    for (Iterator<String> it = selectedStates.keySet().iterator(); it.hasNext(); ) {
                        String key = it.next();
                        if (key.equals(path) || key.startsWith(path + PATH_SEPARATOR)) {
                            it.remove();
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            // 更新父目录选择状态
            String parentPath = item.type == AdapterItem.TYPE_PARTITION
                    ? navigationStack.get(navigationStack.size() - 1) : getParentPath2(path);
            updateParentState(parentPath, adapter.getItems(), selectedStates);
        }
    }

    /**
     * Shows a new level and makes it the current one. The cache keeps its own list of the rows,
     * because this.items is cleared and refilled whenever another level is shown, and
     * onBackPressed restores levels from that list.
     */
    private void pushLevel(List<AdapterItem> items, String path) {
        this.items.clear();
        this.items.addAll(items);

        List<AdapterItem> newItems = new ArrayList<>();
        newItems.addAll(this.items);

        this.navigationStack.add(path);
        this.levelItemsCache.put(path, newItems);

        adapter.notifyDataSetChanged();

        // An empty level shows the empty view instead of a blank list.
        if (adapter.getCount() == 0) {
            showEmptyView();
        }
    }

    private void showEmptyView() {
        // The stub is inflated once, and the same view is reused on later calls.
        if (emptyView == null) {
            ViewStub viewStub = ButterKnife.findById(this, R.id.stub_empty);
            emptyView = viewStub.inflate();
        }
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_path_choice);
        // The mode defaults to MODE_DLNA when the extra is missing. Loading starts before
        // initViews, and its callbacks use the list view and adapter that initViews creates.
        dataSource = getIntent().getIntExtra("data_from_aty", MODE_DLNA);
        if (dataSource == MODE_SAMBA) {
            loadSambaPaths();
        } else {
            loadDlnaPaths();
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        items.clear();
        selectedStates.clear();
        levelItemsCache.clear();
        navigationStack.clear();
        serverPaths.clear();
        partitionPaths.clear();
    }

    /**
     * 列表项对应的数据
     */
    private class AdapterItem extends BaseJavaBean {

        /**
         * A row's kind decides its icon, what a tap opens and how toggleItem finds the parent key.
         */
        private static final int TYPE_FILE = 0;
        private static final int TYPE_PARTITION = 1;
        private static final int TYPE_DISK = 2;

        int type = TYPE_FILE;
        /**
         * Full path for folder and partition rows; for disk rows the disk id as text, which is
         * that disk's key in selectedStates.
         */
        String path;
        String name;
        /**
         * Second line of the row: the modification time for folders, and the free and total size
         * text for disks and partitions.
         */
        String date;
        /**
         * Set only by the five-argument constructor, which only disk rows use; 0 otherwise.
         */
        int diskId;

        public AdapterItem(int type, String path, String name, String date) {
            this.type = type;
            this.path = path;
            this.name = name;
            this.date = date;
        }

        public AdapterItem(int type, String path, String name, String date, int diskId) {
            this(type, path, name, date);
            this.diskId = diskId;
        }
    }

    /**
     * 列表适配器
     */
    private class FileListAdapter extends BaseListAdapter {
        public FileListAdapter(Context context, List<AdapterItem> items) {
            super(context, items);
        }

        @Override
        protected Object createViewHolder(View view) {
            return newViewHolder(view);
        }

        @Override
        protected void bindView(int position, Object item, Object holder) {
            bindItem(position, (AdapterItem) item, (ViewHolder) holder);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.activity_dlna_path_choice_adt;
        }

        protected ViewHolder newViewHolder(View view) {
            return new ViewHolder(view);
        }

        /**
         * Rebuilds the row from its item and selectedStates on every bind. State 1 shows the
         * part-selected mark instead of the checkbox, and tapping the mark selects the row fully;
         * state 0 shows a ticked box, and no key shows an unticked one.
         */
        protected void bindItem(int position, final AdapterItem item, final ViewHolder holder) {
            holder.nameText.setText(item.name);
            holder.dateText.setText(item.date);

            if (item.type == AdapterItem.TYPE_DISK || item.type == AdapterItem.TYPE_PARTITION) {
                if (item.type == AdapterItem.TYPE_DISK) {
                    holder.icon.setImageResource(R.drawable.query_dir_disk);
                } else {
                    holder.icon.setImageResource(R.drawable.query_dir_partition);
                }
            } else {
                holder.icon.setImageResource(R.drawable.query_dir_folder);
            }

            if (selectedStates.containsKey(item.path)) {
                if (selectedStates.get(item.path) == 1) {
                    holder.partSelectedImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleItem(item, true);
                        }
                    });
                    holder.checkBox.setVisibility(View.GONE);
                    holder.partSelectedImage.setVisibility(View.VISIBLE);
                } else {
                    holder.partSelectedImage.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(selectedStates.get(item.path) == 0);
                }
            } else {
                holder.partSelectedImage.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(false);
            }

            // The listener is set again on each bind so it acts on the item now bound; a CheckBox
            // has already toggled when onClick runs, so isChecked gives the new state.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleItem(item, holder.checkBox.isChecked());
                }
            });

            // The last row shows a different bottom line from the dividers between rows.
            if (position == getCount() - 1) {
                holder.dividerLine.setVisibility(View.GONE);
                holder.lastLine.setVisibility(View.VISIBLE);
            } else {
                holder.dividerLine.setVisibility(View.VISIBLE);
                holder.lastLine.setVisibility(View.GONE);
            }
        }

        /**
         * Holds the views found in one row layout, so bindItem sets them without looking them up
         * again.
         */
        class ViewHolder {
            View partSelectedImage;
            CheckBox checkBox;
            ImageView icon;
            TextView nameText, dateText;
            View dividerLine, lastLine;

            public ViewHolder(View convertView) {
                partSelectedImage = convertView.findViewById(R.id.image_part_selected);
                checkBox = (CheckBox) convertView.findViewById(R.id.cb_select_file);
                icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                nameText = (TextView) convertView.findViewById(R.id.tv_file_name);
                dateText = (TextView) convertView.findViewById(R.id.tv_date);
                dividerLine = convertView.findViewById(R.id.view_divide_line);
                lastLine = convertView.findViewById(R.id.view_last_line);
            }
        }
    }
}
