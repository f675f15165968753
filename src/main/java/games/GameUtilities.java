/*
 * Static helpers that read console rows from games.db and fetch Giant Bomb search results and
 * detail documents as XML. The XML is parsed with a builder that does not load external entities
 * or DTDs. Detail documents are written to the GamesXML folder on first use and read from there
 * afterwards.
 */
package games;

import core.UI;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

import utilities.Sorter;

/**
 * Reads the Consoles table and the Giant Bomb web service.
 */
public class GameUtilities {

	static final String api = "http://www.giantbomb.com/api/";

	/**
	 * Every console of the Consoles table, by name; missing paths are "".
	 */
	public static ArrayList<GameObject> getConsoles() throws Exception {
		ArrayList<GameObject> consoles = new ArrayList<GameObject>();
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db");
		try {
			Statement query = conn.createStatement();
			ResultSet rs = query.executeQuery("SELECT name,id,folder,emulator,app FROM Consoles ORDER BY name");
			while (rs.next()) {
				GameObject go = new GameObject();
				go.setName(rs.getString("name"));
				go.setType("console");
				go.setId(value(rs.getString("id")));
				go.setFolder(value(rs.getString("folder")));
				go.setEmulator(value(rs.getString("emulator")));
				go.setApp(value(rs.getString("app")));
				consoles.add(go);
			}
			rs.close();
			query.close();
		} finally {
			conn.close();
		}
		return consoles;
	}

	/**
	 * Maps a NULL column to "", so callers can put the result straight into text fields.
	 */
	static String value(String s) {
		return s == null ? "" : s;
	}

	public static void sortTree(GameNode root) {
		Sorter.sortTree(root);
	}

	/**
	 * Giant Bomb search for games ("game") or consoles ("platform").
	 */
	static Document search(String name, String resources) throws Exception {
		// The query is URL-encoded as UTF-8, so a name like "Mario Kart" is sent as Mario+Kart.
		InputStream in = new URL(api + "search/?api_key=" + UI.giantbombID + "&format=xml&resources=" + resources
				+ "&query=" + URLEncoder.encode(name, "UTF-8")).openStream();
		try {
			return builder().parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The details of a game or console, cached as GamesXML/<resourceType>_<id>.xml.
	 */
	static Document getDocument(String resourceType, String id) throws Exception {
		File file = new File(UI.programFolder + "GamesXML/" + resourceType + "_" + id + ".xml");
		// Only a missing file triggers a download; an existing file is used as it is, with no
		// check of its age.
		if (!file.exists()) {
			// Console ids are looked up under the platform resource and any other type under the
			// game resource, each with its own fixed prefix before the id.
			String resource = resourceType.equals("console") ? "platform/3045-" : "game/3030-";
			InputStream in = new URL(api + resource + id + "/?api_key=" + UI.giantbombID + "&format=xml").openStream();
			byte[] answer;
			try {
				answer = IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
			// The whole response is read before the file is written, so a failed download leaves
			// no file; writeByteArrayToFile also creates the GamesXML folder if needed.
			FileUtils.writeByteArrayToFile(file, answer);
		}
		return builder().parse(file);
	}

	/**
	 * Makes a new builder on each call; the three features keep the parser from fetching external
	 * entities or external DTDs named in the response.
	 */
	static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return domFactory.newDocumentBuilder();
	}
}
