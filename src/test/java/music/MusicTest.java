/*
 * Runs the music features end to end in one shared window. Before the tab is built, start saves a
 * tree with one folder holding one artist, along with an expansion state, so the first test can
 * check that both are restored. A shell script is installed as the music player; it appends each
 * played path as a line, so played() shows how many plays happened and in what order. Each test
 * resets the Artist rows, the tree, the caches and the played file, queues answers for the dialogs
 * it will cause, and checks tree labels, rows of music.db and files. waitFor is used wherever work
 * finishes after the triggering call returns.
 */
package music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sites.Gui.*;

import core.UI;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;
import utilities.FeedManager;

/**
 * The music jobs as a user runs them: the Music tab in a window, its popups and dialogs answered
 * here, Last.fm served by the sites server through the program's proxy setting.
 */
public class MusicTest {

	/**
	 * The artist id used in the tree, in the Artist table and in the MusicXML cache paths.
	 */
	static final String QUEEN = "0383dadf-2a4e-4d10-a46a-e9e041da8eb3";
	static MusicTab tab;
	static SitesServer server;
	static JFrame frame;
	/**
	 * Captured right after tab.run(), before clean replaces the saved tree.
	 */
	static boolean folderExpandedAtStart;
	static final File music = new File(System.getProperty("user.home"), "MyMusic");
	/**
	 * The player script appends each played path to this file, one per line.
	 */
	static final File played = new File(System.getProperty("user.home"), "played.txt");

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		NimRODLookAndFeel.setCurrentTheme(new NimRODTheme());
		UIManager.setLookAndFeel(new NimRODLookAndFeel());
		answerDialogs(true);
		FileUtils.deleteDirectory(music);
		UI.node.put("MusicPath", music.getPath());
		// Points at a folder the first test asserts is never created, so building the music tab
		// must not create the movie folder.
		UI.node.put("MoviePath", new File(System.getProperty("user.home"), "NotMusic").getPath());
		File player = new File(System.getProperty("user.home"), "player.sh");
		// ">>" appends rather than overwrites, so repeated plays are all kept.
		Files.write(player.toPath(), ("#!/bin/sh\necho \"$1\" >> '" + played + "'\n").getBytes());
		player.setExecutable(true);
		UI.node.put("MusicPlayerPath", player.getPath());

