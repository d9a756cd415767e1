/*
 * Builds the signature query parameter for requests sent to the current device over the local
 * network, and reads `sign_rtn` codes out of 403 responses. `buildSignParam` first checks
 * `isEncryptionAvailable`. It then takes a seconds timestamp corrected by a per-serial clock
 * offset, which `setTimeOffset` records, and `computeSign` hashes licence, serial, URI path, time
 * and request type. `isSignError` parses a forbidden, text-like body and passes its code to
 * `handleSignStatus`. That method may re-enable signing, check the LAN connection or refresh
 * devices, with the last two throttled by static timestamps. The instance method `encryptPayload`
 * packs a 75-byte block of MD5 keys and a timestamp and RSA-encrypts it to Base64.
 */
package com.welnora.minecloud.device.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.io.StreamUtils;
import com.welnora.minecloud.util.ByteStringCodec;
import com.welnora.minecloud.util.DeviceInfo;
import com.welnora.minecloud.util.Md5Utils;
import com.welnora.minecloud.util.RsaCipher;
import com.welnora.minecloud.util.Sha512Digest;
import com.welnora.minecloud.util.XLLog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

public class DevProtocolEncryptHelper {
	public static final int HTTP_FORBIDDEN = 403;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int LEVEL_ONE = 1;
	public static final int CODE_CONTINUE = 100;
	public static final int CODE_SWITCHING = 101;
	public static final int CODE_PROCESSING = 102;
	public static final int CODE_SEARCH_DEVICE = 103;
	public static final int CODE_REFRESH_DEVICE = 104;
	public static final int CODE_EXTRA = 105;
	public static final int FLAG_ENABLED = 1;
	private static final String CHARSET_UTF8 = "UTF-8";
	/**
	 * Millisecond clock offsets keyed by device serial, created on the first `setTimeOffset` call;
	 * while null, every lookup yields 0.
	 */
	private static Map<String, Long> timeOffsets;
	/**
	 * Starts true; `setEncryptEnabled` is its only writer, and `handleSignStatus` calls it with
	 * true for codes 100 and 101.
	 */
	private static boolean encryptEnabled = true;

	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC9wu7q1Jqvy3AerphxJl2z1rcSsvV+TBU4yNu1kdoWoVHSFS8kQWuRFihTVDOQ5eMWhralzM3FSCAtmPsbk4Bp05aih0sgd2oWodKkz0eYRRscXQNSYYHy6YY7WjoGi+v+0WYznwcXKPOxOKBPXct5AEMj3EK21bETv38NlnBl4wIDAQAB";
	private static final String TAG = DevProtocolEncryptHelper.class.getSimpleName();
	/**
	 * Both throttle timestamps start at class initialization, so a search request arriving within
	 * 5 s (or a refresh within 60 s) of that is skipped.
	 */
	private static long lastSearchTime = System.currentTimeMillis();
	private static long lastRefreshTime = System.currentTimeMillis();
	// 用于缓存IMEI和AndroidId
	private String deviceInfo;

	private DevProtocolEncryptHelper() {
	}

	/**
	 * 带时间补偿的秒数时间戳
	 */
	public static long currentSecondsWithOffset(String key) {
		// The offset is added in milliseconds before dividing, e.g. now 1,000,000,500 ms with
		// offset -2,000 gives 999,998 s; an empty or unknown key adds 0.
		return (System.currentTimeMillis() + getTimeOffset(key)) / 1000;
	}

	public static DevProtocolEncryptHelper getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Returns an empty string when signing is off or no device IP is known; otherwise returns
	 * "sign=<hex>&req_time=<seconds>&req_type=<type>" with no leading separator.
	 */
	public static String buildSignParam(String uri, int reqType) {
		if (!isEncryptionAvailable()) {
			return "";
		}
		// The same `reqTime` is both hashed and sent as `req_time`, so the two values always
		// match.
		long reqTime = currentSecondsWithOffset(DeviceManager.getInstance().getDeviceSn());
		String sign = computeSign(uri, reqTime, reqType);
		String signParam = String.format("&req_time=%s&req_type=%s", reqTime, reqType);
		// If `computeSign` failed, this yields "sign=" with an empty value while the other two
		// parameters are still present.
		return "sign=" + Uri.encode(sign) + signParam;
	}

