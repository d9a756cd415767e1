/*
 * Holds the app's network endpoints as static strings: base hosts, relative API paths, prebuilt
 * page URLs, format strings and two timeouts, plus two helpers that add the installed app version
 * as a query parameter. Most hosts and base URLs are non-final statics, so callers can repoint
 * them at runtime, but every field concatenated from another field is computed once, in
 * declaration order, when the class initializes, and does not follow later changes. The
 * remote-download base URL and its favor URL stay in step only through setRemoteDlBaseUrl. The
 * file-management FAQ URL picks its Chinese or English category once, from the device language at
 * class load.
 */
package com.welnora.minecloud.net;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.DeviceInfo;

import java.util.Locale;

public class ApiEndpoints {

    private static final boolean DEBUG_ENABLED = false;
    // ==================================================================
    // Common
    // ==================================================================
    public  static final String ERROR_DOC_CN_PATH = "/pmap/ycxz/wky_ycxz_err_doc_cn.json";
    public  static final String ERROR_DOC_EN_PATH = "/pmap/ycxz/wky_ycxz_err_doc_en.json";
    public  static final String CSBOX_ERRCODE_CN_PATH = "/pmap/csbox/csbox-errcode_cn.json";
    public  static final String CSBOX_ERRCODE_EN_PATH = "/pmap/csbox/csbox-errcode_en.json";

    // 域名
    public static String CORESTAT_BASE_URL = "https://stats.cloudhost.example";

    /**
     * Plain-HTTP address that seeds the test-mode HOST_ACCOUNT, HOST_H5_ACCOUNT and
     * HOST_CLOUD_STORAGE values below.
     */
    public static String TEST_HOST_URL = "http://10.10.226.122";

    public static String TW_HOST = "https://tw-a.partner.example";
    public static String API_HOST = "https://api.cloudhost.example";
    /**
     * apiBaseUrl copies API_HOST's value at class load; reassigning API_HOST afterwards leaves
     * apiBaseUrl as it was, so a later host switch has to assign apiBaseUrl itself.
     */
    public static String apiBaseUrl = API_HOST;

    public static String TW_HOST_BACKUP = "https://tw-a.partner.example";

    public static String ACCOUNT_HOST = "https://account.cloudhost.example";
    /**
     * Same copy-at-load rule as apiBaseUrl; the account page URLs further down were also
     * concatenated from this value at load and keep the old host if it is reassigned.
     */
    public static String ACCOUNT_BASE_URL = ACCOUNT_HOST;
    public static String TW_8033_HOST = "http://tw-a.partner.example:8033";
    public static String BOTTLE_API_HOST = "https://bottleapi.cloudhost.example";
    public static String BOTTLE_BASE_URL  = BOTTLE_API_HOST;

    public static String IP_HOST_443 = "https://203.0.113.10:443";
    public static String CONTROL_HOST = "https://control.cloudhost.example";
    public static String CONTROL_BASE_URL = CONTROL_HOST;
    public static String IP_HOST_802 = "http://203.0.113.10:802";
    public static String REMOTE_DL_CONTROL_HOST = "https://control-remotedl.cloudhost.example";
    public static String remoteDlBaseUrl = REMOTE_DL_CONTROL_HOST;
    /**
     * Has no initializer, so it stays null until setRemoteDlBaseUrl or resetRemoteDlHost runs at
     * least once.
     */
    public static String favorBaseUrl;
    public static String PLUGIN_BASE_URL = TW_HOST;
    public static String SECONDARY_TW_HOST = "https://tw-b.partner.example";
    public static String STORAGE_HOST = "https://if-storage.cloudhost.example";
    public static String STORAGE_BASE_URL = STORAGE_HOST;

    public static String IP_HOST_802_ALT = "http://203.0.113.10:802";


    /**
     * Restores the default remote-download host and, by going through setRemoteDlBaseUrl, rebuilds
     * favorBaseUrl from it as well.
     */
    public static void resetRemoteDlHost() {
        setRemoteDlBaseUrl(REMOTE_DL_CONTROL_HOST);
    }

    public static void setRemoteDlBaseUrl(String baseUrl) {
        ApiEndpoints.remoteDlBaseUrl = baseUrl;
        favorBaseUrl = remoteDlBaseUrl + "/favor";
    }

    public static String CONFIG_HOST = "http://config.cloudhost.example";
    public static String CONFIG_BASE_URL = CONFIG_HOST;

