/*
 * Runs a QR code scanning screen that hosts a ScannerFragment and acts on each decode result
 * according to a mode passed in the launching intent. onCreate reads the mode and the optional
 * data extra, then either attaches a new fragment or reuses the existing one, and registers itself
 * as its listener and a connectivity receiver. onScanResult then returns the code to the caller,
 * binds a device and may offer a rename with timed retries, or checks an account code and forwards
 * to password setup. Failures go through one shared dialog, whose retry button calls
 * resumeScanning. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.welnora.minecloud.ui.main.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.net.bind.BindDeviceRequest;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.net.bind.RenameDeviceRequest;
import com.welnora.minecloud.ui.account.setpwd.SetPasswordActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.DeviceNameDialog;
import com.welnora.minecloud.util.BroadcastUtils;
import com.welnora.minecloud.util.ImageUtils;
import com.welnora.minecloud.util.PathUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the fragment's ScannerCallback, so decode outcomes, status changes and scanner type
 * switches from the fragment all arrive in this activity.
 */
public class QRCodeScannerActivity extends BaseActivity implements ScannerCallback {

    static final String TAG = QRCodeScannerActivity.class.getSimpleName();

    /**
     * 扫码结果
     */
    public static final int MODE_NONE = -1;
    /**
     * Mode values travel in the SCAN_MODE extra. onCreate falls back to MODE_BIND when that extra
     * is absent, and updateTitle and onScanResult both branch on the stored value.
     */
    public static final int MODE_BIND = 1;//绑定模式
    public static final int MODE_SCAN = 0;//扫描模式
    public static final int MODE_VERIFY = 2;//验证信息模式
    /**
     * Keys under which MODE_SCAN puts its result onto the activity's own intent before handing
     * that intent back through setResult.
     */
    public static final String scanCodeExtraKey = "EXTRA_SCAN_CODE";
    private static final String scanErrorCodeExtraKey = "EXTRA_SCAN_ERROR_CODE";
    private static final String scanIsQrcodeExtraKey = "EXTRA_IS_QRCODE";
    /**
     * MODE_VERIFY only reads parameters from a code that starts with one of these two prefixes,
     * the plain-HTTP or the HTTPS form of the same account host.
     */
    private static final String HTTP_ACCOUNT_URL = "http://account.cloud.example";
    private static final String HTTPS_ACCOUNT_URL = "https://account.cloud.example";
    /**
     * 默认绑定
     */
    private int scanMode;
    /**
     * Raw JSON text from the data extra. Only MODE_VERIFY reads it, for phone_area, phone,
     * authCode and type.
     */
    private String bindData;
    /**
     * Follows the fragment's scanner type through onScannerChanged and starts as camera. Its only
     * use is choosing the wording of the failure dialog.
     */
    private ScannerCallback.ScannerType scannerType = ScannerCallback.ScannerType.SCANNER_TYPE_CAMERA;
    private ScannerFragment scannerFragment;
    private TextView rightTitleView;

    /**
     * Ties the gallery request made in pickImageFromGallery to its handling in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0x1201;
    private BroadcastReceiver networkReceiver;

    /**
     * After a successful bind, chooses between going straight to MainActivity (false) and first
     * showing the rename dialog (true).
     */
    boolean needsRename = false;

    /**
     * Launches without a result channel and without the data extra, so bindData stays null in the
     * new activity.
     */
    public static void startScanner(Activity context, int mode) {
        Intent intent = new Intent(context, QRCodeScannerActivity.class);
        intent.putExtra("SCAN_MODE", mode);
        context.startActivity(intent);

    }

    /**
     * Same launch as startScanner, plus a data extra that onCreate stores as bindData for
     * MODE_VERIFY to parse as JSON.
     */
    public static void startScannerWithData(Activity context, int mode, String data) {
        Intent intent = new Intent(context, QRCodeScannerActivity.class);
        intent.putExtra("SCAN_MODE", mode);
        intent.putExtra("data", data);
        context.startActivity(intent);

    }

