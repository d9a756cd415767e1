package com.welnora.minecloud.net.account;

import com.welnora.minecloud.net.BaseResponse;

/**
 * 服务器返回的推荐更新回包
 * 
 *
 */
public class RecommendUpdateResponse extends BaseResponse {
	/** 返回码 */		
	public int iRet;
	/** 错误码提示 */		
	public String sMsg;
	/** 数据*/
	public UpdateInfo data;
	
	public class UpdateInfo extends BaseResponse {
	    /**
	     * These are the values of download_url_type. If that field is absent, Gson leaves 0, which
	     * matches neither constant.
	     */
	    public static final int URL_TYPE_FILE = 1; // 文件路径
	    public static final int URL_TYPE_BROWSER = 2; // 跳转到浏览器

	    public int update_flag; // 0：最新版本;1:建议更新; 2:强制更新
        public String md5code; // MD5码（如果是URL，此字段为空）
        public String update_log; // 新版本说明
        public String download_url; // （ url 如果以http等开头则为链接，跳转系统浏览器，否则为文件路径，客户端下载）
        public int download_url_type; // 跳转方式(1-文件路径;2-浏览器; 默认为1)
	}
}
