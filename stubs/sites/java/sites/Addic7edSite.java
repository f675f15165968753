/*
 * Each episode page lists the same two versions and the same three subtitles of SUBS whatever the
 * episode, where the real site's lists vary from one episode to another.
 */
package sites;

import java.util.List;
import java.util.Map;

/**
 * www.addic7ed.com, from the series data set: the home page's show selector, a show's seasons and
 * episodes (aired ones), an episode's subtitles (versions LOL in English and Italian, DIMENSION in
 * English) and the .srt files. A show's id is its TVRage id less 31000; an episode's id is show id
 * * 1000 + season * 100 + number.
 */
public final class Addic7edSite implements Site {
    static final String[][] SUBS = {{"0", "English"}, {"0", "Italian"}, {"1", "English"}};
    static final String[] VERSIONS = {"LOL", "DIMENSION"};

    public String[] hosts() {
        return new String[] {"www.addic7ed.com"};
    }

    public Reply answer(Request r) throws Exception {
        if (r.path.equals("/")) {
            StringBuilder b = new StringBuilder("<html><body><span id=\"qssShow\"><select name=\"qsShow\"><option value=\"0\"></option>");
            for (Map<String, String> s : Data.table("series-shows.tsv"))
                b.append("<option value=\"").append(id(s)).append("\">").append(TVRageSite.x(s.get("name"))).append("</option>");
            return html(b.append("</select></span></body></html>"));
        }
        Map<String, String> show = show(r.param("showID"));
        if (r.path.equals("/ajax_getSeasons.php") && show != null) {
            StringBuilder b = new StringBuilder("<html><body><select><option>Season</option>");
            String last = "";
            for (Map<String, String> e : Subtitles.aired(show))
                if (!e.get("season").equals(last)) b.append("<option>").append(last = e.get("season")).append("</option>");
            return html(b.append("</select></body></html>"));
        }
        if (r.path.equals("/ajax_getEpisodes.php") && show != null) {
            StringBuilder b = new StringBuilder("<html><body><select><option value=\"0\">[Select an episode]</option>");
            for (Map<String, String> e : Subtitles.aired(show))
                if (e.get("season").equals(r.param("season")))
                    b.append("<option value=\"").append(epId(show, e)).append("\">").append(e.get("episode")).append(". ")
                        .append(TVRageSite.x(e.get("title"))).append("</option>");
            return html(b.append("</select></body></html>"));
        }
        if (r.path.equals("/re_episode.php")) {
            Map<String, String> e = episode(r.param("ep"));
            if (e == null) return null;
            StringBuilder b = new StringBuilder("<html><body><table>");
            for (int v = 0; v < VERSIONS.length; v++)
                b.append("<tr><td class=\"NewsTitle\" align=\"center\"><img src=\"/images/folder_page.png\"> Version ").append(VERSIONS[v]).append("</td></tr>");
            for (String[] s : SUBS)
                b.append("<tr><td class=\"language\">").append(s[1]).append("</td><td><a href=\"/list/").append(r.param("ep"))
                    .append("/version/").append(s[0]).append("/lang/").append(s[1]).append("\">Download</a></td></tr>");
            return html(b.append("</table></body></html>"));
        }
        String[] p = r.path.split("/"); // /download/<ep>/version/<v>/lang/<language>
        if (p.length == 7 && p[1].equals("download") && episode(p[2]) != null) {
            Map<String, String> e = episode(p[2]);
            // The .srt comes from Subtitles.srt, built from the episode's data and the language
            // and version named in the path, not from a subtitle file written for that release.
            return Reply.text("text/plain", Subtitles.srt(show(p[2].substring(0, p[2].length() - 3)), e, p[6] + " " + VERSIONS[Integer.parseInt(p[4])]));
        }
        return null;
    }

    private static Reply html(StringBuilder b) {
        return Reply.text("text/html", b.toString());
    }

    static String id(Map<String, String> show) {
        return String.valueOf(Integer.parseInt(show.get("tvrage")) - 31000);
    }

    static Map<String, String> show(String id) {
        return id == null || !id.matches("\\d+") ? null : TVRageSite.show("tvrage", String.valueOf(Integer.parseInt(id) + 31000));
    }

    static String epId(Map<String, String> show, Map<String, String> e) {
        return String.valueOf(Integer.parseInt(id(show)) * 1000 + Integer.parseInt(e.get("season")) * 100 + Integer.parseInt(e.get("episode")));
    }

    private static Map<String, String> episode(String ep) {
        if (ep == null || !ep.matches("\\d{4,}")) return null;
        Map<String, String> show = show(ep.substring(0, ep.length() - 3));
        if (show == null) return null;
        List<Map<String, String>> aired = Subtitles.aired(show);
        for (Map<String, String> e : aired)
            if (epId(show, e).equals(ep)) return e;
        return null;
    }
}
