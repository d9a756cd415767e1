/*
 * Lets the user drag the layout's first child vertically to dismiss it. The child shrinks as it
 * moves down and grows as it moves up, while following the finger. Touch events go to the nested
 * GestureHelper, which picks a direction once movement passes the touch slop and then reports each
 * move step; vertical steps reach moveView, which edits the child's size and margins. The child's
 * size and margins are captured on its first drag step and reused by restoreView. When a vertical
 * drag is released and a listener is set, the child is put back, and a downward drag longer than a
 * tenth of the captured height counts as a dismiss.
 */
package com.welnora.minecloud.ui.storage.album.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 可拖动关闭的FrameLayout
 */

public class DismissFrameLayout extends FrameLayout {

    /**
     * Holds the per-gesture touch state; every constructor creates it.
     */
    private GestureHelper gestureHelper;
    private DismissListener dismissListener;
    /**
     * Child width and height in pixels, captured on the first drag step. They stay zero until
     * then, and the zero height is what triggers the capture.
     */
    private int originalWidth;
    private int originalHeight;
    /**
     * Child margins captured together with the size and written back on release.
     */
    private int originalLeftMargin = 0;
    private int originalTopMargin = 0;
    /**
     * When false, both touch hooks fall through to FrameLayout, so no drag is tracked.
     */
    private boolean dismissEnabled = true;

    public DismissFrameLayout(@NonNull Context context) {
        super(context);
        initGestureHelper();
    }

