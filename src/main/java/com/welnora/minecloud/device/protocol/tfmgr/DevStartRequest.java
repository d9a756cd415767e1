/*
 * Starts a TF backup copy by POSTing a JSON body to tfmgr with opt=start. The body carries src,
 * dst, auto_delete and namelist. startDefault is start with automatic deletion off. The reply is
 * reduced to a code and a message: a null body or failed parse gives -99, an HTTP failure keeps
 * its code, an error reported through onErrorMessage gives -97, and a parsed reply gives rtn with
 * its tfmgr ErrorCode text.
 */
package com.welnora.minecloud.device.protocol.tfmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import java.util.List;

public class DevStartRequest {
    public static class StartResponse extends BaseResponse {
        public int rtn;
    }

    public interface StartCallback {
        void onResult(int result, String errorMsg);
    }

    /**
     * Field names are the JSON keys, and Gson writes private fields directly. A null namelist, src
     * or dst is left out of the JSON by a default Gson.
     */
    private static class MyBody extends BaseJavaBean {
        private final String src;
        private final String dst;
        private final int auto_delete;

        public final List<String> namelist;

        private MyBody(String src, String dst, int autoDelete, List<String> namelist) {
            this.src = src;
            this.dst = dst;
            this.auto_delete = autoDelete;
            this.namelist = namelist;
        }
    }

    /**
     * Equivalent to start(srcDir, dstDir, false, namelist, callback), which sends auto_delete 0.
     */
    public static void startDefault(String srcDir, String dstDir, List<String> namelist,
                                    final StartCallback callback) {
        start(srcDir, dstDir, false, namelist, callback);
    }

    public static void start(final String srcDir, String dstDir, boolean autoDelete, List<String> namelist,
                             final StartCallback callback) {
        // The same Gson instance serialises the request and later parses the reply inside the
        // callback.
        final Gson gson = new Gson();
        // The device takes an int flag here, so true is sent as "auto_delete":1 and false as
        // "auto_delete":0.
        MyBody body = new MyBody(srcDir, dstDir, (autoDelete ? 1 : 0), namelist);
        String js = gson.toJson(body);
        PostRequest postRequest = OkGo.post(UrlConstantsDevice.buildDefaultUrl() + "/tfmgr?opt=start")
                .upJson(js);

        postRequest.execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int code, String errorMsg, okhttp3.Response origRespose) {
                callback.onResult(code, errorMsg);
            }

            @Override
            public void onErrorMessage(Exception e, String desc) {
                callback.onResult(-97, desc);
            }

            @Override
            public void onResult(String resp_str) {
                if (resp_str == null) {
                    callback.onResult(-99, ResourceUtils.getString(R.string.server_no_response));
                    return;
                }
                StartResponse result = null;
                try {
                    result = gson.fromJson(resp_str, StartResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null result covers both a caught parse exception and Gson returning null for
                // an empty body.
                if (result == null) {
                    callback.onResult(-99, ResourceUtils.getString(R.string.parse_fail));
                } else {
                    callback.onResult(result.rtn, ErrorCode.messageOf(result.rtn));
                }
            }
        });

    }

}
