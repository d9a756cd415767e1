/*
 * Drives the Coturn relay client end to end against a local CloudServer and BoxServer. setUp signs
 * in one account and binds a box with serial SN0001, and it points every ApiConfig server at the
 * CloudServer. The CloudServer hands out a relay address that is a loopback ServerSocket writing
 * "box" to each connection. Each test asks Coturn for a port through the shared callback, which
 * records "port N" or "code message" in results, while a local broadcast receiver records each
 * announced port. Since HTTP and relay replies arrive on other threads, the tests drive the main
 * looper by hand.
 */
package com.welnora.minecloud.coturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.welnora.minecloud.coturn.net.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import standin.BoxServer;
import standin.CloudServer;
import standin.Req;

/** The relay client against the cloud stand-in; the far end of the relay is a plain socket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoturnTest {
    private String session;
    /**
     * Full Cookie header handed to Coturn; the CloudServer's recorded request must carry it
     * unchanged.
     */
    private String COOKIE;
    private static final String SN = "SN0001";

    private Application app;
    private CloudServer cloud;
    private BoxServer boxHost;
    @org.junit.Rule public org.junit.rules.TemporaryFolder tmp = new org.junit.rules.TemporaryFolder();
    private ServerSocket box;
    /**
     * Callback outcomes in arrival order, as "port N" on success or "code message" on error.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Every port announced by ACTION_LOCAL_PORT_CHANGED, including INVALID_PORT when a port
     * closes; 0 if the extra is missing.
     */
    private final List<Integer> broadcastPorts = new ArrayList<>();

    private final Coturn.GetLocalPortCallback callback = new Coturn.GetLocalPortCallback() {
        @Override public void onSuccess(int port) { results.add("port " + port); }
        @Override public void onError(int errCode, String errMsg) { results.add(errCode + " " + errMsg); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudServer.start();
        String userId = cloud.addAccount("13800000000", "secret1");
        session = cloud.signIn("13800000000");
        COOKIE = "sessionid=" + session + "; userid=" + userId;
        boxHost = BoxServer.start(tmp.newFolder());
        boxHost.setIdentity(SN, "dev1", "00:11:22:33:44:55", "licence1");
        cloud.addBox(boxHost);
        ApiConfig.directServer = ApiConfig.controlServer = ApiConfig.baseUrl = cloud.baseUrl();
        box = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Each accepted connection gets "box" and is then closed by try-with-resources, so a
        // reader sees "box" followed by end of stream.
        new Thread(() -> {
            while (true) {
                try (Socket s = box.accept()) {
                    s.getOutputStream().write("box".getBytes());
                } catch (Exception e) {
                    // accept throws once the socket is closed, by tearDown or by a test, which
                    // ends the thread; any other error just accepts again.
                    if (box.isClosed()) return;
                }
            }
        }).start();
        cloud.setRelay("127.0.0.1", box.getLocalPort());
        Coturn.init(app, null, null);
        // Registered after init, so it counts every announcement the tests trigger.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastPorts.add(intent.getIntExtra(Coturn.EXTRA_LOCAL_PORT, 0));
            }
        }, new IntentFilter(Coturn.ACTION_LOCAL_PORT_CHANGED));
    }

    @After
    public void tearDown() throws Exception {
        Coturn.close(app, 0);
        // Runs the main-thread work that close queued before the servers it talks to are stopped.
        shadowOf(Looper.getMainLooper()).idle();
        cloud.stop();
        boxHost.stop();
        box.close();
    }

    @Test
    public void oneStepRelaySignsTheRequestAndForwardsToTheBox() throws Exception {
        int port = connect();

        Req req = cloud.requests(ApiConfig.turnServerPath).get(0);
        assertEquals(COOKIE, req.cookie);
        assertEquals("3", req.param("v"));
        assertEquals(SN, req.param("sn"));
        // The sign must match a recomputation over the same recorded params, which leaves out the
        // sign param itself.
        assertEquals(expectedSign(req.params, session), req.param("sign"));
        assertEquals(Arrays.asList(port), broadcastPorts);
        assertEquals(port, Coturn.getLocalPort(0));
        assertEquals(Coturn.STATE_CONNECTED, Coturn.getState(0));
        assertEquals("box", readFrom(port));
    }

    @Test
    public void multiStepRelayExchangesTheRelayedAddress() throws Exception {
        cloud.setOneStepRelay(false);
        int port = connect();

        Req req = cloud.requests(ApiConfig.relayedAddrPath).get(0);
        assertEquals("2", req.param("v"));
        assertEquals("127.0.0.1", req.param("ip"));
        assertEquals(String.valueOf(box.getLocalPort()), req.param("port"));
        assertEquals(expectedSign(req.params, session), req.param("sign"));
        assertEquals(Arrays.asList(port), broadcastPorts);
        assertEquals("box", readFrom(port));
    }

    @Test
    public void failedRequestIsReportedAndRetriedOnTheBackoffSchedule() throws Exception {
        // Every request under this prefix gets a 404 from the CloudServer and is recorded under
        // the prefixed path.
        ApiConfig.baseUrl = cloud.baseUrl() + "/down";
        String path = "/down" + ApiConfig.turnServerPath;
        Coturn.getLocalPort(app, COOKIE, SN, callback);

        List<Long> attempts = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 20000;
        // Collects 15 attempt times, which gives 14 gaps. runToNextTask jumps the looper's clock
        // to the pending retry, so the hour-long waits cost no real time; the 20 s deadline bounds
        // real time only.
        while (attempts.size() < 15 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            while (attempts.size() < cloud.requests(path).size()) {
                attempts.add(SystemClock.uptimeMillis());
            }
            // A non-zero next task time means a retry is scheduled; zero means the HTTP call is
            // still running, so a short real sleep lets it finish.
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0) {
                shadowOf(Looper.getMainLooper()).runToNextTask();
            } else {
                Thread.sleep(2);
            }
        }
        // Waits for the retry after the 15th attempt to be scheduled, showing the schedule goes on
        // past the last measured step.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        List<Long> waits = new ArrayList<>();
        for (int i = 1; i < attempts.size(); i++) {
            // Integer division gives whole seconds, e.g. 10003 ms becomes 10.
            waits.add((attempts.get(i) - attempts.get(i - 1)) / 1000);
        }
        // One immediate retry, then four each at 10 s, 60 s and 600 s, then hourly.
        assertEquals(Arrays.asList(0L, 10L, 10L, 10L, 10L, 60L, 60L, 60L, 60L, 600L, 600L, 600L, 600L, 3600L), waits);
        // Fifteen failed attempts reach the caller as one callback.
        assertEquals(Arrays.asList("-1 Request failed (404)"), results);
        assertEquals(-1, Coturn.getErrorCode());
    }

    @Test
    public void expiredSessionIsReportedAndNotRetried() throws Exception {
        Coturn.getLocalPort(app, "sessionid=gone", SN, callback);
        waitFor(() -> !results.isEmpty());

        assertEquals(Arrays.asList(Coturn.SESSION_ERROR_CODE + " session expired"), results);
        // Duration.ZERO means nothing is scheduled on the main looper, so no retry follows the
        // session error.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(1, cloud.requests(ApiConfig.turnServerPath).size());
    }

    @Test
    public void relayWithNothingBehindItFailsTheCallerAndRestartsFiveTimes() throws Exception {
        cloud.setOneStepRelay(false);
        // Closing the box socket makes the relay address refuse connections.
        box.close();
        Coturn.getLocalPort(app, COOKIE, SN, callback);
        // Six turn-server requests are the first attempt plus five restarts.
        waitFor(() -> cloud.requests(ApiConfig.turnServerPath).size() >= 6 && Coturn.getState(0) == Coturn.STATE_DISCONNECTED);

        assertEquals(Arrays.asList(Coturn.ERROR_CONNECT_FAILED + " Allocate failed"), results);
        // Checked after the state settles to disconnected, so a seventh request would fail here.
        assertEquals(6, cloud.requests(ApiConfig.turnServerPath).size());
    }

    @Test
    public void relayThatStopsAnsweringBeforeThePeerConnectFailsTheCaller() throws Exception {
        cloud.setOneStepRelay(false);
        ServerSocket once = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Accepts exactly one connection, then closes it and the listening socket, so the
            // allocation connects but every later connection is refused.
            try (ServerSocket s = once; Socket allocate = s.accept()) {
                // answers the allocation, then goes away
            } catch (Exception ignored) {
            }
        }).start();
        cloud.setRelay("127.0.0.1", once.getLocalPort());
        Coturn.getLocalPort(app, COOKIE, SN, callback);
        waitFor(() -> !results.isEmpty());

        assertEquals(Arrays.asList(Coturn.ERROR_CONNECT_FAILED + " Peer connect failed"), results);
    }

    @Test
    public void networkLossClosesThePortAndItsReturnReopensIt() throws Exception {
        int first = connect();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();

        // A null active network reads as no connectivity; the broadcast and idle deliver the
        // change to Coturn.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Coturn.INVALID_PORT, Coturn.getLocalPort(0));
        // The close of the old port can lag behind getLocalPort, so this polls until a connection
        // is refused.
        waitFor(() -> {
            try {
                new Socket("127.0.0.1", first).close();
                return false; // the closed relay port still answers
            } catch (ConnectException expected) {
                return true;
            }
        });

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Three announcements: the first port, INVALID_PORT on loss, then the new port.
        waitFor(() -> broadcastPorts.size() == 3);
        int second = Coturn.getLocalPort(0);

        assertNotEquals(first, second);
        assertEquals(Arrays.asList(first, Coturn.INVALID_PORT, second), broadcastPorts);
        // One turn-server request for each time the port was opened.
        assertEquals(2, cloud.requests(ApiConfig.turnServerPath).size());
        assertEquals("box", readFrom(second));
    }

    /** Asks for a port on channel 0 as the app does, and returns it. */
    private int connect() throws Exception {
        // Channel 0, the channel read back by getLocalPort(0) and getState(0).
        Coturn.getLocalPort(app, COOKIE, SN, 0, callback);
        waitFor(() -> !results.isEmpty());
        assertTrue(results.toString(), results.get(0).startsWith("port "));
        // substring(5) drops the "port " prefix the callback writes.
        return Integer.parseInt(results.get(0).substring(5));
    }

    /** The sign rule: md5 of the sorted non-empty "k=v" pairs joined by "&", then "&key=" and the session id. */
    private static String expectedSign(Map<String, String> params, String sessionId) throws Exception {
        // TreeSet orders whole "k=v" strings. For example, {v=3, sn=SN0001, sign=x, ip=""} gives
        // "sn=SN0001&v=3&key=" followed by the session id.
        TreeSet<String> pairs = new TreeSet<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("sign") && !e.getValue().isEmpty()) {
                pairs.add(e.getKey() + "=" + e.getValue());
            }
        }
        String text = String.join("&", pairs) + "&key=" + sessionId;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // BigInteger(1, ...) reads the digest as positive, and %032x keeps leading zero bytes as
        // "00".
        return String.format("%032x", new BigInteger(1, md5));
    }

    private static String readFrom(int port) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A relay that never closes then fails the test after 5 s instead of hanging it.
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            StringBuilder sb = new StringBuilder();
            // Reads until -1, which comes when the box side closes after writing "box".
            for (int c; (c = in.read()) != -1; ) {
                sb.append((char) c);
            }
            return sb.toString();
        }
    }

    /** Runs the main looper until the condition holds (the relay and the HTTP calls answer from other threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Real-time limit of 10 s; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Idling delivers callbacks posted from other threads; the 2 ms sleep gives those
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }
}
