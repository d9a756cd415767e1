/*
 * Reads the device's drawer status bits, reduces them to a four-state disk scan status, and posts
 * a `DrawerStatusEvent` on EventBus after every response. `refreshStatus` makes the first call
 * start a retrying poll: while the scan is pending or busy, it re-requests every 5 s on the main
 * handler. The loop ends when the status becomes idle or finished, which clears `hasRequested`.
 * Calls made while the loop runs make single requests that do not reschedule. A change from
 * scanning to finished posts the event with `notifyFinished` set.
 */
package com.welnora.minecloud.device.manager;

import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetDrawerStatusRequest;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

/**
 * 获取抽屉状态，并控制设备扫描状态
 */
public class DrawerStatusManager {

	public static final int STATUS_IDLE = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_BUSY = 5;
	public static final int STATUS_FINISHED = 10;
	private static final long RETRY_DELAY_MS = 5000;
	private static final String TAG = DrawerStatusManager.class.getSimpleName();
	/**
	 * True while a retrying poll loop is active; set by `refreshStatus` and cleared only by that
	 * loop on an idle or finished reading.
	 */
	private boolean hasRequested;
	/**
	 * 硬盘Health Check 扫描状态
	 * 0 - 未进行过扫描
	 * 1 - 扫描已触发还未开始
	 * 5 - 扫描进行中
	 * 10 - 扫描已完成
	 */
	private int scanStatus = STATUS_IDLE;

	/**
	 * Raw `fdrawer` bits from the last successful response, or -1 after a failed one.
	 */
	public int drawerStatus = -1;

	private DrawerStatusManager() {
	}

	public static DrawerStatusManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private void requestDrawerStatus(final boolean retry) {
		DevGetDrawerStatusRequest.getDrawerStatus(new DevGetDrawerStatusRequest.DrawerStatusCallback() {
			@Override
			public void onResult(int rtn, String value, DevGetDrawerStatusRequest.MyResponse response) {
				// True when the state before this response was idle or finished, so a finished
				// reading counts as new only if the prior state was scanning.
				boolean previous = !isScanning();

				if (rtn == 0 && response != null) {
					drawerStatus = response.fdrawer;
					if (response.fdrawer == DevGetDrawerStatusRequest.MyResponse.STATUS_INIT) {
						scanStatus = STATUS_IDLE;
					} else {
						// Any of the five scan-stage bits set means busy; with none set, the mount
						// bit means pending, and otherwise the scan is finished.
						if ((response.fdrawer & DevGetDrawerStatusRequest.MyResponse.STATUS_SCAN_BASIS) == 0 && (response.fdrawer & DevGetDrawerStatusRequest.MyResponse.STATUS_VIDEO_LEN) == 0
								&& (response.fdrawer & DevGetDrawerStatusRequest.MyResponse.STATUS_IMG_TIME) == 0 && (response.fdrawer & DevGetDrawerStatusRequest.MyResponse.STATUS_CREAT_TAG) == 0
								&& (response.fdrawer & DevGetDrawerStatusRequest.MyResponse.STATUS_DATA_CHECK) == 0) {
							if ((response.fdrawer & DevGetDrawerStatusRequest.MyResponse.STATUS_MOUNT) != 0) {
								scanStatus = STATUS_PENDING;
							} else {
								scanStatus = STATUS_FINISHED;
							}
						} else {
							scanStatus = STATUS_BUSY;
						}
					}
				} else {
					// A nonzero code or a null response counts as idle, which also ends a retry
					// loop.
					drawerStatus = -1;
					scanStatus = STATUS_IDLE;
				}
				XLLog.d(TAG, "DevGetDrawerStatusRequest.getDrawerStatus status=" + response + " ; scanStatus=" + scanStatus);
				switch (scanStatus) {
					case STATUS_IDLE:
					case STATUS_FINISHED:
						if (retry) {
							hasRequested = false;
						}
						//当硬件检测完成时，设置这个值为true，其它都为false；
						if (previous == false && scanStatus == STATUS_FINISHED) {
							EventBus.getDefault().post(new DrawerStatusEvent(true));
						} else {
							EventBus.getDefault().post(new DrawerStatusEvent());
						}
						break;
					default:
						// Single requests made with retry false never reschedule, so only the loop
						// started by `refreshStatus` keeps polling.
						if (retry) {
							AppApplication.getMainHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									requestDrawerStatus(retry);
								}
							}, RETRY_DELAY_MS);
						}
						EventBus.getDefault().post(new DrawerStatusEvent());
						break;
				}
			}
		});
	}

	public boolean isScanning() {
		return scanStatus == STATUS_IDLE || scanStatus == STATUS_FINISHED ? false : true;
	}

	public void refreshStatus() {
		// While a loop is running, further calls only fetch once, which avoids stacking a second 5
		// s loop.
		if (hasRequested) {
			requestDrawerStatus(false);
		} else {
			hasRequested = true;
			requestDrawerStatus(true);
		}
	}

	public static class DrawerStatusEvent extends ApiResponse {
		public boolean notifyFinished = false;

		public DrawerStatusEvent() {
		}

		public DrawerStatusEvent(boolean notify) {
			notifyFinished = notify;
		}
	}

	private static class InstanceHolder {
		private static final DrawerStatusManager INSTANCE = new DrawerStatusManager();
	}
}
