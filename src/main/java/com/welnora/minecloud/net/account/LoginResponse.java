package com.welnora.minecloud.net.account;

import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.net.BaseResponse;

/**
 * 服务器返回的登录回包
 * 
 *
 */
public class LoginResponse extends BaseResponse {
	/** 返回码 */		
	public int iRet;
	/** 错误码提示 */		
	public String sMsg;
	/** 数据*/
	public UserInfo data;
}
