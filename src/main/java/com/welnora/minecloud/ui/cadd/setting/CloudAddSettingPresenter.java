/*
 * Holds the download speed limit in memory and exchanges it with the server through
 * CloudAddSettingRequest. loadSettings fetches the settings, stores downloadSpeedLimit and reports
 * to the attached view. setSpeedLimit changes only the in-memory copy, and saveSpeedLimit sends a
 * given value without touching that copy.
 */
package com.welnora.minecloud.ui.cadd.setting;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.welnora.minecloud.R;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.CloudAddSettingRequest;
import com.welnora.minecloud.net.model.CloudAddSettingInfo;
import com.welnora.minecloud.util.ToastUtil2;

public class CloudAddSettingPresenter extends MvpBasePresenter<CloudAddSettingView> {
    /**
     * Replaced by every load or save, so it refers to the latest request only.
     */
    private CloudAddSettingRequest request;
    /**
     * Stays 0 until a load succeeds or the view sets it.
     */
    private int speedLimit;



    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    /**
     * Only failures are reported, as a toast. No result is passed back to the view.
     */
    public void saveSpeedLimit(int speedLimit) {
        request = new CloudAddSettingRequest(speedLimit);
        request.addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object i, RequestException e) {
                ToastUtil2.showToast(R.string.cloud_add_setting_save_fail);
            }
        });
        request.executeGet(CloudAddSettingRequest.TAG);
    }

    public void loadSettings() {
        request = new CloudAddSettingRequest(true);
        request.addSuccessListener(new RequestCallbacks.SuccessCallback<CloudAddSettingInfo>() {
            @Override
            public void onSuccess(CloudAddSettingInfo cloudAddSettingInfo) {
                // Stored before the attachment check, so the value is kept even if the view has
                // gone.
                speedLimit = cloudAddSettingInfo.downloadSpeedLimit;
                if (isViewAttached()) {
                    getView().onSpeedLimitLoaded(cloudAddSettingInfo.downloadSpeedLimit);
                }
            }
        });
        request.addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object i, RequestException e) {
                if (isViewAttached()) {
                    getView().onSettingsLoadFailed();
                }
            }
        });
        request.executeGet(CloudAddSettingRequest.TAG);
    }

    public int getSpeedLimit(){
        return speedLimit;
    }
}
