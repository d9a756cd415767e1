/*
 * Maps device result codes 0 to 12 to localized messages read once at enum initialization, in the
 * same way as the other error-code enum. Separate negative codes mark local network failures.
 * Lookup scans the thirteen constants, and unmatched codes fall back to the unknown-message text.
 */
package com.cyvolio.yueyangvod.net.base;

import android.content.Context;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;

public enum ErrorCodeDevice {
    SUCCEED(0, getString(R.string.request_success)),
    ERR_PARAM(1, getString(R.string.request_err_param)),
    ERR_FILE_NOT_EXIST(2, getString(R.string.request_err_file_not_exist)),
    ERR_FILE_ID_NOT_EXIST(3, getString(R.string.request_err_file_id_not_exist)),
    ERR_NO_PERMISSION(4, getString(R.string.request_err_no_permission)),
    ERR_ALLOCATE_MEMORY(5, getString(R.string.request_err_allocate_memory)),
    ERR_FILE_HAS_EXIST(6, getString(R.string.request_err_file_has_exist)),
    ERR_DB(7, getString(R.string.request_err_db)),
    ERR_OBTAIN_DISK_INFO(8, getString(R.string.request_err_obtain_disk_info)),
    ERR_WRITE_FILE(9, getString(R.string.request_err_write_file)),
    /**
     * Code 10 reuses the generic unknown-message resource, so it reads the same as an unmatched
     * code.
     */
    ERR_UNKNOWN(10, getString(R.string.unknow_message)),
    ERR_NO_THIS_PROTOCOL(11, getString(R.string.request_err_no_this_protocol)),
    ERR_NO_DISK_DB(12, getString(R.string.request_err_no_disk_db));

    // 扩展网络请求的时候
    public static int NET_ERROR_EXCEPTION = -100; //异常
    public static int NET_ERROR_NONE_RESPONSE = -101; //无应答
    public static int NET_ERROR_JSON_EXCEPTION = -102; //JSON解析异常


    private int code;
    private String msg;

    ErrorCodeDevice(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns null when no constant has the code, e.g. -100 or 13.
     */
    public static ErrorCodeDevice getErrorByCode(int code) {
        for (ErrorCodeDevice e: ErrorCodeDevice.values()) {
            if (e.getCode() == code) {
                return e;
            }
        }
        return null;
    }

    public static String getErrorMsgByCode(int code) {
        ErrorCodeDevice e = getErrorByCode(code);
        if (e != null) {
            return e.getMsg();
        } else {
            return getString(R.string.unknow_message);
        }
    }

    @Override
    public String toString() {
        // Formats as code and message, e.g. "2:" followed by the file-not-exist text.
        return code + ":" + msg;
    }

    /**
     * Returns an empty string when the listener's application is null, which is what the constants
     * keep in that case.
     */
    private static String getString(int resId) {
        Context context = VodManager.getInstance().getAppDataListener().getApplication();
        if (context != null) {
            return context.getString(resId);
        }

        return "";
    }
}
