/*
 * Holds an rtn code, an infohash and a TaskInfo.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

public class UrlResolveEntity extends BaseResponse {
    public int rtn;
    public String infohash;
    public TaskInfo taskInfo;
}
