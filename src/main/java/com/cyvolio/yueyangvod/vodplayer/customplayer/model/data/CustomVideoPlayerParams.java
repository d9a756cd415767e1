/*
 * Holds what the custom player needs to play a title: an ordered episode list, the index of the
 * current episode (mCurEP) and a source page link. It is Serializable, so it can be passed between
 * components. Callers fill the list with addEpisode. Then getCurrentEpisode, getNextEpisode and
 * changeEpisodeBySizeType read or move mCurEP against that list. clearEpisodes resets both the
 * list and the index together.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.model.data;

import com.cyvolio.yueyangvod.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.yueyangvod.vodplayer.protocol.VodProtocolManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomVideoPlayerParams implements Serializable {
	private static final long serialVersionUID = -2170689140761667598L;
	
	private final List<EpisodeInfo> mEpisodeInfoList = new ArrayList<EpisodeInfo>();
	public VodProtocolManager.VodSourceType mVodSourceType;
	/** 当前播放的集数 */
	public int mCurEP = 0;
	/** 源页面的链接 */
	public String mSourceUrl = null;
	
	public static CustomVideoPlayerParams newInstance(String sourceUrl) {
		CustomVideoPlayerParams params = new CustomVideoPlayerParams();
		params.mVodSourceType = VodProtocolManager.VodSourceType.webpage;
		return params;
	}
	
	public void addEpisode(EpisodeInfo episode) {
		mEpisodeInfoList.add(episode);
	}
	
	/**
	 * 根据sizeType切换清晰度
	 * @param sizeType 清晰度类型
	 * @return 不存在sizeType 返回最后一项, 列表为空时返回null
	 */
	public EpisodeInfo changeEpisodeBySizeType(int sizeType) {
		// When no entry matches, the loop ends holding the last item, but mCurEP is left
		// unchanged. The returned episode can then differ from getCurrentEpisode.
		EpisodeInfo episode = null;
		for (int i = 0; i < mEpisodeInfoList.size(); i++) {
			episode = mEpisodeInfoList.get(i);
			if (episode.mSizeType == sizeType) {
				mCurEP = i;
				break;
			}
		}
		return episode;
	}
	
	public void clearEpisodes() {
		mEpisodeInfoList.clear();
		// The index is reset along with the list, so a later getCurrentEpisode returns null
		// instead of reading a stale position.
		mCurEP = 0;
	}
	
	public EpisodeInfo getCurrentEpisode() {
		// mCurEP is public and can be set to any value. The range check makes an empty list or an
		// out-of-range index return null instead of throwing.
		return mCurEP >=0 && mCurEP < mEpisodeInfoList.size() 
				? mEpisodeInfoList.get(mCurEP) : null;
	}
	
	/** 获取总集数 */
	public int getEpisodeCount() {
		return mEpisodeInfoList.size();
	}

	/** 播放下一集.. */
	public EpisodeInfo getNextEpisode() {
		EpisodeInfo episode = null;
		// The code advances first and rolls back if the new index is past the end. With 3 episodes
		// and mCurEP 2, it tries 3, returns to 2 and returns null, so the index never leaves the
		// list.
		mCurEP++;				
		if (mCurEP >=0 && mCurEP < mEpisodeInfoList.size()) {
			episode = mEpisodeInfoList.get(mCurEP);
		} else {
			mCurEP--;
		}
		return episode;
	}

}
