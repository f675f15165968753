/*
 * Answers Last.fm web service calls from the music tables, always as XML whatever format parameter
 * is sent and without checking api_key, whereas the real service can answer in JSON and refuses
 * calls that lack a valid api_key.
 */
package sites;

import static sites.TVRageSite.x;

import java.util.Map;

/**
 * Last.fm web service 2.0 (ws.audioscrobbler.com: artist.search, artist.getinfo, artist.gettopalbums,
 * artist.gettoptracks, album.getinfo as XML), its image host (lastfm-img2.akamaized.net) and its
 * artist, album and tag pages (www.last.fm). Data: music-artists.tsv, music-albums.tsv, music-tracks.tsv.
 */
public final class LastFmSite implements Site {
    private static final String IMAGES = "http://lastfm-img2.akamaized.net/i/u/";
    private static final String PAGES = "http://www.last.fm/";

    public String[] hosts() {
        return new String[] {"ws.audioscrobbler.com", "lastfm-img2.akamaized.net", "www.last.fm"};
    }

    public Reply answer(Request r) throws Exception {
        if (r.host.equals("lastfm-img2.akamaized.net")) return r.path.startsWith("/i/u/") ? TheTVDBSite.image(r.path) : null;
        if (r.host.equals("www.last.fm")) {
            return Reply.text("text/html", "<html><head><title>Last.fm</title></head><body><h1>Last.fm</h1><p>"
                    + x(r.path) + "</p></body></html>");
        }
        if (!r.path.equals("/2.0/") || r.param("method") == null) return null;
        String method = r.param("method").toLowerCase();
        StringBuilder b = new StringBuilder();
        if (method.equals("artist.search")) {
            String q = r.param("artist") == null ? "" : r.param("artist");
            // The real artist.search pages its matches (limit and page, with opensearch
            // totalResults, startIndex and itemsPerPage); here limit and page are ignored and
            // every matching artist is listed after a Query element only.
            b.append("<results for=\"").append(x(q)).append("\" xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\">")
                    .append("<opensearch:Query role=\"request\" searchTerms=\"").append(x(q)).append("\" startPage=\"1\"/><artistmatches>");
            for (Map<String, String> a : Data.table("music-artists.tsv")) {
                if (matches(a.get("name"), q)) b.append("<artist>").append(artist(a)).append("</artist>");
            }
            b.append("</artistmatches></results>");
        } else if (method.equals("album.getinfo")) {
            Map<String, String> al = album(r);
            if (al == null) return failed(6, "Album not found");
            b.append("<album><name>").append(x(al.get("title"))).append("</name><artist>").append(x(al.get("artist")))
                    .append("</artist><mbid>").append(al.get("id")).append("</mbid><url>").append(PAGES).append("music/")
                    .append(slug(al.get("artist"))).append('/').append(slug(al.get("title"))).append("</url><releasedate>    ")
                    .append(al.get("released")).append(", 00:00</releasedate>").append(images(al.get("title"))).append("<tracks>");
            int rank = 1;
            for (Map<String, String> t : Data.table("music-tracks.tsv")) {
                if (t.get("artist").equals(al.get("artist")) && t.get("album").equals(al.get("title"))) {
                    b.append("<track rank=\"").append(rank++).append("\">").append(track(t)).append("</track>");
                }
            }
            b.append("</tracks></album>");
        } else {
            Map<String, String> a = null;
            for (Map<String, String> row : Data.table("music-artists.tsv")) {
                if (r.param("mbid") != null ? row.get("id").equals(r.param("mbid")) && !r.param("mbid").isEmpty()
                        : row.get("name").equalsIgnoreCase(String.valueOf(r.param("artist")))) a = row;
            }
            if (a == null) return failed(6, "The artist you supplied could not be found");
            if (method.equals("artist.getinfo")) {
                b.append("<artist>").append(artist(a)).append("<tags>");
                for (String tag : a.get("tags").split(",")) {
                    b.append("<tag><name>").append(x(tag)).append("</name><url>").append(PAGES).append("tag/").append(slug(tag)).append("</url></tag>");
                }
                // The real artist.getinfo also carries stats (listeners, playcount) and similar
                // artists, and its summary is a shortened form of the content; here neither block
                // appears and summary repeats the whole bio.
                b.append("</tags><bio><summary>").append(x(a.get("bio"))).append("</summary><content>").append(x(a.get("bio")))
                        .append("</content></bio></artist>");
            } else if (method.equals("artist.gettopalbums")) {
                b.append("<topalbums artist=\"").append(x(a.get("name"))).append("\">");
                int rank = 1;
                for (Map<String, String> al : Data.table("music-albums.tsv")) {
                    if (al.get("artist").equals(a.get("name"))) {
                        b.append("<album rank=\"").append(rank++).append("\"><name>").append(x(al.get("title"))).append("</name><mbid>")
                                .append(al.get("id")).append("</mbid><url>").append(PAGES).append("music/").append(slug(a.get("name")))
                                .append('/').append(slug(al.get("title"))).append("</url>").append(images(al.get("title"))).append("</album>");
                    }
                }
                b.append("</topalbums>");
            } else if (method.equals("artist.gettoptracks")) {
                b.append("<toptracks artist=\"").append(x(a.get("name"))).append("\">");
                int rank = 1;
                for (Map<String, String> t : Data.table("music-tracks.tsv")) {
                    if (t.get("artist").equals(a.get("name"))) {
                        b.append("<track rank=\"").append(rank++).append("\">").append(track(t)).append("</track>");
                    }
                }
                b.append("</toptracks>");
            } else {
                return failed(3, "Invalid Method - No method with that name in this package");
            }
        }
        return Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lfm status=\"ok\">" + b + "</lfm>");
    }

    /** By mbid, else by artist and album name (case ignored). */
    private static Map<String, String> album(Request r) {
        for (Map<String, String> al : Data.table("music-albums.tsv")) {
            if (r.param("mbid") != null ? !al.get("id").isEmpty() && al.get("id").equals(r.param("mbid"))
                    : al.get("artist").equalsIgnoreCase(String.valueOf(r.param("artist")))
                    && al.get("title").equalsIgnoreCase(String.valueOf(r.param("album")))) return al;
        }
        return null;
    }

    private static String artist(Map<String, String> a) {
        return "<name>" + x(a.get("name")) + "</name><mbid>" + a.get("id") + "</mbid><url>" + PAGES + "music/"
                + slug(a.get("name")) + "</url>" + images(a.get("name"));
    }

    private static String track(Map<String, String> t) {
        return "<name>" + x(t.get("name")) + "</name><duration>" + t.get("duration") + "</duration><url>" + PAGES
                + "music/" + slug(t.get("artist")) + "/_/" + slug(t.get("name")) + "</url><artist><name>"
                + x(t.get("artist")) + "</name></artist>";
    }

    private static String images(String name) {
        StringBuilder b = new StringBuilder();
        String[][] sizes = {{"small", "34s"}, {"medium", "64s"}, {"large", "174s"}, {"extralarge", "300x300"}};
        for (String[] s : sizes) {
            b.append("<image size=\"").append(s[0]).append("\">").append(IMAGES).append(s[1]).append('/').append(slug(name)).append(".jpg</image>");
        }
        return b.toString();
    }

    private static Reply failed(int code, String message) {
        return Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lfm status=\"failed\"><error code=\"" + code
                + "\">" + message + "</error></lfm>");
    }

    /** Every word of the query is in the name, case ignored. */
    static boolean matches(String name, String query) {
        for (String word : query.toLowerCase().trim().split("\\s+")) if (!name.toLowerCase().contains(word)) return false;
        return true;
    }

    static String slug(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }
}
