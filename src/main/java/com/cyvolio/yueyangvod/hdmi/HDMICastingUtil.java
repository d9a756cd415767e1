/*
 * Sends playback, picture and volume commands to an HDMI output device over HTTP and reports each
 * outcome through one of three callback interfaces. Each request builds a GET URL by appending a
 * fixed query path to the shared static BASE_URL and runs it with OkGo. The BaseCallBackDevHDMI
 * subclass routes the reply into doException, doHttpError or doSuccess. doSuccess parses the body
 * with Gson into one of the nested response classes and forwards its rtn code and any values.
 * getInstance must run first, because every request returns silently while no context is stored.
 * getHdmiState, hidePic, showPic or setBaseURL must set BASE_URL before the methods that take no
 * base URL can reach the device.
 */
package com.cyvolio.yueyangvod.hdmi;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.net.base.BaseCallBackDevHDMI;
import com.cyvolio.yueyangvod.net.base.BaseResponse;
import com.cyvolio.yueyangvod.net.base.ErrorCodeDevTfmgr;
import com.cyvolio.yueyangvod.net.base.ErrorCodeDevice;

import okhttp3.Response;

/**
 * Singleton whose request state, the context and the base URL, is held in static fields, so the
 * instance and the static getVolume and setVolume share the same values.
 */
public class HDMICastingUtil {
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static HDMICastingUtil mInstance = null;
    /**
     * Holds the application context of the context passed by the latest getInstance call. Every
     * request requires it to be non-null, and the success handlers read string resources from it.
     */
    private static Context mContext;

    /**
     * Starts empty and changes only through setBaseURL, which getHdmiState, hidePic and showPic
     * call. Every other request uses whatever value was stored last, so the order of calls decides
     * which device they reach.
     */
    private static String BASE_URL = "";
    /**
     * Query paths are appended to BASE_URL. The ones ending in '=' get a value concatenated
     * directly after them: a volume number, a file path, a second count or an image path.
     */
    public final static String HDMI_CAST_GET_VOLUME = "/player?opt=getvolume";
    public final static String HDMI_CAST_SET_VOLUME = "/player?opt=setvolume&volume=";
    public final static String HDMI_CAST_START = "/player?opt=start&file=";
    public final static String HDMI_CAST_STOP = "/player?opt=stop";
    public final static String HDMI_CAST_PAUSE = "/player?opt=pause";
    public final static String HDMI_CAST_RESUME = "/player?opt=resume";
    /**
     * backward and forward send a fixed speed of 10 in the query, and neither method has a
     * parameter to change it.
     */
    public final static String HDMI_CAST_BACKWARD = "/player?opt=backward&speed=10";
    public final static String HDMI_CAST_FORWARD = "/player?opt=forward&speed=10";
    public final static String HDMI_CAST_SEEK = "/player?opt=seek&second=";
    public final static String HDMI_CAST_PLAYER_STATE = "/player?opt=state";
    /**
     * Answered by getHdmiState, which forwards the reply's state field unchanged to
     * HDMIResultCallBack.
     */
    public final static String HDMI_CAST_CHECK_STATE = "/gui?opt=stateget";
    public final static String HDMI_CAST_PIC_SHOW = "/gui?opt=imageshow&path=";
    public final static String HDMI_CAST_PIC_HIDE = "/gui?opt=imageexit";

    /**
     * Named int codes that this class never reads. getHdmiState passes the device's raw state
     * number through as it is.
     */
    public final static int HDMI_STATE_NONE = 0;
    public final static int HDMI_STATE_GUIDE = 1;
    public final static int HDMI_STATE_FACTORY = 2;
    public final static int HDMI_STATE_VIDEO = 3;
    public final static int HDMI_STATE_IMAGE = 4;

    /**
     * These are also not read here. getPlayerState forwards the parsed state number unchanged and
     * reports -1, not one of these codes, when the request fails.
     */
    public final static int HDMI_PLAYER_STATE_NONE = 0;
    public final static int HDMI_PLAYER_STATE_PLAYING = 1;
    public final static int HDMI_PLAYER_STATE_PAUSE = 2;
    public final static int HDMI_PLAYER_STATE_ERROR = 3;

    /**
     * Result of command requests. rtn is either the device's code or a local ErrorCodeDevice
     * value, and msg is the matching text or the message handed over by the network callback.
     */
    public interface HDMICallBack {
        void onGetOperation(int rtn, String msg);
    }

