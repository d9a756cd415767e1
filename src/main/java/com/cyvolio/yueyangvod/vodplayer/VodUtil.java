/*
 * Gathers the helpers a video player screen relies on. It keeps resume positions and player
 * settings in shared preferences, builds play URLs for BitTorrent items and sliced episodes,
 * queues subtitle downloads, formats and parses clock times, asks before using mobile data, hands
 * videos to other players, shows a two-page first-run guide, and posts statistics through
 * StatManager.postAsync. Static helpers need no instance, while the single eagerly built instance
 * owns the guide popups, so every caller shares them. The static confirmCheckBox links
 * showMobileNetworkTip to isConfirmCheckBoxChecked, and one preference file named by
 * PREFENCES_NAME holds the guide flag, the HDMI and DLNA flags and the default definition.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.welnora.stat.StatManager;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.utils.NetHelper;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vod.ui.ConfirmDialog;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;
import com.cyvolio.yueyangvod.vodplayer.mediaplayer.PlayListUrl;
import com.cyvolio.yueyangvod.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.yueyangvod.vodplayer.protocol.VodProtocolManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Mixes stateless static helpers with instance methods reached through getInstance; only the two
 * guide popup fields give the instance any state.
 */
public class VodUtil {
    private static final String TAG = VodUtil.class.getSimpleName();

    /**
     * Loopback host for the local playback server; mVodServerPort starts at 0 and
     * isVodServerInited starts false, and nothing in this class changes either.
     */
    public static final String mVodServer = "127.0.0.1";
    public static int mVodServerPort = 0;
    public static boolean isVodServerInited = false;
    public static final String CLIENTID_FREEUSER = "8.0";
    public static final String RSAKEY_N_FREEUSER = "AA750387FE78E8893F903C7FB8A13E234E02BC96388F4506349917F09F3CA15A2EBBAA2FDA8C2BB761ACDC69F46FC58121C0E38A47BFEA7D79080111B4E9C83333C6D67CDB306807E01F6DEEAC785DFDDFF7BC9DB855B4CD839FEC77073E743A3875C13BA81280B5984B1FDAA1A1CBF88322E2456D64A2E15E8F66834E5BC797";
    public static final String RSAKEY_E_FREEUSER = "010001";
    public static final String CLIENTID_VIPUSER = "14.0";
    public static final String RSAKEY_N_VIPUSER = "D24AE5F0C67DEE96334582A3872188C24D8069D0185D6881250979D069222442E1B2286ADBF5B21BA2B34216DE3B211DD0E7D8F8EC5C8230C58D2C82A33B5B9CD79216BD681E244CAC4A32EFDBD55457FC8D20768826B281390A474F7A27436D2E8FFA258267FF5812D750658A3953C080E8DAC5526A30C1FFA59946BF3D9A1D";
    public static final String RSAKEY_E_VIPUSER = "010001";
    /**
     * Definition levels numbered 0 to 3, rising with the resolution in each name.
     */
    public static final int SIZE_TYPE_320 = 0;
    public static final int SIZE_TYPE_480 = 1;
    public static final int SIZE_TYPE_720 = 2;
    public static final int SIZE_TYPE_1080 = 3;
    public static final int VOD_STATE_SUCESS = 0;
    public static final int VOD_STATE_WAIT_CODE = 3;

    public static final int VOD_RESULT_SUCESS = 0;
    public static final int VOD_RESULT_ACCOUT_LOCKED = 2;
    public static final int VOD_TYPE_FLV = 0;
    public static final int VOD_TYPE_MP4 = 1;
    /**
     * Preference key for the value written by saveDefaultDefinition; despite its text it lives in
     * the PREFENCES_NAME file, not in the play history file.
     */
    private static final String PRE_KEY_DEFINITION = "vod_play_history";
    private static final String PREFENCES_NAME = "com.cyvolio.downloadprovide.vod";
    /**
     * Points at the checkbox of the most recently built mobile-network dialog; it stays null until
     * showMobileNetworkTip runs, and each new dialog replaces it.
     */
    public static CheckBox confirmCheckBox;
    /**
     * Guide popups created by showVideoPlayerGuide; they are non-null from the moment the guide is
     * built until the second page is dismissed or the content root is detached.
     */
    private PopupWindow mUserGuidePopupWindow1;
    private PopupWindow mUserGuidePopupWindow2;

