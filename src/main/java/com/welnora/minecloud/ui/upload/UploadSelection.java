/*
 * Holds, in one lazily created instance, the list of file paths chosen for upload.
 * openFileSelector opens the file selection screen only when that list is non-empty. The list is
 * stored and returned by reference, so changes the caller makes later are seen here.
 */
package com.welnora.minecloud.ui.upload;

import android.app.Activity;

import com.welnora.minecloud.ui.upload.selectfile.FileSelectActivity;

import java.util.List;

public class UploadSelection {
	private List<String> selectedPaths;

	// 单例模式
	private static UploadSelection instance;

	private UploadSelection() {
	}

	public static UploadSelection getInstance() {
		if (instance == null) {
			instance = new UploadSelection();
		}
		return instance;
	}

	public static void openFileSelector(Activity activity) {
		if (activity != null && UploadSelection.getInstance().hasSelectedPaths()) {
			// Passes 31 and two nulls to FileSelectActivity.start as given; a null activity or an
			// empty selection opens nothing.
			FileSelectActivity.start(activity, 31, null, null);
		}
	}

	/**
	 * Stores the caller's list itself; null is accepted and makes hasSelectedPaths return false.
	 */
	public void setSelectedPaths(List<String> selectedPaths) {
		this.selectedPaths = selectedPaths;
	}

	public boolean hasSelectedPaths() {
		return this.selectedPaths != null && !this.selectedPaths.isEmpty();
	}

	/**
	 * May return null if no list was ever set or null was set.
	 */
	public List<String> getSelectedPaths() {
		return this.selectedPaths;
	}
}
