/*
 * Builds the Series tab on its own thread and wires every action that edits the series collection.
 * run opens the SQLite database serial.db and makes sure the TVSerial table exists. It loads the
 * folder tree from serial.dat into the static model and seriesTree, styles the tree from the
 * SeriesTreeMode preference, lays out the downloader, search, tool and login controls, and adds
 * the tab to UI.tabbedBar. TreePopupListener2 and SearchAction use the connection, model and tree
 * that run leaves behind, so run must finish before their handlers work. Adding and deleting
 * series change both database rows or tables and the tree file; folder edits and sorting change
 * only the tree file.
 */
package series;

import Objects.FeedNode;
import Objects.NodePath;

import TorlaLia.NonEditableTableModel;
import TorlaLia.TreeTransferHandler;

import com.gargoylesoftware.htmlunit.WebClient;
import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;

import series.autodownloader.AutomaticDownloader;
import series.guide.TVGuide;
import series.info.MultimediaFinder;
import series.info.TVRageParser;
import series.itasa.ItasaTab;
import series.itasa.Logger;
import series.itasa.User;
import series.objects.CustomTableEpList;
import series.objects.SerialTree;
import series.objects.SeriesIconRenderer;
import series.subtitles.SubtitleManager;
import series.utilities.EscapeCharacters;
import series.utilities.SerialBackup;
import series.utilities.SerialRestore;

import utilities.CrossPlatformFolderOpener;
import utilities.FeedManager;
import utilities.ImageUtils;
import utilities.SearchNode;
import utilities.Sorter;
import utilities.TreeUtils;

public class TVSeriesTab extends Thread
{

