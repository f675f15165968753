/*
 * Tests the ITASA tab, the Itasa logins, the MyItasa sync and the Itasa series list against the
 * local sites server. The class setup deletes the cached itasaSeries.xml, resets the Itasa tables
 * of serial.db, writes a login into UI.node and clears Logger.user. Tests that set the password
 * key to 'wrong' restore it in a finally block, because the other tests read the same node. The
 * tab test walks the split panes of the newest tab and reads the blog, latest subtitles, MyItasa,
 * forum and translation tables in turn.
 */
package series.itasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sites.Gui.all;
import static sites.Gui.find;
import static sites.Gui.click;
import static sites.Gui.rows;
import static sites.Gui.sql;
import static sites.Gui.waitFor;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Objects.FeedNode;
import core.UI;
import series.TVSeriesTab;
import series.objects.Series;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

/** The ITASA tab, the Itasa logins and the Itasa lists of the series jobs, against the sites server. */
public class ItasaTest {
	static SitesServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		// Deleted so the series list is fetched from the server instead of a file from an earlier
		// run.
		new File(UI.programFolder + "itasaSeries.xml").delete();
		// ItasaSubtitles is recreated empty, so the subtitle stored by the MyItasa click is the
		// only row read back.
		sql("serial.db", TVSeriesTab.tableCreation, "DELETE FROM TVSerial", "DROP TABLE IF EXISTS ItasaBlog",
			"DROP TABLE IF EXISTS ItasaSubtitles", "create table ItasaSubtitles(sub,date,unique(sub,date))");
		UI.node.put("ItasaUSER", "mario");
		UI.node.put("ItasaPSW", "rossi");
		// Clearing the cached user means the first Itasa call has to log in.
		Logger.user = null;
		Gui.answerDialogs(false);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}


	/**
	 * Column c of every row as stored, without toString, so string lists compare directly.
	 */
	static List<Object> column(JTable t, int c) {
		List<Object> l = new ArrayList<>();
		for (int r = 0; r < t.getRowCount(); r++) l.add(t.getValueAt(r, c));
		return l;
	}

	@Test
	public void itasaTabListsBlogSubtitlesMyItasaAndTranslations() throws Exception {
		// Cookies cleared and the label set to Logged Off, so the MyItasa button below must log in
		// before isLogged can be true.
		TVSeriesTab.webClient.getCookieManager().clearCookies();
		TVSeriesTab.logger.logged.setToolTipText("Logged Off");
		FeedNode root = new FeedNode("Series");
		// Two leaf series; every MyItasa title checked below must begin with one of these names.
		for (String n : new String[] {"Night Harbor", "Moorland Post"}) {
			FeedNode leaf = new FeedNode(n);
			leaf.setAllowsChildren(false);
			root.add(leaf);
		}
		// Built on the event thread and added as the last tab; its right side is a split pane,
		// blog on the left and subtitles on the right.
		SwingUtilities.invokeAndWait(() -> new ItasaTab(new DefaultTreeModel(root)).run());
		JSplitPane tab = (JSplitPane) UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1);
		JSplitPane bottom = (JSplitPane) tab.getRightComponent();

		// waitFor is given a lookup that yields null until the left side holds a table.
		JTable blog = waitFor(() -> bottom.getLeftComponent() == null ? null : all((Container) bottom.getLeftComponent(), JTable.class).stream().findFirst().orElse(null));
		assertEquals("Nuovi traduttori cercasi", blog.getValueAt(0, 0));
		// Clicking row 1 stores that news item in ItasaBlog.
		click(blog, 1, 0);
		assertEquals(List.of("MyItasa: nuove funzioni"), rows("serial.db", "SELECT news FROM ItasaBlog"));

		// the latest subtitles of the site, newest first
		JTable latest = waitFor(() -> bottom.getRightComponent() == null ? null : all((Container) bottom.getRightComponent(), JTable.class).stream().findFirst().orElse(null));
		assertEquals(10, latest.getRowCount());
		assertEquals("Moorland Post 2x02 720p", latest.getValueAt(0, 0));
		assertEquals("14 Dec 2026 21:20", latest.getValueAt(0, 1));

		Container right = (java.awt.Container) bottom.getRightComponent();
		// Buttons are found by icon name; each click replaces the table on the right, so get(0)
		// reads the new one.
		SwingUtilities.invokeAndWait(() -> find(right, JButton.class, "mysub.png").doClick());
		JTable mine = all(right, JTable.class).get(0);
		assertTrue(TVSeriesTab.logger.isLogged());
		for (Object title : column(mine, 0))
			assertTrue(title.toString(), title.toString().startsWith("Night Harbor") || title.toString().startsWith("Moorland Post"));
		click(mine, 0, 0);
		// The clicked title becomes the only row of ItasaSubtitles.
		assertEquals(List.of(mine.getValueAt(0, 0).toString()), rows("serial.db", "SELECT sub FROM ItasaSubtitles"));

		SwingUtilities.invokeAndWait(() -> find(right, JButton.class, "myforum.png").doClick());
		JTable rss = all(right, JTable.class).get(0);
		// The forum feed must list the same titles as MyItasa, in the same order.
		assertEquals(column(mine, 0), column(rss, 0));

		SwingUtilities.invokeAndWait(() -> find(right, JButton.class, "translationsstatus.png").doClick());
		JTable progress = all(right, JTable.class).get(0);
		assertEquals(List.of("Night Harbor 2x03", "Moorland Post 2x01", "Moorland Post 2x02"), column(progress, 0));
		// Progress values are strings in column 1, one per translation row.
		assertEquals(List.of("45", "100", "0"), column(progress, 1));
	}

	@Test
	public void synchronizeAddsTheSyncedSeriesToMyItasa() throws Exception {
		// Only The Glass Kingdom has itasaSync 1: the message must count one series added, and
		// MyItasa then holds it but not Station Nine.
		sql("serial.db", "DELETE FROM TVSerial", "INSERT INTO TVSerial(name,id,itasaSync) VALUES('The Glass Kingdom','4102',1)",
			"INSERT INTO TVSerial(name,id,itasaSync) VALUES('Station Nine','4104',0)");
		ItasaParser.synchronize();
		assertTrue(Gui.shown("series added to MyItasa").startsWith("1 "));
		List<String> mine = new ArrayList<>();
		for (Series s : ItasaParser.getMyitasaSeries()) mine.add(s.getName());
		assertTrue(mine.contains("The Glass Kingdom"));
		assertFalse(mine.contains("Station Nine"));
	}

	@Test
	public void seriesListMarksNewShowsAndFindsIds() throws Exception {
		new File(UI.programFolder + "itasaSeries.xml").delete();
		// Four shows; a lowercase name still finds its id, and an unknown name gives '-1'.
		assertEquals(4, ItasaParser.getItasaSeries(true, false).size());
		assertEquals("4104", ItasaParser.getItasaID("station nine"));
		assertEquals("-1", ItasaParser.getItasaID("Copper Valley"));
		// a list kept from before lacks a show: a refresh marks it new
		java.nio.file.Path kept = new File(UI.programFolder + "itasaSeries.xml").toPath();
		// Removes show 4105 from the cached file, so the refresh below marks exactly that show new
		// and no other.
		java.nio.file.Files.writeString(kept, java.nio.file.Files.readString(kept).replaceAll("<show><id>4105</id>.*?</show>", ""));
		for (Series s : ItasaParser.getItasaSeries(true, true))
			assertEquals(s.getName(), s.getId().equals("4105"), s.isIs_new());
	}

	@Test
	public void apiLoginGivesTheAuthcodeAndAWrongPasswordNone() throws Exception {
		Logger.user = null;
		// A fresh login returns the server's authcode; with a wrong password doLogin returns null.
		assertEquals("5f2c9a7e1b", Logger.doLogin().getAuthcode());
		Logger.user = null;
		UI.node.put("ItasaPSW", "wrong");
		try {
			assertNull(Logger.doLogin());
		} finally {
			// Restored even if the assertion fails, as the other tests log in with the same node.
			UI.node.put("ItasaPSW", "rossi");
			Logger.user = null;
		}
	}

	@Test
	public void siteLoginWithAWrongPasswordFails() throws Exception {
		TVSeriesTab.webClient.getCookieManager().clearCookies();
		UI.node.put("ItasaPSW", "wrong");
		JLabel label = new JLabel();
		label.setToolTipText("Logged Off");
		try {
			// Logger runs as a thread; join waits for its login to end before the outcome is read.
			Logger l = new Logger(label, true, null, new JButton());
			l.start();
			l.join();
			// The failure message must have been shown, and the logger must report not logged.
			Gui.shown("Login failed");
			assertFalse(l.isLogged());
		} finally {
			UI.node.put("ItasaPSW", "rossi");
		}
		// With the password restored, a second logger must set the label to Logged On with the
		// user name.
		Logger l = new Logger(label, true, null, new JButton());
		l.start();
		l.join();
		assertEquals("Logged On: mario", label.getToolTipText());
	}
}
