// Small replacement of the OkGo 2.x HTTP library (com.lzy.okgo), written for this project from its callers.
package com.lzy.okgo.callback;

import com.lzy.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback of an asynchronous request. onBefore runs on the thread that calls execute;
 * convertSuccess runs on OkHttp's thread; all other methods run on the main thread.
 */
public abstract class AbsCallback<T> {

    /** Before the request is built: parameters and headers added here are sent. */
    public void onBefore(BaseRequest request) {
    }

    /** Turns a successful response into the result handed to onSuccess. */
    public abstract T convertSuccess(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    /** An error reply (response set, body readable), a failure (response null) or a conversion error. */
    public void onError(Call call, Response response, Exception e) {
    }

    /** After onSuccess or onError; t is null after an error. */
    public void onAfter(T t, Exception e) {
    }

    /** Progress of the request body being sent; progress is 0..1, speed in bytes per second. */
    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }

    /** Progress of the response body being saved; progress is 0..1, speed in bytes per second. */
    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }
}
