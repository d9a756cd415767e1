/*
 * Pairs an int code with an untyped Object value; the three constructors take neither, the code
 * alone, or both, leaving unset fields at 0 and null. TYPE_ONE names code 1.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class ValueHolder extends ApiResponse {

    public static final int TYPE_ONE = 1;

    private int code;
    private Object value;

    public ValueHolder() {}

    public ValueHolder(int code) {
        this.code = code;
    }

    public ValueHolder(int code, Object value) {
        this.code = code;
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getValue() {
        return value;
    }

    public int getCode() {
        return code;
    }
}
