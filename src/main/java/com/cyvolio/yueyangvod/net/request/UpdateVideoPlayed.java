/*
 * Reports that a user played a video. getUrl gives the fixed update path with no query string.
 * request turns the builder into a POST. getRequestBody form-encodes user_id, video_id,
 * video_url_id and video_type from the values given to the constructor, so all the data travels in
 * the body.
 */
package com.cyvolio.yueyangvod.net.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.cyvolio.yueyangvod.net.base.BaseRequest;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.util.Map;

public class UpdateVideoPlayed extends BaseRequest {
    private final static String TAG = UpdateVideoPlayed.class.getSimpleName();
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private String mUserId, mVideoId;
    private String mVideoUrlId;
    private int mVideoType;

    public UpdateVideoPlayed(String userId, String videoId, String videoUrlId, int videoType) {
        this.mUserId = userId;
        this.mVideoId = videoId;
        this.mVideoUrlId = videoUrlId;
        this.mVideoType = videoType;
    }

    @Override
    public String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append(UrlConstants.VOD_BASE_HOST + UrlConstants.VOD_USER_UPDATE);
        XLLogVod.d(TAG, "url = " + url.toString());
        return url.toString();
    }

    @Override
    public String getCookie() {
        return super.getCookie();
    }

    @Override
    public Request.Builder request(Request.Builder request) {
        // Sets the method to POST with a form body that is rebuilt on each call from the same
        // fields.
        return request.post(getRequestBody());
    }

    @Override
    public RequestBody getRequestBody() {
        // video_type is sent as its decimal text, so type 2 becomes "2".
        RequestBody requestBody = new FormEncodingBuilder()
                .add("user_id", mUserId)
                .add("video_id", mVideoId)
                .add("video_url_id", mVideoUrlId)
                .add("video_type", "" + mVideoType)
                .build();
        XLLogVod.d(TAG, "getRequestBody() : " + requestBody);
        return requestBody;
    }

    /**
     * Joins the entries as key=value pairs separated by "&" and cuts the trailing "&"; for example
     * {a=1, b=2} gives "a=1&b=2", in the map's iteration order.
     */
    private String mapConvertRequestBody(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        String str = sb.toString();
        return str.substring(0, str.length() - 1);
    }
}
