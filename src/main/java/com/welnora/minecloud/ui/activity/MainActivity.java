/*
 * Runs the app's two-tab home screen and starts the background device and account work tied to it.
 * onCreate builds the radio-button tab bar, creates the FragmentTab that switches between the main
 * tab and the MoreFragment tab, and registers this activity with the application lifecycle,
 * EventBus and SdcardBackupManager before calling initServices. initServices starts a
 * self-rescheduling device heartbeat on mainHandler and queues a device query and an app-update
 * check as delayed messages on the same handler. Tab switches, red-dot updates and event callbacks
 * all go through the shared fragmentTab, so initTabs must run before anything that touches it;
 * onDestroy undoes the registrations and stops the heartbeat.
 */
package com.welnora.minecloud.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.DrawerStatusManager;
import com.welnora.minecloud.device.manager.FirewareUpgradeChecker;
import com.welnora.minecloud.device.manager.OfflineChecker;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.sysmgr.DevHeartBeatRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevQueryRequest;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.ErrorMessageManager;
import com.welnora.minecloud.manager.CloudTaskManager;
import com.welnora.minecloud.manager.SdcardBackupManager;
import com.welnora.minecloud.manager.event.RefreshEvent;
import com.welnora.minecloud.manager.snackbar.SnackBarMessage;
import com.welnora.minecloud.manager.update.UpdateManager;
import com.welnora.minecloud.manager.user.UserLoginChecker;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.account.AccelerateQueryRequest;
import com.welnora.minecloud.net.account.AccelerateReportRequest;
import com.welnora.minecloud.net.account.ActivateUserInfoRequest;
import com.welnora.minecloud.net.account.RecommendUpdateRequest;
import com.welnora.minecloud.net.account.RecommendUpdateResponse;
import com.welnora.minecloud.net.cloudadd.GetLinkContentRequest;
import com.welnora.minecloud.ui.cloud.disk.DiskManagerActivity;
import com.welnora.minecloud.ui.dialog.DialogHelper;
import com.welnora.minecloud.ui.dialog.UploadFileDialog;
import com.welnora.minecloud.ui.fragment.MainFragment;
import com.welnora.minecloud.ui.fragment.MoreFragment;
import com.welnora.minecloud.ui.fragment.VideosFragment;
import com.welnora.minecloud.ui.video.VideoHistoryManager;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.FragmentTab;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.transmitList.TransmitListManager;
import com.umeng.message.PushAgent;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import de.greenrobot.event.EventBus;

import okhttp3.Response;

