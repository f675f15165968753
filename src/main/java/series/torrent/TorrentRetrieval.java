/*
 * Builds the feed URL for a TV series from a provider name and downloads the torrent list through
 * FeedReader. getTorrents is the entry point: for each predefined provider it takes the caller's
 * URL override or derives one with getEZTVURL, getKarmorraURL or getIsoHuntURL. It then either
 * returns the feed as read or, for "Isohunt" with filtering on, keeps one item per episode key.
 * For "EZTV" a failed read is retried once with getEZTVTempURL. getKickMagnet stands apart: it
 * scrapes a magnet link from a page with the shared web client in TVSeriesTab.
 */
package series.torrent;

import Objects.Feed;
import Objects.NewsItems;

import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import core.UI;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import rss.FeedReader;

import series.TVSeriesTab;
import series.objects.SeedLeech;
import series.utilities.CodeFinder;

import utilities.Sorter;

public class TorrentRetrieval {
	
	/**
	 * Get list of torrent (returned as a rss feed object)
	 */
	public Feed getTorrents(String serial_name, String provider, String torrent, boolean filters, String torr1, String torr2, String torr3) throws Exception {
		Feed rss1 = new Feed();
		URL url_torrent = new URL("http:\\");
		FeedReader fr2 = new FeedReader();
		// No url provided: link to the provider is retrieved
		if (provider.equals("EZTV")) {
			// torr1, torr2 and torr3 are per-provider URL overrides: an empty string means the URL
			// is derived from serial_name, and a null one throws here.
			if (torr1.length() == 0) {
				url_torrent = getEZTVURL(serial_name);
			} else
				url_torrent = new URL(torr1);
		} else if (provider.equals("karmorra")) {
			if (torr2.length() == 0) {
				url_torrent = getKarmorraURL(serial_name);
			} else
				url_torrent = new URL(torr2);
		} else if (provider.equals("Isohunt")) {
			if (torr3.length() == 0) {
				url_torrent = getIsoHuntURL(serial_name);
			} else
				url_torrent = new URL(torr3);
		} else {
			// Provider is not predefined: the given url is used
			url_torrent = new URL(torrent);
		}	
		// Check smartfilters if enabled for specific provider
		if (filters && provider.equals("Isohunt") && UI.node.getBoolean("SmartTorrentFilter", true)) {
			rss1 = fr2.read(url_torrent, false, false);
			
			// Implement advanced filtering
			ArrayList<NewsItems> racc = new ArrayList<NewsItems>();
			ArrayList<NewsItems> racc2 = new ArrayList<NewsItems>();
			
			ArrayList<SeedLeech> elenco = new ArrayList<SeedLeech>();
			ArrayList<String> elencoTitoli = new ArrayList<String>();
			racc = rss1.getRaccolta();
			// Each item becomes a SeedLeech record with its seed and leecher counts, its key and
			// its position in racc, so the winning item can be fetched back from racc afterwards.
			for (NewsItems i : racc) {
				String title = i.getNewsTitle().toLowerCase();
				
				String desc = i.getNewsText();
				// Seeds are the text between "Seeds:" and the first "&nbsp;", so "Seeds: 12&nbsp;"
				// gives 12. A missing marker or a non-numeric count throws, and getTorrents fails.
				String seeds = desc.substring(desc.indexOf("Seeds:") + 6, desc.indexOf("&nbsp;")).trim();
				// Skips 16 characters from the start of the first "&nbsp;" so that the leechers
				// search starts after the seeds field.
				String desc2 = desc.substring(desc.indexOf("&nbsp;") + 16);
				// desc2 starts past the seeds field, so its first "&nbsp;" ends the leechers
				// count, e.g. "Leechers: 3&nbsp;" gives 3.
				String leechs = desc2.substring(desc2.indexOf("Leechers:") + 9, desc2.indexOf("&nbsp;")).trim();
				
				int ss = Integer.parseInt(seeds);
				int ll = Integer.parseInt(leechs);
				
				String code = CodeFinder.getCode(title);
				
				// Quality is part of the key, so each quality of an episode is kept apart: a title
				// with 720p but not web-dl turns code X into "X - 720p", and any web-dl title
				// gives "X - web-dl".
				if (title.contains("720p") && !title.contains("web-dl"))
					code+=" - 720p";
				if (title.contains("web-dl"))
					code+=" - web-dl";
				SeedLeech sl = new SeedLeech();
				sl.setSeeds(ss);
				sl.setLeechs(ll);
				sl.setCode(code);
				sl.setId(racc.indexOf(i));
				// Only items whose key is still empty are dropped, that is, items with neither an
				// episode code nor a quality suffix.
				if (code.length() != 0) {
					elenco.add(sl);
				
					elencoTitoli.add(code);
				}
			}
			elencoTitoli = Sorter.removeDuplicate(elencoTitoli);
			// For each distinct key the item with the most seeds wins. Because the test is >=, a
			// later item with an equal count replaces an earlier one, so seeds 5, 9, 9 pick the
			// third.
			for (String tit : elencoTitoli) {
				int maxSeeds = 0;
				int index = 0;
				for (SeedLeech sl : elenco) {
					if (tit.equals(sl.getCode()) && sl.getSeeds() >= maxSeeds) { 
						maxSeeds = sl.getSeeds();
						index = sl.getId();
					}
				}
				racc2.add(racc.get(index));
				
			}
			// racc2 is put in the natural order of NewsItems, then reversed so the returned feed
			// runs the other way.
			Collections.sort(racc2); // Sort ascending
			Collections.reverse(racc2); // Sort descending
			rss1.setRaccolta(racc2);
			
			return rss1;
		} else {
			if (provider.equals("EZTV")) {
				try {
					// Any exception from the first EZTV read triggers one retry on the alternate
					// URL, not only a missing feed; a failure on the retry propagates to the
					// caller.
					rss1 = fr2.read(url_torrent, false, false);
				} catch (Exception ex) {
					url_torrent = getEZTVTempURL(serial_name);
					rss1 = fr2.read(url_torrent, false, false);
				}
			} else {
				rss1 = fr2.read(url_torrent, false, false);
			}
			return rss1;	
		}
	}
	/**
	 * URL of the karmorra provider
	 */
	public URL getKarmorraURL(String serial_name) throws Exception {
		// Stays null and is returned as null when no option on the page matches serial_name.
		URL url_torrent = null;
		CachedXPathAPI cxp = new CachedXPathAPI();
		URL url = new URL("http://showrss.karmorra.info/?cs=feeds");
		BufferedInputStream page = new BufferedInputStream(url.openStream());
		Document response;
		// The stream is closed in finally, so it is released even when Tidy throws while parsing.
		try {
			Tidy tidy = new Tidy();
			tidy.setQuiet(true);
			tidy.setShowWarnings(false);
			tidy.setShowErrors(0);
			response = tidy.parseDOM(page, null);
		} finally {
			page.close();
		}
		NodeList nodes = cxp.selectNodeList(response, "//option/text()");
		for (int i = 0; i< nodes.getLength(); i++) {
			// Names are compared lowercased with every space removed, so "The Office" matches an
			// option reading "theoffice".
			if (nodes.item(i).getNodeValue().toLowerCase().replace(" ", "").equals(serial_name.toLowerCase().replace(" ", ""))) {
				// value attribute of the matching option element
				Node n = nodes.item(i).getParentNode().getAttributes().getNamedItem("value");
				url_torrent = new URL("http://showrss.karmorra.info/feeds/"+SmartTorrentFinder.escapeSpecialCharacters(n.getNodeValue())+".rss");
				break;
			}
		}
		return url_torrent;
	}
	
