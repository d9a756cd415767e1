/*
 * Declares what a presenter may ask of the tag picking screen. It covers binding, appending or
 * updating tag lists alongside an autocomplete list, marking single tags selected, and showing
 * loading, errors and toasts. It also returns a result to the caller through setResult, with or
 * without an Intent.
 */
package com.welnora.minecloud.ui.storage.tag;

import android.content.Intent;

import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest.MyResponse.MyTagInfo;

import java.util.List;

interface TagSelectView
{

    void closePage();

    String getInputText();

    BaseActivity getHostActivity();

    void updateTagList(List<MyTagInfo> autoCompleteTags, List<MyTagInfo> tags);

    void showLoading(boolean visible);

    void setErrorViewVisible(boolean visible);

    /**
     * Overload of setResult(int, Intent) for results that carry no data.
     */
    void setResult(int resultCode);

    void appendTags(List<MyTagInfo> autoCompleteTags, List<MyTagInfo> tags);

    void bindTags(List<MyTagInfo> autoCompleteTags, List<MyTagInfo> tags);

    void setAllTagsViewVisible(boolean visible);

    void setTagSelected(MyTagInfo tag, boolean checked);

    void setResult(int resultCode, Intent data);

    void initListeners();

    void showToast(String message);

    void setTagsViewVisible(boolean visible);

    void setSaveEnabled(boolean enabled);

    void setAllTagsTitleVisible(boolean visible);

    void setContentVisible(boolean visible);

    void showAllTags(List<MyTagInfo> tags);

    /**
     * Two-flag variant next to setProgressVisible(boolean) that also takes whether the progress
     * can be cancelled.
     */
    void showProgress(boolean loading, boolean cancelable);

    void setProgressVisible(boolean loading);

    void showTitleRes(int resId);

    boolean isTagSelected(MyTagInfo info);

    boolean isBusy();

    void initViews();
}
