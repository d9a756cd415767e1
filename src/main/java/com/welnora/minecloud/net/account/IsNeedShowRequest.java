/*
 * Builds the user-agreement check request for a device, sending its sn and product id as
 * parameters. parseResult turns the response body into a CheckUserAgreementResponse with Gson.
 */
package com.welnora.minecloud.net.account;

import com.google.gson.Gson;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;

/**
 * 检测是否需要显示用户协议
 */
public class IsNeedShowRequest extends BaseRequest {

    /**
     * Reported to BaseRequest as the API version through getApiVersion.
     */
    private static final int REQUEST_TYPE = 1;

    public IsNeedShowRequest(ZQBDevice device) {
        super(ApiEndpoints.apiBaseUrl + "/user/isneedshow", false);
        putObject("sn", device.getDeviceSn());
        putInt("product_id", device.getProductId());
    }

    @Override
    public int getApiVersion() {
        return REQUEST_TYPE;
    }

    @Override
    protected Object parseResult() {
       return parseUserAgreement();
    }


    /**
     * Gson returns null for an empty body and throws JsonSyntaxException for malformed JSON, so
     * callers receive either a null result or that exception.
     */
    protected CheckUserAgreementResponse parseUserAgreement() {
        final String responseBody = getResponseBody();
        Gson gson = new Gson();
        com.welnora.minecloud.net.account.CheckUserAgreementResponse checkConfigResponse = gson.fromJson(responseBody, com.welnora.minecloud.net.account.CheckUserAgreementResponse.class);
        return checkConfigResponse;
    }
}
