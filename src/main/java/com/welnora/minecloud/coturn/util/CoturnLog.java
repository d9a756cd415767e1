/*
 * Forwards debug messages at level "d" to Coturn's LogPrinter; with no printer set, messages are
 * dropped.
 */
package com.welnora.minecloud.coturn.util;

import com.welnora.minecloud.coturn.Coturn;

public class CoturnLog {

    public static void logDebug(String debugTag, String message) {
        Coturn.LogPrinter logPrinter = Coturn.getLogPrinter();
        if (logPrinter != null) {
            logPrinter.xlLog("d", debugTag, message);
        }
    }

}
