/*
 * Starts the program once through Main.main on an emptied program folder and cleared preferences.
 * The tests then check the first-start upgrade and change log, the tabs and menus, saving,
 * clearing and loading preferences, the browser tab, the tab popup and closing. They act through
 * the menu bar as a user would, queuing clicks so that modal dialogs can be answered from the test
 * thread. All tests share one frame and one preferences node.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import org.junit.BeforeClass;
import org.junit.Test;

import series.transcoder.Task;
import series.transcoder.VideoTranscoder;
import sites.Gui;

/** The program's start as core.Main runs it, its close, the change log and the File menu's preferences. */
public class StartTest {

	static JFrame frame;

	@BeforeClass
	public static void firstStart() throws Exception {
		FileUtils.deleteDirectory(new File(UI.programFolder));
		UI.node.clear();
		Main.main(new String[0]);
		// Only the program's own frame counts, and only once it is showing with the version at the
		// end of its title.
		frame = Gui.waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f == UI.frame && f.isShowing() && f.getTitle().endsWith(" " + UI.program_version)) return (JFrame) f;
			return null;
		});
	}

	@Test
	public void firstStartUpgradesTheFolderShowsTheChangeLogAndOpensEveryTab() throws Exception {
		JDialog log = Gui.dialog("What's new ?");
		assertEquals(6, Gui.find(log, JTable.class, null).getRowCount());
		for (String f : new String[] { "Home.png", "allegato.png", "turtle.swf", "logo.png", "serial.db", "version.dat" })
			assertTrue(f, new File(UI.programFolder + f).exists());
		// The start has already upgraded the folder, so a second check reports nothing to do.
		assertFalse("the next start does not upgrade again", new StartupUtils().check());

		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < UI.tabbedBar.getTabCount(); i++)
			tabs.add(UI.tabbedBar.getToolTipTextAt(i));
		for (String t : new String[] { "Feeds", "Top Feeds", "Bookmarks", "Series", "Movies", "Music", "Videogames" })
			assertTrue(t + " in " + tabs, tabs.contains(t));
		List<String> menus = new ArrayList<String>();
		for (JMenu m : Gui.all(frame.getJMenuBar(), JMenu.class))
			menus.add(m.getText().trim());
		for (String m : new String[] { "File", "Rss", "Browser", "Theme", "TV Series", "Games", "Movies", "Music", "Settings", "?" })
			assertTrue(m + " in " + menus, menus.contains(m));
		SwingUtilities.invokeAndWait(() -> log.dispose());

		// The ? menu shows the same dialog again on demand.
		click("?", "View changelog");
		Gui.dialog("What's new ?").dispose();
	}

	@Test
	public void preferencesAreSavedClearedAndLoadedBack() throws Exception {
		UI.node.put("Homepage", "http://www.example.org/");
		File saved = new File(UI.programFolder, "prefs");
		click("File", "Save Preferences");
		// The chooser is given the name without an extension; the program writes the file with
		// .xml added, and that is the file awaited here.
		Gui.choose(saved);
		Gui.waitFor(() -> new File(saved.getPath() + ".xml").exists());

		click("File", "Clear preferences");
		// Clearing asks first and then confirms. Each answer returns the dialog's message, which
		// is compared here, and the value must be gone afterwards.
		assertEquals("Are you sure you want to delete all preferences?", Gui.answer(JOptionPane.YES_OPTION));
		assertEquals("Preferences deleted: please restart the program...", Gui.answer(JOptionPane.OK_OPTION));
		assertNull(UI.node.get("Homepage", null));

		click("File", "Load Preferences");
		// A file that is not a preferences export makes the load report an error before the real
		// file is loaded.
		Gui.choose(new File(UI.programFolder, "serial.db"));
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Error while loading preferences: "));
		click("File", "Load Preferences");
		Gui.choose(new File(saved.getPath() + ".xml"));
		Gui.waitFor(() -> UI.node.get("Homepage", null));
		assertEquals("http://www.example.org/", UI.node.get("Homepage", null));
	}

	@Test
	public void loadingAFileThatHoldsNoPreferencesKeepsThem() throws Exception {
		UI.node.put("Homepage", "http://www.example.org/kept");
		click("File", "Load Preferences");
		// A failed load must leave the value set just before it untouched.
		Gui.choose(new File(UI.programFolder, "version.dat"));
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Error while loading preferences: "));
		assertEquals("http://www.example.org/kept", UI.node.get("Homepage", null));
	}

	@Test
	public void browserTabItsMenuTheTurtleAndTheCloseTabsPopup() throws Exception {
		click("Browser", "Browser Home Page");
		JOptionPane home = Gui.message();
		// The home page is asked for in an input dialog; setting its input value and then its
		// value answers it as if the address were typed and confirmed.
		SwingUtilities.invokeAndWait(() -> {
			home.setInputValue("http://www.example.org/home");
			home.setValue(JOptionPane.OK_OPTION);
		});
		Gui.waitFor(() -> "http://www.example.org/home".equals(UI.node.get("Homepage", null)));

		for (javax.swing.AbstractButton b : Gui.all(frame.getJMenuBar(), javax.swing.AbstractButton.class))
			if ("Browser tab".equals(b.getToolTipText())) SwingUtilities.invokeAndWait(b::doClick);
		// The browser tab is the selected content tab titled BROWSER; its JWebBrowser must come to
		// the stored home page.
		JWebBrowser browser = Gui.waitFor(() -> UI.tabbedPane.getTabCount() > 0 && "BROWSER".equals(UI.tabbedPane.getTitleAt(UI.tabbedPane.getSelectedIndex()))
				? Gui.find((java.awt.Container) UI.tabbedPane.getSelectedComponent(), JWebBrowser.class, null) : null);
		Gui.waitFor(() -> "http://www.example.org/home".equals(browser.getResourceLocation()));
		click("Browser", "Show browser status bar");
		// This preference defaults to true, so reading false shows that the click stored the
		// change.
		Gui.waitFor(() -> !UI.node.getBoolean("status_bar", true));

		click("?", "Feed the Turtle...???");
		Gui.waitFor(() -> "Feed the Turtle".equals(UI.tabbedPane.getTitleAt(UI.tabbedPane.getSelectedIndex())));
		int tabs = UI.tabbedPane.getTabCount();
		assertTrue(tabs >= 2);
		popup("Close all tabs except this");
		Gui.waitFor(() -> UI.tabbedPane.getTabCount() == 1);
		assertEquals("Feed the Turtle", UI.tabbedPane.getTitleAt(0));
		popup("Close all tabs");
		Gui.waitFor(() -> UI.tabbedPane.getTabCount() == 0);
	}

	/** Right-clicks the selected content tab and picks that item of the popup. */
	static void popup(String item) throws Exception {
		// Sends a right-button press, with popup trigger set, at the centre of the selected tab
		// straight to the pane's mouse listeners.
		SwingUtilities.invokeAndWait(() -> {
			java.awt.Rectangle tab = UI.tabbedPane.getBoundsAt(UI.tabbedPane.getSelectedIndex());
			for (java.awt.event.MouseListener l : UI.tabbedPane.getMouseListeners())
				l.mousePressed(new java.awt.event.MouseEvent(UI.tabbedPane, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0,
						(int) tab.getCenterX(), (int) tab.getCenterY(), 1, true, java.awt.event.MouseEvent.BUTTON3));
		});
		// The popup is searched for in every window, since it may be shown in a window of its own.
		javax.swing.JPopupMenu menu = Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				for (javax.swing.JPopupMenu p : Gui.all(w, javax.swing.JPopupMenu.class))
					if (p.isShowing()) return p;
			return null;
		});
		SwingUtilities.invokeAndWait(() -> {
			for (JMenuItem it : Gui.all(menu, JMenuItem.class))
				if (item.equals(it.getText())) it.doClick();
			// The menu is hidden after the click, so no popup stays open for the next call.
			menu.setVisible(false);
		});
	}

	@Test
	public void closeAsksWhileTasksRunAndSavesTheTreeStates() throws Exception {
		// Lets every permission through but turns System.exit into a SecurityException, so closing
		// the frame cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		VideoTranscoder.running_tasks.add(new Task());
		// Queued without waiting: the running task makes the close show a modal question, which is
		// answered No on the test thread.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertTrue(Gui.answer(JOptionPane.NO_OPTION).startsWith("Some transcoding tasks are still running"));
		assertNull("No keeps the program running", UI.node.get("ExpStateSerial", null));

		VideoTranscoder.running_tasks.clear();
		// No task runs now, so the close goes through to exit. The SecurityException thrown there
		// is caught inside the event thread, and the tree expansion states must be stored by then.
		SwingUtilities.invokeAndWait(() -> {
			try {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			} catch (SecurityException exit) {
			}
		});
		System.setSecurityManager(null);
		for (String key : new String[] { "ExpStateSerial", "ExpStateFeed", "ExpStateBrowser", "ExpStateGames", "ExpStateMovies" })
			assertTrue(key, UI.node.get(key, null) != null);
	}

	/** Clicks the menu item of that menu of the main window (on the event thread, without waiting). */
	static void click(String menu, String item) throws Exception {
		// Menus are searched on the event thread and waited for, but the item's click is queued.
		// Its action may open a modal dialog, which would otherwise block the test thread before
		// Gui can answer it.
		SwingUtilities.invokeAndWait(() -> {
			for (JMenu m : Gui.all(frame.getJMenuBar(), JMenu.class)) {
				if (menu.equals(m.getText().trim()))
					for (int j = 0; j < m.getItemCount(); j++) {
						JMenuItem it = m.getItem(j);
						if (it != null && item.equals(it.getText())) SwingUtilities.invokeLater(it::doClick);
					}
			}
		});
	}
}
