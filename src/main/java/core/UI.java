/*
 * Builds and shows the main window: it reads each switch from the user's Preferences node, starts
 * the content tabs enabled there, builds the menu bar with its toggle items and toolbar buttons,
 * and puts the left tab bar and the right closeable tab pane side by side in a split pane. Most
 * shared state is public static, including the preferences node, both tabbed panes, the status
 * labels, the frame, the tray object and the sort and theme radio items, so other classes reach it
 * through UI. Nearly every menu toggle writes its new state back to the node as soon as it is
 * clicked, and the window-closing handler saves tree expansion states before ending the JVM. A
 * nested mouse listener offers a popup for closing tabs in the right-hand pane.
 */
package core;

import Objects.BrowserUtilities;
import Objects.FavouritesBar;

import TorlaLia.CloseableTabbedPane;
import TorlaLia.LimitedSplitPane;
import TorlaLia.ModWebBrowser;
import TorlaLia.ResizablePanel;
import TorlaLia.TryIcon;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import com.aelitis.azureus.core.AzureusCoreFactory;
import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import games.GamesTab;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import listeners.AboutAction;
import listeners.CheckUpdates;
import listeners.ExportOPMLAction;
import listeners.FontChooser;
import listeners.ImportOPMLAction;
import listeners.LoadPreferences;
import listeners.OpenXMLFileAction;
import listeners.ProxyOptions;
import listeners.SavePreferences;
import listeners.SyncOptions;

import movies.MovieTab;

import music.MusicTab;

import rss.DatabaseConnector;
import rss.LeggiAction;
import rss.RSSTab;
import rss.VisitCounter;

import series.TVSeriesTab;
import series.torrent.AzureusDownloader;
import series.transcoder.VideoTranscoder;

import theme.CustomTheme;
import theme.ThemeSelector;

import utilities.CheckStatus;
import utilities.CrossPlatformFolderOpener;
import utilities.ImageResizeAction;
import utilities.ImageResizeRequest;
import utilities.ImageResizeService;
import utilities.TreeUtils;

/**
 * Mixes static fields, shared through UI by other classes, with instance fields that hold the tab
 * objects started by this instance's start().
 */
public class UI {
	
    /**
     * Shown in the window title and the startup log line, and passed to the changelog viewer.
     */
    public static final double program_version = 5.42;
    /**
     * Every setting in this class is read from and written to this single node, under keys such as
     * "show_rssTab", "Theme" or "vr_divider_location"; the "Clear preferences" item wipes all of
     * them at once.
     */
    public static final Preferences node = Preferences.userRoot().node("/com/WhitesSoft/FeedTurtle");

    /**
     * Public constants for external services; none of them is read in this class, so other classes
     * reach them through UI.
     */
    public static final String tvdbkey = "YOUR_TVDB_API_KEY"; 
    public static final String itasakey = "YOUR_ITASA_API_KEY";
    public static final String tvrage_key = "YOUR_TVRAGE_API_KEY";
    public static final String TMDB_apikey = "YOUR_TMDB_API_KEY"; 
    public static final String giantbombID = "YOUR_GIANTBOMB_API_KEY";
    public static final String lastFMKey = "YOUR_LASTFM_API_KEY";
    
    /**
     * Pattern with two spaces between the date part and the 24-hour time; it is not used in this
     * class.
     */
    public static final String dateformat = "dd MMM yyyy  HH:mm";
    public static final Locale defaultLocale = Locale.getDefault();
    /**
     * Ends with a slash, so callers append bare file names directly, as in programFolder +
     * "custom.theme" or programFolder + "turtle.swf".
     */
    public static final String programFolder = System.getProperty("user.home")+"/FeedTurtle/";
    /**
     * Right-hand pane that holds browser and content tabs; the popup listener, the browser button
     * and the link-tracking change listener all work on it.
     */
    public static final CloseableTabbedPane tabbedPane = new CloseableTabbedPane(true);
    /**
     * Left-hand pane for the section tabs. Its tabs are found by tooltip text rather than by
     * index: each show/hide toggle and the default-tab chooser compare getToolTipTextAt(i) with
     * texts such as "Feeds" or "Series", so every tab here needs a tooltip.
     */
    public final static JTabbedPane tabbedBar = new JTabbedPane(); 
    /**
     * Put in its own bordered panel on the menu bar; start() gives it the red icon and the
     * "Azureus STOPPED" tooltip as its first look.
     */
    public static final JLabel azStatus = new JLabel();
    /**
     * Added to the menu bar right after the transcoder button with no text or icon set here.
     */
    public static final JLabel transStatus = new JLabel();
    public static final VisitCounter vc = new VisitCounter();
    /**
     * Theme radio items, filled in start(); the position in this list sets the index passed to
     * ThemeSelector, shifted down by one (see the loop that walks it).
     */
    public static ArrayList<JRadioButtonMenuItem> tem = new ArrayList();
    public static boolean code = false;
    /**
     * Shared sort choices for the split view. start() replaces this instance and sorter3 with new
     * items before adding them to the menu, while sorter2 keeps this instance and is preselected.
     */
    public static JRadioButtonMenuItem sorter = new JRadioButtonMenuItem("Category");
    public static JRadioButtonMenuItem sorter2 =  new JRadioButtonMenuItem("Original order");
    public static JRadioButtonMenuItem sorter3 = new JRadioButtonMenuItem("Date");
    /**
     * Created during static initialisation, so the tray object below already holds this frame
     * before start() runs.
     */
    public static JFrame frame = new JFrame();
    public final static TryIcon tray = new TryIcon(frame);
    /**
     * The screen size is read once, when the class loads; WIDTH and HEIGHT are the target size for
     * a chosen background image, so a later change of resolution is not picked up.
     */
    final static Toolkit kit = Toolkit.getDefaultToolkit();
    final static Dimension screenSize = kit.getScreenSize();
    public final static int WIDTH = (int) screenSize.width;
    public static final int HEIGHT = (int) screenSize.height;
    /**
     * Each of these four fields is set when its tab starts at launch and replaced with a new
     * object whenever the matching menu toggle is switched back on.
     */
    private TVSeriesTab serial;
    private GamesTab games;
    private MovieTab movies;
    private MusicTab music;
    /**
     * Height in pixels of the strip that reveals the auto-hidden menu bar: with a pointer at y = 2
     * the bar shows, at y = 3 or lower on the component it hides again.
     */
    private final int hide_margin=3;
    /**
     * Motion listener that shows the menu bar near the top edge when auto-hide is on. The same
     * instance is added to tabbedPane and tabbedBar, so it can be removed again on its own.
     */
    private final MouseAdapter hideListener = new MouseAdapter() {
        // Runs on every mouse move over either tabbed pane; y is relative to the component that
        // fired the event, so the strip is the top edge of that pane, not of the frame.
        public void mouseMoved(MouseEvent e) {
            frame.getJMenuBar().setVisible(e.getY()<hide_margin?true:false);
        }
    };
  
