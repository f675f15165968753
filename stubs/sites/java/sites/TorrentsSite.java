/*
 * Serves six torrent sites from one catalogue built anew on each call from the series and movie
 * data: answer handles .torrent downloads on any host first, then each host's own search or feed
 * path, passing matches to feed as RSS items whose enclosures link back to the download path;
 * kat.ph also gives a torrent page whose magnet hash is the SHA-1 of the same info dictionary that
 * torrent embeds.
 */
package sites;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The torrent sites (www.ezrss.it, showrss.karmorra.info, isohunt.com, extratorrent.com,
 * eztv.ptain.info, kat.ph), from one catalogue made of the data set: per aired episode an HDTV
 * release and a 720p one (season 1 also an XviD one, season 2 a 720p WEB-DL), per movie a 720p BRRip. Each site answers
 * its search feed, its .torrent files (bencode, made from the release) and, for kat.ph, the page of
 * a torrent with its "Magnet link".
 */
public final class TorrentsSite implements Site {

    public String[] hosts() {
        return new String[] {"www.ezrss.it", "showrss.karmorra.info", "isohunt.com", "extratorrent.com", "eztv.ptain.info", "kat.ph"};
    }

    /** One release: id, title, size (bytes), date, tv ("1" for episodes), show (TVRage id or ""). */
    static List<Map<String, String>> catalogue() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> s : Data.table("series-shows.tsv"))
            for (Map<String, String> e : Subtitles.aired(s)) {
                String code = String.format("S%02dE%02d", Integer.parseInt(e.get("season")), Integer.parseInt(e.get("episode")));
                String base = s.get("tvrage") + e.get("season") + e.get("episode");
                String date = LocalDate.parse(e.get("airdate")).plusDays(1).toString();
                list.add(release(base + "0", s.get("name") + " " + code + " HDTV x264-LOL", 367001600L + Integer.parseInt(base) % 97 * 1048576L, date, s));
                list.add(release(base + "1", s.get("name") + " " + code + " 720p HDTV x264-DIMENSION", 1181116006L, date, s));
                if (e.get("season").equals("1"))
                    list.add(release(base + "3", s.get("name") + " " + code + " HDTV XviD-AFG", 183500800L, date, s));
                if (e.get("season").equals("2"))
                    list.add(release(base + "2", s.get("name") + " " + code + " 720p WEB-DL DD5.1 H.264-BS", 1395864371L, date, s));
            }
        for (Map<String, String> m : Data.table("movies-movies.tsv"))
            list.add(release(m.get("id"), m.get("name") + " (" + m.get("released").substring(0, 4) + ") 720p BRRip x264-YIFY", 734003200L,
                m.get("released"), null));
        return list;
    }

    private static Map<String, String> release(String id, String title, long size, String date, Map<String, String> show) {
        Map<String, String> r = new TreeMap<>();
        int n = Integer.parseInt(id);
        r.put("id", id);
        r.put("title", title);
        r.put("size", String.valueOf(size));
        r.put("date", date);
        r.put("show", show == null ? "" : show.get("tvrage"));
        // Seeds and leechers are fixed numbers worked out from the id, so they never change,
        // unlike a real tracker's live counts.
        r.put("seeds", String.valueOf(n * 7919 % 97 + 3));
        r.put("leechers", String.valueOf(n * 31 % 41 + 1));
        return r;
    }

    static Map<String, String> byId(String id) {
        for (Map<String, String> r : catalogue())
            if (r.get("id").equals(id)) return r;
        return null;
    }

    /** The releases whose title holds every term (case ignored); tv: "1" episodes, "0" movies, else both. */
    static List<Map<String, String>> search(String terms, String tv) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : catalogue()) {
            if ("1".equals(tv) && r.get("show").isEmpty() || "0".equals(tv) && !r.get("show").isEmpty()) continue;
            boolean all = true;
            for (String t : terms.toLowerCase().split("[\\s+]+"))
                all &= r.get("title").toLowerCase().contains(t);
            if (all) list.add(r);
        }
        Collections.reverse(list);
        return list;
    }

    /** The releases of the shows the test accepts by name, newest first, without WEB-DL ones. */
    static List<Map<String, String>> ofShow(java.util.function.Predicate<String> name) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : catalogue())
            if (!r.get("show").isEmpty() && !r.get("title").contains("WEB-DL") && name.test(TVRageSite.show("tvrage", r.get("show")).get("name")))
                list.add(r);
        Collections.reverse(list);
        return list;
    }

    static String dotted(Map<String, String> r) {
        return Subtitles.dotted(r.get("title"));
    }

    public Reply answer(Request r) throws Exception {
        String host = "http://" + r.host;
        String path = URLDecoder.decode(r.path.replace("+", "%2B"), "UTF-8");
        if (path.matches("/download/\\d+/.*\\.torrent")) return torrent(byId(path.split("/")[2]), host);
        switch (r.host) {
            case "www.ezrss.it": {
                String name = r.param("show_name");
                if (!r.path.equals("/search/index.php") || name == null) return null;
                boolean exact = "true".equals(r.param("show_name_exact"));
                return feed(r.host, "ezRSS - Search Results", ofShow(n -> exact ? n.equalsIgnoreCase(name) : n.toLowerCase().contains(name.toLowerCase())), false);
            }
            case "showrss.karmorra.info": {
                if (r.path.equals("/") && "feeds".equals(r.param("cs"))) {
                    StringBuilder b = new StringBuilder("<html><body><select name=\"show\">");
                    for (Map<String, String> s : Data.table("series-shows.tsv"))
                        b.append("<option value=\"").append(s.get("tvrage")).append("\">").append(TVRageSite.x(s.get("name"))).append("</option>");
                    return Reply.text("text/html", b.append("</select></body></html>").toString());
                }
                Map<String, String> show = path.matches("/feeds/\\d+\\.rss") ? TVRageSite.show("tvrage", path.replaceAll("\\D", "")) : null;
                if (show == null) return null;
                return feed(r.host, "showRSS: feed for " + show.get("name"), ofShow(n -> n.equals(show.get("name")) ), false);
            }
            case "eztv.ptain.info": {
                String name = r.param("name");
                if (name == null) return null;
                return feed(r.host, "EZTV - " + name, ofShow(n -> (n.startsWith("The ") ? n.substring(4) + ", The" : n).equalsIgnoreCase(name.trim())), false);
            }
            case "isohunt.com":
                if (!path.startsWith("/js/rss/")) return null;
                return feed(r.host, "isoHunt - " + path.substring(8), search(path.substring(8), "3".equals(r.param("iht")) ? "1" : "1".equals(r.param("iht")) ? "0" : ""), true);
            case "extratorrent.com":
                if (!path.equals("/rss.xml") || r.param("search") == null) return null;
                return feed(r.host, "ExtraTorrent.com - " + r.param("search"), search(r.param("search"), ""), false);
            case "kat.ph": {
                if (path.startsWith("/usearch/")) return feed(r.host, "Kickass - " + path.substring(9).replace("/", ""), search(path.substring(9).replace("/", ""), ""), false);
                String id = path.matches("/.+-t\\d+\\.html") ? path.replaceAll(".*-t(\\d+)\\.html", "$1") : null;
                Map<String, String> t = id == null ? null : byId(id);
                if (t == null) return null;
                String magnet = "magnet:?xt=urn:btih:" + hex(MessageDigest.getInstance("SHA-1").digest(info(t))) + "&dn=" + dotted(t);
                return Reply.text("text/html", "<html><head><title>" + TVRageSite.x(t.get("title")) + "</title></head><body><h1>" + TVRageSite.x(t.get("title"))
                    + "</h1><a title=\"Magnet link\" href=\"" + TVRageSite.x(magnet) + "\">Magnet link</a> <a title=\"Download torrent file\" href=\"" + host
                    + "/download/" + id + "/" + dotted(t) + ".torrent\">Torrent</a></body></html>");
            }
            default:
                return null;
        }
    }

    /** An RSS feed of releases; the torrent is the item's link and enclosure (isohunt: enclosure only). */
    private static Reply feed(String host, String title, List<Map<String, String>> list, boolean isohunt) throws Exception {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
            .append(TVRageSite.x(title)).append("</title><link>http://").append(host).append("/</link>\n");
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        for (Map<String, String> t : list) {
            String file = "http://" + host + "/download/" + t.get("id") + "/" + dotted(t) + ".torrent";
            String link = host.equals("kat.ph") ? "http://kat.ph/" + dotted(t).toLowerCase() + "-t" + t.get("id") + ".html"
                : isohunt ? "http://isohunt.com/torrent_details/" + t.get("id") + "/" + dotted(t) : file;
            long size = Long.parseLong(t.get("size"));
            String desc = isohunt ? "Size: " + String.format(Locale.US, "%.2f MB", size / 1048576.0) + "<br>Seeds: " + t.get("seeds")
                + "&nbsp; | &nbsp; Leechers: " + t.get("leechers") + "&nbsp; | &nbsp; Category: " + (t.get("show").isEmpty() ? "Movies" : "TV") + "<p>isoHunt</p>"
                : t.get("title");
            b.append("<item><title>").append(TVRageSite.x(t.get("title"))).append("</title><link>").append(link).append("</link><description>")
                .append(TVRageSite.x(desc)).append("</description><pubDate>").append(rfc.format(new SimpleDateFormat("yyyy-MM-dd").parse(t.get("date"))))
                .append("</pubDate><enclosure url=\"").append(file).append("\" length=\"").append(size).append("\" type=\"application/x-bittorrent\"/>")
                .append("<size>").append(size).append("</size><seeders>").append(t.get("seeds")).append("</seeders><leechers>").append(t.get("leechers"))
                .append("</leechers></item>\n");
        }
        return Reply.text("text/xml", b.append("</channel></rss>\n").toString());
    }

    /** The bencoded info dictionary of a release: one file, 4 MiB pieces hashed from the release. */
    static byte[] info(Map<String, String> t) throws Exception {
        long size = Long.parseLong(t.get("size")), piece = 4194304;
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // Piece hashes are SHA-1 of "id:index" strings rather than of file data as BitTorrent
        // specifies; a 367001600-byte release gets 88 pieces, since 87 × 4194304 is still below
        // its size.
        for (long i = 0; i * piece < size; i++) pieces.writeBytes(sha.digest((t.get("id") + ":" + i).getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(("d6:lengthi" + size + "e4:name").getBytes(StandardCharsets.UTF_8));
        str(b, dotted(t) + (t.get("show").isEmpty() ? ".mp4" : ".mkv"));
        b.writeBytes(("12:piece lengthi" + piece + "e6:pieces").getBytes(StandardCharsets.UTF_8));
        b.writeBytes((pieces.size() + ":").getBytes(StandardCharsets.UTF_8));
        b.writeBytes(pieces.toByteArray());
        b.write('e');
        return b.toByteArray();
    }

    private static Reply torrent(Map<String, String> t, String host) throws Exception {
        if (t == null) return null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("d8:announce".getBytes(StandardCharsets.UTF_8));
        str(b, host + ":6969/announce");
        b.writeBytes("4:info".getBytes(StandardCharsets.UTF_8));
        b.writeBytes(info(t));
        b.write('e');
        return Reply.bytes("application/x-bittorrent", b.toByteArray());
    }

    private static void str(ByteArrayOutputStream b, String s) {
        byte[] d = s.getBytes(StandardCharsets.UTF_8);
        b.writeBytes((d.length + ":").getBytes(StandardCharsets.UTF_8));
        b.writeBytes(d);
    }

    private static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (byte x : d) s.append(String.format("%02x", x));
        return s.toString();
    }
}
