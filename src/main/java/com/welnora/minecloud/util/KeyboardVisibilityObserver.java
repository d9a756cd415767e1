/*
 * Tracks whether the soft keyboard is showing by watching layout passes on a view. After each
 * global layout it compares the root view's height with the visible window frame, and it calls the
 * listener only when the state flips. The attach methods and setKeyboardListener return the
 * observer so they can be chained. The listener can be set before or after attaching, since it is
 * read at each layout.
 */
package com.welnora.minecloud.util;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityObserver {

    /**
     * 键盘显示或隐藏时, 调用的 监听器
     */
    public static interface OnKeyboardListener {
        /**
         * 键盘显示或隐藏时, 该回调会被调用
         * 
         * @param keyboardVisible 键盘是否显示
         */
        void onKeyboardStateChanged(boolean keyboardVisible);
    }

    // 若键盘高度超过该阈值, 则认为键盘已经显示出来, 否则认为键盘已经隐藏掉
    private final static int KEYBOARD_HEIGHT_THRESHOLD = 300;

    /**
     * Last reported state, starting at false, so a keyboard already open at attach time is
     * reported as shown on the first layout.
     */
    private boolean keyboardVisible = false;
    private OnKeyboardListener listener;

    /**
     * 绑定到activity的键盘监听
     */
    public KeyboardVisibilityObserver attachToActivity(Activity activity) {
        View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return attachToView(contentView);
    }

    /**
     * 绑定到fragment的键盘监听
     */
    public KeyboardVisibilityObserver attachToFragment(Fragment fragment) {
        // getView returns null before the fragment's view is created, and in that case nothing is
        // attached.
        View contentView = fragment.getView();
        return attachToView(contentView);
    }

    /**
     * 绑定到view的键盘监听
     */
    public KeyboardVisibilityObserver attachToView(final View view) {
        if (view != null) {

            // Each attach call registers a further layout listener, and all of them share
            // keyboardVisible and listener.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // 获取当前窗口实际的可见区域
                    Rect r = new Rect();
                    view.getWindowVisibleDisplayFrame(r);
                    // The part of the root view outside the visible frame, in pixels. Example: a
                    // 1920-pixel root with a visible frame from 72 to 1100 gives 1920 - 1028 =
                    // 892, which is above the 300 threshold, so the keyboard counts as shown. With
                    // the frame from 72 to 1920 the result is 72, which counts as hidden.
                    int height = view.getRootView().getHeight() - (r.bottom - r.top);

                    if (height > KEYBOARD_HEIGHT_THRESHOLD) {
                        // 键盘弹出来时
                        // 如果之前没有弹出来过, 则更新标记及调用回调;否则不做处理
                        if (!keyboardVisible) {
                            keyboardVisible = true;

                            if (listener != null) {
                                listener.onKeyboardStateChanged(true);
                            }
                        }
                    } else {
                        // 键盘收起时
                        // 如果之前没有收起过, 则更新标记及调用回调; 否则不做处理

                        if (keyboardVisible) {
                            keyboardVisible = false;

                            if (listener != null) {
                                listener.onKeyboardStateChanged(false);
                            }
                        }

                    }
                }
            });
        }
        return this;
    }

    /**
     * Passing null clears the listener; the state is still tracked without it.
     */
    public KeyboardVisibilityObserver setKeyboardListener(OnKeyboardListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

}
