/*
 * Runs the movie features end to end in one shared window. start builds the Movies tab once
 * against a local sites server. clean resets the table rows, the tree model, the movies folder,
 * the caches and the extra folder preferences before each test, so no test sees another's data.
 * Most tests queue answers for the dialogs they are about to cause, trigger a popup item or
 * button, then check the tree labels, the rows of movies.db and the files on disk. A shell script
 * is installed as the movie player, so a playback shows up as a file holding the played path.
 */
package movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sites.Gui.*;

import core.UI;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import sites.Gui;
import sites.SitesServer;
import sites.TestSites;
import utilities.FeedManager;

/**
 * The movies jobs as a user runs them: the Movies tab in a window, its popups and dialogs answered
 * here, TheMovieDB served by the sites server through the program's proxy setting.
 */
public class MoviesTest {

	/**
	 * Shared by all tests and set once in start: the server, the tab and the frame that shows its
	 * bar.
	 */
	static SitesServer server;
	static MovieTab tab;
	static JFrame frame;
	/**
	 * Stored as MoviePath, so movie folders are created here; clean deletes and recreates it
	 * before every test.
	 */
	static final File movies = new File(System.getProperty("user.home"), "Movies");

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		// Set before the tab is built, so the tab works on this folder from its first run.
		UI.node.put("MoviePath", movies.getPath());
		// The look and feel is installed before any component is created, so every tree, popup and
		// dialog uses it.
		NimRODLookAndFeel.setCurrentTheme(new NimRODTheme());
		UIManager.setLookAndFeel(new NimRODLookAndFeel());
		// Starts answering dialogs from the answers queue; stop undoes this before the frame goes
		// away.
		answerDialogs(true);
		tab = new MovieTab();
		tab.run();
		// Puts the tab bar on screen in a 400 by 900 frame, so the tree and its popups are
		// showing.
		frame = Gui.show(UI.tabbedBar, 400, 900);
	}

	@AfterClass
	public static void stop() {
		stopAnswering();
		frame.dispose();
		TestSites.stop(server);
	}

	@Before
	public void clean() throws Exception {
		sql("movies.db", "DELETE FROM Movies");
		// Replaces the root instead of removing children, so nodes from the previous test are
		// dropped in a single step.
		MovieTab.model.setRoot(new MovieNode("Movies"));
		FileUtils.deleteDirectory(movies);
		movies.mkdirs();
		FileUtils.deleteDirectory(new File(UI.programFolder + "MoviesXML"));
		FileUtils.deleteDirectory(new File(UI.programFolder + "MoviesIcons"));
		// Removes the extra root folders MoviePath1 to MoviePath9; one test sets MoviePath1, and
		// without this a later Movie Manager would still see it.
		for (int i = 1; i <= 9; i++) UI.node.remove("MoviePath" + i);
		UI.node.put("MediaPlayerMoviePath", "");
		// Answers left over from a failed test would otherwise be consumed by the next test's
		// dialogs.
		answers.clear();
		shown.clear();
	}

	// ------------------------------------------------------------------ helpers

	/** Right-clicks the node in the movies tree and clicks that item of its popup. */
	static void popup(MovieNode node, String item) {
		Gui.popup(MovieTab.moviesTree, node, item).doClick();
	}

	static MovieNode root() {
		return (MovieNode) MovieTab.model.getRoot();
	}

	/**
	 * The node is inserted through the model so the tree is notified; setAllowsChildren(false)
	 * marks it as a movie rather than a folder.
	 */
	static MovieNode leaf(String label, String id) {
		MovieNode n = new MovieNode(label);
		n.setId(id);
		n.setAllowsChildren(false);
		MovieTab.model.insertNodeInto(n, root(), root().getChildCount());
		return n;
	}

	static List<String> labels(MovieNode parent) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++) labels.add(parent.getChildAt(i).toString());
		return labels;
	}

	static void addMatrix() throws Exception {
		// The pick answer chooses that title in the search results dialog; settle then waits for
		// the adding to finish.
		answers.add(pick("The Matrix"));
		new MovieAdding().addMovie("matrix", null, null);
		settle();
	}

	/** Waits until the event thread has done its work and no dialog is open. */
	static void settle() throws Exception {
		// Each round flushes the event queue with an empty invokeAndWait, sleeps 50 ms and looks
		// for any showing JDialog. A visible dialog resets quiet to 0, and the loop ends after
		// three quiet rounds in a row. After 100 rounds it gives up without failing.
		for (int quiet = 0, i = 0; quiet < 3 && i < 100; i++) {
			SwingUtilities.invokeAndWait(() -> {
			});
			Thread.sleep(50);
			boolean open = false;
			for (Window w : Window.getWindows()) open |= w instanceof JDialog && w.isShowing();
			quiet = open ? 0 : quiet + 1;
		}
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** A movie player, set as the program's, that writes the file it is given to the returned file. */
	static File player() throws Exception {
		File played = new File(movies, "played.txt");
		File player = new File(movies, "player.sh");
		// The script writes its first argument with echo, so the file holds the path plus a
		// newline; callers trim it.
		Files.write(player.toPath(), ("#!/bin/sh\necho \"$1\" > '" + played + "'\n").getBytes());
		player.setExecutable(true);
		UI.node.put("MediaPlayerMoviePath", player.getPath());
		return played;
	}

	/** Opens the Movie Manager and clicks its first movie folder. */
	static MovieManager manager() throws Exception {
		MovieManager mm = new MovieManager(null);
		mm.start();
		// Clicking row 0, column 0 of the folder table fills the file table that select searches.
		click(mm.tableMovieFolder, 0, 0);
		return mm;
	}

	/** Selects the row of that file in the Movie Manager's file table. */
	static void select(MovieManager mm, String file) {
		int row = 0;
		while (!mm.tableMv.getValueAt(row, 0).equals(file)) row++;
		mm.tableMv.setRowSelectionInterval(row, row);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void moviesTabStartsWithItsTableAndFolder() throws Exception {
		boolean found = false;
		// The tab is found by its tooltip text, not by its title.
		for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) found |= "Movies".equals(UI.tabbedBar.getToolTipTextAt(i));
		assertTrue(found);
		assertTrue(movies.isDirectory());
		// rows gives one entry per row, so "[0]" is a single row holding a count of 0.
		assertEquals("[0]", rows("movies.db", "SELECT count(*) FROM Movies").toString());
	}

	@Test
	public void searchSelectsTheMatchesAndCountsThem() {
		leaf("Alien (1979)", "348");
		leaf("Up (2009)", "14160");
		leaf("Aliens (1986)", "679");
		tab.jtf.setText("alien");
		// Enter is fed straight to every key listener instead of being posted as an event. "alien"
		// matches "Alien (1979)" and "Aliens (1986)" but not "Up (2009)", which gives 2 results,
		// and the first match is selected.
		for (java.awt.event.KeyListener k : tab.jtf.getKeyListeners()) {
			k.keyPressed(new java.awt.event.KeyEvent(tab.jtf, 0, 0, 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
		}
		assertEquals("alien: 2 results", tab.jtf.getText());
		assertEquals("Alien (1979)", MovieTab.moviesTree.getSelectionPath().getLastPathComponent().toString());
	}

	@Test
	public void addMovieFromTmdbStoresItAndMakesItsFolder() throws Exception {
		addMatrix();
		// Columns run id, title, year, folder, rss, originalName, director, genre, joined with
		// "|"; the empty rss column shows as "||".
		assertEquals("[603|The Matrix|1999-03-31|Main folder||The Matrix|Lana Wachowski|Action,Science Fiction]",
				rows("movies.db", "SELECT * FROM Movies").toString());
		assertEquals("[The Matrix (1999)]", labels(root()).toString());
		assertEquals("603", ((MovieNode) root().getChildAt(0)).getId());
		File folder = new File(movies, "The Matrix (1999)");
		// id.txt in the movie folder holds the database id.
		assertEquals("603", read(new File(folder, "id.txt")));
		assertTrue(new File(folder, "_banner_The Matrix (1999).jpg").length() > 0);
		assertTrue(new File(folder, "_wallpaper_The Matrix (1999).jpg").length() > 0);
		assertTrue(new File(UI.programFolder + "MoviesXML/603_en.xml").exists());
		assertTrue(FeedManager.loadFeeds("movies.dat").getRoot().toString().equals("Movies"));

		// Adding the same movie again shows the "Movie Already Existing" message, which shown
		// records, and no second node is added.
		addMatrix();
		assertTrue(shown.contains("Movie Already Existing"));
		assertEquals(1, root().getChildCount());
	}

	@Test
	public void addMovieWhoseTitleHoldsASlash() throws Exception {
		// After the pick, the results dialog is disposed; the row and the label both keep the
		// slash inside the title.
		answers.add(pick("Face/Off").andThen(JDialog::dispose));
		new MovieAdding().addMovie("face/off", null, null);
		settle();
		assertEquals("[754|Face/Off|1997-06-27]", rows("movies.db", "SELECT id,title,year FROM Movies").toString());
		assertEquals("[Face/Off (1997)]", labels(root()).toString());
	}

	@Test
	public void openMovieShowsItsPageAndMakesItsThumbnail() throws Exception {
		addMatrix();
		int tabs = UI.tabbedPane.getTabCount();
		// The tab count is checked right after run, so run must add the page tab before it
		// returns.
		new MovieLoading("603").run();
		assertEquals(tabs + 1, UI.tabbedPane.getTabCount());
		assertEquals("The Matrix (1999)", UI.tabbedPane.getTitleAt(tabs));
		// The page tab is a split pane whose left component is the movie browser.
		MovieBrowser page = (MovieBrowser) ((JSplitPane) UI.tabbedPane.getComponentAt(tabs)).getLeftComponent();
		assertTrue(page.getSb().contains("Lana Wachowski"));
		assertTrue(page.getSb().contains("Welcome to the Real World."));
		assertTrue(new File(UI.programFolder + "MoviesIcons/The Matrix (1999).png").exists());

		// the movie browser's buttons
		find(page, javax.swing.JButton.class, "Actors").doClick();
		settle();
		assertTrue(find(page, javax.swing.JEditorPane.class, null).getText().contains("Carrie-Anne Moss as Trinity"));
		find(page, javax.swing.JButton.class, "Trailer").doClick();
		// Polls the browser for up to 50 rounds of 100 ms until it leaves about:blank.
		for (int i = 0; i < 50 && page.getResourceLocation().equals("about:blank"); i++) Thread.sleep(100);
		assertEquals("http://www.youtube.com/v/vKQi3bBA1y8?fs=1", page.getResourceLocation());
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void googleSearchFromTheMovieBrowserSendsTheWholeText() throws Exception {
		MovieBrowser page = new MovieBrowser("The Matrix");
		find(page, JTextField.class, null).setText("fast & furious");
		find(page, javax.swing.JButton.class, "Search with Google").doClick();
		for (int i = 0; i < 50 && page.getResourceLocation().equals("about:blank"); i++) Thread.sleep(100);
		// "&" is encoded as %26 and the space as +, so the text after the ampersand stays inside
		// the query value.
		assertEquals("http://www.google.com/search?q=fast+%26+furious", page.getResourceLocation());
	}

	@Test
	public void addNewItemWithoutTmdb() throws Exception {
		// Two answers in order, name then year. With no database id, the label "Alien (1979)"
		// serves as the id, in the table row and in id.txt alike.
		answers.add("Alien");
		answers.add("1979");
		popup(root(), "Add new item");
		assertEquals("[Alien (1979)]", labels(root()).toString());
		assertEquals("[Alien (1979)|Alien|1979|Main folder||Alien||]", rows("movies.db", "SELECT * FROM Movies").toString());
		assertEquals("Alien (1979)", read(new File(movies, "Alien (1979)/id.txt")));

		// An empty name is rejected with a message and no node is added.
		answers.add("");
		popup(root(), "Add new item");
		assertTrue(shown.contains("Not a valid movie name"));
		assertEquals(1, root().getChildCount());
	}

	@Test
	public void movieOptionsSavesTheMovieFeed() throws Exception {
		sql("movies.db", "INSERT INTO Movies VALUES('348','Alien','1979','Main folder','','Alien','Ridley Scott','Horror')");
		// The cast makes the answer an action run on the dialog rather than a text to type.
		answers.add((Consumer<JDialog>) d -> {
			find(d, JTextField.class, null).setText("http://feeds.example/alien.xml");
			find(d, javax.swing.JButton.class, "Save").doClick();
		});
		// The row is checked right after the call, so the dialog's Save must have run by the time
		// actionPerformed returns.
		new MovieOptions("348").actionPerformed(null);
		assertEquals("[http://feeds.example/alien.xml]", rows("movies.db", "SELECT rss FROM Movies").toString());
	}

	@Test
	public void deleteMovieRemovesItsRowNodeAndCache() throws Exception {
		addMatrix();
		leaf("Alien (1979)", "348");
		// Deleting removes the row, the node and the XML cache, but the movie folder with its
		// id.txt stays on disk.
		popup((MovieNode) root().getChildAt(0), "Delete movie");
		assertEquals("[Alien (1979)]", labels(root()).toString());
		assertEquals("[]", rows("movies.db", "SELECT id FROM Movies").toString());
		assertFalse(new File(UI.programFolder + "MoviesXML/603_en.xml").exists());
		assertTrue(new File(movies, "The Matrix (1999)/id.txt").exists());
	}

	@Test
	public void deleteAllMoviesEmptiesTreeAndTable() throws Exception {
		addMatrix();
		popup(root(), "Delete all movies");
		assertEquals(0, root().getChildCount());
		assertEquals("[]", rows("movies.db", "SELECT id FROM Movies").toString());
		// The cache folder remains but is emptied.
		assertEquals(0, new File(UI.programFolder + "MoviesXML").list().length);
	}

	@Test
	public void foldersAreAddedGivenAnIconAndDeleted() throws Exception {
		leaf("Alien (1979)", "348");
		answers.add("Horror");
		popup(root(), "Add folder");
		// The new folder is appended after the existing leaf, so it sits at index 1.
		MovieNode folder = (MovieNode) root().getChildAt(1);
		assertEquals("Horror", folder.toString());
		assertTrue(folder.getAllowsChildren());

		File image = new File(movies, "icon.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
		answers.add(image.getPath());
		popup(folder, "Change folder icon");
		// The chosen image is stored in MoviesIcons under the folder's name with a .png extension.
		assertEquals(new File(UI.programFolder + "MoviesIcons/Horror.png").getPath(), folder.getIcon("MoviesIcons"));

		// Deleting a folder moves its children up to its parent, after the existing children, so
		// "Up (2009)" ends up at index 1 with its id kept.
		MovieTab.model.insertNodeInto(leafOf("Up (2009)", "14160"), folder, 0);
		popup(folder, "Delete folder");
		assertEquals("[Alien (1979), Up (2009)]", labels(root()).toString());
		assertEquals("14160", ((MovieNode) root().getChildAt(1)).getId());
	}

	@Test
	public void deletingAFolderKeepsTheMoviesOfItsSubfolders() throws Exception {
		MovieNode folder = new MovieNode("Sci-Fi");
		MovieTab.model.insertNodeInto(folder, root(), 0);
		MovieNode classics = new MovieNode("Classics");
		MovieTab.model.insertNodeInto(classics, folder, 0);
		MovieTab.model.insertNodeInto(leafOf("Alien (1979)", "348"), classics, 0);
		popup(folder, "Delete folder");
		// The nested folder "Classics" replaces "Sci-Fi" with its movie inside, and the saved
		// movies.dat shows the same shape, so the deletion also saves the tree.
		assertEquals("[Classics]", labels(root()).toString());
		assertTrue(root().getChildAt(0).getAllowsChildren());
		assertEquals("[Alien (1979)]", labels((MovieNode) root().getChildAt(0)).toString());
		assertEquals("348", ((MovieNode) root().getChildAt(0).getChildAt(0)).getId());
		MovieNode saved = (MovieNode) FeedManager.loadFeeds("movies.dat").getRoot();
		assertEquals("[Alien (1979)]", labels((MovieNode) saved.getChildAt(0)).toString());
	}

	static MovieNode leafOf(String label, String id) {
		MovieNode n = new MovieNode(label);
		n.setId(id);
		n.setAllowsChildren(false);
		return n;
	}

	@Test
	public void sortItemsByName() throws Exception {
		leaf("Up (2009)", "14160");
		leaf("alien (1979)", "348");
		leaf("The Godfather (1972)", "238");
		popup(root(), "Sort items by name");
		// The sort ignores case, so "alien" comes before "The Godfather" and "Up".
		assertEquals("[alien (1979), The Godfather (1972), Up (2009)]", labels(root()).toString());
	}

	@Test
	public void categorizeByYearGenreAndDirector() throws Exception {
		// The third row has no database id, so its id is its label, and its year is a bare "2001".
		sql("movies.db", "INSERT INTO Movies VALUES('348','Alien','1979-05-25','Main folder','','Alien','Ridley Scott','Horror,Science Fiction')",
				"INSERT INTO Movies VALUES('238','The Godfather','1972-03-24','Main folder','','The Godfather','Francis Ford Coppola','Crime,Drama')",
				"INSERT INTO Movies VALUES('Home (2001)','Home','2001','Main folder','','Home','','')");
		leaf("Alien (1979)", "348");
		leaf("The Godfather (1972)", "238");
		leaf("Home (2001)", "Home (2001)");

		// Years come from dates such as "1979-05-25" as well as from the bare "2001". Folders are
		// sorted, so index 1 is 1979, which holds Alien.
		TreeCategorizator.cateogrize("Year");
		assertEquals("[1972, 1979, 2001]", labels(root()).toString());
		assertEquals("[Alien (1979)]", labels((MovieNode) root().getChildAt(1)).toString());

		// Only the first listed genre becomes a folder: there is no Science Fiction or Drama
		// folder. The movie with an empty genre lands in a folder with an empty label, which sorts
		// first.
		TreeCategorizator.cateogrize("Genre");
		assertEquals("[, Crime, Horror]", labels(root()).toString());
		assertEquals("[Home (2001)]", labels((MovieNode) root().getChildAt(0)).toString());

		// The empty director also gives an empty-labelled folder at index 0, and the id of its
		// leaf survives the regrouping.
		TreeCategorizator.cateogrize("Director");
		assertEquals("[, Francis Ford Coppola, Ridley Scott]", labels(root()).toString());
		assertEquals("Home (2001)", ((MovieNode) root().getChildAt(0).getChildAt(0)).getId());

		// Removing the categorization flattens the tree back to leaves sorted by label.
		TreeCategorizator.cateogrize("No categorization");
		assertEquals("[Alien (1979), Home (2001), The Godfather (1972)]", labels(root()).toString());
	}

	@Test
	public void updateMoviesListRemovesEveryStaleLeafAndAddsMissingOnes() throws Exception {
		sql("movies.db", "INSERT INTO Movies VALUES('348','Alien','1979-05-25','Main folder','','Alien','','')");
		// Four stale leaves sit next to each other, so every one of them has to be removed, not
		// only every other one.
		for (String stale : new String[] { "a", "b", "c", "d" }) leaf(stale + " (2000)", stale);
		popup(root(), "Update movies list");
		assertEquals("[Alien (1979)]", labels(root()).toString());
	}

	@Test
	public void backupWritesEmptyColumnsAndRestoreReadsThemBack() throws Exception {
		// The first row leaves director and genre unset. The backup writes them as empty CDATA,
		// and the restore reads them back as empty strings, shown by the trailing "||".
		sql("movies.db", "INSERT INTO Movies(id,title,year,folder,rss,originalName) VALUES('603','The Matrix','1999-03-31','Main folder','','The Matrix')",
				"INSERT INTO Movies VALUES('348','Alien','1979-05-25','Folder 1','http://feeds.example/a.xml','Alien','Ridley Scott','Horror')");
		File backup = new File(movies, "backup");
		answers.add(backup.getPath());
		new MovieBackupUtils().doBackup();
		assertTrue(shown.contains("Movies succesfully exported"));
		String xml = read(new File(backup.getPath() + ".xml"));
		assertTrue(xml.contains("<director><![CDATA[]]></director>"));

		sql("movies.db", "DELETE FROM Movies");
		answers.add(backup.getPath() + ".xml");
		new MovieBackupUtils().doRestore();
		assertTrue(shown.contains("2 movies imported"));
		// ORDER BY id compares strings, so "348" comes before "603".
		assertEquals("[348|Alien|1979-05-25|Folder 1|http://feeds.example/a.xml|Alien|Ridley Scott|Horror, 603|The Matrix|1999-03-31|Main folder||The Matrix||]",
				rows("movies.db", "SELECT * FROM Movies ORDER BY id").toString());
		assertEquals("[Alien (1979), The Matrix (1999)]", labels(root()).toString());
	}

	@Test
	public void movieSettingsSaveTheMoviePreferences() throws Exception {
		// Every empty text field is filled with /usr/bin/true. The blanked player, editor and RSS
		// preferences make those fields start empty, so each one gets a value before Save.
		answers.add((Consumer<JDialog>) d -> {
			List<JTextField> fields = all(d, JTextField.class);
			for (JTextField f : fields) {
				if (f.getText().isEmpty()) f.setText("/usr/bin/true");
			}
			find(d, javax.swing.JButton.class, "Save").doClick();
		});
		UI.node.put("MovieEditor1", "");
		UI.node.put("DefaultMovieRSS", "");
		new GeneralMovieSettings().actionPerformed(new ActionEvent(this, 0, ""));
		assertTrue(shown.contains("Movies Settings"));
		assertEquals("/usr/bin/true", UI.node.get("MediaPlayerMoviePath", ""));
		assertEquals(movies.getPath(), UI.node.get("MoviePath", ""));
	}

	@Test
	public void movieManagerListsMoviesAndPlaysWithTheMoviePlayer() throws Exception {
		addMatrix();
		// A folder without id.txt is not listed, so the folder table still has one row.
		new File(movies, "Not a movie").mkdir();
		File video = new File(movies, "The Matrix (1999)/matrix.mkv");
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		File played = player();
		// Leaves the player installed by player() as the only media player path that is set.
		UI.node.put("MediaPlayerPath", "");

		int tabs = UI.tabbedPane.getTabCount();
		MovieManager mm = manager();
		assertEquals("Movie Manager", UI.tabbedPane.getTitleAt(tabs));
		assertEquals(1, mm.tableMovieFolder.getRowCount());
		assertEquals("The Matrix (1999)", mm.tableMovieFolder.getValueAt(0, 0));
		select(mm, "matrix.mkv");
		find((Container) UI.tabbedPane.getComponentAt(tabs), javax.swing.JButton.class, "Play selected movie").doClick();
		for (int i = 0; i < 50 && !played.exists(); i++) Thread.sleep(100);
		assertEquals(video.getPath(), read(played).trim());

		// a movie folder whose movie is no longer stored is filtered out
		new File(movies, "Gone (2000)").mkdir();
		Files.write(new File(movies, "Gone (2000)/id.txt").toPath(), "gone".getBytes());
		mm.genreCombo.setSelectedItem("Action");
		assertEquals(1, mm.tableMovieFolder.getRowCount());
		assertEquals("The Matrix (1999)", mm.tableMovieFolder.getValueAt(0, 0));
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void renamedMovieIsPlayedUnderItsNewName() throws Exception {
		addMatrix();
		Files.write(new File(movies, "The Matrix (1999)/matrix.avi").toPath(), new byte[] { 1 });
		File played = player();
		int tabs = UI.tabbedPane.getTabCount();
		MovieManager mm = manager();
		select(mm, "matrix.avi");
		// Queued as the answer to the rename prompt; the play that follows must get the path under
		// the new name.
		answers.add("The Matrix cut.avi");
		find((Container) UI.tabbedPane.getComponentAt(tabs), javax.swing.JButton.class, "Rename selected movie").doClick();
		find((Container) UI.tabbedPane.getComponentAt(tabs), javax.swing.JButton.class, "Play selected movie").doClick();
		for (int i = 0; i < 50 && !played.exists(); i++) Thread.sleep(100);
		assertEquals(new File(movies, "The Matrix (1999)/The Matrix cut.avi").getPath(), read(played).trim());
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void movedMovieIsFoundInItsNewRootFolder() throws Exception {
		addMatrix();
		File folder1 = new File(movies, "root1");
		// MoviePath1 is the root behind the "Folder 1" choice in the move dialog; getMovieFolder
		// resolves the movie through it afterwards.
		UI.node.put("MoviePath1", folder1.getPath());
		int tabs = UI.tabbedPane.getTabCount();
		MovieManager mm = manager();
		answers.add((Consumer<JDialog>) d -> {
			find(d, javax.swing.JComboBox.class, null).setSelectedItem("Folder 1");
			find(d, javax.swing.JButton.class, "Move").doClick();
		});
		find((Container) UI.tabbedPane.getComponentAt(tabs), javax.swing.JButton.class, "Move movie").doClick();
		// Polls until the row's folder column reads "Folder 1" before checking the files.
		waitFor(() -> rows("movies.db", "SELECT folder FROM Movies").equals(List.of("Folder 1")));
		assertEquals(new File(folder1, "The Matrix (1999)").getPath(), MovieUtilities.getMovieFolder("603"));
		assertTrue(new File(folder1, "The Matrix (1999)/id.txt").exists());
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void movieCataloguerMovesFilesIntoTheirMovieFolders() throws Exception {
		addMatrix();
		// The dotted download name with extra tokens is matched to the movie folder "The Matrix
		// (1999)"; westTable lists the files that are not yet catalogued.
		File download = new File(movies, "downloads/The.Matrix.1999.720p.mkv");
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), new byte[] { 1 });
		int tabs = UI.tabbedPane.getTabCount();
		MovieCataloguer mc = new MovieCataloguer();
		mc.showCataloguer();
		assertEquals("Movie Cataloguer", UI.tabbedPane.getTitleAt(tabs));
		assertEquals(1, mc.westTable.getRowCount());
		find((Container) UI.tabbedPane.getComponentAt(tabs), javax.swing.JButton.class, "Automatically catalog movies").doClick();
		assertTrue(shown.contains("Catalogued Files"));
		assertTrue(new File(movies, "The Matrix (1999)/The.Matrix.1999.720p.mkv").exists());
		assertEquals(0, mc.westTable.getRowCount());
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void movieCataloguerMovesASequelOnceAndAShortTitleByItsName() throws Exception {
		// Three movies are added without a database id. "Aliens.1986.mkv" must go only to "Aliens
		// (1986)" even though "Alien" is a prefix, and "Up.mkv" is matched by its short name
		// alone.
		for (String[] movie : new String[][] { { "Alien", "1979" }, { "Aliens", "1986" }, { "Up", "2009" } }) {
			answers.add(movie[0]);
			answers.add(movie[1]);
			popup(root(), "Add new item");
		}
		File downloads = new File(movies, "downloads");
		downloads.mkdirs();
		Files.write(new File(downloads, "Aliens.1986.mkv").toPath(), new byte[] { 1 });
		Files.write(new File(downloads, "Up.mkv").toPath(), new byte[] { 1 });
		int tabs = UI.tabbedPane.getTabCount();
		MovieCataloguer mc = new MovieCataloguer();
		mc.showCataloguer();
		assertEquals(2, mc.westTable.getRowCount());
		find((Container) UI.tabbedPane.getComponentAt(tabs), javax.swing.JButton.class, "Automatically catalog movies").doClick();
		assertTrue(shown.contains("Catalogued Files"));
		assertTrue(new File(movies, "Aliens (1986)/Aliens.1986.mkv").exists());
		assertTrue(new File(movies, "Up (2009)/Up.mkv").exists());
		assertEquals(0, mc.westTable.getRowCount());
		// The downloads folder is left empty, so every file was moved and none was copied.
		assertEquals(0, downloads.list().length);
		UI.tabbedPane.removeTabAt(tabs);
	}
}
