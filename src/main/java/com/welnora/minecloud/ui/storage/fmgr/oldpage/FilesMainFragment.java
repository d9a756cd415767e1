/*
 * Hosts five file-list pages (the directory page, then document, photo, video and music) in a
 * pager and switches one shared title bar, tab strip and selection toolbar between browsing and
 * selection states. Each page gets this fragment as its FileOpCallback and reports back through
 * onModeChanged, onProgress, onResult, onSelectionChanged and onEditToggled. Clicks, back presses
 * and activity results go the other way, to whichever page sits at currentIndex. onViewCreated
 * must bind the view fields before onActivityCreated builds the pages and calls selectTab, because
 * selectTab and updateTitleBar touch those views.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage;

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
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.ui.main.home.MineFragmentListener;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.support.FileOpCallback;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.classify.DiskDocFragment;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.classify.DiskMusicFragment;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.classify.DiskPhotoFragment;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.classify.DiskVideoFragment;
import com.welnora.minecloud.ui2.dialog.FileTypeDialog;
import com.welnora.minecloud.ui2.dialog.IconListPopup;
import com.welnora.minecloud.util.NoScrollViewPager;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.RecyclerViewUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class FilesMainFragment extends BaseFragment implements FileOpCallback
{
    /**
     * Stores the label in the arguments bundle under the key "title".
     */
    public static FilesMainFragment newInstance(String label) 
    {
    	FilesMainFragment fragment = new FilesMainFragment();
        Bundle args = new Bundle();
        args.putString("title", label);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tab labels; index i must match page i in fragments and case i in selectTab. These are
     * resolved once, when the class loads, through the application instance, so a later locale
     * change does not update them.
     */
    public static final String[] TAB_TITLES = { AppApplication.getInstance().getString(R.string.upload_tab_all), AppApplication.getInstance().getString(R.string.search_all_type_doc),
    		AppApplication.getInstance().getString(R.string.search_all_type_image), AppApplication.getInstance().getString(R.string.search_all_type_video),
    		AppApplication.getInstance().getString(R.string.search_all_type_music) };

    /**
     * Text shown in titleText by selectTab for the same page index; only the first entry differs
     * from TAB_TITLES.
     */
    public static final String[] TYPE_TITLES = { AppApplication.getInstance().getString(R.string.search_all_type_disk), AppApplication.getInstance().getString(R.string.search_all_type_doc),
    		AppApplication.getInstance().getString(R.string.search_all_type_image), AppApplication.getInstance().getString(R.string.search_all_type_video),
    		AppApplication.getInstance().getString(R.string.search_all_type_music) };

    /**
     * Paired by index with TAB_TITLES in the file type dialog, so both arrays must keep the same
     * length and order.
     */
    public static final int[] TYPE_ICONS = { R.drawable.icon_file_type_all, R.drawable.icon_file_type_doc,
            R.drawable.icon_file_type_photo, R.drawable.icon_file_type_video, R.drawable.icon_file_type_music };

    /**
     * Default labels for the selection toolbar, applied in onViewCreated; setSelectTools accepts
     * one to four entries.
     */
    public static final String[] MENU_TITLES = { AppApplication.getInstance().getString(R.string.download), AppApplication.getInstance().getString(R.string.delete),
    		AppApplication.getInstance().getString(R.string.move), AppApplication.getInstance().getString(R.string.more)
    };

    /**
     * Must match MENU_TITLES in length, or setSelectTools returns without changing anything.
     */
    public static final int[] MENU_ICONS = { R.drawable.btn_edit_download_selector, R.drawable.btn_edit_delete_selector,
            R.drawable.btn_edit_move_selector, R.drawable.btn_edit_more_selector };

    // callback
    protected MineFragmentListener homeCallback;

    /**
     * List position equals pager position equals tab index; every forwarded action uses
     * fragments.get(currentIndex).
     */
    public List<FilesBaseFragment> fragments;
    /**
     * Written only at the end of selectTab, so it follows both tab clicks and pager page changes.
     */
    public int currentIndex;

    private RelativeLayout titleTabLayout;
    private View recentButton;
    private TextView titleText;
    private View searchButton;
    private View moreButton;
    private TextView backButton;
    private TextView dirTitleText;
    private LinearLayout tabLayout;
    private TextView tabText1;
    private TextView tabText2;
    private TextView tabText3;
    private TextView tabText4;
    private TextView tabText5;
    private ImageView menuButton;
    private RelativeLayout selectTitleLayout;
    private View exitSelectView;
    private TextView selectCountText;
    private TextView selectAllText;
    private LinearLayout selectToolBar;
    private TextView selectTool1;
    private TextView selectTool2;
    private TextView selectTool3;
    private TextView selectTool4;

    private NoScrollViewPager viewPager;

    /**
     * Picks which header updateTitleBar shows and whether onRefresh may unlock swiping; while
     * false, every onRefresh call locks the pager.
     */
    private boolean selectMode = false;

    /**
     * With selectMode on, the tab strip replaces the title bar and swiping may be unlocked; off,
     * the title bar returns and swiping is locked.
     */
    private void updateTitleBar() {
        if (selectMode) {
            onRefresh(true);
            titleTabLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            onRefresh(false);
            titleTabLayout.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every tab's selected state first, so exactly one tab stays highlighted. An index
     * outside 0 to 4 selects no tab and then fails on the TYPE_TITLES lookup.
     */
    private void selectTab(int index) {
        tabText1.setSelected(false);
        tabText2.setSelected(false);
        tabText3.setSelected(false);
        tabText4.setSelected(false);
        tabText5.setSelected(false);
        switch (index) {
        case 0:
            tabText1.setSelected(true);
            break;
        case 1:
            tabText2.setSelected(true);
            break;
        case 2:
            tabText3.setSelected(true);
            break;
        case 3:
            tabText4.setSelected(true);
            break;
        case 4:
            tabText5.setSelected(true);
            break;
        }
        titleText.setText(TYPE_TITLES[index]);
        // Shows the sort button only if the page being switched to says it wants it.
        onEditToggled(fragments.get(index).moreVisible);
        // Resets the header to the plain type title, because the new page has not opened a
        // subdirectory yet.
        onResult(false, null, null);
        // When onPageSelected calls this, the pager is already on that index, so the guard stops a
        // second setCurrentItem; smooth scrolling is used only in selectMode.
        if (viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index, selectMode);
        }
        currentIndex = index;
    }

    /**
     * Called by outside code. It skips pages that are not attached, so a page that was never added
     * is not touched.
     */
    public void resetCurrentFragment() {
        FilesBaseFragment currentFragment = fragments.get(currentIndex);
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.setUserVisible(false);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        switch (mode) {
        case 0:
            updateTitleBar();
            selectTitleLayout.setVisibility(View.GONE);
            selectToolBar.setVisibility(View.GONE);
            break;
        case 1:
            titleTabLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            selectTitleLayout.setVisibility(View.VISIBLE);
            selectToolBar.setVisibility(View.VISIBLE);
            onRefresh(false);
            break;
        }
    }

    @Override
    public void onProgress(int current, int total) {
        selectCountText.setText(String.format(getString(
                R.string.cloud_upload_with_count), current, total));
        if (current == total && total > 0) {
            selectAllText.setText(getString(R.string.cloud_no_select));
        } else {
            selectAllText.setText(getString(R.string.cloud_all_select));
        }
    }

    /**
     * Switches to page 0 first, so currentIndex then points at the directory page; the instanceof
     * check guards the cast, since the list holds the base type.
     */
    public void navigateToDir(String title, String cid) {
        selectTab(0);
        FilesBaseFragment currentFragment = fragments.get(currentIndex);
        if (currentFragment instanceof DiskDirFragment) {
            ((DiskDirFragment) currentFragment).openDir(0, title, null,
                    cid);
        }
    }

    @Override
    public void onRefresh(boolean on) {
        if (selectMode && on) {
            viewPager.setNoScroll(false);
        } else {
            viewPager.setNoScroll(true);
        }
    }

    @Override
    public void onResult(boolean backText, String backTitle, String title) {
        if (backText) {
            recentButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            dirTitleText.setVisibility(View.VISIBLE);
            dirTitleText.setText(backTitle);
        } else {
            recentButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            dirTitleText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without changing anything unless there are one to four titles and all three arrays
     * have equal length. For example, two titles show tools 1 and 2 and hide tools 3 and 4.
     */
    public void setSelectTools(String[] titles, int[] icons, boolean[] enable) {
        if (titles == null || icons == null
                || enable == null || titles.length <= 0
                || titles.length > 4 || titles.length != icons.length
                || titles.length != enable.length) {
            return;
        }
        TextView[] views = new TextView[] { selectTool1, selectTool2,
                selectTool3, selectTool4 };
        for (int i = 0; i < 4; i++) {
            if (titles.length > i) {
                views[i].setVisibility(View.VISIBLE);
                Drawable drawable = getContext().getResources().getDrawable(icons[i]);
                // setCompoundDrawables uses whatever bounds the drawable already has, so each icon
                // is set to a 22dp square here before it is placed above the text.
                int iHeight = ScreenUtils2.dipToPixels(getContext(), 22.0F);
                int iWidth = ScreenUtils2.dipToPixels(getContext(), 22.0F);
                drawable.setBounds(0, 0, iWidth, iHeight);
                views[i].setCompoundDrawables(null, drawable, null, null);
                views[i].setText(titles[i]);
                if (enable[i]) {
                    views[i].setEnabled(true);
                } else {
                    views[i].setEnabled(false);
                }
            } else {
                views[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSelectionChanged(boolean[] selected) {
        TextView[] views = new TextView[] { selectTool1, selectTool2,
                selectTool3, selectTool4 };
        for (int i = 0; i < 4; i++) {
            if (selected[i]) {
                views[i].setEnabled(true);
            } else {
                views[i].setEnabled(false);
            }
        }
    }

    @Override
    public void onEditToggled(boolean on) {
        if (!on) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
	protected int getLayoutId() 
    {
		
		// The layout must contain every view id looked up in onViewCreated.
		return R.layout.fragment_files_main;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        // The order these are added defines the tab indices used across the class; each page gets
        // this fragment as its callback before the pager can attach it.
        fragments = new ArrayList<FilesBaseFragment>();
        FilesBaseFragment fragment = DiskDirFragment.newInstance();
        fragment.setCallback(this);
        fragments.add(fragment);
        FilesBaseFragment fragment2 = DiskDocFragment.newInstance();
        fragment2.setCallback(this);
        fragments.add(fragment2);
        FilesBaseFragment fragment3 = DiskPhotoFragment.newInstance();
        fragment3.setCallback(this);
        fragments.add(fragment3);
        FilesBaseFragment fragment4 = DiskVideoFragment.newInstance();
        fragment4.setCallback(this);
        fragments.add(fragment4);
        FilesBaseFragment fragment5 = DiskMusicFragment.newInstance();
        fragment5.setCallback(this);
        fragments.add(fragment5);
        // A limit of size minus one (4 here) keeps all five pages alive, so switching tabs does
        // not destroy a page's state.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        // The adapter hands out the same instances held in fragments, so the list entries are the
        // pages the pager shows.
        viewPager.setAdapter(new FragmentPagerAdapter(
            getChildFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }
        });
        // A page change from the pager funnels through selectTab, so tab highlight, title and
        // currentIndex stay in sync with swipes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int index) {}
            @Override
            public void onPageScrolled(int index, float arg1, int arg2) {}
            @Override
            public void onPageSelected(int index) {
                selectTab(index);
            }
        });
        // Starts on the directory page; updateTitleBar then sets the header and swipe lock for the
        // initial mode.
        currentIndex = 0;
        selectTab(currentIndex);
        updateTitleBar();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the visible page receives the result, so a page that starts an activity must still
		// be current when it returns.
		fragments.get(currentIndex).onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onAttach(Activity activity) 
    {
		super.onAttach(activity);
		// The host activity must implement MineFragmentListener, or this cast throws
		// ClassCastException on attach.
		homeCallback = (MineFragmentListener) activity;
	}
	@Override
	public void onClick(View v) 
    {
		super.onClick(v);
		
		switch (v.getId()) 
        {
	        case R.id.btn_back:
	        	handleBackPressed();
	            break;
	        case R.id.tv_btn_title:
                // Keeps the title highlighted while the dialog is open; the dismiss listener
                // clears it on any close.
                titleText.setSelected(true);
                FileTypeDialog.showFileTypes(v.getContext(),
                		TAB_TITLES, TYPE_ICONS,
                    new FileTypeDialog.OnTypeSelectedListener() {
                        @Override
                        public void onTypeSelected(int index) {
                            selectTab(index);
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            titleText.setSelected(false);
                        }
                    });
	            break;
	        case R.id.iv_btn_search:
	             // Search and sort act on the visible page; the sort menu is anchored to
	             // moreButton.
	             fragments.get(currentIndex).openSearch();
	             break;
	        case R.id.iv_btn_more:
	             fragments.get(currentIndex).showSortMenu(moreButton);
	             break;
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
	         // Popup item 0 creates a folder only where the page reports a directory path and
	         // otherwise shows a toast; item 1 starts multi-select.
	         case R.id.iv_files_menu:
	             String[] titles = { getString(R.string.new_folder),
	                     getString(R.string.multi_choose) };
	             int[] icons = { R.drawable.icon_tool_newfolder,
	                     R.drawable.icon_tool_multiple_choice };
	             IconListPopup.show(v.getContext(), v, titles, icons,
	                 new IconListPopup.OnItemSelectListener() {
	                     @Override
	                     public void onItemSelected(int index) {
	                         switch (index) {
	                         case 0:
	                             if (fragments.get(currentIndex).hasDirPath()) {
	                                 fragments.get(currentIndex).createFolder(
	                                     (String) null);
	                             } else {
	                                 ToastUtil2
	                                     .show(R.string.create_folder_unsupport);
	                             }
	                             break;
	                         case 1:
	                             fragments.get(currentIndex).onMultiChoose();
	                             break;
	                         }
	                     }
	                 });
	             break;
	         case R.id.iv_exit_select:
	             fragments.get(currentIndex).onExitSelectMode();
	             break;
	         case R.id.tv_all_select:
	             fragments.get(currentIndex).onToggleSelectAll();
	             break;
	         // Tool numbers passed to the page start at 1, while the view arrays in setSelectTools
	         // start at 0.
	         case R.id.tv_select_tool_1:
	             fragments.get(currentIndex).onToolClicked(1);
	             break;
	         case R.id.tv_select_tool_2:
	             fragments.get(currentIndex).onToolClicked(2);
	             break;
	         case R.id.tv_select_tool_3:
	             fragments.get(currentIndex).onToolClicked(3);
	             break;
	         case R.id.tv_select_tool_4:
	             fragments.get(currentIndex).onToolClicked(4);
	             break;
        }
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onActivityCreated creates any child pages, with the same child fragment
        // manager the pager adapter uses.
        RecyclerViewUtil.handleSavedState(getChildFragmentManager(), savedInstanceState);
    }

    @Override
    public void onDetach() {
        // clear the child fragment manager so it is not reused after detaching
        try {
            // The field is looked up by name on the support Fragment class. If the field is absent
            // or inaccessible, the wrapped RuntimeException is thrown here, before super.onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager .setAccessible(true);
            childFragmentManager .set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        super.onDetach();
    }
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
    {
		super.onViewCreated(view, savedInstanceState);
		
		// Binds every view used by the header, tab and toolbar methods; these must exist before
		// onActivityCreated calls selectTab.
		titleTabLayout = (RelativeLayout) view.findViewById(R.id.rl_files_title_tab);
        recentButton = view.findViewById(R.id.tv_btn_recent);
        titleText = (TextView) view.findViewById(R.id.tv_btn_title);
        searchButton = view.findViewById(R.id.iv_btn_search);
        moreButton = view.findViewById(R.id.iv_btn_more);
        backButton = (TextView) view.findViewById(R.id.btn_back);
        dirTitleText = (TextView) view.findViewById(R.id.tv_dir_title);
        tabLayout = (LinearLayout) view.findViewById(R.id.ll_files_tab);
        tabText1 = (TextView) view.findViewById(R.id.tv_files_tab_1);
        tabText2 = (TextView) view.findViewById(R.id.tv_files_tab_2);
        tabText3 = (TextView) view.findViewById(R.id.tv_files_tab_3);
        tabText4 = (TextView) view.findViewById(R.id.tv_files_tab_4);
        tabText5 = (TextView) view.findViewById(R.id.tv_files_tab_5);
        menuButton = (ImageView) view.findViewById(R.id.iv_files_menu);
        selectTitleLayout = (RelativeLayout) view.findViewById(R.id.rl_files_select_title);
        exitSelectView = view.findViewById(R.id.iv_exit_select);
        selectCountText = (TextView) view.findViewById(R.id.tv_files_select_title);
        selectAllText = (TextView) view.findViewById(R.id.tv_all_select);
        selectToolBar = (LinearLayout) view.findViewById(R.id.ll_select_tool_bar);
        selectTool1 = (TextView) view.findViewById(R.id.tv_select_tool_1);
        selectTool2 = (TextView) view.findViewById(R.id.tv_select_tool_2);
        selectTool3 = (TextView) view.findViewById(R.id.tv_select_tool_3);
        selectTool4 = (TextView) view.findViewById(R.id.tv_select_tool_4);
        viewPager = (NoScrollViewPager) view.findViewById(R.id.nsvp_files);
		
		
		  // Tab labels are set from TAB_TITLES by position, matching the page order built in
		  // onActivityCreated.
		  tabText1.setText(TAB_TITLES[0]);
	        tabText2.setText(TAB_TITLES[1]);
	        tabText3.setText(TAB_TITLES[2]);
	        tabText4.setText(TAB_TITLES[3]);
	        tabText5.setText(TAB_TITLES[4]);
	        // Every interactive view routes to onClick, which dispatches by view id.
	        tabText1.setOnClickListener(this);
	        tabText2.setOnClickListener(this);
	        tabText3.setOnClickListener(this);
	        tabText4.setOnClickListener(this);
	        tabText5.setOnClickListener(this);
	        recentButton.setOnClickListener(this);
	        titleText.setOnClickListener(this);
	        searchButton.setOnClickListener(this);
	        moreButton.setOnClickListener(this);
	        menuButton.setOnClickListener(this);
	        backButton.setOnClickListener(this);
	        exitSelectView.setOnClickListener(this);
	        selectAllText.setOnClickListener(this);
	        selectTool1.setOnClickListener(this);
	        selectTool2.setOnClickListener(this);
	        selectTool3.setOnClickListener(this);
	        selectTool4.setOnClickListener(this);
	        // Starts with the four default tools, all enabled, until a page supplies its own
	        // through onSelectionChanged or setSelectTools.
	        setSelectTools(MENU_TITLES, MENU_ICONS, new boolean[] { true,
	                true, true, true });
	}
	@Override
    public boolean handleBackPressed() {
        return fragments.get(currentIndex).handleBackPressed();
    }

}
