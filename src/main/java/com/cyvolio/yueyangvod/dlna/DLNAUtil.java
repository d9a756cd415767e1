package com.cyvolio.yueyangvod.dlna;

import android.content.Context;
import android.text.TextUtils;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;

/**
 * Starts and stops the search for media renderers (a UPnP control point searched by
 * SearchThread), and turns devices and error codes into text.
 */
public class DLNAUtil {

	private static final String TAG = DLNAUtil.class.getSimpleName();
	private static final String MEDIARENDER = "urn:schemas-upnp-org:device:MediaRenderer:1";

	private static ControlPoint mControlPoint;
	private static SearchThread mSearchThread;

	public static boolean isMediaRenderDevice(Device device) {
		return device != null && MEDIARENDER.equalsIgnoreCase(device.getDeviceType());
	}

	public static synchronized void startDLNAService(Context context) {
		if (mSearchThread != null) {
			return;
		}
		XLLogVod.d(TAG, "startDLNAService");
		mControlPoint = new ControlPoint();
		mSearchThread = new SearchThread(mControlPoint);
		mSearchThread.start();
	}

	/**
	 * The control point stops on a thread of its own, since stopping closes its sockets.
	 */
	public static synchronized void stopDLNAService(Context context) {
		if (mSearchThread == null) {
			return;
		}
		XLLogVod.d(TAG, "stopDLNAService");
		mSearchThread.stopThread();
		mSearchThread = null;
		final ControlPoint controlPoint = mControlPoint;
		mControlPoint = null;
		new Thread() {
			@Override
			public void run() {
				controlPoint.stop();
			}
		}.start();
	}

	/**
	 * The renderer's friendly name, else its manufacturer.
	 */
	public static String formatDeviceName(Context context, Device device) {
		if (device == null) {
			return "";
		}
		String name = device.getFriendlyName();
		return TextUtils.isEmpty(name) ? device.getManufacture() : name;
	}

	/**
	 * The failed step's code: the init code unless it is 200 (OK), then the play code; -1 and -2
	 * stand for no status at all.
	 */
	public static String getDlnaPlayErrorMsgByCode(Context context, int initCode, int playCode) {
		int code = initCode != 200 ? initCode : playCode;
		return context.getString(R.string.vod_dlna_casting_fail_tips_description) + " (" + code + ")";
	}
}
