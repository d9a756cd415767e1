/*
 * Holds the rtn code and msg text shared by device replies. rtn starts at -1, so a body without
 * rtn parses as an error rather than as success.
 */
package com.welnora.minecloud.device.protocol;

import com.google.gson.Gson;
import com.welnora.minecloud.base.BaseJavaBean;

import java.io.Serializable;

public class BaseDeviceResponse extends BaseJavaBean implements Serializable {
	//公共部分
	private int rtn = -1;
	private String msg;
    public int getRtn() {
        return rtn;
    }

    public void setRtn(int rtn) {
        this.rtn = rtn;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
