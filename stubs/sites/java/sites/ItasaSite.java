package sites;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * www.italiansubs.net and its API api.italiansubs.net (https), from itasa-users.tsv,
 * itasa-folders.tsv, itasa-subtitles.tsv, itasa-translations.tsv, itasa-blog.tsv and the series
 * data set: the home page with its login form (a session cookie once logged in), the subtitle
 * archive (folders of a show, their subtitles, a subtitle's page and its zip, which needs the
 * session), MyItasa, the translations progress, the blog feed, and the API's user login, shows,
 * MyItasa shows (add and remove kept while the server runs) and show thumbnails.
 */
public final class ItasaSite implements Site {
    static final String HOME = "http://www.italiansubs.net";
    static final String REMO = HOME + "/index.php?option=com_remository&amp;Itemid=6";
    /** session cookie value to user name */
    private static final Map<String, String> sessions = new HashMap<>();
    /** user name to the ids of the shows in the user's MyItasa */
    private static final Map<String, Set<String>> myitasa = new HashMap<>();

    public String[] hosts() {
        return new String[] {"www.italiansubs.net", "api.italiansubs.net"};
    }

    public Reply answer(Request r) throws Exception {
        if (r.host.equals("api.italiansubs.net")) return api(r);
        String option = r.param("option");
        String user = user(r);
        // Every show picture is the same blank 16 by 16 PNG from png(), whatever show the path
        // names, where the real site serves each show's own picture.
        if (r.path.startsWith("/images/shows/")) return Reply.bytes("image/png", png());
        if (r.path.startsWith("/forum/") || "com_info".equals(option)) return SeriesPages.answer(r);
        if ("POST".equals(r.method) && r.param("username") != null) return login(r);
        if (option == null) return r.path.equals("/") || r.path.equals("/index.php") ? page(user, "<h2>Benvenuti</h2>") : null;
        if (option.equals("com_remository")) return remository(r, user);
        if (option.equals("com_myitasa")) return page(user, user == null ? "<p>Login required</p>" : myItasa(user));
        if (option.equals("com_rsssub")) return myItasaRss(r.param("user"));
        if (option.equals("com_barreavanzamento")) return translations();
        if (option.equals("com_content")) return blogPost(r.param("id"));
        return null;
    }

    private static String user(Request r) {
        String cookie = r.header("Cookie");
        if (cookie == null) return null;
        for (String c : cookie.split(";\\s*"))
            if (c.startsWith("itasa_session=")) synchronized (sessions) {
                return sessions.get(c.substring(14));
            }
        return null;
    }

    private static Map<String, String> account(String name, String password) {
        for (Map<String, String> u : Data.table("itasa-users.tsv"))
            if (u.get("username").equals(name) && (password == null || u.get("password").equals(password))) return u;
        return null;
    }

    /** The page of the site: the login form, or the logged-in user's welcome, above the content. */
    private static Reply page(String user, String content) {
        String box = user == null
            ? "<form name=\"login\" method=\"post\" action=\"" + HOME + "/index.php\"><input type=\"text\" name=\"username\">"
                + "<input type=\"password\" name=\"passwd\"><input type=\"hidden\" name=\"option\" value=\"com_user\">"
                + "<input type=\"submit\" name=\"Submit\" value=\"Login\"></form>"
            : "<form name=\"logout\" method=\"post\" action=\"" + HOME + "/index.php\"><div><span>Benvenuto " + TVRageSite.x(user)
                + "</span></div></form>";
        return Reply.text("text/html", "<html><head><title>ItalianSubs.net</title></head><body>" + box + content + "</body></html>");
    }

    private static Reply login(Request r) {
        Map<String, String> u = account(r.param("username"), r.param("passwd"));
        if (u == null) return page(null, "<p>Nome utente o password errati</p>");
        String id = UUID.randomUUID().toString();
        synchronized (sessions) {
            sessions.put(id, u.get("username"));
        }
        return page(u.get("username"), "<h2>Benvenuti</h2>").header("Set-Cookie", "itasa_session=" + id + "; Path=/");
    }

    // ---- the subtitle archive (remository)

    static Map<String, String> show(String itasa) {
        return TVRageSite.show("itasa", itasa);
    }

