/*
 * Responds to a missing or expired login by showing a blocking one-button dialog, then relaunching
 * the app or opening the login screen. Both dialog paths store their dialog in the shared dialog
 * field, tagged with the activity it was built for. This lets a repeat request for that same
 * activity be skipped while its dialog is still showing. checkMainPageLoginStatus acts only when
 * UserCenter has no user, while BaseCallBack calls tipSessionFailure and checkSession on server
 * error codes.
 */
package com.welnora.minecloud.manager.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.net.account.SessionCheckRequest;
import com.welnora.minecloud.net.account.LogoutApi;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.main.BootActivity;
import com.welnora.minecloud.ui2.dialog.OneButtonDialog;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.WirelessUtils;

public class UserLoginChecker {
	private static final String TAG = UserLoginChecker.class.getSimpleName();
	private static UserLoginChecker instance;

	private OneButtonDialog dialog;

	private UserLoginChecker() {
	}

	public static UserLoginChecker getInstance() {
		if (instance == null) {
			instance = new UserLoginChecker();
		}
		return instance;
	}

	/**
	 * 用户信息异常对话框
	 */
	private void showUserErrorDialog(final Activity activity) {
		XLLog.logDebug(TAG, "showUserErrorDialog");
		// This dialog is kept in the field and tagged with the activity, so the duplicate
		// check in checkMainPageLoginStatus can see it.
		dialog = new OneButtonDialog(activity);
		dialog.setTag(activity);
		dialog.setLevel(4);
		dialog.setContent(activity.getString(R.string.user_out_login_tips));
		dialog.setBottomText(activity.getString(R.string.confirm));
		dialog.setOnBottomClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				restartApp();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Finishes every tracked activity, then starts the package's launch intent from the
	 * application context, which needs FLAG_ACTIVITY_NEW_TASK; setFlags replaces any flags the
	 * intent had. If no launch intent is found, nothing is started.
	 */
	private void restartApp() {
		XLLog.logDebug(TAG, "restartApp");
		ActivityHolder.getInstance().finishAllActivities();
		Intent intent = AppApplication.getInstance().getPackageManager()
				.getLaunchIntentForPackage("com.welnora.minecloud");
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppApplication.getInstance().startActivity(intent);
		}
	}

	public void checkMainPageLoginStatus(final Activity activity) {
		if (!UserCenter.getInstance().isLogin()) {
			XLLog.logWarn(TAG, "checkMainPageLoginStatus : user not login");
			// Skips the check only when this same activity's dialog is already showing; a dialog
			// for another activity does not block a new one.
			if (dialog == null || !dialog.isShowing() || activity != dialog.getTag()) {
				// When offline, nothing is shown and the check ends after logging.
				if (!WirelessUtils.isActiveNetworkConnected(activity)) {
					XLLog.logDebug(TAG, "network error");
				} else {
					if (TextUtils.isEmpty(CookieManager2.getInstance().getSessionId())) {
						showUserErrorDialog(activity);
					} else {
						SessionCheckRequest.checkSession(new SessionCheckRequest.SessionCallback() {
							@Override
							public void onResult(int errorCode, String msg) {
								// Error code 0 from the session check relaunches the app instead
								// of warning; any other code shows the error dialog on the
								// activity captured by the callback.
								if (errorCode == 0) {
									restartApp();
								} else {
									showUserErrorDialog(activity);
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Asks the server about the session and only logs the answer; no dialog or logout follows from
	 * here.
	 */
	public void checkSession() {
		XLLog.logDebug(TAG, "checkSession");
		if (!TextUtils.isEmpty(CookieManager2.getInstance().getSessionId())) {
			SessionCheckRequest.checkSession(new SessionCheckRequest.SessionCallback() {
				@Override
				public void onResult(int errorCode, String msg) {
					XLLog.logDebug(TAG, "checkSession - onCheckSession : code=" + errorCode + " , msg="
							+ msg);
				}
			});
		}
	}

	/**
	 * 登录态过期提示用户重新登录
	 */
	public boolean tipSessionFailure() {
		// Returns true when a dialog is shown, or one is already showing for the top activity;
		// BaseCallBack uses that to route the response to onFailure.
		XLLog.logWarn(TAG, "tipSessionFailure");
		boolean result = false;

		try {
			// 清空登陆态
			LogoutApi.logout(null);

			// Logout is requested before any check, so it happens even when no dialog follows. A
			// top activity that is not a BaseActivity fails this cast; the exception is caught and
			// false is returned.
			BaseActivity topActivity = (BaseActivity) ActivityHolder
					.getInstance().getTopActivity();
			// No dialog on the login or boot screens; false is returned.
			if (topActivity instanceof LoginAuthCodeActivity
					|| topActivity instanceof BootActivity) {
				return false;
			}

			if (dialog != null && dialog.isShowing()) {
				// 当前页面已在提示，无需重复弹出
				if (topActivity == dialog.getTag()) {
					return true;
				}
				// A dialog left on another activity is closed before the new one replaces it in
				// the field.
				dialog.dismiss();
			}
			dialog = new OneButtonDialog(topActivity);
			dialog.setLevel(4);
			dialog.setTag(topActivity);
			dialog.setContent(topActivity
					.getString(R.string.user_session_outage_tips));
			dialog.setContentGravity(19);
			dialog.setBottomText(topActivity.getString(R.string.confirm));
			dialog.setOnBottomClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// Clears the task and opens the login screen; jumpToLogin does the same
					// without asking.
					ActivityHolder.getInstance().finishAllActivities();
					Intent intent = new Intent(AppApplication.getInstance(), LoginAuthCodeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppApplication.getInstance().startActivity(intent);
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
			result = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Logs out, finishes every activity and opens the login screen at once, with no dialog; any
	 * failure is only logged.
	 */
	public void jumpToLogin() {
		try {
			// 清空登陆态
			LogoutApi.logout(null);

			ActivityHolder.getInstance().finishAllActivities();
			Intent intent = new Intent(AppApplication.getInstance(), LoginAuthCodeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppApplication.getInstance().startActivity(intent);
		} catch (Exception e) {
			XLLog.logError(e.getMessage());
		}
	}
}
