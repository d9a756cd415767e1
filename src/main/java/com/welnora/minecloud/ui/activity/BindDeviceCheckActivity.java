/*
 * Checks whether the logged-in user already has a bound device and otherwise offers ways forward.
 * On creation it leaves at once with a toast if nobody is logged in. If the user is logged in, it
 * shows a loading indicator and fetches the peer list. If at least one device comes back, the list
 * is stored in DeviceManager and MainActivity opens in place of this screen. In any other case the
 * page stays open with five actions: log out (back button or exit text), continue without a
 * device, scan a QR code to bind, or open the official web page. A system back press exits the
 * whole app.
 */
package com.welnora.minecloud.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.net.account.LogoutRequest;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.ui.account.LoginAuthCodeActivity;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

public class BindDeviceCheckActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device_check);
        initClickListeners();
        checkBindStatus();
    }

    private void initClickListeners() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_exit_login).setOnClickListener(this);
        findViewById(R.id.btn_title_right).setOnClickListener(this);
        findViewById(R.id.btn_to_bind).setOnClickListener(this);
        findViewById(R.id.btn_to_introduction).setOnClickListener(this);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, BindDeviceCheckActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Runs once from onCreate. The login check comes first, so no request is sent for a logged-out
     * user.
     */
    private void checkBindStatus() {
        if (!UserManager.getInstance().isLoggedIn()) {
            ToastUtil2.show("用户尚未登录");
            finish();
            return;
        }
        activity.showLoading("检测设备绑定状态", true);

        GetPeerListRequest.request(new GetPeerListRequest.GetPeerListCallback() {
            @Override
            public void onResult(int errCode, String errMsg, GetPeerListResponse.DeviceEntities deviceEntities) {
                activity.dismissLoading();
                // All four conditions must hold before navigating. An error code, a null payload,
                // a null list or an empty list only dismiss the loading indicator and leave the
                // user on this page.
                if (errCode == 0 && deviceEntities != null && deviceEntities.devices != null && deviceEntities.devices.size() > 0) {
                    DeviceManager.getInstance().updateDevices(deviceEntities);
                    MainActivity.start(activity);
                    finish();
                }
            }
        });
    }

    /**
     * After the default back handling it calls AppApplication.exitApp. Back from this screen
     * therefore does not return to an earlier one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppApplication.exitApp();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The back button shares the logout path with the exit-login text.
            case R.id.btn_back:
            case R.id.tv_exit_login:
                LogoutRequest.logout(new LogoutRequest.LogoutCallback() {
                    @Override
                    public void onResult(int errCode, String errMsg) {
                        // An exception while opening the login screen or finishing is logged
                        // instead of propagating out of the callback.
                        try {
                            startActivity(new Intent(activity, LoginAuthCodeActivity.class));
                            finish();
                        } catch (Exception e) {
                            XLLog.error(e.getMessage());
                        }
                    }
                });
                break;
            case R.id.btn_title_right:
                // Clears the selected device before opening MainActivity, so the main screen
                // starts without a device.
                DeviceManager.getInstance().clearDevice();
                MainActivity.start(activity);
                finish();
                break;
            case R.id.btn_to_bind:
                // Starts the QR scanner with request code 1.
                QRCodeScannerActivity.launch(activity, 1);
                break;
            case R.id.btn_to_introduction:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_official)));
                // Starts the browser only if some app can handle ACTION_VIEW for the URL.
                // Otherwise the click does nothing instead of raising ActivityNotFoundException.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
        }
    }

}
