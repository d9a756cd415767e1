/*
 * Runs the app's two-tab home screen, where FragmentTab builds and swaps the cloud and "me"
 * fragments through createFragment and reports each switch to onTabSelected, which keeps the radio
 * buttons and the beginner guide in step. onCreate finds the views, builds the tabs and a
 * main-thread handler, and registers for app foreground and background changes, EventBus events,
 * FeatureManager state and connectivity broadcasts; onDestroy removes those registrations again.
 * The handler drives a self-repeating device heartbeat plus one-off SD backup and update checks at
 * 2 s and 4 s. The two red dots follow FeatureManager and are recomputed on every resume and on
 * every state change it reports.
 */
package com.welnora.minecloud.ui.main.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.DrawerStatusManager;
import com.welnora.minecloud.device.manager.FirewareUpgradeChecker;
import com.welnora.minecloud.device.manager.OfflineChecker;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.sysmgr.HeartbeatRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevQueryRequest;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.ErrorDocManager;
import com.welnora.minecloud.manager.CloudBackupErrorCache;
import com.welnora.minecloud.manager.UserPluginManager;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.manager.UserAgreementChecker;
import com.welnora.minecloud.manager.event.WishBottleEvent;
import com.welnora.minecloud.manager.event.DialogEvent;
import com.welnora.minecloud.manager.snackbar.SnackBarMessage;
import com.welnora.minecloud.manager.update.UpdateManager;
import com.welnora.minecloud.manager.user.UserLoginChecker;
import com.welnora.minecloud.net.account.ActivateUserInfoRequest;
import com.welnora.minecloud.net.account.RecommendUpdateRequest;
import com.welnora.minecloud.net.account.RecommendUpdateResponse;
import com.welnora.minecloud.net.cloudadd.CloudAddSettingRequest;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskManagerActivity;
import com.welnora.minecloud.ui.storage.video.VideoHistoryManager;
import com.welnora.minecloud.ui.storage.video.VideosFragment;
import com.welnora.minecloud.ui2.dialog.BeginnerGuideManager;
import com.welnora.minecloud.ui2.dialog.UploadFileDialog;
import com.welnora.minecloud.util.FragmentTab;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.transmitList.TransmitStats;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;
import com.umeng.message.PushAgent;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import de.greenrobot.event.EventBus;

