/*
 * Maps numeric error codes to string resources, including 0 for success and negative codes for
 * client and server errors. fromCode does a linear search over values and returns null for an
 * unknown code. getMessageByCode and resolveMessage turn a code into text and fall back to the
 * NETWORK_BUSY message for unknown codes. getMessage reads the resource each time it is called and
 * returns "[code]" when there is no application instance.
 */
package com.welnora.minecloud.net;

import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.StringUtils;

/**
 * 请求返回的错误码定义
 */
public enum ErrorCode {
    SUCCEED(0, R.string.errmsg_account_SUCCEED),

    /**
     * BaseRequest reports transport failures and unparsable bodies with this code.
     */
    UNWORK(-1, R.string.errmsg_account_UNWORK),

    NOT_CACHE(-11, R.string.errmsg_account_NOT_CACHE),
    
    NETWORK_UNWORK(-96, R.string.errmsg_account_NETWORK_UNWORK),

    NETWORK_BUSY(-97, R.string.errmsg_account_NETWORK_BUSY),

    ERR_HTTP_CODE(-98, R.string.errmsg_account_ERR_HTTP_CODE),

    ERR_ANALYSIS(-99, R.string.errmsg_account_ERR_ANALYSIS),

    ERR_PARAM(-100, R.string.errmsg_account_ERR_PARAM),

    ERR_REQUEST_TYPE(-101, R.string.errmsg_account_ERR_REQUEST_TYPE),

    ERR_PHONE_EXISTE(-102, R.string.errmsg_account_ERR_PHONE_EXISTE),

    ERR_SYSTEM(-103, R.string.errmsg_account_ERR_SYSTEM),

    ERR_DB(-104, R.string.errmsg_account_ERR_DB),

    ERR_LOGIN(-105, R.string.errmsg_account_ERR_LOGIN),

    ERR_USER_NOT_EXIST(-106, R.string.errmsg_account_ERR_USER_NOT_EXIST),

    ERR_PHONE_HAVE_BIND(-107, R.string.errmsg_account_ERR_PHONE_HAVE_BIND),

    ERR_FREQUENCY(-108, R.string.errmsg_account_ERR_FREQUENCY),

    ERR_SIGN(-109, R.string.errmsg_account_ERR_SIGN),

    ERR_WEIXIN_CODE(-110, R.string.errmsg_account_ERR_WEIXIN_CODE),

    ERR_WEIXIN_ACCESS_TOKEN(-111, R.string.errmsg_account_ERR_WEIXIN_ACCESS_TOKEN),

    ERR_WEIXIN_OPEN_ID(-112, R.string.errmsg_account_ERR_WEIXIN_OPEN_ID),

    ERR_WEIXIN_INFO(-113, R.string.errmsg_account_ERR_WEIXIN_INFO),

    ERR_LESSEN_IMAGE(-114, R.string.errmsg_account_ERR_LESSEN_IMAGE),

    ERR_LESSEN_IMAGE_TYPE(-115, R.string.errmsg_account_ERR_LESSEN_IMAGE_TYPE),

    ERR_REDIS(-116, R.string.errmsg_account_ERR_REDIS),

    ERR_IMEI_ID(-117, R.string.errmsg_account_ERR_IMEI_ID),

    ERR_SESSION_PARAMS(-118, R.string.errmsg_account_ERR_SESSION_PARAMS),

    ERR_ACCESS_TOKEN_EXPIRE(-119, R.string.errmsg_account_ERR_ACCESS_TOKEN_EXPIRE),

    ERR_EMPTY_IMEI_ID(-120, R.string.errmsg_account_ERR_EMPTY_IMEI_ID),

    ERR_IMG_VERIFY_CODE(-121, R.string.errmsg_account_ERR_IMG_VERIFY_CODE),

    ERR_NEED_IMG_VERIFY_CODE(-122, R.string.errmsg_account_ERR_NEED_IMG_VERIFY_CODE),

