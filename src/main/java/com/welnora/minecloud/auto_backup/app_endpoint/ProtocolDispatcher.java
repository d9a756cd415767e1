/*
 * Answers the backup service's queries from the app side. Command 101 reads url and type from the
 * JSON in extra and returns the signing parameters built from them; command 102 returns the HTTP
 * URL built with argument 1; any other command, or a failure while handling 101, yields an empty
 * string.
 */
package com.welnora.minecloud.auto_backup.app_endpoint;

import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;

import org.json.JSONObject;

public class ProtocolDispatcher {
    public static final int CMD_GET_SIGN_PARAMS = 101;
    public static final int CMD_GET_BASE_URL = 102;

    public static String handleCommand(int cmd, String extra) {
        switch (cmd) {
            case CMD_GET_SIGN_PARAMS:
                try {
                    // A null or malformed extra throws here and falls through to the empty string.
                    // Missing keys default to "" and 0 instead of failing.
                    JSONObject object = new JSONObject(extra);
                    String url = object.optString("url", "");
                    int type = object.optInt("type", 0);
                    return DevProtocolEncryptHelper.buildSignParam(url, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case CMD_GET_BASE_URL:
                return UrlConstantsDevice.buildHttpUrl(1);
            default:
                break;
        }
        return "";
    }
}
