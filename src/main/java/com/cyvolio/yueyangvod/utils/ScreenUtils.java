package com.cyvolio.yueyangvod.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen size and the brightness of one activity's window, on the system scale 0..255.
 */
public class ScreenUtils {

	private static final String TAG = ScreenUtils.class.getSimpleName();

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * The window's own brightness when one is set, else the system setting.
	 */
	public static int getScreenBrightness(Activity activity) {
		float brightness = activity.getWindow().getAttributes().screenBrightness;
		if (brightness >= 0) {
			return (int) (brightness * 255);
		}
		try {
			return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			XLLogVod.e(TAG, "getScreenBrightness " + e.getMessage());
			return 255;
		}
	}

	/**
	 * Sets the brightness of this activity's window only; the system setting stays.
	 */
	public static void setScreenBrightness(int brightness, Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness / 255.0f;
		activity.getWindow().setAttributes(lp);
	}
}