public class MainActivity extends BaseActivity implements
        AppApplication.AppStateListener, FeatureManager.StateListener, MineFragmentListener,
        FragmentTab.TabListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Index-aligned with tabTitles and tabIcons: index 0 is the cloud tab and index 1 the "me"
     * tab. The ids are the tags passed to FragmentTab in selectTab, findFragment and
     * createFragment.
     */
    public static final String[] tabIds = new String[] { "main", "my" };

    /**
     * Both titles are empty, so each tab button shows only its icon.
     */
    public static final String[] tabTitles = new String[] { "", "" };
    public static final int[] tabIcons = new int[] { R.drawable.home_tab_cloud,  R.drawable.home_tab_my };


    /**
     * Created in initTabs; the heartbeat and the delayed checks all post to it, so
     * startBackgroundTasks must run after initTabs.
     */
    private MainHandler mainHandler;

    private final int requestSdBackup;
    private final int requestAppUpgrade;

    public MainActivity() {
        requestSdBackup = 1;
        requestAppUpgrade = 2;
    }

    /**
     * setBounds is needed because setCompoundDrawables draws a drawable at its current bounds;
     * here the icon is sized to a 24x24 dp square. Clicks land in this activity's onClick.
     */
    private void setupTab(RadioButton rb, int index) {
        rb.setText(tabTitles[index]);
        Drawable top = getResources().getDrawable(tabIcons[index]);
        final int dimension = ScreenUtils2.dipToPixels(activity, 24.0F);
        top.setBounds(0, 0, ScreenUtils2.dipToPixels(activity, 24.0F), dimension);
        rb.setCompoundDrawables(null, top, null, null);
        rb.setOnClickListener(this);
    }

    private RadioGroup tabGroup;
    private RadioButton tabOneButton;
    private RadioButton tabTwoButton;
    private View upgradeDot;
    private View pluginsDot;
    private ImageView addButton;
    private FragmentTab fragmentTab;

    @Deprecated
    public static void openDiskManager(Activity activity, String taskID, String bt_name) {
        DiskManagerActivity.startWithFileInfo(activity, taskID, bt_name);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * Starts the heartbeat at once, the SD backup check 2000 ms later and the update check 4000 ms
     * later. Every other call here runs once for each creation of this activity.
     */
    private void startBackgroundTasks(BaseActivity activity) {
        scheduleHeartBeat();
        mainHandler.sendEmptyMessageDelayed(MainHandler.REQUEST_SD_BACKUP, MainHandler.TIME_DELAY_SD_BACKUP);
        mainHandler.sendEmptyMessageDelayed(MainHandler.REQUEST_APP_UPGRADE, MainHandler.TIME_DELAY_APP_UPGRADE);

        PushAgent.getInstance(activity).onAppStart();// 统计一次开启
        VideoHistoryManager.getInstance().setContext(activity);
        DrawerStatusManager.getInstance().refreshStatus();
        FirewareUpgradeChecker.getInstance().checkMustUpgrade();
        OfflineChecker.getInstance().startOnlineCheck();
        ErrorDocManager.getInstance().refreshErrorDocs();
        CloudBackupErrorCache.getInstance().refreshErrorDoc();
        ActivateUserInfoRequest.activateUserInfo();
        UserPluginManager.getInstance().fetchPlugins();
        UserAgreementChecker.getInstance().checkAgreement(this, DeviceManager.getInstance().getCurrentDevice());
        TransmitStats.getInstance().refreshTasks();


        new CloudAddSettingRequest().executeGet(CloudAddSettingRequest.TAG);
    }

    //==============================================================================================

    /**
     * @param visible whether the main tab is shown
     */
    private void notifyMainFragment(boolean visible) {
        // Does nothing when the cloud tab's fragment has not been created yet or is not a
        // MainFragment.
        Fragment fragment = fragmentTab.findFragment(MainActivity.tabIds[0]);
        if (fragment != null && fragment instanceof MainFragment) {
            ((MainFragment) fragment).onVisibleChanged(visible);
        }
    }

    private void initViews() {
        tabGroup = (RadioGroup) findViewById(R.id.rg_tabs);
        tabOneButton = (RadioButton) findViewById(R.id.rb_tab_1);
        tabTwoButton = (RadioButton) findViewById(R.id.rb_tab_2);
        addButton = (ImageView) findViewById(R.id.iv_tab_add);

        upgradeDot = findViewById(R.id.upgrade_dot);
        // Both dots start hidden; updateRedDots in onResume then sets their real visibility.
        upgradeDot.setVisibility(View.GONE);

        pluginsDot = findViewById(R.id.plugins_dot);
        pluginsDot.setVisibility(View.GONE);

        setupTab(tabOneButton, 0);
        setupTab(tabTwoButton, 1);

        addButton.setOnClickListener(this);
    }

    /**
     * The listener is set before the first selectTab so that the first selection can reach this
     * activity's callbacks. Those callbacks touch the views, so initViews has to run first.
     */
    private void initTabs() {
        mainHandler = new MainHandler();
        fragmentTab = new FragmentTab(activity, R.id.fl_fragment);
        fragmentTab.setListener(this);
        fragmentTab.selectTab(tabIds[0]);
    }

    //==============================================================================================


    private class MainHandler extends Handler {
        public static final int REQUEST_SD_BACKUP = 1;
        /**
         * Delays are in milliseconds.
         */
        public static final int TIME_DELAY_SD_BACKUP = 2 * 1000;//2s
        public static final int REQUEST_APP_UPGRADE = 2;
        public static final int TIME_DELAY_APP_UPGRADE = 4 * 1000;//4s

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REQUEST_SD_BACKUP:
                    XLLog.d(TAG, "REQUEST_SD_BACKUP MainHandler");
                    checkSdBackup();
                    break;
                case REQUEST_APP_UPGRADE:
                    XLLog.d(TAG, "REQUEST_APP_UPGRADE MainHandler");
                    checkRecommendUpdate();
                    break;
            }
        }
    }

    private Runnable heartBeatTask;

    // Polls the device heartbeat repeatedly, starting right away
    private void scheduleHeartBeat() {
        // Calls made before initTabs return without scheduling anything.
        if (mainHandler == null) return;

        // Built once and reused, so removeCallbacks can find the same instance later.
        if (heartBeatTask == null) {
            heartBeatTask = new Runnable() {
                @Override
                public void run() {
                    HeartbeatRequest.heartbeat(new HeartbeatRequest.HeartbeatCallback() {
                        @Override
                        public void onResult(int rtn, int status) {
                            XLLog.d(TAG, "DevHeartBeatRequest onHeartBeat rtn : " + rtn + " ~ status : " + status);
                            // A non-zero rtn or a negative status counts as a failed heartbeat and
                            // triggers a LAN connection check instead.
                            if (rtn != 0 || status < 0) {
                                DeviceSearchManager.getInstance().checkLanConnection();
                            } else {
                                Context ctx = AppApplication.getInstance();
                                VodUtil.getInstance().setHDMIStatus(ctx, status);
                                // true unless bits 0 and 1 of status are both set. Example: status
                                // 3 gives false, while status 1 or 2 gives true.
                                boolean badBackup = ((status & 1) == 0)
                                        || ((status & 2) == 0);
                                // Re-queries only when the cached flag disagrees with the
                                // heartbeat. Example: hasSdBackup() is true and status is 1, so
                                // badBackup is true and !badBackup is false; the two differ and
                                // cacheQuery runs.
                                if (FeatureManager.hasSdBackup() != !badBackup) {
                                    DevQueryRequest.cacheQuery();
                                }
                            }
                        }
                    });
                    // Reschedules right after sending the request rather than when the reply
                    // arrives, so the loop keeps its period whatever the result.
                    mainHandler.postDelayed(heartBeatTask, HeartbeatRequest.timeout);
                }
            };
        }
        // Removing before posting keeps repeated calls from starting a second parallel loop.
        mainHandler.removeCallbacks(heartBeatTask);
        mainHandler.postDelayed(heartBeatTask, 0);
    }

    /**
     * Ignores connectivity changes that leave no active network. With the agreement accepted, it
     * marks the step-0 guide as shown when that guide has steps; otherwise it runs the agreement
     * check again.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager == null || manager.getActiveNetworkInfo() == null) return;
                if (UserAgreementChecker.getInstance().isAgreed()) {
                    if (BeginnerGuideManager.hasGuideSteps(0) && activity != null) {
                        BeginnerGuideManager.markGuideShown(activity);
                    }
                } else {
                    UserAgreementChecker.getInstance().checkAgreement(MainActivity.this, DeviceManager.getInstance().getCurrentDevice());
                }
            }
        }
    };

    /**
     * Each dot's visibility copies one FeatureManager flag; runs from onResume and from
     * onStateChanged.
     */
    private void updateRedDots() {
        if (FeatureManager.hasAnyPendingWork()) {
            upgradeDot.setVisibility(View.VISIBLE);
        } else {
            upgradeDot.setVisibility(View.GONE);
        }
        if (FeatureManager.hasPluginWork()) {
            pluginsDot.setVisibility(View.VISIBLE);
        } else {
            pluginsDot.setVisibility(View.GONE);
        }
    }

    // ----------------------------------------------------------------------------------//

    private void checkSdBackup() {
        // Skips the query while no network is active.
        if (WirelessUtils.isActiveNetworkConnected((Context) activity)) {
            DevQueryRequest.cacheQuery();
        }
    }

    /**
     * updateAvailable becomes true only on rtnCode 0 with update_flag 1, and this code never sets
     * it back to false. Listeners are notified in every case, which reaches this activity's
     * onStateChanged and so its red dots.
     */
    private void checkRecommendUpdate() {
        RecommendUpdateRequest.checkUpdate(new RecommendUpdateRequest.UpdateCallback() {
            @Override
            public void onResult(int rtnCode, String rtnMsg,
                                 RecommendUpdateResponse rsp) {
                if (rtnCode == 0 && rsp != null
                        && rsp.data.update_flag == 1) {
                    UpdateManager.getInstance().updateAvailable = true;
                }
                FeatureManager.getInstance().notifyListeners();
            }
        });
    }

    /**
     * Refreshes only when the "me" fragment already exists and is a MineFragment.
     */
    private void refreshMineFragment() {
        Fragment fragment = fragmentTab.findFragment(MainActivity.tabIds[1]);
        if (fragment != null && fragment instanceof MineFragment) {
            ((MineFragment) fragment).refreshAll();
        }
    }

    private void findMineFragment() {
        Fragment fragment = fragmentTab.findFragment(MainActivity.tabIds[1]);
    }
    //----------------------------------------------------------------------------------//

    @Override
    public void onTabSelected(FragmentTab tab, String tabId) {
        // Also runs when a tab is chosen in code, not just by a click, so the radio buttons are
        // set here rather than left to the RadioGroup.
        XLLog.c(TAG, "OnTabChanged strTabId : " + tabId);
        UserLoginChecker.getInstance().checkMainPageLoginStatus(activity);
        if (tabIds[0].equals(tabId)) {//cloud tab
            tabTwoButton.setChecked(false);
            tabGroup.check(R.id.rb_tab_1);
            notifyMainFragment(true);
            // The cloud-tab guide appears only after the user agreement is accepted.
            if (UserAgreementChecker.getInstance().isAgreed()) {
                BeginnerGuideManager.showGuideIfNeeded(0, true);
            }
            findMineFragment();

        } else if (tabIds[1].equals(tabId)) {//me tab
            tabTwoButton.setChecked(true);
            tabGroup.clearCheck();
            notifyMainFragment(false);
            refreshMineFragment();
            // Leaving the cloud tab dismisses any guide popup that is still showing.
            BeginnerGuideManager.dismissGuidePopup(activity);
        }
    }

    @Override
    public void onLoginStateChanged(boolean isLogin) {
        // The bottom tab bar shows only while logged in.
        View mainBottomTabBar = findViewById(R.id.main_bar_bottom);
        if (isLogin) {
            mainBottomTabBar.setVisibility(View.VISIBLE);
        } else {
            mainBottomTabBar.setVisibility(View.GONE);
        }
    }

    @Override
    public Fragment createFragment(String tabId) {
        BaseFragment fragment = null;
        if (tabIds[0].equals(tabId)) {//cloud tab
            fragment = MainFragment.newInstance(tabTitles[0]);
        } else if (tabIds[1].equals(tabId)) {//me tab
            fragment = MineFragment.newInstance();
        }
        return fragment;
    }

    @Override
    public String getCurrentTabId() {
        // Returns null until initTabs has built fragmentTab.
        return fragmentTab != null ? fragmentTab.getCurrentTag() : null;
    }

    //==============================================================================================

    @Override
    public void onStateChanged() {
        updateRedDots();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate. Removing heartBeatTask ends the heartbeat
        // loop, because the task only reposts itself while it runs.
        BaseDialog.clearAllStacks();
        UserAgreementChecker.getInstance().reset();
        VideosFragment.setRecentBarShown(false);
        if (mainHandler != null) {
            mainHandler.removeCallbacks(heartBeatTask);
        }
        BeginnerGuideManager.dismissGuidePopup(activity);
        ((AppApplication) getApplication()).setStateListener(null);
        EventBus.getDefault().unregister(this);
        FeatureManager.getInstance().removeListener(this);

        // Matches the registerReceiver in onCreate.
        unregisterReceiver(connectivityReceiver);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onForeground() {
        XLLog.c(TAG, "onApplicationResume");
        // When the app comes back to the front with no device connected, the device list is
        // refreshed.
        if (!UrlConstantsDevice.isAnyConnected()) {
            DeviceManager.getInstance().refreshDevices();
        }
    }

    @Override
    public void onBackground() {
        XLLog.c(TAG, "onApplicationPause");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each result on to the fragment of the current tab.
        fragmentTab.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Time of the last back press that showed the exit toast; used together with exitInterval.
     */
    private long lastBackPressTime;
    private static final long exitInterval = 2000;

    @Override
    public void onBackPressed() {
        // The current fragment handles back first; only when it declines does the double-press
        // exit logic run. Example: a press at t shows the toast, a second at t+1500 ms exits (1500
        // < 2000), but one at t+2500 ms just restarts the timer and shows the toast again.
        if (fragmentTab.getCurrentFragment() == null || !((BaseFragment) fragmentTab.getCurrentFragment()).handleBackPressed()) {
            if (System.currentTimeMillis() - lastBackPressTime < exitInterval) {
                AppApplication.closeApp();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtil2.show(R.string.exit_application_again);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rb_tab_1:
                fragmentTab.selectTab(MainActivity.tabIds[0]);//cloud tab
                break;
            case R.id.rb_tab_2://me tab
                fragmentTab.selectTab(MainActivity.tabIds[1]);
                break;
            case R.id.iv_tab_add:
                StatManager.reportEvent(ReportEvent.CLICK_MAIN_ADD.path);
                // Opens the upload dialog with an empty string as its second argument.
                UploadFileDialog.showUploadDialog(activity, "");
                break;
            default:
                break;
        }
    }

    /**
     * greenrobot EventBus calls onEventMainThread methods on the main thread; each WishBottleEvent
     * triggers a new plugin fetch.
     */
    public void onEventMainThread(WishBottleEvent event) {
        UserPluginManager.getInstance().fetchPlugins();
    }

    public void onEventMainThread(DialogEvent dialogEvent) {
        // Marks the step-0 guide as shown only when that guide has steps.
        if (BeginnerGuideManager.hasGuideSteps(0)) {
            BeginnerGuideManager.markGuideShown(this);
        }
    }

    public void onEventMainThread(SnackBarMessage event) {
        // Reacts only to displayType 17, and shows the toast only while the "me" tab is current.
        if (event.displayType == 17) {
            if (tabIds[1].equals(getCurrentTabId())) {
                ToastUtil2.show(R.string.click_to_add_show);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        XLLog.d(TAG, "Activity onSaveInstanceState " + outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks login each time the activity comes back to the front, and brings the dots up
        // to date with any changes made while it was hidden.
        UserLoginChecker.getInstance().checkMainPageLoginStatus(activity);
        updateRedDots();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initViews runs before initTabs because selecting the first tab touches the views; the
        // listeners are registered before startBackgroundTasks, which needs the handler that
        // initTabs creates.
        initViews();
        initTabs();

        ((AppApplication) getApplication()).setStateListener(this);
        EventBus.getDefault().register(this);
        FeatureManager.getInstance().addListener(this);

        IntentFilter conFilter = new IntentFilter();
        conFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, conFilter);

        startBackgroundTasks(activity);
    }
}
