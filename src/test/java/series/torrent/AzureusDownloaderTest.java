/*
 * Drives the embedded torrent downloader through its Swing Downloads tab. A class-wide setup
 * starts the sites server, stores the series row the episode torrents belong to, and presses the
 * downloader button once, so each test finds the core running and the tab open. Tests queue
 * torrents, then wait on cells of the downloads table, which are read on the event thread. They
 * finish downloads by putting the expected files into the save folder's temp directory and check
 * where the files end up. Helpers build multi-volume RAR sets and hand-bencoded torrents; the
 * server, frame, downloader and series row id are static and shared by all tests.
 */
package series.torrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.zip.CRC32;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import net.sf.sevenzipjbinding.SevenZip;

import org.apache.commons.io.FileUtils;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.aelitis.azureus.core.AzureusCoreFactory;

import core.UI;
import series.TVSeriesTab;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;
import utilities.RarExtractor;

/** The Downloads tab: its torrents come from the sites server or from files made here. */
public class AzureusDownloaderTest {
	static SitesServer server;
	static JFrame frame;
	static AzureusDownloader downloader;
	/**
	 * Prefix of the torrent URLs the episode tests fetch; each test appends its own path.
	 */
	static final String TORRENTS = "http://www.ezrss.it/download/";
	/**
	 * Rowid of the series row inserted in the setup, so that the teardown deletes only that row.
	 */
	static long series;

