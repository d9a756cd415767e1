/*
 * Abstract holder for a server reply: a status code, an item count, a message and an untyped
 * payload. Both constructors route through the setters, so a subclass that overrides a setter also
 * affects construction. toString serializes the whole object, subclass fields included, to JSON
 * with a new Gson instance on each call.
 */
package com.welnora.minecloud.base;

import com.google.gson.Gson;

public abstract class ApiResponse {
    private int code;
    private int count;
    private String message;
    /**
     * Protected rather than private so subclasses can read the payload directly and cast it to a
     * concrete type.
     */
    protected Object data;

    public ApiResponse() {
    }

    public ApiResponse(int code, int count, String message, Object data) {
        setCode(code);
        setCount(count);
        setMessage(message);
        setData(data);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
