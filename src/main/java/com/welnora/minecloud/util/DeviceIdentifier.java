/*
 * Derives one device UUID per process and keeps it in shared preferences, so later launches read
 * the same value back instead of recomputing it. The first constructor call does the work under a
 * class-wide lock and stores the result in a static field. Every later instance, and both getters,
 * only read that field.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceIdentifier
{
    /**
     * Shared by every instance; it is null until the first constructor call sets it and is never
     * cleared afterwards.
     */
    protected static UUID deviceUuid;
    protected final static String PREFS_FILE_NAME = "device_id.xml";
    protected final static String KEY_DEVICE_ID = "device_id";

    /**
     * The first Context to construct this decides the value. The order is: the stored id, then a
     * name UUID from ANDROID_ID, then for that one literal ANDROID_ID or a missing one a name UUID
     * from the device id, and otherwise a random UUID.
     */
    public DeviceIdentifier(Context context)
    {
        if (deviceUuid == null)
        {
            synchronized (DeviceIdentifier.class)
            {
                // Checked again inside the lock so that two threads that pass the outer test
                // together compute and store the value only once.
                if (deviceUuid == null)
                {
                    SharedPreferences sp = context.getSharedPreferences(PREFS_FILE_NAME, 0);
                    String uuidString = sp.getString(KEY_DEVICE_ID, null);
                    if (uuidString != null)
                    {
                        deviceUuid = UUID.fromString(uuidString);
                    } else
                    {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try
                        {
                            if (androidId != null && !"9774d56d682e549c".equals(androidId))
                            {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else
                            {
                                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                final String deviceId = tm == null ? null : tm.getDeviceId();
                                // A random UUID stays the same across launches only because it is
                                // persisted below; clearing the app's preferences yields a new one
                                // on the next construction.
                                deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e)
                        {
                            throw new RuntimeException(e);
                        }
                        // Storing the string form lets the next process rebuild the same UUID with
                        // UUID.fromString in the first branch above.
                        sp.edit().putString(KEY_DEVICE_ID, deviceUuid.toString()).commit();
                    }
                }
            }
        }
    }

    public UUID getUuid()
    {
        return deviceUuid;
    }

    /**
     * Returns the last dash-separated group, the final 12 hex digits, so
     * 123e4567-e89b-12d3-a456-426614174000 gives 426614174000. It throws a NullPointerException if
     * no instance has been constructed yet.
     */
    public String getShortId()
    {
        String idStr = deviceUuid.toString();
        return idStr.substring(idStr.lastIndexOf("-") + 1);
    }
}
