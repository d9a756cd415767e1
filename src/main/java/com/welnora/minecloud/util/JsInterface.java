/*
 * Exposes native app features to script running in a WebView, through methods marked with
 * @JavascriptInterface. Getter methods return a string or number directly, and most also have an
 * overload that takes a callback name and sends the same value as a MSG_JS_NORMAL message instead.
 * Other calls pack their arguments into a Bundle under "text", "texts" and "callback", and send it
 * with one of the MSG_JS_* codes so a MessageListener can act on the page. Work that must run on
 * the handler's thread (starting screens, changing FeatureManager flags and notifying its
 * listeners) is posted to mHandler as a Runnable. The activity constructor builds a MessageHandler
 * on the main looper, and that handler holds its listener weakly.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import rx.Observable;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseEntity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.manager.UserPluginManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.manager.user.UserLoginChecker;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.GetBoxSpaceRequest;
import com.welnora.minecloud.net.cloudstorage.CreateUploadTaskRequest;
import com.welnora.minecloud.net.corestat.LogReportRequest;
import com.welnora.minecloud.net.corestat.LogReportResponse;
import com.welnora.minecloud.ui.cadd.list.CloudAddListActivity;
import com.welnora.minecloud.ui.cadd.main.CloudAddActivity;
import com.welnora.minecloud.ui.cstorage.backup.BackupPathChoiceActivity;
import com.welnora.minecloud.ui.cstorage.list.CloudStorageTaskListActivity;
import com.welnora.minecloud.ui.cstorage.regain.ShowRegainActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.ui.upload.selectalbum.FileAlbumListActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Action1;

/**
 * Bridge object handed to a WebView; WebView calls its annotated methods on a thread other than
 * the main one, which is why UI work goes through mHandler.
 */
@SuppressWarnings("unused")
public final class JsInterface extends BaseEntity {
	private static final String TAG = JsInterface.class.getSimpleName();
	
	public static final String NAME_SPACE = "mc";
	
	/**
	 * Message codes placed in Message.what; each value is distinct so the listener can switch on
	 * it.
	 */
	public static final int MSG_JS_OPEN_SCAN_CODE = 1001;
	public static final int MSG_JS_CLOSE_SCAN_CODE = 1002;
	public static final int MSG_JS_SET_RIGHT_BUTTON = 1003;
	public static final int MSG_JS_NORMAL = 1004;

	public static final int MSG_JS_SET_NAVIGATION_BAR_COLOR = 1005;
	public static final int MSG_JS_SET_NAVIGATION_BAR_TITLE = 1006;
	public static final int MSG_JS_SET_NAVIGATION_BAR_HIDDEN = 1007;
	public static final int MSG_JS_SET_CAN_GO_BACK = 1008;
	
	public static final int MSG_JS_CALL_OTC_PAY = 1009;
	public static final int MSG_JS_OPEN_FILE_SELECT_CODE = 1010;
	public static final int MSG_JS_CLOSE_WEB_VIEW = 1011;

	public static final int MSG_JS_JUMPTO_DISK_SETTING = 1012;

	/**
	 * Target of every message and posted Runnable. The sendToTarget overloads do nothing when this
	 * is null.
	 */
	private Handler mHandler;
	
	/**
	 * Set only by the two-argument constructor and left null otherwise; it is passed on to upload,
	 * login-check and web-page screens, and openSiteInBrowser returns early without it.
	 */
	private BaseActivity mActivity;
	
	/**
	 * The caller's handler decides which thread receives messages and runs posted work.
	 */
	public JsInterface(Handler handler){
		mHandler = handler;
	}
	
	/**
	 * Messages and posted Runnables run on the main thread, and the listener is reached through a
	 * weak reference held by MessageHandler.
	 */
	public JsInterface(BaseActivity activity, MessageListener messageListener) {
		mActivity = activity;
		mHandler = new MessageHandler(Looper.getMainLooper(), messageListener);
	}

	private static final int MSG_JS_BASE = 1000;
	
	/**
	 * Sends only the code, with no Bundle attached.
	 */
	private void sendToTarget(int what){
		if (mHandler != null) {
			mHandler.obtainMessage(what).sendToTarget();
		}
	}