    /**
     * Builds the whole window in one pass on the calling thread: tabs first, then menus and their
     * listeners, then the split pane, then the frame is shown and an update check may start. Any
     * exception stops the rest of the build and ends in the "Generic error" dialog, which can
     * leave the frame unfinished or not shown.
     */
    public void start() {

        try {
            System.out.println("*** FeedTurtle "+program_version+" - STARTED: "+new Date()+" ***");
            // Runs first, before any tab object is created or started.
            ProxyOptions.applyProxy();
            tabbedBar.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
            // JSplitPane respects minimum sizes when its divider is dragged, so a 1x1 minimum lets
            // the divider push the left bar almost to nothing.
            tabbedBar.setMinimumSize(new Dimension(1, 1));
            frame.setIconImage(kit.getImage(this.getClass().getResource("/images/logo.png")));
            frame.setTitle("FeedTurtle "+program_version);
            frame.pack();
            frame.setMinimumSize(new Dimension(600, 450));
            // With DO_NOTHING_ON_CLOSE the window stays open unless the handler below reaches
            // System.exit, which lets the user cancel while transcoding runs.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            frame.addWindowListener(new WindowAdapter() {

                // The confirm dialog's Yes returns YES_OPTION, which has the same value as
                // OK_OPTION, so Yes continues; No, Cancel or closing the dialog keep the program
                // open. When continuing, a running torrent core is stopped with the window already
                // hidden and the tray icon removed, then six tree expansion states are saved. An
                // exception here runs the catch's return, but the finally block still runs
                // System.exit when goon is true, so the program ends with the remaining states
                // unsaved.
                public void windowClosing(WindowEvent arg0) {
                    boolean goon = true;
                    try {
                        if (VideoTranscoder.running_tasks.size() > 0) {
                            if (JOptionPane.showConfirmDialog(null, "Some transcoding tasks are still running, are you sure you want to close the program and end these tasks?") != JOptionPane.OK_OPTION) {
                                goon = false;
                            }
                        }

                        if (goon) {
                            if (AzureusCoreFactory.isCoreRunning()) {
                                frame.setVisible(false);
                                tray.destroy();
                                AzureusCoreFactory.getSingleton().stop();
                            }

                            // Each tree's expansion state is stored as a string under its own key;
                            // the tab classes are expected to read these keys back.
                            node.put("ExpStateSerial", TreeUtils.getExpansionState(TVSeriesTab.seriesTree, 0));
                            node.put("ExpStateFeed", TreeUtils.getExpansionState(RSSTab.tree, 0));
                            node.put("ExpStateBrowser", TreeUtils.getExpansionState(FavouritesBar.tree, 0));
                            node.put("ExpStateGames", TreeUtils.getExpansionState(GamesTab.gamesTree, 0));
                            node.put("ExpStateMovies", TreeUtils.getExpansionState(MovieTab.moviesTree, 0));
                            node.put("ExpStateMusic", TreeUtils.getExpansionState(MusicTab.musicTree, 0));

                        }

                    } catch (Exception e) {
                        return;
                    } finally {
                        if (goon) {
                            System.out.println("exiting...");
                            System.exit(0);
                        }
                    }
                }
            });



            // Right-clicks on the right-hand pane open the close-tabs popup from the nested
            // listener class.
            tabbedPane.addMouseListener(new UI.CloseTabPopupListener());

            // Same pattern for each section: the checkbox state comes from the node with true as
            // default, the tab is started right away only when that state is true, and the
            // checkbox's listener is attached later, once the menus exist.
            JCheckBoxMenuItem showrss = new JCheckBoxMenuItem("Show RSS Feed Tab");
            showrss.setState(node.getBoolean("show_rssTab", true));
            if (showrss.getState()) {
                RSSTab tab = new RSSTab();
                // At launch each tab's run() is called directly; the toggle handlers further down
                // call start() for the series, games, movies and bookmarks objects but run() for
                // RSS and music.
                tab.run();

            }

            //TASAK SHOW MOST VIEWED
            JCheckBoxMenuItem showMostViewed = new JCheckBoxMenuItem("Show most viewed tab");
            showMostViewed.setState(node.getBoolean("showMostViewed", true));
            if (showMostViewed.getState()) {

                vc.run();

            }


            //TAB FAVOURITES

            JCheckBoxMenuItem fav_bar = new JCheckBoxMenuItem("Show browser bookmarks bar");
            fav_bar.setState(node.getBoolean("fav_bar", true));
            if (fav_bar.getState()) {

                FavouritesBar fb = new FavouritesBar();
                fb.run();
            }


            JCheckBoxMenuItem gameschk = new JCheckBoxMenuItem("Show Games Tab");
            gameschk.setState(node.getBoolean("show_games", true));
            if (gameschk.getState()) {

                games = new GamesTab();
                games.run();
            }
            
            JCheckBoxMenuItem movieschk = new JCheckBoxMenuItem("Show Movies Tab");
            movieschk.setState(node.getBoolean("show_movies", true));
            if (movieschk.getState()) {

                movies = new MovieTab();
                movies.run();
            }
            
            JCheckBoxMenuItem musicchk = new JCheckBoxMenuItem("Show Music Tab");
            musicchk.setState(node.getBoolean("show_music", true));
            if (musicchk.getState()) {

                music = new MusicTab();
                music.run();
            }

            //TAB SERIES
            JCheckBoxMenuItem tv_series = new JCheckBoxMenuItem("Show TV Series Tab");
            tv_series.setState(node.getBoolean("show_series", true));
            if (tv_series.getState()) {
                serial = new TVSeriesTab();
                serial.run();
            }


            JMenuBar menu = new JMenuBar();
            JMenu filemenu = new JMenu(" File");
            JMenu rssmenu = new JMenu("Rss");

            JMenu browserPref = new JMenu("Browser");
            JMenu thememenu = new JMenu("Theme");
            JMenu series1 = new JMenu("TV Series");
            JMenu gamesMenu = new JMenu("Games");
            JMenu moviesMenu = new JMenu("Movies");
            JMenu musicMenu = new JMenu("Music");
            JMenu settings = new JMenu("Settings");
            JMenu about = new JMenu(" ?   ");



