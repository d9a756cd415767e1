/* A small replacement, written for this project, of the download library's device helpers used for its statistics: network type, carrier, OS version, Wi-Fi MAC and BSSID. */
package com.cyvolio.downloadlib.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class XLUtil {
    public enum NetWorkCarrier {
        UNKNOWN, CMCC, CU, CT
    }

    /** 0 no connection, 2/3/4 the mobile generation, 9 Wi-Fi, 1 any other link. */
    public static int getNetworkTypeComplete(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 9;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 3;
        }
    }

    public static String getOSVersion(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** The carrier from the SIM's MCC+MNC. */
    public static NetWorkCarrier getNetWorkCarrier(Context context) {
        String op = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        if (op == null) {
            return NetWorkCarrier.UNKNOWN;
        }
        switch (op) {
            case "46000":
            case "46002":
            case "46007":
                return NetWorkCarrier.CMCC;
            case "46001":
            case "46006":
                return NetWorkCarrier.CU;
            case "46003":
            case "46005":
            case "46011":
                return NetWorkCarrier.CT;
            default:
                return NetWorkCarrier.UNKNOWN;
        }
    }

    public static String getMAC(Context context) {
        WifiInfo info = wifi(context);
        return info == null ? "" : info.getMacAddress();
    }

    public static String getBSSID(Context context) {
        WifiInfo info = wifi(context);
        return info == null ? "" : info.getBSSID();
    }

    private static WifiInfo wifi(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }
}
