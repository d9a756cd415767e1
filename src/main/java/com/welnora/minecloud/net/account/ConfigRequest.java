/*
 * Fetches the server configuration for the current device and publishes it into shared state:
 * AppConfig's config data and FeatureManager.uploading, followed by a FeatureManager listener
 * notification. syncConfig is the entry point; it builds a ConfigRequest from the device's serial,
 * product id and version, posts it as a form, and the success or error listener writes the
 * outcome. A static syncing flag makes a second call return early while a request is in flight.
 * With no current device, or on a failed or non-zero reply, the config is cleared to null and
 * uploading reset to false.
 */
package com.welnora.minecloud.net.account;

import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.manager.event.EmptyReport;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.util.GsonManager;

import de.greenrobot.event.EventBus;

/**
 * 配置
 *
 */
public class ConfigRequest  extends BaseRequest {

    /**
     * Set before the request is posted and cleared first thing in both listeners, so a later
     * syncConfig can run again once the reply has been handled.
     */
    private static volatile boolean syncing = false;

    public static void syncConfig() {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            FeatureManager.uploading = false;
            FeatureManager.getInstance().notifyListeners();
            AppConfig.getInstance().setConfigData((GetConfigResponse.GetConfigData) null);
            return;
        }
        synchronized (ConfigRequest.class) {
            if (syncing) {
                return;
            }
        }
        syncing = true;
        new ConfigRequest(device.getDeviceSn(), String.valueOf(device.getProductId()),
                device.getVersion())
                .addSuccessListener(new RequestCallbacks.SuccessCallback<GetConfigResponse>() {
            @Override
            public void onSuccess(GetConfigResponse data) {
                syncing = false;
                // Only iRet 0 with a data block counts as success; a reply of {"iRet":0} without
                // data takes the else branch and clears the config.
                if (data != null && data.iRet == 0 && data.data != null) {
                    AppConfig.getInstance().setConfigData(data.data);
                    FeatureManager.uploading = data.data.showGlobalNewMsg;
                    EventBus.getDefault().post(new EmptyReport());
                } else {
                    FeatureManager.uploading = false;
                    AppConfig.getInstance().setConfigData((GetConfigResponse.GetConfigData) null);
                }
                // Listeners are notified only after the flag and the config are both written, in
                // either branch.
                FeatureManager.getInstance().notifyListeners();
            }
        })
                .addErrorListener(new RequestCallbacks.FailureCallback<GetConfigResponse>() {
                    @Override
                    public void onFailure(GetConfigResponse data, RequestException exception) {
                        syncing = false;
                        FeatureManager.uploading = false;
                        FeatureManager.getInstance().notifyListeners();
                        AppConfig.getInstance().setConfigData((GetConfigResponse.GetConfigData) null);
                    }
                })
                .postForm((String) null);
    }

    public ConfigRequest(String sn, String productId, String version) {
        super(ApiEndpoints.apiBaseUrl + "/sys/config" + ApiEndpoints.getAppVersionQuery());
        putObject("sn", (Object) sn);
        putObject("product_id", (Object) productId);
        putObject("system_version", (Object) version);
    }

    @Override
    public int getApiVersion() {
        return 0;
    }

    @Override
    protected Object parseResult() {
        return parseConfig();
    }

    protected GetConfigResponse parseConfig(){
        return GsonManager.getInstance().getPrettyGson().fromJson(getResponseBody(),GetConfigResponse.class);
    }

}
