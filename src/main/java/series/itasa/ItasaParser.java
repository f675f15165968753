package series.itasa;

import core.UI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import series.objects.Series;

/**
 * Reads the Itasa API (https://api.italiansubs.net/api/rest/): the list of the site's shows, the
 * shows of the user's MyItasa, and keeps the series marked "Sync with MyItasa" in MyItasa.
 */
public class ItasaParser {

	static final String API = "https://api.italiansubs.net/api/rest/";

	/**
	 * Opens the URL with a browser User-Agent; n counts the attempts already made, a failed
	 * connection is tried again up to three attempts in all.
	 */
	public static InputStream getStreamWithUserAgent(String url, int n) throws Exception {
		try {
			URLConnection c = new URL(url).openConnection();
			c.setRequestProperty("User-Agent", "Mozilla/4.76");
			c.setConnectTimeout(10000);
			return c.getInputStream();
		} catch (java.io.IOException e) {
			if (n >= 2) throw e;
			return getStreamWithUserAgent(url, n + 1);
		}
	}

	/**
	 * All the Itasa shows. The list is kept in {programFolder}/itasaSeries.xml and downloaded again
	 * when refresh is true or when no list is kept; with markNew, the shows the kept list lacked
	 * are marked new.
	 */
	public static ArrayList<Series> getItasaSeries(boolean markNew, boolean refresh) throws Exception {
		File kept = new File(UI.programFolder + "itasaSeries.xml");
		ArrayList<String> old = new ArrayList<String>();
		if (kept.exists()) {
			ArrayList<Series> list = readShows(FileUtils.openInputStream(kept));
			if (!refresh) return list;
			for (Series s : list) old.add(s.getId());
		}
		InputStream in = getStreamWithUserAgent(API + "shows?apikey=YOUR_API_KEY", 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		try {
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
		}
		byte[] xml = out.toByteArray();
		ArrayList<Series> list = readShows(new java.io.ByteArrayInputStream(xml));
		if (markNew && kept.exists()) {
			for (Series s : list) s.setIs_new(!old.contains(s.getId()));
		}
		FileUtils.writeByteArrayToFile(kept, xml);
		return list;
	}

	/**
	 * The shows in the MyItasa of the user the Itasa credentials name.
	 */
	public static ArrayList<Series> getMyitasaSeries() throws Exception {
		User us = Logger.doLogin();
		if (us == null || !us.isMyitasa()) throw new Exception("User not registered to MyItasa");
		return readShows(getStreamWithUserAgent(API + "myitasa/shows?authcode=" + us.getAuthcode() + "&apikey=YOUR_API_KEY", 0));
	}

	/**
	 * The Itasa id of the show with that name (case ignored), "-1" when Itasa has none.
	 */
	public static String getItasaID(String serial_name) throws Exception {
		for (Series s : getItasaSeries(true, false)) {
			if (s.getName().equalsIgnoreCase(serial_name)) return s.getId();
		}
		return "-1";
	}

	/**
	 * Adds to MyItasa every series marked "Sync with MyItasa" that has an Itasa id and is not
	 * there yet, and tells how many were added.
	 */
	public static void synchronize() throws Exception {
		ArrayList<String> mine = new ArrayList<String>();
		for (Series s : getMyitasaSeries()) mine.add(s.getId());
		User us = Logger.doLogin();
		int added = 0;
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		try {
			PreparedStatement stat = conn.prepareStatement("SELECT id FROM TVSerial WHERE itasaSync = 1");
			ResultSet res = stat.executeQuery();
			while (res.next()) {
				String id = res.getString(1);
				if (id == null || id.length() == 0 || id.equals("-1") || mine.contains(id)) continue;
				getStreamWithUserAgent(API + "myitasa/addShowToPref?show_id=" + id + "&authcode=" + us.getAuthcode() + "&apikey=YOUR_API_KEY", 0).close();
				mine.add(id);
				added++;
			}
			res.close();
			stat.close();
		} finally {
			conn.close();
		}
		JOptionPane.showMessageDialog(null, added + " series added to MyItasa", "MyItasa", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Reads /root/data/shows/show (id, name) of an API answer.
	 */
	static ArrayList<Series> readShows(InputStream in) throws Exception {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc;
		try {
			doc = builder.parse(in);
		} finally {
			in.close();
		}
		ArrayList<Series> list = new ArrayList<Series>();
		NodeList shows = XPathAPI.selectNodeList(doc, "/root/data/shows/show");
		for (int i = 0; i < shows.getLength(); i++) {
			Node show = shows.item(i);
			Series s = new Series();
			s.setId(XPathAPI.selectSingleNode(show, "id/text()").getNodeValue());
			s.setName(XPathAPI.selectSingleNode(show, "name/text()").getNodeValue());
			list.add(s);
		}
		return list;
	}
}
