/*
 * Shows upload and download task lists as two pages of a ViewPager, with tabs, an animated
 * underline cursor, a shared title bar and a shared bottom selection bar. Title-bar clicks go to
 * the fragment matching currentTab. Through TransitListener.onProgressChanged, fragments report
 * selection changes back here, and this activity swaps the title buttons between icons and text
 * and updates the selected count. Tapping the bottom bar opens a delete dialog for the current
 * tab's selection. onCreate calls initViews before initViewPager, and onProgressChanged relies on
 * the title bar, layout params and count text that initViews creates.
 */
package com.welnora.minecloud.ui.upload.tasklist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.ui2.adapter.FragmentPagerAdapter;
import com.welnora.minecloud.ui2.customview.TitleBarView;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.util.NoScrollViewPager;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.CursorAnimUtil;
import com.welnora.minecloud.util.transmitList.TransitListener;

import java.util.ArrayList;
import java.util.Locale;

public class TaskListActivity extends BaseActivity implements TransitListener {
    /**
     * These constants equal page positions because upload is added to the adapter first. switchTab
     * stores the page position directly as currentTab.
     */
    public final static int TAB_UPLOAD = 0;
    public final static int TAB_DOWNLOAD = 1;
    /**
     * onCreate reads this extra. Any value other than 0 selects the download tab.
     */
    public final static String EXTRA_TAB_INDEX = "TAB_INDEX_KEY";
    private final static String TAG = TaskListActivity.class.getSimpleName();

    private TitleBarView titleBar;

    private RelativeLayout.LayoutParams leftSelectParams;
    private RelativeLayout.LayoutParams rightSelectParams;
    private RelativeLayout.LayoutParams leftParams;
    private RelativeLayout.LayoutParams rightParams;

    private View.OnClickListener titleClickListener;
    private View.OnClickListener tabClickListener;

    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;
    private View cursorView;//viewPager下划线
    private FragmentPagerAdapter<TransmitBaseFragment> pagerAdapter;
    public TaskListUploadFragment uploadFragment;
    public TaskListDownloadFragment downloadFragment;
    private FragmentManager fragmentManager;
    /**
     * currentTab decides which fragment receives title clicks, the delete dialog and back presses.
     * It is 0 for upload and 1 for download.
     */
    private int currentTab = 0;
    /**
     * bottomTipLayout shows the selected count, and tapping it opens the delete dialog. It is
     * hidden on a tab switch, when the right title button is pressed, and when a fragment handles
     * back.
     */
    private View bottomTipLayout;
    private TextView selectCountText;

