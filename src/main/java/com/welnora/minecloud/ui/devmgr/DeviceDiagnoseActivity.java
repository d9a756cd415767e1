/*
 * Runs a step-by-step connection check for the device and shows each step as a row in
 * contentLayout, moving a progress bar forward by 25 for each step passed. The steps form a fixed
 * chain: a mobile network probe, a server probe, a three-second LAN device search, then a remote
 * check that reads the peer list and opens a Coturn channel. Each step adds its row before
 * starting and, on success, calls the next step. Network probes run on ThreadPoolManager and post
 * their results back to the row. The running flag and each row's parent are checked before any
 * result is applied, so a stop or restart discards late results.
 */
package com.welnora.minecloud.ui.devmgr;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.coturn.Coturn;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.manager.CoturnManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.ui2.customview.DeviceDiagnoseItemView;
import com.welnora.minecloud.ui2.customview.DiagnoseProgressView;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.XLLog;

import java.net.HttpURLConnection;
import java.net.URL;

@Deprecated
public class DeviceDiagnoseActivity extends BaseActivity {

    /**
     * The page the mobile network step asks for.
     */
    private static String MOBILE_NETWORK_CHECK_URL = "http://www.163.com";

    /**
     * Reads stop while a run is in progress and restart otherwise; onClick chooses between
     * startDiagnose and stopDiagnose by the running flag, not by this text.
     */
    private Button diagnoseButton;

    /**
     * 开始诊断后显示的view
     */
    private View diagnoseView;

    /**
     * 中间列表item
     */
    private LinearLayout contentLayout;

    /**
     * 诊断异常后按钮下方显示的提示文字
     */
    private TextView exceptionView;

    /**
     * 诊断完成后显示的文字
     */
    private TextView finishView;

    /**
     * Set to 0 at start, then 25, 50, 75 and 100 as steps pass; hidden whenever a run stops or
     * finishes.
     */
    private DiagnoseProgressView progressView;

    /**
     * 检查是否正在进行中
     */
    private boolean running = false;
    /**
     * 是否找到设备
     */
    private boolean lanFound = false;

