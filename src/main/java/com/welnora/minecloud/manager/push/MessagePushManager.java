/*
 * Singleton that connects the Umeng push SDK to the app and routes what it delivers. init
 * registers the Xiaomi and Huawei channels, creates the Handler and the handler map, starts the
 * PushAgent, and installs a message handler and a click handler. Custom messages are parsed as
 * JSON and dispatched by their "msgType" to the MessageHandler registered for that type, on the
 * Handler's thread. Notification taps open a URL or an activity, but a logged-out user is sent to
 * the app's launch activity instead. Wish-bottle pushes also post a WishBottleEvent on EventBus,
 * and the instance subscribes to account events.
 */
package com.welnora.minecloud.manager.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.manager.event.WishBottleEvent;
import com.welnora.minecloud.manager.push.handler.DeviceEventHandler;
import com.welnora.minecloud.manager.push.handler.DownloadCompleteHandler;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.account.UmTokenReporter;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.util.XLLog;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送
 */
public class MessagePushManager {

    public static String TAG = MessagePushManager.class.getSimpleName();


    private static final String XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID";
    private static final String XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";

    //友盟参数
    private static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";

    private static final String APP_NAME = "OneCloud";

    /**
     * Null until init; every method that uses it, except getRegistrationId, needs init to have run
     * first.
     */
    private PushAgent pushAgent;
    private static MessagePushManager instance;
    /**
     * Created in init and bound to the Looper of the thread that calls init, so posted dispatches
     * run on that thread.
     */
    private Handler mainHandler;

    /**
     * Keyed by message type and created in init, so registerHandler and unregisterHandler require
     * init to have run first.
     */
    private Map<String, MessageHandler> handlers;

    /**
     * Lazily creates the single instance on the first call; init still has to be called before the
     * instance is usable.
     */
    public static MessagePushManager getInstance() {
        if (instance == null) {
            instance = new MessagePushManager();
        }

        return instance;
    }

    private void updateAlias(String alias, boolean isEnable) {
        // 空实现
    }

    /**
     * 打开链接
     *
     * @param contentUrl 链接地址
     */
    private void openWebUrl(String contentUrl) {
        // A logged-out user gets the app's launch activity instead, and the URL is dropped.
        if (!UserCenter.getInstance().isLogin()) {
            Intent myIntent = AppApplication.getInstance().getPackageManager().getLaunchIntentForPackage("com.welnora.minecloud");
            if (null != myIntent) {
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppApplication.getInstance().startActivity(myIntent);
            }
            return;
        }

        // Any exception from starting the web view is logged and swallowed.
        try {
            WebViewActivity.start(AppApplication.getInstance(), contentUrl, null, false, true);
        } catch (Exception e) {
            XLLog.verbose(TAG, "gotoWeb url =" + contentUrl + ", Exception=" + e.getMessage());
        }
    }

    /**
     * 打开应用
     *
     * @param className 类名
     */
    private void openActivityByClassName(String className) {
        try {

            // Same login gate as openWebUrl: without a login the requested class is ignored and
            // the launch activity opens.
            if (!UserCenter.getInstance().isLogin()) {
                Intent myIntent = AppApplication.getInstance().getPackageManager().getLaunchIntentForPackage("com.welnora.minecloud");
                if (null != myIntent) {
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppApplication.getInstance().startActivity(myIntent);
                }
                return;
            }

            // setClassName resolves against the application's package, so className must be the
            // full name of an activity in this app; a failure to start it is caught below.
            Intent myIntent = new Intent();
            myIntent.setClassName(AppApplication.getInstance(), className);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppApplication.getInstance().startActivity(myIntent);

        } catch (Exception e) {
            XLLog.verbose(TAG, "gotoActivity className =" + className + ", Exception=" + e.getMessage());
        }
    }

    /**
     * 小米推送
     */
    private void registerXiaomi() {
        MiPushRegistar.register(AppApplication.getInstance(), XIAOMI_APP_ID, XIAOMI_APP_KEY); //注册小米平台
    }

    /**
     * 华为推送
     */
    private void registerHuawei() {
        HuaWeiRegister.register(AppApplication.getInstance()); //注册华为平台
    }

    /**
     * 处理推送消息
     *
     * @param msg 推送消息的JSON字符串，按其中的 "msgType" 分发
     */
    private void dispatchMessage(String msg) {
        XLLog.verbose(TAG, "enter dispatchMessage msg:" + msg);
        try {
            // A string that is not a JSON object, or one with no msgType key, raises JSONException
            // and is only logged.
            JSONObject object = new JSONObject(msg);
            String type = object.getString("msgType");

            XLLog.info(TAG, "推送消息的类型：" + type);

            // Example: for {"msgType":"x","a":1}, the handler registered for "x" receives the
            // whole original string, not the parsed object; an unknown type is logged and dropped.
            if (handlers.containsKey(type)) {
                MessageHandler messageHandler = handlers.get(type);
                messageHandler.handleMessage(msg);
            } else {
                XLLog.error(TAG, "遇到没有人认领的消息了：" + type);
            }
        } catch (JSONException e) {
            XLLog.error(TAG, "解析推送的消息时发生错误 " + e);
            e.printStackTrace();
        }
    }

