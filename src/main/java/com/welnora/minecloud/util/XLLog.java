/*
 * Routes app log calls by level to Timber console trees and, when the mode includes file output,
 * to a background looper thread that appends formatted lines to a size-rotated text file under the
 * log directory. init must run first: it fixes the directory, the process-qualified base name, the
 * version header, the zone offset and the stored level, and it starts the writer thread. Shared
 * static state (logMode, logLevel, logTag) decides on each call whether a line goes to the
 * console, the file, both or neither. LogbackTree is a separate sink that masks sensitive
 * key/value text on a single-thread executor and hands the result to a daily rolling logback file,
 * which zipLogs can archive. A preference-backed switch plants the debug drawer log store and
 * raises the mode to console plus file.
 */
package com.welnora.minecloud.util;

import android.app.ActivityManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import rx.Observable;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.umeng.analytics.AnalyticsConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Action1;

/**
 * 日志类
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class XLLog {
    private static final boolean DEBUG_ENABLED = false;
    private static final String TAG = "onecloud";
    // Levels are ordered so that a call writes to file only when the stored logLevel is at or
    // below the call's own level. For example, logLevel 2 (INFO) keeps INFO, WARN, ERROR and FATAL
    // file lines and drops TRACE and DEBUG.
    public static final int LEVEL_TRACE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    // Modes act as two bits: 1 enables console output through Timber and 2 enables the file
    // writer, so 3 enables both and 0 neither.
    public static final int MODE_OFF = 0;
    public static final int MODE_CONSOLE = 1;
    public static final int MODE_FILE = 2;
    public static final int MODE_CONSOLE_AND_FILE = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    // setLogLevel maps any level above 5 to this value, which is above every call's own level, so
    // no file line passes the level check.
    public static final int LEVEL_DISABLED = 100;
    /**
     * 日志级别保存数据文件
     */
    private static final String PREFS_NAME = "log_config";
    /**
     * 是否打开了日志的开关
     */
    private static final String KEY_OPEN_LOG = "openlog";
    /**
     * 日志等级保存
     */
    private static final String KEY_LOG_LEVEL = "loglevel";
    // Loaded from preferences in init. Until then it is 0, which lets every level through the
    // check.
    private static int logLevel;
    private static LogThread logThread;
    // Holds only the suffix until init prefixes it with the base directory and tag. For example,
    // base "/data/x" and tag "onecloud" give "/data/x/onecloud/log".
    public static String logDirectory = "/log";
    private static Context appContext;
    private static String processName;
    // init appends "_" plus the process name, e.g. "/log_p1", so each process gets its own logback
    // file. LogbackTree uses this value for both the active and the rolled file names.
    private static String logFileBaseName = "/log";
    // Starts off, so nothing is printed or written until setLogMode, setPrintLevel or the log
    // switch raises it.
    private static int logMode = MODE_OFF;
    private static String logTag;
    private static SimpleDateFormat timestampFormat = null;
    // Replaced in init by a compact "+hhmm" form; before that it holds the zone's display name.
    private static String timeZoneOffset = TimeZone.getDefault().getDisplayName();
    private static String appVersionName = "0.0.0.0";
    private static int appVersionCode = 0;
    // Written as the first line of each newly created log file.
    private static String deviceInfoHeader = "";
    // Compared in bytes against the current file's length before each write; 5 * 1024 * 1024 =
    // 5242880.
    private static int maxFileSize = 5 * 1024 * 1024;         // 5M
    private static String extraInfo1;
    private static String extraInfo2;
    // Set whenever the writer opens a file, and returned by getLogFilePath.
    private static String currentLogFilePath;
    // A single thread serializes both the masking in sanitizeAsync and the zipping in zipLogs.
    private static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    // Filled by the filter listener in applyLogFilter. Each scheduled write renders every entry
    // held in the list at that moment.
    private static List<io.palaima.debugdrawer.timber.model.LogEntry> pendingLogs = new ArrayList<>();
    // Time of the last scheduled filter write; it allows at most one new schedule per 10 seconds.
    private static long lastScheduleTime = 0;
    /** The log store's tree, planted while the log switch is on. */
    private static timber.log.Timber.Tree logStoreTree;

    private XLLog() {
    }

    /**
     * DEBUG开关
     *
     * @return
     */
    public static int getLogMode() {
        return logMode;
    }

    /**
     * 设置debug开关
     *
     * @param value
     */
    public static void setLogMode(int value) {
        logMode = value;
    }

    // Reads an optional config.json from the cache/logs folder under the app data root. When its
    // "filter" string is non-empty, it registers a debug drawer log listener that collects
    // matching entries and writes them to a text file in the same folder. A missing or unreadable
    // config leaves the filter null, so no listener is set.
    public static void applyLogFilter(final Context context) {
        String defaultFilter = null;
        boolean isMatchLogMsg = false;
        try {
            final File file = new File(AppApplication.getAppDataRoot() + "/cache/logs", "config.json");
            if (file.exists()) {
                JSONObject jsonObject = new JSONObject(FileUtils.readFileToString(file, null));
                defaultFilter = jsonObject.optString("filter", null);
                // isMatchLogMsg defaults to false, which limits matching to tags.
                isMatchLogMsg = jsonObject.optBoolean("isMatchLogMsg", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(defaultFilter)) {
            // The output file is named once, when the listener is set, so every batch from this
            // run goes to the same file.
            final File file = new File(AppApplication.getAppDataRoot() + "/cache/logs", new Date().toLocaleString() + ".txt");
            final String filterLower = defaultFilter.toLowerCase();
            // Copied into final locals so the anonymous listener can capture them.
            final boolean matchMsg = isMatchLogMsg;
            io.palaima.debugdrawer.timber.data.LumberYard.getInstance(context).setOnLogListener(new io.palaima.debugdrawer.timber.data.LumberYard.OnLogListener() {
                @Override
                public void onLog(io.palaima.debugdrawer.timber.model.LogEntry entry) {
                    // Entries whose tag or message is null are skipped. The tag is always matched
                    // against the filter; the message only when isMatchLogMsg is true. Matching is
                    // case-insensitive on both sides.
                    if (entry == null || entry.getTag() == null || entry.getMessage() == null) {
                        return;
                    }

                    boolean matched = false;
                    matched |= entry.getTag().toLowerCase().contains(filterLower);

                    if (matchMsg) {
                        matched |= entry.getMessage().toLowerCase().contains(filterLower);
                    }

                    if (!matched) {
                        return;
                    }

                    // Every matching entry is kept even when no write gets scheduled; the next
                    // write picks it up.
                    pendingLogs.add(entry);
                    // Throttle example: a match at t=0 s schedules a write at t=10 s. Matches at
                    // t=3 s and t=8 s only join the list. A match at t=12 s schedules another
                    // write at t=22 s.
                    if (System.currentTimeMillis() - lastScheduleTime >= 10 * 1000) {
                        lastScheduleTime = System.currentTimeMillis();
                        // The delayed runnable runs on the main handler's thread, so rendering and
                        // writing happen there 10 seconds later.
                        AppApplication.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Each batch renders the full list with prettyPrint, one entry
                                    // per line.
                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (io.palaima.debugdrawer.timber.model.LogEntry logEntry : pendingLogs) {
                                        stringBuilder.append(logEntry.prettyPrint()).append("\n");
                                    }
                                    FileUtils.writeStringToFile(file, stringBuilder.toString(), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 10 * 1000L);
                    }
                }
            });
        }
    }

    /**
     * 初始化
     *
     * @param context
     * @param baseDir
     * @param logTag
     */
    public static void init(Context context, String baseDir, String logTag) {
        // Uses empty extras and the current maxFileSize, which is 5 MB unless an earlier init
        // changed it.
        init(context, baseDir, logTag, "", "");
    }

    public static void init(Context context, String baseDir, String logTag, String extra1,
                            String extra2) {
        init(context, baseDir, logTag, extra1, extra2, maxFileSize);
    }

    // Must run before any logging call. It fills the static state that the formatters and the
    // writer read, and it starts the writer thread.
    public static void init(Context context, String baseDir, String logTag, String extra1,
                            String extra2, int maxFileSize) {
        appContext = context;
        XLLog.logTag = logTag;
        XLLog.extraInfo1 = extra1;
        XLLog.extraInfo2 = extra2;
        XLLog.processName = ProcessUtils.getCurrentProcessName(context);
        XLLog.maxFileSize = maxFileSize;
        // This appends to the current value, so a first call turns "/log" into "/log_" plus the
        // process name, and a later init appends again.
        logFileBaseName = logFileBaseName + "_" + processName;

        // An explicit base dir wins. Otherwise the external cache dir is used, and the internal
        // cache dir when getExternalCacheDir returns null.
        if (!TextUtils.isEmpty(baseDir)) {
            // The endsWith check avoids a doubled slash: with tag "onecloud", both "/data/x/" and
            // "/data/x" give "/data/x/onecloud/log".
            if (baseDir.endsWith("/")) {
                logDirectory = baseDir + XLLog.logTag + logDirectory;
            } else {
                logDirectory = baseDir + "/" + XLLog.logTag + logDirectory;
            }
        } else {
            if (context.getExternalCacheDir() != null) {
                logDirectory = context.getExternalCacheDir() + "/" + XLLog.logTag + logDirectory;
            } else {
                logDirectory = context.getCacheDir() + "/" + XLLog.logTag + logDirectory;
            }
        }
        try {
            final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = String.format(Locale.getDefault(), "%s.%d", pinfo.versionName, pinfo.versionCode);
            appVersionCode = pinfo.versionCode;
        } catch (Exception e) {
            appVersionName = "0.0.0.0";
        }
        deviceInfoHeader = String.format("appVersion:%s systemVersion:%s\n\n", appVersionName, Build.VERSION.RELEASE);
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Raw offset in minutes, ignoring daylight saving. 28800000 ms becomes 480 and prints as
        // "+0800"; -12600000 ms becomes -210 and prints as "-0330".
        int offset = TimeZone.getDefault().getRawOffset() / 1000 / 60;
        timeZoneOffset = String.format(Locale.getDefault(), "%s%02d%02d", offset >= 0 ? "+" : "-",
                Math.abs(offset) / 60, Math.abs(offset) % 60);
        // Reads the level saved by setLogLevel. It defaults to TRACE (0), so everything passes
        // when nothing was saved.
        logLevel = XLLog.loadLogLevel();
        // Each init starts a new writer thread and replaces logThread with it.
        startLogThread();
    }

    /**
     * INFO输出
     *
     * @param content
     */
    public static void logInfo(String content) {
        logInfo(TAG, content);
    }

    // Logs native heap sizes, process PSS figures and system available memory as one debug line
    // through Timber, without checking logMode or logLevel. Heap and availMem values are bytes
    // divided by 1024 * 1024. PSS values are kilobytes divided by 1024, so a totalPss of 51200
    // gives "50.000M".
    public static void logMemoryStats(String logTag, Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugMemoryInfo);
        long heapSize = Debug.getNativeHeapSize();
        long heapAllocatedSize = Debug.getNativeHeapAllocatedSize();
        long heapFreeSize = Debug.getNativeHeapFreeSize();
        DecimalFormat decimalFormat = new DecimalFormat("0.000");
        timber.log.Timber.tag(logTag)
                .d("heap_stats heap_size=" + decimalFormat.format((float) heapSize / (1024 * 1024)) + "M"
                        + " allocated=" + decimalFormat.format((float) heapAllocatedSize / (1024 * 1024)) + "M"
                        + " free=" + decimalFormat.format((float) heapFreeSize / (1024 * 1024)) + "M"
                        + " memory_stats memory_usage=" + decimalFormat.format((float) debugMemoryInfo.getTotalPss() / (1024)) + "M"
                        + " dalvik_usage=" + decimalFormat.format((float) debugMemoryInfo.dalvikPss / (1024)) + "M"
                        + " native_usage=" + decimalFormat.format((float) debugMemoryInfo.nativePss / (1024)) + "M"
                        + " other_usage=" + decimalFormat.format((float) debugMemoryInfo.otherPss / (1024)) + "M"
                        + " system_stats system_available=" + decimalFormat.format((float) memoryInfo.availMem / (1024 * 1024)) + "M");
    }

    /**
     * VERBOSE输出
     *
     * @param tag
     * @param content
     */
    public static void logVerbose(String tag, String content) {
        // Console output uses Timber's verbose level. The file line is tagged "T" and, as in
        // logTrace, needs logLevel at TRACE (0).
        if ((logMode == MODE_CONSOLE || logMode == MODE_CONSOLE_AND_FILE)
                && tag != null && content != null) {
            timber.log.Timber.tag(tag).v(content);
        }
        if (logLevel <= LEVEL_TRACE) {
            if ((logMode == MODE_FILE || logMode == MODE_CONSOLE_AND_FILE)
                    && tag != null && content != null) {
                writeLog("T", tag, content);
            }
        }
    }

    /**
     * 输出异常
     *
     * @param exception
     */
    public static void logException(String tag, Throwable exception) {
        // A null exception is ignored in every mode.
        if (exception == null) {
            return;
        }
        if (logMode == MODE_CONSOLE || logMode == MODE_CONSOLE_AND_FILE) {
            // Console output prints the trace to standard error instead of going through Timber.
            exception.printStackTrace();
        }
        if (logLevel <= LEVEL_ERROR) {
            if ((logMode == MODE_FILE || logMode == MODE_CONSOLE_AND_FILE)) {
                // The file gets one "E" line per stack frame, holding only the class name and line
                // number, e.g. "class:a.B;line:42". The exception message is not written.
                StackTraceElement[] stackTrackElements = exception.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTrackElements) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("class:").append(stackTraceElement.getClassName())
                            .append(";line:").append(stackTraceElement.getLineNumber());
                    writeLog("E", tag, sb.toString());
                }
            }
        }
    }

    /**
     * 输出异常
     *
     * @param exception
     */
    public static void logException(Throwable exception) {
        logException(TAG, exception);
    }

    // Clamps the input and persists it, so loadLogLevel returns it on the next init. For example,
    // -3 becomes 0, 7 becomes 100 (LEVEL_DISABLED) and 3 stays 3. appContext must already be set
    // by init.
    public static void setLogLevel(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 100;
        }
        logLevel = level;

        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS)
                .edit().putInt(KEY_LOG_LEVEL, logLevel).apply();
    }

    /**
     * INFO输出
     *
     * @param content
     */
    public static void logInfo2(String content) {
        logInfo(TAG, content);
    }

    /**
     * FATAL输出
     *
     * @param tag
     * @param content
     */
    public static void logFatal(String tag, String content) {
        // The console line uses Timber's error level. The file line is tagged "F" and passes for
        // every stored level up to FATAL (5), that is, everything except LEVEL_DISABLED.
        if ((logMode == MODE_CONSOLE || logMode == MODE_CONSOLE_AND_FILE)
                && tag != null && content != null) {
            timber.log.Timber.tag(tag).e(content);
        }
        if (logLevel <= LEVEL_FATAL) {
            if ((logMode == MODE_FILE || logMode == MODE_CONSOLE_AND_FILE)
                    && tag != null && content != null) {
                writeLog("F", tag, content);
            }
        }
    }

    /**
     * 写日志
     *
     * @param level
     * @param tag
     * @param content
     */
    private static void writeLog(String level, String tag, String content) {
        // The line is formatted on the calling thread, so the timestamp, thread id and the user
        // and device ids reflect the caller. The write happens later on the log thread. This needs
        // init to have started logThread.
        logThread.enqueue(formatLogLine(level, tag, content));
    }

    /**
     * 是否可以输出日志
     *
     * @return
     */
    public static boolean isLoggable() {
        // True for TRACE, DEBUG and INFO (0 to 2); false from WARN upwards, including 100.
        return logLevel < LEVEL_WARN;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    // Runs on the log thread's looper and owns the open file and stream; each message carries one
    // formatted line to append. Only the paused flag is touched from other threads, which is why
    // its accessors are synchronized.
    private static class WriterHandler extends Handler {
        private FileOutputStream outputStream = null;
        private boolean paused = false;
        private File logFile = null;

        public WriterHandler() {
            super();
        }

        /**
         * Opens a fresh file when flush has set paused or when the current file exceeds
         * maxFileSize, e.g. 5242881 bytes against 5242880. openLogFile runs in finally, so a close
         * error still leads to a new file.
         */
        private void rotateIfNeeded() {
            long logFileSize = logFile.length();
            if (isPaused() || logFileSize > maxFileSize) {
                try {
                    setPaused(false);

                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    outputStream = null;

                    openLogFile();
                }
            }
        }

        /**
         * Writes one "I" line with an empty tag that carries the app and system versions.
         * FileWriter without append replaces the file's contents, so this is called only right
         * after the file is created.
         */
        private void writeHeader() {
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(logFile);
                fileWriter.write(formatLogLine("I", "", deviceInfoHeader));
                fileWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }

        /**
         * Requires external storage to be mounted, even when logDirectory points elsewhere;
         * otherwise logFile becomes null and the caller drops the line. Returns true once logFile
         * and currentLogFilePath point at a file.
         */
        private boolean openLogFile() {
            boolean ret = false;
            FileWriter fileWriter = null;
            if (isSdCardMounted()) {
                File logDirFile = getLogDirFile();
                if (!logDirFile.exists()) {
                    logDirFile.mkdirs();
                }
                // Names carry a timestamp with one-second resolution, so two opens within the same
                // second resolve to the same file.
                logFile = new File(logDirFile.getAbsolutePath() + File.separator + createLogFileName());

                // An existing file with the same name is truncated to empty and gets no header.
                if (logFile.exists()) {
                    try {
                        fileWriter = new FileWriter(logFile);
                        fileWriter.write("");
                        fileWriter.flush();
                    } catch (IOException e) {
                    } finally {
                        if (fileWriter != null) {
                            try {
                                fileWriter.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    // A new file gets the header. If creating it fails, logFile is cleared and
                    // false is returned.
                    try {
                        logFile.createNewFile();
                        writeHeader();
                    } catch (IOException e) {
                        logFile = null;
                        return ret;
                    }
                }
                currentLogFilePath = logFile.getPath();
                ret = true;
            } else {
                logFile = null;
            }
            return ret;
        }

        synchronized public void setPaused(boolean paused) {
            this.paused = paused;
        }

        synchronized public boolean isPaused() {
            return paused;
        }

        /**
         * For each line: make sure a file is open, rotate if needed, open an append stream lazily,
         * then write. Any failure to open drops this line and clears logFile, so the next message
         * tries again.
         */
        @Override
        public void handleMessage(Message msg) {
            if (logFile == null) {
                if (!openLogFile()) {
                    return;
                }
            }

            rotateIfNeeded();

            // rotateIfNeeded may leave logFile null when the new file could not be opened.
            if (logFile == null) {
                return;
            }
            if (outputStream == null) {
                try {
                    outputStream = new FileOutputStream(logFile, true);
                } catch (FileNotFoundException e) {
                    logFile = null;
                    return;
                }
            }

            if (outputStream == null) {
                return;
            }
            String content = (String) msg.obj;
            // Embedded newlines become spaces, so every call occupies exactly one line in the
            // file.
            content = content.replace("\n", " ");
            content = content + "\n";
            // getBytes uses the platform default charset.
            byte[] bytes = content.getBytes();
            try {
                outputStream.write(bytes, 0, bytes.length);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                    // ignored
                } finally {
                    outputStream = null;
                }
            }
        }
    }

    /**
     * Formats a log line.
     */
    private static String formatLogLine(String level, String tag, String content) {
        // Produces "<date time> <zone> <logTag>/<channel> <userId>-<deviceId>
        // <pid>-<threadId>/<process> <level>/<tag>: <content>". The channel, user id and device id
        // are looked up on each call.
        return String.format(Locale.getDefault(), "%s %s %s/%s %s-%s %d-%d/%s %s/%s: %s",
                formatTimestamp(), timeZoneOffset, logTag, getChannel(),
                getUserId(), getDeviceId(), android.os.Process.myPid(), Thread.currentThread().getId(),
                processName, level, tag, content);
    }

    // Hosts the writer's looper. handler stays null until run has prepared the looper, and enqueue
    // and pauseWriting do nothing until then.
    public static class LogThread extends Thread {
        public WriterHandler handler;

        /**
         * Only sets the flag; the writer switches files when it handles its next line.
         */
        public void pauseWriting() {
            if (handler != null) {
                handler.setPaused(true);
            }
        }

        public void enqueue(String line) {
            if (handler != null) {
                // sendMessage queues lines in call order on the writer's looper, so file order
                // follows the order in which writeLog was called.
                Message msg = handler.obtainMessage();
                msg.obj = line;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void run() {
            // prepare must come before the handler so that the no-argument Handler constructor
            // binds to this thread's looper. loop then blocks for the thread's lifetime.
            Looper.prepare();
            handler = new WriterHandler();
            Looper.loop();
        }
    }

    private static void startLogThread() {
        logThread = new LogThread();
        logThread.start();
    }

    /**
     * INFO输出
     *
     * @param content
     */
    public static void logInfo3(String content) {
        logInfo(TAG, content);
    }

    /**
     * INFO输出
     *
     * @param tag
     * @param content
     */
    public static void logInfo(String tag, String content) {
        // Console output uses Timber's info level. The file line is tagged "I" when logLevel is at
        // most INFO (2).
        if ((logMode == MODE_CONSOLE || logMode == MODE_CONSOLE_AND_FILE)
                && tag != null && content != null) {
            timber.log.Timber.tag(tag).i(content);
        }
        if (logLevel <= LEVEL_INFO) {
            if ((logMode == MODE_FILE || logMode == MODE_CONSOLE_AND_FILE)
                    && tag != null && content != null) {
                writeLog("I", tag, content);
            }
        }
    }

    /**
     * 从存储加载日志级别
     *
     * @return
     */
    public static int loadLogLevel() {
        // Returns the stored level, or TRACE when none was saved. appContext must already be set
        // by init.
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS)
                .getInt(KEY_LOG_LEVEL, LEVEL_TRACE);
    }

    /**
     * Debug级别的输出
     *
     * @param content
     */
    public static void logDebug(String content) {
        logDebug(TAG, content);
    }

    /**
     * DEBUG输出
     *
     * @param tag
     * @param content
     */
    public static void logDebug(String tag, String content) {
        // Console output uses Timber's debug level. The file line is tagged "D" only when logLevel
        // is TRACE or DEBUG.
        if ((logMode == MODE_CONSOLE || logMode == MODE_CONSOLE_AND_FILE)
                && tag != null && content != null) {
            timber.log.Timber.tag(tag).d(content);
        }

        if (logLevel <= LEVEL_DEBUG) {
            if ((logMode == MODE_FILE || logMode == MODE_CONSOLE_AND_FILE)
                    && tag != null && content != null) {
                writeLog("D", tag, content);
            }
        }
    }

    /**
     * 获取日志路径
     *
     * @return
     */
    public static String getLogDirectory() {
        return logDirectory;
    }

    /**
     * TRACE输出
     *
     * @param content
     */
    public static void logTrace(String content) {
        logTrace(TAG, content);
    }

    /**
     * TRACE输出
     *
     * @param tag
     * @param content
     */
    public static void logTrace(String tag, String content) {
        // Routes the same way as logVerbose: Timber verbose on the console, and a "T" file line
        // only at TRACE (0).
        if ((logMode == MODE_CONSOLE || logMode == MODE_CONSOLE_AND_FILE)
                && tag != null && content != null) {
            timber.log.Timber.tag(tag).v(content);
        }
        if (logLevel <= LEVEL_TRACE) {
            if ((logMode == MODE_FILE || logMode == MODE_CONSOLE_AND_FILE)
                    && tag != null && content != null) {
                writeLog("T", tag, content);
            }
        }
    }

    /**
     * 获取当前日志路径
     *
     * @return
     */
    public static String getLogFilePath() {
        // Returns an empty string until the writer has opened a file.
        return TextUtils.isEmpty(currentLogFilePath) ? "" : currentLogFilePath;
    }

    /**
     * WARN输出
     *
     * @param content
     */
    public static void logWarn(String content) {
        logWarn(TAG, content);
    }

    /**
     * WARN输出
     *
     * @param tag
     * @param content
     */
    public static void logWarn(String tag, String content) {
        // The file line is tagged "W" while logLevel is at most WARN (3).
        if ((logMode == MODE_CONSOLE || logMode == MODE_CONSOLE_AND_FILE)
                && tag != null && content != null) {
            timber.log.Timber.tag(tag).w(content);
        }

        if (logLevel <= LEVEL_WARN) {
            if ((logMode == MODE_FILE || logMode == MODE_CONSOLE_AND_FILE)
                    && tag != null && content != null) {
                writeLog("W", tag, content);
            }
        }
    }

    /**
     * 格式化时间戳
     */
    private static String formatTimestamp() {
        // Builds "yyyy-MM-dd HH:mm:ss" from a fresh Calendar. MONTH is zero-based (January is 0),
        // hence the + 1.
        Calendar calendar = Calendar.getInstance();
        return String.format(Locale.getDefault(), "%d-%02d-%02d %02d:%02d:%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    public static String getDeviceId() {
        return DeviceManager.getInstance().getDeviceSn();
    }

    /**
     * ERROR输出
     *
     * @param content
     */
    public static void logError(String content) {
        logError(TAG, content);
    }

    /**
     * ERROR输出
     *
     * @param tag
     * @param content
     */
    public static void logError(String tag, String content) {
        // The file line is tagged "E" while logLevel is at most ERROR (4).
        if ((logMode == MODE_CONSOLE || logMode == MODE_CONSOLE_AND_FILE)
                && (tag != null && content != null)) {
            timber.log.Timber.tag(tag).e(content);
        }

        if (logLevel <= LEVEL_ERROR) {
            if ((logMode == MODE_FILE || logMode == MODE_CONSOLE_AND_FILE)
                    && tag != null && content != null) {
                writeLog("E", tag, content);
            }
        }
    }

    private static String getChannel() {
        return AnalyticsConfig.getChannel(appContext);
    }

    public static String getUserId() {
        return UserCenter.getInstance().getUserId();
    }

    // True only in the MEDIA_MOUNTED state; a read-only mount reports a different state and counts
    // as unmounted.
    private static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File getLogDirFile() {
        String path = logDirectory;

        File logDir = new File(path);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        return logDir;
    }

    // Builds "android_log_<logTag>_<yyyyMMddHHmmss>_<16 hex chars>.txt", where the hex part is
    // md5Short of the name before it. The timestamp uses Locale.ENGLISH, so its digits stay ASCII
    // whatever the device locale.
    private static String createLogFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        String logFileName = String.format(Locale.getDefault(), "%s_%s_%s_%s", "android", "log",
                XLLog.logTag, dateFormat.format(new Date()));
        String logFileNameSign = XLLog.md5Short(logFileName);
        String fileName = String.format(Locale.getDefault(), "%s_%s.txt", logFileName, logFileNameSign);
        return fileName;
    }

    /**
     * 打印堆栈信息
     *
     * @param logTag
     */
    public static void logStackTrace(String logTag) {
        // Prints the calling thread's frames through Timber with the given tag, one debug line
        // each, without checking logMode or logLevel.
        for (StackTraceElement element : Thread.getAllStackTraces().get(Thread.currentThread())) {
            timber.log.Timber.tag(logTag).d(element.toString());
        }
    }

    // Hex-encodes the 16-byte MD5 of the content's default-charset bytes into 32 characters. It
    // returns characters 8 to 23, a 16-character string.
    public static String md5Short(String content) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f'};
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");

            mdInst.update(content.getBytes());
            // 获得摘要
            byte[] md = mdInst.digest(); // 把每一个字节用16进制表示，一个字节用两位表示
            char str[] = new char[16 * 2];
            int k = 0; // 表示转换结果中对应的字符位置
            // 从第一个字节开始，对MD5的每一个字节转换成16进制字符转换
            for (int i = 0; i < 16; i++) {
                byte digestByte = md[i]; // 取第i个字节
                // The & 0xf is needed because the byte is sign-extended before the shift. Byte
                // 0xA5 (-91) >>> 4 gives 0x0FFFFFFA; masking leaves 0xA, so that byte prints as
                // "a5".
                str[k++] = hexDigits[digestByte >>> 4 & 0xf]; // 取字节中高4位的数字转换;
                str[k++] = hexDigits[digestByte & 0xf]; // 取字节中低4位的数字转换
            }
            return new String(str).substring(8, 24); // 返回摘要的中间16位
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // When MD5 is unavailable, it returns the first 16 characters, or the whole content
            // when it is shorter.
            return content.length() > 16 ? content.substring(0, 16) : content;
        }
    }

    /**
     * Requests a new log file on the next write.
     */
    public static void flush() {
        // Needs logThread from init. The new file is opened when the writer handles its next line.
        logThread.pauseWriting();
    }

    // Masks sensitive key/value text off the main thread. Each regex in the map is replaced by the
    // mask across the whole string, and the result is emitted on the main thread. The map is
    // rebuilt on every call.
    private static Observable<String> sanitizeAsync(String log) {
        final Map<String, String> patterns = new Hashtable<String, String>() {
            private static final long serialVersionUID = 2559983159508287931L;

            // Every pattern maps to this mask, and the whole match, key name included, is replaced
            // by it.
            private static final String MASK = "******";

            {
                // The patterns cover both quoted JSON keys and bare key-separator-value forms;
                // (?i) lets the key names match in any case.
                put(
                        "(((?i)cookie)(.)\\s*[^\\\\\\n]+?([^\\\\\\n}]+)|(\"(?i)cookies)\"(.)\\s*\\{[^\\\\\\n]+?([^\\\\\\n}]\\}))",
                        MASK);
                put(
                        "(\"((?i)device(.)id|(?i)deviceid)\"(.)\\s*\"[^\"]+?([^\\/\"]+)\")|(((?i)device(.)id|(?i)deviceid)(.)\\s*[^,\\\\\\n]+?([^,\\\\\\n]+))",
                        MASK);
                put(
                        "(\"((?i)device(.)sn|(?i)devicesn)\"(.)\\s*\"[^\"]+?([^\\/\"]+)\")|(((?i)device(.)sn|(?i)devicesn)(.)\\s*[^,\\\\\\n]+?([^,\\\\\\n]+))",
                        MASK);
                put("((\"(?i)licence\")(.)\\s*\"[^\"]+?([^\\/\"]+)\")|(([^\"](?i)licence[^\"])(.)\\s*[^\"]+?([^\\/\"]+))",
                        MASK);
                put("((\"(?i)uuid\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)uuid[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)uid\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)uid[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)userid\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)userid[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)account_id\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)account_id[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)sessionid\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)sessionid[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)username\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)username[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)password\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)password[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)sign\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)sign[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)mac_address\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)mac_address[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);

                put("((\"(?i)phone\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)phone[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)phonenumber\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)phonenumber[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
                put("((\"(?i)mail\")(.)\\s*(\"|')[^\",\\\\\\n]+?([^\",\\\\\\n]+)(\"|'))|(([^\"](?i)mail[^\"])(.)\\s*[^\",\\\\\\n]+?([^\",\\\\\\n]+))",
                        MASK);
            }
        };

        // subscribeOn and the first observeOn both use ioExecutor, so the replaceAll work runs on
        // its single thread. Nothing runs until a subscriber attaches.
        return Observable
                .just(log)
                .subscribeOn(Schedulers.from(ioExecutor))
                .observeOn(Schedulers.from(ioExecutor))
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String log) {
                        // Hashtable key order is not insertion order, so the patterns run in an
                        // order the map chooses. An earlier mask can change what later patterns
                        // see.
                        for (String pattern : patterns.keySet()) {
                            String substitutionValue = patterns.get(pattern);
                            log = log.replaceAll(pattern, substitutionValue);
                        }
                        return log;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Console printing level: 0 (debug builds) prints to the console trees and the log thread's
     * file, any other level to the console trees alone (whose XLLogTree writes the logback file).
     */
    public static void setPrintLevel(int level) {
        setLogMode(level == 0 ? MODE_CONSOLE_AND_FILE : MODE_CONSOLE);
    }

    /**
     * Turns the log switch on or off (a long press on the about page's logo). While on, logs also
     * go to the log thread's file and to the log store that the log viewer lists.
     */
    public static void logEvent(Context context) {
        // Flips the stored switch. A missing value counts as off, so the first call turns it on.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        boolean open = !prefs.getBoolean(KEY_OPEN_LOG, false);
        prefs.edit().putBoolean(KEY_OPEN_LOG, open).apply();
        switchLog(context, open);
        ToastUtil2.show(open ? "Log on" : "Log off");
    }

    /**
     * Applies again at the start the log switch that an earlier run left on, after the print level
     * is set; a switch left off changes nothing.
     */
    public static void applyStoredLogSwitch(Context context) {
        if (context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getBoolean(KEY_OPEN_LOG, false)) {
            switchLog(context, true);
        }
    }

    // On: the mode becomes console plus file, and the log store's tree is planted so Timber calls
    // also reach the store. Off: the mode drops to console only, and the tree, if any, is
    // uprooted. Turning it on twice plants a second tree and keeps only the newer reference.
    private static void switchLog(Context context, boolean open) {
        setLogMode(open ? MODE_CONSOLE_AND_FILE : MODE_CONSOLE);
        if (open) {
            logStoreTree = io.palaima.debugdrawer.timber.data.LumberYard.getInstance(context).tree();
            timber.log.Timber.plant(logStoreTree);
        } else if (logStoreTree != null) {
            timber.log.Timber.uproot(logStoreTree);
            logStoreTree = null;
        }
    }

    /**
     * Shows the recent log entries over the current screen while the log switch is on.
     */
    public static void openLogViewer() {
        // Shows nothing unless there is a top activity and the stored switch is on.
        Activity top = ActivityHolder.getInstance().getTopActivity();
        if (top != null && top.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getBoolean(KEY_OPEN_LOG, false)) {
            new io.jaldenia.debugdrawer.timber.ui.LogDialog(top).show();
        }
    }

    // Short and long names of the levels, as the callers write them.

    public static void d(String tag, String content) {
        logDebug(tag, content);
    }

    public static void d(String content) {
        logDebug(content);
    }

    public static void debug(String tag, String content) {
        logDebug(tag, content);
    }

    public static void log(String tag, String content) {
        logDebug(tag, content);
    }

    public static void log(String content) {
        logDebug(content);
    }

    public static void c(String tag, String content) {
        // c forwards to logInfo, as i and info do.
        logInfo(tag, content);
    }

    public static void i(String tag, String content) {
        logInfo(tag, content);
    }

    public static void info(String tag, String content) {
        logInfo(tag, content);
    }

    public static void print(String content) {
        logInfo(content);
    }

    public static void e(String tag, String content) {
        // e with a tag goes to logVerbose, and e without a tag goes to logTrace. Both write "T"
        // file lines only at TRACE level.
        logVerbose(tag, content);
    }

    public static void e(String content) {
        logTrace(content);
    }

    public static void verbose(String tag, String content) {
        logVerbose(tag, content);
    }

    public static void f(String tag, String content) {
        // f forwards to logWarn, with or without a tag.
        logWarn(tag, content);
    }

    public static void f(String content) {
        logWarn(content);
    }

    public static void w(String tag, String content) {
        logWarn(tag, content);
    }

    public static void warn(String tag, String content) {
        logWarn(tag, content);
    }

    public static void g(String tag, String content) {
        // g forwards to logError, with or without a tag.
        logError(tag, content);
    }

    public static void g(String content) {
        logError(content);
    }

    public static void error(String tag, String content) {
        logError(tag, content);
    }

    public static void error(String content) {
        logError(content);
    }

    /**
     * LogbackTree provides a debug tree sink.
     */
    public static final class LogbackTree extends timber.log.Timber.Tree {
        /**
         * Logs through slf4j. The static block below configures logback once, when the class is
         * first initialized, so init must have set appContext and logTag before LogbackTree is
         * first used.
         */
        private final static Logger logger = LoggerFactory.getLogger(LogbackTree.class);

        static {
            initLogback();
        }

        /**
         * zipLogs zip the log directory.
         *
         * @param callback callback for result
         */
        public static void zipLogs(Action1<File> callback) {
            // Zips the whole log directory, without a tag subfolder, on ioExecutor. The callback
            // receives the zip file, or null on failure, on the main thread.
            Observable
                    .just(getLogDirPath(null))
                    .subscribeOn(Schedulers.from(ioExecutor))
                    .observeOn(Schedulers.from(ioExecutor))
                    .map(new Func1<String, File>() {
                        @Override
                        public File call(String dirPath) {
                            return zipLogDir(dirPath);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callback);
        }

        /**
         * Deletes children first, since File.delete fails on non-empty directories. The return
         * value reflects only whether the top file was deleted.
         */
        private static boolean deleteRecursively(File file) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            }
            return file.delete();
        }

        /**
         * zip the log file.
         *
         * @param dirPath log directory
         * @return the zipped result, or null if failed to zip
         */
        @android.support.annotation.Nullable
        private static File zipLogDir(String dirPath) {
            // Writes <dir>.zip beside the log directory, e.g. ".../cache/log" gives
            // ".../cache/log.zip". The directory and its parent must exist and the parent must be
            // writable.
            File zipFile = null;

            if (!TextUtils.isEmpty(dirPath)) {
                File dirFile = new File(dirPath);
                File parentFile = dirFile.getParentFile();
                if (dirFile.exists() && parentFile.exists()) {
                    if (parentFile.canWrite()) {
                        File targetFile = new File(parentFile, dirFile.getName() + ".zip");
                        // Parsed as !exists || (exists && deleted): zipping goes ahead when no
                        // target exists or the old one was removed, and is skipped if that removal
                        // fails.
                        if (!targetFile.exists() || targetFile.exists() && deleteRecursively(targetFile)) {
                            try {
                                ZipUtil.zip(dirPath, targetFile.getPath());
                                zipFile = targetFile;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return zipFile;
        }

        /**
         * Unless FLAG_COMBINED is set, the internal cache dir is used and the external one is
         * ignored; with the flag, the external cache dir is used, or the internal one when
         * external is absent. A non-empty tag adds a subfolder, so tag "onecloud" gives
         * "<cache>/log/onecloud".
         */
        private static String getLogDirPath(String tag) {
            File file = appContext.getExternalCacheDir();
            String internalPath = null;
            String externalPath = null;
            if (file == null) {
                externalPath = appContext.getCacheDir().getPath();
            } else {
                externalPath = file.getPath();
            }
            if (!AppBuildConfig.FLAG_COMBINED) {
                internalPath = appContext.getCacheDir().getPath();
            } else {
                internalPath = externalPath;
            }
            return internalPath + File.separator + "log" + (TextUtils.isEmpty(tag) ? "" : File.separator + tag);
        }

        private static void initLogback() {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            // reset drops any earlier logback configuration before this one is built.
            context.reset();
            RollingFileAppender rollingFileAppender = new RollingFileAppender();
            rollingFileAppender.setAppend(true);
            rollingFileAppender.setContext(context);
            // The active file is "<cache>/log/<logTag>/log_<process>.txt". The time-based policy
            // rolls it to "log_<process>.<yyyy-MM-dd>.txt" and keeps 3 rolled periods.
            rollingFileAppender.setFile(getLogDirPath(XLLog.logTag) + logFileBaseName + ".txt");
            TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
            rollingPolicy.setFileNamePattern(getLogDirPath(XLLog.logTag) + logFileBaseName + ".%d.txt");
            rollingPolicy.setMaxHistory(3);
            rollingPolicy.setParent(rollingFileAppender);
            rollingPolicy.setContext(context);
            // The policy must be started and attached before the appender itself starts.
            rollingPolicy.start();
            rollingFileAppender.setRollingPolicy(rollingPolicy);
            PatternLayoutEncoder patternLayoutEncoder = new PatternLayoutEncoder();
            // Each line holds the date-time, the level in brackets, then the masked "tag: content"
            // text.
            patternLayoutEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} [%level] - %msg%n");
            patternLayoutEncoder.setContext(context);
            patternLayoutEncoder.start();
            rollingFileAppender.setEncoder(patternLayoutEncoder);
            rollingFileAppender.start();
            ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            // The root logger is set to TRACE, so filtering happens only in log() below.
            rootLogger.setLevel(Level.TRACE);
            rootLogger.addAppender(rollingFileAppender);
            // Prints logback's configuration status messages to standard output.
            StatusPrinter.print(context);
        }


        /**
         * Verbose entries are dropped. Other priorities are masked asynchronously and written at
         * the matching slf4j level once sanitizeAsync delivers on the main thread. ASSERT falls to
         * the default case and is not written, and the throwable is not passed on.
         */
        @Override
        protected void log(final int priority, String tag, @android.support.annotation.NonNull String content,
                         Throwable throwable) {
            if (priority == Log.VERBOSE) return;

            // Tag and content are joined as "tag: content" before masking, so the file line
            // carries both.
            sanitizeAsync(tag + ": " + content).subscribe(new Action1<String>() {
                @Override
                public void call(String message) {
                    switch (priority) {
                        case Log.DEBUG:
                            logger.debug(message);
                            break;

                        case Log.INFO:
                            logger.info(message);
                            break;

                        case Log.WARN:
                            logger.warn(message);
                            break;

                        case Log.ERROR:
                            logger.error(message);
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

}
