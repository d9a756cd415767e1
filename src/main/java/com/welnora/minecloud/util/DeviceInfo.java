/*
 * Gathers hardware, network, telephony and locale details about the device through static helpers,
 * most of which turn a missing value into an empty string. buildDeviceInfo calls most of them in
 * turn and packs the results into one JSON string. The only shared state is the cached root check.
 * Some helpers feed others: getIpAddress feeds getLocalMac, and getMacFromSysFile backs up
 * getWifiMac. getWifiMacOrScan may switch wifi on briefly, and it switches it back off only if it
 * was the one that switched it on.
 */
package com.welnora.minecloud.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.welnora.minecloud.R;

import java.io.File;
import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class DeviceInfo {
	private static final int STATE_UNKNOWN = -1;
	private static final int STATE_NO = 0;
	private static final int STATE_YES = 1;
	/**
	 * Caches isRooted's answer for the whole process. It is STATE_UNKNOWN until the first call and
	 * then STATE_YES or STATE_NO, so the file checks run only once.
	 */
	private static int rootState = STATE_UNKNOWN;


	private static int ipToInt(String ip) {
		int ipInt = 0;
		String[] ipStrings = ip.split("\\.");
		if (ipStrings.length >= 4) {
			long value1 = Long.valueOf(ipStrings[0]) << 0;
			long value2 = Long.valueOf(ipStrings[1]) << 8;
			long value3 = Long.valueOf(ipStrings[2]) << 16;
			long value4 = Long.valueOf(ipStrings[3]) << 24;

			ipInt = (int) (value1 | value2 | value3 | value4);
		}
		return ipInt;
	}


	public static String getBrand() {
		String brand = android.os.Build.BRAND;
		return brand == null ? "" : brand;
	}


	/**
	 * Collects every device field and returns it as one JSON object string, or "" if building the
	 * JSON fails. The key names are the output format, and some differ from their sources:
	 * "deviceBand" holds the brand and "ipAddress" holds getIpAddress().
	 */
	public static String buildDeviceInfo(Context context) {
		// All values are read before any JSON is built. Each getter called here returns "" rather
		// than null for absent data, so every key appears in the output.
		String imei = getImei(context);
		String imsi = getImsi(context);
		String localMac = getLocalMac(context);
		String deviceBand = getBrand();
		String deviceModel = getModel();
		String deviceSize = getScreenSize(context);
		String androidId = getAndroidId(context);
		String isRoot = isRooted();

		String gmtTime = getCurrentTime();
		String osVer = getOsVersion();
		String deviceLan = getLanguage();
		String baseSiteInfo =  getBaseStationInfo(context);
		String wifiMac = getWifiMac(context);
		String ipAddress = getIpAddress();
		String wifiIpAddress = getWifiIpAddress(context);
		String mobileNum = getPhoneNumber(context);


		String result = "";
		try {
			JSONObject jbaseinfo = new JSONObject();
			jbaseinfo.put("imei", imei);
			jbaseinfo.put("imsi", imsi);
			jbaseinfo.put("localMac", localMac);
			jbaseinfo.put("deviceBand", deviceBand);
			jbaseinfo.put("deviceModel", deviceModel);
			jbaseinfo.put("deviceSize", deviceSize);
			jbaseinfo.put("androidId", androidId);
			jbaseinfo.put("isRoot", isRoot);


			jbaseinfo.put("gmtTime", gmtTime);
			jbaseinfo.put("osVer", osVer);
			jbaseinfo.put("deviceLan", deviceLan);
			jbaseinfo.put("baseSiteInfo", baseSiteInfo);
			jbaseinfo.put("wifiMac", wifiMac);
			jbaseinfo.put("ipAddress", ipAddress);
			jbaseinfo.put("wifiIpAddress", wifiIpAddress);
			jbaseinfo.put("mobileNum", mobileNum);

			result = jbaseinfo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;


	}


	/**
	 * Returns the current connection's MAC in upper case without colons, so a4:5e:60:c1:2b:0f
	 * becomes A45E60C12B0F. It returns null when there is no connection info or no address.
	 */
	private static String getConnectionMac(WifiManager wifiManager) {
		String wifiMac = null;
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null && info.getMacAddress() != null) {
			wifiMac = info.getMacAddress().replaceAll(":", "").trim().toUpperCase();
		}
		return wifiMac;
	}

	/**
	 * Writes each byte as two lowercase hex digits, padding values under 16 with a zero, so {0x0A,
	 * 0xFF} gives 0aff. Masking with 0xFF keeps a negative byte from printing as eight digits such
	 * as ffffffff.
	 */
	private static String bytesToHex(byte[] bytes) {
		StringBuffer buffer = new StringBuffer(bytes.length);
		for (byte b : bytes) {
			String str = Integer.toHexString(b & 0xFF);
			if (str.length() == 1) {
				buffer.append("0").append(str);
			} else {
				buffer.append(str);
			}
		}
		return String.valueOf(buffer);
	}


	public static boolean isSdkAtLeast(int apiVersion) {
		return Build.VERSION.SDK_INT >= apiVersion;
	}


	public static String getModel() {
		String model = Build.MODEL;
		return model == null ? "" : model;
	}

	/**
	 * Reads the int low byte first, so 0x0501A8C0 gives 192.168.1.5. The final mask stops the
	 * sign-extending shift from making the last part negative.
	 */
	private static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}


	/**
	 * Returns the same build-field UUID string as getDeviceId, not the value that DeviceIdentifier
	 * stores.
	 */
	public static String getDeviceUuid(Context context) {
		return getDeviceId(context);
	}


	/**
	 * Turns wifi on if it is neither enabled nor enabling.
	 *
	 * @return true if wifi was switched on here
	 */
	private static boolean enableWifi(WifiManager wifiManager) {
		boolean enabledHere = true;
		int wifiState = wifiManager.getWifiState();
		// A state of enabling counts as already on, so no second request is made and the caller
		// will not switch wifi back off.
		if (wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLING) {
			wifiManager.setWifiEnabled(true);
		} else {
			enabledHere = false;
		}

		return enabledHere;
	}

	public static String isRooted() {
		if (rootState == STATE_YES) {
			return "Y";
		} else if (rootState == STATE_NO) {
			return "N";
		}
		String binPath = null;
		// The first su file found in these directories marks the device as rooted; an exception
		// during the checks counts as not found.
		String[] paths = new String[]{"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
		try {
			for (String path : paths) {
				File file = new File(path + "su");
				if (file != null && file.exists()) {
					binPath = file.getAbsolutePath();
					break;
				}
			}
		} catch (Exception e) {
		}
		if (binPath != null) {
			rootState = STATE_YES;
			return "Y";
		} else {
			rootState = STATE_NO;
			return "N";
		}
	}

	/**
	 * Returns the telephony device id, or "" when there is no telephony service or no id.
	 */
	public static String getImei(Context context) {
		TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		if (tm == null)
			return "";
		String ids = tm.getDeviceId();
		return ids == null ? "" : ids;
	}


	private static void disableWifi(WifiManager wifiManager) {
		wifiManager.setWifiEnabled(false);
	}


	/**
	 * @return current time as yyyy-MM-dd HH:mm:ss
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTime() {
		// A new formatter is built on each call and uses the device's default time zone and
		// locale; HH is the 24-hour clock.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date(System.currentTimeMillis()));
	}


	public static String getImsi(Context context) {
		TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		if (tm == null)
			return "";

		// Returns the subscriber id, with the same "" rules as getImei.
		String ids = tm.getSubscriberId();
		return ids == null ? "" : ids;
	}


	public static String getOsVersion() {
		String osVersion = Build.VERSION.RELEASE;
		return osVersion == null ? "" : osVersion;
	}

	/**
	 * Tries each IPv4 address from getIpAddress in order. It returns the hardware address of the
	 * first interface that has a non-empty one, or "" if none does. Any failure on one address
	 * moves on to the next.
	 */
	@SuppressLint("NewApi")
	public static String getLocalMac(Context context) {
		String localMac = "";
		// Returns "" at once below API level 9, where NetworkInterface.getHardwareAddress is not
		// available.
		if (!isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD))
			return "";

		String localIpAddress = getIpAddress();
		// Splits the &-joined list from getIpAddress back into single addresses and tries them in
		// that order.
		String localIpAddresses[] = localIpAddress.split("&");
		for (int i = 0; i < localIpAddresses.length; i++) {
			try {
				InetAddress address = InetAddress.getByName(localIpAddresses[i]);
				NetworkInterface network = NetworkInterface.getByInetAddress(address);

				// getByInetAddress returns null when no interface holds the address; the
				// NullPointerException that follows is caught below, and the loop moves on to the
				// next address.
				byte[] mac = network.getHardwareAddress();
				if (mac != null && mac.length > 0) {
					localMac = bytesToHex(mac).toUpperCase();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return localMac;
	}

	/**
	 * 获取语言
	 */

	public static String getLanguage() {
		// Returns only the language code of the default locale, without a country, such as zh or
		// en.
		String language = Locale.getDefault().getLanguage();
		return language == null ? "" : language;
	}

	public static String getScreenSize(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Returns height first, then width, joined by *, so a 1080 by 1920 portrait screen gives
		// 1920*1080.
		return (screenHeight + "*" + screenWidth);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		return screenWidth;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;
		return screenHeight;
	}

	/**
	 * 获取设备ip地址
	 */

	public static String getIpAddress() {
		StringBuffer ip = new StringBuffer();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						if (TextUtils.isEmpty(ip)) {
							ip.append(inetAddress.getHostAddress());
						} else {
							ip.append("&" + inetAddress.getHostAddress());
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return ip.toString();
	}


	/**
	 * Joins the primary and secondary ABI with &, as in armeabi-v7a&armeabi. Either one may be
	 * absent, and the method returns null when both are empty.
	 */
	public static String getCpuAbi() {
		String cpu0 = android.os.Build.CPU_ABI;
		String cpu1 = android.os.Build.CPU_ABI2;
		StringBuffer cpuSet = new StringBuffer();

		if (!TextUtils.isEmpty(cpu0)) {
			cpuSet.append(cpu0);
		}

		if (!TextUtils.isEmpty(cpu1)) {
			if (!TextUtils.isEmpty(cpuSet)) {
				cpuSet.append("&");
			}
			cpuSet.append(cpu1);
		}
		if (!TextUtils.isEmpty(cpuSet)) {
			return cpuSet.toString();
		}

		return null;
	}


	public static String isEmulator() {
		// Only these two exact model names count as an emulator; any other model returns N.
		if ("sdk".equals(Build.MODEL) || "google_sdk".equals(Build.MODEL))
			return "Y";

		return "N";
	}


	public static String getAndroidId(Context context) {
		// The settings id is upper-cased, and null becomes "".
		String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (androidId != null)
			androidId = androidId.toUpperCase();
		else
			androidId = "";
		return androidId;
	}


	/**
	 * Reads up to 8192 bytes from the eth0 address file. It tries the wlan0 file only if opening
	 * or reading eth0 throws, so an empty eth0 read does not lead to the second file. Colons and
	 * surrounding whitespace are removed and the result upper-cased, and "" is returned if nothing
	 * was read.
	 */
	private static String getMacFromSysFile() {
		String macAddress = null;
		try {
			FileInputStream fis_name = new FileInputStream("sys/class/net/eth0/address");
			byte[] buffer_name = new byte[8192];
			int byteCount_name = fis_name.read(buffer_name);
			if (byteCount_name > 0) {
				macAddress = new String(buffer_name, 0, byteCount_name, "utf-8");
			}

			fis_name.close();
		} catch (Exception e) {
			try {
				FileInputStream fis_name = new FileInputStream("sys/class/net/wlan0/address");
				byte[] buffer_name = new byte[8192];
				int byteCount_name = fis_name.read(buffer_name);
				if (byteCount_name > 0) {
					macAddress = new String(buffer_name, 0, byteCount_name, "utf-8");
				}

				fis_name.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (macAddress != null)
			macAddress = macAddress.replaceAll(":", "").trim().toUpperCase();
		else
			macAddress = "";
		return macAddress;
	}


	public static String getDeviceId(Context context) {
		String deviceUuid = "";
		// pseudo id built from the lengths of several build fields
		String m_szDevIDShort = "35" +
				Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
				Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
				Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
				Build.PRODUCT.length() % 10;
		// Each build field adds the last digit of its length, so a BRAND of google adds 6. The
		// UUID's high half is that string's hashCode and its low half is the serial's hashCode,
		// both sign-extended from int.
		try {
			// SERIAL is read by reflection, so a missing field throws here. On any failure the
			// Android id is hashed instead.
			String serial = Build.class.getField("SERIAL").get(null).toString();
			deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString().toUpperCase();
		} catch (Exception exception) {
			String serial = getAndroidId(context);
			deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString().toUpperCase();
		}
		return deviceUuid;
	}


	public static String getBaseStationInfo(Context context) {
		String baseStationInfoStr = "";
		try {
			String operator = null;
			int mobileCountryCode = 0;
			int mobileNetworkCode = 0;
			int localAreaCode = 0;
			int cellID = 0;


			TelephonyManager tm = (TelephonyManager) context
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			if (tm != null) {
				operator = tm.getNetworkOperator();
			}
			// The operator string holds the MCC and then the MNC, so 310260 gives mcc 310 and mnc
			// 260. parseInt drops a leading zero, so 31001 gives mnc 1.
			if (!TextUtils.isEmpty(operator) && operator.length() > 3) {
				mobileCountryCode = Integer.parseInt((operator).substring(0, 3));
				mobileNetworkCode = Integer.parseInt((operator).substring(3));
				try {
					// A non-GSM cell location fails this cast. The ClassCastException leads to the
					// CDMA attempt, where the network id and base station id fill lac and cellid.
					GsmCellLocation  mGsmCellLocation = (GsmCellLocation) tm.getCellLocation();
					if (mGsmCellLocation != null) {
						localAreaCode = mGsmCellLocation.getLac();
						cellID = mGsmCellLocation.getCid();
					}

				} catch (Exception e) {
					try {
						CdmaCellLocation  mCdmaCellLocation = (CdmaCellLocation) tm.getCellLocation();
						if (mCdmaCellLocation != null) {
							localAreaCode = mCdmaCellLocation.getNetworkId();
							cellID = mCdmaCellLocation.getBaseStationId();
						}
					} catch (Exception ex) {
					}
				}

				// Fields that were not found stay 0. When the operator has three characters or
				// fewer, no JSON is built and the method returns "".
				JSONObject jbaseinfo = new JSONObject();
				jbaseinfo.put("mcc", mobileCountryCode);
				jbaseinfo.put("mnc", mobileNetworkCode);
				jbaseinfo.put("lac", localAreaCode);
				jbaseinfo.put("cellid", cellID);
				baseStationInfoStr = jbaseinfo.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return baseStationInfoStr;
	}


	public static String getWifiMac(Context context) {
		String wifiMac = "";
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			wifiMac = getMacFromSysFile();
		} else {
			// The sysfs files are used only when the manager is missing or reports no address.
			String macAddress = wifiManager.getConnectionInfo().getMacAddress();
			if (macAddress != null) {
				wifiMac = macAddress.replaceAll(":", "").trim().toUpperCase();
			} else {
				wifiMac = getMacFromSysFile();
			}
		}

		return wifiMac;
	}

	/**
	 * When getWifiMac finds nothing, this switches wifi on if needed and polls the connection MAC
	 * up to three times, sleeping 100 ms before the second and third tries. An interrupted sleep
	 * is logged and polling goes on. Wifi is switched back off only if this method enabled it.
	 */
	static String getWifiMacOrScan(Context context) {
		String wifiMac = getWifiMac(context);
		if (TextUtils.isEmpty(wifiMac)) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			boolean enabledHere = enableWifi(wifiManager);

			for (int i = 0; i < 3; i++) {
				if (i != 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				wifiMac = getConnectionMac(wifiManager);
				if (!TextUtils.isEmpty(wifiMac)) {
					break;
				}
			}

			if (enabledHere) {
				disableWifi(wifiManager);
			}
		}
		return wifiMac;
	}

	/**
	 * 获取当前wifi的IP地址
	 */

	public static String getWifiIpAddress(Context context)
	{
		String ipAddr = "";
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			ipAddr = "";
		} else
		{
			int	ip = wifiManager.getConnectionInfo().getIpAddress();// if not connected to AP, so ip=0.
			ipAddr = intToIp(ip);
			if(ipAddr == null)
			{
				ipAddr = "";
			}
		}

		return ipAddr;
	}


	
	 public static String getPhoneNumber(Context context) {
	        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
	        // Returns the getLine1Number result, or "" when that result or the telephony service
	        // is null.
	        String phoneNumber = tm == null ? null : tm.getLine1Number();
	        return phoneNumber == null ? "" : phoneNumber;
	    }
	 

	 public static String getCarrierName(Context context) {
	        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
	        String imsi = tm == null ? null : tm.getSubscriberId();

	        String carrierName = "";
	        if (imsi != null) {
	            // Maps the subscriber id's leading digits to a string resource; any other prefix,
	            // or a null id, leaves "".
	            if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
	                carrierName = context.getString(R.string.net_name_yidong);
	            } else if (imsi.startsWith("46001")) {
	                carrierName = context.getString(R.string.net_name_liantong);
	            } else if (imsi.startsWith("46003")) {
	                carrierName = context.getString(R.string.net_name_dianxin);
	            }
	        }
	        return carrierName;
	    }
	 
	 /**
	     * 判断GPS打开
	     * 
	     * @return true 表示开启
	     */
	    public static boolean isGpsEnabled(Context context) {
	        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        // Returns false when there is no location service.
	        return lm != null ? lm.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
	    }

	    /**
	     * 判断是否为平板
	     * 
	     * @return true: 平板 false: 手机
	     */
	    public static boolean isLargeScreen(Context context) {
	        // Masks out the screen size bits, so large and xlarge pass the comparison and small
	        // and normal do not.
	        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	    }

}
