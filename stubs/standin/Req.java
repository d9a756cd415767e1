package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in hosts (test and run support, not part of the app): one HTTP request as a stand-in
 * received it, kept so that tests can check what the app sent: method, path, raw query, Cookie
 * header, body, and the parameters of the query and of a form body.
 */
public final class Req {
    public final String method;
    public final String path;
    /** Raw query string, or "" when there is none. */
    public final String query;
    /** The Cookie header as sent, or "" when there is none. */
    public final String cookie;
    /** The body as UTF-8 text ("" when empty). */
    public final String body;
    /** Query parameters, then form fields of a url-encoded body (first value of each name). */
    public final Map<String, String> params;
    /** Request headers, names in lower case (first value of each name). */
    public final Map<String, String> headers;
    final byte[] bytes;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath() == null ? "/" : decode(ex.getRequestURI().getRawPath().replace("+", "%2B"));
        query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        Map<String, String> h = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            if (!e.getValue().isEmpty()) {
                h.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
        }
        headers = Collections.unmodifiableMap(h);
        cookie = h.containsKey("cookie") ? h.get("cookie") : "";
        bytes = readAll(ex.getRequestBody());
        body = new String(bytes, StandardCharsets.UTF_8);
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(query, p);
        String type = h.get("content-type");
        if (type != null && type.contains("application/x-www-form-urlencoded")) {
            parseForm(body, p);
        }
        params = Collections.unmodifiableMap(p);
    }

    /** The parameter, or "" when it is absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The cookies of the Cookie header by name. */
    public Map<String, String> cookies() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String item : cookie.split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                m.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
            }
        }
        return m;
    }

    @Override
    public String toString() {
        return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " cookie=" + cookie + " body=" + body;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!k.isEmpty() && !into.containsKey(k)) {
                into.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
