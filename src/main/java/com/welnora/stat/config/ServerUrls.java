/*
 * Holds process-wide base addresses, the endpoint strings built from them, and the names of the
 * network types.
 */
package com.welnora.stat.config;

public class ServerUrls {
    public interface NetworkType {
        public static final String MOBILE = "mobile";
        public static final String WIFI = "wifi";
        public static final String OFFLINE = "offline";
    }

    public static String ipServerUrl = "https://203.0.113.10:443";
    public static String controlUrl = "https://api.example";
    /**
     * actionUrl and the CDN-based URLs below are built once, when the class is initialized.
     * Reassigning defaultUrl or cdnBaseUrl later does not rebuild them.
     */
    public static String defaultUrl = controlUrl;

    public static String actionUrl = defaultUrl + "/Act/onecloud/action";

    public static String devUrl = "http://10.10.40.121";

    public static String cdnHost = "http://files.example";
    public static String cdnBaseUrl = cdnHost;

    public static String firmwareControlUrl = cdnBaseUrl + "/o_onecloud_control_firmware";
    public static String remoteDownloadUrl = cdnBaseUrl + "/o_onecloud_control_remotedl";
    public static String firmwareProtocolUrl = cdnBaseUrl + "/o_onecloud_firmware_protocol";
    public static String transDataUrl = cdnBaseUrl + "/o_onecloud_transdata_appremote";

    /**
     * This is the report path with a "cache/" segment prepended.
     */
    public static String usetimeCachePath = "cache/report/app/usetime";
    public static String usetimeReportPath = "report/app/usetime";
}
