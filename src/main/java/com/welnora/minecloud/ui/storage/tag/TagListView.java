/*
 * Declares the calls a presenter makes on the tag list screen. Tag data always arrives as
 * MyTagInfo lists, and setOtherTags, setFrequentlyTags and showFrequentlyTagsOnly each take the
 * full list next to the subset to show.
 */
package com.welnora.minecloud.ui.storage.tag;

import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest.MyResponse.MyTagInfo;

import java.util.List;

/**
 * UI contract for the tag list screen: the frequently used, other and all-tags groups, the
 * loading, save and manage controls, editing mode and the empty display.
 */
interface TagListView
{

    void setLoadingVisible(boolean visible);

    void setFrequentlyVisible(boolean visible);

    void initTitleBar(String message);

    void setOtherVisible(boolean visible);

    void exitEditMode();

    void setAllTagsVisible(boolean visible);

    void setOtherTags(List<MyTagInfo> allTags, List<MyTagInfo> otherTags);

    void setMoreButton(boolean show, String title);

    void setAllTags(List<MyTagInfo> allTags);

    void setFrequentlyTags(List<MyTagInfo> allTags, List<MyTagInfo> frequentlyTags);

    void setManageEnabled(boolean enable);

    void setContentVisible(boolean visible);

    void showEmptyText(String text);

    void showFrequentlyTagsOnly(List<MyTagInfo> allTags, List<MyTagInfo> frequentlyTags);

    void setEmptyVisible(boolean visible);

    void showEmptyTextRes(int resId);

    void resetTagColors(int viewId);

    void setFrequentlyTitle(String msg);

    void initViews();

    boolean dismissDropdown();

    /**
     * Overload of setLoadingVisible(boolean) that also takes whether the loading state can be
     * cancelled.
     */
    void setLoadingVisible(boolean visible, boolean cancelable);

    void goBack();

    void setSaveEnabled(boolean enabled);

    void enterEditMode();

    boolean isEditing();
}