	/**
	 * A new temporary folder for every test, removed after it, so save folders never carry files
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		// the series the torrents are of, as adding it leaves it (its TVRage id gives the episode titles)
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db")) {
			c.createStatement().execute(TVSeriesTab.tableCreation);
			c.createStatement().execute("DELETE FROM TVSerial WHERE name = 'Night Harbor'"); // another test's row has no alias
			PreparedStatement p = c.prepareStatement("INSERT INTO TVSerial(name, urlid, alias) VALUES(?, ?, ?)");
			p.setString(1, "Night Harbor");
			p.setString(2, "31001");
			p.setString(3, "Night Harbor");
			p.executeUpdate();
			// last_insert_rowid is read on the same connection that ran the insert, so it names
			// this row and not another client's.
			series = c.createStatement().executeQuery("SELECT last_insert_rowid()").getLong(1);
		}
		Gui.answerDialogs(false);
		frame = Gui.show(UI.tabbedPane, 900, 400);
		downloader = AzureusDownloader.getInstance();
		// what the "Azureus embedded downloader" button does
		onEdt(() -> downloader.downloadTorrent(null, null, 2, ""));
	}

	@AfterClass
	public static void stop() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db")) {
			c.createStatement().execute("DELETE FROM TVSerial WHERE rowid = " + series);
		}
		Gui.stopAnswering();
		frame.dispose();
		TestSites.stop(server);
	}

	@Test
	public void downloaderButtonStartsTheCoreAndOpensOneDownloadsTab() throws Exception {
		// The setup's null/null/mode-2 call must already have started the core and set the status
		// icon's tooltip.
		assertTrue(AzureusCoreFactory.isCoreRunning());
		assertEquals("Azureus STARTED", UI.azStatus.getToolTipText());
		// Pressing the button a second time must not add a tab: the loop below counts tabs
		// tooltipped Downloads, expects exactly one, and expects it to be selected.
		onEdt(() -> downloader.downloadTorrent(null, null, 2, ""));
		int tabs = 0;
		for (int i = 0; i < UI.tabbedPane.getTabCount(); i++)
			if ("Downloads".equals(UI.tabbedPane.getToolTipTextAt(i))) {
				tabs++;
				assertEquals(i, UI.tabbedPane.getSelectedIndex());
			}
		assertEquals(1, tabs);
	}

	@Test
	public void finishedEpisodeIsMovedToItsSeasonFolderAndRenamed() throws Exception {
		// The save folder is named after the series; the season folder and the temp folder are
		// created under it.
		File out = tmp.newFolder("Night Harbor");
		String name = "Night.Harbor.S01E02.HDTV.x264.LOL.mkv";
		// Remembered so the counter can be checked after the download finishes and is removed.
		int active = AzureusDownloader.active;
		onEdt(() -> downloader.downloadTorrent(TORRENTS + "31001120/Night.Harbor.S01E02.HDTV.x264.LOL.torrent", out.getPath(), 1, "Night Harbor"));
		Gui.waitFor(() -> "DOWNLOADING".equals(cell(name, 7)));
		// 439.00 MiB is 439 × 1,048,576 = 460,324,864 bytes, the same length the partial file is
		// given below.
		assertEquals("439.00 MiB", cell(name, 2));
		assertEquals("Night Harbor", FileUtils.readFileToString(new File(out, "temp/seriesName.txt"), "UTF-8"));

		try (RandomAccessFile data = new RandomAccessFile(new File(out, "temp/" + name), "rw")) {
			// Growing the partial file to the torrent's full size is what makes the downloader see
			// the episode as finished.
			data.setLength(460324864L);
		}
		File season = new File(out, "Season 1");
		// the row goes and the file is moved before the episode title is looked up: wait for the rename too
		Gui.waitFor(() -> cell(name, 0) == null && season.list() != null && season.list().length == 1 && !season.list()[0].equals(name));
		// The new name joins the series, the 1x02 code and the episode title from the series'
		// TVRage id, keeping the .mkv extension.
		String renamed = season.list()[0];
		assertTrue(renamed, renamed.matches("Night Harbor 1x02 - Dead Reckoning.*\\.mkv"));
		assertEquals(460324864L, new File(season, renamed).length());
		assertEquals(active, AzureusDownloader.active);
		// Completion is also written to the HTML log in the program folder, with the file name in
		// bold.
		assertTrue(FileUtils.readFileToString(new File(UI.programFolder, "serial_log.html"), "UTF-8").contains("<b>" + name + "</b>: Download Completed"));
	}

	@Test
	public void finishedRarSetIsExtractedIntoItsSeasonFolder() throws Exception {
		File out = tmp.newFolder("Series");
		File set = tmp.newFolder("Night.Harbor.S01E04.HDTV");
		// 5000 bytes of a repeating pattern (i × 7 cut to a byte), so a wrong offset or a dropped
		// volume changes the extracted content.
		byte[] video = new byte[5000];
		for (int i = 0; i < video.length; i++)
			video[i] = (byte) (i * 7);
		// With chunks of 2000 bytes the 5000 bytes need (5000 + 1999) / 2000 = 3 volumes holding
		// 2000, 2000 and 1000 bytes.
		rarVolumes(set, "nh", "night.harbor.s01e04.hdtv.mkv", video, 2000);
		ByteArrayOutputStream files = new ByteArrayOutputStream();
		for (String v : new String[] {"nh.part1.rar", "nh.part2.rar", "nh.part3.rar"})
			files.write(("d6:lengthi" + new File(set, v).length() + "e4:pathl" + v.length() + ":" + v + "ee").getBytes());
		File torrent = tmp.newFile("set.torrent");
		// The torrent's name is the 24-character folder name of the set, so moving that folder
		// into temp supplies every file the torrent lists.
		Files.write(torrent.toPath(), ("d4:infod5:filesl" + files + "e4:name24:Night.Harbor.S01E04.HDTV12:piece lengthi16384eee").getBytes());

		// as in a run that unpacked subtitles before: 7-Zip is loaded, then another JVM starts 7-Zip-JBinding its own way
		File subtitles = tmp.newFolder("Subtitles");
		// A chunk of 6000 bytes is larger than the 5000-byte content, so this set has a single
		// volume with the first flag and no split flags.
		rarVolumes(subtitles, "subs", "night.harbor.s01e01.srt", video, 6000);
		assertEquals(1, RarExtractor.extract(new File(subtitles, "subs.part1.rar"), subtitles.getPath() + "/").size());
		// A child JVM runs this class's main and must exit with 0 after loading 7-Zip-JBinding its
		// default way, while this JVM has already loaded it.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				AzureusDownloaderTest.class.getName()).inheritIO().start().waitFor());

		// Mode 3 takes a local torrent file path instead of a URL.
		onEdt(() -> downloader.downloadTorrent(torrent.getPath(), out.getPath(), 3, "Night Harbor"));
		Gui.waitFor(() -> "DOWNLOADING".equals(cell("Night.Harbor.S01E04.HDTV", 7)));
		// The finished volumes appear in the download's folder under temp all at once, which
		// completes the download.
		FileUtils.moveDirectoryToDirectory(set, new File(out, "temp"), false);

		File season = new File(out, "Season 1");
		// Waits until the season folder holds one .mkv that is no longer named as stored in the
		// archive, that is after extraction and rename.
		Gui.waitFor(() -> season.list() != null && season.list().length == 1 && season.list()[0].endsWith(".mkv")
				&& !season.list()[0].equals("night.harbor.s01e04.hdtv.mkv"));
		String renamed = season.list()[0];
		assertTrue(renamed, renamed.startsWith("Night Harbor 1x04 - Anchor"));
		// Byte-for-byte equality shows all three volumes were joined in order.
		assertArrayEquals(video, Files.readAllBytes(new File(season, renamed).toPath()));
	}

	/** Another program starting 7-Zip-JBinding by its default, from java.io.tmpdir. */
	public static void main(String[] args) throws Exception {
		// Loads the native 7-Zip library from the platform jar, unpacking it the library's default
		// way.
		SevenZip.initSevenZipFromPlatformJAR();
	}

