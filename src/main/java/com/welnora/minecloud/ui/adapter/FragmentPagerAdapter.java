/*
 * Pager adapter that keeps fragments and their page titles in two parallel lists, filled through
 * addFragment before the pager uses it. A lookup first asks the FragmentManager for the fragment
 * the pager has already attached at that position and only then falls back to the list.
 */
package com.welnora.minecloud.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.welnora.minecloud.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public final class FragmentPagerAdapter<T extends BaseFragment> extends android.support.v4.app.FragmentPagerAdapter {
    private final List<T> fragments;
    private final List<String> titles;
    private final FragmentManager fragmentManager;
    private final ViewPager viewPager;

    public FragmentPagerAdapter(FragmentManager fm, ViewPager pager) {
        super(fm);
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
        fragmentManager = fm;
        viewPager = pager;
    }

    public T getFragment(int position) {
        // fragments already attached by the pager are tagged "android:switcher:<pager id>:<position>"
        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentByTag
                ("android:switcher:" +
                viewPager.getId() + ":" + position);
        // After recreation the FragmentManager restores its own instances, so the list copy may
        // not be the one on screen; it is used only when no tagged fragment exists yet.
        if (fragment == null) {
            return fragments.get(position);
        }
        else {
            return (T) fragment;
        }
    }

    public void addFragment(T fragment) {
        fragments.add(fragment);
        // Both lists grow together, so each title's index matches its fragment's; without a title
        // the fragment's simple class name is used.
        titles.add(fragment.getClass().getSimpleName());
    }

    public void addFragment(T fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
