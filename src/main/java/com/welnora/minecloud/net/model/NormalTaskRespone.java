/*
 * Gson model of a task-operation reply: an overall rtn plus per-task entries, all behind plain
 * getters and setters.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

public class NormalTaskRespone extends BaseResponse {

    /**
     * Has no initializer, so a reply without rtn leaves 0 here. Unlike the -1 default in
     * LogReportResponse, a missing rtn therefore looks like success.
     */
    private int rtn;
    /**
     * Null when the reply has no tasks array; getTasks returns it as it is, null included.
     */
    private List<TasksBean> tasks;

    public int getRtn() {
        return rtn;
    }

    public void setRtn(int rtn) {
        this.rtn = rtn;
    }

    public List<TasksBean> getTasks() {
        return tasks;
    }

    public void setTasks(List<TasksBean> tasks) {
        this.tasks = tasks;
    }

    /**
     * One per-task entry. Any field the reply omits keeps its Java default, 0 or null, and id and
     * taskid are mapped from separate reply fields.
     */
    public static class TasksBean extends BaseResponse {
        private int id;
        private String msg;
        private String name;
        private int result;
        private int taskid;
        private String url;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public int getTaskid() {
            return taskid;
        }

        public void setTaskid(int taskid) {
            this.taskid = taskid;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
