/*
 * Lets the user choose, for DLNA or Samba, between sharing all disk partitions and choosing custom
 * paths. onCreate sets the title and note for sourceType, then queries partitions and gathers each
 * partition path into selectedPaths. onResume re-reads the device setting on every return,
 * including after DLNAPathChoiceActivity, and sets the two checkboxes from all_disk. Save appears
 * only for the all-disk option and sends the gathered partition list. The custom option hands off
 * to DLNAPathChoiceActivity with the same type. onDestroy cancels outstanding requests carrying
 * either request class's tag.
 */
package com.welnora.minecloud.ui.devmgr.dlnaset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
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
import com.welnora.stat.StatManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class DLNAPathSettingActivity extends BaseActivity {
    /**
     * The extra key and type values are shared with DLNAPathChoiceActivity. TYPE_DLNA equals the
     * default used when the extra is missing.
     */
    public static final String EXTRA_DATA_FROM_ATY = "data_from_aty";
    public static final int TYPE_DLNA = 0;
    public static final int TYPE_SAMBA = 1;

    public static void start(Context context, int dataFromAty) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent intent = new Intent(context, DLNAPathSettingActivity.class);
            intent.putExtra(EXTRA_DATA_FROM_ATY, dataFromAty);
            context.startActivity(intent);
        }
    }

    private CheckBox allDiskCheckBox;
    private CheckBox customPathCheckBox;
    private TextView rightTitleView;
    /**
     * Filled only by loadDiskPartitions and never cleared. It holds every partition path of every
     * disk that PartitionManager lists.
     */
    private List<String> selectedPaths = new ArrayList<>();
    private int sourceType;

    private void saveDlnaPaths(List<String> selectPaths) {
        ToastUtil2.show(getString(R.string.saving));
        rightTitleView.setEnabled(false);
        DLNAPathRequest.setDlnaPaths(new DLNAPathRequest.RequestBody(selectPaths), new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int httpCode, String reqURL, Response response) {
                XLLog.error(TAG, "setDLNAAccessDir doHttpError-->" + httpCode + ", " + reqURL + ", " + response);
                ToastUtil2.show(getString(R.string.tips_save_fail));
                rightTitleView.setEnabled(true);
                finish();
            }

            @Override
            public void onErrorMessage(Exception e, String reqURL) {
                onRequestFailed(-99999, reqURL, null);
            }

            @Override
            public void onResult(String strResp) {
                XLLog.d(TAG, "setDLNAAccessDir doSuccess-->" + strResp);
                DLNAPathRequest.SettingResponse responseBody= new Gson().fromJson(strResp, DLNAPathRequest.SettingResponse.class);
                if (responseBody.rtn == 0) {
                    // Always reports 1 because save is only offered when the all-disk option is
                    // checked.
                    StatManager.reportDlnaSelectPath(1);
                    ToastUtil2.show(getString(R.string.tips_save_success));
                    rightTitleView.setEnabled(true);
                    finish();
                } else {
                    onRequestFailed(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    /**
     * Keeps the two checkboxes mutually exclusive. For example, all_disk 1 gives true: all
     * checked, custom unchecked, save visible. Any other value gives false: the reverse, with save
     * hidden.
     */
    private void updateSelection(boolean allDisk) {
        allDiskCheckBox.setChecked(allDisk);
        customPathCheckBox.setChecked(!allDiskCheckBox.isChecked());
        if (allDiskCheckBox.isChecked()) {
            rightTitleView.setVisibility(View.VISIBLE);
        } else {
            rightTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Appends without clearing or de-duplicating, so each call adds that disk's partition paths
     * again.
     */
    private void loadDiskPartitions(int diskId) {
        List<DiskPartition> diskPartitions = PartitionManager.getInstance().getPartitionsOfDisk(diskId);
        for (DiskPartition diskPartition : diskPartitions) {
            XLLog.d(TAG, "getDiskPartitions-->" + diskPartition);
            selectedPaths.add(diskPartition.getPath());
        }
    }

    private void saveSambaPaths(List<String> selectedPaths) {
        ToastUtil2.show(getString(R.string.saving));
        rightTitleView.setEnabled(false);
        SambaPathRequest.setSambaPaths(new DLNAPathRequest.RequestBody(selectedPaths), new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int httpCode, String reqURL, Response response) {
                XLLog.error(TAG, "setSambaAccessDir doHttpError-->" + httpCode + ", " + reqURL + ", " + response);
                ToastUtil2.show(getString(R.string.tips_save_fail));
                rightTitleView.setEnabled(true);
                finish();
            }

            @Override
            public void onErrorMessage(Exception e, String reqURL) {
                onRequestFailed(-99999, reqURL, null);
            }

            @Override
            public void onResult(String strResp) {
                XLLog.d(TAG, "setSambaAccessDir doSuccess-->" + strResp);
                DLNAPathRequest.SettingResponse responseBody= new Gson().fromJson(strResp, DLNAPathRequest.SettingResponse.class);
                if (responseBody.rtn == 0) {
                    StatManager.reportSambaSelectPath(1);
                    ToastUtil2.show(getString(R.string.tips_save_success));
                    rightTitleView.setEnabled(true);
                    finish();
                } else {
                    onRequestFailed(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    private void initView() {
        ButterKnife.findById(this, R.id.layout_path_custom).setOnClickListener(this);
        ButterKnife.findById(this, R.id.layout_path_all).setOnClickListener(this);
        ButterKnife.findById(this, R.id.btn_back).setOnClickListener(this);
        allDiskCheckBox = (CheckBox) ButterKnife.findById(this, R.id.cb_path_all);
        customPathCheckBox = (CheckBox) ButterKnife.findById(this, R.id.cb_path_custom);
        rightTitleView = (TextView) ButterKnife.findById(this, R.id.tv_right_title);
        rightTitleView.setText(R.string.save);
        rightTitleView.setOnClickListener(this);
        TextView bottom_note = (TextView) ButterKnife.findById(this, R.id.txt_bottom_note);
        TextView title = (TextView) ButterKnife.findById(this, R.id.tv_title);
        // Read here, so it is set before onResume and onClick use it. Only TYPE_SAMBA switches the
        // title and note; any other value gets the DLNA texts.
        sourceType = getIntent().getIntExtra(EXTRA_DATA_FROM_ATY, 0);
        if (sourceType == TYPE_SAMBA) {
            title.setText(R.string.samba_path_setting);
            bottom_note.setText(getString(R.string.dlna_path_setting_bottom_note
                    , getString(R.string.multi_media_activity_item_samba)));
        } else {
            title.setText(R.string.dlna_path_setting);
            bottom_note.setText(getString(R.string.dlna_path_setting_bottom_note
                    , getString(R.string.multi_media_activity_item_dlna)));
        }
    }

    private void queryDisks() {
        // The callback ignores both the code and the list it is given. It walks PartitionManager's
        // disks and gathers their partitions through loadDiskPartitions.
        DevGetPartitionsRequest.getPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
            @Override
            public void onResult(int code, List<DiskPartition> diskPartitions) {
                for (DiskPartition disk : PartitionManager.getInstance().getDisks()) {
                    XLLog.d(TAG, "queryDisk-->" + disk);
                    loadDiskPartitions(disk.getDiskId());
                }
            }
        });
    }

    private void loadDlnaSettings() {
        DLNAPathRequest.getDlnaPaths(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int httpCode, String reqURL, Response response) {
                XLLog.error(TAG, "getDLNAAccessDir doHttpError-->" + httpCode + ", " + reqURL + ", " + response);
                // When the setting cannot be read, the screen falls back to showing all-disk mode.
                updateSelection(true);
            }

            @Override
            public void onErrorMessage(Exception e, String reqURL) {
                onRequestFailed(-99999, reqURL, null);
            }

            @Override
            public void onResult(String strResp) {
                XLLog.d(TAG, "getDLNAAccessDir doSuccess-->" + strResp);
                DLNAPathRequest.ResponseBody responseBody= new Gson().fromJson(strResp, DLNAPathRequest.ResponseBody.class);
                if (responseBody.rtn == 0) {
                    updateSelection(responseBody.all_disk == 1);
                } else {
                    // A non-zero rtn takes the same fallback as an HTTP failure.
                    onRequestFailed(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    private void loadSambaSettings() {
        SambaPathRequest.getSambaPaths(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int httpCode, String reqURL, Response response) {
                XLLog.error(TAG, "getSambaAccessDir doHttpError-->" + httpCode + ", " + reqURL + ", " + response);
                updateSelection(true);
            }

            @Override
            public void onErrorMessage(Exception e, String reqURL) {
                onRequestFailed(-99999, reqURL, null);
            }

            @Override
            public void onResult(String strResp) {
                XLLog.d(TAG, "getSambaAccessDir doSuccess-->" + strResp);
                DLNAPathRequest.ResponseBody responseBody= new Gson().fromJson(strResp, DLNAPathRequest.ResponseBody.class);
                if (responseBody.rtn == 0) {
                    updateSelection(responseBody.all_disk == 1);
                } else {
                    onRequestFailed(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.layout_path_all:
                // Only changes local state here; nothing reaches the device until save is tapped.
                rightTitleView.setVisibility(View.VISIBLE);
                allDiskCheckBox.setChecked(true);
                customPathCheckBox.setChecked(false);
                break;
            case R.id.layout_path_custom:
                // Leaves the checkboxes as they are. When the user returns, onResume re-reads the
                // device setting and updates them.
                rightTitleView.setVisibility(View.GONE);
                DLNAPathChoiceActivity.start(this, sourceType);
                break;
            case R.id.tv_right_title:
                // Sends the partition paths that queryDisks has gathered when the tap happens.
                if (sourceType == TYPE_SAMBA) {
                    saveSambaPaths(selectedPaths);
                } else {
                    saveDlnaPaths(selectedPaths);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_path_setting);
        // An exception from initView or queryDisks is printed and the activity stays open.
        try {
            initView();
            queryDisks();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any OkGo requests tagged with either request class's TAG.
        OkGo.getInstance().cancelTag(DLNAPathRequest.TAG);
        OkGo.getInstance().cancelTag(SambaPathRequest.TAG);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes saved from DLNAPathChoiceActivity show up here.
        if (sourceType == TYPE_SAMBA) {
            loadSambaSettings();
        } else {
            loadDlnaSettings();
        }
    }

}
