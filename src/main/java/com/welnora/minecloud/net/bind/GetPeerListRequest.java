/*
 * Fetches the boxes bound to the account from the control host, or answers from the JSON that
 * UserCenter stored after an earlier fetch. Both paths feed the same
 * PeerListHttpCallback.onSuccess2, so cached text and fresh text are parsed the same way. Only a
 * fresh reply that parses with rtn 0 is written back to the cache. Every outcome reaches
 * GetPeerListCallback with a code, a message and, only on success, the device entities.
 */
package com.welnora.minecloud.net.bind;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.ErrorCode;

import okhttp3.Response;

/**
 * 获取账号绑定的设备列表
 */
public class GetPeerListRequest {

    public interface GetPeerListCallback {
        void onResult(int code, String msg, GetPeerListResponse.DeviceEntities entities);
    }

    public static void getPeerList(GetPeerListCallback callback) {
        // Defaults to a network fetch, which also refreshes the cache on success.
        getPeerList(callback, false);
    }

    /**
     * @param fromCache true answers with the list last fetched for the logged-in user (UserCenter's device cache)
     */
    public static void getPeerList(GetPeerListCallback callback, boolean fromCache) {
        PeerListHttpCallback httpCallback = new PeerListHttpCallback(callback, fromCache);
        if (fromCache) {
            String devicesJSON = UserCenter.getInstance().readDeviceCache();
            // With nothing cached, the callback gets NOT_CACHE at once and no request is sent.
            // Otherwise the stored text is parsed synchronously on the caller's thread, before
            // getPeerList returns.
            if (TextUtils.isEmpty(devicesJSON)) {
                callback.onResult(ErrorCode.NOT_CACHE.getCode(), ErrorCode.NOT_CACHE.getMessage(), null);
            } else {
                httpCallback.onSuccess2(devicesJSON);
            }
        } else {
            OkGo.get(ApiEndpoints.CONTROL_BASE_URL + ApiEndpoints.LIST_PEER_PATH)
                    .params("appversion", AppApplication.getVersionName())
                    .params("v", 1)
                    .params("ct", 1)
                    .execute(httpCallback);
        }
    }

    /**
     * fromCache stops onSuccess2 from writing text it just read from the cache back into the
     * cache.
     */
    private static class PeerListHttpCallback extends BaseCallBack {
        private GetPeerListCallback callback;
        private boolean fromCache;

        PeerListHttpCallback(GetPeerListCallback callback, boolean fromCache) {
            this.callback = callback;
            this.fromCache = fromCache;
        }

        @Override
        public void onResult(int code, String msg, Response response) {
            callback.onResult(code, msg, null);
        }

        @Override
        public void onFailure(Exception e, String msg) {
            callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null);
        }

        @Override
        public void onSuccess2(String json) {
            try {
                Gson gson = new Gson();
                GetPeerListResponse response = gson.fromJson(json, GetPeerListResponse.class);
                // A nonzero rtn is passed on with null entities and leaves the cache untouched.
                if (response.rtn != 0) {
                    callback.onResult(response.rtn, response.msg, null);
                    return;
                }
                // DeviceEntities is parsed from the part that extractResult takes out of the same
                // text, while the full reply text is what gets cached.
                GetPeerListResponse.DeviceEntities entities = gson.fromJson(extractResult(json), GetPeerListResponse.DeviceEntities.class);
                if (!fromCache) {
                    // Runs only after both parses succeed, so text that throws is never stored.
                    UserCenter.getInstance().saveDeviceCache(json);
                }
                callback.onResult(response.rtn, response.msg, entities);
            } catch (Exception e) {
                e.printStackTrace();
                // A null body (fromJson gives null, then rtn is read) or malformed text ends here
                // as ERR_ANALYSIS.
                callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage(), null);
            }
        }
    }
}
