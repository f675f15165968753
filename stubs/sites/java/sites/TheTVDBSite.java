/*
 * Answers thetvdb.com from series-shows.tsv, series-actors.tsv and the episodes TVRageSite
 * supplies: answer routes GetSeries.php to search, /banners/ paths to image, the series XML files
 * matched by SERIES to all, banners or actors, and the root page with an id to a small HTML page.
 */
package sites;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * thetvdb.com and www.thetvdb.com, from the series data set: series search (GetSeries.php), the full
 * series record with its episodes (series/<id>/all/<lang>.xml), banners.xml, actors.xml (whatever
 * key segment precedes "series"), the pictures under /banners/ (plain coloured images of the
 * banner's size) and the series pages the browser opens.
 */
public final class TheTVDBSite implements Site {
    private static final Pattern SERIES = Pattern.compile(".*/series/(\\d+)/(all/(\\w+)|banners|actors)\\.xml");

    public String[] hosts() {
        return new String[] {"thetvdb.com", "www.thetvdb.com"};
    }

    public Reply answer(Request r) throws Exception {
        if (r.path.endsWith("/GetSeries.php")) return search(r.param("seriesname"));
        if (r.path.startsWith("/banners/")) return image(r.path);
        Matcher m = SERIES.matcher(r.path);
        if (m.matches()) {
            Map<String, String> show = TVRageSite.show("tvdb", m.group(1));
            if (show == null) return null;
            if (m.group(2).equals("banners")) return banners(show.get("tvdb"));
            if (m.group(2).equals("actors")) return actors(show.get("tvdb"));
            return all(show, m.group(3));
        }
        if (r.path.equals("/") && r.param("id") != null) {
            Map<String, String> show = TVRageSite.show("tvdb", r.param("id"));
            String what = show == null ? "id " + r.param("id") : show.get("name");
            return Reply.text("text/html", "<html><head><title>TheTVDB</title></head><body><h1>" + TVRageSite.x(what) + "</h1><p>You asked for "
                + TVRageSite.x(r.url()) + "</p></body></html>");
        }
        return null;
    }

    private static Reply search(String name) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Data>\n");
        for (Map<String, String> s : Data.table("series-shows.tsv"))
            if (name != null && !name.trim().isEmpty() && s.get("name").toLowerCase().contains(name.trim().toLowerCase()))
                b.append("<Series><seriesid>").append(s.get("tvdb")).append("</seriesid><language>en</language><SeriesName>")
                    .append(TVRageSite.x(s.get("name"))).append("</SeriesName><banner>graphical/").append(s.get("tvdb"))
                    .append("-g.jpg</banner><Overview>").append(TVRageSite.x(s.get("summary"))).append("</Overview><FirstAired>")
                    .append(s.get("started")).append("</FirstAired><IMDB_ID>").append(s.get("imdb")).append("</IMDB_ID><id>")
                    .append(s.get("tvdb")).append("</id></Series>\n");
        return Reply.text("text/xml", b.append("</Data>\n").toString());
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + TVRageSite.x(value) + "</" + name + ">";
    }

    private static Reply all(Map<String, String> s, String lang) {
        StringBuilder actors = new StringBuilder("|");
        for (Map<String, String> a : Data.table("series-actors.tsv"))
            if (a.get("tvdb").equals(s.get("tvdb"))) actors.append(a.get("actor")).append("|");
        // Rating is the fixed 8.0 for every series here, whereas TheTVDB reports each series' own
        // rating.
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Data>\n<Series>" + tag("id", s.get("tvdb"))
            + tag("Actors", actors.length() > 1 ? actors.toString() : "") + tag("FirstAired", s.get("started"))
            + tag("Genre", "|" + s.get("genres") + "|") + tag("IMDB_ID", s.get("imdb")) + tag("Language", lang) + tag("Network", s.get("network"))
            + tag("Overview", s.get("summary")) + tag("Rating", "8.0") + tag("Runtime", s.get("runtime")) + tag("SeriesName", s.get("name"))
            + tag("Status", TVRageSite.ended(s)) + tag("banner", "graphical/" + s.get("tvdb") + "-g.jpg")
            + tag("poster", "posters/" + s.get("tvdb") + "-1.jpg") + "</Series>\n");
        int id = Integer.parseInt(s.get("tvdb")) * 100;
        for (boolean specials : new boolean[] {true, false})
            for (Map<String, String> e : TVRageSite.episodes(s, specials))
                b.append("<Episode>").append(tag("id", String.valueOf(++id))).append(tag("Director", "|" + e.get("director") + "|"))
                    .append(tag("EpisodeName", e.get("title"))).append(tag("EpisodeNumber", e.get("episode")))
                    .append(tag("FirstAired", e.get("airdate"))).append(tag("GuestStars", e.get("guests").isEmpty() ? "" : "|" + e.get("guests") + "|"))
                    .append(tag("Language", lang)).append(tag("Overview", e.get("summary"))).append(tag("Rating", e.get("rating")))
                    .append(tag("SeasonNumber", e.get("season"))).append(tag("Writer", "|" + e.get("writer") + "|"))
                    .append(tag("absolute_number", e.get("epnum"))).append(tag("filename", "episodes/" + s.get("tvdb") + "/" + id + ".jpg"))
                    .append(tag("seriesid", s.get("tvdb"))).append("</Episode>\n");
        return Reply.text("text/xml", b.append("</Data>\n").toString());
    }

    private static Reply banners(String tvdb) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Banners>\n");
        for (int i = 1; i <= 2; i++) {
            b.append("<Banner>").append(tag("id", tvdb + "1" + i)).append(tag("BannerPath", "posters/" + tvdb + "-" + i + ".jpg"))
                .append(tag("BannerType", "poster")).append(tag("BannerType2", "680x1000")).append("</Banner>\n");
            b.append("<Banner>").append(tag("id", tvdb + "2" + i)).append(tag("BannerPath", "fanart/original/" + tvdb + "-" + i + ".jpg"))
                .append(tag("BannerType", "fanart")).append(tag("BannerType2", "1920x1080"))
                .append(tag("ThumbnailPath", "_cache/fanart/original/" + tvdb + "-" + i + ".jpg")).append("</Banner>\n");
            b.append("<Banner>").append(tag("id", tvdb + "3" + i)).append(tag("BannerPath", "graphical/" + tvdb + "-g" + (i == 1 ? "" : i) + ".jpg"))
                .append(tag("BannerType", "series")).append(tag("BannerType2", "graphical")).append("</Banner>\n");
        }
        return Reply.text("text/xml", b.append("</Banners>\n").toString());
    }

    private static Reply actors(String tvdb) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Actors>\n");
        int i = 0;
        for (Map<String, String> a : Data.table("series-actors.tsv"))
            if (a.get("tvdb").equals(tvdb))
                b.append("<Actor>").append(tag("id", tvdb + i)).append(tag("Image", "actors/" + tvdb + (i++) + ".jpg")).append(tag("Name", a.get("actor")))
                    .append(a.get("role").isEmpty() ? "" : tag("Role", a.get("role"))).append(tag("SortOrder", String.valueOf(i))).append("</Actor>\n");
        return Reply.text("text/xml", b.append("</Actors>\n").toString());
    }

    /** A plain picture of the size of its kind (poster, fan art, banner, actor, episode). */
    static Reply image(String path) throws Exception {
        int w = 160, h = 90;
        if (path.contains("posters")) { w = 136; h = 200; }
        else if (path.contains("fanart")) { w = 192; h = 108; }
        else if (path.contains("graphical")) { w = 379; h = 70; }
        else if (path.contains("actors")) { w = 100; h = 150; }
        // Each banner is a plain colour from the path's hash with the file name drawn on it, not
        // the artwork TheTVDB serves.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(path.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(path.substring(path.lastIndexOf('/') + 1), 4, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return Reply.bytes("image/jpeg", out.toByteArray());
    }
}
