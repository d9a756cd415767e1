/*
 * Holds the user-agreement check reply, which IsNeedShowRequest fills from the response body with
 * Gson.
 */
package com.welnora.minecloud.net.account;

import com.welnora.minecloud.net.BaseResponse;

/**
 * 用户协议检查结果数据模型
 *
 */
public final class CheckUserAgreementResponse extends BaseResponse {

	public int iRet;
	public String sMsg;
	public CheckUserAgreementData data;

	public class CheckUserAgreementData extends BaseResponse {

		public int need_show; //值 1 更新版本号， 值 0 和字段不存在不更新
		public int protocol_version;
		public String url;
	}
}
