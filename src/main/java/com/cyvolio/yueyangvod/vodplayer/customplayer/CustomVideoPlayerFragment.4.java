package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.dlna.DLNAContainer;
import com.cyvolio.yueyangvod.dlna.DLNAUtil;
import com.cyvolio.yueyangvod.dlna.DeviceAdapter;
import com.cyvolio.yueyangvod.dlna.VodDLNACastingView;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import com.cyvolio.yueyangvod.xunleidownload.DownloadTask;

import java.io.File;
import java.util.List;

import org.cybergarage.upnp.Device;

/**
 * Player fragment that shows the local video and casts it to DLNA or HDMI, and pauses playback on
 * mobile networks.
 */
public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {
    public static final String TAG = CustomVideoPlayerFragment.class.getSimpleName();
    /** 移动网络 */
    public static boolean isMobileNetwork;
    public static Device mCurSelectedDevice;

    private CustomVideoPlayerView mVodPlayerView;
    private ListView mDlnaDeviceListView;

    private Activity mActivity;

    private VodManager.AppDataListener mAppDataListener;

    private String mDlnaUrl;

    private int mCurVideoDlnaIndex;
    private int mCurVideoIndex;

    /** 判断当前是否投屏or投屏过程中的状态 */
    public static int isDlnaOrHDMIPlayingState = 3;
    /** 当前非wifi状态下的Dialog提示状态 */
    private boolean isShowingMobileDialog;

    private Handler mUIHandler;

    // DLNA Device相关
    private RelativeLayout mDlnaDeviceLayout;
    private List<Device> mDevices;
    private DeviceAdapter mDeviceAdapter;
    // 投屏layout
    private VodDLNACastingView mDlnaCastingLayout;
    // 音量相关
    private int mCurDlnaAudioVoice;
    private int mCurHDMIAudioVoice;

    private Runnable mNetworkCheckRunnable;
    private int NETWORK_CHECK_INTERVAL;

    private Runnable mDlnaNextVideoRunnable;

    private static String mDownloadSaveFolder;

    private void initDlnaView() {
        if (mDlnaDeviceListView != null){
            mDeviceAdapter = new DeviceAdapter(mActivity);
            mDeviceAdapter.setDevices(mDevices);
            mDlnaDeviceListView.setAdapter(mDeviceAdapter);
            mDlnaDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // 使用适配器判断是否为HDMI
                    boolean isHDMI = mDeviceAdapter.isHDMIDevice(position);
                    // HDMI entries leave the selected DLNA device unchanged; only DLNA entries
                    // update both the static field and DLNAContainer.
                    if (!isHDMI){
                        // 设置选中的设备
                        mCurSelectedDevice = mDevices.get(position);
                        DLNAContainer.getInstance().setSelectedDevice(mCurSelectedDevice);
                    }
                    // 切换Layout
                    mDlnaDeviceLayout.setVisibility(View.GONE);
                    // 暂停播放
                    pausePlayer();
                    // 设置投屏Layout可见
                    setDlnaCastingVisibility(true);
                    // 设置Loading
                    mDlnaCastingLayout.showLoadingBar(true);
                    if (!isHDMI){
                        mDlnaCastingLayout.updateCastingTips(false, DLNAUtil.formatDeviceName(getContext(), DLNAContainer.getInstance().getSelectedDevice()));
                    }else{
                        mDlnaCastingLayout.updateCastingTips(false, mActivity.getResources().getString(R.string.vod_hdmi_casting_text));
                    }
                    // 隐藏投屏按钮
                    mVodPlayerView.showDlnaBtn(false);
                    // This keeps the index of the video that was playing when casting was chosen.
                    mCurVideoDlnaIndex = mCurVideoIndex;
                    XLLogVod.v(TAG, "initDlnaView() isDlnaOrHDMIPlayingState : " + isDlnaOrHDMIPlayingState + " , isHDMI : " + isHDMI + " , mCurVideoDlnaIndex : " + mCurVideoDlnaIndex);
                    // State 3 is the starting value. In that state, or for HDMI, casting starts at
                    // once; otherwise the running DLNA session is stopped first and the next one
                    // is posted 5000 ms later.
                    if (isDlnaOrHDMIPlayingState == 3 || isHDMI){
                        // 直接使用播放
                        playDLNA(isHDMI, mDlnaUrl);
                    }else {
                        // 先把DLNA停止
                        stopDLNA();
                        mUIHandler.postDelayed(mDlnaNextVideoRunnable, 5000);
                    }
                    // Both volume counters restart at 0 for every new cast.
                    mCurDlnaAudioVoice = 0;
                    mCurHDMIAudioVoice = 0;
                }
            });
        }
    }

    /**
     * The engine is initialized with the application context, even when no AppDataListener is set.
     */
    private void initDownloadLib() {
        // 初始化下载库
        DownloadTask.initXLEngine(mActivity.getApplicationContext());
        // 获取目录
        if (mAppDataListener != null){
            File downloadDirPath = new File(mAppDataListener.getAppPath(), "cache/DownloadPlay");
            if (!downloadDirPath.exists()){
                downloadDirPath.mkdirs();
            }
            // This is static, so the path is shared by all instances of this fragment.
            mDownloadSaveFolder = downloadDirPath.getAbsolutePath();
            XLLogVod.i(TAG, "initDownloadLib mDownloadSaveFolder : " + mDownloadSaveFolder);
            // 再把以前已经下载过的清除掉
            XLLogVod.i(TAG, "clearDownloadLibCache....");
            // Earlier downloads are cleared on every init, after the folder path is set.
            mAppDataListener.clearDownloadLibCache();
        }
    }

    private void initNetWorkCheckTimer() {
        if (mUIHandler != null){
            // The runnable is created once and reused, so removeCallbacks always matches the
            // posted instance.
            if (mNetworkCheckRunnable == null) {
                mNetworkCheckRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isShowingMobileDialog){
                            if (isMobileNetwork) {
                                // 移动网络下，暂停播放
                                if (isPlaying()) {
                                    XLLogVod.i(TAG, "clickPlayBtn initNetWorkCheckTimer 1");
                                    clickPlayBtn();
                                }
                                if (!VodManager.getInstance().getAppDataListener().getVideoMobileNetworkPlay()) {
                                    VodUtil.showMobileNetworkTip(mActivity,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,int which) {
                                                    // Both buttons cancel any pending check before
                                                    // dismissing the dialog.
                                                    mUIHandler.removeCallbacks(mNetworkCheckRunnable);
                                                    dialog.dismiss();
                                                    isShowingMobileDialog = false;
                                                    mActivity.finish();
                                                }
                                            },new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,int which) {
                                                    // Mobile play is saved as allowed only when the
                                                    // confirm checkbox is ticked; otherwise the tip
                                                    // comes back next time.
                                                    if (VodUtil.isConfirmCheckBoxChecked()) {
                                                        VodManager.getInstance().getAppDataListener().setVideoMobileNetworkPlay(true);
                                                    }
                                                    mUIHandler.removeCallbacks(mNetworkCheckRunnable);
                                                    dialog.dismiss();
                                                    isShowingMobileDialog = false;
                                                    // Same toggle in reverse: it is only called when
                                                    // stopped, so it resumes.
                                                    if (!isPlaying()) {
                                                        XLLogVod.i(TAG,"clickPlayBtn initNetWorkCheckTimer 2");
                                                        clickPlayBtn();
                                                    }
                                                }
                                            });
                                }
                                // This is set even when no tip is shown because mobile play was
                                // already allowed. While it is true the check returns early and
                                // does not repost, so periodic checking ends here.
                                isShowingMobileDialog = true;
                            } else {
                                // 非移动网络下，继续定时检查
                                mUIHandler.postDelayed(mNetworkCheckRunnable,NETWORK_CHECK_INTERVAL);
                            }
                        }
                    }
                };
            }
            // Removing before posting keeps repeated calls from queuing duplicate checks.
            mUIHandler.removeCallbacks(mNetworkCheckRunnable);
            mUIHandler.postDelayed(mNetworkCheckRunnable,NETWORK_CHECK_INTERVAL);
        }
    }



}
