package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

/**
 * Tells the file pages that the box's files changed. changeType: 0 reload the current page,
 * 1 reload the pages showing dirPath, 2 reload every page, 3 load the current page if empty.
 */
public class DeviceChangeEvent extends ApiResponse {
    public int changeType;
    public String dirPath;

    public DeviceChangeEvent() {
        this(0);
    }

    public DeviceChangeEvent(int changeType) {
        this.changeType = changeType;
    }

    /**
     * The files of dirPath changed.
     */
    public DeviceChangeEvent(String dirPath) {
        this.changeType = 1;
        this.dirPath = dirPath;
    }
}
