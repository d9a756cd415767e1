/*
 * Builds VodPlayerParams for each way a video can start: cloud JSON, a local file path, a
 * VodProtocolBaseRequest, a single web URL, or a web episode-list JSON. Each builder makes a fresh
 * VodPlayerParams, sets the source type, fills one or more EpisodeInfo objects and adds them with
 * addEpisode. The web-list parser reads each epList entry's dataList into either one direct URL or
 * a list of sliced segments. It also reads an optional resourceData block into per-episode
 * resource entries.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cyvolio.yueyangvod.utils.StringUtil;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.yueyangvod.vodplayer.protocol.VodProtocolBaseRequest;
import com.cyvolio.yueyangvod.vodplayer.protocol.VodProtocolManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开始播放时参数 工厂类
 */
public final class VodPlayerParamFactory {
	private final static String TAG = VodPlayerParamFactory.class.getName();

	private final static String JSON_KEY_MSG = "msg";
	private final static String JSON_KEY_RET = "ret";
	private final static String JSON_KEY_RESP ="resp";
	private final static String JSON_KEY_EPLIST = "epList";
	private final static String JSON_KEY_TAG = "tag";
	private final static String JSON_KEY_ID = "id";
	private final static String JSON_KEY_TITLE = "title";
	private final static String JSON_KEY_VOD_TYPE = "vodType";
	private final static String JSON_KEY_SLICED = "sliced";
	private final static String JSON_KEY_DATA_LIST = "dataList";
	private final static String JSON_KEY_URL = "url";
	private final static String JSON_KEY_DURATION = "duration";
	private final static String JSON_KEY_HAVENEXT = "havenext";
	private final static String JSON_KEY_HAVEPREV = "haveprev";
	private final static String JSON_KEY_CID = "cid";
	private final static String JSON_KEY_GCID = "gcid";
	private final static String JSON_KEY_FILE_SIZE = "file_size";
	private final static String JSON_KEY_REMAIN_TIME = "remain_time";
	private final static String JSON_KEY_STATE = "state";
	private final static String JSON_KEY_SCID = "scid";
	private final static String JSON_KEY_TRANS_STATE = "trans_state";
	private final static String JSON_KEY_VOD_URL = "vod_url";

	private final static String JSON_KEY_REF_URL = "refUrl";
	private final static String JSON_KEY_SOURCE_URL = "sourceUrl";

	private final static String JSON_KEY_RESOURCEDATA = "resourceData";

	private final static String JSON_KEY_SRC_INFO = "src_info";

	private final static String JSON_KEY_HAS_SUBTITLE = "has_subtitle";
	private final static String JSON_KEY_PLAY_URL = "play_url";
	private final static String JSON_KEY_VOD_INFO_URL = "vod_url";
	private final static String JSON_KEY_TRANS_STATE_VOD_INFO_LIST = "vodinfolist";
	private final static String JSON_KEY_VOD_INFO_TYPE = "type";
	private final static String JSON_KEY_VOD_INFO_QUALITY = "quality";
	private final static String JSON_KEY_VOD_INFO_TOTAL_PEERS = "total_peers";
	private final static String JSON_KEY_PLAY_TYPE = "play_type";
	private final static String JSON_KEY_SPEC_ID = "spec_id";
	/** 0表示未播放完, 1表示已播放完 */
	private final static String JSON_KEY_RESOURCEDATA_FINISHED = "finished";
	private final static String JSON_KEY_RESOURCEDATA_DOWN = "down";
	private final static String JSON_KEY_RESOURCEDATA_NAME = "name";
	private final static String JSON_KEY_RESOURCEDATA_LIST = "list";

