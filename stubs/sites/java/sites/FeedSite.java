package sites;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICOEncoder;

/**
 * Users' own feeds (feeds-feeds.tsv, feeds-items.tsv): feeds.example.com/<name> is the feed, RSS 2.0
 * or Atom as the data says, with dated and undated items, categories and enclosed images;
 * news.example.com holds the feed's site, its news pages and images. Both hosts have a favicon.ico.
 */
public final class FeedSite implements Site {
    static final String FEEDS = "feeds.example.com", NEWS = "news.example.com";

    public String[] hosts() {
        return new String[] {FEEDS, NEWS};
    }

    public Reply answer(Request r) throws Exception {
        String[] p = r.path.substring(1).split("/");
        if (r.path.equals("/favicon.ico")) return Reply.bytes("image/x-icon", icon(r.host));
        if (r.host.equals(NEWS) && p[0].equals("img") && p.length == 2) return Reply.bytes("image/png", png(p[1]));
        Map<String, String> feed = null;
        for (Map<String, String> f : Data.table("feeds-feeds.tsv"))
            if (f.get("name").equals(p[0])) feed = f;
        if (feed == null) return null;
        List<Map<String, String>> items = Data.table("feeds-items.tsv");
        items.removeIf(i -> !i.get("feed").equals(p[0]));
        if (r.host.equals(FEEDS)) return p.length == 1 ? feed(feed, items) : null;
        if (p.length == 1) { // the feed's site: its news, linked
            StringBuilder b = new StringBuilder("<html><head><title>" + x(feed.get("title")) + "</title></head><body><h1>" + x(feed.get("title")) + "</h1>\n");
            for (int n = 0; n < items.size(); n++)
                b.append("<p><a href=\"").append(link(p[0], n)).append("\">").append(x(items.get(n).get("title"))).append("</a></p>\n");
            return Reply.text("text/html", b.append("</body></html>\n").toString());
        }
        int n = Integer.parseInt(p[1].replace(".html", ""));
        if (n >= items.size()) return null;
        Map<String, String> i = items.get(n);
        return Reply.text("text/html", "<html><head><title>" + x(i.get("title")) + "</title></head><body><h1>" + x(i.get("title"))
            + "</h1><p>" + i.get("text") + "</p><p>" + x(i.get("author")) + " " + i.get("date") + "</p></body></html>\n");
    }

    private static Reply feed(Map<String, String> feed, List<Map<String, String>> items) throws Exception {
        boolean atom = feed.get("format").equals("atom");
        String name = feed.get("name"), site = "http://" + NEWS + "/" + name;
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat out = atom ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            : new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        String newest = "";
        for (Map<String, String> i : items)
            if (i.get("date").compareTo(newest) > 0) newest = i.get("date");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (atom)
            b.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>").append(x(feed.get("title"))).append("</title><subtitle>")
                .append(x(feed.get("description"))).append("</subtitle><link rel=\"self\" href=\"http://" + FEEDS + "/" + name + "\"/><link href=\"")
                .append(site).append("\"/><logo>http://" + NEWS + "/img/" + name + "-logo.png</logo><updated>")
                .append(out.format(in.parse(newest))).append("</updated>\n");
        else
            b.append("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>").append(x(feed.get("title")))
                .append("</title><link>").append(site).append("</link><description>").append(x(feed.get("description")))
                .append("</description><lastBuildDate>").append(out.format(in.parse(newest))).append("</lastBuildDate><image><url>http://" + NEWS
                    + "/img/" + name + "-logo.png</url><title>").append(x(feed.get("title"))).append("</title><link>").append(site).append("</link></image>\n");
        for (int n = 0; n < items.size(); n++) {
            Map<String, String> i = items.get(n);
            String date = i.get("date").isEmpty() ? "" : out.format(in.parse(i.get("date")));
            String image = i.get("image").isEmpty() ? "" : "http://" + NEWS + "/img/" + i.get("image");
            b.append(atom ? "<entry>" : "<item>").append("<title>").append(x(i.get("title"))).append("</title>");
            b.append(atom ? "<link href=\"" + link(name, n) + "\"/>" : "<link>" + link(name, n) + "</link>");
            b.append(atom ? "<summary type=\"html\">" : "<description>").append(x(i.get("text"))).append(atom ? "</summary>" : "</description>");
            if (!date.isEmpty()) b.append(atom ? "<published>" + date + "</published>" : "<pubDate>" + date + "</pubDate>");
            if (!i.get("author").isEmpty())
                b.append(atom ? "<author><name>" + x(i.get("author")) + "</name></author>" : "<dc:creator>" + x(i.get("author")) + "</dc:creator>");
            for (String c : i.get("categories").split(","))
                if (!c.isEmpty()) b.append(atom ? "<category term=\"" + x(c) + "\"/>" : "<category>" + x(c) + "</category>");
            // RSS 2.0 defines an enclosure's length as its size in bytes, but this stub always
            // writes 0, not the size of the PNG that the enclosure URL serves.
            if (!image.isEmpty())
                b.append(atom ? "<link rel=\"enclosure\" type=\"image/png\" href=\"" + image + "\"/>" : "<enclosure url=\"" + image + "\" type=\"image/png\" length=\"0\"/>");
            b.append(atom ? "</entry>\n" : "</item>\n");
        }
        b.append(atom ? "</feed>\n" : "</channel></rss>\n");
        return Reply.text(atom ? "application/atom+xml" : "application/rss+xml", b.toString());
    }

    private static String link(String feed, int n) {
        return "http://" + NEWS + "/" + feed + "/" + n + ".html";
    }

    static String x(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A square in a colour made from the name, so each image and icon differs. */
    private static BufferedImage image(String name, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, size, size);
        g.dispose();
        return img;
    }

    private static byte[] png(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image(name, 64), "png", out);
        return out.toByteArray();
    }

    private static byte[] icon(String host) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ICOEncoder.write(image(host, 16), out);
        return out.toByteArray();
    }
}
