/*
 * Holds relative device API paths and builds the base URL for reaching the current device. A base
 * URL prefers the device's LAN address, found by matching the current device serial against LAN
 * search results. Without one, it falls back to a loopback port served by a Coturn tunnel channel.
 * The connectivity checks combine the same two routes: a positive local tunnel port or a known LAN
 * address. tryToConnectDevice pursues both routes, starting a tunnel connection when none is open
 * and running a LAN check on every call.
 */
package com.welnora.minecloud.device.protocol;

import android.text.TextUtils;

import com.welnora.minecloud.coturn.Coturn;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.manager.CoturnManager;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.util.XLLog;

import java.util.List;

/**
 * A utility class for storing all URL endpoints associated with device access
 */
public class UrlConstantsDevice {
    /**
     * Each path carries its module and opt, and sometimes func, as a query, so it can be appended
     * directly to a base URL from buildBaseUrl.
     */
    public static final String FDRAWER_REAL_VIDEO = "/fdrawer?opt=getrealvideo";
    public static final String FDRAWER_UPDATED_VIDEO = "/fdrawer?opt=getupdatedvideo";
    public static final String FDRAWER_FD_INFO = "/fdrawer?opt=getfdinfo";
    public static final String FDRAWER_STATUS = "/fdrawer?opt=getfdrawerstatus";
    public static final String FDRAWER_DISK_INFO = "/fdrawer?opt=getdiskinfo";
    public static final String FMGR_MAKE_DIR = "/fmgr?opt=r_mkdir";
    public static final String FMGR_DELETE_FILE = "/fmgr?opt=delfile";
    public static final String FMGR_RENAME = "/fmgr?opt=rename";
    public static final String FMGR_FILES_OPT = "/fmgr?opt=filesopt";
    public static final String FMGR_QUERY_FILES_OPT = "/fmgr?opt=queryfilesopt";
    public static final String FMGR_QUERY_DIR = "/fmgr?opt=querydir";
    public static final String FMGR_UPLOAD = "/fmgr?opt=upload";
    public static final String FMGR_UPLOAD_INFO = "/fmgr?opt=uploadinfo";
    public static final String FMGR_FILE_DETAIL = "/fmgr?opt=fdetail";
    public static final String FMGR_GET_SIZE = "/fmgr?opt=getsize";
    public static final String SYSMGR_REBOOT = "/sysmgr?opt=mnt&func=reboot";
    public static final String SYSMGR_RESET = "/sysmgr?opt=mnt&func=reset";
    public static final String SYSMGR_GET_PARTITIONS = "/sysmgr?opt=mnt&func=get_partitions";
    public static final String SYSMGR_UMOUNT_USB = "/sysmgr?opt=mnt&func=umount_usb";
    public static final String SYSMGR_SET_LED = "/sysmgr?opt=mnt&func=set_led";
    public static final String SYSMGR_SET_SCAN_DIR = "/sysmgr?opt=setscandir";
    public static final String SYSMGR_GET_SCAN_DIR = "/sysmgr?opt=getscandir";
    public static final String SYSMGR_LIST_PEER = "/sysmgr?opt=listpeer";
    public static final String SYSMGR_GET_UPLOAD_DIR = "/sysmgr?opt=getuploaddir";
    public static final String SYSMGR_HEARTBEAT = "/sysmgr?opt=heartbeat";
    public static final String SYSMGR_GET_SN = "/sysmgr?opt=config&func=getsn";
    /**
     * Host used when the device is reached through a local tunnel port instead of its LAN address.
     */
    public static final String LOOPBACK_HOST = "127.0.0.1";
    public static final String SYSMGR_SET_SN = "/sysmgr?opt=config&func=setsn";
    public static final String SYSMGR_GET_NETWORK = "/sysmgr?opt=netcfg&func=get_network";
    public static final String SYSMGR_SET_NETWORK = "/sysmgr?opt=netcfg&func=set_network";
    public static final String SYSMGR_SMB_QUERY = "/sysmgr?opt=self&func=smb&stat=query";
    /**
     * Ends with an open stat=, so the caller appends the wanted state value; the DLNA variant
     * below works the same way.
     */
    public static final String SYSMGR_SMB_STAT = "/sysmgr?opt=self&func=smb&stat=";
    public static final String SYSMGR_SMB_USER = "/sysmgr?opt=self&func=smb&stat=user";
    public static final String SYSMGR_DLNA_QUERY = "/sysmgr?opt=self&func=dlna&stat=query";
    public static final String SYSMGR_DLNA_STAT = "/sysmgr?opt=self&func=dlna&stat=";
    public static final String TFMGR_QUERY = "/tfmgr?opt=query";
    public static final String TFMGR_START = "/tfmgr?opt=start";
    public static final String TFMGR_PROGRESS = "/tfmgr?opt=progress";
    public static final String TFMGR_DELETE = "/tfmgr?opt=delete";
    public static final String SYSMGR_SET_DLNA_DIR = "/sysmgr?opt=setdlnadir";
    public static final String SYSMGR_GET_DLNA_DIR = "/sysmgr?opt=getdlnadir";
    public static final String SYSMGR_SET_SMB_SCAN_DIR = "/sysmgr?opt=setsmbscandir";
    public static final String SYSMGR_GET_SMB_SCAN_DIR = "/sysmgr?opt=getsmbscandir";
    public static final String SYSMGR_GET_MASTER_DISK = "/sysmgr?opt=mnt&func=getmasterdisk";
    public static final String SYSMGR_SET_MASTER_DISK = "/sysmgr?opt=mnt&func=setmasterdisk";
    public static final String SYSMGR_GET_MINE_SIZE = "/sysmgr?opt=mnt&func=getminesize";
    public static final String SYSMGR_SET_MINE_SIZE = "/sysmgr?opt=mnt&func=setminesize";
    public static final String SYSMGR_RED_DOT = "/sysmgr?opt=self&func=reddot";
    public static final String SYSMGR_GET_DISK_INFO = "/sysmgr?opt=mnt&func=get_diskinfo";
    public static final String SYSMGR_USB_REMOVE = "/sysmgr?opt=mnt&func=usb_remove";
    public static final String SYSMGR_GET_MINE_STATUS = "/sysmgr?opt=mnt&func=getminestatus";
    public static final int HTTP_PORT = 80;
    /**
     * The same port number that buildBaseUrl writes as a literal for plain LAN HTTP.
     */
    public static final int DEVICE_PORT = 8800;
    public static final String HEADER_CONTENT_RANGE = "Content-Range";
    public static final long MILLIS_PER_SECOND = 1000L;
    public static final String FDRAWER_GET_IMG = "/fdrawer?opt=getimg";
    public static final String FDRAWER_GET_VIDEO = "/fdrawer?opt=getvideo";
    public static final String FDRAWER_GET_FILE = "/fdrawer?opt=getfile";
    public static final String FDRAWER_GET_EXT = "/fdrawer?opt=getext";
    public static final String FDRAWER_GET_TIME_LIST = "/fdrawer?opt=gettimelist";
    public static final String FDRAWER_GET_FILE_DATA = "/fdrawer?opt=getfiledata";
    public static final String FDRAWER_SEARCH_FILE = "/fdrawer?opt=searchfile";
    public static final String FDRAWER_NEW_TAG = "/fdrawer?opt=newtag";
    public static final String FDRAWER_DELETE_TAG = "/fdrawer?opt=deltag";
    public static final String FDRAWER_LIST_TAG = "/fdrawer?opt=listtag";
    public static final String FDRAWER_GET_TAG_FILE = "/fdrawer?opt=gettagfile";
    public static final String FDRAWER_SET_TAG = "/fdrawer?opt=settag";
    public static final String FDRAWER_RENAME_TAG = "/fdrawer?opt=renametag";
    public static final String FDRAWER_MERGE_TAG = "/fdrawer?opt=mergetag";
    public static final String FDRAWER_SET_TAG_ACTIVITY = "/fdrawer?opt=settagactivity";
    public static final String FDRAWER_UPDATE_TAG = "/fdrawer?opt=updatetag";
    public static final String FDRAWER_GET_REL_TAG = "/fdrawer?opt=getreltag";
    public static final String FDRAWER_SET_PATH_TAG = "/fdrawer?opt=setpathtag";
    public static final String FDRAWER_GET_FILE_TAG = "/fdrawer?opt=getfiletag";
    public static final String FDRAWER_DELETE_FILE = "/fdrawer?opt=delfile";
    public static final String FDRAWER_GET_DUP_FILE_TAG = "/fdrawer?opt=getdupfiletag";


