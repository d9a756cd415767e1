package com.cyvolio.yueyangvod.utils;

import com.cyvolio.yueyangvod.common.VodManager;

/**
 * The module's log: every line goes to the host app's log through AppDataListener.xlLog, with the
 * level as "v", "d", "i", "w" or "e".
 */
public class XLLogVod {

	private static final String TAG = XLLogVod.class.getSimpleName();

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void v(String tag, String msg) {
		VodManager.getInstance().getAppDataListener().xlLog("v", tag, msg);
	}

	public static void d(String tag, String msg) {
		VodManager.getInstance().getAppDataListener().xlLog("d", tag, msg);
	}

	public static void i(String tag, String msg) {
		VodManager.getInstance().getAppDataListener().xlLog("i", tag, msg);
	}

	public static void w(String tag, String msg) {
		VodManager.getInstance().getAppDataListener().xlLog("w", tag, msg);
	}

	public static void e(String tag, String msg) {
		VodManager.getInstance().getAppDataListener().xlLog("e", tag, msg);
	}

	/**
	 * Trace lines are logged at verbose level.
	 */
	public static void t(String tag, String msg) {
		v(tag, msg);
	}
}
