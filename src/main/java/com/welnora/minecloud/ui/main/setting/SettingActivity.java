/*
 * Builds the app settings screen: menu rows open other settings pages, three switches write
 * straight through to AppConfig, and two rows show values worked out in the background. On create,
 * loadCacheSize first shows the last known cache size and then recounts several cache folders on a
 * pool thread. checkUpdate(false) quietly asks the server whether a newer version exists and
 * labels the upgrade row. Tapping the rows runs the clear-cache confirmation, a user-started
 * update check or the logout confirmation. The menu views must be found before either loader runs,
 * and the folder list that loadCacheSize builds is the list the clear action later deletes.
 */
package com.welnora.minecloud.ui.main.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.manager.event.IndexHolder;
import com.welnora.minecloud.manager.update.UpdateManager;
import com.welnora.minecloud.manager.user.UserLoginChecker;
import com.welnora.minecloud.net.account.RecommendUpdateRequest;
import com.welnora.minecloud.net.account.RecommendUpdateResponse;
import com.welnora.minecloud.ui.account.accountset.AccountSetActivity;
import com.welnora.minecloud.ui.cadd.setting.CloudAddSettingActivity;
import com.welnora.minecloud.ui2.customview.CustomMenuView;
import com.welnora.minecloud.ui2.customview.SlideSwitch;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.stat.StatManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * APP设置页面
 *
 */
public class SettingActivity extends BaseActivity implements FeatureManager.StateListener {

    /**
     * The right-hand subtitle of this row shows the formatted cache size; both the size loader and
     * the clear action write it.
     */
    private CustomMenuView clearCacheMenu;
    private CustomMenuView upgradeMenu;

    /**
     * Static, so it outlives this activity: reopening the page shows the previous total at once,
     * before the new scan finishes.
     */
    private static long cacheSize;
    /**
     * Set once the user confirms clearing; from then on a scan that finishes later cannot put its
     * older total back into cacheSize.
     */
    private boolean cacheCleared;
    /**
     * Built on the UI thread in loadCacheSize and read by both the size scan and the delete task;
     * null until loadCacheSize runs.
     */
    private List<File> cacheDirs;

    /**
     * With showResult false (screen opening), a flag already set in UpdateManager only relabels
     * the row, with no request; otherwise the server is asked. With showResult true (row tapped),
     * a found update is started, and "latest" or failure is toasted; silent checks only relabel
     * the row.
     */
    private void checkUpdate(final boolean showResult) {
        if (!showResult && UpdateManager.getInstance().updateAvailable) {
            upgradeMenu.setRightSubtitle(getString(R.string.hardware_upgrade_has_upgrade));
        } else {
            RecommendUpdateRequest.checkUpdate(new RecommendUpdateRequest.UpdateCallback() {
                @Override
                public void onResult(int rval, String rdesc, RecommendUpdateResponse response) {
                    // A nonzero rval, a null response or missing data all count as failure, and
                    // only user-started checks report it.
                    if (rval == 0 && response != null && response.data != null) {
                        RecommendUpdateResponse.UpdateInfo updateInfo = response.data;
                        if (updateInfo.update_flag == 1) {// 有更新
                            // Stored on the shared UpdateManager so the next silent check can skip
                            // the request.
                            UpdateManager.getInstance().updateAvailable = true;
                            upgradeMenu.setRightSubtitle(getString(R.string.hardware_upgrade_has_upgrade));
                            if (showResult) {
                                UpdateManager.getInstance().startUpdate(activity, updateInfo);
                            }
                        } else {// 没有可更新版本
                            UpdateManager.getInstance().updateAvailable = false;
                            upgradeMenu.setRightSubtitle("");
                            if (showResult) {
                                ToastUtil2.showToast(R.string.already_the_latest_version);
                            }
                        }
                        // Runs after either server answer so FeatureManager listeners can refresh
                        // for the new updateAvailable value; a failed check changes nothing and
                        // notifies no one.
                        FeatureManager.getInstance().notifyListeners();
                    } else {
                        if (showResult) {
                            ToastUtil2.showToast(R.string.check_update_failed);
                        }
                    }
                }
            });
        }
    }