            // A preferred width of 3000 makes the bar fill the frame's width; the height of 28
            // matches the 28x28 toolbar buttons.
            menu.setPreferredSize(new Dimension(3000, 28));

            menu.setBorder(BorderFactory.createRaisedBevelBorder());


            JButton browser = new JButton(new ImageIcon(this.getClass().getResource("/images/browser.png")));
            browser.setPreferredSize(new Dimension(28, 28));
            browser.setMaximumSize(new Dimension(28, 28));
            browser.setToolTipText("Browser tab");

            browser.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {


                    // A new browser object is made on each click. The "address_bar" key controls
                    // both the location bar and the button bar, matching the "Show browser address
                    // bar" toggle.
                    final ModWebBrowser webBrowser = new ModWebBrowser(1);
                    webBrowser.setMenuBarVisible(false);
                    webBrowser.setLocationBarVisible(node.getBoolean("address_bar", true));
                    webBrowser.setButtonBarVisible(node.getBoolean("address_bar", true));
                    webBrowser.setStatusBarVisible(node.getBoolean("status_bar", true));


                    tabbedPane.addTab("BROWSER", new ImageIcon(this.getClass().getResource("/images/browser2.png")), new ResizablePanel(webBrowser));

                    // Navigation and tab selection are queued after addTab on the event thread;
                    // the new tab is appended last, so getTabCount() - 1 is its index, for example
                    // 3 when three tabs already existed.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {

                            webBrowser.navigate(node.get("Homepage", "http://www.google.com"));
                            tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);


                        }
                    });


                }
            });

            JButton minimize = new JButton(new ImageIcon(this.getClass().getResource("/images/minimize.png")));
            minimize.setPreferredSize(new Dimension(28, 28));
            minimize.setMaximumSize(new Dimension(28, 28));
            minimize.setToolTipText("Minimize to system tray");
            minimize.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    // The tray object is the Runnable here, so minimizing runs its run() on the
                    // event dispatch thread.
                    EventQueue.invokeLater(tray);

                }
            });

            UI.azStatus.setIcon(new ImageIcon(this.getClass().getResource("/images/redAz.png")));
            UI.azStatus.setToolTipText("Azureus STOPPED");
            JPanel azPan = new JPanel();
            azPan.add(UI.azStatus);
            azPan.setMaximumSize(new Dimension(500, 25));
            azPan.setBorder(BorderFactory.createLoweredBevelBorder());


            JButton azureus = new JButton(new ImageIcon(this.getClass().getResource("/TV/azureusMini.png")));
            azureus.setToolTipText("Azureus embedded downloader");
            azureus.setPreferredSize(new Dimension(28, 28));
            azureus.setMaximumSize(new Dimension(28, 28));
            azureus.setFocusPainted(false);
            azureus.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {

                        // Called with no torrent; any failure during loading ends in an error
                        // dialog carrying the exception message rather than escaping the listener.
                        AzureusDownloader sd = AzureusDownloader.getInstance();
                        sd.downloadTorrent(null,null, 2, "");

                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, "Error while loading Azureus " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);


                    }


                }
            });
            // Off by default; doClick fires the listener above synchronously, so an autostart
            // failure shows its dialog before the frame becomes visible.
            if (node.getBoolean("AzureusAutostart", false)) {
                azureus.doClick();
            }

            //FFMPEG

            JButton ffmpeg = new JButton(new ImageIcon(this.getClass().getResource("/TV/transcoderIcon.png")));
            ffmpeg.setToolTipText("Video Transcoder");
            ffmpeg.setPreferredSize(new Dimension(28, 28));
            ffmpeg.setMaximumSize(new Dimension(28, 28));
            ffmpeg.setFocusPainted(false);
            ffmpeg.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {

                    VideoTranscoder vt = new VideoTranscoder();
                    vt.showVideoTranscoderPanel();



                }
            });
            // Left-to-right order of the bar: menus first, the horizontal glue then pushes the
            // status panel and the torrent, transcoder, browser and minimize buttons to the right
            // edge, with blank labels as spacers.
            menu.add(filemenu);
            menu.add(new JLabel("  "));
            menu.add(rssmenu);
            menu.add(browserPref);
            menu.add(series1);
            menu.add(gamesMenu);
            menu.add(moviesMenu);
            menu.add(musicMenu);
            menu.add(new JLabel("  "));
            menu.add(thememenu);
            menu.add(settings);
            menu.add(about);
            menu.add(new JLabel("        "));
            menu.add(Box.createHorizontalGlue());
            menu.add(azPan);
            menu.add(azureus);
            menu.add(new JLabel("     "));
            menu.add(ffmpeg);
            menu.add(transStatus);
            menu.add(new JLabel("     "));
            menu.add(browser);
            menu.add(new JLabel("     "));
            menu.add(minimize);
            menu.add(new JLabel("  "));


            frame.setJMenuBar(menu);
            // Reads the same key the "Auto Hide program menu" toggle writes, with true as default;
            // the bar starts hidden and only the shared hideListener can reveal it.
            if (node.getBoolean("AutohideMenu", true)) {
	menu.setVisible(false);
	tabbedPane.addMouseMotionListener(hideListener);
	tabbedBar.addMouseMotionListener(hideListener);
            }
            JMenuItem load = new JMenuItem("Load Preferences", new ImageIcon(this.getClass().getResource("/images/load.png")));
            load.addActionListener(new LoadPreferences());

            JMenuItem store = new JMenuItem("Save Preferences", new ImageIcon(this.getClass().getResource("/images/save.png")));
            store.addActionListener(new SavePreferences());

            JMenuItem clearPref = new JMenuItem("Clear preferences", new ImageIcon(this.getClass().getResource("/images/clear.png")));
            clearPref.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {
                        // After confirmation node.clear() removes every key in the node, while the
                        // open components keep their current state until the program restarts.
                        if (JOptionPane.showConfirmDialog(null, "Are you sure you want to delete all preferences?") == JOptionPane.OK_OPTION) {
                            node.clear();
                            JOptionPane.showMessageDialog(null, "Preferences deleted: please restart the program...");

                        }


                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, "Error while clearing preferences", "error", JOptionPane.ERROR_MESSAGE);

                    }
                }
            });

            filemenu.add(load);
            filemenu.add(store);
            filemenu.add(clearPref);

            // The checkbox state is stored as-is under "show_images", default false. Setting the
            // state after adding the listener does not fire it, because JMenuItem action listeners
            // run only on a user click or doClick, not on setState.
            JCheckBoxMenuItem images = new JCheckBoxMenuItem("Don't show enclosed images");
            images.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    node.putBoolean("show_images", images.getState());
                }
            });
            images.setState(node.getBoolean("show_images", false));

            JCheckBoxMenuItem linkes = new JCheckBoxMenuItem("Open links in external web browser");
            linkes.setState(node.getBoolean("open_browser", false));
            linkes.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    node.putBoolean("open_browser", linkes.getState());
                }
            });

            //TASAK SHOW MOST VIEWED
            showMostViewed.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {

                    try {
                        // Stores the new state first; when unchecked it removes the first left tab
                        // with the tooltip "Top Feeds" and returns, and when checked it runs vc on
                        // a new thread. Any exception is dropped without a message.
                        node.putBoolean("showMostViewed", showMostViewed.getState());

                        if (showMostViewed.getState() == false) {
                            for (int i = 0; i < tabbedBar.getTabCount(); i++) {
                                if (tabbedBar.getToolTipTextAt(i).equals("Top Feeds")) {
                                    tabbedBar.removeTabAt(i);
                                    return;
                                }
                            }
                            return;

                        }

                        Thread t = new Thread(vc);
                        t.start();

                    } catch (Exception e) {

                    }
                }
            });

            JMenuItem color = new JMenuItem("Background color", new ImageIcon(this.getClass().getResource("/images/color.png")));
            color.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {
                        // The colour is stored as the int from getRGB, alpha included; the default
                        // light grey (238, 238, 238) is 0xFFEEEEEE, stored as -1118482. showDialog
                        // returns null on Cancel, and then nothing is saved.
                        Color selectedColor = new Color(node.getInt("background_color", new Color(238, 238, 238).getRGB()));
                        selectedColor = JColorChooser.showDialog(frame, "Set Background", selectedColor);
                        if (selectedColor != null) {
                            node.putInt("background_color", selectedColor.getRGB());

                            // The new colour is applied by the same
                            // LeggiAction(true).mouseClicked(null) call that the split-view and
                            // sort items use, and only when the right pane has at least one tab.
                            if (tabbedPane.getTabCount() != 0) {
                                LeggiAction lac = new LeggiAction(true);
                                lac.mouseClicked(null);
                            }
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, "Error while changing color", "error", JOptionPane.ERROR_MESSAGE);


                    }


                }
            });


            //FONT
            JMenuItem font = new JMenuItem("Font", new ImageIcon(this.getClass().getResource("/images/font.png")));
            font.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // A fresh LeggiAction is handed to FontChooser with the right pane, so the
                    // chooser can redraw with the chosen font.
                    LeggiAction ac = new LeggiAction(true);
                    new FontChooser(ac, tabbedPane).actionPerformed(e);

                }
            });

            //HOMEPAGE
            JMenuItem homepage = new JMenuItem("Browser Home Page",
                    new ImageIcon(this.getClass().getResource("/images/browser.png")));

            homepage.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {
                        // showInputDialog returns null on Cancel, which leaves the home page
                        // unchanged; an empty or malformed entry is stored as typed.
                        String home = JOptionPane.showInputDialog("Insert home page address",
                                node.get("Homepage", "http://www.google.com"));

                        if (home != null) {
                            node.put("Homepage", home);

                        }
                    } catch (Exception e) {
                    }
                }
            });

            //END HOMEPAGE-----------------------------------------------------
            JCheckBoxMenuItem keepRatio = new JCheckBoxMenuItem("Preserve image ratio");
            keepRatio.setState(node.getBoolean("KeepImageRatio", true));
            keepRatio.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    node.putBoolean("KeepImageRatio", keepRatio.getState());
                }
            });

            JCheckBoxMenuItem expand = new JCheckBoxMenuItem("Crop image when needed");
            expand.setState(node.getBoolean("CropImage", true));
            expand.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    node.putBoolean("CropImage", expand.getState());
                }
            });

            //BACKGROUND IMAGE
            JMenuItem bgimage = new JMenuItem("Background Image",
                    new ImageIcon(this.getClass().getResource("/images/wallpaper.png")));

            bgimage.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {


                        JFileChooser fc = new JFileChooser();
                        fc.setCurrentDirectory(new File(System.getProperty("user.home")));
                        fc.setFileFilter(new FileFilter() {

                            public boolean accept(File f) {
                                // Matches the lower-cased name, so "Photo.JPG" is accepted;
                                // directories are accepted so the user can move through folders.
                                if (f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase().endsWith(".jpeg") ||
                                        f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".bmp") ||
                                        f.isDirectory()) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }

                            public String getDescription() {
                                return "Image Files";
                            }
                        });
                        if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                            ImageResizeService handler = new ImageResizeService();
                            ImageResizeRequest request = new ImageResizeRequest();

                            request.setSourceFilePath(fc.getSelectedFile().toString());
                            // The image is resized to the full screen size read at class load,
                            // using the ratio and crop toggles from the Theme menu.
                            request.setTargetHeight(HEIGHT);
                            request.setTargetWidth(WIDTH);
                            request.setMaintainAspect(node.getBoolean("KeepImageRatio", true)); // should we maintain image aspect ratio after being resized?
                            request.setCropToAspect(node.getBoolean("CropImage", true)); // should we crop the image to match the aspect ratio?
                            request.setResizeAction(ImageResizeAction.ALWAYS); // always resize, whatever the source size
                            // The resized copy keeps the chosen file's name but is written into
                            // programFolder.
                            request.setDestinationFilePath(programFolder + fc.getSelectedFile().getName());
                            handler.resize(request);
                            // The file named by the previous "BGIMage" value is deleted unless it
                            // has the same path as the new copy, so one background file at most is
                            // kept from earlier choices.
                            File f = new File(programFolder + node.get("BGIMage", ""));
                            if (!f.equals(new File(programFolder + fc.getSelectedFile().getName()))) {
                                f.delete();
                            }
                            // The new name is stored before resetUI so that the rebuilt look can
                            // read it.
                            node.put("BGIMage", fc.getSelectedFile().getName());
                            CustomTheme.resetUI();
                        }
                    } catch (Exception e1) {
                        JOptionPane.showMessageDialog(null, "Error while setting background image", "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            //END BACKGROUND IMAGE------------------------------------


            JMenu sort = new JMenu("Sort items by");

            JCheckBoxMenuItem splittedView = new JCheckBoxMenuItem("Splitted View");
            // Alt+S toggles the split view from the keyboard.
            splittedView.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                    ActionEvent.ALT_MASK));
            splittedView.setState(node.getBoolean("splitted_view", false));
            splittedView.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    node.putBoolean("splitted_view", splittedView.getState());
                    // The sort submenu is only enabled while the split view is on; the same rule
                    // is applied once at startup below.
                    sort.setEnabled(splittedView.getState());
                    if (tabbedPane.getTabCount() != 0) {
                        LeggiAction ac = new LeggiAction(true);
                        ac.mouseClicked(null);
                    }


                }
            });
            sort.setEnabled(splittedView.getState());
            ButtonGroup ordinamento = new ButtonGroup();
            // Replaces the instance held in the static field, so other classes reading UI.sorter
            // see this item from here on.
            sorter = new JRadioButtonMenuItem("Category");
            sorter.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {

                    if (tabbedPane.getTabCount() != 0) {
                        LeggiAction ac = new LeggiAction(true);
                        ac.mouseClicked(null);
                    }


                }
            });

            // The original order is preselected at each start; the sort choice itself is not
            // stored in the node by this class.
            sorter2.setSelected(true);
            sorter2.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {

                    if (tabbedPane.getTabCount() != 0) {
                        LeggiAction ac = new LeggiAction(true);
                        ac.mouseClicked(null);
                    }


                }
            });

            sorter3 = new JRadioButtonMenuItem("Date");
            sorter3.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {

                    if (tabbedPane.getTabCount() != 0) {
                        LeggiAction ac = new LeggiAction(true);
                        ac.mouseClicked(null);
                    }


                }
            });
            // The button group makes the three choices exclusive, while the submenu lists them as
            // original order, date, category.
            ordinamento.add(sorter);
            ordinamento.add(sorter2);
            ordinamento.add(sorter3);

            sort.add(sorter2);
            sort.add(sorter3);
            sort.add(sorter);


            JMenuItem proxy = new JMenuItem("Proxy server", new ImageIcon(this.getClass().getResource("/images/proxy.png")));

            //PROXY
            proxy.addActionListener(new ProxyOptions());

            //EXPORT OPML
            JMenuItem exportOPML = new JMenuItem("Export feeds", new ImageIcon(this.getClass().getResource("/images/export.png")));
            // RSSTab.model is read once, here, after the RSS tab may have been started above.
            exportOPML.addActionListener(new ExportOPMLAction(RSSTab.model));


            JMenuItem importOPML = new JMenuItem("Import feeds", new ImageIcon(this.getClass().getResource("/images/import.png")));
            importOPML.addActionListener(new ImportOPMLAction(RSSTab.model));
            //===OPEN XML FILE====
            JMenuItem importFromFileItem = new JMenuItem("Open feed from file", new ImageIcon(this.getClass().getResource("/images/xml.png")));

            importFromFileItem.addActionListener(new OpenXMLFileAction());

            JMenuItem show_databases = new JMenuItem("Show RSS database", new ImageIcon(this.getClass().getResource("/images/show_db.png")));

            show_databases.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {
                        DatabaseConnector dbc = new DatabaseConnector();
                        dbc.showTables(tabbedPane);
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

                    }
                }
            });
            showrss.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    // Same shape as the other section toggles: store the state, and when it is off
                    // remove the first left tab whose tooltip is "Feeds"; when it is on, build and
                    // run a new RSS tab.
                    node.putBoolean("show_rssTab", showrss.getState());

                    if (showrss.getState() == false) {
                        for (int i = 0; i < tabbedBar.getTabCount(); i++) {
                            if (tabbedBar.getToolTipTextAt(i).equals("Feeds")) {
                                tabbedBar.removeTabAt(i);
                                return;
                            }
                        }
                        return;
                    }

                    RSSTab ta = new RSSTab();
                    ta.run();

                }
            });
            rssmenu.add(showrss);


            rssmenu.add(showMostViewed);
            rssmenu.addSeparator();
            rssmenu.add(splittedView);

            rssmenu.add(sort);
            rssmenu.addSeparator();
            rssmenu.add(images);
            rssmenu.add(linkes);
            rssmenu.addSeparator();

            rssmenu.add(font);
            rssmenu.add(color);
            rssmenu.add(proxy);
            rssmenu.addSeparator();
            rssmenu.add(exportOPML);
            rssmenu.add(importOPML);
            rssmenu.add(importFromFileItem);
            rssmenu.addSeparator();
            rssmenu.add(show_databases);
            //BROWSER OPTIONS
            JCheckBoxMenuItem browser_address_bar = new JCheckBoxMenuItem("Show browser address bar");
            browser_address_bar.setState(node.getBoolean("address_bar", true));
            browser_address_bar.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {

                        // The preference is saved before the live update; the live update casts
                        // the first child of the current browser panel, and any failure there,
                        // such as no browser tab open, is dropped silently.
                        node.putBoolean("address_bar", browser_address_bar.getState());
                        JWebBrowser brow = (JWebBrowser) BrowserUtilities.getBrowserPanel().getComponent(0);
                        brow.setButtonBarVisible(browser_address_bar.getState());
                        brow.setLocationBarVisible(browser_address_bar.getState());



                    } catch (Exception e) {
                    }
                }
            });

            JCheckBoxMenuItem browser_status_bar = new JCheckBoxMenuItem("Show browser status bar");
            browser_status_bar.setState(node.getBoolean("status_bar", true));
            browser_status_bar.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {

                    // Saved outside the try, so the setting persists even when no open browser can
                    // be updated.
                    node.putBoolean("status_bar", browser_status_bar.getState());

                    try {
                        JWebBrowser brow = (JWebBrowser) BrowserUtilities.getBrowserPanel().getComponent(0);
                        brow.setStatusBarVisible(browser_status_bar.getState());

                    } catch (Exception e) {
                    }
                }
            });

