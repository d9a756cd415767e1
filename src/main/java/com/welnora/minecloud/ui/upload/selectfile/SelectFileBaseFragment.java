/*
 * Base for the upload file-picker pages: on attach it binds the host as both activity and
 * callback. It calls onLazyLoad whenever the created and visible flags are both set, checking from
 * onActivityCreated and from setUserVisibleHint, whichever comes second. Subclasses override the
 * empty hooks they need.
 */
package com.welnora.minecloud.ui.upload.selectfile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.util.selectFile.SelectFileCallback;

public class SelectFileBaseFragment extends BaseFragment implements View.OnClickListener {

    protected BaseActivity        activity;
    protected SelectFileCallback  callback;

    /**
     * Set by setUserVisibleHint; together with created it gates onLazyLoad.
     */
    protected boolean visibleToUser;
    protected boolean created;

    public void onPageSelected(int position) {

    }

    protected void tryStartLoad() {
        if (created && visibleToUser) {
            onLazyLoad();
        }
    }
    public void refreshSelection() {

    }

    /**
     * Lazy loading when fragment visible to user.
     */
    protected void onLazyLoad() {

    }

    /**
     * The counterpart of onLazyLoad when fragment is not visible to user.
     */
    protected void onLazyUnload() {

    }

    public void onDataChanged() {

    }

    public void onSelectAll() {

    }

    public void onUpload() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        created = true;
        tryStartLoad();
    }
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        activity = (BaseActivity) getActivity();
        callback = (SelectFileCallback) activity;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming hidden calls onLazyUnload each time; becoming visible loads only once created
        // is set.
        if (getUserVisibleHint()) {
            visibleToUser = true;
            tryStartLoad();
        } else {
            visibleToUser = false;
            onLazyUnload();
        }
    }
}
