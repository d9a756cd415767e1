package com.welnora.minecloud.ui.storage.tag;

import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest.MyResponse.MyTagInfo;

import java.util.List;

/**
 * UI contract for the paged tag list: paging controls, refresh and swipe switches, editing mode
 * and empty, error and count displays.
 */
interface TagListView
{

    void setFooterVisible(boolean paramBoolean);

    void setChecked(boolean paramBoolean);

    void showMessage(String paramString);

    void setSwipeEnabled(boolean paramBoolean);

    void resetPaging();

    void setEditable2(boolean paramBoolean);

    void mergeTags(List<MyTagInfo> paramList1, List<MyTagInfo> paramList2);

    void showResult(boolean paramBoolean, String paramString);

    void showTagList(List<MyTagInfo> paramList);

    void refreshTagList(List<MyTagInfo> paramList1, List<MyTagInfo> paramList2);

    void setMoreEnabled(boolean paramBoolean);

    void setLoading(boolean paramBoolean);

    void showTitle(String paramString);

    void appendTagList(List<MyTagInfo> paramList1, List<MyTagInfo> paramList2);

    void setRefreshEnabled(boolean paramBoolean);

    void showCount(int paramInt);

    void setPosition(int paramInt);

    void showError(String paramString);

    void showEmpty();

    /**
     * isEditing and isLoading let callers query the current state before changing it.
     */
    boolean isEditing();

    void setSelectable(boolean paramBoolean1, boolean paramBoolean2);

    void notifyDataChanged();

    void setHeaderVisible(boolean paramBoolean);

    void revertChanges();

    boolean initDebugDrawer();
}
