/*
 * Answers services.tvrage.com feed requests (search, show info, episode list, quick info, a
 * country's full schedule) from series-shows.tsv and series-episodes.tsv, and gives other series
 * handlers its show and episode lookups.
 */
package sites;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * services.tvrage.com, from the series data set (series-shows.tsv, series-episodes.tsv): show search,
 * show info, episode list, quick info and the full schedule of a country. Other series handlers use
 * its lookups.
 */
public final class TVRageSite implements Site {
    public String[] hosts() {
        return new String[] {"services.tvrage.com"};
    }

    public Reply answer(Request r) throws Exception {
        if (r.path.equals("/feeds/search.php")) return search(r.param("show"));
        Map<String, String> show = show("tvrage", r.param("sid"));
        if (r.path.equals("/feeds/fullschedule.php")) return schedule(r.param("country"));
        if (show == null) return null;
        if (r.path.equals("/feeds/showinfo.php")) return showinfo(show);
        if (r.path.equals("/feeds/episode_list.php")) return episodes(show);
        if (r.path.equals("/tools/quickinfo.php")) return quickinfo(show);
        return null;
    }

    /** The show whose column has that value, or null. */
    static Map<String, String> show(String column, String value) {
        for (Map<String, String> s : Data.table("series-shows.tsv"))
            if (s.get(column).equalsIgnoreCase(String.valueOf(value))) return s;
        return null;
    }