		// a saved tree with a folder, opened as the music tree's own expansion state says
		MusicNode root = new MusicNode("Music");
		MusicNode rock = new MusicNode("Rock");
		root.add(rock);
		rock.add(leafOf("Queen", QUEEN));
		FeedManager.saveFeeds(new DefaultTreeModel(root), "music.dat");
		// "0,1" expands rows 0 and 1; row 1 is the Rock folder, and isExpanded(1) checks that it
		// was restored.
		UI.node.put("ExpStateMusic", "0,1");
		UI.node.put("ExpStateMovies", "0");
		tab = new MusicTab();
		tab.run();
		folderExpandedAtStart = MusicTab.musicTree.isExpanded(1);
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
		sql("music.db", "DELETE FROM Artist");
		MusicTab.model.setRoot(new MusicNode("Music"));
		FileUtils.deleteDirectory(new File(UI.programFolder + "MusicXML"));
		FileUtils.deleteDirectory(new File(UI.programFolder + "MusicIcons"));
		// Deleting the file resets played() to an empty list.
		played.delete();
		answers.clear();
		shown.clear();
	}

	// ------------------------------------------------------------------ helpers

	/** Right-clicks the node in the music tree and clicks that item of its popup. */
	static void popup(MusicNode node, String item) {
		Gui.popup(MusicTab.musicTree, node, item).doClick();
	}

	static MusicNode root() {
		return (MusicNode) MusicTab.model.getRoot();
	}

	static MusicNode leafOf(String name, String id) {
		MusicNode n = new MusicNode(name);
		n.setId(id);
		n.setAllowsChildren(false);
		return n;
	}

	static MusicNode leaf(String name, String id) {
		MusicNode n = leafOf(name, id);
		MusicTab.model.insertNodeInto(n, root(), root().getChildCount());
		return n;
	}

	static List<String> labels(MusicNode parent) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++) labels.add(parent.getChildAt(i).toString());
		return labels;
	}

	static List<String> played() {
		try {
			return Files.readAllLines(played.toPath(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			return new ArrayList<>();
		}
	}

	static void addQueen() throws Exception {
		// The pick answer chooses the artist in the results dialog; the wait requires both the
		// node and exactly one table row.
		answers.add(pick("Queen"));
		new MusicAdding().addArtist("queen", null, null);
		// the pick's click goes on adding after the dialog closes
		waitFor(() -> labels(root()).contains("Queen") && rows("music.db", "SELECT id FROM Artist WHERE name='Queen'").size() == 1);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void musicTabStartsWithItsTableFolderAndExpansionState() throws Exception {
		boolean found = false;
		for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) found |= "Music".equals(UI.tabbedBar.getToolTipTextAt(i));
		assertTrue(found);
		assertTrue(music.isDirectory());
		assertFalse(new File(System.getProperty("user.home"), "NotMusic").exists());
		assertTrue(folderExpandedAtStart);
		assertEquals("[0]", rows("music.db", "SELECT count(*) FROM Artist").toString());
	}

	@Test
	public void addArtistFromLastFmStoresItOnce() throws Exception {
		addQueen();
		// Artist columns are id, name and folder; the folder is still empty.
		assertEquals("[" + QUEEN + "|Queen|]", rows("music.db", "SELECT * FROM Artist").toString());
		assertEquals("[Queen]", labels(root()).toString());
		assertEquals(QUEEN, ((MusicNode) root().getChildAt(0)).getId());
		assertEquals(1, FeedManager.loadFeeds("music.dat").getChildCount(FeedManager.loadFeeds("music.dat").getRoot()));

		addQueen();
		// A second add only shows the message. An empty or a null name adds nothing, so one node
		// remains.
		waitFor(() -> shown.contains("Artist Already Existing"));
		new MusicAdding().addArtist("", null, null);
		new MusicAdding().addArtist(null, null, null);
		assertEquals(1, root().getChildCount());
	}

	@Test
	public void openArtistShowsInfoAlbumsTracksAndFindsAndPlaysATrack() throws Exception {
		// An mp3 with underscores and an ogg in a subfolder with extra words both match the title;
		// the .txt file is not listed, so the file table gets 2 rows.
		File song = new File(music, "Queen/Bohemian_Rhapsody.mp3");
		File live = new File(music, "Queen/Live/Bohemian Rhapsody (live at Wembley).ogg");
		live.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[] { 1 });
		Files.write(live.toPath(), new byte[] { 1 });
		Files.write(new File(music, "Queen/Bohemian Rhapsody.txt").toPath(), new byte[] { 1 });
		addQueen();
		MusicTab.musicTree.setSelectionPath(new TreePath(((MusicNode) root().getChildAt(0)).getPath()));
		int tabs = UI.tabbedPane.getTabCount();
		MusicLoading page = new MusicLoading(QUEEN, "Queen");
		page.run();
		assertEquals("Queen", UI.tabbedPane.getTitleAt(tabs));
		MusicBrowser browser = (MusicBrowser) ((JSplitPane) UI.tabbedPane.getComponentAt(tabs)).getLeftComponent();
		// The page fills in later, so the test waits for its text.
		waitFor(() -> browser.getSb() != null && browser.getSb().contains("British rock band"));
		assertTrue(browser.getSb().contains("http://www.last.fm/tag/classic-rock"));
		waitFor(() -> new File(UI.programFolder + "MusicIcons/Queen.png").exists());
		waitFor(() -> find(page.panelFiles, JTable.class, null) != null && find(page.panelTracks, JTable.class, null) != null);
		JTable albums = find(page.panelFiles, JTable.class, null);
		assertEquals("[A Night at the Opera, News of the World]", "[" + albums.getValueAt(0, 1) + ", " + albums.getValueAt(1, 1) + "]");
		assertTrue(new File(UI.programFolder + "MusicXML/" + QUEEN + "/6defd963-fe91-4550-b18e-82c685603c2b.jpg").exists());
		JTable tracks = find(page.panelTracks, JTable.class, null);
		// Seven tracks are listed, and row 2 shows the duration "5:55".
		assertEquals(7, tracks.getRowCount());
		assertEquals("5:55", tracks.getValueAt(2, 1));

		// an album opens in its own tab with its cover, date and tracks
		click(albums, 0, 1);
		// Opening an album adds a third tab to the page, titled after the album.
		waitFor(() -> page.musicTabbed.getTabCount() == 3);
		assertEquals("A Night at the Opera", page.musicTabbed.getTitleAt(page.musicTabbed.getTabCount() - 1));
		JTable albumTracks = find((Container) page.musicTabbed.getComponentAt(page.musicTabbed.getTabCount() - 1), JTable.class, null);
		assertEquals(4, albumTracks.getRowCount());
		assertEquals("Bohemian Rhapsody", albumTracks.getValueAt(2, 0));
		assertTrue(new File(UI.programFolder + "MusicXML/" + QUEEN + "/6defd963-fe91-4550-b18e-82c685603c2b_big.jpg").exists());

		// Y searches YouTube in the page's browser; P finds the files and plays the nearest
		click(tracks, 2, 2);
		waitFor(() -> String.valueOf(browser.getResourceLocation()).startsWith("http://www.youtube.com/results?search_query=Queen Bohemian Rhapsody"));
		click(tracks, 2, 3);
		waitFor(() -> page.tTable.getRowCount() == 2);
		assertEquals("Bohemian_Rhapsody.mp3", page.tTable.getValueAt(0, 0));
		// The nearest file, the mp3, is played automatically after the search.
		waitFor(() -> played().size() == 1);
		assertEquals(song.getPath(), played().get(0));

		// one click on a file plays it once
		click(page.tTable, 1, 0);
		waitFor(() -> played().size() >= 2);
		// The extra wait catches a second play caused by the same click; the count must stay at 2.
		Thread.sleep(500);
		assertEquals(2, played().size());
		assertEquals(live.getPath(), played().get(1));
		UI.tabbedPane.removeTabAt(tabs);
	}

	@Test
	public void trackFinderMatchesLooselyNearestFirstAndReportsAMissingFolder() throws Exception {
		File folder = new File(music, "Finder");
		File exact = new File(folder, "dont stop me now.mp3");
		File longer = new File(folder, "sub/Queen - Don't Stop Me Now (Remastered).FLAC");
		longer.getParentFile().mkdirs();
		Files.write(exact.toPath(), new byte[] { 1 });
		Files.write(longer.toPath(), new byte[] { 1 });
		Files.write(new File(folder, "Dont Stop Me Now.jpg").toPath(), new byte[] { 1 });
		// "Don't Stop Me Now" matches "dont stop me now.mp3" regardless of case and apostrophe,
		// and also the longer FLAC name with an uppercase extension in a subfolder. The .jpg is
		// left out, and the closest name comes first.
		ArrayList<FileSearchResult> found = TrackFinder.getTracksByName("Don't Stop Me Now", folder.getPath());
		assertEquals(2, found.size());
		assertEquals(exact, found.get(0).getF());
		assertEquals(longer, found.get(1).getF());

		// A missing folder gives an empty list and shows a "not existing" message instead of
		// failing.
		assertEquals(0, TrackFinder.getTracksByName("x", new File(music, "missing").getPath()).size());
		assertTrue(shown.contains("Folder " + new File(music, "missing") + " not existing"));
	}

	@Test
	public void trackFinderAlsoFindsATrackNamedWithoutADot() throws Exception {
		File folder = new File(music, "NoDot");
		File track = new File(folder, "Love of My Life.mp3");
		// A name that has a space where the dot should be is still found, after the dotted one.
		File noDot = new File(folder, "Love of My Life mp3");
		folder.mkdirs();
		Files.write(track.toPath(), new byte[] { 1 });
		Files.write(noDot.toPath(), new byte[] { 1 });
		ArrayList<FileSearchResult> found = TrackFinder.getTracksByName("Love of My Life", folder.getPath());
		assertEquals(2, found.size());
		assertEquals(track, found.get(0).getF());
		assertEquals(noDot, found.get(1).getF());
	}

	@Test
	public void musicSettingsSaveTheMusicPreferences() throws Exception {
		String playerPath = UI.node.get("MusicPlayerPath", "");
		answers.add((Consumer<JDialog>) d -> {
			// Only editable fields get the path; read-only fields keep their values.
			for (JTextField f : all(d, JTextField.class)) {
				if (f.isEditable()) f.setText("/usr/bin/vlc");
			}
			find(d, JComboBox.class, null).setSelectedItem("4 week");
			find(d, JButton.class, "Save").doClick();
		});
		new MusicSettings().actionPerformed(new ActionEvent(this, 0, ""));
		assertTrue(shown.contains("Music Settings"));
		assertEquals("/usr/bin/vlc", UI.node.get("MusicPlayerPath", ""));
		// "4 week" is stored in milliseconds: 4 × 7 × 24 × 60 × 60 × 1000 = 2419200000.
		assertEquals(4L * 7 * 24 * 60 * 60 * 1000, UI.node.getLong("MusicCacheTime", 0));
		assertEquals(music.getPath(), UI.node.get("MusicPath", ""));
		// Restores the script as the player, so later tests still record their plays.
		UI.node.put("MusicPlayerPath", playerPath);
		UI.node.remove("MusicCacheTime");
	}

	@Test
	public void searchSelectsTheMatchesAndCountsThem() {
		leaf("Queen", QUEEN);
		leaf("Nina Simone", "af8e4cc5");
		leaf("Queens of the Stone Age", "7dc8f5bd");
		tab.jtf.setText("queen");
		for (KeyListener k : tab.jtf.getKeyListeners()) {
			k.keyPressed(new KeyEvent(tab.jtf, 0, 0, 0, KeyEvent.VK_ENTER, '\n'));
		}
		assertEquals("queen: 2 results", tab.jtf.getText());
		assertEquals("Queen", MusicTab.musicTree.getSelectionPath().getLastPathComponent().toString());
	}

	@Test
	public void artistOptionsSavesTheArtistFolder() throws Exception {
		sql("music.db", "INSERT INTO Artist VALUES('" + QUEEN + "','Queen','')");
		File folder = new File(music, "Queen");
		folder.mkdirs();
		answers.add((Consumer<JDialog>) d -> {
			// Queued inside the answer so it is used by the chooser that Select opens, not by an
			// earlier dialog.
			answers.add(folder.getPath());
			find(d, JButton.class, "Select").doClick();
			find(d, JButton.class, "Save").doClick();
		});
		new ArtistOption(QUEEN, "Queen").actionPerformed(null);
		assertTrue(shown.contains("Artist options"));
		assertEquals("[" + folder.getPath() + "]", rows("music.db", "SELECT folder FROM Artist").toString());
	}

	@Test
	public void deleteArtistRemovesItsRowNodePictureAndCache() throws Exception {
		addQueen();
		leaf("Nina Simone", "af8e4cc5-ef54-458d-a194-7b210acf638f");
		File picture = new File(UI.programFolder + "MusicIcons/Queen.png");
		picture.getParentFile().mkdirs();
		// A real image is written, so the deletion has an artist picture to remove.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(50, 50, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
		new File(UI.programFolder + "MusicXML/" + QUEEN).mkdirs();
		popup((MusicNode) root().getChildAt(0), "Delete artist");
		assertEquals("[Nina Simone]", labels(root()).toString());
		assertEquals("[]", rows("music.db", "SELECT id FROM Artist").toString());
		assertFalse(picture.exists());
		assertFalse(new File(UI.programFolder + "MusicXML/" + QUEEN).exists());
	}

	@Test
	public void foldersAreAddedGivenAnIconSortedAndDeleted() throws Exception {
		leaf("Queen", QUEEN);
		answers.add("Rock");
		popup(root(), "Add folder");
		MusicNode folder = (MusicNode) root().getChildAt(1);
		assertEquals("Rock", folder.toString());
		assertTrue(folder.getAllowsChildren());

		File image = new File(music, "icon.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
		answers.add(image.getPath());
		popup(folder, "Change folder icon");
		assertEquals(new File(UI.programFolder + "MusicIcons/Rock.png").getPath(), folder.getIcon("MusicIcons"));

		MusicTab.model.insertNodeInto(leafOf("ABBA", "d87e52c5"), folder, 0);
		// The sort orders by name only, so "Queen" stays before the "Rock" folder.
		popup(root(), "Sort items by name");
		assertEquals("[Queen, Rock]", labels(root()).toString());
		popup(folder, "Delete folder");
		// Deleting the folder moves its artist to the end of the root with its id kept.
		assertEquals("[Queen, ABBA]", labels(root()).toString());
		assertEquals("d87e52c5", ((MusicNode) root().getChildAt(1)).getId());
	}

	@Test
	public void deletingAFolderKeepsItsSubfolderWithItsArtists() throws Exception {
		MusicNode rock = new MusicNode("Rock");
		MusicTab.model.insertNodeInto(rock, root(), 0);
		MusicNode seventies = new MusicNode("Seventies");
		MusicTab.model.insertNodeInto(seventies, rock, 0);
		MusicTab.model.insertNodeInto(leafOf("Queen", QUEEN), seventies, 0);
		popup(rock, "Delete folder");
		assertEquals("[Seventies]", labels(root()).toString());
		assertTrue(root().getChildAt(0).getAllowsChildren());
		assertEquals("[Queen]", labels((MusicNode) root().getChildAt(0)).toString());
	}

	@Test
	public void updateArtistsListAddsMissingAndRemovesStaleArtists() throws Exception {
		sql("music.db", "INSERT INTO Artist VALUES('" + QUEEN + "','Queen','')");
		leaf("Gone", "gone");
		popup(root(), "Update artists list");
		assertEquals("[Queen]", labels(root()).toString());
		assertEquals(QUEEN, ((MusicNode) root().getChildAt(0)).getId());
	}

	@Test
	public void updateArtistsListRemovesNeighbouringStaleArtists() throws Exception {
		// Three stale neighbours in a row, with no table rows, must all be removed.
		leaf("Gone", "gone");
		leaf("Gone too", "gone too");
		leaf("Gone as well", "gone as well");
		popup(root(), "Update artists list");
		assertEquals("[]", labels(root()).toString());
	}

	@Test
	public void backupAndRestoreTheArtists() throws Exception {
		// The second artist has an empty id; the restore keeps it empty, and both appear in the
		// tree.
		sql("music.db", "INSERT INTO Artist VALUES('" + QUEEN + "','Queen','/music/queen')", "INSERT INTO Artist VALUES('','The Garage Tapes','')");
		File backup = new File(music, "artists");
		answers.add(backup.getPath());
		popup(root(), "Backup");
		assertTrue(shown.contains("Artists succesfully exported"));

		sql("music.db", "DELETE FROM Artist");
		answers.add(backup.getPath() + ".xml");
		popup(root(), "Restore");
		assertTrue(shown.contains("2 artists imported"));
		assertEquals("[" + QUEEN + "|Queen|/music/queen, |The Garage Tapes|]", rows("music.db", "SELECT * FROM Artist ORDER BY name").toString());
		assertEquals("[Queen, The Garage Tapes]", labels(root()).toString());
	}

	@Test
	public void deleteAllArtistsEmptiesTreeTableAndCaches() throws Exception {
		addQueen();
		new File(UI.programFolder + "MusicXML/" + QUEEN).mkdirs();
		popup(root(), "Delete all artists");
		waitFor(() -> root().getChildCount() == 0);
		assertEquals("[]", rows("music.db", "SELECT id FROM Artist").toString());
		// The MusicXML folder remains, but it is emptied.
		assertEquals(0, new File(UI.programFolder + "MusicXML").list().length);
	}

	@Test
	public void anArtistWithoutIdIsReadByNameAndAnUnknownAlbumIsNotAvailable() throws Exception {
		LastFMParser parser = new LastFMParser();
		assertEquals("The Garage Tapes", parser.getArtists("garage").get(0).getComplete_name());
		// An artist found without an id gets an empty string. An album is looked up by name, while
		// an unknown album name returns null.
		assertEquals("", parser.getArtists("garage").get(0).getId());
		Album album = parser.getAlbum("", "Demo & Rarities", "", "The Garage Tapes", false);
		assertEquals("3 Mar 2012, 00:00", album.getReleasedate());
		assertEquals("Don't Stop the Van", album.getTracks().get(1).getName());
		assertEquals(null, parser.getAlbum("", "No Such Album", "", "The Garage Tapes", false));
	}
}
