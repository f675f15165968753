package series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static series.subtitles.Dialogs.rows;
import static series.subtitles.Dialogs.sql;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import core.UI;
import series.subtitles.Dialogs;
import series.utilities.SerialBackup;
import series.utilities.SerialRestore;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

/** The Series tab, its root menu, backup and restore, a series page and the Serial Monitor. */
public class SeriesTabTest {
	static SitesServer server;
	static JFrame frame = new JFrame();

	static final String ADD = "INSERT INTO TVSerial(" + TVSeriesTab.fields + ") VALUES(?,'','-1','','Itasa','EZTV','','yes','/tmp','1','1','31001','','','260101','','1','ongoing','','','','',0,'','1','','','','NONE',?,'Subtitles and torrents','1')";

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		new File(UI.programFolder + "serial.dat").delete();
		sql(TVSeriesTab.tableCreation, "DELETE FROM TVSerial");
		UI.node.putBoolean("AutoDownloaderOn", false);
		UI.node.putBoolean("StartTV", false);
		UI.node.put("SeriesTreeMode", "Classic");
		Dialogs.start();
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
		TestSites.stop(server);
		frame.dispose();
	}

	static int seriesTabs() {
		int n = 0;
		for (int i = 0; i < UI.tabbedBar.getTabCount(); i++)
			if ("Series".equals(UI.tabbedBar.getToolTipTextAt(i))) n++;
		return n;
	}

	/** Right click on the tree row of name, then a click on the menu item text. */
	static void menu(String name, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < TVSeriesTab.seriesTree.getRowCount(); r++)
				if (TVSeriesTab.seriesTree.getPathForRow(r).getLastPathComponent().toString().equals(name)) {
					Rectangle b = TVSeriesTab.seriesTree.getRowBounds(r);
					TVSeriesTab.seriesTree.dispatchEvent(new MouseEvent(TVSeriesTab.seriesTree, MouseEvent.MOUSE_PRESSED, 0,
						InputEvent.BUTTON3_DOWN_MASK, b.x + 3, b.y + 3, 1, true, MouseEvent.BUTTON3));
				}
		});
		JMenuItem item = Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				for (JMenuItem m : Gui.all(w, JMenuItem.class))
					if (m.isShowing() && text.equals(m.getText())) return m;
			return null;
		});
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Types text into the input dialog and presses OK, with the test's message answerer paused. */
	static void input(Timer answerer, String text) throws Exception {
		JOptionPane pane = Gui.message();
		SwingUtilities.invokeAndWait(() -> {
			pane.setInputValue(text);
			pane.setValue(JOptionPane.OK_OPTION);
		});
		Gui.waitFor(() -> !pane.isShowing());
		answerer.start();
	}

	static Timer pauseAnswerer() throws Exception {
		java.lang.reflect.Field f = Dialogs.class.getDeclaredField("timer");
		f.setAccessible(true);
		Timer t = (Timer) f.get(null);
		t.stop();
		return t;
	}

	static void choose(File file) throws Exception {
		JFileChooser fc = Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (JFileChooser c : Gui.all(w, JFileChooser.class)) return c;
			return null;
		});
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	@Test
	public void tabBuiltAgainAndAddNewItemFillsEveryColumn() throws Exception {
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

		Timer answerer = pauseAnswerer();
		menu("Series", "Add new item");
		input(answerer, "Copper Valley");
		Gui.waitFor(() -> rows("SELECT name FROM TVSerial").contains("Copper Valley"));
		assertEquals("[Subtitles and torrents, NONE, Copper Valley, , 0]",
			rows("SELECT panels||', '||quality||', '||alias||', '||downloadFilter||', '||viewcount FROM TVSerial WHERE name='Copper Valley'").toString());
	}

	@Test
	public void restoreReplacesTheSeriesWithTheBackup() throws Exception {
		sql("DELETE FROM TVSerial", "CREATE TABLE IF NOT EXISTS `Old ShowSERIES`(torrent,date)");
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				java.sql.PreparedStatement p = c.prepareStatement(ADD)) {
			for (String n : new String[] {"Night Harbor", "Station Nine"}) {
				p.setString(1, n);
				p.setString(2, n);
				p.executeUpdate();
			}
		}
		File backup = new File(UI.programFolder, "seriesbackup");
		new Thread(() -> new SerialBackup(TVSeriesTab.model).doBackup()).start();
		choose(backup);
		Dialogs.waitShown("exported");
		sql("DELETE FROM TVSerial WHERE name='Station Nine'", "INSERT INTO TVSerial(name) VALUES('Old Show')");
		new Thread(() -> new SerialRestore().doRestore()).start();
		choose(new File(backup.getPath() + ".xml"));
		Dialogs.waitShown("2 series imported");
		assertEquals("[Night Harbor, Station Nine]", rows("SELECT name FROM TVSerial ORDER BY name").toString());
		assertTrue(rows("SELECT name FROM sqlite_master").contains("Station NineSERIES"));
		assertTrue(!rows("SELECT name FROM sqlite_master").contains("Old ShowSERIES"));
	}

	@Test
	public void seriesPageAndSerialMonitor() throws Exception {
		sql("DELETE FROM TVSerial", "CREATE TABLE IF NOT EXISTS `Night HarborSERIES`(torrent,date)", "CREATE TABLE IF NOT EXISTS `Night HarborSUBS`(sub,date)");
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				java.sql.PreparedStatement p = c.prepareStatement(ADD)) {
			p.setString(1, "Night Harbor");
			p.setString(2, "Night Harbor");
			p.executeUpdate();
		}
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
		Gui.waitFor(() -> rows("SELECT viewcount FROM TVSerial").equals(List.of("1")));

		SwingUtilities.invokeAndWait(() -> new SerialMonitor().loadTab(false, 0));
		assertEquals("SERIAL MONITOR", UI.tabbedPane.getTitleAt(UI.tabbedPane.getTabCount() - 1));
		List<String> status = new ArrayList<>();
		for (JTable t : Gui.all((java.awt.Container) UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1), JTable.class))
			if (t.getColumnCount() > 4 && "LAST AIRED".equals(t.getColumnName(3)))
				status.add(t.getValueAt(0, 0) + " " + t.getValueAt(0, 1));
		assertEquals("[Night Harbor ongoing]", status.toString());
	}
}
