/*
 * Turns a latitude/longitude pair into a formatted address through the Baidu geocoder web API,
 * checking two caches before going to the network. reverseGeocode first looks in an in-memory map
 * keyed by "lat,lng", then queries the GeoInfo table asynchronously, and only then posts to
 * GEOCODER_URL. A successful answer goes to the callback and is written back to both caches. API
 * keys are taken from a static queue. When a request fails and another key is still queued, the
 * current key is dropped and the whole lookup restarts with the next key. The mcode parameter is
 * built from the SHA-1 fingerprint of the app's first signing certificate followed by the package
 * name.
 */
package com.welnora.minecloud.net.geocoder;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.GeoInfo;
import com.welnora.minecloud.db.entity.GeoInfoDao;
import com.welnora.minecloud.util.XLLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 百度地图逆地址解析器
 *
 */

public final class BaiduGeocoderRequest {

    // 当api key访问次数超出设置的次数后即需要使用另一个
    private static String apiKey;
    // 用来管理所有的API key
    private static final Queue<String> apiKeyQueue = new LinkedList<>();
    /**
     * Keyed by the exact "lat,lng" string built in reverseGeocode and filled from both the
     * database and the network. Nothing is ever removed from it.
     */
    private static final Map<String, String> addressCache = new HashMap<>();

    static {
        // 增加一个API KEY
        apiKeyQueue.offer("YOUR_BAIDU_MAP_AK");
    }

    private static final String TAG = "BaiduGeocoderRequest";
    /**
     * Public and non-final, so other code can point requests at a different endpoint.
     */
    public static String GEOCODER_URL = "https://api.map.baidu.com/geocoder/v2/";

