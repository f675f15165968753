package series.info;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import core.UI;
import series.TVSeriesTab;
import series.objects.Episode;

/**
 * Series data from www.thetvdb.com: series search and the full series record with its episodes,
 * cached in SeriesXML as <id>_<lang>.xml.
 */
public class TVDBParser {

	/**
	 * The full record (/Data/Series and /Data/Episode) of a series in the given language.
	 */
	public static Document getDocument(String tvdbId, String lang, boolean refresh) throws Exception {
		return getCachedDocument("http://thetvdb.com/api/" + UI.tvdbkey + "/series/" + tvdbId + "/all/" + lang + ".xml", tvdbId + "_" + lang + ".xml", refresh, 1);
	}

	/**
	 * Episodes of a TVDB series, specials (season 0) as "0x01"; an empty list when unavailable.
	 */
	public ArrayList<Episode> getTVDBEpisodes(String tvdbId, String lang) {
		ArrayList<Episode> list = new ArrayList<Episode>();
		try {
			if (tvdbId == null || tvdbId.equals(""))
				return list;
			Document doc = getDocument(tvdbId, lang, false);
			CachedXPathAPI cxp = new CachedXPathAPI();
			NodeList nodes = cxp.selectNodeList(doc, "/Data/Episode");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				int season = Integer.parseInt(text(cxp, n, "SeasonNumber"));
				int number = Integer.parseInt(text(cxp, n, "EpisodeNumber"));
				Episode ep = new Episode();
				ep.setIdNumber(season + "x" + (number < 10 ? "0" : "") + number);
				ep.setSpecial(season == 0);
				ep.setEpisodeName(text(cxp, n, "EpisodeName"));
				ep.setAirdate(text(cxp, n, "FirstAired"));
				ep.setDescription(text(cxp, n, "Overview"));
				if (!text(cxp, n, "filename").equals(""))
					ep.setScreen("http://www.thetvdb.com/banners/" + text(cxp, n, "filename"));
				ep.setLink("http://www.thetvdb.com/?tab=episode&seriesid=" + tvdbId + "&id=" + text(cxp, n, "id"));
				ep.setDirector(names(text(cxp, n, "Director")));
				ep.setGuestStars(names(text(cxp, n, "GuestStars")));
				ep.setWriter(names(text(cxp, n, "Writer")));
				ep.setRating(text(cxp, n, "Rating"));
				list.add(ep);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Episodes of a series of the tree, in the renamer's language.
	 */
	public ArrayList<Episode> getEpisodeList(String seriesName) {
		return getTVDBEpisodes(getColumn("tvdbcode", seriesName), UI.node.get("SeriesInfoLanguageRenamer", "en"));
	}

	/**
	 * The TVDB id of the series with that name (and first-aired year, when given); the first result
	 * when no name matches. Throws when the search finds nothing.
	 */
	public static String getSeriesID(String name, String idserial, String year) throws Exception {
		Document doc = parse(new URL("http://thetvdb.com/api/GetSeries.php?seriesname=" + URLEncoder.encode(name, "UTF-8")).openStream());
		CachedXPathAPI cxp = new CachedXPathAPI();
		NodeList nodes = cxp.selectNodeList(doc, "/Data/Series");
		if (nodes.getLength() == 0)
			throw new Exception("Series not found on TVDB: " + name);
		String id = text(cxp, nodes.item(0), "seriesid");
		for (int i = nodes.getLength() - 1; i >= 0; i--) {
			Node n = nodes.item(i);
			if (text(cxp, n, "SeriesName").equalsIgnoreCase(name) && (year == null || year.equals("") || text(cxp, n, "FirstAired").startsWith(year)))
				id = text(cxp, n, "seriesid");
		}
		return id;
	}

	static String text(CachedXPathAPI cxp, Node n, String child) throws Exception {
		Node c = cxp.selectSingleNode(n, child);
		return c == null ? "" : c.getTextContent().trim();
	}

	// "|Ann Bee|Carl Dee|" becomes "Ann Bee, Carl Dee"
	private static String names(String s) {
		return s.replaceAll("^\\||\\|$", "").replace("|", ", ");
	}

	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		try {
			return builder.parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The XML at url, kept as SeriesXML/fileName and downloaded again when refresh is asked or the
	 * copy is older than TVSeriesTab.cacheTime; the old copy stays in use when that download fails.
	 */
	static Document getCachedDocument(String url, String fileName, boolean refresh, int attempts) throws Exception {
		File folder = new File(UI.programFolder + "SeriesXML");
		if (!folder.exists())
			folder.mkdirs();
		File file = new File(folder, fileName);
		if (file.exists() && !refresh && new Date().getTime() - file.lastModified() <= TVSeriesTab.cacheTime)
			return parse(new FileInputStream(file));
		Exception error = null;
		for (int i = 0; i < Math.max(attempts, 1); i++) {
			try {
				Document doc = parse(new URL(url).openStream());
				FileOutputStream out = new FileOutputStream(file);
				try {
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
				} finally {
					out.close();
				}
				return doc;
			} catch (Exception e) {
				error = e;
			}
		}
		if (file.exists())
			return parse(new FileInputStream(file));
		throw error;
	}

	/**
	 * A TVSerial column of the named series, or "" when there is none.
	 */
	static String getColumn(String column, String seriesName) {
		try {
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			try {
				PreparedStatement query = conn.prepareStatement("SELECT " + column + " FROM TVSerial WHERE name = ?");
				query.setString(1, seriesName);
				ResultSet res = query.executeQuery();
				String value = res.next() ? res.getString(1) : null;
				return value == null ? "" : value;
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
