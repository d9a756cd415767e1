/*
 * Holds the player view and a video model chosen by action type, and passes next/previous lookups,
 * loop loading and played-state updates on to that model. Only ACTION_TYPE_MAINPAGE_LOOP creates a
 * model in the constructor; the other types start with none until loadVideoList installs a
 * CustomVideoModel. While the model is null, every method returns null or does nothing.
 * Category-level navigation and loop loading work only with a MainPageVideoModel and return null
 * or do nothing for any other model.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.support.v4.app.Fragment;

import com.cyvolio.yueyangvod.vod.ui.VodContentFragment;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.OnVodInfoListener;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.CustomVideoModel;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.ICustomVideoModel;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.MainPageVideoModel;
import com.cyvolio.yueyangvod.vodplayer.customplayer.model.data.CustomVideoData;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;

public class CustomVideoPlayerPresenter {
    private final String TAG = CustomVideoPlayerPresenter.class.getName();

    private ICustomVideoView    mView;
    private ICustomVideoModel mModule;
    private int						mActionType;

    public static final int    ACTION_TYPE_MAINPAGE_LOOP    = 0;    // 首页轮询
    public static final int    ACTION_TYPE_VIDEO_LIST        = 1;    // 视频列表
    public static final int    ACTION_TYPE_SINGLE_VIDEO    = 2;    // 单个视频

    public CustomVideoPlayerPresenter(ICustomVideoView view, int actionType) {
        mView = view;
        mActionType = actionType;
        // Only the main-page loop type sets a model here; types 1 and 2 leave mModule null.
        switch (mActionType) {
            case ACTION_TYPE_MAINPAGE_LOOP:
                mModule = new MainPageVideoModel();
                break;
        }
    }

    public CustomVideoData getNextVideo() {
        if(mModule != null) {
            return mModule.getNextVideo();
        }
        return null;
    }

    public CustomVideoData getNextVideoInNextCategory() {
        if(mModule != null && mModule instanceof MainPageVideoModel) {
            return ((MainPageVideoModel)mModule).getNextVideoInNextCategory();
        }
        return null;
    }

    public CustomVideoData getPreVideo() {
        if(mModule != null) {
            return mModule.getPreVideo();
        }
        return null;
    }

    public CustomVideoData getPreVideoInNextCategory() {
        if(mModule != null && mModule instanceof MainPageVideoModel) {
            return ((MainPageVideoModel)mModule).getPreVideoInNextCategory();
        }
        return null;
    }

    public void loadMainPageVideoLoop(OnVodInfoListener listener) {
        if(mModule != null && mModule instanceof MainPageVideoModel) {
            ((MainPageVideoModel)mModule).loadVideoLoop(listener);
        }
    }

    /**
     * Swaps in a CustomVideoModel built on the given fragment, replacing any existing model, then
     * asks the view to add its extra info; null or any other fragment type leaves everything
     * unchanged.
     */
    public void loadVideoList(Fragment fg) {
        if(fg == null || fg instanceof VodContentFragment == false) {
            return;
        }
        mModule = new CustomVideoModel((VodContentFragment)fg);
        if(mView != null) {
            mView.addExtraVideoInfo();
        }
    }

    public void updateVideoPlayed(UpdateUserVideoPlayedCallback callbak) {
        if(mModule != null) {
            mModule.updateVideoPlayed(callbak);
        }
    }
}
