/*
 * Streams an RSS document with StAX and builds a Feed whose items are NewsItemTorrent objects.
 * While an item element is open, each known child element fills one field of the current item;
 * before the first item, only the feed title is taken. An item joins the list at its closing tag,
 * and the list is stored in the Feed once the stream ends.
 */
package series.torrent;

import Objects.Feed;
import Objects.NewsItemTorrent;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a torrent search feed (RSS) into Feed.getRaccolta2(): per item title, link, date,
 * description, the torrent link (enclosure url, kept as image link), size in bytes, seeds and
 * leechers.
 */
public class CustomFeedReader {

	public Feed read(URL url, boolean b1, boolean b2) throws Exception {
		Feed rss = new Feed();
		ArrayList<NewsItemTorrent> Raccolta = new ArrayList<NewsItemTorrent>();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are not resolved, so the parser never opens another document named by
		// the feed.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		java.net.URLConnection c = url.openConnection();
		// The timeout covers only the connection; reading waits as long as the server takes.
		c.setConnectTimeout(10000);
		InputStream in = c.getInputStream();
		try {
		XMLStreamReader parser = factory.createXMLStreamReader(in);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		NewsItemTorrent item = null;
		while (parser.hasNext()) {
			int event = parser.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				String name = parser.getLocalName();
				if (name.equals("item")) {
					item = new NewsItemTorrent();
					// The ID equals the item's position in the list, because the item is added at
					// its own closing tag before the next one starts.
					item.setID(Raccolta.size());
				} else if (item == null) {
					// Only the first title outside any item becomes the feed title; if it is
					// empty, the next one is taken.
					if (name.equals("title") && rss.getFeed_title().length() == 0) rss.setFeed_title(parser.getElementText());
				} else if (name.equals("title")) {
					item.setNewsTitle(parser.getElementText().trim());
				} else if (name.equals("link")) {
					item.setNewsLink(parser.getElementText().trim());
				} else if (name.equals("pubDate")) {
					// Dates must have the RFC 822 form with English day and month names; a
					// ParseException ends the whole read, and no feed is returned.
					item.setPubDate(sdf.parse(parser.getElementText().trim()));
				} else if (name.equals("description")) {
					item.setNewsText(parser.getElementText());
				} else if (name.equals("enclosure")) {
					// The torrent address comes from the url attribute of enclosure, not from
					// element text, and is kept as the image link.
					item.setImageLink(parser.getAttributeValue(null, "url"));
				} else if (name.equals("size")) {
					item.setFilesize(parser.getElementText().trim());
				} else if (name.equals("seeders")) {
					item.setSeeds(parser.getElementText().trim());
				} else if (name.equals("leechers")) {
					item.setLeeches(parser.getElementText().trim());
				}
			} else if (event == XMLStreamConstants.END_ELEMENT && parser.getLocalName().equals("item")) {
				// A closing item tag is the only end event acted on; other closing tags are
				// ignored.
				Raccolta.add(item);
				item = null;
			}
		}
		parser.close();
		} finally {
			// The stream is closed even when parsing throws, since closing a StAX reader does not
			// close its input.
			in.close();
		}
		rss.setRaccolta2(Raccolta);
		return rss;
	}
}
