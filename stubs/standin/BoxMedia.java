package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in hosts (test and run support, not part of the app): the box's media index, /fdrawer.
 * It classifies the files of the box's partitions by extension (1 image, 2 other, 4 music,
 * 8 document, 16 video; the app's DiskFile.TYPE_EXT_* bits), gives each path a stable id, and
 * keeps the tags the app makes. A video's duration (seconds) is read from its MP4 header (the moov
 * box's mvhd), its cid is the SHA-1 of its content (as /fmgr's upload info). Lists are the real
 * files, filtered by typeext, tagvalue,
 * stime/etime, the place (sgpslat..egpslat, sgpslon..egpslon, gpslatref, gpslonref) and key, sorted by sortby ("time", "size", "name"; or 0 time, 1 name, 2 size) and
 * sorttype ("down"/1 descending), paged by start and count (count 0: all).
 */
final class BoxMedia {
    static final int IMAGE = 1, OTHER = 2, MUSIC = 4, DOC = 8, VIDEO = 16;
    private static final List<String> IMAGES = java.util.Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> VIDEOS = java.util.Arrays.asList("mp4", "mkv", "avi", "mov", "rmvb", "rm", "flv", "wmv", "ts", "m4v", "3gp", "mpg", "mpeg");
    private static final List<String> MUSICS = java.util.Arrays.asList("mp3", "wav", "flac", "aac", "m4a", "ogg", "wma", "ape", "amr");
    private static final List<String> DOCS = java.util.Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps", "et", "dps", "rtf", "csv", "epub");

    static final class Tag {
        int id;
        String name;
        long time;
        long activity;
        final Set<Integer> files = new LinkedHashSet<>();
    }

    private final BoxServer box;
    private final Map<String, Integer> ids = new LinkedHashMap<>();
    private final Map<Integer, Tag> tags = new LinkedHashMap<>();
    /** Where pictures were taken (box path to signed degrees lat, lon), as the box reads it from their EXIF. */
    private final Map<String, double[]> places = new LinkedHashMap<>();
    private int nextTag = 1;

    BoxMedia(BoxServer box) {
        this.box = box;
    }

    static int typeOf(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return IMAGES.contains(ext) ? IMAGE : VIDEOS.contains(ext) ? VIDEO : MUSICS.contains(ext) ? MUSIC : DOCS.contains(ext) ? DOC : OTHER;
    }

    private int idOf(File f) {
        String p = box.boxPath(f);
        Integer id = ids.get(p);
        if (id == null) {
            id = ids.size() + 1;
            ids.put(p, id);
        }
        return id;
    }

    /** Every indexed file of the partitions (hidden and unfinished uploads left out). */
    private List<File> all() {
        List<File> out = new ArrayList<>();
        for (File p : box.partitions()) {
            BoxServer.collect(p, out);
        }
        out.removeIf(f -> f.getName().startsWith(".") || f.getName().endsWith(".tmp"));
        for (File f : out) {
            idOf(f);
        }
        return out;
    }

    private File byId(int id) {
        for (File f : all()) {
            if (idOf(f) == id) {
                return f;
            }
        }
        return null;
    }

    synchronized void setPlace(String boxPath, double lat, double lon) {
        places.put(boxPath, new double[]{lat, lon});
    }

    private Map<String, Object> item(File f) {
        int type = typeOf(f.getName());
        // GPS as the box reports it: millionths of a degree, the hemisphere in the refs
        double[] at = places.get(box.boxPath(f));
        return Host.map("id", String.valueOf(idOf(f)), "path", box.boxPath(f), "time", f.lastModified() / 1000,
                "size", f.length(), "type", type, "typeext", type, "rotation", 0, "duration", seconds(f),
                "gpslat", at == null ? 0 : Math.round(Math.abs(at[0]) * 1e6), "gpslatref", at == null ? "" : at[0] < 0 ? "S" : "N",
                "gpslon", at == null ? 0 : Math.round(Math.abs(at[1]) * 1e6), "gpslonref", at == null ? "" : at[1] < 0 ? "W" : "E");
    }

