/*
 * Reads and writes the primary clip through the system clipboard service. Both calls return
 * quietly when the service is unavailable.
 */
package com.welnora.minecloud.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * The system clipboard's plain text.
 */
public class ClipboardUtil {

    private ClipboardUtil() {
    }

    /**
     * The first item's text, or null when the clipboard holds none.
     */
    public static CharSequence getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // hasPrimaryClip is checked first, so getPrimaryClip is only called when a clip exists.
        if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns a URI or intent item into text, so clips that are not plain text
        // still give a string.
        return cm.getPrimaryClip().getItemAt(0).coerceToText(context);
    }

    public static void setClipboardText(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The label is null; the new clip replaces the whole primary clip.
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    public static void copyText(Context context, CharSequence text) {
        setClipboardText(context, text);
    }
}
