/*
 * Shows and hides the soft keyboard through InputMethodManager, and injects a key press through
 * Instrumentation on a separate thread.
 */
package com.welnora.minecloud.util;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    /**
     * Instrumentation.sendKeyDownUpSync blocks until the event is delivered and refuses to run on
     * the main thread, so each call gets a new thread. Any failure, such as a rejected injection,
     * is only logged.
     */
    public static void sendKeyEvent(final int keyCode) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from, so the call
        // does nothing.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void showKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // showSoftInput is followed by toggleSoftInput with SHOW_IMPLICIT as the show flag, as
            // a second request to bring the keyboard up.
            imm.showSoftInput(editText, InputMethodManager.HIDE_NOT_ALWAYS);
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboardFor(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the EditText's own window token, so the call does not depend on which view
            // currently has focus.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
