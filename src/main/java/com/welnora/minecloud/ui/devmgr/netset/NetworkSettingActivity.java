/*
 * Lets the user view and edit a device's network configuration, either automatic or manual
 * addresses. On create it shows a loading indicator and fetches the current settings through
 * GetNetInfoRequest, retrying when every field comes back empty. It then fills the switch and five
 * address fields and keeps a snapshot in netInfoModel. Every edit or switch toggle rebuilds a
 * model from the views and compares it with that snapshot to show or hide the save action. Saving
 * asks for confirmation, sends the model with SetNetInfoRequest, marks the device offline and
 * polls each second until it is back online, then schedules a device search and closes.
 */
package com.welnora.minecloud.ui.devmgr.netset;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.remote.GetNetInfoRequest;
import com.welnora.minecloud.device.protocol.remote.SetNetInfoRequest;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.ui2.customview.SlideSwitch;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.KeyboardUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;

public class NetworkSettingActivity extends BaseActivity implements SlideSwitch.OnCheckedChangeListener {

    private SlideSwitch ipSwitch;
    private EditText ipAddressEdit;
    private EditText subnetMaskEdit;
    private EditText gatewayEdit;
    private EditText dns1Edit;
    private EditText dns2Edit;

    private TextView rightTitleView;

    /**
     * 本地记录的网络配置
     */
    private GetNetInfoRequest.NetInfoModel netInfoModel;

    /**
     * One filter instance is shared by all five address fields. It must be created in onCreate
     * before addInputWatcher runs, since that method installs it.
     */
    private InputFilter inputFilter;
    private LinearLayout ipEditLayout;
    private LinearLayout dnsEditLayout;

    /**
     * Counts retries after replies that carry no addresses. It is reset to 0 only when a usable
     * reply arrives.
     */
    private int netInfoRetryCount;
    /**
     * Drives the post-save polling loop. It is kept in a field so a second save and onDestroy can
     * cancel pending checks.
     */
    private Handler rebootCheckHandler;


