/*
 * Runs one full pass of the automatic downloader against the local sites server. One serial.db row
 * marks a series for automatic download into a freshly emptied folder, and the downloader is
 * started with its own bar and buttons. The test then reads the two tables of the dialog it shows,
 * presses Download, and checks the report, the subtitle file and the rows stored. Finally it
 * presses stop. The class setup starts the server and writes an Itasa login into UI.node. The
 * teardown removes the two scheduling keys the test wrote.
 */
package series.autodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sites.Gui.all;
import static sites.Gui.rows;
import static sites.Gui.sql;
import static sites.Gui.waitFor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import core.UI;
import series.TVSeriesTab;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

/** A scan of the automatic downloader, its "New Available Files" dialog, the download and the stop. */
public class AutomaticDownloaderTest {
	static SitesServer server;
	/**
	 * Emptied and recreated by the test; its path is stored as the series' subfolder, so subtitles
	 * are expected under its Season directories.
	 */
	static final File folder = new File(System.getProperty("user.home"), "Auto/Night Harbor");

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		UI.node.put("ItasaUSER", "mario");
		UI.node.put("ItasaPSW", "rossi");
		Gui.answerDialogs(false);
	}

	@AfterClass
	public static void stop() {
		server.stop();
		// Removes the two keys the test itself wrote, so they do not stay behind in UI.node after
		// the class.
		UI.node.remove("Loop");
		UI.node.remove("AutoDownloaderStartDate");
	}

	/**
	 * Reads column 0 of every row as text in row order, so the assertions compare the order the
	 * dialog shows; a null cell would throw on toString.
	 */
	static List<String> column(JTable t) {
		List<String> l = new ArrayList<>();
		for (int r = 0; r < t.getRowCount(); r++) l.add(t.getValueAt(r, 0).toString());
		return l;
	}

	@Test
	public void scanOffersTheNewFilesOfTheSeasonAndDownloadsThem() throws Exception {
		// Emptied first so a file left by an earlier run cannot satisfy the .srt check below.
		FileUtils.deleteDirectory(folder);
		folder.mkdirs();
		// Recreates the schema and leaves one series with autodownload 'yes', Itasa id 4101 and
		// only the LD flag set, with empty SERIES and SUBS tables, so the rows counted later come
		// from this run alone.
		sql("serial.db", TVSeriesTab.tableCreation, "DELETE FROM TVSerial",
			"INSERT INTO TVSerial(name,id,urlid,subs,tname,torrent,autodownload,subfolder,HD,LD,WEBDL,downloadFilter,torrent1URL,torrent2URL,torrent3URL,alias)"
				+ " VALUES('Night Harbor','4101','31001','Itasa','EZTV','','yes','" + folder.getPath() + "',0,1,0,'','','','','Night Harbor')",
			"DROP TABLE IF EXISTS `Night HarborSERIES`", "create table `Night HarborSERIES`(torrent,date,unique(torrent,date))",
			"DROP TABLE IF EXISTS `Night HarborSUBS`", "create table `Night HarborSUBS`(sub,date,unique(sub,date))");
		// Both keys are written before the downloader is created.
		UI.node.put("AutoDownloaderStartDate", "Sun Nov 01 00:00:00 UTC 2026");
		UI.node.putInt("Loop", 0);
		// The downloader gets its own buttons and bar; the end of the test presses stop and
		// inspects the bar's tooltip and the updates button.
		JButton updates = new JButton(), stop = new JButton();
		JProgressBar bar = new JProgressBar();
		new AutomaticDownloader(false, bar, updates, stop).start();
		waitFor(() -> AutomaticDownloader.jd.isShowing());
		// Relies on all returning tables in component order: index 0 is compared with release
		// names, index 1 with subtitle names, newest episode first in both.
		List<JTable> tables = all(AutomaticDownloader.jd.getContentPane(), JTable.class);
		assertEquals(List.of("Night Harbor S02E02 HDTV x264-LOL", "Night Harbor S02E01 HDTV x264-LOL"), column(tables.get(0)));
		// the season folder after the show's own 720p folder: season 2, not season 1
		assertEquals(List.of("Night Harbor 2x02", "Night Harbor 2x01"), column(tables.get(1)));

		// Pressed on the event thread; every button labelled Download in the dialog is clicked.
		SwingUtilities.invokeAndWait(() -> {
			for (JButton b : all(AutomaticDownloader.jd.getContentPane(), JButton.class))
				if (b.getText().equals("Download")) b.doClick();
		});
		waitFor(() -> AutomaticDownloader.resoconto.isShowing());
		// Whitespace runs are collapsed so the HTML of the report can be matched as one line.
		String log = AutomaticDownloader.editor.getText().replaceAll("\\s+", " ");
		assertTrue(log, log.contains("Night Harbor 2x02</b> Subtitle downloaded!") && log.contains("Night Harbor S02E01 HDTV x264-LOL</b> download started"));
		// The 2x01 subtitle is written with its episode title into the Season 2 folder under the
		// series folder.
		assertTrue(new File(folder, "Season 2/Night Harbor 2x01 - Fog.srt").exists());
		// Both subtitle names and two release rows must be stored by the run.
		assertEquals(List.of("Night Harbor 2x02", "Night Harbor 2x01"), rows("serial.db", "SELECT sub FROM `Night HarborSUBS`"));
		assertEquals(2, rows("serial.db", "SELECT torrent FROM `Night HarborSERIES`").size());
		SwingUtilities.invokeAndWait(AutomaticDownloader.resoconto::dispose);

		// After stop, the bar's tooltip must report the downloader off and the updates button must
		// be enabled again.
		SwingUtilities.invokeAndWait(stop::doClick);
		assertEquals("Automatic Downloader is off", bar.getToolTipText());
		assertTrue(updates.isEnabled());
	}
}
