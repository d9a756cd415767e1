/*
 * Callback interfaces used by requests to report results, failures, events, codes and progress.
 */
package com.welnora.minecloud.net;

/**
 * 各种回调类。
 * 
 */
public final class RequestCallbacks
{
    /**
     * 成功回调。
     * 
     */
    public interface SuccessCallback<Result>
    {
        void onSuccess(Result result);
    }

    /**
     * 失败回调。
     * 
     */
    public interface FailureCallback<Result>
    {
        /**
         * BaseRequest's own callback always passes null as result.
         */
        void onFailure(Result result, RequestException error);
    }

    public interface ResultCallback<Result>
    {
        void onResult(Result result);
    }


    public interface VoidCallback
    {
        void onEvent();
    }

    public interface CodeCallback
    {
        void onCode(int code, Object obj);
    }
    public interface ProgressCallback
    {
        void onProgress(int progress, int max);

    }

}
