/*
 * Keeps a stack of RegainFileInfoFragment pages inside one container of the host activity, so
 * moving into a folder and back again happens as fragment swaps rather than new activities.
 * pushFragment adds a new page on top and hides the previous one, and popFragment removes the top
 * page and shows the one below it. The stack and the fragment manager must change together, so the
 * stack should change only through these two methods even though getStack returns the live stack
 * itself. A registered StackChangeListener is given the stack after a change is committed.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.util.SafeStack;

import java.util.Stack;

/**
 * 回收站文件Fragment的导航，在同一条ActivityStack上前进后退
 */
public class RegainFileNavigator {

    private BaseActivity activity;
    private int containerId;
    private Stack<RegainFileInfoFragment> stack = new SafeStack<>();
    private StackChangeListener stackListener;
    private RegainFileListener fileListener;

    public RegainFileNavigator(BaseActivity activity, int containerId, RegainFileListener listener) {
        this.activity = activity;
        this.containerId = containerId;
        this.fileListener = listener;
    }

    public interface StackChangeListener {
        void onStackChanged(Stack<RegainFileInfoFragment> stack);
    }

    public Stack<RegainFileInfoFragment> getStack() {
        return stack;
    }

    /**
     * The bundle keys differ from the parameter names: dirId is stored under "dirPath" and
     * shareToken under "dirName", so anything reading these arguments must use those keys.
     */
    public void pushFragment(int type, String dirId, String shareToken, String fileName) {
        // The old top is read before the push so it can be hidden in the same transaction that
        // adds the new page.
        RegainFileInfoFragment n = stack.peek();

        RegainFileInfoFragment fragment = new RegainFileInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("dirPath", dirId);
        bundle.putString("dirName", shareToken);
        bundle.putString("name", fileName);
        fragment.setArguments(bundle);
        fragment.setCallback(fileListener);
        stack.push(fragment);

        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();

        // Pages are added, not replaced, so lower pages keep their views and state while hidden
        // and can be shown again by popFragment.
        trans.add(containerId, fragment, "tag://" + System.currentTimeMillis());
        trans.show(fragment);

        if (n != null) {
            trans.hide(n);
            n.resetState(1);
        }

        // commitAllowingStateLoss lets the push go through even after the activity has saved its
        // state, at the cost of that change being lost if the activity is later restored.
        int ret = trans.commitAllowingStateLoss();

        if (ret >= 0 && stackListener != null) {
            stackListener.onStackChanged(stack);
        }
    }

    public void setStackListener(StackChangeListener listener) {
        this.stackListener = listener;
    }

    public RegainFileInfoFragment getCurrentFragment() {
        return stack != null ? stack.peek() : null;
    }

    /**
     * Returns true when no lower page was revealed, meaning the caller should handle back itself.
     * Example: with one page the stack is left as it is and true comes back; with three pages the
     * top is removed, the second is shown and false comes back.
     */
    public boolean popFragment() {
        boolean popAll = true;

        // The bottom page is never popped here, so the container keeps its root listing.
        if (stack.size() > 1) {
            RegainFileInfoFragment p = stack.pop();
            RegainFileInfoFragment n = stack.peek();

            if (p!= null) {
                FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
                trans.remove(p);

                if (n != null) {
                    trans.show(n);
                    n.onStateChange(1);
                    popAll = false;
                }

                int ret = trans.commitAllowingStateLoss();


                if (ret >= 0 && stackListener != null) {
                    stackListener.onStackChanged(stack);
                }
            }
        }

        return popAll;
    }
}
