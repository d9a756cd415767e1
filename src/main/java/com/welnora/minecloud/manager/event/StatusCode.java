/*
 * Wraps a read-only int code where NOT_SET is 0 and SET is 1; other values pass unchecked.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class StatusCode extends ApiResponse {
    public static final int NOT_SET = 0;
    public static final int SET = 1;
    private int code;

    public StatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