	@Test
	public void tablePopupPausesResumesAndRemovesWithFiles() throws Exception {
		File out = tmp.newFolder("Downloads");
		String name = "Night.Harbor.S01E03.HDTV.x264.LOL.mkv";
		onEdt(() -> downloader.downloadTorrent(TORRENTS + "31001130/Night.Harbor.S01E03.HDTV.x264.LOL.torrent", out.getPath(), 1, ""));
		Gui.waitFor(() -> "DOWNLOADING".equals(cell(name, 7)));
		File part = new File(out, "temp/" + name);
		// A partial file on disk, so the remove-with-files action has something to delete.
		FileUtils.writeStringToFile(part, "the first bytes", "UTF-8");
		DownloadManager download = manager(name);

		// With no row selected the Pause action only shows a message.
		popup(-1, "Pause");
		Gui.waitFor(() -> Gui.shown.contains("No torrent selected"));
		// Finds the torrent's row by its name in column 0, read on the event thread; -1 if it is
		// not listed.
		int row = onEdt(() -> { for (int r = 0; r < table().getRowCount(); r++) if (name.equals(table().getValueAt(r, 0))) return r; return -1; });
		popup(row, "Pause");
		// The popup actions run inside invokeAndWait, so the state can be checked right after the
		// click returns.
		assertEquals(DownloadManager.STATE_STOPPED, download.getState());
		popup(row, "Resume");
		assertEquals(DownloadManager.STATE_DOWNLOADING, download.getState());
		popup(row, "Remove torrent and delete files");
		assertNull(cell(name, 0));
		// The torrent must leave both the table and the core's global manager, and its partial
		// file must be deleted.
		assertNull(manager(name));
		assertFalse(part.exists());
	}

	@Test
	public void kickassMagnetLinkIsAddedAsADownload() throws Exception {
		File out = tmp.newFolder("Movies");
		// what the movies' RSS tab does with an item of a kat.ph feed
		String link = TorrentRetrieval.getKickMagnet("http://kat.ph/the.matrix.1999.720p.brrip.x264.yify-t603.html");
		// Leaves the shared web client with JavaScript turned on.
		TVSeriesTab.webClient.setJavaScriptEnabled(true);
		onEdt(() -> downloader.downloadTorrent(link, out.getPath(), 1, ""));
		Gui.waitFor(() -> "DOWNLOADING".equals(cell("The.Matrix.1999.720p.BRRip.x264.YIFY", 7)));
		// The messages shown so far must not include an unknown-protocol error, so the magnet
		// scheme reached the core.
		assertFalse(Gui.shown.toString(), Gui.shown.toString().contains("unknown protocol"));
	}

	@Test
	public void torrentThatCannotBeFetchedIsNotAdded() throws Exception {
		File out = tmp.newFolder("Empty");
		int before = AzureusCoreFactory.getSingleton().getGlobalManager().getDownloadManagers().size();
		// An empty link has no URL scheme, so fetching it fails with the no-protocol message shown
		// in a dialog.
		onEdt(() -> downloader.downloadTorrent("", out.getPath(), 1, ""));
		assertTrue(Gui.shown.toString(), Gui.shown.contains("Could not download torrent file: no protocol: "));
		// The failure must add no download to the core and must not create the temp folder.
		assertEquals(before, AzureusCoreFactory.getSingleton().getGlobalManager().getDownloadManagers().size());
		assertFalse(new File(out, "temp").exists());
	}

	/**
	 * Linear search of the core's downloads by display name; null if none matches.
	 */
	static DownloadManager manager(String name) {
		for (DownloadManager d : AzureusCoreFactory.getSingleton().getGlobalManager().getDownloadManagers())
			if (d.getDisplayName().equals(name))
				return d;
		return null;
	}

