/*
 * Drives VodPlayerActivity under Robolectric against a CloudServer that serves the video API.
 * setUp points UrlConstants.VOD_BASE_HOST at that server, initialises VodManager with HostData
 * (user "u1", a LAN host, mobile play off) and reports a connected Wi-Fi network; tearDown puts
 * the host back. The first two tests build a category tree on the server, mark episodes as watched
 * through the same HTTP API, start the activity with its static startActivity and wait until the
 * loading title names the expected file. The last two pass a VodPlayerParams in the intent and
 * follow the most recently created MediaPlayer to see which source it plays.
 */
package com.cyvolio.yueyangvod.vodplayer;

import static com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.yueyangvod.vodplayer.protocol.VodProtocolManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Response;
import standin.CloudMedia;
import standin.CloudServer;

/** The category player: it browses a category of the video API and starts on the first video not yet watched. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VodPlayerActivityTest {

    private Application app;
    private CloudServer cloud;
    /**
     * The host the class held before setUp; it is a static field, so tearDown must restore it or
     * the server's address would carry over to later tests in the same run.
     */
    private String vodHost;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test gets a freshly started server, which tearDown stops.
        cloud = CloudServer.start();
        vodHost = UrlConstants.VOD_BASE_HOST;
        // the video API's host moves to the stand-in, as the app's running-mode switch moves hosts
        UrlConstants.VOD_BASE_HOST = cloud.baseUrl() + "/tvbox";
        // VodManager is a singleton, so init runs before every test with a new HostData whose
        // getApplication and getAppPath read this test's app.
        VodManager.getInstance().init(new HostData());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network checks in the player see a connected Wi-Fi link.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        UrlConstants.VOD_BASE_HOST = vodHost;
        // The host is restored first, then the server is stopped.
        cloud.stop();
    }

    @Test
    public void startsOnTheFirstVideoOfTheCategoryNotWatchedYet() throws Exception {
        CloudMedia media = cloud.media();
        // A null parent makes a root category; the returned id is the parent of Action, so the
        // videos sit one level below the category the activity is started on.
        String movies = media.addCategory(null, "Movies", 0, 0);
        String action = media.addCategory(movies, "Action", 0, 0);
        String seen = cloud.baseUrl() + "/films/seen.mp4";
        String next = cloud.baseUrl() + "/films/next.mp4";
        // The group's episodes follow as title and url pairs: "Part 1" at seen, "Part 2" at next.
        media.addVideoGroup(action, "Series", "", "Part 1", seen, "Part 2", next);
        // part 1 was watched to its end
        markPlayed(media, action, seen);
        // Only next.mp4 gets media info (a 60000 ms length), because it is the source the player
        // is expected to open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // startActivity only sends an intent through app; Robolectric records it instead of
        // launching, so getNextStartedActivity retrieves it and buildActivity(...).setup() runs
        // create, start and resume.
        VodPlayerActivity.startActivity(app, movies, "Movies");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        ActivityController<VodPlayerActivity> player = Robolectric.buildActivity(VodPlayerActivity.class, intent).setup();
        final TextView title = (TextView) player.get().findViewById(R.id.vod_player_first_loading_title);

        // The title reads "next.mp4" once the player has skipped the watched Part 1 and opened
        // Part 2.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "next.mp4".equals(title.getText().toString());
            }
        });
        // The first per-user request for Action must carry the id HostData.getUserId returns,
        // "u1".
        assertEquals("u1", cloud.requests("/tvbox/v1/video/user/" + action).get(0).param("user_id"));
        // The activity runs through the rest of its lifecycle before tearDown stops the server.
        player.pause().stop().destroy();
    }

    @Test
    public void browsingAnotherCategoryAndChoosingAVideoPlaysIt() throws Exception {
        CloudMedia media = cloud.media();
        String movies = media.addCategory(null, "Movies", 0, 0);
        String action = media.addCategory(movies, "Action", 0, 0);
        String comedy = media.addCategory(movies, "Comedy", 0, 0);
        String chase = cloud.baseUrl() + "/films/chase.mp4";
        String laughs = cloud.baseUrl() + "/films/laughs.mp4";
        // Each category gets one series with two parts. chase2 and laughs2 are used only as urls
        // here and get no media info.
        media.addVideoGroup(action, "Chase", "", "Chase 1", chase, "Chase 2", cloud.baseUrl() + "/films/chase2.mp4");
        media.addVideoGroup(comedy, "Laughs", "", "Laughs 1", laughs, "Laughs 2", cloud.baseUrl() + "/films/laughs2.mp4");
        // the user has begun both (the API lists a user's categories by what they watched)
        markPlayed(media, action, chase);
        markPlayed(media, comedy, laughs);

        VodPlayerActivity.startActivity(app, movies, "Movies");
        final ActivityController<VodPlayerActivity> player = Robolectric.buildActivity(VodPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        final TextView title = (TextView) player.get().findViewById(R.id.vod_player_first_loading_title);
        // The player opens on chase2.mp4: Action comes first and Chase 1 is marked watched, so
        // Chase 2 is the first unwatched part.
        waitUntil(() -> "chase2.mp4".equals(title.getText().toString()));

        // the category row, the series in the row below, then its first episode
        clickItem(player.get(), R.id.rcv_category, 1);
        // rcv_video is clicked at position 0 twice: the first click picks the series, and the
        // second picks the first episode the same row then lists.
        clickItem(player.get(), R.id.rcv_video, 0);
        clickItem(player.get(), R.id.rcv_video, 0);
        // laughs.mp4 plays although it was marked watched, because it was chosen by hand.
        waitUntil(() -> "laughs.mp4".equals(title.getText().toString()));
        // and back to the first category (each category keeps its series, whichever answered last)
        clickItem(player.get(), R.id.rcv_category, 0);
        clickItem(player.get(), R.id.rcv_video, 0);
        clickItem(player.get(), R.id.rcv_video, 0);
        waitUntil(() -> "chase.mp4".equals(title.getText().toString()));
        player.pause().stop().destroy();
    }

    /**
     * findViewHolderForAdapterPosition returns null until the row has bound that position, which
     * can follow a network answer, so clickItem waits for it first. After the click it idles the
     * main looper so that work the click posted runs before the next step.
     */
    private static void clickItem(VodPlayerActivity activity, int rowId, int position) throws Exception {
        final RecyclerView row = (RecyclerView) activity.findViewById(rowId);
        waitUntil(() -> row.findViewHolderForAdapterPosition(position) != null);
        row.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingADefinitionPlaysTheSourceInIt() throws Exception {
        // a source in two definitions, handed over in the intent (the player's parameter start)
        VodPlayerParams params = new VodPlayerParams();
        // With local_appinner as the source type, the episodes come from these params rather than
        // from the API.
        params.mVodSourceType = VodProtocolManager.VodSourceType.local_appinner;
        // The same movie comes in two definitions, 480 and 720; episode() also registers media
        // info for each path.
        params.addEpisode(episode("/sdcard/movie-sd.mp4", VodUtil.SIZE_TYPE_480));
        params.addEpisode(episode("/sdcard/movie-hd.mp4", VodUtil.SIZE_TYPE_720));
        final List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded in creation order; playing() only looks at the
        // last one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        Intent intent = new Intent(app, VodPlayerActivity.class).putExtra(VodPlayerActivity.HAS_NEW_BEHAVIOR, false)
                .putExtra(VodPlayerActivity.INTENT_KEY_VOD_PLAYER_PARAMS, params);
        final ActivityController<VodPlayerActivity> player = Robolectric.buildActivity(VodPlayerActivity.class, intent).setup();
        // surfaceShown always returns true and comes first in the &&, so on each poll the surface
        // is announced before playback of the SD file is checked.
        waitUntil(() -> surfaceShown(player.get()) && playing(players, "/sdcard/movie-sd.mp4"));
        // Only the 480 and 720 sources exist, so the 1080 choice is hidden.
        assertEquals(View.GONE, player.get().findViewById(R.id.vod_definition_choice_btn_1080).getVisibility());

        // Choosing 720 has to start the HD source, which a newer MediaPlayer in players then
        // plays.
        player.get().findViewById(R.id.vod_definition_choice_btn_720).performClick();
        waitUntil(() -> surfaceShown(player.get()) && playing(players, "/sdcard/movie-hd.mp4"));
        assertEquals(app.getString(R.string.vod_definition_high),
                ((TextView) player.get().findViewById(R.id.vod_player_btn_definition_choice)).getText().toString());
        // the chosen definition stands out in the list in the chosen colour, the others in the plain one
        assertEquals(app.getResources().getColor(R.color.vod_player_text_slected),
                ((TextView) player.get().findViewById(R.id.vod_definition_choice_btn_720)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.vod_player_text_normal),
                ((TextView) player.get().findViewById(R.id.vod_definition_choice_btn_480)).getCurrentTextColor());
        player.pause().stop().destroy();
    }

    @Test
    public void choosingAnotherEntryOfTheEpisodeListPlaysIt() throws Exception {
        // one episode whose resource list holds two parts, the first of them playing
        VodPlayerParams params = new VodPlayerParams();
        params.mVodSourceType = VodProtocolManager.VodSourceType.local_appinner;
        // The episode itself points at show-1; its resource list adds show-1 and show-2 as two
        // entries whose name and url are both the path.
        EpisodeInfo ep = episode("/sdcard/show-1.mp4", VodUtil.SIZE_TYPE_480);
        for (String part : new String[]{"/sdcard/show-1.mp4", "/sdcard/show-2.mp4"}) {
            EpisodeInfo.SingleResourceData res = new EpisodeInfo.SingleResourceData();
            res.mName = part;
            res.mUrl = part;
            ep.addOneResourceData(res);
        }
        // show-2 does not go through episode(), so its media info is registered here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/show-2.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        params.addEpisode(ep);
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        Intent intent = new Intent(app, VodPlayerActivity.class).putExtra(VodPlayerActivity.HAS_NEW_BEHAVIOR, false)
                .putExtra(VodPlayerActivity.INTENT_KEY_VOD_PLAYER_PARAMS, params);
        final ActivityController<VodPlayerActivity> player = Robolectric.buildActivity(VodPlayerActivity.class, intent).setup();
        waitUntil(() -> surfaceShown(player.get()) && playing(players, "/sdcard/show-1.mp4"));

        ListView list = (ListView) player.get().findViewById(R.id.vod_player_episode_list);
        // The row view is taken straight from the adapter because the ListView may not have laid
        // out children yet; position 1 is show-2.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        waitUntil(() -> surfaceShown(player.get()) && playing(players, "/sdcard/show-2.mp4"));
        player.pause().stop().destroy();
    }

    /**
     * The url and title are both the path, and the 60000 ms media info lets ShadowMediaPlayer open
     * the source with that length.
     */
    private static EpisodeInfo episode(String path, int sizeType) {
        EpisodeInfo ep = new EpisodeInfo();
        ep.mUrl = path;
        ep.mTitle = path;
        ep.mSizeType = sizeType;
        ep.mVodVideoFormat = VodProtocolManager.VodVideoFormat.mp4;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return ep;
    }

    /** The screen shows the player's surface: its holder tells the player it is created, as the window does on a device. */
    private static boolean surfaceShown(VodPlayerActivity activity) {
        // getSurfaceView can be null before the player has made its surface, in which case nothing
        // is announced on this poll.
        SurfaceView surface = ((VodPlayerView) activity.findViewById(R.id.vod_player_layout)).getSurfaceView();
        // The tag, keyed by the layout's id, marks a surface that has already been announced, so
        // surfaceCreated fires once for each SurfaceView even though waitUntil calls this on every
        // poll; a newly made SurfaceView has no tag and is announced again.
        if (surface != null && surface.getTag(R.id.vod_player_layout) == null) {
            surface.setTag(R.id.vod_player_layout, true);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            // The callbacks are copied before the loop because a callback may register or remove
            // callbacks while the list is being walked.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        return true;
    }

    /** Whether the last player made is playing this source. */
    private static boolean playing(List<MediaPlayer> players, String path) {
        // With no player created yet, mp is null and the answer is false.
        MediaPlayer mp = players.isEmpty() ? null : players.get(players.size() - 1);
        // The data source is compared in DataSource form, and the player must also be playing, not
        // only prepared.
        return mp != null && shadowOf(mp).getDataSource().equals(DataSource.toDataSource(path)) && mp.isPlaying();
    }

    /** What the API keeps once the app reported an episode as seen (POST /v1/video/user, video_type 1). */
    private void markPlayed(CloudMedia media, String categoryId, String url) throws Exception {
        // markPlayed reads the category's groups through GET /v1/video/{category} on the server's
        // base URL, without the /tvbox prefix the app's host carries, and uses the first group
        // only.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        String groups = client.newCall(new okhttp3.Request.Builder()
                .url(cloud.baseUrl() + "/v1/video/" + categoryId).build()).execute().body().string();
        com.google.gson.JsonObject group = new com.google.gson.JsonParser().parse(groups).getAsJsonObject()
                .getAsJsonArray("data").get(0).getAsJsonObject();
        for (com.google.gson.JsonElement e : group.getAsJsonArray("video_url_list")) {
            com.google.gson.JsonObject v = e.getAsJsonObject();
            // Only the entry whose video_url matches is posted; if none matches, nothing is sent
            // and no error is raised.
            if (url.equals(v.get("video_url").getAsString())) {
                client.newCall(new okhttp3.Request.Builder().url(cloud.baseUrl() + "/v1/video/user")
                        .post(new okhttp3.FormBody.Builder().add("user_id", "u1").add("video_id", group.get("id").getAsString())
                                .add("video_url_id", v.get("id").getAsString()).add("video_type", "1").build())
                        .build()).execute().close();
            }
        }
    }

    /**
     * Answers the module's questions about its host app: user "u1", on the LAN and online,
     * requests signed with an empty string, mobile play off, and log lines printed to standard
     * output.
     */
    private class HostData implements VodManager.AppDataListener {
        @Override public boolean isChineseVersion() { return false; }
        @Override public boolean isDeveloperVersion() { return false; }
        @Override public String getDeviceInfo() { return null; }
        @Override public String getDeviceVersion() { return "1.0"; }
        @Override public String getAppVersion() { return "1.0.0"; }
        @Override public String getHost() { return null; }
        /**
         * Files go under this test's application files directory.
         */
        @Override public String getAppPath() { return app.getFilesDir().getPath(); }
        @Override public Application getApplication() { return app; }
        @Override public boolean getVideoMobileNetworkPlay() { return false; }
        @Override public void setVideoMobileNetworkPlay(boolean value) { }
        @Override public void saveDlnaOrHdmiState(boolean isDlnaOrHdmi, String hdmiCode, String hdmiName, int level) { }
        @Override public void clearDownloadLibCache() { }
        @Override public String getSignParams(String uriPath, int methodPost) { return ""; }
        @Override public String getUserId() { return "u1"; }
        @Override public void xlLog(String level, String tag, String msg) { System.out.println(level + "/" + tag + ": " + msg); }
        @Override public String getUserInfo() { return null; }
        @Override public String getDeviceSNCode() { return null; }
        @Override public boolean isLan() { return true; }
        @Override public boolean isDeviceOnline() { return true; }
        @Override public boolean shouldLanProtocolSecret() { return false; }
        @Override public boolean isLeboSwitchOn() { return false; }
        @Override public boolean isSignError(Response response) { return false; }
        @Override public void jumpToWebPage(Context context, String url, String title) { }
        @Override public boolean isCoturn() { return false; }
    }
}
