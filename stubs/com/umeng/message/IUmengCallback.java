/* A plain stand-in, written for this project, for the push SDK's enable/disable callback. */
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String errorCode, String errorMessage);
}
