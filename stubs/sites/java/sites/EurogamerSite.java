package sites;

import static sites.TVRageSite.x;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * Eurogamer's release calendar (www.eurogamer.net/releases.php?platform=&month=&year=: the month's
 * releases grouped by day), its game pages and its packshots (images.eurogamer.net). Data:
 * games-releases.tsv.
 */
public final class EurogamerSite implements Site {

    public String[] hosts() {
        return new String[] {"www.eurogamer.net", "images.eurogamer.net"};
    }

    public Reply answer(Request r) throws Exception {
        if (r.host.equals("images.eurogamer.net")) return r.path.contains("/packshots/") ? TheTVDBSite.image(r.path) : null;
        if (!r.path.equals("/releases.php")) {
            // Every page but the calendar, a game's page included, is a placeholder that names
            // only its path, unlike the real site's pages.
            return Reply.text("text/html", "<html><head><title>Eurogamer</title></head><body><h1>Eurogamer</h1><p>"
                    + x(r.path) + "</p></body></html>");
        }
        LocalDate now = LocalDate.now();
        int month = r.param("month") == null || r.param("month").isEmpty() ? now.getMonthValue() : Integer.parseInt(r.param("month"));
        int year = r.param("year") == null || r.param("year").isEmpty() ? now.getYear() : Integer.parseInt(r.param("year"));
        String platform = r.param("platform") == null ? "" : r.param("platform");
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Release dates</title></head><body><h1>Release dates</h1>");
        String day = null;
        // Releases come from games-releases.tsv in the file's order, not from Eurogamer's live
        // calendar.
        for (Map<String, String> g : Data.table("games-releases.tsv")) {
            LocalDate date = LocalDate.parse(g.get("date"));
            if (date.getMonthValue() != month || date.getYear() != year
                    || !platform.isEmpty() && !g.get("platform").equalsIgnoreCase(platform)) continue;
            if (!g.get("date").equals(day)) {
                b.append(day == null ? "" : "</ul></div>").append("<div class=\"release-group\"><h2><span>")
                        .append(date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH))).append("</span></h2><ul>");
                day = g.get("date");
            }
            String slug = LastFmSite.slug(g.get("title"));
            String image = g.get("packshot").isEmpty() ? "img/EurogamerPage/packshot.png"
                    : "http://images.eurogamer.net/packshots/70x-1/" + g.get("packshot") + ".jpg";
            b.append("<li><a href=\"/games/").append(slug).append("\"><img src=\"").append(image).append("\" alt=\"\"></a><h2><a href=\"/games/")
                    .append(slug).append("\">").append(x(g.get("title"))).append("</a></h2><p class=\"platform\">").append(x(g.get("platform")))
                    .append("</p></li>");
        }
        b.append(day == null ? "<p>No releases.</p>" : "</ul></div>");
        return Reply.text("text/html", b.append("</body></html>").toString());
    }
}