    /**
     * Hosts switched by util/RunningModeHelper: HOST_* in the test mode, HOST_*_REVERT in the normal
     * mode, CURRENT_HOST_* the one the URLs of this class are built on.
     */
    public static String HOST_ACCOUNT = TEST_HOST_URL;
    /**
     * Every CURRENT_HOST_* starts equal to its *_REVERT partner, so the class comes up in normal
     * mode until a switch assigns the test values.
     */
    public static String HOST_ACCOUNT_REVERT = API_HOST;
    public static String CURRENT_HOST_ACCOUNT = API_HOST;
    public static String HOST_H5_ACCOUNT = TEST_HOST_URL;
    public static String HOST_H5_ACCOUNT_REVERT = ACCOUNT_HOST;
    public static String CURRENT_HOST_H5_ACCOUNT = ACCOUNT_HOST;
    public static String HOST_PLUGIN = TW_8033_HOST;
    public static String HOST_PLUGIN_REVERT = TW_HOST;
    public static String CURRENT_HOST_PLUGIN = TW_HOST;
    public static String HOST_BIND = IP_HOST_443;
    public static String HOST_BIND_REVERT = CONTROL_HOST;
    public static String CURRENT_HOST_BIND = CONTROL_HOST;
    public static String HOST_REMOTE_DOWNLOAD = IP_HOST_802;
    public static String HOST_REMOTE_DOWNLOAD_REVERT = REMOTE_DL_CONTROL_HOST;
    public static String CURRENT_HOST_REMOTE_DOWNLOAD = REMOTE_DL_CONTROL_HOST;
    public static String HOST_CONFIG = IP_HOST_802_ALT;
    public static String HOST_CONFIG_REVERT = CONFIG_HOST;
    public static String CURRENT_HOST_CONFIG = CONFIG_HOST;
    public static String HOST_CLOUD_STORAGE = TEST_HOST_URL;
    public static String HOST_CLOUD_STORAGE_REVERT = STORAGE_HOST;
    public static String CURRENT_HOST_CLOUD_STORAGE = STORAGE_HOST;

    public static String APP_HELP_HOST = "https://apphelp.cloudhost.example";
    public static String FAQ_UNREAD_NUM_PATH = "/api/faq/reply/unread/num";

    public static final String GUIDER_URL = "http://guide.partner.example/html/guider.html";

    /**
     * These page URLs are built once at class load from ACCOUNT_BASE_URL; the "/b/?#page=..." form
     * puts the page name in the fragment after an empty query.
     */
    public  static String RULES_USER_URL = ACCOUNT_BASE_URL + "/b/?#page=rules/user";
    public  static String FAQ_INDEX_URL = ApiEndpoints.ACCOUNT_BASE_URL + "/b/?#page=faq/index";
    public  static String WKB_INDEX_URL = ApiEndpoints.ACCOUNT_BASE_URL + "/b/?#page=wkb/index";
    public  static String WKJLJH_URL = ApiEndpoints.ACCOUNT_BASE_URL + "/d/wkjljh.html";
    public  static String WKJH_INDEX_URL = ApiEndpoints.ACCOUNT_BASE_URL + "/b/?#page=wkjh/index";
    public  static String SPEEDUP_URL = ApiEndpoints.ACCOUNT_BASE_URL + "/b/speedup.html";
    public  static String MSG_CENTER_URL = ApiEndpoints.ACCOUNT_BASE_URL + "/b/msgcenter.html";

    public  static String SWIPER_URL = ApiEndpoints.ACCOUNT_BASE_URL + "/building/dist/swiper/";
    public  static String CLOUDSPACE_URL = ApiEndpoints.ACCOUNT_BASE_URL + "/building/dist/cloudspace/";
    public  static String SET_PARAMS_URL = ApiEndpoints.ACCOUNT_BASE_URL + "/building/dist/setparams/#/scoop/";
    /**
     * Filled with String.format: size is a %s and type a %d, e.g. ("1T", 2) gives CLOUDSPACE_URL +
     * "#/storepay?size=1T&type=2"; a non-integral type argument throws
     * IllegalFormatConversionException.
     */
    public  static String STORE_PAY_URL_FORMAT = CLOUDSPACE_URL + "#/storepay?size=%s&type=%d";

    public  static String NET_ERROR_HELP_CN_URL = "file:///android_asset/web/zh_help_net_error.html";
    public  static String NET_ERROR_HELP_URL = "file:///android_asset/web/help_net_error.html";

    public  static final String GUIDE_MEDIA_SETTINGS_EN_URL = "file:///android_asset/web/guide_media_settings.html";
    public  static final String GUIDE_MEDIA_SETTINGS_CN_URL = "file:///android_asset/web/zh_guide_media_settings.html";

    //通知问题url
    public  static String APP_DISCONNECT_URL = ACCOUNT_BASE_URL + "/b/client.html#q=app_disconnect";
    public  static String MNT_NODISK_URL = ACCOUNT_BASE_URL + "/b/client.html#q=mnt_nodisk";

    //文件管理页面 faq
    public  static String FILE_MANAGEMENT_FAQ_URL = ApiEndpoints.ACCOUNT_BASE_URL
            + (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(DeviceInfo.getLanguage())
            ? "/b/#page=faq/list&category=%e6%96%87%e4%bb%b6%e7%ae%a1%e7%90%86"
            : "/b/#page=faq/list&category=File%20Management");

