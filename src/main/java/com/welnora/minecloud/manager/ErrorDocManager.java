/*
 * Turns numeric cloud-add error codes into user-facing messages. getErrorMessage looks the code up
 * in a downloaded table stored as JSON in AppConfig, and falls back to fixed string resources when
 * the table has no entry. refreshErrorDocs downloads the English and Chinese tables again when the
 * stored copy is missing or was saved on an earlier day. The parsed table sits in a static weak
 * reference, so repeated lookups skip JSON parsing until the garbage collector frees it.
 */
package com.welnora.minecloud.manager;

import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.net.cloudadd.CloudAddErrorDocRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ErrorDocManager {

    /**
     * Holder idiom: the class loader creates the single instance on the first getInstance call,
     * without explicit locking.
     */
    private static class InstanceHolder {
        private static final ErrorDocManager INSTANCE = new ErrorDocManager();
    }

    public static ErrorDocManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final String TIME_KEY = "time";
    private static final String ERROR_DOC_KEY = "error_doc";

    /**
     * Shared by every caller and held weakly so the parsed map can be reclaimed and rebuilt from
     * AppConfig on the next lookup; while it stays alive, lookups keep using it even after
     * refreshErrorDocs stores newer docs.
     */
    private static WeakReference<HashMap<String, CloudAddErrorDocRequest.ErrorBean>> errorDocCache;


    public String getErrorMessage(long msg) {
        // Reads the table saved by setCloudAddErrorDoc, which refreshErrorDocs fills from the
        // Chinese request.
        Map<String, String> cloudAddErrorDoc = AppConfig.getInstance().getCloudAddErrorDoc();
        HashMap<String, CloudAddErrorDocRequest.ErrorBean> errorDocs = null;
        if (errorDocCache != null && errorDocCache.get() != null) {
            errorDocs = errorDocCache.get();
        } else {
            // With nothing cached and no table stored, errorDocs stays null and only the built-in
            // messages are used.
            if (cloudAddErrorDoc != null && cloudAddErrorDoc.containsKey(ERROR_DOC_KEY)) {
                errorDocs = new Gson().fromJson(cloudAddErrorDoc.get(ERROR_DOC_KEY), new TypeToken<HashMap<String, CloudAddErrorDocRequest.ErrorBean>>(){}.getType());
                errorDocCache = new WeakReference<>(errorDocs);
            }
        }
        String message;
        // Table keys are the decimal code as text, so code 404 is looked up as "404".
        String key = String.valueOf(msg);
        if (errorDocs != null
                && errorDocs.containsKey(key)) {

            message = errorDocs.get(key).getDesc();

        } else {
            // Fallbacks for codes the table lacks. Ranges are inclusive, so 106500 and 106516
            // share one message, 106517 gets the default and 106518 starts the next range.
            if (msg == -100) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd__100);
            } else if (msg == 3) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_3);
            } else if (msg == 108) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_108);
            } else if (msg == 130) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_130);
            } else if (msg == 204) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_204);
            } else if (msg == 404) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_404);
            } else if (msg == 4225) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_4225);
            } else if (msg >= 106496 && msg <= 106516) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_gt106496_lt106516);
            } else if (msg >= 106518 && msg <= 106522) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_gt106518_lt106522);
            } else if (msg == 106596 || msg == 106597) {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_106596_106597);
            } else {
                message = AppApplication.getInstance().getString(R.string.errmsg_cloudadd_default);
            }
        }
        return message;
    }

    public void refreshErrorDocs() {
        // 检查更新docs
        Map<String, String> cloudAddErrorDoc = AppConfig.getInstance().getCloudAddErrorDoc();
        // Reloads when either key is absent or the stored time is not today; the time must be the
        // decimal millisecond string that onLoaded writes, since parseLong is applied to it.
        boolean needReload = true;
        if (cloudAddErrorDoc != null
                && cloudAddErrorDoc.containsKey(TIME_KEY) && cloudAddErrorDoc.containsKey(ERROR_DOC_KEY)) {
            needReload = !DateUtils.isToday(Long.parseLong(cloudAddErrorDoc.get(TIME_KEY)));
        }
        if (needReload) {
            // The two requests are independent: each callback stores only its own table with its
            // own timestamp, and only the Chinese one updates the map that getErrorMessage reads.
            CloudAddErrorDocRequest.loadEnglishErrorDocs(new CloudAddErrorDocRequest.ErrorDocCallback() {
                @Override
                public void onLoaded(HashMap<String, CloudAddErrorDocRequest.ErrorBean> errorDocs) {
                    Map<String, String> map = new HashMap<>();
                    map.put(TIME_KEY, String.valueOf(System.currentTimeMillis()));
                    map.put(ERROR_DOC_KEY, new Gson().toJson(errorDocs));
                    AppConfig.getInstance().setCloudAddErrorDocEn(map);
                }
            });
            CloudAddErrorDocRequest.loadChineseErrorDocs(new CloudAddErrorDocRequest.ErrorDocCallback() {
                @Override
                public void onLoaded(HashMap<String, CloudAddErrorDocRequest.ErrorBean> errorDocs) {
                    Map<String, String> map = new HashMap<>();
                    map.put(TIME_KEY, String.valueOf(System.currentTimeMillis()));
                    map.put(ERROR_DOC_KEY, new Gson().toJson(errorDocs));
                    AppConfig.getInstance().setCloudAddErrorDoc(map);
                }
            });
        }
    }

}
