package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in hosts (test and run support, not part of the app): every cloud host of the app in one
 * plain HTTP server on 127.0.0.1 (ephemeral port). It answers from its state and the request,
 * never with canned results.
 *
 * <p>Routing: the start and the tests set each host constant of the app (net/ApiEndpoints,
 * coturn/net/ApiConfig, stat/config/ServerUrls, the video module's hosts) to {@link #baseUrl()},
 * and the server routes by path. The hosts' paths do not clash, so there is no prefix, with one
 * exception: the video API's base carries a "/tvbox" path, which is optional here (both
 * {@code baseUrl()+"/tvbox/v1/..."} and {@code baseUrl()+"/v1/..."} are served).
 *
 * <p>Served so far:
 * <ul>
 * <li>relay (control host): GET /getturnserver (v, sn, cookie sessionid) and
 * GET /getDeviceXorRelayedAddress (v, sn, ip, port); both hand out {@link #setRelay} (default
 * 127.0.0.1:8800, the box stand-in); rtn 10302 when the cookie's session is unknown.</li>
 * <li>statistics: POST /Act/onecloud/action (JSON array of events, query ct, v, sign), and POST
 * /o_onecloud_control_firmware, /o_onecloud_control_remotedl, /o_onecloud_firmware_protocol,
 * /o_onecloud_transdata_appremote (JSON arrays); each is kept ({@link #requests(String)}) with
 * its query, Cookie header and body, and the events are read back by {@link #statEvents()}.</li>
 * </ul>
 */
public final class CloudServer extends Host {

    public static final String STAT_ACTION_PATH = "/Act/onecloud/action";
    public static final String[] STAT_MONITOR_PATHS = {"/o_onecloud_control_firmware",
            "/o_onecloud_control_remotedl", "/o_onecloud_firmware_protocol", "/o_onecloud_transdata_appremote"};

    private final Object lock = new Object();
    /** Signed-in sessions: sessionid to userid. */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private String relayIp = "127.0.0.1";
    private int relayPort = BoxServer.HTTP_PORT;
    private boolean oneStep = true;
    private int turnSessions;

    private CloudServer() {
        super("cloud");
    }

    /** Starts the cloud stand-in on an ephemeral port of 127.0.0.1. */
    public static CloudServer start() {
        CloudServer s = new CloudServer();
        s.listen(0);
        s.log("listening on " + s.baseUrl());
        return s;
    }

    // ---------------------------------------------------------------- test set-up and inspection

    /** The address the relay hands out as the box's (TURN server and relayed peer address). */
    public void setRelay(String ip, int port) {
        synchronized (lock) {
            relayIp = ip;
            relayPort = port;
        }
    }

    public String relayIp() {
        synchronized (lock) {
            return relayIp;
        }
    }

    public int relayPort() {
        synchronized (lock) {
            return relayPort;
        }
    }

    /**
     * One-step relay (the default): /getturnserver hands out a TURN session id. Without it the
     * app takes the multi-step route through /getDeviceXorRelayedAddress.
     */
    public void setOneStepRelay(boolean oneStep) {
        synchronized (lock) {
            this.oneStep = oneStep;
        }
    }

    /** Makes a session known, as if the user had signed in (sessionid to userid). */
    public void addSession(String sessionId, String userId) {
        synchronized (lock) {
            sessions.put(sessionId, userId);
        }
    }

    /** The events of every action batch posted to the statistics host, oldest first. */
    public List<JsonObject> statEvents() {
        List<JsonObject> out = new ArrayList<>();
        for (Req r : requests(STAT_ACTION_PATH)) {
            for (JsonElement e : array(r.body)) {
                if (e.isJsonObject()) {
                    out.add(e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    /** The action names of {@link #statEvents()}, oldest first. */
    public List<String> statActions() {
        List<String> out = new ArrayList<>();
        for (JsonObject o : statEvents()) {
            out.add(o.has("action") ? o.get("action").getAsString() : "");
        }
        return out;
    }

    /** The records posted to one of the request-monitor paths, oldest first. */
    public List<JsonObject> statMonitorRecords(String path) {
        List<JsonObject> out = new ArrayList<>();
        for (Req r : requests(path)) {
            for (JsonElement e : array(r.body)) {
                if (e.isJsonObject()) {
                    out.add(e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- routing

    @Override
    Reply serve(Req r) throws Exception {
        String p = r.path.startsWith("/tvbox/") ? r.path.substring("/tvbox".length()) : r.path;
        switch (p) {
            case "/getturnserver":
                return turnServer(r);
            case "/getDeviceXorRelayedAddress":
                return relayedAddress(r);
            case STAT_ACTION_PATH:
                return statPost(r);
        }
        for (String m : STAT_MONITOR_PATHS) {
            if (m.equals(p)) {
                return statPost(r);
            }
        }
        log("no such path: " + r);
        return Reply.text(404, "no such path: " + r.path);
    }

    // ---------------------------------------------------------------- relay

    private String sessionUser(Req r) {
        synchronized (lock) {
            return sessions.get(r.cookies().get("sessionid"));
        }
    }

    private Reply turnServer(Req r) {
        if (sessionUser(r) == null) {
            return Reply.json(map("rtn", 10302, "msg", "session expired"));
        }
        if (r.param("sn").isEmpty()) {
            return Reply.json(map("rtn", 1, "msg", "sn missing"));
        }
        synchronized (lock) {
            String sessionId = oneStep ? "turn-" + r.param("sn") + "-" + (++turnSessions) : "";
            return Reply.json(map("rtn", 0, "msg", "ok", "turn_server_addr", map(
                    "ip", relayIp, "port", relayPort, "username", r.param("sn"), "password", r.cookies().get("sessionid"),
                    "mode", oneStep ? 1 : 0, "sessionid", sessionId, "aes_on", false, "aes_key", new int[0])));
        }
    }

    private Reply relayedAddress(Req r) {
        if (sessionUser(r) == null) {
            return Reply.json(map("rtn", 10302, "msg", "session expired"));
        }
        if (r.param("sn").isEmpty() || r.param("ip").isEmpty() || r.param("port").isEmpty()) {
            return Reply.json(map("rtn", 1, "msg", "sn, ip or port missing"));
        }
        synchronized (lock) {
            return Reply.json(map("rtn", 0, "msg", "ok", "relay_addr", map("ip", relayIp, "port", relayPort),
                    "aes", map("aes_on", false, "aes_key", new int[0])));
        }
    }

    // ---------------------------------------------------------------- statistics

    private Reply statPost(Req r) {
        if (!"POST".equals(r.method)) {
            return Reply.text(405, "POST only");
        }
        JsonArray a = array(r.body);
        log("stat " + r.path + ": " + a.size() + " record(s)");
        return Reply.json(map("rtn", 0, "msg", "ok", "count", a.size()));
    }

    static JsonArray array(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }
}
