/*
 * Hosts one DiskDirFragment page and four classified pages in a pager whose swiping is normally
 * locked, and keeps the shared title bar, tab strip and multi-select tool bar in step with the
 * page shown. onViewCreated binds the views, then onActivityCreated builds the page list in tab
 * order and selects page 0. selectTab is the one path that moves the tab highlight, title text,
 * more-button visibility and pager together, whether it is started by a tab click, the title
 * dropdown or a page change. Pages call back through FilesPageCallback to switch select mode,
 * update counts and tools, and toggle paging. Clicks, back presses and activity results go to
 * fragments.get(currentIndex).
 */
package com.welnora.minecloud.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.ui.activity.FileHostActivity;
import com.welnora.minecloud.ui.cloud.DiskDirFragment;
import com.welnora.minecloud.ui.cloud.FilesBaseFragment;
import com.welnora.minecloud.ui.cloud.FilesPageCallback;
import com.welnora.minecloud.ui.cloud.diskclassify.DiskDocFragment;
import com.welnora.minecloud.ui.cloud.diskclassify.DiskMusicFragment;
import com.welnora.minecloud.ui.cloud.diskclassify.DiskPhotoFragment;
import com.welnora.minecloud.ui.cloud.diskclassify.DiskVideoFragment;
import com.welnora.minecloud.ui.dialog.PopupMenuDialog;
import com.welnora.minecloud.ui.dialog.ListDialog;
import com.welnora.minecloud.util.NoScrollViewPager;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.ToastUtil2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * @des 我的内容 的父Fragment类
 */
public class FilesMainFragment extends BaseFragment implements FilesPageCallback {

    /**
     * Labels for the five tab buttons and the title dropdown, in page order; index i here, in
     * tabNames and in tabIcons all refer to fragments.get(i).
     */
    public static final String[] titleOptions = {"全部", "文档", "图片", "视频", "音乐"};
    /**
     * Text shown on the title button for each page; it differs from titleOptions only at index 0.
     */
    public static final String[] tabNames = {"我的硬盘", "文档", "图片", "视频", "音乐"};
    public static final int[] tabIcons = {R.drawable.icon_file_type_all, R.drawable.icon_file_type_doc, R.drawable.icon_file_type_photo, R.drawable.icon_file_type_video, R.drawable.icon_file_type_music};
    public static final String[] editToolNames = {"下载", "删除", "移动", "更多"};
    /**
     * Parallel to editToolNames; its four entries match the four tool views, which is the most
     * setSelectTools accepts.
     */
    public static final int[] editToolIcons = {R.drawable.btn_edit_download_selector, R.drawable.btn_edit_delete_selector, R.drawable.btn_edit_move_selector, R.drawable.btn_edit_more_selector};

    private RelativeLayout titleTabLayout;
    private View recentButton;
    private TextView titleButton;
    private View searchButton;
    private View moreButton;
    private TextView backButton;
    private TextView dirTitleText;
    private LinearLayout tabLayout;
    private TextView tabButton1;
    private TextView tabButton2;
    private TextView tabButton3;
    private TextView tabButton4;
    private TextView tabButton5;
    private ImageView menuButton;

    private RelativeLayout selectTitleLayout;
    private View exitSelectButton;
    private TextView selectTitleText;
    private TextView allSelectButton;
    private LinearLayout selectToolBar;
    private TextView selectToolText1;
    private TextView selectToolText2;
    private TextView selectToolText3;
    private TextView selectToolText4;

    private NoScrollViewPager filesPager;
    protected FileHostActivity hostActivity;

    /**
     * Read by selectTab for smooth scrolling, by updateSelectMode to choose which bar is shown,
     * and by setPagingEnabled to decide whether swiping may unlock.
     */
    private boolean selectMode = false;
    /**
     * Pages in tab order, built in onActivityCreated; the list is null before that, so no callback
     * that indexes it may run earlier.
     */
    public List<FilesBaseFragment> fragments;
    /**
     * Index of the page the tab UI shows; every click and forwarded event targets
     * fragments.get(currentIndex).
     */
    public int currentIndex;

