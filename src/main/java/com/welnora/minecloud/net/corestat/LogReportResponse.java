/*
 * Gson target for the log report reply: rtn stays -1 when the reply omits it, and path is read
 * only through its getter.
 */
package com.welnora.minecloud.net.corestat;

import com.welnora.minecloud.net.BaseResponse;

/**
 * 日志上报的返回: path 为日志在服务器上的位置
 */
public class LogReportResponse extends BaseResponse {
    private int rtn = -1;
    private String path;

    public int getRtn() {
        return rtn;
    }

    public String getPath() {
        return path;
    }
}
