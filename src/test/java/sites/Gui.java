package sites;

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
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import core.UI;
import series.objects.CustomDialog;

/** For tests: finds the program's windows and components, answers its dialogs and reads its databases. */
public final class Gui {
    private Gui() {
    }

    /** What the next dialogs get: a String for inputs and file choosers, a Consumer for other dialogs. */
    public static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<>();
    /** Texts of the option panes and timed info dialogs, and titles of the other dialogs answered, in order. */
    public static final List<String> shown = new CopyOnWriteArrayList<>();
    private static final Set<Window> answered = Collections.newSetFromMap(new WeakHashMap<>());
    private static Timer answerer;
    private static boolean others;

    /**
     * Answers each dialog once a showing, later on the event thread, so that a dialog opened by an
     * answer gets answered too: option panes with OK, the timed info dialogs by closing them, file
     * choosers with a String of answers and, with closeOthers, the other dialogs with a Consumer of
     * answers, or by closing them. A first click on the event thread can deadlock with the window
     * toolkit loading MouseEvent, so it is loaded here first. A dialog is answered only once settled.
     */
    public static synchronized void answerDialogs(boolean closeOthers) {
        MouseEvent.getMouseModifiersText(0);
        others = closeOthers;
        if (answerer == null) answerer = new Timer(100, e -> {
            for (Window w : Window.getWindows())
                if (!(w instanceof JDialog) || !w.isShowing()) answered.remove(w);
                else if (!answered.contains(w) && settled() && answered.add(w)) SwingUtilities.invokeLater(() -> answer((JDialog) w));
        });
        answerer.start();
    }

    public static synchronized void stopAnswering() {
        answerer.stop();
    }

    /**
     * Whether every thread in Dialog.show waits in the dialog's loop. A modal dialog shown from a thread other
     * than the event thread shows before Dialog.show sets up the loop (WaitDispatchSupport) that its hiding
     * ends: hidden in between, the dialog is gone and that thread waits for ever. Ask it once the dialog shows.
     */
    static boolean settled() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (int i = 0; i < stack.length; i++)
                if (stack[i].getClassName().equals("java.awt.Dialog") && stack[i].getMethodName().equals("show")
                        && (i == 0 || !stack[i - 1].getClassName().equals("java.awt.WaitDispatchSupport"))) return false;
        return true;
    }

    static void answer(JDialog d) {
        JOptionPane pane = find(d, JOptionPane.class, null);
        JFileChooser chooser = find(d, JFileChooser.class, null);
        if (pane != null) {
            shown.add(String.valueOf(pane.getMessage()));
            if (pane.getWantsInput()) pane.setInputValue(answers.poll());
            pane.setValue(JOptionPane.OK_OPTION);
        } else if (chooser != null) {
            if (answers.peek() instanceof String) {
                chooser.setSelectedFile(new File((String) answers.poll()));
                chooser.approveSelection();
            }
        } else if (d instanceof CustomDialog) {
            shown.add(all(d, JLabel.class).get(0).getText());
            d.dispose();
        } else if (others) {
            shown.add(d.getTitle());
            if (answers.peek() instanceof Consumer) {
                @SuppressWarnings("unchecked")
                Consumer<JDialog> c = (Consumer<JDialog>) answers.poll();
                c.accept(d);
            } else {
                d.dispose();
            }
        }
    }

    /** Waits until a dialog whose text holds part was answered, and returns that text. */
    public static String shown(String part) throws Exception {
        return waitFor(() -> {
            for (String s : shown)
                if (s.contains(part)) return s;
            return null;
        });
    }

    /** Picks that file in the file chooser, once one shows. */
    public static void choose(File file) throws Exception {
        JFileChooser fc = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, JFileChooser.class, null) != null) return find(w, JFileChooser.class, null);
            return null;
        });
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /** Shows c in a window of that size. */
    public static JFrame show(Component c, int width, int height) {
        JFrame frame = new JFrame();
        frame.add(c);
        frame.setSize(width, height);
        frame.setVisible(true);
        return frame;
    }

    /** Every component of that type inside c, in depth-first order. */
    public static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    /** The first component of that type (and, for a button, that text, tooltip or icon file) inside c. */
    public static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (T t : all(c, type))
            if (text == null || t instanceof AbstractButton && named((AbstractButton) t, text)) return t;
        return null;
    }

    static boolean named(AbstractButton b, String text) {
        return text.equals(b.getText()) || text.equals(b.getToolTipText()) || b.getIcon() != null && b.getIcon().toString().endsWith("/" + text);
    }

    /** The showing item with that text of the popup menu showing, or null. */
    public static JMenuItem menuItem(String text) {
        for (Window w : Window.getWindows())
            for (JMenuItem m : all(w, JMenuItem.class))
                if (m.isShowing() && text.equals(m.getText())) return m;
        return null;
    }

    /** Right-clicks the node in the tree and returns that item of its popup, the popup hidden. */
    public static JMenuItem popup(JTree tree, DefaultMutableTreeNode node, String item) {
        TreePath path = new TreePath(node.getPath());
        tree.scrollPathToVisible(path);
        Rectangle r = tree.getPathBounds(path);
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
        JMenuItem menuItem = menuItem(item);
        if (menuItem == null) throw new AssertionError(item);
        menuItem.getParent().setVisible(false);
        return menuItem;
    }

    /** A click on that cell of the table, its row selected, on the event thread. */
    public static void click(JTable t, int row, int col) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Rectangle r = t.getCellRect(row, col, true);
            t.setRowSelectionInterval(row, row);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Answers a search dialog by clicking the row whose first column is that name. */
    public static Consumer<JDialog> pick(String name) {
        return d -> {
            JTable t = find(d, JTable.class, null);
            for (int row = 0; row < t.getRowCount(); row++)
                if (t.getValueAt(row, 0).equals(name)) {
                    Rectangle r = t.getCellRect(row, 0, true);
                    t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
                }
        };
    }

    /** Runs the statements on that database of the program's folder. */
    public static void sql(String db, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + db);
                Statement s = c.createStatement()) {
            for (String q : statements) s.executeUpdate(q);
        }
    }

    /** The rows of the query on that database, their columns joined by |. */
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

    /** Waits until what gives neither null nor false, settled, and returns that: a dialog found is safe to answer. */
    public static <T> T waitFor(Callable<T> what) throws Exception {
        for (int i = 0; i < 400; i++) {
            T t = what.call();
            if (t != null && !Boolean.FALSE.equals(t) && settled()) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The showing dialog with that title. */
    public static JDialog dialog(String title) throws Exception {
        try {
            return waitFor(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
                return null;
            });
        } catch (AssertionError e) {
            StringBuilder shown = new StringBuilder("no dialog \"" + title + "\"; showing:");
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) shown.append(" \"").append(((JDialog) w).getTitle()).append('"');
            throw new AssertionError(shown.toString());
        }
    }

    /** The pane of the message (or confirm) dialog showing now, or null. */
    public static JOptionPane showing() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
                if (pane != null) return pane;
            }
        return null;
    }

    /** The pane of the message (or confirm) dialog, once one shows. */
    public static JOptionPane message() throws Exception {
        return waitFor(Gui::showing);
    }

    /** Answers the showing message dialog (JOptionPane.OK_OPTION, NO_OPTION ...) and returns its text. */
    public static String answer(int option) throws Exception {
        JOptionPane pane = message();
        String text = String.valueOf(pane.getMessage());
        javax.swing.SwingUtilities.invokeAndWait(() -> pane.setValue(option));
        waitFor(() -> !pane.isShowing());
        return text;
    }
}