	/**
	 * @param uri 接口路径
	 * @param timeStamp 时间戳
	 */
	public static String computeSign(String uri, long timeStamp, int reqType) {
		// Stays empty if hashing or encoding throws, so failures reach the caller as an empty sign
		// rather than an exception.
		String signW8Md5 = "";
		try {
			byte[] licenseSKeyPathGuidStampMD5 = Sha512Digest.sha512OfBytes(
					String.format("%s_%s_%s_%s_%s", getDeviceLicence(), DeviceManager.getInstance().getDeviceSn(),
							getUriPath(uri), timeStamp, reqType).getBytes(CHARSET_UTF8));
			byte[] enCryptData = Md5Utils.computeMd5Digest(licenseSKeyPathGuidStampMD5);
			signW8Md5 = ByteStringCodec.bytesToHex(enCryptData).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signW8Md5;
	}

	/**
	 * 设置时间补偿
	 *
	 * @param time 单位：毫秒
	 */
	public static void setTimeOffset(String key, long time) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		if (timeOffsets == null) {
			timeOffsets = new HashMap<String, Long>();
		}
		timeOffsets.put(key, time - System.currentTimeMillis());
	}

	public static void setEncryptEnabled(boolean enabled) {
		XLLog.d(TAG, "设置近场传输是否加密，原状态为:" + encryptEnabled + "，设置为:" + enabled);
		encryptEnabled = enabled;
	}

	/**
	 * 根据签名返回码重新开启加密、搜索设备或刷新设备；返回码不大于1时返回true
	 */
	public static boolean handleSignStatus(int status) {
		boolean triggered = true;
		// Every status above 1 returns false, including codes with no case here such as 102 or
		// 105; 1, 0 and negatives return true without side effects.
		if (status > LEVEL_ONE) {
			switch (status) {
				case CODE_SEARCH_DEVICE:
					// At most one LAN check per 5 s; a request inside the window is dropped, not
					// queued.
					if (System.currentTimeMillis() - lastSearchTime > 5 * 1000) {
						DeviceSearchManager.getInstance().checkLanConnection();
						lastSearchTime = System.currentTimeMillis();
					}
					break;
				case CODE_REFRESH_DEVICE:
					// Device refresh is limited to once per 60 s in the same way.
					if (System.currentTimeMillis() - lastRefreshTime > 60 * 1000) {
						DeviceManager.getInstance().refreshDevices();
						lastRefreshTime = System.currentTimeMillis();
					}
					break;
				case CODE_CONTINUE:
				case CODE_SWITCHING:
					setEncryptEnabled(true);
					break;
			}
			triggered = false;
		}
		return triggered;
	}

