/*
 * Decides whether the app runs on an emulator and, if so, shows a toast, logs out and closes the
 * app. start stores the context and runs ten static heuristics whose combined result only sets
 * isEmulator and is logged. It then samples battery voltage and temperature on the main thread
 * once an hour. Samples go into an AES-encrypted, Base64 JSON file written to two locations and
 * read back on start, so the history carries across restarts. Detection fires once enough kept
 * samples are all identical: three if the heuristics flagged an emulator, five otherwise.
 */
package com.welnora.minecloud.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.net.account.LogoutApi;
import com.welnora.minecloud.util.AesHelper;
import com.welnora.minecloud.util.EmulatorCheckUtil;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmulatorChecker {

    private static final String TAG = "EmulatorChecker";

    /**
     * One hour: the minimum spacing between kept samples and the delay between sampling runs.
     */
    private static final long SAMPLE_INTERVAL_MS = 3600000L;

    private static final String BATTERY_FILE = "btyifs";

    /**
     * Second copy under the app data root, read only when the copy in the context files dir is
     * missing.
     */
    private static final String BATTERY_FILE_PATH = "files/" + BATTERY_FILE;

    private static EmulatorChecker instance;

    /**
     * Set by runChecks; its only effect on detection is lowering the required identical samples
     * from five to three.
     */
    public boolean isEmulator;

    private Context context;

    private List<BatteryInfo> batteryInfos;

    private EmulatorChecker() {
    }

    public static EmulatorChecker getInstance() {

        if (instance == null) {
            instance = new EmulatorChecker();
        }
        return instance;
    }

    /**
     * The list is capped at ten by saveBatteryList, so both thresholds can be reached.
     */
    private boolean checkSampleCount(int size) {

        boolean result = false;
        if (batteryInfos.size() >= size) {
            XLLog.d(TAG, "checkEmulator done isEmulator:true");
            onEmulatorDetected();
            result = true;
        }

        return result;
    }

    /**
     * Returning true means sampling can stop, not that an emulator was found. A differing stored
     * sample or a -99/-99 reading stops without detection, and reaching the sample count stops
     * with it. A new sample is kept only if it is at least an hour from the last kept one, but it
     * is compared against the whole history either way. Example: with isEmulator false and
     * identical readings at hours 0 to 4, the fifth kept sample triggers detection and returns
     * true.
     */
    private boolean judgeBattery(BatteryInfo info) {

        boolean result = true;
        if (batteryInfos == null) {
            batteryInfos = new ArrayList<>();
        }

        if (batteryInfos.size() > 0) {
            // Math.abs also counts a clock moved back by an hour or more as a new interval.
            if (Math.abs(batteryInfos.get(batteryInfos.size() - 1).time - info.time) >= SAMPLE_INTERVAL_MS) {
                batteryInfos.add(info);
            }
        } else {
            batteryInfos.add(info);
        }

        // Saving first trims the list to the ten newest samples, and the count check below sees
        // the trimmed list.
        saveBatteryList();

        for (int i = 0; i < batteryInfos.size(); i++) {
            BatteryInfo temp = batteryInfos.get(i);
            if (temp.voltage != info.voltage || temp.temperature != info.temperature) {
                XLLog.d(TAG, "checkEmulator done isEmulator:false-1");
                return result;
            }
        }

        if (info.voltage == -99 && info.temperature == -99) {
            XLLog.d(TAG, "checkEmulator done isEmulator:false-2");
            return result;
        }

        return isEmulator ? checkSampleCount(3) : checkSampleCount(5);
    }

    /**
     * Each heuristic runs unconditionally, so all ten results appear in the log even when an
     * earlier one is already true.
     */
    private void runChecks(Context context) {
        boolean isSimulatorBatteryInfo = EmulatorCheckUtil.hasSuspiciousBattery(context);
        // 1、检测qemu管道
        boolean isEmuChecker = EmulatorCheckUtil.hasQemuPipes();
        // 2、检测QEMU驱动
        boolean isQEmuChecker = EmulatorCheckUtil.hasQemuDriver();
        // 3、检测是否存在qemu
        boolean isQemuFileChecker = EmulatorCheckUtil.hasQemuFiles();
        // 4、检测电话号码
        boolean isCheckPhoneNumber = EmulatorCheckUtil.hasEmulatorPhoneNumber(context);
        // 5、检测设备ID
        boolean isCheckDeviceIDS = EmulatorCheckUtil.hasEmulatorDeviceId(context);
        // 6、检测设备和运营商
        boolean isCheckImsiIDS = EmulatorCheckUtil.hasEmulatorImsi(context);
        // 7、检测硬件制造商
        boolean isCheckEmulatorBuild = EmulatorCheckUtil.isEmulatorBuild(context);
        // 8、检测设备运营商名称
        boolean isCheckOperatorNameAndroid = EmulatorCheckUtil.hasAndroidOperator(context);
        // 9、检查Cpu架构
        boolean isNotArm = EmulatorCheckUtil.hasNoArmAbi();

        isEmulator = isSimulatorBatteryInfo || isEmuChecker || isQEmuChecker || isQemuFileChecker || isCheckPhoneNumber || isCheckDeviceIDS || isCheckImsiIDS || isCheckEmulatorBuild || isCheckOperatorNameAndroid || isNotArm;

        StringBuilder sb = new StringBuilder(context.getString(R.string.check_emulator));
        sb.append("isSimulatorBatteryInfo~isEmulator:" + isSimulatorBatteryInfo + "\n");
        sb.append("checkPipes~isEmulator:" + isEmuChecker + "\n");
        sb.append("checkQEmuDriverFile~isEmulator:" + isQEmuChecker + "\n");
        sb.append("CheckEmulatorFiles~isEmulator:" + isQemuFileChecker + "\n");
        sb.append("CheckPhoneNumber~isEmulator:" + isCheckPhoneNumber + "\n");
        sb.append("CheckDeviceIDS~isEmulator:" + isCheckDeviceIDS + "\n");
        sb.append("CheckImsiIDS~isEmulator:" + isCheckImsiIDS + "\n");
        sb.append("CheckEmulatorBuild~isEmulator:" + isCheckEmulatorBuild + "\n");
        sb.append("CheckOperatorNameAndroid~isEmulator:" + isCheckOperatorNameAndroid + "\n");
        sb.append("isNotArmCpu~isEmulator:" + isNotArm + "\n");
        sb.append("hasEmulatorCharacter:" + isEmulator);

        XLLog.d(TAG, sb.toString());
    }

    /**
     * Reads the stored history before the first sample, so samples from earlier runs count toward
     * the thresholds. The runnable reposts itself an hour later for as long as judgeBattery
     * returns false.
     */
    private void scheduleCheck() {
        readBatteryList();
        AppApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // 10、检测电池相关信息
                int[] batteryInfo = EmulatorCheckUtil.getBatteryInfo(context);
                BatteryInfo info = new BatteryInfo(System.currentTimeMillis(), batteryInfo[0], batteryInfo[1]);
                XLLog.d(TAG, "battery_info：" + info + "~~" + isEmulator);

                boolean isOver = judgeBattery(info);
                if (!isOver) {
                    AppApplication.getMainHandler().postDelayed(this, SAMPLE_INTERVAL_MS);
                }
            }
        });
    }

    /**
     * Prefers the file in the context files dir over the data-root copy, then Base64-decodes the
     * text, AES-decrypts it with the default key and parses it as a list. A failure is logged and
     * leaves batteryInfos as it was, possibly null, which judgeBattery handles by creating an
     * empty list.
     */
    private void readBatteryList() {

        try {
            String batteryJson = null;
            File fileNew = new File(context.getFilesDir(), BATTERY_FILE);
            File fileOld = new File(AppApplication.getAppDataRoot(), BATTERY_FILE_PATH);
            if (fileNew.exists() && !fileNew.isDirectory()) {
                batteryJson = FileUtils.readFileToString(fileNew, (String) null);
            } else if (fileOld.exists() && !fileOld.isDirectory()) {
                batteryJson = FileUtils.readFileToString(fileOld, (String) null);
            }

            if (!TextUtils.isEmpty(batteryJson)) {
                String content = new String(AesHelper.decryptWithDefaultKey(Base64.decode(batteryJson, Base64.DEFAULT)));
                batteryInfos = new Gson().fromJson(content, new TypeToken<List<BatteryInfo>>() {
                }.getType());

                XLLog.d(TAG, "readBatteryList done");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            XLLog.d(TAG, "readBatteryList Exception：" + ex);
        }
    }

    /**
     * Removes the oldest entries from the front until ten remain, changing the in-memory list too,
     * then writes the same encoded text to both locations. A null or empty list writes nothing.
     */
    private void saveBatteryList() {

        try {
            if (batteryInfos != null && batteryInfos.size() > 0) {
                while (batteryInfos.size() > 10) {
                    batteryInfos.remove(0);
                }
                String content = new Gson().toJson(batteryInfos);
                String encoded = Base64.encodeToString(AesHelper.encryptWithDefaultKey(content.getBytes()), Base64.DEFAULT);
                File fileNew = new File(context.getFilesDir(), BATTERY_FILE);
                File fileOld = new File(AppApplication.getAppDataRoot(), BATTERY_FILE_PATH);
                FileUtils.writeStringToFile(fileNew, encoded, null);
                FileUtils.writeStringToFile(fileOld, encoded, null);
                XLLog.d(TAG, "saveBatteryList done : " + content);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            XLLog.d(TAG, "saveBatteryList Exception：" + ex);
        }
    }

    /**
     * The context must be stored before scheduleCheck, because reading, saving and the sampling
     * runnable all use it.
     */
    public void start(Context context) {

        this.context = context;
        runChecks(context);
        scheduleCheck();
    }

    public List<BatteryInfo> getBatteryList() {
        if (batteryInfos == null) {
            batteryInfos = new ArrayList<>();
        }
        return batteryInfos;
    }

    /**
     * Logout and app close run on the main handler 3000 ms after the toast is shown.
     */
    public void onEmulatorDetected() {
        ToastUtil2.showToast(R.string.error_tips_use_emulator);
        AppApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogoutApi.logout(null);
                AppApplication.closeApp();
            }
        }, 3000L);
    }

    /**
     * Gson stores and restores it through its public fields; time is System.currentTimeMillis at
     * sampling.
     */
    public static class BatteryInfo extends BaseJavaBean {

        public long time;
        public int voltage;
        public int temperature;

        public BatteryInfo(long time, int voltage, int temperature) {
            this.time = time;
            this.voltage = voltage;
            this.temperature = temperature;
        }

        @Override
        public String toString() {
            return "BatteryInfo{" +
                    "time=" + time +
                    ", voltage=" + voltage +
                    ", temperature=" + temperature +
                    '}';
        }
    }
}