    /**
     * Relative paths begin with "/" and the base URLs above end without one, so a request URL is a
     * plain concatenation of base URL and path.
     */
    public  static final String TASK_DEL_PATH = "/cs/task/del";
    public  static final String CLOUD_INFO_PATH = "/cloud/info";
    public  static final String TASK_DOWNLOAD_PATH = "/cs/task/download";
    public  static final String TASK_UPLOAD_PATH = "/cs/task/upload";
    public  static final String TASK_RESTART_PATH = "/cs/task/restart";
    public  static final String TASK_LIST_PATH = "/cs/task/list";
    public  static final String TASK_READ_DIR_PATH = "/cs/task/read_dir";
    public  static final String TASK_DEL_FILE_PATH = "/cs/task/del_file";
    /**
     * Ends in "title=", so the search title is appended directly; no encoding happens here.
     */
    public  static String DOUBAN_SEARCH_URL = "http://douban.cloudhost.example:8800/douban/search?title=";
    // ==================================================================
    // App User
    // ==================================================================

    public  static final String LOGIN_PATH = "/user/login";
    public  static final String LOGOUT_PATH = "/user/logout";
    public  static final String SYS_CONFIG_PATH = "/sys/config";
    public  static final String MSGCENTER_ENTER_PATH = "/msgcenter/enter";
    public  static final String BIND_PATH = "/user/bind";
    public  static final String SMS_CODE_PATH = "/sys/getsmscode";
    public  static final String CHECK_SESSION_PATH = "/user/check-session";
    public  static final String RECOMMEND_UPDATE_PATH = "/client/recommendupdate";
    public  static final String SET_PWD_PATH = "/user/setpwd";
    public  static final String FORGET_PWD_PATH = "/user/forgetpwd";
    public  static final String UPDATE_PWD_PATH = "/user/updatepwd";
    public  static final String SWITCH_BIND_PATH = "/user/switchbind";
    public  static final String CHECK_SMS_CODE_PATH = "/sys/checksmscode";
    public  static final String CHECK_USER_PATH = "/user/check";
    public  static final String ACTIVATE_USERINFO_PATH = "/activate/userinfo";
    public  static final String ACTIVATE_GETTYPE_PATH = "/activate/gettype";
    public  static final String IS_BIND_PATH = "/user/isbind";
    public  static final String IS_NEED_SHOW_PATH = "/user/isneedshow";
    public  static final String UM_TOKEN_REPORT_PATH = "/report/um-token";
    // Timeout Configs
    public  static final int SHORT_TIMEOUT_MS       = 6 * 1000;   /* milliseconds */
    /**
     * Both timeouts are int milliseconds: 6 000 for the short one and 30 000 here.
     */
    public  static final int LONG_TIMEOUT_MS        = 30 * 1000;  /* milliseconds */

    // ==================================================================
    // Third party APIs
    // ==================================================================
    public static final String ALL_APPLICATIONS_PATH   = "/application/get-all-application";


    // Device APIs
    public static final String DEVICE_REBOOT_PATH       = "/deviceReboot";
    public static final String UMOUNT_USB_PATH          = "/umountUSBDisk";
    public static final String DEVICE_RESET_PATH        = "/deviceReset";
    public static final String GET_SCANDIR_PATH         = "/getScandir";
    public static final String SET_SCANDIR_PATH         = "/setScandir";
    public static final String GET_USB_INFO_PATH        = "/getUSBInfo";
    public static final String GET_NET_INFO_PATH        = "/getNetInfo";
    public static final String SET_NET_INFO_PATH        = "/setNetInfo";
    public static final String BOX_SPACE_PATH           = "/boxSpace";

    // Softap control APIs
    public static final String LIST_PEER_PATH           = "/listPeer";
    /**
     * A separate endpoint from BIND_PATH ("/user/bind"); the two differ only by the "/user"
     * prefix.
     */
    public static final String PEER_BIND_PATH           = "/bind";
    public static final String PEER_UNBIND_PATH         = "/unbind";
    public static final String UPGRADE_CHECK_PATH       = "/upgradeCheck";
    public static final String UPGRADE_START_PATH       = "/upgradeStart";
    public static final String UPGRADE_PROGRESS_PATH    = "/upgradeProgress";
    public static final String UPGRADE_STATUS_PATH      = "/upgradeStatus";
    /**
     * Five %s placeholders filled in order by String.format; passing fewer than five arguments
     * throws MissingFormatArgumentException.
     */
    public static String MUST_UPGRADE_URL_FORMAT  = "http://upgrade.router.example:5180/devices/%s/packages/%s/%s/%s/%s/mustupgrade";
    public static final String SET_DEVICE_NAME_PATH     = "/setDeviceName";


    /**
     * Adds "appversion=<versionName>" from the installed package, choosing the separator from
     * whether the url already has a query.
     */
    public static String appendAppVersion(String url) {
        try {
            boolean containQuery = url.contains("?");
            Context context = AppApplication.getInstance();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            url += containQuery ? "&" : "?";
            url += "appversion=" + pi.versionName;
        } catch (Exception e) {
            // Any failure, such as a null url or application instance, is printed and the url is
            // returned as built so far, normally unchanged.
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Returns "?appversion=<versionName>", or "" if the package lookup fails; since it always
     * starts with "?", it only fits URLs that have no query yet.
     */
    public static String getAppVersionQuery() {
        String query = "";
        try {
            Context context = AppApplication.getInstance();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            query = "?appversion=" + pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }
}