    private final int MSG_UPDATE_HOST = 1;
    //更新搜索host的handler
    private Handler updateHostHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_UPDATE_HOST:
                    XLLog.d(TAG,"MSG_UPDATE_HOST");
                    //触发搜索
                    DeviceSearchManager.getInstance().searchWithDefaultTimeout();
                    break;
            }
        }
    };

    /**
     * setFilters replaces any filters already on the field. The watcher re-evaluates the save
     * button after every change, including programmatic setText calls.
     */
    private void addInputWatcher(EditText editText) {
        editText.setFilters(new InputFilter[]{inputFilter});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonVisibility();
            }
        });
    }

    private void moveCursorToEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    private void loadNetInfo() {

        GetNetInfoRequest.getNetInfo(new GetNetInfoRequest.NetInfoCallback() {
            @Override
            public void onResult(int rtn, String errString, GetNetInfoRequest.NetInfoResponse response) {
                if (rtn == 0) {
                    // A reply counts as usable when at least one of the five fields is non-empty,
                    // so an IP alone is enough.
                    if (response != null && (!TextUtils.isEmpty(response.ip) || !TextUtils.isEmpty(response.netmask) || !TextUtils.isEmpty(response.gateway) || !TextUtils.isEmpty(response.dns1)|| !TextUtils.isEmpty(response.dns2)) ){
                        netInfoRetryCount = 0;

                        // 网络配置
                        ipSwitch.setChecked(response.isAutoIP() && response.isAutoDNS());

                        ipAddressEdit.setText(response.ip);
                        subnetMaskEdit.setText(response.netmask);
                        gatewayEdit.setText(response.gateway);
                        dns1Edit.setText(response.dns1);
                        dns2Edit.setText(response.dns2);

                        // 本地记录的网络配置
                        netInfoModel = new GetNetInfoRequest.NetInfoModel();
                        netInfoModel.type = response.type;
                        netInfoModel.ip = response.ip;
                        netInfoModel.netmask = response.netmask;
                        netInfoModel.gateway = response.gateway;
                        netInfoModel.dnstype = response.dnstype;
                        netInfoModel.dns1 = response.dns1;
                        netInfoModel.dns2 = response.dns2;

                        dismissLoading();
                        updateSaveButtonVisibility();
                        updateEditLayoutVisibility();

                        if (!ipSwitch.isChecked()) {
                            moveCursorToEnd(ipAddressEdit);
                        }
                    } else {
                        // 如果IP返回都是空的，那么继续去获取IP
                        if (netInfoRetryCount < 2) {
                            // Each retry waits one second, and the counter is bumped after the new
                            // request is issued. With replies arriving after that bump, empty
                            // replies at counts 0 and 1 retry and one at count 2 gives up, for at
                            // most two retries.
                            AppApplication.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    XLLog.d(TAG, "重新获取IP");
                                    loadNetInfo();
                                    netInfoRetryCount++;
                                }
                            }, 1000);
                        } else {
                            ToastUtil2.show(R.string.get_network_setting_error);
                            dismissLoading();
                            finish();
                        }
                    }

                } else {
                    // The error code is appended in parentheses, so rtn -1 shows the message
                    // followed by "(-1)".
                    ToastUtil2.showToast(getString(R.string.get_network_setting_error) + "(" + rtn + ")");
                    dismissLoading();
                    finish();
                }
            }
        });
    }

    /**
     * While no snapshot exists, the save action stays visible. Otherwise it hides only when
     * NetInfoModel.equals matches the model freshly built from the views.
     */
    private void updateSaveButtonVisibility() {
        if (netInfoModel == null) {
            rightTitleView.setVisibility(View.VISIBLE);
        } else {
            rightTitleView.setVisibility(netInfoModel.equals(buildNetInfoFromViews()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Both layouts follow the switch together: hidden in automatic mode, shown in manual mode.
     */
    private void updateEditLayoutVisibility() {
        ipEditLayout.setVisibility(ipSwitch.isChecked() ? View.GONE : View.VISIBLE);
        dnsEditLayout.setVisibility(!ipSwitch.isChecked() ? View.VISIBLE : View.GONE);
    }

    //根据输入框来设置bean对象
    private GetNetInfoRequest.NetInfoModel buildNetInfoFromViews() {
        GetNetInfoRequest.NetInfoModel model = new GetNetInfoRequest.NetInfoModel();

        //开关打开则自动，关闭则为手动
        model.type = ipSwitch.isChecked() ? "dhcp" : "static";
        model.dnstype = ipSwitch.isChecked() ? "automatic" : "manual";

        model.ip = ipAddressEdit.getText().toString();
        model.netmask = subnetMaskEdit.getText().toString();
        model.gateway = gatewayEdit.getText().toString();
        model.dns1 = dns1Edit.getText().toString();
        model.dns2 = dns2Edit.getText().toString();

        return model;
    }

    /**
     * 保存更改
     */
    public void saveNetInfo(GetNetInfoRequest.NetInfoModel model) {
        // Only the phone's own connection is checked before sending. The device's reachability is
        // not.
        if (!WirelessUtils.isActiveNetworkConnected(this)) {
            ToastUtil2.showToast(getString(R.string.tips_no_net));
        } else {
            showDefaultLoading();
            SetNetInfoRequest.setNetInfo(model, new SetNetInfoRequest.ResultCallback() {

                @Override
                public void onResult(int rtn, String errString) {
                    if (rtn == 0) {
                        if (rebootCheckHandler != null) {
                            // Pending checks from an earlier save are removed so that two polling
                            // loops never run at once.
                            rebootCheckHandler.removeCallbacksAndMessages(null);
                        }
                        rebootCheckHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                // Each check either finishes the screen or reloads the device
                                // state and re-posts itself one second later. There is no limit on
                                // the number of checks.
                                if (DeviceManager.getInstance().isDeviceOnline()) {
                                    ToastUtil2.show(R.string.change_network_setting_success);

                                    dismissLoading();

                                    //发送延迟700ms去刷新一次host
                                    updateHostHandler.sendEmptyMessageDelayed(MSG_UPDATE_HOST, 700);

                                    finish();
                                } else {
                                    DeviceManager.getInstance().reload();
                                    sendEmptyMessageDelayed(100, 1000);
                                }
                            }
                        };

                        // The device is marked offline first so the first check cannot see a stale
                        // online state. The first check runs after 5 s and later ones every
                        // second, so success can be reported at 5 s, 6 s, 7 s and so on.
                        DeviceManager.getInstance().getCurrentDevice().setOffline();

                        rebootCheckHandler.sendEmptyMessageDelayed(100, 5000);

                    } else {
                        ToastUtil2.show(R.string.change_network_setting_fail);
                        dismissLoading();
                    }
                }
            });
        }
    }

    @Override
    public void onCheckedChanged(SlideSwitch slideSwitch, boolean isChecked) {
        switch (slideSwitch.getId()) {
            case R.id.ip_switch:
                // Automatic mode disables all five fields so the user cannot edit values the
                // device assigns.
                ipAddressEdit.setEnabled(!isChecked);
                subnetMaskEdit.setEnabled(!isChecked);
                gatewayEdit.setEnabled(!isChecked);
                dns1Edit.setEnabled(!isChecked);
                dns2Edit.setEnabled(!isChecked);

                // Switching back to automatic discards the user's edits by restoring the snapshot
                // values. This also lets the comparison hide the save action again.
                if (isChecked && netInfoModel != null) {
                    ipAddressEdit.setText(netInfoModel.ip);
                    subnetMaskEdit.setText(netInfoModel.netmask);
                    gatewayEdit.setText(netInfoModel.gateway);
                    dns1Edit.setText(netInfoModel.dns1);
                    dns2Edit.setText(netInfoModel.dns2);
                }

                if (!isChecked) {
                    moveCursorToEnd(ipAddressEdit);
                }
                break;
        }

        // These calls run for every switch, not only the IP switch, so both stay in step with the
        // current switch state.
        updateSaveButtonVisibility();
        updateEditLayoutVisibility();
    }

    public void showSaveConfirmDialog() {
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setContentRes(R.string.network_change_hint);
        dialog.setContentGravity(3);
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                // The model is built when the user confirms, so it reflects the fields at that
                // moment rather than when the dialog opened.
                saveNetInfo(buildNetInfoFromViews());
            }
        });
        dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        dialog.show();
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The keyboard is hidden after the default back handling has already started finishing the
        // screen.
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.tv_right_title:
                showSaveConfirmDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_setting);

        ipSwitch = (SlideSwitch) findViewById(R.id.ip_switch);
        ipAddressEdit = (EditText) findViewById(R.id.network_address);
        subnetMaskEdit = (EditText) findViewById(R.id.subnet_mask);
        gatewayEdit = (EditText) findViewById(R.id.default_gateway);
        dns1Edit = (EditText) findViewById(R.id.first_dns);
        dns2Edit = (EditText) findViewById(R.id.second_dns);

        rightTitleView = (TextView) findViewById(R.id.tv_right_title);
        rightTitleView.setVisibility(View.VISIBLE);
        rightTitleView.setText(getString(R.string.ok));

        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.network_setting));

        findViewById(R.id.btn_back).setOnClickListener(this);
        rightTitleView.setOnClickListener(this);
        ipSwitch.setOnCheckedChangeListener(this);

        ipEditLayout = ButterKnife.findById(this, R.id.layout_ip_edit_text);
        dnsEditLayout = ButterKnife.findById(this, R.id.layout_dns_edit_text);

        // 只允许输入数字和点
        inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder sb = new StringBuilder();
                boolean allValid = true;

                for (int i = start; i != end; ++i) {
                    char ch = source.charAt(i);

                    if ((ch >= '0' && ch <= '9') || ch == '.') {
                        sb.append(ch);
                    } else {
                        allValid = false;
                    }
                }

                if (allValid) {
                    return null;
                }

                return sb.toString();
            }
        };

        addInputWatcher(ipAddressEdit);
        addInputWatcher(subnetMaskEdit);
        addInputWatcher(gatewayEdit);
        addInputWatcher(dns1Edit);
        addInputWatcher(dns2Edit);

        // The loading indicator shown here is dismissed only in loadNetInfo's callback, on success
        // or just before finishing.
        showDefaultLoading();

        loadNetInfo();
    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop so it cannot call dismissLoading or finish after the activity is
        // destroyed.
        if (rebootCheckHandler != null) {
            rebootCheckHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
