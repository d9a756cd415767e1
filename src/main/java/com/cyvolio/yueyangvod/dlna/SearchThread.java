/*
 * Runs a background loop that keeps a UPnP ControlPoint discovering devices. Until start() reports
 * success, each pass stops and restarts the control point; after that, each pass sends a search().
 * Between passes the thread waits with a backoff keyed on mSearchTimes. Device add and remove
 * callbacks, registered in the constructor, go to the DLNAContainer singleton. awake() cuts a wait
 * short, setSearcTimes moves the backoff counter, and stopThread ends the loop.
 */
package com.cyvolio.yueyangvod.dlna;

import com.cyvolio.yueyangvod.utils.XLLogVod;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

public class SearchThread extends Thread {

    private static final String TAG = "SearchThread";
    /**
     * Wait lengths in milliseconds: 3 seconds, 15 seconds and one hour.
     */
    private static final int mFastInternalTime = 3 * 1000;
    private static final int mNormalInternalTime = 15 * 1000;
    private static final int mSlowInternalTime = 60 * 60 * 1000;

    /**
     * Thresholds on mSearchTimes that move the wait from fast to normal to slow.
     */
    private static final int mFastRetryCount = 3;
    private static final int mNormalRetryCount = 6;

    private int mSearchTimes;
    private ControlPoint mControlPoint;
    private volatile boolean mRunning = true;
    private boolean mStartComplete;

    private DeviceChangeListener mDeviceChangeListener = new DeviceChangeListener() {

        @Override
        public void deviceAdded(Device dev) {
            XLLogVod.d(TAG, "control point add a device..." + dev.getDeviceType() + dev.getFriendlyName());
            DLNAContainer.getInstance().addDevice(dev);
        }

        @Override
        public void deviceRemoved(Device dev) {
            XLLogVod.d(TAG, "control point remove a device");
            DLNAContainer.getInstance().removeDevice(dev);
        }
    };

    public SearchThread(ControlPoint controlPoint) {
        mControlPoint = controlPoint;
        mControlPoint.addDeviceChangeListener(mDeviceChangeListener);
    }

    private void searchDevices() {
        try {
            // A failed start leaves the flag false, so the next pass stops and tries start() again
            // instead of searching.
            if (mStartComplete) {
                mControlPoint.search();
                XLLogVod.d(TAG, "controlpoint search...");
            } else {
                mControlPoint.stop();
                boolean result = mControlPoint.start();
                XLLogVod.d(TAG, "controlpoint start:" + result);
                if (result) {
                    mStartComplete = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shares the monitor with awake() and setSearcTimes. Checking mRunning under the lock
        // means a stopThread() that runs before this point skips the wait, and one that runs
        // during it wakes the wait through notifyAll.
        synchronized (this) {
            if (!mRunning) {
                return;
            }
            try {
                // The counter is raised before it is compared. Passes 1–2 wait 3 s, passes 3–5
                // wait 15 s, and pass 6 onward waits one hour, until setSearcTimes lowers the
                // count.
                mSearchTimes++;
                XLLogVod.i("DLNAService", "searchDevices().....mSearchTimes : " + mSearchTimes + "");
                if (mSearchTimes >= mNormalRetryCount) {
                    wait(mSlowInternalTime);
                } else if (mSearchTimes >= mFastRetryCount) {
                    wait(mNormalInternalTime);
                } else {
                    wait(mFastInternalTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void awake() {
        synchronized (this) {
            this.notifyAll();
        }
    }

    @Override
    public void run() {
        // The loop also ends when no control point was given.
        while (mRunning && mControlPoint != null) {
            searchDevices();
        }
    }

    /**
     * Setting a lower count, such as 0, brings back the short intervals from the next pass. The
     * current wait keeps running unless awake() is also called.
     */
    public synchronized void setSearcTimes(int times) {
        XLLogVod.i("DLNAService", "setSearcTimes : " + times + "");
        mSearchTimes = times;
    }

    public void stopThread() {
        mRunning = false;
        awake();
    }
}
