/*
 * Keeps a queue of snack bar messages posted on the EventBus and shows them one at a time on every
 * registered host view. The singleton registers itself with the default EventBus when created, so
 * onEventMainThread gets each SnackBarMessage on the main thread, appends it to pendingMessages
 * and calls showNextMessage. showNextMessage takes the head of the queue only when nothing is
 * showing, binds it to all hosts and schedules hideViews after five seconds; the dismiss callback
 * clears showing and calls showNextMessage again to drain the queue. Hosts join and leave through
 * register and unregister, and showing and hiding slide across the screen width when
 * animationEnabled is set.
 */
package com.welnora.minecloud.manager.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.util.ScreenUtils2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过EventBus接收{@link SnackBarMessage}并依次显示SnackBar
 */
public class SnackBarManager {

    /**
     * Created on the first getInstance call.
     */
    private static SnackBarManager instance;

    /**
     * Time in milliseconds a message stays on screen before the delayed task in showNextMessage
     * hides it: 5000 ms, five seconds.
     */
    private static final long autoHideDelay = 5000L;
    /**
     * Length in milliseconds of each slide-in and slide-out animation.
     */
    private static final long animDuration = 300L;
    /**
     * Host views that receive every message; created on the first register, so it can be null
     * until then, and each reader checks for that.
     */
    private List<SnackBarHost> viewHolders;
    /**
     * FIFO of messages not yet shown: enqueueMessage appends at the end and showNextMessage
     * removes index 0.
     */
    private List<SnackBarMessage> pendingMessages;
    /**
     * True from binding a message until its timed hide finishes; while set, showNextMessage will
     * not bind a second message over the first.
     */
    private boolean showing;

    /**
     * 是否使用滑动显示动画
     */
    private boolean animationEnabled = true;

    /**
     * Because registration happens here, the manager only receives events after getInstance has
     * been called at least once.
     */
    private SnackBarManager() {
        EventBus.getDefault().register(this);
    }

    public static SnackBarManager getInstance() {
        if (instance == null) {
            instance = new SnackBarManager();
        }
        return instance;
    }

