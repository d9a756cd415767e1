/*
 * Maps numeric request result codes to localized messages. Codes 0 to 12 cover device results, and
 * the negative codes cover network, HTTP and parsing failures. Lookups scan every constant and
 * fall back to the unknown-error text.
 */
package com.welnora.minecloud.device.protocol;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;

/**
 * 请求错误码
 */
public enum ErrorCode {
    /**
     * Each message is resolved once, when the enum class is first loaded. AppApplication must
     * therefore have an instance by then, and later locale changes do not affect the stored text.
     */
    SUCCEED(0, AppApplication.getInstance().getString(R.string.request_success)),
    ERR_PARAM(1, AppApplication.getInstance().getString(R.string.request_err_param)),
    ERR_FILE_NOT_EXIST(2, AppApplication.getInstance().getString(R.string.request_err_file_not_exist)),
    ERR_FILE_ID_NOT_EXIST(3, AppApplication.getInstance().getString(R
            .string.request_err_file_id_not_exist)),
    ERR_NO_PERMISSION(4, AppApplication.getInstance().getString(R.string.request_err_no_permission)),
    ERR_ALLOCATE_MEMORY(5, AppApplication.getInstance().getString(R.string.request_err_allocate_memory)),
    ERR_FILE_HAS_EXIST(6, AppApplication.getInstance().getString(R.string.request_err_file_has_exist)),
    ERR_DB(7, AppApplication.getInstance().getString(R.string.request_err_db)),
    ERR_OBTAIN_DISK_INFO(8, AppApplication.getInstance().getString(R.string
            .request_err_obtain_disk_info)),
    ERR_WRITE_FILE(9, AppApplication.getInstance().getString(R.string.request_err_write_file)),
    ERR_UNKNOWN(10, AppApplication.getInstance().getString(R.string.request_fail_unknow)),
    ERR_NO_THIS_PROTOCOL(11, AppApplication.getInstance().getString(R.string.request_err_no_this_protocol)),
    ERR_NO_DISK_DB(12, AppApplication.getInstance().getString(R.string.request_err_no_disk_db)),
    /**
     * Negative codes sit outside the 0 to 12 range listed above.
     */
    ERR_HTTP_CODE(-98,AppApplication.getInstance().getString(R.string.request_fail_network_busy)), // http返回错误码
    NETWORK_BUSY(-97,AppApplication.getInstance().getString(R.string.request_fail_exception)),
    ERR_ANALYSIS(-99,AppApplication.getInstance().getString(R.string.request_fail_json_exception)), // 解析错误
    NETWORK_UNWORK(-96,AppApplication.getInstance().getString(R.string.request_fail_no_net));

    /**
     * Plain int copies of the negative codes, for places that need a constant expression such as
     * switch labels. Analysis and JSON errors share -99, which matches ERR_ANALYSIS.
     */
    public static final int NETWORK_UNWORK_CODE = -96;
    public static final int NETWORK_BUSY_CODE = -97;
    public static final int HTTP_ERROR_CODE = -98;
    public static final int ANALYSIS_ERROR_CODE = -99;
    public static final int JSON_ERROR_CODE = -99;

    private int code;
    private String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Scans every constant and returns the first one with the given code, or null when none
     * matches; for example, 7 gives ERR_DB and 42 gives null.
     */
    public static ErrorCode fromCode(int code) {
        ErrorCode[] all = ErrorCode.values();
        for (ErrorCode errorCode : all) {
            if(errorCode.getCode()==code){
                return errorCode;
            }
        }
        return null;
    }

    /**
     * Never returns null: unknown codes get the unknown-failure text, the same text ERR_UNKNOWN
     * carries.
     */
    public static String getMessageByCode(int code){
        ErrorCode errorCode = fromCode(code);
        return errorCode != null ? errorCode.getMessage() : AppApplication.getInstance().getString(R.string
                .request_fail_unknow);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Renders as the code, a colon, then the message; for example, -99 followed by the JSON
        // exception text.
        return code + ":" + message;
    }
}
