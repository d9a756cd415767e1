/*
 * Wraps one SharedPreferences file behind typed get and set overloads, and keeps the device unique
 * id in that file and in a uuid.txt copy under the app path. init must run before any other call,
 * because every read and write goes through the stored context.
 */
package com.cyvolio.yueyangvod.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvolio.yueyangvod.VodApplication;
import com.cyvolio.yueyangvod.utils.FileUtil;

public class XLDeviceConfigure {
	private Context mContext = null;
	private static XLDeviceConfigure mInstance = null;

	private XLDeviceConfigure() {
	}

	public static XLDeviceConfigure getInstance() {
		if (mInstance == null) {
			synchronized (XLDeviceConfigure.class) {
				if (mInstance == null) {
					mInstance = new XLDeviceConfigure();
				}
			}
		}
		return mInstance;
	}

	public void init(Context context) {
		// Keeps the application context, so no Activity is held by this singleton.
		mContext = context.getApplicationContext();
	}

	private SharedPreferences getSharedPreferences(String file_name, int modle) {
		return mContext.getSharedPreferences(file_name, modle);
	}

	private SharedPreferences getSharedPreferences() {
		// The file name is the class's full name plus "_Normal", opened with MODE_MULTI_PROCESS.
		return getSharedPreferences(XLDeviceConfigure.class.getName() + "_Normal", Context.MODE_MULTI_PROCESS);
	}

	public void setData(String name, int value) {
		// commit writes synchronously and returns whether it succeeded; that result is ignored by
		// every setter.
		getSharedPreferences().edit().putInt(name, value).commit();
	}

	public void setData(String name, long value) {
		getSharedPreferences().edit().putLong(name, value).commit();
	}

	public void setData(String name, String value) {
		getSharedPreferences().edit().putString(name, value).commit();
	}

	public void setData(String name, boolean value) {
		getSharedPreferences().edit().putBoolean(name, value).commit();
	}

	public String getData(String name, String defaults) {
		return getSharedPreferences().getString(name, defaults);
	}

	public int getData(String name, int defaults) {
		return getSharedPreferences().getInt(name, defaults);
	}

	public long getData(String name, long defaults) {
		return getSharedPreferences().getLong(name, defaults);
	}

	public boolean getData(String name, boolean defaults) {
		return getSharedPreferences().getBoolean(name, defaults);
	}

	public void setMobileUniqueId(String value) {
		getSharedPreferences().edit().putString("deviceuniqueid", value).commit();
		// Also writes the id to uuid.txt, so a copy exists outside the preference file.
		FileUtil.writeStrToFile(value, VodApplication.mAppPath + "/uuid.txt");
	}

	public String getMobileUniqueId() {
		// The preference is read first and the file is read only when it is empty; a value found
		// in the file is written back through setMobileUniqueId. When both are empty, or readFile
		// returns null, the result is "".
		String uniqueid = getSharedPreferences().getString("deviceuniqueid", "");
		if (TextUtils.isEmpty(uniqueid)) {
			uniqueid = FileUtil.readFile(VodApplication.mAppPath + "/uuid.txt");
			if (TextUtils.isEmpty(uniqueid)) {
				uniqueid = "";
			} else {
				setMobileUniqueId(uniqueid);
			}
		}
		return uniqueid;
	}
}
