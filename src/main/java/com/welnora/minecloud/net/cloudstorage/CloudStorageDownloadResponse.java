/*
 * Gson target for the download reply: rtn, msg and a list of items, each with a source path and a
 * task id.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.PathUtils;

import java.util.List;

public class CloudStorageDownloadResponse extends BaseResponse {

    public int rtn;
    public String msg;
    public List<CloudStorageDownloadItemInfo> tasks;

    public class CloudStorageDownloadItemInfo extends BaseJavaBean {
        /**
         * <code>src_path源路径</code>
         */
        public String src_path;
        /**
         * <code>task_id任务id</code>
         */
        public String task_id;

        /**
         * Returns src_path through PathUtils.toDisplayPath on each call, leaving the raw field
         * unchanged.
         */
        public String getSrc_path() {
            return PathUtils.toDisplayPath(src_path);
        }
    }

}
