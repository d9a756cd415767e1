/*
 * Queries SMB sharing on the device, sets its user credentials, and switches it on or off, each
 * through one sysmgr call with func=smb and a stat value that picks the action: query, user,
 * enable or disable. All three methods map outcomes the same way. A null body gives -99 with a
 * no-response message, and a body Gson cannot turn into a SambaResponse gives -99 with a
 * parse-failure message. An HTTP failure passes its own code and text through, and an error
 * reported through onErrorMessage gives -97 with its description. A parsed body reports its rtn
 * with the matching text from the tfmgr ErrorCode table.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.tfmgr.ErrorCode;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

public class MediaSambaSwitchRequest {

    /**
     * Gson fills these fields by name. A body without "rtn" leaves it at 0, which messageOf
     * reports as the success message.
     */
    public static class SambaResponse extends BaseResponse {
        public String status;
        public int rtn;
    }

    /**
     * The response argument is null on every failure path, so callers must check it before reading
     * status.
     */
    public interface SambaStatusCallback {
        void onResult(int retCode, String message, SambaResponse response);
    }

    public interface SambaResultCallback {
        void onResult(int retCode, String message);
    }

    /**
     * Only this method hands back the parsed object, so the caller can read the status field.
     */
    public static void queryStatus(SambaStatusCallback callback) {
        final SambaStatusCallback finalcb = callback;
        OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=self&func=smb&stat=query")
                .execute(new BaseCallBackDevice() {
                    @Override
                    public void onResult(String response) {
                        if (response == null) {
                            finalcb.onResult(-99, ResourceUtils.getString(R.string.server_no_response), null);
                            return;
                        }
                        SambaResponse result = null;
                        try {
                            result = new Gson().fromJson(response, SambaResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // result is null either after a caught parse exception or when Gson
                        // returns null for an empty body, and both cases report the same
                        // parse-failure message.
                        if (result == null) {
                            finalcb.onResult(-99, ResourceUtils.getString(R.string.parse_fail), null);
                        } else {
                            // Any rtn outside 0..-8 gets the generic unknown-failure text from
                            // messageOf.
                            finalcb.onResult(result.rtn, ErrorCode.messageOf(result.rtn), result);
                        }
                    }

                    @Override
                    public void onRequestFailed(int code, String errorMsg, Response origRespose) {
                        finalcb.onResult(code, errorMsg, null);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String desc) {
                        finalcb.onResult(-97, desc, null);
                    }
                });
    }

    /**
     * Gson serialises the private fields directly, producing {"username":...,"password":...}, so
     * no getters are needed.
     */
    private static class SambaNameAndPwdJson extends BaseJavaBean {
        private final String username;
        private final String password;

        private SambaNameAndPwdJson(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public static void updateUser(String username, String password, SambaResultCallback callback) {
        final SambaResultCallback finalcb = callback;
        final Gson gson = new Gson();
        // With a default Gson a null username or password is left out of the JSON rather than sent
        // as null.
        String usrStr = gson.toJson(new SambaNameAndPwdJson(username, password));

        // upJson sends the credentials as a JSON request body to the stat=user action.
        PostRequest req = OkGo.post(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=self&func=smb&stat=user")
                .upJson(usrStr);
        req.execute(new BaseCallBackDevice() {

            @Override
            public void onResult(String response) {
                if (response == null) {
                    finalcb.onResult(-99, ResourceUtils.getString(R.string.server_no_response));
                    return;
                }
                SambaResponse result = null;
                try {
                    result = new Gson().fromJson(response, SambaResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result == null) {
                    finalcb.onResult(-99, ResourceUtils.getString(R.string.parse_fail));
                } else {
                    finalcb.onResult(result.rtn, ErrorCode.messageOf(result.rtn));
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

    /**
     * The flag only picks the stat value in the URL, for example true gives stat=enable; the POST
     * carries no body.
     */
    public static void setEnabled(boolean enable, SambaResultCallback callback) {
        final SambaResultCallback finalcb = callback;
        OkGo.post(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=self&func=smb&stat="
                + (enable ? "enable" : "disable"))
                .execute(new BaseCallBackDevice() {

                    @Override
                    public void onResult(String response) {
                        if (response == null) {
                            finalcb.onResult(-99, ResourceUtils.getString(R.string.server_no_response));
                            return;
                        }
                        SambaResponse result = null;
                        try {
                            result = new Gson().fromJson(response, SambaResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (result == null) {
                            finalcb.onResult(-99, ResourceUtils.getString(R.string.parse_fail));
                        } else {
                            finalcb.onResult(result.rtn, ErrorCode.messageOf(result.rtn));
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
