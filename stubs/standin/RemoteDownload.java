package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in hosts (test and run support, not part of the app): the remote-download service of one
 * box, reached through the cloud stand-in (paths /list, /start, /pause, /del, /createTask,
 * /createBtTask, /urlResolve, /settings, /login, /boxSpace and /favor/querylist, /favor/add,
 * /favor/updatelist, /favor/del; query pid = the box). A task really fetches its URL (only
 * loopback answers here) into the box stand-in's folder: state 0 downloading, 8 waiting,
 * 9 paused, 11 done, 12 failed (failCode = HTTP status or -1); progress in 1/10000. A BT task
 * has no peers on this machine and stays waiting. The same link into the same folder again is a
 * duplicate (result 202).
 */
public final class RemoteDownload {
    private final CloudServer.Device device;
    private final List<Map<String, Object>> tasks = new ArrayList<>();
    private final List<Map<String, Object>> favourites = new ArrayList<>();
    private int nextTask = 1;
    private int maxRunning = 3;
    private int speedLimit;
    private boolean loggedIn;

    RemoteDownload(CloudServer.Device device) {
        this.device = device;
    }

    /** The tasks as the service keeps them (copies), oldest first. */
    public synchronized List<Map<String, Object>> tasks() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : tasks) {
            out.add(new LinkedHashMap<>(t));
        }
        return out;
    }

    public synchronized List<Map<String, Object>> favourites() {
        return new ArrayList<>(favourites);
    }

    public synchronized int speedLimit() {
        return speedLimit;
    }

    synchronized Host.Reply serve(String path, Req r) {
        switch (path) {
            case "/login": loggedIn = true; return ok();
            case "/settings": {
                if (!r.param("maxRunTaskNumber").isEmpty()) maxRunning = CloudServer.parseInt(r.param("maxRunTaskNumber"));
                if (!r.param("downloadSpeedLimit").isEmpty()) speedLimit = CloudServer.parseInt(r.param("downloadSpeedLimit"));
                return Host.Reply.json(Host.map("rtn", 0, "maxRunTaskNumber", maxRunning, "downloadSpeedLimit", speedLimit));
            }
            case "/boxSpace": {
                long used = 0, total = 0;
                for (File p : device.box == null ? new ArrayList<File>() : device.box.partitions()) {
                    long u = BoxServer.sizeOf(p);
                    used += u;
                    total += Math.max(u, p.getTotalSpace());
                }
                return Host.Reply.json(Host.map("rtn", 0, "total", total, "used", used, "free", total - used));
            }
            case "/list": return list(r);
            case "/createTask": return create(object(r.body));
            case "/createBtTask": return createBt(object(r.body));
            case "/urlResolve": return resolve(object(r.body));
            case "/start":
            case "/pause": {
                List<Object> results = new ArrayList<>();
                for (Map<String, Object> t : named(r.param("tasks"))) {
                    int state = (Integer) t.get("state");
                    boolean start = "/start".equals(path);
                    if (state == 11) {
                        results.add(Host.map("id", t.get("id"), "result", 1));
                        continue;
                    }
                    if (start && state != 0) {
                        t.put("state", 8);
                        run(t);
                    } else if (!start) {
                        t.put("state", 9);
                    }
                    results.add(Host.map("id", t.get("id"), "result", 0));
                }
                return Host.Reply.json(Host.map("rtn", 0, "tasks", results, "dlNum", count(false), "completeNum", count(true)));
            }
            case "/del": {
                boolean deleteFile = "true".equals(r.param("deleteFile"));
                for (Map<String, Object> t : named(r.param("tasks"))) {
                    t.put("state", 9);
                    tasks.remove(t);
                    if (deleteFile) {
                        File f = target(t);
                        if (f != null) f.delete();
                    }
                }
                return ok();
            }
            case "/favor/querylist": return Host.Reply.json(Host.map("rtn", 0, "links", favourites));
            case "/favor/add": {
                JsonObject o = object(r.body);
                long sortid = 1;
                for (Map<String, Object> f : favourites) sortid = Math.max(sortid, (Long) f.get("sortid") + 1);
                if (o.has("sortid")) sortid = o.get("sortid").getAsLong(); // the app numbers its items itself
                favourites.add(0, Host.map("sortid", sortid, "name", str(o, "name"), "link", str(o, "link"), "icon", str(o, "icon")));
                favourites.sort((a, b) -> Long.compare((Long) b.get("sortid"), (Long) a.get("sortid")));
                return ok();
            }
            case "/favor/updatelist": {
                JsonElement e = parse(r.body);
                if (e == null || !e.isJsonArray()) return Host.Reply.json(Host.map("rtn", 1, "msg", "list expected"));
                favourites.clear();
                for (JsonElement i : e.getAsJsonArray()) {
                    JsonObject o = i.getAsJsonObject();
                    favourites.add(Host.map("sortid", o.get("sortid").getAsLong(), "name", str(o, "name"), "link", str(o, "link"), "icon", str(o, "icon")));
                }
                favourites.sort((a, b) -> Long.compare((Long) b.get("sortid"), (Long) a.get("sortid")));
                return ok();
            }
            case "/favor/del": {
                JsonElement e = parse(r.body);
                List<Long> ids = new ArrayList<>();
                for (JsonElement i : e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray()) ids.add(i.getAsLong());
                favourites.removeIf(f -> ids.contains(f.get("sortid")));
                return ok();
            }
        }
        return null;
    }

    private static Host.Reply ok() {
        return Host.Reply.json(Host.map("rtn", 0, "msg", "ok"));
    }

    private static JsonElement parse(String s) {
        try {
            return JsonParser.parseString(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject object(String s) {
        JsonElement e = parse(s);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private int count(boolean done) {
        int n = 0;
        for (Map<String, Object> t : tasks) n += (Integer) t.get("state") == 11 == done ? 1 : 0;
        return n;
    }

    /** "id_state,id_state" as the app sends it. */
    private List<Map<String, Object>> named(String list) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String item : list.split(",")) {
            String id = item.split("_")[0];
            for (Map<String, Object> t : tasks) {
                if (t.get("id").equals(id)) out.add(t);
            }
        }
        return out;
    }

    private Host.Reply list(Req r) {
        boolean done = "1".equals(r.param("type"));
        List<Map<String, Object>> sel = new ArrayList<>();
        int failed = 0;
        for (Map<String, Object> t : tasks) {
            int state = (Integer) t.get("state");
            failed += state == 12 ? 1 : 0;
            if ((state == 11) == done) {
                Map<String, Object> c = new LinkedHashMap<>(t);
                File f = target(t);
                c.put("exist", f != null && f.exists() ? 1 : 0);
                // a task's folder is reported with its separator: the app joins the name to it
                c.put("path", ((String) t.get("path")).replaceAll("/?$", "/"));
                sel.add(c);
            }
        }
        int pos = Math.max(0, CloudServer.parseInt(r.param("pos"))), number = CloudServer.parseInt(r.param("number"));
        int end = number <= 0 ? sel.size() : Math.min(sel.size(), pos + number);
        return Host.Reply.json(Host.map("rtn", 0, "sync", 0, "dlNum", count(false), "completeNum", count(true),
                "serverFailNum", failed, "recycleNum", 0, "tasks", pos >= end ? new ArrayList<>() : sel.subList(pos, end)));
    }

    private File target(Map<String, Object> t) {
        if (device.box == null) return null;
        return device.box.resolve(t.get("path") + "/" + t.get("name"));
    }

    private Map<String, Object> newTask(String url, String name, String path, long size, int type) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> t = Host.map("id", String.valueOf(nextTask++), "url", url, "name", name, "path", path,
                "size", size, "type", type, "state", 8, "progress", 0L, "speed", 0, "remainTime", 0, "downTime", 0,
                "failCode", 0, "createTime", now, "completeTime", 0L, "subList", new ArrayList<>(), "exist", 1);
        tasks.add(t);
        return t;
    }

    private Host.Reply create(JsonObject body) {
        String path = str(body, "path");
        List<Object> results = new ArrayList<>();
        for (JsonElement e : body.has("tasks") ? body.getAsJsonArray("tasks") : new JsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String url = str(o, "url"), name = str(o, "name").isEmpty() ? nameOf(url) : str(o, "name");
            if (url.isEmpty() || path.isEmpty() || device.box == null || device.box.resolve(path) == null) {
                results.add(Host.map("id", 0, "msg", "bad url or path", "name", name, "result", 1, "taskid", 0, "url", url));
                continue;
            }
            boolean known = false;
            for (Map<String, Object> k : tasks) known |= url.equals(k.get("url")) && path.equals(k.get("path"));
            if (known) { // the same link into the same folder: a duplicate
                results.add(Host.map("id", 0, "msg", "task exists", "name", name, "result", 202, "taskid", 0, "url", url));
                continue;
            }
            Map<String, Object> t = newTask(url, name, path, o.has("filesize") ? o.get("filesize").getAsLong() : 0, 1);
            run(t);
            int id = Integer.parseInt((String) t.get("id"));
            results.add(Host.map("id", id, "msg", "ok", "name", name, "result", 0, "taskid", id, "url", url));
        }
        return Host.Reply.json(Host.map("rtn", 0, "tasks", results));
    }

    private Host.Reply createBt(JsonObject body) {
        String hash = str(body, "infohash");
        if (hash.isEmpty()) return Host.Reply.json(Host.map("rtn", 1, "msg", "infohash missing"));
        Map<String, Object> t = newTask("magnet:?xt=urn:btih:" + hash, str(body, "name"), str(body, "path"), 0, 2);
        return Host.Reply.json(Host.map("rtn", 0, "taskid", t.get("id"), "url", t.get("url"), "name", t.get("name"), "msg", "ok"));
    }

    private Host.Reply resolve(JsonObject body) {
        String url = str(body, "url");
        if (url.startsWith("magnet:")) {
            String hash = url.replaceAll("(?i).*xt=urn:btih:([0-9a-z]+).*", "$1");
            String name = url.contains("dn=") ? decode(url.replaceAll(".*dn=([^&]*).*", "$1")) : hash;
            if (hash.equals(url)) return Host.Reply.json(Host.map("rtn", 1, "msg", "no info hash"));
            return Host.Reply.json(Host.map("rtn", 0, "infohash", hash, "taskInfo", Host.map("url", url, "name", name, "type", 2,
                    "size", 0, "subList", new ArrayList<>())));
        }
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://")) {
            return Host.Reply.json(Host.map("rtn", 1, "msg", "not a link"));
        }
        long size = 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            size = c.getResponseCode() < 400 ? Math.max(0, c.getContentLengthLong()) : 0;
            c.disconnect();
        } catch (Exception e) {
            size = 0;
        }
        return Host.Reply.json(Host.map("rtn", 0, "infohash", "", "taskInfo", Host.map("url", url, "name", nameOf(url), "type", 1,
                "size", size, "subList", new ArrayList<>())));
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String nameOf(String url) {
        String p = url.replaceAll("[?#].*$", "");
        String n = decode(p.substring(p.lastIndexOf('/') + 1));
        return n.isEmpty() ? "index.html" : n;
    }

    /** Fetches a task's URL into the box on a thread of its own. */
    private void run(final Map<String, Object> t) {
        if ((Integer) t.get("type") != 1) {
            return;
        }
        Thread th = new Thread(() -> fetch(t), "remote-download-standin");
        th.setDaemon(true);
        th.start();
    }

    private void fetch(Map<String, Object> t) {
        File to;
        synchronized (this) {
            to = target(t);
            t.put("state", 0);
            t.put("failCode", 0);
        }
        int fail = -1;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL((String) t.get("url")).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            fail = c.getResponseCode();
            if (fail < 400 && to != null) {
                long total = c.getContentLengthLong(), got = 0;
                to.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        synchronized (this) {
                            if ((Integer) t.get("state") != 0) return;
                            out.write(buf, 0, n);
                            got += n;
                            t.put("size", Math.max(total, got));
                            t.put("progress", total > 0 ? got * 10000 / total : 0L);
                        }
                    }
                }
                synchronized (this) {
                    t.put("state", 11);
                    t.put("progress", 10000L);
                    t.put("size", got);
                    t.put("completeTime", System.currentTimeMillis() / 1000);
                }
                return;
            }
        } catch (Exception e) {
            fail = -1;
        }
        synchronized (this) {
            if ((Integer) t.get("state") == 0) {
                t.put("state", 12);
                t.put("failCode", fail);
            }
        }
    }
}
