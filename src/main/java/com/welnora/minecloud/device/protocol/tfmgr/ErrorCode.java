/*
 * Maps device result codes 0 through -8 to localized messages. All messages are read from
 * AppApplication when the enum class is first initialised. That means the application instance
 * must exist before any use, and the text stays in the language active at that moment. fromCode
 * and messageOf give lookup by number, and messageOf returns a generic unknown-failure string for
 * codes outside the table.
 */
package com.welnora.minecloud.device.protocol.tfmgr;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;

public enum ErrorCode {
    ECODE_OK(0, AppApplication.getInstance().getString(R.string.request_success)), // 成功
    ECODE_FAIL(-1, AppApplication.getInstance().getString(R.string.request_fail)),
    ECODE_INVALIDPARA(-2, AppApplication.getInstance().getString(R.string.request_ecode_invalidpara)),  // 参数无效
    ECODE_DSTNOTEXIST(-3, AppApplication.getInstance().getString(R.string.request_ecode_dstnotexist)),  // 目的不存在
    ECODE_NOAUTH(-4, AppApplication.getInstance().getString(R.string.request_ecode_noauth)),  // 无权限
    ECODE_INVALIDPATH(-5, AppApplication.getInstance().getString(R.string.request_ecode_invalidpath)),  // 目录或者文件路径无效
    ECODE_NOVOL(-6, AppApplication.getInstance().getString(R.string.request_ecode_novol)),  // 无卷
    ECODE_DSTEXIST(-7, AppApplication.getInstance().getString(R.string.request_ecode_dstexist)),  // 目的存在
    ECODE_PROCESSING(-8, AppApplication.getInstance().getString(R.string.request_ecode_processing));  // 另一个操作执行中

    private int code;
    private String message;

    private ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Linear scan over the nine constants; it returns null for any unlisted code, for example 1 or
     * -9.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode ec : ErrorCode.values()) {
            if (ec.getCode() == code) {
                return ec;
            }
        }
        return null;
    }

    /**
     * For example, messageOf(-4) returns the no-permission text, while messageOf(-99) returns the
     * unknown-failure text and never null.
     */
    public static String messageOf(int code) {
        ErrorCode ec = fromCode(code);
        return ec != null ? ec.getMessage() : AppApplication.getInstance().getString(R.string.request_fail_unknow);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Renders the code before the message, for example -1 followed by a colon and the
        // request-failed text.
        return "" + code + ":" + message;
    }
}
