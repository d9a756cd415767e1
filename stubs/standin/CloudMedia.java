/*
 * Answers the video, subtitle, poster search and geocoder paths from in-memory lists that tests
 * fill through the add and set methods, with no outside service behind it. Categories, video
 * groups, episodes and posters all draw their ids from the one nextId counter, so ids never repeat
 * across these kinds. serve returns null for any path it does not know, so the caller can try
 * something else. The list replies go through page, which returns every item when page_size is
 * missing or not positive. The set-up methods and serve lock this object, so a reply never sees a
 * half-added item.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in hosts (test and run support, not part of the app): the cloud's media services, served
 * by the cloud stand-in and filled by tests through {@link CloudServer#media()}:
 * <ul>
 * <li>the video API (base path "/tvbox" optional): GET /v1/category/video, /v1/category/video/sub
 * (father_category_id), /v1/video/{category}, /v1/video/user/{category} (user_id, video_id),
 * /v1/video/home, /v1/almanac (page, page_size) and POST /v1/video/user (user_id, video_id,
 * video_url_id, video_type = 1 seen, 2 partly) - replies {code:0,message,total_num,data};</li>
 * <li>subtitles: GET /oracle/subtitle (cid, name, duration), files served at /subtitles/..;</li>
 * <li>poster search: GET /douban/search?title= ({rtn, resp_list});</li>
 * <li>reverse geocoder: POST /geocoder/v2/ (location "lat,lon"): the nearest place it was told
 * of ({status:0, result:{formatted_address}}), status 1 when it knows none.</li>
 * </ul>
 */
public final class CloudMedia {
    private final CloudServer cloud;
    private final List<Map<String, Object>> categories = new ArrayList<>();
    private final List<Map<String, Object>> groups = new ArrayList<>();
    /** user_id + "/" + video_url_id to is_view. */
    private final Map<String, Integer> views = new LinkedHashMap<>();
    private final List<Map<String, Object>> subtitles = new ArrayList<>();
    private final List<Map<String, Object>> posters = new ArrayList<>();
    private final List<Object[]> places = new ArrayList<>();
    private String beneficial = "";
    private String lunarDate = "";
    private int nextId = 1;

