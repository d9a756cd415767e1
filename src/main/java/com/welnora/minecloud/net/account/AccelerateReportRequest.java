/*
 * Reports download and upload counts to the acceleration activity server as a JSON POST and
 * returns the outcome through ReportCallback. Both public entry points share sendReport and differ
 * only in their event and option names. The reply is handled as in AccelerateQueryRequest: rtn
 * comes from the parsed body, and parse failures become ERR_ANALYSIS. Network failures become
 * NETWORK_BUSY, but here the library's error text is passed along.
 */
package com.welnora.minecloud.net.account;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.BaseResponse;

import okhttp3.Response;

/**
 * 理论上方法不要依赖UI
 *
 */

public class AccelerateReportRequest {

    public static ReportStatus status = ReportStatus.UN_KNOW;
    public static boolean reportEnabled = false;
    public enum ReportStatus {UN_KNOW, NO_GET, Get}

    /**
     * Same activity id that AccelerateQueryRequest puts in its URL.
     */
    public static final String ACT_ID = "OCLD201708211633390221";

    /**
     * Sends event "download" with option "complete" and the given count.
     */
    public static void reportDownload(int num, final ReportCallback callback) {
        sendReport("download", num, "complete", callback);
    }

    /**
     * Sends event "upload" with option "pics" and the given count.
     */
    public static void reportUpload(int num, final ReportCallback callback) {
        sendReport("upload", num, "pics", callback);
    }

    private static void sendReport(String eventName, int num, String optionName, final ReportCallback callback) {

        // The body always carries actType "0"; for example, a download of 3 serializes the fields
        // actID, actType "0", eventName "download", optionName "complete" and eventNum 3.
        String body = new Gson().toJson(new MyBody(ACT_ID, "0", eventName, optionName, num));
        // Unlike the query request, a missing device does not stop the report: the pid parameter
        // is simply left empty.
        String url = ApiEndpoints.apiBaseUrl + "/act/onecloud/accReport"
                + "?pid=" + (DeviceManager.getInstance().getCurrentDevice() == null ? "" : DeviceManager.getInstance().getCurrentDevice().getPeerId())   // 设备id
                + "&v=" + "1"
                + "&ct=" + "1"
                + "&appversion=" + AppApplication.getVersionName();  // app version
        // upJson sends the serialized body as a JSON request body.
        OkGo.post(url)
                .upJson(body)
                .execute(new BaseCallBack() {
                    @Override
                    public void onResult(int rtn, String action, Response response) {
                        callback.onResult(rtn, action, null);
                    }

                    @Override
                    public void onSuccess2(String message) {
                        if (message == null) {
                            callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage(), null);
                            return;
                        }
                        MyResponse response = null;
                        try {
                            response = new Gson().fromJson(message, MyResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (response == null) {
                            callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage(), null);
                        } else {
                            callback.onResult(response.rtn, null, response);
                        }


                    }

                    @Override
                    public void onFailure(Exception e, String errorMsg) {
                        // Keeps the failure text from the network layer rather than the standard
                        // NETWORK_BUSY message.
                        callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), errorMsg, null);

                    }
                });
    }

    public interface ReportCallback {
        void onResult(int res, String message, MyResponse response);
    }

    /**
     * Gson writes the private fields under their own names, so renaming a field changes the JSON
     * key the server receives.
     */
    public static class MyBody extends BaseJavaBean {

        public MyBody(String actID, String actType, String eventName, String optionName, int num) {
            this.actID = actID;
            this.actType = actType;
            this.eventName = eventName;
            this.optionName = optionName;
            this.eventNum = num;
        }

        private String actID;
        private String actType;
        private String eventName;
        private String optionName;
        private int eventNum;

    }

    /**
     * Fields are filled by Gson from the reply; the counters are strings.
     */
    public class MyResponse extends BaseResponse {

        public int rtn;
        public String dl_threshold_num;
        public String dl_cur_num;
        public String ul_threshold_num;
        public String ul_cur_num;


    }
}
