/*
 * Serializable holder of the episode list and the current episode index used by the player. mCurEP
 * indexes mEpisodeInfoList; the getters check it against the list size and return null when it is
 * out of range. changeEpisodeBySizeType and getNextEpisode move the index, and clearEpisodes
 * resets it to 0.
 */
package com.cyvolio.yueyangvod.vodplayer;

import com.cyvolio.yueyangvod.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.yueyangvod.vodplayer.protocol.VodProtocolManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放参数定义
 */
public class VodPlayerParams implements Serializable {
    private static final long serialVersionUID = 2023779537672018453L;

    /** 当前播放的集数序号 0 为第一集 默认为 0 */
    public int mCurEP = 0;
    /** 正在播放的源 的链接. */
    public String mSourceUrl = null;
	/** 视频数据源类型 */
	public VodProtocolManager.VodSourceType mVodSourceType;
	
    /**   所有可播放集数的参数  */
    private final List<EpisodeInfo> mEpisodeInfoList = new ArrayList<EpisodeInfo>();

    /**
     * 添加播放一集的参数
     * @param episodeInfo
     */
    public void addEpisode(EpisodeInfo episodeInfo){
        mEpisodeInfoList.add(episodeInfo);
    }

    /**
     * Scans in order, and the first episode whose mSizeType matches sets mCurEP. With no match,
     * mCurEP is unchanged but the last episode is still returned; an empty list returns null.
     */
    public EpisodeInfo changeEpisodeBySizeType(int sizeType){
        EpisodeInfo result = null;
        for(int index = 0; index <mEpisodeInfoList.size(); index++ ){
        	result = mEpisodeInfoList.get(index);
            if(result.mSizeType == sizeType){
            	mCurEP = index;
                break;
            }
        }
        return result;
    }

    /**
     * 返回所有集数的清晰度
     * @return
     */
    public int[] getSizeTypes(){
        // Array positions match episode indices.
        int[] result = new int[mEpisodeInfoList.size()];
        for(int index = 0; index < result.length; index++){
            result[index] = mEpisodeInfoList.get(index).mSizeType;
        }
        return result;
    }

    /**
     * 清除所有的参数
     */
    public void clearEpisodes(){
        mEpisodeInfoList.clear();
        mCurEP = 0;
    }

    /**
     * 获取当前播放集数的信息
     * @return
     */
    public EpisodeInfo getCurrentEpisode(){
    	EpisodeInfo result = null;
        if(mCurEP >= 0 && mCurEP < mEpisodeInfoList.size()){
        	result = mEpisodeInfoList.get(mCurEP);
        }
        return result;
    }

    /**
     * 返回总集数
     * @return
     */
    public int getEpisodeCount() {
        return mEpisodeInfoList.size();
    }

    public EpisodeInfo getNextEpisode(){
    	EpisodeInfo result = null;
    	// Advances the index, then steps it back when it passes the end, so on the last episode
    	// this returns null and mCurEP stays put.
    	mCurEP++;
        if(mCurEP >= 0 && mCurEP < mEpisodeInfoList.size()){
        	result = mEpisodeInfoList.get(mCurEP);
        }else{
        	mCurEP--;
        }
        return result;
    }
}
