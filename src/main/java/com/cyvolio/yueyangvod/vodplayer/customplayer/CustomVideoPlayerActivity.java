/*
 * Starts and hosts a full-screen video player screen that shows one CustomVideoPlayerFragment. The
 * static launch helpers build the Intent. The casting path puts everything in extras. The list
 * path first writes the title, URL, duration, token and DLNA lists into static fields of
 * CustomVideoPlayerFragment and only then starts the activity, so onCreate reads those lists from
 * the statics, not from the Intent. onCreate then picks one of three fragment factories. Key
 * events go to the fragment first, and onResume/onPause time the page and request audio focus.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.welnora.stat.StatManager;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.base.BaseVodActivity;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomVideoPlayerActivity extends BaseVodActivity {
    private static final String         TAG                       = CustomVideoPlayerActivity.class.getName();
    public static final String          ACTION_VIDEO_PLAY         = "com.cyvolio.yueyangvod.action.ACTION_VIDEO_PLAY";
    public static final String          DOWNLOAD_LIB_CACHE_PATH   = "cache/DownloadPlay";
    /**
     * Holds 3 * 1000 = 3000, a count of milliseconds.
     */
    public static final int             PLAY_COMPLETE_DIFF_SEC    = 3 * 1000;

    public static String IS_DLNA_SWITCH_ON = "IS_DLNA_SWITCH_ON";
    public static String IS_HDMI_CONNECTED = "IS_HDMI_CONNECTED";
    public static String IS_USER_GUIDE_SHOWN = "IS_USER_GUIDE_SHOWN";
    public static String mCurVideoFileSize;					// 当前视频文件的大小

    /**
     * Packs the casting arguments as extras; "video_casting_only_key" set to true makes onCreate
     * take the casting branch ahead of any static URL list.
     */
    static public void startCastingPlayer(Context context, boolean isDlna, String title, String url, int duration)
    {
        Intent playerIntent = new Intent();
        playerIntent.setClass(context, CustomVideoPlayerActivity.class);
        playerIntent.putExtra("video_casting_only_key", true);
        playerIntent.putExtra("video_casting_dlna_key", isDlna);
        playerIntent.putExtra("video_casting_title_key", title);
        playerIntent.putExtra("video_casting_url_key", url);
        playerIntent.putExtra("video_casting_duration_key", duration);

        // A non-Activity context such as the application has no task to start into, so Android
        // requires FLAG_ACTIVITY_NEW_TASK here.
        if(!(context instanceof Activity))
        {
            playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(playerIntent);
    }

    /**
     * Wraps the single title and URL in one-element lists and starts at position 0 with no
     * durations, action or token; the null DLNA list makes the video URLs double as DLNA URLs.
     */
    static public void startVideoPlayer(Context context, String title, String videoUrl) {
        ArrayList<String> titleList = new ArrayList<String>();
        titleList.add(title);
        ArrayList<String> videoUrlList = new ArrayList<String>();
        videoUrlList.add(videoUrl);
        startVideoPlayer(context, false, titleList, videoUrlList, 0L, null,
                null, null, null);
    }

    static public void startVideoPlayer(Context context, ArrayList<String> title, ArrayList<String> videoUrl) {
        startVideoPlayer(context, false, title, videoUrl, 0L, null, null, null, null);
    }

    /**
     * Public entry point: a null dlnaUrl is replaced by the very same videoUrl list object, and
     * checkNet is true so the mobile-network check runs on this first call.
     */
    static public void startVideoPlayer(Context context, boolean showNextVideo, ArrayList<String> title,
                                          ArrayList<String> videoUrl, long position, ArrayList<Long> videoDuration, String videoPositionAction, Serializable token, ArrayList<String> dlnaUrl) {
        startVideoPlayer(context, showNextVideo, title, videoUrl, position, videoDuration, videoPositionAction, token, dlnaUrl == null ? videoUrl : dlnaUrl, true);
    }

    static private void startVideoPlayer(final Context context, final boolean showNextVideo, final ArrayList<String> title,
                                          final ArrayList<String> videoUrl, final long position, final ArrayList<Long> videoDuration, final String videoPositionAction, final Serializable token, final ArrayList<String> dlnaUrl, final boolean checkNet) {
        // Any null or empty list ends the call silently and no player starts.
        if(title == null || title.size() == 0 || videoUrl == null || videoUrl.size() == 0 || dlnaUrl == null || dlnaUrl.size() == 0) {
            return;
        }
        XLLogVod.i(TAG, "startVideoPlayer showNextVideo : " + showNextVideo + " , title : " + title + " , videoUrl : " + videoUrl + " , position : " + position + " , videoPositionAction : " + videoPositionAction + " , token : " + token);

        if(context == null) {
            return;
        }

        // The check runs only while the stored mobile-play setting is off; when checkNetOk returns
        // false the launch stops here, and the confirm listener re-enters with checkNet false so
        // the retry skips the check, saving the setting first if the box was ticked.
        if(checkNet && !VodManager.getInstance().getAppDataListener().getVideoMobileNetworkPlay()) {
            if(!VodUtil.checkNetOk(context, videoUrl.get(0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(VodUtil.isConfirmCheckBoxChecked()) {
                        VodManager.getInstance().getAppDataListener().setVideoMobileNetworkPlay(true);
                    }
                    dialog.dismiss();
                    startVideoPlayer(context, showNextVideo, title, videoUrl, position, videoDuration, videoPositionAction, token, dlnaUrl, false);
                }
            })) {
                return;
            }
        }

        // Signs each URL in place, so the caller's list is changed; this runs only after the
        // network check has passed, so a dialog retry does not sign twice.
        for(int i = 0; i < videoUrl.size(); i++) {
            videoUrl.set(i, UrlConstants.addSignParams(videoUrl.get(i), 3));
        }
        // When dlnaUrl is the same object as videoUrl (the null-DLNA default), the identity test
        // ends the loop at once so those URLs are not signed a second time.
        for(int i = 0; dlnaUrl != videoUrl && i < dlnaUrl.size(); i++) {
            dlnaUrl.set(i, UrlConstants.addSignParams(dlnaUrl.get(i), 3));
        }

        Intent playerIntent = new Intent();
        playerIntent.setClass(context, CustomVideoPlayerActivity.class);
        playerIntent.putExtra("video_show_next_key", showNextVideo);
        // Narrowing cast: a position above Integer.MAX_VALUE would wrap to a wrong value.
        playerIntent.putExtra("video_position_key", (int)position);
        playerIntent.putExtra("video_position_action", videoPositionAction);

        // The lists reach the fragment through static fields; they outlive this activity until the
        // next launch overwrites them, and onCreate checks mVideoUrlList to choose its branch.
        CustomVideoPlayerFragment.mTitleList = title;
        CustomVideoPlayerFragment.mVideoDurationList = videoDuration;
        CustomVideoPlayerFragment.mVideoUrlList = videoUrl;
        // Raw cast: a non-null token that is not an ArrayList throws ClassCastException here,
        // while null passes through.
        CustomVideoPlayerFragment.mTokenList = (ArrayList) token;
        CustomVideoPlayerFragment.mDlnaUrlList = dlnaUrl;

        playerIntent.putExtra("video_check_net_key", checkNet);

        if(!(context instanceof Activity))
        {
            playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(playerIntent);
    }

    private CustomVideoPlayerFragment mFragment;
    private FragmentManager mFragmentManager;

    private boolean isCastingOnly;
    private boolean isCastingDlna;
    private String mCastingTitle;
    private String mCastingDlna;
    private int mVideoDuration;

    private boolean mVideoShowNext; // 视频播放完后是否播放下一个视频
    private String mCategoryId;
    private String mCategoryName;
    private int mPosition;
    private String mVideoPositionAction;
    private boolean isCheckNet; // 是否检查并提示流量播放

    /**
     * The fragment gets first refusal; only an event it does not consume goes to the base class.
     */
    @Override
    public boolean dispatchKeyEventCustom(KeyEvent event) {
        if(mFragment != null) {
            if(mFragment.dispatchKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEventCustom(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen flag is set before setContentView so the layout is drawn without the
        // status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.vod_player_custom_activity);

        StatManager.reportEvent("report/enter/video/playerpage");

        this.mFragmentManager = getSupportFragmentManager();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Missing keys fall back to Bundle defaults (false, 0, null); the two category
                // keys are never set by the launch helpers above.
                isCastingOnly = bundle.getBoolean("video_casting_only_key");
                isCastingDlna = bundle.getBoolean("video_casting_dlna_key");
                mCastingTitle = bundle.getString("video_casting_title_key");
                mCastingDlna = bundle.getString("video_casting_url_key");
                mVideoDuration = bundle.getInt("video_casting_duration_key");
                mVideoShowNext = bundle.getBoolean("video_show_next_key");
                mCategoryId = bundle.getString("target_category_id");
                mCategoryName = bundle.getString("target_category_name");
                mPosition = bundle.getInt("video_position_key");
                mVideoPositionAction = bundle.getString("video_position_action");
                isCheckNet = bundle.getBoolean("video_check_net_key");
            }
        }

        FragmentTransaction transaction = this.mFragmentManager.beginTransaction();

        // Order matters: casting wins, then a non-empty static URL list, and otherwise the
        // fragment is built from category id and name.
        if(isCastingOnly) {
            mFragment = CustomVideoPlayerFragment.showCastingOnly(isCastingOnly, isCastingDlna, mCastingTitle, mCastingDlna, mVideoDuration);
        }else if(CustomVideoPlayerFragment.mVideoUrlList != null && CustomVideoPlayerFragment.mVideoUrlList.size() > 0) {
            mFragment = CustomVideoPlayerFragment.newInstanceVideoList(mVideoShowNext, mPosition, mVideoPositionAction, isCheckNet);
        }else {
            mFragment = CustomVideoPlayerFragment.newInstanceVideoList(mVideoShowNext, mCategoryId, mCategoryName);
        }

        transaction.replace(R.id.content, mFragment);

        transaction.commit();
    }

    /**
     * Between onResume and onPause this holds the resume timestamp; onPause overwrites it with the
     * elapsed time, e.g. resumed at 10000 ms and paused at 25000 ms reports 15000, and a zero
     * result is not reported.
     */
    private long mPageDuration;
    @Override
    protected void onPause() {
        mPageDuration = System.currentTimeMillis() - mPageDuration;
        if(mPageDuration > 0) {
            VodUtil.getInstance().reportPageDuration("video_playerpage", mPageDuration);
        }
        // Paired with the StatManager.onPageResume call in onResume, which uses the same key.
        StatManager.onPagePause(this, "report/video/play/duration");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPageDuration = System.currentTimeMillis();
        StatManager.onPageResume(this, "report/video/play/duration");

        // Takes audio focus with AUDIOFOCUS_GAIN each time the screen returns, which asks other
        // apps to stop playing; the result is ignored here.
        stopSounds();
    }

    /**
     * Returns true only when focus is granted, and false when there is no AudioManager; no
     * focus-change listener is registered.
     */
    private boolean stopSounds() {
        AudioManager localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (localAudioManager != null) {
            return localAudioManager.requestAudioFocus(null,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return false;
    }

}
