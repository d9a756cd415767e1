/*
 * Gson model of a task's DCDN channel, as held in TaskInfo.dcdnChannel: availability, speed,
 * state, failure code and bytes downloaded.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

public class DCDNChannel extends BaseResponse {
    /**
     * 通道是否可用
     */
    public int available;
    /**
     * 下载速度
     */
    public long speed;
    /**
     * dcdn 通道状态
     */
    public int state;
    /**
     * 失败码
     */
    public int failCode;
    /**
     * 下载字节数
     */
    public long dlBytes;
}
