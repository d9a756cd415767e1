/*
 * Gson model of one offline-download task as listed in TaskListInfo. The same class also serves as
 * a list row, where titleType marks header rows. When the reply omits them, state starts at -11
 * and exist at 1.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * >任务信息
 */
public class TaskInfo extends BaseResponse {
    public String id;
    public String url;
    /**
     * 创建时间
     */
    public long createTime;
    /**
     * 任务完成时间
     */
    public long completeTime;
    /**
     * 任务类型
     */
    public int type;
    /**
     * Starts empty, so a reply without subList gives an empty list rather than null.
     */
    public List<BTItem> subList = new ArrayList<>();
    /**
     * 下载进度
     */
    public long progress;
    /**
     * 下载速度
     */
    public int speed;
    /**
     * 剩余时间
     */
    public int remainTime;
    /**
     * 下传剩余时间
     */
    public int downTime;
    /**
     * 任务状态
     */
    public int state = -11;
    /**
     * 失败码
     */
    public int failCode;
    /**
     * 文件大小
     */
    public long size;
    /**
     * dcdn 状态
     */
    public DCDNChannel dcdnChannel;
    /**
     * 保存路径
     */
    public String path;
    /**
     * 名称
     */
    public String name;
    public int exist = 1;


    /**
     * 列表标题行: -1 任务, 1 下载中标题, 2 已完成标题
     */
    public int titleType = -1;

}
