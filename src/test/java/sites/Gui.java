package sites;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** For tests: finds the program's windows and components and answers its message dialogs. */
public final class Gui {
    private Gui() {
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

    /** The first component of that type (and, for a button, that text) inside c. */
    public static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (T t : all(c, type))
            if (text == null || t instanceof AbstractButton && text.equals(((AbstractButton) t).getText())) return t;
        return null;
    }

    public static <T> T waitFor(Callable<T> what) throws Exception {
        for (int i = 0; i < 400; i++) {
            T t = what.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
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
