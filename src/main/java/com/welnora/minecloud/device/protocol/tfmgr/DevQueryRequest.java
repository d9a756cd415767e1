/*
 * Queries tfmgr with opt=query for the TF backup state and returns a parsed QueryResponse through
 * the same -99/-97/HTTP-code mapping as the other tfmgr requests. cacheQuery builds on query: it
 * stores a value under the AppConfig key "sdBackUp" and then notifies FeatureManager listeners.
 * query itself clears FeatureManager.sdBackupDisabled whenever the device answers with a non-zero
 * rtn. This means a query can change shared feature state even when the caller only asked for
 * data.
 */
package com.welnora.minecloud.device.protocol.tfmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

/**
 * TF备份 - 查询
 */
public class DevQueryRequest {
    public static final String TAG = DevQueryRequest.class.getSimpleName();

    /**
     * Gson fills these by JSON key name, which is why write_enable keeps its underscore. Missing
     * keys stay 0 or null.
     */
    public static class QueryResponse extends BaseResponse {
        public int rtn;
        public int cnt;
        public int backuped;
        public long size;
        public String path;
        public int write_enable;
    }

    public interface QueryCallback {
        void onResult(int result, String errorMsg, QueryResponse resp);
    }

    /**
     * When rtn is 0 and backuped is not 1, the stored value is resp.toString(); every other parsed
     * reply stores null. When the request fails, resp is null, so nothing is stored and no
     * listener is notified.
     */
    public static void cacheQuery() {
        query(new QueryCallback() {
            @Override
            public void onResult(int result, String errorMsg, QueryResponse resp) {
                if (resp != null) {
                    if (resp.rtn == 0) {
                        // Only the exact value 1 clears the entry; 0, 2 or a missing key all store
                        // the response string.
                        if (resp.backuped == 1) {
                            AppConfig.getInstance().putObject("sdBackUp", (Object) null);
                        } else {
                            AppConfig.getInstance().putObject("sdBackUp", (Object) resp.toString());
                        }

                    } else {
                        AppConfig.getInstance().putObject("sdBackUp", (Object) null);
                    }
                    // 通知观察者
                    FeatureManager.getInstance().notifyListeners();
                }

            }
        });
    }

    /**
     * Logs the raw body before parsing, so the device's reply appears in the debug log even when
     * parsing fails.
     */
    public static void query(QueryCallback callback) {
        final QueryCallback finalcb = callback;
        OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/tfmgr?opt=query")
                .tag(TAG).execute(new BaseCallBackDevice() {

            @Override
            public void onResult(String response) {
                if (response == null) {
                    finalcb.onResult(-99, ResourceUtils.getString(R.string.server_no_response), null);
                    return;
                }
                QueryResponse progressResult = null;
                try {
                    XLLog.d("DevQueryRequest", response);
                    progressResult = new Gson().fromJson(response, QueryResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progressResult == null) {
                    finalcb.onResult(-99, ResourceUtils.getString(R.string.parse_fail), null);
                } else {
                    // The flag is only ever set to false here; a zero rtn leaves whatever value it
                    // already had.
                    if (progressResult.rtn != 0) {
                        FeatureManager.sdBackupDisabled = false;
                    }
                    // The response is passed for any parsed rtn, so callers must check result
                    // before using the fields.
                    finalcb.onResult(progressResult.rtn, ErrorCode.messageOf(progressResult.rtn), progressResult);
                }
            }

            @Override
            public void onRequestFailed(int code, String errorMsg, Response origRespose) {
                finalcb.onResult(code, errorMsg, null);
            }

            @Override
            public void onErrorMessage(Exception e, String desc) {
                finalcb.onResult(-97, desc, null);
            }
        });
    }

}
