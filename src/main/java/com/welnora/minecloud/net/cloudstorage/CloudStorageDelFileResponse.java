/*
 * Gson target for the delete-files reply: a return code, a message and a list of per-path task
 * items.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.PathUtils;

import java.util.List;

public class CloudStorageDelFileResponse extends BaseResponse {

    public int rtn;
    public String msg;
    public List<CloudStorageDelFileItemInfo> tasks;

    public class CloudStorageDelFileItemInfo extends BaseJavaBean {
        /**
         * <code>task_id任务id</code>
         */
        public String task_id;
        /**
         * <code>dir删除文件目录</code>
         */
        public String dir;
        /**
         * <code>reason原因</code>
         */
        public String reason;

        /**
         * Returns dir through PathUtils.toDisplayPath on each call; the field keeps the value as
         * received.
         */
        public String getDir() {
            return PathUtils.toDisplayPath(dir);
        }
    }

}
