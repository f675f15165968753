package series.subtitles;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import core.UI;
import sites.Gui;
import series.objects.CustomDialog;

/**
 * For the series tests: answers the message dialogs and the timed info dialogs the program shows,
 * keeping their texts, finds components, and reads and writes serial.db.
 */
public final class Dialogs {
	public static final List<String> shown = new CopyOnWriteArrayList<>();
	private static Timer timer;

	public static synchronized void start() {
		if (timer != null) return;
		timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing()) continue;
				List<JOptionPane> pane = Gui.all((JDialog) w, JOptionPane.class);
				if (!pane.isEmpty()) {
					shown.add(String.valueOf(pane.get(0).getMessage()));
					pane.get(0).setValue(JOptionPane.OK_OPTION);
				} else if (w instanceof CustomDialog) {
					shown.add(Gui.all((JDialog) w, JLabel.class).get(0).getText());
					w.dispose();
				}
			}
		});
		timer.start();
	}

	/** Waits until a dialog whose text holds part was shown, and returns that text. */
	public static String waitShown(String part) throws Exception {
		return Gui.waitFor(() -> {
			for (String s : shown)
				if (s.contains(part)) return s;
			return null;
		});
	}

	/** A click on that row of the table, as the table's mouse listeners get it. */
	public static void click(JTable table, int row) throws Exception {
		MouseEvent e = new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, table.getRowHeight() * row + 2, 1, false);
		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(row, row);
			for (MouseListener l : table.getMouseListeners()) l.mouseClicked(e);
		});
	}

	/** The button inside c whose tooltip is tip, or whose icon is the image /TV/<tip>. */
	public static AbstractButton button(Container c, String tip) {
		for (AbstractButton b : Gui.all(c, AbstractButton.class))
			if (tip.equals(b.getToolTipText()) || b.getIcon() != null && b.getIcon().toString().endsWith("/TV/" + tip)) return b;
		return null;
	}

	public static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				Statement s = c.createStatement()) {
			for (String q : statements) s.executeUpdate(q);
		}
	}

	/** The first column of each row of the query. */
	public static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			while (rs.next()) rows.add(rs.getString(1));
		}
		return rows;
	}
}
