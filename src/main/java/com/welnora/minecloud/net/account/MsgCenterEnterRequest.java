/*
 * Tells the server that the user entered the message center, and passes the parsed return code to
 * the callback. Only a body that parses reaches the callback. The result and failure hooks are
 * empty, and a parse error is only printed, so on those paths the caller is never called back.
 */
package com.welnora.minecloud.net.account;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 进入消息中心
 */
public class MsgCenterEnterRequest{

    public interface MsgCenterCallback {
        void onResult(int iRet);
    }

    /**
     * 请求 /msgcenter/enter，只在解析成功时回调
     */
    public static void enterMsgCenter(final MsgCenterCallback callback) {
        String url = ApiEndpoints.apiBaseUrl + "/msgcenter/enter" + ApiEndpoints.getAppVersionQuery();

        OkGo.post(url).execute(new BaseCallBack() {
            @Override
            public void onResult(int code, String msg, Response response) {

            }

            @Override
            public void onFailure(Exception e, String toastMsg) {

            }

            @Override
            public void onSuccess2(String resp) {
                try {
                    JSONObject obj = new JSONObject(resp);
                    // A reply without iRet is reported as -1.
                    int iRet = obj.optInt("iRet" ,-1);
                    String sMsg = obj.optString("sMsg", "");
                    callback.onResult(iRet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }




}
