/*
 * Sends a parameterless GET to tfmgr with opt=delete and reduces the outcome to a code and a
 * message. A null body gives -99 with a no-response message, and an unparseable body gives -99
 * with a parse-failure message. An HTTP failure keeps its code and text, and an error reported
 * through onErrorMessage gives -97 with its description. A parsed reply reports its rtn together
 * with the tfmgr ErrorCode text.
 */
package com.welnora.minecloud.device.protocol.tfmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

/**
 * TF备份 - 删除
 */
public class DevDeleteRequest {

    /**
     * Only rtn is read. If the key is absent it stays 0, which is reported as success.
     */
    public static class DeleteResponse extends BaseResponse {
        public int rtn;
    }

    public interface DeleteCallback {
        void onResult(int result, String errorMsg);
    }

    /**
     * The callback is invoked exactly once per request path, from the network callback rather than
     * before delete returns.
     */
    public static void delete(DeleteCallback callback) {
        final DeleteCallback finalcb = callback;
        OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/tfmgr?opt=delete")
                .execute(new BaseCallBackDevice() {

                    @Override
                    public void onResult(String response) {
                        if (response == null) {
                            finalcb.onResult(-99, ResourceUtils.getString(R.string.server_no_response));
                            return;
                        }
                        DeleteResponse progressResult = null;
                        try {
                            progressResult = new Gson().fromJson(response, DeleteResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A null result covers both a caught Gson exception and Gson returning
                        // null for an empty body.
                        if (progressResult == null) {
                            finalcb.onResult(-99, ResourceUtils.getString(R.string.parse_fail));
                        } else {
                            // For example, rtn -8 reports the "another operation in progress"
                            // message, and an unlisted rtn such as -20 reports the unknown-failure
                            // text.
                            finalcb.onResult(progressResult.rtn, ErrorCode.messageOf(progressResult.rtn));
                        }
                    }

                    @Override
                    public void onRequestFailed(int code, String errorMsg, Response origRespose) {
                        finalcb.onResult(code, errorMsg);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String desc) {
                        finalcb.onResult(-97, desc);
                    }
                });
    }

}