//BAR PANEL
            fav_bar.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {

                    node.putBoolean("fav_bar", fav_bar.getState());
                    try {
                        // Unlike the other toggles, this loop keeps scanning after a removal; when
                        // a tab is removed, the next one slides into index i and is passed over by
                        // i++. The bar is revalidated after either branch.
                        if (fav_bar.getState() == false) {
                            for (int i = 0; i < tabbedBar.getTabCount(); i++) {

                                if (tabbedBar.getToolTipTextAt(i).equals("Bookmarks")) {
                                    tabbedBar.removeTabAt(i);
                                }
                            }


                        } else {
                            FavouritesBar fb = new FavouritesBar();
                            fb.start();


                        }
                        tabbedBar.validate();

                    } catch (Exception e) {
                    }
                }
            });

            browserPref.add(browser_address_bar);
            browserPref.add(browser_status_bar);
            browserPref.add(fav_bar);
            browserPref.add(homepage);

            ButtonGroup temi = new ButtonGroup();




            // Loads a theme file into the look-and-feel library, applies it, keeps a copy as
            // programFolder + "custom.theme", then stores Theme as -1 so the "Custom" radio item
            // is selected at next start, and the theme's white as the background colour.
            JMenuItem loadTheme = new JMenuItem("Load Theme",
                    new ImageIcon(this.getClass().getResource("/images/themeload.png")));

            loadTheme.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {


                        JFileChooser fc = new JFileChooser();
                        fc.setCurrentDirectory(new File(System.getProperty("user.home")));
                        fc.setFileFilter(new FileFilter() {

                            public boolean accept(File f) {
                                if (f.getName().toLowerCase().endsWith(".theme") || f.isDirectory()) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }

                            public String getDescription() {
                                return "Theme files";
                            }
                        });
                        if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {

                            // The look and feel is set from the chosen file before it is copied,
                            // so a failing copy still leaves the theme applied for this session
                            // while the preferences are not updated.
                            NimRODTheme nt = new NimRODTheme(fc.getSelectedFile().toString());
                            NimRODLookAndFeel nf = new NimRODLookAndFeel();
                            NimRODLookAndFeel.setCurrentTheme(nt);
                            UIManager.setLookAndFeel(nf);

                            CustomTheme.resetUI();

                            File f1 = new File(fc.getSelectedFile().toString());
                            File f2 = new File(programFolder + "custom.theme");

                            try (InputStream in = new FileInputStream(f1);
                                    //For Overwrite the file.
                                    OutputStream out = new FileOutputStream(f2)) {

                                byte[] buf = new byte[1024];
                                int len;
                                // read returns -1 at end of file, so the loop copies 1024-byte
                                // chunks until then; a 2500-byte file is written as 1024, 1024 and
                                // 452 bytes.
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                            }
                            node.putInt("Theme", -1);
                            node.putInt("background_color", NimRODLookAndFeel.getWhite().getRGB());

                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, "Error while clearing preferences", "error", JOptionPane.ERROR_MESSAGE);

                    }
                }
            });
            //CUSTOM THEME
            JMenuItem custom = new JMenuItem("Create custom Theme", new ImageIcon(this.getClass().getResource("/images/theme.png")));
            custom.addActionListener(new CustomTheme());

            thememenu.add(custom);
            thememenu.add(loadTheme);
            thememenu.addSeparator();
            thememenu.add(bgimage);
            thememenu.add(keepRatio);
            thememenu.add(expand);
            thememenu.addSeparator();



            //---TEMI---------------------------------------------------------------------
            tem.add(new JRadioButtonMenuItem("Custom"));
            tem.add(new JRadioButtonMenuItem("Default"));
            tem.add(new JRadioButtonMenuItem("Desert Sand"));
            tem.add(new JRadioButtonMenuItem("Orange Juice"));
            tem.add(new JRadioButtonMenuItem("Sky Blue"));
            tem.add(new JRadioButtonMenuItem("Hot Pink"));
            tem.add(new JRadioButtonMenuItem("Mint Green"));
            tem.add(new JRadioButtonMenuItem("Silver"));
            tem.add(new JRadioButtonMenuItem("Gold"));
            tem.add(new JRadioButtonMenuItem("Steel Blue"));
            tem.add(new JRadioButtonMenuItem("Coral Red"));
            tem.add(new JRadioButtonMenuItem("Polar White"));
            tem.add(new JRadioButtonMenuItem("Deep Blue"));
            tem.add(new JRadioButtonMenuItem("Tabaco"));
            tem.add(new JRadioButtonMenuItem("Violet Wine"));
            tem.add(new JRadioButtonMenuItem("Puma Black"));
            tem.add(new JRadioButtonMenuItem("FeedTurtle 4"));

            // Indices start at -1, so "Custom" gets -1, "Default" 0, "Desert Sand" 1, up to
            // "FeedTurtle 4" at 15. With the default Theme value 0, "Default" is selected; the
            // value -1 written by Load Theme selects "Custom". Each item gets a ThemeSelector with
            // its own index.
            int i = -1;
            int sel = node.getInt("Theme", 0);
            for (JRadioButtonMenuItem jr : tem) {
                if (i == sel) {
                    jr.setSelected(true);
                }
                jr.addActionListener(new ThemeSelector(i));
                temi.add(jr);
                thememenu.add(jr);
                i++;

            }



            //Series
            tv_series.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    // The state is saved first; when turned off only the first left tab with
                    // tooltip "Series" is removed, and when turned on a new TVSeriesTab replaces
                    // the field and is started.
                    node.putBoolean("show_series", tv_series.getState());
                    if (tv_series.getState() == false) {
                        for (int i = 0; i < tabbedBar.getTabCount(); i++) {
                            if (tabbedBar.getToolTipTextAt(i).equals("Series")) {
                                tabbedBar.removeTabAt(i);
                                return;
                            }
                        }
                        return;
                    }
                    serial = new TVSeriesTab();
                    serial.start();


                }
            });
            series1.add(tv_series);

            //Games
            gameschk.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    // Same as the series toggle, matching the tooltip "Videogames" and calling
                    // start() on a new GamesTab.
                    node.putBoolean("show_games", gameschk.getState());
                    if (gameschk.getState() == false) {
                        for (int i = 0; i < tabbedBar.getTabCount(); i++) {
                            if (tabbedBar.getToolTipTextAt(i).equals("Videogames")) {
                                tabbedBar.removeTabAt(i);
                                return;
                            }
                        }
                        return;
                    }
                    games = new GamesTab();
                    games.start();


                }
            });
            gamesMenu.add(gameschk);
            
            //Movies
            movieschk.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    // Same as the series toggle, matching the tooltip "Movies" and calling start()
                    // on a new MovieTab.
                    node.putBoolean("show_movies", movieschk.getState());
                    if (movieschk.getState() == false) {
                        for (int i = 0; i < tabbedBar.getTabCount(); i++) {
                            if (tabbedBar.getToolTipTextAt(i).equals("Movies")) {
                                tabbedBar.removeTabAt(i);
                                return;
                            }
                        }
                        return;
                    }
                    movies = new MovieTab();
                    movies.start();


                }
            });
            moviesMenu.add(movieschk);
            
            //Music
            musicchk.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    // Same as the other toggles, matching the tooltip "Music", but the new
                    // MusicTab is launched through run(), as at startup.
                    node.putBoolean("show_music", musicchk.getState());
                    if (musicchk.getState() == false) {
                        for (int i = 0; i < tabbedBar.getTabCount(); i++) {
                            if (tabbedBar.getToolTipTextAt(i).equals("Music")) {
                                tabbedBar.removeTabAt(i);
                                return;
                            }
                        }
                        return;
                    }
                    music = new MusicTab();
                    music.run();
                    
                    


                }
            });
            musicMenu.add(musicchk);
            
           //AUTO HIDE MENUBAR
            final JCheckBoxMenuItem hidemenu = new JCheckBoxMenuItem("Auto Hide program menu");
            // Shares the "AutohideMenu" key and its true default with the check made when the bar
            // was installed, so the box starts in step with the bar's visibility.
            hidemenu.setState(node.getBoolean("AutohideMenu", true));
            hidemenu.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {
                        if (hidemenu.getState()) {

                            // Each time auto-hide is switched on, the shared motion listener is
                            // added to both components.
                            tabbedPane.addMouseMotionListener(hideListener);
                            tabbedBar.addMouseMotionListener(hideListener);
                            menu.setVisible(false);




                        } else {

                            try {
                                // Only the auto-hide listener is removed from both components;
                                // other mouse motion listeners stay in place.
                                tabbedPane.removeMouseMotionListener(hideListener);
                                tabbedBar.removeMouseMotionListener(hideListener);

                                menu.setVisible(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                        // Saved only after the listener changes succeed; an exception in the "on"
                        // branch skips this line and is dropped.
                        node.putBoolean("AutohideMenu", hidemenu.getState());
                    } catch (Exception e) {
                    }
                }
            });



            // The item texts must equal the tooltips of the left-hand tabs, since both the click
            // handler and the startup selection match tabs by this text.
            ArrayList<JRadioButtonMenuItem> tabs = new ArrayList<JRadioButtonMenuItem>();
            JRadioButtonMenuItem r1 = new JRadioButtonMenuItem("Feeds");
            JRadioButtonMenuItem r2 = new JRadioButtonMenuItem("Top Feeds");
            JRadioButtonMenuItem r3 = new JRadioButtonMenuItem("Bookmarks");
            JRadioButtonMenuItem r4 = new JRadioButtonMenuItem("Movies");
            JRadioButtonMenuItem r5 = new JRadioButtonMenuItem("Videogames");
            JRadioButtonMenuItem r7 = new JRadioButtonMenuItem("Music");
            JRadioButtonMenuItem r6 = new JRadioButtonMenuItem("Series");
            ButtonGroup defaults = new ButtonGroup();
            defaults.add(r1);
            defaults.add(r2);
            defaults.add(r3);
            defaults.add(r4);
            defaults.add(r5);
            defaults.add(r7);
            defaults.add(r6);
            tabs.add(r1);
            tabs.add(r2);
            tabs.add(r3);
            tabs.add(r4);
            tabs.add(r5);
            tabs.add(r7);
            tabs.add(r6);
            
            
            
          //SYNC Options
            JMenuItem sync = new JMenuItem("Sync Options",
                    new ImageIcon(this.getClass().getResource("/images/sync.png")));

            sync.addActionListener(new SyncOptions());
            settings.add(sync);
            settings.addSeparator();

            settings.add(hidemenu);

            settings.addSeparator();

            // Non-breaking spaces indent the bold heading inside the menu, which a plain string
            // would collapse.
            settings.add(new JLabel("<html><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Default tab:</b></html> "));
            for (JRadioButtonMenuItem rad : tabs) {

                settings.add(rad);

                rad.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        // The item's text, not an index, is stored under "TabSelectedIndex"; every
                        // left tab whose tooltip equals it is selected in turn, so the last match
                        // stays selected.
                        node.put("TabSelectedIndex", rad.getText());
                        for (int u = 0; u < tabbedBar.getTabCount(); u++) {

                            if (tabbedBar.getToolTipTextAt(u).equals(rad.getText())) {
                                tabbedBar.setSelectedIndex(u);

                            }
                        }

                    }
                });
            }
            // Default "Feeds"; a stored text that matches none of the seven items selects no radio
            // item and no tab.
            String select = node.get("TabSelectedIndex", "Feeds");
            if (select.equals("Feeds")) {
                r1.setSelected(true);
            }
            if (select.equals("Top Feeds")) {
                r2.setSelected(true);
            }
            if (select.equals("Bookmarks")) {
                r3.setSelected(true);
            }
            if (select.equals("Movies")) {
                r4.setSelected(true);
            }
            if (select.equals("Videogames")) {
                r5.setSelected(true);
            }
            if (select.equals("Music")) {
                r7.setSelected(true);
            }
            if (select.equals("Series")) {
                r6.setSelected(true);
            }
            // The saved default tab is selected once at startup, after all enabled tabs were
            // started above.
            for (int u = 0; u < tabbedBar.getTabCount(); u++) {

                if (tabbedBar.getToolTipTextAt(u).equals(select)) {
                    tabbedBar.setSelectedIndex(u);

                }
            }


            //ABOUT
            JMenuItem aboutItem = new JMenuItem("About", new ImageIcon(this.getClass().getResource("/images/info.png")));
            aboutItem.addActionListener(new AboutAction());

