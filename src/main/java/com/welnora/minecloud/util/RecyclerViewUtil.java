package com.welnora.minecloud.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * List scroll state for pull-to-refresh, fragments left over from a saved state, and the dimming
 * behind guide popups.
 */
public class RecyclerViewUtil {

    private RecyclerViewUtil() {
    }

    /**
     * True when the list (RecyclerView, ListView, ...) cannot scroll further up.
     */
    public static boolean isAtTop(View list) {
        return list == null || !list.canScrollVertically(-1);
    }

    public static boolean isListAtTop(View list) {
        return isAtTop(list);
    }

    /**
     * After a restore, drops the fragments the manager brought back, so the page creates its
     * own fresh ones. A first creation (null state) changes nothing.
     */
    public static void handleSavedState(FragmentManager fm, Bundle savedInstanceState) {
        if (savedInstanceState == null || fm.getFragments() == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (f != null) {
                ft.remove(f);
            }
        }
        ft.commitNowAllowingStateLoss();
    }

    /**
     * Lays a black overlay of the given alpha (0..1) over parent (API 18+).
     */
    @TargetApi(18)
    public static void dimParent(ViewGroup parent, float alpha) {
        Drawable dim = new ColorDrawable(0xff000000);
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        dim.setAlpha((int) (255 * alpha));
        parent.getOverlay().add(dim);
    }

    @TargetApi(18)
    public static void restoreParent(ViewGroup parent) {
        parent.getOverlay().clear();
    }

    /**
     * Dims the screen behind a showing popup by dimAmount (0..1).
     */
    public static void dimWindow(PopupWindow popup, float dimAmount) {
        View container = popup.getContentView().getRootView();
        WindowManager wm = (WindowManager) popup.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null || !(container.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = dimAmount;
        wm.updateViewLayout(container, p);
    }
}
