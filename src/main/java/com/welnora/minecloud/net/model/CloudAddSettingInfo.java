package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

/**
 * 离线下载 设置
 */
public class CloudAddSettingInfo extends BaseResponse {
    /**
     * 下载限速
     */
    public int downloadSpeedLimit;
}