    /**
     * Five folders are summed: the internal and external cache, the cache folder under the app
     * data root, and two folders beside the internal cache dir. For example 3 MB + 1 MB + 0 + 0 +
     * 0 shows as 4 MB with two decimals of precision.
     */
    private void loadCacheSize() {
        clearCacheMenu.setRightSubtitle(StorageInfo.formatSizeWithPrecision(cacheSize, 2));

        cacheDirs = new ArrayList<>();
        cacheDirs.add(getCacheDir());
        // getExternalCacheDir returns null when shared storage is unavailable, which is why the
        // scan and delete loops skip null entries.
        cacheDirs.add(getExternalCacheDir());
        cacheDirs.add(new File(AppApplication.getAppDataRoot(), "cache"));
        // getCacheDir().getParentFile() is the app's private data folder, so these two entries
        // name siblings of the cache folder.
        cacheDirs.add(new File(getCacheDir().getParentFile(), "app_cache"));
        cacheDirs.add(new File(getCacheDir().getParentFile(), "app_webview/Cache"));
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The total is summed in a local and set on the UI thread once complete, so it
                // never carries an earlier sum, and a clear made meanwhile keeps its zero.
                long total = 0;
                if (cacheDirs != null) {
                    for (File dir : cacheDirs) {
                        if (dir != null) {
                            total += FileUtils.getSize(dir);
                        }
                    }
                }
                final long size = total;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!cacheCleared) {
                            cacheSize = size;
                        }
                        // The subtitle is rewritten even when the scan result is dropped, so after
                        // a clear it keeps reading zero.
                        clearCacheMenu.setRightSubtitle(StorageInfo.formatSizeWithPrecision(cacheSize, 2));
                    }
                });
            }
        });
    }

    /**
     * On confirm, the shown size drops to zero at once and the deletion runs in the background, so
     * the label does not wait for it.
     */
    private void showClearCacheDialog() {
        ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        dialog.setContentRes(R.string.setting_clear_cache_tips);
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setLeftButtonRes(R.string.sdcard_wipe_confirm_no);
        dialog.setRightButtonRes(R.string.confirm);
        dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Set before the delete task starts, so a scan still running cannot overwrite the
                // zero.
                cacheCleared = true;
                cacheSize = 0;
                clearCacheMenu.setRightSubtitle(StorageInfo.formatSizeWithPrecision(cacheSize, 2));
                ThreadPoolManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (cacheDirs != null) {
                            for (File dir : cacheDirs) {
                                if (dir != null) {
                                    // Deletes the listed folders as loadCacheSize built them, so
                                    // that list must exist before the dialog can clear anything.
                                    FileUtils.deleteRecursively(dir);
                                }
                            }
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; ids with no case below, such as btn_back, end in
        // the default branch here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.account_setting:
                //跳转到账户设置页面
                AccountSetActivity.start(this);
                break;

            case R.id.cloud_add_setting:
                //跳转到云添加设置页面
                CloudAddSettingActivity.start(this);
                break;

            case R.id.clear_cache:
                //清除缓存
                showClearCacheDialog();
                break;

            case R.id.check_upgrade:
                //检查更新
                checkUpdate(true);
                break;

            case R.id.about_us:
                //关于我们
                AboutUsActivity.start(activity);
                break;

            // Only the confirm button gets a listener; it dismisses the dialog and hands off to
            // the login checker's jump to login.
            case R.id.logout:
                //退出
                final ConfirmDialog2 dialog = new ConfirmDialog2(this);
                dialog.setContentRes(R.string.ensure_logout);
                dialog.setContentGravity(Gravity.CENTER);
                dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UserLoginChecker.getInstance().jumpToLogin();
                    }
                });
                dialog.show();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.setting_title));
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.account_setting).setOnClickListener(this);
        View cloudAddSettingView = findViewById(R.id.cloud_add_setting);
        // When the config turns the feature off, the cloud-add row is hidden and gets no click
        // listener.
        if (!AppConfig.getInstance().getConfigOrDefault().showCloudAddition) {
            cloudAddSettingView.setVisibility(View.GONE);
        } else {
            cloudAddSettingView.setOnClickListener(this);
        }
        findViewById(R.id.sd_card_backup).setOnClickListener(this);
        findViewById(R.id.check_upgrade).setOnClickListener(this);
        findViewById(R.id.clear_cache).setOnClickListener(this);
        findViewById(R.id.about_us).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);

        findViewById(R.id.sd_card_backup).setVisibility(View.GONE);

        // These must be found before loadCacheSize and checkUpdate run below, because both write
        // their subtitles.
        clearCacheMenu = (CustomMenuView) findViewById(R.id.clear_cache);
        upgradeMenu = (CustomMenuView) findViewById(R.id.check_upgrade);

        SlideSwitch wifiTransferSwitch = (SlideSwitch) findViewById(R.id.wifi_transfer_switch);
        // The value is inverted: a switch that is on means transfers may use any network, stored
        // as taskOnlyWifi false; switching it off stores true.
        wifiTransferSwitch.setChecked(!AppConfig.getInstance().isTaskOnlyWifi());
        wifiTransferSwitch.setOnCheckedChangeListener(new SlideSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SlideSwitch slideSwitch, boolean newState) {
                AppConfig.getInstance().setTaskOnlyWifi(!newState);
            }
        });

        SlideSwitch videoNetworkSwitch = (SlideSwitch) findViewById(R.id.video_mobile_network_switch);
        videoNetworkSwitch.setChecked(AppConfig.getInstance().isVideoMobileNetwork());
        videoNetworkSwitch.setOnCheckedChangeListener(new SlideSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SlideSwitch slideSwitch, boolean isChecked) {
                AppConfig.getInstance().setVideoMobileNetwork(isChecked);
            }
        });

        SlideSwitch notificationSwitch = (SlideSwitch) findViewById(R.id.notification_switch);
        notificationSwitch.setChecked(AppConfig.getInstance().isNotificationSwitch());
        notificationSwitch.setOnCheckedChangeListener(new SlideSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SlideSwitch slideSwitch, boolean isChecked) {
                AppConfig.getInstance().setNotificationSwitch(isChecked);
                // Only turning notifications on is reported; turning them off sends no event.
                if (isChecked) {
                    StatManager.reportEvent("report/push/on");
                }
            }
        });

        // Both registrations are undone in onDestroy before super runs.
        EventBus.getDefault().register(this);
        FeatureManager.getInstance().addListener(this);

        // 获取缓存大小
        loadCacheSize();

        // 检查更新
        checkUpdate(false);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        FeatureManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    public void onEventMainThread(IndexHolder event) {
    }

    @Override
    public void onStateChanged() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