    CloudMedia(CloudServer cloud) {
        this.cloud = cloud;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** A category (fatherId null) or sub-category; homeType 1 puts its videos on the home list. Returns its id. */
    public synchronized String addCategory(String fatherId, String name, int fixType, int homeType) {
        String id = String.valueOf(nextId++);
        categories.add(Host.map("id", id, "name", name, "father_category_id", fatherId, "create_time", now(),
                "fix_type", fixType, "home_type", homeType));
        return id;
    }

    /** A video group of a (sub-)category with its episodes, given as title and URL pairs. Returns its id. */
    public synchronized String addVideoGroup(String categoryId, String title, String placardPath, String... titlesAndUrls) {
        String id = String.valueOf(nextId++);
        List<Map<String, Object>> urls = new ArrayList<>();
        for (int i = 0; i + 1 < titlesAndUrls.length; i += 2) {
            urls.add(Host.map("id", String.valueOf(nextId++), "video_id", id, "title", titlesAndUrls[i],
                    "video_url", titlesAndUrls[i + 1], "placard_path", placardPath, "create_time", now()));
        }
        groups.add(Host.map("id", id, "title", title, "category_type_id", categoryId, "placard_path", placardPath,
                "video_type", urls.size() > 1 ? 2 : 1, "video_url_count", urls.size(), "create_time", now(), "video_url_list", urls));
        return id;
    }

    /** The is_view the API keeps for a user and an episode (0 when never played). */
    public synchronized int viewed(String userId, String videoUrlId) {
        Integer v = views.get(userId + "/" + videoUrlId);
        return v == null ? 0 : v;
    }

    public synchronized void setAlmanac(String beneficial, String lunarDate) {
        this.beneficial = beneficial;
        this.lunarDate = lunarDate;
    }

    /** A subtitle file for a video (matched by cid, or by name contained in the asked name). */
    public synchronized void addSubtitle(String cid, String name, String ext, byte[] content, String... languages) {
        String path = "/subtitles/" + (subtitles.size() + 1) + "." + ext;
        cloud.putFile(path, content);
        subtitles.add(Host.map("cid", cid, "name", name, "ext", ext, "url", cloud.baseUrl() + path, "duration", 0L,
                "languages", java.util.Arrays.asList(languages)));
    }

    public synchronized void addPoster(String title, String year, double rating, String coverUrl, String summary) {
        posters.add(Host.map("id", String.valueOf(nextId++), "title", title, "year", year, "rating", rating, "cover", coverUrl,
                "summary", summary, "url", cloud.baseUrl() + "/subject/" + nextId, "directors", new ArrayList<>(), "actors", new ArrayList<>()));
    }

    public synchronized void addPlace(double lat, double lon, String address) {
        places.add(new Object[]{lat, lon, address});
    }

    private static Host.Reply page(List<Map<String, Object>> all, Req r) {
        int page = Math.max(1, CloudServer.parseInt(r.param("page")));
        int size = CloudServer.parseInt(r.param("page_size"));
        size = size <= 0 ? all.size() : size;
        int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), from + size);
        return Host.Reply.json(Host.map("code", 0, "message", "ok", "total_num", all.size(), "data", new ArrayList<>(all.subList(from, to))));
    }

    private List<Map<String, Object>> withViews(List<Map<String, Object>> list, String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : list) {
            Map<String, Object> c = new LinkedHashMap<>(g);
            List<Map<String, Object>> urls = new ArrayList<>();
            @SuppressWarnings("unchecked") List<Map<String, Object>> src = (List<Map<String, Object>>) g.get("video_url_list");
            for (Map<String, Object> u : src) {
                Map<String, Object> v = new LinkedHashMap<>(u);
                v.put("is_view", viewed(userId, (String) u.get("id")));
                urls.add(v);
            }
            c.put("video_url_list", urls);
            out.add(c);
        }
        return out;
    }

    synchronized Host.Reply serve(String p, Req r) {
        if (p.equals("/v1/category/video") || p.equals("/v1/category/video/sub")) {
            String father = p.endsWith("/sub") ? r.param("father_category_id") : null;
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : categories) {
                if (father == null ? c.get("father_category_id") == null : father.equals(c.get("father_category_id"))) {
                    out.add(c);
                }
            }
            return page(out, r);
        }
        if (p.equals("/v1/video/home")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> g : withViews(groups, r.param("user_id"))) {
                for (Map<String, Object> c : categories) {
                    if (c.get("id").equals(g.get("category_type_id")) && Integer.valueOf(1).equals(c.get("home_type"))) {
                        @SuppressWarnings("unchecked") List<Map<String, Object>> urls = (List<Map<String, Object>>) g.get("video_url_list");
                        g.put("placard_id", g.get("id"));
                        g.put("placard_key", "");
                        g.put("video_url_id", urls.isEmpty() ? "" : urls.get(0).get("id"));
                        out.add(g);
                    }
                }
            }
            return page(out, r);
        }
        if (p.equals("/v1/video/user") && "POST".equals(r.method)) {
            String user = r.param("user_id"), url = r.param("video_url_id");
            if (user.isEmpty() || url.isEmpty()) return Host.Reply.json(Host.map("code", 1, "message", "user_id and video_url_id needed"));
            int type = CloudServer.parseInt(r.param("video_type"));
            views.put(user + "/" + url, type == 0 ? 1 : type);
            return Host.Reply.json(Host.map("code", 0, "message", "ok", "id", views.size()));
        }
        if (p.startsWith("/v1/video/user/") || p.startsWith("/v1/video/")) {
            boolean user = p.startsWith("/v1/video/user/");
            String category = p.substring(p.lastIndexOf('/') + 1), userId = r.param("user_id"), videoId = r.param("video_id");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> g : withViews(groups, userId)) {
                if (!category.equals(g.get("category_type_id")) || (!videoId.isEmpty() && !videoId.equals(g.get("id")))) continue;
                boolean seen = false;
                @SuppressWarnings("unchecked") List<Map<String, Object>> urls = (List<Map<String, Object>>) g.get("video_url_list");
                for (Map<String, Object> u : urls) seen |= (Integer) u.get("is_view") > 0;
                if (!user || seen || !videoId.isEmpty()) out.add(g);
            }
            return page(out, r);
        }
        if (p.equals("/v1/almanac")) {
            return Host.Reply.json(Host.map("beneficial", beneficial, "gong_li",
                    new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()), "nong_li", lunarDate));
        }
        if (p.equals("/oracle/subtitle")) {
            long duration = r.param("duration").isEmpty() ? 0 : Long.parseLong(r.param("duration"));
            if (duration <= 0) return Host.Reply.json(Host.map("code", 1, "result", "duration needed"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> s : subtitles) {
                boolean byCid = !r.param("cid").isEmpty() && r.param("cid").equalsIgnoreCase((String) s.get("cid"));
                boolean byName = !r.param("name").isEmpty() && r.param("name").toLowerCase(Locale.ROOT)
                        .contains(((String) s.get("name")).toLowerCase(Locale.ROOT));
                if (byCid || byName) {
                    Map<String, Object> c = new LinkedHashMap<>(s);
                    c.put("duration", duration);
                    out.add(c);
                }
            }
            return Host.Reply.json(Host.map("code", 0, "result", "ok", "data", out));
        }
        if (p.equals("/douban/search")) {
            String title = r.param("title").toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : posters) {
                if (!title.isEmpty() && ((String) m.get("title")).toLowerCase(Locale.ROOT).contains(title)) out.add(m);
            }
            return Host.Reply.json(Host.map("rtn", 0, "resp_list", out));
        }
        if (p.equals("/geocoder/v2/") || p.equals("/geocoder/v2")) {
            String[] ll = r.param("location").split(",");
            if (ll.length != 2) return Host.Reply.json(Host.map("status", 2, "message", "location needed"));
            double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
            Object[] best = null;
            double bestD = Double.MAX_VALUE;
            for (Object[] pl : places) {
                double d = Math.pow((Double) pl[0] - lat, 2) + Math.pow((Double) pl[1] - lon, 2);
                if (d < bestD) {
                    bestD = d;
                    best = pl;
                }
            }
            if (best == null) return Host.Reply.json(Host.map("status", 1, "message", "no place known"));
            return Host.Reply.json(Host.map("status", 0, "result", Host.map("formatted_address", best[2],
                    "location", Host.map("lat", lat, "lng", lon))));
        }
        return null;
    }
}