    /**
     * The dialog cannot be dismissed by back or by touching outside, which leaves exactly two
     * exits. The left button closes the whole activity. The right button, whatever its label,
     * dismisses the dialog and calls resumeScanning.
     */
    private void showErrorDialog(String title, String content, String rightText) {
        ConfirmDialog2 confirmAlertDialog = new ConfirmDialog2(activity);
        confirmAlertDialog.setCancelable(false);
        confirmAlertDialog.setCanceledOnTouchOutside(false);
        confirmAlertDialog.setTitleText(title);
        confirmAlertDialog.setContentText(content);
        confirmAlertDialog.setLeftButtonRes(R.string.cancel);
        confirmAlertDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        confirmAlertDialog.setRightButtonText(rightText);
        confirmAlertDialog
                .setRightButtonListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        resumeScanning();
                    }
                });
        confirmAlertDialog.show();
    }

    /**
     * This is the only launcher that waits for a result, and it always forces MODE_SCAN.
     * onScanResult then returns the decoded code to the caller under requestCode.
     */
    public static void startScannerForResult(Activity context, int requestCode) {
        Intent intent = new Intent(context, QRCodeScannerActivity.class);
        intent.putExtra("SCAN_MODE", MODE_SCAN);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * MODE_NONE shares the scan-mode title. Any value outside the four modes leaves the layout's
     * default title text.
     */
    private void updateTitle() {
        switch (scanMode) {
            case MODE_NONE:
            case MODE_SCAN:
                TextView textView = (TextView) findViewById(R.id.tv_title);
                textView.setText(R.string.qr_code_scan_mode_title);
                break;
            case MODE_BIND:
                TextView tvTitle = (TextView) findViewById(R.id.tv_title);
                tvTitle.setText(R.string.qr_code_bind_mode_title);
                break;
            case MODE_VERIFY:
                TextView tvVTitle = (TextView) findViewById(R.id.tv_title);
                tvVTitle.setText(R.string.verification_of_identity);
                break;
        }
    }


    /**
     * 恢复扫码状态
     */
    private void resumeScanning() {
        // Does nothing until both the fragment and the activity are available. Without a
        // connection it cancels local decoding instead of restarting. With a connection, a
        // fragment in local-image mode reopens the gallery, and any other type restarts the camera
        // scan.
        if (scannerFragment != null && activity != null) {
            boolean isAvailable = WirelessUtils.isActiveNetworkConnected(activity);
            if (!isAvailable) {
                scannerFragment.cancelLocalDecode();
            } else if (ScannerCallback.ScannerType.SCANNER_TYPE_LOCAL == scannerFragment.getScanType()) {
                pickImageFromGallery();
            } else {
                scannerFragment.restartScan();
            }
        }
    }

    /**
     * 从图库获取图片
     */
    private void pickImageFromGallery() {
        XLLog.d(TAG, "selectImage.....");
        try {
            // Asks a gallery app for any image. The chosen image's URI comes back in
            // onActivityResult under REQUEST_CODE_PICK_IMAGE.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);

        } catch (Exception e) {
            // If launching the picker throws, for example because no app can handle ACTION_PICK,
            // the scanner activity closes.
            XLLog.d(TAG, "selectImage.....Exception : " + e.getLocalizedMessage());
            finish();
        }
    }

    @Override
    public void onScanResult(ScannerCallback.ScanErrorCode scanErrorCode, String scanCode, boolean isQrcode) {
        XLLog.d(TAG, "handleScanCode: scanErrorCode = " + scanErrorCode + " , scanCode = " + scanCode + " , isQrcode = " + isQrcode);
        // A successful decode is dispatched by scanMode. Any other error code shows a retry dialog
        // instead, worded for the current scanner type.
        if (ScanErrorCode.SCAN_ERRORCODE_SUCC == scanErrorCode) {
            switch (scanMode) {
                case MODE_NONE:
                    // MODE_NONE only shows the decoded text. The dialog's re-scan button resumes
                    // scanning, and cancel closes the activity.
                    showErrorDialog(getString(R.string.tips), scanCode, getString(R.string.qr_code_re_scan));
                    break;
                case MODE_SCAN:
                    // Reuses the launching intent to carry the result. The caller gets back its
                    // own extras plus the error code's ordinal, the decoded text and the QR flag.
                    Intent intent = getIntent();
                    intent.putExtra(scanErrorCodeExtraKey, scanErrorCode.ordinal());
                    intent.putExtra(scanCodeExtraKey, scanCode);
                    intent.putExtra(scanIsQrcodeExtraKey, isQrcode);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                case MODE_BIND: {
                    // 扫对应二维码的时候,里面的key是d
                    final String deviceId = PathUtils.parseParams(scanCode).get("d");
                    if (!TextUtils.isEmpty(deviceId)) {
                        // The loading indicator stays up until the bind callback runs, and that
                        // callback dismisses it first on every path.
                        activity.showLoading(getString(R.string.qr_code_device_binding), true);
                        BindDeviceRequest.bindDevice(deviceId, new BindDeviceRequest.OnBindListener() {
                            @Override
                            public void onBindResult(int bindCode, String bindMessage) {
                                activity.dismissLoading();
                                // Three specific codes each get their own message on a button
                                // labelled cancel, which still resumes scanning through
                                // showErrorDialog. Any other nonzero code shows the server message
                                // with a re-scan button. Zero is treated as bound.
                                if (bindCode == 10406) {
                                    showErrorDialog(getString(R.string.qr_code_bind_fail),
                                            getString(R.string.qr_code_bind_error_10406),
                                            getString(R.string.qr_code_bind_cancel));
                                } else if (bindCode == -2) {
                                    showErrorDialog(getString(R.string.qr_code_bind_fail),
                                            getString(R.string.qr_code_bind_error_2),
                                            getString(R.string.qr_code_bind_cancel));
                                } else if (bindCode == -3) {
                                    showErrorDialog(getString(R.string.qr_code_bind_fail),
                                            getString(R.string.qr_code_bind_error_3),
                                            getString(R.string.qr_code_bind_cancel));
                                } else if (bindCode != 0) {
                                    // The other-error text is formatted with the message first and
                                    // the numeric code second, matching the order of its two
                                    // placeholders.
                                    showErrorDialog(getString(R.string.qr_code_bind_fail),
                                            String.format(getString(R.string.qr_code_bind_error_other), bindMessage, bindCode),
                                            getString(R.string.qr_code_re_scan));
                                } else {
                                    //绑定成功
                                    DeviceManager.getInstance().fetchDevice(new GetPeerListRequest.GetPeerListCallback() {
                                        @Override
                                        public void onResult(int errCode, String errMsg, GetPeerListResponse.DeviceEntities devices) {
                                            AppApplication.getMainHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DeviceSearchManager.getInstance().checkLanConnection();
                                                }
                                            }, 5000);
                                        }
                                    });
                                    // Without renaming, the user gets a success toast and is taken
                                    // to MainActivity, and the scanner closes.
                                    if (!needsRename) {
                                        ToastUtil2.showToast(getString(R.string.qr_code_bind_success));
                                        Intent intent = new Intent(activity, MainActivity.class);
                                        startActivity(intent);
                                        finish();

                                    } else {
                                        final DeviceNameDialog deviceNameDialog = new DeviceNameDialog(activity);
                                        deviceNameDialog.setTitleText(getString(R.string.qr_code_bind_success));
                                        deviceNameDialog.setMessage(getString(R.string.qr_code_bind_rename_hint));
                                        // The suggested name keeps the last four characters of the
                                        // device id and puts them into the qr_code_bind_prefix
                                        // format. For example, ABCD1234 becomes 1234. Ids of four
                                        // characters or fewer are used whole.
                                        String deviceName = deviceId;
                                        if (deviceName.length() > 4) {
                                            deviceName = deviceName.substring(deviceName.length() - 4);
                                        }
                                        deviceName = String.format(getString(R.string.qr_code_bind_prefix), deviceName);
                                        deviceNameDialog.setDeviceName(deviceName);

                                        // Skipping the rename still reaches MainActivity, which
                                        // keeps the device under its existing name.
                                        deviceNameDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(activity, MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });

                                        deviceNameDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Takes whatever text the user left in the edit
                                                // field and stamps the current time. That single
                                                // start time bounds every later retry.
                                                String deviceName = deviceNameDialog.deviceNameEdit.getText().toString();
                                                renameDevice(deviceName, System.currentTimeMillis());
                                            }

                                            // After a failed rename, another attempt is scheduled
                                            // every three seconds until more than sixty seconds
                                            // have passed since start. For example, a failure 40 s
                                            // in schedules a try at about 43 s. A failure 61 s in
                                            // gives up instead: it shows a toast, refreshes the
                                            // devices, and opens MainActivity. The non-cancelable
                                            // loading indicator stays visible across all the
                                            // attempts.
                                            void renameDevice(final String deviceName, final long start){
                                                showLoading(getString(R.string.qr_code_bind_connect_and_rename_device), false);
                                                RenameDeviceRequest.renameDevice(deviceId, deviceName, new RenameDeviceRequest.OnRenameListener() {
                                                    @Override
                                                    public void onRenameResult(int renameCode, String renameMessage) {
                                                        if (renameCode == 0) {
                                                            // On success, the name change is announced by local
                                                            // broadcast and the devices are refetched.
                                                            // Navigation and the dismissal of the loading
                                                            // indicator wait for that fetch callback, whatever
                                                            // its result.
                                                            BroadcastUtils.sendLocalBroadcast("device_name_changed");
                                                            DeviceManager.getInstance().fetchDevice(new GetPeerListRequest.GetPeerListCallback() {
                                                                @Override
                                                                public void onResult(int errCode, String errMsg, GetPeerListResponse.DeviceEntities result) {
                                                                    dismissLoading();

                                                                    Intent intent = new Intent(activity, MainActivity.class);
                                                                    startActivity(intent);
                                                                    finish();
                                                                }
                                                            });
                                                        } else {
                                                            //超过1分钟仍失败，就算了，直接进首页吧
                                                            if(System.currentTimeMillis() - start > 1000 * 60 ){
                                                                ToastUtil2.showToast(getString(R.string.qr_code_rename_fail));
                                                                DeviceManager.getInstance().refreshDevices();
                                                                dismissLoading();
                                                                Intent intent = new Intent(activity, MainActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            }else{
                                                                XLLog.e(TAG, "重命名设备失败，需重试");

                                                                AppApplication.getMainHandler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        renameDevice(deviceName, start);
                                                                    }
                                                                }, 3000);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        // The rename dialog appears only after a two-second,
                                        // non-cancelable loading phase. That phase reuses the
                                        // binding message.
                                        activity.showLoading(getString(R.string.qr_code_device_binding), false);
                                        AppApplication.getMainHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.dismissLoading();
                                                deviceNameDialog.show();
                                            }
                                        }, 2 * 1000);
                                    }
                                }
                            }
                        });
                    } else {
                        // An empty or missing d parameter ends here. The ensure button resumes
                        // scanning.
                        showErrorDialog(getString(R.string.qr_code_parse_fail),
                                getString(R.string.qr_code_bind_invalidate_code),
                                getString(R.string.ensure));
                    }
                }
                break;
                case MODE_VERIFY:
                    // A code is accepted only if it is non-empty, starts with one of the account
                    // prefixes and carries a d parameter. Each failed check shows the same
                    // invalid-code dialog.
                    if (!TextUtils.isEmpty(scanCode)) {
                        if (scanCode.startsWith(HTTP_ACCOUNT_URL) || scanCode.startsWith(HTTPS_ACCOUNT_URL)) {
                            Map<String, String> params = PathUtils.parseParams(scanCode);
                            if (params.containsKey("d")) {
                                String deviceId = params.get("d");
                                String phoneArea = "";
                                String phone = "";
                                String authCode = "";
                                int type = 0;
                                // If bindData is null or not valid JSON, the exception is caught
                                // and the empty strings and type 0 are passed on. Missing keys
                                // produce the same defaults through optString and optInt.
                                try {
                                    final JSONObject data = new JSONObject(bindData);
                                    phoneArea = data.optString("phone_area");
                                    phone = data.optString("phone");
                                    authCode = data.optString("authCode");
                                    type = data.optInt("type");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                //是否有需要的参数,验证成功,跳下个页面
                                SetPasswordActivity.startWithQrCode(activity, phoneArea, phone, authCode, deviceId, type);
                                finish();
                            } else {
                                //不满足条件,弹框提示重新扫描
                                showErrorDialog(getString(R.string.qr_code_parse_fail),
                                        getString(R.string.qr_code_bind_invalidate_code),
                                        getString(R.string.ensure));
                            }
                        } else {
                            showErrorDialog(getString(R.string.qr_code_parse_fail),
                                    getString(R.string.qr_code_bind_invalidate_code),
                                    getString(R.string.ensure));
                        }
                    } else {
                        showErrorDialog(getString(R.string.qr_code_parse_fail),
                                getString(R.string.qr_code_bind_invalidate_code),
                                getString(R.string.ensure));
                    }
                    break;

            }
        } else {
            // The wording depends on scannerType as last reported by onScannerChanged, so a failed
            // image decode gets the picture-specific retry message.
            if (scannerType == ScannerCallback.ScannerType.SCANNER_TYPE_LOCAL) {
                showErrorDialog(getString(R.string.qr_code_scan_fail),
                        getString(R.string.qr_code_scan_fail_restart_pic),
                        getString(R.string.qr_code_retry));
            } else {
                showErrorDialog(getString(R.string.qr_code_scan_fail),
                        getString(R.string.qr_code_scan_fail_restart),
                        getString(R.string.qr_code_retry));
            }
        }
    }

    @Override
    public void onScannerStatusChanged(ScannerCallback.ScannerStatus scannerStatus) {
        XLLog.d(TAG, "onScannerStatusChanged: scannerStatus = " + scannerStatus);
    }

    @Override
    public void onScannerChanged(ScannerCallback.ScannerType oldScannerType, ScannerCallback.ScannerType newScannerType) {
        XLLog.d(TAG, "onScannerChanged: oldScannerType = " + oldScannerType + " , newScannerType = " + newScannerType);
        // Only the new type is kept. It affects the failure dialog's text, while resumeScanning
        // asks the fragment directly for its type.
        this.scannerType = newScannerType;
    }

    public int getScanMode() {
        // Returns the mode read from the intent in onCreate, or 0 if onCreate found no intent.
        return scanMode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XLLog.c(TAG, "onActivityResult requestCode : " + requestCode + " , resultCode : " + resultCode);
        // Handles only the gallery request, and only once the fragment exists. A cancelled pick or
        // missing data switches the fragment back to camera scanning. Otherwise ImageUtils
        // resolves the URI to a file path, which the fragment decodes locally.
        if (REQUEST_CODE_PICK_IMAGE == requestCode && this.scannerFragment != null) {
            if (Activity.RESULT_OK != resultCode || data == null) {
                this.scannerFragment.setScanType(ScannerCallback.ScannerType.SCANNER_TYPE_CAMERA);
            } else {
                Uri uri = data.getData();
                String realPathFromURI = ImageUtils.getImagePath(activity, uri);
                this.scannerFragment.decodeLocalImage(realPathFromURI);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // The gallery button opens the picker only while a network is active. Otherwise a
            // toast tells the user.
            case R.id.tv_right_title:
                boolean isAvailable = WirelessUtils.isActiveNetworkConnected(activity);
                if (isAvailable) {
                    pickImageFromGallery();
                } else {
                    ToastUtil2.showToast(R.string.scan_qrcode_select_pic_no_net);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        findViewById(R.id.btn_back).setOnClickListener(this);
        rightTitleView = (TextView) findViewById(R.id.tv_right_title);
        rightTitleView.setText(R.string.qr_code_add_from_gallery);
        rightTitleView.setVisibility(View.VISIBLE);
        rightTitleView.setOnClickListener(this);
        if (getIntent() != null) {
            // A missing SCAN_MODE extra means MODE_BIND. A missing data extra leaves bindData
            // null.
            scanMode = getIntent().getIntExtra("SCAN_MODE", MODE_BIND);
            bindData = getIntent().getStringExtra("data");
        }
        updateTitle();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager may already hold the scanner
        // fragment, so it is reused rather than added a second time. In both branches this
        // activity is set as its listener. commitAllowingStateLoss lets the add go ahead even if
        // state has already been saved.
        if (fragmentManager.findFragmentById(R.id.qrcodescanner_fragment_container) == null) {
            ScannerFragment newInstance = ScannerFragment.newInstance();
            this.scannerFragment = newInstance;
            this.scannerFragment.setScanListener(this);
            fragmentManager.beginTransaction().add(R.id.qrcodescanner_fragment_container, newInstance).commitAllowingStateLoss();
        } else {
            this.scannerFragment = (ScannerFragment) fragmentManager.findFragmentById(R.id.qrcodescanner_fragment_container);
            this.scannerFragment.setScanListener(this);
        }
        // Reacts to connectivity changes much like resumeScanning, with one difference. When a
        // network is present it always restarts the camera scan, even if the fragment is in
        // local-image mode.
        this.networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (scannerFragment != null && activity != null) {
                    boolean isAvailable = WirelessUtils.isActiveNetworkConnected(activity);
                    if (!isAvailable) {
                        scannerFragment.cancelLocalDecode();
                    } else {
                        scannerFragment.restartScan();
                    }
                }
            }
        };
        // Registered here and unregistered in onDestroy, so it listens for the activity's whole
        // lifetime, paused periods included.
        registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onDestroy() {
        if (this.networkReceiver != null) {
            unregisterReceiver(this.networkReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On returning to the foreground without a network, local decoding is cancelled. With a
        // network, nothing is restarted here, and the fragment keeps whatever state it had.
        if (this.scannerFragment == null || this.activity == null) {
            return;
        }
        if (!WirelessUtils.isActiveNetworkConnected(activity)) {
            XLLog.c(TAG, "onResume isNetwork not Available , forbidCamera...");
            scannerFragment.cancelLocalDecode();
        }
    }
}
