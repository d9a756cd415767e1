/*
 * Turns numeric cloud backup error codes into user-facing messages, preferring a JSON error
 * document kept in AppConfig and falling back to built-in string resources. getErrorMessage parses
 * that stored document once and keeps the parsed map behind a static weak reference, so it parses
 * again only after the garbage collector clears it. refreshErrorDoc requests both English and
 * Chinese documents unless the stored document carries a timestamp from today. Each result is
 * saved as a two-entry map, holding a timestamp and the JSON text, under the same keys that
 * getErrorMessage and the freshness check read.
 */
package com.welnora.minecloud.manager;

import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.net.cloudstorage.CloudBackupErrorDocRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 云备份错误信息缓存
 */
public class CloudBackupErrorCache {

    /**
     * Parsed document from error code text to ErrorBean, held weakly so memory pressure can drop
     * it and getErrorMessage will rebuild it from AppConfig.
     */
    private static WeakReference<HashMap<String, CloudBackupErrorDocRequest.ErrorBean>> errorDocCache;
    /**
     * Key of the stored map whose value is the whole error document serialized by Gson.
     */
    private static final String errorDocKey = "cb_error_doc";
    /**
     * Key of the stored map whose value is the save time in epoch milliseconds, written as a
     * decimal string.
     */
    private static final String backupTimeKey = "cb_time";

    public static CloudBackupErrorCache getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Looks a code up first in the stored document, then in a fixed chain of codes and inclusive
     * ranges, then falls back to a default message; for example 106500, if absent from the
     * document, lands in the 106496 to 106516 range message.
     */
    public String getErrorMessage(long errCode) {

        Map<String, String> errDoc = AppConfig.getInstance().getCloudBackupErrorDoc();

        HashMap<String, CloudBackupErrorDocRequest.ErrorBean> errDocMap = null;

        // Reuses the parsed map while the weak reference still holds it, which skips JSON parsing
        // on repeated lookups.
        if (errorDocCache != null && errorDocCache.get() != null) {
            errDocMap = errorDocCache.get();
        } else {

            // With no stored document, errDocMap stays null and only the built-in fallbacks below
            // can answer.
            if (errDoc != null && errDoc.containsKey(errorDocKey)) {
                String errDocStr = errDoc.get(errorDocKey);
                Gson gson = new Gson();
                // An anonymous TypeToken subclass keeps the generic map type, which Gson needs to
                // build ErrorBean values instead of plain maps.
                errDocMap = gson.fromJson(errDocStr, new TypeToken<HashMap<String, CloudBackupErrorDocRequest.ErrorBean>>() {
                }.getType());

                errorDocCache = new WeakReference<>(errDocMap);
            }
        }

        // Document keys are the decimal text of the code, so -100 is looked up as "-100"; a
        // document entry overrides the built-in string for the same code.
        if (errDocMap != null && errDocMap.containsKey(String.valueOf(errCode)))
            return errDocMap.get(String.valueOf(errCode)).getDesc();
        else if (errCode == -100L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd__100);
        else if (errCode == 3L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_3);
        else if (errCode == 108L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_108);
        else if (errCode == 130L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_130);
        else if (errCode == 204L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_204);
        else if (errCode == 404L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_404);
        else if (errCode == 4225L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_4225);
        else if (errCode >= 106496L && errCode <= 106516L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_gt106496_lt106516);
        else if (errCode >= 106518L && errCode <= 106522L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_gt106518_lt106522);
        else if (errCode == 106596L || errCode == 106597L)
            return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_106596_106597);
        else return AppApplication.getInstance().getString(R.string.errmsg_cloudadd_default);
    }


    /**
     * Refreshes only when the stored document is missing, lacks either key, or was saved on an
     * earlier day; a document saved earlier today skips both requests.
     */
    public void refreshErrorDoc() {
        Map<String, String> errDoc = AppConfig.getInstance().getCloudBackupErrorDoc();
        boolean needRefreshForCN = true;
        if (errDoc != null) {
            if (errDoc.containsKey(backupTimeKey) && errDoc.containsKey(errorDocKey)) {
                // A stored time that is not a decimal number makes parseLong throw
                // NumberFormatException out of this method.
                long time = Long.parseLong(errDoc.get(backupTimeKey));
                if (DateUtils.isToday(time))
                    needRefreshForCN = false;
            }
        }

        if (needRefreshForCN) {
            // Both requests start here without waiting on each other, and the freshness check
            // above looks at only the document from getCloudBackupErrorDoc.
            CloudBackupErrorDocRequest.fetchEnglishErrorDocs(new CloudBackupErrorDocRequest.ErrorDocCallback() {
                @Override
                public void onErrorDocLoaded(HashMap<String, CloudBackupErrorDocRequest.ErrorBean> errorDoc) {

                    // Builds the same timestamp-plus-JSON layout that the freshness check and
                    // getErrorMessage read back.
                    Map<String, String> errDoc = new HashMap<String, String>();
                    errDoc.put(backupTimeKey, String.valueOf(System.currentTimeMillis()));
                    Gson gson = new Gson();
                    String errDocStr = gson.toJson(errorDoc);
                    errDoc.put(errorDocKey, errDocStr);

                    AppConfig.getInstance().setCloudBackupErrorDocEn(errDoc);
                }
            });
            // The Chinese result goes through setCloudBackupErrorDoc rather than the English
            // setter used above.
            CloudBackupErrorDocRequest.fetchChineseErrorDocs(new CloudBackupErrorDocRequest.ErrorDocCallback() {
                @Override
                public void onErrorDocLoaded(HashMap<String, CloudBackupErrorDocRequest.ErrorBean> errorDoc) {

                    Map<String, String> errDoc = new HashMap<String, String>();
                    errDoc.put(backupTimeKey, String.valueOf(System.currentTimeMillis()));
                    Gson gson = new Gson();
                    String errDocStr = gson.toJson(errorDoc);
                    errDoc.put(errorDocKey, errDocStr);

                    AppConfig.getInstance().setCloudBackupErrorDoc(errDoc);
                }
            });
        }
    }

    /**
     * JVM class initialization creates the single instance once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final CloudBackupErrorCache instance = new CloudBackupErrorCache();
    }
}
