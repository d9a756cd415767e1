/*
 * Shows app and device version information, plus a caption that is hidden in release builds. The
 * app version is built from the major and minor numbers, with a beta suffix when AppApplication
 * reports a beta build. The firmware version comes from the current device and falls back to empty
 * text. Tapping the logo opens the log viewer. A long press calls XLLog.logEvent and may show a
 * toast naming the running environment.
 */
package com.welnora.minecloud.ui.main.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.util.RunningModeHelper;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

    private TextView appVersionText;
    private TextView deviceVersionText;
    private View secureCaptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        initViews();
        updateVersionInfo();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("关于我们");
        findViewById(R.id.btn_back).setOnClickListener(this);

        findViewById(R.id.iv_about_us_logo).setOnClickListener(this);
        // Returning true consumes the long press, so the click handler that opens the log viewer
        // does not also fire. The environment toast appears only when AppBuildConfig.FLAG_COMBINED is set.
        findViewById(R.id.iv_about_us_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                XLLog.logEvent(activity);
                if (AppBuildConfig.FLAG_COMBINED) {
                    if (RunningModeHelper.isTestMode(activity)) {
                        ToastUtil2.show("测试环境");
                    } else {
                        ToastUtil2.show("正式环境");
                    }
                }
                return true;
            }
        });
        appVersionText = (TextView) findViewById(R.id.tv_app_version);
        deviceVersionText = (TextView) findViewById(R.id.tv_device_version);
        secureCaptionView = findViewById(R.id.tv_secure_caption);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutUsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs once from onCreate, so the labels do not update if the device changes while the page is
     * open.
     */
    private void updateVersionInfo() {
        if (AppApplication.isBeta()) {
            appVersionText.setText("APP版本：" + AppApplication.getMajorVersion() + "." + AppApplication.getMinorVersion() + "-beta");
        } else {
            appVersionText.setText("APP版本：" + AppApplication.getMajorVersion() + "." + AppApplication.getMinorVersion());
        }

        // Stays empty if there is no current device or reading it throws. The exception is printed
        // and the label shows the prefix with no version.
        String version = "";
        try {
            version = DeviceManager.getInstance().getCurrentDevice().getVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceVersionText.setText("固件版本：" + version);

        // The caption is hidden only when AppApplication reports a release build. It is visible in
        // every other build.
        secureCaptionView.setVisibility(AppApplication.isRelease() ? View.GONE : View.VISIBLE);
    }

    /**
     * Only a logo tap is handled here. Back is handled by the BaseActivity onClick called first.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_about_us_logo:
                XLLog.openLogViewer();
                break;
        }
    }
}
