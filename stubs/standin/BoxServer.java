/*
 * Runs an HTTP server and a UDP responder that answer as a storage box over a local folder. start
 * builds the server, adds a partition folder when none exists, listens on HTTP, binds the UDP
 * socket and starts a daemon discovery thread; stop closes that socket and then calls the
 * superclass stop. Every request passes through handle, whose wrapped bodies make each read or
 * write after the first wait while hold(true) is in force, and then through serve, which checks
 * sign when one is sent and routes by path to handlers that map box paths onto files under root
 * through resolve. The sysmgr, tfmgr, player and gui handlers and the fmgr job table share the
 * lock object, and the cloud storage task list is guarded by its own monitor. Move, copy, delete
 * and SD backup jobs run on daemon threads, and their results are read back through queryfilesopt
 * and tfmgr progress. Each /cs/task request is refused as an unknown user until the cloud field
 * has been set.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in hosts (test and run support, not part of the app): the storage box. HTTP on
 * 127.0.0.1:8800 over a folder of this machine laid out as the box's file system, and its UDP
 * discovery reply on 127.0.0.1:19100. Everything it answers comes from that folder and from
 * what the app told it: a listing is the real content of a folder, a rename renames, an upload
 * writes the file.
 *
 * <p>Layout: box path "/mnt/sda1/a.txt" is {@code root/mnt/sda1/a.txt}. Each directory
 * {@code root/mnt/<name>} is a partition ("sda1" is partition 1 of disk "sda"); one named
 * "mmcblk..." is the SD card (the app leaves partitions whose name starts with "mm" out of its
 * lists; /tfmgr backs it up). A root without partitions gets {@code mnt/sda1}.
 *
 * <p>Served: /fmgr, /sysmgr, /tfmgr, /player, /gui, /cs/task/* (cloud storage tasks: list, upload,
 * download, restart, del, read_dir, del_file, JSON bodies with userid; they copy between the box
 * and the account's storage folder of the cloud stand-in that knows the box, and need an active
 * plan there, else rtn 60701/60702/60703), /fdrawer ({@link BoxMedia}), GET and
 * HEAD of any other path as a file of the box (Range "bytes=a-b" answered with 206). Replies are
 * JSON with rtn (0 = ok; fmgr and tfmgr codes -1 fail, -2 bad parameter, -3 missing, -5 bad path,
 * -7 exists, -8 running). A request carrying sign is checked against the box's licence (sign =
 * upper hex of MD5(SHA-512("licence_sn_path_reqtime_reqtype"))); a wrong one gets 403
 * {"sign_rtn":104}.
 */
public final class BoxServer extends Host {
    public static final int HTTP_PORT = 8800;
    public static final int DISCOVERY_PORT = 19100;

    final File root;
    private final Object lock = new Object();
    private String sn = "OCBOX0000001";
    private String deviceId = "box-0000001";
    private String name = "My Cloud Box";
    private String mac = "02:00:00:00:00:01";
    private String licence = "licence-0000001";
    private String version = "1.0.0";
    private DatagramSocket udp;
    private volatile boolean discoverable = true;
    private volatile long clockOffsetMs;
    private volatile int sendRate;
    private volatile long capacity = -1;
    private volatile boolean tvConnected;
    final BoxMedia media;
    /** The cloud stand-in that knows this box (set by CloudServer.addBox): its cloud storage. */
    volatile CloudServer cloud;
    private final List<Map<String, Object>> csTasks = new ArrayList<>();
    private int nextCsTask = 1;

    // sysmgr state
    private boolean redDot = true;
    private boolean dlnaOn = true;
    private boolean smbOn;
    private String smbUser = "";
    private String smbPassword = "";
    private final List<String> dlnaPaths = new ArrayList<>();
    private final List<String> smbPaths = new ArrayList<>();
    private final List<String> scanPaths = new ArrayList<>();
    private final Map<String, Long> mineSizes = new LinkedHashMap<>();
    private String masterDisk;
    private final Map<String, Object> network = new LinkedHashMap<>();
    private int reboots;
    private int resets;
    // fmgr file jobs
    private final Map<Integer, Object[]> jobs = new LinkedHashMap<>();
    private int nextJob = 1;
    // tfmgr state
    private volatile int backupCount;
    private volatile long backupSize;
    private volatile boolean backupRunning;
    private String lastBackupSrc;
    private int lastBackupTotal = -1;
    // player and gui
    private String playing = "";
    private int playerState;
    private int volume = 50;
    private int position;
    private int guiState = 1;
    private String guiImage = "";

    private BoxServer(File root) {
        super("box");
        this.root = root;
        this.media = new BoxMedia(this);
        network.put("type", "dhcp");
        network.put("dnstype", "automatic");
        network.put("ip", "127.0.0.1");
        network.put("netmask", "255.0.0.0");
        network.put("gateway", "127.0.0.1");
        network.put("dns1", "127.0.0.1");
        network.put("dns2", "");
    }

