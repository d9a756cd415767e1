/*
 * Runs CustomVideoPlayerActivity and its helpers under Robolectric against a BoxServer holding
 * files in a temporary folder and a CloudServer that takes usage reports and subtitle requests.
 * setUp hands VodManager a HostData pointed at the box, whose mobile-play flag and saved cast
 * state live in this test's fields. It also keeps UPnP discovery on loopback, resets the
 * fragment's static casting state and reports Wi-Fi. tearDown restores the static cloud URLs and
 * stops both servers. Each test starts the player through one of the activity's static starters,
 * builds it with startedPlayer and polls with waitUntil, which pumps the main looper while servers
 * and players answer on their own threads.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.SeekBar;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.hdmi.HDMICastingUtil;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.google.gson.JsonObject;
import com.lzy.okgo.OkGo;
import com.welnora.stat.config.ServerUrls;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Response;
import org.cybergarage.upnp.ControlPoint;
import standin.BoxServer;
import standin.CloudServer;
import standin.DlnaRenderer;
import standin.Req;

/** The player screen as the app's file screens start it, playing files of the box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomVideoPlayerTest {

    /**
     * Each test gets a new folder for the box's files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private BoxServer box;
    private CloudServer cloud;
    /**
     * statActionUrl and subtitleApi hold the static URLs from before setUp so tearDown can put
     * them back.
     */
    private String statActionUrl;
    private String subtitleApi;
    /**
     * HostData reads and writes this flag, so a test can preset it or check what the player
     * remembered.
     */
    private boolean mobileNetworkPlay;
    /**
     * Filled by HostData.saveDlnaOrHdmiState with its four arguments as strings, in order.
     */
    private List<String> savedCast;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        box = BoxServer.start(tmp.newFolder("box"));
        // VodManager is a singleton; each test re-initialises it with a HostData bound to this
        // test's box and fields.
        VodManager.getInstance().init(new HostData());
        // the renderer search stays on loopback; a test with a TV points the port at it
        ControlPoint.SSDP_ADDRESS = "127.0.0.1";
        // The casting state is a static field, so a cast left over from an earlier test would
        // otherwise still count as playing.
        CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState = CustomVideoPlayerFragment.CASTING_PLAYING_STATE_STOP;
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // the cloud's hosts (usage reports, subtitles) move to the stand-in, as the app's running-mode switch moves them
        OkGo.init(app);
        cloud = CloudServer.start();
        statActionUrl = ServerUrls.actionUrl;
        // Usage reports now land on the CloudServer, where reported() reads them.
        ServerUrls.actionUrl = cloud.baseUrl() + "/Act/onecloud/action";
        subtitleApi = UrlConstants.ONLINE_SUBTITLE_URL;
        UrlConstants.ONLINE_SUBTITLE_URL = cloud.baseUrl() + "/oracle/subtitle?";
    }

    @After
    public void tearDown() {
        // The static URLs are restored before the servers stop.
        ServerUrls.actionUrl = statActionUrl;
        UrlConstants.ONLINE_SUBTITLE_URL = subtitleApi;
        cloud.stop();
        box.stop();
    }

    @Test
    public void playsOneVideoOfTheBox() throws Exception {
        // The second argument is the video's length in milliseconds, as the progress bar's maximum
        // of 2000 below shows.
        box.putVideo("/mnt/sda1/movie.mp4", 2000);

        CustomVideoPlayerActivity.startVideoPlayer(app, "movie.mp4", box.baseUrl() + "/mnt/sda1/movie.mp4");
        ActivityController<CustomVideoPlayerActivity> player = startedPlayer();
        final CustomVideoPlayerView view = (CustomVideoPlayerView) player.get().findViewById(R.id.vod_player_layout);

        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the box must have been asked for the file, and the
                // first loading overlay must have gone.
                return !box.requests("/mnt/sda1/movie.mp4").isEmpty() && !view.isFirstLoadingShowing();
            }
        });
        // The title drops the extension of "movie.mp4".
        assertEquals("movie", view.getTitleText());
        final SeekBar progress = (SeekBar) player.get().findViewById(R.id.vod_player_video_seekbar);
        assertEquals(2000, progress.getMax());

        // a second of playing moves the progress bar on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getProgress() >= 1000;
            }
        });
        // On Wi-Fi the player never shows its network dialog.
        assertFalse(view.isNetworkDialogShowing());
        player.pause().stop().destroy();

        // usage reports: the player page, the play, and the player's figures when it closes
        reported("report/enter/video/playerpage");
        // reported waits for each action in turn, so this also checks that all three reports were
        // sent.
        assertEquals("lan_unload", reported("report/video/play").get("environment").getAsString());
        assertEquals("lan", reported("report/videoplayer/monitor").get("environment").getAsString());
    }

    @Test
    public void playsAListFromTheResumePositionOnToTheNextAndReportsPositions() throws Exception {
        box.putVideo("/mnt/sda1/a.mp4", 10000);
        box.putVideo("/mnt/sda1/b.mp4", 2000);
        // Collects every local broadcast with the given action, in the order received.
        final List<Intent> reports = new ArrayList<>();
        String action = "com.welnora.minecloud.action.VIDEO_POSITION";
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        }, new IntentFilter(action));

        // The arguments are a boolean, the titles, the urls, a resume position of 4000 ms, the
        // durations, the broadcast action, one token per file, and a null; list() makes the
        // ArrayLists the intent extras need.
        CustomVideoPlayerActivity.startVideoPlayer(app, true, list("a.mp4", "b.mp4"),
                list(box.baseUrl() + "/mnt/sda1/a.mp4", box.baseUrl() + "/mnt/sda1/b.mp4"), 4000L,
                new ArrayList<>(Arrays.asList(10000L, 2000L)), action, list("token-a", "token-b"), null);
        ActivityController<CustomVideoPlayerActivity> player = startedPlayer();
        final CustomVideoPlayerView view = (CustomVideoPlayerView) player.get().findViewById(R.id.vod_player_layout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !view.isFirstLoadingShowing();
            }
        });
        assertEquals("a", view.getTitleText());

        // the resume seek is reported 1.5 s after it completes; the regular reports start 5 s after a resumed start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(2, reports.size());
        assertEquals("token-a", reports.get(0).getSerializableExtra("token"));
        long afterSeek = reports.get(0).getLongExtra("videoPosition", -1);
        // 4000 ms plus the 1500 ms delay gives the lower bound of 5500; the upper bound leaves up
        // to 500 ms for when the seek completed.
        assertTrue(String.valueOf(afterSeek), afterSeek >= 5500 && afterSeek < 6000);
        assertEquals(10000, reports.get(0).getLongExtra("videoDuration", -1));
        assertEquals("token-a", reports.get(1).getSerializableExtra("token"));
        // 9000 is the 4000 ms resume point plus the 5000 ms of play.
        assertEquals(9000, reports.get(1).getLongExtra("videoPosition", -1));

        // at the end of a the last position goes out and b plays from its start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !box.requests("/mnt/sda1/b.mp4").isEmpty() && "b".equals(view.getTitleText());
            }
        });
        assertEquals(10000, reports.get(2).getLongExtra("videoPosition", -1));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first report carrying b's token may arrive after the switch, so the test
                // waits for it instead of reading a fixed index.
                return "token-b".equals(reports.get(reports.size() - 1).getSerializableExtra("token"));
            }
        });
        // b plays from its start, so its first position stays under a second.
        assertTrue(reports.get(reports.size() - 1).getLongExtra("videoPosition", -1) < 1000);
        player.pause().stop().destroy();
    }

    @Test
    public void dragsOnThePictureSeekAndSetBrightnessAndVolume() throws Exception {
        // A long video (100000 ms) leaves room for the seek the swipe makes.
        box.putVideo("/mnt/sda1/movie.mp4", 100000);
        CustomVideoPlayerActivity.startVideoPlayer(app, "movie.mp4", box.baseUrl() + "/mnt/sda1/movie.mp4");
        ActivityController<CustomVideoPlayerActivity> player = startedPlayer();
        final CustomVideoPlayerView view = (CustomVideoPlayerView) player.get().findViewById(R.id.vod_player_layout);
        waitUntil(() -> !view.isFirstLoadingShowing());
        int w = view.getWidth();
        int h = view.getHeight();

        // across the picture to the right (below the lock button): a fifth of the video on
        swipe(view, w / 10f, h * 3 / 4f, w * 9 / 10f, h * 3 / 4f);
        waitUntil(() -> view.getSeekBarProgress() >= 15000);

        // down on the left half: a darker window
        swipe(view, w / 4f, h / 5f, w / 4f, h * 4 / 5f);
        // screenBrightness is -1 while the window uses the system setting, so a value of at least
        // 0 also proves the swipe set an explicit brightness.
        float brightness = player.get().getWindow().getAttributes().screenBrightness;
        assertTrue(String.valueOf(brightness), brightness >= 0 && brightness < 0.5f);

        // up on the right half: louder
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 1 so that "louder" can be measured; flags 0 shows no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        swipe(view, w * 3 / 4f, h * 4 / 5f, w * 3 / 4f, h / 5f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 1);
        player.pause().stop().destroy();
    }

    /** Where the app keeps its files (AppApplication's data root). */
    private static File hostAppPath() {
        return new File(android.os.Environment.getExternalStorageDirectory(), "onething/minecloud");
    }

    @Test
    public void opensAVideoInAnotherPlayer() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4"); // the system's table
        String url = box.baseUrl() + "/mnt/sda1/movie.mp4";

        // a box video goes to the apps that play its type; a file of the phone to any video player
        for (String[] video : new String[][]{{url, "video/mp4"}, {"file:///sdcard/Movies/clip.mkv", "video/*"}}) {
            VodUtil.playBySystemPlayer(screen, video[0]);
            // playBySystemPlayer starts a chooser, and the real view intent travels inside it as
            // EXTRA_INTENT.
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(video[0], view.getDataString());
            assertEquals(video[1], view.getType());
        }
    }

    @Test
    public void asksBeforePlayingOverTheMobileNetwork() throws Exception {
        // The mobile network is reported before any start, so every start below sees it.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        box.putVideo("/mnt/sda1/movie.mp4", 2000);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String url = box.baseUrl() + "/mnt/sda1/movie.mp4";

        // a file of the phone plays without asking
        CustomVideoPlayerActivity.startVideoPlayer(screen, "local.mp4", "file://" + tmp.newFile("local.mp4").getPath());
        // getNextStartedActivity also consumes the recorded intent, so the null check further down
        // only sees starts made after this one.
        assertNotNull(shadowOf(screen).getNextStartedActivity());

        // "Cancel" plays nothing
        CustomVideoPlayerActivity.startVideoPlayer(screen, "movie.mp4", url);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // a tap on the dimmed area around the box leaves the question up
        swipe(prompt.findViewById(R.id.dlg_root), 1, 1, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.isShowing());
        // The left button is "Cancel": the dialog closes and no player starts.
        prompt.findViewById(R.id.dlg_left_btn).performClick();
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // "Play" with "don't ask again" ticked plays, and is remembered
        CustomVideoPlayerActivity.startVideoPlayer(screen, "movie.mp4", url);
        prompt = ShadowDialog.getLatestDialog();
        ((CheckBox) prompt.findViewById(R.id.dlg_delete_file)).setChecked(true);
        prompt.findViewById(R.id.dlg_right_btn).performClick();
        // The starter fills the fragment's static title list before the player starts.
        assertEquals("movie.mp4", CustomVideoPlayerFragment.mTitleList.get(0));
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        // The choice reached HostData.setVideoMobileNetworkPlay, which stored true in the field.
        assertTrue(mobileNetworkPlay);

        CustomVideoPlayerActivity.startVideoPlayer(screen, "movie.mp4", url);
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        // Either no new dialog was made, or the newest one is not showing; a new prompt that is up
        // fails the check.
        assertFalse(ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playsOnOverTheMobileNetworkOnceAllowed() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // The flag is set before the start, so every network check from the first one on sees
        // mobile play allowed.
        mobileNetworkPlay = true;
        box.putVideo("/mnt/sda1/movie.mp4", 10000);
        CustomVideoPlayerActivity.startVideoPlayer(app, "movie.mp4", box.baseUrl() + "/mnt/sda1/movie.mp4");
        ActivityController<CustomVideoPlayerActivity> player = startedPlayer();
        final CustomVideoPlayerView view = (CustomVideoPlayerView) player.get().findViewById(R.id.vod_player_layout);
        waitUntil(() -> !view.isFirstLoadingShowing());

        // the player checks the network every second; the user has allowed mobile play, so it plays on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Three seconds of clock must bring the bar to at least 3000 ms, which it only reaches if
        // no check paused playback.
        waitUntil(() -> view.getSeekBarProgress() >= 3000);
        player.pause().stop().destroy();
    }

    @Test
    public void draggingBackToTheStartAfterTheEndPlaysAgain() throws Exception {
        box.putVideo("/mnt/sda1/movie.mp4", 2000);
        CustomVideoPlayerActivity.startVideoPlayer(app, "movie.mp4", box.baseUrl() + "/mnt/sda1/movie.mp4");
        ActivityController<CustomVideoPlayerActivity> player = startedPlayer();
        final CustomVideoPlayerView view = (CustomVideoPlayerView) player.get().findViewById(R.id.vod_player_layout);
        waitUntil(() -> !view.isFirstLoadingShowing());
        // 2500 ms runs past the 2000 ms end, so the video has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        waitUntil(() -> view.getSeekBarProgress() == 2000);

        // the video has ended: the bar dragged back to its start plays it again from there
        SeekBar progress = (SeekBar) player.get().findViewById(R.id.vod_player_video_seekbar);
        // The drag is driven through the bar's own listener; start and stop tracking around
        // setProgress reproduce a user's drag, which a bare setProgress would not.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(progress).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(progress);
        progress.setProgress(0);
        drag.onStopTrackingTouch(progress);
        // the player reopens on a thread of its own and the bar ticks each real second: the clock
        // moves no faster than real time until the bar is a second in
        waitUntil(() -> {
            // Each poll moves Robolectric's clock by 10 ms alongside the 10 ms real sleep in
            // waitUntil, so the clock keeps pace with real time while the player reopens on its
            // own thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The range 1000 to 1999 fails if the bar jumps back to the end instead of playing
            // from the start.
            return view.getSeekBarProgress() >= 1000 && view.getSeekBarProgress() < 2000;
        });
        player.pause().stop().destroy();
    }

    @Test
    public void castsThePlayingVideoToTheBoxTvOverHdmiAndStops() throws Exception {
        box.putVideo("/mnt/sda1/movie.mp4", 2000);
        // the box reported a TV on its HDMI port (device events call this with the box's state bits)
        VodUtil.getInstance().setHDMIStatus(app, 5);

        CustomVideoPlayerActivity.startVideoPlayer(app, "movie.mp4", box.baseUrl() + "/mnt/sda1/movie.mp4");
        ActivityController<CustomVideoPlayerActivity> player = startedPlayer();
        final CustomVideoPlayerView view = (CustomVideoPlayerView) player.get().findViewById(R.id.vod_player_layout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !view.isFirstLoadingShowing();
            }
        });

        // the cast button lists the box's TV first; choosing it has the box play the file
        player.get().findViewById(R.id.vod_player_dlna_btn).performClick();
        ListView devices = (ListView) player.get().findViewById(R.id.lv_vod_dlna_device);
        // populateItems makes the ListView create its child views, which getChildAt needs without
        // a real layout pass.
        shadowOf(devices).populateItems();
        assertEquals(app.getString(R.string.vod_hdmi_casting_text),
                ((TextView) devices.getChildAt(0).findViewById(R.id.tv_name_item)).getText().toString());
        // Position 0 is the box's TV entry checked above.
        shadowOf(devices).performItemClick(0);
        final View casting = player.get().findViewById(R.id.vod_dlna_control_layout);
        final TextView tips = (TextView) casting.findViewById(R.id.tv_vod_dlna_control_tips);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.vod_dlna_is_casting).equals(tips.getText().toString());
            }
        });
        assertEquals(View.VISIBLE, casting.getVisibility());
        // The box is given its own path to the file, not the http url the phone plays.
        assertEquals("/mnt/sda1/movie.mp4", boxPlayer("start").param("file"));
        // Casting sets the fragment's static state to PLAY.
        assertEquals(CustomVideoPlayerFragment.CASTING_PLAYING_STATE_PLAY, CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState);
        assertEquals("hdmi", reported("report/video/casting").get("method").getAsString());

        // stopping the cast stops the box's player and brings the phone's player back
        casting.findViewById(R.id.vod_dlna_control_cancle_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return boxPlayer("stop") != null;
            }
        });
        assertEquals(View.GONE, casting.getVisibility());
        player.pause().stop().destroy();
    }

    @Test
    public void castsToADlnaRendererAndControlsIt() throws Exception {
        // The space in the name checks escaping: the renderer must receive %20 in the uri.
        box.putVideo("/mnt/sda1/Harbour Walk.mp4", 10000);
        final DlnaRenderer tv = DlnaRenderer.start("Living Room TV");
        // Discovery is pointed at this renderer's SSDP port, on the loopback address set in setUp.
        ControlPoint.SSDP_PORT = tv.ssdpPort();
        try {
            ActivityController<CustomVideoPlayerActivity> player = castToTv(tv);
            assertEquals(box.baseUrl() + "/mnt/sda1/Harbour%20Walk.mp4", tv.uri());
            assertEquals("PLAYING", tv.transportState());
            assertEquals("dlna", reported("report/video/casting").get("method").getAsString());

            // the play button pauses the TV and plays it on
            View play = player.get().findViewById(R.id.vod_player_play_btn);
            // The play button toggles: the first click pauses the TV, the second plays it on, and
            // each step waits for both the TV's state and the fragment's static state.
            play.performClick();
            waitUntil(() -> "PAUSED_PLAYBACK".equals(tv.transportState())
                    && CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState == CustomVideoPlayerFragment.CASTING_PLAYING_STATE_PAUSE);
            play.performClick();
            waitUntil(() -> "PLAYING".equals(tv.transportState())
                    && CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState == CustomVideoPlayerFragment.CASTING_PLAYING_STATE_PLAY);

            // dragging the progress bar seeks the TV
            SeekBar progress = (SeekBar) player.get().findViewById(R.id.vod_player_video_seekbar);
            SeekBar.OnSeekBarChangeListener drag = shadowOf(progress).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(progress);
            // Dragging to 6000 ms must make the TV report a position of at least 6000.
            progress.setProgress(6000);
            drag.onStopTrackingTouch(progress);
            waitUntil(() -> tv.position() >= 6000);

            // a swipe up on the right half turns the TV's volume up
            int before = tv.volume();
            View screen = player.get().findViewById(R.id.vod_player_layout);
            // The coordinates are computed in int arithmetic and widen to float for swipe.
            swipe(screen, screen.getWidth() * 3 / 4, screen.getHeight() * 4 / 5, screen.getWidth() * 3 / 4, screen.getHeight() / 5);
            waitUntil(() -> tv.volume() > before);

            // stopping the cast stops the TV
            player.get().findViewById(R.id.vod_dlna_control_cancle_btn).performClick();
            // STOPPED is the renderer's transport state once the cast is stopped.
            waitUntil(() -> "STOPPED".equals(tv.transportState()));
            assertEquals(View.GONE, player.get().findViewById(R.id.vod_dlna_control_layout).getVisibility());
            player.pause().stop().destroy();
        } finally {
            tv.stop();
        }
    }

    @Test
    public void resumesARunningCastToADlnaRenderer() throws Exception {
        box.putVideo("/mnt/sda1/Harbour Walk.mp4", 20000);
        final DlnaRenderer tv = DlnaRenderer.start("Living Room TV");
        ControlPoint.SSDP_PORT = tv.ssdpPort();
        try {
            // leaving the player while it casts (the TV past 12 s) keeps the cast going and saves it for the app's home screen
            ActivityController<CustomVideoPlayerActivity> casting = castToTv(tv);
            SeekBar progress = (SeekBar) casting.get().findViewById(R.id.vod_player_video_seekbar);
            // The seek to 12000 ms is made the same way as a user's drag, through the bar's
            // listener.
            shadowOf(progress).getOnSeekBarChangeListener().onStartTrackingTouch(progress);
            progress.setProgress(12000);
            shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
            waitUntil(() -> tv.position() >= 12000);
            // Destroying the player while casting must leave the TV playing and store the cast
            // through saveDlnaOrHdmiState, as the two checks below show.
            casting.pause().stop().destroy();
            assertEquals("PLAYING", tv.transportState());
            assertEquals(Arrays.asList("true", "Harbour Walk", box.baseUrl() + "/mnt/sda1/Harbour Walk.mp4", "20000"), savedCast);

            // the home screen's "casting" tip opens the player on the cast alone, its progress where the TV is
            CustomVideoPlayerActivity.startCastingPlayer(app, true, savedCast.get(1), savedCast.get(2), Integer.parseInt(savedCast.get(3)));
            ActivityController<CustomVideoPlayerActivity> player = startedPlayer();
            final CustomVideoPlayerView view = (CustomVideoPlayerView) player.get().findViewById(R.id.vod_player_layout);
            assertEquals("Harbour Walk", view.getTitleText());
            assertEquals("Living Room TV", ((TextView) player.get().findViewById(R.id.tv_vod_dlna_info_tv_name)).getText().toString());
            // The bar must catch up to the TV's position (at least 12000 ms) without running ahead
            // of it.
            waitUntil(() -> view.getSeekBarProgress() >= 12000);
            assertTrue(view.getSeekBarProgress() <= tv.position());

            player.get().findViewById(R.id.vod_player_play_btn).performClick();
            waitUntil(() -> "PAUSED_PLAYBACK".equals(tv.transportState()));
            player.pause().stop().destroy();
        } finally {
            tv.stop();
        }
    }

    /** Plays the box's "Harbour Walk.mp4" and casts it to the TV from the cast button's list. */
    private ActivityController<CustomVideoPlayerActivity> castToTv(DlnaRenderer tv) throws Exception {
        // castToTv starts the player, waits for loading, opens the device list, waits until
        // discovery has found exactly one device and the list shows, checks that it is this
        // renderer, chooses it and waits for the casting tip.
        CustomVideoPlayerActivity.startVideoPlayer(app, "Harbour Walk.mp4", box.baseUrl() + "/mnt/sda1/Harbour Walk.mp4");
        ActivityController<CustomVideoPlayerActivity> player = startedPlayer();
        final CustomVideoPlayerView view = (CustomVideoPlayerView) player.get().findViewById(R.id.vod_player_layout);
        waitUntil(() -> !view.isFirstLoadingShowing());
        player.get().findViewById(R.id.vod_player_dlna_btn).performClick();
        final ListView devices = (ListView) player.get().findViewById(R.id.lv_vod_dlna_device);
        // Discovery runs on its own thread, so the list is polled until the renderer appears.
        waitUntil(() -> devices.getAdapter().getCount() == 1 && devices.getVisibility() == View.VISIBLE);
        shadowOf(devices).populateItems();
        assertEquals("Living Room TV", ((TextView) devices.getChildAt(0).findViewById(R.id.tv_name_item)).getText().toString());
        shadowOf(devices).performItemClick(0);
        final TextView tips = (TextView) player.get().findViewById(R.id.tv_vod_dlna_control_tips);
        waitUntil(() -> app.getString(R.string.vod_dlna_is_casting).equals(tips.getText().toString()));
        return player;
    }

    /** A finger drawn over the view from one point to another. */
    private static void swipe(View v, float fromX, float fromY, float toX, float toY) {
        // The gesture is one DOWN at t, four MOVEs 20 ms apart at the quarter points, and an UP at
        // t + 100. For example, x from 10 to 90 moves through 30, 50, 70 and 90.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void showsAPictureOfTheBoxOnItsTvAndTakesItAway() throws Exception {
        // The picture is a 1000-byte file created at that path under the box's folder.
        boxFile("mnt/sda1/photos/a.jpg", 1000);
        HDMICastingUtil hdmi = HDMICastingUtil.getInstance(app);
        final List<Integer> answers = new ArrayList<>();
        // the gallery and the file menu ask the box's TV for its state, show the picture by its box path, and take it away
        hdmi.showPic(box.baseUrl(), "/mnt/sda1/photos/a.jpg", (code, msg) -> answers.add(code));
        waitUntil(() -> answers.size() == 1);
        hdmi.getHdmiState(box.baseUrl(), (code, state) -> answers.add(code == 0 ? state : -1));
        waitUntil(() -> answers.size() == 2);
        hdmi.hidePic(box.baseUrl(), (code, msg) -> answers.add(code));
        waitUntil(() -> answers.size() == 3);
        hdmi.getHdmiState(box.baseUrl(), (code, state) -> answers.add(code == 0 ? state : -1));
        waitUntil(() -> answers.size() == 4);
        // Expected: the show succeeds, the TV reports an image, the hide succeeds, and the TV is
        // back on its guide state.
        assertEquals(Arrays.asList(0, HDMICastingUtil.HDMI_STATE_IMAGE, 0, HDMICastingUtil.HDMI_STATE_GUIDE), answers);
        // The box receives the picture by its box path on /gui.
        assertEquals("/mnt/sda1/photos/a.jpg", box.requests("/gui").get(0).param("path"));
    }

    /** What the first usage report of this action that reached the stats host carried. */
    private JsonObject reported(String action) throws Exception {
        // indexOf gives the first event with this action; statEvents and statActions are read by
        // the same index, and the report's fields sit under "posts".
        waitUntil(() -> cloud.statActions().contains(action));
        return cloud.statEvents().get(cloud.statActions().indexOf(action)).getAsJsonObject("posts");
    }

    /** The last command the box's player got with this opt, or null. */
    private Req boxPlayer(String opt) {
        // Later matches overwrite earlier ones, so the last command with this opt wins; with no
        // match, the result stays null.
        Req last = null;
        for (Req r : box.requests("/player")) {
            if (opt.equals(r.param("opt"))) {
                last = r;
            }
        }
        return last;
    }

    /**
     * An ArrayList of Serializable items is what the starters take for their intent extras.
     */
    private static <T extends Serializable> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given type, for example
        // TYPE_MOBILE in the prompt tests.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private File boxFile(String boxPath, int size) throws Exception {
        // The box path is mapped into the box's folder. setLength gives the file its size without
        // writing any content, and the missing parent folders are created first.
        File f = box.file("/" + boxPath);
        f.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(size);
        raf.close();
        return f;
    }

    private ActivityController<CustomVideoPlayerActivity> startedPlayer() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The message names the failure if the starter did not start an activity, for example when
        // a prompt stopped it.
        assertNotNull("no player started", intent);
        return Robolectric.buildActivity(CustomVideoPlayerActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds; the players and the box answer on threads of their own. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 10 ms sleep each gives about five seconds of real time. Each
        // round first idles the main looper so that results posted from other threads run, then
        // tests the condition, and the test fails with "timed out" if the condition never holds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** What the app's start hands the module (AppApplication.initVodPlayer), for a phone on the box's LAN. */
    private class HostData implements VodManager.AppDataListener {
        @Override public boolean isChineseVersion() { return false; }
        @Override public boolean isDeveloperVersion() { return false; }
        @Override public String getDeviceInfo() { return null; }
        @Override public String getDeviceVersion() { return "1.0"; }
        @Override public String getAppVersion() { return "1.0.0"; }
        @Override public String getHost() { return box.baseUrl(); }
        @Override public String getAppPath() { return hostAppPath().getPath(); }
        @Override public Application getApplication() { return app; }
        @Override public boolean getVideoMobileNetworkPlay() { return mobileNetworkPlay; }
        @Override public void setVideoMobileNetworkPlay(boolean value) { mobileNetworkPlay = value; }
        @Override public void saveDlnaOrHdmiState(boolean isDlnaOrHdmi, String hdmiCode, String hdmiName, int level) {
            savedCast = Arrays.asList(String.valueOf(isDlnaOrHdmi), hdmiCode, hdmiName, String.valueOf(level));
        }
        @Override public void clearDownloadLibCache() { }
        @Override public String getSignParams(String uriPath, int methodPost) { return ""; }
        @Override public String getUserId() { return "u1"; }
        @Override public void xlLog(String level, String tag, String msg) { System.out.println(level + "/" + tag + ": " + msg); }
        @Override public String getUserInfo() { return null; }
        @Override public String getDeviceSNCode() { return box.sn(); }
        @Override public boolean isLan() { return true; }
        @Override public boolean isDeviceOnline() { return true; }
        @Override public boolean shouldLanProtocolSecret() { return false; }
        @Override public boolean isLeboSwitchOn() { return false; }
        @Override public boolean isSignError(Response response) { return false; }
        @Override public void jumpToWebPage(Context context, String url, String title) { }
        @Override public boolean isCoturn() { return false; }
    }
}
