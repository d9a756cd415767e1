/*
 * Carries one mutable int index; START names zero as the starting value.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class IndexHolder extends ApiResponse {
    public static final int START = 0;

    public int index;

    public IndexHolder(int index) {
        this.index = index;
    }
}
