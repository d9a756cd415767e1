/*
 * Queries the device's file list with paging, sorting and type filters, and returns the parsed
 * page through GetFileCallback. queryFiles is the one place the request is built. The convenience
 * methods fill it with start 0, ascending name sorting and the current user's id from UserCenter.
 * They differ only in count and in whether the response may be cached.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ResourceUtils;

import java.util.List;

import okhttp3.Response;

public class DevGetFileRequest {

    private String userId;

    /**
     * @param start      开始位置
     * @param count     查询数量
     * @param sortBy     排序字段
     * @param sortByType 排序方式
     * @param filelist   未使用
     * @param typeext    后缀类型
     * @param typeorg    原始类型
     * @param typeperm   权限
     * @param userid     用户标识
     * @param tagidlist  作为 type 参数发送
     * @param callback 请求结果回调
     * @param request 是否使用缓存
     */
    public static void queryFiles(int start, int count, String sortBy, String sortByType, long filelist, int typeext, int typeorg, int typeperm, String userid, int tagidlist, GetFileCallback callback,
                                  boolean request) {
        // The query names follow the device API; sortBy goes out as sortby and sortByType as
        // sorttype.
        GetRequest getRequest = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=getfile")
                .params("start", start)
                .params("count", count)
                .params("sortby", sortBy)
                .params("sorttype", sortByType)
                .params("typeext", typeext)
                .params("typeorg", typeorg)
                .params("typeperm", typeperm)
                .params("userid", userid)
                .params("type", tagidlist);
        getRequest.execute(new BaseCallBackDevice() {

            @Override
            public boolean shouldCacheResponse() {
                // The request flag only controls whether the base callback may cache this reply;
                // it does not change the query.
                return request;
            }

            @Override
            public void onRequestFailed(int statusCode, String error, Response response) {
                // HTTP and callback errors both arrive as -1 with a null response.
                callback.onResult(-1, error, null);
            }

            @Override
            public void onErrorMessage(Exception e, String error) {
                callback.onResult(-1, error, null);
            }

            @Override
            public void onResult(String resp) {
                try {
                    Gson gson = new Gson();
                    MyResponse myResponse = gson.fromJson(resp, MyResponse.class);
                    // The raw reply is logged only after fromJson succeeds, so a reply that fails
                    // to parse is never logged.
                    XLLog.d("DevGetFileRequest", resp);
                    String message = ErrorCode.getMessageByCode(myResponse.rtn);
                    // rtn is passed on unchanged, so callers must check it even when a response
                    // object is present.
                    callback.onResult(myResponse.rtn, message, myResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }

    /**
     * 获取某个分类的所有文件列表
     * @param typeext 分类
     * @param callback 回调
     */
    public static void getFilesOfType(int typeext, GetFileCallback callback){

        // Always passes false, so this list is never cached.
        getAllFilesOfType(typeext, callback, false);
    }

    /**
     * 获取某个分类的文件列表，count 传 0
     * @param typeext 分类
     * @param callback 回调
     */
    public static void getFilesOfTypePaged(int typeext, GetFileCallback callback, boolean request){
        // Sends a count of 0; how the device treats 0 is decided on its side.
        queryFiles(0, 0, "name", "up", 0L, typeext, 0, 0, UserCenter.getInstance().getUserId(), 0, callback, request);
    }

    /**
     * 获取某个分类的所有文件列表
     * @param typeext 分类
     * @param callback 回调
     */
    public static void getAllFilesOfType(int typeext, GetFileCallback callback, boolean request){
        // Integer.MAX_VALUE (2147483647) as the count asks for every file of the type in one
        // reply.
        queryFiles(0, Integer.MAX_VALUE, "name", "up", 0L, typeext, 0, 0, UserCenter.getInstance().getUserId(), 0, callback, request);
    }

    public static class MyResponse extends BaseResponse {
        public int rtn;
        public int total;
        public List<MyFileInfo> albumlist;

        public static class MyFileInfo extends BaseResponse {
            /**
             * Here id is a String, unlike the int id in DevFDInfoRequest's reply, so the two
             * cannot be compared directly.
             */
            public String id;
            public String path;
            public String typeext;
            public long size;
            public long duration;
            public long time;
            public int rotation;
        }
    }

    public interface GetFileCallback {
        void onResult (int errorCode, String errorMessage, MyResponse response);
    }
}
