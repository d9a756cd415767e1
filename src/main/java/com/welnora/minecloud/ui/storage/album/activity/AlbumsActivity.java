/*
 * Shows album photos in a view pager and switches its title bar between a normal state and a
 * photo-selection state. It implements AlbumsView and leaves the decisions to AlbumsPresenter:
 * onCreate builds the presenter, whose start drives the set-up methods here in a fixed order, and
 * every click is forwarded to it. Selection work goes to whichever pager fragment is current, held
 * in currentFragment, while a bottom SelectionBottomDialog shows the selected count and opens the
 * file actions dialog. Counts come back through updateSelectedCount, which also hands the current
 * fragment's selected files to the presenter.
 */
package com.welnora.minecloud.ui.storage.album.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;
import com.welnora.minecloud.ui.storage.album.fragment.AlbumsBaseFragment;
import com.welnora.minecloud.ui.storage.album.fragment.AlbumsTimeFragment;
import com.welnora.minecloud.ui2.adapter.FragmentPagerAdapter;
import com.welnora.minecloud.ui2.dialog.SelectionBottomDialog;

import java.util.Locale;

public final class AlbumsActivity extends BaseActivity implements AlbumsView {
    /**
     * Page indexes for the four tabs, used by selectTab and by the presenter's click handling.
     */
    public static final int TAB_FIRST = 0;
    public static final int TAB_SECOND = 1;
    public static final int TAB_THIRD = 2;
    public static final int TAB_FOURTH = 3;

    /**
     * Passed to AlbumsTimeFragment.newInstance when the pager is built; null when no info extra
     * was sent.
     */
    private DevGetImgRequest.MyResponse.MyImgInfo imgInfo;
    /**
     * Null when the plain start overload was used; setupTitleBar and exitEditMode then fall back
     * to a default title.
     */
    private String title;

    private View titleBar;
    private TextView titleText;
    private TextView smallTitleText;
    private TextView subTitleText;
    private TextView selectAllText;
    private TextView unselectAllText;
    private TextView cancelText;
    private ImageView backImage;
    private ImageView searchImage;
    private ImageView editImage;

    private View tabsBar;
    private TextView tab1;
    private TextView tab2;
    private TextView tab3;
    private TextView tab4;

    private SelectionBottomDialog dialog;

