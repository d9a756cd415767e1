/*
 * Sends one GET to the FAQ unread-number endpoint with fixed origin and JSON content-type headers,
 * and reports back through AppHelpCallback. All three paths that are not a parsed success (HTTP
 * error, transport failure or an unparseable body) give the callback null, so callers can only
 * tell success from failure by checking for null and then the response's own fields.
 */
package com.welnora.minecloud.net.account;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;

import okhttp3.Response;

public class AppHelpApi {

    public static void fetchAppHelp(final AppHelpCallback callback) {

        GetRequest request = OkGo.get(ApiEndpoints.APP_HELP_HOST + ApiEndpoints.FAQ_UNREAD_NUM_PATH)
                .headers("origin", "http://account.pcs-service.example")
                .headers("Content-Type","application/json");
        request.execute(new BaseCallBack() {
            @Override
            public void onResult(int errorCode, String errMsg, Response response) {
                callback.onResult(null);
            }

            @Override
            public void onFailure(Exception exception, String string) {
                callback.onResult(null);
            }

            @Override
            public void onSuccess2(String response) {
                try {
                    Gson gson = new Gson();
                    // Gson gives null for an empty body, so an empty success also reaches the
                    // callback as null.
                    GetApphelpResponse result = gson.fromJson(response, GetApphelpResponse.class);
                    callback.onResult(result);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(null);
                }
            }
        });
    }

    public interface AppHelpCallback {
        void onResult(GetApphelpResponse getApphelpResponse);
    }
}
