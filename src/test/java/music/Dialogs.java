package music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.UI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import listeners.ProxyOptions;
import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;
import sites.SitesServer;

/**
 * For the music and games tests: answers the program's dialogs as a user would, and reads its
 * databases and windows.
 */
public final class Dialogs {
	private Dialogs() {
	}

	/** What the next dialogs get: a String for inputs and choosers, a Consumer for other dialogs. */
	public static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<>();
	/** Texts of the option panes and titles of the other dialogs shown, in order. */
	public static final List<String> shown = new CopyOnWriteArrayList<>();
	static final Set<Window> answered = Collections.newSetFromMap(new WeakHashMap<>());

	static Timer answerer;
	static JFrame frame;
	static SitesServer server;

	/**
	 * Starts the sites server, points the program's proxy at it, sets the look and feel and starts
	 * answering dialogs. A first click on the event thread can deadlock with the window toolkit
	 * loading MouseEvent, so it is loaded here first.
	 */
	public static void start() throws Exception {
		MouseEvent.getMouseModifiersText(0);
		server = SitesServer.start(0);
		UI.node.putBoolean("UseProxy", true);
		UI.node.put("ProxyIP", "127.0.0.1");
		UI.node.put("ProxyPort", "" + server.port());
		ProxyOptions.applyProxy();
		new File(UI.programFolder).mkdirs();
		NimRODLookAndFeel.setCurrentTheme(new NimRODTheme());
		UIManager.setLookAndFeel(new NimRODLookAndFeel());
		answerer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && answered.add(w)) SwingUtilities.invokeLater(() -> answer((JDialog) w));
			}
		});
		answerer.start();
	}

	/** Shows the section tabs in a window, as the program does. */
	public static void show() {
		frame = new JFrame();
		frame.add(UI.tabbedBar);
		frame.setSize(400, 900);
		frame.setVisible(true);
	}

	public static void stop() {
		answerer.stop();
		frame.dispose();
		server.stop();
	}

	/** Answers each dialog once, later on the event thread, so that a dialog opened by an answer gets answered too. */
	static void answer(JDialog d) {
		JOptionPane pane = find(d, JOptionPane.class);
		JFileChooser chooser = find(d, JFileChooser.class);
		if (pane != null) {
			shown.add(String.valueOf(pane.getMessage()));
			if (pane.getWantsInput()) pane.setInputValue(answers.poll());
			pane.setValue(JOptionPane.YES_OPTION);
		} else if (chooser != null) {
			chooser.setSelectedFile(new File((String) answers.poll()));
			chooser.approveSelection();
		} else {
			shown.add(d.getTitle());
			Object next = answers.poll();
			if (next instanceof Consumer) {
				@SuppressWarnings("unchecked")
				Consumer<JDialog> c = (Consumer<JDialog>) next;
				c.accept(d);
			} else {
				d.dispose();
			}
		}
	}

	public static void sql(String db, String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + db);
				Statement s = c.createStatement()) {
			for (String q : statements) s.executeUpdate(q);
		}
	}

	public static List<String> rows(String db, String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + db);
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	public static <T> T find(Container c, Class<T> type) {
		List<T> all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	public static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(findAll((Container) child, type));
		}
		return found;
	}

	public static <T extends AbstractButton> T button(Container c, Class<T> type, String textOrTip) {
		for (T b : findAll(c, type)) {
			if (textOrTip.equals(b.getText()) || textOrTip.equals(b.getToolTipText())) return b;
		}
		return null;
	}

	/** The item with that text of the popup menu showing. */
	public static JMenuItem menuItem(String text) {
		for (Window w : Window.getWindows()) {
			JMenuItem item = w.isShowing() ? button(w, JMenuItem.class, text) : null;
			if (item != null) return item;
		}
		return null;
	}

	/** Right-clicks the node in the tree and returns that item of its popup, the popup hidden. */
	public static JMenuItem popup(JTree tree, DefaultMutableTreeNode node, String item) {
		TreePath path = new TreePath(node.getPath());
		tree.scrollPathToVisible(path);
		Rectangle r = tree.getPathBounds(path);
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
		JMenuItem menuItem = menuItem(item);
		assertNotNull(item, menuItem);
		menuItem.getParent().setVisible(false);
		return menuItem;
	}

	public static void click(JTable t, int row, int col) {
		Rectangle r = t.getCellRect(row, col, true);
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
	}

	/** Answers a search dialog by clicking the row whose first column is that name. */
	public static Consumer<JDialog> pick(String name) {
		return d -> {
			JTable t = find(d, JTable.class);
			for (int row = 0; row < t.getRowCount(); row++) {
				if (t.getValueAt(row, 0).equals(name)) click(t, row, 0);
			}
		};
	}

	public static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