    /** The episodes of a show (specials have season 0), in the data set's order. */
    static List<Map<String, String>> episodes(Map<String, String> show, boolean specials) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> e : Data.table("series-episodes.tsv"))
            if (e.get("tvrage").equals(show.get("tvrage")) && specials == e.get("season").equals("0")) list.add(e);
        return list;
    }

    static String x(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String ended(Map<String, String> show) {
        return show.get("status").toLowerCase().contains("ended") ? "Ended" : "Continuing";
    }

    // "2012-09-24" gives "Sep/24/2012", "2010-05" gives "May/2010"
    static String usDate(String iso) throws Exception {
        if (iso.isEmpty()) return "";
        boolean day = iso.length() > 7;
        Date d = new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM").parse(iso);
        return new SimpleDateFormat(day ? "MMM/dd/yyyy" : "MMM/yyyy", Locale.US).format(d);
    }

    static String code(Map<String, String> e) {
        return String.format("%02dx%02d", Integer.parseInt(e.get("season")), Integer.parseInt(e.get("episode")));
    }

    private static Reply search(String name) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Results>\n");
        for (Map<String, String> s : Data.table("series-shows.tsv"))
            if (name != null && !name.trim().isEmpty() && s.get("name").toLowerCase().contains(name.trim().toLowerCase()))
                b.append("<show><showid>").append(s.get("tvrage")).append("</showid><name>").append(x(s.get("name")))
                    .append("</name><link>http://www.tvrage.com/shows/id-").append(s.get("tvrage")).append("</link><country>")
                    .append(s.get("country")).append("</country><started>").append(s.get("year")).append("</started><ended>")
                    .append(s.get("ended").isEmpty() ? "0" : s.get("ended").substring(0, 4)).append("</ended><seasons>2</seasons><status>")
                    .append(x(s.get("status"))).append("</status><genres>").append(genres(s)).append("</genres></show>\n");
        return Reply.text("text/xml", b.append("</Results>\n").toString());
    }

    private static String genres(Map<String, String> s) {
        StringBuilder b = new StringBuilder();
        for (String g : s.get("genres").split("\\|")) b.append("<genre>").append(x(g)).append("</genre>");
        return b.toString();
    }

    private static Reply showinfo(Map<String, String> s) throws Exception {
        // The seasons count is fixed at 2 and the classification at Scripted for every show in
        // this stub, where TVRage reported each show's own values.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Showinfo><showid>" + s.get("tvrage") + "</showid><showname>"
            + x(s.get("name")) + "</showname><showlink>http://www.tvrage.com/shows/id-" + s.get("tvrage") + "</showlink><seasons>2</seasons>"
            + "<image>http://www.thetvdb.com/banners/posters/" + s.get("tvdb") + "-1.jpg</image><started>" + s.get("year")
            + "</started><startdate>" + usDate(s.get("started")) + "</startdate><ended>" + usDate(s.get("ended")) + "</ended><origin_country>"
            + s.get("country") + "</origin_country><status>" + x(s.get("status")) + "</status><classification>Scripted</classification><genres>"
            + genres(s) + "</genres><runtime>" + s.get("runtime") + "</runtime><network country=\"" + s.get("country") + "\">"
            + x(s.get("network")) + "</network><airtime>" + s.get("airtime") + "</airtime><airday>" + s.get("airday")
            + "</airday><summary>" + x(s.get("summary")) + "</summary></Showinfo>\n";
        return Reply.text("text/xml", body);
    }

    private static Reply episodes(Map<String, String> s) {
        // The total seasons count is fixed at 2 here for every show, unlike TVRage, which reported
        // the show's own count.
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Show><name>" + x(s.get("name"))
            + "</name><totalseasons>2</totalseasons><Episodelist>\n");
        String season = "";
        for (Map<String, String> e : episodes(s, false)) {
            if (!e.get("season").equals(season)) {
                if (!season.isEmpty()) b.append("</Season>\n");
                season = e.get("season");
                b.append("<Season no=\"").append(season).append("\">\n");
            }
            b.append("<episode><epnum>").append(e.get("epnum")).append("</epnum><seasonnum>")
                .append(String.format("%02d", Integer.parseInt(e.get("episode")))).append("</seasonnum>").append(common(s, e)).append("</episode>\n");
        }
        if (!season.isEmpty()) b.append("</Season>\n");
        List<Map<String, String>> specials = episodes(s, true);
        if (!specials.isEmpty()) {
            b.append("<Special>\n");
            for (Map<String, String> e : specials) b.append("<episode><season>1</season>").append(common(s, e)).append("</episode>\n");
            b.append("</Special>\n");
        }
        return Reply.text("text/xml", b.append("</Episodelist></Show>\n").toString());
    }

    private static String common(Map<String, String> s, Map<String, String> e) {
        return "<airdate>" + e.get("airdate") + "</airdate><link>http://www.tvrage.com/shows/id-" + s.get("tvrage") + "/episodes/"
            + e.get("season") + e.get("episode") + "</link><title>" + x(e.get("title")) + "</title><screencap>http://www.thetvdb.com/banners/episodes/"
            + s.get("tvdb") + "/" + e.get("season") + e.get("episode") + ".jpg</screencap><summary>" + x(e.get("summary"))
            + "</summary><rating>" + e.get("rating") + "</rating>";
    }

    // an air date without a day counts as the first of its month
    private static String day(Map<String, String> e) {
        return e.get("airdate").length() > 7 ? e.get("airdate") : e.get("airdate") + "-01";
    }

    /** The latest aired and the next episode of a show (either may be null). */
    static List<Map<String, String>> latestAndNext(Map<String, String> s) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Map<String, String> latest = null, next = null;
        for (Map<String, String> e : episodes(s, false)) {
            if (day(e).compareTo(today) <= 0) latest = e;
            else if (next == null) next = e;
        }
        return java.util.Arrays.asList(latest, next);
    }

    private static Reply quickinfo(Map<String, String> s) throws Exception {
        Map<String, String> latest = latestAndNext(s).get(0), next = latestAndNext(s).get(1);
        StringBuilder b = new StringBuilder("Show ID@" + s.get("tvrage") + "\nShow Name@" + s.get("name") + "\nShow URL@http://www.tvrage.com/shows/id-"
            + s.get("tvrage") + "\nPremiered@" + s.get("year") + "\nStarted@" + usDate(s.get("started")) + "\nEnded@" + usDate(s.get("ended")) + "\n");
        if (latest != null) b.append("Latest Episode@").append(code(latest)).append("^").append(latest.get("title")).append("^").append(usDate(latest.get("airdate"))).append("\n");
        if (next != null) b.append("Next Episode@").append(code(next)).append("^").append(next.get("title")).append("^").append(usDate(next.get("airdate"))).append("\n");
        b.append("Country@").append(s.get("country")).append("\nStatus@").append(s.get("status")).append("\nClassification@Scripted\nGenres@")
            .append(s.get("genres").replace("|", " | ")).append("\nNetwork@").append(s.get("network")).append("\nAirtime@").append(s.get("airday"))
            .append(" at ").append(s.get("airtime")).append("\nRuntime@").append(s.get("runtime")).append("\n");
        return Reply.text("text/plain", b.toString());
    }

    // days as "2026-12-3" (no padding), each with its air times and shows
    private static Reply schedule(String country) throws Exception {
        Map<String, Map<String, StringBuilder>> days = new TreeMap<>();
        for (Map<String, String> s : Data.table("series-shows.tsv")) {
            if (!s.get("country").equalsIgnoreCase(String.valueOf(country))) continue;
            for (Map<String, String> e : episodes(s, false)) {
                if (e.get("airdate").length() <= 7) continue;
                days.computeIfAbsent(e.get("airdate"), k -> new TreeMap<>()).computeIfAbsent(s.get("airtime"), k -> new StringBuilder())
                    .append("<show name=\"").append(x(s.get("name"))).append("\"><sid>").append(s.get("tvrage")).append("</sid><network>")
                    .append(x(s.get("network"))).append("</network><title>").append(x(e.get("title"))).append("</title><ep>")
                    .append(code(e)).append("</ep></show>");
            }
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<schedule>\n");
        for (Map.Entry<String, Map<String, StringBuilder>> d : days.entrySet()) {
            String[] ymd = d.getKey().split("-");
            b.append("<DAY attr=\"").append(Integer.parseInt(ymd[0])).append("-").append(Integer.parseInt(ymd[1])).append("-")
                .append(Integer.parseInt(ymd[2])).append("\">");
            for (Map.Entry<String, StringBuilder> t : d.getValue().entrySet())
                b.append("<time attr=\"").append(t.getKey()).append("\">").append(t.getValue()).append("</time>");
            b.append("</DAY>\n");
        }
        return Reply.text("text/xml", b.append("</schedule>\n").toString());
    }
}
