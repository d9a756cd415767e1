/*
 * Routes log messages to the log sink held by the StatManager singleton. Each level has one static
 * method plus an overload that fills in the default tag, and each passes its own one-letter code,
 * the tag and the message to StatLogSink.log. The sink is fetched on every call, so setting or
 * clearing it takes effect at once. While it is null, every message is dropped without error.
 */
package com.welnora.stat.util;

import com.welnora.stat.StatManager;

public class XLLogStat {

    /**
     * Tag used by the single-argument overloads.
     */
    private static final String TAG = "stat";

    public static void trace(String msg) {
        trace(TAG, msg);
    }

    public static void trace(String tag, String msg) {
        // There is no buffering: when getLogSink returns null here, the message is lost, not
        // queued for a later sink.
        StatManager.StatLogSink logSink = StatManager.getInstance().getLogSink();
        if (logSink != null) {
            logSink.log("t", tag, msg);
        }
    }

    public static void fatal(String msg) {
        fatal(TAG, msg);
    }

    public static void fatal(String tag, String msg) {
        StatManager.StatLogSink logSink = StatManager.getInstance().getLogSink();
        if (logSink != null) {
            logSink.log("f", tag, msg);
        }
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        StatManager.StatLogSink logSink = StatManager.getInstance().getLogSink();
        if (logSink != null) {
            logSink.log("i", tag, msg);
        }
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        StatManager.StatLogSink logSink = StatManager.getInstance().getLogSink();
        if (logSink != null) {
            logSink.log("d", tag, msg);
        }
    }

    public static void verbose(String msg) {
        verbose(TAG, msg);
    }

    public static void verbose(String tag, String msg) {
        StatManager.StatLogSink logSink = StatManager.getInstance().getLogSink();
        if (logSink != null) {
            logSink.log("v", tag, msg);
        }
    }

    public static void warn(String msg) {
        warn(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        StatManager.StatLogSink logSink = StatManager.getInstance().getLogSink();
        if (logSink != null) {
            logSink.log("w", tag, msg);
        }
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        StatManager.StatLogSink logSink = StatManager.getInstance().getLogSink();
        if (logSink != null) {
            logSink.log("e", tag, msg);
        }
    }
}
