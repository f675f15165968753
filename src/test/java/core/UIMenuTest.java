/*
 * Runs Main.main on an emptied program folder and cleared preferences, then closes the first-start
 * change log. The tests click items of the main window's menus and check the tabs, the stored
 * preferences and the listeners. Items are found by text in a full walk of the menu bar, so no
 * menu has to be opened. Clicks run on the event thread and are waited for, except where a file
 * chooser must be answered.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import games.GamesTab;
import movies.MovieTab;
import music.MusicTab;
import rss.RSSTab;

import sites.Gui;

/** The main window's menus, built as Main builds them. */
public class UIMenuTest {

	@BeforeClass
	public static void startWindow() throws Exception {
		FileUtils.deleteDirectory(new File(UI.programFolder));
		UI.node.clear();
		Main.main(new String[0]);
		Gui.waitFor(() -> UI.frame.isShowing() && UI.frame.getJMenuBar() != null);
		JDialog changeLog = Gui.dialog("What's new ?"); // first start
		SwingUtilities.invokeAndWait(changeLog::dispose);
	}

	/**
	 * Collects c and everything under it. A JMenu's items live in its popup, so they come from
	 * getMenuComponents rather than getComponents.
	 */
	private static void all(Component c, List<Component> out) {
		out.add(c);
		if (c instanceof JMenu)
			for (Component m : ((JMenu) c).getMenuComponents())
				all(m, out);
		if (c instanceof java.awt.Container)
			for (Component m : ((java.awt.Container) c).getComponents())
				all(m, out);
	}

	/**
	 * Returns the first component of that type and text in the walk; a missing item fails the
	 * test.
	 */
	private static JMenuItem item(String text, Class<?> type) {
		List<Component> l = new ArrayList<Component>();
		all(UI.frame.getJMenuBar(), l);
		for (Component c : l)
			if (type.isInstance(c) && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		throw new AssertionError("no menu item " + text);
	}

	private static void click(String text) throws Exception {
		JMenuItem m = item(text, JMenuItem.class);
		SwingUtilities.invokeAndWait(m::doClick);
	}

	private static boolean hasTab(String tooltip) throws Exception {
		// The one-cell array lets the lambda on the event thread pass the answer out.
		final boolean[] found = { false };
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < UI.tabbedBar.getTabCount(); i++)
				if (tooltip.equals(UI.tabbedBar.getToolTipTextAt(i)))
					found[0] = true;
		});
		return found[0];
	}

	/** Each tab comes back with its handlers once, in the field that other classes read. */
	@Test
	public void showTabItemsRemoveAndBringBackTheirTabs() throws Exception {
		String[][] tabs = { { "Show RSS Feed Tab", "Feeds", "show_rssTab" }, { "Show Movies Tab", "Movies", "show_movies" },
				{ "Show Music Tab", "Music", "show_music" }, { "Show Games Tab", "Videogames", "show_games" } };
		// These fields are read through lambdas at each call, so after a tab comes back, the
		// component now held in the field is the one read.
		List<Callable<JComponent>> fields = Arrays.asList(() -> RSSTab.url_bar, () -> MovieTab.moviesTree,
				() -> MusicTab.musicTree, () -> GamesTab.gamesTree);
		for (int i = 0; i < tabs.length; i++) {
			String[] tab = tabs[i];
			Gui.waitFor(() -> hasTab(tab[1]));
			JComponent first = fields.get(i).call();
			// The first component's listener counts, which the component after the round trip must
			// match, so showing a tab again adds no second set of handlers.
			int mouse = first.getMouseListeners().length, keys = first.getKeyListeners().length;
			click(tab[0]);
			assertFalse(hasTab(tab[1]));
			// Reading with the opposite value as the default proves the choice was stored: true
			// here, and false below.
			assertFalse(UI.node.getBoolean(tab[2], true));
			click(tab[0]);
			Gui.waitFor(() -> hasTab(tab[1]));
			assertTrue(UI.node.getBoolean(tab[2], false));
			JComponent again = fields.get(i).call();
			assertTrue(SwingUtilities.isDescendingFrom(again, UI.tabbedBar));
			assertEquals(mouse, again.getMouseListeners().length);
			assertEquals(keys, again.getKeyListeners().length);
		}
	}

	@Test
	public void rssAndSettingsItemsStoreTheirChoice() throws Exception {
		boolean split = UI.node.getBoolean("splitted_view", false);
		click("Splitted View");
		assertEquals(!split, UI.node.getBoolean("splitted_view", split));
		// Sort items by is enabled exactly when the split view is on; the second click restores
		// the starting choice.
		assertEquals(!split, item("Sort items by", JMenuItem.class).isEnabled());
		click("Splitted View");

		click("Auto Hide program menu");
		// From fresh preferences auto hide starts on, so the first click turns it off and shows
		// the bar; the second click hides it again.
		assertFalse(UI.node.getBoolean("AutohideMenu", true));
		assertTrue(UI.frame.getJMenuBar().isVisible());
		click("Auto Hide program menu");
		assertFalse(UI.frame.getJMenuBar().isVisible());

		JMenuItem music = item("Music", JRadioButtonMenuItem.class);
		SwingUtilities.invokeAndWait(music::doClick);
		assertEquals("Music", UI.node.get("TabSelectedIndex", ""));
		assertEquals("Music", UI.tabbedBar.getToolTipTextAt(UI.tabbedBar.getSelectedIndex()));
	}

	@Test
	public void autoHideSwitchedOffAndOnKeepsTheTabsOwnMotionListeners() throws Exception {
		List<MouseMotionListener> before = Arrays.asList(UI.tabbedPane.getMouseMotionListeners());
		click("Auto Hide program menu");
		click("Auto Hide program menu");
		// Compared as sets, so order does not matter, but any listener added or lost does.
		assertEquals(new HashSet<MouseMotionListener>(before), new HashSet<MouseMotionListener>(Arrays.asList(UI.tabbedPane.getMouseMotionListeners())));
	}

	@Test
	public void loadThemeAppliesTheFileAndKeepsItAsCustom() throws Exception {
		File file = new File("target/test-home/red.theme");
		Files.write(file.toPath(), ("nimrodlf.p1=#A01010\nnimrodlf.p2=#B01818\nnimrodlf.p3=#C02020\nnimrodlf.s1=#D0C0C0\n"
				+ "nimrodlf.s2=#E0D0D0\nnimrodlf.s3=#F0E0E0\nnimrodlf.w=#FFFFFF\nnimrodlf.b=#000000\nnimrodlf.menuOpacity=195\n"
				+ "nimrodlf.frameOpacity=180\nnimrodlf.font=SansSerif-PLAIN-12\n").getBytes());
		JMenuItem load = item("Load Theme", JMenuItem.class);
		// Queued without waiting, because the item opens a file chooser that Gui.choose answers.
		SwingUtilities.invokeLater(load::doClick);
		Gui.choose(file);
		// A Theme value of -1 marks a theme loaded from a file.
		Gui.waitFor(() -> UI.node.getInt("Theme", 0) == -1);
		// The primary control colour must equal the file's p3 entry, C02020 in hex.
		assertEquals(0xC02020, MetalLookAndFeel.getPrimaryControl().getRGB() & 0xFFFFFF);
		// The loaded file is kept as custom.theme in the program folder, byte for byte.
		assertEquals(new String(Files.readAllBytes(file.toPath())),
				new String(Files.readAllBytes(new File(UI.programFolder + "custom.theme").toPath())));
	}
}
