/*
 * Hosts a two-page screen of cloud storage backup and regain tasks, each page a fragment in a view
 * pager with a tab strip and a cursor view that follows the pages. The shared currentTab field
 * decides which fragment gets title-bar clicks, back presses and dialog actions; it is set from
 * the launch intent and then by page changes. onProgressChanged, the TransitListener callback,
 * switches the title bar between icon buttons and text buttons and shows a bottom bar with the
 * selected count. The bottom bar's more button opens a FileHandleDialog whose buttons depend on
 * how many tasks are selected and their status, and whose clicks go back to the current fragment.
 * Finishing posts a "resetCloudStatus" event on the default EventBus.
 */
package com.welnora.minecloud.ui.cstorage.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.event.FormattedMessage;
import com.welnora.minecloud.net.cloudstorage.CloudStorageTaskListResponse;
import com.welnora.minecloud.ui.upload.tasklist.TransmitBaseFragment;
import com.welnora.minecloud.ui2.adapter.FragmentPagerAdapter;
import com.welnora.minecloud.ui2.customview.TitleBarView;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.util.CursorAnimUtil;
import com.welnora.minecloud.util.NoScrollViewPager;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.transmitList.TransitListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 任务列表页：显示备份任务和恢复任务列表
 */
public class CloudStorageTaskListActivity extends BaseActivity
        implements CloudStorageTaskListView, TransitListener {

    private static final String TAG = CloudStorageTaskListActivity.class.getSimpleName();

    private FragmentManager fragmentManager;

    private TitleBarView titleBar;

    /**
     * TAB_BACKUP and TAB_REGAIN double as pager positions, because initViewPager adds the backup
     * fragment first and the regain fragment second.
     */
    public static final String TAB_INDEX_KEY = "TAB_INDEX_KEY";
    public static final int TAB_BACKUP = 0;
    public static final int TAB_REGAIN = 1;

    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;
    /**
     * Text params wrap their content and are used when a title button shows words; icon params use
     * fixed dimension sizes and are used when it shows a drawable. All four are vertically
     * centered.
     */
    private LayoutParams rightTextParams;
    private LayoutParams leftTextParams;
    private LayoutParams leftIconParams;
    private LayoutParams rightIconParams;

    private TabLayout tabLayout;
    private View cursorView;

    private NoScrollViewPager viewPager;

    private FragmentPagerAdapter<TransmitBaseFragment> pagerAdapter;

    private CloudStorageBackupFragment backupFragment;
    private CloudStorageRegainFragment regainFragment;

    /**
     * Starts as backup and is overwritten in onCreate from the intent and in switchTab on every
     * page selection.
     */
    private int currentTab = TAB_BACKUP;
    /**
     * Null-checked in setBottomBarVisible, so calls made before initTitleBar finds it do nothing.
     */
    private View bottomTipLayout;
    private TextView selectCountView;

    /**
     * No extra is passed, so onCreate falls back to the backup tab.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, CloudStorageTaskListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Any index other than TAB_BACKUP opens the regain tab; for example 5 still opens regain.
     */
    public static void startWithTab(Activity activity, int index) {
        Intent intent = new Intent(activity, CloudStorageTaskListActivity.class);
        intent.putExtra(TAB_INDEX_KEY, index);
        activity.startActivity(intent);
    }

    /**
     * createPresenter delegates here, so every presenter this screen gets comes from this factory.
     */
    public CloudStorageTaskListPresenter createTaskListPresenter() {
        return new CloudStorageTaskListPresenter();
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return createTaskListPresenter();
    }

    @Override
    public void finish() {
        // Posted before super.finish, on every finish including one triggered by the default back
        // handling.
        EventBus.getDefault().post(new FormattedMessage("resetCloudStatus"));
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // check fragments whether in select mode
        if (backupFragment == null || regainFragment == null
                || !backupFragment.isAdded() || !regainFragment.isAdded()) {
            super.onBackPressed();
            return;
        }

        boolean isExit = false;
        // Only the fragment on the current tab is asked. When it returns true the activity stays
        // open and only the bottom bar is hidden; when it returns false the activity handles back
        // normally.
        if (currentTab == TAB_BACKUP) {
            isExit = backupFragment.onBackPressed();
        } else {
            isExit = regainFragment.onBackPressed();
        }
        if (isExit) {
            setBottomBarVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first because the init methods below look up views by id.
        setContentView(R.layout.activity_task_list);

        // Layout params come first because onProgressChanged applies them later. initTitleBar also
        // finds the bottom bar that switchTab and setBottomBarVisible use.
        initLayoutParams();
        initTitleBar();
        initViewPager();

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to backup. Any other value is normalized to TAB_REGAIN, so
            // currentTab only ever holds 0 or 1.
            int index = intent.getIntExtra(TAB_INDEX_KEY, TAB_BACKUP);
            if (index != TAB_BACKUP) {
                currentTab = TAB_REGAIN;
            } else {
                currentTab = TAB_BACKUP;
            }
        }
        viewPager.setCurrentItem(currentTab);
    }

    private void switchTab(int index) {
        // The selection is cleared on the tab being left, because currentTab still holds the old
        // value here. Assigning index first would clear the newly shown tab instead.
        if (currentTab == TAB_BACKUP) {
            backupFragment.cancelSelection();
        } else {
            regainFragment.clearSelection();
        }
        setBottomBarVisible(false);
        currentTab = index;
    }

    private void initLayoutParams() {
        rightTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rightTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftIconParams = new LayoutParams(getResources()
                .getDimensionPixelOffset(R.dimen.title_bar_left_btn_size_width),
                getResources().getDimensionPixelOffset(R.dimen.title_bar_left_btn_size_height));
        leftIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        leftTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightIconParams = new LayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.title_bar_right_btn_size),
                getResources().getDimensionPixelOffset(R.dimen.title_bar_right_btn_size));
        rightIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    private void initTitleBar() {
        titleBar = ButterKnife.findById(this, R.id.title_bar);
        // The null checks keep existing listeners if this method runs again.
        if (leftClickListener == null) {
            leftClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view is passed through unchanged, so the current fragment
                    // decides what the click means from that view.
                    if (currentTab == TAB_BACKUP) {
                        if (backupFragment != null && backupFragment.isAdded()) {
                            backupFragment.onClick(v);
                        }
                    } else {
                        if (regainFragment != null && regainFragment.isAdded()) {
                            regainFragment.onClick(v);
                        }
                    }
                }
            };
        }
        if (rightClickListener == null) {
            rightClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentTab == TAB_BACKUP) {
                        if (backupFragment != null && backupFragment.isAdded()) {
                            backupFragment.onClick(v);
                        }
                    } else {
                        if (regainFragment != null && regainFragment.isAdded()) {
                            regainFragment.onClick(v);
                        }
                    }
                }
            };
        }

        if (titleBar != null) {
            titleBar.setSeparateLineVisible(false);
            titleBar.hideSegmentedControl();
            titleBar.setTitleText(getResources().getString(R.string.task_list_title));
            titleBar.setLeftButtonOnClickListener(leftClickListener);
            titleBar.setRightButtonVisibility(View.VISIBLE);
            // The right button hides the bottom bar, then forwards its own view to the current
            // fragment through leftClickListener.
            titleBar.setRightButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBottomBarVisible(false);
                    if (leftClickListener != null) {
                        leftClickListener.onClick(v);
                    }
                }
            });
        }

        bottomTipLayout = ButterKnife.findById(this, R.id.transmit_view_bottom_tip_layout);
        // The count text and the more button are looked up inside the bottom bar rather than the
        // whole activity.
        selectCountView = ButterKnife.findById(bottomTipLayout, R.id.multi_select_bottom_bar_select_count_text_view);
        View moreView = ButterKnife.findById(bottomTipLayout, R.id.rl_multi_select_bottom_bar_more);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHandleDialog();
            }
        });
    }

    private void initViewPager() {
        fragmentManager = getSupportFragmentManager();

        // Fragments are created only when absent, so existing instances are reused.
        if (backupFragment == null) {
            backupFragment = CloudStorageBackupFragment.newInstance();
        }

        if (regainFragment == null) {
            regainFragment = CloudStorageRegainFragment.newInstance();
        }

        viewPager = ButterKnife.findById(this, R.id.transmit_view_pager);
        // Keeps currentTab and selection state in step with swipes and tab taps through switchTab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switchTab(position);
            }
        });
        pagerAdapter = new FragmentPagerAdapter<>(fragmentManager, viewPager);
        // Add order fixes the page positions: backup is 0 and regain is 1, matching the TAB_
        // constants.
        pagerAdapter.addFragmentWithTitle(backupFragment, getString(R.string.cloud_storage_backup));
        pagerAdapter.addFragmentWithTitle(regainFragment, getString(R.string.cloud_storage_regain));

        viewPager.setAdapter(pagerAdapter);

        tabLayout = ButterKnife.findById(this, R.id.transmit_tabs);
        // Called after setAdapter so the tabs can be built from the pager's adapter.
        tabLayout.setupWithViewPager(viewPager);

        cursorView = findViewById(R.id.viewpager_cursor);
        // While dragging, the cursor follows the scroll offset; on selection it snaps to the
        // chosen page with offset 0.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int pixel) {
                CursorAnimUtil.moveCursor(activity, cursorView, 2, position, offset);
            }

            @Override
            public void onPageSelected(int position) {
                CursorAnimUtil.moveCursor(activity, cursorView, 2, position, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        cursorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the cursor is laid out at left 0, it is moved to the current item. This
                // keeps it in place after layout, for example when the screen opens on the regain
                // tab.
                if (left == 0) {
                    CursorAnimUtil.moveCursor(activity, cursorView, 2, viewPager.getCurrentItem(), 0);
                }
            }
        });
    }

    private void showHandleDialog() {
        // Nothing is shown when the current fragment has no selection.
        int the_count =currentTab == TAB_BACKUP?backupFragment.getSelectedCount():regainFragment.getSelectedCount();
        if (the_count > 0) {
            FileHandleDialog dialog = new FileHandleDialog(this);

            final ArrayList<Integer> visibleButtons = new ArrayList<>();
            // The clear-record button is offered for every selection, single or multiple, on both
            // tabs.
            visibleButtons.add(R.id.btn_clear_regain_record);

            // The selected tasks are copied into a new final list that the click interceptor
            // captures. Restart and jump therefore act on the tasks selected when the dialog
            // opened.
            final List<CloudStorageTaskListResponse.CloudStorageTaskInfo> selectedTasks = new ArrayList<>();
            if (currentTab == TAB_BACKUP) {
                selectedTasks.addAll(backupFragment.getSelectedTasks());
            } else {
                selectedTasks.addAll(regainFragment.getSelectedTasks());
            }
            if (selectedTasks.size() == 1) {
                CloudStorageTaskListResponse.CloudStorageTaskInfo info = selectedTasks.get(0);
                // An empty file name falls back to the "selected files" text with count 1.
                String taskName = TextUtils.isEmpty(info.getFileName()) ?
                        getString(R.string.selected_files, selectedTasks.size()) : info.getFileName();
                dialog.setTitleText(taskName);

                // Restart appears for status 1 on both tabs. Only the regain tab adds the jump
                // button and the destination path, and only for status 8.
                if (currentTab == TAB_BACKUP) {
                    if (info.status == 1) {
                        visibleButtons.add(R.id.btn_restart_task);
                    }
                } else {
                    if (info.status == 1) {
                        visibleButtons.add(R.id.btn_restart_task);
                    }
                    if (info.status == 8) {
                        visibleButtons.add(R.id.btn_jump_regain_file);
                        dialog.setRegainPath(info.getDst());
                    }
                }
            } else {
                String taskName = getString(R.string.selected_files, selectedTasks.size());
                dialog.setTitleText(taskName);

                // With several tasks, restart appears only if allTasksRunning accepts the whole
                // list.
                if(allTasksRunning(selectedTasks)){
                    visibleButtons.add(R.id.btn_restart_task);
                }
            }

            dialog.setVisibleButtons(visibleButtons);
            dialog.show();

            // currentTab is read when a button is clicked, not when the dialog opened, so the
            // action goes to whichever fragment is current at that moment.
            dialog.setClickInterceptor(new FileHandleDialog.ClickInterceptor() {
                @Override
                public void onClickedView(int viewId) {
                    switch (viewId) {
                        case R.id.btn_clear_regain_record:
                            if (currentTab == TAB_BACKUP) {
                                backupFragment.deleteSelected();
                            } else {
                                regainFragment.deleteSelected();
                            }
                            break;
                        case R.id.btn_restart_task:
                            if (currentTab == TAB_BACKUP) {
                                backupFragment.restartTasks(selectedTasks);
                            } else {
                                regainFragment.restartTasks(selectedTasks);
                            }
                            break;
                        case R.id.btn_jump_regain_file:
                            // Jump is checked again for a single task on the regain tab before
                            // calling the regain fragment.
                            if (selectedTasks.size() == 1 && currentTab == TAB_REGAIN) {
                                regainFragment.jumpToBackupFile(selectedTasks.get(0));
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Returns true only for a non-empty list in which every status is 1; null or empty gives
     * false. For example, statuses [1, 1] give true and [1, 8] give false at the second element.
     */
    private boolean allTasksRunning(List<CloudStorageTaskListResponse.CloudStorageTaskInfo> selectedTasks) {
        if(selectedTasks!=null&&selectedTasks.size()>0){
            for(CloudStorageTaskListResponse.CloudStorageTaskInfo info:selectedTasks){
                if(info.status!=1){
                    return false;
                }
            }
            return true;
        }

        return false;
    }


    public void setBottomBarVisible(boolean visible) {
        if (bottomTipLayout != null) {
            // GONE rather than INVISIBLE, so the hidden bar takes up no layout space.
            bottomTipLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStateChanged(boolean isSelectMode, boolean isHasTasks) {

    }

    @Override
    public void onProgressChanged(boolean isSelectMode, boolean isHasTasks, int selectedCount, int totalCount, boolean hasDoingTask, boolean hasWaitingTask, boolean isAllSelected) {
        XLLog.debug(TAG, "changeSelectNum isSelectMode : " + isSelectMode + " , isSingleSelectMode : "
                + isHasTasks + " , defaultMode : " + currentTab);
        if (!isSelectMode && !isHasTasks) {
            // 立即重置titlebar
            titleBar.setLeftButtonText("");
            titleBar.setLeftButtonLayoutParams(leftIconParams);
            titleBar.setLeftButtonBackgroundResource(R.drawable.ic_white_back_btn);

            titleBar.setRightButtonText("");
            titleBar.setRightButtonLayoutParams(rightIconParams);
            titleBar.setRightButtonBackgroundResource(R.drawable.icon_title_bar_edit_white);

            setBottomBarVisible(false);
        } else {
            if (isSelectMode) {
                // 立即重置titlebar
                titleBar.setLeftButtonBackgroundResource(0);
                titleBar.setRightButtonBackgroundResource(0);
            }

            if (currentTab == TAB_BACKUP) {
                if (isSelectMode) {
                    setBottomBarVisible(true);
                    // The count view is enabled only for a count above zero. For example, 3
                    // selected enables it and formats 3 into the tip, while 0 disables it.
                    selectCountView.setEnabled(backupFragment.getSelectedCount() > 0);
                    selectCountView.setText(String.format(Locale.getDefault(),
                            getResources().getString(R.string.select_mode_tip_cur_selected),
                            backupFragment.getSelectedCount()));

                    titleBar.setRightButtonText(getString(R.string.cancel));
                    titleBar.setRightButtonLayoutParams(rightTextParams);
                    // The left button offers "no select" once the backup fragment reports all
                    // selected, and "all select" otherwise.
                    if (backupFragment.isAllSelected()) {
                        titleBar.setLeftButtonText(getString(R.string.cloud_no_select));
                    } else {
                        titleBar.setLeftButtonText(getString(R.string.cloud_all_select));
                    }
                    titleBar.setLeftButtonLayoutParams(leftTextParams);
                } else {
                    showHandleDialog();
                }
            } else {
                if (isSelectMode) {
                    setBottomBarVisible(true);
                    // Same enable rule and count text as the backup branch, using the regain
                    // fragment's count.
                    selectCountView.setEnabled(regainFragment.getSelectedCount() > 0);
                    selectCountView.setText(String.format(Locale.getDefault(),
                            getResources().getString(R.string.select_mode_tip_cur_selected),
                            regainFragment.getSelectedCount()));

                    titleBar.setRightButtonText(getString(R.string.cancel));
                    titleBar.setRightButtonLayoutParams(rightTextParams);
                    if (regainFragment.isSelectionMode()) {
                        titleBar.setLeftButtonText(getString(R.string.cloud_no_select));
                    } else {
                        titleBar.setLeftButtonText(getString(R.string.cloud_all_select));
                    }
                    titleBar.setLeftButtonLayoutParams(leftTextParams);
                } else {
                    showHandleDialog();
                }
            }
        }
    }
}