    /** Files of the kinds in mask, filtered and sorted by the request, then paged. */
    private List<File> select(Req r, int defaultMask, int[] total) {
        int mask = CloudServer.parseInt(r.param("typeext"));
        mask = mask == 0 ? defaultMask : mask;
        long stime = r.param("stime").isEmpty() ? Long.MIN_VALUE : Long.parseLong(r.param("stime"));
        long etime = r.param("etime").isEmpty() ? Long.MAX_VALUE : Long.parseLong(r.param("etime"));
        Tag tag = r.param("tagvalue").isEmpty() ? null : tags.get(CloudServer.parseInt(r.param("tagvalue")));
        List<File> out = new ArrayList<>();
        for (File f : all()) {
            long t = f.lastModified() / 1000;
            if ((typeOf(f.getName()) & mask) != 0 && t >= stime && t <= etime && (tag == null || tag.files.contains(idOf(f)))
                    && (r.param("sgpslat").isEmpty() || within(item(f), r))) {
                out.add(f);
            }
        }
        String by = r.param("sortby");
        Comparator<File> c = "size".equals(by) || "2".equals(by) ? Comparator.comparingLong(File::length)
                : "name".equals(by) || "1".equals(by) ? Comparator.comparing(File::getName)
                : Comparator.comparingLong(File::lastModified);
        String order = r.param("sorttype");
        out.sort("down".equals(order) || "1".equals(order) ? c.reversed() : c);
        total[0] = out.size();
        return page(out, r);
    }

    /** A picture taken inside the box sgpslat..egpslat, sgpslon..egpslon with the asked refs. */
    private static boolean within(Map<String, Object> item, Req r) {
        long lat = ((Number) item.get("gpslat")).longValue(), lon = ((Number) item.get("gpslon")).longValue();
        return item.get("gpslatref").equals(r.param("gpslatref")) && item.get("gpslonref").equals(r.param("gpslonref"))
                && lat >= Long.parseLong(r.param("sgpslat")) && lat <= Long.parseLong(r.param("egpslat"))
                && lon >= Long.parseLong(r.param("sgpslon")) && lon <= Long.parseLong(r.param("egpslon"));
    }

    private static <T> List<T> page(List<T> list, Req r) {
        int start = Math.max(0, CloudServer.parseInt(r.param("start")));
        int count = CloudServer.parseInt(r.param("count"));
        int end = count <= 0 ? list.size() : Math.min(list.size(), start + count);
        return start >= end ? new ArrayList<T>() : new ArrayList<>(list.subList(start, end));
    }

    private List<Object> items(List<File> files) {
        List<Object> out = new ArrayList<>();
        for (File f : files) {
            out.add(item(f));
        }
        return out;
    }

    Host.Reply serve(Req r) throws Exception {
        synchronized (this) {
            return fdrawer(r);
        }
    }

