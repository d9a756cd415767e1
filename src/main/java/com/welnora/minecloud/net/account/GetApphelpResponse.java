/*
 * Holds a reply code, message and the count of unread help items.
 */
package com.welnora.minecloud.net.account;

import com.welnora.minecloud.net.BaseResponse;

/**
 * 帮助信息未读数回包
 *
 * 
 */
public class GetApphelpResponse extends BaseResponse {

	public int iRet;
	public String sMsg;
	public int unread;
	
}
