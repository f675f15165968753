package sites;

/** Pages the program only opens in its browser: a plain page naming what was asked. */
public final class BrowserPagesSite implements Site {
    public String[] hosts() {
        return new String[] {"www.google.com", "en.wikipedia.org", "www.imdb.com", "www.youtube.com",
            "www.tvrage.com", "eztv.it", "twitter.com", "www.twitter.com", "forum.divxmania.it", "www.project.example"};
    }

    public Reply answer(Request r) {
        String what = r.url().replace("&", "&amp;").replace("<", "&lt;");
        return Reply.text("text/html", "<html><head><title>" + r.host + "</title></head><body><h1>" + r.host
                + "</h1><p>You asked for " + what + "</p></body></html>");
    }
}
