/*
 * Wraps one text string in a public field that callers can reassign.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class TextValue extends ApiResponse {
    public String text;

    public TextValue(String text) {
        this.text = text;
    }
}
