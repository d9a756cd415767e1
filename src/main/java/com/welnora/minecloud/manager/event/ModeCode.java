/*
 * Carries a mode int; the no-argument constructor defaults it to MODE_ONE, and any other int
 * passed in is stored unchecked.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class ModeCode extends ApiResponse {
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    private int mode;

    public ModeCode() {
        this(MODE_ONE);
    }

    public ModeCode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