    private Host.Reply fdrawer(Req r) throws Exception {
        int[] total = new int[1];
        switch (r.param("opt")) {
            case "getimg": {
                List<Object> list = items(select(r, IMAGE, total));
                return Host.Reply.json(Host.map("rtn", 0, "state", 0, "total", total[0], "albumlist", list));
            }
            case "getvideo": {
                List<Object> list = items(select(r, VIDEO, total));
                return Host.Reply.json(Host.map("rtn", 0, "total", total[0], "albumlist", list));
            }
            case "getfile": {
                List<Object> list = items(select(r, DOC | MUSIC | OTHER, total));
                for (Object o : list) {
                    @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
                    m.put("typeext", String.valueOf(m.get("typeext")));
                }
                return Host.Reply.json(Host.map("rtn", 0, "total", total[0], "albumlist", list));
            }
            case "gettimelist": return timeList(r);
            case "getrealvideo": return realVideo(r, false);
            case "getupdatedvideo": return realVideo(r, true);
            case "searchfile": return search(r);
            case "getfdinfo": return info(r);
            case "getfdrawerstatus": return Host.Reply.json(Host.map("rtn", 0, "fdrawer", 0));
            case "getdiskinfo": return diskInfo();
            case "getfiledata": return fileData(r);
            case "listtag": {
                List<Tag> list = new ArrayList<>(tags.values());
                long sa = r.param("sactivity").isEmpty() ? Long.MIN_VALUE : Long.parseLong(r.param("sactivity"));
                long ea = r.param("eactivity").isEmpty() ? Long.MAX_VALUE : Long.parseLong(r.param("eactivity"));
                list.removeIf(t -> t.activity < sa || t.activity > ea);
                String by = r.param("sortby");
                Comparator<Tag> c = "activity".equals(by) ? Comparator.comparingLong(t -> t.activity)
                        : "number".equals(by) ? Comparator.comparingInt(t -> t.files.size()) : Comparator.comparingLong(t -> t.time);
                list.sort("down".equals(r.param("sorttype")) || "1".equals(r.param("sorttype")) ? c.reversed() : c);
                return tagList(list.size(), page(list, r));
            }
            case "getreltag": {
                Tag t = tags.get(CloudServer.parseInt(r.param("tagid")));
                List<Tag> list = new ArrayList<>();
                for (Tag o : tags.values()) {
                    if (t != null && o != t && o.files.stream().anyMatch(t.files::contains)) {
                        list.add(o);
                    }
                }
                return tagList(list.size(), list);
            }
            case "getfiletag": {
                int file = CloudServer.parseInt(r.param("fileid"));
                List<Tag> list = new ArrayList<>();
                for (Tag o : tags.values()) {
                    if (o.files.contains(file)) {
                        list.add(o);
                    }
                }
                return tagList(list.size(), list);
            }
            case "gettagfile": {
                Tag t = tags.get(CloudServer.parseInt(r.param("tagid")));
                if (t == null) return BoxServer.rtn(3);
                List<Object> list = new ArrayList<>();
                for (File f : all()) {
                    if (t.files.contains(idOf(f))) {
                        list.add(item(f));
                    }
                }
                return Host.Reply.json(Host.map("rtn", 0, "total", list.size(), "albumlist", page(list, r)));
            }
            case "newtag": {
                List<Object> results = new ArrayList<>();
                for (String name : BoxServer.strings(BoxServer.jsonBody(r), "namelist")) {
                    Tag t = tagNamed(name);
                    results.add(Host.map("tagid", t == null ? 0 : t.id, "time", t == null ? 0 : t.time, "result", t == null ? 1 : 0, "name", name));
                }
                return Host.Reply.json(Host.map("rtn", 0, "resultlist", results));
            }
            case "deltag": {
                List<Object> results = new ArrayList<>();
                for (String id : r.param("tagid").replaceAll("[()\\s]", "").split(",")) {
                    boolean gone = !id.isEmpty() && tags.remove(CloudServer.parseInt(id)) != null;
                    results.add(Host.map("result", gone ? 0 : 3, "tagid", CloudServer.parseInt(id)));
                }
                return Host.Reply.json(Host.map("rtn", 0, "taglist", results));
            }
            case "renametag": {
                List<Object> results = new ArrayList<>();
                JsonObject b = BoxServer.jsonBody(r);
                for (JsonElement e : b.has("taglist") ? b.getAsJsonArray("taglist") : new com.google.gson.JsonArray()) {
                    int id = e.getAsJsonObject().get("tagid").getAsInt();
                    String name = e.getAsJsonObject().get("name").getAsString();
                    Tag t = tags.get(id);
                    int result = t == null ? 3 : existing(name) != null && existing(name) != t ? 6 : 0;
                    if (result == 0) {
                        t.name = name;
                    }
                    results.add(Host.map("tagid", id, "result", result));
                }
                return Host.Reply.json(Host.map("rtn", 0, "resultlist", results));
            }
            case "mergetag": {
                Tag into = tagNamed(r.param("name"));
                if (into == null) return BoxServer.rtn(1);
                List<Object> results = new ArrayList<>();
                for (String id : BoxServer.strings(BoxServer.jsonBody(r), "taglist")) {
                    Tag t = tags.get(CloudServer.parseInt(id));
                    if (t != null && t != into) {
                        into.files.addAll(t.files);
                        tags.remove(t.id);
                    }
                    results.add(Host.map("tagid", CloudServer.parseInt(id), "result", t == null ? 3 : 0));
                }
                return Host.Reply.json(Host.map("rtn", 0, "tagid", into.id, "resultlist", results));
            }
            case "settag": {
                Tag t = tags.get(CloudServer.parseInt(r.param("tagid")));
                if (t == null) return BoxServer.rtn(3);
                boolean remove = "1".equals(r.param("action"));
                List<Object> results = new ArrayList<>();
                for (String id : BoxServer.strings(BoxServer.jsonBody(r), "filelist")) {
                    int fid = CloudServer.parseInt(id);
                    boolean known = byId(fid) != null;
                    if (known) {
                        if (remove) t.files.remove(fid); else t.files.add(fid);
                    }
                    results.add(Host.map("id", id, "result", known ? 0 : 3));
                }
                return Host.Reply.json(Host.map("rtn", 0, "resultlist", results));
            }
            case "setpathtag": {
                File f = box.resolve(r.param("path"));
                if (f == null || !f.isFile()) return BoxServer.rtn(2);
                int fid = idOf(f);
                List<Object> results = new ArrayList<>();
                for (String name : BoxServer.strings(BoxServer.jsonBody(r), "namelist")) {
                    Tag t = tagNamed(name);
                    if (t != null) {
                        t.files.add(fid);
                    }
                    results.add(Host.map("tagid", t == null ? 0 : t.id, "id", String.valueOf(fid), "name", name, "result", t == null ? 1 : 0));
                }
                return Host.Reply.json(Host.map("rtn", 0, "resultlist", results));
            }
            case "settagactivity": {
                Tag t = tags.get(CloudServer.parseInt(r.param("tagid")));
                if (t == null) return BoxServer.rtn(3);
                t.activity = System.currentTimeMillis() / 1000;
                return BoxServer.rtn(0);
            }
        }
        return BoxServer.rtn(11, "no such protocol");
    }

