/*
 * Drives the RSS part of the program through its Swing components against feeds served by a local
 * test sites server, and checks both what the UI shows and what ends up in news.db and reg.dat.
 * Class setup starts the server, removes reg.dat, drops the ViewCount, Harbour and Tech tables,
 * builds the RSS tab and shows it in a frame so that popups and dialogs can appear. Helpers call
 * listeners directly with synthetic events. Actions that open a modal JOptionPane run on a
 * separate thread while the test thread finds and answers the dialog, and results are polled with
 * Gui.waitFor. The tree, tabs, preferences and database are static and shared by all tests, so
 * some tests remove their visits or restore preferences in finally blocks to leave the state the
 * others expect.
 */
package rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Objects.Feed;
import Objects.FeedNode;
import Objects.NewsItems;
import core.UI;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;
import utilities.FeedManager;

/** The Feeds tab, the feed views, the news database and Top Feeds, against the sites server's feeds. */
public class RssJobsTest {
	/**
	 * Kept so that the class teardown can stop the same server the setup started.
	 */
	static SitesServer server;
	/**
	 * Holds the shared UI.tabbedBar and UI.tabbedPane while this class runs; a window must be
	 * showing for popup menus to open.
	 */
	static JFrame window = new JFrame();

	@BeforeClass
	public static void start() throws Exception {
		// Started first, because every feed address used below is served by it.
		server = TestSites.start();
		new File(UI.programFolder).mkdirs();
		// Removed before the tab is built, so the tests that read reg.dat back see only what this
		// run saved.
		new File(UI.programFolder + "reg.dat").delete();
		// Starts from empty tables, so exact results such as "1;" for the Tech visit counter and
		// "4;" for the stored Tech news hold.
		sql("DROP TABLE IF EXISTS ViewCount", "DROP TABLE IF EXISTS `Harbour`", "DROP TABLE IF EXISTS `Tech`");
		// The plain view has the JEditorPane that text() reads; the split-view test switches this
		// on and turns it off again in its finally block.
		UI.node.putBoolean("splitted_view", false);
		SwingUtilities.invokeAndWait(() -> {
			// Built on the event thread and waited for, so the tree, the address bar and the tabs
			// exist before any test starts.
			new RSSTab().run();
			// the program's window: side tabs and content tabs, shown so popups can open
			window.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, UI.tabbedBar, UI.tabbedPane));
			window.setSize(1000, 700);
			window.setVisible(true);
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The content is removed after dispose, so the shared tab bar and tab pane are free to
			// be placed in another test class's frame.
			window.dispose();
			window.getContentPane().removeAll();
		});
		new File(UI.programFolder + "reg.dat").delete();
		server.stop();
	}

	/**
	 * Opens a new connection to news.db for each call and runs the statements in the given order;
	 * try-with-resources closes it even if a statement fails.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "news.db")) {
			for (String s : statements) c.createStatement().executeUpdate(s);
		}
	}

	/**
	 * Joins the first column of every row, each followed by ";", so one row with 1 gives "1;" and
	 * no rows give "".
	 */
	static String query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "news.db")) {
			ResultSet rs = c.createStatement().executeQuery(sql);
			StringBuilder b = new StringBuilder();
			while (rs.next()) b.append(rs.getString(1)).append(";");
			return b.toString();
		}
	}

	/** Presses the "Add new feed" button. */
	static void add() {
		// Finds the button by its tooltip; get() throws if no such button exists. The listeners
		// get a null event, and callers run this on their own thread because the action can block
		// on a modal dialog.
		JButton b = Gui.all(UI.tabbedBar, JButton.class).stream().filter(x -> "Add new feed".equals(x.getToolTipText())).findFirst().get();
		for (ActionListener l : b.getActionListeners()) l.actionPerformed(null);
	}

	static void enter() {
		// A synthetic KEY_PRESSED for Enter, handed straight to the address bar's key listeners
		// rather than posted to the event queue.
		KeyEvent k = new KeyEvent(RSSTab.url_bar, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
		for (KeyListener l : RSSTab.url_bar.getKeyListeners()) l.keyPressed(k);
	}

	/** The message dialog with that message, once it shows (other dialogs are left alone). */
	public static JOptionPane pane(String message) throws Exception {
		// Scans every showing dialog for a JOptionPane whose message text equals the given one;
		// returning null keeps the wait polling.
		return Gui.waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing())
					for (JOptionPane p : Gui.all((javax.swing.JDialog) w, JOptionPane.class))
						if (message.equals(String.valueOf(p.getMessage()))) return p;
			return null;
		});
	}

	/** Answers the dialog with that message. */
	public static void reply(String message, int option) throws Exception {
		JOptionPane p = pane(message);
		// Setting the value on the event thread closes the option pane's dialog. Waiting until it
		// is hidden keeps a later pane() call with the same message from finding this dialog
		// again.
		SwingUtilities.invokeAndWait(() -> p.setValue(option));
		Gui.waitFor(() -> !p.isShowing());
	}

	/** Types the value into the input dialog with that message and presses OK. */
	public static void input(String message, String value) throws Exception {
		JOptionPane p = pane(message);
		// The input value has to be set before the OK value, because closing the dialog is what
		// makes the caller read the input.
		p.setInputValue(value);
		SwingUtilities.invokeAndWait(() -> p.setValue(JOptionPane.OK_OPTION));
	}

	/**
	 * Returned so that callers can join the thread when the action has more work to do after its
	 * dialog closes.
	 */
	static Thread async(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	static void press(Component c, int x, int y, boolean clicked) throws Exception {
		// Left button, one click, not a popup trigger; the same event serves both as a press and
		// as a click.
		MouseEvent e = new MouseEvent(c, clicked ? MouseEvent.MOUSE_CLICKED : MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
		SwingUtilities.invokeAndWait(() -> {
			// Delivered to the listeners on the event thread, so no other event handling on the
			// component runs.
			for (MouseListener l : c.getMouseListeners()) {
				if (clicked) l.mouseClicked(e);
				else l.mousePressed(e);
			}
		});
	}

	static void clickNode(JTree tree, FeedNode node, boolean clicked) throws Exception {
		// getPathBounds gives null for a row that is not displayed, so the node must sit under an
		// expanded path. The +2 offsets put the point just inside the row's top-left corner.
		Rectangle b = tree.getPathBounds(new TreePath(node.getPath()));
		press(tree, b.x + 2, b.y + 2, clicked);
	}

	/**
	 * Looks only at direct children and matches on toString; it returns the first match, or null
	 * when there is none.
	 */
	static FeedNode leaf(FeedNode root, String name) {
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i).toString().equals(name)) return (FeedNode) root.getChildAt(i);
		return null;
	}

	/** Adds a feed to the feeds tree as the user does through the address bar. */
	static FeedNode addFeed(String address, String name) throws Exception {
		// The selection is cleared first; the wait below looks for the new feed only among the
		// root's direct children.
		SwingUtilities.invokeAndWait(() -> RSSTab.tree.clearSelection());
		RSSTab.url_bar.setText(address);
		async(RssJobsTest::add);
		input("Insert feed name", name);
		return Gui.waitFor(() -> leaf((FeedNode) RSSTab.model.getRoot(), name));
	}

	static int tab(String title) throws Exception {
		return Gui.waitFor(() -> {
			// Scans from the last tab back, so the newest tab with that title wins. The index is
			// returned plus one and the one is taken off after the wait.
			for (int i = UI.tabbedPane.getTabCount() - 1; i >= 0; i--)
				if (title.equals(UI.tabbedPane.getTitleAt(i))) return i + 1;
			return null;
		}) - 1;
	}

	/**
	 * Gives the first button with that tooltip and throws if none exists.
	 */
	static JButton button(Container c, String tip) {
		return Gui.all(c, JButton.class).stream().filter(b -> tip.equals(b.getToolTipText())).findFirst().get();
	}

	static String text(Container c) throws Exception {
		// Uses the first editor pane under the container, waits until its document holds non-blank
		// text, and returns that text untrimmed.
		JEditorPane pane = Gui.all(c, JEditorPane.class).get(0);
		return Gui.waitFor(() -> {
			String t = pane.getDocument().getText(0, pane.getDocument().getLength());
			return t.trim().isEmpty() ? null : t;
		});
	}

	@Test
	public void addNewFeedChecksTheAddressAndSavesTheTree() throws Exception {
		RSSTab.url_bar.setText("");
		async(RssJobsTest::add);
		reply("Not a valid address", JOptionPane.OK_OPTION);
		RSSTab.url_bar.setText("feeds.example.com/unknown");
		async(RssJobsTest::add);
		reply("Not a valid rss feed", JOptionPane.OK_OPTION);

		SwingUtilities.invokeAndWait(() -> RSSTab.tree.clearSelection());
		RSSTab.url_bar.setText("feeds.example.com/science");
		Thread enter = async(RssJobsTest::enter);
		// The name dialog offers the feed's own title as its initial value, here "Science Notes".
		assertEquals("Science Notes", pane("Insert feed name").getInitialSelectionValue());
		input("Insert feed name", "Science");
		enter.join(); // the Enter saves reg.dat after it shows the feed
		FeedNode added = leaf((FeedNode) RSSTab.model.getRoot(), "Science");
		assertEquals("http://feeds.example.com/science", added.getAddress().toString());
		assertTrue(leaf((FeedNode) FeedManager.loadFeeds("reg.dat").getRoot(), "Science") != null);

		RSSTab.url_bar.setText("http://feeds.example.com/science");
		async(RssJobsTest::add);
		reply("Feed Already Existing", JOptionPane.OK_OPTION);
	}

	@Test
	public void readerTakesRssAndAtomWithUndatedItems() throws Exception {
		// The first flag is false here; with it set to true, the loading-bar test gets a "Loading
		// feed" dialog.
		Feed atom = new FeedReader().read(new URL("http://feeds.example.com/science"), false, false);
		assertEquals("http://news.example.com/science", atom.getFeed_sourceLink());
		NewsItems first = atom.getRaccolta().get(0);
		assertEquals("Comet visible this week", first.getNewsTitle());
		assertEquals("Dr. Elena Neri", first.getSourceDesk());
		assertEquals("[Astronomy]", first.getCategories().toString());
		assertEquals("http://news.example.com/img/comet.png", first.getImageLink());
		Feed rss = new FeedReader().read(new URL("http://feeds.example.com/harbour"), false, false);
		// Four items in the RSS feed; the second has no publication date and is read with a null
		// date, not an error.
		assertEquals(4, rss.getRaccolta().size());
		assertEquals(3, rss.getRaccolta().get(3).getID());
		assertNull(rss.getRaccolta().get(1).getPubDate());
		assertEquals("http://news.example.com/img/harbour-logo.png", rss.getLogo_link());
		assertTrue(rss.getErrors().isEmpty());
	}

	@Test
	public void clickOpensTheFeedCountsTheVisitAndStoresItsNews() throws Exception {
		// Tech is added to the tree and then opened with a click; the visit, the reload, the code
		// view, Top Feeds and storing all act on it.
		FeedNode tech = addFeed("feeds.example.com/tech", "Tech");
		UI.code = false;
		clickNode(RSSTab.tree, tech, true);
		int i = tab("Tech");
		Container panel = (Container) UI.tabbedPane.getComponentAt(i);
		String shown = text(panel);
		// The view lists each news item as its number, " - " and its title.
		for (String news : new String[] {"1 - New laptop lineup announced", "2 - Browser update fixes tab crashes", "3 - Ten tips for a faster home network", "4 - Open source mail client reaches 2.0"})
			assertTrue(news, shown.contains(news));
		// The visit is recorded apart from the view, so the test waits until the Tech counter
		// reads exactly one.
		Gui.waitFor(() -> query("SELECT counter FROM ViewCount WHERE feedName='Tech'").equals("1;"));

		// Reload feed replaces the tab in place; Show feed code opens the feed's source
		SwingUtilities.invokeAndWait(() -> UI.tabbedPane.setSelectedIndex(i));
		// The tab is selected first, then Reload feed is clicked on the event thread.
		SwingUtilities.invokeAndWait(() -> button(panel, "Reload feed").doClick());
		Component[] shownAt = new Component[1]; // read on the event thread, which removes and inserts the tab
		Gui.waitFor(() -> {
			SwingUtilities.invokeAndWait(() -> shownAt[0] = UI.tabbedPane.getComponentAt(i));
			return shownAt[0] != panel;
		});
		// The replacing tab keeps the index and the title of the tab it replaced.
		assertEquals("Tech", UI.tabbedPane.getTitleAt(i));
		SwingUtilities.invokeAndWait(() -> button((Container) UI.tabbedPane.getComponentAt(i), "Show feed code").doClick());
		// The code view opens as its own tab, titled "[CODE] Tech", with the raw RSS source.
		assertTrue(text((Container) UI.tabbedPane.getComponentAt(tab("[CODE] Tech"))).contains("<rss version=\"2.0\""));
		UI.code = false;

		// Top Feeds lists it and opens it
		VisitCounter vc = new VisitCounter();
		// The Top Feeds tree labels each feed with its count and name. Tech comes first because
		// the other tests remove their own visits.
		SwingUtilities.invokeAndWait(vc::run);
		FeedNode top = (FeedNode) vc.model.getRoot();
		assertEquals("1 - Tech", top.getChildAt(0).toString());

		// Store news
		SwingUtilities.invokeAndWait(() -> UI.tabbedPane.setSelectedIndex(i));
		JButton store = button((Container) UI.tabbedPane.getComponentAt(i), "Store news");
		// The click runs on its own thread because it waits on the modal "news have been stored"
		// message.
		async(store::doClick);
		reply("4 news have been stored", JOptionPane.OK_OPTION);
		// The news are stored in a table named after the feed, one row for each of the four items.
		assertEquals("4;", query("SELECT COUNT(*) FROM `Tech`"));
	}

	@Test
	public void newsTitleWithMarkupCharactersShowsAsText() throws Exception {
		// The kitchen feed has a title with &, < and >; the view has to show these characters
		// literally, not as markup.
		FeedNode kitchen = addFeed("feeds.example.com/kitchen", "Kitchen");
		UI.code = false;
		try {
			clickNode(RSSTab.tree, kitchen, true);
			String shown = text((Container) UI.tabbedPane.getComponentAt(tab("Kitchen")));
			assertTrue(shown, shown.contains("1 - Fish & Chips <2>"));
		} finally {
			// Removes the visit so that Kitchen cannot take a place in the Top Feeds ranking that
			// another test checks.
			forgetVisits("Kitchen");
		}
	}

	@Test
	public void recordedVisitsLeaveNoDatabaseConnectionOpen() throws Exception {
		// The query part makes the address different from the Tech feed, so adding it is not
		// rejected as already existing.
		FeedNode tech = addFeed("feeds.example.com/tech?from=visits", "Tech visits");
		UI.code = false;
		// Earlier visit threads are waited for first, so the baseline count of open news.db files
		// is not taken while one of them is running.
		visitsEnded();
		long before = newsDbFiles();
		try {
			for (int n = 0; n < 3; n++) {
				clickNode(RSSTab.tree, tech, true); // the click starts the visit's thread
				visitsEnded();
			}
			// Three clicks give a count of three, and an unchanged number of open news.db files
			// shows that each visit closed its connection.
			assertEquals("3;", query("SELECT counter FROM ViewCount WHERE feedName='Tech visits'"));
			assertEquals(before, newsDbFiles());
		} finally {
			forgetVisits("Tech visits");
		}
	}

	/** Waits for the visit threads started so far to end. */
	static void visitsEnded() throws Exception {
		// Joins only the addVisitThread threads that are alive when the snapshot is taken; a
		// thread started afterwards is not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof addVisitThread) t.join();
	}

	/** Removes the feed's visits, so that Top Feeds ranks the other tests' feeds as they expect. */
	static void forgetVisits(String feed) throws Exception {
		visitsEnded();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "news.db")) {
			// The feed name is bound as a parameter, so names with spaces such as "Tech visits"
			// need no quoting.
			java.sql.PreparedStatement delete = c.prepareStatement("DELETE FROM ViewCount WHERE feedName=?");
			delete.setString(1, feed);
			delete.executeUpdate();
		}
	}

	/** How many of the process's open files are the news database (Linux). */
	static long newsDbFiles() throws Exception {
		// On Linux each entry of /proc/self/fd is a link to an open file. The count keeps links
		// ending in "news.db", so a "news.db-journal" file does not count.
		try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return java.nio.file.Files.readSymbolicLink(fd).toString().endsWith("news.db");
				} catch (Exception e) {
					// A descriptor that closes while the list is being read makes the link
					// unreadable, and it is left out of the count.
					return false; // closed meanwhile
				}
			}).count();
		}
	}

	@Test
	public void splitViewByDateListsUndatedLastAndStoresTheSelectedNews() throws Exception {
		FeedNode harbour = addFeed("feeds.example.com/harbour", "Harbour");
		// The split view and the UI.sorter3 choice are both undone in the finally block, so later
		// tests open the plain view.
		UI.node.putBoolean("splitted_view", true);
		SwingUtilities.invokeAndWait(() -> UI.sorter3.setSelected(true));
		try {
			clickNode(RSSTab.tree, harbour, true);
			JSplitPane split = (JSplitPane) UI.tabbedPane.getComponentAt(tab("Harbour"));
			// The news table is the split pane's table with four rows; column 1 holds the title
			// and column 2 the date.
			JTable table = Gui.waitFor(() -> Gui.all(split, JTable.class).stream().filter(t -> t.getRowCount() == 4).findFirst().orElse(null));
			List<Object> titles = new ArrayList<>();
			for (int r = 0; r < 4; r++) titles.add(table.getValueAt(r, 1));
			assertEquals("Ferry timetable changes on Monday", titles.get(0));
			assertEquals("Winter market opens on the quay", titles.get(1));
			// The undated item is listed last, with an empty date cell.
			assertEquals("", table.getValueAt(3, 2));

			// A y of one row height plus two lands in the second row; with 16-pixel rows that is y
			// 18, inside rows 16 to 31.
			press(table, 5, table.getRowHeight() + 2, false); // second row: the market news
			// The view shows the item's own number, 3, and not its place in the table.
			assertTrue(text(split).contains("3 - Winter market opens on the quay"));

			SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
			// A popup-trigger release with the right button, sent on its own thread once the
			// second row is selected.
			MouseEvent e = new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3);
			async(() -> {
				for (MouseListener l : table.getMouseListeners()) l.mouseReleased(e);
			});
			// Every window is searched, because the popup menu may be shown in a window of its
			// own.
			JMenuItem item = Gui.waitFor(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					for (JMenuItem m : Gui.all(w, JMenuItem.class))
						if (m.isShowing() && m.getText().equals("Store selected item")) return m;
				return null;
			});
			async(item::doClick);
			reply("1 news have been stored", JOptionPane.OK_OPTION);
			// Only the one selected item is stored in the Harbour table.
			assertEquals("Winter market opens on the quay;", query("SELECT title FROM `Harbour`"));
		} finally {
			UI.node.putBoolean("splitted_view", false);
			// UI.sorter2 is selected again after the test, together with the plain view.
			SwingUtilities.invokeAndWait(() -> UI.sorter2.setSelected(true));
		}
	}

	@Test
	public void databaseTabOpensStoredUndatedNewsAndDeletesThem() throws Exception {
		// The table name has a space, which is why sql() and the queries wrap it in backquotes.
		Feed harbour = new FeedReader().read(new URL("http://feeds.example.com/harbour"), false, false);
		JTable news = openStoredNews(harbour, "Harbour town", 4);
		Container db = (Container) UI.tabbedPane.getComponentAt(tab("DATABASE"));
		int undated = -1;
		// Looks for the undated item by its empty date cell and keeps the last such row.
		for (int r = 0; r < 4; r++)
			if (news.getValueAt(r, 2).equals("")) undated = r;
		assertTrue(undated >= 0);
		final int u = undated;
		SwingUtilities.invokeAndWait(() -> news.setRowSelectionInterval(u, u));
		// The row height times the row index plus two hits that row, whatever the sort order put
		// it in.
		press(news, 5, news.getRowHeight() * u + 2, false);
		// The view shows the item as its number, " - " and its title.
		assertTrue(text(db).contains(news.getValueAt(u, 0) + " - " + news.getValueAt(u, 1)));

		JButton delete = Gui.find(db, JButton.class, "Delete");
		// Delete acts on the selected row: the table drops from four rows to three and the
		// database table loses the same row.
		SwingUtilities.invokeAndWait(delete::doClick);
		assertEquals(3, news.getRowCount());
		assertEquals("3;", query("SELECT COUNT(*) FROM `Harbour town`"));
	}

	@Test
	public void databaseSearchFindsEveryNewsOfARepeatedTitleAndStepsBack() throws Exception {
		// the feed posts its ferry news again with an updated text under the same title
		Feed harbour = new FeedReader().read(new URL("http://feeds.example.com/harbour"), false, false);
		NewsItems ferry = harbour.getRaccolta().get(0);
		// A fifth item with the ferry title, link and date but a new text. No number is set on it.
		NewsItems update = new NewsItems();
		update.setNewsTitle(ferry.getNewsTitle());
		update.setNewsText("The first ferry leaves at 7:00 from Monday.");
		update.setNewsLink(ferry.getNewsLink());
		update.setPubDate(ferry.getPubDate());
		harbour.getRaccolta().add(update);
		JTable news = openStoredNews(harbour, "Harbour updates", 5);
		Container db = (Container) UI.tabbedPane.getComponentAt(tab("DATABASE"));
		// The rows holding the repeated title, in table order; the search steps are checked
		// against these.
		List<Integer> ferries = new ArrayList<>();
		for (int r = 0; r < 5; r++)
			if (news.getValueAt(r, 1).equals(ferry.getNewsTitle())) ferries.add(r);

		JButton search = Gui.find(db, JButton.class, "Search");
		JTextField field = Gui.all(search.getParent(), JTextField.class).get(0);
		// A lowercase "ferry" matches the title that starts with "Ferry". The search replaces the
		// field's text with the count of matches and selects the first of them.
		field.setText("ferry");
		SwingUtilities.invokeAndWait(search::doClick);
		assertEquals("ferry - 2 item found", field.getText());
		assertEquals((int) ferries.get(0), news.getSelectedRow());
		// Down moves the selection from the first match to the second.
		SwingUtilities.invokeAndWait(Gui.find(db, JButton.class, "downdb.png")::doClick);
		assertEquals((int) ferries.get(1), news.getSelectedRow());
		// from the last match, up goes back to the one before it
		SwingUtilities.invokeLater(Gui.find(db, JButton.class, "updb.png")::doClick);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals((int) ferries.get(0), news.getSelectedRow());
	}

	/** Stores the feed's news in the table of that name, then opens the table in the DATABASE tab; gives its news table. */
	private JTable openStoredNews(Feed feed, String table, int count) throws Exception {
		// Dropping the table first makes the stored count equal the feed's item count exactly,
		// which the dialog text and the row wait rely on.
		sql("DROP TABLE IF EXISTS `" + table + "`");
		// Storing runs on its own thread because it waits on the modal count message; a failure
		// there is rethrown unchecked in that thread.
		async(() -> {
			try {
				new DatabaseConnector().insertNews(feed.getRaccolta(), table, feed.getFeed_sourceLink());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		reply(count + " news have been stored", JOptionPane.OK_OPTION);
		SwingUtilities.invokeAndWait(() -> {
			try {
				// Opens the DATABASE tab on the event thread.
				new DatabaseConnector().showTables(UI.tabbedPane);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Container db = (Container) UI.tabbedPane.getComponentAt(tab("DATABASE"));
		// The first table in the tab lists the stored tables by name in column 0.
		JTable feeds = Gui.all(db, JTable.class).get(0);
		int row = -1;
		for (int r = 0; r < feeds.getRowCount(); r++)
			if (feeds.getValueAt(r, 0).equals(table)) row = r;
		final int frow = row;
		SwingUtilities.invokeAndWait(() -> feeds.setRowSelectionInterval(frow, frow));
		press(feeds, 5, feeds.getRowHeight() * row + 2, false);
		// The news table is found as another table whose row count equals the stored count.
		return Gui.waitFor(() -> Gui.all(db, JTable.class).stream().filter(t -> t.getRowCount() == count && t != feeds).findFirst().orElse(null));
	}

	@Test
	public void loadingBarShowsAtItsSizeWhileTheFeedIsRead() throws Exception {
		// A snapshot of the windows taken before reading, so that only a dialog opened by this
		// read counts.
		List<java.awt.Window> before = java.util.Arrays.asList(java.awt.Window.getWindows());
		new FeedReader().read(new URL("http://feeds.example.com/science"), true, false);
		javax.swing.JDialog bar = null;
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (!before.contains(w) && w instanceof javax.swing.JDialog && "Loading feed".equals(((javax.swing.JDialog) w).getTitle())) bar = (javax.swing.JDialog) w;
		// The loading dialog must be at least 300 by 100 pixels.
		assertTrue(bar.getWidth() >= 300 && bar.getHeight() >= 100);
	}

	@Test
	public void treePopupAddsAFolderAndSearchFindsTheFeed() throws Exception {
		FeedNode root = (FeedNode) RSSTab.model.getRoot();
		Rectangle b = RSSTab.tree.getPathBounds(new TreePath(root));
		// A right-button press on the root row marked as a popup trigger, sent to the tree's
		// listeners on the event thread.
		MouseEvent e = new MouseEvent(RSSTab.tree, MouseEvent.MOUSE_PRESSED, 0, 0, b.x + 2, b.y + 2, 1, true, MouseEvent.BUTTON3);
		SwingUtilities.invokeAndWait(() -> {
			for (MouseListener l : RSSTab.tree.getMouseListeners()) l.mousePressed(e);
		});
		JMenuItem folder = Gui.waitFor(() -> Gui.all(window, JMenuItem.class).stream().filter(m -> m.isShowing() && m.getText().equals("Add folder")).findFirst().orElse(null));
		Thread click = async(folder::doClick);
		input("Insert folder name", "Reading");
		click.join(); // the click saves reg.dat after it shows the folder
		FeedNode reading = leaf(root, "Reading");
		// The new node is a folder, so it allows children.
		assertTrue(reading.getAllowsChildren());
		assertTrue(leaf((FeedNode) FeedManager.loadFeeds("reg.dat").getRoot(), "Reading") != null);

		// The query part keeps this address apart from the Science feed added in the other test.
		FeedNode science = addFeed("feeds.example.com/science?from=search", "Science news");
		// The search field is the tab bar's text field other than the address bar.
		JTextField search = Gui.all(UI.tabbedBar, JTextField.class).stream().filter(t -> t != RSSTab.url_bar).findFirst().get();
		// "nce n" matches inside "Science news" but not in "Science", so exactly one feed is
		// found.
		search.setText("nce n");
		KeyEvent k = new KeyEvent(search, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
		SwingUtilities.invokeAndWait(() -> {
			for (KeyListener l : search.getKeyListeners()) l.keyPressed(k);
		});
		// The search field's text is replaced by the query and its result count, and the match
		// becomes the tree's selection.
		assertEquals("nce n: 1 results", search.getText());
		assertEquals(science, RSSTab.tree.getLastSelectedPathComponent());
	}
}
