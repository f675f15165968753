package sites;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * www.subsfactory.it, from the series data set: the download sections (239: A-L, 691: M-R, 690: S-Z)
 * listing the shows with their feed, a show's section with one feed per season, the feeds of
 * subtitles (one per aired episode, season 2 ones "normale e 720p", and a rar of each whole
 * season), an entry's page and its archive. A show's id is its TVRage id less 30000.
 */
public final class SubsfactorySite implements Site {
    static final String HOME = "http://www.subsfactory.it/";

    public String[] hosts() {
        return new String[] {"www.subsfactory.it"};
    }

    public Reply answer(Request r) throws Exception {
        if (r.path.equals("/index.php") && "section_view".equals(r.param("op"))) return section(r.param("idev"));
        if (r.path.equals("/mkprssdownloads.php")) return feed(show(r.param("id")), r.param("stagione"));
        if (r.path.equals("/index.php") && r.param("iden") != null) {
            String[] entry = entry(r.param("iden"));
            if (entry == null) return null;
            if ("entry_view".equals(r.param("op")))
                return Reply.text("text/html", "<html><body><table><tr><td class=\"title\">" + TVRageSite.x(entry[0])
                    + "</td><td class=\"functions\"><a href=\"index.php?ind=downloads&amp;op=download_file&amp;iden=" + r.param("iden")
                    + "&amp;file=" + r.param("iden") + entry[1] + "\">Scarica</a></td></tr></table></body></html>");
            if ("download_file".equals(r.param("op"))) return archive(r.param("iden"));
        }
        return null;
    }

    static Map<String, String> show(String id) {
        return id == null || !id.matches("\\d+") ? null : TVRageSite.show("tvrage", String.valueOf(Integer.parseInt(id) + 30000));
    }

    static String id(Map<String, String> show) {
        return String.valueOf(Integer.parseInt(show.get("tvrage")) - 30000);
    }

    private static Reply section(String idev) {
        StringBuilder b = new StringBuilder("<html><body><table>");
        Map<String, String> show = show(idev);
        if (show != null) {
            List<String> seasons = new ArrayList<>();
            for (Map<String, String> e : Subtitles.aired(show))
                if (!seasons.contains(e.get("season"))) seasons.add(e.get("season"));
            for (String s : seasons)
                b.append("<tr><td width=\"*\"><b><a href=\"#\">Stagione ").append(s).append("</a></b></td><td width=\"80\"><a href=\"mkprssdownloads.php?id=")
                    .append(id(show)).append("&amp;stagione=").append(s).append("\">RSS</a></td></tr>");
        } else {
            String letters = "239".equals(idev) ? "A-L" : "691".equals(idev) ? "M-R" : "690".equals(idev) ? "S-Z" : null;
            if (letters == null) return null;
            for (Map<String, String> s : Data.table("series-shows.tsv"))
                if (s.get("name").substring(0, 1).toUpperCase().matches("[" + letters + "]"))
                    b.append("<tr><td><b><a href=\"index.php?ind=downloads&amp;op=section_view&amp;idev=").append(id(s)).append("\">")
                        .append(TVRageSite.x(s.get("name"))).append("</a></b></td><td>Serie TV</td><td></td><td></td><td></td><td><a href=\"mkprssdownloads.php?id=")
                        .append(id(s)).append("\">RSS</a></td></tr>");
        }
        return Reply.text("text/html", b.append("</table></body></html>").toString());
    }

    /** The entries of a show (of one season when given), newest first: id to {title, extension, date}. */
    static Map<String, String[]> entries(Map<String, String> show, String season) {
        Map<String, String[]> map = new LinkedHashMap<>();
        List<Map<String, String>> aired = Subtitles.aired(show);
        for (int i = aired.size() - 1; i >= 0; i--) {
            Map<String, String> e = aired.get(i);
            if (season != null && !season.equals(e.get("season"))) continue;
            // Upload times are made up: each entry is dated the day after airing, at 20:00 for an
            // episode and 22:00 for a whole-season rar, where the real site shows actual upload
            // times.
            String date = LocalDate.parse(e.get("airdate")).plusDays(1).toString();
            String base = id(show) + e.get("season");
            boolean last = i == aired.size() - 1 || !aired.get(i + 1).get("season").equals(e.get("season"));
            if (last) map.put(base + "00", new String[] {show.get("name") + " Stagione " + e.get("season") + " completa", ".rar", date + " 22:00"});
            map.put(base + "0" + e.get("episode"), new String[] {show.get("name") + " " + Subtitles.code(e)
                + (e.get("season").equals("2") ? " normale e 720p" : ""), ".zip", date + " 20:00"});
        }
        return map;
    }

    private static String[] entry(String iden) {
        if (!iden.matches("\\d{6,}")) return null;
        Map<String, String> show = show(iden.substring(0, iden.length() - 3));
        return show == null ? null : entries(show, null).get(iden);
    }

    private static Reply feed(Map<String, String> show, String season) throws Exception {
        if (show == null) return null;
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Subsfactory - ")
            .append(TVRageSite.x(show.get("name"))).append("</title><link>").append(HOME).append("</link>\n");
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        for (Map.Entry<String, String[]> en : entries(show, season).entrySet())
            b.append("<item><title>").append(TVRageSite.x(en.getValue()[0])).append("</title><link>").append(HOME)
                .append("index.php?ind=downloads&amp;op=entry_view&amp;iden=").append(en.getKey()).append("</link><pubDate>")
                .append(rfc.format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(en.getValue()[2]))).append("</pubDate></item>\n");
        return Reply.text("text/xml", b.append("</channel></rss>\n").toString());
    }

    private static Reply archive(String iden) throws Exception {
        String[] entry = entry(iden);
        if (entry == null) return null;
        Map<String, String> show = show(iden.substring(0, iden.length() - 3));
        String season = iden.substring(iden.length() - 3, iden.length() - 2), number = iden.substring(iden.length() - 2).replaceFirst("^0", "");
        Map<String, String> files = new LinkedHashMap<>();
        // The archived subtitles are placeholders: each file has two fixed cues naming the episode
        // and language, not real dialogue.
        for (Map<String, String> e : Subtitles.aired(show))
            if (e.get("season").equals(season) && (number.equals("0") || e.get("episode").equals(number)))
                files.put(Subtitles.dotted(show.get("name")) + "." + Subtitles.sCode(e) + ".subsfactory.srt", Subtitles.srt(show, e, "Italiano"));
        return entry[1].equals(".rar") ? Reply.bytes("application/x-rar-compressed", Subtitles.rar(files))
            : Reply.bytes("application/zip", Subtitles.zip(files));
    }
}
