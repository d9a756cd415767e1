/*
 * Fields of one BT task: infohash, user id, name and path; btSub and localfile start empty, never
 * null.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class BTTaskInfo extends BaseResponse {
    public String infohash;
    public long userid;
    public String name;
    public String path;
    public List<Integer> btSub = new ArrayList<>();
    public String localfile = "";
}
