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

    void closePage();

    String getInputText();

    BaseActivity getHostActivity();

    void updateTagList(List<MyTagInfo> paramList1, List<MyTagInfo> paramList2);

    void showLoading(boolean paramBoolean);

    void setErrorViewVisible(boolean paramBoolean);

    void setResult(int paramInt);

    void appendTags(List<MyTagInfo> paramList, List<MyTagInfo> paramList2);

    void bindTags(List<MyTagInfo> paramList1, List<MyTagInfo> paramList2);

    void setAllTagsViewVisible(boolean paramBoolean);

    void setTagSelected(MyTagInfo paramMyTagInfo, boolean paramBoolean);

    void setResult(int paramInt, Intent paramIntent);

    void initListeners();

    void showToast(String paramString);

    void setTagsViewVisible(boolean paramBoolean);

    void setSaveEnabled(boolean paramBoolean);

    void setAllTagsTitleVisible(boolean paramBoolean);

    void setContentVisible(boolean paramBoolean);

    void showAllTags(List<MyTagInfo> paramList);

    void showProgress(boolean paramBoolean1, boolean paramBoolean2);

    void setProgressVisible(boolean paramBoolean);

    void showTitleRes(int paramInt);

    /**
     * Lets per-tag checks query the screen's own selection state instead of keeping a separate
     * copy.
     */
    boolean isTagSelected(MyTagInfo info);

    boolean isBusy();

    void initViews();
}
