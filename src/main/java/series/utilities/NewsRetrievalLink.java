/*
 * Downloads a fixed page of news feeds, parses its HTML into a DOM with Tidy, and turns each link
 * in the post body into a News item with a normalised name and its URL. The list is cached in a
 * static field, and later calls return it without fetching again.
 */
package series.utilities;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import series.objects.News;

public class NewsRetrievalLink {

    // this object contains all specifications to retrieve serial's news
    // from Internet

    public static ArrayList<News> news = new ArrayList<News>();

    public static ArrayList<News> getNews() {
        try {
            // The fetch runs only while the list is empty, so a page with no matching links, or a
            // failure before any item was added, leads to a new fetch on the next call.
            if (news.size() == 0) {
                Tidy tidy = new Tidy();
                tidy.setInputEncoding("UTF8");
                tidy.setOutputEncoding("UTF8");
                tidy.setQuiet(true);
                tidy.setShowWarnings(false);
                tidy.setShowErrors(0);

                URL url = new URL(
                        "http://www.spoilertv.com/p/rss-and-twitter-feeds.html");
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                Document response;
                try {
                    // Only the connection step has a time limit; redirects are not followed, so a
                    // redirect response's own body is what gets parsed.
                    conn.setConnectTimeout(10000);
                    conn.setInstanceFollowRedirects(false);
                    conn.addRequestProperty("User-Agent", "Mozilla/4.76");
                    BufferedInputStream page = new BufferedInputStream(
                            conn.getInputStream());
                    try {
                        response = tidy.parseDOM(page, null);
                    } finally {
                        page.close();
                    }
                } finally {
                    conn.disconnect();
                }

                CachedXPathAPI cxp = new CachedXPathAPI();

                // Each anchor with text and an href is read on its own, so its text and href
                // stay paired.
                NodeList nameList = cxp.selectNodeList(response,
                        "//div[@class=\"post-body\"]//a[text() and @href]");

                for (int i = 0; i < nameList.getLength(); i++) {
                    String url2 = cxp.selectSingleNode(nameList.item(i), "@href")
                            .getNodeValue();
                    if (!url2.startsWith("http://www.twitter.com")
                            && !url2.startsWith("http://twitter.com")) {
                        News n = new News();
                        NodeList texts = cxp.selectNodeList(nameList.item(i), "text()");
                        String text = "";
                        // The anchor's text nodes are joined, then "- Spoilers" and all spaces are
                        // removed and the result lowercased: "Lost - Spoilers" becomes "lost".
                        for (int j = 0; j < texts.getLength(); j++) {
                            text += texts.item(j).getNodeValue();
                        }
                        String nome = text
                                .replace("- Spoilers", "").replaceAll(" ", "")
                                .toLowerCase();
                        n.setNome(nome);
                        n.setUrl(url2);
                        news.add(n);
                    }
                }
            }

            return news;

        } catch (Exception e) {
            // Any failure returns null rather than an empty list, so callers must check for it.
            e.printStackTrace();
            return null;
        }
    }

}
