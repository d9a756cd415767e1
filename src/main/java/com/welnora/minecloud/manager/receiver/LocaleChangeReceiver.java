/*
 * Responds to the system locale-change broadcast by making the new configuration locale the JVM
 * default and passing null to OkGo's Accept-Language and User-Agent setters, so requests pick up
 * the new language. The work is posted to the app's main handler and runs 300 ms after the
 * broadcast, with any failure only logged.
 */
package com.welnora.minecloud.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lzy.okgo.model.HttpHeaders;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.XLLog;

import java.util.Locale;

/**
 * 监听国际化修改广播
 */

public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();

        // Only ACTION_LOCALE_CHANGED is acted on; any other action this receiver gets is ignored.
        if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {

            // 延时300ms后更新默认语言及请求头
            AppApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The locale is read from the context's current resource configuration,
                        // since the broadcast intent does not carry it.
                        Locale newLocale = context.getResources().getConfiguration().locale;
                        // The default is set before the headers are reset, and the log line below
                        // reads it back to show the value now in effect.
                        Locale.setDefault(newLocale);
                        HttpHeaders.setAcceptLanguage(null);
                        HttpHeaders.setUserAgent(null);
                        XLLog.d("LocaleChangeReceiver", "HttpHeaders setAcceptLanguage : " + Locale.getDefault());
                    } catch (Exception e) {
                        e.printStackTrace();
                        XLLog.d("LocaleChangeReceiver", "HttpHeaders setAcceptLanguage fail");
                    }
                }
            }, 300);
        }
    }
}
