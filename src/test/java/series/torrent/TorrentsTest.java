/*
 * Exercises a series' torrent panels, the feed readers, the smart filter, the smart finder dialog
 * and the magnet lookup against the local sites server. Before each test the series folder under
 * the user's home is emptied and recreated, and so is the series' table in serial.db, so a
 * click-to-download in one test leaves no rows for the next. Panels are built on a detached split
 * pane and run on the calling thread; the test then waits for their table and reads its titles.
 * Downloads are checked by the display names held by the torrent core's global manager.
 */
package series.torrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sites.Gui.all;
import static sites.Gui.rows;
import static sites.Gui.sql;
import static sites.Gui.waitFor;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.aelitis.azureus.core.AzureusCoreFactory;

import Objects.Feed;
import Objects.NewsItems;
import core.UI;
import series.TVSeriesTab;
import series.utilities.CodeFinder;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

/** A series' torrent panel, the smart torrent finder and the kickass magnet lookup, against the sites server. */
public class TorrentsTest {
	static SitesServer server;
	/**
	 * The save folder the panels and the finder download into; it is deleted and recreated before
	 * each test.
	 */
	static final File folder = new File(System.getProperty("user.home"), "Serial/Night Harbor");

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		Gui.answerDialogs(false);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Before
	public void clean() throws Exception {
		FileUtils.deleteDirectory(folder);
		folder.mkdirs();
		// The series' table stores downloaded torrent titles with dates, a pair kept unique.
		sql("serial.db", "DROP TABLE IF EXISTS `Night HarborSERIES`", "create table `Night HarborSERIES`(torrent,date,unique(torrent,date))");
	}

	static JTable panel(String provider, String quality) throws Exception {
		JSplitPane bottom = new JSplitPane();
		// run is called directly, not on a new thread, and the result table is then looked for in
		// the split pane's left component.
		new TorrentPanel(provider, "Night Harbor", "", null, bottom, folder.getPath(), quality, true, "", "", "", "").run();
		return waitFor(() -> all((Container) bottom.getLeftComponent(), JTable.class).stream().findFirst().orElse(null));
	}

	static List<String> titles(JTable t) {
		List<String> l = new ArrayList<>();
		// Column 0 holds the torrent title of each row.
		for (int r = 0; r < t.getRowCount(); r++) l.add(t.getValueAt(r, 0).toString());
		return l;
	}

	static List<String> downloads() {
		List<String> names = new ArrayList<>();
		// Names of every download the core holds, including ones added by earlier tests.
		for (DownloadManager d : AzureusCoreFactory.getSingleton().getGlobalManager().getDownloadManagers()) names.add(d.getDisplayName());
		return names;
	}

	@Test
	public void eztvPanelListsTheSeriesAndAClickDownloadsTheTorrent() throws Exception {
		JTable t = panel("EZTV", "NONE");
		// The first column's header names the provider's feed title.
		assertEquals("TORRENT (ezRSS - Search Results)", t.getColumnName(0));
		assertEquals(16, t.getRowCount());
		assertEquals("Night Harbor S02E02 720p HDTV x264-DIMENSION", t.getValueAt(0, 0));
		Gui.click(t, 0, 0);
		waitFor(() -> downloads().contains("Night.Harbor.S02E02.720p.HDTV.x264.DIMENSION.mkv"));
		// Clicking a row records its title in the series' table and queues the torrent with the
		// series name file written under temp.
		assertEquals(List.of("Night Harbor S02E02 720p HDTV x264-DIMENSION"), rows("serial.db", "SELECT torrent FROM `Night HarborSERIES`"));
		assertEquals("Night Harbor", FileUtils.readFileToString(new File(folder, "temp/seriesName.txt"), "UTF-8"));
	}

	@Test
	public void aFeedOfTheSeriesWithUndatedItemsListsThemAll() throws Exception {
		JSplitPane bottom = new JSplitPane();
		// A custom feed URL replaces the provider search.
		new TorrentPanel("Custom", "Night Harbor", "http://feeds.example.com/harbour", null, bottom, folder.getPath(), "NONE", true, "", "", "", "").run();
		JTable t = waitFor(() -> all((Container) bottom.getLeftComponent(), JTable.class).stream().findFirst().orElse(null));
		assertEquals(List.of("Ferry timetable changes on Monday", "Lost cat found near the pier", "Winter market opens on the quay",
			"Volunteers wanted for beach clean-up"), titles(t));
		// An undated item leaves the date column empty and is still listed.
		assertEquals("", t.getValueAt(1, 1));
	}

