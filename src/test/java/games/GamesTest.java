/*
 * Drives the videogames jobs end to end in one shared window. Start brings up the sites server,
 * the look and feel, automatic dialog answering and a GamesTab whose bar is shown in a frame.
 * Before each test, clean empties the games tables, the tree, the XML cache and the roms folder.
 * Each test queues answers for the dialogs a job will open, runs the job as its menu or button
 * would, then checks the tree, the database rows, the cached files and the recorded dialog titles
 * or messages. Tests that open tabs in UI.tabbedPane remove them again.
 */
package games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sites.Gui.*;

import core.UI;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import TorlaLia.NonEditableTableModel;
import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;
import utilities.FeedManager;

/**
 * The videogames jobs as a user runs them: the Videogames tab in a window, its popups and dialogs
 * answered here, Giant Bomb and Eurogamer served by the sites server through the program's proxy.
 */
public class GamesTest {

	static GamesTab tab;
	static SitesServer server;
	static JFrame frame;
	/**
	 * Folder under the user's home that the roms tests fill; clean deletes it before every test,
	 * so each test starts without it.
	 */
	static final File roms = new File(System.getProperty("user.home"), "Roms");

	@BeforeClass
	public static void start() throws Exception {
		// The server starts first so that every Giant Bomb and Eurogamer request made during setup
		// and the tests already reaches it.
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		// The theme is set before the look and feel, and both before GamesTab is built, so its
		// components are created with them.
		NimRODLookAndFeel.setCurrentTheme(new NimRODTheme());
		UIManager.setLookAndFeel(new NimRODLookAndFeel());
		// Answering is switched on before any job runs, because the jobs open modal dialogs that
		// would otherwise block the test thread.
		answerDialogs(true);
		tab = new GamesTab();
		tab.run();
		// Shows UI.tabbedBar, the bar that run added the Videogames tab to, in a window as a user
		// would see it.
		frame = Gui.show(UI.tabbedBar, 400, 900);
	}

	@AfterClass
	public static void stop() {
		// Answering stops before the frame goes away, the reverse of the order in start.
		stopAnswering();
		frame.dispose();
		TestSites.stop(server);
	}

	@Before
	public void clean() throws Exception {
		// Only Games and Consoles are emptied; the GamesCollection table is left as it is.
		sql("games.db", "DELETE FROM Games", "DELETE FROM Consoles");
		// A fresh root named Games replaces the tree, since the model is static and outlives each
		// test.
		GamesTab.model.setRoot(new GameNode("Games"));
		FileUtils.deleteDirectory(new File(UI.programFolder + "GamesXML"));
		FileUtils.deleteDirectory(roms);
		// answers and shown are cleared so a test sees only its own queued answers and the dialogs
		// it caused.
		answers.clear();
		shown.clear();
	}

	// ------------------------------------------------------------------ helpers

	/** Right-clicks the node in the games tree and returns that item of its popup, hidden. */
	static JMenuItem popup(GameNode node, String item) {
		return Gui.popup(GamesTab.gamesTree, node, item);
	}

	static GameNode root() {
		return (GameNode) GamesTab.model.getRoot();
	}

	/**
	 * Puts a node straight into the tree model, without touching the database, as the last child
	 * of parent; only a node of type console may hold children, like the console nodes the
	 * searches create.
	 */
	static GameNode node(GameNode parent, String name, String id, String type) {
		GameNode n = new GameNode(name);
		n.setId(id);
		n.setResourceType(type);
		n.setAllowsChildren(type.equals("console"));
		GamesTab.model.insertNodeInto(n, parent, parent.getChildCount());
		return n;
	}

