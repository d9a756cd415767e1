package standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in hosts (test and run support, not part of the app): a DLNA media renderer (a TV).
 * It answers SSDP M-SEARCH on udp 127.0.0.1:{@link #ssdpPort()} (point the control point's
 * SSDP_ADDRESS/SSDP_PORT there) with the location of its device description, served over HTTP
 * with two services, and answers their SOAP actions from its state:
 *
 * <p>AVTransport (/AVTransport/control): SetAVTransportURI(CurrentURI) opens the media (its
 * length at a nominal 1 Mbit/s, as the player stand-in, gives the duration; 716 when it does
 * not answer), Play, Pause, Stop, Seek(Unit REL_TIME, Target H:MM:SS), GetPositionInfo
 * (RelTime, TrackDuration, TrackURI), GetMediaInfo (MediaDuration, CurrentURI),
 * GetTransportInfo (CurrentTransportState PLAYING / PAUSED_PLAYBACK / STOPPED /
 * NO_MEDIA_PRESENT). The play position runs on the clock while playing and stops at the end
 * of the media. RenderingControl (/RenderingControl/control): GetVolume, SetVolume (0..100),
 * GetMute, SetMute. A transport action with no media, or in a state that does not allow it,
 * gets UPnP error 701; bad arguments 402; an unknown action 401.
 */
public final class DlnaRenderer extends Host {
    static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RENDERINGCONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final long BYTES_PER_SECOND = 125000;

    private final String friendlyName;
    private final String udn = "uuid:standin-renderer-" + Long.toHexString(System.nanoTime());
    private DatagramSocket ssdp;
    private String uri = "";
    private String state = "NO_MEDIA_PRESENT";
    private long duration;
    private long position;
    private long playingSince;
    private int volume = 30;
    private boolean mute;

    private DlnaRenderer(String friendlyName) {
        super("dlna");
        this.friendlyName = friendlyName;
    }

