/*
 * Holds the SMS-code request reply, whose data may carry a pop-up frame with a title, body, code
 * and two button labels.
 */
package com.welnora.minecloud.net.account;

import com.welnora.minecloud.net.BaseResponse;

/**
 * 手机短信验证码请求数据模型
 * 
 *
 */
public class GetSmsCodeResponse extends BaseResponse {
	public int iRet;
	public String sMsg;
	public GetSmsCodeData data;

	public class GetSmsCodeData extends BaseResponse{
		public PopFrame pop_frame; //弹窗
	}

	public class PopFrame extends BaseResponse{
		public String title;
		public String body;
		public int code;
		public String button1; //按钮1
		public String button2; //按钮2
	}
}