    public DismissFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initGestureHelper();
    }

    public DismissFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                              @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureHelper();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DismissFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr,
                              @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initGestureHelper();
    }

    /**
     * Truncates toward zero, so a step of 0.9 px moves the margin by nothing and a step of -1.7 px
     * moves it by -1.
     */
    private int xToInt(float dx) {
        return (int) dx;
    }

    private void initGestureHelper() {
        // Only vertical drags do anything here; horizontal drags are detected but move nothing and
        // get no release handling.
        gestureHelper = new GestureHelper(getContext(), new GestureHelper.GestureListener() {
            @Override
            public void onVerticalDrag(float dx, float dy) {
                onDrag(dx, dy);
            }

            @Override
            public void onHorizontalDrag(float dx, float dy) {
            }

            @Override
            public void onDragReleased(int direction, float totalDx, float totalDy) {
                // Without a listener, nothing is restored on release, so a dragged child keeps its
                // changed size and margins.
                if (dismissListener != null && direction == GestureHelper.DIRECTION_VERTICAL) {
                    // The threshold uses integer division of the captured height: a 1500 px child
                    // needs totalDy above 150, measured downward from the down point. An upward
                    // drag gives a negative total and always restores.
                    if (totalDy > originalHeight / 10) {
                        // The child is put back before onDismiss runs. In the restore branch the
                        // child is also put back before the listener runs.
                        restoreView();
                        dismissListener.onDismiss();
                    } else {
                        restoreView();
                        dismissListener.onRestore();
                    }
                }
            }
        });
    }

    /**
     * Only child 0 moves; any other children stay where they are.
     */
    private void onDrag(float dx, float dy) {
        if (getChildCount() > 0) {
            moveView(getChildAt(0), dx, dy);
        }
    }

    private void moveView(View v, float dx, float dy) {
        // FrameLayout children carry FrameLayout.LayoutParams, a MarginLayoutParams subclass, so
        // the cast holds for them.
        MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new MarginLayoutParams(v.getWidth(), v.getHeight());
        }

        //获取原始布局 viewHeight width
        if (layoutParams.width > 0 && layoutParams.height > 0) {
        } else {
            // MATCH_PARENT and WRAP_CONTENT are negative constants, so they are replaced with the
            // measured pixel size before the subtraction below.
            layoutParams.width = v.getWidth();
            layoutParams.height = v.getHeight();
        }

        // Capture happens only once, since originalHeight is never reset, so later drags shrink
        // from and restore to the first captured values.
        if (originalHeight <= 0) {
            originalHeight = v.getHeight();
            originalWidth = v.getWidth();
            originalLeftMargin = layoutParams.leftMargin;
            originalTopMargin = layoutParams.topMargin;
        }
        // d is the fraction of this layout's height covered by this one move step, not by the
        // whole drag, so the layout must have a nonzero height. Example: layout height 2000, step
        // dy 20 and a 1000 by 1500 child give d 0.01, deltaWidth 10 and deltaHeight 15.
        float d = dy / getHeight();
        int deltaWidth = (int) (originalWidth * d);
        int deltaHeight = (int) (originalHeight * d);
        //设置拖动后的层高
        layoutParams.width -= deltaWidth;
        // Downward steps shrink the child and upward steps (negative dy) grow it by the same rule;
        // in the example, width falls by 10 and height by 15.
        layoutParams.height -= deltaHeight;
        //设置拖动后的位置，保持缩放后居中并跟随手指移动
        layoutParams.leftMargin += deltaWidth / 2 + xToInt(dx);
        // Half the size change goes into each leading margin so the child stays centred on its old
        // centre. The step's own dx and dy are then added so it tracks the finger: in the example
        // the top margin grows by 7 plus 20.
        layoutParams.topMargin += deltaHeight / 2 + yToInt(dy);
        v.setLayoutParams(layoutParams);
        if (dismissListener != null) {
            // Receives the per-step fraction d, which is negative on upward steps.
            dismissListener.onDragProgress(d);
        }
    }

    private int yToInt(float dy) {
        return (int) dy;
    }

    /**
     * Unlike moveView, this assumes the child already has layout params.
     */
    private void restoreView() {
        if (getChildCount() > 0) {
            View v = getChildAt(0);
            MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
            layoutParams.width = originalWidth;
            layoutParams.height = originalHeight;
            layoutParams.leftMargin = originalLeftMargin;
            layoutParams.topMargin = originalTopMargin;
            v.setLayoutParams(layoutParams);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns true once GestureHelper has locked onto a direction, so from then on events come
        // to this layout's onTouchEvent instead of the child.
        if (dismissEnabled)
            return gestureHelper.onInterceptTouch(ev);
        else
            return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While enabled this returns true for every event, so the layout claims the whole gesture
        // from the down event whenever no child takes it.
        if (dismissEnabled)
            return gestureHelper.onTouch(event);
        else
            return super.onTouchEvent(event);
    }

    /**
     * 设置下拉关闭是否可用
     */
    public void setDismissEnable(boolean enable) {
        this.dismissEnabled = enable;
    }

    /**
     * Tracks one gesture from down to up in screen coordinates from getRawX/getRawY. It keeps the
     * down point for the slop test and the totals, and the last point for per-step deltas.
     */
    private static final class GestureHelper {

        private static final int DIRECTION_VERTICAL = 0x01;
        /**
         * Shifting 1 left by two gives 4, a value distinct from DIRECTION_VERTICAL.
         */
        private static final int DIRECTION_HORIZONTAL = DIRECTION_VERTICAL << 2;
        /**
         * The platform's scaled touch slop in pixels, read once at construction.
         */
        private int touchSlop;
        private GestureListener listener;

        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        /**
         * True from the move that passes the slop until release; direction only matters while it
         * is true.
         */
        private boolean dragging;
        private int direction;


        private GestureHelper(Context context, @NonNull GestureListener listener) {
            this.listener = listener;

            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * Totals run from the down point to the given point. The listener hears only about
         * gestures that became drags, and the flag is cleared either way.
         */
        private void finishDrag(float x, float y) {
            if (dragging) {
                listener.onDragReleased(direction, x - downX, y - downY);
            }
            dragging = false;
        }

        /**
         * Runs before children see each event. It starts a drag the same way onTouch does but
         * never sends drag steps.
         */
        private boolean onInterceptTouch(MotionEvent ev) {
            int action = MotionEventCompat.getActionMasked(ev);
            float ex = ev.getRawX();
            float ey = ev.getRawY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastX = ex;
                    downX = ex;
                    lastY = ey;
                    downY = ey;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        // A tie between the two distances starts no drag, and a move within the
                        // slop on both axes leaves the gesture undecided.
                        float dx = Math.abs(ex - downX);
                        float dy = Math.abs(ey - downY);


                        if (dx > touchSlop && dx > dy) {
                            dragging = true;
                            direction = DIRECTION_HORIZONTAL;
                        } else if (dy > touchSlop && dy > dx) {
                            dragging = true;
                            direction = DIRECTION_VERTICAL;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Passes the down point itself, so a release reported from here has totals of
                    // zero and takes the restore branch.
                    finishDrag(downX, downY);
                    dragging = false;
                    break;
            }
            // lastX and lastY are not advanced here and stay at the down point, so the first move
            // onTouch handles after interception carries all the motion since the down.
            return dragging;
        }

        private boolean onTouch(MotionEvent event) {
            int action = MotionEventCompat.getActionMasked(event);
            float ex = event.getRawX();
            float ey = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastX = ex;
                    downX = ex;
                    lastY = ey;
                    downY = ey;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Step deltas are measured from the previous event, and lastX and lastY
                    // advance on every move, including moves made before a drag is decided.
                    float dx = ex - lastX;
                    float dy = ey - lastY;
                    lastX = ex;
                    lastY = ey;
                    if (dragging) {
                        if (direction == DIRECTION_HORIZONTAL) {
                            listener.onHorizontalDrag(dx, dy);
                        } else if (direction == DIRECTION_VERTICAL) {
                            listener.onVerticalDrag(dx, dy);
                        }
                    } else {
                        //搜索滑动方向
                        dx = Math.abs(ex - downX);
                        // Same direction test as in onInterceptTouch, for gestures that reach
                        // onTouch without interception, such as a down that no child consumed.
                        dy = Math.abs(ey - downY);
                        if (dx > touchSlop && dx > dy) {
                            dragging = true;
                            direction = DIRECTION_HORIZONTAL;
                        } else if (dy > touchSlop && dy > dx) {
                            dragging = true;
                            direction = DIRECTION_VERTICAL;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Unlike the intercept path, this passes the release point, so the totals are
                    // the real displacement from the down point.
                    finishDrag(ex, ey);
                    break;
            }
            // Consumes every event, so later moves and the up keep arriving here.
            return true;
        }


        private interface GestureListener {
            /**
             * 纵向拖动事件
             */
            void onVerticalDrag(float dx, float dy);

            /**
             * 横方向拖动事件 向Left为负 向Right为正
             */
            void onHorizontalDrag(float dx, float dy);

            /**
             * 拖动释放事件
             *
             * @param direction 用于区分方向
             * @param totalDx   横向拖动的总量
             * @param totalDy   纵向拖动的总量
             */
            void onDragReleased(int direction, float totalDx, float totalDy);
        }
    }

    /**
     * Only one listener is kept; null turns off every callback, including the restore on release.
     */
    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * onDragProgress fires for each vertical step; onRestore or onDismiss fires once when a
     * vertical drag is released, after the child is back in place.
     */
    public interface DismissListener {

        /**
         * 拖动距离不足以关闭时，布局已还原
         */
        void onRestore();

        // 拖动时回调当前缩放比例
        void onDragProgress(float d);

        /**
         * Fired when the downward drag went beyond a tenth of the captured child height.
         */
        void onDismiss();
    }
}