    /**
     * Renders each byte as two uppercase hex digits joined by colons. Integer.toHexString
     * sign-extends negative bytes, so -1 gives "ffffffff" and only the last two digits are kept;
     * 0x0A gives "a" and is padded. For example, {0x0A, -1} becomes "0A:FF", and an empty array
     * gives "".
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length*2);
        for (int i = 0; i < bytes.length; i++) {
            String str = Integer.toHexString(bytes[i]);
            int start = str.length();
            if (start == 1)
                str = "0" + str;
            if (start > 2)
                str = str.substring(start - 2, start);
            sb.append(str.toUpperCase());
            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }

        return sb.toString();
    }

    /**
     * 根据经纬度获取地址信息
     */
    public static void reverseGeocode(final double latitude, final double longitude, final GeocodeCallback callback) {
        // Takes a key lazily. apiKey is null on the first call and again after a failed request
        // clears it.
        if (TextUtils.isEmpty(apiKey)) {
            apiKey = apiKeyQueue.poll();
        }
        // Both the current key and the queue are exhausted, so the caller gets -1 without any
        // lookup being made.
        if (TextUtils.isEmpty(apiKey)) {
            callback.onResult(-1, "API访问次数超出限制", null);
            return;
        }

        // String.valueOf keeps the full double text, so 31.2 and 121.5 give "31.2,121.5". Any
        // different double, however close, produces a different cache key.
        final String location = String.valueOf(latitude) + "," + String.valueOf(longitude);
        // A memory hit answers on the calling thread, before any database or network work.
        if (addressCache.containsKey(location)) {
            callback.onResult(0, null, addressCache.get(location));
            return;
        }

        DatabaseHelper.async(GeoInfo.class, new DatabaseHelper.Worker<GeoInfoDao, String>() {
            @Override
            public String call(GeoInfoDao dao) {
                // The worker runs off the calling thread and returns the stored address for this
                // exact location string, or null when there is no row.
                GeoInfo geoInfo = dao.queryBuilder()
                        .where(GeoInfoDao.Properties.Location.eq(location))
                        .unique();
                return geoInfo == null ? null : geoInfo.getAddress();
            }
        }, new DatabaseHelper.Callback<String>() {
            @Override
            public void call(@Nullable String address) {
                // A null or empty stored address is treated as a miss and goes to the network.
                if (TextUtils.isEmpty(address)) {
                    OkGo.post(GEOCODER_URL)
                            .params("coordtype", "wgs84ll")
                            .params("location", location)
                            .params("output", "json")
                            .params("ak", apiKey)
                            .params("mcode", getAppSignature() + ";com.welnora.minecloud")
                            .execute(new StringCallback() {
                                @Override
                                public void onSuccess(String s, Call call, Response response) {
                                    try {
                                        JSONObject resp = new JSONObject(s);
                                        // A missing status reads as -1, so only an explicit status
                                        // 0 counts as success.
                                        int status = resp.optInt("status", -1);
                                        String message = resp.optString("message");
                                        if (status == 0) {
                                            JSONObject result = resp.optJSONObject("result");
                                            // If result is absent, optJSONObject returns null, and
                                            // the exception that follows is caught below and
                                            // reported as -1.
                                            final String formatted_address = result.optString("formatted_address");

                                            // The caller is answered before caching starts, so a
                                            // caching failure never changes what the caller
                                            // receives.
                                            callback.onResult(status, null, formatted_address);

                                            addressCache.put(location, formatted_address);

                                            // 缓存
                                            DatabaseHelper.async(GeoInfo.class, new DatabaseHelper.Worker<GeoInfoDao, Boolean>() {
                                                @Override
                                                public Boolean call(GeoInfoDao dao) {
                                                    // An upsert: it updates the existing row for this
                                                    // location, or creates one with both fields set.
                                                    GeoInfo geoInfo = dao.queryBuilder()
                                                            .where(GeoInfoDao.Properties.Location.eq(location))
                                                            .unique();
                                                    if (geoInfo == null) {
                                                        geoInfo = new GeoInfo();
                                                        geoInfo.setLocation(location);
                                                        geoInfo.setAddress(formatted_address);
                                                    }
                                                    else {
                                                        geoInfo.setAddress(formatted_address);
                                                    }
                                                    dao.insertOrReplace(geoInfo);
                                                    // Reports true when insertOrReplace returns a
                                                    // positive row id.
                                                    return dao.insertOrReplace(geoInfo) > 0L;
                                                }
                                            }, new DatabaseHelper.Callback<Boolean>() {
                                                @Override
                                                public void call(@Nullable Boolean result) {
                                                    // A failed cache write is only logged, because the
                                                    // caller already has the address.
                                                    if (result == null || !result) {
                                                        XLLog.d(TAG, "缓存地理位置失败");
                                                    }
                                                }
                                            });
                                        } else {
                                            // A non-zero status with no other key queued goes to
                                            // the caller. Otherwise apiKey is cleared, so the
                                            // recursive call polls the next key and repeats the
                                            // memory and database checks. Each retry uses up one
                                            // key, so the retries stop once the queue is empty.
                                            if (apiKeyQueue.peek() == null) {
                                                callback.onResult(status, message, null);
                                            } else {
                                                apiKey = null;
                                                reverseGeocode(latitude, longitude, callback);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callback.onResult(-1, e.getMessage(), null);
                                    }
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    super.onError(call, response, e);

                                    // The same key rotation as on a non-zero status. When no keys
                                    // are left, it reports the HTTP code if there was a response,
                                    // and otherwise -1 with the exception text or a fixed message.
                                    if (apiKeyQueue.peek() == null) {
                                        if (response != null) {
                                            callback.onResult(response.code(), response.message(), null);
                                        } else if (e != null) {
                                            callback.onResult(-1, e.getMessage(), null);
                                        } else {
                                            callback.onResult(-1, "请求失败", null);
                                        }
                                    } else {
                                        apiKey = null;
                                        reverseGeocode(latitude, longitude, callback);
                                    }
                                }
                            });
                } else {
                    // Copies a database hit into memory, so the next lookup for this location
                    // skips the database.
                    addressCache.put(location, address);
                    callback.onResult(0, null, address);
                }
            }
        });

    }

    /**
     * Computes the SHA-1 of the encoded signing certificate and formats it with bytesToHexString,
     * so its 20 bytes become 59 characters such as "AB:CD:...". It returns null if any step fails:
     * the package lookup, the factory, parsing or hashing.
     */
    private static String getAppSignature() {
        PackageManager pm = AppApplication.getInstance().getPackageManager();
        String packageName = AppApplication.getInstance().getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null)
            return null;
        // Only the first signature is used when the package has more than one.
        byte[] cert = packageInfo.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;

        if (cf != null) {
            try {
                c = (X509Certificate) cf.generateCertificate(input);
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        String hexString = null;
        if (c != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] publicKey = md.digest(c.getEncoded());
                hexString = bytesToHexString(publicKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hexString;
    }

    /**
     * On success, code is 0 and address holds the text. Otherwise code is the API status, the HTTP
     * code or -1, message explains the failure, and address is null.
     */
    public interface GeocodeCallback {
        void onResult(int code, String message, String address);
    }
}
