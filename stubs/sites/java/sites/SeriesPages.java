package sites;

import java.util.Map;

/**
 * The series pages of www.italiansubs.net that ItasaSite hands on: the series card
 * (index.php?option=com_info&idserie=<itasa id>) and the series forums (/forum/<name>, with
 * /forum/altre-serie/<name> for series without a forum of their own), from the series data set.
 */
final class SeriesPages {
    private SeriesPages() {
    }

    private static String forumName(Map<String, String> s) {
        return s.get("name").toLowerCase().replace(" ", "-").replaceAll("[:.'&?]", "");
    }

    static Reply answer(Request r) throws Exception {
        if (r.path.startsWith("/forum/")) {
            String name = r.path.replaceFirst("^/forum/(altre-serie/)?", "");
            // A matching forum page holds only the series name and one fixed line, with none of
            // the threads a real forum page lists.
            for (Map<String, String> s : Data.table("series-shows.tsv"))
                if (forumName(s).equals(name))
                    return Reply.text("text/html", "<html><head><title>" + TVRageSite.x(s.get("name")) + " - forum</title></head><body><h1>"
                        + TVRageSite.x(s.get("name")) + "</h1><p>Discussioni sulla serie</p></body></html>");
            return Reply.text("text/html", "<html><head><title>Italiansubs Forum</title></head><body><h1>Italiansubs Forum</h1></body></html>");
        }
        Map<String, String> s = TVRageSite.show("itasa", r.param("idserie"));
        if (s == null) return null;
        StringBuilder b = new StringBuilder("<html><head><title>" + TVRageSite.x(s.get("name")) + "</title></head><body><table><tr>"
            + "<td align=\"center\"><img src=\"http://www.italiansubs.net/images/shows/" + s.get("itasa") + ".png\"></td></tr></table>");
        Map<String, String> latest = TVRageSite.latestAndNext(s).get(0), next = TVRageSite.latestAndNext(s).get(1);
        if (latest != null) b.append("<p><span>ULTIMO EPISODIO</span> ").append(TVRageSite.code(latest)).append(" ").append(TVRageSite.x(latest.get("title"))).append("</p>");
        if (next != null) b.append("<p><span>PROSSIMO EPISODIO</span> ").append(TVRageSite.code(next)).append(" ").append(TVRageSite.x(next.get("title"))).append("</p>");
        b.append("<p><span>GENERE</span> ").append(TVRageSite.x(s.get("genres").replace("|", ", "))).append("</p>");
        b.append("<div><span id=\"sum_dx_tx\">").append(TVRageSite.x(s.get("status"))).append("</span></div><div><span class=\"testo\">")
            .append(TVRageSite.x(s.get("summary"))).append("</span></div></body></html>");
        return Reply.text("text/html", b.toString());
    }
}
