/* A plain stand-in, written for this project, for the push SDK's registration callback: it receives the device token. */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errorCode, String errorMessage);
}