	static JTable table() {
		// The first JTable inside the downloader's torrent panel.
		return Gui.find(downloader.torPan, JTable.class, null);
	}

	/** The cell of the row of that torrent, or null without such a row. */
	static Object cell(String name, int column) {
		try {
			// Swing components are read only on the event thread, so the row search runs there and
			// its result is handed back.
			return onEdt(() -> {
				for (int r = 0; r < table().getRowCount(); r++)
					if (name.equals(table().getValueAt(r, 0)))
						return table().getValueAt(r, column);
				return null;
			});
		} catch (Exception e) {
			// Failures become unchecked exceptions, so callers need not declare them.
			throw new RuntimeException(e);
		}
	}

	/** Right-clicks the table with that row selected (-1: none) and picks the item of the popup. */
	static void popup(int row, String item) throws Exception {
		onEdt(() -> {
			JTable t = table();
			// A negative row clears the selection to test the no-selection message.
			if (row < 0)
				t.clearSelection();
			else
				t.setRowSelectionInterval(row, row);
			for (MouseListener l : t.getMouseListeners())
				l.mouseReleased(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			JMenuItem i = Gui.menuItem(item);
			if (i != null) {
				// Only clicked if the popup holds that item; afterwards the popup is hidden so no
				// menu stays open for the next call.
				i.doClick();
				i.getParent().setVisible(false);
			}
			return null;
		});
	}

	static <T> T onEdt(java.util.concurrent.Callable<T> c) throws Exception {
		// A one-element array carries the result out of the Runnable, which cannot return a value.
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				// call may throw checked exceptions, which a Runnable cannot; invokeAndWait then
				// rethrows this one wrapped.
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Writes content as the stored file name split in RAR 4 volumes base.partN.rar of at most
	 * chunk bytes of data each (marker, archive header, file header, data, end of archive).
	 */
	static void rarVolumes(File dir, String base, String name, byte[] content, int chunk) throws IOException {
		// Rounded-up division: a content length of 5000 with a chunk of 2000 gives 3 volumes.
		int parts = (content.length + chunk - 1) / chunk;
		for (int p = 0; p < parts; p++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The fixed marker block opens every volume.
			out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
			// Archive header with six zero bytes of extra data; only the first volume carries the
			// first-volume bit.
			block(out, 0x73, 0x0001 | 0x0010 | (p == 0 ? 0x0100 : 0), new byte[6]); // volume, new numbering, first
			int from = p * chunk, length = Math.min(chunk, content.length - from);
			CRC32 crc = new CRC32();
			// The last volume stores the CRC32 of the whole content, the other volumes that of
			// their own chunk only.
			if (p == parts - 1)
				crc.update(content);
			else
				crc.update(content, from, length);
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			// This volume's data length, then the length of the whole file.
			le(header, length, 4);
			le(header, content.length, 4);
			header.write(2);
			le(header, (int) crc.getValue(), 4);
			le(header, 0x5A000000, 4);
			// Next come fixed bytes, the method, the name length, fixed attribute bits and the
			// UTF-8 name.
			header.write(20);
			header.write(0x30); // stored
			le(header, name.length(), 2);
			le(header, 0x20, 4);
			header.write(name.getBytes("UTF-8"));
			// Bit 1 is set when a previous volume exists and bit 2 when a next one follows; for 3
			// volumes that gives 2, 3 and 1 in the low bits.
			block(out, 0x74, 0x8000 | (p > 0 ? 1 : 0) | (p < parts - 1 ? 2 : 0), header.toByteArray());
			out.write(content, from, length);
			// The end block's flag is 1 in all volumes but the last.
			block(out, 0x7B, p < parts - 1 ? 1 : 0, new byte[0]);
			// Volumes are numbered from 1: base.part1.rar, base.part2.rar and so on.
			Files.write(new File(dir, base + ".part" + (p + 1) + ".rar").toPath(), out.toByteArray());
		}
	}

	static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws IOException {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(type);
		le(h, flags, 2);
		// Block size counts the two CRC bytes, the type byte, two flag bytes, two size bytes and
		// the rest, hence 7 plus its length.
		le(h, 7 + rest.length, 2);
		h.write(rest, 0, rest.length);
		CRC32 crc = new CRC32();
		crc.update(h.toByteArray());
		// Only the low two bytes of the CRC32 of type through rest are written before the block.
		le(out, (int) crc.getValue(), 2);
		h.writeTo(out);
	}

	static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write(value >>> (8 * i));
	}
}
