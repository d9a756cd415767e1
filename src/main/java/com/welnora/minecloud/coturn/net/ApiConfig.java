/*
 * Static endpoint settings. baseUrl starts as controlServer and can be changed, and request
 * builders append the two path constants to it.
 */
package com.welnora.minecloud.coturn.net;

public class ApiConfig {
    public static String directServer = "https://203.0.113.10:443";
    public static String controlServer = "https://control.example";
    // 默认环境
    public static String baseUrl = controlServer;
    public static final String turnServerPath = "/getturnserver";
    public static final String relayedAddrPath ="/getDeviceXorRelayedAddress";
}
