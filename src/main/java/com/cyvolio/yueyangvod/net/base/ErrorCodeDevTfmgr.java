/*
 * Maps numeric result codes, 0 for success and -1 down to -8 for failures, to localized messages.
 * Each message is read once, when the enum is initialized, from the application held by
 * VodManager's data listener; if that application is null, the message stays empty. getErrorByCode
 * scans the constants, and getErrorMsgByCode falls back to the unknown-message text.
 */
package com.cyvolio.yueyangvod.net.base;

import android.content.Context;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;

public enum ErrorCodeDevTfmgr {
    /**
     * The resources are read at class-load time, so the text does not follow a later locale
     * change.
     */
    ECODE_OK(0, getString(R.string.request_success)),
    ECODE_FAIL(-1, getString(R.string.request_fail)),
    ECODE_INVALIDPARA(-2, getString(R.string.request_ecode_invalidpara)),
    ECODE_DSTNOTEXIST(-3, getString(R.string.request_ecode_dstnotexist)),
    ECODE_NOAUTH(-4, getString(R.string.request_ecode_noauth)),
    ECODE_INVALIDPATH(-5, getString(R.string.request_ecode_invalidpath)),
    ECODE_NOVOL(-6, getString(R.string.request_ecode_novol)),
    ECODE_DSTEXIST(-7, getString(R.string.request_ecode_dstexist)),
    ECODE_PROCESSING(-8, getString(R.string.request_ecode_processing));

    private int code;
    private String msg;

    ErrorCodeDevTfmgr(int code, String msg) {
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
     * Returns null for a code with no constant, e.g. 5 or 1.
     */
    public static ErrorCodeDevTfmgr getErrorByCode(int code) {
        for (ErrorCodeDevTfmgr e: ErrorCodeDevTfmgr.values()) {
            if (e.getCode() == code) {
                return e;
            }
        }
        return null;
    }

    public static String getErrorMsgByCode(int code) {
        ErrorCodeDevTfmgr e = getErrorByCode(code);
        if (e != null) {
            return e.getMsg();
        } else {
            // For an unmatched code the unknown message is read now, not at class-load time.
            return getString(R.string.unknow_message);
        }
    }

    @Override
    public String toString() {
        return code + ":" + msg;
    }

    /**
     * Must be static because the enum constants call it during their own initialization.
     */
    private static String getString(int resId) {
        Context context = VodManager.getInstance().getAppDataListener().getApplication();
        if (context != null) {
            return context.getString(resId);
        }

        return "";
    }
}