    /**
     * 远程连接失败的提示
     *
     * @param item item
     */
    private void bindNetworkFindItem(final DeviceDiagnoseItemView item) {
        // The remote step's failure is final, and how the run ends depends on the LAN step. With
        // no LAN device the row shows shutdown and the run ends stopped, with the exception hint.
        // With a LAN device the row shows only an exception and the run counts as finished.
        // Tapping the row opens a hint dialog whose right button just dismisses it.
        item.setName(R.string.device_diagnose_network_find_fail);
        if (!lanFound) {
            item.showShutdown();
            showStoppedState();
        } else {
            item.showException();
            showFinishedState();
        }
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog2 dialog = new ConfirmDialog2(DeviceDiagnoseActivity.this);
                dialog.setContentRes(R.string.device_diagnose_network_find_hint);
                dialog.setContentGravity(Gravity.CENTER);
                dialog.setLeftButtonRes(R.string.i_get_it);
                dialog.setRightButtonRes(R.string.check_detail);
                dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * 远程检查成功的状态
     */
    private void onNetworkFindSuccess(DeviceDiagnoseItemView item) {
        // Last step passed: progress reaches 100 and the run ends in the finished state.
        progressView.setProgress(100);
        item.setName(R.string.device_diagnose_network_find_success).showSuccess();
        showFinishedState();
    }

    /**
     * Url 网络检测地址
     * @param url url
     * @return boolean
     */
    private boolean checkUrlReachable(String url) {
        // Blocking probe that is true only for a 200 response; any other code, a timeout or any
        // exception gives false. Android rejects network I/O on the main thread, so callers run it
        // on the thread pool.
        boolean res = false;
        HttpURLConnection conn = null;
        try {
            URL url1 = new URL(url);
            conn = (HttpURLConnection) url1.openConnection();
            // Connect and read each allow 5 s, so one probe can take about 10 s before it fails.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            int code = conn.getResponseCode();
            if (code == 200) {
                res = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // Runs on every path, including after an exception, so the connection is always
                // released.
                conn.disconnect();
            }
        }

        return res;
    }


    /**
     * 初始化
     */
    private void startDiagnose() {
        // Resets the page for a new run and starts the chain at its first step.
        diagnoseButton.setText(R.string.device_diagnose_stop);
        running = true;
        // Removing the old rows also detaches them, so callbacks still pending from an earlier run
        // fail their parent check and are dropped.
        contentLayout.removeAllViewsInLayout();
        diagnoseView.setVisibility(View.VISIBLE);
        exceptionView.setVisibility(View.GONE);
        finishView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.setProgress(0);

        addMobileNetworkCheck();
    }

    /**
     * Clearing running makes pending callbacks drop their results. The last row is the step that
     * was in progress, and the row count picks its failure text: 1 mobile network, 2 server, 3
     * LAN, 4 remote. For example, stopping during the LAN search leaves three rows, so the third
     * row is marked shutdown with the LAN failure text.
     */
    private void stopDiagnose() {
        diagnoseButton.setText(R.string.device_diagnose_restart);
        running = false;
        exceptionView.setVisibility(View.VISIBLE);
        finishView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        // With no rows yet, only the button and the hint views change.
        if (contentLayout.getChildCount() > 0) {
            View view = contentLayout.getChildAt(contentLayout.getChildCount() - 1);
            if (view instanceof DeviceDiagnoseItemView) {
                DeviceDiagnoseItemView item = (DeviceDiagnoseItemView) view;
                item.showShutdown();
                switch (contentLayout.getChildCount()) {
                    case 1:
                        item.setName(R.string.device_diagnose_mobile_network_fail);
                        break;
                    case 2:
                        item.setName(R.string.device_diagnose_mobile_server_fail);
                        break;
                    case 3:
                        item.setName(R.string.device_diagnose_lan_find_fail);
                        break;
                    case 4:
                        item.setName(R.string.device_diagnose_network_find_fail);
                        break;
                }
            }
        }

    }

    /**
     * Makes the same view changes as stopDiagnose but leaves the rows alone; used when a step
     * fails on its own.
     */
    private void showStoppedState() {
        diagnoseButton.setText(R.string.device_diagnose_restart);
        running = false;
        exceptionView.setVisibility(View.VISIBLE);
        finishView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Differs from showStoppedState only in showing finishView instead of exceptionView.
     */
    private void showFinishedState() {
        diagnoseButton.setText(R.string.device_diagnose_restart);
        running = false;
        exceptionView.setVisibility(View.GONE);
        finishView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * 移动网络
     */
    private void addMobileNetworkCheck() {
        // The row is added before the probe starts, which keeps the row count equal to the current
        // step number that stopDiagnose relies on.
        final DeviceDiagnoseItemView item = new DeviceDiagnoseItemView(this);
        item.setName(R.string.device_diagnose_mobile_network);
        contentLayout.addView(item);
        //执行移动网络检查
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final boolean res = checkUrlReachable(MOBILE_NETWORK_CHECK_URL);
                // post moves the result to the UI thread, where the row, the progress view and the
                // running flag are touched.
                item.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the run was stopped, ended or restarted while
                        // the probe was in flight.
                        if (!running || item.getParent() != contentLayout) return;
                        if (res) {
                            item.setName(R.string.device_diagnose_mobile_network_success).showSuccess();
                            progressView.setProgress(25);
                            addMobileServerCheck();
                        } else {
                            // A failed mobile network ends the run, and later steps are not
                            // started.
                            showStoppedState();
                            item.setName(R.string.device_diagnose_mobile_network_fail).showShutdown();
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ConfirmDialog2 dialog = new ConfirmDialog2(DeviceDiagnoseActivity.this);
                                    dialog.setContentRes(R.string.device_diagnose_mobile_network_hint);
                                    dialog.setContentGravity(Gravity.CENTER);
                                    // This dialog keeps only the right button, with its background
                                    // removed and relabelled as the acknowledgement.
                                    dialog.getLeftButton().setVisibility(View.GONE);
                                    dialog.getRightButton().setBackgroundResource(0);
                                    dialog.setRightButtonRes(R.string.i_get_it);
                                    dialog.show();
                                }
                            });
                        }
                    }
                });
            }
        });


    }

    /**
     * 移动服务器
     */
    private void addMobileServerCheck() {
        final DeviceDiagnoseItemView item = new DeviceDiagnoseItemView(this);
        item.setName(R.string.device_diagnose_mobile_server);
        contentLayout.addView(item);
        //移动服务器端检查
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The second URL is tried only when the first does not answer 200, so this step
                // can take about 20 s when both fail.
                final boolean res = checkUrlReachable(ApiEndpoints.CONTROL_BASE_URL) || checkUrlReachable(ApiEndpoints.apiBaseUrl);
                item.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!running || item.getParent() != contentLayout) return;
                        if (res) {
                            item.setName(R.string.device_diagnose_mobile_server_success).showSuccess();
                            progressView.setProgress(50);
                            addLanFindCheck();
                        } else {
                            // A server failure also ends the run without starting the LAN step.
                            showStoppedState();
                            item.setName(R.string.device_diagnose_mobile_server_fail).showShutdown();
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ConfirmDialog2 dialog = new ConfirmDialog2(DeviceDiagnoseActivity.this);
                                    dialog.setContentRes(R.string.device_diagnose_mobile_server_hint);
                                    dialog.setContentGravity(Gravity.CENTER);
                                    dialog.setLeftButtonRes(R.string.i_get_it);
                                    dialog.setRightButtonRes(R.string.check_detail);
                                    dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }
                    }
                });
            }
        });

    }

    /**
     * 局域网设备发现
     */
    private void addLanFindCheck() {
        final DeviceDiagnoseItemView item = new DeviceDiagnoseItemView(this);
        item.setName(R.string.device_diagnose_lan_find);
        contentLayout.addView(item);
        // Earlier search results are cleared before a new 3000 ms search is started.
        DeviceSearchManager.getInstance().getSearchResults().clear();
        DeviceSearchManager.getInstance().startSearch(3000);
        // The check waits the same 3000 ms as the search, then reads whether a device IP is known;
        // it acts only if this run is still live and this row is still shown.
        item.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (running && item.getParent() == contentLayout) {
                    progressView.setProgress(75);
                    // Unlike the earlier steps, a LAN failure does not end the run. It records
                    // lanFound as false, and the chain still moves on to the remote step, whose
                    // failure handling reads that flag.
                    if (!UrlConstantsDevice.hasDeviceIp()) {
                        lanFound = false;
                        item.setName(R.string.device_diagnose_lan_find_fail).showException();
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConfirmDialog2 dialog = new ConfirmDialog2(DeviceDiagnoseActivity.this);
                                dialog.setContentRes(R.string.device_diagnose_lan_find_hint);
                                dialog.setContentGravity(Gravity.CENTER);
                                dialog.setLeftButtonRes(R.string.i_get_it);
                                dialog.setRightButtonRes(R.string.check_detail);
                                dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    } else {

                        item.setName(R.string.device_diagnose_lan_find_success).showSuccess();
                        lanFound = true;

                    }
                    // Reached on both LAN outcomes, so the remote step always follows a live LAN
                    // step.
                    addNetworkFindCheck();
                }
            }
        }, 3000);
    }

    /**
     * 远程连接
     */
    private void addNetworkFindCheck() {
        final DeviceDiagnoseItemView item = new DeviceDiagnoseItemView(this);
        item.setName(R.string.device_diagnose_network_find);
        contentLayout.addView(item);
        GetPeerListRequest.getPeerList(new GetPeerListRequest.GetPeerListCallback() {
            @Override
            public void onResult(int resultCode, String msg, GetPeerListResponse.DeviceEntities devices) {
                XLLog.d(TAG, "code = " + resultCode + ", msg = " + msg + ", devices = " + devices);
                // Results that arrive after the run was stopped or restarted are ignored.
                if (!running || item.getParent() != contentLayout) return;
                // Success needs code 0 and a non-empty device list, and only the first device is
                // examined. An error code, a null or empty list, or a null or offline first device
                // all lead to the remote failure row.
                if (resultCode == 0 && devices != null && devices.devices.size() != 0) {
                    GetPeerListResponse.DeviceEntities.DevicesBean device = devices.devices.get(0);
                    if (device == null || device.status.equalsIgnoreCase("offline")) {
                        bindNetworkFindItem(item);
                    } else {
                        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
                        // When the first device is the current one, connectCoturn is told it is
                        // already connected, which lets an open local port count as success
                        // without a new channel.
                        if (currentDevice != null && (TextUtils.equals(currentDevice.getDeviceSn(), device.device_sn))) {
                            connectCoturn(currentDevice.getDeviceSn(), true, item);
                        } else {
                            connectCoturn(device.device_sn, false, item);
                        }
                    }
                } else {
                    bindNetworkFindItem(item);
                }
            }
        });
    }


    /**
     * Decides the remote step from Coturn state. An existing local port, checked only when
     * connected is true, or a state of 1 counts as success at once. Otherwise a new channel is
     * requested, and its callback ends the step.
     */
    public void connectCoturn(String deviceSn, boolean connected, final DeviceDiagnoseItemView item) {

        if (connected && Coturn.getLocalPort() > 0) {
            XLLog.d(TAG, "Coturn已经连接");
            onNetworkFindSuccess(item);

        } else if (Coturn.getState() == 1) {
            XLLog.d(TAG, "Coturn正在连接中");
            onNetworkFindSuccess(item);
        } else {
            XLLog.d(TAG, "开始连接Coturn");
            CoturnManager.connectChannel(deviceSn, connected, 0, new Coturn.GetLocalPortCallback() {
                @Override
                public void onError(int errorCode, String msg) {
                    XLLog.i(TAG, "Coturn远场连接建立失败");

                    // Failures reported after the run was stopped or restarted do not touch the
                    // rows.
                    if (running && item.getParent() == contentLayout) {
                        bindNetworkFindItem(item);
                    }
                }

                @Override
                public void onSuccess(int localPort) {
                    XLLog.i(TAG, "Coturn远场连接建立成功，端口号为" + localPort);

                    if (running && item.getParent() == contentLayout) {
                        onNetworkFindSuccess(item);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The same button starts or stops a run depending on the running flag.
        switch (v.getId()) {
            case R.id.diagnose_btn:
                if (running) {
                    stopDiagnose();
                } else {
                    startDiagnose();
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_diagnose);

        diagnoseButton = (Button) findViewById(R.id.diagnose_btn);
        diagnoseView = findViewById(R.id.diagnose_view);
        contentLayout = (LinearLayout) findViewById(R.id.diagnose_content);
        // No check starts on create; the first run begins when the diagnose button is pressed.
        diagnoseButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.device_diagnose));
        // The title-bar back button is routed to this activity's onClick along with the diagnose
        // button.
        findViewById(R.id.btn_back).setOnClickListener(this);
        exceptionView = (TextView) findViewById(R.id.exception_view);
        finishView = (TextView) findViewById(R.id.finish_view);
        progressView = (DiagnoseProgressView) findViewById(R.id.progress_view);


    }
}