    private Tag existing(String name) {
        for (Tag t : tags.values()) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return null;
    }

    /** The tag with that name, made when there is none; null for an empty name. */
    private Tag tagNamed(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        Tag t = existing(name);
        if (t == null) {
            t = new Tag();
            t.id = nextTag++;
            t.name = name;
            t.time = System.currentTimeMillis() / 1000;
            tags.put(t.id, t);
        }
        return t;
    }

    private Host.Reply tagList(int total, List<Tag> list) {
        List<Object> out = new ArrayList<>();
        for (Tag t : list) {
            int related = 0;
            for (Tag o : tags.values()) {
                related += o != t && o.files.stream().anyMatch(t.files::contains) ? 1 : 0;
            }
            out.add(Host.map("tagid", t.id, "name", t.name, "time", t.time, "depth", 0, "number", t.files.size(),
                    "activity", t.activity, "relation", related));
        }
        return Host.Reply.json(Host.map("rtn", 0, "total", total, "taglist", out));
    }

    /** Images counted per day ("ttype" 1: per month, 2: per year), newest first. */
    private Host.Reply timeList(Req r) {
        int[] total = new int[1];
        Req all = r;
        List<File> files = select(all, IMAGE, total);
        Map<Long, Integer> groups = new LinkedHashMap<>();
        int ttype = CloudServer.parseInt(r.param("ttype"));
        for (File f : files) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(f.lastModified());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (ttype >= 1) c.set(Calendar.DAY_OF_MONTH, 1);
            if (ttype >= 2) c.set(Calendar.MONTH, 0);
            long key = c.getTimeInMillis() / 1000;
            groups.put(key, groups.containsKey(key) ? groups.get(key) + 1 : 1);
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : groups.entrySet()) {
            out.add(Host.map("time", e.getKey(), "number", e.getValue()));
        }
        return Host.Reply.json(Host.map("rtn", 0, "total", out.size(), "albumlist", out));
    }

    /** Each video is its own series; seriesid other than -1/0 asks for that video alone. */
    private Host.Reply realVideo(Req r, boolean updated) throws Exception {
        List<File> videos = new ArrayList<>();
        for (File f : all()) {
            if (typeOf(f.getName()) == VIDEO) {
                videos.add(f);
            }
        }
        long series = r.param("seriesid").isEmpty() ? -1 : Long.parseLong(r.param("seriesid"));
        if (!updated && series > 0) {
            videos.removeIf(f -> idOf(f) != series);
        }
        String by = r.param("sortby");
        Comparator<File> c = updated || "0".equals(by) || by.isEmpty() ? Comparator.comparingLong(File::lastModified)
                : "2".equals(by) ? Comparator.comparingLong(File::length) : Comparator.comparing(File::getName);
        videos.sort(updated || "1".equals(r.param("sorttype")) ? c.reversed() : c);
        int count = videos.size();
        List<Object> list = new ArrayList<>();
        for (File f : page(videos, r)) {
            String name = f.getName().replaceAll("\\.[^.]*$", "");
            list.add(Host.map("seriesid", idOf(f), "type", 1, "time", f.lastModified() / 1000, "filesize", f.length(),
                    "filepath", box.boxPath(f), "imagepath", "", "videotype", 0, "cid", BoxServer.sha1(f), "videoname", name,
                    "introduce", "", "director", "", "actor", "", "seriesname", name, "videoindex", 1, "ratio", "",
                    "duration", seconds(f), "filecount", 1, "fileid", idOf(f), "imgpath", "", "doubanCoverUrl", "", "doubanscore", 0,
                    "firstletter", name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.ROOT)));
        }
        return Host.Reply.json(Host.map("rtn", 0, "msg", "", "videototle", count, "seriestotle", count, "videolist", list));
    }

    /** A video's length in whole seconds (rounded) from its MP4 header: mvhd's duration over its timescale; 0 without one. */
    static long seconds(File f) {
        if (typeOf(f.getName()) != VIDEO) {
            return 0;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long at = 0, end = in.length();
            while (at + 8 <= end) {
                in.seek(at);
                long size = in.readInt() & 0xffffffffL;
                String type = new String(new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
                int header = size == 1 ? 16 : 8;
                size = size == 1 ? in.readLong() : size == 0 ? end - at : size;
                if (size < header) {
                    return 0;
                }
                if ("moov".equals(type)) {
                    end = Math.min(end, at + size);
                    at += header;
                } else if ("mvhd".equals(type)) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(version == 1 ? 19 : 11); // flags, creation and modification times
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : (duration + timescale / 2) / timescale;
                } else {
                    at += size;
                }
            }
        } catch (IOException e) {
            // no header it can read: no length
        }
        return 0;
    }

    /** Writes a short MP4 of length bytes that lasts ms: ftyp, a moov with its mvhd (timescale 1000), then mdat. */
    static void writeMp4(File f, long ms, long length) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(0);
            out.writeInt(20);
            out.writeBytes("ftypisom");
            out.writeInt(512);
            out.writeBytes("isom");
            out.writeInt(116);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            for (int v : new int[]{0, 0, 0, 1000, (int) ms, 0x10000, 0x1000000, 0, 0}) {
                out.writeInt(v); // version and flags, created, modified, timescale, duration, rate 1, volume 1, reserved
            }
            for (int v : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, 2}) {
                out.writeInt(v); // unity matrix, pre_defined, next track id
            }
            long data = Math.max(8, length - out.getFilePointer());
            out.writeInt((int) data);
            out.writeBytes("mdat");
            out.setLength(out.getFilePointer() - 8 + data);
        }
    }

    private Host.Reply search(Req r) {
        String key = r.param("key").toLowerCase(Locale.ROOT);
        List<Object> files = new ArrayList<>();
        for (File f : all()) {
            if (!key.isEmpty() && f.getName().toLowerCase(Locale.ROOT).contains(key)) {
                files.add(found(f));
            }
        }
        List<Object> tagged = new ArrayList<>();
        for (Tag t : tags.values()) {
            if (!key.isEmpty() && t.name.toLowerCase(Locale.ROOT).contains(key)) {
                List<Object> tf = new ArrayList<>();
                for (File f : all()) {
                    if (t.files.contains(idOf(f))) {
                        tf.add(found(f));
                    }
                }
                tagged.add(Host.map("tagid", t.id, "name", t.name, "count", tf.size(), "filelist", tf));
            }
        }
        return Host.Reply.json(Host.map("rtn", 0, "total", files.size(), "filelist", page(files, r), "tagimglist", tagged));
    }

    /** A search result: there type is 1 for a folder and 2 for a file; the kind is in typeext. */
    private Map<String, Object> found(File f) {
        Map<String, Object> m = item(f);
        m.put("type", 2);
        return m;
    }

    private Host.Reply info(Req r) throws Exception {
        File f = r.param("path").isEmpty() ? byId(CloudServer.parseInt(r.param("id"))) : box.resolve(r.param("path"));
        if (f == null || !f.isFile()) return BoxServer.rtn(2);
        int type = typeOf(f.getName());
        int[] size = type == IMAGE ? imageSize(f) : new int[2];
        return Host.Reply.json(Host.map("rtn", 0, "id", idOf(f), "path", box.boxPath(f), "type", type, "typeext", String.valueOf(type),
                "size", f.length(), "ctime", f.lastModified() / 1000, "stime", f.lastModified() / 1000, "width", size[0],
                "height", size[1], "gpslat", 0, "gpslatref", 0, "gpslon", 0, "gpslonref", 0, "duration", seconds(f), "model", "", "rotation", 0));
    }

    static int[] imageSize(File f) {
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            Iterator<ImageReader> it = in == null ? null : ImageIO.getImageReaders(in);
            if (it != null && it.hasNext()) {
                ImageReader reader = it.next();
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            }
        } catch (Exception e) {
            // not an image ImageIO can read: no size
        }
        return new int[2];
    }

    private Host.Reply diskInfo() {
        long[] count = new long[5], bytes = new long[5];
        for (File f : all()) {
            int k = Integer.numberOfTrailingZeros(typeOf(f.getName()));
            count[k]++;
            bytes[k] += f.length();
        }
        long used = 0, capacity = 0;
        for (File p : box.partitions()) {
            long u = BoxServer.sizeOf(p);
            used += u;
            capacity += Math.max(u, p.getTotalSpace());
        }
        return Host.Reply.json(Host.map("rtn", 0, "disk_size", capacity, "img_count", count[0], "img_size", bytes[0],
                "other_count", count[1], "other_size", bytes[1], "audio_count", count[2], "audio_size", bytes[2],
                "doc_count", count[3], "doc_size", bytes[3], "video_count", count[4], "video_size", bytes[4],
                "disk_used", used, "disk_free", capacity - used));
    }

    /** The thumbnail of an image: the image scaled to fit "size" pixels (or as it is). */
    private Host.Reply fileData(Req r) throws Exception {
        File f = box.resolve(r.param("path"));
        if (f == null || !f.isFile()) return Host.Reply.text(404, "no such file");
        int size = CloudServer.parseInt(r.param("size"));
        java.awt.image.BufferedImage img = typeOf(f.getName()) == IMAGE ? ImageIO.read(f) : null;
        if (img == null) {
            return Host.Reply.text(404, "no thumbnail for " + r.param("path"));
        }
        if (size <= 0 || (img.getWidth() <= size && img.getHeight() <= size)) {
            return new Host.Reply(200, "image/" + (f.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpeg"),
                    Files.readAllBytes(f.toPath()));
        }
        double k = (double) size / Math.max(img.getWidth(), img.getHeight());
        int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
        java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = small.createGraphics();
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(small, "jpeg", out);
        return new Host.Reply(200, "image/jpeg", out.toByteArray());
    }
}
