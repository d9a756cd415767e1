/*
 * Keeps the signed-in user's profile in memory and stores user data on the device. The profile set
 * through setUserInfo drives isLogin, getUserId and the account getters. The account and device
 * cache methods use the user id to build their file names. Phone number and area code go to the
 * "user" preferences as Base64 text, while the two cache files hold AES-encrypted, Base64-encoded
 * text under an account directory in the app's files dir.
 */
package com.welnora.minecloud.manager.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.event.IndexHolder;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.util.AesHelper;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.Md5Utils;
import com.welnora.minecloud.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class UserCenter {
	public static final String TAG = UserCenter.class.getSimpleName();

	private static UserCenter instance;

	/**
	 * Null means signed out; isLogin, getUserId, getPhoneArea and getAccount all branch on it.
	 */
	private UserInfo userInfo;

	public static class LoginEvent extends ApiResponse {
	}

	public static class AccountEvent extends ApiResponse {
	}

	public static class MessageEvent extends ApiResponse {
		public String userId;

		public MessageEvent(String value) {
			this.userId = value;
		}
	}

	public static class LogoutEvent extends ApiResponse {
	}

	private static final String PREF_NAME = "user";

	private static final String PHONE_KEY = "phone";
	public static final String PHONE_AREA_KEY = "phone_area";

	private static final String CHARSET_UTF8 = "UTF-8";
	private static final String ACCOUNT_DIR = "account";
	// 用户账户缓存文件名 /user_md5(id)
	private static final String USER_FILE_PREFIX = "/user_";
	// 设备信息缓存文件名 /device_md5(id)
	private static final String DEVICE_FILE_PREFIX = "/device_";

	private UserCenter() {
	}

	public static UserCenter getInstance() {
		if (instance == null) {
			instance = new UserCenter();
		}
		return instance;
	}

	public void postStatus(int code) {
		EventBus.getDefault().post(new IndexHolder(code));
	}

	/**
	 * Null is accepted and makes isLogin false. The field is assigned before the backup service is
	 * notified, so any read of getUserInfo during that notification sees the new value.
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;

		// 同步账号给备份服务
		BackupServiceNotification.getInstance().sendUserInfo();
	}

	public void savePhone(String value) {
		try {
			final SharedPreferences accotunt = AppApplication.getInstance()
					.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// Stored as Base64 of the UTF-8 bytes, which getSavedPhone reverses. A null value
			// throws here; the exception is only printed and the old entry stays.
			value = Base64.encodeToString(value.getBytes(CHARSET_UTF8),
					Base64.DEFAULT);
			accotunt.edit().putString(PHONE_KEY, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void savePhoneArea(String value) {
		try {
			final SharedPreferences account = AppApplication.getInstance()
					.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			value = Base64.encodeToString(value.getBytes(CHARSET_UTF8),
					Base64.DEFAULT);
			account.edit().putString(PHONE_AREA_KEY, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isLogin() {
		return userInfo != null;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Writes only when info is non-empty and a user with a non-empty id is set; otherwise nothing
	 * happens. The file is account/user_ plus the MD5 hex of the user id. It holds the UTF-8 text
	 * encrypted with the default AES key, then Base64-encoded. Any failure is printed and
	 * swallowed.
	 */
	public void saveAccountCache(String info) {
		try {
			if (TextUtils.isEmpty(info) != true) {
				if (isLogin() && !TextUtils.isEmpty(getUserId())) {
					File file = new File(AppApplication.getInstance()
							.getFilesDir(), ACCOUNT_DIR + USER_FILE_PREFIX
							+ Md5Utils.md5Hex(getUserId()));
					info = Base64.encodeToString(
							AesHelper.encryptWithDefaultKey(info
									.getBytes(CHARSET_UTF8)), Base64.DEFAULT);
					FileUtils.writeStringToFile(file, info, CHARSET_UTF8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getUserId() {
		return userInfo != null ? userInfo.userId : "";
	}

	/**
	 * Same rules and encoding as saveAccountCache, but the name uses the device_ prefix, so each
	 * user's two caches sit side by side.
	 */
	public void saveDeviceCache(String info) {
		try {
			if (TextUtils.isEmpty(info) != true) {
				if (isLogin() && !TextUtils.isEmpty(getUserId())) {
					File file = new File(AppApplication.getInstance()
							.getFilesDir(), ACCOUNT_DIR + DEVICE_FILE_PREFIX
							+ Md5Utils.md5Hex(getUserId()));
					info = Base64.encodeToString(
							AesHelper.encryptWithDefaultKey(info
									.getBytes(CHARSET_UTF8)), Base64.DEFAULT);

					FileUtils.writeStringToFile(file, info, CHARSET_UTF8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to the application's country code when no user is set or the user's area is null
	 * or empty.
	 */
	public String getPhoneArea() {
		return userInfo != null && !TextUtils.isEmpty(userInfo.phone_area) ? userInfo.phone_area
				: AppApplication.getCountryCode();
	}

	// 返回账号名
	public String getAccount() {
		String account = "";
		if (userInfo != null) {
			// Only an accountType equal to UserInfo.ACCOUNT_TYPY_MAIL returns the mail field; any
			// other value, null included, returns the phone field.
			account = UserInfo.ACCOUNT_TYPY_MAIL
					.equals(userInfo.accountType) ? userInfo.mail
					: userInfo.phone;
		}
		return account;
	}

	public String getMaskedAccount() {
		String account = "";
		try {
			String phone = getAccount();
			// Keeps the first three characters and everything from index seven on, so 12345678901
			// becomes 123****8901. An account shorter than seven characters throws, which is
			// caught, and the empty string is returned.
			phone = phone.substring(0, 3) + "****" + phone.substring(7);
			return phone;
		} catch (Exception e) {
		}
		return account;
	}

	public SharedPreferences getPrefs() {
		return PreferenceUtils.getPreferences(PREF_NAME);
	}

	public String getSavedPhone() {
		String phone = "";
		try {
			final SharedPreferences account = AppApplication.getInstance()
					.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// A missing key decodes the empty default to an empty string; text that is not valid
			// Base64 throws and is printed, leaving the empty result.
			phone = new String(Base64.decode(
					account.getString(PHONE_KEY, ""), Base64.DEFAULT),
					CHARSET_UTF8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phone;
	}

	public String getSavedPhoneArea() {
		String phone = "";
		try {
			final SharedPreferences account = AppApplication.getInstance()
					.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			phone = new String(Base64.decode(account.getString(PHONE_AREA_KEY,
					""), Base64.DEFAULT), CHARSET_UTF8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phone;
	}

	/**
	 * Only posts status 0; the in-memory user and the cache files are left as they are.
	 */
	public void logout() {
		postStatus(0);
	}

	public String readAccountCache() {
		try {
			// The ids come from the cookie store, not from userInfo, so the account cache can be
			// read before setUserInfo is called, as long as both ids are non-empty.
			String userId = CookieManager2.getInstance().getUserId();
			String sessionId = CookieManager2.getInstance().getSessionId();
			if (TextUtils.isEmpty(userId) != true
					&& TextUtils.isEmpty(sessionId) != true) {
				File file = new File(AppApplication.getInstance().getFilesDir(),
						ACCOUNT_DIR + USER_FILE_PREFIX
								+ Md5Utils.md5Hex(userId));
				// A missing file, bad Base64 or a failed decrypt throws, is printed, and the
				// method returns null, as it does when either id is empty.
				String info = FileUtils.readFileToString(file, CHARSET_UTF8);
				info = new String(AesHelper
						.decryptWithDefaultKey(Base64.decode(info,
								Base64.DEFAULT)), CHARSET_UTF8);
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String readDeviceCache() {
		try {
			// Unlike readAccountCache, this needs the in-memory user, so it returns null until
			// setUserInfo has supplied a user with an id.
			if (isLogin() && !TextUtils.isEmpty(getUserId())) {
				File file = new File(AppApplication.getInstance().getFilesDir(),
						ACCOUNT_DIR + DEVICE_FILE_PREFIX
								+ Md5Utils.md5Hex(getUserId()));
				String info = FileUtils.readFileToString(file, CHARSET_UTF8);
				info = new String(AesHelper
						.decryptWithDefaultKey(Base64.decode(info,
								Base64.DEFAULT)), CHARSET_UTF8);
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void clearAccountCache() {
		try {
			// Removes the whole account directory under both the files dir and the cache dir, so
			// every user's caches go, not only the current user's.
			FileUtils.deleteRecursively(new File(AppApplication.getInstance()
					.getFilesDir(), ACCOUNT_DIR));
			FileUtils.deleteRecursively(new File(AppApplication.getInstance()
					.getCacheDir(), ACCOUNT_DIR));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