	/**
	 * Lists the direct children's labels in tree order, for comparing with a string such as
	 * [Nintendo 64, Final Fantasy VII].
	 */
	static List<String> labels(GameNode parent) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++) labels.add(parent.getChildAt(i).toString());
		return labels;
	}

	static void addN64() throws Exception {
		// Two answers for the console search: the text nintendo, then a pick of Nintendo 64 among
		// the results.
		answers.add("nintendo");
		answers.add(pick("Nintendo 64"));
		new ConsoleSearcher().run();
		// Waiting for an empty task on the event thread makes the caller go on only after that
		// queued click has run.
		SwingUtilities.invokeAndWait(() -> { }); // the pick's click goes on after its dialog closes
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void gamesTabStartsWithItsTables() throws Exception {
		boolean found = false;
		// The Videogames tab is found by its tooltip, not its title.
		for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) found |= "Videogames".equals(UI.tabbedBar.getToolTipTextAt(i));
		assertTrue(found);
		// rows gives one string per row; [0] means the count query ran on an empty table, which
		// needs the table to exist.
		assertEquals("[0]", rows("games.db", "SELECT count(*) FROM Games").toString());
		assertEquals("[0]", rows("games.db", "SELECT count(*) FROM GamesCollection").toString());
	}

	@Test
	public void addConsoleAndGamesFromGiantBomb() throws Exception {
		addN64();
		// Columns come joined by |: the console gets Giant Bomb id 43 with empty folder, emulator
		// and app, so the row ends in three separators with nothing between them.
		assertEquals("[Nintendo 64|43|||]", rows("games.db", "SELECT name,id,folder,emulator,app FROM Consoles").toString());
		GameNode n64 = (GameNode) root().getChildAt(0);
		assertEquals("console", n64.getResourceType());
		assertEquals("43", n64.getId());
		assertTrue(n64.getAllowsChildren());

		// A search given the console's name puts the game under that console node; the search
		// below, given null, puts the game at the root after the console.
		answers.add(pick("Super Mario 64"));
		new GamesSearcher().search("mario", "Nintendo 64");
		SwingUtilities.invokeAndWait(() -> { }); // the pick's click goes on after its dialog closes
		answers.add(pick("Final Fantasy VII"));
		new GamesSearcher().search("fantasy", null);
		SwingUtilities.invokeAndWait(() -> { }); // the pick's click goes on after its dialog closes
		assertEquals("[Super Mario 64]", labels(n64).toString());
		assertEquals("[Nintendo 64, Final Fantasy VII]", labels(root()).toString());
		assertEquals("[Final Fantasy VII|11174, Super Mario 64|2740]", rows("games.db", "SELECT name,id FROM Games ORDER BY name").toString());
		// Each added game leaves its Giant Bomb data cached as GamesXML/game_<id>.xml, here id
		// 2740.
		assertTrue(new File(UI.programFolder + "GamesXML/game_2740.xml").exists());
		// games.dat holds the saved tree, whose root has two children; Super Mario 64 sits under
		// the console and is not counted.
		assertEquals(2, FeedManager.loadFeeds("games.dat").getChildCount(FeedManager.loadFeeds("games.dat").getRoot()));

		// Picking a game already in the tree shows Game Already Existing and leaves the tree as it
		// was; the empty console search below adds nothing either, as the last check shows.
		answers.add(pick("Final Fantasy VII"));
		new GamesSearcher().search("final fantasy", null);
		SwingUtilities.invokeAndWait(() -> { }); // the pick's click goes on after its dialog closes
		waitFor(() -> shown.contains("Game Already Existing"));
		answers.add("");
		new ConsoleSearcher().run();
		SwingUtilities.invokeAndWait(() -> { }); // the pick's click goes on after its dialog closes
		assertEquals("[Nintendo 64, Final Fantasy VII]", labels(root()).toString());
	}

	@Test
	public void openGameOrConsoleShowsItsGiantBombPage() throws Exception {
		// The game and the console are added first so GameLoading finds both in the database.
		answers.add(pick("Final Fantasy VII"));
		new GamesSearcher().search("fantasy", null);
		SwingUtilities.invokeAndWait(() -> { }); // the pick's click goes on after its dialog closes
		addN64();
		int tabs = UI.tabbedPane.getTabCount();
		new GameLoading("Final Fantasy VII", "game").run();
		// GameLoading opens a new tab at the end of UI.tabbedPane titled with the item's name, so
		// index tabs is the one just added.
		assertEquals("Final Fantasy VII", UI.tabbedPane.getTitleAt(tabs));
		String page = find((Container) UI.tabbedPane.getComponentAt(tabs), JEditorPane.class, null).getText();
		assertTrue(page.contains("Cloud Strife"));
		assertTrue(page.contains("Eidos Interactive"));
		assertTrue(page.contains("http://static.giantbomb.com/uploads/medium/game-11174.jpg"));
		new GameLoading("Nintendo 64", "console").run();
		assertTrue(find((Container) UI.tabbedPane.getComponentAt(tabs + 1), JEditorPane.class, null).getText().contains("four-port"));

		// A name with no database row reports the error in a message instead of opening a tab.
		new GameLoading("Unknown Game", "game").run();
		assertTrue(shown.contains("Error while loading Unknown Game: Unknown Game not found in database"));
		// The later tab is removed first so that index tabs still points at the earlier one.
		UI.tabbedPane.removeTabAt(tabs + 1);
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void consoleOptionsSavesFolderEmulatorAndApplication() throws Exception {
		addN64();
		// The dialog answer fills the first two text fields, folder then emulator, and saves; the
		// third field, the app, stays empty, hence the trailing | in the row checked below.
		answers.add((Consumer<JDialog>) d -> {
			List<JTextField> fields = all(d, JTextField.class);
			fields.get(0).setText("/roms/n64");
			fields.get(1).setText("/usr/bin/mupen64plus");
			find(d, JButton.class, "Save").doClick();
		});
		// The popup's item is clicked directly; its action opens the Console options dialog
		// answered above.
		popup((GameNode) root().getChildAt(0), "Console Options").doClick();
		assertTrue(shown.contains("Console options"));
		assertEquals("[/roms/n64|/usr/bin/mupen64plus|]", rows("games.db", "SELECT folder,emulator,app FROM Consoles").toString());
	}

	@Test
	public void deleteItemsMovesChildrenToTheRootAndRemovesRowsAndCache() throws Exception {
		addN64();
		answers.add(pick("Super Mario 64"));
		new GamesSearcher().search("mario 64", "Nintendo 64");
		SwingUtilities.invokeAndWait(() -> { }); // the pick's click goes on after its dialog closes
		// Adding a game to the console also cached the console's own data as console_43.xml.
		assertTrue(new File(UI.programFolder + "GamesXML/console_43.xml").exists());
		// Deleting the console moves its game to the root and removes the console's row and cached
		// file.
		popup((GameNode) root().getChildAt(0), "Delete items").doClick();
		assertEquals("[Super Mario 64]", labels(root()).toString());
		assertEquals("[]", rows("games.db", "SELECT id FROM Consoles").toString());
		assertFalse(new File(UI.programFolder + "GamesXML/console_43.xml").exists());

		// The item is taken from the node's popup, then the tree's selection is cleared, so the
		// click reports No item selected and deletes nothing.
		JMenuItem delete = popup((GameNode) root().getChildAt(0), "Delete items");
		GamesTab.gamesTree.clearSelection();
		delete.doClick();
		assertTrue(shown.contains("No item selected"));
		assertEquals(1, root().getChildCount());
	}

	@Test
	public void searchSelectsTheMatchesAndCountsThem() {
		node(root(), "Super Mario 64", "2740", "game");
		node(root(), "Final Fantasy VII", "11174", "game");
		node(root(), "Super Mario World", "2973", "game");
		tab.jtf.setText("mario");
		// The key listeners are called directly with an Enter event instead of dispatching it, so
		// the search runs at once on this thread.
		for (KeyListener k : tab.jtf.getKeyListeners()) {
			k.keyPressed(new KeyEvent(tab.jtf, 0, 0, 0, KeyEvent.VK_ENTER, '\n'));
		}
		// Two of the three labels contain mario, ignoring case, so the field shows the query with
		// its count and the first hit is selected.
		assertEquals("mario: 2 results", tab.jtf.getText());
		assertEquals("Super Mario 64", GamesTab.gamesTree.getSelectionPath().getLastPathComponent().toString());
	}

	@Test
	public void downButtonStepsFromTheSecondHitOfANewSearch() {
		node(root(), "Super Mario 64", "2740", "game");
		node(root(), "Super Mario World", "2973", "game");
		node(root(), "Mario Kart 64", "2741", "game");
		// The down button is found by its icon name.
		JButton down = find(tab.jtf.getParent(), JButton.class, "down.png");
		search("mario");
		// After the search Super Mario 64 is selected; down moves to the second hit, Super Mario
		// World.
		down.doClick();
		assertEquals("Super Mario World", GamesTab.gamesTree.getSelectionPath().getLastPathComponent().toString());
		// The new search restarts at its own first hit, so down lands on Super Mario World again
		// rather than going on from the old search's position.
		search("super mario");
		assertEquals("super mario: 2 results", tab.jtf.getText());
		down.doClick();
		assertEquals("Super Mario World", GamesTab.gamesTree.getSelectionPath().getLastPathComponent().toString());
	}

	/** Types the text in the search field and presses Enter. */
	static void search(String text) {
		tab.jtf.setText(text);
		for (KeyListener k : tab.jtf.getKeyListeners()) {
			k.keyPressed(new KeyEvent(tab.jtf, 0, 0, 0, KeyEvent.VK_ENTER, '\n'));
		}
	}

	@Test
	public void updateGamesListKeepsIdsAndRemovesEveryStaleNode() throws Exception {
		// The tables hold one game and one console, while the tree holds three nodes a, b and c
		// with no rows behind them.
		sql("games.db", "INSERT INTO Games VALUES('Super Mario 64','2740','','','')", "INSERT INTO Consoles VALUES('Nintendo 64','43','','','','')");
		for (String stale : new String[] { "a", "b", "c" }) node(root(), stale, stale, "game");
		// Update games list rebuilds the root's children from the tables, games before consoles,
		// so a, b and c all go and each new node takes its id and type from its row.
		popup(root(), "Update games list").doClick();
		assertEquals("[Super Mario 64, Nintendo 64]", labels(root()).toString());
		assertEquals("2740", ((GameNode) root().getChildAt(0)).getId());
		assertEquals("43", ((GameNode) root().getChildAt(1)).getId());
		assertEquals("console", ((GameNode) root().getChildAt(1)).getResourceType());
	}

	@Test
	public void sortItemsByName() throws Exception {
		node(root(), "Super Mario 64", "2740", "game");
		node(root(), "final fantasy VII", "11174", "game");
		// Sorting ignores case: final fantasy VII comes before Super Mario 64 though a plain
		// character order would put the capital S first.
		popup(root(), "Sort items by name").doClick();
		assertEquals("[final fantasy VII, Super Mario 64]", labels(root()).toString());
	}

	@Test
	public void videogamesManagerListsRomsStartsTheEmulatorAndRenamesAndSearchesAFile() throws Exception {
		File rom = new File(roms, "Europe/zelda.z64");
		rom.getParentFile().mkdirs();
		// A 2048-byte rom in a subfolder: the subfolder becomes a tab of the manager and the size
		// shows as 2.00 KiB.
		Files.write(rom.toPath(), new byte[2048]);
		File started = new File(roms, "started.txt");
		File emulator = new File(System.getProperty("user.home"), "emulator.sh");
		// The emulator is a shell script that creates started.txt, so a started emulator shows by
		// that file existing.
		Files.write(emulator.toPath(), ("#!/bin/sh\ntouch '" + started + "'\n").getBytes());
		emulator.setExecutable(true);
		// Nintendo 64 gets the roms folder but no emulator, PlayStation an emulator but no folder;
		// the columns go name, id, folder, emulator, then two empty ones.
		sql("games.db", "INSERT INTO Consoles VALUES('Nintendo 64','43','" + roms + "','','','')", "INSERT INTO Consoles VALUES('PlayStation','22','','" + emulator + "','','')");
		node(root(), "Nintendo 64", "43", "console");

		int tabs = UI.tabbedPane.getTabCount();
		RomsManager rm = new RomsManager("");
		rm.start();
		assertEquals("Videogames Manager", UI.tabbedPane.getTitleAt(tabs));
		Container manager = (Container) UI.tabbedPane.getComponentAt(tabs);
		// Selecting a console in the box lists its folder's subfolders as tabs.
		rm.box.setSelectedItem("Nintendo 64");
		JTabbedPane folders = rm.tabbed;
		assertEquals("Europe", folders.getTitleAt(0));
		JTable files = find((Container) folders.getComponentAt(0), JTable.class, null);
		assertEquals("zelda.z64", files.getValueAt(0, 0));
		// The comma is swapped for a dot so the size check passes where the locale writes 2,00.
		assertEquals("2.00 KiB", String.valueOf(files.getValueAt(0, 2)).replace(',', '.'));
		// Nintendo 64 has no emulator, so Start emulator only reports that.
		find(manager, JButton.class, "Start emulator").doClick();
		assertTrue(shown.contains("Emulator not defined"));

		// Clicking the file's first cell opens Game options; the answer types a new name and
		// presses Rename, which keeps the .z64 extension and updates the table.
		answers.add((Consumer<JDialog>) d -> {
			find(d, JTextField.class, null).setText("Ocarina of Time");
			find(d, JButton.class, "Rename").doClick();
		});
		click(files, 0, 0);
		assertTrue(shown.contains("Game options"));
		assertTrue(new File(roms, "Europe/Ocarina of Time.z64").exists());
		assertEquals("Ocarina of Time.z64", files.getValueAt(0, 0));

		// Two answers: Search in Game options, then a pick among the results, which adds the game
		// under the console node; the add ends later, hence waitFor.
		answers.add((Consumer<JDialog>) d -> find(d, JButton.class, "Search").doClick());
		answers.add(pick("The Legend of Zelda: Ocarina of Time"));
		click(files, 0, 0);
		waitFor(() -> root().getChildAt(0).getChildCount() == 1);
		assertEquals("[The Legend of Zelda: Ocarina of Time]", labels((GameNode) root().getChildAt(0)).toString());

		// Selecting PlayStation, whose folder is empty, creates Videogames/PlayStation under the
		// program folder.
		rm.box.setSelectedItem("PlayStation");
		assertTrue(new File(UI.programFolder + "Videogames/PlayStation").isDirectory());
		find(manager, JButton.class, "Start emulator").doClick();
		// The script runs in its own process, so the file is polled up to 50 times 100 ms, five
		// seconds in all.
		for (int i = 0; i < 50 && !started.exists(); i++) Thread.sleep(100);
		assertTrue(started.exists());
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void emptyConsoleEntryLeavesNoConsoleTabs() throws Exception {
		// One subfolder, so the console shows exactly one tab; selecting the empty entry then
		// clears them.
		new File(roms, "Europe").mkdirs();
		sql("games.db", "INSERT INTO Consoles VALUES('Nintendo 64','43','" + roms + "','','','')");
		int tabs = UI.tabbedPane.getTabCount();
		RomsManager rm = new RomsManager("");
		rm.start();
		rm.box.setSelectedItem("Nintendo 64");
		assertEquals(1, rm.tabbed.getTabCount());
		rm.box.setSelectedItem("");
		assertEquals(0, rm.tabbed.getTabCount());
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void emptyConsoleEntryStartsNoEmulatorOfThePreviousConsole() throws Exception {
		File started = new File(roms, "started.txt");
		File emulator = new File(System.getProperty("user.home"), "emulator.sh");
		Files.write(emulator.toPath(), ("#!/bin/sh\ntouch '" + started + "'\n").getBytes());
		emulator.setExecutable(true);
		roms.mkdirs();
		sql("games.db", "INSERT INTO Consoles VALUES('PlayStation','22','" + roms + "','" + emulator + "','','')");
		int tabs = UI.tabbedPane.getTabCount();
		RomsManager rm = new RomsManager("");
		rm.start();
		Container manager = (Container) UI.tabbedPane.getComponentAt(tabs);
		// PlayStation has an emulator; selecting the empty entry afterwards leaves none chosen, so
		// Start emulator reports it and no process starts.
		rm.box.setSelectedItem("PlayStation");
		rm.box.setSelectedItem("");
		find(manager, JButton.class, "Start emulator").doClick();
		assertTrue(shown.contains("Emulator not defined"));
		// A second's wait gives a started script time to create the file, so its absence means no
		// script ran.
		Thread.sleep(1000);
		assertFalse(started.exists());
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void releaseCalendarListsTheMonthsReleasesByDay() throws Exception {
		// getModel reads the December 2026 release page from the sites server and gives one row
		// per release: column 0 a label with the cover icon or none, then name, platform and date.
		NonEditableTableModel model = new ReleaseCalendar().getModel("http://www.eurogamer.net/releases.php?platform=&month=12&year=2026");
		assertEquals(3, model.getRowCount());
		assertEquals("Starfall Tactics|PC|4 December 2026", model.getValueAt(0, 1) + "|" + model.getValueAt(0, 2) + "|" + model.getValueAt(0, 3));
		assertEquals("Moss Garden|Switch|18 December 2026", model.getValueAt(2, 1) + "|" + model.getValueAt(2, 2) + "|" + model.getValueAt(2, 3));
		assertNotNull(((JLabel) model.getValueAt(0, 0)).getIcon());
		assertEquals(null, ((JLabel) model.getValueAt(2, 0)).getIcon());
		// A month with no releases gives an empty model.
		assertEquals(0, new ReleaseCalendar().getModel("http://www.eurogamer.net/releases.php?platform=&month=3&year=2026").getRowCount());

		int tabs = UI.tabbedPane.getTabCount();
		// showCalendar adds a Games Calendar tab holding two combo boxes.
		new ReleaseCalendar().showCalendar();
		assertEquals("Games Calendar", UI.tabbedPane.getTitleAt(tabs));
		assertEquals(2, all((Container) UI.tabbedPane.getComponentAt(tabs), JComboBox.class).size());
		UI.tabbedPane.removeTabAt(tabs);
	}
}
