/*
 * Lets the user choose which device folders are shared over DLNA or over Samba; an int mode in the
 * launch intent selects which. On create, it queries the device's disks and collects every
 * partition path. Choosing "all" and pressing save sends that list with the request for the
 * current mode. Choosing custom hands off to DLNAPathChoiceActivity. onResume re-reads the custom
 * flag for the current mode from AppConfig to set the two check boxes and the save button. A
 * successful save clears that flag, and both success and failure close the screen.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DLNAPathRequest;
import com.welnora.minecloud.device.protocol.sysmgr.SambaPathRequest;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class DLNAPathSettingActivity extends BaseActivity {

    /**
     * Mode values carried in EXTRA_FROM_PAGE; they select the titles, the request and the
     * preference key used.
     */
    public static final int MODE_DLNA = 0;
    public static final int MODE_SAMBA = 1;
    public static final String EXTRA_FROM_PAGE = "data_from_aty";

    private TextView rightTitle;
    private CheckBox allCheckBox;
    private CheckBox customCheckBox;

    private List<String> selectedPaths = new ArrayList<>();
    private int mode;

    private void initViews() {
        ButterKnife.findById(this, R.id.layout_path_custom).setOnClickListener(this);
        ButterKnife.findById(this, R.id.layout_path_all).setOnClickListener(this);
        ButterKnife.findById(this, R.id.btn_back).setOnClickListener(this);

        allCheckBox = ButterKnife.findById(this, R.id.cb_path_all);
        customCheckBox = ButterKnife.findById(this, R.id.cb_path_custom);
        rightTitle = ButterKnife.findById(this, R.id.tv_right_title);
        rightTitle.setText(R.string.save);
        rightTitle.setOnClickListener(this);

        TextView bottomTextView = ButterKnife.findById(this, R.id.txt_bottom_note);
        TextView titleTextView = ButterKnife.findById(this, R.id.tv_title);
        // Any value other than MODE_SAMBA, including a missing extra, is treated as DLNA.
        mode = getIntent().getIntExtra(EXTRA_FROM_PAGE, MODE_DLNA);
        if (mode == MODE_SAMBA) {
            titleTextView.setText(R.string.samba_path_setting);
            bottomTextView.setText(
                    getString(R.string.dlna_path_setting_bottom_note, getString(R.string.multi_media_activity_item_samba))
                    );
        } else {
            titleTextView.setText(R.string.dlna_path_setting);
            bottomTextView.setText(
                    getString(R.string.dlna_path_setting_bottom_note, getString(R.string.multi_media_activity_item_dlna))
            );
        }

    }

    public static void start(Context context, int mode) {
        // Shows a toast and does not open the screen when DeviceManager has no current device.
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.showMessageRes(R.string.no_device_found);
            return;
        }
        Intent intent = new Intent(context, DLNAPathSettingActivity.class);
        intent.putExtra(EXTRA_FROM_PAGE, mode);
        context.startActivity(intent);
    }

    /**
     * Disables save while the request runs, so it cannot be sent twice. On success or failure the
     * button is re-enabled and the screen is closed.
     */
    private void saveDlnaPaths(List<String> paths) {
        ToastUtil2.showMessage(getString(R.string.saving));
        rightTitle.setEnabled(false);
        DLNAPathRequest.setDlnaAccessDir(new DLNAPathRequest.RequestBody(paths), new BaseCallBackDevice() {
            @Override
            public void doHttpError(int errorCode, String msg, Response response) {
                XLLog.logError(TAG, "setDLNAAccessDir doHttpError-->" + errorCode + ", " + msg + ", " + response);
                ToastUtil2.showMessage(getString(R.string.tips_save_fail));
                rightTitle.setEnabled(true);
                finish();
            }

            @Override
            public void doException(Exception e, String msg) {
                // Exceptions go through the HTTP error path with a fixed code, so they show the
                // same failure toast and close the screen.
                doHttpError(-99999, msg, null);
            }

            @Override
            public void doSuccess(String obj) {
                XLLog.d(TAG, "setDLNAAccessDir doSuccess-->" + obj);
                DLNAPathRequest.ResponseBody responseBody = new Gson().fromJson(obj, DLNAPathRequest.ResponseBody.class);
                // A non-zero rtn is handled as a failure. On success the custom flag is stored as
                // false, which matches the all-paths choice that was saved.
                if (responseBody.rtn == 0) {
                    AppConfig.putBoolean("prefs_dlna_path_custom", false);
                    ToastUtil2.showMessage(getString(R.string.tips_save_success));
                    rightTitle.setEnabled(true);
                    finish();
                } else {
                    doHttpError(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    /**
     * The callback ignores its own arguments. It reads the disk list from PartitionManager and
     * collects the paths for each disk.
     */
    private void loadPartitions() {
        // 先查询硬盘信息
        DevGetPartitionsRequest.query(new DevGetPartitionsRequest.PartitionsCallback() {
            @Override
            public void onPartitionsLoaded(int index, List<DiskPartition> listInfo) {
                for (DiskPartition diskInfo : PartitionManager.getInstance().getDisks()) {
                    XLLog.d(TAG, "queryDisk-->" + diskInfo);
                    loadDiskPaths(diskInfo.getDiskId());
                }
            }
        });
    }

    /**
     * Appends every partition path of the disk to selectedPaths, and paths from each disk
     * accumulate. For example, two disks with three partitions each give six paths.
     */
    private void loadDiskPaths(int diskId) {
        List<DiskPartition> diskPartitionList = PartitionManager.getInstance().getDiskPartitions(diskId);
        for (DiskPartition partitionInfo : diskPartitionList) {
            XLLog.d(TAG, "getDiskPartitions-->" + partitionInfo);
            selectedPaths.add(partitionInfo.getPath());
        }
    }

    private void saveSambaPaths(List<String> paths) {
        ToastUtil2.showMessage(getString(R.string.saving));
        rightTitle.setEnabled(false);
        // The Samba request reuses the DLNA request and response body types.
        SambaPathRequest.setSambaAccessDir(new DLNAPathRequest.RequestBody(paths), new BaseCallBackDevice() {
            @Override
            public void doHttpError(int errorCode, String msg, Response response) {
                XLLog.logError(TAG, "setSambaAccessDir doHttpError-->" + errorCode + ", " + msg + ", " + response);
                ToastUtil2.showMessage(getString(R.string.tips_save_fail));
                rightTitle.setEnabled(true);
                finish();
            }

            @Override
            public void doException(Exception e, String msg) {
                doHttpError(-99999, msg, null);
            }

            @Override
            public void doSuccess(String obj) {
                XLLog.d(TAG, "setSambaAccessDir doSuccess-->" + obj);
                DLNAPathRequest.ResponseBody responseBody = new Gson().fromJson(obj, DLNAPathRequest.ResponseBody.class);
                if (responseBody.rtn == 0) {
                    AppConfig.putBoolean("prefs_samba_path_custom", false);
                    ToastUtil2.showMessage(getString(R.string.tips_save_success));
                    rightTitle.setEnabled(true);
                    finish();
                } else {
                    doHttpError(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_path_custom:
                // The save button is hidden while custom is chosen. onResume decides its
                // visibility again when the user comes back from the choice screen.
                rightTitle.setVisibility(View.GONE);
                DLNAPathChoiceActivity.start(this, mode);
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.tv_right_title:
                // Save always sends the collected paths of every partition. The custom choice is
                // saved by the choice screen, not here.
                if (mode == MODE_SAMBA) {
                    saveSambaPaths(selectedPaths);
                } else {
                    saveDlnaPaths(selectedPaths);
                }
                break;
            case R.id.layout_path_all:
                // Choosing all only changes the check boxes and shows save. Nothing is stored
                // until a save succeeds.
                rightTitle.setVisibility(View.VISIBLE);
                allCheckBox.setChecked(true);
                customCheckBox.setChecked(false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_path_setting);
        // Any exception during setup is printed, and the screen stays open.
        try {
            initViews();
            loadPartitions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is kept per mode. If it is missing, the mode is treated as not custom, so "all"
        // is checked and save is shown.
        boolean isCustom;
        if (mode == MODE_SAMBA) {
            isCustom = AppConfig.getBoolean("prefs_samba_path_custom", false);
        } else {
            isCustom = AppConfig.getBoolean("prefs_dlna_path_custom", false);
        }
        allCheckBox.setChecked(!isCustom);
        customCheckBox.setChecked(isCustom);
        if (allCheckBox.isChecked()) {
            rightTitle.setVisibility(View.VISIBLE);
        } else {
            rightTitle.setVisibility(View.GONE);
        }
    }
}