    public static FilesMainFragment newInstance(String title) {
        FilesMainFragment fragment = new FilesMainFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * All five highlights are cleared first so that exactly one tab stays selected; an index
     * outside 0 to 4 throws at tabNames[index].
     */
    private void selectTab(int index) {
        tabButton1.setSelected(false);
        tabButton2.setSelected(false);
        tabButton3.setSelected(false);
        tabButton4.setSelected(false);
        tabButton5.setSelected(false);
        switch (index) {
            case 0:
                tabButton1.setSelected(true);
                break;
            case 1:
                tabButton2.setSelected(true);
                break;
            case 2:
                tabButton3.setSelected(true);
                break;
            case 3:
                tabButton4.setSelected(true);
                break;
            case 4:
                tabButton5.setSelected(true);
                break;
        }
        titleButton.setText(tabNames[index]);
        // 分类菜单显示
        setMoreVisible(fragments.get(index).showMenu);
        // 标题栏默认显示
        updateTitleBar(false, null, null);
        // 选项卡翻页
        if (filesPager.getCurrentItem() != index) {
            // The pager is moved only when it shows another page, so a selectTab call that comes
            // from onPageSelected does not set the same item again; smooth scrolling is used only
            // while selectMode is true.
            filesPager.setCurrentItem(index, selectMode);
        }
        currentIndex = index;
    }

    /**
     * With selectMode false the title bar is shown, the tab strip is hidden and paging stays
     * locked; with selectMode true the strip is shown and setPagingEnabled unlocks swiping.
     */
    private void updateSelectMode() {
        if (selectMode) {
            setPagingEnabled(true);
            titleTabLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            setPagingEnabled(false);
            titleTabLayout.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_files_main;
    }

    @Override
    public void onSelectModeChange(int mode) {
        switch (mode) {
            case 0: {
                updateSelectMode();
                selectTitleLayout.setVisibility(View.GONE);
                selectToolBar.setVisibility(View.GONE);
                break;
            }
            case 1: {
                titleTabLayout.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                selectTitleLayout.setVisibility(View.VISIBLE);
                selectToolBar.setVisibility(View.VISIBLE);
                setPagingEnabled(false);
                break;
            }
        }
    }

    @Override
    public void onSelectCountChanged(int count, int total) {
        selectTitleText.setText("已选择" + count + "/" + total + "项");
        if (count == total && total > 0) {
            allSelectButton.setText(getString(R.string.cloud_no_select));
        } else {
            allSelectButton.setText(getString(R.string.cloud_all_select));
        }
    }

    // 定位到当前目录
    public void openDirectory(String dirId, String dirName) {
        // Switching to tab 0 first sets currentIndex to 0, so the page fetched is the
        // DiskDirFragment added first in onActivityCreated; the instanceof check skips the post if
        // that slot holds another type.
        selectTab(0);
        FilesBaseFragment filesBaseFragment = fragments.get(currentIndex);
        if (filesBaseFragment instanceof DiskDirFragment) {
            ((DiskDirFragment) filesBaseFragment).postDiskEvent(0, dirId, null, dirName);
        }
    }

    @Override
    public void setPagingEnabled(boolean enabled) {
        // Swiping unlocks only when selectMode and enabled are both true; any other pair, such as
        // enabled true outside select mode, keeps the pager locked.
        if (selectMode && enabled) {
            filesPager.setNoScroll(false);
        } else {
            filesPager.setNoScroll(true);
        }
    }

    @Override
    public void updateTitleBar(boolean showBackTitle, String backTitle, String title) {
        // When showBackTitle is true, the dropdown title gives way to the back button and a
        // directory title that shows backTitle; otherwise the dropdown title comes back. The
        // recent button is hidden in both branches.
        if (showBackTitle) {
            recentButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            titleButton.setVisibility(View.GONE);
            dirTitleText.setVisibility(View.VISIBLE);
            dirTitleText.setText(backTitle);
        } else {
            recentButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            titleButton.setVisibility(View.VISIBLE);
            dirTitleText.setVisibility(View.GONE);
        }
    }

    //for multiselect
    public void setSelectTools(String[] names, int[] icons, boolean[] enableStates) {
        // 检验参数
        if (null == names || null == icons || null == enableStates
                || names.length <= 0 || names.length > 4
                || (names.length != icons.length)
                || names.length != enableStates.length) {
            // Input that fails these checks returns here and leaves the tool bar as it was: null
            // arrays, no names, more than four names, or arrays of unequal length.
            return;
        }
        TextView selectToolTextViews[] = new TextView[4];
        selectToolTextViews[0] = selectToolText1;
        selectToolTextViews[1] = selectToolText2;
        selectToolTextViews[2] = selectToolText3;
        selectToolTextViews[3] = selectToolText4;

        // Example: two names fill tools 1 and 2 with icon, text and enabled state, and hide tools
        // 3 and 4 with GONE.
        for (int i = 0; i < 4; i++) {
            if (names.length > i) {
                selectToolTextViews[i].setVisibility(View.VISIBLE);
                Drawable img = getContext().getResources().getDrawable(icons[i]);
                int h = DensityUtil.dpToPx(getContext(), 22.0F);
                // Each icon is drawn as a 22dp square; the bounds must be set here because
                // setCompoundDrawables uses the bounds the drawable already has.
                img.setBounds(0, 0, DensityUtil.dpToPx(getContext(), 22.0F), h);
                selectToolTextViews[i].setCompoundDrawables(null, img, null, null);
                selectToolTextViews[i].setText(names[i]);
                if (enableStates[i]) {
                    selectToolTextViews[i].setEnabled(true);
                } else {
                    selectToolTextViews[i].setEnabled(false);
                }
            } else {
                selectToolTextViews[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setSelectToolsEnabled(boolean[] enableStates) {
        // Nothing checks the length here: enableStates needs at least four entries or the loop
        // throws ArrayIndexOutOfBoundsException, and hidden tools still get a state.
        TextView selectToolTextViews[] = new TextView[4];
        selectToolTextViews[0] = selectToolText1;
        selectToolTextViews[1] = selectToolText2;
        selectToolTextViews[2] = selectToolText3;
        selectToolTextViews[3] = selectToolText4;

        for (int i = 0; i < 4; i++) {
            if (enableStates[i]) {
                selectToolTextViews[i].setEnabled(true);
            } else {
                selectToolTextViews[i].setEnabled(false);
            }
        }
    }

    @Override
    public void setMoreVisible(boolean isVisible) {
        if (!isVisible) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
        }
    }

    public void resetCurrentSelection() {
        // The page is refreshed with false only when it is non-null and added, so a page not yet
        // attached is skipped.
        FilesBaseFragment filesBaseFragment = fragments.get(currentIndex);
        if (null != filesBaseFragment && filesBaseFragment.isAdded()) {
            filesBaseFragment.onRefresh(false);
        }
    }

    /**
     * Back handling is left to the current page, and its return value is passed up unchanged.
     */
    @Override
    public boolean handleBackPressed() {
        // 尝试响应BACK
        return fragments.get(currentIndex).handleBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pages are added in tab order, so list position, pager position and tab index are the
        // same; onViewCreated has already run, so filesPager and the tab views exist here.
        fragments = new ArrayList<>();
        FilesBaseFragment fragment;
        // 我的硬盘
        fragment = DiskDirFragment.newInstance();
        fragment.setListener(this);
        fragments.add(fragment);
        // 文档分类
        fragment = DiskDocFragment.newInstance();
        fragment.setListener(this);
        fragments.add(fragment);
        // 图片分类
        fragment = DiskPhotoFragment.newInstance();
        fragment.setListener(this);
        fragments.add(fragment);
        // 视频分类
        fragment = DiskVideoFragment.newInstance();
        fragment.setListener(this);
        fragments.add(fragment);
        // 音乐分类
        fragment = DiskMusicFragment.newInstance();
        fragment.setListener(this);
        fragments.add(fragment);
        // pager初始化
        filesPager.setOffscreenPageLimit(fragments.size() - 1);
        // The child fragment manager makes the pages children of this fragment rather than of the
        // activity.
        filesPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        });
        // Keeps the tabs and title in step when the pager changes page itself; the current-item
        // check in selectTab stops it from setting the pager again.
        filesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                selectTab(index);
            }
        });
        // Starts on page 0 and then applies the bar layout for the current selectMode.
        currentIndex = 0;
        selectTab(currentIndex);
        updateSelectMode();
    }

