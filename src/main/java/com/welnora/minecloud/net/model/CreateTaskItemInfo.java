/*
 * Gson body item for creating one download task: its URL, name, size and extra settings in
 * ext_json.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

public class CreateTaskItemInfo extends BaseResponse {
    public String url;
    public String name;
    public long filesize;
    public ExtJsonInfo ext_json;
}
