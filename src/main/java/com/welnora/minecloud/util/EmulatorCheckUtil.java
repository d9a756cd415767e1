/*
 * Runs a set of independent emulator checks, each exposed as its own static method that returns
 * true when one marker matches and false otherwise. The markers come from several sources: file
 * paths, the contents of /proc/tty/drivers, the sticky battery broadcast, TelephonyManager values,
 * CPU ABIs and Build fields. No method calls another check except through getBatteryInfo and
 * getCpuAbis, so callers pick and combine checks themselves. Values found along the way go to
 * XLLog.d under TAG.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EmulatorCheckUtil {
    private static final String TAG = "EmulatorCheckUtil";
    /**
     * Sentinel in getBatteryInfo for a missing extra, a missing intent or a failure;
     * hasSuspiciousBattery never matches it because it only tests 0 and 10000.
     */
    public static final int INVALID_VALUE = -99;

    private static void log(String msg) {
        XLLog.d(TAG, msg);
    }

    private static String[] qemuPipePaths = { "/dev/socket/qemud",
            "/dev/qemu_pipe" };

    private static String[] qemuDriverNames = { "goldfish" };

    private static String[] qemuFilePaths = {
            "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace",
            "/system/bin/qemu-props" };

    // QEmud is the background daemon process
    public static boolean hasQemuPipes() {
        // Returns on the first path that exists, so later entries are not checked or logged once
        // one matches.
        for (int i = 0; i < qemuPipePaths.length; i++) {
            String filePath = qemuPipePaths[i];
            File file = new File(filePath);
            if (file.exists()) {
                log("Find pipes! " + filePath);
                return true;
            }
        }

        log("Not Find pipes!");

        return false;
    }

    /**
     * Returns a two-element array in the fixed order {voltage, temperature}; hasSuspiciousBattery
     * reads it by index, so the order must not change.
     */
    public static int[] getBatteryInfo(Context context) {
        int voltage = INVALID_VALUE;
        int temperatue = INVALID_VALUE;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            // A null receiver makes registerReceiver return the current sticky
            // ACTION_BATTERY_CHANGED intent without registering anything, so nothing needs
            // unregistering.
            Intent intent = context.registerReceiver(null, filter);

            // 当前电池电压
            voltage = (intent != null) ? intent.getIntExtra("voltage", INVALID_VALUE): INVALID_VALUE;
            // 当前电池温度
            temperatue = (intent != null) ? (intent.getIntExtra("temperature",  INVALID_VALUE)) : INVALID_VALUE;
            log("voltage=" + voltage + " ; temperature=" + temperatue);

        } catch (Exception e) {
            // On any failure the values still at INVALID_VALUE are returned, so callers always get
            // a two-element array.
            e.printStackTrace();
        }
        int[] vt = new int[2];
        vt[0] = voltage;
        vt[1] = temperatue;
        return vt;
    }

    public static Boolean hasQemuDriver() {
        File driver_file = new File("/proc/tty/drivers");
        if (driver_file.exists() && driver_file.canRead()) {
            // Only the first 1024 bytes of the file are read and searched; a driver name past that
            // point is not seen.
            byte[] data = new byte[1024];
            try {
                InputStream inStream = new FileInputStream(driver_file);
                inStream.read(data);
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the read failed, the buffer is still all zeros, the string holds no driver name
            // and the method falls through to false.
            String driver_data = new String(data);
            for (String known_qemu_driver : qemuDriverNames) {
                if (driver_data.contains(known_qemu_driver)) {
                    log("checkQEmuDriverFile Find known_qemu_drivers=" + known_qemu_driver);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true for exactly two readings: voltage 0 with temperature 0, or voltage 10000 with
     * temperature 0; for example {0, 250} gives false.
     */
    public static boolean hasSuspiciousBattery(Context context) {
        try {
            int[] vt = getBatteryInfo(context);

            int voltage = vt[0];
            int temperatue = vt[1];

            // 温度为0且电压为0或10000时视为模拟器
            if ((voltage == 0 && temperatue == 0)
                    || (voltage == 10000 && temperatue == 0)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // 是否存在模拟器特有的文件
    public static Boolean hasQemuFiles() {
        // Same first-match loop as hasQemuPipes, over qemuFilePaths.
        for (int i = 0; i < qemuFilePaths.length; i++) {
            String filePath = qemuFilePaths[i];
            File file = new File(filePath);
            if (file.exists()) {
                log("Find Emulator Files! " + filePath);
                return true;
            }
        }

        log("Not Find Emulator Files!");

        return false;
    }

    // 是否是模拟器特殊的电话号（无效）
    private static String[] emulatorPhoneNumbers = { "15555215554",
            "15555215556", "15555215558", "15555215560", "15555215562",
            "15555215564", "15555215566", "15555215568", "15555215570",
            "15555215572", "15555215574", "15555215576", "15555215578",
            "15555215580", "15555215582", "15555215584" };

    public static Boolean hasEmulatorPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                // A null number does not throw here: equalsIgnoreCase(null) returns false, so the
                // loop finds no match and the method returns false.
                String line1Number = telephonyManager.getLine1Number();
                log("CheckPhoneNumber " + line1Number);
                for (String number : emulatorPhoneNumbers) {
                    if (number.equalsIgnoreCase(line1Number)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the number is counted as a match and returns true,
                // unlike the other telephony checks, which have no catch.
                XLLog.g(e.getMessage());
                return true;
            }
        }

        return false;
    }

    // 是否是模拟器特殊的IMEI
    private static String[] emulatorDeviceIds = { "000000000000000" };

    public static Boolean hasEmulatorDeviceId(Context context) {
        // Stays false and is returned unless the loop below returns true first.
        Boolean isEmulator = false;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String deviceId = telephonyManager.getDeviceId();
            log("CheckDeviceIDS " + deviceId);
            // equalsIgnoreCase returns false for a null device ID, so a null value counts as no
            // match.
            for (String id : emulatorDeviceIds) {
                if (id.equalsIgnoreCase(deviceId)) {
                    return true;
                }
            }
        }
        return isEmulator;
    }

    /**
     * Returns true only when the ABI list is non-empty and no entry contains "arm" in any case;
     * for example ["x86_64", "x86"] gives true, ["arm64-v8a", "x86"] gives false, and an empty
     * list gives false.
     */
    public static boolean hasNoArmAbi() {
        List<String> cpuAbis = getCpuAbis();
        if (cpuAbis.size() > 0) {
            for (String ca : cpuAbis) {
                if (ca.toLowerCase().contains("arm")) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    // 是否是模拟器特殊的IMSI
    private static String[] emulatorImsis = { "310260000000000" };

    public static Boolean hasEmulatorImsi(Context context) {
        Boolean isEmulatorImsi = false;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String szImsi = telephonyManager.getSubscriberId();
            log("CheckImsiIDS " + szImsi);
            // A null subscriber ID makes equalsIgnoreCase return false, so it counts as no match.
            for (String id : emulatorImsis) {
                if (id.equalsIgnoreCase(szImsi)) {
                    return true;
                }
            }
        }
        return isEmulatorImsi;
    }

    public static List<String> getCpuAbis() {
        List<String> cpuTypes = new ArrayList<String>();
        try {
            String arrayOfString[];
            // API 21 and above read the full SUPPORTED_ABIS array; older versions fall back to the
            // two legacy fields CPU_ABI and CPU_ABI2.
            if (Build.VERSION.SDK_INT >= 21) {
                arrayOfString = Build.SUPPORTED_ABIS;
            } else {
                arrayOfString = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            }
            if (arrayOfString != null) {
                for (String abi : arrayOfString) {
                    // Empty or null entries are dropped, so an unset CPU_ABI2 does not add a blank
                    // ABI to the list.
                    if (TextUtils.isEmpty(abi)) {
                        continue;
                    }
                    cpuTypes.add(abi);
                }
            }
        } catch (Exception e) {
            // On an exception the ABIs collected so far are still returned, possibly none, which
            // hasNoArmAbi treats as false.
            e.printStackTrace();
        }
        log("cpuTypes=" + cpuTypes);
        return cpuTypes;
    }

    public static Boolean isEmulatorBuild(Context context) {
        Boolean isEmulator = false;
        String BOARD = android.os.Build.BOARD;
        String BOOTLOADER = android.os.Build.BOOTLOADER;
        String BRAND = android.os.Build.BRAND;
        String DEVICE = android.os.Build.DEVICE;
        String HARDWARE = Build.HARDWARE;

        String MODEL = android.os.Build.MODEL;
        String PRODUCT = android.os.Build.PRODUCT;

        log("CheckEmulatorBuild BOARD=" + BOARD + ";BOOTLOADER=" + BOOTLOADER + ";BRAND=" + BRAND + ";DEVICE=" + DEVICE + ";HARDWARE=" + HARDWARE
                + ";MODEL=" + MODEL + ";PRODUCT=" + PRODUCT);

        // Each comparison puts the literal first, so a null Build field gives false instead of
        // throwing.
        if ("unknown".equalsIgnoreCase(BOARD)
                || "generic".equalsIgnoreCase(BRAND)
                || "generic".equalsIgnoreCase(DEVICE)) {
            return true;
        }

        if ("sdk".equalsIgnoreCase(MODEL)
                || "sdk".equalsIgnoreCase(PRODUCT)) {
            return true;
        }

        if ("goldfish".equalsIgnoreCase(HARDWARE)) {  //模拟器的HARDWARE是固定为goldfish的
            return true;
        }

        return isEmulator;
    }

    public static boolean hasAndroidOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String OperatorName = telephonyManager.getNetworkOperatorName();
            log("CheckOperatorNameAndroid OperatorName=" + OperatorName);
            // Case-insensitive, so "Android" or "ANDROID" also match; a null name does not.
            if ("android".equalsIgnoreCase(OperatorName)) {
                return true;
            }
        }
        return false;
    }
}
