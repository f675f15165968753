package sites;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** One request the sites server received (through the proxy, or over TLS after CONNECT). */
public final class Request {
    public String method, host, path, query;
    public byte[] body = new byte[0];
    boolean https;
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Query (or form body) parameter, URL-decoded, or null. */
    public String param(String name) {
        String v = find(query, name);
        return v != null || body.length == 0 ? v : find(new String(body, StandardCharsets.UTF_8), name);
    }

    private static String find(String pairs, String name) {
        if (pairs == null) return null;
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) return eq < 0 ? "" : decode(pair.substring(eq + 1));
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public String header(String name) {
        return headers.get(name);
    }

    public String url() {
        return (https ? "https://" : "http://") + host + path + (query == null ? "" : "?" + query);
    }
}
