/*
 * Feeds a ViewPager from two parallel lists, fragments and their titles, which the add methods
 * fill in the same order. When the pager asks for a page, a fragment already attached under the
 * support library's pager tag is preferred. The listed instance is used only when none is found.
 * Neither add method calls notifyDataSetChanged.
 */
package com.welnora.minecloud.ui2.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.welnora.minecloud.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用的Fragment 页面适配器
 */
public final class FragmentPagerAdapter<T extends BaseFragment> extends android.support.v4.app.FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<T> fragments = new ArrayList<>();
    /**
     * Entry i here is the title of fragments entry i. Both add methods append to both lists, so
     * the indexes stay aligned.
     */
    private final List<String> titles = new ArrayList<>();
    private final ViewPager viewPager;

    /**
     * 构造Fragment 页面适配器
     *
     * @param fm           Fragment的管理者
     * @param viewPager Fragment所属的容器
     */
    public FragmentPagerAdapter(FragmentManager fm, ViewPager viewPager) {
        super(fm);
        this.fragmentManager = fm;
        this.viewPager = viewPager;
    }

    /**
     * 获得Fragment
     *
     * @param position Fragment所在的位置
     * @return Fragment
     */
    @SuppressWarnings("unchecked")
    public T getFragment(int position) {
        // 与系统FragmentPagerAdapter为已添加的Fragment设置的标签一致
        T fragment = (T) fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
        // When no fragment is attached for this position, as on first display, the instance given
        // to an add method is returned. A position past the list throws.
        if (fragment == null) {
            fragment = fragments.get(position);
        }
        return fragment;
    }

    /**
     * 添加一个Fragment
     * <div>此时的Fragment标题为Fragment类的简单名称</div>
     *
     * @param fragment 需要添加的Fragment
     * @see #addFragmentWithTitle(BaseFragment, String)
     */
    public void addFragment(T fragment) {
        fragments.add(fragment);
        titles.add(fragment.getClass().getSimpleName());
    }

    /**
     * 添加一个Fragment
     *
     * @param fragment 需要添加的Fragment
     * @param title    Fragment的标题
     */
    public void addFragmentWithTitle(T fragment, String title) {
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
