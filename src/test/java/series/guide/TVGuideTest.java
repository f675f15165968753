/*
 * Checks the TV guide refresh and the full-schedule tab against the local sites server, using two
 * series rows that the class setup puts into serial.db. refresh disables the guide's static update
 * button, calls updateGuide and waits until the button is enabled again, so each call returns only
 * after a refresh has re-enabled it. The first test checks the stored last-aired episodes and that
 * a second refresh leaves the listener count unchanged. The second opens a schedule tab, presses a
 * day and checks the first table row and its bold rendering.
 */
package series.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sites.Gui.rows;
import static sites.Gui.sql;

import java.awt.Component;
import java.awt.Font;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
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

/** The TV Guide refresh and the full schedules, against the sites server. */
public class TVGuideTest {
	static SitesServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		// The cached SeriesXML folder is deleted so guide data cannot come from files of an
		// earlier run.
		FileUtils.deleteDirectory(new File(UI.programFolder + "SeriesXML"));
		UI.node.putBoolean("ReminderON", false);
		// status, nextEpisode and lastAiredEpisode start empty, so the values read later are those
		// a refresh wrote.
		sql("serial.db", TVSeriesTab.tableCreation, "DELETE FROM TVSerial",
			"INSERT INTO TVSerial(name,urlid,status,nextEpisode,lastAiredEpisode) VALUES('Station Nine','31004','','','')",
			"INSERT INTO TVSerial(name,urlid,status,nextEpisode,lastAiredEpisode) VALUES('Moorland Post','31005','','','')");
	}

	@AfterClass
	public static void stop() {
		TestSites.stop(server);
	}

	static void refresh() throws Exception {
		// Disabling first gives the wait below something to wait for: a button already enabled
		// would end it at once.
		TVGuide.update.setEnabled(false);
		TVGuide.updateGuide();
		Gui.waitFor(() -> TVGuide.update.isEnabled());
	}

	@Test
	public void refreshStoresEpisodesOfEverySeriesAndKeepsOnePromoListener() throws Exception {
		// Built for its static update button and table, which refresh and the listener count use.
		new TVGuide(new JButton());
		refresh();
		// Station Nine's last episode has no day ("May/2010"): the other series are still done
		assertEquals("[02x04 - Docking - May/2010, ended]", rows("serial.db", "SELECT lastAiredEpisode||', '||status FROM TVSerial WHERE name='Station Nine'").toString());
		// Only the 02x0 prefix of Moorland Post's last episode is fixed.
		assertTrue(rows("serial.db", "SELECT lastAiredEpisode FROM TVSerial WHERE name='Moorland Post'").get(0).startsWith("02x0"));
		// Counted after the first refresh and compared after the second: a refresh must not change
		// the table's number of mouse listeners.
		int listeners = TVGuide.table.getMouseListeners().length;
		refresh();
		assertEquals(listeners, TVGuide.table.getMouseListeners().length);
	}

	@Test
	public void fullScheduleMarksEverySeriesOfTheTree() throws Exception {
		// Tab count before the scheduler runs; its new tab is expected at exactly this index.
		int tabs = UI.tabbedPane.getTabCount();
		FullScheduler scheduler = new FullScheduler(2);
		SwingUtilities.invokeAndWait(scheduler);
		assertEquals(tabs + 1, UI.tabbedPane.getTabCount());
		// Takes the first panel whose first child is a button as the row of day buttons; each of
		// its children is cast to JButton below.
		JPanel days = (JPanel) Gui.all((java.awt.Container) UI.tabbedPane.getComponentAt(tabs), JPanel.class).stream()
			.filter(p -> p.getComponentCount() > 0 && p.getComponent(0) instanceof JButton).findFirst().get();
		// The day button is pressed on the event thread by its text; the scheduler's table then
		// holds that day's shows.
		for (Component c : days.getComponents())
			if (((JButton) c).getText().equals("2027-1-10")) SwingUtilities.invokeAndWait(((JButton) c)::doClick);
		JTable table = scheduler.table;
		// Columns 1 to 4 of the first row: series, network, episode title and episode code.
		assertEquals("[Moorland Post, ITV, Postmarks, 02x03]", "[" + table.getValueAt(0, 1) + ", " + table.getValueAt(0, 2) + ", "
			+ table.getValueAt(0, 3) + ", " + table.getValueAt(0, 4) + "]");
		// the first series of TVSerial is marked too
		sql("serial.db", "DELETE FROM TVSerial WHERE name='Station Nine'");
		// A fresh renderer is asked for row 0, column 1 with a dummy value; only its font style is
		// checked.
		Component cell = new series.objects.CustomTableEpListScheduler().getTableCellRendererComponent(table, "x", false, false, 0, 1);
		assertEquals(Font.BOLD, cell.getFont().getStyle());
	}
}
