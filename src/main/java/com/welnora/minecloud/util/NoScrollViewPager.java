/*
 * ViewPager whose touch paging can be switched off with setNoScroll. When locked, both touch hooks
 * return false without calling super, so the pager neither intercepts nor consumes gestures, while
 * setCurrentItem still changes pages from code. nestParent is only stored.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class NoScrollViewPager extends ViewPager{
    private boolean scrollLocked = false;
    private ViewGroup nestParent;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (!scrollLocked){
            try {
                handled = super.onInterceptTouchEvent(event);
            }catch (IllegalArgumentException ex){
                ex.printStackTrace();
            }
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (!scrollLocked){
            try {
                // Same guard as above: when locked, the event is reported as not consumed.
                handled = super.onTouchEvent(event);
            }catch (IllegalArgumentException ex){
                ex.printStackTrace();
            }
        }
        return handled;
    }


    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public void setNoScroll(boolean noScroll) {
        this.scrollLocked = noScroll;
    }

    public void setNestParent(ViewGroup nestParent) {
        this.nestParent = nestParent;
    }
}
