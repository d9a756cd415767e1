/*
 * Switches which fragment is visible in one container view, creating each tab's fragment on first
 * selection and then only hiding and showing it. selectTab looks up the fragment by tag, asks the
 * TabListener to create one when none exists, hands it to showFragment, records the tag as current
 * and then notifies the listener. The container id, the current tag and the set of tags already
 * added are shared by these steps, and getCurrentFragment resolves the current tag through the
 * activity's FragmentManager.
 */
package com.welnora.minecloud.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.HashSet;
import java.util.Set;

public class FragmentTab {
    private static final String TAG = FragmentTab.class.getSimpleName();
    private FragmentActivity activity;
    private int containerId;
    private String currentTag;
    /**
     * Tags passed to transaction.add; selectTab uses it so that createFragment is not called again
     * for a tag that was already added.
     */
    private Set<String> addedTags = new HashSet<String>();
    private TabListener listener = null;
    public FragmentTab(FragmentActivity activity, int container) {
        this.activity = activity;
        this.containerId = container;
    }
    private void showFragment(Fragment fragment, String tag) {
        if (fragment != null) {
            // Builds one transaction that hides the previous fragment, adds the new one if needed
            // and shows it, so the switch is applied as one step.
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // Read before setCurrentTag runs in selectTab, so currentTag still names the
            // previously shown tab here.
            Fragment lastFragment = getCurrentFragment();
            if (lastFragment != null) {
                transaction.hide(lastFragment);
                XLLog.d(TAG, String.format("fragment %1$s hide", currentTag));
            }
            if (!fragment.isAdded()) {
                transaction.add(containerId, fragment, tag);
                addedTags.add(tag);
            }
            transaction.show(fragment);
            XLLog.d(TAG, String.format("fragment %1$s show", tag));
            // Allowing state loss lets a tab switch happen after the activity's state is saved, at
            // the cost of the change possibly not surviving a restore.
            transaction.commitAllowingStateLoss();
        }
    }
    private void setCurrentTag(String tag) {
        currentTag = tag;
    }
    public String getCurrentTag() {
        return currentTag;
    }
    public void setListener(TabListener listener) {
        this.listener = listener;
    }
    public interface TabListener {
        void onTabSelected(FragmentTab tab, String tag);
        Fragment createFragment(String tag);
    }
    public void selectTab(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A new fragment is created only when the manager has none for the tag, the tag has never
        // been added and a listener is set; otherwise a null fragment reaches showFragment, which
        // then does nothing.
        if (fragment == null && !addedTags.contains(tag) && listener != null) {
            fragment = listener.createFragment(tag);
        }
        showFragment(fragment, tag);
        // The current tag and the listener callback are updated even when no fragment was shown.
        setCurrentTag(tag);
        if (listener != null) {
            listener.onTabSelected(this, tag);
        }
    }
    public Fragment getCurrentFragment() {
        return activity.getSupportFragmentManager().findFragmentByTag(currentTag);
    }
    public Fragment findFragment(String tag){
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