    private ViewPager viewPager;
    private FragmentPagerAdapter<AlbumsBaseFragment> pagerAdapter;
    /**
     * Set only in selectTab and null until the first tab is selected, which is why each selection
     * method checks it first.
     */
    private AlbumsBaseFragment currentFragment;
    private AlbumsPresenter presenter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AlbumsActivity.class));
    }

    /**
     * The extras are read back under the same keys in readIntentExtras, and info is fetched with
     * getSerializableExtra, so it travels as a Serializable.
     */
    public static void start(Context context, String title, DevGetImgRequest.MyResponse.MyImgInfo info) {
        Intent intent = new Intent(context, AlbumsActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("info", info);
        context.startActivity(intent);
    }

    private void readIntentExtras() {
        if (getIntent() != null) {
            title = getIntent().getStringExtra("title");
            imgInfo = (DevGetImgRequest.MyResponse.MyImgInfo)
                    getIntent().getSerializableExtra("info");
        }
    }

    @Override
    public void initViews() {
        // Only looks views up, so it needs the layout set in onCreate; the presenter calls it
        // first in start.
        titleBar = ButterKnife.findById(this, R.id.albums_title_bar);
        titleText = ButterKnife.findById(this, R.id.title_text_view);
        smallTitleText = ButterKnife.findById(this, R.id.small_title_text_view);
        subTitleText = ButterKnife.findById(this, R.id.sub_title_text_view);
        selectAllText = ButterKnife.findById(this, R.id.select_all_text_view);
        unselectAllText = ButterKnife.findById(this, R.id.unselect_all_text_view);
        cancelText = ButterKnife.findById(this, R.id.cancel_text_view);
        backImage = ButterKnife.findById(this, R.id.back_image_view);
        searchImage = ButterKnife.findById(this, R.id.search_image_view);
        editImage = ButterKnife.findById(this, R.id.edit_image_view);

        tabsBar = ButterKnife.findById(this, R.id.albums_tabs_bar); 
        tab1 = ButterKnife.findById(this, R.id.albums_tab_1);
        tab2 = ButterKnife.findById(this, R.id.albums_tab_2);
        tab3 = ButterKnife.findById(this, R.id.albums_tab_3);
        tab4 = ButterKnife.findById(this, R.id.albums_tab_4);

        viewPager = ButterKnife.findById(this, R.id.albums_view_pager);
    }

    @Override
    public void updateSelectedCount(int total, int totalSelectable, int selected) {
        // Keeps the bottom dialog's counter in step with the title bar.
        setDialogProgress(selected);
        // With nothing selected the bar shows the plain selection title; otherwise a smaller title
        // plus a subtitle formatted from selected, then total.
        if (selected == 0) {
            titleText.setText("选择照片");
            titleText.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.VISIBLE);
            selectAllText.setVisibility(View.VISIBLE);
            unselectAllText.setVisibility(View.GONE);

            smallTitleText.setVisibility(View.GONE);
            subTitleText.setVisibility(View.GONE);
            searchImage.setVisibility(View.GONE);
            editImage.setVisibility(View.GONE);
            backImage.setVisibility(View.GONE);
        } else {
            smallTitleText.setText("选择照片");
            smallTitleText.setVisibility(View.VISIBLE);

            subTitleText.setText(String.format(Locale.getDefault(), "已选择%d张，共%d张", selected, total));
            subTitleText.setVisibility(View.VISIBLE);

            cancelText.setVisibility(View.VISIBLE);
            // The swap keys on totalSelectable, not total: with total 10, totalSelectable 8 and
            // selected 8, select-all hides and unselect-all shows.
            selectAllText.setVisibility(selected < totalSelectable ? View.VISIBLE : View.GONE);
            unselectAllText.setVisibility(selected < totalSelectable ? View.GONE : View.VISIBLE);

            titleText.setVisibility(View.GONE);
            searchImage.setVisibility(View.GONE);
            editImage.setVisibility(View.GONE);
            backImage.setVisibility(View.GONE);
        }

        if (currentFragment != null) {
            // The presenter keeps its own copy of these files and later passes it to the file
            // actions dialog.
            presenter.setSelection(currentFragment.getSelectedFiles());
        }
    }

    @Override
    public void setTabsBarVisible(boolean visible) {
        tabsBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initDialog() {
        // A click on the bottom dialog asks the presenter for the file actions dialog, which shows
        // a toast instead when no file is selected.
        dialog = new SelectionBottomDialog(activity) {
            @Override
            public void onClick(View v) {
                presenter.showFileHandleDialog(AlbumsActivity.this);
            }
        };
        // However the bottom dialog is dismissed, edit mode ends, so the title bar and the
        // fragment follow the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                exitEditMode();
            }
        });
    }

    @Override
    public void selectTab(int pos) {
        // From a tab click the pager may report onPageSelected and call back here with the same
        // position; that second setCurrentItem targets the page already shown, so the chain stops.
        viewPager.setCurrentItem(pos, true);
        currentFragment = pagerAdapter.getFragment(pos);

        // Every page is told its state, so the previously selected fragment also receives false.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getFragment(i).setTabSelected(i == pos);
        }

        // The chosen tab turns blue and the other three gray; a position outside 0 to 3 leaves the
        // colors as they were.
        switch (pos) {
            default:
                break;
            case TAB_FIRST:
                tab1.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_blue));
                tab2.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                tab3.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                tab4.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                break;
            case TAB_SECOND:
                tab2.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_blue));
                tab1.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                tab3.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                tab4.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                break;
            case TAB_THIRD:
                tab3.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_blue));
                tab1.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                tab2.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                tab4.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                break;
            case TAB_FOURTH:
                tab4.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_blue));
                tab1.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                tab2.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                tab3.setTextColor(ContextCompat.getColor(activity, R.color.tab_text_color_gray));
                break;
        }
    }

    @Override
    public void setEditVisible(boolean visible) {
        editImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setDialogProgress(int selected) {
        // The dialog is created in initDialog, which start runs before the pager and its fragments
        // exist.
        dialog.updateCount(selected);
    }

    @Override
    public void setupTitleBar() {
        // Listeners are attached to every title bar control here, so later methods only change
        // visibility; initially just the back arrow and title show.
        backImage.setVisibility(View.VISIBLE);
        backImage.setOnClickListener(this);

        titleText.setVisibility(View.VISIBLE);
        titleText.setText(TextUtils.isEmpty(title) ? "照片" : title);

        selectAllText.setOnClickListener(this);
        unselectAllText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        searchImage.setOnClickListener(this);
        editImage.setOnClickListener(this);

        smallTitleText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
        selectAllText.setVisibility(View.GONE);
        unselectAllText.setVisibility(View.GONE);
        cancelText.setVisibility(View.GONE);
        searchImage.setVisibility(View.GONE);
        editImage.setVisibility(View.GONE);
    }

    @Override
    public void setupTabs() {
        // Clicks on the tabs reach the presenter through onClick; start hides this bar again right
        // after with setTabsBarVisible(false).
        tabsBar.setVisibility(View.VISIBLE);
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        tab4.setOnClickListener(this);
    }

    @Override
    public void setupViewPager() {
        pagerAdapter = new FragmentPagerAdapter<>(getSupportFragmentManager(), viewPager);
        // Only AlbumsTimeFragment is added, so the pager has a single page at TAB_FIRST.
        pagerAdapter.addFragment(AlbumsTimeFragment.newInstance(imgInfo));

        // The offscreen limit equals the page count, keeping every page's fragment alive while
        // tabs switch.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);
        // Swipes also go through selectTab, so currentFragment and the tab colors follow the page
        // shown.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
    }

    @Override
    public void enterSelectionMode() {
        titleText.setText("选择照片");
        titleText.setVisibility(View.VISIBLE);
        cancelText.setVisibility(View.VISIBLE);
        selectAllText.setVisibility(View.VISIBLE);

        backImage.setVisibility(View.GONE);
        smallTitleText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
        unselectAllText.setVisibility(View.GONE);
        searchImage.setVisibility(View.GONE);
        editImage.setVisibility(View.GONE);

        // The bottom dialog opens with a zero count before the current fragment, if any, enters
        // selection mode.
        showDialog();
        setDialogProgress(0);
        if (currentFragment != null) {
            currentFragment.enterSelectionMode();
        }
    }

    @Override
    public void exitEditMode() {
        titleText.setText(TextUtils.isEmpty(title) ? "照片" : title);
        titleText.setVisibility(View.VISIBLE);
        editImage.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.VISIBLE);

        smallTitleText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
        unselectAllText.setVisibility(View.GONE);
        cancelText.setVisibility(View.GONE);
        selectAllText.setVisibility(View.GONE);
        searchImage.setVisibility(View.GONE);

        // Dismissing a showing dialog fires its dismiss listener, which calls this method once
        // more.
        hideDialog();

        if (currentFragment != null) {
            currentFragment.exitSelectionMode();
        }
    }

    @Override
    public void refreshContent() {
        if (currentFragment != null) {
            currentFragment.loadData();
        }
    }

    @Override
    public void selectAll() {
        if (currentFragment != null) {
            currentFragment.selectAll();
        }
    }

    @Override
    public void unselectAll() {
        if (currentFragment != null) {
            currentFragment.clearSelection();
        }
    }

    @Override
    public boolean canHandleBack() {
        // True only while the current fragment is in selection mode; the presenter then leaves
        // edit mode instead of closing the screen.
        return currentFragment != null && currentFragment.isSelectionMode();
    }

    @Override
    public void showDialog() {
        // The isShowing checks turn repeated show or hide calls into no-ops.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void hideDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (currentFragment != null) {
            // A returning activity's result goes to the current fragment; nothing happens before a
            // tab is selected.
            currentFragment.handleResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The presenter may consume back by leaving edit mode; only otherwise does the activity
        // close.
        boolean handled = presenter.handleBackPressed();

        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        presenter.onViewClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras come first because setupTitleBar and setupViewPager read title and imgInfo, and
        // the layout precedes start because initViews finds its views in it.
        readIntentExtras();
        setContentView(R.layout.activity_albums);
        presenter = new AlbumsPresenter(this);
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the presenter unregisters from the bus, dismisses its
        // dialogs and drops the view while the views still exist.
        presenter.release();
        super.onDestroy();
    }
}
