/*
 * Static helpers that answer questions about the device's network using Android system services.
 * They report whether Wi-Fi, mobile or any link is up, classify the mobile link by generation or
 * type, and find the device's IP address, the Wi-Fi SSID, subnet membership and the broadcast
 * address. The connectivity checks look up ConnectivityManager and read NetworkInfo, and they
 * report a missing service, a null info or a caught lookup exception as "not connected". The
 * address helpers read the Wi-Fi DhcpInfo, treating its lowest byte as the first octet, and fall
 * back to scanning NetworkInterface entries. No state is kept between calls.
 */
package com.welnora.minecloud.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class NetworkUtils {

	public static final String NETWORK_TYPE_OTHER = "other";
	public static final String NETWORK_TYPE_2G = "2g";
	public static final String NETWORK_TYPE_3G = "3g";
	public static final String NETWORK_TYPE_4G = "4g";
	public static final String NETWORK_TYPE_WIFI = "wifi";
	/**
	 * This is the literal text "null", not a null reference; getNetworkTypeGeneration returns it
	 * when no known link is found.
	 */
	public static final String NETWORK_TYPE_NULL = "null";

	/**
	 * These are the codes returned by getNetworkTypeCode: -1 for no connected link, 0 for mobile
	 * and 1 for Wi-Fi.
	 */
	public static final int NETWORK_TYPE_NULL_CODE = -1;
	public static final int NETWORK_TYPE_OTHER_CODE = 0;
	public static final int NETWORK_TYPE_WIFI_CODE = 1;

	@SuppressLint("DefaultLocale")
	public static String getLocalIpAddress() {
		// Returns the first non-loopback address in interface enumeration order, which may be IPv4
		// or IPv6; getIpAddress instead limits itself to IPv4 from API 14. A SocketException or no
		// match gives null.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipAddr = inetAddress.getHostAddress().toString();
						return ipAddr;
					}

				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	/**
	 * 将 {@link TelephonyManager} 的网络类型转换为字符串，此方法比{@link #getNetworkTypeGeneration(Context)}精确度略低
	 *
	 * @return 如果networkType是 {@link TelephonyManager#NETWORK_TYPE_EVDO_0},
	 *		 {@link TelephonyManager#NETWORK_TYPE_EVDO_A},
	 *		 {@link TelephonyManager#NETWORK_TYPE_HSDPA},
	 *		 {@link TelephonyManager#NETWORK_TYPE_UMTS} ，则返回 "3g"，
	 *		 如果networkType是{@link TelephonyManager#NETWORK_TYPE_CDMA},
	 *		 {@link TelephonyManager#NETWORK_TYPE_EDGE},
	 *		 {@link TelephonyManager#NETWORK_TYPE_GPRS}，则返回 "2g"，
	 *		 其它情况下返回 "other"
	 */
	public static String getNetworkTypeName(int networkType) {
		// Any code not in the two lists keeps the default "other", including LTE and the HSPA
		// variants that getNetworkTypeGeneration does map.
		String type = NETWORK_TYPE_OTHER;
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
			type = NETWORK_TYPE_2G;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			type = NETWORK_TYPE_3G;
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Returns true while Wi-Fi is connected or still connecting, whereas isWifiConnected needs a
	 * finished connection. A null context, a missing service or a logged exception from
	 * getNetworkInfo gives false.
	 */
	public static boolean isWifiConnectedOrConnecting(Context context) {
		boolean isWifiConnect = false;
		if (null != context) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo networkInfo = null;
				try {
					networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				} catch (Exception e) {
					XLLog.g(e.getMessage());
				}
				if ((null != networkInfo) && networkInfo.isConnectedOrConnecting()) {
					isWifiConnect = true;
				}
			}
		}
		return isWifiConnect;
	}

	/**
	 * A null or empty ssid matches anything, even with a null context. Otherwise a null context
	 * gives false, and a non-null context compares ssid exactly, case-sensitive, with getWifiSsid.
	 * Example: "" returns true at once, while "Home" with a null context returns false.
	 */
	public static boolean isConnectedToWifiSsid(Context context, String ssid) {
		if (context == null || ssid == null) {
			if (ssid == null || ssid.equals("")) {
				return true;
			} else {
				return false;
			}
		} else if (ssid == null || ssid.equals("")) {
			return true;
		} else if (ssid != null && ssid.equals(NetworkUtils.getWifiSsid(context))) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same lookup as isWifiConnectedOrConnecting but counts only a completed connection,
	 * so a link that is still negotiating reports false.
	 */
	public static boolean isWifiConnected(Context context) {
		boolean isWifiConnect = false;
		if (null != context) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo networkInfo = null;
				try {
					networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				} catch (Exception e) {
					XLLog.g(e.getMessage());
				}
				if ((null != networkInfo) && networkInfo.isConnected()) {
					isWifiConnect = true;
				}
			}
		}
		return isWifiConnect;
	}

	/**
	 * 判断给定的Ip地址是否在手机wifi的子网内
	 */
	public static boolean isIpInWifiSubnet(Context ctx, String ip) {
		// ctx must be non-null because it is dereferenced before any check. A missing WifiManager
		// or DhcpInfo makes the result false.
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = (wifiManager == null ? null : wifiManager.getDhcpInfo());

		int serverAddress;
		int server;
		int client;

		if (dhcp != null) {
			serverAddress = dhcp.ipAddress;
			server = dhcp.netmask;
			client = IpUtils.ipToInt(ip);
			// A zero client, wifi address or netmask is rejected before masking.
			if (client == 0 || serverAddress == 0 || server == 0) {
				return false;
			}
			// Both addresses are masked with the Wi-Fi netmask and compared, so the result is true
			// only when their network parts match. The comparison relies on IpUtils.ipToInt using
			// the same byte order as DhcpInfo.
			return ((server & client) == (serverAddress & server));
		}

		return false;
	}

	/**
	 * @return 手机当前是否有数据链接
	 */
	public static boolean isMobileConnectedOrConnecting(Context context) {
		// Follows the same pattern as the Wi-Fi checks but for TYPE_MOBILE, so a data link that is
		// still connecting counts as connected.
		boolean isMobileConnect = false;
		if (null != context) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo networkInfo = null;
				try {
					networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				} catch (Exception e) {
					XLLog.g(e.getMessage());
				}
				if ((null != networkInfo) && networkInfo.isConnectedOrConnecting()) {
					isMobileConnect = true;
				}
			}
		}
		return isMobileConnect;
	}

	/**
	 * @return 手机当前是否有任何类型可用的网络
	 */
	public static boolean isAnyNetworkConnected(Context context) {
		// Scans every NetworkInfo the manager reports and stops at the first one in state
		// CONNECTED, so connecting links do not count. A null or empty array, a null context or a
		// missing service gives false.
		boolean isNetworkConnected = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo[] infosAvitlist = cm.getAllNetworkInfo();
				if (infosAvitlist == null) {
					return false;
				}
				for (int i = 0; i < infosAvitlist.length; i++) {
					if (infosAvitlist[i].getState() == NetworkInfo.State.CONNECTED) {
						isNetworkConnected = true;
						break;
					}
				}
			}
		}
		return isNetworkConnected;
	}

	/**
	 * @return 当前网络类型: wifi, dma, cmnet, uninet..
	 */
	@SuppressLint("DefaultLocale")
	public static String getActiveNetworkName(Context context) {
		// context must be non-null. The result starts as the lower-cased type name, or as the text
		// "null" when there is no active network or it has no type name.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		String typeName = ni == null ? "null" : (ni.getTypeName() == null ? "null" : ni.getTypeName().toLowerCase());

		if (ni != null && ni.getTypeName() != null && !typeName.equals("wifi")) {
			// 非 wifi 时优先使用附加信息（APN 名称），CDMA 网络（#777）使用子类型名
			if (ni.getExtraInfo() != null) {
				// Example: a mobile network with extra info "CMNET" yields "cmnet". With no extra
				// info, the lower-cased type name such as "mobile" is kept.
				typeName = ni.getExtraInfo().toLowerCase();
			}
			if (typeName.equals("#777") && ni.getSubtypeName() != null) {
				// Unlike the other branches, the subtype name is returned as reported, without
				// lower-casing.
				typeName = ni.getSubtypeName();
			}
		}

		return typeName;
	}

	/**
	 * @return 网络类型: 2g/3g/4g/wifi
	 */
	public static String getNetworkTypeGeneration(Context context) {
		// context must be non-null. The result stays the text "null" when neither link is
		// connected, or when a lookup exception is caught and logged.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobilineNI = null;
		NetworkInfo wifiNI = null;
		String typeName = "null";
		try {
			mobilineNI = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			wifiNI = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} catch (Exception e) {
			XLLog.g(e.getMessage());
		}
		if (mobilineNI != null && mobilineNI.isConnected()) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing TelephonyManager yields 0, which is TelephonyManager.NETWORK_TYPE_UNKNOWN,
			// so it falls to the default label.
			int networkType = (telephonyManager == null ? 0 : telephonyManager.getNetworkType());
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				typeName = NETWORK_TYPE_2G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				typeName = NETWORK_TYPE_3G;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				typeName = NETWORK_TYPE_4G;
				break;
			default:
				// A connected mobile link whose type code is not listed is reported as "null", not
				// as "other".
				typeName = NETWORK_TYPE_NULL;
				break;
			}
		}
		// This check runs after the mobile branch so that Wi-Fi wins: with both links connected
		// the result is "wifi".
		if (null != wifiNI && wifiNI.isConnected()) {
			typeName = NETWORK_TYPE_WIFI;
		}
		return typeName;
	}

	/**
	 * 获取网络类型的等级代码：
	 *  -1--------- 未连接网络
	 *   0--------- 移动网络
	 *   1--------- wifi
	 */
	public static int getNetworkTypeCode(Context context) {
		// context must be non-null. The method mirrors getNetworkTypeGeneration but without
		// splitting mobile links by generation.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobilineNI = null;
		NetworkInfo wifiNI = null;
		int typeCode = NETWORK_TYPE_NULL_CODE;
		try {
			mobilineNI = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			wifiNI = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} catch (Exception e) {
			XLLog.g(e.getMessage());
		}
		if (mobilineNI != null && mobilineNI.isConnected()) {
			typeCode = NETWORK_TYPE_OTHER_CODE;
		}

		// Wi-Fi overrides mobile, so with both links connected the code is 1.
		if (null != wifiNI && wifiNI.isConnected()) {
			typeCode = NETWORK_TYPE_WIFI_CODE;
		}
		return typeCode;
	}




	/**
	 * 获取当前使用的网络类型
	 *
	 * @return 当前活动网络的类型，如
	 * {@link ConnectivityManager#TYPE_MOBILE}
	 * {@link ConnectivityManager#TYPE_WIFI}，
	 * 没有活动网络时返回 -1
	 */
	public static int getActiveNetworkType(Context context) {
		// Returns the active network's type even if it is not yet connected, unlike
		// WirelessUtils.getActiveNetworkType. It returns -1 only when there is no active network
		// info.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		int type = ni == null ? -1 : ni.getType();
		return type;

	}

	/**
	 * Tries the Wi-Fi DHCP address first, then the first suitable interface address. A
	 * SocketException from the interface scan reaches the caller, and null is returned when
	 * nothing matches.
	 */
	public static String getIpAddress(Context context) throws SocketException {
		String ip = getWifiIpString(context);
		if (ip == null) {
			// From API 14 only IPv4 addresses are accepted, so interfaces carrying only IPv6 give
			// null. Older versions accept any non-loopback address.
			if (Build.VERSION.SDK_INT >= 14) {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface nif = en.nextElement();
					for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements();) {
						InetAddress ip2 = inet.nextElement();
						if (!ip2.isLoopbackAddress() && ip2 instanceof Inet4Address) {
							return ip2.getHostAddress().toString();
						}
					}
				}
			} else {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface nif = en.nextElement();
					for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements();) {
						InetAddress ip2 = inet.nextElement();
						if (!ip2.isLoopbackAddress()) {
							return ip2.getHostAddress().toString();
						}
					}
				}
			}
		}
		return ip;
	}

	/**
	 * Returns the SSID text exactly as WifiInfo reports it, and isConnectedToWifiSsid compares
	 * against that text. It returns null when the Wi-Fi service or the connection info is missing.
	 */
	public static String getWifiSsid(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		if (wifiManager != null && info != null) {
			return info.getSSID();
		}

		return null;
	}

	/**
	 * Returns null when DhcpInfo is missing or its address is 0, which makes getIpAddress fall
	 * back to scanning interfaces.
	 */
	private static String getWifiIpString(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
		String ip = null;
		if ((dhcpInfo != null) && dhcpInfo.ipAddress != 0) {
			int address = dhcpInfo.ipAddress;
			ip = ((address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF));
		}
		return ip;
	}

	/**
	 * Returns the four broadcast address bytes with the first octet first. It returns null when
	 * Wi-Fi DHCP info is missing or the logging step throws an IOException.
	 */
	public static byte[] getBroadcastAddress(Context context) {
		byte[] quads = null;

		try {
			final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final DhcpInfo dhcp = manager == null ? null : manager.getDhcpInfo();

			if (dhcp == null) {
				System.out.println("Could not get broadcast address");
				return null;
			}

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				// Taking the lowest byte first, 0xFF01A8C0 becomes 192, 168, 1, 255, stored as the
				// signed bytes -64, -88, 1, -1.
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}

			XLLog.d("getBroadcastAddress", ("broadcast address = " + InetAddress.getByAddress(quads).toString()));

		} catch (IOException e) {
			quads = null;
		}

		return quads;
	}
}
