/*
 * Keeps file manager directory pages as a stack of fragments in one container, showing only the
 * top one. A push adds a page and hides the one below, a pop removes the top page and shows the
 * one below, and restorePages rebuilds the stack after a recreation. Each step gives pages the
 * shared callback and passes the new stack to the listener.
 */
package com.welnora.minecloud.ui.storage.fmgr.page.crumbs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskDirInfoFragment;
import com.welnora.minecloud.util.SafeStack;

import java.util.Stack;

public class CrumbNavigator {

	private Stack<DiskDirInfoFragment> stack = new SafeStack<DiskDirInfoFragment>();

	private BaseActivity activity;

	private int containerId;

	private FileManagerCallback callback;

	private OnStackChangeListener listener;

	public CrumbNavigator(BaseActivity activity, int containerId, FileManagerCallback callback) {
		this.activity = activity;
		this.containerId = containerId;
		this.callback = callback;
	}

	public Stack<DiskDirInfoFragment> getStack() {
		return stack;
	}

	public void pushDirectory(int type, String dirPath, String dirName, String name) {

		// Read before the push, so this is the page that gets hidden.
		DiskDirInfoFragment lastFragment = stack.peek();

		DiskDirInfoFragment newFragment = new DiskDirInfoFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("dirPath", dirPath);
		args.putString("dirName", dirName);
		args.putString("name", name);
		newFragment.setArguments(args);
		newFragment.setListener(callback);
		stack.push(newFragment);

		// The new page is added, and the page below is hidden and told so, in one transaction, so
		// a single commit switches pages.
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(containerId, newFragment, "tag://" + System.currentTimeMillis());
		transaction.show(newFragment);
		if (lastFragment != null) {
			transaction.hide(lastFragment);
			lastFragment.onPageHidden(1);
		}
		// Commits even after the activity state is saved, where a plain commit would throw.
		transaction.commitAllowingStateLoss();
		if (listener != null) {
			listener.onStackChanged(stack);
		}
	}

	/**
	 * Takes back the pages the fragment manager restored after a recreation, in the order they
	 * were pushed. Returns false when there are none.
	 */
	public boolean restorePages() {
		// The callback is not part of a page's arguments, so it is set again on each restored
		// page.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DiskDirInfoFragment) {
				((DiskDirInfoFragment) fragment).setListener(callback);
				stack.push((DiskDirInfoFragment) fragment);
			}
		}
		return !stack.isEmpty();
	}

	public void setListener(OnStackChangeListener listener) {
		this.listener = listener;
	}

	public DiskDirInfoFragment getCurrentFragment() {
		return stack != null ? stack.peek() : null;
	}

	/**
	 * Returns true when nothing was popped because at most the root page is left, and false when
	 * the page below was shown. For example, size 3 becomes size 2 and returns false, while size 1
	 * stays and returns true.
	 */
	public boolean popDirectory() {
		boolean backEdge = true;
		if (stack.size() > 1) {
			DiskDirInfoFragment curFragment = stack.pop();
			DiskDirInfoFragment prevFragment = stack.peek();
			if (curFragment != null) {
				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(curFragment);

				if (prevFragment != null) {
					transaction.show(prevFragment);
					prevFragment.onReloadRequest(1);
					backEdge = false;
				} else {
					backEdge = true;
				}
				transaction.commitAllowingStateLoss();
				if (listener != null) {
					listener.onStackChanged(stack);
				}
			}
		}
		return backEdge;
	}

	public interface OnStackChangeListener {
		void onStackChanged(Stack<DiskDirInfoFragment> stack);
	}
}
