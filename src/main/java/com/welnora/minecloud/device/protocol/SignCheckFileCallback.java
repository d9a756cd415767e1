/*
 * Extends OkGo's file download callback so that a response failing the device signature check
 * raises an exception instead of being converted. The constructors only pass the destination
 * directory and file name through.
 */
package com.welnora.minecloud.device.protocol;

import com.lzy.okgo.callback.FileCallback;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.util.ResourceUtils;

import java.io.File;

import okhttp3.Response;

/**
 * 这个类是一个网络回调，和网络回调的FileCallback不同的是，他增加了验签的校验
 */

public abstract class SignCheckFileCallback extends FileCallback {

    public SignCheckFileCallback() {
    }

    public SignCheckFileCallback(String destFileDir) {
        super(destFileDir);
    }

    public SignCheckFileCallback(String destFileDir, String destFileName) {
        super(destFileDir, destFileName);
    }

    @Override
    public File convertSuccess(Response response) throws Exception {
        // The check runs before the superclass conversion, so a rejected response never reaches
        // it. The thrown error carries the localized sign-failure text.
        boolean isSignError = DevProtocolEncryptHelper.isSignError(response);
        if (isSignError) {
            throw new Exception(ResourceUtils.getString(R.string.net_sign_validate_fail));
        }
        return super.convertSuccess(response);
    }
}
