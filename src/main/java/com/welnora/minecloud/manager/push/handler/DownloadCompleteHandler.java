/*
 * Turns a remoteDownloadTaskComplete push into a system notification. handleMessage parses the
 * JSON with Gson, keeps the result in the message field, and passes a title, a short text and a
 * line naming the task to NotificationManager, with this handler registered as the click target.
 * Clicking the notification opens the app only when there is no application instance or no
 * activity on top.
 */
package com.welnora.minecloud.manager.push.handler;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.manager.push.MessageHandler;
import com.welnora.minecloud.manager.push.NotificationManager;
import com.welnora.minecloud.util.ActivityHolder;

import java.io.Serializable;

/**
 * 远程离线下载完成通知处理
 */

public class DownloadCompleteHandler extends MessageHandler {

    private static String TAG = DownloadCompleteHandler.class.getSimpleName();
    private static String MSG_TYPE = "remoteDownloadTaskComplete";

    /**
     * Latest parsed push; each handleMessage call overwrites it and leaves it null when parsing
     * fails.
     */
    private DownloadCompleteMessage message;

    /**
     * Returns null for malformed JSON, so handleMessage can skip the notification instead of
     * failing.
     */
    private DownloadCompleteMessage parseMessage(String message) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(message, DownloadCompleteMessage.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getMessageType() {
        return MSG_TYPE;
    }

    @Override
    public void onNotificationClicked(Context context) {
        // If an activity is already in front nothing happens, so the user stays on the current
        // screen.
        if (AppApplication.getInstance() == null || ActivityHolder.getInstance().getTopActivity() == null) {
            openApp(context);
        }
    }

    @Override
    public void handleMessage(String msg) {
        message = parseMessage(msg);
        if (message == null)
            return;
        // Example: a taskName of movie.mkv gives the body "movie.mkv"下载完成; a missing name formats
        // as the text null.
        NotificationManager.showMessageNotification("任务下载完成通知", "任务下载完成", String.format("\"%s\"下载完成", message.taskName), this);
    }

    public class DownloadCompleteMessage extends BaseJavaBean implements Serializable {

        public String pid;
        public String userId;
        public int type;
        public String peerId;
        public String taskId;
        public String taskName;
    }
}
