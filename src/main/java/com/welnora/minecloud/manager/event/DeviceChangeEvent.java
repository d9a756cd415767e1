package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

/**
<<<<<<< HEAD
 * The files on the box changed. type 0 reloads the current page, 1 the pages showing dirPath, 2
 * every stacked page, 3 the current page only if it is empty.
 */
public class DeviceChangeEvent extends ApiResponse {
    public int type;
=======
 * Tells the file pages that the box's files changed. changeType: 0 reload the current page,
 * 1 reload the pages showing dirPath, 2 reload every page, 3 load the current page if empty.
 */
public class DeviceChangeEvent extends ApiResponse {
    public int changeType;
>>>>>>> part/core
    public String dirPath;

    public DeviceChangeEvent() {
        this(0);
    }

<<<<<<< HEAD
    public DeviceChangeEvent(int type) {
        this.type = type;
    }

    public DeviceChangeEvent(String dirPath) {
        this(1);
=======
    public DeviceChangeEvent(int changeType) {
        this.changeType = changeType;
    }

    /**
     * The files of dirPath changed.
     */
    public DeviceChangeEvent(String dirPath) {
        this.changeType = 1;
>>>>>>> part/core
        this.dirPath = dirPath;
    }
}
