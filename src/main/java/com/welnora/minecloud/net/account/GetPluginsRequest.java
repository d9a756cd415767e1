/*
 * Fetches the application list from the plugin server and hands it to a PluginsCallback as
 * PluginsData, which holds a list of PluginInfo entries and a detail-list URL. getPlugins posts
 * without parameters. On a success code it converts the "data" object with Gson; on any other code
 * it passes null data. Transport failures, BaseCallBack result codes and parse errors also report
 * null data, each with its own error code.
 */
package com.welnora.minecloud.net.account;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 获取应用列表
 */
public class GetPluginsRequest {

    /**
     * One application entry. Gson fills the private fields by their snake_case names, such as
     * msg_num and detail_url, so renaming a field stops it from being filled.
     */
    public static class PluginInfo extends BaseResponse {

        private static final long serialVersionUID = -5139870876451629626L;

        private String name;
        private String logo;
        private int status;
        private int msg_num;
        private int appid;
        private String detail;
        private String detail_url;

        public PluginInfo() {
            super();
        }

        public int getAppid() {
            return appid;
        }

        public String getDetail() {
            return detail;
        }

        public String getDetail_url() {
            return detail_url;
        }

        public String getLogo() {
            return logo;
        }

        public int getMsg_num() {
            return msg_num;
        }

        public String getName() {
            return name;
        }

        public int getStatus() {
            return status;
        }

        public void setAppid(int appid) {
            this.appid = appid;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public void setDetail_url(String detail_url) {
            this.detail_url = detail_url;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setMsg_num(int msg_num) {
            this.msg_num = msg_num;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * Gson fills app_list and app_detail_list_url by these exact names, so they must match the
     * JSON keys.
     */
    public static class PluginsData extends BaseResponse {

        private static final long serialVersionUID = -5833961341933413524L;

        private String app_detail_list_url;
        private List<PluginInfo> app_list;

        public PluginsData() {
            super();
        }

        /**
         * Copies the list into a new ArrayList, so adding or removing entries in the copy leaves
         * the source list unchanged, while both lists share the same PluginInfo objects. A source
         * whose list is null makes the ArrayList constructor throw NullPointerException.
         */
        public PluginsData(PluginsData data) {
            this.app_list=new ArrayList<>(data.getApp_list());
            this.app_detail_list_url=data.getApp_detail_list_url();
        }
        public String getApp_detail_list_url() {
            return app_detail_list_url;
        }

        public List<PluginInfo> getApp_list() {
            return app_list;
        }

        public void setApp_detail_list_url(String app_detail_list_url) {
            this.app_detail_list_url = app_detail_list_url;
        }

        public void setApp_list(List<PluginInfo> app_list) {
            this.app_list = app_list;
        }
    }

    public interface PluginsCallback {
        void onResult(int iRet, String sMsg, PluginsData data);
    }

    public static void getPlugins(final PluginsCallback callback) {
        // Uses PLUGIN_BASE_URL rather than apiBaseUrl, and, unlike the account requests, appends
        // no app-version query.
        String url = ApiEndpoints.PLUGIN_BASE_URL + "/application/get-all-application";

        PostRequest request = OkGo.post(url);

        request.execute(new BaseCallBack() {
            @Override
            public void onFailure(Exception e, String toastMsg) {
                callback.onResult(com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getCode(),
                        com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getMessage(), null);
            }

            @Override
            public void onSuccess2(String resp) {
                try {
                    JSONObject obj = new JSONObject(resp);
                    // A missing iRet becomes -1, so such a reply counts as a failure and gets null
                    // data.
                    int iRet = obj.optInt("iRet" ,-1);
                    String sMsg = obj.optString("sMsg", "");
                    PluginsData pluginsData = null;
                    // optString returns an empty string when "data" is missing, and Gson returns
                    // null for empty input. A success reply without data therefore still reaches
                    // the callback with null, so callers must null-check data even when iRet means
                    // success.
                    if (iRet == com.welnora.minecloud.net.ErrorCode.SUCCEED.getCode()) {
                        Gson gson = new Gson();
                        pluginsData = gson.fromJson(obj.optString("data"), PluginsData.class);
                    }
                    callback.onResult(iRet, sMsg, pluginsData);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Malformed JSON, either at the top level or inside "data", ends up here with
                    // null data.
                    callback.onResult(com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getCode(),
                            com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getMessage(), null);
                }
            }

            @Override
            public void onResult(int code, String msg, Response response) {
                // Forwards BaseCallBack's code and message with null data.
                callback.onResult(code, msg,  null);
            }
        });
    }

}
