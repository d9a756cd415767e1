/*
 * Shared static session state; StatCallback reads cookies for headers and signing.
 */
package com.welnora.stat.util;

import java.util.Map;

/**
 * 内部会话信息
 */

public class StatSession {
    public static Map<String, String> cookies;
    public static String appVersion;
}
