/*
 * Finds the Giant Bomb id stored for a game or console name in games.db and reads its details
 * document, either cached on disk or downloaded. It then shows the details as an HTML page in a
 * new tab of the main window and selects that tab. The wait cursor is set for the whole run and
 * reset in finally. Any failure, such as an unknown name or a response without a named result,
 * ends in an error dialog instead of a tab.
 */
package games;

import core.UI;

import java.awt.Cursor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Opens a tab, titled with the game's or console's name, that shows its Giant Bomb details.
 */
public class GameLoading {

	String name = "";
	String resourceType = "";

	public GameLoading(String name, String resourceType) {
		this.name = name;
		this.resourceType = resourceType;
	}

	public void run() {
		try {
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			String id = null;
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db");
			try {
				// Only the table name is built from text: it is Consoles for "console" and Games
				// for any other type, while the name itself goes in as a parameter.
				PreparedStatement query = conn.prepareStatement("SELECT id FROM " + (resourceType.equals("console") ? "Consoles" : "Games") + " WHERE name = ?");
				query.setString(1, name);
				ResultSet rs = query.executeQuery();
				if (rs.next()) {
					id = rs.getString(1);
				}
				rs.close();
				query.close();
			} finally {
				conn.close();
			}
			if (id == null) {
				throw new Exception(name + " not found in database");
			}

			Document doc = GameUtilities.getDocument(resourceType, id);
			CachedXPathAPI cxp = new CachedXPathAPI();
			// Takes the results element only if it has a name child, so an empty or error response
			// leads to the not available message.
			Node n = cxp.selectSingleNode(doc, "/response/results[name]");
			if (n == null) {
				throw new Exception(name + " not available");
			}
			StringBuilder html = new StringBuilder("<html><body>");
			String image = GamesSearcher.text(cxp, n, "image/medium_url");
			if (image.length() != 0) {
				html.append("<img align=\"left\" src=\"").append(image).append("\"/>");
			}
			html.append("<h2><a href=\"").append(GamesSearcher.text(cxp, n, "site_detail_url")).append("\">")
					.append(GamesSearcher.text(cxp, n, "name")).append("</a></h2>");
			html.append("<p><i>").append(GamesSearcher.text(cxp, n, "deck")).append("</i></p>");
			// The union matches whichever date element exists; when both exist the text helper
			// takes the first in document order.
			html.append("<p><b>RELEASE: </b>").append(GamesSearcher.text(cxp, n, "original_release_date|release_date")).append("</p>");
			String[][] lists = { { "PLATFORMS", "platforms/*" }, { "DEVELOPERS", "developers/*" },
					{ "PUBLISHERS", "publishers/*" }, { "GENRES", "genres/*" }, { "COMPANY", "company" } };
			// Each non-empty list becomes one paragraph of its items' name texts joined by commas,
			// for example two genres as "Action, Shooter"; lists with no items are left out.
			for (String[] list : lists) {
				NodeList items = cxp.selectNodeList(n, list[1]);
				if (items.getLength() != 0) {
					html.append("<p><b>").append(list[0]).append(": </b>");
					for (int i = 0; i < items.getLength(); i++) {
						html.append(i == 0 ? "" : ", ").append(GamesSearcher.text(cxp, items.item(i), "name"));
					}
					html.append("</p>");
				}
			}
			html.append(GamesSearcher.text(cxp, n, "description")).append("</body></html>");

			JEditorPane page = new JEditorPane("text/html", html.toString());
			page.setEditable(false);
			page.setCaretPosition(0);
			UI.tabbedPane.addTab(name, new ImageIcon(getClass().getResource("/gameIMG/consoleNode.png")), new JScrollPane(page));
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error while loading " + name + ": " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		} finally {
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
}
