/*
 * Lets the user pick which folders on the current device are shared over DLNA or over Samba, with
 * the int extra choosing the protocol. onCreate reads that extra into dataFromAty, fetches the
 * device's current path list and then installs a PathSelectorFragment seeded with it. If the fetch
 * fails, the fragment gets null instead. The OK button in the title bar sends the selected paths
 * back to the device. After a successful save, a second fetch reports whether the device now
 * shares all disks, and the screen closes. Pressing back with a non-empty selection opens a dialog
 * that either discards the selection or saves it.
 */
package com.welnora.minecloud.ui.devmgr.dlnaset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.sysmgr.DLNAPathRequest;
import com.welnora.minecloud.device.protocol.sysmgr.SambaPathRequest;
import com.welnora.minecloud.ui.cstorage.pathselector.PathSelectorFragment;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.stat.StatManager;

import java.util.List;

import okhttp3.Response;

public class DLNAPathChoiceActivity extends BaseActivity {

    /**
     * Opens the screen only when DeviceManager has a current device; otherwise it shows a toast
     * and starts nothing. The type is passed under DLNAPathSettingActivity's extra key, where
     * TYPE_SAMBA selects Samba and any other value selects DLNA.
     */
    public static void start(Context context, int dataFromAty) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent intent = new Intent(context, DLNAPathChoiceActivity.class);
            intent.putExtra(DLNAPathSettingActivity.EXTRA_DATA_FROM_ATY, dataFromAty);
            context.startActivity(intent);
        }
    }

    /**
     * Stays null until the first path fetch ends, on success or on failure, so the OK handler must
     * check it before use.
     */
    private PathSelectorFragment pathSelectorFragment;
    /**
     * Chooses the protocol for both loading and saving. It is set once in onCreate from the
     * intent, with 0 as the default when the extra is missing.
     */
    private int dataFromAty;
    private TextView rightTitleView;

    /**
     * Builds a new fragment on each call and replaces whatever sits in the container. A null list
     * means no paths come from the device.
     */
    private void showPathSelector(List<String> selectedPaths) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        pathSelectorFragment = new PathSelectorFragment();
        pathSelectorFragment.setShowFiles(false);
        pathSelectorFragment.setServerPaths(selectedPaths);
        tx.replace(R.id.layout_path_selector, pathSelectorFragment);
        // Runs from a network callback that may arrive after the activity state is saved; a plain
        // commit would throw IllegalStateException in that case.
        tx.commitAllowingStateLoss();
    }

    /**
     * Cancel discards the selection and closes the screen. Save hands the same list to savePaths,
     * which closes the screen itself once the device answers.
     */
    private void showNotSaveDialog(final List<String> selectPaths) {
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setTitleVisibility(View.GONE);
        dialog.setContentText(getString(R.string.dlna_path_not_save_tip));
        dialog.setContentTextSize(16L);
        dialog.setLeftButtonText(getString(R.string.dialog_cancel));
        dialog.setRightButtonText(getString(R.string.save));
        dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                savePaths(selectPaths);
            }
        });
        dialog.show();
    }

    private void savePaths(List<String> paths) {
        if (dataFromAty == DLNAPathSettingActivity.TYPE_SAMBA) {
            saveSambaPaths(paths);
        } else {
            saveDlnaPaths(paths);
        }
    }

    /**
     * Disables the OK button while the request is in flight so repeated taps cannot send duplicate
     * saves. Both outcomes enable it again and finish the activity, so the user leaves the screen
     * whether or not the save succeeds.
     */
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
                // Exceptions share the HTTP failure path, with a fixed code and a null response.
                onRequestFailed(-99999, reqURL, null);
            }

            @Override
            public void onResult(String strResp) {
                XLLog.d(TAG, "setDLNAAccessDir doSuccess-->" + strResp);
                // Success requires rtn == 0. Any other rtn is passed to onRequestFailed as the
                // code, so a device-side rejection looks like an HTTP failure: a fail toast, then
                // finish.
                DLNAPathRequest.SettingResponse responseBody= new Gson().fromJson(strResp, DLNAPathRequest.SettingResponse.class);
                if (responseBody.rtn == 0) {
                    reportDlnaSelectType();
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
     * Mirrors saveDlnaPaths against the Samba endpoint. It reuses DLNAPathRequest's request body
     * and response types for the payload.
     */
    private void saveSambaPaths(List<String> selectPaths) {
        ToastUtil2.show(getString(R.string.saving));
        rightTitleView.setEnabled(false);
        SambaPathRequest.setSambaPaths(new DLNAPathRequest.RequestBody(selectPaths), new BaseCallBackDevice() {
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
                    reportSambaSelectType();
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
     * Must run before either load method, because the save paths use rightTitleView and the back
     * button is routed through onClick.
     */
    private void initView() {
        ButterKnife.findById(this, R.id.btn_back).setOnClickListener(this);
        rightTitleView = (TextView) ButterKnife.findById(this, R.id.tv_right_title);
        rightTitleView.setText(R.string.ok);
        rightTitleView.setOnClickListener(this);
        rightTitleView.setVisibility(View.VISIBLE);
        TextView title = (TextView) ButterKnife.findById(this, R.id.tv_title);
        title.setText(R.string.dlna_path_choice);
    }

    /**
     * Fetches the settings again after a save and reports 1 to StatManager when the device answers
     * all_disk == 1, and 0 for any other value. Failures and a null or non-zero response are
     * ignored, and no views are touched, so the result can safely arrive after finish().
     */
    private void reportDlnaSelectType() {
        DLNAPathRequest.getDlnaPaths(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int httpCode, String reqURL, Response response) {

            }

            @Override
            public void onErrorMessage(Exception e, String reqURL) {

            }

            @Override
            public void onResult(String strResp) {
                DLNAPathRequest.ResponseBody responseBody = new Gson().fromJson(strResp, DLNAPathRequest.ResponseBody.class);
                if (responseBody != null && responseBody.rtn == 0) {
                    StatManager.reportDlnaSelectPath(responseBody.all_disk == 1 ? 1 : 0);
                    XLLog.d(TAG, "reportDLNASelectType, doSuccess-->" + responseBody.all_disk);
                }
            }
        });
    }

    /**
     * Samba twin of reportDlnaSelectType. It reads the reply with the same DLNA response class.
     */
    private void reportSambaSelectType()
    {
        SambaPathRequest.getSambaPaths(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int httpCode, String reqURL, Response response) {

            }

            @Override
            public void onErrorMessage(Exception e, String reqURL) {

            }

            @Override
            public void onResult(String strResp) {
                DLNAPathRequest.ResponseBody responseBody = new Gson().fromJson(strResp, DLNAPathRequest.ResponseBody.class);
                if (responseBody != null && responseBody.rtn == 0) {
                    StatManager.reportSambaSelectPath(responseBody.all_disk == 1 ? 1 : 0);
                    XLLog.d(TAG, "reportSambaSelectType, responseBody.all_disk-->" + responseBody.all_disk);
                }
            }
        });
    }

    /**
     * Shows a loading indicator until the device answers. Whether the fetch fails or returns a
     * non-zero rtn, the selector still appears with null paths, so the user can choose from
     * scratch instead of being stuck on the indicator.
     */
    private void loadDlnaPaths() {
        activity.showLoading(getString(R.string.cadd_adding), true);
        DLNAPathRequest.getDlnaPaths(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int httpCode, String reqURL, Response response) {
                XLLog.error(TAG, "getDLNAAccessDir doHttpError-->" + httpCode + ", " + reqURL + ", " + response);
                activity.dismissLoading();
                showPathSelector(null);
            }

            @Override
            public void onErrorMessage(Exception e, String reqURL) {
                onRequestFailed(-99999, reqURL, null);
            }

            @Override
            public void onResult(String strResp) {
                XLLog.d(TAG, "getDLNAAccessDir doSuccess-->" + strResp);
                activity.dismissLoading();
                DLNAPathRequest.ResponseBody responseBody= new Gson().fromJson(strResp, DLNAPathRequest.ResponseBody.class);
                if (responseBody.rtn == 0) {
                    showPathSelector(responseBody.paths);
                } else {
                    onRequestFailed(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    /**
     * Same flow as loadDlnaPaths against the Samba endpoint, reusing DLNAPathRequest.ResponseBody
     * to parse the reply.
     */
    private void loadSambaPaths() {
        activity.showLoading(getString(R.string.cadd_adding), true);
        SambaPathRequest.getSambaPaths(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int httpCode, String reqURL, Response response) {
                XLLog.error(TAG, "getSambaAccessDir doHttpError-->" + httpCode + ", " + reqURL + ", " + response);
                activity.dismissLoading();
                showPathSelector(null);
            }

            @Override
            public void onErrorMessage(Exception e, String reqURL) {
                onRequestFailed(-99999, reqURL, null);
            }

            @Override
            public void onResult(String strResp) {
                XLLog.d(TAG, "getSambaAccessDir doSuccess-->" + strResp);
                activity.dismissLoading();
                DLNAPathRequest.ResponseBody responseBody= new Gson().fromJson(strResp, DLNAPathRequest.ResponseBody.class);
                if (responseBody.rtn == 0) {
                    showPathSelector(responseBody.paths);
                } else {
                    onRequestFailed(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            // The fragment gets first chance to use the press. When it does not, a non-empty
            // selection triggers the discard-or-save dialog, and an empty selection closes
            // normally. Any exception is logged and swallowed, so that press then does nothing.
            if (!pathSelectorFragment.onBackPressed()) {
                List<String> selectPaths = pathSelectorFragment.getSelectedPaths();
                XLLog.d(TAG, "回退结束 = " + selectPaths.size());
                for (String selectPath : selectPaths) {
                    XLLog.d(TAG, "selectedPath-->" + selectPath);
                }
                if (selectPaths.size() > 0) {
                    showNotSaveDialog(selectPaths);
                } else {
                    super.onBackPressed();
                }
            }
        }
        catch(Exception e)
        {
            XLLog.error(TAG, "backup path choice aty exception-->" + e.toString());
        }
    }

    @Override
    public void onClick(View view) {
        // The title-bar back button goes through onBackPressed, so it also gets the
        // unsaved-selection check.
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.tv_right_title:
                // Ignores taps while the initial fetch is still pending. An empty selection only
                // shows a hint and sends nothing.
                if (pathSelectorFragment == null) {
                    break;
                }
                List<String> selectPaths = pathSelectorFragment.getSelectedPaths();
                if (selectPaths.size() <= 0) {
                    ToastUtil2.show(getString(R.string.dlna_no_path_tip));
                } else {
                    savePaths(selectPaths);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_path_choice);
        initView();
        // Read before loading, because the load and every later save branch on this value.
        dataFromAty = getIntent().getIntExtra(DLNAPathSettingActivity.EXTRA_DATA_FROM_ATY, 0);
        if (dataFromAty == DLNAPathSettingActivity.TYPE_SAMBA) {
            loadSambaPaths();
        } else {
            loadDlnaPaths();
        }
    }

}
