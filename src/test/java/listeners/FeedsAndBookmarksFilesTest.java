/*
 * Runs the feed and bookmark file jobs as a user would. Each action starts on its own thread, its
 * confirmations are replied to and its file chooser is given a file in a temporary folder; then
 * the saved reg.dat or fav.dat, the shown model or the opened tab is checked. Trees are compared
 * through shape, which turns a node tree into one string. Start brings up the sites server that
 * answers the feed and page addresses, and stop removes the files and preference the tests wrote
 * and stops the server.
 */
package listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rss.RssJobsTest.reply;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Objects.FavouritesBar;
import Objects.FeedNode;
import core.UI;
import rss.RSSTab;
import series.utilities.EscapeCharacters;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;
import utilities.FeedManager;

/** Rss > Export/Import feeds and Open feed from file; the bookmarks: add, open, export and import. */
public class FeedsAndBookmarksFilesTest {
	static SitesServer server;
	/**
	 * Temporary folder for the files exported, imported and opened.
	 */
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		server = TestSites.start();
		MouseEvent.getMouseModifiersText(0); // loaded before a window shows, as Gui.answerDialogs does
		NimRODLookAndFeel.setCurrentTheme(new NimRODTheme()); // as the program's start sets it
		new File(UI.programFolder).mkdirs();
		dir = Files.createTempDirectory("feedfiles").toFile();
	}

	@AfterClass
	public static void stop() throws Exception {
		// reg.dat, fav.dat, the cached icons and the fav_bar preference are all written by the
		// tests, so each is removed here.
		for (String f : new String[] { "reg.dat", "fav.dat" }) new File(UI.programFolder + f).delete();
		org.apache.commons.io.FileUtils.deleteDirectory(new File(UI.programFolder + "BrowserIcons"));
		UI.node.remove("fav_bar");
		server.stop();
	}

	/**
	 * The actions wait on modal dialogs and file choosers, so each runs on its own thread while
	 * the test answers them.
	 */
	static void async(Runnable r) {
		new Thread(r).start();
	}

	/** Picks the file in the file chooser that shows. */
	static void choose(File f) throws Exception {
		// Polls the open windows until a showing dialog holds a file chooser, then sets the file
		// and approves it on the event thread, as the approve button would.
		JFileChooser fc = Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && Gui.find((JDialog) w, JFileChooser.class, null) != null)
					return Gui.find((JDialog) w, JFileChooser.class, null);
			return null;
		});
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/**
	 * A node given an address becomes a leaf feed; without one it keeps allowing children and
	 * serves as a folder.
	 */
	static FeedNode node(String name, String address) throws Exception {
		FeedNode n = new FeedNode(name);
		if (address != null) {
			n.setAddress(new URL(address));
			n.setAllowsChildren(false);
		}
		return n;
	}

	/**
	 * Writes a folder as its name followed by its children's shapes in parentheses, each followed
	 * by a space, and a leaf as its name alone; a Feeds folder holding the feed Harbour gives
	 * Feeds(Harbour ).
	 */
	static String shape(FeedNode n) {
		StringBuilder b = new StringBuilder(n.toString());
		if (n.getAllowsChildren()) {
			b.append("(");
			for (int i = 0; i < n.getChildCount(); i++) b.append(shape((FeedNode) n.getChildAt(i))).append(" ");
			b.append(")");
		}
		return b.toString();
	}

	@Test
	public void feedsExportAndImportKeepNestedAndEmptyFoldersWithTheTabNeverBuilt() throws Exception {
		FeedNode root = new FeedNode("Feeds"), news = new FeedNode("News"), local = new FeedNode("Local");
		root.add(news);
		news.add(node("Tech", "http://feeds.example.com/tech"));
		news.add(local);
		local.add(node("Harbour", "http://feeds.example.com/harbour"));
		root.add(new FeedNode("Empty"));
		// The tree is saved to reg.dat and the model left null, so export and import have to work
		// from the file alone.
		FeedManager.saveFeeds(new DefaultTreeModel(root, true), "reg.dat");
		RSSTab.model = null; // Feeds tab hidden at start: the menu holds no model

		async(() -> new ExportOPMLAction(RSSTab.model).actionPerformed(null));
		// The chooser gets feeds without an extension; the export writes feeds.opml, the name the
		// import below picks.
		choose(new File(dir, "feeds"));
		reply("feeds succesfully exported", JOptionPane.OK_OPTION);

		// reg.dat is deleted so the tree checked after the import can only come from the OPML
		// file.
		new File(UI.programFolder + "reg.dat").delete();
		async(() -> new ImportOPMLAction(RSSTab.model).actionPerformed(null));
		reply("Importing a backup file you will overwrite all your current rss feeds. Continue?", JOptionPane.YES_OPTION);
		choose(new File(dir, "feeds.opml"));
		reply("feeds succesfully imported", JOptionPane.OK_OPTION);
		FeedNode imported = (FeedNode) FeedManager.loadFeeds("reg.dat").getRoot();
		assertEquals(shape(root), shape(imported));
		// Child 0 of the root is News, its child 1 is Local and that folder's child 0 is Harbour,
		// whose address survives the round trip.
		assertEquals("http://feeds.example.com/harbour", ((FeedNode) imported.getChildAt(0).getChildAt(1).getChildAt(0)).getAddress().toString());
	}

	@Test
	public void feedsImportOfACutFileKeepsTheShownFeeds() throws Exception {
		File opml = new File(dir, "cut.opml");
		// The OPML stops after its first outline, with no closing body or opml tag.
		Files.writeString(opml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><opml version=\"1.1\"><head><title/></head><body>"
				+ "<outline text=\"Tech\" title=\"Tech\" xmlUrl=\"http://feeds.example.com/tech\" htmlUrl=\"http://feeds.example.com/tech\"/>");
		FeedNode root = new FeedNode("Feeds");
		root.add(node("Harbour", "http://feeds.example.com/harbour"));
		RSSTab.model = new DefaultTreeModel(root, true);

		async(() -> new ImportOPMLAction(RSSTab.model).actionPerformed(null));
		reply("Importing a backup file you will overwrite all your current rss feeds. Continue?", JOptionPane.YES_OPTION);
		choose(opml);
		// Whatever message the failed import shows is accepted; the shown model must still hold
		// only Harbour.
		Gui.answer(JOptionPane.OK_OPTION);
		assertEquals("Feeds(Harbour )", shape((FeedNode) RSSTab.model.getRoot()));
		// The model is reset so the next test starts with the Feeds tab unbuilt.
		RSSTab.model = null;
	}

	@Test
	public void bookmarksImportSkipsAnchorsWithoutAnAddress() throws Exception {
		File html = new File(dir, "anchors.html");
		// The first anchor has a NAME and no HREF; only Science has an address, so the count is
		// one.
		Files.writeString(html.toPath(), "<!DOCTYPE NETSCAPE-Bookmark-file-1><TITLE>Bookmarks</TITLE><H1>Bookmarks</H1><DL><p>"
				+ "<DT><A NAME=\"top\">Top</A><DT><A HREF=\"http://news.example.com/science\">Science</A></DL><p>");
		DefaultTreeModel model = new DefaultTreeModel(new FeedNode("Bookmarks"), true);

		async(() -> new ImportBookmarks(model).actionPerformed(null));
		reply("Importing a backup file you will overwrite all your current bookmarks. Continue?", JOptionPane.YES_OPTION);
		choose(html);
		reply("1 bookmarks imported", JOptionPane.OK_OPTION);
		assertEquals("Bookmarks(Science )", shape((FeedNode) FeedManager.loadFeeds("fav.dat").getRoot()));
	}

	@Test
	public void openFeedFromFileShowsItsNews() throws Exception {
		File xml = new File(dir, "saved feed.xml");
		Files.writeString(xml.toPath(), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Saved news</title><link>http://news.example.com/tech</link>"
				+ "<item><title>Kept for later</title><link>http://news.example.com/tech/1.html</link><description>Read it offline.</description></item></channel></rss>");
		// Opening the file adds a tab titled [FILE] and the channel title, whose page numbers each
		// item, as in 1 - Kept for later.
		async(() -> new OpenXMLFileAction().actionPerformed(null));
		choose(xml);
		int tab = Gui.waitFor(() -> {
			for (int i = 0; i < UI.tabbedPane.getTabCount(); i++)
				if (UI.tabbedPane.getTitleAt(i).equals("[FILE] Saved news")) return i + 1;
			return null;
		}) - 1;
		JEditorPane page = Gui.all((java.awt.Container) UI.tabbedPane.getComponentAt(tab), JEditorPane.class).get(0);
		Gui.waitFor(() -> page.getDocument().getText(0, page.getDocument().getLength()).contains("1 - Kept for later"));
	}

	@Test
	public void bookmarksAreAddedWithTheirIconOpenedExportedAndImported() throws Exception {
		// bar hidden: the saved bookmarks stay; an https page keeps its address
		FeedNode root = new FeedNode("Bookmarks");
		root.add(node("Kept", "http://news.example.com/science"));
		FeedManager.saveFeeds(new DefaultTreeModel(root, true), "fav.dat");
		// With fav_bar false the add appends to the saved fav.dat after Kept and stores the page's
		// icon in BrowserIcons under the escaped address.
		UI.node.putBoolean("fav_bar", false);
		String page = "https://news.example.com/tech/0.html";
		new AddFavAction().Add(page, "New laptop lineup announced");
		FeedNode saved = (FeedNode) FeedManager.loadFeeds("fav.dat").getRoot();
		assertEquals("Bookmarks(Kept New laptop lineup announced )", shape(saved));
		assertEquals(page, ((FeedNode) saved.getChildAt(1)).getAddress().toString());
		assertTrue(new File(UI.programFolder + "BrowserIcons/_icon_" + EscapeCharacters.escape(page) + ".ico").length() > 0);

		// bar shown: a second add is refused and the Bookmarks tab comes forward
		UI.node.putBoolean("fav_bar", true);
		SwingUtilities.invokeAndWait(() -> new FavouritesBar().run());
		// Another tab is selected first so the later check shows that the refused add brought
		// Bookmarks forward.
		SwingUtilities.invokeAndWait(() -> UI.tabbedBar.setSelectedIndex(0));
		async(() -> new AddFavAction().Add(page, "again"));
		reply("Website Already Existing", JOptionPane.OK_OPTION);
		assertEquals("Bookmarks", UI.tabbedBar.getToolTipTextAt(UI.tabbedBar.getSelectedIndex()));

		// a click opens it in a BROWSER tab
		JTree tree = FavouritesBar.tree;
		FeedNode bookmark = (FeedNode) ((FeedNode) FavouritesBar.model.getRoot()).getChildAt(1);
		java.awt.Rectangle b = tree.getPathBounds(new TreePath(bookmark.getPath()));
		// A left click two pixels inside the bookmark's row bounds, handed to the tree's mouse
		// listeners directly on the event thread.
		MouseEvent click = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, b.x + 2, b.y + 2, 1, false, MouseEvent.BUTTON1);
		int tabs = UI.tabbedPane.getTabCount();
		SwingUtilities.invokeAndWait(() -> {
			for (MouseListener l : tree.getMouseListeners()) l.mouseClicked(click);
		});
		assertEquals(tabs + 1, UI.tabbedPane.getTabCount());
		assertEquals("BROWSER", UI.tabbedPane.getTitleAt(tabs));
		JEditorPane shown = Gui.all((java.awt.Container) UI.tabbedPane.getComponentAt(tabs), JEditorPane.class).get(0);
		Gui.waitFor(() -> shown.getDocument().getText(0, shown.getDocument().getLength()).contains("longer battery life"));

		// export with an empty folder, then import
		FavouritesBar.model.insertNodeInto(new FeedNode("Empty folder"), (FeedNode) FavouritesBar.model.getRoot(), 2);
		async(() -> new ExportBookmarks(FavouritesBar.model).actionPerformed(null));
		// As with feeds, the chosen name has no extension and the export writes bookmarks.html.
		choose(new File(dir, "bookmarks"));
		reply("bookmarks succesfully exported", JOptionPane.OK_OPTION);
		async(() -> new ImportBookmarks(FavouritesBar.model).actionPerformed(null));
		reply("Importing a backup file you will overwrite all your current bookmarks. Continue?", JOptionPane.YES_OPTION);
		choose(new File(dir, "bookmarks.html"));
		reply("2 bookmarks imported", JOptionPane.OK_OPTION);
		assertEquals("Bookmarks(Kept New laptop lineup announced )", shape((FeedNode) FeedManager.loadFeeds("fav.dat").getRoot()));
	}
}
