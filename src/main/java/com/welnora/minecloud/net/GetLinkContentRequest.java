/*
 * Builds the HTTP requests for a download-task service on the current device and defines the Gson
 * beans that carry their bodies and answers. The requests cover listing tasks, reading settings
 * and disk space, resolving a link, creating, starting, pausing and deleting tasks, and logging
 * in. Nearly every method reads the device from DeviceManager.a().g() and puts its peer id into a
 * pid query parameter on ApiUrls.baseUrl. It then hands the request to OkGo, so the result arrives
 * later in the caller's callback. An exception thrown while the request is being built is printed
 * and swallowed, and is not passed to the callback. getNetworkInfo is the exception to this
 * pattern: it picks one of two hosts based on UrlConstantsDevice.a() and has no try block.
 */
package com.welnora.minecloud.net;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.util.XLLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务相关请求
 *
 */
public class GetLinkContentRequest {

    /**
     * Serves as both the log tag and the OkGo tag for every request except task lists, so those
     * requests can be cancelled together by this tag.
     */
    public static final String TAG = GetLinkContentRequest.class.getSimpleName();
    /**
     * A tag kept apart from TAG, so task-list polling can be cancelled in OkGo without touching
     * other requests, and the other way round.
     */
    public static final String LIST_TAG = "tag_get_list";
    public static final int REQUEST_CODE = 10302;