	/**
	 * Puts a single string under "text"; the navigation-bar and back-button calls use this form.
	 */
	private void sendToTarget(int what,String text){
		if(mHandler == null){
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		Message msg = mHandler.obtainMessage(what);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Puts a string array under "texts" and the callback name under "callback"; only callOtcPay
	 * uses this form.
	 */
	private void sendToTarget(int what,String[] text, String callback){
		if(mHandler == null){
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putStringArray("texts", text);
		bundle.putString("callback", callback);
		Message msg = mHandler.obtainMessage(what);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Main reply path: the value goes under "text" and the script's callback name under
	 * "callback".
	 */
	private void sendToTarget(int what,String text, String callback){
		if(mHandler == null){
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		bundle.putString("callback", callback);
		Message msg = mHandler.obtainMessage(what);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * 检查session是否有效
	 */
	@JavascriptInterface
	public void checkSession() {
		UserLoginChecker.getInstance().checkSession();
    }

	/**
	 * 关闭扫描界面
	 */
	@JavascriptInterface
	public void closeScanCode() {
		sendToTarget(MSG_JS_CLOSE_SCAN_CODE);
	}
	 
	/**
	 * 关闭webview
	 */
	@JavascriptInterface
	public void closeWebView() {
		sendToTarget(MSG_JS_CLOSE_WEB_VIEW);
	}
	
	/**
	 * 创建上传任务
	 */
	@JavascriptInterface
	public void createUploadTask() {
		// Posted so the upload starts on the handler's thread; mActivity is null if the Handler
		// constructor was used.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				CreateUploadTaskRequest.startUpload(mActivity, 1);
			}
		});
	}

	/**
	 * 通知app显示助手未完成的任务数
	 */
	@JavascriptInterface
	public void enterApphelpHandler(final String unReadNum) {
		// Example: "3" sets activeTaskCount to 3 and notifies listeners. Null or empty input
		// changes nothing. A non-numeric value throws NumberFormatException, which is caught and
		// logged, leaving the count as it was.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call enterApphelpHandler() unReadNum= " + unReadNum);
				try {
					if(!StringUtil2.isEmpty(unReadNum)) {
						FeatureManager.activeTaskCount = Integer.valueOf(unReadNum);
						FeatureManager.getInstance().notifyListeners();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 前端通知成功进入消息中心，反馈红点
	 */
	@JavascriptInterface
	public void enterMessageCenterHandler() {
		// This overload clears the uploading flag unconditionally; the boolean overload below does
		// so only when success is true.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call enterMessageCenterHandler() success");

				FeatureManager.uploading = false;
				FeatureManager.getInstance().notifyListeners();
			}
		});
	}
	
	/**
	 * 前端通知成功进入消息中心，反馈红点
	 */
	@JavascriptInterface
	public void enterMessageCenterHandler(final boolean success) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call enterMessageCenterHandler() success = " + success);
				
				if (success) {
					FeatureManager.uploading = false;
					FeatureManager.getInstance().notifyListeners();
				}
			}
		});
	}
 
    /**
     * 获取当前账号信息（phone：手机号、userid:用户id、bind_pwd:绑定密码（有可能为空））
  	 */
	@JavascriptInterface
	public String getAccountInfo() {
		XLLog.d(TAG, "JsInterface call getAccountInfo()");

		// With no logged-in user, a login-status check starts for mActivity and the script
		// receives an empty string.
		if (UserCenter.getInstance().getUserInfo() == null) {
			UserLoginChecker.getInstance().checkMainPageLoginStatus(mActivity);
			return "";
		}

		try {
			UserInfo userInfo = UserCenter.getInstance().getUserInfo();

			JSONObject jsonObject = new JSONObject();
			// Android's JSONObject.put drops the key when the value is null, so absent fields are
			// left out of the JSON.
			jsonObject.put("phone", UserCenter.getInstance().getAccount());
			jsonObject.put("userid", userInfo.userId);
			jsonObject.put("bind_pwd", userInfo.bindPwd);

			//添加国家区域参数和登录方式参数
			jsonObject.put("account_type", userInfo.accountType);
			// Mail accounts always get an empty phone_area; every other account type sends the
			// stored area.
			jsonObject.put("phone_area", UserInfo.ACCOUNT_TYPY_MAIL.equals(userInfo.accountType) ? "" : userInfo.phone_area);
			jsonObject.put("mail", userInfo.mail);
			return jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}

	@JavascriptInterface
	public void getAccountInfo(String callback) {
		// Builds the same JSON synchronously, then sends it as a MSG_JS_NORMAL reply.
		sendToTarget(MSG_JS_NORMAL, getAccountInfo(), callback);
	}

	/**
	 * 获取当前app版本号
	 */
	@JavascriptInterface
	public String getAppVersion() {
		XLLog.d(TAG, "JsInterface call getAppVersion()");
		
		return AppApplication.getVersionName();
	}

	@JavascriptInterface
	public void getAppVersion(String callback) {
		sendToTarget(MSG_JS_NORMAL, getAppVersion(), callback);
	}
	
	@JavascriptInterface
	public int getAppVersionCode() {
		XLLog.d(TAG, "JsInterface call getAppVersionCode()");
		
		return AppApplication.getVersionCode();
	}

	@JavascriptInterface
	public void getBoxSpace(String param, final String callback) {
		// Asynchronous request. Either listener replies exactly once: the raw response on success,
		// or "" when the response is null or the request fails.
		GetBoxSpaceRequest request = new GetBoxSpaceRequest();
		request.addSuccessListener(new RequestCallbacks.SuccessCallback<String>() {

			@Override
			public void onSuccess(String response) {
				if(response==null){
					sendToTarget(JsInterface.MSG_JS_NORMAL, "",callback);
				}else{
					sendToTarget(JsInterface.MSG_JS_NORMAL, response,callback);
				}
			}
		});
		request.addErrorListener(new RequestCallbacks.FailureCallback() {
			
			@Override
			public void onFailure(Object response, RequestException error) {
				sendToTarget(JsInterface.MSG_JS_NORMAL, "",callback);
			}
		});
		request.executeGet(GetBoxSpaceRequest.TAG);
	}

	/**
	 * 获取cookie信息
	 */
	@JavascriptInterface 
	public String getCookieStr() {
		XLLog.d(TAG, "JsInterface call getCookieStr()");
		// Returns the filtered cookie header from the app's own cookie store, not the WebView's.
		return CookieManager2.getInstance().getFilteredCookieHeader();
	}

	@JavascriptInterface
	public void getCookieStr(String callback) {
		sendToTarget(MSG_JS_NORMAL, getCookieStr(), callback);
	}
	
    /**
  	 * 获取绑定中设备信息(设备id、序列号、设备名、Mac地址、peerid、版本号、产品id)
  	 */
	@JavascriptInterface
	public String getDeviceInfo() {
		XLLog.d(TAG, "JsInterface call getDeviceInfo()");

        try{
            // With no current device, the first getter throws, and the catch below makes the
            // method return "".
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_id", device.getDeviceId()); //设备id
            jsonObject.put("device_sn", device.getDeviceSn()); //序列号
            // Device name goes through StringUtils.safeString; the other values are put as
            // returned.
            jsonObject.put("device_name", StringUtils.safeString(device.getDeviceName())); //设备名
			jsonObject.put("mac_address", device.getMacAddress()); //Mac地址
			jsonObject.put("peerid", device.getPeerId()); //peerid
            jsonObject.put("system_version", device.getVersion()); //版本号
			jsonObject.put("product_id", device.getProductId());

            return jsonObject.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

		return "";
	}

	@JavascriptInterface
	public void getDeviceInfo(String callback) {
		sendToTarget(MSG_JS_NORMAL, getDeviceInfo(), callback);
	}
	 
    /**
  	 * 获取绑定中设备peerid
  	 */
	@JavascriptInterface
	public String getDevicePeerId() {
		XLLog.d(TAG, "JsInterface call getDevicePeerId()");

		// Returns "" when no device is selected; otherwise it reads the current device a second
		// time to get its peer id.
		return DeviceManager.getInstance().getCurrentDevice() == null
                ? "" : DeviceManager.getInstance().getCurrentDevice().getPeerId();
	}

	@JavascriptInterface
	public void getDevicePeerId(String callback) {
		sendToTarget(MSG_JS_NORMAL, getDevicePeerId(), callback);
	}
	
	@JavascriptInterface
	public String getNationChannel() {
		XLLog.d(TAG, "JsInterface call getNationChannel()");
		// Fixed value; the callback overload sends the same "GB" without calling this method.
		return "GB";
	}

	@JavascriptInterface
	public void getNationChannel(String callback) {

		sendToTarget(MSG_JS_NORMAL, "GB", callback);
	}

	@JavascriptInterface
	public String isTest() {
		XLLog.d(TAG, "JsInterface call isTest()");
		boolean isTest = RunningModeHelper.isTestMode(AppApplication.getInstance());
		// The boolean is sent to script as the string "true" or "false".
		return isTest + "";
	}

	@JavascriptInterface
	public void isTest(String callback) {
		XLLog.d(TAG, "JsInterface call isTest()");

		boolean isTest = RunningModeHelper.isTestMode(AppApplication.getInstance());
		sendToTarget(MSG_JS_NORMAL, isTest + "",callback);
	}

	/**
	 * 跳转分软页面
	 */
	@JavascriptInterface
	public void jumpToCloudAdd() {
		// Posted to the handler, and opens the screen only when the showCloudAddition config flag
		// is set; otherwise it does nothing.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call jumpToCloudAdd() " + AppConfig.getInstance().getConfigOrDefault().showCloudAddition);
				if(AppConfig.getInstance().getConfigOrDefault().showCloudAddition){
					android.content.Context context = AppApplication.getInstance();
					Intent intent = new Intent(context, CloudAddActivity.class);
					// The application context is not an Activity, so starting an activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
	}

	/**
	 * 进入云备份页面
	 */
	@JavascriptInterface
	public void jumpToCloudBackup() {
		// Unlike jumpToCloudAdd, this runs directly on the calling thread, gated by
		// showDistributedStorage.
		XLLog.d(TAG, "JsInterface call jumpToCloudBackup()" + AppConfig.getInstance().getConfigOrDefault().showDistributedStorage);
		if (AppConfig.getInstance().getConfigOrDefault().showDistributedStorage) {
			android.content.Context context = AppApplication.getInstance();
			Intent intent = new Intent(context, BackupPathChoiceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 跳转分软列表页面
	 */
	@JavascriptInterface
	public void jumpToCloudList() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call jumpToCloudList()" + AppConfig.getInstance().getConfigOrDefault().showCloudAddition);
				if(AppConfig.getInstance().getConfigOrDefault().showCloudAddition){
					Context context = AppApplication.getInstance();
					Intent intent = new Intent(context, CloudAddListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
	}

	/**
	 * 进入云恢复页面
	 */
	@JavascriptInterface
	public void jumpToCloudRecover() {
		// Same pattern as jumpToCloudBackup: it runs on the calling thread and is gated by
		// showDistributedStorage.
		XLLog.d(TAG, "JsInterface call jumpToCloudRecover()" + AppConfig.getInstance().getConfigOrDefault().showDistributedStorage);
		if (AppConfig.getInstance().getConfigOrDefault().showDistributedStorage) {
			android.content.Context context = AppApplication.getInstance();
			Intent intent = new Intent(context, ShowRegainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 进入云存储任务列表页面
	 */
	@JavascriptInterface
	public void jumpToCloudTaskList() {
		// Gated by the same showDistributedStorage flag as the other cloud storage screens.
		XLLog.d(TAG, "JsInterface call jumpToCloudTaskList()" + AppConfig.getInstance().getConfigOrDefault().showDistributedStorage);
		if (AppConfig.getInstance().getConfigOrDefault().showDistributedStorage) {
			android.content.Context context = AppApplication.getInstance();
			Intent intent = new Intent(context, CloudStorageTaskListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 根据外传参数通知跳转到"磁盘设置"页面
	 */
	@JavascriptInterface
	public void jumpToDiskSetting(String callback, int type) {

		// The callback name comes first in the argument list; the numeric type travels as a string
		// under "text".
		sendToTarget(MSG_JS_JUMPTO_DISK_SETTING, String.valueOf(type), callback);
	}

	@JavascriptInterface
	public void jumpToUploadPhoto() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call jumpToUploadPhoto()");
				Context context = AppApplication.getInstance();
				ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
				// Uses the current device's default directory for argument 1, or an empty
				// directory when no device is selected.
				String defaultDir = device == null ? "" : device.getDefaultDir(1);
				Intent intent = new Intent(context, FileAlbumListActivity.class);
				intent.putExtra("SELECT_TYPE", 21);
				intent.putExtra("REMOTE_DIR", defaultDir);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}
	
	/**
	 * 打开app应用
	 * @param packageName app应用的包名
	 * @param appName 根据APP的名称返回值提示
	 */
	@JavascriptInterface
	public void launchApp(final String packageName, final String appName) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call launchApp(" + packageName + ")");

				try {
					android.content.Context context = AppApplication.getInstance();
					// Returns null when the package has no launchable activity or is not
					// installed, and the first toast names appName.
					Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
					if (launchIntent == null) {
						ToastUtil2.show(String.format(ResourceUtils.getString(R.string.jsinterface_launch_tip_1), appName));
					} else {
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(launchIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while starting the app shows the second toast, formatted with
					// appName.
					ToastUtil2.show(String.format(ResourceUtils.getString(R.string.jsinterface_launch_tip_2), appName));
				}
			}
		});
	}
	
	/**
	 * 瓦盒计划激活成功，通知
	 */
	@JavascriptInterface
	public void onWanKePlanActivated() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call onWanKePlanActivated()");
				
				// Marks device storage as available and notifies listeners on the handler's
				// thread.
				FeatureManager.deviceStorageFlag = true;
				FeatureManager.getInstance().notifyListeners();
			}
		});
	}

	@JavascriptInterface
	public void openFileSelectCode(String callback) {
		// Sends an empty text; only the callback name matters to the receiver.
		sendToTarget(MSG_JS_OPEN_FILE_SELECT_CODE, "", callback);
	}

	/**
	 * 打开扫描界面
     */
	@JavascriptInterface
	public void openScanCode(String text, String callback) {
		sendToTarget(MSG_JS_OPEN_SCAN_CODE, text, callback);
	}

	@JavascriptInterface
	public void openSite(final String url) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call openSite()");
				// Opens the URL in the app's own WebViewActivity, launched from mActivity.
				WebViewActivity.start(mActivity, url);
			}
		});
	}

	@JavascriptInterface
	public void openSiteInBrowser(final String url) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				XLLog.d(TAG, "JsInterface call openSiteInBrowser()");
                // Blank URLs and a missing activity are ignored, so no intent is built.
                if (url == null || TextUtils.isEmpty(url.trim()) || mActivity == null) {
                    return;
                }
                // ACTION_VIEW lets the system pick the app that opens the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
			}
		});
	}
	
	/**
	 * 刷新插件列表
	 */
	@JavascriptInterface
	public void refreshPlugInList() {
		XLLog.d(TAG, "JsInterface call refreshPlugInList()");

		// Runs on the calling thread, not through the handler.
		UserPluginManager.getInstance().fetchPlugins();
	}

	/**
	 * 修改激活的UserInfo
	 * @param activateUserInfoType
	 */
    @JavascriptInterface
    public void setActivateUserInfoType(int activateUserInfoType) {
		// Stores the type in AppConfig; no message is sent back to script.
		AppConfig.getInstance().setActivateUserInfoType(activateUserInfoType);
	}
	
	@JavascriptInterface
	public void setCanGoBack(String callback) {
		// The single argument is stored under "text", not "callback"; the same holds for the three
		// navigation-bar setters below.
		sendToTarget(MSG_JS_SET_CAN_GO_BACK, callback);
	}
	
	@JavascriptInterface
	public void setNavigationBarColor(String callback) {
		sendToTarget(MSG_JS_SET_NAVIGATION_BAR_COLOR, callback);
	}

	@JavascriptInterface
	public void setNavigationBarHidden(String callback) {
		sendToTarget(MSG_JS_SET_NAVIGATION_BAR_HIDDEN, callback);
	}

	@JavascriptInterface
	public void setNavigationBarTitle(String callback) {
		sendToTarget(MSG_JS_SET_NAVIGATION_BAR_TITLE, callback);
	}
	
	@JavascriptInterface
	public void setRightBtn(String text, String callback) {
		sendToTarget(MSG_JS_SET_RIGHT_BUTTON, text, callback);
	}
	
	@JavascriptInterface
	public void uploadLogHandler(final String callback) {
		// Zips the logs first, then works inside the callback. Every failure path replies with the
		// literal string "null", not an empty value.
		XLLog.LogbackTree.zipLogs(new Action1<File>() {
			@Override
			public void call(final File file) {
				final String userId = UserCenter.getInstance().getUserId();
				final String sn = DeviceManager.getInstance().getDeviceSn();

				// An upload needs a zip file, a user id and a device serial; if any is missing, it
				// is skipped.
				if (file == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(sn)) {
					sendToTarget(JsInterface.MSG_JS_NORMAL, "null",callback);
					return;
				}

				// 在io线程读取日志内容，回到主线程上报
				Observable.just(file)
						.subscribeOn(Schedulers.io())
						.observeOn(Schedulers.io())
						.map(new Func1<File, String>() {
							@Override
							public String call(File logFile) {
								// Reads the zip's contents as text so they can be passed to the
								// request along with the file itself.
								return FileUtils.readFileToString(logFile, null);
							}
						})
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Action1<String>() {

                            @Override
                            public void call(String content) {
                                LogReportRequest request = new LogReportRequest(userId, sn, content);
                                request.addErrorListener(new RequestCallbacks.FailureCallback<LogReportResponse>() {
                                    @Override
                                    public void onFailure(LogReportResponse response, RequestException error) {
                                        sendToTarget(JsInterface.MSG_JS_NORMAL, "null",callback);
                                    }
                                });
                                request.addSuccessListener(new RequestCallbacks.SuccessCallback<LogReportResponse>() {
                                    @Override
                                    public void onSuccess(LogReportResponse response) {
                                        // A result code of 0 means the server stored the log, and
                                        // the stored path is sent back; any other code replies
                                        // "null".
                                        sendToTarget(JsInterface.MSG_JS_NORMAL, response.getRtn() == 0 ? response.getPath() : "null", callback);
                                    }
                                });
                                request.uploadFile(LogReportRequest.class.getName(), file);
                            }
                        });
			}
		});
		
	}

	@JavascriptInterface
	public void websiteLogoutHandler() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				UserLoginChecker.getInstance().jumpToLogin();
			}
		});
	}


	/**
	 * 调用otc业务的充值接口
	 */
	@JavascriptInterface
	public void callOtcPay(String text, String callback){
		XLLog.d(TAG,"JsInterface call callOtcPay(text:" + text + " callback:" + callback + ")");
		try {
			// Input is JSON with "tx_data" (an object) and "cb_data" (a string). Example:
			// {"tx_data":{"a":1,"b":"x"},"cb_data":"c"} gives "a=1&b=x" (in the order keys()
			// yields) and "c".
			JSONObject jObj = new JSONObject(text);
			StringBuilder txDataStrBuilder = new StringBuilder();
			JSONObject txData = jObj.optJSONObject("tx_data");

			Iterator<String> it = txData.keys();
			String key;
			String value;

			while(it.hasNext()){
				key = it.next();
				value = txData.get(key).toString();
				txDataStrBuilder.append(key).append("=").append(value).append("&");
			}
			// Removes the trailing '&' added after the last pair; an empty tx_data leaves an empty
			// string.
			if(txDataStrBuilder.length()>0){
				txDataStrBuilder.deleteCharAt(txDataStrBuilder.length() - 1);
			}
			// A missing cb_data becomes "" through optString. If the JSON cannot be parsed, it is
			// logged and nothing is sent.
			sendToTarget(JsInterface.MSG_JS_CALL_OTC_PAY, new String[]{txDataStrBuilder.toString(),jObj.optString("cb_data")}, callback);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Default listener that only logs msg.what; it keeps the WebView and a Context for subclasses
     * to use.
     */
    public static class DefaultJsCallbackListener implements MessageListener{
    	
    	private static final String TAG = DefaultJsCallbackListener.class.getSimpleName();
        protected Context context;
    	protected WebView webView;
    	
    	public DefaultJsCallbackListener(WebView webView, Context context) {
    		super();
    		this.webView = webView;
    		
    		if (context != null) {
    			this.context = context;
    		} else {
    			// When no context is passed, the WebView's own context is used.
    			this.context = this.webView.getContext();
    		}
    	}
    	
        @Override
        public void onMessageReceived(Message msg) {
        	XLLog.d(TAG, "handleMessage : msg.what = " + msg.what);
        }
    }
    
    /**
     * Receives every message sent through sendToTarget, with the MSG_JS_* code in msg.what.
     */
    public interface MessageListener {
		void onMessageReceived(Message msg);
	}
    
    /**
     * The listener is held through a WeakReference, so a pending message does not keep the
     * listener alive; once the listener has been collected, messages are dropped.
     */
    public static class MessageHandler extends Handler {
		private WeakReference<MessageListener> listenerRef;

		public MessageHandler() { }
		
		public MessageHandler(Looper looper, MessageListener l) {
			super(looper);
			listenerRef = new WeakReference<>(l);
		}

		@SuppressWarnings("unused")
		private MessageHandler(MessageListener l) {
			listenerRef = new WeakReference<>(l);
		}

        @Override
        public void handleMessage(Message msg) {
        	MessageListener l = listenerRef.get();
        	if (l != null) {
        		l.onMessageReceived(msg);
        	}
        }
    }
}