	/**
	 * 根据给定的超级会员播放云端资源json 返回 VodPlayerParams. url 字段必须有 title 字段可选
	 *
	 * @param jsonWaitForParse
	 * @return
	 */
	public static VodPlayerParams getParamFromCloud(String jsonWaitForParse){
		String title=null,cid=null,gcid=null,url=null;
		long file_size=0;
		// If parsing fails, the fields keep their defaults (null strings, size 0) and a
		// one-episode params object is still returned.
		try{
			final JSONObject jsonObj = new JSONObject(jsonWaitForParse);
			title = jsonObj.optString(JSON_KEY_TITLE);
			cid = jsonObj.optString(JSON_KEY_CID);
			gcid = jsonObj.optString(JSON_KEY_GCID);
			url = jsonObj.optString(JSON_KEY_URL);
			file_size = jsonObj.optLong(JSON_KEY_FILE_SIZE);
		}catch(JSONException e){
			XLLogVod.e(TAG, "func startVodPlayFromWeb : catched JSONException");
		}
		final VodPlayerParams playParams = new VodPlayerParams();
		final EpisodeInfo episodeInfo = new EpisodeInfo();
		episodeInfo.mCID = cid;
		episodeInfo.mDurationStr = null;
		episodeInfo.mFileSize = file_size;
		episodeInfo.mGCID = gcid;
		episodeInfo.mUrl = url;
		episodeInfo.mTitle = title;
		// Cloud playback always uses vod type 1, flv format and the normal source type.
		episodeInfo.mVodType = 1;
		episodeInfo.mVodVideoFormat = VodProtocolManager.VodVideoFormat.flv;
		playParams.mVodSourceType = VodProtocolManager.VodSourceType.normal;
		playParams.addEpisode(episodeInfo);
		return playParams;
	}

	/**
	 * 获得本地播放参数
	 *
	 * @param url 本地文件路径
	 * @param isSystemVodPlayerVideoFile true 为系统视频文件, false 为应用内视频文件
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public static VodPlayerParams getParamFromLocalPath(String url, boolean isSystemVodPlayerVideoFile) {
		final VodPlayerParams playParams = new VodPlayerParams();
		final EpisodeInfo episodeInfo = new EpisodeInfo();
		if(isSystemVodPlayerVideoFile){
			playParams.mVodSourceType = VodProtocolManager.VodSourceType.local_system;
		}else{
			playParams.mVodSourceType = VodProtocolManager.VodSourceType.local_appinner;
		}
		// The check lowercases and trims, so "/sdcard/A.MP4 " counts as mp4; a null, empty or
		// other path falls back to flv.
		if(!TextUtils.isEmpty(url) && url.toLowerCase().trim().endsWith(".mp4")){
			episodeInfo.mVodVideoFormat = VodProtocolManager.VodVideoFormat.mp4;
		}else{
			episodeInfo.mVodVideoFormat = VodProtocolManager.VodVideoFormat.flv;
		}
		episodeInfo.mUrl =url;
		// The title is the whole path string as given.
		episodeInfo.mTitle =url;
		playParams.addEpisode(episodeInfo);
		return playParams;
	}

	/**
	 * 根据传入VodProtocolBaseRequest的值，对多个参数赋值，并返回赋值后的playParams
	 * @param vodProtocolBaseRequest 包含播发需要信息
	 * @return
	 */
	public static VodPlayerParams getParamFromVodProtocolBaseRequest(VodProtocolBaseRequest vodProtocolBaseRequest) {
		VodPlayerParams playParams = null;
		// A null request yields null rather than empty params.
		if(null != vodProtocolBaseRequest){
			playParams = new VodPlayerParams();
			final EpisodeInfo episodeInfo = new EpisodeInfo();
			// CID, GCID and size are copied only together, and only when both ids are non-empty
			// and size is positive; otherwise they stay at EpisodeInfo's defaults.
			if(!TextUtils.isEmpty(vodProtocolBaseRequest.getCID()) && !TextUtils.isEmpty(vodProtocolBaseRequest.getGCID())
					&& vodProtocolBaseRequest.getFileSize() > 0){
				episodeInfo.mCID = vodProtocolBaseRequest.getCID();
				episodeInfo.mGCID = vodProtocolBaseRequest.getGCID();
				episodeInfo.mFileSize = vodProtocolBaseRequest.getFileSize();
			}
			episodeInfo.mDurationStr = null;
			episodeInfo.mUrl = vodProtocolBaseRequest.getUrl();
			episodeInfo.mTitle = vodProtocolBaseRequest.getTitle();
			episodeInfo.mVodType = vodProtocolBaseRequest.getVodType();
			episodeInfo.mVodVideoFormat = vodProtocolBaseRequest.getVodVideoFormat();
			playParams.mVodSourceType = vodProtocolBaseRequest.getVodSourceType();
			playParams.addEpisode(episodeInfo);
		}
		return playParams;

	}

