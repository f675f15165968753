/*
 * Starts the desktop program and runs its startup in a fixed order. On Mac it first sets the
 * application menu name. StartupUtils.check then prepares the program folder and any data upgrade,
 * the SWT jar is added, and the native interface is initialized. A separate thread opens the
 * native interface, and the Swing start is queued with invokeLater: it picks the theme, sets the
 * look and feel, loads the SQLite driver and builds the UI. The main thread then runs the native
 * event pump.
 */
package core;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import theme.CustomizedTheme;

public class Main {

    public static void main(String[] args) {
        try {
            if (System.getProperty("os.name").startsWith("Mac OS")) {
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "FeedTurtle 5.42");
            }

            StartupUtils pc = new StartupUtils();
            // check must run first because it creates the program folder that loadSwtJar copies
            // into. Its result is true only when an upgrade ran.
            boolean changed = pc.check();
            pc.loadSwtJar();
            // Runs after loadSwtJar so the SWT jar is already in the program folder.
            NativeInterface.initialize();

            Thread nativeHelper = new Thread() {

                @Override
                public void run() {
                    NativeInterface.open();
                }
            };

            nativeHelper.start();

            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // The theme index comes from the "Theme" preference of UI.node, with 0 when
                    // none is stored.
                    NimRODTheme nt = CustomizedTheme.getTheme(UI.node.getInt("Theme", 0));
                    NimRODLookAndFeel NimRODLF = new NimRODLookAndFeel();
                    NimRODLookAndFeel.setCurrentTheme(nt);

                    try {
                        UIManager.setLookAndFeel(NimRODLF);
                        UIDefaults uiDefs = UIManager.getDefaults();
                        uiDefs.put("Tree.rightChildIndent", 20);
                        // Registers the SQLite JDBC driver before the UI that uses serial.db is
                        // created.
                        Class.forName("org.sqlite.JDBC");
                        UI graphic = new UI();
                        graphic.start();
                        // changed is the value captured from check, so the change log appears only
                        // on the first start after an upgrade.
                        if (changed) {
                            StartupUtils.showChangeLog(UI.program_version);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(null, "Generic error: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                        // Ends only a start that left no window; a change log failing after the
                        // window is shown keeps the program running.
                        if (!UI.frame.isShowing()) {
                            System.exit(1);
                        }
                    }
                }
            });

            // Dispatches native events on the main thread, while the queued Swing start runs on
            // the event dispatch thread.
            NativeInterface.runEventPump();
        } catch (Exception e) {
            // A setup failure here shows a dialog but does not call System.exit.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Generic error: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }

    }
}