    /**
     * Result of single-number queries. value is -1 on every failure path and the parsed field on
     * success.
     */
    public interface HDMIResultCallBack {
        void onGetResult(int rtn, int value);
    }

    /**
     * Player status result. On failure the fields are -1, two empty strings and two zeros, so
     * callers should check rtn before using the rest.
     */
    public interface HDMIPlayerResultCallBack {
        void onGetResult(int rtn, int state, String desc, String file, int progress, int duration);
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private HDMICastingUtil() {

    }

    /**
     * Replaces the stored context on every call, even after the instance exists, so the most
     * recent caller's application context is used by all later requests.
     */
    public static HDMICastingUtil getInstance(Context context) {
        // Passing null clears the stored context. After that, every request method returns without
        // calling back until a non-null context is supplied again.
        mContext = context == null ? null : context.getApplicationContext();
        // Double-checked locking: the unsynchronized test avoids the lock once the instance
        // exists, and the second test inside the lock stops two racing threads from each creating
        // one.
        if (mInstance == null) {
            synchronized (HDMICastingUtil.class) {
                if (mInstance == null) {
                    mInstance = new HDMICastingUtil();
                }
            }
        }
        return mInstance;
    }
    /**
     * 获取音量
     */
    public static void getVolume(final HDMIResultCallBack callback) {
        // Although static, this still depends on getInstance having stored a context. Without one
        // it returns at once and the callback is never invoked.
        if (mContext == null)
            return;
        String finalUrl = BASE_URL + HDMI_CAST_GET_VOLUME;
        // OkGo runs the GET asynchronously, so this method returns before any of the three
        // handlers fires.
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        // Transport failures report NET_ERROR_EXCEPTION with a volume of -1.
                        callback.onGetResult(ErrorCodeDevice.NET_ERROR_EXCEPTION, -1);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        // The rtn supplied by BaseCallBackDevHDMI is forwarded as it is, paired
                        // with -1 for the volume.
                        callback.onGetResult(rtn, -1);
                    }