public class MainActivity extends BaseActivity implements AppApplication.AppLifecycleListener, SdcardBackupManager.SdcardBackupListener, FileHostActivity, FragmentTab.OnTabChangedListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Index 0 is the main tab and index 1 the MoreFragment tab; TAB_TITLES and TAB_ICONS are read
     * with the same index, so the three arrays must keep the same length and order.
     */
    public static final String[] TAB_TAGS = {"main", "my"};
    public static final String[] TAB_TITLES = { "", "" };
    public static final int[] TAB_ICONS = { R.drawable.home_tab_cloud, R.drawable.home_tab_my };
    /**
     * Milliseconds within which a second back press exits the app instead of showing the hint
     * toast.
     */
    private static final long BACK_PRESS_INTERVAL = 2000;

    private RadioGroup tabGroup;
    private ImageView addButton;
    private FragmentTab fragmentTab;
    private RadioButton tab1Button, tab2Button;
    private View upgradeDot, pluginsDot;

    /**
     * Created in initTabs; it carries both the delayed startup messages and the repeating
     * heartbeat, and stays null until initTabs runs.
     */
    private MainHandler mainHandler;
    /**
     * Built on the first startHeartBeat call and reused afterwards, so removeCallbacks can find
     * and cancel the same instance.
     */
    private Runnable heartBeatTask;
    /**
     * Time of the last back press that did not exit; it starts at zero, so the very first press
     * always falls outside the interval and only shows the toast.
     */
    private long lastBackPressTime;

    /**
     * Message codes handled by MainHandler; initServices sends MSG_SD_BACKUP after 2000 ms and
     * MSG_APP_UPGRADE after 4000 ms.
     */
    private final int MSG_SD_BACKUP = 1;
    private final int MSG_APP_UPGRADE = 2;

    @Deprecated
    public static void openDiskManager(Activity activity, String id, String name) {
        DiskManagerActivity.start(activity, id, name);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * The index picks the title and icon from the parallel arrays; the icon is bounded to a 24dp
     * square and drawn above the text, and clicks go to onClick, which maps the button id to a
     * tab.
     */
    private void setupTab(RadioButton radioButton, int index) {
        radioButton.setText(TAB_TITLES[index]);
        Drawable drawable = getResources().getDrawable(TAB_ICONS[index]);
        int iconSize = DensityUtil.dip2px(activity, 24.0F);
        drawable.setBounds(0, 0, DensityUtil.dip2px(activity, 24.0F), iconSize);
        radioButton.setCompoundDrawables(null, drawable, null, null);
        radioButton.setOnClickListener(this);
    }

    /**
     * Must run after initTabs: startHeartBeat does nothing while mainHandler is null, and the two
     * sendEmptyMessageDelayed calls and queryAccelerate's fragment lookup need mainHandler and
     * fragmentTab to exist.
     */
    private void initServices(BaseActivity activity) {
        startHeartBeat();

        // The SD device query and the update check are staggered by two seconds, starting two and
        // four seconds after creation.
        mainHandler.sendEmptyMessageDelayed(MSG_SD_BACKUP, 2000);
        mainHandler.sendEmptyMessageDelayed(MSG_APP_UPGRADE, 4000);

        PushAgent.getInstance(activity).onAppStart();
        VideoHistoryManager.getInstance().init(activity);
        DrawerStatusManager.getInstance().start();

        // 检测固件升级
        FirewareUpgradeChecker.getInstance().check();

        OfflineChecker.getInstance().start();

        ErrorMessageManager.getInstance().init();

        ActivateUserInfoRequest.request();

        queryAccelerate();

        CloudTaskManager.getInstance().refresh();

        TransmitListManager.getInstance().init();

        GetLinkContentRequest.getSettings(new BaseCallBack() {

            @Override
            public void onFailure(Exception e, String result) {

            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onResponse(int code, String msg, Response response) {

            }
        });
    }


    private void updateMainFragmentBar(boolean displayTag) {

        Fragment mainF = fragmentTab.getFragment(TAB_TAGS[0]);
        if (mainF != null && mainF instanceof MainFragment) {
            MainFragment f = (MainFragment) mainF;
            f.onVisibilityChanged(displayTag);
        }
    }
    
    
    private void initViews() {
        tabGroup = (RadioGroup) findViewById(R.id.rg_tabs);
        tab1Button = (RadioButton) findViewById(R.id.rb_tab_1);
        tab2Button = (RadioButton) findViewById(R.id.rb_tab_2);

        addButton = (ImageView) findViewById(R.id.iv_tab_add);

        upgradeDot = findViewById(R.id.upgrade_dot);
        upgradeDot.setVisibility(View.GONE);

        pluginsDot = findViewById(R.id.plugins_dot);
        pluginsDot.setVisibility(View.GONE);

        setupTab(tab1Button, 0);
        setupTab(tab2Button, 1);
        addButton.setOnClickListener(this);
    }

    private void initTabs() {
        mainHandler = new MainHandler();
        fragmentTab = new FragmentTab(activity, R.id.fl_fragment);
        fragmentTab.setOnTabChangedListener(this);
        fragmentTab.showTab(TAB_TAGS[0]);
    }

    /**
     * Each run sends one heartbeat request and then reposts itself after HEARTBEAT_INTERVAL; the
     * repost happens right after sending, not inside the reply callback, so a slow or missing
     * reply does not stop the loop.
     */
    private void startHeartBeat() {
        if (mainHandler != null) {
            if (heartBeatTask == null) {
                heartBeatTask = new Runnable() {
                    public void run() {
                        DevHeartBeatRequest.request(new DevHeartBeatRequest.HeartBeatListener() {
                            @Override
                            public void onHeartBeat(int rtn, int status) {
                                XLLog.d(TAG, "DevHeartBeatRequest onHeartBeat rtn : " + rtn + " ~ status : " + status);

                                // A reply counts as good only when rtn is 0 and status is
                                // non-negative; anything else restarts device discovery.
                                if (rtn == 0 && status >= 0) {
                                    VodUtil.getInstance().setHDMIStatus(AppApplication.getInstance(), status);
                                    // Both low bits must be set: status 3 gives true, while 1 or 2
                                    // gives false.
                                    boolean isHdmiConnected = ((status & 0x01) != 0) && ((status & 0x02) != 0);
                                    // The device is queried again only when this result disagrees
                                    // with SdcardBackupManager.isSdcardReady().
                                    if (SdcardBackupManager.isSdcardReady() != isHdmiConnected) {
                                        DevQueryRequest.query();
                                    }
                                } else {
                                    DeviceSearchManager.getInstance().startSearch();
                                }
                            }
                        });
                        mainHandler.postDelayed(heartBeatTask, DevHeartBeatRequest.HEARTBEAT_INTERVAL);
                    }
                };
            }
            // Removing any pending run before posting keeps a single chain alive, so calling
            // startHeartBeat again restarts the beat immediately instead of doubling it.
            mainHandler.removeCallbacks(heartBeatTask);
            mainHandler.postDelayed(heartBeatTask, 0);
        }
    }

    /**
     * Built with no looper argument on the main thread in initTabs, so its messages are handled on
     * the main thread; only the two codes sent by initServices are acted on.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SD_BACKUP:
                    XLLog.d(TAG, "REQUEST_SD_BACKUP MainHandler");
                    queryDevice();
                    break;

                case MSG_APP_UPGRADE:
                    XLLog.d(TAG, "REQUEST_APP_UPGRADE MainHandler");
                    checkAppUpdate();
                    break;
            }
        }
    }

    /**
     * Called from onResume and onDeviceStateChanged; each dot simply mirrors the current
     * SdcardBackupManager flag.
     */
    private void updateRedDots() {
        // 设置更多tab上的升级红点
        if (SdcardBackupManager.hasUpgrade()) {
            upgradeDot.setVisibility(View.VISIBLE);
        } else {
            upgradeDot.setVisibility(View.GONE);
        }

        if (SdcardBackupManager.hasNewPlugins()) {
            pluginsDot.setVisibility(View.VISIBLE);
        } else {
            pluginsDot.setVisibility(View.GONE);
        }
    }

    /**
     * Skipped without retry when the phone has no network.
     */
    private void queryDevice() {
        if (NetworkUtil.isNetworkAvailable((Context) activity)) {
            DevQueryRequest.query();
        }
    }

    /**
     * The reply sets the static AccelerateReportRequest.status: acc_status "1" gives Get, any
     * other value gives NO_GET, and an error code or null response gives UN_KNOW.
     */
    private void queryAccelerate(){
        if (NetworkUtil.isNetworkAvailable((Context) activity)) {
            AccelerateQueryRequest.queryAccelerateInfo(new AccelerateQueryRequest.QueryCallback() {
                @Override
                public void onResult(int errCode, String errMsg, AccelerateQueryRequest.MyResponse rsp) {
                    if (errCode == 0 && rsp != null) {
                        if ("1".equals(rsp.acc_status)) {
                            AccelerateReportRequest.status = AccelerateReportRequest.ReportStatus.Get;
                        }else{
                            AccelerateReportRequest.status = AccelerateReportRequest.ReportStatus.NO_GET;
                        }
                    }else {
                        AccelerateReportRequest.status = AccelerateReportRequest.ReportStatus.UN_KNOW;
                    }
                }
            });

            // refreshDownloadPrivilege runs right after the request is sent rather than in the
            // callback, so it can see the status left from before this query replies.
            Fragment moreF = fragmentTab.getFragment(TAB_TAGS[1]);
            if (moreF != null && moreF instanceof MoreFragment) {
                MoreFragment m = (MoreFragment) moreF;
                m.refreshDownloadPrivilege();
            }
        }
    }

    private void checkAppUpdate() {
        RecommendUpdateRequest.request(new RecommendUpdateRequest.RecommendUpdateCallback() {
            @Override
            public void onResult(int errCode, String errMsg, RecommendUpdateResponse rsp) {
                // The flag is only ever set to true here; a reply without update_flag 1 leaves any
                // earlier value in place.
                if (errCode == 0 && rsp != null && rsp.data.update_flag == 1) {
                    UpdateManager.getInstance().hasNewVersion = true;
                }

                // Runs on every reply, success or failure, so registered listeners are notified
                // either way.
                SdcardBackupManager.getInstance().notifyListeners();
            }
        });
    }
    
	private void refreshMoreFragment() {
		Fragment moreF = fragmentTab.getFragment(TAB_TAGS[1]);
		if (moreF != null && moreF instanceof MoreFragment) {
			MoreFragment m = (MoreFragment) moreF;
			m.refreshTaskNum();
			m.refreshTaskCloudNum();
			m.onMyPageShown();
            m.requestDownloadPrivilege();
		}
	}

    /**
     * The returned fragment is discarded; the call is made only for its effect inside FragmentTab.
     */
    private void fetchMoreFragment() {
    	fragmentTab.getFragment(TAB_TAGS[1]);
    }

    @Override
    public String getCurrentTabId() {
        // Returns null while fragmentTab has not been created yet.
        return fragmentTab != null ? fragmentTab.getCurrentTabId() : null;
    }

    @Override
    public void onTabChanged(FragmentTab fragmentTab, String strTabId) {
        // Every tab change re-runs the login check; a tag other than the two in TAB_TAGS does
        // nothing more.
        XLLog.i(TAG, "OnTabChanged strTabId : " + strTabId);
        UserLoginChecker.getInstance().check(activity);
        if (TAB_TAGS[0].equals(strTabId)) {
            tab2Button.setChecked(false);
            tabGroup.check(R.id.rb_tab_1);
        	updateMainFragmentBar(true);

            DialogHelper.show(0, true);

            fetchMoreFragment();

        } else if (TAB_TAGS[1].equals(strTabId)) {
            tab2Button.setChecked(true);
            tabGroup.clearCheck();
        	updateMainFragmentBar(false);

        	refreshMoreFragment();

            DialogHelper.dismiss(activity);
        }
    }

    @Override
    public void setBottomBarVisible(boolean isShow) {
        View bottomBar = findViewById(R.id.main_bar_bottom);
        if (isShow) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public Fragment createFragment(String tag) {
        BaseFragment fragment = null;
        if (TAB_TAGS[0].equals(tag)) {
            fragment = MainFragment.newInstance(TAB_TITLES[0]);
        } else if (TAB_TAGS[1].equals(tag)){
            fragment = MoreFragment.newInstance(TAB_TITLES[1]);
        }
        return fragment;
    }

    @Override
    public void onApplicationResume() {
        XLLog.i(TAG, "onApplicationResume");

        // Reconnects to the device only in local mode; in remote-access mode resuming the app
        // leaves the connection alone.
        if (!UrlConstantsDevice.isRemoteAccess()) {
            DeviceManager.getInstance().reconnect();
        }
    }

    @Override
    public void onDeviceStateChanged() {
        updateRedDots();
    }

    @Override
    public void onApplicationPause() {
        XLLog.i(TAG, "onApplicationPause");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to whichever tab fragment is showing.
        fragmentTab.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The current fragment gets the first chance to consume the press. Otherwise, with a press
        // at 10000 ms setting lastBackPressTime, a second press at 11500 ms (1500 < 2000) exits
        // the app, while one at 12500 ms shows the toast again and resets the time.
        if (fragmentTab.getCurrentFragment() != null && ((BaseFragment) fragmentTab.getCurrentFragment()).onBackPressed()) return;

        if ((System.currentTimeMillis() - lastBackPressTime) < BACK_PRESS_INTERVAL) {
            AppApplication.exitApp();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            ToastUtil2.show("再次点击退出应用");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The two tab buttons switch tabs through fragmentTab, and the add button opens the upload
        // dialog with an empty string argument.
        switch (v.getId()) {
            case R.id.rb_tab_1:
                fragmentTab.showTab(TAB_TAGS[0]);
                break;

            case R.id.rb_tab_2:
                fragmentTab.showTab(TAB_TAGS[1]);
                break;

            case R.id.iv_tab_add:
                UploadFileDialog.showUploadDialog(activity, "");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        initTabs();

        ((AppApplication) getApplication()).setAppLifecycleListener((AppApplication.AppLifecycleListener)this);

        EventBus.getDefault().register(this);

        SdcardBackupManager.getInstance().addListener((SdcardBackupManager.SdcardBackupListener)this);

        initServices(activity);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        VideosFragment.setRecentBarShown(false);
        if (mainHandler != null) {
            // Cancels only the pending heartbeat run; the delayed startup messages are not removed
            // here.
            mainHandler.removeCallbacks(heartBeatTask);
        }

        DialogHelper.dismiss(activity);

        ((AppApplication) getApplication()).setAppLifecycleListener((AppApplication.AppLifecycleListener)null);

        EventBus.getDefault().unregister(this);

        SdcardBackupManager.getInstance().removeListener((SdcardBackupManager.SdcardBackupListener)this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 管理用户登录状态
        UserLoginChecker.getInstance().check(activity);
        updateRedDots();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        XLLog.d(TAG, "Activity onSaveInstanceState " + outState);
    }

    /**
     * EventBus delivers onEventMainThread methods on the main thread; a RefreshEvent reloads the
     * cloud task list.
     */
    public void onEventMainThread(RefreshEvent event) {
        CloudTaskManager.getInstance().refresh();
    }

    public void onEventMainThread(SnackBarMessage event) {
        // 17 marks a newly added upload task
        if (event.type == 17) {
            // The toast appears only while the MoreFragment tab is the current tab.
            if (TAB_TAGS[1].equals(this.getCurrentTabId())) {
                ToastUtil2.show("已添加上传任务，点击任务列表查看进度");
            }
        }
    }
}
