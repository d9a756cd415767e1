/*
 * A ViewPager whose swiping can be switched off. With setNoScroll(true) it neither intercepts nor
 * handles touch events, while setCurrentItem still changes the page from code. An
 * IllegalArgumentException from the base touch handling is logged and treated as not handled.
 */
package com.cyvolio.yueyangvod.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class NoScrollViewPager extends ViewPager {
    private boolean noScroll = false;
    private ViewGroup parent;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = false;
        // When scrolling is off, returning false lets the touch go on to child views instead of
        // being taken by the pager.
        if (!noScroll)
			try {
                intercepted = super.onInterceptTouchEvent(event);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
            }
        return intercepted;
    }

	public void setNestParent(ViewGroup parent) {
		this.parent = parent;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// When scrolling is off, returning false means the pager does not consume the gesture, so
		// it stays on the current page.
		if (!noScroll)
			try {
                handled = super.onTouchEvent(event);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
            }
        return handled;
    }

	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}
}
