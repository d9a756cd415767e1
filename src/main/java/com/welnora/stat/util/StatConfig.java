package com.welnora.stat.util;

/**
 * These are plain static flags, read on each upload or log call, so a change applies from the next
 * call.
 */
public class StatConfig {
    /**
     * 是否打印日志 默认不打印
     */
    public static boolean logEnabled = false;

    /**
     * 为 true 时非 wifi 网络下不上传上报数据 默认否
     */
    public static boolean wifiOnlyUpload = false;
    /**
     * 是否开启打点统计，默认启动
     */
    public static boolean statEnabled=true;
}
