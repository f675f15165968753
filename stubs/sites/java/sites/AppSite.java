package sites;

/** The program's own web site (app-site.example): the update page holding the latest version. */
public final class AppSite implements Site {
    public String[] hosts() {
        return new String[] {"app-site.example"};
    }

    public Reply answer(Request r) {
        if (r.path.equals("/"))
            return Reply.text("text/html", "<html><head><title>The program</title></head><body><h1>The program</h1>"
                    + "<p>Latest version:</p><div id=\"version\">" + Data.text("app-version.txt").trim() + "</div></body></html>");
        return null;
    }
}