    private static final String TAG = UrlConstantsDevice.class.getSimpleName();

    public static String buildBaseUrl(boolean isHttps, int coturnChannel, boolean isLoopBack) {
        String lanIp = getDeviceLanIp();
        if (!TextUtils.isEmpty(lanIp)) {
            return isHttps ? "https://" + lanIp + ":443" : "http://" + lanIp + ":8800";
        } else {
            return "http://" + LOOPBACK_HOST + ":" + CoturnManager.getChannelPort(coturnChannel,
                    isLoopBack);
        }
    }

    /**
     * Always plain HTTP; only the tunnel fallback depends on the arguments.
     */
    public static String buildUrl(int coturnChannel, boolean isLoopBack) {
        return buildBaseUrl(false, coturnChannel, isLoopBack);
    }

    public static boolean hasDeviceIp() {
        return !TextUtils.isEmpty(getDeviceLanIp());
    }

    /**
     * Checks the given channel's tunnel port, unlike isLocalCoturnRunning, which uses the
     * no-argument port lookup.
     */
    public static boolean isReachable(int coturnChannel) {
        int localPort = Coturn.getLocalPort(coturnChannel);
        return (localPort > 0 || hasDeviceIp());
    }

    /**
     * Passes isLoopBack as true, so the fallback uses the loopback variant of the channel port.
     */
    public static String buildHttpUrl(int coturnChannel) {
        return buildUrl(coturnChannel, true);
    }