    /**
     * The select-mode params wrap their content so button text fits. The normal params use fixed
     * icon sizes from dimens. They must be built before onProgressChanged uses them.
     */
    private void initLayoutParams() {
        rightSelectParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightSelectParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.title_bar_left_btn_size_width),
                getResources().getDimensionPixelOffset(R.dimen.title_bar_left_btn_size_height));
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftSelectParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftSelectParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.title_bar_right_btn_size),
                getResources().getDimensionPixelOffset(R.dimen.title_bar_right_btn_size));
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, TaskListActivity.class);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, int defaultMode) {
        Intent intent = new Intent(activity, TaskListActivity.class);
        intent.putExtra(EXTRA_TAB_INDEX, defaultMode);
        activity.startActivity(intent);
    }

    private void initViews() {
        initLayoutParams();
        titleBar = (TitleBarView) ButterKnife.findById(this, R.id.title_bar);
        if (titleClickListener == null) {
            titleClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target is chosen from currentTab when the click happens. One listener
                    // therefore serves both tabs after a page switch.
                    if (currentTab == TAB_UPLOAD) {
                        if (uploadFragment != null) {
                            uploadFragment.onClick(v);
                        }
                    } else {
                        if (downloadFragment != null) {
                            downloadFragment.onClick(v);
                        }
                    }
                }
            };
        }
        if(tabClickListener == null){
            tabClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentTab == TAB_UPLOAD) {
                        if (uploadFragment != null) {
                            uploadFragment.onClick(v);
                        }
                    } else {
                        if (downloadFragment != null) {
                            downloadFragment.onClick(v);
                        }
                    }
                }
            };
        }

        if (titleBar != null) {
            titleBar.setSeparateLineVisible(false);
            titleBar.hideSegmentedControl();
            titleBar.setTitleText(getResources().getString(R.string.task_list_title));
            titleBar.setLeftButtonOnClickListener(titleClickListener);
            titleBar.setRightButtonVisibility(View.VISIBLE);
            // The right button hides the bottom bar and then forwards the same click to the
            // current fragment. The left button forwards its click without hiding the bar.
            titleBar.setRightButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBottomTipVisible(false);
                    titleClickListener.onClick(v);
                }
            });
        }

        bottomTipLayout = ButterKnife.findById(this, R.id.transmit_view_bottom_tip_layout);
        selectCountText = (TextView) ButterKnife.findById(bottomTipLayout, R.id.multi_select_bottom_bar_select_count_text_view);
        // When nothing is selected, a tap here does nothing, because showDeleteDialog checks the
        // count.
        bottomTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
    }

    /**
     * switchTab is called with the newly selected page. It first takes the tab being left out of
     * edit mode, because currentTab still holds the old index at that point. Then it hides the bar
     * and stores the new index. Example: going from page 0 to page 1 calls
     * uploadFragment.exitEditMode. If currentTab were assigned first, the wrong fragment would
     * exit edit mode.
     */
    private void switchTab(int defaultMode) {
        if (currentTab == TAB_UPLOAD) {
            uploadFragment.exitEditMode();
        } else {
            downloadFragment.exitEditMode();
        }
        setBottomTipVisible(false);
        currentTab = defaultMode;
    }

    private void initViewPager() {
        fragmentManager = getSupportFragmentManager();

        // The null checks keep one instance of each fragment if this method runs again.
        if (uploadFragment == null) {
            uploadFragment = TaskListUploadFragment.newInstance();
        }
        if (downloadFragment == null) {
            downloadFragment = TaskListDownloadFragment.newInstance();
        }

        viewPager = (NoScrollViewPager) ButterKnife.findById(this, R.id.transmit_view_pager);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                switchTab(position);
            }
        });

        // Adding upload first and download second gives page positions 0 and 1, which match
        // TAB_UPLOAD and TAB_DOWNLOAD. The titles become the tab labels through
        // setupWithViewPager.
        pagerAdapter = new FragmentPagerAdapter<>(fragmentManager, viewPager);
        pagerAdapter.addFragmentWithTitle(uploadFragment, "上传");
        pagerAdapter.addFragmentWithTitle(downloadFragment, "下载");
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) ButterKnife.findById(this, R.id.transmit_tabs);
        tabLayout.setupWithViewPager(viewPager);

        cursorView = findViewById(R.id.viewpager_cursor);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            // During a drag, position plus positionOffset (0 up to 1) moves the cursor in step
            // with the pages. The 2 is the number of pages the cursor width is shared across.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //计算指示器(cursor)的偏移量
                CursorAnimUtil.moveCursor(activity, cursorView, 2,
                        position, positionOffset);
            }

            // When a page settles, the cursor snaps exactly to that page with offset 0.
            @Override
            public void onPageSelected(int position) {
                //切换tab时，滚动到具体位置。
                CursorAnimUtil.moveCursor(activity, cursorView, 2,
                        position, 0);
            }
        });

        //在layout布局时，确定指示器初始位置
        cursorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A left edge of 0 means the cursor is still at its starting x. In that case it is
                // placed under the current page, which covers the first layout when the activity
                // opens on the download tab. Once it has moved, later layout passes leave it
                // alone.
                if (left == 0) {
                    //设置指示器位置到当前页
                    CursorAnimUtil.moveCursor(activity, cursorView, 2,
                            viewPager.getCurrentItem(), 0);
                }
            }
        });
    }

    private void showDeleteDialog() {
        // The dialog opens only when the current tab has at least one selected item.
        if (currentTab == TAB_UPLOAD ? uploadFragment.getSelectedCount() > 0 : downloadFragment.getSelectedCount() > 0) {
            FileHandleDialog dialog = new FileHandleDialog(TaskListActivity.this);
            ArrayList<Integer> list = new ArrayList<>();
            list.add(R.id.btn_delete_task);
            // Only the delete-task button is shown in this dialog.
            dialog.setVisibleButtons(list);
            if (currentTab == TAB_UPLOAD) {
                dialog.setUploadTitle(uploadFragment.getSelectedTasks());
            } else {
                dialog.setDownloadTitle(downloadFragment.getSelectedItems());
            }
            dialog.show();
            // On dismissal, single-select mode is cleared on both fragments, whichever tab is
            // current.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //退出单选模式
                    uploadFragment.setSingleSelectMode(false);
                    downloadFragment.setSingleSelect(false);
                }
            });
            dialog.setClickInterceptor(new FileHandleDialog.ClickInterceptor() {
                @Override
                public void onClickedView(int actionId) {
                    // Only the delete-task action is handled here. It goes to the fragment of the
                    // tab that is current when the button is pressed. Other action ids are
                    // ignored.
                    switch (actionId) {
                        case R.id.btn_delete_task:
                            if (currentTab == TAB_UPLOAD) {
                                // The current tab deletes its selection and leaves edit mode.
                                uploadFragment.deleteSelected();
                            } else {
                                downloadFragment.deleteSelected();
                            }
                            break;
                    }
                }
            });

        }
    }

    /**
     * The null check allows this to be called before initViews has found the layout.
     */
    public void setBottomTipVisible(boolean visible) {
        if (bottomTipLayout != null) {
            bottomTipLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called by a tab after a batch action; leaving edit mode hides the count bar.
     */
    public void setEditMode(boolean editMode) {
        setBottomTipVisible(editMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        initViews();
        initViewPager();

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra means upload, and any value other than 0 means download. So
            // start(activity, 5) opens the download tab.
            currentTab = intent.getIntExtra(EXTRA_TAB_INDEX, TAB_UPLOAD) == 0 ? TAB_UPLOAD : TAB_DOWNLOAD;
        }
        // currentTab is already set from the intent here, so the page-change callback fired by
        // this call sees the new index.
        viewPager.setCurrentItem(currentTab);

    }

    @Override
    public void onStateChanged(boolean isSelect, boolean isSingleSelect) {

    }

    /**
     * This method distinguishes three states. With neither flag set, the buttons return to icons
     * with fixed sizes. While multi-selecting, the buttons become text, and the bottom bar shows
     * the count. In single-select mode without multi-select, the delete dialog opens straight
     * away. Counts and the all-selected state are read from the current fragment.
     */
    @Override
    public void onProgressChanged(boolean isSelecting, boolean isSingleSelect, int totalNum, int defaultMode, boolean isAllSelect
            , boolean needShowNoSelect, boolean needShowSelectNumber) {
        XLLog.log(TAG, "changeSelectNum isSelectMode : " + isSelecting + " , isSingleSelectMode : " + isSingleSelect + " , defaultMode : " + currentTab);
        if (!isSelecting && !isSingleSelect) {
            titleBar.setLeftButtonText("");
            // The fixed-size icon params restore the normal button size after select mode used
            // wrap-content params.
            titleBar.setLeftButtonLayoutParams(leftParams);
            titleBar.setLeftButtonBackgroundResource(R.drawable.ic_white_back_btn);
            titleBar.setRightButtonText("");
            titleBar.setRightButtonLayoutParams(rightParams);
            titleBar.setRightButtonBackgroundResource(R.drawable.icon_title_bar_edit_white);
        } else {
            // Backgrounds are cleared only in multi-select, so the text buttons show without icons
            // behind them. Single-select keeps the icons.
            if (isSelecting) {
                titleBar.setLeftButtonBackgroundResource(0);
                titleBar.setRightButtonBackgroundResource(0);
            }
            if (currentTab == TAB_UPLOAD) {
                if (isSelecting) {
                    setBottomTipVisible(true);
                    // The count text is disabled when nothing is selected. For example, with 3
                    // selected tasks it shows the formatted string with 3 and is enabled.
                    selectCountText.setEnabled(uploadFragment.getSelectedCount() > 0);
                    selectCountText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.select_mode_tip_cur_selected),
                            uploadFragment.getSelectedCount()));
                    titleBar.setRightButtonText("取消");
                    titleBar.setRightButtonLayoutParams(rightSelectParams);
                    // The left button toggles: when everything is selected it offers to deselect
                    // all, otherwise to select all.
                    if (uploadFragment.allSelected()) {
                        titleBar.setLeftButtonText(getString(R.string.cloud_no_select));
                    } else {
                        titleBar.setLeftButtonText(getString(R.string.cloud_all_select));
                    }
                    titleBar.setLeftButtonLayoutParams(leftSelectParams);
                } else {
                    // A single-select change goes directly to the delete dialog, which still opens
                    // only when the count is above zero.
                    showDeleteDialog();
                }
            } else {
                if (isSelecting) {
                    setBottomTipVisible(true);
                    // This mirrors the upload branch, but reads from downloadFragment, whose
                    // all-selected check is named isAllSelected.
                    selectCountText.setEnabled(downloadFragment.getSelectedCount() > 0);
                    selectCountText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.select_mode_tip_cur_selected),
                            downloadFragment.getSelectedCount()));
                    titleBar.setRightButtonText("取消");
                    titleBar.setRightButtonLayoutParams(rightSelectParams);
                    if (downloadFragment.isAllSelected()) {
                        titleBar.setLeftButtonText(getString(R.string.cloud_no_select));
                    } else {
                        titleBar.setLeftButtonText(getString(R.string.cloud_all_select));
                    }
                    titleBar.setLeftButtonLayoutParams(leftSelectParams);
                } else {
                    showDeleteDialog();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back reaches a fragment only once both fragments exist. When the current tab consumes
        // it, for example by leaving edit mode, the bottom bar is hidden. Otherwise the activity
        // closes as usual.
        if (uploadFragment != null && downloadFragment != null) {
            boolean handle = currentTab == TAB_UPLOAD ?
                    uploadFragment.handleBackPressed() : downloadFragment.handleBackPressed();
            if (handle) {
                setBottomTipVisible(false);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
