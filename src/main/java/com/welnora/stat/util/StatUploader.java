/*
 * Serialises statistics to JSON and posts them with OkGo. Event records go through uploadBatch,
 * either directly or wrapped as one item by uploadSingle, to ServerUrls.actionUrl with a signed
 * ct/v query string. Request-monitor records are split by domain across three URLs by
 * uploadRequestMonitor and postList, and TS records go to ServerUrls.transDataUrl. Each outcome
 * reaches one of two StatCallback subclasses, which only write debug logs when
 * StatConfig.logEnabled is set, so nothing here retries a failed send.
 */
package com.welnora.stat.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.stat.config.ServerUrls;
import com.welnora.stat.model.StatRequestMonitorModel;
import com.welnora.stat.model.StatTsModel;
import com.welnora.stat.model.StatUpModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class StatUploader {

    /**
     * Used both as the ct value in the signed params map and as the ct query value, so the two
     * stay equal.
     */
    private static final String CT_VALUE = "1";
    public static final int DEFAULT_VALUE = 0;


    /**
     * Wraps one record in a list and flags it immediate, which changes only the log wording in
     * UploadCallback.
     */
    public static void uploadSingle(StatUpModel stats) {
        List<StatUpModel> statsList = new ArrayList<>();
        statsList.add(stats);
        uploadBatch(statsList, true);
    }

    public static void uploadRequestMonitor(List<StatRequestMonitorModel> statsList) {
        List<StatRequestMonitorModel> mControlFirmwareData = new ArrayList<>();
        List<StatRequestMonitorModel> mRemoteDownloadData = new ArrayList<>();
        List<StatRequestMonitorModel> mPcsFirmwareData = new ArrayList<>();

        // Null entries and entries with an empty domain are dropped before grouping.
        for (int i = 0; i < statsList.size(); i++) {
            StatRequestMonitorModel tmp = statsList.get(i);
            if (tmp == null) {
                continue;
            }
            if(TextUtils.isEmpty(tmp.getDomain())) {
                continue;
            }
            // Matching is by substring of the domain; a domain that contains neither host falls
            // into the third group and goes to firmwareProtocolUrl.
            if(tmp.getDomain().contains("control.cloud-service.example")) {
                mControlFirmwareData.add(tmp);
            } else if(tmp.getDomain().contains("control-remotedl.cloud-service.example")) {
                mRemoteDownloadData.add(tmp);
            } else {
                mPcsFirmwareData.add(tmp);
            }

        }

        // Each group is its own POST, and postList skips empty groups, so between zero and three
        // requests go out.
        postList(mControlFirmwareData, ServerUrls.firmwareControlUrl);
        postList(mRemoteDownloadData, ServerUrls.remoteDownloadUrl);
        postList(mPcsFirmwareData, ServerUrls.firmwareProtocolUrl);
    }

    private static void postList(List<StatRequestMonitorModel> list, String url) {
        if (list == null || list.size() <= 0) {
            return;
        }
        // upJson is kept for the log; the request body is serialised again from the same list.
        String upJson = new Gson().toJson(list);
        RequestMonitorCallback callback = new RequestMonitorCallback();
        PostRequest request = OkGo.post(url);
        // The request outcome is reported to RequestMonitorCallback, which only logs it.
        request.upJson(new Gson().toJson(list)).execute(callback);

        if (StatConfig.logEnabled) {
            XLLogStat.debug("StatManager", "Common URL " + url);
            XLLogStat.debug("StatManager", "upJson " + upJson);
        }
    }

    /**
     * No empty check here, so an empty list is still posted as an empty JSON array.
     */
    public static void uploadBatch(List<StatUpModel> statsList, boolean isImmediate) {
        String upJson = new Gson().toJson(statsList);
        UploadCallback callback = new UploadCallback();
        callback.setImmediate(isImmediate);
        Map<String, String> params = new HashMap<>();
        // Only ct and v go into the map passed to buildSign; the JSON body is not part of it.
        params.put("ct", CT_VALUE);
        params.put("v", StatSession.appVersion);
        String sign = StatCallback.buildSign(params);
        // The query repeats the signed ct and v values and then appends sign; with ct 1, for
        // example, it begins "?ct=1&v=" followed by StatSession.appVersion.
        PostRequest request = OkGo.post(ServerUrls.actionUrl +
                "?ct=" + CT_VALUE + "&v=" + StatSession.appVersion + "&sign=" + sign);

        request.upJson(new Gson().toJson(statsList)).execute(callback);

        if (StatConfig.logEnabled) {
            XLLogStat.debug("StatManager", "upJson " + upJson);
            XLLogStat.debug("StatManager", "StatConstants.URL " + ServerUrls.actionUrl);
        }
    }

    public static void uploadTs(List<StatTsModel> statsList) {
        // Null or empty input sends nothing and logs nothing.
        if (statsList == null || statsList.size() <= 0) {
            return;
        }
        String upJson = new Gson().toJson(statsList);
        RequestMonitorCallback callback = new RequestMonitorCallback();
        PostRequest request = OkGo.post(ServerUrls.transDataUrl);
        request.upJson(new Gson().toJson(statsList)).execute(callback);

        if (StatConfig.logEnabled) {
            XLLogStat.debug("StatManager", "TS URL " + ServerUrls.transDataUrl);
            XLLogStat.debug("StatManager", "upJson " + upJson);
        }
    }

    /**
     * immediate only selects the log wording; success, HTTP error and exception all end in a log
     * line at most.
     */
    public static class UploadCallback extends StatCallback {
        private boolean immediate;

        @Override
        public void onResult(String result) {
            // The try keeps a failure while building the log message from escaping the callback.
            try {
                if (StatConfig.logEnabled) {
                    if (immediate) {
                        XLLogStat.debug("StatManager", "单条数据立即上传 成功 ：" + "result = " + result);
                    } else {
                        XLLogStat.debug("StatManager", "定时批量上传 成功 ： " + "result = " + result);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHttpError(int code, String message, Response response) {
            if (StatConfig.logEnabled) {
                if (immediate) {
                    XLLogStat.debug("StatManager", "doHttpError 单条数据立即上传 失败 ");
                } else {
                    XLLogStat.debug("StatManager", "doHttpError 定时批量上传 失败 ");
                }
            }
        }

        @Override
        public void onException(Exception exception, String errorMessage) {
            if (StatConfig.logEnabled) {
                if (immediate) {
                    XLLogStat.debug("StatManager", "doException 单条数据立即上传 失败 ");
                } else {
                    XLLogStat.debug("StatManager", "doException 定时批量上传 失败 ");
                }
            }
        }

        public void setImmediate(boolean immediate) {
            this.immediate = immediate;
        }
    }

    /**
     * Shared by postList and uploadTs, so its logs do not tell which URL a result came from.
     */
    public static class RequestMonitorCallback extends StatCallback {
        @Override
        public void onResult(String result) {
            try {
                if (StatConfig.logEnabled) {
                    XLLogStat.debug("StatManager", "上报网络监控数据请求 成功 ：" + "result = " + result);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHttpError(int code, String message, Response response) {
            if (StatConfig.logEnabled) {
                XLLogStat.debug("StatManager", "doHttpError 上报网络监控数据请求 失败 " + code + " " + message);
                // Also logs the response object and its body's toString, next to the code and
                // message logged above.
                XLLogStat.debug("StatManager", "doHttpError 上报网络监控数据请求 失败 " + "response = " + response.toString() + response.body().toString());
            }
        }

        @Override
        public void onException(Exception exception, String errorMessage) {
            if (StatConfig.logEnabled) {
                XLLogStat.debug("StatManager", "doException 上报网络监控数据请求 失败 ");
            }
        }
    }
}