    /** Starts the box over root (created with one partition, mnt/sda1, when it has none). */
    public static BoxServer start(File root) {
        BoxServer s = new BoxServer(root);
        if (s.partitions().isEmpty()) {
            new File(root, "mnt/sda1").mkdirs();
        }
        s.listen(HTTP_PORT);
        try {
            s.udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), DISCOVERY_PORT));
        } catch (IOException e) {
            s.stop();
            throw new IllegalStateException("box stand-in cannot listen on udp 127.0.0.1:" + DISCOVERY_PORT, e);
        }
        Thread t = new Thread(s::discovery, "box-standin-discovery");
        t.setDaemon(true);
        t.start();
        s.log("listening on " + s.baseUrl() + " and udp " + DISCOVERY_PORT + " over " + root);
        return s;
    }

    @Override
    public void stop() {
        if (udp != null) {
            udp.close();
        }
        super.stop();
    }

    // ---------------------------------------------------------------- identity (set-up and inspection)

    public String sn() { synchronized (lock) { return sn; } }
    public String deviceId() { synchronized (lock) { return deviceId; } }
    public String name() { synchronized (lock) { return name; } }
    public String mac() { synchronized (lock) { return mac; } }
    public String licence() { synchronized (lock) { return licence; } }
    public String version() { synchronized (lock) { return version; } }
    public File root() { return root; }
    public void setName(String name) { synchronized (lock) { this.name = name; } }
    public void setVersion(String version) { synchronized (lock) { this.version = version; } }

    /** Sets the identity before the box is made known to the cloud stand-in. */
    public void setIdentity(String sn, String deviceId, String mac, String licence) {
        synchronized (lock) {
            this.sn = sn;
            this.deviceId = deviceId;
            this.mac = mac;
            this.licence = licence;
        }
    }

    /** Whether the box answers discovery (false: as a box on another network than the phone's). */
    public void setDiscoverable(boolean on) { discoverable = on; }

    /** How far the box's clock runs ahead of this machine's, in ms (its discovery replies tell its time). */
    public void setClockOffset(long ms) { clockOffsetMs = ms; }

    /** Bytes per second the box sends a file at (0: as fast as it can), as over a slow link. */
    public void setSendRate(int bytesPerSecond) { sendRate = bytesPerSecond; }

    /** Whether a TV is on the box's HDMI port (its heartbeat then sets the HDMI bits 0x1 and 0x4). */
    public void setTvConnected(boolean on) { tvConnected = on; }

    /** The size each partition reports (-1: the size of the disk the box's folder is on). */
    public void setCapacity(long bytes) { capacity = bytes; }

    /** Times the box was told to reboot or to reset. */
    public int reboots() { synchronized (lock) { return reboots; } }
    public int resets() { synchronized (lock) { return resets; } }

    /** Where the picture at a box path was taken (signed degrees), as the box reads it from its EXIF. */
    public void setPlace(String boxPath, double lat, double lon) {
        media.setPlace(boxPath, lat, lon);
    }

    /** The file the box keeps at a box path. */
    public File file(String boxPath) {
        return new File(root, boxPath);
    }

    /**
     * Puts a short video at a box path: an MP4 whose header says it lasts ms, as long in bytes as the
     * player and renderer stand-ins take for that time (125000 bytes a second).
     */
    public File putVideo(String boxPath, long ms) throws IOException {
        File f = file(boxPath);
        f.getParentFile().mkdirs();
        BoxMedia.writeMp4(f, ms, ms * 125);
        return f;
    }

    // ---------------------------------------------------------------- a busy box

    private final Object holdLock = new Object();
    private boolean held;

    /**
     * While held, the box moves no more bytes of a body than its first block, as a busy disk:
     * an upload or a download stalls part-way until {@code hold(false)}.
     */
    public void hold(boolean on) {
        synchronized (holdLock) {
            held = on;
            holdLock.notifyAll();
        }
    }

    private void stallWhileHeld() throws IOException {
        synchronized (holdLock) {
            while (held) {
                try {
                    holdLock.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        final OutputStream out = ex.getResponseBody();
        ex.setStreams(new FilterInputStream(ex.getRequestBody()) {
            private boolean moved;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (moved) stallWhileHeld();
                moved = true;
                return super.read(b, off, len);
            }
        }, new FilterOutputStream(out) {
            private boolean moved;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (moved) stallWhileHeld();
                moved = true;
                out.write(b, off, len);
            }
        });
        super.handle(ex);
    }

    // ---------------------------------------------------------------- discovery

    private void discovery() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                JsonObject q = JsonParser.parseString(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
                String wanted = q.has("device_sn") ? q.get("device_sn").getAsString() : "";
                if (!discoverable || (q.has("type") && q.get("type").getAsInt() != 0) || !(wanted.isEmpty() || wanted.equals(sn()))) {
                    continue;
                }
                Map<String, Object> reply;
                synchronized (lock) {
                    reply = map("device_sn", sn, "device_id", deviceId, "device_name", name, "mac_address", mac,
                            "device_time", (System.currentTimeMillis() + clockOffsetMs) / 1000,
                            "seq", q.has("seq") ? q.get("seq").getAsInt() : 0);
                }
                byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (!udp.isClosed()) {
                    log("discovery: " + e);
                }
            }
        }
    }

    // ---------------------------------------------------------------- routing

    @Override
    Reply serve(Req r) throws Exception {
        if (!r.param("sign").isEmpty() && !signValid(r)) {
            return new Reply(403, "application/json", "{\"sign_rtn\":104}".getBytes(StandardCharsets.UTF_8));
        }
        switch (r.path) {
            case "/fmgr": return fmgr(r);
            case "/fdrawer": return media.serve(r);
            case "/sysmgr": synchronized (lock) { return sysmgr(r); }
            case "/tfmgr": return tfmgr(r);
            case "/cs/task/list":
            case "/cs/task/upload":
            case "/cs/task/download":
            case "/cs/task/restart":
            case "/cs/task/del":
            case "/cs/task/read_dir":
            case "/cs/task/del_file": synchronized (csTasks) { return cloudStorage(r); }
            case "/player":
            case "/gui": synchronized (lock) { return player(r); }
            default: return download(r);
        }
    }

    boolean signValid(Req r) throws Exception {
        String src = licence() + "_" + sn() + "_" + r.path + "_" + r.param("req_time") + "_" + r.param("req_type");
        byte[] sha = MessageDigest.getInstance("SHA-512").digest(src.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sha)) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString().equalsIgnoreCase(r.param("sign"));
    }

    static Reply rtn(int rtn) {
        return Reply.json(map("rtn", rtn));
    }

    static Reply rtn(int rtn, String msg) {
        return Reply.json(map("rtn", rtn, "msg", msg));
    }

    /** The file behind a box path, or null when the path leaves the box's root. */
    File resolve(String boxPath) {
        if (boxPath == null || !boxPath.startsWith("/") || Arrays.asList(boxPath.split("/")).contains("..")) {
            return null;
        }
        return new File(root, boxPath);
    }

    String boxPath(File f) {
        String p = f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
        return p.isEmpty() ? "/" : p;
    }

    /** The partition directories (root/mnt/*), by name. */
    List<File> partitions() {
        File[] dirs = new File(root, "mnt").listFiles(File::isDirectory);
        List<File> out = new ArrayList<>(dirs == null ? new ArrayList<File>() : Arrays.asList(dirs));
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /** The disk a partition sits on: "sda1" is on "sda", "mmcblk0p1" on "mmcblk0". */
    static String diskOf(File partition) {
        String n = partition.getName();
        return n.startsWith("mmc") ? n.replaceAll("p\\d+$", "") : n.replaceAll("\\d+$", "");
    }

    static int partitionNo(File partition) {
        return CloudServer.parseInt(partition.getName().replaceAll("^.*?(\\d+)$", "$1"));
    }

    String diskSn(String disk) {
        return sn() + "-" + disk;
    }

    List<String> disks() {
        List<String> out = new ArrayList<>();
        for (File p : partitions()) {
            if (!out.contains(diskOf(p))) {
                out.add(diskOf(p));
            }
        }
        return out;
    }

    static long sizeOf(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long n = 0;
        File[] kids = f.listFiles();
        for (File k : kids == null ? new File[0] : kids) {
            n += sizeOf(k);
        }
        return n;
    }

    static int countFiles(File f) {
        if (f.isFile()) {
            return 1;
        }
        int n = 0;
        File[] kids = f.listFiles();
        for (File k : kids == null ? new File[0] : kids) {
            n += countFiles(k);
        }
        return n;
    }

    static JsonObject jsonBody(Req r) {
        try {
            JsonElement e = JsonParser.parseString(r.body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- /fmgr

    private Reply fmgr(Req r) throws Exception {
        switch (r.param("opt")) {
            case "querydir": return queryDir(r.param("path"));
            case "r_mkdir": {
                File d = resolve(r.param("dirpath"));
                if (d == null) return rtn(-5);
                if (d.exists()) return rtn(-7);
                return rtn(d.mkdirs() ? 0 : -1);
            }
            case "rename": {
                File from = resolve(r.param("o_name")), to = resolve(r.param("n_name"));
                if (from == null || to == null) return rtn(-5, "bad path");
                if (!from.exists()) return rtn(-3, "no such file");
                if (to.exists()) return rtn(-7, "exists");
                return rtn(from.renameTo(to) ? 0 : -1, "");
            }
            case "fdetail": return fileDetail(r.param("path"));
            case "getsize": {
                long total = 0;
                for (String p : strings(jsonBody(r), "file_list")) {
                    File f = resolve(p);
                    if (f == null || !f.exists()) return rtn(-3);
                    total += sizeOf(f);
                }
                return Reply.json(map("rtn", 0, "totalsize", total));
            }
            case "delfile": {
                List<Object> results = new ArrayList<>();
                int rtn = 0;
                for (String p : strings(jsonBody(r), "filelist")) {
                    int result = delete(p);
                    rtn = rtn == 0 ? result : rtn;
                    results.add(map("result", result, "path", p));
                }
                return Reply.json(map("rtn", rtn, "resultlist", results));
            }
            case "filesopt": return filesOpt(jsonBody(r));
            case "queryfilesopt": {
                synchronized (lock) {
                    Object[] job = jobs.get(CloudServer.parseInt(r.param("queryid")));
                    if (job == null) return rtn(-2);
                    return Reply.json(map("rtn", job[0], "queryid", CloudServer.parseInt(r.param("queryid")), "resultlist", job[1]));
                }
            }
            case "uploadinfo": return uploadInfo(r.param("path"));
            // the app's raw-socket upload reads the reply up to the connection's end
            case "upload": return upload(r).header("Connection", "close");
        }
        return rtn(-2, "no such opt");
    }

    private Reply queryDir(String path) {
        File d = resolve(path);
        if (d == null) return rtn(-5);
        if (!d.isDirectory()) return rtn(-3);
        List<Object> list = new ArrayList<>();
        File[] kids = d.listFiles();
        Arrays.sort(kids == null ? new File[0] : kids);
        for (File k : kids == null ? new File[0] : kids) {
            list.add(map("name", k.getName(), "size", k.isFile() ? k.length() : 0L, "time", k.lastModified() / 1000,
                    "attribute", k.isDirectory() ? "1" : "2", "property", k.getName().startsWith(".") ? "1" : "0"));
        }
        return Reply.json(map("rtn", 0, "path", path, "filelist", list));
    }

    private Reply fileDetail(String path) {
        File f = resolve(path);
        if (f == null) return rtn(-5);
        if (!f.exists()) return rtn(-3);
        int files = 0, dirs = 0;
        File[] kids = f.listFiles();
        for (File k : kids == null ? new File[0] : kids) {
            if (k.isDirectory()) dirs++; else files++;
        }
        return Reply.json(map("rtn", 0, "path", path, "type", f.isDirectory() ? 1 : 0, "name", f.getName(),
                "modified", f.lastModified() / 1000, "subfile", files, "subdir", dirs, "size", sizeOf(f)));
    }

    private int delete(String path) {
        File f = resolve(path);
        if (f == null) return -5;
        if (!f.exists()) return -3;
        return deleteTree(f) ? 0 : -1;
    }

    static boolean deleteTree(File f) {
        File[] kids = f.listFiles();
        for (File k : kids == null ? new File[0] : kids) {
            deleteTree(k);
        }
        return f.delete();
    }

    static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] kids = from.listFiles();
            for (File k : kids == null ? new File[0] : kids) {
                copyTree(k, new File(to, k.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /** Move (0), copy (1) or delete (2) in the background; queryfilesopt says -8 until it is done. */
    private Reply filesOpt(JsonObject body) {
        final int opt = body.has("opt") ? body.get("opt").getAsInt() : -1;
        final List<String> src = strings(body, "src"), dst = strings(body, "dst");
        if (opt < 0 || opt > 2 || src.isEmpty() || (opt != 2 && dst.isEmpty())) {
            return rtn(-2);
        }
        final int id;
        synchronized (lock) {
            id = nextJob++;
            jobs.put(id, new Object[]{-8, new ArrayList<>()});
        }
        Thread t = new Thread(() -> {
            List<Object> results = new ArrayList<>();
            int rtn = 0;
            for (int i = 0; i < src.size(); i++) {
                int result;
                File from = resolve(src.get(i));
                if (opt == 2) {
                    result = delete(src.get(i));
                } else {
                    File dir = resolve(dst.get(Math.min(i, dst.size() - 1)));
                    if (from == null || dir == null) {
                        result = -5;
                    } else if (!from.exists()) {
                        result = -3;
                    } else if (!dir.isDirectory()) {
                        result = -3;
                    } else if (new File(dir, from.getName()).exists()) {
                        result = -7;
                    } else {
                        try {
                            File to = new File(dir, from.getName());
                            if (opt == 0) {
                                Files.move(from.toPath(), to.toPath());
                            } else {
                                copyTree(from, to);
                            }
                            result = 0;
                        } catch (IOException e) {
                            result = -1;
                        }
                    }
                }
                rtn = result != 0 ? -1 : rtn;
                results.add(map("result", result, "path", src.get(i)));
            }
            synchronized (lock) {
                jobs.put(id, new Object[]{rtn, results});
            }
        }, "box-standin-filesopt");
        t.setDaemon(true);
        t.start();
        return Reply.json(map("rtn", 0, "queryid", id));
    }

    private Reply uploadInfo(String path) throws Exception {
        File f = resolve(path);
        if (f == null) return rtn(-5);
        if (f.isFile()) {
            return Reply.json(map("rtn", 0, "path", path, "length", f.length(), "cid", sha1(f), "wrtn", f.length(), "stat", 3));
        }
        File tmp = new File(f.getPath() + ".tmp");
        if (tmp.isFile()) {
            return Reply.json(map("rtn", 0, "path", path, "length", tmp.length(), "cid", "", "wrtn", tmp.length(), "stat", 1));
        }
        return rtn(-3, "no such file");
    }

    public static String sha1(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Writes the part named "file" (or the raw body) into dir/name.tmp at the start of
     * Content-Range; the last range renames it to dir/name (dup other than "0": a free name
     * "name(1).ext" when it exists).
     */
    private Reply upload(Req r) throws Exception {
        File dir = resolve(r.param("path"));
        String name = r.param("file");
        if (dir == null || name.isEmpty() || name.contains("/")) return rtn(-5);
        // the app's default folders (onecloud/photos, ...) come into being with their first upload
        if (!dir.isDirectory() && !dir.mkdirs()) return rtn(-3);
        byte[] data = filePart(r);
        long start = 0, total = data.length;
        String range = r.headers.get("content-range");
        if (range != null) {
            String[] p = range.replace("bytes", "").trim().split("[-/]");
            start = Long.parseLong(p[0].trim());
            total = Long.parseLong(p[2].trim());
        }
        File tmp = new File(dir, name + ".tmp");
        if (start > (tmp.exists() ? tmp.length() : 0)) return rtn(-2, "range starts past the written part");
        try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
            out.setLength(start);
            out.seek(start);
            out.write(data);
        }
        long written = tmp.length();
        if (written < total) {
            return Reply.json(map("rtn", 0, "filewrtn", String.valueOf(written)));
        }
        File dest = new File(dir, name);
        if (dest.exists() && !"0".equals(r.param("dup"))) {
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
            for (int i = 1; dest.exists(); i++) {
                dest = new File(dir, base + "(" + i + ")" + ext);
            }
        }
        Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        log("uploaded " + boxPath(dest) + " (" + written + " bytes)");
        return Reply.json(map("rtn", 0, "filewrtn", String.valueOf(written), "filename", boxPath(dest)));
    }

    /** The bytes of the multipart part named "file" (else the first part, else the whole body). */
    static byte[] filePart(Req r) {
        byte[] b = r.bytes;
        String head = new String(b, 0, Math.min(b.length, 200), StandardCharsets.ISO_8859_1);
        if (!head.startsWith("--")) {
            return b;
        }
        String delimiter = "\r\n" + head.substring(0, head.indexOf("\r\n"));
        String all = new String(b, StandardCharsets.ISO_8859_1);
        int from = 0, first = -1, firstEnd = -1;
        while (true) {
            int headerEnd = all.indexOf("\r\n\r\n", from);
            if (headerEnd < 0) break;
            int end = all.indexOf(delimiter, headerEnd + 4);
            if (end < 0) end = b.length;
            String headers = all.substring(from, headerEnd);
            if (first < 0) {
                first = headerEnd + 4;
                firstEnd = end;
            }
            if (headers.contains("name=\"file\"")) {
                return Arrays.copyOfRange(b, headerEnd + 4, end);
            }
            from = end + delimiter.length();
        }
        return first < 0 ? b : Arrays.copyOfRange(b, first, firstEnd);
    }

    // ---------------------------------------------------------------- raw file GETs

    private Reply download(Req r) {
        if (!"GET".equals(r.method) && !"HEAD".equals(r.method)) {
            return Reply.text(405, "GET only");
        }
        File f = resolve(r.path);
        if (f == null || !f.isFile()) {
            return Reply.text(404, "no such file: " + r.path);
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        type = type == null ? "application/octet-stream" : type;
        long size = f.length();
        String range = r.headers.get("range");
        if (range != null && range.startsWith("bytes=")) {
            String[] p = range.substring(6).split("-", -1);
            long first = p[0].isEmpty() ? Math.max(0, size - Long.parseLong(p[1])) : Long.parseLong(p[0]);
            long last = p[0].isEmpty() || p[1].isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(p[1]));
            if (first >= size || first > last) {
                return Reply.text(416, "range not satisfiable").header("Content-Range", "bytes */" + size);
            }
            return Reply.file(206, f, first, last - first + 1, type).pace(sendRate).header("Accept-Ranges", "bytes")
                    .header("Content-Range", "bytes " + first + "-" + last + "/" + size);
        }
        return Reply.file(200, f, 0, size, type).pace(sendRate).header("Accept-Ranges", "bytes");
    }

    // ---------------------------------------------------------------- /sysmgr (caller holds lock)

    private List<Object> partitionList() {
        List<Object> list = new ArrayList<>();
        List<String> disks = disks();
        for (File p : partitions()) {
            long used = sizeOf(p);
            list.add(map("id", partitionNo(p), "disk_id", disks.indexOf(diskOf(p)), "disk_sn", diskSn(diskOf(p)),
                    "label", p.getName(), "path", boxPath(p), "capacity", Math.max(used, capacity >= 0 ? capacity : p.getTotalSpace()), "used", used));
        }
        return list;
    }

    private File masterPartition() {
        for (File p : partitions()) {
            if (!p.getName().startsWith("mm") && (masterDisk == null || masterDisk.equals(diskSn(diskOf(p))))) {
                return p;
            }
        }
        return null;
    }

    private Reply sysmgr(Req r) {
        String opt = r.param("opt"), func = r.param("func");
        switch (opt + "/" + func) {
            case "heartbeat/": return rtn(tvConnected ? 5 : 0);
            case "mnt/get_partitions": return Reply.json(map("rtn", 0, "partitions", partitionList()));
            case "mnt/get_diskinfo": {
                List<Object> list = new ArrayList<>();
                List<String> disks = disks();
                for (String d : disks) {
                    int parts = 0;
                    for (File p : partitions()) {
                        parts += diskOf(p).equals(d) ? 1 : 0;
                    }
                    list.add(map("disk_id", disks.indexOf(d), "disk_name", d, "disk_sn", diskSn(d), "manufacture", "Stand-in",
                            "part_cnt", parts, "port_position", disks.indexOf(d), "product", "Disk " + d));
                }
                File m = masterPartition();
                String user = m == null ? "" : diskSn(diskOf(m));
                return Reply.json(map("rtn", 0, "msg", "", "disks", list, "tmp_sn", user, "user_sn", user));
            }
            case "mnt/getmasterdisk": {
                File m = masterPartition();
                String user = m == null ? "" : diskSn(diskOf(m));
                return Reply.json(map("rtn", 0, "msg", "", "tmp_sn", user, "user_sn", user));
            }
            case "mnt/setmasterdisk": {
                String want = r.param("user_sn");
                for (String d : disks()) {
                    if (diskSn(d).equals(want)) {
                        masterDisk = want;
                        return Reply.json(map("rtn", 0, "msg", "", "tmp_sn", want, "user_sn", want));
                    }
                }
                return rtn(-2, "no such disk");
            }
            case "mnt/getminesize":
            case "mnt/setminesize": {
                if ("setminesize".equals(func)) {
                    JsonObject b = jsonBody(r);
                    if (b.has("mineinfo")) {
                        for (JsonElement e : b.getAsJsonArray("mineinfo")) {
                            mineSizes.put(e.getAsJsonObject().get("disk_sn").getAsString(), e.getAsJsonObject().get("disk_mine").getAsLong());
                        }
                    }
                }
                List<Object> list = new ArrayList<>();
                for (String d : disks()) {
                    Long v = mineSizes.get(diskSn(d));
                    list.add(map("disk_sn", diskSn(d), "disk_mine", v == null ? 0L : v, "result", 0));
                }
                return Reply.json(map("rtn", 0, "msg", "", "mineinfo", list));
            }
            case "mnt/getminestatus": {
                List<Object> list = new ArrayList<>();
                File m = masterPartition();
                for (String d : disks()) {
                    long total = 0, used = 0;
                    int parts = 0;
                    for (File p : partitions()) {
                        if (diskOf(p).equals(d)) {
                            used += sizeOf(p);
                            total += Math.max(sizeOf(p), p.getTotalSpace());
                            parts++;
                        }
                    }
                    Long mine = mineSizes.get(diskSn(d));
                    long mineSize = mine == null ? 0 : mine;
                    list.add(map("data_size", used, "disk_sn", diskSn(d), "free_size", total - used - mineSize,
                            "main_disk", m != null && diskOf(m).equals(d), "manufacture", "Stand-in", "mine_size", mineSize,
                            "mine_status", mineSize > 0 ? 1 : 0, "onething_size", mineSize, "part_cnt", parts, "total_size", total,
                            "usable_size", total - used - mineSize, "used_size", used + mineSize, "variable_size", total - used));
                }
                return Reply.json(map("rtn", 0, "disk_list", list));
            }
            case "mnt/usb_remove": {
                // name: a disk's name (as get_diskinfo gives it) or the path of one of its partitions
                File p = resolve(r.param("name"));
                String disk = p != null && partitions().contains(p) ? diskOf(p) : disks().contains(r.param("name")) ? r.param("name") : null;
                if (disk == null) return rtn(-2, "no such disk");
                new File(root, "removed").mkdirs();
                for (File q : partitions()) {
                    if (diskOf(q).equals(disk)) {
                        q.renameTo(new File(root, "removed/" + q.getName()));
                    }
                }
                return rtn(0, "");
            }
            case "mnt/umount_usb": {
                new File(root, "removed").mkdirs();
                for (File q : partitions()) {
                    if (!q.equals(masterPartition())) {
                        q.renameTo(new File(root, "removed/" + q.getName()));
                    }
                }
                return rtn(0, "");
            }
            case "mnt/reboot": reboots++; return rtn(0, "");
            case "mnt/reset": resets++; redDot = true; dlnaPaths.clear(); smbPaths.clear(); scanPaths.clear(); return rtn(0, "");
            case "getuploaddir/": {
                File m = masterPartition();
                if (m == null) return rtn(-6, "no volume");
                File dir = new File(m, "onecloud");
                dir.mkdirs();
                return Reply.json(map("rtn", 0, "disk_sn", diskSn(diskOf(m)), "partition_id", partitionNo(m),
                        "partition_path", boxPath(m), "paths", new String[]{boxPath(dir)}));
            }
            case "self/reddot":
                if (!r.param("stat").isEmpty()) {
                    redDot = Boolean.parseBoolean(r.param("stat"));
                }
                return Reply.json(map("rtn", 0, "reddot", redDot));
            case "self/dlna":
            case "self/smb": {
                boolean dlna = "dlna".equals(func);
                String stat = r.param("stat");
                if ("enable".equals(stat) || "disable".equals(stat)) {
                    if (dlna) dlnaOn = "enable".equals(stat); else smbOn = "enable".equals(stat);
                } else if ("user".equals(stat) && !dlna) {
                    JsonObject b = jsonBody(r);
                    if (!b.has("username") || b.get("username").getAsString().isEmpty()) return rtn(-2, "username missing");
                    smbUser = b.get("username").getAsString();
                    smbPassword = b.has("password") ? b.get("password").getAsString() : "";
                } else if (!"query".equals(stat)) {
                    return rtn(-2, "bad stat");
                }
                boolean on = dlna ? dlnaOn : smbOn;
                return Reply.json(map("rtn", 0, "status", on ? "enable" : "disable", "username", dlna ? "" : smbUser));
            }
            case "getdlnadir/": return Reply.json(map("rtn", 0, "all_disk", allDisks(dlnaPaths), "paths", dlnaPaths));
            case "getsmbscandir/": return Reply.json(map("rtn", 0, "all_disk", allDisks(smbPaths), "paths", smbPaths));
            case "getscandir/": return Reply.json(map("rtn", 0, "msg", "", "paths", scanPaths));
            case "setdlnadir/": return setPaths(r, dlnaPaths);
            case "setsmbscandir/": return setPaths(r, smbPaths);
            case "setscandir/": return setPaths(r, scanPaths);
            case "netcfg/get_network": return Reply.json(new LinkedHashMap<>(network));
            case "netcfg/set_network": {
                JsonObject b = jsonBody(r);
                String type = b.has("type") ? b.get("type").getAsString() : "";
                if (!"dhcp".equals(type) && !"static".equals(type)) return rtn(-2, "bad type");
                for (String k : new String[]{"type", "dnstype", "ip", "netmask", "gateway", "dns1", "dns2"}) {
                    if (b.has(k)) network.put(k, b.get(k).getAsString());
                }
                return rtn(0, "");
            }
        }
        return rtn(-2, "no such opt");
    }

    /** 1 when the shared paths are all the partitions (none set means all). */
    private int allDisks(List<String> paths) {
        for (File p : partitions()) {
            if (!p.getName().startsWith("mm") && !paths.isEmpty() && !paths.contains(boxPath(p))) {
                return 0;
            }
        }
        return 1;
    }

    private Reply setPaths(Req r, List<String> into) {
        List<Object> results = new ArrayList<>();
        List<String> ok = new ArrayList<>();
        int rtn = 0;
        for (String p : strings(jsonBody(r), "paths")) {
            File f = resolve(p);
            int result = f == null ? -5 : f.isDirectory() ? 0 : -3;
            rtn = result != 0 ? result : rtn;
            if (result == 0) ok.add(p);
            results.add(map("path", p, "result", result));
        }
        into.clear();
        into.addAll(ok);
        return Reply.json(map("rtn", rtn, "msg", "", "paths", results));
    }

    // ---------------------------------------------------------------- /tfmgr (SD card backup)

    private File sdCard() {
        for (File p : partitions()) {
            if (p.getName().startsWith("mm")) {
                return p;
            }
        }
        return null;
    }

    private Reply tfmgr(Req r) {
        File sd = sdCard();
        synchronized (lock) {
            switch (r.param("opt")) {
                case "query": {
                    if (sd == null) return rtn(-1);
                    int cnt = countFiles(sd);
                    boolean done = !backupRunning && boxPath(sd).equals(lastBackupSrc) && lastBackupTotal == cnt && cnt > 0;
                    return Reply.json(map("rtn", 0, "cnt", cnt, "backuped", done ? 1 : 0, "size", sizeOf(sd),
                            "path", boxPath(sd), "write_enable", sd.canWrite() ? 0 : 1));
                }
                case "start": return backupStart(jsonBody(r), sd);
                case "progress":
                    return Reply.json(map("rtn", 0, "cnt", backupCount, "size", backupSize));
                case "delete": {
                    if (sd == null) return rtn(-4);
                    File[] kids = sd.listFiles();
                    for (File k : kids == null ? new File[0] : kids) {
                        deleteTree(k);
                    }
                    return rtn(0);
                }
            }
        }
        return rtn(-2);
    }

    /** Copies the card's files (or namelist) under dst/<card name>/ in the background. */
    private Reply backupStart(JsonObject b, File sd) {
        File src = resolve(b.has("src") ? b.get("src").getAsString() : "");
        final File dst = resolve(b.has("dst") ? b.get("dst").getAsString() : "");
        if (sd == null || src == null || !src.isDirectory()) return rtn(-2);
        if (dst == null) return rtn(-5);
        if (backupRunning) return rtn(-8);
        final boolean autoDelete = b.has("auto_delete") && b.get("auto_delete").getAsInt() == 1;
        final List<File> todo = new ArrayList<>();
        List<String> names = strings(b, "namelist");
        collect(src, todo);
        if (!names.isEmpty()) {
            todo.removeIf(f -> !names.contains(f.getName()) && !names.contains(boxPath(f)));
        }
        final File card = src;
        backupRunning = true;
        backupCount = 0;
        backupSize = 0;
        lastBackupSrc = boxPath(card);
        Thread t = new Thread(() -> {
            for (File f : todo) {
                File to = new File(dst, card.getName() + f.getAbsolutePath().substring(card.getAbsolutePath().length()));
                try {
                    to.getParentFile().mkdirs();
                    if (!to.exists()) {
                        Files.copy(f.toPath(), to.toPath());
                    }
                    if (autoDelete) {
                        f.delete();
                    }
                } catch (IOException e) {
                    log("backup of " + f + " failed: " + e);
                }
                backupSize += f.length();
                backupCount++;
            }
            synchronized (lock) {
                lastBackupTotal = backupCount;
                backupRunning = false;
            }
        }, "box-standin-backup");
        t.setDaemon(true);
        t.start();
        return rtn(0);
    }

    static void collect(File dir, List<File> into) {
        File[] kids = dir.listFiles();
        Arrays.sort(kids == null ? new File[0] : kids);
        for (File k : kids == null ? new File[0] : kids) {
            if (k.isDirectory()) collect(k, into); else into.add(k);
        }
    }

    // ---------------------------------------------------------------- /cs/task (the box's cloud storage tasks; caller holds csTasks)

    /** A path as the app sends it: plain, or percent-encoded. */
    static String plainPath(String p) {
        return p.contains("%") ? Req.decode(p) : p;
    }

    private Reply cloudStorage(Req r) throws IOException {
        JsonObject b = jsonBody(r);
        String user = b.has("userid") ? b.get("userid").getAsString() : "";
        File space = cloud == null || user.isEmpty() ? null : cloud.cloudStorage(user);
        if (space == null) return rtn(-2, "no such user");
        String op = r.path.substring("/cs/task/".length());
        switch (op) {
            case "upload":
            case "download": {
                boolean up = "upload".equals(op);
                String dst = plainPath(b.has("dst_path") ? b.get("dst_path").getAsString() : "");
                if (up && dst.isEmpty()) dst = "/"; // a backup names no destination: it goes to the storage's top
                List<String> srcs = strings(b, "src_paths");
                long bytes = 0;
                for (String src : srcs) {
                    File f = up ? resolve(plainPath(src)) : new File(space, plainPath(src));
                    bytes += f == null ? 0 : sizeOf(f);
                }
                int refusal = cloud.storageRefusal(user, up ? bytes : 0);
                if (refusal != 0) return rtn(refusal, "cloud storage not usable");
                if (srcs.isEmpty() || dst.isEmpty()) return rtn(-2, "src_paths and dst_path needed");
                List<Object> items = new ArrayList<>();
                boolean first = true;
                for (Map<String, Object> t : csTasks) first &= !Integer.valueOf(up ? 1 : 2).equals(t.get("type"));
                for (String src : srcs) {
                    Map<String, Object> t = map("task_id", String.valueOf(nextCsTask++), "type", up ? 1 : 2,
                            "start_time", String.valueOf(System.currentTimeMillis() / 1000), "src", plainPath(src), "dst", dst);
                    csTasks.add(t);
                    runCsTask(t, space);
                    items.add(map(up ? "src_path" : "src_path", src, "task_id", t.get("task_id")));
                }
                return Reply.json(map("rtn", 0, "msg", "ok", "tasks", items, "new", first ? "1" : "0", "key", ""));
            }
            case "list": {
                int type = b.has("type") ? b.get("type").getAsInt() : 0, status = b.has("status") ? b.get("status").getAsInt() : 15;
                List<Object> sel = new ArrayList<>();
                int succ = 0, fail = 0, hang = 0;
                for (Map<String, Object> t : csTasks) {
                    if (type != 0 && !Integer.valueOf(type).equals(t.get("type"))) continue;
                    int st = (Integer) t.get("status");
                    succ += st == 8 ? 1 : 0;
                    fail += st == 1 ? 1 : 0;
                    hang += st == 4 ? 1 : 0;
                    if ((st & status) != 0) sel.add(t);
                }
                int pos = b.has("pos") ? b.get("pos").getAsInt() : 0, num = b.has("num") ? b.get("num").getAsInt() : 0;
                int end = num <= 0 ? sel.size() : Math.min(sel.size(), pos + num);
                return Reply.json(map("rtn", 0, "msg", "ok", "tasks", pos >= end ? new ArrayList<>() : sel.subList(pos, end),
                        "succ_num", succ, "fail_num", fail, "hang_num", hang));
            }
            case "restart":
            case "del": {
                List<Object> items = new ArrayList<>();
                for (String id : strings(b, "task_ids")) {
                    Map<String, Object> found = null;
                    for (Map<String, Object> t : csTasks) if (t.get("task_id").equals(id)) found = t;
                    if (found != null && "del".equals(op)) csTasks.remove(found);
                    if (found != null && "restart".equals(op)) runCsTask(found, space);
                    items.add(map("task_id", id, "reason", found == null ? "no such task" : ""));
                }
                return Reply.json(map("rtn", 0, "msg", "ok", "tasks", items));
            }
            case "read_dir": {
                String dir = plainPath(b.has("dir") ? b.get("dir").getAsString() : "/");
                File d = new File(space, dir);
                if (!d.isDirectory()) return rtn(-3, "no such dir");
                List<File> kids = new ArrayList<>(Arrays.asList(d.listFiles() == null ? new File[0] : d.listFiles()));
                kids.sort((x, y) -> x.getName().compareTo(y.getName()));
                List<Object> children = new ArrayList<>();
                int start = b.has("start") ? b.get("start").getAsInt() : 0, length = b.has("length") ? b.get("length").getAsInt() : 0;
                for (int i = start; i < kids.size() && (length <= 0 || i < start + length); i++) {
                    File k = kids.get(i);
                    children.add(map("path", (dir.endsWith("/") ? dir : dir + "/") + k.getName(), "name", k.getName(),
                            "type", k.isDirectory() ? "dir" : "file", "time", String.valueOf(k.lastModified() / 1000), "size", String.valueOf(sizeOf(k))));
                }
                return Reply.json(map("rtn", 0, "msg", "ok", "params", map("children", children)));
            }
            case "del_file": {
                List<Object> items = new ArrayList<>();
                JsonArray paths = b.has("paths") ? b.getAsJsonArray("paths") : new JsonArray();
                for (JsonElement e : paths) {
                    String dir = plainPath(e.getAsJsonObject().get("dir").getAsString());
                    File f = new File(space, dir);
                    boolean gone = !dir.contains("..") && f.exists() && deleteTree(f);
                    items.add(map("task_id", String.valueOf(nextCsTask++), "dir", dir, "reason", gone ? "" : "no such file"));
                }
                return Reply.json(map("rtn", 0, "msg", "ok", "tasks", items));
            }
        }
        return rtn(-2);
    }

    /** Copies a task's source (box to cloud for type 1, cloud to box for 2); status 8 done, 1 failed. */
    private void runCsTask(Map<String, Object> t, File space) {
        boolean up = Integer.valueOf(1).equals(t.get("type"));
        String src = (String) t.get("src"), dst = (String) t.get("dst");
        File from = up ? resolve(src) : (src.contains("..") ? null : new File(space, src));
        File dir = up ? (dst.contains("..") ? null : new File(space, dst)) : resolve(dst);
        String reason = "";
        int files = 0;
        if (from == null || !from.exists()) {
            reason = "no such source";
        } else if (dir == null) {
            reason = "bad destination";
        } else {
            try {
                dir.mkdirs();
                File to = new File(dir, from.getName());
                if (!to.exists()) copyTree(from, to);
                files = countFiles(from);
            } catch (IOException e) {
                reason = e.toString();
            }
        }
        t.put("status", reason.isEmpty() ? 8 : 1);
        t.put("reason", reason);
        t.put("speed", 0);
        t.put("files_total", files);
        t.put("files_succ", reason.isEmpty() ? files : 0);
        t.put("percentage", reason.isEmpty() ? 100 : 0);
        t.put("filesize", String.valueOf(from == null ? 0 : sizeOf(from)));
    }

    // ---------------------------------------------------------------- /player and /gui (HDMI output; caller holds lock)

    private Reply player(Req r) {
        String opt = r.param("opt");
        if ("/gui".equals(r.path)) {
            switch (opt) {
                case "stateget":
                    return Reply.json(map("rtn", 0, "state", guiState, "desc", guiState == 4 ? guiImage : guiState == 3 ? playing : ""));
                case "imageshow": {
                    File f = resolve(r.param("path"));
                    if (f == null || !f.isFile()) return rtn(-3);
                    guiImage = r.param("path");
                    guiState = 4;
                    return rtn(0);
                }
                case "imageexit":
                    guiState = playerState == 1 || playerState == 2 ? 3 : 1;
                    return rtn(0);
            }
            return rtn(-2);
        }
        long duration = 0;
        File f = playing.isEmpty() ? null : resolve(playing);
        if (f != null && f.isFile()) {
            duration = Math.max(1, f.length() / 100000);
        }
        switch (opt) {
            case "getvolume": return Reply.json(map("rtn", 0, "volume", volume));
            case "setvolume": {
                int v = CloudServer.parseInt(r.param("volume"));
                if (v < 0 || v > 100) return rtn(-2);
                volume = v;
                return rtn(0);
            }
            case "start": {
                String path = r.param("file");
                File file = resolve(path);
                if (file == null || !file.isFile()) return rtn(-3);
                playing = path;
                playerState = 1;
                position = 0;
                guiState = 3;
                return rtn(0);
            }
            case "stop": playing = ""; playerState = 0; position = 0; guiState = 1; return rtn(0);
            case "pause": if (playerState != 1) return rtn(-1); playerState = 2; return rtn(0);
            case "resume": if (playerState != 2) return rtn(-1); playerState = 1; return rtn(0);
            case "backward":
            case "forward":
            case "seek": {
                if (playerState == 0) return rtn(-1);
                int step = "seek".equals(opt) ? CloudServer.parseInt(r.param("second")) : CloudServer.parseInt(r.param("speed"));
                int to = "seek".equals(opt) ? step : "forward".equals(opt) ? position + step : position - step;
                position = (int) Math.max(0, Math.min(duration, to));
                return rtn(0);
            }
            case "state":
                return Reply.json(map("rtn", 0, "state", playerState, "file", playing, "desc", "",
                        "progress", position, "duration", duration));
        }
        return rtn(-2);
    }
}