    /**
     * Private so that INSTANCE, created when the class loads, is the only object.
     */
    private VodUtil() {
    }

    private static final VodUtil INSTANCE = new VodUtil();

    public static VodUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Login is needed unless the current episode is marked as sliced; a missing params object or a
     * missing current episode also counts as needing login.
     */
    boolean isNeedLogin(VodPlayerParams params) {
        if (params == null || params.getCurrentEpisode() == null) {
            return true;
        }
        XLLogVod.d(TAG, "params.getCurrentEpisode().mSliced = " + params.getCurrentEpisode().mSliced + " , params.getCurrentEpisode().mVodType = " + params.getCurrentEpisode().mVodType);
        return params.getCurrentEpisode().mSliced != true;
    }

    /**
     * True only for the two local source types, app-internal and system; every other source type,
     * and null, yields false.
     */
    public static boolean isLocalSourceType(VodProtocolManager.VodSourceType vodSourceType) {
        if (vodSourceType == VodProtocolManager.VodSourceType.local_appinner || vodSourceType == VodProtocolManager.VodSourceType.local_system) {
            return true;
        }
        return false;
    }

    /**
     * Reads the resume position saved by savePlayHistory, keyed by the episode URL in the
     * multi-process preference file; it returns 0 when the episode is null or nothing was stored
     * for its URL.
     */
    public int loadPlayHistory(Context context, EpisodeInfo curEpisodeInfo) {
        int playPos = 0;
        if (curEpisodeInfo != null) {
            String key = curEpisodeInfo.mUrl;
            playPos = context.getSharedPreferences("XLMediaPlayer_PlayHistory", Context.MODE_MULTI_PROCESS).getInt(key, 0);
        }

        return playPos;
    }

    public void saveDownloadLibRecord(String filePath, String tag) {
    }

    /**
     * Stores mCurPlayPos under the episode URL, overwriting any earlier value; the write is the
     * same as in the two-argument overload.
     */
    public void savePlayHistory(Context context, EpisodeInfo curEpisodeInfo, VodProtocolManager.VodSourceType type) {
        if (curEpisodeInfo != null) {
            XLLogVod.d(TAG, "func savePlayHistory : url = " + curEpisodeInfo.mUrl + " , pos = " + curEpisodeInfo.mCurPlayPos + " , tag = " + curEpisodeInfo.mTag);

            // apply persists asynchronously, but the in-memory preferences update at once, so
            // loadPlayHistory in the same process sees the new position immediately.
            context.getSharedPreferences("XLMediaPlayer_PlayHistory", Context.MODE_MULTI_PROCESS).
                    edit().putInt(curEpisodeInfo.mUrl, curEpisodeInfo.mCurPlayPos).apply();
        }
    }

    /**
     * One int per URL, so two episodes that share a URL also share one resume position; a null
     * episode writes nothing.
     */
    public void savePlayHistory(Context context, EpisodeInfo curEpisodeInfo) {
        if (curEpisodeInfo != null) {
            XLLogVod.d(TAG, "func savePlayHistory : url = " + curEpisodeInfo.mUrl + " , pos = " + curEpisodeInfo.mCurPlayPos + " , tag = " + curEpisodeInfo.mTag);

            context.getSharedPreferences("XLMediaPlayer_PlayHistory", Context.MODE_MULTI_PROCESS).
                    edit().putInt(curEpisodeInfo.mUrl, curEpisodeInfo.mCurPlayPos).apply();
        }
    }

