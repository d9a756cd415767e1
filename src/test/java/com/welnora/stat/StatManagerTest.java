/*
 * Tests StatManager against a local CloudServer. setUp points every stat URL at that server, puts
 * the device on the mobile network, sets the sink's cookies and initializes StatManager. It then
 * takes the upload scheduler's TimerTask, stops the scheduler and empties the three stat tables.
 * Tests cache or send data, run tick by hand, and read back local rows through rows() and the
 * posts through the server's records. Writes and posts finish off the test thread, so every check
 * waits through await.
 */
package com.welnora.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.welnora.stat.config.ReportEvent;
import com.welnora.stat.config.ServerUrls;
import com.welnora.stat.db.StatDBManager;
import com.welnora.stat.model.StatRecord;
import com.welnora.stat.model.StatRequestMonitorModel;
import com.welnora.stat.model.StatTsModel;
import com.welnora.stat.model.StatUpModel;
import com.welnora.stat.util.PrefsUtil;
import com.welnora.stat.util.StatCallback;
import com.welnora.stat.util.StatConfig;
import com.welnora.stat.util.StatSession;
import com.welnora.stat.util.StatUploadScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import standin.CloudServer;
import standin.Req;

/** Events are sent at once or kept in one_cloud_stat, and the upload schedule posts what was kept to the stat hosts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatManagerTest {

    /**
     * This field is static so the rewrite in setUp carries across tests. After the first setUp it
     * holds that server's base URL, which the next setUp finds and replaces.
     */
    private static String[] statHosts = {ServerUrls.controlUrl, ServerUrls.cdnHost};

    private final Map<String, String> cookies = new LinkedHashMap<>();
    /**
     * The sink supplies the device id, network name and cookies that go into each report, and it
     * prints logs to stdout.
     */
    private final StatManager.StatLogSink sink = new StatManager.StatLogSink() {
        @Override public String getDeviceId() { return "SN-1"; }
        @Override public String getNetType() { return "wifi"; }
        @Override public Map<String, String> getCookies() { return cookies; }
        @Override public void log(String level, String tag, String msg) { System.out.println(level + "/" + tag + ": " + msg); }
    };

    private Application app;
    private CloudServer cloud;
    /** The scheduler's own task; the tests run its ticks instead of waiting for the timer. */
    private TimerTask tick;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        // Every stat URL moves to the stand-in, host for host, as the app's running-mode switch rewrites them.
        for (Field f : ServerUrls.class.getDeclaredFields()) {
            // Only static String fields are treated as URLs to rewrite.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                for (String host : statHosts) {
                    String url = (String) f.get(null);
                    // A URL keeps its path when the host is swapped: host + "/x" becomes baseUrl +
                    // "/x".
                    if (url.startsWith(host)) {
                        f.set(null, cloud.baseUrl() + url.substring(host.length()));
                    }
                }
            }
        }
        // From now on the URLs start with this server's base URL, so that prefix is what the next
        // test's setUp has to replace.
        statHosts = new String[]{cloud.baseUrl()};

        app = RuntimeEnvironment.getApplication();
        // The mobile network with wifiOnlyUpload off lets uploads go through; the schedule test
        // turns the flag on to check the wait.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        StatConfig.wifiOnlyUpload = false;
        cookies.put("sessionid", "sid-42");
        cookies.put("userid", "7");
        StatManager.initialize(app, sink);
        // timerTask is private, so reflection reads it before stop(); the tests then call
        // tick.run() in place of timer firings.
        Field task = StatUploadScheduler.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        tick = (TimerTask) task.get(StatUploadScheduler.getInstance());
        StatUploadScheduler.getInstance().stop();
        // Emptying all three tables keeps rows from earlier tests out of the counts.
        for (String table : new String[]{"STAT", "PAGE_DURATION", "TABLE_REQUEST_MONITOR"}) {
            StatDBManager.getInstance().clearTable(table);
        }
    }

    @After
    public void tearDown() {
        StatManager.clearCache();
        cloud.stop();
    }

    @Test
    public void eventIsSentAtOnceOrKeptInItsTable() throws Exception {
        // reportEvent posts at once, while cacheEvent and cacheObject only store. The wait covers
        // both the single post and the single STAT row.
        StatManager.reportEvent(ReportEvent.ACCOUNT_LOGIN.path);
        StatManager.cacheEvent(ReportEvent.LAUNCH.path);
        StatManager.cacheObject("COMMON", monitor("control.cloud-service.example", "/listpeer"));
        await(() -> cloud.statEvents().size() == 1 && rows("STAT").size() == 1);

        JsonObject sent = cloud.statEvents().get(0);
        assertEquals("report/account/login", sent.get("action").getAsString());
        assertEquals("SN-1", sent.get("device_id").getAsString());
        // net comes from the sink's getNetType, so it reads "wifi" even though the shadowed
        // network is mobile.
        assertEquals("wifi", sent.get("net").getAsString());
        assertEquals("sid-42", sent.getAsJsonObject("cookies").get("sessionid").getAsString());

        StatRecord kept = rows("STAT").get(0);
        assertEquals("report/app/launch", kept.getType());
        assertTrue(kept.getJson(), kept.getJson().contains("\"action\":\"report/app/launch\""));
        // COMMON objects go to TABLE_REQUEST_MONITOR, not STAT, with the request URI inside the
        // data JSON.
        StatRecord monitor = rows("TABLE_REQUEST_MONITOR").get(0);
        assertEquals("COMMON", monitor.getType());
        assertTrue(monitor.getData(), monitor.getData().contains("\"ruri\":\"/listpeer\""));
    }

    @Test
    public void appTimeAddsUpToOneUsetimeRowAndPageTimeIsKeptPerPage() throws Exception {
        // Two app resume/pause cycles give two PAGE_DURATION rows, each at least 20 ms long.
        for (int i = 0; i < 2; i++) {
            StatManager.onAppResume(app);
            stayThenLeave(() -> StatManager.onAppPause(app));
        }
        // Time on a named page is kept as a STAT row under that page's path instead.
        StatManager.onPageResume(app, "report/video/play/duration");
        stayThenLeave(() -> StatManager.onPagePause(app, "report/video/play/duration"));
        await(() -> rows("PAGE_DURATION").size() == 2 && rows("STAT").size() == 1);
        long appTime = 0;
        for (StatRecord r : rows("PAGE_DURATION")) {
            appTime += Long.parseLong(duration(r));
        }
        assertEquals("report/video/play/duration", rows("STAT").get(0).getType());
        assertTrue(Long.parseLong(duration(rows("STAT").get(0))) >= 20);

        // collectPageTime folds the PAGE_DURATION rows into one report/app/usetime STAT row. With
        // stays of 21 and 23 ms, that row's duration is "44", and STAT grows from 1 row to 2.
        StatManager.collectPageTime();

        assertTrue(rows("PAGE_DURATION").isEmpty());
        List<StatRecord> usetime = StatDBManager.getInstance().queryStat("report/app/usetime");
        assertEquals(2, rows("STAT").size());
        assertTrue(appTime >= 40);
        assertEquals(String.valueOf(appTime), duration(only(usetime)));
    }

    @Test
    public void monitorRowsGoToTheirPathsByDomain() throws Exception {
        // The domain picks the path: the control host goes to control_firmware, control-remotedl
        // to control_remotedl and the numeric domain to firmware_protocol. TS rows go to
        // transdata_appremote.
        StatManager.cacheObject("COMMON", monitor("control.cloud-service.example", "/listpeer"));
        StatManager.cacheObject("COMMON", monitor("control-remotedl.cloud-service.example", "/list"));
        StatManager.cacheObject("COMMON", monitor("203.0.113.10", "/fmgr"));
        // Five rows are cached but four requests are expected, so the empty-domain row adds no
        // request of its own; the table still ends up empty.
        StatManager.cacheObject("COMMON", monitor("", "/nowhere"));
        StatTsModel ts = new StatTsModel();
        ts.setCtr("0");
        StatManager.cacheObject("TS", ts);

        // A single tick uploads every kind that was kept.
        tick.run();
        await(() -> cloud.requests().size() == 4);

        assertEquals("/listpeer", only(cloud.statMonitorRecords("/o_onecloud_control_firmware")).get("ruri").getAsString());
        assertEquals("/list", only(cloud.statMonitorRecords("/o_onecloud_control_remotedl")).get("ruri").getAsString());
        assertEquals("/fmgr", only(cloud.statMonitorRecords("/o_onecloud_firmware_protocol")).get("ruri").getAsString());
        assertEquals("0", only(cloud.statMonitorRecords("/o_onecloud_transdata_appremote")).get("ctr").getAsString());
        assertTrue(rows("TABLE_REQUEST_MONITOR").isEmpty());
    }

    @Test
    public void tsRowsAloneAreUploadedToo() throws Exception {
        // A TS row with no monitor rows beside it still makes a post.
        StatManager.cacheObject("TS", new StatTsModel());
        tick.run();
        await(() -> cloud.requests().size() == 1);
        assertEquals(1, cloud.statMonitorRecords("/o_onecloud_transdata_appremote").size());
    }

    @Test
    public void scheduleUploadsTheKeptBatchSignedWithCookieOnWifiOnlyWhenSoSet() throws Exception {
        StatConfig.wifiOnlyUpload = true;
        StatManager.cacheEvent("report/fdrawer/upload");
        StatManager.cacheEvent("report/click/addtag");
        await(() -> rows("STAT").size() == 2);

        // On the mobile network with wifiOnlyUpload set, the tick posts nothing and both rows
        // stay.
        tick.run();
        assertEquals(2, rows("STAT").size());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi, the tick sends both actions in one post, in the order they were cached, and
        // then deletes the rows.
        tick.run();
        await(() -> cloud.requests(CloudServer.STAT_ACTION_PATH).size() == 1);

        assertEquals(Arrays.asList("report/fdrawer/upload", "report/click/addtag"), cloud.statActions());
        Req post = cloud.requests(CloudServer.STAT_ACTION_PATH).get(0);
        String ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("1", post.param("ct"));
        assertEquals(ver, post.param("v"));
        // The sign is the MD5 of the sorted params with the session id added as key: "ct=1&v=" +
        // versionName + "&key=sid-42".
        assertEquals(md5("ct=1&v=" + ver + "&key=sid-42"), post.param("sign"));
        assertEquals("sid-42", post.cookies().get("sessionid"));
        assertEquals("7", post.cookies().get("userid"));
        assertTrue(rows("STAT").isEmpty());
    }

    @Test
    public void signSortsTheParamsSkipsEmptyOnesAndAddsTheSessionKey() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("v", "2");
        params.put("ct", "1");
        params.put("empty", "");
        // Params sort by name, so ct comes before v, and the empty one is dropped. With no session
        // cookies, the key part is left off.
        StatSession.cookies = null;
        assertEquals(md5("ct=1&v=2"), StatCallback.buildSign(params));
        // The cookies are restored, both for the keyed case and for later tests that share
        // StatSession.
        StatSession.cookies = cookies;
        assertEquals(md5("ct=1&v=2&key=sid-42"), StatCallback.buildSign(params));
    }

    /** Stays 20 ms on the page once its resume time is kept, then leaves it and waits until the pause is recorded. */
    private void stayThenLeave(Runnable pause) throws Exception {
        // Resume stores its start time in the stat prefs. Waiting for that entry puts the 20 ms
        // sleep inside the measured stay, and waiting for the prefs to empty confirms the pause
        // was recorded.
        SharedPreferences times = app.getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE);
        await(() -> !times.getAll().isEmpty());
        Thread.sleep(20);
        pause.run();
        await(() -> times.getAll().isEmpty());
    }

    private static StatRequestMonitorModel monitor(String domain, String uri) {
        StatRequestMonitorModel m = new StatRequestMonitorModel();
        m.setDomain(domain);
        m.setRequest_uri(uri);
        return m;
    }

    private static List<StatRecord> rows(String table) {
        return StatDBManager.getInstance().getRecords(table);
    }

    private static String duration(StatRecord r) {
        // The duration is read from the posts map of the row's JSON, parsed as a StatUpModel.
        return new com.google.gson.Gson().fromJson(r.getJson(), StatUpModel.class).getPosts().get("duration");
    }

    private static <T> T only(List<T> records) {
        assertEquals(1, records.size());
        return records.get(0);
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // BigInteger with sign 1 reads the digest as positive, and %032x pads leading zeros, so a
        // digest starting with 0x0a still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, d));
    }

    /** Waits (at most 5 s) for the background executor, the HTTP calls and the main looper. */
    private static void await(Callable<Boolean> done) throws Exception {
        // 500 turns of 10 ms give about 5 s. Each turn first idles the main looper so that posted
        // callbacks run.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final check fails the test if the condition was never met.
        assertTrue(done.call());
    }
}
