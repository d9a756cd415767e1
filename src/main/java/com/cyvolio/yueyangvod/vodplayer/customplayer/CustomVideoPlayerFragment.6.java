package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.net.request.OnlineSubtitleRequest;
import com.cyvolio.yueyangvod.utils.NetHelper;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.view.NoScrollViewPager;
import com.cyvolio.yueyangvod.view.SlideSwitch;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {

    public static final String TAG = CustomVideoPlayerFragment.class.getSimpleName();

    /**
     * Time in milliseconds before the online subtitle loading is treated as timed out.
     */
    private static final int LOADING_CANCEL_SUBTITLE_TEXT_TIME = 5000;//请求在线字幕超时时间（字幕文字）

    private int mEmbeddedSubtitleSize;
    private VodManager.AppDataListener mAppDataListener;

    private CustomVideoPlayerView mVodPlayerView;
    private boolean isSubtitleUsable;
    private String mOutSubtitleName;//外挂字幕路径
    private int mCurSubtitleIndex;//显示内挂字幕的索引，取值自APlayerAndroid 中DEF_CONFIG_CURRENT_VIDEO_SUBTITLE_ID 相关的变量，默认就是0
    private String[] mSubtitleList;//内挂字幕数组
    private ListView mSubTitleListView;
    private List<OnlineSubtitleRequest.OnlineSubTitleResponse.DataBean> mSubtitleOnlineList;
    private int mOnlineSubtitleSize;//在线字幕的数量
    private VideoPlayerInfoAdapter mSubTitleAdapter;
    /**
     * 加载在线字幕时显示的loading视图
     */
    private LinearLayout mSubTitleLoadingView;
    /**
     * 字幕加载超时、字幕异常显示的文字View
     */
    private TextView mSubTitleErrorView;
    private String video_cid;
    private String file_duration;
    private String mTitle;
    /**
     * 获取字幕超时的Runnable
     */
    private Runnable mOnlineSubtitleLoadingRunnable;
    private Handler mUIHandler;
    /**
     * 下载的在线字幕任务ID
     */
    private long mSubtitleOnlineTaskID;
    /**
     * 下载的在线字幕路径
     */
    private String mSubtitleOnlinePath;
    private APlayerAndroid mAPlayer;

    private List<String> mVideoTabTitleList;//设置Tab标题
    private List<ListView> mVideoPagerViewList;//字幕和音轨
    private Activity mActivity;
    /**
     * 设置功能项的TabLayout
     */
    private TabLayout mVideoSettingTabLayout;

    private NoScrollViewPager mVideoSettingViewPager;
    private RelativeLayout mSubTitleLayout;
    private ListView mAudioTrackListView;
    private RelativeLayout mAudioTrackLayout;

    /**
     * 内部字幕开关
     */
    private SlideSwitch mSubtitleSwitch;

    private View initSettingTabView(String content, int iconResId) {
        // The view is inflated with a null parent, so the layout parameters of its root element
        // are not applied.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.vod_setting_tab_item_view, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_vod_setting_tab_item_view);
        textView.setText(content);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_vod_setting_tab_item_view);
        imageView.setImageResource(iconResId);
        return view;
    }

    /**
     * 字幕设置初始化（内挂字幕及在线字幕）
     */
    private void initSubTitleSetting() {
        if (null != mAPlayer) {
            if (TextUtils.isEmpty(mAPlayer.getConfig(501)))
                isSubtitleUsable = false;
            else
                isSubtitleUsable = Integer.parseInt(mAPlayer.getConfig(501)) > 0 ? true : false;
            mOutSubtitleName = mAPlayer.getConfig(503);//外挂字幕路径

            String subtitle = mAPlayer.getConfig(505);
            if (TextUtils.isEmpty(mAPlayer.getConfig(506)))
                mCurSubtitleIndex = 0;
            else
                mCurSubtitleIndex = Integer.parseInt(mAPlayer.getConfig(506));
            if (!TextUtils.isEmpty(subtitle)) {
                mSubtitleList = subtitle.split(";");
            }
            // mEmbeddedSubtitleSize is -1 when there is no embedded list and 0 when the list is
            // empty, so the later checks use <= 0 to treat both cases as "no embedded subtitles".
            mEmbeddedSubtitleSize = (null != mSubtitleList) ? mSubtitleList.length : -1;
            mOnlineSubtitleSize = 0;
            if (null == mSubTitleAdapter) {
                mSubTitleAdapter = new VideoPlayerInfoAdapter(mActivity, true);
            }
            // With no embedded list, null is passed for that part, so the adapter holds only
            // online entries.
            mSubTitleAdapter.setNames((null != mSubtitleList) ? Arrays.asList(mSubtitleList) : null, mSubtitleOnlineList);//设置字幕列表
            mSubTitleListView.setAdapter(mSubTitleAdapter);
            if (mEmbeddedSubtitleSize > 0) {
                //字幕加载出来了先显示列表
                mSubTitleListView.setVisibility(View.VISIBLE);
                mSubTitleErrorView.setVisibility(View.GONE);
            }
            if (NetHelper.isNetworkAvailable(mActivity.getApplicationContext())) {
                //网络OK
                XLLogVod.i(TAG, "initSubTitleSetting getOnlineSubTitle() start.....mOutSubtitleName : " + mOutSubtitleName + " , mEmbeddedSubtitleSize : " + mEmbeddedSubtitleSize);
                // The loading view is shown only when there are no embedded subtitles, so an
                // existing embedded list stays visible while the online query runs.
                mSubTitleLoadingView.setVisibility(mEmbeddedSubtitleSize <= 0 ? View.VISIBLE : View.GONE);
                // Removing any pending timeout before posting keeps repeated calls from stacking
                // several timeouts.
                mUIHandler.removeCallbacks(mOnlineSubtitleLoadingRunnable);
                mUIHandler.postDelayed(mOnlineSubtitleLoadingRunnable, LOADING_CANCEL_SUBTITLE_TEXT_TIME);
                // An empty duration is sent as 0; any other value must be a decimal number, or
                // Long.parseLong throws NumberFormatException.
                OnlineSubtitleRequest.getOnlineSubTitle(mActivity, video_cid, mTitle, TextUtils.isEmpty(file_duration) ? 0 : Long.parseLong(file_duration), new OnlineSubtitleRequest.OnlineSubTitleCallback() {
                    @Override
                    public void onQuery(int rtn, String msg, OnlineSubtitleRequest.OnlineSubTitleResponse response) {
                        XLLogVod.v(TAG, "getOnlineSubTitle onQuery rtn : " + rtn + " , msg : " + msg + " , response : " + response);
                        // The timeout is cancelled as soon as an answer arrives, whatever its
                        // outcome, so it cannot fire after the list has been filled.
                        mUIHandler.removeCallbacks(mOnlineSubtitleLoadingRunnable);//消除请求后的超时runnable
                        if (response != null && response.getCode() == 0) {
                            //请求在线字幕正确
                            mSubtitleOnlineList = response.getData();
                            // -1 marks a success response without data, which is kept apart from
                            // an empty online list (0).
                            mOnlineSubtitleSize = (null != mSubtitleOnlineList) ? mSubtitleOnlineList.size() : -1;
                            // Both lists are passed again so the adapter holds the embedded
                            // entries together with the new online entries.
                            mSubTitleAdapter.setNames((null != mSubtitleList) ? Arrays.asList(mSubtitleList) : null, mSubtitleOnlineList);
                            mSubTitleAdapter.notifyDataSetChanged();
                            XLLogVod.d(TAG, "getOnlineSubTitle" + " mSubtitleList size : " + mEmbeddedSubtitleSize + " , mSubtitleOnlineList size : " + mOnlineSubtitleSize);
                        }
                        //请求结束后关闭loading进度框
                        mSubTitleLoadingView.setVisibility(View.GONE);
                        //无论是加载成功或失败都走此逻辑，控制其他默认视图
                        updateSubtitleLayout();
                    }
                });
            } else {
                // Without a network, no online request is made and the layout is updated at once.
                mSubTitleLoadingView.setVisibility(View.GONE);
                updateSubtitleLayout();
            }
            if (null != mSubtitleSwitch) {
                // The switch is on exactly when at least one embedded subtitle exists.
                mSubtitleSwitch.setChecked((mEmbeddedSubtitleSize <= 0) ? false : true);
            }
            mSubTitleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (null != mSubTitleAdapter && !mSubTitleAdapter.getShowSelection())
                        return;//如果加载字幕时点击不处理
                    if (null == mAPlayer)
                        return;
                    XLLogVod.i(TAG, "mSubTitleListView.onItemClick position : " + position + " , isEmbeddedSubtitle : " + mSubTitleAdapter.isEmbeddedSubtitle(position));
                    if (mSubTitleAdapter.isEmbeddedSubtitle(position)) {
                        //内挂字幕
                        int result = mAPlayer.setConfig(506, "" + position);//内挂字幕切换
                        XLLogVod.d(TAG, "EmbeddedSubtitle setResult : " + result);
                        // Only a result of 1 counts as success. The checked row moves only then;
                        // otherwise the selection stays unchanged and a failure tip is shown.
                        if (1 == result) {
                            //显示正在切换
                            if (null != mSubTitleAdapter.getItem(position))
                                mVodPlayerView.showLeftCornerTips(true, String.format(Locale.getDefault(), getString(R.string.vod_setting_switching_subtitle), (String) mSubTitleAdapter.getItem(position)));
                            mSubTitleAdapter.setCheckedPosition(position);
                            mSubTitleAdapter.notifyDataSetChanged();
                        } else {
                            mVodPlayerView.showLeftCornerTips(true, getString(R.string.vod_setting_subtitle_fail));
                        }
                    } else {
                        //在线字幕点击处理
                        OnlineSubtitleRequest.OnlineSubTitleResponse.DataBean subTitleBean = mSubTitleAdapter.getOnlineSubTitleBean(position);
                        if (null != subTitleBean) {
                            //网络在线字幕
                            mSubtitleOnlineTaskID = 0;
                            mSubtitleOnlinePath = "";
                            onlineSubtitleDownloadComplete(position);
                            Map<Long, String> onlineSubtitleFileInfo = VodUtil.getInstance().downloadFileToCacheDir(mActivity.getApplicationContext(), subTitleBean.getUrl(), (null != mAppDataListener) ? mAppDataListener.getAppPath() : "", subTitleBean.getName());
                            if (null != onlineSubtitleFileInfo) {
                                // Each entry overwrites the stored id and path, so with several
                                // entries the last one wins.
                                for (Map.Entry<Long, String> downloadInfo : onlineSubtitleFileInfo.entrySet()) {
                                    mSubtitleOnlineTaskID = downloadInfo.getKey();
                                    mSubtitleOnlinePath = downloadInfo.getValue();
                                    if (mVodPlayerView != null && mSubTitleAdapter != null) {
                                        mVodPlayerView.showLeftCornerTips(true, String.format(Locale.getDefault(), getString(R.string.vod_setting_switching_subtitle), mSubTitleAdapter.formatBeanName(subTitleBean.getName())));
                                        XLLogVod.v(TAG, "updateSubtitleOnline is switching : " + mSubTitleAdapter.formatBeanName(subTitleBean.getName()));
                                    }
                                    // Only a task id of 0 applies the subtitle here, using the
                                    // returned path; for other ids the id and path are only
                                    // stored.
                                    if (0 == mSubtitleOnlineTaskID) {
                                        updateSubtitleOnline(position, mSubtitleOnlinePath);
                                    }
                                }
                            }
                        } else {
                            // A row without an online bean is passed on with an empty path.
                            updateSubtitleOnline(position, "");
                        }
                    }
                }
            });
        }
    }

    /**
     * TabLayout+ViewPager初始化
     */
    private void initVideoSetting() {
        // The views built here must already exist; otherwise setup is skipped entirely.
        if (null == mVideoSettingViewPager || null == mSubTitleListView || null == mAudioTrackListView)
            return;
        mVideoTabTitleList = new ArrayList<>();
        mVideoPagerViewList = new ArrayList<>();
        // Titles and views are added in the same order, so index 0 is the subtitles page and index
        // 1 is the audio track page in both lists.
        mVideoTabTitleList.add(mActivity.getResources().getString(R.string.vod_setting_subtitle_tab_name));//字幕
        mVideoTabTitleList.add(mActivity.getResources().getString(R.string.vod_setting_audio_tab_name));//音轨
        mVideoPagerViewList.add(mSubTitleListView);
        mVideoPagerViewList.add(mAudioTrackListView);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return mVideoPagerViewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public View instantiateItem(ViewGroup container, int position) {
                // Position 0 maps to the subtitle layout and 1 to the audio track layout; getCount
                // limits positions to these two.
                RelativeLayout view = null;
                switch (position) {
                    case 0:
                        view = mSubTitleLayout;
                        break;
                    case 1:
                        view = mAudioTrackLayout;
                        break;
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mVideoTabTitleList.get(position);
            }
        };

        mVideoSettingViewPager.setAdapter(pagerAdapter);
        mVideoSettingTabLayout.setupWithViewPager(mVideoSettingViewPager);
        /**添加TabLayout相应的tab**/
        if (null != mVideoTabTitleList && mVideoTabTitleList.size() == 2) {//存在字幕和音轨两项功能
            mVideoSettingTabLayout.a(0).a(initSettingTabView(mVideoTabTitleList.get(0), R.drawable.ic_vod_player_setting_tabs_subtitle));
            mVideoSettingTabLayout.a(1).a(initSettingTabView(mVideoTabTitleList.get(1), R.drawable.ic_vod_player_setting_tabs_audio));
        }
        /**添加TabLayout的监听器**/
        mVideoSettingTabLayout.a(new TabLayout.c_2() {
            @Override
            public void onTabSelected(TabLayout.f tab) {
                mVideoSettingViewPager.setCurrentItem(tab.d());
            }

            @Override
            public void onTabUnselected(TabLayout.f tab) {

            }

            @Override
            public void onTabReselected(TabLayout.f tab) {

            }
        });
        /**添加ViewPager监听器**/
        mVideoSettingViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mVideoSettingViewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