    ERR_NICK_NAME_LIMIT(-123, R.string.errmsg_account_ERR_NICK_NAME_LIMIT),

    ERR_FORCE_UPGRADE(-124, R.string.errmsg_account_ERR_FORCE_UPGRADE),

    ERR_PHONE_ILLEGAL(-125, R.string.errmsg_account_ERR_PHONE_ILLEGAL),

    ERR_VERIFY_SMS_CODE(-126, R.string.errmsg_account_ERR_VERIFY_SMS_CODE),

    ERR_SEND_SMS_CODE(-127, R.string.errmsg_account_ERR_SEND_SMS_CODE),

    ERR_REQ_TIMEOUT(-128, R.string.errmsg_account_ERR_REQ_TIMEOUT),

    ERR_PASSWD(-129, R.string.errmsg_account_ERR_PASSWD),

    ERR_PERMISSION_DENIED(-130, R.string.errmsg_account_ERR_PERMISSION_DENIED),

    ERR_VERIFY_SMS_CODE_BIND(-132, R.string.errmsg_account_UNWORK),

    //oneCloud
    ERR_ONECLOUD_ACTIVATECODE(-10001, R.string.errmsg_account_ERR_ONECLOUD_ACTIVATECODE),

    ERR_ONECLOUD_ACTIVATECODE_USED(-10002, R.string.errmsg_account_ERR_ONECLOUD_ACTIVATECODE_USED),

    ERR_ONECLOUD_ACTIVATECODE_PHONE(-10003, R.string.errmsg_account_ERR_ONECLOUD_ACTIVATECODE_PHONE),

    ERR_ONECLOUD_ACTIVATECODE_USER(-10004, R.string.errmsg_account_ERR_ONECLOUD_ACTIVATECODE_USER),
    
    ;

    /**
     * Numeric value that fromCode matches against.
     */
    private int code;

    /**
     * Resource id that getMessage reads each time; the text is not cached.
     */
    private int messageResId;

    ErrorCode(int code, int resourceId) {
        this.code = code;
        this.messageResId = resourceId;
    }

    /**
     * Returns the first constant with a matching code, or null when none matches.
     */
    public static ErrorCode fromCode(int code) {
        ErrorCode[] errorCodes = values();
        for (ErrorCode errorCode : errorCodes) {
            if (errorCode.getCode() == code) {
                return errorCode;
            }
        }

        return null;
    }

    /**
     * A caller's message is kept unless it is null or empty; for example resolveMessage(-97, "")
     * gives the NETWORK_BUSY text, and so does resolveMessage(5, null) because 5 has no constant.
     */
    public static String resolveMessage(int code, String message) {
        String msg = message;
        if (TextUtils.isEmpty(message)) {
            msg = getMessageByCode(code);
        }
        return msg;
    }

    /**
     * 判断输入字符串是否合法
     */
    private static boolean isValidInput(String str) {
        boolean isValid = false;

        if ((str == null) || (str.length() <= 0)) {
        } else {
            isValid = StringUtils.isValid(str);
        }

        return isValid;
    }

    /**
     * Unknown codes fall back to the NETWORK_BUSY message, never to null.
     */
    public static String getMessageByCode(int code) {
        String message;

        ErrorCode errorCode = fromCode(code);
        if (errorCode != null) {
            message = errorCode.getMessage();
        } else {
            ErrorCode networkBusy = NETWORK_BUSY;

            message = networkBusy.getMessage();
        }

        return message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        String message;

        AppApplication self = AppApplication.getInstance();
        if (self != null) {
            message = self.getString(messageResId);
        } else {
            // Used when there is no application instance to read resources from; for example
            // NETWORK_BUSY gives "[-97]".
            message = "[" + code + "]";
        }

        return message;
    }

    @Override
    public String toString() {
        // For example "-97:" followed by the NETWORK_BUSY text.
        return String.valueOf(code) + ":" + getMessage();
    }
}
