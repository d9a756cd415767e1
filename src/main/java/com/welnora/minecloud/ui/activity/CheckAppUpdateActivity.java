/*
 * Shows the app version and runs the update check, download and install steps through
 * UpdateManager. On creation it offers to install an already-downloaded package if one exists.
 * Otherwise it starts a check, unless a download is already running. A progress listener is
 * registered with UpdateManager and removed again in onDestroy. checkUpdate asks the server for
 * update info. A flag value of 1 starts a download with the update log, URL and md5. Progress
 * arrives in units where 10000 means complete and is shown as a percentage.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.update.UpdateManager;
import com.welnora.minecloud.net.account.RecommendUpdateRequest;
import com.welnora.minecloud.net.account.RecommendUpdateResponse;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.ToastUtil2;

import java.io.File;

/**
 * 检测app更新
 */
public class CheckAppUpdateActivity extends BaseActivity {

    private TextView appVersionText;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView checkUpdateButton;
    /**
     * Held in a field so onDestroy can unregister the same instance it registered.
     */
    private UpdateManager.UpdateProgressListener progressListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_app_update);

        initViews();
        showUpdateDialog();
        createProgressListener();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("检查更新");
        findViewById(R.id.btn_back).setOnClickListener(this);

        appVersionText = (TextView) findViewById(R.id.tv_app_version);
        progressLayout = (LinearLayout) findViewById(R.id.ll_progress_bar);
        progressBar = (ProgressBar) findViewById(R.id.pb_downloading_progressbar);
        progressText = (TextView) findViewById(R.id.tv_downloading_progress);

        checkUpdateButton = (TextView) findViewById(R.id.btn_check_app_update);
        checkUpdateButton.setOnClickListener(this);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, CheckAppUpdateActivity.class);
        context.startActivity(intent);
    }

    private void showUpdateDialog() {
        appVersionText.setText("APP版本：" + AppApplication.getMajorVersion() + "." + AppApplication.getMinorVersion());
        // A non-empty apkPath means a package is already downloaded, so installing is offered
        // instead of checking again.
        if (!TextUtils.isEmpty(UpdateManager.getInstance().apkPath)) {
            ConfirmDialog2 dialog = new ConfirmDialog2(activity);
            dialog.setTitle("应用升级");
            dialog.setMessage("新版本安装包已经下载成功，请点击安装按钮开始安装");
            dialog.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            dialog.setNegativeText("取消");
            dialog.setPositiveText("安装");
            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    UpdateManager.getInstance().install(activity, new File(UpdateManager.getInstance().apkPath), false);
                }
            });
            dialog.show();
        } else if (!UpdateManager.getInstance().downloading) {
            checkUpdate();
        }
    }

    private void createProgressListener() {
        progressListener = new UpdateManager.UpdateProgressListener() {
            @Override
            public void onProgress(int progress) {
                // Every progress call shows the bar and locks the button. Only the completion case
                // below unlocks it.
                progressLayout.setVisibility(View.VISIBLE);
                checkUpdateButton.setEnabled(false);
                checkUpdateButton.setText("下载中…");
                // Progress is clamped to a range: negative values show 0%, and 10000 or more shows
                // 100% and restores the button. Other values are divided by 100, so 4567 shows
                // 45%.
                if (progress < 0) {
                    progressBar.setProgress(0);
                    progressText.setText("0%");
                } else if (progress >= 10000) {
                    progressBar.setProgress(100);
                    progressText.setText("100%");
                    checkUpdateButton.setEnabled(true);
                    checkUpdateButton.setText("检查更新");
                } else {
                    progressBar.setProgress(progress / 100);
                    progressText.setText(progress / 100 + "%");
                }
            }
        };
        UpdateManager.getInstance().setProgressListener(progressListener);
    }

    public void checkUpdate() {
        // Disabled while the request is pending so repeated taps cannot start parallel checks. The
        // callback re-enables it whatever the result.
        checkUpdateButton.setEnabled(false);
        checkUpdateButton.setText("正在检查更新…");
        RecommendUpdateRequest.request(new RecommendUpdateRequest.RecommendUpdateCallback() {
            @Override
            public void onResult(int errCode, String errMsg, RecommendUpdateResponse updateInfo) {
                checkUpdateButton.setEnabled(true);
                checkUpdateButton.setText("检查更新");

                if (errCode == 0 && updateInfo != null && updateInfo.data != null) {
                    RecommendUpdateResponse.UpdateInfo updateresponse = updateInfo.data;
                    // Only update_flag 1 starts a download. Any other value is treated as already
                    // up to date.
                    if (updateresponse.update_flag == 1) {
                        String updateLog = updateresponse.update_log;
                        String downloadUrl = updateresponse.download_url;
                        UpdateManager.getInstance().startDownload(activity, updateLog, downloadUrl, updateresponse.md5code);
                    } else {
                        ToastUtil2.show("当前已是最新版本");
                    }
                } else {
                    // Covers a non-zero error code as well as a response with no data.
                    ToastUtil2.show("检查更新失败，请稍后再试");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_check_app_update:
                checkUpdate();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so UpdateManager stops calling into this activity's views after
        // it is destroyed.
        UpdateManager.getInstance().removeProgressListener(progressListener);
    }
}
