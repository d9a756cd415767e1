/*
 * Base class for the file-selection pages. It keeps the host activity as both a BaseActivity and a
 * SelectFileCallback. It runs onLazyLoad only once the activity has been created and the page is
 * visible to the user, whichever happens first. Subclasses override the empty hooks they need.
 */
package com.welnora.minecloud.ui.fragment.selectFile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.util.selectFile.SelectFileCallback;

public class SelectFileBaseFragment extends BaseFragment implements View.OnClickListener
{

	protected BaseActivity activity;
	protected boolean viewReady;
	protected boolean visibleToUser;

	protected SelectFileCallback callback;
	
	public void onPageSelected(int position) {

	}

	public void refreshSelection() {

	}

	protected void loadIfReady() {
		if (viewReady && visibleToUser) {
			onLazyLoad();
		}
	}

	protected void onLazyLoad() {

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Hiding the page clears visibleToUser, so showing it again triggers onLazyLoad again.
		if (getUserVisibleHint()) {
			visibleToUser = true;
			loadIfReady();
		} else {
			visibleToUser = false;
			onUserInvisible();
		}
	}

	protected void onUserInvisible() {

	}

	public void onResumeData() {
	}

	public void onPauseData() {
	}

	public void onReleaseData() {
	}

	public void onClick(View v) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		viewReady = true;
		loadIfReady();
	}
	
	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		activity = (BaseActivity) getActivity();
		// The host must implement SelectFileCallback, or this cast throws.
		callback=(SelectFileCallback) activity;
	}

}
