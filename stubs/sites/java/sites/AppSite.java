package sites;

/** The program's own web site (app-site.example): the update page holding the latest version, and the download page. */
public final class AppSite implements Site {
    public String[] hosts() {
        return new String[] {"app-site.example"};
    }

    public Reply answer(Request r) {
        String version = Data.text("app-version.txt").trim();
        if (r.path.equals("/"))
            return Reply.text("text/html", "<html><head><title>The program</title></head><body><h1>The program</h1>"
                    + "<p>Latest version:</p><div id=\"version\">" + version + "</div>"
                    + "<p><a href=\"/files/\">Download</a></p></body></html>");
        if (r.path.equals("/files/"))
            return Reply.text("text/html", "<html><head><title>Downloads</title></head><body>"
                    + "<h1>Version " + version + "</h1><p>program-" + version + ".zip</p></body></html>");
        return null;
    }
}
