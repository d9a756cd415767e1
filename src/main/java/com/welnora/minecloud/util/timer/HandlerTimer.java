/*
 * Runs timers on one shared background HandlerThread using a fixed table of 64 slots. schedule
 * puts each new timer into the next slot round-robin and posts a message whose what is the slot
 * index. handleMessage calls dispatch, which asks the callback whether to repeat and then either
 * reposts after the interval or cancels. schedule and cancel change slots under the class lock.
 */
package com.welnora.minecloud.util.timer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class HandlerTimer extends AbstractTimer {
    private static final String THREAD_NAME = "simple.alarm";
    private static final int SLOT_COUNT = 64;
    private static HandlerTimer[] slots;
    private static int counter = 0;
    private static HandlerThread thread;
    private static Handler handler;

    protected HandlerTimer(int index, long interval, TimerCallback callback) {
        super(index, interval, callback);
    }

    public static HandlerTimer schedule(long interval, long uptime, TimerCallback callback) {
        synchronized (HandlerTimer.class) {
            initThread();

            int counter = HandlerTimer.counter;
            // Slots are reused in order, so the 65th timer (counter 64, index 0) evicts the first;
            // removeMessages drops the evicted timer's pending message.
            int index = counter % SLOT_COUNT;

            HandlerTimer timer = new HandlerTimer(index, interval, callback);
            if (handler != null) {
                handler.removeMessages(index);
            }
            slots[index] = timer;


            // uptime is only the first delay; repeats use the interval.
            postMessage(index, uptime);

            HandlerTimer.counter++;

            return timer;
        }
    }

    private static void postMessage(int index, long uptime) {
        if (handler != null) {
            if (uptime > 0) {
                handler.sendEmptyMessageDelayed(index, uptime);
            } else {
                handler.sendEmptyMessage(index);
            }
        }
    }

    /**
     * 取消给定的定时器
     * @param timer
     */
    public static void cancel(HandlerTimer timer) {
        synchronized (HandlerTimer.class) {
            if (timer != null) {
                int index = timer.getIndex();
                if (index >= 0 && index < slots.length) {
                    HandlerTimer slotTimer = slots[index];
                    if (slotTimer != null) {
                        // An evicted timer no longer owns its slot, so cancelling it leaves the
                        // newer occupant running.
                        if (slotTimer == timer) {
                            slots[index] = null;
                            if (handler != null) {
                                handler.removeMessages(index);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void dispatch(int index) {
        if (index < 0 || index >= slots.length) {
            return;
        }

        HandlerTimer timer = slots[index];
        if (timer == null) {
            return;
        }

        TimerCallback callback = timer.getCallback();
        if (callback == null) {
            return;
        }

        // The callback runs outside the lock. The slot is rechecked afterwards, so a timer
        // cancelled or replaced during the callback is not reposted.
        if (callback.shouldRepeat(timer)) {
            synchronized (HandlerTimer.class) {
                if (slots[index] == timer) {
                    postMessage(index, timer.getInterval());
                }
            }
        } else {
            cancel(timer);
        }
    }

    private static void initThread() {
        synchronized (HandlerTimer.class) {
            if (slots == null) {
                slots = new HandlerTimer[SLOT_COUNT];
            }

            if (thread == null) {
                thread = new HandlerThread(THREAD_NAME);
            }

            if (!thread.isAlive()) {
                thread.start();
            }

            // getLooper waits until the started thread has a looper, so the handler is bound to
            // the background thread and is created only once.
            if (thread.isAlive() && handler == null) {
                handler = new Handler(thread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        dispatch(msg.what);
                    }
                };
            }
        }
    }

    @Override
    public void fire() {
        cancel(this);
    }
}