    /**
     * 隐藏当前显示的SnackBar
     *
     * @param callback 完成后的回调
     */
    private void hideViews(final DismissCallback callback) {
        // With no hosts there is nothing to animate, so the callback fires at once; otherwise
        // showing would stay true and the queue would stall.
        if (viewHolders == null || viewHolders.isEmpty()) {
            if (callback != null) {
                callback.onDismissed();
            }
            return;
        }

        // Counter kept in a one-element array so the anonymous listeners can decrement it; the
        // callback fires only when the last host finishes, e.g. with 3 hosts it runs on the third
        // decrement, not the first.
        final int[] remaining = {viewHolders.size()};

        for (final SnackBarHost view : viewHolders) {
            if (animationEnabled) {
                // Slides the layout from 0 to a full screen width to the right, which moves it off
                // screen.
                ValueAnimator animator = ValueAnimator.ofFloat(0, ScreenUtils2.screenWidth(view.getHostActivity()));
                animator.setDuration(animDuration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        view.getSnackLayout().setTranslationX(value);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Resets translation after hiding so the view is back at its layout
                        // position for the next show.
                        view.getSnackLayout().setTranslationX(0);
                        view.getSnackLayout().setVisibility(View.GONE);
                        if (callback != null && --remaining[0] == 0) {
                            callback.onDismissed();
                        }
                    }
                });
                animator.setTarget(view.getSnackLayout());
                animator.start();
            } else {
                // Without animation the hide completes at once, so the last host in this loop
                // triggers onDismissed before hideViews returns.
                view.getSnackLayout().setVisibility(View.GONE);
                if (callback != null && --remaining[0] == 0) {
                    callback.onDismissed();
                }
            }
        }
    }

    /**
     * Creates the queue on first use.
     */
    private void enqueueMessage(SnackBarMessage message) {
        if (pendingMessages == null) {
            pendingMessages = new ArrayList<>();
        }
        pendingMessages.add(message);
    }

    /**
     * 显示下一个SnackBar
     */
    private void showNextMessage() {
        // Nothing to show; this is also where the chain of calls from the dismiss callback ends
        // once the queue is empty.
        if (pendingMessages == null || pendingMessages.isEmpty()) {
            return;
        }
        // A message is on screen; the new one stays queued and is picked up by the dismiss
        // callback of the current one.
        if (showing) {
            return;
        }

        // Removing index 0 keeps messages in arrival order.
        final SnackBarMessage message = pendingMessages.remove(0); // 显示队列中的消息
        bindMessage(message);
        // Set even when bindMessage found no hosts, so such a message still holds the queue until
        // its timed hide runs.
        showing = true;

        // Posted to the main handler, so the hide and the chained showNextMessage run on the main
        // thread after autoHideDelay.
        AppApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideViews(new DismissCallback() {
                    @Override
                    public void onDismissed() {
                        showing = false;
                        showNextMessage(); // 显示队列中缓存的其他SnackBar
                    }
                });
            }
        }, autoHideDelay);
    }

    /**
     * Writes one message into all hosts, so every registered screen shows the same text and action
     * together.
     */
    private void bindMessage(final SnackBarMessage message) {
        if (viewHolders == null || viewHolders.isEmpty()) {
            return;
        }

        for (final SnackBarHost holder : viewHolders) {
            holder.getMessageView().setText(message.message2);
            // The action label is hidden when actionText is null or empty, so a message without an
            // action shows only its text.
            if (TextUtils.isEmpty(message.actionText)) {
                holder.getActionView().setVisibility(View.GONE);
            } else {
                holder.getActionView().setVisibility(View.VISIBLE);
                holder.getActionView().setText(message.actionText);
            }
            // The whole layout is clickable, not just the action view; a click calls the message
            // listener if there is one and then hides all hosts with no callback.
            holder.getSnackLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.actionListener != null) {
                        message.actionListener.onAction(v, holder);
                    }
                    hideViews(null);
                }
            });
            holder.getSnackLayout().setVisibility(View.VISIBLE);

            if (animationEnabled) {
                // Starts one screen width to the left and slides to 0, so the bar enters from the
                // left edge; hideViews later moves it out to the right.
                ValueAnimator animator = ValueAnimator.ofFloat(-ScreenUtils2.screenWidth(holder.getHostActivity()), 0);
                animator.setDuration(animDuration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        holder.getSnackLayout().setTranslationX(value);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Makes sure the layout ends exactly at its resting position.
                        holder.getSnackLayout().setTranslationX(0);
                    }
                });
                animator.setTarget(holder.getSnackLayout());
                animator.start();
            }
        }
    }

    /**
     * 将View绑定到管理器中
     */
    public void register(SnackBarHost view) {
        // Null hosts are ignored.
        if (view == null) return;
        if (viewHolders == null) {
            viewHolders = new ArrayList<>();
        }
        // contains uses equals, so registering the same host twice keeps one entry and it gets
        // each message once.
        if (!viewHolders.contains(view)) {
            viewHolders.add(view);
        }
    }

    /**
     * 将View从管理器中移除
     */
    public void unregister(SnackBarHost view) {
        if (view == null) return;
        // Removing before any register does nothing, since the list is still null.
        if (viewHolders != null) {
            viewHolders.remove(view);
        }
    }

    /**
     * 执行在主线程中
     */
    public void onEventMainThread(SnackBarMessage message) {
        // EventBus calls this by its method name for each posted SnackBarMessage; because the
        // message is queued before the show attempt, one that arrives while another is visible
        // waits its turn.
        enqueueMessage(message);
        showNextMessage();
    }

    /**
     * Lets hideViews report when every host has finished hiding.
     */
    private interface DismissCallback {
        void onDismissed();
    }

    /**
     * Implemented by a screen that holds a snack bar layout; the manager sets text, visibility,
     * click handling and translation through these views and uses the activity only to measure
     * screen width.
     */
    public interface SnackBarHost {
        View getSnackLayout();

        TextView getMessageView();

        TextView getActionView();

        BaseActivity getHostActivity();
    }
}