	@Test
	public void tinyFeedReaderReadsTheEntriesOfAnAtomFeed() throws Exception {
		// The Atom entries are read into news items in feed order.
		List<NewsItems> items = new TinyFeedReader().read(new java.net.URL("http://feeds.example.com/science")).getRaccolta();
		assertEquals(3, items.size());
		assertEquals("Comet visible this week", items.get(0).getNewsTitle());
		assertTrue(items.get(0).getNewsLink(), items.get(0).getNewsLink().startsWith("http://news.example.com/science/"));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-11-30 07:45"), items.get(2).getPubDate());
	}

	@Test
	public void qualityFilterKeepsOnly720p() throws Exception {
		// Every title left by the 720p filter has 720p and is not a WEB-DL release.
		for (String title : titles(panel("karmorra", "720p")))
			assertTrue(title, title.contains("720p") && !title.contains("WEB-DL"));
	}

	@Test
	public void isohuntSmartFilterKeepsTheMostSeededReleaseOfEachEpisode() throws Exception {
		// The smart filter is switched on through the shared preferences node.
		UI.node.putBoolean("SmartTorrentFilter", true);
		// The unfiltered feed, read separately, is used to find which 1x01 HDTV release has the
		// most seeds.
		Feed all = new rss.FeedReader().read(new TorrentRetrieval().getIsoHuntURL("Night Harbor"), false, false);
		List<String> rows = titles(panel("Isohunt", "NONE"));
		Set<String> codes = new HashSet<>();
		// Key made of the episode code plus 720p and web tags; add returns false on a repeat, so
		// two kept rows of the same episode and quality fail here.
		for (String r : rows) assertTrue(r, codes.add(CodeFinder.getCode(r) + (r.contains("720p") ? "720p" : "") + (r.contains("WEB-DL") ? "web" : "")));
		assertEquals(14, rows.size());
		// of the two HDTV releases of 1x01 the one with more seeds is kept
		int best = -1;
		String bestTitle = null;
		for (NewsItems i : all.getRaccolta()) {
			String d = i.getNewsText();
			// Seeds are the number between Seeds: and the first non-breaking space in the item's
			// text; for Seeds: 12&nbsp; that gives 12.
			int seeds = Integer.parseInt(d.substring(d.indexOf("Seeds:") + 6, d.indexOf("&nbsp;")).trim());
			if (i.getNewsTitle().matches("Night Harbor S01E01 HDTV.*") && seeds > best) {
				best = seeds;
				bestTitle = i.getNewsTitle();
			}
		}
		assertTrue(rows.contains(bestTitle));
	}

	@Test
	public void smartFinderSearchesExtratorrentAndDownloadsTheChosenTorrent() throws Exception {
		// Shown through invokeLater so the test thread can wait for the dialog by its title.
		SwingUtilities.invokeLater(() -> new SmartTorrentFinder("Night Harbor", folder.getPath(), "720p", "1x03").show());
		JDialog d = Gui.dialog("Smart torrent finder: Night Harbor");
		// The episode given as 1x03 appears in a search field as s01e03.
		assertTrue(all(d, JTextField.class).stream().anyMatch(f -> f.getText().equals("s01e03")));
		JTable t = all(d, JTable.class).get(0);
		// The provider is chosen and Search pressed inside one event-thread task, so the table is
		// filled when invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> {
			all(d, JComboBox.class).get(0).setSelectedItem("Extratorrent");
			for (JButton b : all(d, JButton.class))
				if ("Search".equals(b.getText())) b.doClick();
		});
		assertEquals(1, t.getRowCount());
		assertEquals("Night Harbor S01E03 720p HDTV x264-DIMENSION", t.getValueAt(0, 0));
		// The third column combines size, seeds and leechers in one text.
		assertTrue(t.getValueAt(0, 2).toString(), t.getValueAt(0, 2).toString().matches("Size: 1\\.10 GiB - Seeds: \\d+ , Leechs: \\d+"));
		Gui.click(t, 0, 0);
		waitFor(() -> downloads().contains("Night.Harbor.S01E03.720p.HDTV.x264.DIMENSION.mkv"));
		SwingUtilities.invokeAndWait(d::dispose);
	}

	@Test
	public void kickassPageGivesItsMagnetLink() throws Exception {
		String magnet = TorrentRetrieval.getKickMagnet("http://kat.ph/the.matrix.1999.720p.brrip.x264.yify-t603.html");
		// A 40-character lowercase hex info hash and the release name make up the magnet link.
		assertTrue(magnet, magnet.matches("magnet:\\?xt=urn:btih:[0-9a-f]{40}&dn=The\\.Matrix\\.1999\\.720p\\.BRRip\\.x264\\.YIFY"));
		// A page with no torrent yields an empty string rather than an exception.
		assertEquals("", TorrentRetrieval.getKickMagnet("http://kat.ph/no-such-torrent-t1.html"));
		// Leaves the shared web client with JavaScript turned on.
		TVSeriesTab.webClient.setJavaScriptEnabled(true);
	}
}
