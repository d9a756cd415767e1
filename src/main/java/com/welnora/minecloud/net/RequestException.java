/*
 * Exception that carries an integer error code next to its message, so listeners can branch on
 * getErrorCode.
 */
package com.welnora.minecloud.net;

/**
 * HTTP请求异常。会附带errcode作为参数。
 * 
 */
public class RequestException extends Exception
{
    private static final long serialVersionUID = -1053643297931040840L;

    /**
     * OneCloudBaseCallBack uses this as the default rtn when the body has no "rtn" field.
     */
    public static final int SUCCESS_CODE = 0;
    /**
     * 特殊错误码
     */
    public static final int ERROR_CODE_SPECIAL = 6000001;

    /**
     * BaseRequest fills this from a server rtn, an HTTP code or ErrorCode.UNWORK.
     */
    private int errorCode;

    public RequestException(int errorCode, String detailMessage)
    {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public RequestException(int errorCode, String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }

    public RequestException(int errorCode, Throwable throwable)
    {
        super(throwable);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    @Override
    public String toString()
    {
        // Gives, for example, "com.welnora.minecloud.net.RequestException: busy; ErrorCode=-97".
        return super.toString() + "; ErrorCode=" + this.errorCode;
    }
}
