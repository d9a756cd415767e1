/*
 * Sets the process default locale, then copies the context's configuration with the new locale.
 * From API 17 it returns a new context built on that configuration; before that it updates the
 * given context's resources in place and returns that same context.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * A context whose resources use a given locale.
 */
public class LocaleHelper {

    private LocaleHelper() {
    }

    public static Context setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.createConfigurationContext(config);
        }
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context;
    }
}
