/*
 * Tests the subtitle panels built by SubtitlePanel for Itasa, Subsfactory and Addic7ed, the
 * renaming done by Unzipper, and the Subtitle Manager, against the local sites server. Before each
 * test, clean deletes the home folder, clears Gui.shown and empties TVSerial. series then inserts
 * one row with its SUBS table and folder, and panel runs a SubtitlePanel into a fresh split pane
 * and returns its right side. Each test clicks a row or a button, then checks the message shown,
 * the files under the Season folders and the SUBS rows. The SubDirectory, SubLanguage and
 * ArchivingOption keys are removed after the class.
 */
package series.subtitles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sites.Gui.all;
import static sites.Gui.find;
import static sites.Gui.rows;
import static sites.Gui.sql;
import static sites.Gui.waitFor;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import core.UI;
import series.TVSeriesTab;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

/** The subtitle panels of a series (Itasa, Subsfactory, Addic7ed), their downloads and the Subtitle Manager. */
public class SubtitlesTest {
	static SitesServer server;
	/**
	 * Root of every series folder and the value of SubDirectory; deleted before each test.
	 */
	static final File home = new File(System.getProperty("user.home"), "Serial");

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		UI.node.put("ItasaUSER", "mario");
		UI.node.put("ItasaPSW", "rossi");
		UI.node.put("SubDirectory", home.getPath());
		Gui.answerDialogs(false);
	}

	@AfterClass
	public static void stop() {
		server.stop();
		UI.node.remove("SubLanguage");
		UI.node.remove("SubDirectory");
		UI.node.remove("ArchivingOption");
	}

	@Before
	public void clean() throws Exception {
		FileUtils.deleteDirectory(home);
		// Clears Gui.shown before each test so lookups of a message start from an empty record.
		Gui.shown.clear();
		sql("serial.db", TVSeriesTab.tableCreation, "DELETE FROM TVSerial");
	}

	/** A series row of serial.db with its SUBS table; its folder is <home>/<name>. */
	static File series(String name, String itasa, String tvrage, String subsfactory) throws Exception {
		File folder = new File(home, name);
		folder.mkdirs();
		// The Subsfactory code goes into address and the alias equals the name; addictedcode is
		// stored empty.
		sql("serial.db", "INSERT INTO TVSerial(name,id,urlid,address,subfolder,alias,addictedcode) VALUES('" + name + "','" + itasa + "','" + tvrage + "','"
			+ subsfactory + "','" + folder.getPath() + "','" + name + "','')", "DROP TABLE IF EXISTS `" + name + "SUBS`",
			"create table `" + name + "SUBS`(sub,date,unique(sub,date))");
		return folder;
	}

	/** The panel of that provider as the series tab shows it. */
	static Container panel(String subs, String name, String itasa, File folder, String quality) throws Exception {
		JSplitPane bottom = new JSplitPane();
		// run is called on the current thread; the panel fills bottom's right side, which is what
		// the tests search.
		new SubtitlePanel(subs, name, bottom, null, itasa, folder.getPath(), quality).run();
		return (Container) bottom.getRightComponent();
	}

	static JTable table(Container c) {
		// The first table found under c in component order.
		return all(c, JTable.class).get(0);
	}


	static String[] files(File folder) {
		// Sorted so array comparisons do not depend on the order of list; a folder that does not
		// exist makes list return null.
		String[] names = folder.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void itasaPanelShowsTheNewestSeasonAndDownloadsASubtitle() throws Exception {
		File folder = series("Night Harbor", "4101", "31001", "");
		Container p = panel("Itasa", "Night Harbor", "4101", folder, "LD");
		// The second combo box holds the seasons; the newest, Stagione 2, is selected first.
		JComboBox<?> seasons = all(p, JComboBox.class).get(1);
		assertEquals("Stagione 2", seasons.getSelectedItem());
		JTable t = table(p);
		assertEquals("Night Harbor 2x02", t.getValueAt(0, 0));
		// Two rows for season 2, with 2x02 first.
		assertEquals(2, t.getRowCount());
		assertTrue(find(p, AbstractButton.class, "High definition").isEnabled() && find(p, AbstractButton.class, "High definition web download").isEnabled());
		Gui.click(t, 0, 0);
		Gui.shown("Subtitle downloaded!");
		// The file is named with the episode title and placed in Season 2.
		assertArrayEquals(new String[] {"Night Harbor 2x02 - Cargo.srt"}, files(new File(folder, "Season 2")));
		assertEquals(Arrays.asList("Night Harbor 2x02"), rows("serial.db", "SELECT sub FROM `Night HarborSUBS`"));
	}

	@Test
	public void itasaDownloadAllTakesEverySeason() throws Exception {
		File folder = series("Night Harbor", "4101", "31001", "");
		Container p = panel("Itasa", "Night Harbor", "4101", folder, "NONE");
		// Clicked on the event thread; the message counts the 4 files of season 1 plus the 2 of
		// season 2, so 6.
		SwingUtilities.invokeAndWait(() -> find(p, JButton.class, "Download all subtitles").doClick());
		assertEquals("6 subtitles downloaded, 0 already existing", Gui.shown("subtitles downloaded"));
		assertEquals(4, new File(folder, "Season 1").list().length);
		assertEquals(2, new File(folder, "Season 2").list().length);
	}

	@Test
	public void itasaSdComesBackAfterAnEmptySeason() throws Exception {
		File folder = series("Moorland Post", "4105", "31005", "");
		Container p = panel("Itasa", "Moorland Post", "4105", folder, "NONE");
		JComboBox<?> seasons = all(p, JComboBox.class).get(1);
		JButton sd = find(p, JButton.class, "Standard definition");
		// Index 0 is a season with no subtitles, which empties the table and disables SD; moving
		// to index 1 must bring back four rows and re-enable it.
		SwingUtilities.invokeAndWait(() -> seasons.setSelectedIndex(0));
		assertEquals(0, table(p).getRowCount());
		assertFalse(sd.isEnabled());
		SwingUtilities.invokeAndWait(() -> seasons.setSelectedIndex(1));
		assertEquals(4, table(p).getRowCount());
		assertTrue(sd.isEnabled());
	}

	@Test
	public void subsfactoryPanelUnpacksASeasonRar() throws Exception {
		// The last argument, 1001, is stored as the series' Subsfactory code.
		File folder = series("Night Harbor", "4101", "31001", "1001");
		Container p = panel("Subsfactory", "Night Harbor", "4101", folder, "NONE");
		JTable t = table(p);
		// A whole-season archive is one row; clicking it writes two files tagged [SF] and records
		// the archive name once.
		assertEquals("Night Harbor Stagione 2 completa", t.getValueAt(0, 0));
		Gui.click(t, 0, 0);
		Gui.shown("2 subtitles downloaded!");
		assertArrayEquals(new String[] {"Night Harbor 2x01 - Fog [SF].srt", "Night Harbor 2x02 - Cargo [SF].srt"}, files(new File(folder, "Season 2")));
		assertEquals(Arrays.asList("Night Harbor Stagione 2 completa"), rows("serial.db", "SELECT sub FROM `Night HarborSUBS`"));
	}

	@Test
	public void subsfactoryCodeOfANewSeriesIsFoundByName() throws Exception {
		// loadSeries fills the list that find searches; a lowercase name still matches.
		SubsfactoryRetrieval.loadSeries();
		assertEquals("1005", SubsfactoryRetrieval.find("Moorland Post"));
		assertEquals("1002", SubsfactoryRetrieval.find("the glass kingdom"));
	}

	@Test
	public void addic7edRowWithALanguageFilterDownloadsItsOwnSubtitle() throws Exception {
		File folder = series("Station Nine", "4104", "31004", "");
		// With the Italian filter one row is left, whose first column is the release group.
		UI.node.put("SubLanguage", "Italian");
		Container p = panel("Addic7ed", "Station Nine", "4104", folder, "NONE");
		// The Addic7ed table fills later; the lookup yields null until it has a row.
		JTable t = waitFor(() -> table(p).getRowCount() > 0 ? table(p) : null);
		assertEquals(1, t.getRowCount());
		assertEquals("LOL", t.getValueAt(0, 0));
		Gui.click(t, 0, 0);
		Gui.shown("subtitles downloaded!");
		// The file name carries language and group, and its contents must carry them too, so the
		// row's own subtitle was fetched.
		File srt = new File(folder, "Season 2/Station Nine 2x03 - The Supply Ship [Italian][LOL].srt");
		assertTrue(Files.readString(srt.toPath(), StandardCharsets.UTF_8).contains("[Italian LOL]"));
	}

	@Test
	public void renamerTakesOnlyTheEpisodeOfTheSameCode() throws Exception {
		File folder = series("Night Harbor", "4101", "31001", "");
		File zip = new File(folder, "subs.zip");
		// Writes a zip with two entries, one for season 2 and one for season 10, each a one-cue
		// SRT.
		try (ZipOutputStream z = new ZipOutputStream(new java.io.FileOutputStream(zip))) {
			for (String n : new String[] {"Night.Harbor.s02e01.sub.itasa.srt", "Night.Harbor.s10e01.sub.itasa.srt"}) {
				z.putNextEntry(new ZipEntry(n));
				z.write("1\r\n00:00:01,000 --> 00:00:02,000\r\nx\r\n".getBytes());
			}
		}
		new Unzipper("Night Harbor", false, false, false, new StringBuilder(), 1, false).extract(zip, folder.getPath() + "/");
		// 10x01 is no episode: its file keeps its name instead of taking the special 0x01's title
		assertArrayEquals(new String[] {"Night Harbor 2x01 - Fog.srt"}, files(new File(folder, "Season 2")));
		// Season 10 gets its folder, but the file keeps its original name.
		assertArrayEquals(new String[] {"Night.Harbor.s10e01.sub.itasa.srt"}, files(new File(folder, "Season 10")));
	}

	@Test
	public void subtitleManagerListsAndSmartStoresPairs() throws Exception {
		File folder = series("Station Nine", "4104", "31004", "");
		File storage = new File(home, "Storage");
		storage.mkdirs();
		// Every row gets the Storage folder as archiveFolder and 1x04 as lastviewed.
		sql("serial.db", "UPDATE TVSerial SET archiveFolder='" + storage.getPath() + "', lastviewed='1x04'");
		// Season 1 holds an avi with its srt and an mkv with none.
		for (String n : new String[] {"Station Nine 1x01.avi", "Station Nine 1x01.srt", "Station Nine 1x02.mkv"})
			FileUtils.writeStringToFile(new File(folder, "Season 1/" + n), "data", StandardCharsets.UTF_8);
		UI.node.putInt("ArchivingOption", 1);
		SubtitleManager sm = new SubtitleManager("Station Nine");
		// listFile runs on the event thread; its checked exception is rethrown unchecked so
		// invokeAndWait passes it back.
		SwingUtilities.invokeAndWait(() -> {
			try {
				sm.listFile();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Container tab = (Container) UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1);
		assertEquals("Subtitle Manager", UI.tabbedPane.getToolTipTextAt(UI.tabbedPane.getTabCount() - 1));
		JTable t = table(tab);
		// Two rows, the 1x01 pair and the 1x02 video; column 2 holds the subtitle name.
		assertEquals(2, t.getRowCount());
		assertEquals("Station Nine 1x01.srt", t.getValueAt(0, 2));
		// Clicked from a separate thread so the test thread can wait for the 'files moved'
		// message.
		new Thread(() -> find(tab, JButton.class, "Smart Store").doClick()).start();
		assertTrue(Gui.shown("files moved").startsWith("2 files moved"));
		// Only the 1x01 video and its subtitle move to Storage's Season 1: two files.
		assertArrayEquals(new String[] {"Station Nine 1x01.avi", "Station Nine 1x01.srt"}, files(new File(storage, "Season 1")));
		// The moved pair leaves the table, so one row is left.
		waitFor(() -> t.getRowCount() == 1);
	}
}
