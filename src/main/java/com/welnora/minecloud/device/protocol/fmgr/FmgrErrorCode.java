/*
 * Maps the file manager's integer return codes to user-facing messages. Each message is read from
 * the app's string resources once, when the enum class is first initialized, and stored in the
 * constant. Later changes to the resources or the language are not picked up. Callers usually turn
 * a reply code into text through messageForCode.
 */
package com.welnora.minecloud.device.protocol.fmgr;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;

public enum FmgrErrorCode {
    /**
     * Code 0 is the only success value; every failure code is negative, from -1 down to -9.
     */
    ECODE_OK(0, AppApplication.getInstance().getString(R.string.request_success)),
    ECODE_FAIL(-1, AppApplication.getInstance().getString(R.string.request_fail)),
    ECODE_INVALIDPARA(-2,AppApplication.getInstance().getString(R.string.request_ecode_invalidpara)),
    ECODE_DSTNOTEXIST(-3,AppApplication.getInstance().getString(R.string.request_ecode_dstnotexist)),
    ECODE_NOAUTH(-4,AppApplication.getInstance().getString(R.string.request_ecode_noauth)),
    ECODE_INVALIDPATH(-5,AppApplication.getInstance().getString(R.string.request_ecode_invalidpath)),
    ECODE_NOVOL(-6,AppApplication.getInstance().getString(R.string.request_ecode_novol)),
    ECODE_DSTEXIST(-7,AppApplication.getInstance().getString(R.string.request_ecode_dstexist)),
    ECODE_PROCESSING(-8, AppApplication.getInstance().getString(R.string.request_ecode_processing)),
    ECODE_OCCUPIED(-9, AppApplication.getInstance().getString(R.string.request_fmgr_ecode_occupied));


    private int code;
    private String message;

    FmgrErrorCode(int code, String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Scans all constants in order and returns the first whose code matches. Any code not listed,
     * such as 1 or -10, gives null.
     */
    public static FmgrErrorCode fromCode(int code) {
        for (FmgrErrorCode onError : values()) {
            if (onError.getCode() == code) {
                return onError;
            }
        }
        return null;
    }

    /**
     * When fromCode returns null, this falls back to the generic unknown-failure string instead of
     * returning null. For example, -4 gives the no-auth text and 5 gives the unknown text.
     */
    public static String messageForCode(int code) {
        FmgrErrorCode error = fromCode(code);
        return error != null ? error.getMessage() : AppApplication.getInstance().getString(R.string.request_fail_unknow);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Renders as the number, a colon, then the resolved text, for example -1 followed by the
        // request-fail string.
        return code + ":" + message;
    }
}
