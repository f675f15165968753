/*
 * Answers the three TheMovieDB hosts from movies-movies.tsv and movies-cast.tsv: answer dispatches
 * on the host, the API host returns Movie.search and Movie.getInfo results as XML whose image and
 * page URLs point at the other two hosts, and paths it does not recognise give null.
 */
package sites;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * TheMovieDB API 2.1 (api.themoviedb.org: Movie.search and Movie.getInfo as XML), its image host
 * (cf2.themoviedb.org: posters, backdrops, profile pictures made from the data) and its movie and
 * person pages (www.themoviedb.org). Data: movies-movies.tsv and movies-cast.tsv.
 */
public final class TheMovieDbSite implements Site {
    private static final String IMAGES = "http://cf2.themoviedb.org";

    public String[] hosts() {
        return new String[] {"api.themoviedb.org", "cf2.themoviedb.org", "www.themoviedb.org"};
    }

    public Reply answer(Request r) throws Exception {
        String[] parts = r.path.split("/");
        if (r.host.equals("cf2.themoviedb.org")) return image(parts);
        if (r.host.equals("www.themoviedb.org")) return page(parts);
        // /2.1/Movie.search/{lang}/xml/{key}/{title} and /2.1/Movie.getInfo/{lang}/xml/{key}/{id}
        if (parts.length != 7 || !parts[1].equals("2.1") || !parts[4].equals("xml")) return null;
        String last = URLDecoder.decode(parts[6].replace("+", "%2B"), "UTF-8");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<OpenSearchDescription xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\">"
                + "<opensearch:Query searchTerms=\"").append(esc(last)).append("\"/><movies>");
        if (parts[2].equals("Movie.search")) {
            for (Map<String, String> m : Data.table("movies-movies.tsv")) {
                if (matches(m, last)) xml.append("<movie>").append(basic(m)).append("</movie>");
            }
        } else if (parts[2].equals("Movie.getInfo")) {
            Map<String, String> m = movie(last);
            if (m == null) return Reply.status(404);
            xml.append("<movie>").append(basic(m)).append(info(m)).append("</movie>");
        } else {
            return null;
        }
        return Reply.text("text/xml", xml.append("</movies></OpenSearchDescription>").toString());
    }

    private static Map<String, String> movie(String id) {
        for (Map<String, String> m : Data.table("movies-movies.tsv")) if (m.get("id").equals(id)) return m;
        return null;
    }

    /** Every word of the query is in the name or the original name; case and accents are ignored. */
    private static boolean matches(Map<String, String> m, String query) {
        String names = plain(m.get("name") + " " + m.get("original_name"));
        for (String word : plain(query).split("\\s+")) if (!names.contains(word)) return false;
        return true;
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private static String basic(Map<String, String> m) {
        return "<name>" + esc(m.get("name")) + "</name><original_name>" + esc(m.get("original_name"))
                + "</original_name><id>" + m.get("id") + "</id><url>http://www.themoviedb.org/movie/" + m.get("id")
                + "</url>" + (m.get("released").isEmpty() ? "" : "<released>" + m.get("released") + "</released>");
    }

    private static String info(Map<String, String> m) {
        String id = m.get("id");
        StringBuilder x = new StringBuilder();
        for (String f : new String[] {"overview", "rating", "runtime", "homepage", "trailer", "tagline"}) {
            x.append('<').append(f).append('>').append(esc(m.get(f))).append("</").append(f).append('>');
        }
        x.append("<categories>");
        for (String c : m.get("categories").split(",")) x.append("<category type=\"genre\" name=\"").append(esc(c)).append("\"/>");
        x.append("</categories><images>");
        for (String size : new String[] {"original", "cover", "thumb"}) {
            x.append("<image type=\"poster\" size=\"").append(size).append("\" url=\"").append(IMAGES)
                    .append("/posters/").append(id).append('/').append(size).append(".jpg\"/>");
        }
        for (String size : new String[] {"original", "thumb"}) {
            x.append("<image type=\"backdrop\" size=\"").append(size).append("\" url=\"").append(IMAGES)
                    .append("/backdrops/").append(id).append('/').append(size).append(".jpg\"/>");
        }
        x.append("</images><cast>");
        for (Map<String, String> p : cast(id)) {
            String slug = slug(p.get("name"));
            boolean actor = p.get("department").equals("Actors");
            x.append("<person name=\"").append(esc(p.get("name"))).append("\" character=\"").append(esc(p.get("character")))
                    .append("\" job=\"").append(p.get("job")).append("\" department=\"").append(p.get("department"))
                    .append("\" url=\"http://www.themoviedb.org/person/").append(slug).append("\" thumb=\"")
                    .append(actor ? IMAGES + "/profiles/" + slug + "/thumb.jpg" : "").append("\"/>");
        }
        return x.append("</cast>").toString();
    }

    private static List<Map<String, String>> cast(String id) {
        List<Map<String, String>> people = Data.table("movies-cast.tsv");
        people.removeIf(p -> !p.get("movie").equals(id));
        return people;
    }

    private static String slug(String name) {
        return plain(name).replaceAll("[^a-z0-9]+", "-");
    }

    /** /posters/{id}/{size}.jpg, /backdrops/{id}/{size}.jpg, /profiles/{slug}/thumb.jpg, /assets/...: a JPEG. */
    private static Reply image(String[] parts) throws Exception {
        if (parts.length < 3) return null;
        String label;
        int w, h;
        if (parts[1].equals("assets")) {
            label = "no picture";
            w = 185;
            h = 278;
        } else if (parts.length == 4 && parts[1].equals("profiles")) {
            label = parts[2];
            w = 92;
            h = 138;
        } else if (parts.length == 4 && movie(parts[2]) != null) {
            label = movie(parts[2]).get("name");
            boolean backdrop = parts[1].equals("backdrops");
            if (!backdrop && !parts[1].equals("posters")) return null;
            int scale = parts[3].equals("original.jpg") ? 4 : parts[3].equals("cover.jpg") ? 2 : 1;
            if (scale == 1 && !parts[3].equals("thumb.jpg")) return null;
            w = backdrop ? 320 * scale : 92 * scale;
            h = backdrop ? 180 * scale : 138 * scale;
        } else {
            return null;
        }
        // The picture is a flat colour taken from the label's hash with the label written on it,
        // unlike TheMovieDB's image host, which serves the actual posters, backdrops and profile
        // photos.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(label.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(label, 5, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return Reply.bytes("image/jpeg", out.toByteArray());
    }

    /** The movie and person pages the program opens in its browser: a plain page naming them. */
    private static Reply page(String[] parts) {
        // Person pages are built from the slug alone, with no text, while TheMovieDB's person
        // pages show the person's details.
        if (parts.length != 3) return null;
        String title = parts[2];
        String text = "";
        if (parts[1].equals("movie") && movie(parts[2]) != null) {
            title = movie(parts[2]).get("name");
            text = movie(parts[2]).get("overview");
        } else if (!parts[1].equals("person")) {
            return null;
        }
        return Reply.text("text/html", "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
                + "</h1><p>" + esc(text) + "</p></body></html>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
