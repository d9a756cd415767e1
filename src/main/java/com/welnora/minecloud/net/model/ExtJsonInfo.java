/*
 * Extra settings sent with a new task item: a cookie and an autoname flag.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

public class ExtJsonInfo extends BaseResponse {
    public String cookie;
    public int autoname;
}
