/*
 * Downloads an image verification code from a caller-given URL and reports the decoded Bitmap or
 * an error code through PicCodeCallback. On a decoded image the caller is told first and then the
 * response's cookies are saved through BaseCallBack.saveCookies. An HTTP error reports the HTTP
 * status and message; any other failure reports NETWORK_BUSY.
 */
package com.welnora.minecloud.net.account;

import android.graphics.Bitmap;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.BitmapCallback;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.util.XLLog;

import okhttp3.Call;
import okhttp3.Response;

public class PicCodeApi {


    public static void fetchPicCode(String url, final PicCodeCallback callback) {


        // The full URL is logged at error level on every call.
        XLLog.e(PicCodeApi.class.getSimpleName(), "getPicCode url : " + url);

        OkGo.get(url)
                .execute(new BitmapCallback() {
                    // Not an override; it is called from onSuccess, and a null bitmap there is
                    // reported as ERR_ANALYSIS with no cookies saved.
                    public void handleBitmap(Bitmap bitmap, Call call, Response response) {
                        if (bitmap != null) {
                            callback.onResult(0, ErrorCode.SUCCEED.getMessage(), bitmap);
                            persistCookies(response);
                        } else {
                            callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage(), null);
                        }
                    }

                    private void persistCookies(Response response) {
                        BaseCallBack.saveCookies(response);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        if (response != null) {
                            // The raw HTTP status becomes the code, for example 404 with its
                            // reason phrase, so callers can get HTTP codes as well as ErrorCode
                            // values.
                            callback.onResult(response.code(), response.message(), null);
                        } else if (e != null) {
                            callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null);
                        } else {
                            callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap, Call call, Response response) {
                        handleBitmap(bitmap, call, response);
                    }
                });
    }

    public interface PicCodeCallback {
        void onResult(int code, String error, Bitmap data);
    }
}