    /**
     * Returns null when context, path or filePath is missing. Otherwise it returns a one-entry map
     * from a download id to the absolute subtitle path under filePath/cache/subtitle. When that
     * file already exists nothing is queued and the key is 0; otherwise the key is the id returned
     * by DownloadManager.enqueue, which the caller can use to track the download.
     */
    public Map<Long, String> downloadFileToCacheDir(Context context, String path, String filePath, String fileName) {
        Map<Long, String> result = null;

        if (context != null && !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(path)) {
            File dir = new File(filePath, "cache/subtitle");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            long reference = 0;
            File subtitleFile = new File(dir, fileName);
            if (!subtitleFile.exists()) {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(path));
                req.setDestinationInExternalPublicDir("/onething/minecloud/cache/subtitle", fileName);
                reference = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).
                        enqueue(req);

            }
            result = new HashMap<Long, String>();
            result.put(reference, subtitleFile.getAbsolutePath());
            XLLogVod.v(TAG, "downloadFileToCacheDir subtitle : " + subtitleFile.getAbsolutePath() + " , url : " + path + " , fileName : " + fileName);
        }
        return result;
    }

    public String createBTRequestUrl(final String filePath, final int subFileId) {
        StringBuilder btUrlSb = new StringBuilder();
        if (!TextUtils.isEmpty(filePath)) {
            String tmpPath = filePath;
            if (tmpPath.contains(BT_HASH_INFO_PREFIX)) {
                tmpPath = tmpPath.substring(tmpPath.lastIndexOf(BT_HASH_INFO_PREFIX) + BT_HASH_INFO_PREFIX.length());
            }
            if (!TextUtils.isEmpty(tmpPath) && !tmpPath.startsWith(BT_HASH_INFO_REQUEST_PRE)) {
                btUrlSb.append(BT_HASH_INFO_REQUEST_PRE);
            }
            btUrlSb.append(tmpPath);

            if (subFileId >= 0) {
                btUrlSb.append(BT_HASH_INFO_REQUEST_SPE);
                btUrlSb.append(subFileId);
            }
        }

        XLLogVod.d(TAG, "func createBTRequestUrl : baseUrl = " + filePath + " , index = " + subFileId + " , result = " + btUrlSb.toString());

        return btUrlSb.toString();
    }

    /**
     * Marker stripped from links, scheme put in front, and separator placed before the sub-file
     * index by createBTRequestUrl.
     */
    private static final String BT_HASH_INFO_PREFIX = "btih:";
    private static final String BT_HASH_INFO_REQUEST_PRE = "bt://";
    private static final String BT_HASH_INFO_REQUEST_SPE = "/";


    /**
     * Returns null when the episode or its slice list is null or empty. Otherwise each slice URL
     * and duration goes into one PlayListUrl in list order, and its makeUrl result becomes the
     * single play URL.
     */
    String createSlicedPlayUrl(EpisodeInfo info) {
        String url = null;
        if (info != null && info.mSlicedUrlList != null && info.mSlicedUrlList.size() > 0) {
            PlayListUrl playListUrl = new PlayListUrl();
            for (EpisodeInfo.SlicedUrlInfo slicedInfo : info.mSlicedUrlList) {
                playListUrl.addOneUrl(slicedInfo.mSlicedUrl, slicedInfo.mSlicedDuration);
            }
            url = playListUrl.makeUrl();
        }

        return url;
    }

    /**
     * Density scale from the display metrics, the same factor dip2px multiplies by.
     */
    public static float getScreedensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Returns true and shows nothing for URLs beginning with "file" or when not on a mobile
     * network; a null URL counts as non-local. On mobile data with a non-local URL it shows the
     * confirmation dialog with the given listeners and returns false, so the caller must resume
     * playback from those listeners.
     */
    public static boolean checkNetOk(Context context, String url,
                                     DialogInterface.OnClickListener leftOnclickListener, DialogInterface.OnClickListener rightOnclickListener) {
        if ((url == null || !url.startsWith("file"))
                && NetHelper.isMobileNet(context)) {
            VodUtil.showMobileNetworkTip(context, leftOnclickListener, rightOnclickListener);
            return false;
        }
        return true;
    }

    /**
     * Reflects the checkbox of the last dialog built by showMobileNetworkTip; false when no dialog
     * has been built yet.
     */
    public static boolean isConfirmCheckBoxChecked() {
        if (confirmCheckBox != null) {
            return confirmCheckBox.isChecked();
        }
        return false;
    }

    /**
     * Does nothing for a null context. Otherwise it builds a new ConfirmDialog with the
     * mobile-data message, reuses its checkbox as a visible option with its own label, sets both
     * button texts and wires the left and right listeners before showing it.
     */
    public static void showMobileNetworkTip(Context context, DialogInterface.OnClickListener leftOnclickListener, DialogInterface.OnClickListener rgihtOnclickListener) {
        if (context != null) {
            ConfirmDialog mobileConfirm = new ConfirmDialog(context);
            mobileConfirm.setContent(context.getResources().getString(R.string.vod_4g_msg_tip_msg));
            // Stored statically before the dialog appears, so isConfirmCheckBoxChecked can read
            // the box after the user presses a button.
            confirmCheckBox = mobileConfirm.getCbIsDeleteFile();
            confirmCheckBox.setText(context.getResources().getString(R.string.cadd_no_note));
            confirmCheckBox.setVisibility(View.VISIBLE);
            mobileConfirm.setLeftBtnStr(context.getResources().getString(R.string.vod_4g_msg_tip_left_btn));
            mobileConfirm.setRightBtnStr(context.getResources().getString(R.string.vod_4g_msg_tip_right_btn));

            if (!mobileConfirm.isShowing()) {
                mobileConfirm.setLeftBtnListener(leftOnclickListener);
                mobileConfirm.setRightBtnListener(rgihtOnclickListener);

                mobileConfirm.show();
            }
        }
    }

    /**
     * Hands the path to whichever installed app the user picks in a chooser; nothing happens for a
     * null context or an empty path.
     */
    public static void playBySystemPlayer(Context context, String path) {
        XLLogVod.i(TAG, "playBySystemPlayer url : " + path);

        if (context != null && !TextUtils.isEmpty(path)) {
            if (path.startsWith("http")) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = mime.getMimeTypeFromExtension(extension);
                Intent httpIntent = new Intent(Intent.ACTION_VIEW);
                httpIntent.addCategory("android.intent.category.BROWSABLE");
                httpIntent.setDataAndType(Uri.parse(path), TextUtils.isEmpty(type) ? "video/*" : type);
                context.startActivity(Intent.createChooser(httpIntent, context.getResources().getString(R.string.handle_other_video_player)));
            } else {
                Intent localIntent = new Intent(Intent.ACTION_VIEW);
                localIntent.addCategory("android.intent.category.BROWSABLE");
                localIntent.setDataAndType(Uri.parse(path), "video/*");
                context.startActivity(Intent.createChooser(localIntent, context.getResources().getString(R.string.handle_other_video_player)));
            }
        }
    }

    /**
     * Splits milliseconds into zero-padded hour, minute and second strings and fills them into the
     * vod_time_format resource. Example: 3723456 ms gives a total of 3723 s, so hour 1, minute 2
     * and second 3 are passed as "01", "02", "03". Hours are not wrapped, so 360000000 ms gives
     * "100". A null context returns an empty string, and a negative value returns the
     * vod_time_format_default resource.
     */
    public static String formatTime(Context context, int nMillseconds) {
        String formatTime = "";
        if (context == null) {
            return "";
        }
        if (nMillseconds < 0) {
            formatTime = context.getString(R.string.vod_time_format_default);
        } else {
            int hour = 0;
            int minute = 0;
            int second = 0;

            // Integer division drops the leftover milliseconds, so 1999 ms shows as one second.
            int total = nMillseconds / 1000;
            hour = total / 3600;
            minute = total / 60 % 60;
            second = total % 60;
            StringBuilder strHour = new StringBuilder();
            StringBuilder strMinute = new StringBuilder();
            StringBuilder strSecond = new StringBuilder();
            // Only one zero is prepended, and only below 10, so each part has at least two digits.
            if (hour < 10) {
                strHour.append(0);
            }

            if (minute < 10) {
                strMinute.append(0);
            }

            if (second < 10) {
                strSecond.append(0);
            }

            strHour.append(hour);
            strMinute.append(minute);
            strSecond.append(second);

            formatTime = String.format(context.getString(R.string.vod_time_format), strHour.toString().trim(), strMinute.toString().trim(), strSecond.toString().trim());
        }

        return formatTime;
    }

    /**
     * Parses "H:M:S" into milliseconds; empty text, or anything without exactly three
     * colon-separated parts, gives 0. Example: "01:02:03" gives 1*3600 + 2*60 = 3720, then (3 +
     * 3720) * 1000 = 3723000. Each part is truncated to a whole number before scaling, so
     * "1.5:00:00" counts as one hour, not ninety minutes.
     */
    public static long formatTimeToMillis(Context context, String formatTime) {
        long millis = 0;
        try {
            if (!TextUtils.isEmpty(formatTime)) {
                String[] parts = formatTime.split(":");
                if (parts != null && parts.length == 3) {
                    long temp = (long) Double.parseDouble(parts[0]) * 60 * 60 + (long) Double.parseDouble(parts[1]) * 60;
                    millis = ((long) Double.parseDouble(parts[2]) + temp) * 1000;
                }
            }
        } catch (Exception e) {
            // A part that fails to parse is logged and 0 is returned, because millis is assigned
            // only after all three parts have parsed.
            XLLogVod.e(TAG, e.getMessage());
        }
        return millis;
    }

    /**
     * Drops a leading "00:" from formatTime's output when the text has more than three non-blank
     * characters. With a format such as "%s:%s:%s", 65000 ms becomes "01:05" instead of
     * "00:01:05".
     */
    public static String formatTimeShort(Context context, int nMillseconds) {
        String formatTime = "";
        formatTime = formatTime(context, nMillseconds);
        if (formatTime != null && TextUtils.getTrimmedLength(formatTime) > 3 && formatTime.startsWith("00:")) {
            formatTime = formatTime.substring("00:".length());
        }
        return formatTime;
    }

    /**
     * Current local wall-clock time as 24-hour "HH:MM", taken from the platform Time class.
     */
    public static String getTimeString() {
        String timeString = null;

        Time time = new Time();
        time.setToNow();
        timeString = time.format("%H:%M"); // 12:34

        return timeString;
    }

    /**
     * True while either guide page is on screen; false once both references are cleared or were
     * never set.
     */
    public boolean isUserGuideShowing() {
        if (mUserGuidePopupWindow1 != null && mUserGuidePopupWindow1.isShowing()) {
            return true;
        }
        if (mUserGuidePopupWindow2 != null && mUserGuidePopupWindow2.isShowing()) {
            return true;
        }

        return false;
    }

    /**
     * Returns early for a null activity or when the IS_USER_GUIDE_SHOWN flag is already set in the
     * PREFENCES_NAME file, so once the flag is written, later calls do nothing. The popups are
     * built inside a runnable posted to the content root, so the work runs on the UI thread and
     * the popups are shown from a view attached to its window.
     */
    public void showVideoPlayerGuide(Activity currentActivity, final View contentView) {

        if (currentActivity == null) {
            return;
        }

        Boolean isUserGuideShown = currentActivity.getSharedPreferences(
                PREFENCES_NAME, Context.MODE_PRIVATE).getBoolean(
                CustomVideoPlayerActivity.IS_USER_GUIDE_SHOWN, false);

        if (isUserGuideShown) {
            return;
        }

        // the guide popups are anchored to the activity's content root, not to the passed view
        final View v = currentActivity.findViewById(android.R.id.content);
        final Activity activity = currentActivity;


        v.post(new Runnable() {
            public void run() {


                RelativeLayout layout1 = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.video_player_user_guide_layout, null);
                // Width and height of -1 make the popup match its parent, and the last argument
                // makes it focusable, so it takes touches until dismissed.
                mUserGuidePopupWindow1 = new PopupWindow(layout1, -1, -1, true);

                RelativeLayout layout2 = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.video_player_user_tv_guide_layout, null);
                mUserGuidePopupWindow2 = new PopupWindow(layout2, -1, -1, true);

                // A tap anywhere on a page dismisses it; the dismiss listeners below chain the two
                // pages together.
                layout1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (mUserGuidePopupWindow1 != null
                                && mUserGuidePopupWindow1.isShowing()) {
                            mUserGuidePopupWindow1.dismiss();
                        }
                    }
                });

                layout2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (mUserGuidePopupWindow2 != null
                                && mUserGuidePopupWindow2.isShowing()) {
                            mUserGuidePopupWindow2.dismiss();
                        }
                    }
                });

                // Dismissing the first page opens the second at the top-left of the same content
                // root, so the pages appear in this order.
                mUserGuidePopupWindow1.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mUserGuidePopupWindow2.showAtLocation(v, 0, 0, 0);
                    }
                });
                // Closing the second page ends the guide and clears both references, after which
                // isUserGuideShowing returns false.
                mUserGuidePopupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mUserGuidePopupWindow1 = null;
                        mUserGuidePopupWindow2 = null;
                    }
                });
                // The activity may be left while a guide still shows, so the references also go
                // when its content root is detached.
                v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        view.removeOnAttachStateChangeListener(this);
                        mUserGuidePopupWindow1 = null;
                        mUserGuidePopupWindow2 = null;
                    }
                });
                // Only the first page is shown here; the dismiss listener above shows the second.
                mUserGuidePopupWindow1.showAtLocation(v, 0, 0, 0);

                // The flag is saved as soon as the first page appears, so the guide is not shown
                // again even if the user leaves before reaching the second page.
                activity.getSharedPreferences(PREFENCES_NAME, Context.MODE_PRIVATE)
                        .edit().putBoolean(CustomVideoPlayerActivity.IS_USER_GUIDE_SHOWN, true)
                        .apply();
            }
        });
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 10 dp at density 2.75
     * gives 27.5 + 0.5 = 28. Negative inputs truncate toward zero instead, so -10 dp gives -27.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Packs casting state into a new string map; the flag and the duration are turned into text
     * with String.valueOf, while a null name or path is stored as a null value.
     */
    public static Map<String, String> formatHDMIState(boolean isCastVideo,
                                                      String castVideoName,
                                                      String dlnaPath,
                                                      int duration) {
        Map<String, String> map = new HashMap<>();
        map.put("casting_dlna", String.valueOf(isCastVideo));
        map.put("casting_title", castVideoName);
        map.put("casting_url", dlnaPath);
        map.put("casting_duration", String.valueOf(duration));
        return map;
    }

    /**
     * Connected only when both bit 0x1 and bit 0x4 of rtn are set: rtn 5 gives true, while 1, 4 or
     * 0 give false. The result is stored under IS_HDMI_CONNECTED for isHDMIStatusConnected; a null
     * context leaves the stored value unchanged.
     */
    public void setHDMIStatus(Context context, int rtn) {
        if (context != null) {

            boolean hdmiConn = false;
            if ((rtn & 0x1) != 0 && (rtn & 0x4) != 0) {
                hdmiConn = true;
            }
            XLLogVod.d("VideosFragment", "setHDMIStatus()....rtn : " + rtn + " , isConnected : " + hdmiConn);

            context.getSharedPreferences(PREFENCES_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(CustomVideoPlayerActivity.IS_HDMI_CONNECTED, hdmiConn).apply();
        }
    }

    /**
     * Reads the flag written by setHDMIStatus; it defaults to false when the flag was never set or
     * the context is null.
     */
    public boolean isHDMIStatusConnected(Context context) {
        if (context != null) {
            boolean isConnected = context.getSharedPreferences(PREFENCES_NAME, Context.MODE_PRIVATE)
                    .getBoolean(CustomVideoPlayerActivity.IS_HDMI_CONNECTED, false);
            XLLogVod.d("VideosFragment", "isHDMIStatusConnected() : " + isConnected);
            return isConnected;
        }

        XLLogVod.d("VideosFragment", "isHDMIStatusConnected() : context == null");
        return false;
    }

    /**
     * Stores the switch under IS_DLNA_SWITCH_ON for isDLNASwitchOn; a null context writes nothing.
     */
    public void setDLNASwitch(Context context, boolean isSwitchOn) {
        if (context != null) {

            XLLogVod.d("VideosFragment", "setDLNASwitch()....isSwitchOn : " + isSwitchOn);

            context.getSharedPreferences(PREFENCES_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(CustomVideoPlayerActivity.IS_DLNA_SWITCH_ON, isSwitchOn).apply();
        }
    }

    /**
     * Defaults to true when no value has been stored, while a null context yields false.
     */
    public boolean isDLNASwitchOn(Context context) {
        if (context != null) {
            boolean isSwitchOn = context.getSharedPreferences(PREFENCES_NAME, Context.MODE_PRIVATE)
                    .getBoolean(CustomVideoPlayerActivity.IS_DLNA_SWITCH_ON, true);
            XLLogVod.d("VideosFragment", "isDLNASwitchOn() : " + isSwitchOn);
            return isSwitchOn;
        }
        return false;
    }

    /**
     * Uses commit, which writes synchronously on the calling thread, unlike the apply calls
     * elsewhere here; the context must be non-null.
     */
    public void saveDefaultDefinition(Context context, int type) {
        XLLogVod.d(TAG, "func saveDefaultDefinition : definitionType = " + type);
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFENCES_NAME, Context.MODE_PRIVATE).edit();
        if (edit != null) {
            edit.putInt(PRE_KEY_DEFINITION, type);
            edit.commit();
        }
    }

    /**
     * 视频投屏统计上报
     *
     * @param isDlna 是否DLNA投屏
     */
    public void reportVideoCasting(boolean isDlna) {
        // Posts one casting event whose method is "dlna" or "hdmi"; the two null arguments pass no
        // callbacks, so nothing here observes the result.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("method", isDlna ? "dlna" : "hdmi");
        StatManager.postAsync("report/video/casting", paramsMap, null, null);
    }

    /**
     * 上报dlna投屏结果
     * @param manufacturer 投屏的品牌
     * @param video_format 视频格式
     * @param cast_result_code 投屏结果码
     */

    public void reportDlnaResult(String manufacturer, String video_format, int cast_result_code) {
        XLLogVod.i("reportVideoDetailInfo", "reportDlnaResult()" +
                " manufacturer : " + manufacturer +
                " , video_format : " + video_format +
                " , cast_result_code : " + cast_result_code
        );
        // The result code is turned into its decimal text, while manufacturer and format go into
        // the map as given, including null.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("manufacturer", manufacturer);
        paramsMap.put("video_format", video_format);
        paramsMap.put("cast_result_code", cast_result_code + "");
        StatManager.postAsync("report/casting/dlna", paramsMap, null, null);
    }

    /**
     * 页面访问时长统计上报
     *
     * @param name     页面名称
     * @param duration 停留时长
     */
    public void reportPageDuration(String name, long duration) {
        // The duration is turned into decimal text with no unit conversion.
        XLLogVod.i("reportVideoDetailInfo", "reportPageDuration() name : " + name + " , duration : " + duration);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("name", name);
        paramsMap.put("duration", duration + "");
        StatManager.postAsync("report/page/duration", paramsMap, null, null);
    }

    /**
     * 视频播放统计上报
     *
     * @param isLan    所在地是否局域网
     * @param isLoaded 是否已下载
     */
    public void reportVideoState(boolean isLan, boolean isLoaded) {
        // Combines the two flags into one value: isLan true with isLoaded false gives
        // "lan_unload", and isLan false with isLoaded true gives "outernet_load".
        String environment = (isLan ? "lan" : "outernet")
                + "_" +
                (isLoaded ? "load" : "unload");
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("environment", environment);
        StatManager.postAsync("report/video/play", paramsMap, null, null);
    }

    /**
     * 视频详情页信息上报点
     *
     * @param sn                     视频标识
     * @param isLan                  所在地是否局域网
     * @param fileType               格式(如：ts,mp4)
     * @param isDownloaded           视频是否已下载
     * @param fileSize               视频大小
     * @param fileDuration           视频时长
     * @param videoBitrate           视频码率
     * @param videoHeadPullTime      视频首屏时间
     * @param firstScreenBufferTime  视频首屏缓存时间
     * @param firstTimeBufferTime    视频首次缓存时间
     * @param averageBufferTime      视频平均缓存时间
     * @param seekCount              视频进度条总移动的次数
     * @param bufferCount            视频暂停缓冲的总次数
     * @param downloadSpeed          网络下载速度
     * @param isWifi                 当前环境是否在WIFI中
     * @param videoRatio             视频分辨率
     */
    public void reportVideoDetailInfo(String sn,
                                      boolean isLan,
                                      String fileType,
                                      boolean isDownloaded,
                                      String fileSize,
                                      String fileDuration,
                                      String videoBitrate,
                                      long videoHeadPullTime,
                                      long firstScreenBufferTime,
                                      long firstTimeBufferTime,
                                      long averageBufferTime,
                                      int seekCount,
                                      int bufferCount,
                                      String downloadSpeed,
                                      boolean isWifi,
                                      String videoRatio) {
        XLLogVod.i("reportVideoDetailInfo",
                sn + " , " +
                        isWifi + " , " +
                        isLan + " , " +
                        fileType + " , " +
                        isDownloaded + " , " +
                        fileSize + " , " +
                        fileDuration + " , " +
                        videoRatio + " , " +
                        videoBitrate + " , " +
                        videoHeadPullTime + " , " +
                        firstScreenBufferTime + " , " +
                        firstTimeBufferTime + " , " +
                        averageBufferTime + " , " +
                        seekCount + " , " +
                        bufferCount + " , " +
                        downloadSpeed
        );

        // Fourteen keys are always set, with longs and ints turned into decimal text.
        // download_speed and video_ratio are added only when non-empty, so the map leaves them out
        // rather than carrying blanks.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("sn", sn);
        paramsMap.put("environment", isLan ? "lan" : "outernet");
        paramsMap.put("file_type", fileType);
        paramsMap.put("download", isDownloaded ? "loaded" : "unload");
        paramsMap.put("file_size", fileSize);
        paramsMap.put("file_duration", fileDuration);
        paramsMap.put("video_bitrate", videoBitrate);
        paramsMap.put("video_head_pull_time", videoHeadPullTime + "");
        paramsMap.put("first_screen_buffer_time", firstScreenBufferTime + "");
        paramsMap.put("first_time_buffer_time", firstTimeBufferTime + "");
        paramsMap.put("average_buffer_time", averageBufferTime + "");
        paramsMap.put("seek_count", seekCount + "");
        paramsMap.put("buffer_count", bufferCount + "");
        if (!TextUtils.isEmpty(downloadSpeed)) {
            paramsMap.put("download_speed", downloadSpeed);
        }
        paramsMap.put("net_type", isWifi ? "WIFI" : "MOBILE");
        if (!TextUtils.isEmpty(videoRatio)) {
            paramsMap.put("video_ratio", videoRatio);
        }

        StatManager.postAsync("report/videoplayer/monitor", paramsMap, null, null);
    }
}
