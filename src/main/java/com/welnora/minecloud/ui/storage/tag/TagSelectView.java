package com.welnora.minecloud.ui.storage.tag;

import android.content.Intent;

import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest.MyResponse.MyTagInfo;

import java.util.List;

/**
 * UI contract for the tag selection screen. setResult comes in two overloads, with and without a
 * result Intent, so callers choose whether to pass data back.
 */
interface TagSelectView
{

    void clearSelection();

    String getSourcePath();

    BaseActivity getHostActivity();

    void updateTagList(List<MyTagInfo> paramList1, List<MyTagInfo> paramList2);

    void setSelectAllChecked(boolean paramBoolean);

    void setDeleteEnabled(boolean paramBoolean);

    void setResult(int paramInt);

    void appendTags(List<MyTagInfo> paramList, List<MyTagInfo> paramList2);

    void refreshTags(List<MyTagInfo> paramList1, List<MyTagInfo> paramList2);

    void setSortEnabled(boolean paramBoolean);

    void updateTagChecked(MyTagInfo paramMyTagInfo, boolean paramBoolean);

    void setResult(int paramInt, Intent paramIntent);

    void showEmptyView();

    void showToast(String paramString);

    void setRefreshing(boolean paramBoolean);

    void setBatchMode(boolean paramBoolean);

    void setMenuVisible(boolean paramBoolean);

    void setLoading(boolean paramBoolean);

    void showTags(List<MyTagInfo> paramList);

    void setViewState(boolean paramBoolean1, boolean paramBoolean2);

    void setEmptyVisible(boolean paramBoolean);

    void showTitleRes(int paramInt);

    /**
     * Lets per-tag checks query the screen's own selection state instead of keeping a separate
     * copy.
     */
    boolean isTagSelected(MyTagInfo info);

    boolean isBatchMode();

    void initDebugDrawer();
}
