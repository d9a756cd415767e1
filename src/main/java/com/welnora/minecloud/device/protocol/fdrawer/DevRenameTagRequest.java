/*
 * Renames tags on the device. renameTag takes records from the tag-list response and copies only
 * each tagid and name into a request body. It POSTs that body as JSON to the renametag operation.
 * The reply is parsed into per-tag results and handed to RenameTagCallback. Network failures and
 * unparsable replies both arrive as rtn -1 with a null response, so the response is non-null only
 * when parsing succeeded.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class DevRenameTagRequest {

    /**
     * Only tagid and name are read from each element; any other fields of MyTagInfo stay out of
     * the request.
     */
    public static void renameTag(List<DevGetTagListRequest.MyResponse.MyTagInfo> tagList, final RenameTagCallback callback){
        MyBody myBody = new MyBody(tagList);
        Gson gson = new Gson();
        String json = gson.toJson(myBody);
        String url = UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=renametag";
        PostRequest postRequest = OkGo.post(url);
        postRequest.upJson(json).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String message, Response response) {
                callback.onResult(-1, message, null);
            }

            @Override
            public void onErrorMessage(Exception e, String errorMsg) {
                callback.onResult(-1, errorMsg, null);
            }

            @Override
            public void onResult(String data) {
                try{
                    Gson gson = new Gson();
                    MyResponse response = gson.fromJson(data, DevRenameTagRequest.MyResponse.class);
                    callback.onResult(response.rtn, ErrorCode.getMessageByCode(response.rtn), response);
                }catch (Exception e){
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }

    public static class MyResponse extends BaseResponse {
        public int rtn;
        public List<MyResult> resultlist;
        public static class MyResult extends BaseResponse{
            public int tagid;
            public int result;
        }
    }
    public interface RenameTagCallback {
        void onResult(int rtn, String msg, MyResponse response);
    }

    private static class MyBody extends BaseJavaBean {
        public List<Tag> taglist;
        public MyBody(List<DevGetTagListRequest.MyResponse.MyTagInfo> tagList) {
            // With a null or empty list the constructor returns early and taglist stays null.
            // Gson's default omission of nulls then sends the body {} rather than an empty array.
            if(tagList == null || tagList.isEmpty()){
                return;
            }
            // Copying into Tag objects fixes the JSON shape to
            // {"taglist":[{"tagid":7,"name":"x"}]}, whatever else MyTagInfo holds.
            taglist = new ArrayList<>();
            for( DevGetTagListRequest.MyResponse.MyTagInfo tagInfo : tagList ){
                taglist.add(new Tag(tagInfo.tagid, tagInfo.name));
            }
        }
        public static class Tag extends BaseResponse {
            public int tagid;
            public String name;
            public Tag(int tagid, String name){
                this.tagid = tagid;
                this.name = name;
            }
        }
    }
}
