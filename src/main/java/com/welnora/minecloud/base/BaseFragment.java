package com.welnora.minecloud.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle.components.support.RxFragment;
import com.welnora.minecloud.R;

/**
 * Base for the pages hosted by a BaseActivity. It keeps the host in mActivity from attach to
 * detach, inflates the layout named by getLayoutId, gives the page the first say on Back, and
 * routes btn_back clicks to the host's back navigation.
 */
public abstract class BaseFragment extends RxFragment implements View.OnClickListener {

    protected String TAG = getClass().getSimpleName();
    protected BaseActivity mActivity;

    /**
     * The page's layout; 0 leaves onCreateView to the subclass.
     */
    protected int getLayoutId() {
        return 0;
    }

    /**
     * True when the page consumed Back; the host closes only otherwise.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean handleBackPressed() {
        return onBackPressed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getLayoutId() != 0) {
            return inflater.inflate(getLayoutId(), container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back && mActivity != null) {
            mActivity.onBackPressed();
        }
    }
}
