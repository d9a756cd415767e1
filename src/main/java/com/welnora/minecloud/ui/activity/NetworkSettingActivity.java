/*
 * Shows the device's network settings and lets the user change them: IP mode (DHCP or static) with
 * address, mask and gateway, and DNS mode with two servers. onCreate wires the views, gives each
 * field a digit-and-dot filter and a change watcher, and starts loadNetInfo, which retries once if
 * every field comes back empty. netInfo keeps the loaded settings, and updateSaveButton shows the
 * save button only while readNetInfoFromUi differs from it. Saving asks for confirmation, sends
 * the settings, marks the device offline, polls until it is online again, then schedules a device
 * search and closes.
 */
package com.welnora.minecloud.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.remote.GetNetInfoRequest;
import com.welnora.minecloud.device.protocol.remote.GetNetInfoRequest.GetNetInfoCallback;
import com.welnora.minecloud.device.protocol.remote.GetNetInfoRequest.NetInfoModel;
import com.welnora.minecloud.device.protocol.remote.GetNetInfoRequest.NetInfoResponse;
import com.welnora.minecloud.device.protocol.remote.SetNetInfoRequest;
import com.welnora.minecloud.device.protocol.remote.SetNetInfoRequest.SetNetInfoCallback;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.view.SlideSwitch;
import com.welnora.minecloud.util.KeyboardUtil;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

public class NetworkSettingActivity extends BaseActivity implements SlideSwitch.OnCheckedChangeListener {
    /**
     * A switch turned on means automatic: its fields are disabled and refilled from the loaded
     * settings. A switch turned off enables the fields for editing and moves the cursor to the end
     * of the first one.
     */
    @Override
    public void onCheckedChanged(SlideSwitch ss, boolean isChecked) {
        switch (ss.getId()) {
            case R.id.ip_switch:
                networkAddress.setEnabled(!isChecked);
                subnetMask.setEnabled(!isChecked);
                defaultGateway.setEnabled(!isChecked);
                // netInfo is still null until loadNetInfo succeeds, so a toggle made before that
                // leaves the fields as they are.
                if (isChecked && netInfo != null) {
                    networkAddress.setText(netInfo.ip);
                    subnetMask.setText(netInfo.netmask);
                    defaultGateway.setText(netInfo.gateway);
                }
                if (!isChecked) {
                    moveCursorToEnd(networkAddress);
                }
                break;
            case R.id.dns_switch:
                firstDns.setEnabled(!isChecked);
                secondDns.setEnabled(!isChecked);
                if (isChecked && netInfo != null) {
                    firstDns.setText(netInfo.dns1);
                    secondDns.setText(netInfo.dns2);
                }

                if (!isChecked) {
                    moveCursorToEnd(firstDns);
                }
                break;
            default:
                break;
        }
        // Both calls run after every toggle because readNetInfoFromUi also reads the switch
        // states. A toggle alone can therefore make the settings differ from netInfo, or match it
        // again.
        updateSaveButton();
        updateLayoutVisibility();
    }

    private SlideSwitch ipSwitch;
    private EditText networkAddress;
    private EditText subnetMask;
    private EditText defaultGateway;
    private TextView rightTitle;

    @Override
    public void onBackPressed() {
        // The screen is finished first, and the keyboard is hidden afterwards.
        super.onBackPressed();
        KeyboardUtil.hideKeyboard(NetworkSettingActivity.this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            // The save button opens a confirmation dialog instead of sending the settings at once.
            case R.id.tv_right_title: //保存
                showChangeDialog();
            break;
            default:
                break;
        }
    }

