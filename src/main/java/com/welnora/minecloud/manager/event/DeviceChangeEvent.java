package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

/**
 * The files on the box changed. type 0 reloads the current page, 1 the pages showing dirPath, 2
 * every stacked page, 3 the current page only if it is empty.
 */
public class DeviceChangeEvent extends ApiResponse {
    public int type;
    public String dirPath;

    public DeviceChangeEvent() {
        this(0);
    }

    public DeviceChangeEvent(int type) {
        this.type = type;
    }

    public DeviceChangeEvent(String dirPath) {
        this(1);
        this.dirPath = dirPath;
    }
}
