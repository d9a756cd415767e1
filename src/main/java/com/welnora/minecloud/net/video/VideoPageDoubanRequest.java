/*
 * Looks up a title on a remote search endpoint and hands the outcome to a single callback as a
 * return code, a message and a parsed response or null. search URL-encodes the title, appends it
 * to a fixed base URL and issues a GET; transport failures, exceptions, empty bodies and
 * unparsable bodies each map to their own code. A parsed body becomes a DoubanResponse whose rtn
 * picks the message. DoubanResponse and DoubanItem are Gson targets, so their field names must
 * match the JSON keys.
 */
package com.welnora.minecloud.net.video;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.Response;

public class VideoPageDoubanRequest {

    public interface DoubanCallback {
        public void onResult(int rtn, String msg, DoubanResponse response);
    }

    /**
     * An empty or null title returns at once without calling the callback, so the caller gets no
     * result at all in that case.
     */
    public static void search(String title, final DoubanCallback callback) {
        if (TextUtils.isEmpty(title)) {
            return;
        }

        // encode the title so that characters such as '&' or '#' stay inside the query value
        String encodedTitle;
        try {
            // URLEncoder turns spaces into '+' and reserved characters into percent escapes, so
            // "Tom & Jerry" becomes "Tom+%26+Jerry". Every Java platform must support UTF-8, so
            // the raw-title fallback in the catch is not reached in practice.
            encodedTitle = URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedTitle = title;
        }
        // The encoded title is joined straight onto the base URL, so that constant must end where
        // the query value begins.
        String uri = ApiEndpoints.DOUBAN_SEARCH_URL + encodedTitle;
        OkGo.get(uri).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response response) {
                // The request-level code and message are passed through unchanged, with no
                // response object.
                callback.onResult(rtn, msg, null);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                // Every exception is reported as NETWORK_BUSY_CODE, whatever its cause; only the
                // message tells causes apart.
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
            }

            @Override
            public void onResult(String s) {
                if (s == null) {
                    // A null body is reported as ANALYSIS_ERROR_CODE, the same -99 as a parse
                    // failure.
                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, "服务器无响应", null);
                } else {
                    DoubanResponse response = null;
                    try {
                        // Malformed JSON is swallowed here, and Gson returns null for an empty
                        // body. Both end up as JSON_ERROR_CODE below.
                        response = new Gson().fromJson(s, DoubanResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (response == null) {
                        callback.onResult(ErrorCode.JSON_ERROR_CODE, "解析失败", null);
                    } else {
                        // rtn is the server's own code, not the HTTP status. The message always
                        // comes from the tfmgr ErrorCode table. A nonzero rtn still passes the
                        // parsed response.
                        callback.onResult(response.getRtn(), com.welnora.minecloud.device.protocol.tfmgr.ErrorCode.messageOf(response.getRtn()), response);
                    }
                }
            }
        });
    }

    /**
     * Gson sets these private fields by reflection, matching JSON keys to field names, so renaming
     * resp_list or rtn breaks parsing. A missing rtn stays 0, so a body of "{}" is reported with
     * code 0 and a null resp_list.
     */
    public static class DoubanResponse extends BaseResponse {

        private int rtn;
        private List<DoubanItem> resp_list;

        public void setRtn(int rtn) {
            this.rtn = rtn;
        }

        public void setResp_list(List<DoubanItem> resp_list) {
            this.resp_list = resp_list;
        }

        public int getRtn() {
            return rtn;
        }

        public List<DoubanItem> getResp_list() {
            return resp_list;
        }

        /**
         * One search hit. A missing rating key leaves 0.0, and a missing string or list key leaves
         * null, so callers must expect nulls in every field except rating.
         */
        public static class DoubanItem {

            private double rating;
            private String cover;
            private String title;
            private String year;
            private String summary;
            private String url;
            private String id;
            private List<String> directors;
            private List<String> actors;

            public void setRating(double rating) {
                this.rating = rating;
            }

            public void setCover(String cover) {
                this.cover = cover;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setYear(String year) {
                this.year = year;
            }

            public void setDirectors(List<String> directors) {
                this.directors = directors;
            }

            public void setActors(List<String> actors) {
                this.actors = actors;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public void setSummary(String summary) {
                this.summary = summary;
            }

            public double getRating() {
                return rating;
            }

            public String getCover() {
                return cover;
            }

            public String getTitle() {
                return title;
            }

            public String getYear() {
                return year;
            }

            public List<String> getDirectors() {
                return directors;
            }

            public List<String> getActors() {
                return actors;
            }

            public String getId() {
                return id;
            }

            public String getUrl() {
                return url;
            }

            public String getSummary() {
                return summary;
            }
        }
    }
}