    //分类选项用
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the current page receives the result, so a result that arrives after a tab change
        // goes to the page shown at that time.
        FilesBaseFragment filesBaseFragment = fragments.get(currentIndex);
        filesBaseFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FileHostActivity; any other activity makes this cast throw
        // ClassCastException.
        hostActivity = (FileHostActivity) activity;
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The result of handleBackPressed is not used on this path.
            case R.id.btn_back:
                // 响应BACK
                handleBackPressed();
                break;
            // The title button stays highlighted while the dropdown is open; picking entry i calls
            // selectTab(i), and dismissing clears the highlight.
            case R.id.tv_btn_title: {
                titleButton.setSelected(true);
                ListDialog.show(mContext,
                        titleOptions, tabIcons, new ListDialog.ListItemListener() {
                            @Override
                            public void onItemSelected(int index) {
                                selectTab(index);
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                titleButton.setSelected(false);
                            }
                        });
                break;
            }
            case R.id.iv_btn_search:
                fragments.get(currentIndex).onDataRefresh();
                break;
            case R.id.iv_btn_more: {
                FilesBaseFragment filesBaseFragment = fragments.get(currentIndex);
                filesBaseFragment.showSortPopup(moreButton);
                break;
            }
            case R.id.tv_files_tab_1:
                selectTab(0);
                break;
            case R.id.tv_files_tab_2:
                selectTab(1);
                break;
            case R.id.tv_files_tab_3:
                selectTab(2);
                break;
            case R.id.tv_files_tab_4:
                selectTab(3);
                break;
            case R.id.tv_files_tab_5:
                selectTab(4);
                break;
            // Position 0 calls search(null) on the current page only when that page reports
            // isEditable and otherwise shows a toast; position 1 calls onPrepare.
            case R.id.iv_files_menu: {
                String[] poputNames = {"新建文件夹", "多选"};
                int[] popuIcons = {R.drawable.icon_tool_newfolder,
                        R.drawable.icon_tool_multiple_choice};
                PopupMenuDialog.show(
                        mContext,
                        v,
                        poputNames,
                        popuIcons, new PopupMenuDialog.MenuItemListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                switch (position) {
                                    case 0: {
                                        if (fragments.get(currentIndex).isEditable()) {
                                            fragments.get(currentIndex).search(null);
                                        } else {
                                            ToastUtil2.show("根目录不支持创建文件夹操作");
                                        }
                                        break;
                                    }
                                    case 1:
                                        fragments.get(currentIndex).onPrepare();
                                        break;
                                }
                            }
                        });
                break;
            }
            case R.id.iv_exit_select:
                // 退出多选
                fragments.get(currentIndex).onFileOpDone();
                break;
            // This button calls onSelectionClear on the current page; onSelectCountChanged keeps
            // its label current.
            case R.id.tv_all_select:
                // 全选
                fragments.get(currentIndex).onSelectionClear();
                break;
            // The four tool buttons map to onMenuAction codes 1 to 4 in bar order, the same order
            // as editToolNames.
            case R.id.tv_select_tool_1:
                // 下载
                fragments.get(currentIndex).onMenuAction(1);
                break;
            case R.id.tv_select_tool_2:
                // 删除
                fragments.get(currentIndex).onMenuAction(2);
                break;
            case R.id.tv_select_tool_3:
                // 移动
                fragments.get(currentIndex).onMenuAction(3);
                break;
            case R.id.tv_select_tool_4:
                // 更多
                fragments.get(currentIndex).onMenuAction(4);
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Sets the support Fragment's private mChildFragmentManager to null by reflection, so the
        // next getChildFragmentManager call builds a new manager instead of reusing the detached
        // one. If the field is missing or can't be accessed, detach fails with a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs before onActivityCreated, so every view that selectTab and updateSelectMode
        // touch is bound here first.
        titleTabLayout = (RelativeLayout) view.findViewById(R.id.rl_files_title_tab);
        recentButton = view.findViewById(R.id.tv_btn_recent);
        titleButton = (TextView) view.findViewById(R.id.tv_btn_title);
        searchButton = view.findViewById(R.id.iv_btn_search);
        moreButton = view.findViewById(R.id.iv_btn_more);
        backButton = (TextView) view.findViewById(R.id.btn_back);
        dirTitleText = (TextView) view.findViewById(R.id.tv_dir_title);
        tabLayout = (LinearLayout) view.findViewById(R.id.ll_files_tab);
        tabButton1 = (TextView) view.findViewById(R.id.tv_files_tab_1);
        tabButton2 = (TextView) view.findViewById(R.id.tv_files_tab_2);
        tabButton3 = (TextView) view.findViewById(R.id.tv_files_tab_3);
        tabButton4 = (TextView) view.findViewById(R.id.tv_files_tab_4);
        tabButton5 = (TextView) view.findViewById(R.id.tv_files_tab_5);
        menuButton = (ImageView) view.findViewById(R.id.iv_files_menu);
        selectTitleLayout = (RelativeLayout) view.findViewById(R.id.rl_files_select_title);
        exitSelectButton = view.findViewById(R.id.iv_exit_select);
        selectTitleText = (TextView) view.findViewById(R.id.tv_files_select_title);
        allSelectButton = (TextView) view.findViewById(R.id.tv_all_select);
        selectToolBar = (LinearLayout) view.findViewById(R.id.ll_select_tool_bar);
        selectToolText1 = (TextView) view.findViewById(R.id.tv_select_tool_1);
        selectToolText2 = (TextView) view.findViewById(R.id.tv_select_tool_2);
        selectToolText3 = (TextView) view.findViewById(R.id.tv_select_tool_3);
        selectToolText4 = (TextView) view.findViewById(R.id.tv_select_tool_4);
        filesPager = (NoScrollViewPager) view.findViewById(R.id.nsvp_files);

        // Tab labels come from titleOptions, so tab i and dropdown entry i name the same page.
        tabButton1.setText(titleOptions[0]);
        tabButton2.setText(titleOptions[1]);
        tabButton3.setText(titleOptions[2]);
        tabButton4.setText(titleOptions[3]);
        tabButton5.setText(titleOptions[4]);

        // This fragment handles every one of these clicks in onClick, choosing by view id.
        tabButton1.setOnClickListener(this);
        tabButton2.setOnClickListener(this);
        tabButton3.setOnClickListener(this);
        tabButton4.setOnClickListener(this);
        tabButton5.setOnClickListener(this);
        recentButton.setOnClickListener(this);
        titleButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        exitSelectButton.setOnClickListener(this);
        allSelectButton.setOnClickListener(this);
        selectToolText1.setOnClickListener(this);
        selectToolText2.setOnClickListener(this);
        selectToolText3.setOnClickListener(this);
        selectToolText4.setOnClickListener(this);
        // The tool bar starts with all four edit tools enabled; pages can change it later through
        // setSelectTools or setSelectToolsEnabled.
        setSelectTools(editToolNames, editToolIcons, new boolean[]{true, true, true, true});
    }
}
