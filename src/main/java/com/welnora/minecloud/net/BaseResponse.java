/*
 * Base for response entities that are Serializable and turn themselves into JSON with Gson in
 * toString.
 */
package com.welnora.minecloud.net;

import com.google.gson.Gson;
import com.welnora.minecloud.base.BaseEntity;

import java.io.Serializable;

public class BaseResponse extends BaseEntity implements Serializable {

    public BaseResponse()
    {

    }
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
