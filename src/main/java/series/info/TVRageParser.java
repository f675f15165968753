package series.info;

import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import core.UI;
import series.objects.Episode;
import series.objects.Series;

/**
 * Series data from services.tvrage.com: search, show info and episode lists, cached in SeriesXML
 * as <urlid>_TVRageInfo.xml and <urlid>_TVRageEpisodes.xml.
 */
public class TVRageParser {

	/**
	 * The show info ("TVRageInfo", root Showinfo) or episode list ("TVRageEpisodes", root Show) of
	 * a series, downloaded with up to the given attempts.
	 */
	public static Document getDocument(String urlid, int attempts, String type, boolean refresh) throws Exception {
		String feed = type.equals("TVRageEpisodes") ? "episode_list" : "showinfo";
		return TVDBParser.getCachedDocument("http://services.tvrage.com/feeds/" + feed + ".php?sid=" + urlid, urlid + "_" + type + ".xml", refresh, attempts);
	}

	/**
	 * Episodes of a series of the tree as "1x05" codes, specials last as "0x01"...; an empty list
	 * when unavailable.
	 */
	public ArrayList<Episode> getEpisodeList(String seriesName, boolean refresh) {
		ArrayList<Episode> list = new ArrayList<Episode>();
		try {
			String urlid = TVDBParser.getColumn("urlid", seriesName);
			if (urlid.equals(""))
				return list;
			Document doc = getDocument(urlid, 3, "TVRageEpisodes", refresh);
			CachedXPathAPI cxp = new CachedXPathAPI();
			NodeList nodes = cxp.selectNodeList(doc, "/Show/Episodelist/Season/episode | /Show/Episodelist/Special/episode");
			int specials = 0;
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				Episode ep = new Episode();
				if (n.getParentNode().getNodeName().equals("Special")) {
					specials++;
					ep.setIdNumber("0x" + (specials < 10 ? "0" : "") + specials);
					ep.setSpecial(true);
				} else {
					ep.setIdNumber(code(((org.w3c.dom.Element) n.getParentNode()).getAttribute("no"), TVDBParser.text(cxp, n, "seasonnum")));
				}
				ep.setEpisodeName(TVDBParser.text(cxp, n, "title"));
				ep.setAirdate(TVDBParser.text(cxp, n, "airdate"));
				ep.setLink(TVDBParser.text(cxp, n, "link"));
				ep.setScreen(TVDBParser.text(cxp, n, "screencap"));
				ep.setDescription(TVDBParser.text(cxp, n, "summary"));
				ep.setRating(TVDBParser.text(cxp, n, "rating"));
				list.add(ep);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The absolute number (epnum) of the episode with that code ("1x05" or "01x05"), or "" when the
	 * list has no such episode.
	 */
	public static String getAbsoluteNumber(String code, String urlid, boolean refresh) throws Exception {
		Document doc = getDocument(urlid, 3, "TVRageEpisodes", refresh);
		CachedXPathAPI cxp = new CachedXPathAPI();
		NodeList nodes = cxp.selectNodeList(doc, "/Show/Episodelist/Season/episode");
		String[] c = code.split("x");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (code(((org.w3c.dom.Element) n.getParentNode()).getAttribute("no"), TVDBParser.text(cxp, n, "seasonnum")).equals(code(c[0], c[1])))
				return TVDBParser.text(cxp, n, "epnum");
		}
		return "";
	}

	/**
	 * [0] the TVRage id of the series with that name (the first result when no name matches, "" when
	 * none), [1] its status, "ongoing" or "ended".
	 */
	public static ArrayList<String> getSeriesIDStatus(String name, String itasaId) throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<Series> found = getSeries(name);
		Series s = found.isEmpty() ? new Series() : found.get(0);
		for (Series f : found) {
			if (f.getName().equalsIgnoreCase(name)) {
				s = f;
				break;
			}
		}
		ids.add(s.getId());
		ids.add(s.getStatus().equals("") ? "ongoing" : s.getStatus());
		return ids;
	}

	/**
	 * The series a TVRage search by name finds, with id, name, year and status.
	 */
	public static ArrayList<Series> getSeries(String name) throws Exception {
		ArrayList<Series> list = new ArrayList<Series>();
		Document doc = TVDBParser.parse(new URL("http://services.tvrage.com/feeds/search.php?show=" + URLEncoder.encode(name, "UTF-8")).openStream());
		CachedXPathAPI cxp = new CachedXPathAPI();
		NodeList nodes = cxp.selectNodeList(doc, "/Results/show");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			Series s = new Series();
			s.setId(TVDBParser.text(cxp, n, "showid"));
			s.setName(TVDBParser.text(cxp, n, "name"));
			s.setYear(TVDBParser.text(cxp, n, "started"));
			s.setStatus(status(TVDBParser.text(cxp, n, "status")));
			list.add(s);
		}
		return list;
	}

	/**
	 * Reads again the show info of every series with a TVRage id and stores its status.
	 */
	public static void updateStatus() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		try {
			ArrayList<String[]> rows = new ArrayList<String[]>();
			ResultSet res = conn.createStatement().executeQuery("SELECT name,urlid FROM TVSerial WHERE urlid <> ''");
			while (res.next())
				rows.add(new String[] { res.getString(1), res.getString(2) });
			res.close();
			CachedXPathAPI cxp = new CachedXPathAPI();
			for (String[] row : rows) {
				try {
					Document doc = getDocument(row[1], 3, "TVRageInfo", true);
					PreparedStatement stat = conn.prepareStatement("UPDATE TVSerial SET status=? WHERE name=?");
					stat.setString(1, status(TVDBParser.text(cxp, doc.getDocumentElement(), "status")));
					stat.setString(2, row[0]);
					stat.executeUpdate();
					stat.close();
				} catch (Exception e) {
					System.out.println("(TVRageParser) cannot update the status of " + row[0] + ": " + e.getMessage());
				}
			}
		} finally {
			conn.close();
		}
	}

	// "01","5" gives "1x05"
	private static String code(String season, String number) {
		int e = Integer.parseInt(number.trim());
		return Integer.parseInt(season.trim()) + "x" + (e < 10 ? "0" : "") + e;
	}

	private static String status(String s) {
		return s.toLowerCase().contains("ended") ? "ended" : "ongoing";
	}
}
