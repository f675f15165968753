/*
 * Streams an RSS or Atom document from a URL with StAX and fills one Feed with its channel data
 * and a list of NewsItems. A start tag of item or entry opens the current item and its end tag
 * files it; while no item is open, end tags set channel fields instead. The text of an element is
 * gathered between tags and cleared at every start and end tag, so a parent sees only the text
 * after its last child. end() aborts a running read, and read then returns null.
 */
package rss;

import Objects.Feed;
import Objects.NewsItems;

import TorlaLia.LoadingBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Streams an RSS or Atom feed into a Feed: channel title, link, logo and date, and for each item
 * or entry its title, link, text, date, author, categories and enclosed image. Items get their
 * position in the feed as ID. Parse problems are kept in the feed's errors.
 */
public class FeedReader {

	Feed rss = new Feed();
	URLConnection httpcon;
	/**
	 * Set by end(): the reading stops and read returns null.
	 */
	boolean end = false;
	LoadingBar caricamento;

	/**
	 * parseDate tries these in order and the first that parses wins; "2008-06-03" fails every
	 * pattern before the last.
	 */
	static final String[] DATE_PATTERNS = { "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z",
			"EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd" };

	/**
	 * bar: shows a loading dialog with a stop button while reading. file: the URL is a local file.
	 */
	public Feed read(final URL url, boolean bar, boolean file) throws Exception {
		ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
		ArrayList<String> errors = new ArrayList<String>();
		rss.setUrl(url);
		rss.setFeed_address(url.toString());
		rss.setErrors(errors);
		if (bar) {
			caricamento = new LoadingBar(this, "Loading feed", 300, 100);
			caricamento.setText(url.toString());
		}
		InputStream in = null;
		try {
			httpcon = url.openConnection();
			// Only network URLs get timeouts; a local file is opened without them.
			if (!file) {
				httpcon.setConnectTimeout(10000);
				httpcon.setReadTimeout(20000);
			}
			in = httpcon.getInputStream();
		} catch (Exception e) {
			if (caricamento != null)
				caricamento.invisible();
			// A failure caused by end() counts as a cancel, so no exception is thrown.
			if (end)
				return null;
			throw new Exception("Connection error: " + e.getMessage());
		}

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// With external entities off, the feed cannot pull in other files or URLs. Coalescing
		// delivers each text run as one event.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);

		NewsItems notizia = null;
		boolean image = false;
		boolean author = false;
		StringBuilder text = new StringBuilder();
		try {
			XMLStreamReader parser = factory.createXMLStreamReader(in);
			while (parser.hasNext() && !end) {
				int event = parser.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					String name = parser.getLocalName();
					text.setLength(0);
					if (name.equals("item") || name.equals("entry")) {
						notizia = new NewsItems();
						// IDs follow document order: the first item gets 0 and the second gets 1.
						notizia.setID(Raccolta.size());
						notizia.setSourceDesk("");
					} else if (name.equals("image") && notizia == null) {
						image = true;
					} else if (name.equals("author")) {
						author = true;
					} else if (name.equals("link") && parser.getAttributeValue(null, "href") != null) {
						// Atom link: the alternate (or only) link is the page of the entry or feed
						String rel = parser.getAttributeValue(null, "rel");
						String href = parser.getAttributeValue(null, "href");
						if (rel == null || rel.equals("alternate")) {
							if (notizia != null)
								notizia.setNewsLink(href);
							else
								rss.setFeed_sourceLink(href);
						} else if (rel.equals("enclosure") && notizia != null) {
							notizia.setImageLink(href);
						}
					} else if (notizia != null && (name.equals("enclosure") || name.equals("content")
							|| name.equals("thumbnail")) && parser.getAttributeValue(null, "url") != null) {
						// An enclosure always wins; content or thumbnail only fill an empty link.
						// With thumbnail then enclosure, or enclosure then thumbnail, the
						// enclosure URL is kept.
						if (name.equals("enclosure") || notizia.getImageLink().equals(""))
							notizia.setImageLink(parser.getAttributeValue(null, "url"));
					} else if (notizia != null && name.equals("category") && parser.getAttributeValue(null, "term") != null) {
						notizia.getCategories().add(parser.getAttributeValue(null, "term"));
					}
				} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
					text.append(parser.getText());
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					String name = parser.getLocalName();
					String prefix = parser.getPrefix();
					String value = text.toString().trim();
					if (name.equals("item") || name.equals("entry")) {
						Raccolta.add(notizia);
						notizia = null;
					} else if (name.equals("image")) {
						image = false;
					} else if (image) {
						if (name.equals("url"))
							rss.setLogo_link(value);
					} else if (name.equals("author")) {
						// In an Atom author, the text was cleared at </name>, so value is empty
						// here and the name set from the name child stays. A plain RSS
						// <author>text</author> sets the desk here.
						author = false;
						if (notizia != null && value.length() > 0)
							notizia.setSourceDesk(value);
					} else if (notizia == null) {
						if (name.equals("title") && rss.getFeed_title().equals(""))
							rss.setFeed_title(value);
						else if (name.equals("link") && value.length() > 0)
							rss.setFeed_sourceLink(value);
						else if (name.equals("description") || name.equals("subtitle"))
							rss.setFeed_description(value);
						else if ((name.equals("logo") || name.equals("icon")) && rss.getLogo_link().equals(""))
							rss.setLogo_link(value);
						else if (name.equals("lastBuildDate") || name.equals("pubDate") || name.equals("updated")) {
							Date d = parseDate(value, errors);
							if (d != null)
								rss.setFeed_pubDate(d);
						}
					} else if (name.equals("title") && !"media".equals(prefix)) {
						notizia.setNewsTitle(value);
					} else if (name.equals("link") && value.length() > 0) {
						notizia.setNewsLink(value);
					} else if (name.equals("description") || name.equals("summary") || name.equals("encoded")
							|| (name.equals("content") && !"media".equals(prefix))) {
						// The text is kept untrimmed, with its markup. Description or summary fill
						// it only while it is null; encoded or non-media content always replaces
						// it.
						if (notizia.getNewsText() == null || name.equals("encoded") || name.equals("content"))
							notizia.setNewsText(text.toString());
					} else if (name.equals("pubDate") || name.equals("published") || name.equals("date")
							|| (name.equals("updated") && notizia.getPubDate() == null)) {
						notizia.setPubDate(parseDate(value, errors));
					} else if (name.equals("creator") || (author && name.equals("name"))) {
						notizia.setSourceDesk(value);
					} else if (name.equals("category") && value.length() > 0) {
						notizia.getCategories().add(value);
					}
					text.setLength(0);
				}
			}
			parser.close();
		} catch (Exception e) {
			// The items closed before the error stay in the feed, which is still returned.
			if (!end)
				errors.add("Reading interrupted: " + e.getMessage());
		} finally {
			// in is set here, since a failed getInputStream has already returned or thrown.
			in.close();
			if (caricamento != null)
				caricamento.invisible();
		}
		if (end)
			return null;
		rss.setRaccolta(Raccolta);
		return rss;
	}

	/**
	 * RFC 822 dates of RSS and ISO 8601 dates of Atom; an unknown form gives null and an error.
	 */
	static Date parseDate(String value, ArrayList<String> errors) {
		for (String pattern : DATE_PATTERNS) {
			try {
				return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value);
			} catch (Exception e) {
			}
		}
		errors.add("Unparseable date: \"" + value + "\"");
		return null;
	}

	/**
	 * Stops the reading: the connection is dropped and read returns null.
	 */
	public void end() {
		end = true;
		// Only an HTTP connection is dropped. For a file, the loop stops at its next event check.
		if (httpcon instanceof HttpURLConnection)
			((HttpURLConnection) httpcon).disconnect();
	}

}
