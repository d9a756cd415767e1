package com.welnora.minecloud.ui.storage.album.scroller;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;

/**
 * A scroll bar for a RecyclerView whose handle can be dragged: the handle follows the list while
 * it scrolls, and dragging it jumps the list to the same fraction of its rows, with the adapter's
 * section title shown in a bubble beside the handle (when the adapter is a SectionTitleProvider).
 * setOrientation takes the direction the list scrolls; only vertical lists are laid out here.
 */
public class FastScroller extends LinearLayout {
    private RecyclerView recyclerView;
    private ScrollerViewProvider viewProvider;
    private View handle;
    private TextView bubble;
    private boolean dragging;

    public FastScroller(Context context) {
        super(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The bubble stands beside the handle, so the bar lays its two views out across the scroll
     * direction.
     */
    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation == VERTICAL ? HORIZONTAL : VERTICAL);
    }

    public void setViewProvider(ScrollerViewProvider viewProvider) {
        removeAllViews();
        this.viewProvider = viewProvider;
        bubble = viewProvider.provideBubbleView(this);
        handle = viewProvider.provideHandleView(this);
        setGravity(Gravity.TOP | Gravity.END);
        addView(bubble);
        addView(handle);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!dragging && handle != null) {
                    int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                    float fraction = range <= 0 ? 0 : (float) rv.computeVerticalScrollOffset() / range;
                    moveTo(fraction);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a touch on the handle's column starts a drag.
            if (event.getX() < handle.getX()) {
                return false;
            }
            dragging = true;
            viewProvider.onDragStart();
        }
        if (!dragging) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int track = getHeight() - handle.getHeight();
            float fraction = track <= 0 ? 0 : Math.max(0, Math.min(1, (event.getY() - handle.getHeight() / 2f) / track));
            moveTo(fraction);
            scrollListTo(fraction);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            viewProvider.onDragEnd();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float fraction) {
        float y = fraction * (getHeight() - handle.getHeight());
        handle.setY(y);
        bubble.setY(Math.max(0, y + (handle.getHeight() - bubble.getHeight()) / 2f));
    }

    private void scrollListTo(float fraction) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int position = Math.round(fraction * (adapter.getItemCount() - 1));
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (adapter instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
        }
    }
}