	/**
	 * Get URL for EZTV provider
	 */
	public URL getEZTVURL(String serial_name) throws Exception {
		URL url_torrent = null;
		String searched = serial_name;
		// Apostrophes and question marks are removed and spaces become '+', so "Grey's Anatomy"
		// becomes "Greys+Anatomy".
		searched = serial_name.replaceAll("'", "").replaceAll("\\?", "").replaceAll(" ", "+");
		String url_string = "http://www.ezrss.it/search/index.php?simple&show_name="+searched+"&mode=rss";
		// The exact-name flag is added only for one-word names, i.e. names with no space.
		if (!serial_name.contains(" "))
			url_string+="&show_name_exact=true";
		url_torrent = new URL(url_string);
		return url_torrent;
	}
	
	public URL getEZTVTempURL(String serial_name) throws Exception {
		URL url_torrent = null;
		String searched = serial_name;
		// A leading "The " is moved to the end, then the name is lowercased with spaces encoded as
		// %20, so "The Office" becomes "office,%20the".
		if (serial_name.startsWith("The ")) 
			serial_name = serial_name.substring(4, serial_name.length())+", The";
		searched = serial_name.replaceAll("'", "").replaceAll("\\?", "").replaceAll(" ", "%20").toLowerCase();
		String url_string = "http://eztv.ptain.info/cgi-bin/eztv.pl?&name="+searched;
		url_torrent = new URL(url_string);
		return url_torrent;
	}	
	
	public URL getIsoHuntURL(String serial_name) throws Exception {
		// Question marks are stripped first, then the name goes through
		// SmartTorrentFinder.escapeSpecialCharacters into the feed path.
		URL url_torrent = new URL("http://isohunt.com/js/rss/"+SmartTorrentFinder.escapeSpecialCharacters(serial_name.replaceAll("\\?", ""))+"?iht=3&noSL");
		return url_torrent;
	}
	
	public static String getKickMagnet(String url) {
		try {

			// This turns JavaScript off on the client shared through TVSeriesTab, so it stays off
			// for any later user of that client.
			TVSeriesTab.webClient.setJavaScriptEnabled(false);
			HtmlPage page = TVSeriesTab.webClient.getPage(url);
		
			List<?> nameList = page.getByXPath("//a[@title=\"Magnet link\"]/@href");
			
			String link = "";
			// get magnet hyperlink
			for (DomNode node : (List<DomNode>) nameList) {
				link = node.getTextContent();
			}
			return link;
		} catch (Exception e) {
			e.printStackTrace();		
			return ""; 
		}
	}
}
