package com.cyvolio.yueyangvod.vodplayer.protocol;

/**
 * 点播协议相关的消息常量与类型定义
 * 
 */
public class VodProtocolManager {

	private static final String TAG = VodProtocolManager.class.getSimpleName();

	/** Message 的 Bundle key，取得播放 url 协议结果 **/
	public static final String BUNDLE_KEY_VOD_URL_DATA = "bundle_key_vod_url_data";
	/** Message 的 Bundle key，取得能否点播信息 **/
	public static final String BUNDLE_KEY_CAN_VOD_INFO = "bundle_key_can_vod_info";
	/** Message 的 Bundle key，取得批量检测状态是否识别协议结果 **/
	public static final String BUNDLE_KEY_VOD_BATCH_INFO = "bundle_key_vod_batch_info";

	/** 获得播放 url 消息返回值 **/
	public static final int MSG_OBTAINED_VOD_URL_INFO = 100;
	/** 获得能否点播消息返回值 **/
	public static final int MSG_OBTAINED_CAN_VOD_INFO = 101;
	/** 获得批量检测状态是否识别协议消息返回值 **/
	public static final int MSG_OBTAINED_VOD_BATCH_INFO = 102;

	private static VodProtocolManager mInstance = null;

	/** 点播流程所定义的类型 **/
	public final static int VOD_SECTION_TYPE_TEL = 0;
	public final static int VOD_SECTION_TYPE_CNC = 1;
	public final static int VOD_SECTION_TYPE_SMALL_SP = 10;

	/** 点播结果内容的格式 **/
	public final static int VIDEO_FORMAT_FLV = 0;
	public final static int VIDEO_FORMAT_MP4 = 2;

	/**
	 * 点播源的类型
	 * 
	 * <br>
	 * 0 = normal <br>
	 * 1 = local app inner <br>
	 * 2 = local system <br>
	 * 3 = webpage
	 * 
	 */
    public enum VodSourceType {
		normal, local_appinner, local_system, webpage, lixian, cloudlist, vod_history,
	}
	
	/**
	 * 点播流程的类型
	 * 
	 * tel,cnc,small_sp
	 * 三个选项
	 * 
	 */
    public enum VodSectionType {
		tel,cnc,small_sp
	} 
	
    public enum VodVideoFormat {
		flv,mp4
	}

}