    public static DlnaRenderer start(String friendlyName) {
        DlnaRenderer r = new DlnaRenderer(friendlyName);
        r.listen(0);
        try {
            r.ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        } catch (IOException e) {
            r.stop();
            throw new IllegalStateException("dlna stand-in cannot listen on udp 127.0.0.1", e);
        }
        Thread t = new Thread(r::answerSearches, "dlna-standin-ssdp");
        t.setDaemon(true);
        t.start();
        r.log(friendlyName + " at " + r.baseUrl() + ", ssdp on udp " + r.ssdpPort());
        return r;
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    @Override
    public void stop() {
        if (ssdp != null) {
            ssdp.close();
        }
        super.stop();
    }

    // ---------------------------------------------------------------- state, for tests

    public synchronized String uri() {
        return uri;
    }

    public synchronized String transportState() {
        position();
        return state;
    }

    /** The play position in ms. */
    public synchronized long position() {
        if ("PLAYING".equals(state)) {
            long now = System.currentTimeMillis();
            position = Math.min(duration, position + now - playingSince);
            playingSince = now;
            if (position >= duration) {
                state = "STOPPED";
            }
        }
        return position;
    }

    public synchronized int volume() {
        return volume;
    }

    // ---------------------------------------------------------------- SSDP

    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = "upnp:rootdevice";
                for (String line : msg.split("\r\n")) {
                    if (line.toUpperCase(Locale.US).startsWith("ST:")) {
                        st = line.substring(3).trim();
                    }
                }
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: " + baseUrl() + "/description.xml\r\nSERVER: standin/1.0 UPnP/1.0\r\n"
                        + "ST: " + st + "\r\nUSN: " + udn + "::" + st + "\r\n\r\n";
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) {
                    log("ssdp: " + e);
                }
            }
        }
    }

    // ---------------------------------------------------------------- HTTP: description and SOAP control

    @Override
    Reply serve(Req r) throws Exception {
        if ("/description.xml".equals(r.path)) {
            return xml(200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>Stand-in</manufacturer>"
                    + "<modelName>Renderer</modelName><UDN>" + udn + "</UDN><serviceList>"
                    + service(AVTRANSPORT, "AVTransport") + service(RENDERINGCONTROL, "RenderingControl")
                    + "</serviceList></device></root>");
        }
        String soapAction = r.headers.containsKey("soapaction") ? r.headers.get("soapaction").replace("\"", "") : "";
        int hash = soapAction.indexOf('#');
        if (!"POST".equals(r.method) || hash < 0) {
            return Reply.text(404, "not found");
        }
        String type = soapAction.substring(0, hash);
        String action = soapAction.substring(hash + 1);
        Map<String, String> args = arguments(r.body, action);
        synchronized (this) {
            if ("/AVTransport/control".equals(r.path) && AVTRANSPORT.equals(type)) {
                return avTransport(action, args);
            }
            if ("/RenderingControl/control".equals(r.path) && RENDERINGCONTROL.equals(type)) {
                return renderingControl(action, args);
            }
        }
        return Reply.text(404, "not found");
    }

    private Reply avTransport(String action, Map<String, String> args) {
        position();
        switch (action) {
            case "SetAVTransportURI": {
                String to = args.get("CurrentURI");
                long length = to == null ? -1 : open(to);
                if (length < 0) {
                    return error(716, "Resource not found");
                }
                uri = to;
                duration = Math.max(1000, length * 1000 / BYTES_PER_SECOND);
                position = 0;
                state = "STOPPED";
                return ok(AVTRANSPORT, action);
            }
            case "Play":
                if (uri.isEmpty()) {
                    return error(701, "Transition not available");
                }
                if (!"PLAYING".equals(state)) {
                    if (position >= duration) {
                        position = 0;
                    }
                    state = "PLAYING";
                    playingSince = System.currentTimeMillis();
                }
                return ok(AVTRANSPORT, action);
            case "Pause":
                if (!"PLAYING".equals(state)) {
                    return error(701, "Transition not available");
                }
                state = "PAUSED_PLAYBACK";
                return ok(AVTRANSPORT, action);
            case "Stop":
                if (uri.isEmpty()) {
                    return error(701, "Transition not available");
                }
                state = "STOPPED";
                position = 0;
                return ok(AVTRANSPORT, action);
            case "Seek": {
                long to = millis(args.get("Target"));
                if (!"REL_TIME".equals(args.get("Unit")) || to < 0) {
                    return error(402, "Invalid Args");
                }
                if (uri.isEmpty()) {
                    return error(701, "Transition not available");
                }
                position = Math.min(duration, to);
                playingSince = System.currentTimeMillis();
                return ok(AVTRANSPORT, action);
            }
            case "GetPositionInfo":
                return ok(AVTRANSPORT, action, "Track", uri.isEmpty() ? "0" : "1", "TrackDuration", time(duration),
                        "TrackMetaData", "", "TrackURI", uri, "RelTime", time(position), "AbsTime", time(position),
                        "RelCount", "2147483647", "AbsCount", "2147483647");
            case "GetMediaInfo":
                return ok(AVTRANSPORT, action, "NrTracks", uri.isEmpty() ? "0" : "1", "MediaDuration", time(duration),
                        "CurrentURI", uri, "CurrentURIMetaData", "");
            case "GetTransportInfo":
                return ok(AVTRANSPORT, action, "CurrentTransportState", state, "CurrentTransportStatus", "OK",
                        "CurrentSpeed", "1");
        }
        return error(401, "Invalid Action");
    }

    private Reply renderingControl(String action, Map<String, String> args) {
        switch (action) {
            case "GetVolume":
                return ok(RENDERINGCONTROL, action, "CurrentVolume", String.valueOf(volume));
            case "SetVolume": {
                int v;
                try {
                    v = Integer.parseInt(String.valueOf(args.get("DesiredVolume")).trim());
                } catch (NumberFormatException e) {
                    v = -1;
                }
                if (v < 0 || v > 100) {
                    return error(402, "Invalid Args");
                }
                volume = v;
                return ok(RENDERINGCONTROL, action);
            }
            case "GetMute":
                return ok(RENDERINGCONTROL, action, "CurrentMute", mute ? "1" : "0");
            case "SetMute":
                mute = "1".equals(args.get("DesiredMute")) || "true".equalsIgnoreCase(args.get("DesiredMute"));
                return ok(RENDERINGCONTROL, action);
        }
        return error(401, "Invalid Action");
    }

    /** Opens the media as a renderer does: its length in bytes, or -1 when it does not answer. */
    private long open(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try {
                return conn.getResponseCode() / 100 == 2 ? conn.getContentLengthLong() : -1;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            log("open " + url + ": " + e);
            return -1;
        }
    }

    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name
                + "</serviceId><SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/" + name
                + "/control</controlURL><eventSubURL>/" + name + "/event</eventSubURL></service>";
    }

    private static Map<String, String> arguments(String body, String action) throws Exception {
        Map<String, String> args = new LinkedHashMap<>();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element call = find(root, action);
        for (Node n = call == null ? null : call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                args.put(local(n), n.getTextContent());
            }
        }
        return args;
    }

    private static Element find(Element e, String name) {
        if (name.equals(local(e))) {
            return e;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            Element found = n instanceof Element ? find((Element) n, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String local(Node n) {
        return n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
    }

    private static Reply ok(String type, String action, String... out) {
        StringBuilder sb = new StringBuilder("<u:" + action + "Response xmlns:u=\"" + type + "\">");
        for (int i = 0; i + 1 < out.length; i += 2) {
            sb.append('<').append(out[i]).append('>').append(escape(out[i + 1])).append("</").append(out[i]).append('>');
        }
        return xml(200, envelope(sb.append("</u:").append(action).append("Response>").toString()));
    }

    private static Reply error(int code, String description) {
        return xml(500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static Reply xml(int code, String s) {
        return new Reply(code, "text/xml; charset=\"utf-8\"", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** "H:MM:SS" (fractions dropped). */
    static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** H:MM:SS[.F] in ms, or -1. */
    static long millis(String t) {
        String[] p = t == null ? new String[0] : t.trim().split(":");
        if (p.length != 3) {
            return -1;
        }
        try {
            return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60) * 1000 + (long) (Double.parseDouble(p[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
