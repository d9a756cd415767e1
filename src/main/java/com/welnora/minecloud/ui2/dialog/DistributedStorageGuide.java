/*
 * Decides whether to show a web-page guide in a dialog fragment, and shows it. It needs the stored
 * tips flag to be on, the app version to be one of six listed versions, and the fetched config's
 * showDistributedStorage to be on. Only a FragmentActivity can host the guide. It returns true
 * only when the fragment was shown, and closing the guide turns the tips flag off, so later calls
 * return false.
 */
package com.welnora.minecloud.ui2.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.ui.main.web.WebViewFragment;

public class DistributedStorageGuide {
    public static boolean tryShow(Activity activity) {
        // Checked first, so once the guide has been dismissed the version and config checks are
        // skipped.
        if (!AppConfig.getInstance().isCloudStorageOnlineTips()) {
            return false;
        }
        //仅特定版本显示
        if (!"1.5.0".equals(AppApplication.getVersionName()) && !"1.5.1".equals(AppApplication.getVersionName()) &&
                !"1.5.2".equals(AppApplication.getVersionName()) && !"1.5.3".equals(AppApplication.getVersionName()) &&
                !"1.5.4".equals(AppApplication.getVersionName()) && !"1.6.0".equals(AppApplication.getVersionName())) {
            return false;
        }
        if (!AppConfig.getInstance().getConfigOrDefault().showDistributedStorage) {
            return false;
        }
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            WebViewFragment fragment = WebViewFragment.newDialogInstance(ApiEndpoints.appendAppVersion(ApiEndpoints.SWIPER_URL), 2);
            if (fragment.showFragment(activity, fragmentActivity.getSupportFragmentManager())) {
                // The dismiss listener is attached only after showFragment reports success, so a
                // failed show leaves the tips flag on for a later attempt.
                fragment.setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppConfig.getInstance().setCloudStorageOnlineTips(false);
                    }
                });
                return true;
            }
        }
        return false;
    }
}
