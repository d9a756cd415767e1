/*
 * Uploads a local file to a device directory with a multipart POST to the fmgr upload endpoint.
 * upload sends the whole file as one range by calling uploadChunk with bytes 0 to fileSize-1.
 * uploadChunk puts the destination path, file name and dup value in the query string, labels the
 * range in a Content-Range header and attaches the file as the form field file. The reply's rtn
 * and filewrtn go to UploadCallback, with filewrtn null on every failure.
 */
package com.welnora.minecloud.device.protocol.fmgr;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.XLLog;

import java.io.File;

import okhttp3.Response;

/**
 * 上传文件
 */
public class DevUploadRequest {

    //回调接口
    public interface UploadCallback {
        /**
         * filewrtn is the reply's field of that name, and it is null whenever rtn comes from a
         * local failure.
         */
        void onResult(int rtn, String filewrtn);
    }

    /**
     * fileSize comes from the caller rather than being read from f, and the name used on the
     * device is f's own name.
     */
    public static void upload(File f, String path, String dup, long fileSize,
                              final UploadCallback callback) {


        // Example: fileSize 1000 gives Content-Range 0-999/1000.
        uploadChunk(f, path, f.getName(), dup, 0, fileSize - 1, fileSize, callback);
    }

    /**
     * chunkStartInFile and chunkEndInFile are inclusive byte offsets, written into Content-Range
     * as start-end/total with no unit prefix; f itself is attached as the form file.
     */
    public static void uploadChunk(File f, String dstPath, String fileName, String dup,
                                    long chunkStartInFile, long chunkEndInFile,
                                    long fileSize, final UploadCallback callback) {
        /*********************************begin 大文件断点续传***************************/

        XLLog.d("DevUploadRequest", dstPath);

        // dup, the file name and dstPath are percent-encoded before going into the query string;
        // slashes in dstPath are kept.
        final String encDup = Uri.encode(dup);
        final String encName = Uri.encode(fileName);
        // Fixed boundary string placed in the Content-Type header.
        final String OUT_BOUNDARY = "---------------------------7dc33f560eeac";

        XLLog.d("DevUploadRequest", encDup);

        XLLog.d("DevUploadRequest", " f = " +f.getPath() );

        XLLog.d("DevUploadRequest", fileSize + " size ");

        XLLog.d("DevUploadRequest", UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=upload");


        // Example: with dstPath /a b/c and file name x&y.txt, the query carries path=/a%20b/c and
        // file=x%26y.txt.
        String  url= UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=upload&path=" +Uri.encode(dstPath, "/") +"&file="+encName+ "&dup=" +encDup ;

        // Both headers are set by hand: Content-Type names the fixed boundary, and Content-Range
        // carries start-end/total.
        OkGo.<String>post(url)
                .headers("Content-Type", "multipart/form-data; boundary=" +OUT_BOUNDARY)

                .headers("Content-Range", chunkStartInFile + "-" + chunkEndInFile + "/" + fileSize)
                .params("file", f)
                 .execute(new BaseCallBackDevice() {


                    @Override
                    public void onRequestFailed(int errType, String msg, Response response) {
                        XLLog.d("DevUploadRequest", "doHttpError msg = " + msg +response);
                        // Transport failures pass errType through.
                        callback.onResult(errType, null);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String eMsg) {
                        XLLog.d("DevUploadRequest", "doException ");
                        // Exceptions are reported as NETWORK_BUSY_CODE.
                        callback.onResult(ErrorCode.NETWORK_BUSY_CODE, null);
                    }

                     @Override
                    public void onResult(String result) {
                        XLLog.d("DevUploadRequest", "doSuccess  result = " +result);
                        if (result != null) {

                            DevUploadResponse response;
                            try {
                                // Malformed JSON throws JsonParseException, which Gson's syntax
                                // errors extend, and is reported as -97. An empty body parses to
                                // null and is reported as ANALYSIS_ERROR_CODE instead.
                                response = new Gson().fromJson(result, DevUploadResponse.class);
                            } catch (JsonParseException e) {
                                callback.onResult(-97, null);
                                return;
                            }
                            if (response == null) {
                                callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, null);
                            } else {
                                callback.onResult(response.rtn, response.filewrtn);
                            }
                        } else {
                            callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, null);
                        }
                    }

                     @Override
                     public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                         // Keeps the base class behaviour and only adds one log line per progress
                         // event.
                         super.upProgress(currentSize, totalSize, progress, networkSpeed);
                         XLLog.d("DevUploadRequest", "upProgress  currentSize:" + currentSize + "~~~totalSize:" +totalSize + "~~~progress:" + progress +"~~~networkSpeed:" +networkSpeed);

                     }
                 });

        /*********************************end 大文件断点续传***************************/
    }


    /**
     * rtn and filewrtn come from the device's reply; Gson leaves filewrtn null when the key is
     * absent.
     */
    public static class DevUploadResponse extends BaseResponse{
        public int rtn;
        public String filewrtn;
    }

}
