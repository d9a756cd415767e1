package com.welnora.minecloud.util;

import android.content.Context;
import android.view.View;

/**
 * Moves the underline cursor of an equal-width tab bar that spans the screen.
 */
public class CursorAnimUtil {

    private CursorAnimUtil() {
    }

    /**
     * Centres cursor under tab position, shifted by offset (0..1) towards the next tab as a
     * pager scrolls.
     */
    public static void moveCursor(Context context, View cursor, int tabCount, int position, float offset) {
        if (cursor == null || tabCount <= 0) {
            return;
        }
        float tabWidth = ScreenUtils2.screenWidth(context) / (float) tabCount;
        cursor.setTranslationX((position + offset) * tabWidth + (tabWidth - cursor.getWidth()) / 2);
    }
}
