/*
 * Base state shared by the timer kinds: a repeat interval in milliseconds, a slot index and a
 * callback whose shouldRepeat answer decides, in HandlerTimer's dispatch, whether the timer runs
 * again.
 */
package com.welnora.minecloud.util.timer;

public abstract class AbstractTimer {
    /**
     * The 10 s and -1 defaults are always replaced by the constructor.
     */
    private long interval = 10 * 1000;
    private int index = -1;
    private TimerCallback callback;

    protected AbstractTimer(int index, long interval, TimerCallback callback) {
        super();
        this.setInterval(interval);
        this.setIndex(index);
        this.setCallback(callback);
    }

    public abstract void fire();

    private void setIndex(int index) {
        this.index = index;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    private void setCallback(TimerCallback callback) {
        this.callback = callback;
    }

    public long getInterval() {
        return this.interval;
    }

    public int getIndex() {
        return this.index;
    }

    public TimerCallback getCallback() {
        return this.callback;
    }

    public static interface TimerCallback {
        public boolean shouldRepeat(AbstractTimer timer);
    }
}
