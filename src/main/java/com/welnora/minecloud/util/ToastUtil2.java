/*
 * Every public method ends in the private showToast with a duration, an icon id and a centring
 * flag. The many names are aliases for four cases: short, long, centred short, and short with an
 * icon.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.welnora.minecloud.base.AppApplication;

/**
 * Toasts shown through the Application, from any thread (they are posted to the main thread).
 * The icon variants show the drawable above the text.
 */
public class ToastUtil2 {

    private ToastUtil2() {
    }

    public static void show(String text) {
        showToast(text, 0, Toast.LENGTH_SHORT, false);
    }

    public static void show(int resId) {
        // The resource id is turned into text on the calling thread; only the display moves to the
        // main thread.
        show(ResourceUtils.getString(resId));
    }

    public static void show(String text, int iconResId) {
        showToast(text, iconResId, Toast.LENGTH_SHORT, false);
    }

    public static void showToast(String text) {
        show(text);
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void showToast(String text, int iconResId) {
        show(text, iconResId);
    }

    public static void showWithIcon(String text, int iconResId) {
        show(text, iconResId);
    }

    public static void showIconToast(String text, int iconResId) {
        show(text, iconResId);
    }

    public static void showLong(String text) {
        // showLong and its aliases are the only callers that pass LENGTH_LONG.
        showToast(text, 0, Toast.LENGTH_LONG, false);
    }

    public static void showLong(int resId) {
        showLong(ResourceUtils.getString(resId));
    }

    public static void showLongText(String text) {
        showLong(text);
    }

    public static void showLongRes(int resId) {
        showLong(resId);
    }

    public static void showToastCenter(String text) {
        showToast(text, 0, Toast.LENGTH_SHORT, true);
    }

    public static void showError(String text) {
        show(text);
    }

    public static void showErrorToast(String text) {
        show(text);
    }

    public static void showTip(String text) {
        show(text);
    }

    public static void showMessage(String text) {
        show(text);
    }

    public static void showMessage(int resId) {
        show(resId);
    }

    public static void showMessageRes(int resId) {
        show(resId);
    }

    public static void showText(String text) {
        show(text);
    }

    public static void showToastText(String text) {
        show(text);
    }

    public static void showTextToast(String text) {
        show(text);
    }

    public static void showNotice(String text) {
        show(text);
    }

    public static void showWarning(String text) {
        show(text);
    }

    public static void showAlert(String text) {
        show(text);
    }

    public static void showAlert(int resId) {
        show(resId);
    }

    public static void showRes(int resId) {
        show(resId);
    }

    public static void showResource(int resId) {
        show(resId);
    }

    /**
     * An empty text shows nothing.
     */
    private static void showToast(final String text, final int iconResId, final int duration, final boolean center) {
        // Nothing is shown when the text is empty or getInstance returns null, because every toast
        // is built on that Application context.
        if (TextUtils.isEmpty(text) || AppApplication.getInstance() == null) {
            return;
        }
        // Toasts and their views need the main looper. A call from another thread posts the same
        // arguments to the main handler and returns, and the repeated call then passes this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showToast(text, iconResId, duration, center);
                }
            });
            return;
        }
        Context context = AppApplication.getInstance();
        Toast toast;
        // A non-zero icon id builds a custom view: the text is centred under the icon with 16dp
        // padding and half of that between icon and text, in white on translucent black.
        if (iconResId != 0) {
            TextView view = new TextView(context);
            int padding = ScreenUtils2.dipToPixels(context, 16);
            view.setPadding(padding, padding, padding, padding);
            view.setGravity(Gravity.CENTER);
            view.setText(text);
            view.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
            view.setCompoundDrawablePadding(padding / 2);
            view.setBackgroundColor(0xCC000000);
            view.setTextColor(0xFFFFFFFF);
            // A Toast built with new takes the view above in place of the default layout, and its
            // duration must be set separately, unlike with makeText.
            toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(duration);
            // Icon toasts are always centred, whatever center says.
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast = Toast.makeText(context, text, duration);
            // Plain toasts keep the system position unless center is true, which only
            // showToastCenter passes.
            if (center) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
        }
        toast.show();
    }
}