    /**
     * Applies form URL encoding with UTF-8, so "a b&c" becomes "a+b%26c". On any exception it
     * returns an empty string, and a null src throws inside URLEncoder, so that case also gives
     * "".
     */
    public static String urlEncode(String src) {
        String dest = "";
        try {
            dest = URLEncoder.encode(src, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dest;
    }

    //获取任务列表
    public static void getTaskList(int type, BaseCallBack callback) {
        try {
            ZQBDevice device = DeviceManager.a().g();
            XLLog.d(TAG, "pid = " + device.getPeerId());
            StringBuffer stringBuffer = new StringBuffer();
            // Always asks for the first 1000 entries (pos=0, number=1000) with needUrl=0. The int
            // type is appended directly, so type 1 gives "...&type=1&needUrl=0".
            stringBuffer.append(ApiUrls.baseUrl).append("/list?pid=")
                    .append(device.getPeerId()).append("&v=2&ct=32&pos=0&number=1000&type=").append(type).append("&needUrl=0");
            // Uses LIST_TAG rather than TAG, which keeps list requests in their own cancel group.
            OkGo.get(stringBuffer.toString())
                    .tag(LIST_TAG)
                    .execute(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getSettings(BaseCallBack callback) {
        try {
            ZQBDevice device = DeviceManager.a().g();
            XLLog.d(TAG, "pid = " + device.getPeerId());
            StringBuffer stringBuffer = new StringBuffer();
            // The request carries maxRunTaskNumber=3 as a fixed query value, whatever the device
            // currently has set.
            stringBuffer.append(ApiUrls.baseUrl).append("/settings?pid=")
                    .append(device.getPeerId()).append("&v=1&ct=32&maxRunTaskNumber=3");

            OkGo.get(stringBuffer.toString())
                    .tag(TAG)
                    .execute(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Has no try/catch, so an exception thrown while building either request reaches the caller.
     */
    public static void getNetworkInfo(BaseServerCallBack callback) {
        if (UrlConstantsDevice.a()) {
            OkGo.get(UrlConstantsDevice.f() + "/sysmgr?opt=netcfg&func=get_network")
                    .execute(callback);
        } else {
            // For a GET, OkGo appends deviceid, taken from DeviceManager.a().c(), as a query
            // parameter.
            OkGo.get(ApiUrls.deviceUrl + "/getNetInfo")
                    .params("deviceid", DeviceManager.a().c())
                    .execute(callback);
        }
    }

    //解析链接
    public static void urlResolve(String link, BaseCallBack callback) {
        try {
            ZQBDevice device = DeviceManager.a().g();
            XLLog.d(TAG, "pid = " + device.getPeerId());
            StringBuffer stringBuffer = new StringBuffer();
            // Serializes UrlResolveInfo to JSON and URL-encodes the whole text, so the body is
            // sent percent-encoded: {"url":"x"} goes out as %7B%22url%22%3A%22x%22%7D.
            String body = urlEncode(new Gson().toJson(new UrlResolveInfo(link)));
            stringBuffer.append(body);
            String bodyText = stringBuffer.toString();
            XLLog.d(TAG, "urlResolve requestbody = " + bodyText);
            // Starts a fresh buffer so the endpoint URL is not appended to the body text built
            // above.
            stringBuffer = new StringBuffer();
            stringBuffer.append(ApiUrls.baseUrl).append("/urlResolve?pid=")
                    .append(device.getPeerId()).append("&v=1");
            // upString posts the encoded text as the raw request body, not as form fields.
            OkGo.post(stringBuffer.toString())
                    .upString(bodyText)
                    .tag(TAG)
                    .execute(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //创建普通任务
    public static void createNormalTask(String downloader, String link, String name, BaseCallBack callback) {
        try {
            ZQBDevice device = DeviceManager.a().g();
            XLLog.d(TAG, "pid = " + device.getPeerId());
            // Always places the task under a fixed subfolder of the given root, so downloader
            // "/mnt/sda1" gives "/mnt/sda1/onecloud/tddownload".
            String defaultDir = downloader + "/onecloud/tddownload";
            XLLog.d(TAG, "defaultDir = " + defaultDir);
            ArrayList<CreateTaskItemInfo> items = new ArrayList<>();
            // Sets only url and name. The other item fields stay null or 0; Gson leaves out null
            // fields by default but still writes filesize as 0.
            CreateTaskItemInfo itemInfo = new CreateTaskItemInfo();
            itemInfo.url = link;
            itemInfo.name = name;
            items.add(itemInfo);
            StringBuffer stringBuffer = new StringBuffer();
            // The body is JSON with one path and a tasks array holding a single item, URL-encoded
            // as a whole in the same way as urlResolve.
            String requestItem = urlEncode(new Gson().toJson(new CreateTaskInfo(defaultDir, items)));
            stringBuffer.append(requestItem);
            String body = stringBuffer.toString();
            XLLog.d(TAG, "createNormalTask requestbody = " + body);
            stringBuffer = new StringBuffer();
            stringBuffer.append(ApiUrls.baseUrl).append("/createTask?pid=")
                    .append(device.getPeerId()).append("&v=2&ct=32");

            OkGo.post(stringBuffer.toString())
                    .upString(body)
                    .tag(TAG)
                    .execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startTasks(List<TaskInfo> taskInfos, BaseCallBack callback) {
        try {
            ZQBDevice device = DeviceManager.a().g();
            XLLog.d(TAG, "pid = " + device.getPeerId());

            StringBuilder stringTasks = new StringBuilder();
            // Each task becomes "id_state", so ids "a1" and "b2" with states 0 and 9 give
            // "a1_0,b2_9". The ids are appended into the URL as they are, without encoding.
            for (TaskInfo taskInfo : taskInfos) {
                XLLog.d(TAG, "id = " + taskInfo.id + ", status = " + taskInfo.state);
                stringTasks.append(taskInfo.id).append("_").append(taskInfo.state).append(",");
            }
            // Drops the trailing comma, if any. An empty list is sent as an empty tasks value.
            if (stringTasks.length() > 0) {
                stringTasks.deleteCharAt(stringTasks.length() - 1);
            }
            String tasks = stringTasks.toString();
            XLLog.d(TAG, "tasks = " + tasks);

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(ApiUrls.baseUrl).append("/start?pid=")
                    .append(device.getPeerId()).append("&v=1&ct=32&tasks=").append(tasks);

            OkGo.get(stringBuffer.toString())
                    .tag(TAG)
                    .execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 登录
    public static void login(BaseCallBack callback) {

        try {
            ZQBDevice device = DeviceManager.a().g();
            XLLog.d(TAG, "pid = " + device.getPeerId());

            StringBuffer stringBuffer = new StringBuffer();
            // Sends only pid and fixed version values; any credentials must come from elsewhere,
            // since none are added here.
            stringBuffer.append(ApiUrls.baseUrl).append("/login?pid=")
                    .append(device.getPeerId()).append("&v=1&ct=32");

            OkGo.get(stringBuffer.toString())
                    .tag(TAG)
                    .execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 暂停任务
    public static void pauseTasks(List<TaskInfo> taskInfos, BaseCallBack callback) {

        try {
            ZQBDevice device = DeviceManager.a().g();
            XLLog.d(TAG, "pid = " + device.getPeerId());

            StringBuilder stringTasks = new StringBuilder();
            for (TaskInfo taskInfo : taskInfos) {
                XLLog.d(TAG, "id = " + taskInfo.id + ", status = " + taskInfo.state);
                // Uses the same "id_state" comma-joined format as startTasks, so the same list can
                // be passed to either method.
                stringTasks.append(taskInfo.id).append("_").append(taskInfo.state).append(",");
            }
            // Drops the trailing comma; an empty list sends an empty tasks value.
            if (stringTasks.length() > 0) {
                stringTasks.deleteCharAt(stringTasks.length() - 1);
            }
            String tasks = stringTasks.toString();
            XLLog.d(TAG, "tasks = " + tasks);

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(ApiUrls.baseUrl).append("/pause?pid=")
                    .append(device.getPeerId()).append("&v=1&ct=32&tasks=").append(tasks);

            OkGo.get(stringBuffer.toString())
                    .tag(TAG)
                    .execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //获取盒子磁盘空间
    public static void getBoxSpace(BaseCallBack callback) {

        try {
            ZQBDevice device = DeviceManager.a().g();
            XLLog.d(TAG, "pid = " + device.getPeerId());

            StringBuffer stringBuffer = new StringBuffer();
            // Asks for disk space; the answer maps onto BoxSpaceInfo, one PathInfo per path.
            stringBuffer.append(ApiUrls.baseUrl).append("/boxSpace?pid=")
                    .append(device.getPeerId()).append("&v=1&ct=32");

            OkGo.get(stringBuffer.toString())
                    .tag(TAG)
                    .execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //删除任务
    public static void deleteTasks(List<TaskInfo> taskInfos, BaseCallBack callback) {
        try {
            ZQBDevice device = DeviceManager.a().g();
            XLLog.d(TAG, "pid = " + device.getPeerId());

            StringBuilder stringTasks = new StringBuilder();
            for (TaskInfo taskInfo : taskInfos) {
                XLLog.d(TAG, "id = " + taskInfo.id + ", status = " + taskInfo.state);
                // Uses the same "id_state" comma-joined format as startTasks and pauseTasks.
                stringTasks.append(taskInfo.id).append("_").append(taskInfo.state).append(",");
            }
            if (stringTasks.length() > 0) {
                stringTasks.deleteCharAt(stringTasks.length() - 1);
            }
            String tasks = stringTasks.toString();
            XLLog.d(TAG, "tasks = " + tasks);

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(ApiUrls.baseUrl).append("/del?pid=")
                    .append(device.getPeerId()).append("&v=1&ct=32&tasks=").append(tasks).append("&deleteFile=false&recycleTask=false");

            OkGo.get(stringBuffer.toString())
                    .tag(TAG)
                    .execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One entry of BoxSpaceInfo.space, pairing a path with its remain value.
     */
    public static class PathInfo extends BaseResponse {
        public String path;
        public long remain;

    }

    public static class BoxSpaceInfo extends BaseResponse {
        public String msg;
        public int rtn;
        public ArrayList<PathInfo> space;

    }

    /**
     * Task-list response: rtn and sync, per-category counts, and the task entries themselves.
     */
    public static class TaskListInfo extends BaseResponse {
        public int rtn;
        public int sync;

        public int dlNum;
        public int completeNum;
        public int recycleNum;
        public int serverFailNum;

        public ArrayList<TaskInfo> tasks;
    }

    public static class TaskInfo extends BaseResponse {
        public String id;
        public String name;
        public String path;

        /**
         * A newly constructed task starts at state -11. If state is never assigned, -11 is what
         * ends up in the "id_state" pairs sent by startTasks, pauseTasks and deleteTasks.
         */
        public int state = -11;
        public int type;
        public int downTime;
        public int failCode;
        public int speed;
        public String url;

        public int remainTime;
        public long progress;
        public long completeTime;
        public long size;
        public long createTime;

        /**
         * Nested channel details for the task, mapped from the same JSON object.
         */
        public DCDNChannel dcdnChannel;

    }

    public static class DCDNChannel extends BaseResponse {
        public int state;
        public int available;
        public int failCode;
        public long dlBytes;
        public long speed;
    }

    /**
     * Response to urlResolve: rtn, an infohash and a TaskInfo describing the resolved link.
     */
    public static class UrlResolveEntity extends BaseResponse {
        public int rtn;
        public String infohash;
        public TaskInfo taskInfo;
    }

    public static class ExtJsonInfo extends BaseResponse {
        public int autoname;
        public String cookie;
    }

    /**
     * One item in the createTask body. ext_json is a nested object, not a JSON string.
     */
    public static class CreateTaskItemInfo extends BaseResponse {
        public String url;
        public String ref_url;
        public String name;
        public String gcid;
        public String cid;
        public ExtJsonInfo ext_json;
        public long filesize;
    }

    public static class CreateTaskInfo extends BaseResponse {
        public String path;
        public ArrayList<CreateTaskItemInfo> tasks = new ArrayList<>();

        /**
         * Replaces the default empty list with the caller's list; passing null leaves tasks null.
         */
        public CreateTaskInfo(String path, ArrayList<CreateTaskItemInfo> tasks) {
            this.path = path;
            this.tasks = tasks;
        }
    }

    /**
     * Gson also writes the fields inherited from BaseJavaBean into the urlResolve body.
     */
    public static class UrlResolveInfo extends BaseJavaBean {
        /**
         * Only url is set here; the fields inherited from BaseJavaBean keep whatever that class
         * gives them.
         */
        public UrlResolveInfo(String url) {
            this.url = url;
        }

        public String url;
    }

}
