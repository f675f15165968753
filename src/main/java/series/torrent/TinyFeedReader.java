/*
 * Downloads an RSS or Atom feed over HTTP and streams it with StAX, collecting each item's or
 * entry's title, link and date into NewsItems stored on the rss field. read() opens the connection
 * with 10-second timeouts and keeps it in httpcon, and end() uses that connection to disconnect,
 * so end() works only after read() has opened one. end() also sets the end flag, after which a
 * failed connection makes read() return null instead of throwing. Parse errors are tolerated up to
 * a limit, and reading stops early on any other exception while keeping the items gathered so far.
 */
package series.torrent;

import Objects.Feed;
import Objects.NewsItems;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TinyFeedReader {

	/**
	 * The same Feed object is filled and returned by each read, until end() sets it to null.
	 */
	Feed rss = new Feed();
	HttpURLConnection httpcon;
	/**
	 * The first connection failure sets this and throws; later failures, or any after end(),
	 * return null instead.
	 */
	boolean end = false;

	public Feed read(final URL url)throws Exception {
		ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Turns off external entity support so entities declared in the document are not fetched.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		InputStream in = null;
		boolean item = false;
		boolean feed_title = true;
		boolean image = false;
		// An item with no link element keeps this default value.
		String newsLink = "http://";
		String newsTitle = "";
		Date pubDate = null;

		ArrayList<String> errors = new ArrayList<String>();
		int err = 0;

		try {
			httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setConnectTimeout(10000);
			httpcon.setReadTimeout(10000);

			in = httpcon.getInputStream();
		} catch (Exception e) {
			if (!end) {
				end = true;
				throw new Exception("Connection error");
			} else {
				return null;
			}
		}

		final XMLStreamReader parser = factory.createXMLStreamReader(in);
		while (true) {
			// Defaults to SPACE so that a failed next() matches none of the branches below.
			int event = XMLStreamConstants.SPACE;
			try {
				try {
					event = parser.next();
				} catch (XMLStreamException e) {
					errors.add(e.getMessage());
					event = XMLStreamConstants.SPACE;
					err++;
					// give up after too many parse errors, keeping what was read so far
					if (err == 10) {
						// err counts failures over the whole document, not in a row, so the tenth
						// one anywhere stops reading.
						throw new Exception();
					}
				}

				if (event == XMLStreamConstants.END_DOCUMENT) {
					parser.close();
					in.close();
					break;
				}
				if (event == XMLStreamConstants.START_ELEMENT) {
					// Resetting the fields at each item or entry start keeps values from the
					// previous one from carrying over.
					if (parser.getLocalName().equals("item")
							|| parser.getLocalName().equals("entry")) {
						item = true;
						newsLink = "http://";
						newsTitle = "";
						pubDate = null;
					}

					if (parser.getLocalName().equals("title") && !image) {
						if (item) {
							try {
								// Titles with the "media" prefix are skipped; a null prefix throws
								// here, and the catch then reads the element text as the title.
								if(!parser.getPrefix().equals("media"))
								{
									newsTitle = parser.getElementText();
								}
							} catch (Exception e) {
								newsTitle = parser.getElementText();
							}

						} else if (feed_title) {
							// The first title outside any item becomes the feed title, and later
							// ones are ignored.
							rss.setFeed_title(parser.getElementText());
							feed_title = false;
						}
					}

					if (item && parser.getLocalName().equals("link")) {
						try {
							// Atom-style links carry the URL in the href attribute; when there is
							// no such attribute, the element text is used as the link.
							String href = parser.getAttributeValue(null, "href");
							String rel = parser.getAttributeValue(null, "rel");
							if (href != null) {
								// other links of the entry (enclosure, self, replies) are not its page
								if (rel == null || rel.equals("alternate"))
									newsLink = href;
							} else {
								newsLink = parser.getElementText();
							}
						} catch (Exception e) {
							newsLink = parser.getElementText();
						}
					}

					if (parser.getLocalName().equals("pubDate")
							|| parser.getLocalName().equals("published")
							|| parser.getLocalName().equals("date")|| parser.getLocalName().equals("lastBuildDate")) {
						// Dates are tried first in the RFC 822 form and then as ISO-8601 with an
						// offset; if both fail, the exception reaches the outer catch and reading
						// stops.
						final String pattern = "EEE, d MMM yyyy HH:mm:ss Z";
						final SimpleDateFormat sdf = new SimpleDateFormat(pattern,
								Locale.ENGLISH);
						final String dateText = parser.getElementText().trim();
						try {
							pubDate = sdf.parse(dateText);
						} catch (ParseException pe) {
							pubDate = Date.from(OffsetDateTime.parse(dateText).toInstant());
						}
					}
				}
				if (event == XMLStreamConstants.END_ELEMENT) {
					if (parser.getLocalName().equals("image")) {
						image = false;
					}

					// Each closing item or entry adds one NewsItems with whatever title, link and
					// date were seen since it opened.
					if (parser.getLocalName().equals("item")
							|| parser.getLocalName().equals("entry")) {
						NewsItems notizia = new NewsItems();
						notizia.setNewsLink(newsLink);
						notizia.setNewsTitle(newsTitle);
						notizia.setPubDate(pubDate);
						Raccolta.add(notizia);
						item = false;
					}
				}
			} catch (Exception e) {
				errors.add("Reading interrupted: " + e.getMessage());
				try {
					parser.close();
					in.close();
				} catch (Exception closeError) {
				}
				break;
			}

		}
		rss.setRaccolta(Raccolta);

		return rss;

	}

	/**
	 * Marks the reader ended, closes the HTTP connection and drops the feed, so a later read
	 * starts with a null rss.
	 */
	public void end() {
		end = true;
		httpcon.disconnect();

		rss = null;
	}

}
