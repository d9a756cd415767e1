/*
 * Sends HTTP requests to the remote download service for the current device: listing tasks,
 * creating normal and BT tasks, resolving links, starting, pausing and deleting tasks, logging in
 * and applying a setting. Each static method reads the current device from DeviceManager, puts its
 * peer id in the pid query parameter under ApiEndpoints.remoteDlBaseUrl, and passes an OkGo GET or
 * POST to the caller's BaseCallBack. Any exception thrown while the request is built is printed
 * and handed to CloudAddCollectionRequest.notifyError, so cb hears of the failure instead of the
 * caller getting an exception. The class keeps no state besides constants, so calls may come in
 * any order.
 */
package com.welnora.minecloud.net.cloudadd;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.net.model.BTItem;
import com.welnora.minecloud.net.model.BTTaskInfo;
import com.welnora.minecloud.net.model.CreateTaskInfo;
import com.welnora.minecloud.net.model.CreateTaskItemInfo;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.net.model.UrlResolveInfo;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.XLLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * >任务模块接口
 */

public class GetLinkContentRequest {
    /**
     * Used both as the log tag and as the OkGo request tag for most methods here, so cancelling by
     * this tag in OkGo cancels every request sent with it at once.
     */
    public static final String TAG = GetLinkContentRequest.class.getSimpleName();

    /**
     * getTaskListByType sends its request with this tag, which keeps its list requests apart from
     * those tagged with TAG and can be cancelled separately.
     */
    public static final String TAG_GET_LIST = "tag_get_list";

    public static final String TAG_GET_LIST_DOWNLOADING = "TAG_GET_LIST_DOWNLOADING";
    public static final String TAG_GET_LIST_DONE = "TAG_GET_LIST_DONE";

    public static final int RESULT_CODE = 10302;
    /**
     * The request URLs write ct=32 as literal text rather than reading this constant, so changing
     * the value here alone does not change what is sent.
     */
    public static final int CLIENT_TYPE = 32;

