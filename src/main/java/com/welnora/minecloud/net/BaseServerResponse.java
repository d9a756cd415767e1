/*
 * Carries both the rtn and msg pair and the iRet and sMsg pair, so one bean can be read from
 * either reply style. Both codes start at -1, so BaseServerCallBack treats the bean as a success
 * only when the reply sets one of them to 0.
 */
package com.welnora.minecloud.net;

import com.google.gson.Gson;
import com.welnora.minecloud.base.BaseJavaBean;

import java.io.Serializable;

public class BaseServerResponse extends BaseJavaBean implements Serializable {
	//公共部分
	private int rtn = -1;
	private String msg;
	private int iRet = -1; //旧服务器会用到
	private String sMsg; //旧服务器会用到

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

	public int getiRet() {
		return iRet;
	}

	public void setiRet(int iRet) {
		this.iRet = iRet;
	}

	public String getsMsg() {
		return sMsg;
	}

	public void setsMsg(String sMsg) {
		this.sMsg = sMsg;
	}

	@Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
