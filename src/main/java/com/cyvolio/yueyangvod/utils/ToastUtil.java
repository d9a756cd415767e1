/*
 * Creates a single instance on first use and shows short toasts with the Application that comes
 * from the data listener of VodManager.
 */
package com.cyvolio.yueyangvod.utils;

import android.widget.Toast;

import com.cyvolio.yueyangvod.common.VodManager;

/**
 * Short toasts shown through the host app's Application.
 */
public class ToastUtil {

	private static ToastUtil mInstance;

	private ToastUtil() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ToastUtil getIntance() {
		if (mInstance == null) {
			mInstance = new ToastUtil();
		}
		return mInstance;
	}

	public void toast(String msg) {
		Toast.makeText(VodManager.getInstance().getAppDataListener().getApplication(), msg, Toast.LENGTH_SHORT).show();
	}
}