    public static boolean isLocalCoturnRunning() {
        return Coturn.getLocalPort() > 0;
    }

    public static boolean isAnyConnected() {
        return isLocalCoturnRunning() || hasDeviceIp();
    }

    /**
     * Returns the same result as isAnyConnected.
     */
    public static boolean isConnected() {
        return isAnyConnected();
    }

    /**
     * 取设备的局域网地址
     */
    public static String getDeviceLanIp() {
        // An empty serial skips the search and returns an empty string. Otherwise the first search
        // result with a matching serial supplies the address, and no match also returns an empty
        // string.
        String sn = DeviceManager.getInstance().getDeviceSn();
        List<ZQBDevice> list = DeviceSearchManager.getInstance().getSearchResults();
        if (!TextUtils.isEmpty(sn)) {
            for (ZQBDevice device : list) {
                if (device != null && sn.equals(device.getDeviceSn())) {
                    return device.getLanIp();
                }
            }
        }
        return "";
    }

    /**
     * 创建默认的连接地址
     *
     * @return String 此url字符串可直接用于请求
     */
    public static String buildDefaultUrl() {
        // Uses channel 0 over plain HTTP with the loopback port choice.
        return buildHttpUrl(0);
    }

    /**
     * 开启尝试链接设备。这个方法并不保证链接肯定会成功
     */
    public static void tryToConnectDevice() {
        int port = Coturn.getLocalPort();
        XLLog.d(TAG, "tryToConnectDevice now-coturn-port=" + port);
        // Starts a tunnel only when no local port is open and the state is anything but 1. The
        // connect call uses the current device serial.
        if (port <= 0 && Coturn.getState() != 1) {
            // 当coturn本地端口无效，且coturn状态不为1时 ->尝试连接coturn
            CoturnManager.connectCoturn(DeviceManager.getInstance().getDeviceSn(), false, 0);
        }
        // Runs regardless of the tunnel branch, so the LAN route is checked on every call.
        DeviceSearchManager.getInstance().checkLanConnection();
    }
}