    private static Reply remository(Request r, String user) throws Exception {
        String func = r.param("func"), id = r.param("id");
        if (func == null) return page(user, files(latest(null), "Ultimi sottotitoli", true));
        if (func.equals("select")) {
            StringBuilder b = new StringBuilder("<table class=\"folders\">");
            for (Map<String, String> f : Data.table("itasa-folders.tsv"))
                if (f.get("parent").equals(id))
                    b.append("<tr><td><a href=\"").append(REMO).append("&amp;func=select&amp;id=").append(f.get("id")).append("\">")
                        .append(f.get("name")).append("</a></td></tr>");
            b.append("</table>");
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> s : Data.table("itasa-subtitles.tsv"))
                if (s.get("folder").equals(id)) list.add(s);
            if (list.isEmpty() && !b.toString().contains("<tr>") && show(id) == null) return null;
            return page(user, b + files(list, "", false));
        }
        Map<String, String> sub = null;
        for (Map<String, String> s : Data.table("itasa-subtitles.tsv"))
            if (s.get("id").equals(id)) sub = s;
        if (sub == null) return null;
        if (func.equals("fileinfo")) {
            String link = user == null ? HOME : REMO + "&amp;func=download&amp;id=" + id;
            return page(user, "<h2>" + TVRageSite.x(title(sub)) + "</h2><dl><dt><center><a href=\"" + link + "\">Download</a></center></dt>"
                + "<dd>" + date(sub) + "</dd></dl>");
        }
        if (func.equals("download")) {
            if (user == null) return Reply.redirect(HOME);
            Map<String, String> show = show(sub.get("itasa"));
            Map<String, String> e = Subtitles.episode(show, sub.get("season"), sub.get("episode"));
            String q = sub.get("quality").isEmpty() ? "" : "." + sub.get("quality").toLowerCase();
            String name = Subtitles.dotted(show.get("name")) + "." + Subtitles.sCode(e) + q + ".sub.itasa.srt";
            // The zip holds one subtitle made by Subtitles.srt from the episode's data and the
            // language "Italiano", not a translation done by the site's team.
            return Reply.bytes("application/zip", Subtitles.zip(Subtitles.one(name, Subtitles.srt(show, e, "Italiano"))))
                .header("Content-Disposition", "attachment; filename=\"" + Subtitles.dotted(title(sub)) + ".zip\"");
        }
        return null;
    }

    static String title(Map<String, String> sub) {
        return show(sub.get("itasa")).get("name") + " " + sub.get("season") + "x" + (sub.get("episode").length() == 1 ? "0" : "")
            + sub.get("episode");
    }

    /** "19 Sep 2025 21:15" */
    static String date(Map<String, String> sub) throws Exception {
        return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(sub.get("date")));
    }

    /** The subtitles of the shows given (all when null), newest first, at most 10. */
    private static List<Map<String, String>> latest(Set<String> shows) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> s : Data.table("itasa-subtitles.tsv"))
            if (shows == null || shows.contains(s.get("itasa"))) list.add(s);
        list.sort(Comparator.comparing((Map<String, String> s) -> s.get("date")).thenComparing(s -> s.get("id")).reversed());
        return list.subList(0, Math.min(10, list.size()));
    }

    /** The table of subtitles, oldest first, as the archive lists them; a list of several folders names their category. */
    private static String files(List<Map<String, String>> subs, String heading, boolean quality) throws Exception {
        List<Map<String, String>> list = new ArrayList<>(subs);
        list.sort(Comparator.comparing((Map<String, String> s) -> s.get("date")).thenComparing(s -> s.get("id")));
        StringBuilder b = new StringBuilder(heading.isEmpty() ? "" : "<h3>" + heading + "</h3>").append("<table class=\"files\">");
        for (Map<String, String> s : list)
            b.append("<tr><td><a href=\"").append(REMO).append("&amp;func=fileinfo&amp;id=").append(s.get("id")).append("\">")
                .append(TVRageSite.x(title(s) + (quality && !s.get("quality").isEmpty() ? " " + s.get("quality") : ""))).append("</a></td><td>").append(date(s)).append("</td></tr>");
        return b.append("</table>").toString();
    }

    // ---- MyItasa

    static Set<String> myShows(String user) {
        synchronized (myitasa) {
            return myitasa.computeIfAbsent(user, u -> {
                Set<String> set = new LinkedHashSet<>();
                for (String id : account(u, null).get("myitasa").split("\\|"))
                    if (!id.isEmpty()) set.add(id);
                return set;
            });
        }
    }

    private static String myItasa(String user) throws Exception {
        return "<table><tr><td>Feed RSS dei tuoi sottotitoli</td><td><a href=\"" + HOME + "/index.php?option=com_rsssub&amp;user="
            + user + "\">RSS</a></td></tr></table>" + files(latest(myShows(user)), "I sottotitoli di MyItasa", true);
    }

    private static Reply myItasaRss(String user) throws Exception {
        if (user == null || account(user, null) == null) return null;
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>MyItasa - ")
            .append(user).append("</title><link>").append(HOME).append("</link>\n");
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        for (Map<String, String> s : latest(myShows(user)))
            b.append("<item><title>").append(TVRageSite.x(title(s) + (s.get("quality").isEmpty() ? "" : " " + s.get("quality")))).append("</title><link>").append(REMO).append("&amp;func=fileinfo&amp;id=")
                .append(s.get("id")).append("</link><pubDate>").append(rfc.format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s.get("date"))))
                .append("</pubDate></item>\n");
        return Reply.text("text/xml", b.append("</channel></rss>\n").toString());
    }

    // ---- translations progress and blog

    private static Reply translations() {
        StringBuilder b = new StringBuilder("<html><body><table>");
        for (Map<String, String> t : Data.table("itasa-translations.tsv"))
            b.append("<tr><td><h2>").append(TVRageSite.x(show(t.get("itasa")).get("name"))).append(" ").append(t.get("code"))
                .append("</h2></td><td><table><tr><td><div>").append(t.get("status")).append("</div></td></tr></table></td></tr>");
        b.append("<tr><td><h2>Legenda</h2></td><td><table><tr><td><div>In traduzione</div></td><td><div>In revisione</div></td></tr></table></td></tr>");
        return Reply.text("text/html", b.append("</table></body></html>").toString());
    }

    /** The blog feed (feeds.feedburner.com/itasa-blog). */
    static Reply blog() throws Exception {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Il blog di ItaSA</title><link>")
            .append(HOME).append("</link><description>Il blog di ItalianSubs</description>\n");
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        // Posts come from itasa-blog.tsv in the file's order, not from the real blog, and each one
        // links to com_content with its position in the file counted from 1.
        List<Map<String, String>> posts = Data.table("itasa-blog.tsv");
        for (int i = 0; i < posts.size(); i++) {
            Map<String, String> p = posts.get(i);
            b.append("<item><title>").append(TVRageSite.x(p.get("title"))).append("</title><link>").append(HOME)
                .append("/index.php?option=com_content&amp;id=").append(i + 1).append("</link><description>").append(TVRageSite.x(p.get("text")))
                .append("</description><pubDate>").append(rfc.format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(p.get("date"))))
                .append("</pubDate></item>\n");
        }
        return Reply.text("text/xml", b.append("</channel></rss>\n").toString());
    }

    private static Reply blogPost(String id) {
        List<Map<String, String>> posts = Data.table("itasa-blog.tsv");
        int i = id == null || !id.matches("\\d+") ? 0 : Integer.parseInt(id);
        if (i < 1 || i > posts.size()) return null;
        Map<String, String> p = posts.get(i - 1);
        return page(null, "<h2>" + TVRageSite.x(p.get("title")) + "</h2><p>" + TVRageSite.x(p.get("text")) + "</p>");
    }

    // ---- the API

    private static Reply api(Request r) throws Exception {
        String p = r.path.replaceFirst("^/api/rest/", "");
        if (p.equals("users/login")) {
            Map<String, String> u = account(r.param("username"), r.param("password"));
            if (u == null) return xml("<error><message>Wrong username or password</message></error>");
            return xml("<data><user><id>" + u.get("id") + "</id><name>" + u.get("username") + "</name><authcode>" + u.get("authcode")
                + "</authcode><has_myitasa>" + u.get("has_myitasa") + "</has_myitasa></user></data>");
        }
        if (p.equals("shows")) {
            List<String> ids = new ArrayList<>();
            for (Map<String, String> s : Data.table("series-shows.tsv"))
                if (!s.get("itasa").equals("-1")) ids.add(s.get("itasa"));
            return shows(ids);
        }
        if (p.matches("shows/\\d+/folderThumb")) {
            if (show(p.split("/")[1]) == null) return null;
            return Reply.redirect(HOME + "/images/shows/" + p.split("/")[1] + ".png");
        }
        String user = null;
        for (Map<String, String> u : Data.table("itasa-users.tsv"))
            if (u.get("authcode").equals(r.param("authcode")) && u.get("has_myitasa").equals("1")) user = u.get("username");
        if (!p.startsWith("myitasa/")) return null;
        if (user == null) return xml("<error><message>Invalid authcode</message></error>");
        Set<String> mine = myShows(user);
        synchronized (myitasa) {
            if (p.equals("myitasa/shows")) return shows(new ArrayList<>(mine));
            String id = r.param("show_id");
            if (show(id) == null) return xml("<error><message>Show not found</message></error>");
            if (p.equals("myitasa/addShowToPref")) mine.add(id);
            else if (p.equals("myitasa/removeShowFromPref")) mine.remove(id);
            else return null;
            return shows(new ArrayList<>(mine));
        }
    }

    private static Reply shows(List<String> ids) {
        Collections.sort(ids);
        StringBuilder b = new StringBuilder("<data><shows>");
        for (String id : ids)
            b.append("<show><id>").append(id).append("</id><name>").append(TVRageSite.x(show(id).get("name"))).append("</name></show>");
        return xml(b.append("</shows></data>").toString());
    }

    private static Reply xml(String body) {
        return Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>" + body + "<status>success</status></root>");
    }

    /** A blank show thumbnail. */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