    /**
     * >获取指定类型的tasks列表
     *
     * @param type   任务类型
     * @param number 获取数量
     * @param tag    请求tag
     * @param cb
     */
    public static void getTaskList(int type, int number, String tag, BaseCallBack cb) {
        // A null current device makes getPeerId throw a NullPointerException, which this catch
        // turns into an error on cb.
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

            XLLog.d(TAG, "===get task list===");
            // Always starts at pos=0 with needUrl=0; only number, type and the tag come from the
            // caller. The values are appended without URL encoding, which is fine for ints but not
            // for the caller's tag, which is not part of the URL.
            GetRequest request = OkGo.<String>get(ApiEndpoints.remoteDlBaseUrl + "/list" +
                    "?pid=" + device.getPeerId() +
                    "&v=2" +
                    "&ct=32" +
                    "&pos=0" +
                    "&number=" + number +
                    "&type=" + type +
                    "&needUrl=0").tag(tag);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * Same request as getTaskList with number fixed at 100 and the tag fixed at TAG_GET_LIST, so a
     * list longer than 100 returns only its first page.
     */
    public static void getTaskListByType(int type, BaseCallBack cb) {
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

            XLLog.d(TAG, "---get task list---");
            GetRequest request = OkGo.<String>get(ApiEndpoints.remoteDlBaseUrl + "/list" +
                    "?pid=" + device.getPeerId() +
                    "&v=2" +
                    "&ct=32" +
                    "&pos=0" +
                    "&number=100" +
                    "&type=" + type +
                    "&needUrl=0").tag(TAG_GET_LIST);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * >从种子文件创建bt任务
     *
     * @param sub  种子文件
     * @param path 保存路径
     * @param cb
     */
    public static void createBtTaskFromFile(DiskFile sub, String path, BaseCallBack cb) {
        try {
            // All three create methods append the same subfolder to the caller's path, so a path
            // of "/mnt/disk" saves into "/mnt/disk/onecloud/tddownload".
            String dst = path + "/onecloud/tddownload";
            BTTaskInfo info;
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            Gson gson = new Gson();

            info = new BTTaskInfo();
            // The infohash is the same fixed value on every call, whatever sub is; the chosen
            // torrent reaches the device only through localfile below.
            info.infohash = "00A2A11B6694646F319729030D113172EEF3FA39";
            // A null or non-numeric user id throws here; the exception is printed and passed to
            // cb's onError.
            info.userid = Long.parseLong(UserCenter.getInstance().getUserId());
            info.path = dst;
            info.name = sub.getName();

            info.localfile = "file://" + sub.getPath();

            // The BT body is plain JSON, unlike resolveUrl and createNormalTask, which URL-encode
            // their JSON before sending it.
            String _url = gson.toJson(info);
            XLLog.d(TAG, "create BT task body = " + _url);

            PostRequest request = OkGo.<String>post(ApiEndpoints.remoteDlBaseUrl + "/createBtTask" +
                    "?pid=" + device.getPeerId() +
                    "&v=2" +
                    "&ct=32")
                    .upString(_url)
                    .tag(TAG);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * >设置最大同时运行任务数为3
     *
     * @param cb
     */
    public static void getSettings(BaseCallBack cb) {
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

            // Sent as a GET with maxRunTaskNumber fixed at 3 and v=1; nothing from the caller
            // reaches the URL, so every call sends the same request.
            GetRequest request = OkGo.<String>get(ApiEndpoints.remoteDlBaseUrl + "/settings" +
                    "?pid=" + device.getPeerId() +
                    "&v=1" +
                    "&ct=32" +
                    "&maxRunTaskNumber=3")
                    .tag(TAG);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * >从解析结果创建一个bt任务
     *
     * @param entity 解析返回的结果
     * @param path   保存路径
     * @param cb
     */
    public static void createBtTaskFromEntity(UrlResolveEntity entity, String path, BaseCallBack cb) {
        try {
            String dst = path + "/onecloud/tddownload";
            BTTaskInfo info;
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            Gson gson = new Gson();

            info = new BTTaskInfo();
            info.infohash = entity.infohash;
            // As in createBtTaskFromFile, a null or non-numeric user id throws here, so cb gets an
            // error and no request is sent.
            info.userid = Long.parseLong(UserCenter.getInstance().getUserId());
            info.path = dst;
            info.name = entity.taskInfo.name;

            {// 移除小于15K且不满足isVideoFile的子文件
                // The iterator removes items from entity.taskInfo.subList itself, so the caller's
                // entity is changed by this call, and calling twice with the same entity filters
                // an already filtered list.
                Iterator<BTItem> iterator = entity.taskInfo.subList.iterator();
                while (iterator.hasNext()) {
                    final BTItem it = iterator.next();
                    // A 10,000-byte text file is removed, a 10,000-byte video is kept, a
                    // 15,360-byte file of any kind is kept, and an item with a negative size is
                    // kept because the first test fails.
                    if (it.size >= 0 && it.size < 15 * 1024 && !FileTypeUtil.isVideo(it.name)) {
                        iterator.remove();
                    }
                }
            }

            // 通过for循环创建btSub
            info.btSub = new ArrayList<Integer>();
            // The order of btSub follows the order of the filtered subList.
            for (BTItem i : entity.taskInfo.subList) {
                // Only ids that survived the filter go into btSub; a non-numeric id throws
                // NumberFormatException, which the catch passes to cb, so no task is created.
                info.btSub.add(Integer.parseInt(i.id));
            }

            String _url = gson.toJson(info);
            XLLog.d(TAG, "create BT task body = " + _url);

            PostRequest request = OkGo.<String>post(ApiEndpoints.remoteDlBaseUrl + "/createBtTask" +
                    "?pid=" + device.getPeerId() +
                    "&v=2" +
                    "&ct=32")
                    .upString(_url)
                    .tag(TAG);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * >url解析
     *
     * @param url 解析地址
     * @param cb
     */
    public static void resolveUrl(String url, BaseCallBack cb) {
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

            XLLog.d(TAG, "pid = " + device.getPeerId());
            StringBuffer buffer = new StringBuffer();
            Gson gson = new Gson();

            // The JSON of UrlResolveInfo is URL-encoded as UTF-8 and the encoded text is sent as
            // the raw body, so a "{" in the JSON goes out as "%7B".
            buffer.append(URLEncoder.encode(gson.toJson(new UrlResolveInfo(url)), "utf-8"));
            String _url = buffer.toString();
            XLLog.d(TAG, "url resolve body = " + _url);

            // Unlike the other task calls this URL carries no ct parameter and uses v=1.
            PostRequest request = OkGo.<String>post(ApiEndpoints.remoteDlBaseUrl + "/urlResolve" +
                    "?pid=" + device.getPeerId() +
                    "&v=1")
                    .upString(_url)
                    .tag(TAG);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }

    }

    /**
     * >任务创建
     *
     * @param path 保存路径
     * @param link 下载链接
     * @param name 下载名称
     * @param cb
     */
    public static void createNormalTask(String path, String link, String name, BaseCallBack cb) {
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

            XLLog.d(TAG, "pid = " + device.getPeerId());
            String defaultDir;
            ArrayList<CreateTaskItemInfo> tasks;
            StringBuffer buffer = new StringBuffer();
            Gson gson = new Gson();

            // Same folder rule as the BT methods: the caller's path plus "/onecloud/tddownload".
            defaultDir = path + "/onecloud/tddownload";
            XLLog.d(TAG, "default dir = " + defaultDir);

            tasks = new ArrayList<>();
            // Only one item is put in the list, so each call creates a single task from link and
            // name.
            CreateTaskItemInfo item = new CreateTaskItemInfo();
            item.url = link;
            item.name = name;
            tasks.add(item);

            // The whole CreateTaskInfo JSON, save folder and task list together, is URL-encoded
            // before it becomes the body, the same way resolveUrl builds its body.
            buffer.append(URLEncoder.encode(gson.toJson(new CreateTaskInfo(defaultDir, tasks)), "utf-8"));
            String _url = buffer.toString();
            XLLog.d(TAG, "create normal task body = " + _url);

            PostRequest request = OkGo.<String>post(ApiEndpoints.remoteDlBaseUrl + "/createTask" +
                    "?pid=" + device.getPeerId() +
                    "&v=2" +
                    "&ct=32")
                    .upString(_url)
                    .tag(TAG);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * >批量开始任务
     *
     * @param tasks 要操作的任务列表
     * @param cb
     */
    public static void startTasks(List<TaskInfo> tasks, BaseCallBack cb) {

        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

            StringBuilder builder = new StringBuilder();
            // Each task becomes "id_state" and the pairs are joined by commas: ids 5 and 7 with
            // states 1 and 2 give "5_1,7_2". The state sent is whatever the caller's TaskInfo
            // holds at the time of the call.
            for (TaskInfo info : tasks) {
                XLLog.d(TAG, "id = " + info.id + ", status = " + info.state);
                builder.append(info.id).append("_").append(info.state).append(",");
            }
            // An empty list leaves the builder empty; the trailing comma is only removed when
            // present, so the request is still sent with an empty tasks value and cb is called.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            String _tasks = builder.toString();

            // The tasks string goes into the query as built, with no URL encoding, so ids and
            // states are sent exactly as their string forms.
            GetRequest request = OkGo.<String>get(ApiEndpoints.remoteDlBaseUrl + "/start"
                    + "?pid=" + device.getPeerId()
                    + "&v=1&ct=32"
                    + "&tasks=" + _tasks)
                    .tag(TAG);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * >批量删除任务
     *
     * @param tasks      要操作的任务列表
     * @param deleteFile true表示同时删除服务器文件
     * @param cb
     */
    public static void deleteTasks(List<TaskInfo> tasks, boolean deleteFile, BaseCallBack cb) {
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

            StringBuilder builder = new StringBuilder();
            // Builds the same comma-joined "id_state" list as startTasks.
            for (TaskInfo info : tasks) {
                XLLog.d(TAG, "id = " + info.id + ", status = " + info.state);
                builder.append(info.id).append("_").append(info.state).append(",");
            }
            // An empty list is sent with an empty tasks value, as in startTasks.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            String _tasks = builder.toString();

            // deleteFile is written as the text "true" or "false", and recycleTask is always sent
            // as false whatever the caller passes.
            GetRequest request = OkGo.<String>get(ApiEndpoints.remoteDlBaseUrl + "/del"
                    + "?pid=" + device.getPeerId()
                    + "&v=1"
                    + "&ct=32"
                    + "&tasks=" + _tasks
                    + "&deleteFile=" + deleteFile
                    + "&recycleTask=" + false)
                    .tag(TAG);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * >用户登录接口
     */
    public static void login(BaseCallBack cb) {
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

            // Sends only the device's peer id with v=1 and ct=32; the user id from UserCenter used
            // by the BT methods is not sent.
            GetRequest request = OkGo.<String>get(ApiEndpoints.remoteDlBaseUrl + "/login"
                    + "?pid=" + device.getPeerId()
                    + "&v=1&ct=32")
                    .tag(TAG);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * >批量暂停任务
     *
     * @param tasks 要操作的任务列表
     * @param cb
     */
    public static void pauseTasks(List<TaskInfo> tasks, BaseCallBack cb) {

        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

            StringBuilder builder = new StringBuilder();
            // Builds the same comma-joined "id_state" list as startTasks and deleteTasks.
            for (TaskInfo info : tasks) {
                XLLog.d(TAG, "id = " + info.id + ", status = " + info.state);
                builder.append(info.id).append("_").append(info.state).append(",");
            }
            // An empty list is sent with an empty tasks value, as in startTasks.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            String _tasks = builder.toString();

            // Same request shape as startTasks, sent to the pause path instead of the start path.
            GetRequest request = OkGo.<String>get(ApiEndpoints.remoteDlBaseUrl + "/pause"
                    + "?pid=" + device.getPeerId()
                    + "&v=1&ct=32"
                    + "&tasks=" + _tasks)
                    .tag(TAG);
            request.execute(cb);
        } catch (Exception e) {
            e.printStackTrace();
            CloudAddCollectionRequest.notifyError(cb, e);
        }
    }

    /**
     * Adds five response fields, each with a getter and setter, to BaseResponse; no method in this
     * class builds or reads one.
     */
    public static class BTTaskResponse extends BaseResponse {
        /**
         * Kept as an int, so its default is 0 whenever nothing sets it.
         */
        private int rtn;
        private String taskid;
        private String url;
        private String name;
        private String msg;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public int getRtn() {
            return rtn;
        }

        public void setRtn(int rtn) {
            this.rtn = rtn;
        }

        public String getTaskid() {
            return taskid;
        }

        public void setTaskid(String taskid) {
            this.taskid = taskid;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
