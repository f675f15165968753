/*
 * Runs a Giant Bomb search for a name and lists each match with its name and release date in a
 * modal table dialog. A click stores the chosen match in the Games or Consoles table of games.db
 * and adds a matching node to the games tree. Console searches pass no platform, while game
 * searches may name the console to place the game under. The tree is then saved to games.dat and
 * the match's details are cached.
 */
package games;

import TorlaLia.CenteredColumn;
import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utilities.FeedManager;

/**
 * Searches Giant Bomb for a game or console, lets the user pick one match, stores it in games.db
 * and adds it to the games tree.
 */
public class GamesSearcher {

	/**
	 * A game found for a console that is in the tree goes under that console, else under the root.
	 */
	public void search(String gameName, String platform) throws Exception {
		choose(gameName, "game", platform);
	}

	void choose(String name, final String resourceType, final String platform) throws Exception {
		try {
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			final CachedXPathAPI cxp = new CachedXPathAPI();
			// A console type searches the platform resource; any other type searches games.
			Document doc = GameUtilities.search(name, resourceType.equals("console") ? "platform" : "game");
			final NodeList results = cxp.selectNodeList(doc, "/response/results/*");

			final JDialog dialog = new JDialog();
			dialog.setSize(400, 300);
			dialog.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 300) / 2);
			dialog.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/gameIMG/consoleNode.png")));
			dialog.setLayout(new BorderLayout());
			dialog.setResizable(false);
			dialog.setTitle(resourceType.equals("console") ? "Add console" : "Add game");
			dialog.setModal(true);

			NonEditableTableModel tableModel = new NonEditableTableModel();
			tableModel.addColumn("NAME");
			tableModel.addColumn("RELEASE");
			// Rows are added in result order, so a table row index is also the index of its node
			// in results.
			for (int i = 0; i < results.getLength(); i++) {
				tableModel.addRow(new Object[] { text(cxp, results.item(i), "name"),
						text(cxp, results.item(i), "original_release_date|release_date") });
			}

			final JTable table = new JTable();
			table.setModel(tableModel);
			table.setDefaultRenderer(Object.class, new CenteredColumn());
			table.getTableHeader().setReorderingAllowed(false);
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					try {
						// The modal picker is closed first, so it is gone before add shows any
						// message.
						dialog.dispose();
						Node n = results.item(table.rowAtPoint(e.getPoint()));
						add(text(cxp, n, "name"), text(cxp, n, "id"), resourceType, platform);
					} catch (Exception exc) {
						exc.printStackTrace();
						JOptionPane.showMessageDialog(null, exc.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			dialog.add(new JScrollPane(table));
			// Blocks until the dialog is closed, so the wait cursor stays until a match is picked
			// or the dialog is dismissed.
			dialog.setVisible(true);
		} finally {
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	void add(String name, String id, String resourceType, String platform) throws Exception {
		// Duplicates are found by id, not by name, so two matches sharing a name are both stored.
		String table = resourceType.equals("console") ? "Consoles" : "Games";
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db");
		try {
			PreparedStatement query = conn.prepareStatement("SELECT name FROM " + table + " WHERE id = ?");
			query.setString(1, id);
			ResultSet rs = query.executeQuery();
			boolean existing = rs.next();
			rs.close();
			query.close();
			if (existing) {
				JOptionPane.showMessageDialog(null, (resourceType.equals("console") ? "Console" : "Game") + " Already Existing");
				return;
			}
			// Paths start empty; for consoles they are set later in the console options dialog.
			query = conn.prepareStatement(resourceType.equals("console")
					? "INSERT INTO Consoles(name,id,folder,emulator,games,app) VALUES(?,?,'','','','')"
					: "INSERT INTO Games(name,id,folder,emulator,games) VALUES(?,?,'','','')");
			query.setString(1, name);
			query.setString(2, id);
			query.executeUpdate();
			query.close();
		} finally {
			conn.close();
		}

		GameNode root = (GameNode) GamesTab.model.getRoot();
		GameNode parent = root;
		Enumeration<TreeNode> nodes = root.breadthFirstEnumeration();
		// With no platform the loop is skipped and the node goes under the root. Otherwise the
		// parent is the first console node, in breadth-first order, whose label equals the
		// platform; if none matches, the root stays the parent.
		while (platform != null && nodes.hasMoreElements()) {
			GameNode nod = (GameNode) nodes.nextElement();
			if (nod.getResourceType().equals("console") && nod.getUserObject().toString().equals(platform)) {
				parent = nod;
				break;
			}
		}
		GameNode node = new GameNode(name);
		node.setId(id);
		node.setResourceType(resourceType);
		// Only consoles may hold children, which is what lets the tree accept drops onto them.
		node.setAllowsChildren(resourceType.equals("console"));
		GamesTab.model.insertNodeInto(node, parent, parent.getChildCount());
		TreePath path = new TreePath(node.getPath());
		GamesTab.gamesTree.setSelectionPath(path);
		GamesTab.gamesTree.scrollPathToVisible(path);
		FeedManager.saveFeeds(GamesTab.model, "games.dat");
		try {
			// caches the details, which also makes the GamesXML folder that Delete reads
			GameUtilities.getDocument(resourceType, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Selects the first text node matching the path under n and returns its value, or "" when
	 * nothing matches. The path may be a union such as a|b, and the parentheses keep it together
	 * before /text() is applied.
	 */
	static String text(CachedXPathAPI cxp, Node n, String path) throws Exception {
		Node t = cxp.selectSingleNode(n, "(" + path + ")/text()");
		return t == null ? "" : t.getNodeValue();
	}
}
