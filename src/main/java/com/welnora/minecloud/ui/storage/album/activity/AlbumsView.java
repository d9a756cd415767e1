package com.welnora.minecloud.ui.storage.album.activity;

/**
 * The albums screen as AlbumsPresenter drives it: title bar, tabs, pager, selection mode and the
 * floating selection dialog.
 */
public interface AlbumsView {
    void initViews();

    void initDialog();

    void setupTitleBar();

    void setupTabs();

    void setupViewPager();

    void setTabsBarVisible(boolean visible);

    void selectTab(int pos);

    void setEditVisible(boolean visible);

    void enterSelectionMode();

    void exitEditMode();

    void selectAll();

    void unselectAll();

    void refreshContent();

    boolean canHandleBack();

    void updateSelectedCount(int total, int totalSelectable, int selected);

    void setDialogProgress(int selected);

    void showDialog();

    void hideDialog();

    void onBackPressed();
}
