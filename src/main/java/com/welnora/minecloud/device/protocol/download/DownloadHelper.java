/*
 * Static helpers for the download screens. They read and write an error code kept as JSON inside
 * each task's DownloadData, and turn that code into a localized message. They also collapse the
 * download manager's task status into three UI states (0 not downloaded, 1 in progress, 2 done)
 * and show the matching status icon. getDownloadState asks DownloadFileManager for both the task
 * status and the local file, so the icon, isIdle, isDownloading and isCompleted always agree.
 * setErrorInfo writes the errorCode key that getErrorCode and getErrorCodeFromData read back.
 */
package com.welnora.minecloud.device.protocol.download;

import android.view.View;
import android.widget.ImageView;

import com.lzy.okserver.download.DownloadInfo;
import com.lzy.okserver.download.DownloadManager;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.manager.CoturnManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;

import java.io.File;

import org.json.JSONObject;

public class DownloadHelper {

    /**
     * 获得下载错误码
     */
    public static int getErrorCode(DownloadInfo taskInfo) {
        // Returns 0 for a null task. The cast's ClassCastException is caught too, so a task whose
        // data is not a DownloadData also yields 0.
        int errorCode = 0;
        try {
            if (taskInfo != null) {
                errorCode = getErrorCodeFromData((DownloadData) taskInfo.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    public static int getErrorCodeFromData(DownloadData data) {
        int errorCode = 0;
        if (data != null) {
            try {
                String json = data.getData();

                if (json != null) {
                    JSONObject info = new JSONObject(json);
                    // optInt yields 0 when the key is missing or not numeric, so 0 means no
                    // recorded error. Malformed JSON is caught below and gives the same 0.
                    errorCode = info.optInt("errorCode");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return errorCode;
    }

    public static String getErrorMessage(int errorCode) {
        String errorMessage = "";

        // Codes 6002 to 6009 share one message, formatted with the code itself. Codes from 6500 up
        // map to a single cloud message, and every other value, 0 included, maps to the
        // unknown-error text. For example 6404 gives the missing-source message, 6450 the unknown
        // error and 7000 the cloud message.
        switch (errorCode) {
            case 6001:
                errorMessage = AppApplication.getInstance().getString(R.string.phone_network_error);
                break;
            case 6002:
                errorMessage = AppApplication.getInstance().getString(R.string.dfu_download_fail, errorCode);
                break;
            case 6003:
                errorMessage = AppApplication.getInstance().getString(R.string.dfu_download_fail, errorCode);
                break;
            case 6004:
                errorMessage = AppApplication.getInstance().getString(R.string.dfu_download_fail, errorCode);
                break;
            case 6005:
                errorMessage = AppApplication.getInstance().getString(R.string.dfu_download_fail, errorCode);
                break;
            case 6006:
                errorMessage = AppApplication.getInstance().getString(R.string.dfu_download_fail, errorCode);
                break;
            case 6007:
                errorMessage = AppApplication.getInstance().getString(R.string.dfu_download_fail, errorCode);
                break;
            case 6008:
                errorMessage = AppApplication.getInstance().getString(R.string.dfu_download_fail, errorCode);
                break;
            case 6009:
                errorMessage = AppApplication.getInstance().getString(R.string.dfu_download_fail, errorCode);
                break;
            case 6010:
                errorMessage = AppApplication.getInstance().getString(R.string.connect_error);
                break;
            case 6404:
                errorMessage = AppApplication.getInstance().getString(R.string.dfu_source_file_no_exist);
                break;
            default:
                if (errorCode >= 6500) {
                    errorMessage = AppApplication.getInstance().getString(R.string.dfu_one_cloud_error);
                } else {
                    errorMessage = AppApplication.getInstance().getString(R.string.backup_unknow_error);
                }
                break;
        }

        return errorMessage;
    }

    /**
     * 返回 0: 未下载, 1: 下载中, 2: 已完成
     */
    private static int getDownloadState(DiskFile file) {

        int status = DownloadFileManager.getInstance().getDownloadState(file);

        // Starts at 2 because STATE_LOCAL_EXISTS makes no assignment of its own, so a file already
        // present locally reports as completed.
        int state = 2;

        // PAUSE and ERROR count as in progress alongside NONE, WAITING and DOWNLOADING. A paused
        // or failed task therefore still shows the downloading icon instead of disappearing.
        switch (status) {
            case DownloadManager.NONE:
            case DownloadManager.WAITING:
            case DownloadManager.DOWNLOADING:
            case DownloadManager.PAUSE:
            case DownloadManager.ERROR:
                state = 1;
                break;

            case DownloadManager.FINISH:
                // A FINISH record whose local file cannot be found falls back to 0, so the UI
                // treats the file as not downloaded.
                if (DownloadFileManager.getInstance().getLocalFile(file) == null) {
                    state = 0;
                }
                break;

            case DownloadFileManager.STATE_LOCAL_EXISTS:
                break;
            default:
                // Any status not listed here counts as not downloaded.
                state = 0;
                break;

        }

        return state;
    }

    public static void setStatusIcon(ImageView iconView, DiskFile diskFile) {
        int state = getDownloadState(diskFile);

        // State 0 uses GONE rather than INVISIBLE, so the icon's space is removed from the layout.
        switch (state) {
            case 1: {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.icon_downloading);
                break;
            }
            case 2: {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.doc_sort_selected);
                break;
            }
            default: {
                iconView.setVisibility(View.GONE);
                break;
            }
        }

    }

    public static void setErrorInfo(DownloadInfo downloadInfo, int errorCode, String message) {
        // A null DownloadData from the task throws a NullPointerException that the outer catch
        // swallows, so nothing is written.
        try {
            if (downloadInfo != null) {
                DownloadData item = (DownloadData) downloadInfo.getData();

                String oldData = item.getData();
                JSONObject info = null;

                // If the stored data is null or not valid JSON, a fresh object replaces it and the
                // old content is dropped. Otherwise the other keys are kept and only errorCode and
                // errorMsg are overwritten.
                try {
                    info = new JSONObject(oldData);
                } catch (Exception e) {
                    info = new JSONObject();
                }

                info.put("errorCode", errorCode);
                info.put("errorMsg", message);

                item.setData(info.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测Coturn连接，如果没有连接，开始连接。
     *
     * @return true 已连接
     */
    public static boolean ensureCoturnConnected() {
        // The return value is the reachability measured before connectCoturn is called. A false
        // result only tells the caller that a connection attempt was started, not how it ended.
        boolean connected = UrlConstantsDevice.isReachable(1);
        if (!connected) {
            String sn = DeviceManager.getInstance().getDeviceSn();
            CoturnManager.connectCoturn(sn, true, 1);
        }
        return connected;
    }

    public static boolean isIdle(DiskFile file) {
        return getDownloadState(file) == 0;
    }

    public static boolean isDownloading(DiskFile file) {
        return getDownloadState(file) == 1;
    }

    public static boolean isCompleted(DiskFile file) {
        return getDownloadState(file) == 2;
    }

    public static void deleteDownloadedFile(DiskFile diskFile) {
        try {
            // Only the local file is removed here; no download task record is touched.
            File file = DownloadFileManager.getInstance().getLocalFile(diskFile);
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
