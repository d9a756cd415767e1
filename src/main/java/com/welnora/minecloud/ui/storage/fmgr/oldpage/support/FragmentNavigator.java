/*
 * Keeps a back stack of FileManagerFragment pages inside one container. openFolder builds a page
 * from its arguments, hides and stops the current top page, pushes the new one and adds it. goBack
 * pops and removes the top page, then shows the page beneath and asks it to refresh. Both commit
 * allowing state loss, and the stack listener is checked after each commit.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage.support;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welnora.minecloud.ui.storage.fmgr.oldpage.FileManagerFragment;
import com.welnora.minecloud.util.SafeStack;

import java.util.Stack;

public class FragmentNavigator {
    private FragmentManager fragmentManager;
    private int containerId;
    private FileManagerCallback callback;
    private Stack<FileManagerFragment> stack = new SafeStack<>();
    private StackListener listener;

    public FragmentNavigator(FragmentManager fragmentManager, int containerId, FileManagerCallback callback) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.callback = callback;
    }

    public Stack<FileManagerFragment> getStack() {
        return stack;
    }

    public void openFolder(int category, String dirPath, String title, String value) {
        // Read before the push, so it refers to the page being covered. On the first open there is
        // none to hide.
        FileManagerFragment current = stack.peek();

        FileManagerFragment fragment = new FileManagerFragment();
        Bundle args = new Bundle();
        args.putInt("type", category);
        args.putString("dirPath", dirPath);
        args.putString("dirName", title);
        args.putString("name", value);
        fragment.setArguments(args);
        // Every page opened here gets the same callback that was passed to the navigator.
        fragment.setListener(callback);

        stack.push(fragment);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(containerId, fragment, "tag://" + System.currentTimeMillis());
        ft.show(fragment);
        if (current != null) {
            ft.hide(current);
            // The covered page is hidden, not removed, so goBack can show it again with its state.
            current.onPageStop(1);
        }
        // State loss is allowed, so this commit can run even after the host has saved its state.
        int commitCode = ft.commitAllowingStateLoss();
        if (commitCode >= 0 && listener != null) {
            listener.onStackChanged(stack);
        }
    }

    public void setStackListener(StackListener listener) {
        this.listener = listener;
    }

    public FileManagerFragment getCurrent() {
        return stack != null ? stack.peek() : null;
    }

    /**
     * Returns true when no earlier page was revealed. With the stack [A, B], it removes B, shows A
     * and returns false. With [A] it changes nothing and returns true.
     */
    public boolean goBack() {
        boolean atRoot = true;
        if (stack.size() > 1) {

            FileManagerFragment rm = stack.pop();
            // After the pop, peek returns the page that now becomes the top.
            FileManagerFragment cur = stack.peek();

            if (rm != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(rm);
                if (cur != null) {
                    ft.show(cur);
                    cur.onRefreshResult(1);
                    atRoot = false;
                }
                int commitCode = ft.commitAllowingStateLoss();
                if (commitCode >= 0 && listener != null) {
                    listener.onStackChanged(stack);
                }
            }
        }
        return atRoot;
    }

    /**
     * Receives the live stack itself, not a copy.
     */
    public interface StackListener {
        void onStackChanged(Stack<FileManagerFragment> stack);
    }
}
