/*
 * Gson model of the jsonrpc reply to starting an upgrade, with the result list and the error
 * object read through getters.
 */
package com.welnora.minecloud.net.upgrade;

import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

/**
 * /upgradeStart 的 jsonrpc 返回
 * result : [0]
 * error : {"code":0,"message":"message"}
 */
public class StartUpgradeResponse extends BaseResponse {

    /**
     * Null when the reply has no result, so check it before reading an element.
     */
    private List<Integer> result;

    /**
     * Null when the reply carries no error object.
     */
    private ErrorBean error;

    public List<Integer> getResult() {
        return result;
    }

    public ErrorBean getError() {
        return error;
    }

    static public class ErrorBean extends BaseResponse {

        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
