/*
 * Holds a message text and optional format arguments; the one-argument constructor leaves args
 * null, while the varargs constructor stores the array it receives.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class FormattedMessage extends ApiResponse {
    private String text;
    private Object[] args;

    public FormattedMessage(String text) {
        this.text = text;
    }

    public FormattedMessage(String text, Object... args) {
        this.text = text;
        this.args = args;
    }

    public String getText() {
        return text;
    }

    public Object[] getArgs() {
        return args;
    }
}
