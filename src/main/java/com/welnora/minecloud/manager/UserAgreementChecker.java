/*
 * Asks the server whether a user agreement page must be shown for a device and records when the
 * user has passed it. checkAgreement uses the agreed and checking flags to skip repeat and
 * overlapping calls, then sends the request. Both callbacks pass the response to handleResponse,
 * which shows the page as a dialog or goes straight to the beginner guide. reset clears both flags
 * so the check can run again.
 */
package com.welnora.minecloud.manager;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.account.CheckUserAgreementResponse;
import com.welnora.minecloud.net.account.IsNeedShowRequest;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.web.WebViewFragment;
import com.welnora.minecloud.ui2.dialog.BeginnerGuideManager;

import java.lang.ref.WeakReference;

public final class UserAgreementChecker {

    private static final String TAG = UserAgreementChecker.class.getSimpleName();

    private boolean agreed;
    private boolean checking;

    private UserAgreementChecker() {
        agreed = false;
        checking = false;
    }

    public static UserAgreementChecker getInstance() {
        return UserAgreementChecker.SingletonHolder.INSTANCE;
    }

    /**
     * A null activity changes nothing, so agreed stays false and a later call asks again. When
     * need_show is 1 and the dialog is shown, agreed becomes true only on dismiss; if the dialog
     * cannot be shown, nothing is set. Otherwise the first-tab guide may run, and agreed becomes
     * true whenever any response object arrived, even an error one, while a null response leaves
     * it false.
     */
    private void handleResponse(final @Nullable MainActivity activity, @Nullable CheckUserAgreementResponse response) {
        if (activity != null) {
            if (response != null && response.iRet == ErrorCode.SUCCEED.getCode() && response.data != null
                    && response.data.need_show == 1) {
                final WebViewFragment webViewFragment = WebViewFragment.newDialogInstance(response.data.url, 5);
                if (webViewFragment.showFragmentCancelable(activity, activity.getSupportFragmentManager(), false)) {
                    webViewFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (TextUtils.equals(MainActivity.tabIds[0], activity.getCurrentTabId())) {
                                BeginnerGuideManager.showGuideIfNeeded(0, true);
                            }
                            agreed = true;
                        }
                    });
                }
            } else {
                if (TextUtils.equals(MainActivity.tabIds[0], activity.getCurrentTabId())) {
                    BeginnerGuideManager.showGuideIfNeeded(0, true);
                }
                agreed = response != null;
            }
        }
    }

    private boolean isChecking() {
        return checking;
    }

    public void checkAgreement(MainActivity activity, ZQBDevice device) {
        if (device == null) {
            return;
        }

        if (isAgreed()) {
            return;
        }

        if (isChecking()) {
            return;
        }

        // Held weakly so a pending request does not keep the activity alive.
        final WeakReference activityRef = new WeakReference(activity);
        checking = true;
        new IsNeedShowRequest(device).
                addSuccessListener(new RequestCallbacks.SuccessCallback<CheckUserAgreementResponse>() {

                    @Override
                    public void onSuccess(CheckUserAgreementResponse response) {
                        handleResponse((MainActivity) activityRef.get(), response);
                        // checking is cleared after handleResponse on both paths, which lets the
                        // next call through.
                        checking = false;
                    }
                }).
                addErrorListener(new RequestCallbacks.FailureCallback<CheckUserAgreementResponse>() {

                    @Override
                    public void onFailure(CheckUserAgreementResponse response, RequestException e) {
                        handleResponse((MainActivity) activityRef.get(), response);
                        checking = false;
                    }
                }).postForm(TAG);
    }

    public boolean isAgreed() {
        return agreed;
    }

    public void reset() {
        agreed = false;
        checking = false;
    }

    /**
     * The instance is created when getInstance first loads this holder, and JVM class
     * initialization makes that happen once.
     */
    private static class SingletonHolder {

        private static final UserAgreementChecker INSTANCE = new UserAgreementChecker();
    }

}
