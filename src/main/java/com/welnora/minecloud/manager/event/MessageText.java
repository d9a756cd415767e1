/*
 * Wraps a text value fixed at construction; there is no setter.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class MessageText extends ApiResponse {
    private String text;

    public MessageText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