	/** 获取从网页截取的单个url参数
	 *
	 * @param url 视频链接
	 * @return vod播放参数
	 */
	public static VodPlayerParams getParamMultiPlayFromNetwork(String url){
		final VodPlayerParams VodPlayerParams = new VodPlayerParams();
		final EpisodeInfo episodeInfo = new EpisodeInfo();
		VodPlayerParams.mVodSourceType = VodProtocolManager.VodSourceType.webpage;
		episodeInfo.mVodVideoFormat = VodProtocolManager.VodVideoFormat.flv;
		episodeInfo.mUrl = url;
		// The title comes from StringUtil.parseFileName, and the episode is marked sliced.
		episodeInfo.mTitle = StringUtil.parseFileName(url);
		episodeInfo.mSliced = true;
		VodPlayerParams.addEpisode(episodeInfo);
		return VodPlayerParams;
	}

	/** 将获取播放参数返回的 json 解析成 VodPlayerParams
	 *
	 * @param jsonWaitForParse 播放参数 json
	 * @return 成功返回 vod播放参数, 失败 返回 null
	 */
	public static VodPlayerParams getParamMultiPlayFromWeb(String jsonWaitForParse){
		// Null or empty input returns null before any parsing.
		if(	TextUtils.isEmpty(jsonWaitForParse) ){
			return null;
		}

		final VodPlayerParams playParams = new VodPlayerParams();
		playParams.mVodSourceType = VodProtocolManager.VodSourceType.webpage;
		playParams.mCurEP = 0;
		try {
			final JSONObject jsonObj = new JSONObject(jsonWaitForParse);
			playParams.mSourceUrl = jsonObj.optString(JSON_KEY_SOURCE_URL);

			final JSONArray epListJsonArray = jsonObj.optJSONArray(JSON_KEY_EPLIST);
			// instanceof is false for null, so a missing or non-array epList returns params
			// carrying only the source URL and no episodes.
			if(!(epListJsonArray instanceof JSONArray)){
				return playParams;
			}

			for(int indexOfEpList = 0; indexOfEpList < epListJsonArray.length(); indexOfEpList++){
				final JSONObject epJsonObj = epListJsonArray.optJSONObject(indexOfEpList);
				// optJSONObject returns null for entries that are not objects, and such entries
				// are skipped.
				if(!(epJsonObj instanceof JSONObject)){
					continue;
				}

				final EpisodeInfo episodeInfo = new EpisodeInfo();
				{
					episodeInfo.mTitle = epJsonObj.optString(JSON_KEY_TITLE);
					episodeInfo.mID = epJsonObj.optString(JSON_KEY_ID);
					episodeInfo.mTag = epJsonObj.optString(JSON_KEY_TAG);
					episodeInfo.mVodType = epJsonObj.optInt(JSON_KEY_VOD_TYPE);
					episodeInfo.mSliced = epJsonObj.optBoolean(JSON_KEY_SLICED);
					episodeInfo.mHaveNext = epJsonObj.optBoolean(JSON_KEY_HAVENEXT);
					episodeInfo.mHavePrev = epJsonObj.optBoolean(JSON_KEY_HAVEPREV);
					episodeInfo.mVodVideoFormat = VodProtocolManager.VodVideoFormat.flv;
					final JSONArray dataListJsonArray = epJsonObj.optJSONArray(JSON_KEY_DATA_LIST);
					if(dataListJsonArray != null){
						// Only an unsliced episode with exactly one dataList entry plays that
						// entry's URL directly. Otherwise refUrl becomes the URL and every entry
						// becomes a sliced segment; for example, unsliced with 3 entries gives a
						// 3-item sliced list.
						if(!episodeInfo.mSliced && dataListJsonArray.length() == 1){
							// getJSONObject throws JSONException when the entry is not an object,
							// and that throw makes the whole method return null.
							episodeInfo.mUrl = dataListJsonArray.getJSONObject(0).optString(JSON_KEY_URL);
						}else{
							episodeInfo.mUrl = epJsonObj.optString(JSON_KEY_REF_URL);
							episodeInfo.mSlicedUrlList = new ArrayList<EpisodeInfo.SlicedUrlInfo>();
							for(int indexOfSlicedUrlInDataList = 0;
									indexOfSlicedUrlInDataList < dataListJsonArray.length();
									indexOfSlicedUrlInDataList++){
								// Here too getJSONObject throws instead of returning null for a
								// non-object entry, so such an entry ends the parse with null.
								final JSONObject dataListJsonObj = dataListJsonArray.getJSONObject(indexOfSlicedUrlInDataList);
								if(!(dataListJsonObj instanceof JSONObject)){
									continue;
								}

								final EpisodeInfo.SlicedUrlInfo slicedUrlInfo = new EpisodeInfo.SlicedUrlInfo();
								slicedUrlInfo.mSlicedUrl = dataListJsonObj.optString(JSON_KEY_URL);
								slicedUrlInfo.mSlicedDuration = dataListJsonObj.optInt(JSON_KEY_DURATION);
								episodeInfo.mSlicedUrlList.add(slicedUrlInfo);
							}
						}
					}
					{
						final JSONObject resourceDataJsonArrayObj = epJsonObj.optJSONObject(JSON_KEY_RESOURCEDATA);
						if(resourceDataJsonArrayObj != null){
							final String resFinished = resourceDataJsonArrayObj.optString(JSON_KEY_RESOURCEDATA_FINISHED);
							final String resTitle = resourceDataJsonArrayObj.optString(JSON_KEY_TITLE);
							// Only the exact string "0" means unfinished; a missing key gives
							// optString's empty string, which is marked finished.
							if(resFinished != null && resFinished.equals("0")){
								episodeInfo.mIsFinished = false;
							}else{
								episodeInfo.mIsFinished = true;
							}
							final JSONArray resourceDataListJsonArray = resourceDataJsonArrayObj.optJSONArray(JSON_KEY_RESOURCEDATA_LIST);
							if(resourceDataListJsonArray != null){
								for(int resDataListIndex = 0; resDataListIndex < resourceDataListJsonArray.length(); resDataListIndex++){
									final JSONObject oneResourceJsonObj = resourceDataListJsonArray.getJSONObject(resDataListIndex);
									if(oneResourceJsonObj != null){
										final EpisodeInfo.SingleResourceData singleResDataInList = new EpisodeInfo.SingleResourceData();
										singleResDataInList.mName = oneResourceJsonObj.optString(JSON_KEY_RESOURCEDATA_NAME);
										singleResDataInList.mUrl = oneResourceJsonObj.optString(JSON_KEY_RESOURCEDATA_DOWN);
										// A name made only of digits gets the resource title as a
										// prefix: title "Show" and name "12" give "Show-12".
										if(resTitle != null && TextUtils.isDigitsOnly(singleResDataInList.mName)){
											singleResDataInList.mName = resTitle + "-" + singleResDataInList.mName;
										}
										episodeInfo.addOneResourceData(singleResDataInList);
									}
								}
							}
						}
					}
					// Each object entry is added even when no URL was found for it.
					playParams.addEpisode(episodeInfo);
				}
			}

		} catch (JSONException e) {
			// Any JSONException throws away the episodes parsed so far.
			e.printStackTrace();
			return null;
		}
		return playParams;
	}

}
