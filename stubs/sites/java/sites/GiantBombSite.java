package sites;

import static sites.TVRageSite.x;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Giant Bomb API as XML (www.giantbomb.com/api/: search of games and platforms, game/3030-{id}/,
 * platform/3045-{id}/), its pages and its images (static.giantbomb.com). Data: games-games.tsv and
 * games-platforms.tsv.
 */
public final class GiantBombSite implements Site {
    private static final String SITE = "http://www.giantbomb.com/";

    public String[] hosts() {
        return new String[] {"www.giantbomb.com", "static.giantbomb.com"};
    }

    public Reply answer(Request r) throws Exception {
        if (r.host.equals("static.giantbomb.com")) return r.path.startsWith("/uploads/") ? TheTVDBSite.image(r.path) : null;
        if (!r.path.startsWith("/api/")) {
            return Reply.text("text/html", "<html><head><title>Giant Bomb</title></head><body><h1>Giant Bomb</h1><p>"
                    + x(r.path) + "</p></body></html>");
        }
        List<String> results = new ArrayList<>();
        // Unlike the Giant Bomb API, which needs an api_key on every request, this stub never
        // reads one, so any key or none gets the same reply; it also ignores limit and offset and
        // returns every match in one response with offset 0.
        if (r.path.equals("/api/search/")) {
            String q = r.param("query") == null ? "" : r.param("query");
            String resources = r.param("resources") == null ? "game,platform" : r.param("resources");
            for (String resource : resources.split(",")) {
                if (!resource.equals("game") && !resource.equals("platform")) continue;
                for (Map<String, String> row : Data.table(file(resource))) {
                    if (LastFmSite.matches(row.get("name"), q)) results.add("<" + resource + ">" + basic(resource, row) + "</" + resource + ">");
                }
            }
        } else {
            String[] parts = r.path.split("/");
            // /api/{game|platform}/{3030|3045}-{id}/
            if (parts.length != 4 || !parts[3].matches("30(30|45)-\\d+")) return null;
            String resource = parts[2];
            if (!resource.equals(parts[3].startsWith("3030") ? "game" : "platform")) return null;
            Map<String, String> row = row(resource, parts[3].substring(5));
            if (row != null) results.add(basic(resource, row) + details(resource, row));
        }
        String error = results.isEmpty() && !r.path.equals("/api/search/") ? "Object Not Found" : "OK";
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><error>").append(error)
                .append("</error><limit>").append(results.size()).append("</limit><offset>0</offset><number_of_page_results>")
                .append(results.size()).append("</number_of_page_results><number_of_total_results>").append(results.size())
                .append("</number_of_total_results><status_code>").append(error.equals("OK") ? 1 : 101).append("</status_code><results>");
        for (String s : results) b.append(s);
        return Reply.text("text/xml", b.append("</results><version>1.0</version></response>").toString());
    }

    private static String file(String resource) {
        return resource.equals("game") ? "games-games.tsv" : "games-platforms.tsv";
    }

    private static Map<String, String> row(String resource, String id) {
        for (Map<String, String> row : Data.table(file(resource))) if (row.get("id").equals(id)) return row;
        return null;
    }

    private static String basic(String resource, Map<String, String> row) {
        String type = resource.equals("game") ? "3030-" : "3045-";
        String slug = LastFmSite.slug(row.get("name"));
        StringBuilder b = new StringBuilder("<id>").append(row.get("id")).append("</id><name>").append(x(row.get("name")))
                .append("</name><deck>").append(x(row.get("deck"))).append("</deck><")
                .append(resource.equals("game") ? "original_release_date" : "release_date").append('>').append(row.get("released"))
                .append(" 00:00:00</").append(resource.equals("game") ? "original_release_date" : "release_date").append("><image>");
        for (String size : new String[] {"icon", "medium", "screen", "small", "super", "thumb", "tiny"}) {
            b.append('<').append(size).append("_url>http://static.giantbomb.com/uploads/").append(size).append('/').append(resource)
                    .append('-').append(row.get("id")).append(".jpg</").append(size).append("_url>");
        }
        b.append("</image><api_detail_url>").append(SITE).append("api/").append(resource).append('/').append(type).append(row.get("id"))
                .append("/</api_detail_url><site_detail_url>").append(SITE).append(slug).append('/').append(type).append(row.get("id"))
                .append("/</site_detail_url><resource_type>").append(resource).append("</resource_type>");
        if (resource.equals("game")) {
            b.append("<platforms>");
            for (String id : row.get("platforms").split(",")) {
                Map<String, String> p = row("platform", id);
                b.append("<platform><id>").append(id).append("</id><name>").append(x(p.get("name"))).append("</name><abbreviation>")
                        .append(p.get("abbreviation")).append("</abbreviation></platform>");
            }
            b.append("</platforms>");
        } else {
            b.append("<abbreviation>").append(row.get("abbreviation")).append("</abbreviation>");
        }
        return b.toString();
    }

    private static String details(String resource, Map<String, String> row) {
        StringBuilder b = new StringBuilder("<description>").append(x(row.get("description"))).append("</description>");
        if (resource.equals("platform")) {
            return b.append("<company><name>").append(x(row.get("company"))).append("</name></company>").toString();
        }
        String[][] lists = {{"developers", "company"}, {"publishers", "publisher"}, {"genres", "genre"}};
        for (String[] list : lists) {
            b.append('<').append(list[0]).append('>');
            for (String name : row.get(list[0]).split(",")) {
                b.append('<').append(list[1]).append("><name>").append(x(name)).append("</name></").append(list[1]).append('>');
            }
            b.append("</").append(list[0]).append('>');
        }
        return b.toString();
    }
}
