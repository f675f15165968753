/*
 * Tests the lookups of TVRageParser and TVDBParser, their episode lists, the cards of
 * SerialInfoGetter, the status update and the EpisodeList view against the local sites server. The
 * class setup clears the SeriesXML cache and puts two series rows with TVRage and TVDB codes into
 * serial.db, both with status 'ongoing'. The tests share these rows, and updateStatus rewrites
 * them. codes turns an episode list into season-by-episode codes, with a star on specials, so a
 * whole list compares as one string.
 */
package series.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sites.Gui.rows;
import static sites.Gui.sql;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import core.UI;
import series.TVSeriesTab;
import series.objects.Episode;
import series.objects.Series;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

/** Series lookups, episode lists and summaries from TVRage and TVDB, against the sites server. */
public class SeriesInfoTest {
	static SitesServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		// Cache cleared so the episode list is fetched again and its XML file written anew, which
		// the episode test checks.
		FileUtils.deleteDirectory(new File(UI.programFolder + "SeriesXML"));
		// Both rows start 'ongoing', so the 'ended' read back after updateStatus can only come
		// from the update.
		sql("serial.db", TVSeriesTab.tableCreation, "DELETE FROM TVSerial",
			"INSERT INTO TVSerial(name,urlid,tvdbcode,status,id) VALUES('Night Harbor','31001','260101','ongoing','-1')",
			"INSERT INTO TVSerial(name,urlid,tvdbcode,status,id) VALUES('Station Nine','31004','260104','ongoing','-1')");
	}

	@AfterClass
	public static void stop() {
		TestSites.stop(server);
	}

	@Test
	public void addByNameFindsTheIdsOfTheSeries() throws Exception {
		// A partial, lowercase name finds exactly one series, with its TVRage id and year.
		ArrayList<Series> found = TVRageParser.getSeries("harbor");
		assertEquals(1, found.size());
		assertEquals("Night Harbor", found.get(0).getName());
		assertEquals("31001", found.get(0).getId());
		assertEquals("2025", found.get(0).getYear());
		// Returns the TVRage id and status together as a list.
		assertEquals("[31004, ended]", TVRageParser.getSeriesIDStatus("Station Nine", "-1").toString());
		assertEquals("260102", TVDBParser.getSeriesID("The Glass Kingdom", "-1", "2010"));
		// The AssertionError is thrown inside the try, but it is an Error, not an Exception, so
		// the catch below does not swallow it and a missing exception fails the test.
		try {
			TVDBParser.getSeriesID("No Such Show", "-1", "");
			throw new AssertionError("no exception");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("No Such Show"));
		}
	}

	static List<String> codes(List<Episode> eps) {
		List<String> l = new ArrayList<>();
		// Appends '*' for specials, so the special at the end of the TVRage list reads '0x01*'.
		for (Episode e : eps) l.add(e.getIdNumber() + (e.isSpecial() ? "*" : ""));
		return l;
	}

	@Test
	public void episodeListsFromTVRageAndTVDB() throws Exception {
		ArrayList<Episode> rage = new TVRageParser().getEpisodeList("Night Harbor", false);
		// Specials come after the regular seasons; index 5 is 2x02.
		assertEquals("[1x01, 1x02, 1x03, 1x04, 2x01, 2x02, 2x03, 2x04, 0x01*]", codes(rage).toString());
		assertEquals("Cargo", rage.get(5).getEpisodeName());
		assertEquals("2026-12-10", rage.get(5).getAirdate());
		// The TVRage list is cached in an XML file named by the TVRage id.
		assertTrue(new File(UI.programFolder + "SeriesXML/31001_TVRageEpisodes.xml").exists());
		// 2x02 is the sixth regular episode: four in season one plus two.
		assertEquals("6", TVRageParser.getAbsoluteNumber("2x02", "31001", false));
		// An unknown series yields an empty list, not an exception.
		assertTrue(new TVRageParser().getEpisodeList("Unknown Series", false).isEmpty());

		ArrayList<Episode> tvdb = new TVDBParser().getTVDBEpisodes("260104", "en");
		assertEquals("[1x01, 1x02, 1x03, 1x04, 2x01, 2x02, 2x03, 2x04]", codes(tvdb).toString());
		assertEquals("Inventory", tvdb.get(1).getEpisodeName());
		// The director field of an episode must hold no '|' character.
		assertFalse(tvdb.get(1).getDirector().contains("|"));
		// An empty TVDB code gives an empty list.
		assertTrue(new TVDBParser().getTVDBEpisodes("", "en").isEmpty());
	}

	@Test
	public void summaryFromTVRageAndFromTVDBWithoutActors() throws Exception {
		SerialInfoGetter getter = new SerialInfoGetter();
		// Arguments as used here: TVRage id, source, Itasa id, TVDB code and series name.
		InfoObject rage = getter.getInfo("31001", "TVRage", "-1", "260101", "Night Harbor");
		assertTrue(rage.getCompleteText().contains("NBC"));
		assertTrue(rage.getDescription().startsWith("A harbour police unit"));
		// Copper Valley has no actors at TVDB
		InfoObject tvdb = getter.getInfo("31003", "TVDB", "-1", "260103", "Copper Valley");
		assertTrue(tvdb.getCompleteText().contains("AMC"));
		// The banner address carries the TVDB code 260103.
		assertEquals("http://www.thetvdb.com/banners/graphical/260103-g.jpg", tvdb.getImage());
		// the Itasa card: LAST EPISODE shows the last episode only
		String itasa = getter.getInfo("31001", "Itasa", "4101", "260101", "Night Harbor").getCompleteText();
		// Takes the text from LAST EPISODE to the end of its paragraph; it must be one episode
		// code with a title and no NEXT part.
		String last = itasa.substring(itasa.indexOf("LAST EPISODE"));
		assertTrue(last.substring(0, last.indexOf("</p>")).matches("LAST EPISODE</b>\\s*\\d\\dx\\d\\d [^<]*"));
		assertFalse(last.substring(0, last.indexOf("</p>")).contains("NEXT"));
	}

	@Test
	public void updateStatusStoresTheStatusOfEachSeries() throws Exception {
		TVRageParser.updateStatus();
		// Ordered by name: Night Harbor stays ongoing and Station Nine becomes ended.
		assertEquals("[ongoing, ended]", rows("serial.db", "SELECT status FROM TVSerial ORDER BY name").toString());
	}

	@Test
	public void specialsHeaderIsNoEpisode() throws Exception {
		EpisodeList el = new EpisodeList();
		el.buildEpList(new TVRageParser().getEpisodeList("Night Harbor", false), "260101", "Night Harbor", 1, null);
		// Element 2 of righe must equal the row index of the SPECIALS header in titoli.
		int specials = el.titoli.indexOf("SPECIALS");
		assertEquals(specials, (int) el.righe.get(2));
		// The row after the header shows the special's page; asking for the header row must then
		// clear that text.
		el.getEpisodeInfo(specials + 1, "Night Harbor", null);
		JEditorPane page = Gui.all(el.brow, JEditorPane.class).get(0);
		Gui.waitFor(() -> page.getText().contains("Christmas special"));
		el.getEpisodeInfo(specials, "Night Harbor", null);
		Gui.waitFor(() -> !page.getText().contains("Christmas special"));
		// the bookmark button stores an episode, never the SPECIALS header
		javax.swing.AbstractButton bookmark = Gui.find((java.awt.Container) UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1), javax.swing.AbstractButton.class, "Mark selected episode as last viewed");
		// A press with the header selected stores nothing; the only value stored is the row-2
		// episode, and a later press on the header must keep it.
		el.table.setRowSelectionInterval(specials, specials);
		bookmark.doClick();
		el.table.setRowSelectionInterval(2, 2);
		bookmark.doClick();
		el.table.setRowSelectionInterval(specials, specials);
		bookmark.doClick();
		assertEquals("[1x02 - Dead Reckoning (2025-09-25)]", rows("serial.db", "SELECT lastviewed FROM TVSerial WHERE name='Night Harbor'").toString());
	}
}