    private void setupClickHandler() {
        UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                XLLog.verbose(TAG, "dealWithCustomAction msg =" + msg);
                // url stays empty unless the extras carry a url key, and an empty url opens
                // nothing.
                String url = "";
                if (null != msg.extra && msg.extra.containsKey("url")) {
                    url = msg.extra.get("url");
                }

                // wish bottle
                if (null != msg.extra && msg.extra.containsKey("type")) {
                    // The wish-bottle event is posted independently of the URL, so a single tap
                    // can both post it and open a page.
                    String type = msg.extra.get("type");
                    if (!TextUtils.isEmpty(type) && type.equals("wishbottle")) {
                        EventBus.getDefault().post(new WishBottleEvent(WishBottleEvent.PUSH_CLICKED));
                    }
                }

                if (!TextUtils.isEmpty(url)) {
                    MessagePushManager.this.openWebUrl(url);
                }
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                // BootActivity is the fallback when the message names no activity.
                String className = "com.welnora.minecloud.ui.main.BootActivity";
                if (!(null == msg.activity || TextUtils.isEmpty(msg.activity))) {
                    className = msg.activity;
                }
                if (!TextUtils.isEmpty(className)) {
                    MessagePushManager.this.openActivityByClassName(className);
                }
            }
        };
        pushAgent.setNotificationClickHandler(clickHandler);
    }

    private void setupMessageHandler() {
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {

                // Posting moves dispatch and the wish-bottle check onto mainHandler's thread,
                // where they run in that order.
                MessagePushManager.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // msg.custom is the JSON payload routed by msgType; the wish-bottle event
                        // below is still posted when dispatch logged a parse error or found no
                        // handler.
                        MessagePushManager.this.dispatchMessage(msg.custom);

                        // wish bottle
                        if (null != msg.extra && msg.extra.containsKey("type")) {
                            String type = msg.extra.get("type");
                            if (!TextUtils.isEmpty(type) && type.equals("wishbottle")) {
                                EventBus.getDefault().post(new WishBottleEvent(WishBottleEvent.PUSH_RECEIVED));
                            }
                        }
                    }
                });
            }

            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                // Notification messages keep the SDK's default handling and never reach
                // dispatchMessage.
                super.dealWithNotificationMessage(context, uMessage);
            }
        };

        pushAgent.setMessageHandler(messageHandler);
    }

    /**
     * Switches delivery on the agent on or off; pushAgent must already be set by init.
     */
    public void setPushEnabled(Boolean enable) {
        if (enable) {
            pushAgent.enable(new IUmengCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(String errorCode, String errorMessage) {

                }
            });
        } else {
            pushAgent.disable(new IUmengCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(String errorCode, String errorMessage) {

                }
            });
        }
    }

    public void unregisterHandler(String type) {
        handlers.remove(type);
    }

    /**
     * put overwrites any handler already mapped to the same type.
     */
    public void registerHandler(String type, MessageHandler handler) {
        handlers.put(type, handler);
    }

    public String getRegistrationId() {
        // Empty string before init, otherwise whatever the agent reports.
        return pushAgent == null ? "" : pushAgent.getRegistrationId();
    }

    /**
     * Sends the string through the same dispatch as a pushed custom message, later on
     * mainHandler's thread, so the caller never runs the handler directly.
     */
    public void postMessage(final String msg) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MessagePushManager.this.dispatchMessage(msg);
            }
        });
    }

    public void init() {
        XLLog.verbose(TAG, "init enter");

        registerXiaomi();
        registerHuawei();


        // The Handler and the map must exist before any handler registers or any message arrives;
        // DownloadCompleteHandler below registers into this map.
        mainHandler = new Handler();
        handlers = new HashMap<String, MessageHandler>();

        // pushAgent must be set before startMessagePush and the two setup calls, which all use it.
        pushAgent = PushAgent.getInstance(AppApplication.getInstance());


        startMessagePush();

        pushAgent.setMuteDurationSeconds(2);

        setupMessageHandler();
        setupClickHandler();
        // 注册登录、登出事件
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // 处理跟设备相关的消息推送任务
        DeviceEventHandler.runDevicePushTasks();
        new DownloadCompleteHandler().register();
    }

    public void startMessagePush() {
        XLLog.info(TAG, "startMessagePush enter");
        UMConfigure.setLogEnabled(AppBuildConfig.FLAG_COMBINED);

        UMConfigure.init(AppApplication.getInstance(), UMConfigure.DEVICE_TYPE_PHONE, UMENG_APP_KEY);

        pushAgent.setDisplayNotificationNumber(0);

        // Registration is asynchronous; the device token goes to UmTokenReporter only if a user is
        // logged in when the success callback runs.
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                XLLog.info(TAG, "register onSuccess s=" + deviceToken);

                updateAlias(UserCenter.getInstance().getUserId(), true);

                if (UserCenter.getInstance().isLogin()) {
                    UmTokenReporter.reportUmToken(deviceToken);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                XLLog.error(TAG, "register onFailure s=" + errorCode + " , s1=" + errorMessage);
            }
        });

        // 初始化之后，要和启动时保持一致
        AppConfig.getInstance().setNotificationSwitch(AppConfig.getInstance().isNotificationSwitch());
    }

    /**
     * Runs for each AccountEvent posted on EventBus and refreshes the alias with UserCenter's
     * current user id and enabled set to true.
     */
    public void onEvent(UserCenter.AccountEvent e) {
        XLLog.d(TAG, "onLogin SUCCESS!");
        updateAlias(UserCenter.getInstance().getUserId(), true);
    }

    /**
     * Uses the user id carried by the event rather than UserCenter's current one, with enabled set
     * to false.
     */
    public void onEvent(UserCenter.MessageEvent e) {
        XLLog.d(TAG, "onLogout! userId=" + e.userId);
        updateAlias(e.userId, false);
    }


}