    /**
     * 显示 更改网络设置提示框
     *
     */
    public void showChangeDialog() {
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setMessage(R.string.network_change_hint);
        dialog.setStyle(3);
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The fields are read when the user confirms, not when the dialog opens.
                submitNetInfo(readNetInfoFromUi());
            }
        });
        dialog.setNegativeListener(new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
        KeyboardUtil.hideKeyboard(NetworkSettingActivity.this);
    }

    /**
     * 输入框 过滤 输入框只能输入数字和点
     */
    private InputFilter digitFilter;

    /**
     * 添加 输入框 的文字变化 监听器
     */
    private void addInputWatcher(EditText editText) {
        // setFilters replaces any filters the field already had. digitFilter must be built before
        // this call, or the array would hold null.
        editText.setFilters(new InputFilter[]{digitFilter});
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every edit, including the setText calls in loadNetInfo and
                // onCheckedChanged, so the save button stays in step with the fields.
                updateSaveButton();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_setting);
        ipSwitch = (SlideSwitch) findViewById(R.id.ip_switch);
        networkAddress = (EditText) findViewById(R.id.network_address);
        subnetMask = (EditText) findViewById(R.id.subnet_mask);
        defaultGateway = (EditText) findViewById(R.id.default_gateway);
        dnsSwitch = (SlideSwitch) findViewById(R.id.dns_switch);
        firstDns = (EditText) findViewById(R.id.first_dns);
        secondDns = (EditText) findViewById(R.id.second_dns);
        rightTitle = (TextView) findViewById(R.id.tv_right_title);
        rightTitle.setVisibility(View.VISIBLE);
        rightTitle.setText(getString(R.string.ok));
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.network_setting));
        findViewById(R.id.btn_back).setOnClickListener(this);
        rightTitle.setOnClickListener(this);
        ipSwitch.setOnCheckedChangeListener(this);
        dnsSwitch.setOnCheckedChangeListener(this);
        ipEditLayout = ButterKnife.findById(this, R.id.layout_ip_edit_text);
        dnsEditLayout = ButterKnife.findById(this, R.id.layout_dns_edit_text);


        // Keeps only digits and dots from the inserted text. For example, pasting "192.a1" inserts
        // "192.1". A deletion has an empty source and returns "", so deleting still works.
        digitFilter = new InputFilter() {

            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder builder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if ((c >= '0' && c <= '9') || c == '.') {
                        builder.append(c);
                    }
                }
                return builder.toString();
            }
        };
        addInputWatcher(networkAddress);
        addInputWatcher(subnetMask);
        addInputWatcher(defaultGateway);

        addInputWatcher(firstDns);
        addInputWatcher(secondDns);

        // The loading indicator stays up until the loadNetInfo callback hides it, either on
        // success or just before finishing on an error.
        showLoading();
        loadNetInfo();
    }

    private SlideSwitch dnsSwitch;
    private EditText firstDns;
    private EditText secondDns;

    /**
     * Snapshot of the settings as the device reported them. It stays null until a load succeeds,
     * and updateSaveButton compares it with the fields.
     */
    private NetInfoModel netInfo;

    private LinearLayout ipEditLayout;
    private LinearLayout dnsEditLayout;

    /**
     * 重试次数
     */
    private int retryCount;

    /**
     * 加载 网络信息
     */
    private void loadNetInfo() {
        GetNetInfoRequest.request(new GetNetInfoCallback() {
            @Override
            public void onResult(int errorCode, String errorMsg, NetInfoResponse response) {
                if (errorCode == 0) {
                    // If the first successful reply has ip, netmask, gateway, dns1 and dns2 all
                    // empty, the request is sent once more. If that second reply is also empty,
                    // the else branch shows the empty values.
                    if (retryCount == 0 && TextUtils.isEmpty(response.ip) && TextUtils.isEmpty(response.netmask)
                            && TextUtils.isEmpty(response.gateway) && TextUtils.isEmpty(response.dns1)
                            && TextUtils.isEmpty(response.dns2)) {
                        XLLog.d(TAG, "重新获取IP");
                        loadNetInfo();// 重新获取IP
                        retryCount++;
                    } else {
                        // netInfo is assigned only after these setText calls. The watchers
                        // therefore see the old or null netInfo, and the updateSaveButton call
                        // below recomputes the button against the new snapshot.
                        ipSwitch.setChecked(response.isAutoIP());
                        networkAddress.setText(response.ip);
                        subnetMask.setText(response.netmask);
                        defaultGateway.setText(response.gateway);
                        dnsSwitch.setChecked(response.isAutoDNS());
                        firstDns.setText(response.dns1);
                        secondDns.setText(response.dns2);
                        // A new model is built from the response so later comparisons use the
                        // device's values, not whatever the user has typed since.
                        netInfo = new NetInfoModel();
                        netInfo.type = response.type;
                        netInfo.ip = response.ip;
                        netInfo.netmask = response.netmask;
                        netInfo.gateway = response.gateway;
                        netInfo.dnstype = response.dnstype;
                        netInfo.dns1 = response.dns1;
                        netInfo.dns2 = response.dns2;
                        hideLoading();
                        updateSaveButton();
                        updateLayoutVisibility();
                    }
                } else {
                    ToastUtil2.show(errorMsg);
                    hideLoading();
                    // Without loaded settings there is nothing to edit, so a failed request closes
                    // the screen after showing the error.
                    finish();
                }
            }
        });
    }

    private void moveCursorToEnd(EditText editText) {
        editText.setSelection(editText.getText()
                        .length()
        );
    }

    /**
     * The button is shown while nothing is loaded, and otherwise hidden only when
     * NetInfoModel.equals finds the fields unchanged.
     */
    private void updateSaveButton() {
        if (netInfo == null) {
            rightTitle.setVisibility(View.VISIBLE);
        } else {
            rightTitle.setVisibility(netInfo.equals(readNetInfoFromUi()) ? View.GONE : View.VISIBLE);
        }
    }

    private void updateLayoutVisibility() {
        ipEditLayout.setVisibility(ipSwitch.isChecked() ? View.GONE : View.VISIBLE);
        dnsEditLayout.setVisibility(dnsSwitch.isChecked() ? View.GONE : View.VISIBLE);
    }


    /**
     * 从界面 上 获取 网络信息
     */
    private NetInfoModel readNetInfoFromUi() {
        NetInfoModel info = new NetInfoModel();
        // These strings are what SetNetInfoRequest receives. They are also compared through equals
        // with the type and dnstype copied from the device reply.
        info.type = ipSwitch.isChecked() ? "dhcp" : "static";
        info.dnstype = dnsSwitch.isChecked() ? "automatic" : "manual";
        info.ip = networkAddress.getText().toString();
        info.netmask = subnetMask.getText().toString();
        info.gateway = defaultGateway.getText().toString();
        info.dns1 = firstDns.getText().toString();
        info.dns2 = secondDns.getText().toString();
        return info;
    }

    public void submitNetInfo(final NetInfoModel info) {
        // Without a phone network nothing is sent and the loading indicator is never shown.
        if (!NetworkUtil.isNetworkAvailable(NetworkSettingActivity.this)) {
            ToastUtil2.show(getString(R.string.tips_no_net));
            return;
        }

        showLoading();
        SetNetInfoRequest.request(info, new SetNetInfoCallback() {
            @Override
            public void onResult(int errorCode, String errorMsg) {
                if (errorCode == 0) {
                    // Drops any poll left from an earlier save so that two polling loops never run
                    // at once.
                    if (deviceCheckHandler != null) {
                        deviceCheckHandler.removeCallbacksAndMessages(null);
                    }
                    // Polls the device state. Each message checks whether the device is online; if
                    // not, it asks DeviceManager to refresh and checks again one second later.
                    // This repeats until the device is online or onDestroy clears the handler.
                    deviceCheckHandler = new Handler() {
                        @Override
                        public void handleMessage(android.os.Message msg) {
                            super.handleMessage(msg);
                            if (DeviceManager.getInstance().isDeviceOnline()) {
                                ToastUtil2.show(R.string.change_network_setting_success);
                                hideLoading(); //隐藏 等待框
                                // The search runs 700 ms later on searchHandler, which onDestroy
                                // does not clear, so it still fires after this screen has closed.
                                searchHandler.sendEmptyMessageDelayed(searchMessage, 700L); //设备在线，重新连接

                                NetworkSettingActivity.super.finish();
                            } else {
                                DeviceManager.getInstance().refreshDeviceState();
                                sendEmptyMessageDelayed(100, 1000L);
                            }
                        }
                    };
                    // Marking the device offline first means the poll cannot report success from
                    // the state held before the change. The first check waits 5 seconds.
                    DeviceManager.getInstance().getCurrentDevice().setOffline();
                    deviceCheckHandler.sendEmptyMessageDelayed(100, 5000L);
                } else {
                    ToastUtil2.show(R.string.change_network_setting_fail);
                    hideLoading();
                }
            }
        });
    }

    private Handler deviceCheckHandler;

    /**
     * 重新 搜索设备Message
     */
    private final int searchMessage = 1;
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case searchMessage:
                    XLLog.d(TAG, "发起搜索host");
                    DeviceSearchManager.getInstance().startSearch(); //继续 搜索
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the polling loop so it no longer shows toasts or hides loading for a destroyed
        // screen.
        if (deviceCheckHandler != null) {
            deviceCheckHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
