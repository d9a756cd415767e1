/*
 * Response bean extending BaseResponse with two code and message pairs, msg with rtn and sMsg with
 * iRet. Both codes start at -1, so a response that never sets them reads back as -1 rather than 0.
 */
package com.welnora.minecloud.manager.bean;

import com.welnora.minecloud.net.BaseResponse;

/**
 * 默认接口的响应数据
 */
public class DefaultResponse extends BaseResponse {
    /**
     * 错误信息
     */
    private String msg;
    /**
     * 返回码
     */
    private int rtn = -1;
    /**
     * 返回值
     */
    private int iRet = -1;

    private String sMsg;

    public String getMsg() {
        return msg;
    }

    public int getRtn() {
        return rtn;
    }

    public int getiRet() {
        return iRet;
    }

    public String getsMsg() {
        return sMsg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRtn(int rtn) {
        this.rtn = rtn;
    }

    public void setiRet(int iRet) {
        this.iRet = iRet;
    }

    public void setsMsg(String sMsg) {
        this.sMsg = sMsg;
    }
}
