/*
 * Prepares the program folder before the UI starts. check creates the folder and sends standard
 * output and error to a log file unless the FTdebug property is "true". When version.dat holds a
 * version older than UI.program_version, check also shows a wait dialog, copies bundled resources,
 * adds missing columns to the TVSerial table in serial.db, and records the new version. loadSwtJar
 * copies the platform SWT jar named by getSWTName and adds it to the class path when the class
 * loader allows it. restartApplication relaunches the running jar, and showChangeLog lists one
 * version's changes in a dialog.
 */
package core;

import Objects.Update;

import TorlaLia.JLabelBoxRenderer;
import TorlaLia.NonEditableTableModel;

import com.aelitis.azureus.core.AzureusCoreFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

public class StartupUtils {

    /**
     * Wait dialog shown during an upgrade; it is disposed both on success and in the failure
     * handler.
     */
    JDialog jd = new JDialog();
    /**
     * Set to true once the upgrade branch starts; check returns it.
     */
    boolean changed = false;

    /**
     * Returns true only when the upgrade branch ran. Any exception shows a fatal dialog and exits
     * with status 0, so the caller never receives a failure from this method.
     */
    public boolean check() {

        try {
            File f = new File(UI.programFolder);
            if (!f.exists()) {
                f.mkdir();
            }
            String mode = "PROD";
            try {
                // When FTdebug is unset, getProperty returns null and equals throws a
                // NullPointerException. The empty catch swallows it and mode stays "PROD".
                if (System.getProperty("FTdebug").equals("true")) {
                    mode = "DEBUG";
                }
            } catch (Exception e) {
            }

            // In debug mode output stays on the console.
            if (!mode.equals("DEBUG")) {
                setLog();
            }

            // On a first run getInstalledVersion writes version.dat with the current version but
            // returns 0, so a fresh install also takes this branch. Later calls read the version
            // just written, so the below-5.0 and below-5.1 steps are skipped on a fresh install.
            if (getInstalledVersion() < UI.program_version) {
                changed = true;
                Toolkit kit = Toolkit.getDefaultToolkit();
                Dimension screenSize = kit.getScreenSize();
                int screenHeight = screenSize.height;
                int screenWidth = screenSize.width;
                jd.setIconImage(kit.getImage(getClass().getResource("/images/logo.png")));
                jd.setResizable(false);
                jd.setAlwaysOnTop(true);
                jd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                JPanel panel = new JPanel(new BorderLayout());

                panel.add(new JLabel("<html><br><p><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Updating program database, please wait...</b></p><br></html>"), BorderLayout.NORTH);
                panel.add(new JLabel(new ImageIcon(getClass().getResource("/images/loading.gif"))), BorderLayout.CENTER);
                jd.add(panel);
                jd.setSize(400, 150);
                // Centres the 400x150 dialog; on a 1920x1080 screen this gives (760, 465).
                jd.setLocation((screenWidth - 400) / 2, (screenHeight - 150) / 2);
                jd.setVisible(true);

                // checkFile copies only when the target is missing, so files already in the
                // program folder are kept.
                checkFile("/images/Home.png", UI.programFolder + "Home.png");
                checkFile("/images/allegato.png", UI.programFolder + "allegato.png");
                checkFile("/extra/turtle.swf", UI.programFolder + "turtle.swf");
                checkFile("/images/logo.png", UI.programFolder + "logo.png");
                //azureus stuff
                File fr = new File(UI.programFolder + "run-environment/az-config/plugins/azhtmlwebui/");

                // The plugin jar is copied here only when its folder had to be created.
                if (!fr.exists()) {
                    fr.mkdirs();
                    checkFile("/extra/azhtmlwebui_0.7.6.jar", UI.programFolder + "run-environment/az-config/plugins/azhtmlwebui/azhtmlwebui_0.7.6.jar");
                }
                //azureus stuff

                Class.forName("org.sqlite.JDBC");
                Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
                PreparedStatement stat = null;
                ResultSet res = null;
                // Each block compares against the version stored before this run. Below 4.5 the
                // upgrade is refused, and the thrown exception ends in the fatal dialog.
                if (getInstalledVersion() < 5.0) {

                    if (getInstalledVersion() < 4.5) {
                        throw new Exception("Cannot execute update on version " + getInstalledVersion() + "; run FeedTurtle 4.5 first");
                    } else {
                        try {
                            //check the existance of the column quality in the TV Shows TABLE
                            stat = conn.prepareStatement("SELECT quality FROM TVSerial");
                            res = stat.executeQuery();
                            res.next();

                        } catch (Exception e) {
                            stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN quality DEFAULT 'NONE'");
                            stat.executeUpdate();
                        }
                        try {
                            //check the existance of the column alias in the TV Shows TABLE
                            stat = conn.prepareStatement("SELECT alias FROM TVSerial");
                            res = stat.executeQuery();
                            res.next();
                        } catch (Exception e) {
                            // The new alias column is filled with each row's own name, so alias
                            // starts equal to name.
                            stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN alias");
                            stat.executeUpdate();

                            // Rows are read while being updated one at a time by name through a
                            // separate statement.
                            PreparedStatement stat2 = conn.prepareStatement("SELECT name FROM TVSerial");
                            ResultSet res2 = stat2.executeQuery();

                            while (res2.next()) {
                                String name = res2.getString("name");
                                PreparedStatement stat3 = conn.prepareStatement("UPDATE TVSerial SET alias=? WHERE name =?");
                                stat3.setString(1, name);
                                stat3.setString(2, name);
                                stat3.executeUpdate();
                                stat3.close();
                            }
                            res2.close();
                            stat2.close();
                        }
                        try {
                            //check the existance of the column panels in the TV Shows TABLE
                            stat = conn.prepareStatement("SELECT panels FROM TVSerial");
                            res = stat.executeQuery();
                            res.next();

                        } catch (Exception e) {
                            stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN panels DEFAULT 'Subtitles and torrents'");
                            stat.executeUpdate();
                        }

                        // The existing jar is deleted first because checkFile skips targets that
                        // exist; deletion forces a fresh copy from the bundle.
                        File fwu = new File(UI.programFolder + "run-environment/az-config/plugins/azhtmlwebui/azhtmlwebui_0.7.6.jar");
                        if (fwu.exists()) {
                            fwu.delete();
                            checkFile("/extra/azhtmlwebui_0.7.6.jar", UI.programFolder + "run-environment/az-config/plugins/azhtmlwebui/azhtmlwebui_0.7.6.jar");
                        } else {
                            File ff = new File(UI.programFolder + "run-environment/az-config/plugins/azhtmlwebui");
                            if (!ff.exists()) {
                                ff.mkdirs();
                            }
                            checkFile("/extra/azhtmlwebui_0.7.6.jar", UI.programFolder + "run-environment/az-config/plugins/azhtmlwebui/azhtmlwebui_0.7.6.jar");
                        }

                    }

                }
                if (getInstalledVersion() < 5.1) {
                    try {
                        //check the existance of the column transcode in the TV Shows TABLE
                        stat = conn.prepareStatement("SELECT transcode FROM TVSerial");
                        res = stat.executeQuery();
                        res.next();

                    } catch (Exception e) {
                        // Existing rows get transcode 0, which is false.
                        stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN transcode boolean DEFAULT 0");
                        stat.executeUpdate();
                    }
                }
                if (res != null && stat != null) {
                    res.close();
                    stat.close();
                }
                conn.close();

                // version.dat is written only after all schema steps succeed. A failure before
                // this point leaves the old version, so the steps run again on the next start. On
                // the next start getInstalledVersion equals the current version and check returns
                // false.
                File f1 = new File(UI.programFolder + "version.dat");
                FileOutputStream o = new FileOutputStream(f1);
                ObjectOutputStream out = new ObjectOutputStream(o);
                out.writeObject(UI.program_version);
                o.close();
                out.close();
                jd.dispose();
            }
        } catch (Exception e) {
            // Disposes the wait dialog before the error dialog, so the error is not hidden behind
            // an always-on-top window.
            e.printStackTrace();
            jd.dispose();
            JOptionPane.showMessageDialog(null, "Fatal error, application cannot be started: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        return changed;
    }

    /**
     * Reads the serialized object in version.dat and parses its string form as a double. When the
     * file is missing, it writes UI.program_version there and returns 0 for this call only.
     * Unreadable content makes it throw.
     */
    public static double getInstalledVersion() throws Exception {
        double version = 0;
        File f = new File(UI.programFolder + "version.dat");
        if (!f.exists()) {
            FileOutputStream o = new FileOutputStream(f);
            ObjectOutputStream out = new ObjectOutputStream(o);
            out.writeObject(UI.program_version);
            o.close();
            out.close();

        } else {
            FileInputStream fis = new FileInputStream(UI.programFolder + "version.dat");
            ObjectInputStream in = new ObjectInputStream(fis);
            Object ob = in.readObject();
            // Parsing through toString accepts a stored Double or a numeric String alike.
            version = Double.parseDouble(ob.toString());
            fis.close();
            in.close();
        }
        return version;
    }

    /**
     * Copies a class-path resource to output in 4096-byte chunks, but only when output does not
     * yet exist. A missing resource gives a null stream, and the read then throws a
     * NullPointerException.
     */
    public void checkFile(String input, String output) throws Exception {
        File f = new File(output);

        if (!f.exists()) {
            InputStream is = this.getClass().getResourceAsStream(input);
            OutputStream os = new FileOutputStream(output);
            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.close();
            is.close();
        } else {
            return;
        }

    }

    /**
     * File.length gives 0 for a missing file, so the first run simply creates log.txt. Above
     * 1,000,000 bytes the log is deleted and restarted; otherwise new output is appended. Standard
     * output and standard error share one stream.
     */
    public void setLog() throws Exception {
        String FILE = UI.programFolder + "log.txt";
        File f = new File(FILE);
        if (f.length() > 1000000) {
            f.delete();
        }
        FileOutputStream outStr;

        outStr = new FileOutputStream(FILE, true);

        PrintStream printStream = new PrintStream(outStr);
        System.setOut(printStream);
        System.setErr(printStream);
    }

    public void loadSwtJar() throws Exception {
        // Copies the SWT jar for this platform from the bundled /swt/ folder unless it is already
        // present.
        checkFile("/swt/" + getSWTName(), UI.programFolder + getSWTName());
        File f = new File(UI.programFolder + getSWTName());

        if (!f.exists()) {
            throw new Exception("SWT library not found");
        }

        // Since Java 9 the application class loader is no URLClassLoader: the jar is then only copied.
        if (this.getClass().getClassLoader() instanceof URLClassLoader) try {
            URLClassLoader classLoader = (URLClassLoader) this.getClass().getClassLoader();
            // addURL is protected, so it is reached by reflection and made accessible.
            Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
            addUrlMethod.setAccessible(true);
            URL swtFileUrl = new URL("file:///" + UI.programFolder + getSWTName());
            addUrlMethod.invoke(classLoader, new Object[]{swtFileUrl});
        } catch (Exception e) {
            // A failure here is only logged, and startup continues with the jar copied but not
            // added.
            System.out.println("Unable to add the swt jar to the class path: ");
            e.printStackTrace();
        }
    }

    /**
     * Maps os.name and os.arch to a jar name. Linux on amd64 gives "swt_4.3_linux_gtk_x64.jar" and
     * Windows on x86 gives "swt_4.3_win32_x86.jar". Any arch containing "64", such as amd64 or
     * x86_64, counts as x64.
     */
    public String getSWTName() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();

        String swtFileNameOsPart = osName.contains("win")
                ? "win32"
                : osName.contains("mac")
                ? "macosx"
                : osName.contains("linux") || osName.contains("nix")
                ? "linux_gtk" : "";

        if (swtFileNameOsPart.equals("")) {
            // An unrecognised OS throws here. In Main this lands in the outer catch, which shows
            // the error dialog.
            throw new RuntimeException("OS not supported : " + osName);
        }
        String version = "4.3_";
        String swtFileNameArchPart = osArch.contains("64") ? "x64" : "x86";
        String swtFileName = ("swt_" + version + swtFileNameOsPart + "_" + swtFileNameArchPart + ".jar");

        return swtFileName;
    }

    /**
     * Stops the Azureus core when it is running, starts "java -jar" on the jar that holds UI, and
     * exits. When the code is not running from a jar it returns without relaunching or exiting,
     * even though the core has already been stopped.
     */
    public static void restartApplication() throws Exception {
        if (AzureusCoreFactory.isCoreRunning()) {
            AzureusCoreFactory.getSingleton().stop();
        }
        // Uses the java binary of the JVM that is running now, so the relaunch runs on the same
        // Java installation.
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File currentJar = new File(UI.class.getProtectionDomain().getCodeSource().getLocation().toURI());

        /* is it a jar file? */
        if (!currentJar.getName().endsWith(".jar")) {
            return;
        }

        /* Build command: java -jar application.jar */
        final ArrayList<String> command = new ArrayList<String>();
        command.add(javaBin);
        command.add("-jar");
        command.add(currentJar.getPath());

        final ProcessBuilder builder = new ProcessBuilder(command);
        // The new process is started before System.exit, and its output is not read.
        builder.start();
        System.out.println("restarting...");
        System.exit(0);
    }

    /**
     * Chooses the change list by exact double comparison with the literals below; for example 5.42
     * matches only when version is that same literal value. A version without a case shows an
     * empty table. The dialog is centred using UI.WIDTH and UI.HEIGHT.
     */
    public static void showChangeLog(double version) throws Exception {
        JDialog jd = new JDialog();
        jd.setSize(800, 400);
        jd.setLocation((UI.WIDTH - 800) / 2, (UI.HEIGHT - 400) / 2);
        jd.setIconImage(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("/images/logo.png")));
        jd.setResizable(false);
        jd.setTitle("What's new ?");
        JTable t = new JTable();
        NonEditableTableModel dtm3 = new NonEditableTableModel();

        dtm3.addColumn("TYPE");
        dtm3.addColumn("IMPROVEMENT");

        ArrayList<Update> changes = new ArrayList<Update>();

        if (version == 5.01) {
            changes.add(new Update("fix", "  Fixed incorrect torrent links for Karmorra"));
            changes.add(new Update("new", "  Added a new panel to show improvements from previous version"));
            changes.add(new Update("new", "  When clicking on last viewed episode in Subtitle Manager now episode's overview will be loaded"));
            changes.add(new Update("fix", "  Double click on system tray icon now works again"));
            changes.add(new Update("new", "  added support for episodes with format sXXeXX-eXX"));
            changes.add(new Update("fix", "  improved support with karaoke subtitles"));
            changes.add(new Update("fix", "  Fixed a problem with Smart Renamer and series containing white spaces in the name"));

        } else if (version == 5.05) {

            changes.add(new Update("fix", "  Fixed an occasional problem when opening folders on Windows"));
            changes.add(new Update("new", "  Available disk space is now visible in Subtitle Manager, Azureus Tab, Movie Manager"));
            changes.add(new Update("new", "  More accurate file sizes, now expressed as SI units on Mac OSX"));
            changes.add(new Update("new", "  Subtitle Manager: now series folder will be opened when clicking on red or blue folder"));
            changes.add(new Update("imp", "  Improved rss reader support with enclosure images "));
            changes.add(new Update("new", "  New \"Recommend to a friend\" functionality for TV series"));
            changes.add(new Update("new", "  Now it's possible to add a series only by inserting a \"magic code\""));
            changes.add(new Update("imp", "  Movie Cataloguer improved: now it's possible to choose the destination folder"));
            changes.add(new Update("new", "  Now it's possible to set a default rss feed for movies"));
            changes.add(new Update("fix", "  Fixed missing extraction of v2 karaoke subtitles with some series"));
            changes.add(new Update("fix", "  Clicking more times on \"Add new Series\" button doesn't generate corrupted tabs anymore"));
            changes.add(new Update("fix", "  Now subtitles zip files containing folders are renamed correctly"));
            changes.add(new Update("new", "  Now it's possible to move movie folders in MovieManager"));
            changes.add(new Update("imp", "  Serial Monitor refreshing doesn't change the selected tab anymore"));
            changes.add(new Update("imp", "  Improved SmartTorrentFinder search engine and EZTV torrent finder"));
            changes.add(new Update("imp", "  Several code optimizations on TVSeries Manager"));
            changes.add(new Update("imp", "  TVGUIDE now updates series status too, and it's faster"));
            changes.add(new Update("fix", "  Fixed errors when adding games or console already existing"));
            changes.add(new Update("imp", "  Movie Manager: now it's possible to add already catalogued movies by just clicking on movie poster"));
            changes.add(new Update("imp", "  File transfers windows now have details about the file that is being transferred"));
            changes.add(new Update("fix", "  Movie images were always saved to Main folder when opening a movie tab"));

        } else if (version == 5.2) {
            changes.add(new Update("new", "  Integration with FFmpeg video transcoder: now you can automatically transcode downloaded video files"));
            changes.add(new Update("new", "  Now it's possible to define a custom season folder name"));
            changes.add(new Update("new", "  By default, the \"forum\" icon will link to Itasa series forum"));
            changes.add(new Update("fix", "  Subtitle extraction fails when the subtitle name doesn't contains an episode code"));
            changes.add(new Update("imp", "  Added support for \"notag\" subtitles"));
            changes.add(new Update("imp", "  Smart Store function improved: now it's possible to choose differents store criteria"));
            changes.add(new Update("imp", "  Improved file extension compatibility in Subtitle Manager"));
            changes.add(new Update("imp", "  Auto Rename in Subtitle Manager can now handle more than one file at a time"));
            changes.add(new Update("imp", "  Now it's possible to reset last viewed episode"));
            changes.add(new Update("fix", "  Fixed problems with downloads from Kickasstorrent"));
            changes.add(new Update("fix", "  Fixed some problems with TVGuide"));
        } else if (version == 5.4) {
            changes.add(new Update("new", "  Music Tab added!"));
            changes.add(new Update("fix", "  Video Transcoder: Unwanted program closure when transcoding tasks still running"));
            changes.add(new Update("fix", "  General: informations about series, movie or games failed to load on Windows Xp when refresh time espired"));
            changes.add(new Update("imp", "  TV Series: when changing the main series folder now it's possible to update all the series folders too"));
            changes.add(new Update("imp", "  UI: better backgroud images visualization"));
            changes.add(new Update("fix", "  Torrent Manager: when running the program for the first time extract from folders or rar options were selected but not working"));
            changes.add(new Update("fix", "  TV Series: Subtitles overwrite option didn't work properly"));
            changes.add(new Update("imp", "  Video Transcoder: several improvements to transcoder interface"));
            changes.add(new Update("imp", "  Video Transcoder: now it's possible to run multiple commands in a single transoding profile (like 2-pass encoding commands)"));
            changes.add(new Update("new", "  General: now it's possible to synchronize FeedTurtle data with an external folder"));
            changes.add(new Update("imp", "  TV Series: a temporary EZRSS feed is now automatically used when ezrss is down"));
            changes.add(new Update("new", "  TV Series: now it's possible to add filters to the Serial Monitor interface"));
            changes.add(new Update("new", "  Torrent Manager: Kickasstorrent provider replaced by Extratorrent"));
            changes.add(new Update("imp", "  Videogames Tab: release dates calendar improved"));
            changes.add(new Update("imp", "  Movie Manager: now it's possible to refresh background images"));
            changes.add(new Update("new", "  Videogames Tab: now it's possible to add informations for cataloguing your videogames"));
            changes.add(new Update("imp", "  Torrent Manager: extraction from folders now doesn't touch folders with more than 2 multimedia files"));
            changes.add(new Update("new", "  TV Series: subtitle Itasa info are now available for each subtitle"));
            changes.add(new Update("fix", "  TV Series: fixed problems with Itasa API"));
        } else if (version == 5.42) {
            changes.add(new Update("fix", "  Video Transcoder: fixed rendering issues"));
            changes.add(new Update("fix", "  Music: fixed issues when clicking on show ablum/tracks button"));
            changes.add(new Update("new", "  TV Series: notifications for new series added on Itasa"));
            changes.add(new Update("imp", "  swt libraries updated to version 4.3"));
            changes.add(new Update("fix", "  program crashed at startup on Mac OsX"));
            changes.add(new Update("imp", "  startup time significantly decreased"));
        }

        // The type picks one of three icons; any other type leaves the label without an icon.
        for (Update u : changes) {
            JLabel type = new JLabel("", JLabel.CENTER);
            if (u.getType().equals("fix")) {
                type.setIcon(new ImageIcon(Main.class.getResource("/images/fix.png")));
            } else if (u.getType().equals("new")) {
                type.setIcon(new ImageIcon(Main.class.getResource("/images/new.png")));
            } else if (u.getType().equals("imp")) {
                type.setIcon(new ImageIcon(Main.class.getResource("/images/improved.png")));
            }
            dtm3.addRow(new Object[]{type, u.getText()});

        }

        t.setModel(dtm3);

        // With the header removed, columns are still found by the identifier "TYPE" given in the
        // model.
        t.setTableHeader(null);
        // The first column holds JLabel objects, so it needs a renderer that draws the label
        // instead of its text.
        t.getColumnModel().getColumn(0).setCellRenderer(new JLabelBoxRenderer());
        t.getColumn("TYPE").setPreferredWidth(25);
        t.getColumn("TYPE").setMaxWidth(25);
        t.getColumn("TYPE").setMinWidth(25);
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JScrollPane(t), BorderLayout.CENTER);
        JPanel pan = new JPanel();
        pan.add(new JLabel(new ImageIcon(Main.class.getResource("/images/logo.png"))));
        // The double is concatenated directly, so 5.2 shows as "5.2".
        pan.add(new JLabel("<html><br><b>What's new in version " + version + "</b><br><br></html>"));
        p.add(pan, BorderLayout.NORTH);
        jd.add(p);
        jd.setVisible(true);

    }
}
