/*
 * Tests the Series tab through its tree popup menus, the magic code dialog, backup and restore
 * through XML files, a series page with image download, and the Serial Monitor, against serial.db
 * and serial.dat. Class setup starts the sites server, removes serial.dat, empties TVSerial,
 * switches off the automatic preferences, sets the Classic tree mode and puts the tab bar in a
 * showing window when it is not already in one. Answers to input dialogs are queued in Gui.answers
 * before the action that asks for them, file choosers are answered with Gui.choose and messages
 * are awaited with Gui.shown. Series rows are inserted with ADD, whose two parameters are the name
 * and the alias.
 */
package series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sites.Gui.rows;
import static sites.Gui.sql;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Objects.FeedNode;
import core.UI;
import series.objects.SerialBrowser;
import series.utilities.SerialBackup;
import series.utilities.SerialRestore;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

/** The Series tab, its root menu, backup and restore, a series page and the Serial Monitor. */
public class SeriesTabTest {
	static SitesServer server;
	static JFrame frame = new JFrame();

	/**
	 * The literal values must stay in step with the column list in TVSeriesTab.fields; the first
	 * parameter is the name and the second the alias.
	 */
	static final String ADD = "INSERT INTO TVSerial(" + TVSeriesTab.fields + ") VALUES(?,'','-1','','Itasa','EZTV','','yes','/tmp','1','1','31001','','','260101','','1','ongoing','','','','',0,'','1','','','','NONE',?,'Subtitles and torrents','1')";

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		new File(UI.programFolder + "serial.dat").delete();
		// The table is created when missing and then emptied, so each run starts without series.
		sql("serial.db", TVSeriesTab.tableCreation, "DELETE FROM TVSerial");
		// Automatic downloading and start-up behaviour are switched off, so only what the tests do
		// changes the database.
		UI.node.putBoolean("AutoDownloaderOn", false);
		UI.node.putBoolean("StartTV", false);
		UI.node.put("SeriesTreeMode", "Classic");
		Gui.answerDialogs(false);
		// the tree must be showing for its menus: the tab bar goes into a frame unless the program's window holds it
		SwingUtilities.invokeAndWait(() -> {
			if (SwingUtilities.getWindowAncestor(UI.tabbedBar) == null || !SwingUtilities.getWindowAncestor(UI.tabbedBar).isShowing()) {
				frame.add(UI.tabbedBar);
				frame.setSize(400, 600);
				frame.setVisible(true);
			}
		});
	}

	@AfterClass
	public static void stop() {
		// The server is stopped through TestSites, and the frame is disposed whether or not it was
		// shown.
		TestSites.stop(server);
		frame.dispose();
	}

	/**
	 * Counts the tab bar's tabs whose tooltip is "Series"; tests use it to see whether building
	 * the tab again added a duplicate and whether they must build one themselves.
	 */
	static int seriesTabs() {
		int n = 0;
		for (int i = 0; i < UI.tabbedBar.getTabCount(); i++)
			if ("Series".equals(UI.tabbedBar.getToolTipTextAt(i))) n++;
		return n;
	}

	/** Right click on the tree row of name, then a click on the menu item text. */
	static void menu(String name, String text) throws Exception {
		// A right-press marked as a popup trigger is dispatched on the event thread on every row
		// whose label equals the name.
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < TVSeriesTab.seriesTree.getRowCount(); r++)
				if (TVSeriesTab.seriesTree.getPathForRow(r).getLastPathComponent().toString().equals(name)) {
					Rectangle b = TVSeriesTab.seriesTree.getRowBounds(r);
					TVSeriesTab.seriesTree.dispatchEvent(new MouseEvent(TVSeriesTab.seriesTree, MouseEvent.MOUSE_PRESSED, 0,
						InputEvent.BUTTON3_DOWN_MASK, b.x + 3, b.y + 3, 1, true, MouseEvent.BUTTON3));
				}
		});
		JMenuItem item = Gui.waitFor(() -> Gui.menuItem(text));
		// The item is clicked later on the event thread, so the test thread is not blocked if the
		// action opens a dialog.
		SwingUtilities.invokeLater(item::doClick);
	}

	@Test
	public void tabBuiltAgainAndAddNewItemFillsEveryColumn() throws Exception {
		// The tab is built, its Series tabs are removed and it is built again; only one tab and
		// one tree popup listener may be left after that.
		SwingUtilities.invokeAndWait(() -> new TVSeriesTab().run());
		for (int i = 0; i < UI.tabbedBar.getTabCount(); i++)
			if ("Series".equals(UI.tabbedBar.getToolTipTextAt(i))) UI.tabbedBar.removeTabAt(i);
		SwingUtilities.invokeAndWait(() -> new TVSeriesTab().run());
		assertEquals(1, seriesTabs());
		int popups = 0;
		for (java.awt.event.MouseListener l : TVSeriesTab.seriesTree.getMouseListeners())
			if (l instanceof TVSeriesTab.TreePopupListener2) popups++;
		assertEquals(1, popups);
		SwingUtilities.invokeAndWait(() -> UI.tabbedBar.setSelectedIndex(UI.tabbedBar.getTabCount() - 1));

		// Queued first, so the name dialog opened by "Add new item" takes it.
		Gui.answers.add("Copper Valley");
		menu("Series", "Add new item");
		Gui.waitFor(() -> rows("serial.db", "SELECT name FROM TVSerial").contains("Copper Valley"));
		// A new item gets the panels text, a quality of NONE, an alias equal to its name, an empty
		// download filter and a view count of 0.
		assertEquals("[Subtitles and torrents, NONE, Copper Valley, , 0]",
			rows("serial.db", "SELECT panels||', '||quality||', '||alias||', '||downloadFilter||', '||viewcount FROM TVSerial WHERE name='Copper Valley'").toString());
	}

	@Test
	public void deletingAFolderKeepsTheFolderAndSeriesInsideIt() throws Exception {
		// The tab is built only when none exists, and the finally block removes it only in that
		// case.
		boolean built = seriesTabs() == 0;
		if (built) SwingUtilities.invokeAndWait(() -> new TVSeriesTab().run());
		FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();
		FeedNode outer = new FeedNode("Outer"), inner = new FeedNode("Inner"), series = new FeedNode("Quiet Bay");
		// The inner node is marked as a series by not allowing children, and the root is expanded
		// so that the Outer row exists for the menu.
		series.setAllowsChildren(false);
		inner.add(series);
		outer.add(inner);
		SwingUtilities.invokeAndWait(() -> {
			TVSeriesTab.model.insertNodeInto(outer, root, root.getChildCount());
			TVSeriesTab.seriesTree.expandPath(new TreePath(root.getPath()));
		});
		try {
			menu("Outer", "Delete folder");
			Gui.waitFor(() -> outer.getParent() == null);
			// After the delete, Inner is the root's last child; it is still a folder and still
			// holds Quiet Bay.
			FeedNode moved = (FeedNode) root.getLastChild();
			assertEquals("Inner", moved.toString());
			assertTrue(moved.getAllowsChildren());
			assertEquals("[Quiet Bay]", Collections.list(moved.children()).toString());
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				// Removes Inner, the node the delete moved to the root.
				TVSeriesTab.model.removeNodeFromParent((FeedNode) root.getLastChild());
				if (built) UI.tabbedBar.removeTabAt(UI.tabbedBar.getTabCount() - 1);
			});
		}
	}

	@Test
	public void deletingASeriesTogetherWithAFolderSavesTheTree() throws Exception {
		boolean built = seriesTabs() == 0;
		if (built) SwingUtilities.invokeAndWait(() -> new TVSeriesTab().run());
		// The per-series tables are created so that the delete finds them next to the TVSerial
		// row.
		sql("serial.db", "CREATE TABLE IF NOT EXISTS `Quiet BaySERIES`(torrent,date)", "CREATE TABLE IF NOT EXISTS `Quiet BaySUBS`(sub,date)");
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				java.sql.PreparedStatement p = c.prepareStatement(ADD)) {
			p.setString(1, "Quiet Bay");
			p.setString(2, "Quiet Bay");
			p.executeUpdate();
		}
		FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();
		FeedNode series = new FeedNode("Quiet Bay"), folder = new FeedNode("Shelf");
		series.setAllowsChildren(false);
		SwingUtilities.invokeAndWait(() -> {
			TVSeriesTab.model.insertNodeInto(series, root, root.getChildCount());
			TVSeriesTab.model.insertNodeInto(folder, root, root.getChildCount());
			// Saved before the delete, so serial.dat holds Quiet Bay and the test can see it
			// dropped.
			utilities.FeedManager.saveFeeds(TVSeriesTab.model, "serial.dat");
			TVSeriesTab.seriesTree.expandPath(new TreePath(root.getPath()));
			// Both the series and the folder are selected when Delete series is chosen.
			TVSeriesTab.seriesTree.setSelectionPaths(new TreePath[] {new TreePath(series.getPath()), new TreePath(folder.getPath())});
		});
		try {
			menu("Quiet Bay", "Delete series");
			Gui.waitFor(() -> series.getParent() == null && !rows("serial.db", "SELECT name FROM TVSerial").contains("Quiet Bay"));
			Gui.waitFor(() -> { // a read while Delete rewrites the file gives null
				javax.swing.tree.DefaultTreeModel saved = utilities.FeedManager.loadFeeds("serial.dat");
				return saved != null && !Collections.list(((FeedNode) saved.getRoot()).children()).toString().contains("Quiet Bay");
			});
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				if (series.getParent() != null) TVSeriesTab.model.removeNodeFromParent(series);
				if (folder.getParent() != null) TVSeriesTab.model.removeNodeFromParent(folder);
				if (built) UI.tabbedBar.removeTabAt(UI.tabbedBar.getTabCount() - 1);
			});
		}
	}

	@Test
	public void magicCodeThatIsNotBase64IsNotAValidCode() throws Exception {
		int tabs = UI.tabbedPane.getTabCount();
		// Opens the add-series tab as a new tab at index tabs, the count taken before.
		new SerialAdding(null, new JButton()).actionPerformed(null);
		Gui.waitFor(() -> UI.tabbedPane.getTabCount() > tabs);
		// "hello world" is queued as the answer to the magic code prompt and must be refused.
		Gui.answers.add("hello world");
		JButton magic = Gui.find((java.awt.Container) UI.tabbedPane.getComponentAt(tabs), JButton.class, "Add series from magic code");
		SwingUtilities.invokeLater(magic::doClick);
		Gui.shown("not a valid code!");
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void restoreReplacesTheSeriesWithTheBackup() throws Exception {
		// Old ShowSERIES exists in the database but has no row in the backup.
		sql("serial.db", "DELETE FROM TVSerial", "CREATE TABLE IF NOT EXISTS `Old ShowSERIES`(torrent,date)");
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				java.sql.PreparedStatement p = c.prepareStatement(ADD)) {
			for (String n : new String[] {"Night Harbor", "Station Nine"}) {
				p.setString(1, n);
				p.setString(2, n);
				p.executeUpdate();
			}
		}
		File backup = new File(UI.programFolder, "seriesbackup");
		// The backup runs on its own thread because it waits for the file chooser that Gui.choose
		// answers; the file is written with ".xml" added to the chosen path.
		new Thread(() -> new SerialBackup(TVSeriesTab.model).doBackup()).start();
		Gui.choose(backup);
		Gui.shown("exported");
		// The database is changed after the backup, with Station Nine removed and Old Show added,
		// so the restore has to bring back exactly the backed-up series.
		sql("serial.db", "DELETE FROM TVSerial WHERE name='Station Nine'", "INSERT INTO TVSerial(name) VALUES('Old Show')");
		new Thread(() -> new SerialRestore().doRestore()).start();
		Gui.choose(new File(backup.getPath() + ".xml"));
		Gui.shown("2 series imported");
		assertEquals("[Night Harbor, Station Nine]", rows("serial.db", "SELECT name FROM TVSerial ORDER BY name").toString());
		// Restoring recreates the series table of Station Nine and removes the table of Old Show,
		// which was not in the backup.
		assertTrue(rows("serial.db", "SELECT name FROM sqlite_master").contains("Station NineSERIES"));
		assertTrue(!rows("serial.db", "SELECT name FROM sqlite_master").contains("Old ShowSERIES"));
	}

	@Test
	public void backupOfASeriesWithoutAliasIsComplete() throws Exception {
		sql("serial.db", "DELETE FROM TVSerial");
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				java.sql.PreparedStatement p = c.prepareStatement(ADD)) {
			p.setString(1, "Night Harbor");
			// The alias is stored as null.
			p.setString(2, null);
			p.executeUpdate();
		}
		File backup = new File(UI.programFolder, "aliasbackup");
		// Cleared so that the first message shown after the backup is the one checked.
		Gui.shown.clear();
		new Thread(() -> new SerialBackup(TVSeriesTab.model).doBackup()).start();
		Gui.choose(backup);
		assertEquals("series succesfully exported", Gui.waitFor(() -> Gui.shown.isEmpty() ? null : Gui.shown.get(0)));
		sql("serial.db", "DELETE FROM TVSerial");
		new Thread(() -> new SerialRestore().doRestore()).start();
		Gui.choose(new File(backup.getPath() + ".xml"));
		Gui.shown("1 series imported");
		// After the restore the series has its name as its alias.
		assertEquals("[Night Harbor|Night Harbor]", rows("serial.db", "SELECT name, alias FROM TVSerial").toString());
	}

	@Test
	public void seriesPageAndSerialMonitor() throws Exception {
		sql("serial.db", "DELETE FROM TVSerial", "CREATE TABLE IF NOT EXISTS `Night HarborSERIES`(torrent,date)", "CREATE TABLE IF NOT EXISTS `Night HarborSUBS`(sub,date)");
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				java.sql.PreparedStatement p = c.prepareStatement(ADD)) {
			p.setString(1, "Night Harbor");
			p.setString(2, "Night Harbor");
			p.executeUpdate();
		}
		// The page is built from the TVDB overview; it has loaded once one of its editor panes
		// shows "RATINGS".
		UI.node.put("SeriesOverview", "TVDB");
		int tabs = UI.tabbedPane.getTabCount();
		SwingUtilities.invokeAndWait(() -> new SerialLoading("Night Harbor").run());
		assertEquals("Night Harbor", UI.tabbedPane.getTitleAt(tabs));
		Component page = UI.tabbedPane.getComponentAt(tabs);
		Gui.waitFor(() -> {
			for (JEditorPane e : Gui.all((java.awt.Container) page, JEditorPane.class))
				if (e.getText().contains("RATINGS")) return true;
			return null;
		});
		// Opening the page raises the view count from 0 to 1.
		Gui.waitFor(() -> rows("serial.db", "SELECT viewcount FROM TVSerial").equals(List.of("1")));

		// Images page, download to the series folder: a picked image is stored, one the page did not offer is not
		File images = new File(UI.programFolder, "Night Harbor/_Images");
		// The series folder is deleted first, so listing _Images after the download shows only the
		// files this test stored.
		FileUtils.deleteDirectory(images.getParentFile());
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				java.sql.PreparedStatement p = c.prepareStatement("UPDATE TVSerial SET subfolder=?")) {
			// The series folder is set to the parent of _Images, and the images go into _Images
			// under it.
			p.setString(1, images.getParent());
			p.executeUpdate();
		}
		UI.node.putBoolean("SerialBrowser_imgDown", true);
		// The tab pane is shown in a 900 by 600 window so that the page's buttons and images take
		// clicks.
		JFrame window = Gui.show(UI.tabbedPane, 900, 600);
		try {
			SerialBrowser browser = Gui.all((java.awt.Container) page, SerialBrowser.class).get(0);
			SwingUtilities.invokeAndWait(() -> Gui.find(browser, JButton.class, "Images").doClick());
			JEditorPane view = Gui.find(browser, JEditorPane.class, null);
			Gui.waitFor(() -> view.getText().contains("getImage"));
			// Navigates to an image address given through the getImage command; it is not on the
			// page, and the listing below shows that it was not stored.
			SwingUtilities.invokeAndWait(() -> browser.navigate("command://getImage&"
				+ URLEncoder.encode("http://www.thetvdb.com/banners/graphical/260101-g.jpg", StandardCharsets.UTF_8) + "&"));
			// a click on the first image of the page
			SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
			Gui.waitFor(() -> new File(images, "260101-1.jpg").exists());
			Gui.shown("Image downloaded to series folder");
			// The sorted listing holds only the clicked image, 260101-1.jpg.
			assertEquals("[260101-1.jpg]", new TreeSet<>(List.of(images.list())).toString());
		} finally {
			UI.node.remove("SerialBrowser_imgDown");
			window.dispose();
		}

		// Builds the Serial Monitor as the last tab on the event thread.
		SwingUtilities.invokeAndWait(() -> new SerialMonitor().loadTab(false, 0));
		assertEquals("SERIAL MONITOR", UI.tabbedPane.getTitleAt(UI.tabbedPane.getTabCount() - 1));
		List<String> status = new ArrayList<>();
		// Reads the name and the status from the first row of each table with more than four
		// columns whose fourth column is "LAST AIRED".
		for (JTable t : Gui.all((java.awt.Container) UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1), JTable.class))
			if (t.getColumnCount() > 4 && "LAST AIRED".equals(t.getColumnName(3)))
				status.add(t.getValueAt(0, 0) + " " + t.getValueAt(0, 1));
		assertEquals("[Night Harbor ongoing]", status.toString());
	}
}