//APRI CARTELLA
            JMenuItem openProgramFolder = new JMenuItem("Open program folder",
                    new ImageIcon(this.getClass().getResource("/images/HomeFolder.png")));
            openProgramFolder.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    CrossPlatformFolderOpener.openFolder(programFolder);
                }
            });

            //UPDATE DOWNLOAD
            JMenuItem updateItem = new JMenuItem("Check for updates",
                    new ImageIcon(this.getClass().getResource("/images/update.png")));
            updateItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {

                    CheckUpdates cu = new CheckUpdates(true);
                    // The manual check passes true and is launched with start(), while the
                    // automatic check at the end of start() passes false and runs on a plain
                    // Thread.
                    cu.start();

                }
            });
            final JCheckBoxMenuItem autoupdate = new JCheckBoxMenuItem("Automatically check for updates");
            autoupdate.setState(node.getBoolean("autoupdate", true));
            autoupdate.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {
                        node.putBoolean("autoupdate", autoupdate.getState());
                    } catch (Exception e) {
                    }
                }
            });

//CHECK WEBSITES STATUS
            JMenuItem checkStatus = new JMenuItem("Check websites status",
                    new ImageIcon(this.getClass().getResource("/images/status.png")));

            checkStatus.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {
                        CheckStatus cs = new CheckStatus();
                        cs.check();
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

                    }
                }
            });
            //TURTLE
            JMenuItem feedturtle = new JMenuItem("Feed the Turtle...???");

            feedturtle.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {


                        // The embedded browser is created and added on the event thread, after
                        // this listener returns.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                JWebBrowser webBrowser = new JWebBrowser();
                                webBrowser.setMenuBarVisible(false);
                                webBrowser.setLocationBarVisible(false);
                                webBrowser.setButtonBarVisible(false);
                                webBrowser.setStatusBarVisible(false);

                                String ft = UI.programFolder + "turtle.swf";
                                // getRGB includes alpha, so masking with 0xffffff keeps only red,
                                // green and blue; a white of 0xFFFFFFFF gives "#ffffff".
                                // toHexString drops leading zeros, so a colour such as 0x0A1B2C
                                // becomes "#a1b2c".
                                String white = "#" + Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff);
                                // Builds a page whose body uses the theme's white and embeds
                                // turtle.swf from programFolder full size, with no scaling,
                                // anchored top-left and opaque; '"' chars quote the attribute
                                // values.
                                String html = "<html><body style=" + '"' + "background:" + white + '"' + ">"
                                        + "<object height=" + '"' + "100%" + '"' + " width=" + '"' + "100%" + '"' + "  type=" + '"' + "application/x-shockwave-flash" + '"'
                                        + " style=" + '"' + "outline:none;" + '"' + " data=" + '"' + ft + '"' + ">" + "<param name=" + '"' + "movie" + '"'
                                        + " value=" + '"' + ft + '"' + "></param>" + "<param name=" + '"' + "AllowScriptAccess" + '"' + " value="
                                        + '"' + "always" + '"' + "></param>"
                                        + "<param name=" + '"' + "wmode" + '"' + " value="
                                        + '"' + "opaque" + '"' + "></param>"
                                        + "<param name=\"scale\" value=\"noscale\"/>"
                                        + "<param name=\"salign\" value=\"tl\"/>"
                                        + "</object></body></html>";
                                webBrowser.setHTMLContent(html);


                                // The page opens as a new tab at the end of the right pane and is
                                // selected at once.
                                tabbedPane.addTab("Feed the Turtle", new ResizablePanel(webBrowser));
                                tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);

                            }
                        });
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

                    }
                }
            });
            JMenuItem changelog = new JMenuItem("View changelog", new ImageIcon(this.getClass().getResource("/images/changelog.png")));
            changelog.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    try {
                        StartupUtils.showChangeLog(program_version);
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

                    }
                }
            });
            about.add(aboutItem);
            about.add(openProgramFolder);
            about.add(checkStatus);
            about.add(feedturtle);
            about.add(changelog);

            about.addSeparator();
            about.add(updateItem);
            about.add(autoupdate);

            // Left side is the section bar, right side the content pane; the divider starts at the
            // stored position or 250 pixels.
            LimitedSplitPane splitPane = new LimitedSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabbedBar, tabbedPane);
            splitPane.setDividerSize(7);

            splitPane.setContinuousLayout(true);
            splitPane.setOneTouchExpandable(true);
            splitPane.setDividerLocation(node.getInt("vr_divider_location", 250));
            splitPane.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent changeEvent) {
                    // This property changes whenever the divider moves, and getDividerLocation
                    // gives the new position, so the last place the user left it is stored.
                    if (changeEvent.getPropertyName().equals(
                            JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY)) {
                        node.putInt("vr_divider_location", splitPane.getDividerLocation());
                    }
                }
            });

            //GESTIONE LINK
            tabbedPane.addChangeListener(new ChangeListener() {

                public void stateChanged(ChangeEvent ce) {

                    try {
                        ResizablePanel p = BrowserUtilities.getBrowserPanel();
                        if (p.getUrl() == null) {
                            RSSTab.url_bar.setText(null);
                        } else {
                            RSSTab.url_bar.setText(p.getUrl().toString());
                        }


                    } catch (Exception e) {
                        RSSTab.url_bar.setText(null);
                    }



                }
            });
            // The split pane becomes the content pane later on the event thread, and
            // updateComponentTreeUI then applies the current look and feel to every component
            // built above.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                    frame.setContentPane(splitPane);

                    SwingUtilities.updateComponentTreeUI(frame);



                }
            });
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

            frame.setVisible(true);
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);




            // On by default; the update check runs on its own thread so the check does not hold up
            // startup.
            if (node.getBoolean("autoupdate", true)) {



                Thread tt = new Thread(new CheckUpdates(false));
                tt.start();

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Generic error: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

        }
    }

    /**
     * Inner class tied to the UI instance; a new popup with two close actions is built on every
     * press and release, and shown only when that event is the platform's popup trigger.
     */
    public class CloseTabPopupListener extends MouseAdapter {

        /**
         * Both press and release are checked because isPopupTrigger is true on press on some
         * platforms and on release on others.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {

            JPopupMenu popup2 = new JPopupMenu();
            JMenuItem Item = new JMenuItem("Close all tabs");
            Item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {

                    // Nothing is removed while the pane reports that it is loading.
                    if (tabbedPane.isLoading() == false) {
                        tabbedPane.removeAll();
                    }
                }
            });

            JMenuItem Item2 = new JMenuItem("Close all tabs except this");
            Item2.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {

                    if (tabbedPane.isLoading() == false) {

                        // Walks from the last index down so removals never shift a tab not yet
                        // visited. With five tabs and index 2 selected it removes 4, 3, 1 and 0,
                        // leaving the selected tab at index 0; with no tabs the loop does nothing.
                        int selected = tabbedPane.getSelectedIndex();
                        int ntab = tabbedPane.getTabCount();

                        for (int i = ntab - 1; i >= 0; i--) {
                            if (i != selected) {
                                tabbedPane.removeTabAt(i);
                            }
                        }
                    }
                }
            });

            popup2.add(Item);
            popup2.add(Item2);

            if (e.isPopupTrigger()) {
                popup2.show(e.getComponent(),
                        e.getX(), e.getY());

            }

        }
    }
}