	/**
	 * True only for a 403 whose text-like body parses as JSON with `sign_rtn` above 1; any
	 * exception, such as a null content type or a non-JSON body, yields false.
	 */
	public static boolean isSignError(Response response) {
		try {
			if (HTTP_FORBIDDEN == response.code()) {
				boolean isText = false;
				MediaType mediaType = response.body().contentType();
				String type = mediaType.type();
				String subType = mediaType.subtype();
				// A main type of "text" counts as text; otherwise subtypes containing
				// form-urlencoded, json, xml or html do, e.g. application/json.
				if ("text".equalsIgnoreCase(type)) {
					isText = true;
				} else {
					if (subType != null) {
						subType = subType.toLowerCase();
						if (subType.contains("x-www-form-urlencoded") || subType.contains("json") || subType.contains("xml") || subType.contains("html")) {
							isText = true;
						}
					}
				}
				if (isText) {
					// Reading the body consumes the OkHttp stream, so it cannot be read again
					// after this call.
					String result = new String(StreamUtils.readBytes(response.body().byteStream()), CHARSET_UTF8);
					JSONObject jsonObj = new JSONObject(result);
					// A missing `sign_rtn` reads as 0, which `handleSignStatus` treats as no sign
					// error.
					int status = jsonObj.optInt("sign_rtn");
					XLLog.d(TAG, "Download SignError " + "sign_rtn=" + status);
					if (!handleSignStatus(status)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static long getTimeOffset(String key) {
		if (TextUtils.isEmpty(key)) {
			return 0;
		}
		if (timeOffsets != null) {
			Long offset = timeOffsets.get(key);
			if (offset != null) {
				return offset;
			}
		}
		return 0;
	}

	/**
	 * Layout by offset: version 0, mode 1, serial MD5 2–17, byte 18, IMEI/Android-ID MD5 19–34,
	 * user-ID MD5 35–50, path MD5 51–66, big-endian seconds 67–74; any error or an empty key
	 * returns "".
	 */
	@Deprecated
	private String encryptPayload(String uri, int mode) {
		try {
			// 加密结构 1+1+16+1+16+16+16+8 = 75 bytes
			byte[] rawData = new byte[75];
			// 版本
			rawData[0] = 1;
			// 认证方式
			if (mode <= 127 && mode >= 0) {
				// Modes outside 0..127 are written as 0, keeping the byte non-negative.
				rawData[1] = (byte) mode;
			} else {
				rawData[1] = (byte) 0;
			}
			// 设备标识符md5
			System.arraycopy(getDeviceKey(), 0, rawData, 2, 16);
			rawData[18] = 1;
			System.arraycopy(getAppVersionKey(), 0, rawData, 19, 16);
			// user key
			System.arraycopy(getUserIdKey(), 0, rawData, 35, 16);
			// pth key
			System.arraycopy(getPathKey(uri), 0, rawData, 51, 16);
			// 拷贝时间戳
			System.arraycopy(getTimestampBytes(), 0, rawData, 67, 8);
			String rsaKey = getPublicKey();
			if (!TextUtils.isEmpty(rsaKey)) {
				return RsaCipher.encryptBytesToBase64(rawData, rsaKey);
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean isEncryptEnabled() {
		return encryptEnabled;
	}

	/**
	 * Returns just the path component; empty input, a URI with no path, or a parse exception all
	 * give "".
	 */
	private static String getUriPath(String uri) {
		if (TextUtils.isEmpty(uri)) {
			return "";
		}
		String result = "";
		try {
			result = Uri.parse(uri).getPath();
			if (result != null) {
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean isEncryptionAvailable() {
		return isEncryptEnabled() && UrlConstantsDevice.hasDeviceIp();
	}

	private static String getDeviceLicence() {
		String licence = null;
		ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
		if (currentDevice != null) {
			licence = currentDevice.getLicence();
		}
		// No current device and a null licence both give "", which still takes its place in the
		// signed string.
		return licence == null ? "" : licence;
	}

	private byte[] getPathKey(String uri) {
		try {
			// `getPath` can return null, which throws here and falls back to `zeroKey()`, as does
			// a digest that is not 16 bytes.
			byte[] pathKey = Md5Utils.computeMd5Digest(Uri.parse(uri).getPath().getBytes(CHARSET_UTF8));
			if (pathKey != null && pathKey.length == 16) {
				return pathKey;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return zeroKey();
	}

	private String getPublicKey() {
		return PUBLIC_KEY;
	}

	private byte[] zeroKey() {
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) 0;
		}
		return key;
	}

	private byte[] getUserIdKey() {
		try {
			String userId = UserCenter.getInstance().getUserId();
			// A null user ID throws on `getBytes` and also falls back to `zeroKey()`.
			byte[] userIdKey = Md5Utils.computeMd5Digest(userId.getBytes(CHARSET_UTF8));
			if (userIdKey != null && userIdKey.length == 16) {
				return userIdKey;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return zeroKey();
	}

	private byte[] getDeviceKey() {
		try {
			byte[] deviceKey = Md5Utils.computeMd5Digest(DeviceManager.getInstance().getDeviceSn().getBytes(CHARSET_UTF8));
			if (deviceKey != null && deviceKey.length == 16) {
				return deviceKey;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return zeroKey();
	}

	private byte[] getAppVersionKey() {
		try {
			String imeiAndAndroidId;
			// The uppercased "IMEI_AndroidId" string is built once and cached in the singleton;
			// only an empty cache triggers rebuilding.
			if (!TextUtils.isEmpty(deviceInfo)) {
				imeiAndAndroidId = deviceInfo;
			} else {
				AppApplication context = AppApplication.getInstance();
				imeiAndAndroidId = String.format("%s_%s", DeviceInfo.getImei(context), DeviceInfo.getAndroidId(context)).toUpperCase();
				deviceInfo = imeiAndAndroidId;
			}
			byte[] deviceKey = Md5Utils.computeMd5Digest(imeiAndAndroidId.getBytes(CHARSET_UTF8));
			if (deviceKey != null && deviceKey.length == 16) {
				return deviceKey;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return zeroKey();
	}

	private byte[] getTimestampBytes() {
		long currentTime = System.currentTimeMillis() / 1000;
		byte[] currentTimeBytes = new byte[8];
		for (int i = 0; i < currentTimeBytes.length; i++) {
			// Writes seconds big-endian: i=0 puts the lowest byte at index 7, so 0x01020304
			// becomes 00 00 00 00 01 02 03 04.
			currentTimeBytes[7 - i] = (byte) (currentTime >> (i * 8));
		}
		return currentTimeBytes;
	}

	/**
	 * The instance is created by class initialization on the first `getInstance` call.
	 */
	private static class InstanceHolder {
		private static final DevProtocolEncryptHelper INSTANCE = new DevProtocolEncryptHelper();
	}
}
