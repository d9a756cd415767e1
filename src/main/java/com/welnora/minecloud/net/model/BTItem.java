/*
 * Gson model of one file inside a BT task, as held in TaskInfo.subList.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

public class BTItem extends BaseResponse {
    /**
     * 索引
     */
    public String id;
    /**
     * 名称
     */
    public String name;
    /**
     * 文件大小
     */
    public long size;
    /**
     * 文件下载进度
     */
    public long progress;
    /**
     * 是否选中
     */
    public int selected;
    /**
     * 状态
     */
    public int state;
    /**
     * 失败码
     */
    public int failCode;
    /**
     * Defaults to 1 when the reply omits the field, since Gson keeps the initializer.
     */
    public int exist = 1;
}
