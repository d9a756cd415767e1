/*
 * Renames a file on the device with a GET to the fmgr rename endpoint, sending the old and new
 * names as o_name and n_name, and reports rtn with a message through RenameCallback.
 */
package com.welnora.minecloud.device.protocol.fmgr;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

public class DevRenameFileRequest {

    //回调接口
    public interface RenameCallback {
        void onResult(int rtn, String msg);
    }

    /**
     * Every failure branch reports -1: transport errors and exceptions carry their own text, and
     * parse failures carry the parse_fail string.
     */
    public static void renameFile(String oldName, String newName, final RenameCallback callback) {

        String url = UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=rename";

        OkGo.<String>get(url).params("o_name", oldName).params("n_name", newName

                ).execute(new BaseCallBackDevice() {

                    @Override
                    public void onRequestFailed(int errType, String msg, Response response) {
                        callback.onResult(-1, msg);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String eMsg) {
                        callback.onResult(-1, eMsg);
                    }

                    @Override
                    public void onResult(String json) {
                        try {
                            MyResponse response = new Gson().fromJson(json, MyResponse.class);

                            // A non-empty msg from the device wins over the local text for rtn; an
                            // empty or missing msg falls back to FmgrErrorCode's message.
                            if (TextUtils.isEmpty(response.msg)) {
                                callback.onResult(response.rtn, FmgrErrorCode.messageForCode(response.rtn));
                            } else {
                                callback.onResult(response.rtn, response.msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail));
                        }

                    }

                });


    }


    public static class MyResponse extends BaseResponse{
        /**
         * When Gson builds the object through its no-arg constructor, this initializer means a
         * reply without rtn reads as -1 rather than 0.
         */
        public int rtn = -1;
        public String msg;
    }

}