    /**
     * Opened in run and used by every popup action. "Delete all series" closes it and puts a new
     * connection to the same file in its place, so handlers must read this field each time they
     * need it.
     */
    Connection conn = null;
    /**
     * Index in feeds_found of the hit the down button shows next. A search selects hit 0 itself
     * and sets this to 1, and the down handler wraps it back to 0 after the last hit.
     */
    private int counter = 1;
    /**
     * Tree paths of the nodes matching the last search, in the order SearchNode.checkTree returns
     * them. Each search replaces the list.
     */
    private ArrayList<NodePath> feeds_found = new ArrayList<NodePath>();
    /**
     * Search box. Enter runs a search and a double click empties it. After a search it shows the
     * term followed by the hit count, for example "lost: 3 results".
     */
    final JTextField jtf = new JTextField();
    /**
     * Steps to the next search hit. It is enabled only when the last search found two or more
     * hits, and the down handler depends on that.
     */
    private final JButton down = new JButton(new ImageIcon(getClass().getResource("/images/down.png")));
    /**
     * Tree of folders and series, static and public so other classes reach the live model. run
     * replaces it with the model loaded from serial.dat, and "Delete all series" swaps its root.
     */
    public static DefaultTreeModel model = new DefaultTreeModel(new FeedNode("Series"));
    /**
     * The tab's tree view, static for the same reason as model. run builds a new JTree each time,
     * so a reference taken before run points at a tree that is no longer shown.
     */
    public static JTree seriesTree = new JTree();
    /**
     * False while Control is held down on the tree. The click handler then skips opening a series,
     * so Control-clicks only change the selection.
     */
    boolean leggiok = true;
    /**
     * Shared HtmlUnit client. In this class it only sends the request that removes a deleted
     * series from the remote preference list.
     */
    public static final WebClient webClient = new WebClient();
    /**
     * User home folder. It is the base of the default series directory and the start folder of the
     * folder-icon file chooser.
     */
    final String directory = System.getProperty("user.home");
    /**
     * Login status label. It starts with the offline icon and is handed, together with the Login
     * button, to every Logger built in this class.
     */
    static final JLabel logg =new JLabel();
    /**
     * Base folder for series downloads, from preference SubDirectory, defaulting to the home
     * folder plus "/Serial". run creates it when absent, and each series added from the root menu
     * gets a subfolder below it.
     */
    final String SubDirectory = UI.node.get("SubDirectory",directory+"/Serial");
    /**
     * Cache lifetime in milliseconds from preference SerialCacheTime. The default 86400000 is 24 ×
     * 60 × 60 × 1000, one day. A value that is not a whole number makes Long.parseLong throw while
     * the class is initialised.
     */
    public static final long cacheTime=Long.parseLong(UI.node.get("SerialCacheTime","86400000"));
    /**
     * Login button. Each press starts a new interactive Logger. It is static because the static
     * logger below also receives it.
     */
    static final JButton connect = new JButton("Login");
    /**
     * Starts an automatic downloader on demand. It is disabled at startup when AutoDownloaderOn is
     * set, because run then starts one by itself.
     */
    final JButton updates = new JButton(new ImageIcon(getClass().getResource("/TV/newfiles.png")));
    /**
     * Non-interactive login thread shared by every tab instance. run starts it at most once, and
     * only when StartTV is set.
     */
    public static Logger logger=new Logger(logg,false,null,connect);
    /** The automatic downloader started with the tab: one per program run. */
    static AutomaticDownloader autoDownloader;
    /**
     * All 32 TVSerial columns in table order, without types.
     */
    public static final String fields="name,address,id,torrent,subs,tname,feednews,autodownload,subfolder,"
            + " HD, LD, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount,lastvisit,itasaSync,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode";
    /**
     * The same 32 columns in the same order as fields, with type hints on HD, LD, WEBDL, viewcount
     * and itasaSync. SQLite accepts the columns without a type, and they take any value.
     */
    public static final String fields2="name,address,id,torrent,subs,tname,feednews,autodownload,subfolder,"
            + " HD boolean, LD boolean, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL boolean, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount int,lastvisit,itasaSync boolean,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode";
    /**
     * IF NOT EXISTS makes this statement harmless when the table is already there. run uses it
     * when the probe fails, and "Delete all series" uses it after wiping the schema.
     */
    public static final String tableCreation = "create table IF NOT EXISTS TVSerial("+fields2+")";
    /**
     * Modal dialog that shows the download log. Its content pane is set to logPanel each time it
     * opens.
     */
    final JDialog resoconto = new JDialog();
    /**
     * Read-only HTML view that renders serial_log.html inside the log dialog.
     */
    final JEditorPane editor = new JEditorPane();
    final JPanel logPanel = new JPanel(new BorderLayout());
    final JScrollPane span = new JScrollPane(editor);
    /**
     * Routes commons-logging to NoOpLog for the whole program. This silences the log output of
     * libraries built on it, HtmlUnit among them.
     */
    static
    {
        LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
    }
    /**
     * Builds the tab on this thread, in order: log dialog, database, login, subtitle folder, tree,
     * controls, tab, background tasks. Any exception stops building at that point and is shown in
     * one error dialog. A failure before the tab is added therefore leaves no Series tab at all.
     */
    @Override
    public void run()
    {
        try
        {
           // Starts in the offline state; the tooltip set further down is "Logged Off" to match.
           logg.setIcon(new ImageIcon(getClass().getResource("/TV/offline.png")));
           
            resoconto.setResizable(false);
            resoconto.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/log.png")));
            resoconto.setTitle("Downloads log");
            // Half of UI.WIDTH and UI.HEIGHT plus a margin. With 1280 and 800 the dialog is 640 +
            // 200 = 840 pixels wide and 400 + 100 = 500 pixels high.
            resoconto.setSize(UI.WIDTH / 2 + 200, UI.HEIGHT / 2 + 100);   
            resoconto.setLocationRelativeTo(null);
            // Modal, so the button handler that opens it stays blocked until the dialog is closed.
            resoconto.setModal(true);
            editor.setEditable(false);
            editor.setContentType("text/html");
            logPanel.add(span, BorderLayout.CENTER);

            // The same URL is built again in "Delete all series" when the connection is reopened,
            // so both places must change together.
            conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
            PreparedStatement stat = null;
            // Preparing a SELECT on TVSerial is enough to learn whether the table exists. SQLite
            // rejects the statement at prepare time when the table is missing, and the catch then
            // creates it. The probe itself is never executed.
            try
            {
                stat = conn.prepareStatement("SELECT * FROM TVSerial");
                stat.close();
            }
            catch (Exception e)
            {
                //create the series table if it is missing
                stat = conn.prepareStatement(tableCreation);    
                stat.executeUpdate();
                stat.close();            
            }
            // Automatic login happens only when StartTV is true. The checkbox in the credentials
            // dialog sets that same preference.
            // The static login thread runs once per program run, also when the tab is built again.
            if(UI.node.getBoolean("StartTV", false) && logger.getState() == Thread.State.NEW)logger.start();
            // mkdir makes only the last folder of the path, so the parent of SubDirectory must
            // already exist.
            File f = new File(SubDirectory);
            if (!f.exists())
            {
                f.mkdir();
            }
            // The stop button is passed to each AutomaticDownloader together with the progress bar
            // and the updates button. No listener is added to it here.
            final JButton stop = new JButton(new ImageIcon(getClass().getResource("/TV/stop.png")));
            stop.setPreferredSize(new Dimension(18,18));
            JButton log = new JButton(new ImageIcon(getClass().getResource("/TV/log.png")));
            log.setPreferredSize(new Dimension(18,18));
            log.setToolTipText("Downloads log");
            // Opens the log dialog. The file is read again on each press, so the dialog always
            // shows its current content.
            log.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                        // Refreshes the panel's look and feel before it is shown, in case the
                        // theme changed since the last time.
                        SwingUtilities.updateComponentTreeUI(logPanel);
                        BufferedReader in = new BufferedReader(new FileReader(UI.programFolder+"serial_log.html"));
                        StringBuilder sb= new StringBuilder();
                        String str = "";
                        // readLine drops line breaks, so the lines are joined directly; HTML
                        // rendering does not need the breaks.
                        while ((str = in.readLine()) != null)
                        {
                            sb.append(str);
                        }
                        in.close();
                        // Body colours come from the current theme. Masking with 0x00FFFFFF drops
                        // the alpha byte, so opaque white 0xFFFFFFFF becomes 0xFFFFFF and
                        // toHexString gives "ffffff".
                        editor.setText("<html><body bgcolor=\"" + Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0x00FFFFFF) + "\" text=\"" + Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0x00FFFFFF)+"\">"+ sb.toString() + "</body></html>");
                        resoconto.setContentPane(logPanel);
                        resoconto.setVisible(true);
                    }
                    catch (Exception e)
                    {
                        // A missing or unreadable log file lands here and its message is shown.
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            // The progress bar and the stop and updates buttons are shared by every downloader
            // started from this tab.
            final JProgressBar jProgressBar = new JProgressBar();
            jProgressBar.setPreferredSize(new Dimension(100,18));
            jProgressBar.setIndeterminate(false);
            jProgressBar.setToolTipText("Automatic Downloader is off");
            // When loadFeeds gives null, the tree starts as a single empty root named "Series".
            model = FeedManager.loadFeeds("serial.dat");
            if(model==null)
                model= new DefaultTreeModel(new FeedNode("Series"));
            // With asksAllowsChildren on, a node is drawn as a leaf only when it does not allow
            // children, so an empty folder still shows as a folder. Series nodes are the ones with
            // allowsChildren false, and every handler below tests that.
            model.setAsksAllowsChildren(true);
            // A tab built again gets a new tree, so the listeners below are added once per tree.
            seriesTree = new JTree();
            seriesTree.setModel(model);
            seriesTree.setLargeModel(true);
            // Drag and drop moves nodes inside the tree. ON_OR_INSERT accepts drops both onto a
            // node and between nodes.
            seriesTree.setDragEnabled(true);
            seriesTree.setDropMode(DropMode.ON_OR_INSERT);
            seriesTree.setTransferHandler(new TreeTransferHandler(model,"serial.dat"));//avvisa in caso di drop esegui salvataggio alberatura
            // Discontiguous selection lets Control-click pick several series. Delete, clear and
            // view chronology then act on the whole selection.
            seriesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            seriesTree.setEditable(false);
            seriesTree.setShowsRootHandles(false);
            seriesTree.addMouseListener(new TreePopupListener2());

            seriesTree.setShowsRootHandles(false);
            // Render mode from preference SeriesTreeMode. Every icon mode uses SeriesIconRenderer
            // with a 14-point plain font; Vertical Icons has rows 75 pixels high and the other
            // icon modes 52. Classic keeps the default height and font, and an unknown value keeps
            // the default renderer.
            String type=UI.node.get("SeriesTreeMode","Vertical Icons");
            if(type.equals("Vertical Icons"))
            {
                seriesTree.setCellRenderer(new SeriesIconRenderer());
                seriesTree.setRowHeight(75);
                // The cast needs a NimROD theme to be active. Any other theme throws
                // ClassCastException, which ends run in the outer catch.
                NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
                seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
            }
            else if(type.equals("Horizontal Icons"))
            {
                seriesTree.setCellRenderer(new SeriesIconRenderer());
                seriesTree.setRowHeight(52);
                NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
                seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
            }
            else if(type.equals("Banners"))
            {
                seriesTree.setCellRenderer(new SeriesIconRenderer());
                seriesTree.setRowHeight(52);
                NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
                seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
            }
            else if(type.equals("Classic"))
            {
                // Classic draws folders with open and closed icons and every series with the same
                // TV icon.
                DefaultTreeCellRenderer renderer= new DefaultTreeCellRenderer();
                renderer.setClosedIcon(new ImageIcon(getClass().getResource("/images/closeMini.png")));
                renderer.setOpenIcon(new ImageIcon(getClass().getResource("/images/openMini.png")));
                renderer.setLeafIcon(new ImageIcon(getClass().getResource("/TV/tv.png")));
                seriesTree.setCellRenderer(renderer);
            }
            else if(type.equals("Itasa Icons"))
            {
                NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
                seriesTree.setCellRenderer(new SeriesIconRenderer());
                seriesTree.setRowHeight(52);
                seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
            }

            // Restores which rows were expanded, from the string TreeUtils.getExpansionState
            // stored under ExpStateSerial in the icon handlers.
            String exp = UI.node.get("ExpStateSerial", "");// leggi preferenze espansioni
            TreeUtils.restoreExpanstionState(seriesTree, 0, exp);//ripristina espansioni
            // A single left click on a series opens it. SerialLoading.run is called directly, so
            // the loading runs on the thread that delivers the mouse event, and the handler
            // returns only when it ends.
            seriesTree.addMouseListener(new MouseAdapter()//avvio episodio con click singolo su albero
            {
                @Override
                public void mouseReleased(MouseEvent event)
                {
                    TreePath path = seriesTree.getPathForLocation(event.getX(), event.getY());
                    // A click on empty space clears the selection.
                    if (path == null)
                    {
                        seriesTree.setSelectionPath(null);//esegui in caso di deselezione su panel 
                    }
                    if (event.getClickCount() == 1 && event.getButton() == MouseEvent.BUTTON1 && path != null)
                    {
                        FeedNode selectedNode = (FeedNode) path.getLastPathComponent();
                        // Folders and the root allow children, so only series leaves open. leggiok
                        // is false while Control is held.
                        if (!selectedNode.getAllowsChildren() && leggiok)
                        {//è un nodo serie
                            String serial_name = selectedNode.getUserObject().toString();
                            SerialLoading st = new SerialLoading(serial_name);
                            st.run();
                        }
                    }
                }
            });
            // Tracks the Control key. Key events reach this listener only while the tree has
            // keyboard focus.
            seriesTree.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent ke)
                {
                    if (ke.getKeyCode() == KeyEvent.VK_CONTROL)
                    {
                        leggiok = false;
                    }
                }

                @Override
                public void keyReleased(KeyEvent ke)
                {
                    if (ke.getKeyCode() == KeyEvent.VK_CONTROL)
                    {
                        leggiok = true;
                    }
                }
            });
            // Login row: subtitle tab button, status label, Login button and credentials button,
            // spaced by struts.
            Box itasa = Box.createHorizontalBox();//subpanel italinsubs
            JButton itlab = new JButton(new ImageIcon(getClass().getResource("/TV/itasa.png")));
            itlab.setPreferredSize(new Dimension(30, 24));
            itlab.setMaximumSize(new Dimension(30, 24));
            itlab.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                   // ItasaTab gets the live model. run is called directly, so it works on the
                   // thread that handles the button press.
                   ItasaTab itab= new ItasaTab(model);
                   itab.run();
                }
            });
            itlab.setToolTipText("www.italiansubs.net");
            itasa.add(itlab);
            logg.setToolTipText("Logged Off");
            itasa.add(Box.createHorizontalStrut(10));
            itasa.add(logg);
            connect.setMargin(new Insets(2, 6, 2, 6));
            // Each press starts a fresh interactive Logger tied to the tab bar, separate from the
            // static logger. The wait cursor is set on the tab bar before it starts.
            connect.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    UI.tabbedBar.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    Logger logger=new Logger(logg,true,UI.tabbedBar,connect);
                    logger.start();
                }
            });
            JButton keys = new JButton(new ImageIcon(getClass().getResource("/TV/keys.png")));
            // Credentials dialog. The fields are filled from preferences ItasaUSER and ItasaPSW,
            // and only Save writes them back, so closing the dialog any other way drops the edits.
            keys.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                        final JDialog jd = new JDialog();
                        final JTextField userBox = new JTextField();
                        final JTextField pswBox = new JTextField();
                        jd.setSize(400, 200);
                        // Centres the 400 × 200 dialog in UI.WIDTH by UI.HEIGHT. With 1280 and 800
                        // its corner sits at (440, 300).
                        jd.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 200) / 2);
                        jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/itasa.png")));
                        jd.setResizable(false);
                        jd.setTitle("Itasa Credentials");
                        jd.setModal(true);
                        JPanel hbox = new JPanel();
                        hbox.add(new JLabel("Username: "));
                        userBox.setPreferredSize(new Dimension(100, 25));
                        hbox.add(userBox);//creazione campo account
                        hbox.add(new JLabel("Password: "));
                        pswBox.setPreferredSize(new Dimension(100, 25));
                        pswBox.setText(UI.node.get("ItasaPSW",""));
                        userBox.setText(UI.node.get("ItasaUSER",""));
                        JPanel auto_login = new JPanel();
                        hbox.add(pswBox);//creazione campo password
                        auto_login.add(new JLabel("Auto login at program startup"));
                        final JCheckBox startup = new JCheckBox();
                        // Shows the current StartTV value, the same preference run checks before
                        // starting the static logger.
                        startup.setSelected(UI.node.getBoolean("StartTV",false));
                        auto_login.add(startup);
                        JPanel okPanel = new JPanel();
                        JButton ok = new JButton("Save");
                        ok.addActionListener(new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent event)
                            {
                                // Writes all three preferences at once. StartTV takes effect the
                                // next time run executes, where it decides whether the static
                                // logger starts.
                                UI.node.put("ItasaUSER",userBox.getText());        
                                UI.node.put("ItasaPSW", pswBox.getText());      
                                UI.node.putBoolean("StartTV", startup.isSelected());                                   
                                jd.setVisible(false);    
                            }
                        });
                        okPanel.add(ok);
                        Box vbox = Box.createVerticalBox();

                        vbox.add(Box.createVerticalStrut(10));
                        vbox.add(hbox);
                        vbox.add(Box.createVerticalStrut(10));
                        vbox.add(auto_login);
                        vbox.add(Box.createVerticalStrut(10));
                        vbox.add(okPanel);

                        jd.add(vbox);


                        jd.setVisible(true);
                    }
                    catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            keys.setPreferredSize(new Dimension(20, 20));
            keys.setMaximumSize(new Dimension(20, 20));
            keys.setToolTipText("Set Itasa Credentials");

            itasa.add(Box.createHorizontalStrut(3));
            itasa.add(connect);
            itasa.add(Box.createHorizontalStrut(10));
            itasa.add(keys);

            Box tools = Box.createHorizontalBox();
            JButton linker = new JButton(new ImageIcon(getClass().getResource("/TV/submgr.png")));//button subtitles manager
            linker.setToolTipText("Subtitle Manager");
            Dimension dim=new Dimension(38, 28);
            linker.setPreferredSize(dim);
            linker.setMaximumSize(dim);
            linker.setMinimumSize(dim);
            // Opens the subtitle manager, built with an empty string, and lists its files.
            linker.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                        SubtitleManager fl = new SubtitleManager("");
                        fl.listFile();
                    }
                    catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            JButton monitor = new JButton(new ImageIcon(getClass().getResource("/TV/monitor.png")));
            monitor.setToolTipText("Serial Monitor");
            monitor.setPreferredSize(dim);
            monitor.setMaximumSize(dim);
            monitor.setMinimumSize(dim);
            // Opens the monitor through loadTab with the arguments false and 0.
            monitor.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                        SerialMonitor qf = new SerialMonitor();
                        qf.loadTab(false,0);
                    }
                    catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(null, "Error while loading Azureus " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            
            updates.setToolTipText("Automatic Downloader");
            updates.setPreferredSize(new Dimension(18, 18));
            // Each press builds and starts a new downloader that shares the progress bar and
            // buttons. It is queued with invokeLater and is not stored in autoDownloader.
            updates.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AutomaticDownloader ad=new AutomaticDownloader(true,jProgressBar,updates,stop);
                                ad.start();
                            }                            
                        });
                    }
                    catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            // With AutoDownloaderOn the downloader starts at the end of run, so manual starts are
            // blocked from the beginning.
            if(UI.node.getBoolean("AutoDownloaderOn", false))updates.setEnabled(false);
            JButton settings = new JButton(new ImageIcon(getClass().getResource("/TV/settings.png")));
            settings.setPreferredSize(dim);
            settings.setMaximumSize(dim);
            settings.setMinimumSize(dim);
            settings.setToolTipText("General Settings");
            // GeneralSettings is the listener itself; a new instance is made once for the button.
            settings.addActionListener(new GeneralSettings());            
            JButton guide = new JButton(new ImageIcon(getClass().getResource("/TV/calendar.png")));
            // One guide object is built with its button and reused on every press.
            final TVGuide tv = new TVGuide(guide);            
            guide.setPreferredSize(dim);
            guide.setMaximumSize(dim);
            guide.setMinimumSize(dim);
            guide.setToolTipText("TV Guide");
            guide.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                       tv.getGuide();
                    }
                    catch(Exception e)
                    {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            final JButton search_button = new JButton(new ImageIcon(getClass().getResource("/TV/addtv.png")));
            search_button.setToolTipText("Add new series");
            search_button.setPreferredSize(dim);
            search_button.setMaximumSize(dim);
            search_button.setMinimumSize(dim);
            // One SerialAdding instance serves every press and gets the tree and its own button.
            SerialAdding sa= new SerialAdding(seriesTree, search_button);
            search_button.addActionListener(sa);

            tools.add(search_button);
            tools.add(Box.createHorizontalStrut(8));
            tools.add(settings);
            tools.add(Box.createHorizontalStrut(8));
            tools.add(linker);
            tools.add(Box.createHorizontalStrut(8));
            tools.add(monitor);
            tools.add(Box.createHorizontalStrut(8));
            tools.add(guide);

            // Bottom panel, top to bottom: downloader row, search row, tools row and login row,
            // spaced by struts.
            Box vb = Box.createVerticalBox();

            Box hboxp = Box.createHorizontalBox();
            vb.add(Box.createVerticalStrut(1));
            hboxp.add(jProgressBar);
            hboxp.add(updates);
            hboxp.add(stop);
            hboxp.add(log);

            jtf.setPreferredSize(new Dimension(125, 24));
            jtf.setMaximumSize(new Dimension(125, 24));
            // Enter runs a search. SearchAction ignores its event, so null is passed.
            jtf.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent ke)
                {
                    if (ke.getKeyCode() == KeyEvent.VK_ENTER)
                    {
                        SearchAction sa= new SearchAction();
                        sa.actionPerformed(null);
                    }
                }
            });
            // A double click empties the box and disables down. feeds_found keeps the old hits
            // until the next search, but down can no longer reach them.
            jtf.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getClickCount() == 2)
                    {
                        jtf.setText(null);
                        down.setEnabled(false);
                    }
                }
            });
            // Shows hits 1, 2, and so on in turn, and wraps to 0 after the last one. With three
            // hits the search shows hit 0 and presses show 1, 2, 0, 1.
            down.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // Down is enabled only with two or more hits, so the list here is never empty
                    // and counter is a valid index.
                    if (feeds_found.size() != 1)
                    {
                        seriesTree.setSelectionPath(feeds_found.get(counter).getPath());
                        seriesTree.scrollPathToVisible(feeds_found.get(counter).getPath());
                        // Reloading the hit's node makes the model fire a structure change for
                        // that subtree so it is drawn again.
                        model.reload(feeds_found.get(counter).getNode());
                        if (counter == feeds_found.size() - 1)
                        {
                            counter = 0;
                        }
                        else
                        {
                            counter++;
                        }
                    }
                }
            });
            down.setPreferredSize(new Dimension(20, 20));
            down.setMaximumSize(new Dimension(20, 20));
            down.setMinimumSize(new Dimension(20, 20));
            // Disabled until a search finds more than one hit.
            down.setEnabled(false);
            JButton lente = new JButton(new ImageIcon(getClass().getResource("/images/lens.png")));
            lente.addActionListener(new SearchAction());
            lente.setPreferredSize(new Dimension(24, 24));
            lente.setMaximumSize(new Dimension(24, 24));
            lente.setMinimumSize(new Dimension(24, 24));

            JPanel pse = new JPanel();
            Box searchPanel = Box.createHorizontalBox();
            searchPanel.setMinimumSize(new Dimension(1, 1));
            pse.add(searchPanel);
            searchPanel.add(jtf);
            searchPanel.add(Box.createHorizontalStrut(10));
            searchPanel.add(lente);
            searchPanel.add(Box.createHorizontalStrut(10));
            searchPanel.add(down);

            vb.add(Box.createVerticalStrut(5));
            vb.add(hboxp);
            vb.add(Box.createVerticalStrut(6));
            vb.add(searchPanel);
            vb.add(Box.createVerticalStrut(10));
            vb.add(tools);
            vb.add(Box.createVerticalStrut(10));
            vb.add(itasa);
            vb.add(Box.createVerticalStrut(5));

            // The tree fills the tab and the controls sit below it. The tab has only an icon, with
            // "Series" as its tooltip.
            JPanel pp = new JPanel();
            pp.setLayout(new BorderLayout());
            pp.add(new JScrollPane(seriesTree), BorderLayout.CENTER);
            pp.add(vb, BorderLayout.SOUTH);
            UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/TV/tv.png")), pp, "Series");
            // autoDownloader is static, so a rebuilt tab does not start a second automatic
            // downloader.
            if (UI.node.getBoolean("AutoDownloaderOn", false) && autoDownloader == null)
            {//controllo avvio scaricatore automatico
                autoDownloader=new AutomaticDownloader(true,jProgressBar,updates,stop);
                autoDownloader.start();
            }
            // Refreshes the TV guide once the tab is in place.
            TVGuide.updateGuide();
        }
        catch (Exception e)
        {
            // Any failure while building shows here, and the rest of run is skipped.
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Builds a context menu for the node under the pointer on each press and release. Which event
     * is the popup trigger depends on the platform, so both call maybeShowPopup and a menu is
     * shown only where isPopupTrigger is true. A series leaf, the root and a folder each get their
     * own menu.
     */
    public class TreePopupListener2 extends MouseAdapter
    {

        @Override
        public void mousePressed(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(final MouseEvent e)
        {
            // The menus are rebuilt on each event, so every listener captures the path that was
            // clicked.
            JPopupMenu popup = new JPopupMenu();
            JPopupMenu popup2 = new JPopupMenu();
            JPopupMenu popup3 = new JPopupMenu();
            final TreePath path = seriesTree.getPathForLocation(e.getX(), e.getY());
            // A click outside any row gives no path and no menu.
            if (path != null)
            {
                FeedNode nodo = (FeedNode) path.getLastPathComponent();
                // A series is a node that is not the root and cannot hold children.
                if (!nodo.isRoot() && !nodo.getAllowsChildren())//non è cartella ma è una serie
                {
                    final FeedNode fn = (FeedNode) path.getLastPathComponent();
                   
                    final JMenuItem menuItem1 = new JMenuItem("Series options", new ImageIcon(getClass().getResource("/TV/options.png")));
                    menuItem1.addActionListener(new SerialOptions(fn.getUserObject().toString()));
                    final JMenuItem menuItem2 = new JMenuItem("Delete series", new ImageIcon(getClass().getResource("/images/remove.png")));
                    // Deletes every selected series, not only the one clicked. For each, it closes
                    // tabs with that title, reads its ids, removes it from the remote list when
                    // MyItasaSync is set, removes the node and its TVSerial row, drops its two
                    // history tables and deletes its icons and cached XML. The tree file is saved
                    // once after the loop.
                    menuItem2.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                TreePath[] tp = seriesTree.getSelectionPaths();
                                if (tp != null)
                                {
                                    if (JOptionPane.showConfirmDialog(null, "Are you sure you want to delete selected series?") == JOptionPane.YES_OPTION)
                                    {
                                        for (int iu = 0; iu < tp.length; iu++)
                                        {
                                            FeedNode fn = (FeedNode) tp[iu].getLastPathComponent();
                                            // Skips the root, which has no parent.
                                            if (fn != null && fn.getParent() != null)
                                            {
                                                int tcount = UI.tabbedPane.getTabCount();
                                                // Runs from the last tab down, because removeTabAt
                                                // shifts the index of every later tab.
                                                for (int i = tcount - 1; i >= 0; i--)
                                                {
                                                    if (UI.tabbedPane.getTitleAt(i).equals(fn.getUserObject().toString()))
                                                    {
                                                        UI.tabbedPane.removeTabAt(i);
                                                    }
                                                }
                                                // The three ids are read before anything is removed,
                                                // since the icon and XML cleanup below needs them.
                                                PreparedStatement query = conn.prepareStatement("SELECT id,urlid,tvdbcode FROM TVSerial WHERE name = ?");
                                                query.setString(1, fn.getUserObject().toString());
                                                ResultSet res = query.executeQuery();
                                                // A node with no TVSerial row is skipped and stays
                                                // in the tree.
                                                if (!res.next())
                                                {
                                                    res.close();
                                                    query.close();
                                                    continue;
                                                }
                                                String id = res.getString(1);
                                                String idTVRage = res.getString(2);
                                                String idTVDB = res.getString(3);
                                                res.close();
                                                query.close();
                                                // Remote removal is best effort: a login or network
                                                // failure is only printed, and the local deletion
                                                // goes on.
                                                try
                                                {
                                                    if (UI.node.getBoolean("MyItasaSync", false))
                                                    {
                                                        User us = Logger.doLogin();
                                                        if (us != null && us.isMyitasa())
                                                        {
                                                            // The TVSerial id column is sent as the show id,
                                                            // together with the login's auth code.
                                                            URL url = new URL("https://api.italiansubs.net/api/rest/myitasa/removeShowFromPref?show_id=" + id + "&authcode=" + us.getAuthcode() + "&apikey=" + "YOUR_API_KEY");
                                                            webClient.getPage(url);
                                                        }
                                                    }
                                                }
                                                catch (Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                                model.removeNodeFromParent(fn);
                                                query = conn.prepareStatement("DELETE FROM TVSerial WHERE name=?");
                                                query.setString(1, fn.getUserObject().toString());
                                                query.executeUpdate();
                                                Statement query2 = conn.createStatement();
                                                // DROP TABLE has no IF EXISTS, so a missing table
                                                // throws, ends the loop and skips the save. The node
                                                // and row of that series are already gone by then.
                                                query2.executeUpdate("DROP TABLE `" + fn.getUserObject().toString() + "SERIES`;");
                                                query2.executeUpdate("DROP TABLE `" + fn.getUserObject().toString() + "SUBS`;");
                                                query.close();
                                                query2.close();
                                                
                                                // Two extensions times four prefixes give eight
                                                // possible icon files, one per render mode and
                                                // extension, each deleted if present.
                                                String extensions[] = {".png", ".jpg"};
                                                for (String extension : extensions)
                                                {
                                                    File f = new File(UI.programFolder + "SeriesIcons/_icon_" + EscapeCharacters.escape(fn.getUserObject().toString()) + extension);
                                                    if (f.exists())
                                                    {
                                                        f.delete();
                                                    }
                                                    File f2 = new File(UI.programFolder + "SeriesIcons/_iconHR_" + EscapeCharacters.escape(fn.getUserObject().toString()) + extension);
                                                    if (f2.exists())
                                                    {
                                                        f2.delete();
                                                    }
                                                    File f3 = new File(UI.programFolder + "SeriesIcons/_iconIT_" + EscapeCharacters.escape(fn.getUserObject().toString()) + extension);
                                                    if (f3.exists())
                                                    {
                                                        f3.delete();
                                                    }
                                                    File f4 = new File(UI.programFolder + "SeriesIcons/_iconBann_" + EscapeCharacters.escape(fn.getUserObject().toString()) + extension);
                                                    if (f4.exists())
                                                    {
                                                        f4.delete();
                                                    }
                                                }
                                                File xmlFolder = new File(UI.programFolder + "SeriesXML/");
                                                // no SeriesXML folder yet: nothing is cached
                                                File[] list = xmlFolder.exists() ? xmlFolder.listFiles() : new File[0];
                                                for (int i = 0; i < list.length; i++)
                                                {
                                                    // Cached XML for the series is the tvdbcode, an
                                                    // underscore, two non-digit characters and .xml, or
                                                    // one of the two fixed names built from urlid. With
                                                    // tvdbcode 12345, "12345_en.xml" matches and
                                                    // "12345_all.xml" does not, since \D\D takes exactly
                                                    // two characters.
                                                    Pattern p = Pattern.compile(idTVDB + "_\\D\\D\\.xml");
                                                    String filename = list[i].getName();
                                                    Matcher matcher = p.matcher(filename);
                                                    if (matcher.matches() || filename.equals(idTVRage + "_TVRageEpisodes.xml") || filename.equals(idTVRage + "_TVRageInfo.xml"))
                                                    {
                                                        list[i].delete();
                                                    }
                                                }
                                            }
                                        }
                                        // Saved only after a confirmed deletion with no exception
                                        // along the way.
                                        FeedManager.saveFeeds(model,"serial.dat");//esegui salvataggio cartelle di cartelle
                                    }
                                }
                                else
                                {
                                    // Shown when nothing is selected.
                                    JOptionPane.showMessageDialog(null, "No item selected", "Warning", JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    final JMenuItem menuItem3 = new JMenuItem("Clear download chronology", new ImageIcon(getClass().getResource("/images/clear.png")));
                    // Empties both history tables of each selected node but keeps the tables, so
                    // later downloads can be recorded again.
                    menuItem3.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                TreePath[] tp = seriesTree.getSelectionPaths();
                                // With nothing selected tp is null and the loop throws; the error
                                // dialog then shows.
                                if (JOptionPane.showConfirmDialog(null, "Are you sure you want to delete download chronology for selected series?") == JOptionPane.YES_OPTION)
                                {
                                    for (int iu = 0; iu < tp.length; iu++)
                                    {
                                        FeedNode fn = (FeedNode) tp[iu].getLastPathComponent();
                                        if (fn != null)
                                        {
                                            Statement query = conn.createStatement();
                                            // Table names are the series name plus SERIES or SUBS,
                                            // the same pair "Add new item" creates.
                                            query.executeUpdate("DELETE FROM `" + fn.getUserObject().toString() + "SERIES`;");
                                            query.executeUpdate("DELETE FROM `" + fn.getUserObject().toString() + "SUBS`;");
                                            query.close();
                                        }
                                    }
                                    JOptionPane.showMessageDialog(null, "Chronology deleted");
                                }
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    final JMenuItem menuItem4 = new JMenuItem("Open series folder", new ImageIcon(getClass().getResource("/TV/Open_Folder.png")));
                    // Opens the download folder of the clicked series, read from its subfolder
                    // column. It uses the clicked path, not the selection.
                    menuItem4.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            String subfolder = "";
                            try
                            {
                                FeedNode fn = (FeedNode) path.getLastPathComponent();
                                PreparedStatement query = conn.prepareStatement("SELECT subfolder FROM TVSerial WHERE name = ?");
                                query.setString(1, fn.getUserObject().toString());
                                ResultSet res = query.executeQuery();
                                res.next();
                                subfolder = res.getString(1);
                                res.close();
                                query.close();
                                CrossPlatformFolderOpener.openFolder(subfolder);
                            }
                            catch (Exception ex)
                            {
                                JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    final JMenuItem menuItem5 = new JMenuItem("View download chronology", new ImageIcon(getClass().getResource("/images/chrono.png")));
                    // Opens one tab per selected series. Each lists the torrent history and then
                    // the subtitle history, each under its own header row.
                    menuItem5.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                TreePath[] tp = seriesTree.getSelectionPaths();
                                for (int iu = 0; iu < tp.length; iu++)
                                {
                                    FeedNode fn = (FeedNode) tp[iu].getLastPathComponent();
                                    JTable table = new JTable();
                                    NonEditableTableModel dtm = new NonEditableTableModel();
                                    // Skips the root, which has no parent and no history tables.
                                    if (fn != null && fn.getParent() != null)
                                    {
                                        String serial_name = fn.getUserObject().toString();
                                        JPanel crono = new JPanel(new BorderLayout());
                                        PreparedStatement query = conn.prepareStatement("SELECT * FROM `" + serial_name + "SERIES`");
                                        ResultSet res = query.executeQuery();
                                        ArrayList<Integer> righe= new ArrayList<Integer>();
                                        // righe holds the indices of the header rows and goes to
                                        // CustomTableEpList. With three torrent rows, row 0 is
                                        // TORRENTS, rows 1 to 3 are torrents and row 4 is
                                        // SUBTITLES, so righe is [0, 4].
                                        righe.add(0);
                                        dtm.addColumn("EPISODE NAME");
                                        dtm.addColumn("DATE");
                                        dtm.addRow(new Object[]
                                        {
                                            "TORRENTS", ""
                                        });
                                        int u=0;
                                        while (res.next())
                                        {
                                            // Only the first two columns are shown: torrent or
                                            // subtitle, then date.
                                            dtm.addRow(new Object[]
                                            {
                                                res.getString(1), res.getString(2)
                                            });
                                            u++;
                                        }
                                        // u counts torrent rows; the SUBTITLES header comes after
                                        // the TORRENTS header and those u rows, at index u + 1.
                                        righe.add(u+1);
                                        dtm.addRow(new Object[]
                                        {
                                            "SUBTITLES", ""
                                        });
                                        res.close();
                                        query.close();
                                        query = conn.prepareStatement("SELECT * FROM `" + serial_name + "SUBS`");
                                        res = query.executeQuery();
                                        while (res.next())
                                        {
                                            dtm.addRow(new Object[]
                                            {
                                                res.getString(1), res.getString(2)
                                            });
                                        }
                                        res.close();
                                        query.close();
                                        table.setModel(dtm);
                                        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
                                        table.setDefaultRenderer(Object.class, new CustomTableEpList(righe,""));
                                        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                                        crono.add(new JScrollPane(table));

                                        UI.tabbedPane.addTab("Chronology: " + serial_name, new ImageIcon(getClass().getResource("/TV/tv2.png")), crono);
                                        // Selects the tab just added, which is the last one.
                                        UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    final JMenuItem menuItem6 = new JMenuItem("Update series icon");
                    // Downloads a new icon for the clicked series from the image lists found for
                    // its tvdbcode, sized for the current mode. Vertical Icons takes the first
                    // poster at 50 × 73, Horizontal Icons the first image at 88 × 50 and Banners
                    // the first banner at 250 × 50. In Classic and Itasa Icons modes nothing is
                    // downloaded and the tree is only redrawn.
                    menuItem6.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                FeedNode fn = (FeedNode) path.getLastPathComponent();
                                String serial_name = fn.getUserObject().toString();

                               PreparedStatement query = conn.prepareStatement("SELECT tvdbcode FROM TVSerial WHERE name = ?");
                                query.setString(1, serial_name);
                                ResultSet res = query.executeQuery();
                                // The series must have a TVSerial row; its tvdbcode selects the
                                // images.
                                res.next();
                                String idTVDB = res.getString(1);
                                res.close();
                                query.close();                              
                                 String iconFolder= UI.programFolder+"SeriesIcons";
                                 File ft = new File(iconFolder);
                                 if (!ft.exists())
                                    {
                                        ft.mkdir();
                                    }
                                MultimediaFinder pf = new MultimediaFinder();
                                // The extension follows preference SeriesIconType, default jpg. A
                                // Vertical Icons file is SeriesIcons plus _icon_, the escaped name
                                // and .jpg, one of the names "Delete series" removes.
                                String extension="."+UI.node.get("SeriesIconType","jpg");
                                URL u = null;
                                String type = UI.node.get("SeriesTreeMode","Vertical Icons");
                                String prefix="";
                                if(type.equals("Vertical Icons"))
                                {
                                    prefix="/_icon_";
                                    // An empty image list makes get(0) throw, which shows as an
                                    // error dialog with the cursor reset in finally.
                                    u=new URL(pf.getPosters(idTVDB).get(0));
                                    ImageUtils imu=new ImageUtils();
                                    imu.createThumbnail(u.toString(),iconFolder+prefix+EscapeCharacters.escape(serial_name)+extension,50,73,false,0);
                                }
                                else if(type.equals("Horizontal Icons"))
                                {
                                    prefix="/_iconHR_";
                                    u=new URL(pf.getImages(idTVDB).get(0));
                                    ImageUtils imu=new ImageUtils();
                                    imu.createThumbnail(u.toString(),iconFolder+prefix+EscapeCharacters.escape(serial_name)+extension,88,50,false,0);
                                }
                                else if(type.equals("Banners"))
                                {
                                    prefix="/_iconBann_";
                                    u=new URL(pf.getBanners(idTVDB).get(0));
                                    ImageUtils imu=new ImageUtils();
                                    imu.createThumbnail(u.toString(),iconFolder+prefix+EscapeCharacters.escape(serial_name)+extension,250,50,false,0);
                                }
                                // reload the tree keeping its expansion state
                                UI.node.put("ExpStateSerial", TreeUtils.getExpansionState(seriesTree, 0));//assegna stringa espressione albero a preferenza
                                ((DefaultTreeModel) (seriesTree.getModel())).reload((FeedNode) model.getRoot());//raricamento grafica albero
                                // reload redraws the whole tree and collapses it, so the state
                                // saved just before is restored right after.
                                String exp = UI.node.get("ExpStateSerial", "");// leggi preferenze espansioni
                                TreeUtils.restoreExpanstionState(seriesTree, 0, exp);//ripristina espansioni
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }                            
                            finally
                            {
                                // Reset in finally so a failure does not leave the frame with the
                                // wait cursor.
                                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        }
                    });

                    popup.add(menuItem1);
                    popup.add(menuItem4);
                    popup.add(menuItem2);
                    popup.add(menuItem3);
                    popup.add(menuItem5);
                    popup.add(menuItem6);
                    // Only the platform's popup trigger shows the menu. With several rows
                    // selected, the selection is kept as it is, even when the clicked row is
                    // outside it. Otherwise the clicked row becomes the selection, so the actions
                    // that use getSelectionPaths act on it.
                    if (e.isPopupTrigger())
                    {
                        if (seriesTree.getSelectionCount() > 1)
                        {//controllo se selezione multipla
                            seriesTree.setSelectionPaths(seriesTree.getSelectionPaths());
                        }
                        else
                        {
                            seriesTree.setSelectionPath(path);
                        }
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
                else if (nodo.isRoot())
                {
                    // Wipes the collection. With writable_schema on, every entry in sqlite_master
                    // is deleted except those with tbl_name ItasaBlog or ffmpeg, which removes all
                    // other tables and their indexes in one statement.
                    final JMenuItem menuItem4 = new JMenuItem("Delete all series", new ImageIcon(getClass().getResource("/images/delete.png")));
                    menuItem4.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                if (JOptionPane.showConfirmDialog(null, "Are you sure you want to delete all series?") == JOptionPane.YES_OPTION)
                                {
                                   Statement query = conn.createStatement();
                                       query.executeUpdate("PRAGMA writable_schema = 1;");
                                       query.executeUpdate("delete from sqlite_master where tbl_name <> 'ItasaBlog' and tbl_name <> 'ffmpeg'");
                                       query.executeUpdate("PRAGMA writable_schema = 0;");
                                     query.close();   
                                     // The connection is closed and opened again so the edited
                                     // schema is read anew. TVSerial is then recreated empty.
                                     conn.close();
                                     conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
                                     Statement query2 = conn.createStatement();
                                             query2.executeUpdate(tableCreation);  
                                      query2.close();
                            
                                    // The tree gets a new empty root, and the empty tree is saved
                                    // over serial.dat.
                                    model.setRoot(new FeedNode("Series"));
                                    model.setAsksAllowsChildren(true);

                                    FeedManager.saveFeeds(model,"serial.dat");

                                    File xmlFolder = new File(UI.programFolder + "SeriesXML/");

                                    // Both cache folders are deleted with their contents and
                                    // recreated empty.
                                    FileUtils.deleteDirectory(xmlFolder);
                                    xmlFolder.mkdir();

                                    File iconFolder = new File(UI.programFolder + "SeriesIcons/");

                                    FileUtils.deleteDirectory(iconFolder);
                                    iconFolder.mkdir();
                                }
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    final JMenuItem menuItem6 = new JMenuItem("Backup", new ImageIcon(getClass().getResource("/TV/backup.png")));
                    menuItem6.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                // Backup receives the live model; Restore is built with no
                                // arguments.
                                SerialBackup sb = new SerialBackup(model);
                                sb.doBackup();
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    final JMenuItem menuItem7 = new JMenuItem("Restore", new ImageIcon(getClass().getResource("/TV/restore.png")));
                    menuItem7.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                SerialRestore sr = new SerialRestore();
                                sr.doRestore();
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    final JMenuItem menuItem8 = new JMenuItem("Add new item", new ImageIcon(getClass().getResource("/TV/addtv.png")));
                    // Adds a series under the root by name only. Cancel gives null and does
                    // nothing; an empty name shows a warning.
                    menuItem8.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                String name = JOptionPane.showInputDialog("Insert item name", "New Item");
                                if (name != null)
                                {
                                    if (!name.equals(""))
                                    {
                                        FeedNode root = (FeedNode) model.getRoot();
                                        Enumeration<?> en = root.breadthFirstEnumeration();
                                        boolean existing = false;
                                        // Names are compared, ignoring case, with every node,
                                        // folders and the root included. "lost" is refused when
                                        // "Lost" exists, and "series" is refused because the root
                                        // is named "Series".
                                        while (en.hasMoreElements())
                                        {
                                            FeedNode nod = (FeedNode) en.nextElement();
                                            if (name.equalsIgnoreCase(nod.getUserObject().toString()))
                                            {// esistono già feeds con stesso nome?                                               
                                                // The existing node is selected and scrolled into
                                                // view so the user sees which one clashed.
                                                TreePath path = new TreePath(nod.getPath());
                                                seriesTree.setSelectionPath(path);
                                                seriesTree.scrollPathToVisible(path);//scroll to existing series
                                                JOptionPane.showMessageDialog(null, "Series Already Existing");
                                                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                                existing = true;
                                                break;
                                            }
                                        }
                                        if (!existing)
                                        {//add new series to list
                                            FeedNode node = new FeedNode(name);
                                            node.setAllowsChildren(false);
                                            // The new series is appended as the last child of the
                                            // root, as a leaf.
                                            model.insertNodeInto(node, root, root.getChildCount());
                                            // Every column gets the value "Add new series" gives it;
                                            // the alias is the name. The subfolder is the base
                                            // series directory plus the escaped name.
                                            PreparedStatement stat = conn.prepareStatement("INSERT  INTO TVSerial(name,address,id,torrent,subs,tname,feednews,autodownload,subfolder,HD,LD,urlid,forum,addictedcode,tvdbcode,lastviewed,WEBDL,status,archiveFolder,downloadFilter,nextEpisode,lastAiredEpisode,viewcount,lastvisit,itasaSync,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode) VALUES(?,'','-1','','Itasa','EZTV','','no',?,1,1,'','','','','',1,'ongoing','','','','',0,'',1,'','','','NONE',?,'Subtitles and torrents',1)");
                                            // The three placeholders are the name, the subfolder
                                            // and the alias. With SubDirectory /home/u/Serial and
                                            // name Lost, the subfolder is /home/u/Serial/ plus
                                            // EscapeCharacters.escape("Lost").
                                            stat.setString(1, name);
                                            stat.setString(2, SubDirectory + "/" + EscapeCharacters.escape(name));
                                            stat.setString(3, name);
                                            stat.executeUpdate();
                                            stat.close();
                                            FeedNode root2 = (FeedNode) model.getRoot();
                                            Enumeration<?> en2 = root2.breadthFirstEnumeration();
                                            // Finds the new node by exact name to select and
                                            // scroll to it. The breadth-first walk stops at the
                                            // first match.
                                            while (en2.hasMoreElements())
                                            {
                                                FeedNode nod = (FeedNode) en2.nextElement();
                                                if (name.equals(nod.getUserObject().toString()))
                                                {// trova il nodo appena inserito
                                                    TreePath path = new TreePath(nod.getPath());
                                                    seriesTree.setSelectionPath(path);
                                                    seriesTree.scrollPathToVisible(path);//scroll to series
                                                    break;
                                                }
                                            }
                                            FeedManager.saveFeeds(model, "serial.dat");
                                            Statement query = conn.createStatement();
                                            // The unique constraint on each pair keeps a torrent
                                            // or subtitle with the same date from being recorded
                                            // twice. The shared ItasaSubtitles table is also
                                            // created here when absent.
                                            query.executeUpdate("create table IF NOT EXISTS `" + name + "SERIES`(torrent,date,unique(torrent,date));");
                                            query.executeUpdate("create table IF NOT EXISTS `" + name + "SUBS`(sub,date,unique(sub,date));");
                                            query.executeUpdate("create table IF NOT EXISTS ItasaSubtitles(sub,date,unique(sub,date));");
                                            query.close();
                                        }
                                    }
                                    else
                                    {
                                        JOptionPane.showMessageDialog(null, "Not a valid series name");
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    final JMenuItem menuItem9 = new JMenuItem("Add folder", new ImageIcon(getClass().getResource("/images/folder.png")));
                    // Adds a folder under the selected node, under the parent of a selected
                    // series, or under the root when nothing is selected. The root menu selects
                    // the root before it shows, so from there the folder lands under the root.
                    // Cancel does nothing, and an empty name is accepted.
                    menuItem9.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent event)
                        {
                            String folder_name = JOptionPane.showInputDialog("Insert folder name", "New Folder");
                            if (folder_name != null)
                            {
                                try
                                {
                                    FeedNode folder = new FeedNode(folder_name);
                                    FeedNode selectedNode = (FeedNode) seriesTree.getLastSelectedPathComponent();
                                    if (selectedNode == null)
                                    {
                                        selectedNode = (FeedNode) model.getRoot();
                                    }
                                    // A series cannot hold children, so its parent folder takes
                                    // the new one.
                                    if (!selectedNode.getAllowsChildren())
                                    {
                                        selectedNode = (FeedNode) selectedNode.getParent();
                                    }
                                    if (selectedNode.getAllowsChildren())
                                    {//è una cartella, quindi creiamo una cartella
                                        folder.setAllowsChildren(true);
                                        model.insertNodeInto(folder, selectedNode, selectedNode.getChildCount());

                                        // getPathToRoot builds the path from the root down to the
                                        // new folder, which scrollPathToVisible needs.
                                        TreeNode[] nodes = model.getPathToRoot(folder);
                                        TreePath path = new TreePath(nodes);
                                        seriesTree.scrollPathToVisible(path);
                                        seriesTree.validate();
                                        FeedManager.saveFeeds(model, "serial.dat");
                                    }
                                }
                                catch (Exception f)
                                {
                                    JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                    });

                    final JMenuItem order = new JMenuItem("Sort items by name", new ImageIcon(getClass().getResource("/images/sort.png")));
                    order.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                // Sorts the whole tree in place, redraws it from the root and
                                // saves it. A failure is only printed.
                                FeedNode rt = (FeedNode) model.getRoot();
                                Sorter.sortTree(rt);
                                model.reload(rt);
                                FeedManager.saveFeeds(model,"serial.dat");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });

                    final JMenuItem update = new JMenuItem("Update series list", new ImageIcon(getClass().getResource("/movies/movieIMG/update_list.png")));
                    update.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent event)
                        {
                            // Declining skips the whole try, finally included. On success the
                            // synchronized tree is saved to serial.dat.
                            if(JOptionPane.showConfirmDialog(null, "Series list will be synchronized with database: use this function in case of trouble with series list. Continue?")==JOptionPane.YES_OPTION)
                            try
                            {
                                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                SerialTree.synchronizeTree();
                                FeedManager.saveFeeds(model,"serial.dat");                               
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            } 
                            finally 
                            {
                                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        }
                    });
                    
                    final JMenuItem updatestatus = new JMenuItem("Update series status");
                    // The status update runs on a separate thread so the event thread stays free
                    // during a run that can take minutes. The outer finally resets the cursor
                    // right after the thread starts; the thread sets the wait cursor itself and
                    // resets it when it ends.
                    updatestatus.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                if(JOptionPane.showConfirmDialog(null, "Series status will be updated: this operation could take some minutes. Continue?")==JOptionPane.YES_OPTION)
                                {
                                    Runnable r = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {               
                                        try
                                        {
                                            UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                            TVRageParser.updateStatus();
                                            JOptionPane.showMessageDialog(null, "Series status updated", "info", JOptionPane.INFORMATION_MESSAGE);
                                        }
                                        catch (Exception e)
                                        {
                                            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                        } 
                                        finally 
                                        {
                                            UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                        }                                        
                                        }
                                    };
                                    Thread t= new Thread(r);
                                    t.start();
                                }
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            } 
                            finally 
                            {
                                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        }
                    });                    
                    popup2.add(menuItem8);
                    popup2.add(menuItem9);
                    popup2.addSeparator();
                    popup2.add(order);
                    popup2.add(update);
                    popup2.add(updatestatus);
                    popup2.addSeparator();
                    popup2.add(menuItem6);
                    popup2.add(menuItem7);
                    popup2.add(menuItem4);
                    if (e.isPopupTrigger())
                    {
                        // The root becomes the selection, so "Add folder" puts new folders under
                        // it.
                        seriesTree.setSelectionPath(path);
                        popup2.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
                else if (nodo.getAllowsChildren() && !nodo.isRoot())
                {
                    final JMenuItem menuItem10 = new JMenuItem("Delete folder", new ImageIcon(getClass().getResource("/images/remove.png")));
                    // Acts on the selected node, which is the clicked folder because the menu
                    // selects it before it shows.
                    menuItem10.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                FeedNode root = (FeedNode) model.getRoot();
                                FeedNode selectedNode = (FeedNode) seriesTree.getLastSelectedPathComponent();
                                // Each direct child is recreated under the root with its name, its
                                // kind and its own children. Then the folder is removed from the
                                // model.
                                for (int i = 0; i < selectedNode.getChildCount(); i++)
                                {
                                    FeedNode figlio = (FeedNode) selectedNode.getChildAt(i);
                                    // A copy is inserted instead of figlio itself, so the folder
                                    // keeps its child count while the loop walks it.
                                    FeedNode node = new FeedNode(figlio.getUserObject().toString());
                                    node.setAllowsChildren(figlio.getAllowsChildren());
                                    // add takes a node away from its old parent, so child 0 is
                                    // always the next to move. A folder holding series A and
                                    // folder G with B leaves A, and G still holding B, at the end
                                    // of the root.
                                    while (figlio.getChildCount() > 0)
                                    {
                                        node.add((FeedNode) figlio.getChildAt(0));
                                    }
                                    model.insertNodeInto(node, root, root.getChildCount());
                                }
                                // Removing the folder fires the model event that redraws it; the
                                // tree file is then saved.
                                model.removeNodeFromParent(selectedNode);
                                FeedManager.saveFeeds(model,"serial.dat");
                            }
                            catch (Exception f)
                            {
                                JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    final JMenuItem menuItem11 = new JMenuItem("Change folder icon", new ImageIcon(getClass().getResource("/TV/folderImage.png")));
                    // Makes a folder icon from an image file the user picks. The prefix is _icon_
                    // for Vertical Icons, _iconHR_ for Horizontal Icons and empty in other modes,
                    // and the thumbnail is 60 × 50. The tree is redrawn even when the dialog is
                    // cancelled.
                    menuItem11.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            try
                            {
                                final JFileChooser fc = new JFileChooser();
                                fc.setCurrentDirectory(new File(directory));
                                fc.setFileFilter(new FileFilter()
                                {
                                    @Override
                                    public boolean accept(File f)
                                    {
                                        // Directories pass so the user can browse. Other files
                                        // pass only with the icon extension, and only the file
                                        // name is lowered before the comparison.
                                        if ((!f.getName().toLowerCase().endsWith("."+UI.node.get("SeriesIconType","jpg"))) && (!f.isDirectory()))
                                        {
                                            return false;
                                        }
                                        else
                                        {
                                            return true;
                                        }
                                    }

                                    @Override
                                    public String getDescription()
                                    {
                                        return UI.node.get("SeriesIconType","jpg") + " Files";
                                    }
                                });
                                // The folder name comes from the clicked path and names the icon
                                // file after escaping.
                                FeedNode fn = (FeedNode) path.getLastPathComponent();
                                String folder_name = fn.getUserObject().toString();
                                if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                                {
                                   String type = UI.node.get("SeriesTreeMode","Vertical Icons");
                                   String prefix="";
                                    if(type.equals("Vertical Icons"))
                                    {
                                        prefix="/_icon_";
                                    }
                                    else if(type.equals("Horizontal Icons"))
                                    {
                                        prefix="/_iconHR_";
                                    }
                                    String iconFolder=UI.programFolder+"SeriesIcons/";
                                    // mkdirs creates SeriesIcons and any missing parent before the
                                    // thumbnail is written.
                                    new File(iconFolder).mkdirs();
                                    ImageUtils imu=new ImageUtils();
                                    imu.createThumbnail(fc.getSelectedFile().toString(),iconFolder+prefix+EscapeCharacters.escape(folder_name)+"."+UI.node.get("SeriesIconType","jpg"),60,50,true,2);
                                }
                                // update folder data
                                UI.node.put("ExpStateSerial", TreeUtils.getExpansionState(seriesTree, 0));//assegna stringa espressione albero a preferenza
                                ((DefaultTreeModel) (seriesTree.getModel())).reload((FeedNode) model.getRoot());//raricamento grafica albero
                                String exp = UI.node.get("ExpStateSerial", "");// leggi preferenze espansioni
                                TreeUtils.restoreExpanstionState(seriesTree, 0, exp);//ripristina espansioni
                            }
                            catch (Exception f)
                            {
                                JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    popup3.add(menuItem10);
                    popup3.add(menuItem11);
                    if (e.isPopupTrigger())
                    {
                        seriesTree.setSelectionPath(path);
                        popup3.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        }
    }
    /**
     * Searches the tree for the text in the search box, selects the first hit and enables down
     * when there are more.
     */
    private class SearchAction implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent event)
        {
            try
            {
                // Clears the old hits and disables down before searching, so a failed search
                // leaves no stale hits reachable.
                feeds_found.removeAll(feeds_found);
                down.setEnabled(false);
                FeedNode rot = (FeedNode) model.getRoot();
                // A tree with no children is not searched, and the box text stays as typed.
                if (rot.getChildCount() != 0)
                {
                    String ricercato = jtf.getText();
                    feeds_found =new SearchNode().checkTree(rot, ricercato);
                    // counter starts at 1 because hit 0 is selected right here. With three hits,
                    // hit 0 is selected, down is enabled, and the next press shows hit 1.
                    counter = 1;
                    jtf.setText(ricercato + ": " + feeds_found.size() + " results");//ricercato viene inserito nel textbox di ricerca
                    if (feeds_found.size() != 0)
                    {
                        seriesTree.setSelectionPath(feeds_found.get(0).getPath());
                        seriesTree.scrollPathToVisible(feeds_found.get(0).getPath());
                    }
                    down.setEnabled(false);
                    // down is enabled only with at least two hits, the condition its handler
                    // relies on.
                    if (feeds_found.size() > 1)
                    {
                        down.setEnabled(true);
                    }
                }
            }
            catch (Exception e)
            {
                // Errors show in a plain message dialog prefixed with "Search error".
                JOptionPane.showMessageDialog(null, "Search error: " + e.getMessage());
            }
        }
    }
}
