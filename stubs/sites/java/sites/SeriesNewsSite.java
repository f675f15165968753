package sites;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * The series news: www.spoilertv.com's page of feeds (one link per series of the data set) and the
 * feeds.feedburner.com feeds it names, SpoilerTv (all news) and SpoilerTV-<name> (series-news.tsv); the
 * Itasa blog feed there (itasa-blog) comes from ItasaSite.
 */
public final class SeriesNewsSite implements Site {
    public String[] hosts() {
        return new String[] {"www.spoilertv.com", "feeds.feedburner.com"};
    }

    private static String feed(Map<String, String> show) {
        return "SpoilerTV-" + show.get("name").replaceAll("[^A-Za-z0-9]", "");
    }

    public Reply answer(Request r) throws Exception {
        if (r.host.equals("www.spoilertv.com")) {
            if (!r.path.equals("/p/rss-and-twitter-feeds.html")) return null;
            StringBuilder b = new StringBuilder("<html><head><title>RSS and Twitter feeds</title></head><body><div class=\"post-body\">\n");
            for (Map<String, String> s : Data.table("series-shows.tsv"))
                b.append("<a href=\"http://feeds.feedburner.com/").append(feed(s)).append("\">").append(TVRageSite.x(s.get("name")))
                    .append(" - Spoilers</a> <a href=\"http://twitter.com/").append(feed(s)).append("\">Twitter</a><br>\n");
            return Reply.text("text/html", b.append("</div></body></html>\n").toString());
        }
        String name = r.path.substring(1);
        if (name.equals("itasa-blog")) return ItasaSite.blog();
        Map<String, String> show = null;
        for (Map<String, String> s : Data.table("series-shows.tsv"))
            if (feed(s).equalsIgnoreCase(name)) show = s;
        if (show == null && !name.equalsIgnoreCase("SpoilerTv")) return null;
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>"
            + (show == null ? "SpoilerTV" : TVRageSite.x(show.get("name")) + " - Spoilers") + "</title><link>http://www.spoilertv.com/</link>"
            + "<description>TV news and spoilers</description>\n");
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        // Each item's pubDate is midnight of its data-set date, so items carry no real posting
        // time as a live feed's would.
        for (Map<String, String> n : Data.table("series-news.tsv"))
            if (show == null || n.get("tvrage").equals(show.get("tvrage")))
                b.append("<item><title>").append(TVRageSite.x(n.get("title"))).append("</title><link>http://www.spoilertv.com/news/")
                    .append(n.get("tvrage")).append("-").append(n.get("date")).append(".html</link><description>").append(TVRageSite.x(n.get("text")))
                    .append("</description><pubDate>").append(out.format(in.parse(n.get("date")))).append("</pubDate></item>\n");
        return Reply.text("text/xml", b.append("</channel></rss>\n").toString());
    }
}