                    @Override
                    public void doSuccess(String body) {
                        // A missing body is reported as NET_ERROR_NONE_RESPONSE, which keeps it
                        // distinct from a body that arrived but could not be parsed.
                        if (body == null) {
                            callback.onGetResult(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, -1);
                        } else {
                            // A fresh Gson is used per reply. Parse errors are caught and logged,
                            // so they end in the null check below instead of escaping the handler.
                            Gson gson = new Gson();
                            HdmiVolumeResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiVolumeResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Null covers both a thrown parse error and an empty body, since Gson
                            // returns null for empty input. Both cases map to
                            // NET_ERROR_JSON_EXCEPTION.
                            if (response == null) {
                                callback.onGetResult(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, -1);
                            } else {
                                // Fields absent from the JSON keep Java defaults, so a body
                                // without rtn reports 0 and one without volume reports 0.
                                callback.onGetResult(response.rtn, response.volume);
                            }
                        }
                    }
                });
    }

    /**
     * 设置音量
     */
    public static void setVolume(int value, final HDMICallBack callback) {
        if (mContext == null)
            return;
        // Accepts 0 to 100 inclusive. A value such as 101 or -1 is dropped with no request and no
        // callback.
        if (value < 0 || value > 100)
            return;
        // The number is appended in decimal: 35 gives BASE_URL +
        // "/player?opt=setvolume&volume=35".
        String finalUrl = BASE_URL + HDMI_CAST_SET_VOLUME + value;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            // The message text is read from the stored application context's
                            // resources, which is one reason every request refuses to run without
                            // a context.
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                // ErrorCodeDevTfmgr turns the device's rtn into display text,
                                // while the code itself is passed on unchanged.
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }

    /**
     * 快退
     */
    public void backward(final HDMICallBack callback) {
        if (mContext == null) return;
        // Does not set the base URL, so it reaches the device only if a base URL was stored by an
        // earlier call.
        String finalUrl = BASE_URL + HDMI_CAST_BACKWARD;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }

    /**
     * 快进
     */
    public void forward(final HDMICallBack callback) {
        if (mContext == null)
            return;
        // Each call sends one independent asynchronous request. Several quick calls can therefore
        // be in flight together, and their callbacks may complete in any order.
        String finalUrl = BASE_URL + HDMI_CAST_FORWARD;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }

    /**
     * 获取当前Hdmi设备状态
     */
    public void getHdmiState(String baseUrl, final HDMIResultCallBack callback) {
        // An empty or null baseUrl is dropped silently, as is a missing context, and the callback
        // is not invoked.
        if (mContext == null || TextUtils.isEmpty(baseUrl))
            return;
        // Stores baseUrl in the shared static BASE_URL before building the URL, so this call also
        // redirects every later request that takes no base URL.
        setBaseURL(baseUrl);
        String finalUrl = BASE_URL + HDMI_CAST_CHECK_STATE;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        // Every failure path reports -1 as the state alongside its rtn.
                        callback.onGetResult(ErrorCodeDevice.NET_ERROR_EXCEPTION, -1);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetResult(rtn, -1);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetResult(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, -1);
                        } else {
                            Gson gson = new Gson();
                            HdmiStateResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiStateResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetResult(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, -1);
                            } else {
                                // Only rtn and state are taken from the parsed reply.
                                callback.onGetResult(response.rtn, response.state);
                            }
                        }
                    }
                });
    }

    /**
     * 获取HDMI播放器播放状态数据
     */
    public void getPlayerState(final HDMIPlayerResultCallBack callback) {
        if (mContext == null) {
            return;
        }
        // Uses the stored BASE_URL as it is. It also runs only after getInstance, like every
        // request here.
        String finalUrl = BASE_URL + HDMI_CAST_PLAYER_STATE;
        OkGo.<String>get(finalUrl).execute(new BaseCallBackDevHDMI() {
            @Override
            public void doException(Exception e, String msg) {
                // Failure values are fixed: state -1, empty desc and file, and zero progress and
                // duration.
                callback.onGetResult(ErrorCodeDevice.NET_ERROR_EXCEPTION, -1, "", "", 0, 0);
            }

            @Override
            public void doHttpError(int rtn, String msg, Response response) {
                callback.onGetResult(rtn, -1, "", "", 0, 0);
            }

            @Override
            public void doSuccess(String body) {
                if (body == null) {
                    callback.onGetResult(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, -1, "", "", 0, 0);
                } else {
                    Gson gson = new Gson();
                    PlayerStateResponse response = null;
                    try {
                        response = gson.fromJson(body, PlayerStateResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (response == null) {
                        callback.onGetResult(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, -1, "", "", 0, 0);
                    } else {
                        // On success all six values come from the parsed JSON. String fields
                        // missing from the reply arrive as null rather than the empty strings used
                        // on failure.
                        callback.onGetResult(response.rtn, response.state, response.desc, response.file, response.progress, response.duration);
                    }
                }
            }
        });
    }

    /**
     * 隐藏图片
     */
    public void hidePic(String baseUrl, final HDMICallBack callback) {
        if (mContext == null || TextUtils.isEmpty(baseUrl))
            return;
        // Like getHdmiState, this overwrites the shared base URL first, which also changes the
        // target of later playback commands.
        setBaseURL(baseUrl);
        String finalUrl = BASE_URL + HDMI_CAST_PIC_HIDE;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }

    /**
     * 暂停播放
     */
    public void pause(final HDMICallBack callback) {
        // Without a stored context this returns silently, so a caller waiting on the callback
        // receives nothing.
        if (mContext == null)
            return;
        String finalUrl = BASE_URL + HDMI_CAST_PAUSE;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }

    /**
     * 恢复播放
     */
    public void resume(final HDMICallBack callback) {
        if (mContext == null)
            return;
        // Targets the last stored BASE_URL, as pause and stop do.
        String finalUrl = BASE_URL + HDMI_CAST_RESUME;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }

    /**
     * 跳转到
     */
    public void seek(int second, final HDMICallBack callback) {
        if (mContext == null)
            return;
        // Zero is allowed, and negative values are dropped without a request or callback. The
        // value is not compared with any duration here.
        if (second < 0)
            return;
        // For example, 90 yields BASE_URL + "/player?opt=seek&second=90".
        String finalUrl = BASE_URL + HDMI_CAST_SEEK + second;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }

    /**
     * Writes the static field shared by every request. The value is used verbatim as the prefix,
     * and since every query path starts with '/', a trailing '/' here produces a doubled slash.
     */
    public void setBaseURL(String baseURL) {
        BASE_URL = baseURL;
    }

    /**
     * 展示图片
     */
    public void showPic(String baseUrl, String imgUrl, final HDMICallBack callback) {
        // The context, base URL and image URL must all be present, or nothing is sent and no
        // callback fires.
        if (mContext == null || TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(imgUrl))
            return;
        // The base is stored before stripping, so the replace below removes this same base from
        // imgUrl.
        setBaseURL(baseUrl);
        // Every occurrence of the base URL is removed, which turns a full image URL on the device
        // into its path.
        imgUrl = imgUrl.replace(BASE_URL, "");
        // Everything from the first '?' on is dropped. With base B, the URL B + "/img/a.jpg?v=3"
        // becomes "/img/a.jpg".
        if (imgUrl.contains("?"))
            imgUrl = imgUrl.substring(0, imgUrl.indexOf("?"));
        // The remaining path is appended directly after "path=" without any encoding.
        String finalUrl = BASE_URL + HDMI_CAST_PIC_SHOW + imgUrl;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }

    /**
     * 开始播放
     *
     * @param mediaPath 播放路径(即播放那一集的url)
     */
    public void start(String mediaPath, final HDMICallBack callback) {
        // An empty mediaPath or a missing context ends the call with no request and no callback.
        if (mContext == null || TextUtils.isEmpty(mediaPath))
            return;
        // Unlike showPic, this takes no base URL. It strips whichever BASE_URL was stored last, so
        // a media URL built on a different base passes through whole.
        mediaPath = mediaPath.replace(BASE_URL, "");
        // With stored base B, the path B + "/vod/ep1.mp4?token=x" becomes "/vod/ep1.mp4" and is
        // sent as B + "/player?opt=start&file=/vod/ep1.mp4".
        if (mediaPath.contains("?"))
            mediaPath = mediaPath.substring(0, mediaPath.indexOf("?"));
        String finalUrl = BASE_URL + HDMI_CAST_START + mediaPath;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }

    /**
     * 停止播放
     */
    public void stop(final HDMICallBack callback) {
        if (mContext == null)
            return;
        // Targets the last stored BASE_URL, like the other playback commands that take no base
        // URL.
        String finalUrl = BASE_URL + HDMI_CAST_STOP;
        OkGo.<String>get(finalUrl).
                execute(new BaseCallBackDevHDMI() {
                    @Override
                    public void doException(Exception e, String msg) {
                        callback.onGetOperation(ErrorCodeDevice.NET_ERROR_EXCEPTION, msg);
                    }

                    @Override
                    public void doHttpError(int rtn, String msg, Response response) {
                        callback.onGetOperation(rtn, msg);
                    }

                    @Override
                    public void doSuccess(String body) {
                        if (body == null) {
                            callback.onGetOperation(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, mContext.getResources().getString(R.string.request_server_no_response));
                        } else {
                            Gson gson = new Gson();
                            HdmiResponse response = null;
                            try {
                                response = gson.fromJson(body, HdmiResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response == null) {
                                callback.onGetOperation(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, mContext.getResources().getString(R.string.request_parse_fail));
                            } else {
                                callback.onGetOperation(response.rtn, ErrorCodeDevTfmgr.getErrorMsgByCode(response.rtn));
                            }
                        }
                    }
                });
    }


    /**
     * Gson fills these public fields from the JSON keys of the same names. getVolume reads rtn and
     * volume.
     */
    public static class HdmiVolumeResponse extends BaseResponse {
        public int rtn;
        public int volume;
    }

    /**
     * Shared by every command reply. Only rtn is read, and it is then translated into a message.
     */
    public static class HdmiResponse extends BaseResponse {
        public int rtn;
    }

    /**
     * getHdmiState reads rtn and state from this class.
     */
    public static class HdmiStateResponse extends BaseResponse {
        public int rtn;
        public int state;
        public String desc;
    }

    /**
     * getPlayerState passes these fields to HDMIPlayerResultCallBack in the order rtn, state,
     * desc, file, progress, duration, which differs from their declaration order here.
     */
    public static class PlayerStateResponse extends BaseResponse {
        public int rtn;
        public int state;
        public String file;
        public String desc;
        public int progress;
        public int duration;//总时长
    }
}
