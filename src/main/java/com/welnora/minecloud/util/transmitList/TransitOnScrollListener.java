/*
 * Scroll listener for a list that keeps the image loader's pause-on-scroll behaviour and also
 * reports scroll direction to a ScrollDirectionListener. Direction is worked out only while the
 * finger is dragging. It compares the first visible position with the one seen at the previous
 * drag event.
 */
package com.welnora.minecloud.util.transmitList;

import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welnora.minecloud.util.XLLog;

public class TransitOnScrollListener extends PauseOnScrollListener {
    private static final String TAG = TransitOnScrollListener.class.getSimpleName();

    private int lastFirstVisibleItem;
    private int scrollState;

    public TransitOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll,
                                   boolean pauseOnFling) {
        // No extra listener is passed to the parent; direction events go through setListener
        // instead.
        super(imageLoader, pauseOnScroll, pauseOnFling, null);
    }

    private void onScrollBackward() {
        if (this.listener != null) {
            this.listener.onScrollBackward();
        }
    }

    private void onScrollForward() {
        if (this.listener != null) {
            this.listener.onScrollForward();
        }
    }

    private ScrollDirectionListener listener;

    public void setListener(ScrollDirectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Fling and idle events return early without updating lastFirstVisibleItem, so the first
        // drag after a fling compares with the older position. From 3, a fling to 20 followed by a
        // drag at 20 reports forward.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            XLLog.d(TAG, "发生滚动");
            return;
        }

        if (firstVisibleItem > lastFirstVisibleItem) {
            XLLog.d(TAG, "下滑");
            onScrollForward();
        } else if (firstVisibleItem < lastFirstVisibleItem) {
            XLLog.d(TAG, "上滑");
            onScrollBackward();
        }

        lastFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        this.scrollState = scrollState;
    }

    public static interface ScrollDirectionListener {
        public void onScrollBackward();

        public void onScrollForward();
    }
}
