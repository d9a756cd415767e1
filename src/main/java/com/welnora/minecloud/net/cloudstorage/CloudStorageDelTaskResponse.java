/*
 * Gson target for the delete-tasks reply: rtn and msg, plus task items that each hold a task_id
 * and a reason.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

public class CloudStorageDelTaskResponse extends BaseResponse {

    public int rtn;
    public String msg;
    public List<CloudStorageDelTaskItemInfo> tasks;

    public class CloudStorageDelTaskItemInfo extends BaseJavaBean {
        /**
         * <code>task_id任务ID</code>
         */
        public String task_id;
        /**
         * <code>reason存在原因</code>
         */
        public String reason;
    }

}
