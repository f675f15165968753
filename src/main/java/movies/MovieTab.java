/*
 * Builds the movies tab: run opens the SQLite movie database, ensures the movie folder and the
 * Movies table exist, loads the tree model from the movies.dat feed, and adds a panel holding the
 * tree, a search bar and three buttons to the main tabbed bar. The static model and tree are the
 * state the listeners share, and each structural tree edit made here is followed by
 * FeedManager.saveFeeds so the feed mirrors the model. Movie adds and deletes also change the
 * database row through the connection run opened. Right clicks go to TreePopupListenerMovies,
 * which picks a menu for the root, a folder or a movie.
 */
package movies;

import Objects.NodePath;

import TorlaLia.MyJTree;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.io.FileUtils;

import series.utilities.EscapeCharacters;

import utilities.FeedManager;
import utilities.ImageUtils;
import utilities.SearchNode;
import utilities.Sorter;
import utilities.TreeUtils;

/**
 * Main root for movies.
 * All movies are managed here. There are some links
 * with elements in "movies" package.
 * For example "MovieOptions", "MovieAdding" and "MovieManager" classes
 */
public class MovieTab extends Thread {

    /**
     * Public and static, so it is reached through the class. run replaces it with the model loaded
     * from movies.dat, and the listeners below read the field each time they run, so they always
     * see the current model rather than the first one.
     */
    public static DefaultTreeModel model = new DefaultTreeModel(new MovieNode("Movies"));
    /**
     * False while the Ctrl key is held down on the tree. The single-click handler loads a movie
     * only while this is true, so a Ctrl click only changes the selection.
     */
    boolean loadok = true;
    /**
     * Replaced by a fresh tree in run; this first instance only keeps the field non-null until
     * then.
     */
    public static MyJTree moviesTree = new MyJTree(5);
    // Database variables
    Connection conn = null;
    // Searching variables
    private int counter = 1;
    /**
     * Results of the last search, in the order SearchNode returned them. Each entry gives a tree
     * path and its node. Index 0 is shown by the search itself, and the down button walks the rest
     * through counter.
     */
    private ArrayList<NodePath> nodes_found = new ArrayList<NodePath>();
    /**
     * Search box: Enter runs SearchAction, and a double click empties it.
     */
    final JTextField jtf = new JTextField();
    /**
     * Built with the instance rather than inside run because SearchAction and the text field's
     * mouse listener both enable or disable it.
     */
    private final JButton down = new JButton(new ImageIcon(getClass().getResource("/images/down.png")));
    // Database main creation
    final String tableCreation = "create table IF NOT EXISTS Movies(id PRIMARY KEY,title,year,folder,rss,originalName,director,genre)";
    static final String fields = "id,title,year,folder,rss,originalName,director,genre";

    /**
     * Builds the whole tab in one pass: connection, movie folder, table check, model load, tree
     * setup, listeners, buttons, search bar, layout, and finally the tab itself. Any exception on
     * the way stops the pass, prints the trace and shows a dialog. In that case no tab is added
     * and the later steps, including attaching listeners, never run.
     */
    @Override
    public void run() {
        // The connection stored in conn stays open for the life of this object and is used by the
        // add and delete handlers below; the database file sits in the program folder.
        try {
            // Creating/acquiriging database "movies.db"
            conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder
                    + "/movies.db");
            // Creating the movie folder is best effort: mkdir makes only the last directory level,
            // and any failure is swallowed so loading continues.
            try {
                // The folder comes from the MoviePath setting, falling back to a Movies directory
                // under the user's home. The add-item handler later builds each movie's own folder
                // under the same setting.
                File movieFolder = new File(UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies"));
                if (!movieFolder.exists()) {
                    movieFolder.mkdir();
                }
            } catch (Exception e) {
            }

            // Checking for the Movies table: it is created when the query fails
            PreparedStatement stat = null;
            try {
                // Preparing the statement makes SQLite compile it, which throws when the table is
                // missing; the statement itself is never executed. The catch then runs the create
                // statement, whose IF NOT EXISTS keeps it harmless if the failure had another
                // cause.
                stat = conn.prepareStatement("SELECT * FROM Movies");
                stat.close();
            } catch (Exception e) {
                // Creating table
                stat = conn.prepareStatement(tableCreation);
                // An exception from creating the table is not caught here. It reaches the outer
                // catch, so the tab is not built.
                stat.executeUpdate();
                stat.close();
            }

            // Loading feeds from feed manager
            model = FeedManager.loadFeeds("movies.dat");
            // A null result from loadFeeds falls back to a tree holding only the Movies root, so
            // the later code can always cast the root to MovieNode.
            if (model == null) {
                model = new DefaultTreeModel(new MovieNode("Movies"));
            }

            // Initializing JTree
            model.setAsksAllowsChildren(true);
            // A tab built again gets a new tree, so the listeners below are added once per tree.
            moviesTree = new MyJTree(5);
            // The model asks each node's allowsChildren, so an empty folder still shows as a
            // folder. Throughout this class, a node that allows children is the root or a folder,
            // and one that does not is a movie.
            moviesTree.setModel(model);
            moviesTree.setDragEnabled(true);
            // ON_OR_INSERT lets a dragged node land either on a node or between two nodes.
            moviesTree.setDropMode(DropMode.ON_OR_INSERT);
            moviesTree.setLargeModel(true);
            // Discontiguous selection lets Ctrl clicks pick several separate rows. The
            // delete-movie action reads the selection rather than only the clicked node.
            moviesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            moviesTree.setEditable(false);
            moviesTree.setShowsRootHandles(false);
            moviesTree.setTransferHandler(new TorlaLia.TreeTransferHandler(model, "movies.dat"));
            moviesTree.setCellRenderer(new MoviesIconRenderer());
            // Two mouse listeners are registered. The popup listener handles right-click menus,
            // and the anonymous one below handles selection clearing and single-click loading.
            moviesTree.addMouseListener(new TreePopupListenerMovies());

            // Style settings
            NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
            // The font family follows the NimROD theme's sub-text font, at a fixed 14 point plain
            // style. The cast requires the current theme to be a NimRODTheme.
            moviesTree.setFont(new Font(nt.getSubTextFont().getFamily(), Font.PLAIN, 14));
            // Every row is 75 pixels high, whatever its content.
            moviesTree.setRowHeight(75);

            // Cancelling loadings when ctrl is pressed
            moviesTree.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent ke) {
                    // Pressing Ctrl while the tree has focus turns single-click loading off, and
                    // releasing it turns loading back on.
                    if (ke.getKeyCode() == KeyEvent.VK_CONTROL) {
                        loadok = false;
                    }
                }

                @Override
                public void keyReleased(KeyEvent ke) {
                    if (ke.getKeyCode() == KeyEvent.VK_CONTROL) {
                        loadok = true;
                    }
                }
            });

            // Movie loading on single click
            moviesTree.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent event) {
                    // The row under the mouse, or null when the click lands outside every row.
                    TreePath path = moviesTree.getPathForLocation(event.getX(), event.getY());
                    // A click on empty space clears the selection, whatever the button or click
                    // count.
                    if (path == null) {
                        moviesTree.setSelectionPath(null);
                    }
                    // Only a single left click can load a movie; double clicks and other buttons
                    // do nothing more.
                    if (event.getClickCount() == 1 && event.getButton() == MouseEvent.BUTTON1) {
                        if (path != null) {
                            MovieNode selectedNode = (MovieNode) path.getLastPathComponent();
                            // Loads only movie nodes, meaning not the root and not allowed
                            // children, and only while Ctrl is up.
                            if (!selectedNode.isRoot() && !selectedNode.getAllowsChildren() && loadok) {
                                // The node id is what MovieLoading receives. For items added
                                // through the root menu it equals the label, such as "Heat
                                // (1995)".
                                String mov_id = selectedNode.getId();
                                MovieLoading st = new MovieLoading(mov_id);
                                // run is called directly, not start, so loading executes
                                // synchronously on the Swing event thread that delivered the
                                // click.
                                st.run();
                            }
                        }
                    }
                }
            });

            // Restoring expansion state
            String exp = UI.node.get("ExpStateMovies", "");
            // Reapplies the expansion layout stored under ExpStateMovies, starting from row 0; the
            // change-folder-icon action writes and reads the same key.
            TreeUtils.restoreExpanstionState(moviesTree, 0, exp);

            // Creaing buttons
            Dimension dim = new Dimension(38, 28);
            // vb stacks, with struts between them, the search bar above the row of buttons held by
            // buttonPanel.
            Box vb = Box.createVerticalBox();
            JPanel buttonPanel = new JPanel();
            // New movie button
            JButton addmovie = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/addMovie.png")));
            // Preferred, minimum and maximum sizes are all the same 38 by 28, so the layouts
            // neither stretch nor shrink the button; the other two buttons use the same dim.
            addmovie.setToolTipText("Add new Movie");
            addmovie.setPreferredSize(dim);
            addmovie.setMaximumSize(dim);
            addmovie.setMinimumSize(dim);
            addmovie.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    try {
                        // Cancelling the dialog returns null, which is passed on to addMovie along
                        // with two nulls. Any exception from MovieAdding ends in an error dialog.
                        String movie_name = JOptionPane.showInputDialog("Insert movie title");
                        MovieAdding ma = new MovieAdding();
                        ma.addMovie(movie_name, null, null);
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(),
                                "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            // Movie manager
            JButton movieManager = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/movieMgr.png")));
            movieManager.setToolTipText("Movie Manager");
            movieManager.setPreferredSize(dim);
            movieManager.setMaximumSize(dim);
            movieManager.setMinimumSize(dim);
            movieManager.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    // A new MovieManager is made with a null argument and started on each click.
                    MovieManager mm = new MovieManager(null);
                    mm.start();
                }
            });
            // Options button
            JButton options = new JButton(new ImageIcon(getClass().getResource("/TV/settings.png")));
            options.setToolTipText("Movie Options");
            options.setPreferredSize(dim);
            options.setMaximumSize(dim);
            options.setMinimumSize(dim);
            // The same GeneralMovieSettings instance receives every click of this button.
            options.addActionListener(new GeneralMovieSettings());
            // The empty labels act as fixed gaps between the three buttons.
            buttonPanel.add(addmovie);
            buttonPanel.add(new JLabel("  "));
            buttonPanel.add(options);
            buttonPanel.add(new JLabel("  "));
            buttonPanel.add(movieManager);

            // Setting searchbar
            jtf.setPreferredSize(new Dimension(125, 24));
            // Preferred and maximum widths are both 125, so the horizontal box does not widen the
            // field.
            jtf.setMaximumSize(new Dimension(125, 24));
            jtf.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent ke) {
                    if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                        SearchAction sa = new SearchAction();
                        // Enter runs the same search as the lens button. A null event is passed
                        // because SearchAction never reads it.
                        sa.actionPerformed(null);
                    }
                }
            });
            jtf.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // A double click empties the field and disables the down button. The old
                        // result list and counter stay until the next search replaces them.
                        jtf.setText(null);
                        down.setEnabled(false);
                    }
                }
            });
            // Down button in searchbar
            down.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    // With exactly one result there is nothing further to step to. The button is
                    // only enabled when a search finds more than one.
                    if (nodes_found.size() != 1) {
                        // Steps through the results in a cycle. After a search counter is 1, so
                        // with three results the first click shows index 1 and moves counter to 2.
                        // The second click shows index 2 and wraps counter to 0, and the third
                        // shows index 0 and sets counter back to 1.
                        moviesTree.setSelectionPath(nodes_found.get(counter).getPath());
                        moviesTree.scrollPathToVisible(nodes_found.get(counter).getPath());
                        model.reload(nodes_found.get(counter).getNode());
                        if (counter == nodes_found.size() - 1) {
                            counter = 0;
                        } else {
                            counter++;
                        }
                    }
                }
            });
            down.setPreferredSize(new Dimension(20, 20));
            down.setMaximumSize(new Dimension(20, 20));
            down.setMinimumSize(new Dimension(20, 20));
            // Stays disabled until a search yields more than one result.
            down.setEnabled(false);
            // Lens button in searchbar
            JButton lente = new JButton(new ImageIcon(getClass().getResource("/images/lens.png")));
            // The lens button and the Enter key each run a fresh SearchAction over the same field.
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

            // Settting another buttons
            vb.add(Box.createVerticalStrut(10));
            vb.add(searchPanel);
            vb.add(Box.createVerticalStrut(5));
            vb.add(buttonPanel);
            vb.add(Box.createVerticalStrut(5));

            // General panel settings
            JPanel mainPanel = new JPanel(new BorderLayout());
            // The tree fills the centre inside a scroll pane, and the search and button box sits
            // along the bottom.
            mainPanel.add(new JScrollPane(moviesTree), BorderLayout.CENTER);
            mainPanel.add(vb, BorderLayout.SOUTH);

            // Adding tab
            UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/movies/movieIMG/movieTab.png")),
                    mainPanel, "Movies");

        } catch (Exception e1) {
            e1.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error while loading movies bar: " + e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Right-click menus for the tree. Each press or release rebuilds all menus and their
     * listeners, then fills one by the node under the mouse. The choices are a movie (not root, no
     * children allowed), the root, or another node that allows children. A menu is shown only when
     * the event is the platform's popup trigger.
     */
    public class TreePopupListenerMovies extends MouseAdapter {

        /**
         * Both press and release are checked because platforms differ in which of the two events
         * is the popup trigger.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            // All three menus are new on every event, and only the one matching the clicked node
            // gets items.
            JPopupMenu popupLeaf = new JPopupMenu();
            JPopupMenu popupRoot = new JPopupMenu();
            JPopupMenu popupFolder = new JPopupMenu();
            TreePath path = moviesTree.getPathForLocation(e.getX(),
                    e.getY());
            // A press outside every row builds nothing and shows nothing.
            if (path != null) {
                MovieNode nodo = (MovieNode) path.getLastPathComponent();
                // Popup for single movie
                if (!nodo.isRoot() && !nodo.getAllowsChildren()) {
                    // A final reference to the clicked movie, used to build the options item.
                    final MovieNode fn = (MovieNode) path.getLastPathComponent();

                    // Creating popup option: movie options
                    JMenuItem menuItem1 = new JMenuItem("Movie options", new ImageIcon(getClass().getResource("/TV/options.png")));
                    // MovieOptions is created for this movie's id when the menu is built, not when
                    // the item is chosen.
                    menuItem1.addActionListener(new MovieOptions(fn.getId()));

                    // Creating popup option: delete movie
                    JMenuItem menuItem2 = new JMenuItem("Delete movie", new ImageIcon(getClass().getResource("/images/remove.png")));
                    menuItem2.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            try {
                                // Reads the selection at the moment the action runs rather than
                                // the clicked node. A null result means nothing is selected and
                                // only shows a warning.
                                TreePath[] tp = moviesTree.getSelectionPaths();
                                // Checking for valid selection
                                if (tp != null) {
                                    // Asking for user FINAL confirm
                                    if (JOptionPane.showConfirmDialog(null, "Are you sure you want to delete selected movies?") == JOptionPane.OK_OPTION) {
                                        // For each selected node, this closes its open tabs,
                                        // removes it from the model, deletes its database row, its
                                        // thumbnail and its XML files. The feed is saved once
                                        // after the loop.
                                        for (int iu = 0; iu < tp.length; iu++) {
                                            MovieNode fn = (MovieNode) tp[iu].getLastPathComponent();
                                            // The parent check skips the root and any node already
                                            // detached from the tree.
                                            if (fn != null && fn.getParent() != null) {
                                                // Looking for opened tabs to be closed
                                                int tcount = UI.tabbedPane.getTabCount();
                                                // Walks the tabs from last to first so a removal
                                                // does not shift the indexes still to check. Every
                                                // tab titled with the movie label is closed, not
                                                // only the first.
                                                for (int i = tcount - 1; i >= 0; i--) {
                                                    if (UI.tabbedPane.getTitleAt(i).equals(
                                                            fn.getUserObject().toString())) {
                                                        UI.tabbedPane.removeTabAt(i);
                                                    }
                                                }
                                                // Removal goes through the model so the tree is told
                                                // about it.
                                                model.removeNodeFromParent(fn);
                                                //Removing movie from database
                                                PreparedStatement query = conn.prepareStatement("DELETE FROM Movies WHERE id=?");
                                                // The row is matched by the node id, the same value
                                                // the root menu's add action stores as the primary
                                                // key.
                                                query.setString(1, fn.getId());
                                                query.executeUpdate();
                                                query.close();

                                                //Remove thumbnail in MoviesIcons folder
                                                File f = new File(UI.programFolder + "MoviesIcons/"
                                                        + EscapeCharacters.escape(fn.getUserObject().toString())
                                                        + ".png");
                                                // The thumbnail is named by the escaped label plus
                                                // .png, the same naming the folder icon action uses.
                                                if (f.exists()) {
                                                    f.delete();
                                                }

                                                //Remove related XMLs
                                                File xmlFolder = new File(UI.programFolder + "MoviesXML/");
                                                // Every file in the MoviesXML folder is tested
                                                // against this movie's id.
                                                File[] list = xmlFolder.listFiles();
                                                for (int i = 0; i < list.length; i++) {
                                                    // Matches the id, an underscore, exactly two
                                                    // non-digit characters, and .xml. For id "Heat
                                                    // (1995)", "Heat (1995)_en.xml" is deleted, while
                                                    // "Heat (1995)_12.xml" and "Heat (1995)_eng.xml" are
                                                    // kept. Quoting makes the brackets in the id
                                                    // literal.
                                                    Pattern p = Pattern.compile(Pattern.quote(fn.getId()) + "_\\D\\D\\.xml");
                                                    String filename = list[i].getName();
                                                    Matcher matcher = p.matcher(filename);
                                                    if (matcher.matches()) {
                                                        list[i].delete();
                                                    }
                                                }
                                            }
                                        }
                                        // Updating feed
                                        FeedManager.saveFeeds(model, "movies.dat");
                                    }
                                } else {
                                    JOptionPane.showMessageDialog(null, "No item selected", "Warning", JOptionPane.INFORMATION_MESSAGE);
                                }
                            } catch (Exception e) {
                                JOptionPane.showMessageDialog(null, e.getMessage(),
                                        "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                    // Adding popups created above
                    popupLeaf.add(menuItem1);
                    popupLeaf.add(menuItem2);
                    // The menu is shown only on the popup trigger, after the clicked row becomes
                    // the only selection. So choosing delete from this menu acts on that one movie
                    // unless the selection changes first.
                    if (e.isPopupTrigger()) {
                        moviesTree.setSelectionPath(path);
                        popupLeaf.show(e.getComponent(), e.getX(), e.getY());
                    }
                } // Root popup
                else if (nodo.isRoot()) {
                    // Delete all movies
                    JMenuItem menuItem3 = new JMenuItem("Delete all movies", new ImageIcon(getClass().getResource("/images/delete.png")));
                    menuItem3.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            try {
                                // showConfirmDialog returns YES_OPTION for Yes, which equals
                                // OK_OPTION, so Yes proceeds while No and Cancel do nothing.
                                if (JOptionPane.showConfirmDialog(null, "Are you sure you want to delete all movies?") == JOptionPane.OK_OPTION) {
                                    // Resetting model and tree
                                    if (conn != null) {
                                        // The shared connection is closed and replaced, and every
                                        // later handler uses the new one through conn.
                                        conn.close();
                                    }
                                    conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder
                                            + "movies.db");
                                    Statement query2 = conn.createStatement();
                                    // SQLite matches table names without regard to case, so this
                                    // empties the Movies table while keeping the table itself.
                                    query2.executeUpdate("DELETE FROM movies");
                                    query2.close();
                                    // A fresh Movies root replaces the whole tree inside the same
                                    // model object, so the tree and its transfer handler keep
                                    // working with it.
                                    model.setRoot(new MovieNode("Movies"));
                                    model.setAsksAllowsChildren(true);
                                    FeedManager.saveFeeds(model, "movies.dat");
                                    //Remove XMLs and Thumbnails
                                    File xmlFolder = new File(UI.programFolder + "MoviesXML/");
                                    // The XML and thumbnail folders are deleted with all their
                                    // contents, then recreated empty.
                                    FileUtils.deleteDirectory(xmlFolder);
                                    xmlFolder.mkdir();
                                    File iconFolder = new File(UI.programFolder + "MoviesIcons/");
                                    FileUtils.deleteDirectory(iconFolder);
                                    iconFolder.mkdir();
                                }
                            } catch (Exception e) {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                    // Backup option
                    JMenuItem backup = new JMenuItem("Backup", new ImageIcon(getClass().getResource("/TV/backup.png")));
                    backup.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            try {
                                // Backup and restore are both handed to a new MovieBackupUtils,
                                // and any exception is shown in an error dialog.
                                MovieBackupUtils mb = new MovieBackupUtils();
                                mb.doBackup();
                            } catch (Exception e) {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                    // Restore option
                    JMenuItem restore = new JMenuItem("Restore", new ImageIcon(getClass().getResource("/TV/restore.png")));
                    restore.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            try {
                                MovieBackupUtils mb = new MovieBackupUtils();
                                mb.doRestore();
                            } catch (Exception e) {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                    // Add folder popup option
                    JMenuItem addfolder = new JMenuItem("Add folder", new ImageIcon(getClass().getResource("/images/folder.png")));
                    addfolder.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            // Cancel returns null and adds nothing; an empty name is accepted as
                            // it is.
                            String folder_name = JOptionPane.showInputDialog("Insert folder name", "New Folder");
                            if (folder_name != null) {
                                try {
                                    MovieNode folder = new MovieNode(folder_name);
                                    // The folder goes under the selected node, or under the root
                                    // when nothing is selected.
                                    MovieNode selectedNode = (MovieNode) moviesTree.getLastSelectedPathComponent();
                                    if (selectedNode == null) {
                                        selectedNode = (MovieNode) model.getRoot();
                                    }
                                    // A movie cannot hold folders: using its parent instead
                                    if (!selectedNode.getAllowsChildren()) {
                                        selectedNode = (MovieNode) selectedNode.getParent();
                                    }
                                    if (selectedNode.getAllowsChildren()) {
                                        folder.setAllowsChildren(true);
                                        // Appended as the last child of the chosen parent, then
                                        // scrolled into view.
                                        model.insertNodeInto(folder, selectedNode, selectedNode.getChildCount());
                                        TreeNode[] nodes = model.getPathToRoot(folder);
                                        TreePath path = new TreePath(nodes);
                                        moviesTree.scrollPathToVisible(path);
                                        moviesTree.validate();
                                        // Updating movies feed
                                        FeedManager.saveFeeds(model, "movies.dat");
                                    }
                                } catch (Exception f) {
                                    JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                    });
                    // Sort by name option
                    JMenuItem order = new JMenuItem("Sort items by name", new ImageIcon(getClass().getResource("/images/sort.png")));
                    order.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            try {
                                MovieNode rt = (MovieNode) model.getRoot();
                                // Sorter receives only the root node, so the whole tree is
                                // reloaded from the root afterwards to show the new order.
                                Sorter.sortTree(rt);
                                // Reloading model and saving changes
                                model.reload(rt);
                                FeedManager.saveFeeds(model, "movies.dat");
                            } catch (Exception e) {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                    // Synchronize tree option
                    JMenuItem update = new JMenuItem("Update movies list", new ImageIcon(getClass().getResource("/movies/movieIMG/update_list.png")));
                    update.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            if (JOptionPane.showConfirmDialog(null, "Movies list will be synchronized with database: use this function in case of trouble with movies list. Continue?") == JOptionPane.OK_OPTION) {
                                // The rebuild is delegated to the static synchronizeTree, and it
                                // runs only after the user confirms.
                                MovieBackupUtils.synchronizeTree();
                            }
                        }
                    });
                    // Categorize option
                    JMenuItem categorize = new JMenuItem("Categorize movies", new ImageIcon(getClass().getResource("/movies/movieIMG/categorize.png")));
                    categorize.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            try {
                                // Graphic interface creation
                                final JDialog d = new JDialog();
                                // The 400 by 180 dialog is centred using UI.WIDTH and UI.HEIGHT.
                                // For values of 1280 and 800 it lands at 440, 310.
                                d.setSize(400, 180);
                                d.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 180) / 2);
                                d.setIconImage(Toolkit.getDefaultToolkit().getImage(
                                        getClass().getResource("/movies/movieIMG/categorize.png")));
                                d.setLayout(new BorderLayout());
                                d.setResizable(false);
                                d.setTitle("JTree categorizator");
                                // Modal, so setVisible below blocks this listener until the dialog
                                // is disposed or closed.
                                d.setModal(true);
                                JPanel contentPane = new JPanel(new BorderLayout());
                                // Combobox creation
                                final JComboBox<String> box = new JComboBox<String>();
                                box.addItem("Year");
                                box.addItem("Genre");
                                box.addItem("Director");
                                box.addItem("No categorization");
                                JPanel boxPanel = new JPanel();
                                boxPanel.add(new JLabel("Categorize by: "));
                                boxPanel.add(box);
                                // Label creation
                                JLabel lab = new JLabel("<html><br/>N.B. Applying changes "
                                        + "your current folders will be deleted<br/><br/></html>");
                                JPanel labPanel = new JPanel();
                                labPanel.add(lab);
                                // Adding elements to graphic interface
                                contentPane.add(labPanel, BorderLayout.NORTH);
                                contentPane.add(boxPanel, BorderLayout.CENTER);
                                JButton save = new JButton("Apply changes");
                                save.addActionListener(new ActionListener() {

                                    @Override
                                    public void actionPerformed(ActionEvent event) {
                                        try {
                                            // The chosen label, including "No categorization", is
                                            // passed as is. On failure the error is printed and
                                            // shown, and the dialog stays open.
                                            TreeCategorizator.cateogrize(box.getSelectedItem().toString());
                                            FeedManager.saveFeeds(model, "movies.dat");
                                            d.dispose();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            JOptionPane.showMessageDialog(d, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                        }
                                    }
                                });
                                JPanel savePanel = new JPanel();
                                savePanel.add(save);
                                contentPane.add(savePanel, BorderLayout.SOUTH);
                                d.setContentPane(contentPane);
                                d.setVisible(true);
                            } catch (Exception e) {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                    // Adding a movie option
                    JMenuItem addItem = new JMenuItem("Add new item", new ImageIcon(getClass().getResource("/movies/movieIMG/addMovieItem.png")));
                    addItem.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            try {
                                //Getting new movie name and year
                                String name = JOptionPane.showInputDialog("Insert movie name", "New Item");
                                // A cancelled name does nothing; an empty name gets the
                                // invalid-name message.
                                if (name != null) {
                                    if (!name.equals("")) {
                                        // The default is the current year, because Date.getYear
                                        // counts from 1900. The answer is not checked to be a
                                        // number, and cancel or an empty answer stops quietly.
                                        String year = JOptionPane.showInputDialog("Insert movie year", new Date().getYear() + 1900);
                                        if (year != null && !year.equals("")) {
                                            // Label and id take the form of the name plus the year
                                            // in brackets, so "Heat" and "1995" give "Heat
                                            // (1995)".
                                            String complete_name = name + " (" + year + ")";
                                            MovieNode root = (MovieNode) model.getRoot();
                                            // Breadth-first walk over every node, including the
                                            // root and all folders.
                                            Enumeration<?> en = root.breadthFirstEnumeration();
                                            //Checking the whole tree for an existing movie
                                            boolean existing = false;
                                            while (en.hasMoreElements()) {
                                                MovieNode nod = (MovieNode) en.nextElement();
                                                // Compared without regard to case, so "heat (1995)"
                                                // counts as a duplicate of "Heat (1995)". The first
                                                // match is selected, scrolled to and reported.
                                                if ((complete_name).equalsIgnoreCase(nod.getUserObject().toString())) {
                                                    TreePath path = new TreePath(nod.getPath());
                                                    moviesTree.setSelectionPath(path);
                                                    moviesTree.scrollPathToVisible(path);
                                                    // Error message
                                                    JOptionPane.showMessageDialog(null, "Movie Already Existing");
                                                    UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                                    // The flag blocks the add below, and the break stops
                                                    // the walk at the first duplicate.
                                                    existing = true;
                                                    break;
                                                }
                                            }
                                            // Adding new movie
                                            if (!existing) {
                                                // A new movie always goes at the end of the root,
                                                // not into the selected folder.
                                                MovieNode node = new MovieNode(complete_name);
                                                // The id equals the label, and the delete action
                                                // later finds the database row by it.
                                                node.setId(complete_name);
                                                node.setAllowsChildren(false);
                                                model.insertNodeInto(node, root, root.getChildCount());
                                                // Adding movie under database
                                                PreparedStatement stat = conn.prepareStatement("INSERT INTO Movies(id,title,year,folder,rss,originalName,director,genre) VALUES(?,?,?,'Main folder','',?,'','')");
                                                // The row's id is the full label. Title and
                                                // originalName both get the bare name, folder is
                                                // Main folder, and rss, director and genre start
                                                // empty.
                                                stat.setString(1, complete_name);
                                                stat.setString(2, name);
                                                stat.setString(3, year);
                                                stat.setString(4, name);
                                                stat.executeUpdate();
                                                stat.close();
                                                // Expanding & reloading tree
                                                MovieNode root2 = (MovieNode) model.getRoot();
                                                // A second walk selects the new node. It uses an
                                                // exact match, and because the earlier check ruled
                                                // out any case-insensitive twin, the first hit is
                                                // the node just inserted.
                                                Enumeration<?> en2 = root2.breadthFirstEnumeration();
                                                while (en2.hasMoreElements()) {
                                                    MovieNode nod = (MovieNode) en2.nextElement();
                                                    if (complete_name.equals(nod.getUserObject().toString())) {
                                                        TreePath path = new TreePath(nod.getPath());
                                                        moviesTree.setSelectionPath(path);
                                                        moviesTree.scrollPathToVisible(path);
                                                        break;
                                                    }
                                                }
                                                //saving modifies in feed
                                                FeedManager.saveFeeds(model, "movies.dat");
                                                //Create a folder for the movie in PC
                                                String mvpathstring = UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies") + "/" + EscapeCharacters.escape(complete_name);
                                                File f = new File(mvpathstring);
                                                if (!f.exists()) {
                                                    f.mkdir();
                                                }
                                                //Create ID.txt file
                                                try {
                                                    // id.txt holds the full label and is written only
                                                    // when missing, so an existing file is left alone.
                                                    // Any write error is ignored.
                                                    File idFile = new File(mvpathstring + "/id.txt");
                                                    if (!idFile.exists()) {
                                                        FileWriter fos = new FileWriter(mvpathstring + "/id.txt");
                                                        fos.append(complete_name);
                                                        fos.close();
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    } else {
                                        JOptionPane.showMessageDialog(null, "Not a valid movie name");
                                    }
                                }
                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                    // Adding premade popups to root popup menu: popupRoot
                    popupRoot.add(addItem);
                    popupRoot.add(addfolder);
                    popupRoot.addSeparator();
                    popupRoot.add(order);
                    popupRoot.add(categorize);
                    popupRoot.add(update);
                    popupRoot.addSeparator();
                    popupRoot.add(backup);
                    popupRoot.add(restore);
                    popupRoot.add(menuItem3);
                    if (e.isPopupTrigger()) {
                        moviesTree.setSelectionPath(path);
                        popupRoot.show(e.getComponent(), e.getX(), e.getY());
                    }
                } // Folder popup
                else {
                    // If is a movie folder
                    if (nodo.getAllowsChildren() && !nodo.isRoot()) {
                        // Deleting folder option
                        JMenuItem menuItem10 = new JMenuItem("Delete folder", new ImageIcon(getClass().getResource("/images/remove.png")));
                        menuItem10.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent event) {
                                try {
                                    // Children are moved to the root rather than deleted, so
                                    // removing a folder never removes a movie from the tree or
                                    // from the database.
                                    MovieNode root = (MovieNode) model.getRoot();
                                    // The folder acted on is the selected node, which the popup
                                    // set to the clicked folder before showing the menu.
                                    MovieNode selectedNode = (MovieNode) moviesTree.getLastSelectedPathComponent();
                                    // Each child is recreated at the root rather than moved, so
                                    // this folder's child count stays fixed while the index loop
                                    // runs. The label and id are copied, and a child folder's copy
                                    // stays a folder and takes over that folder's own contents.
                                    for (int i = 0; i < selectedNode.getChildCount(); i++) {
                                        MovieNode figlio = (MovieNode) selectedNode.getChildAt(i);
                                        MovieNode node = new MovieNode(figlio.getUserObject().toString());
                                        node.setId(figlio.getId());
                                        node.setAllowsChildren(figlio.getAllowsChildren());
                                        while (figlio.getChildCount() > 0) {
                                            node.add((MovieNode) figlio.getChildAt(0));
                                        }
                                        // Inserting through the model lets the tree show each
                                        // copy. The copies keep their original order at the end of
                                        // the root.
                                        model.insertNodeInto(node, root, root.getChildCount());
                                    }
                                    // Removing old node and saving feed
                                    model.removeNodeFromParent(selectedNode);
                                    FeedManager.saveFeeds(model, "movies.dat");
                                } catch (Exception f) {
                                    JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        });
                        // Change folder icon option
                        JMenuItem menuItem11 = new JMenuItem("Change folder icon", new ImageIcon(getClass().getResource("/TV/folderImage.png")));
                        menuItem11.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent event) {
                                try {
                                    JFileChooser fc = new JFileChooser();
                                    // The folder is the node of the clicked path, captured when
                                    // the menu was built.
                                    MovieNode fn = (MovieNode) path.getLastPathComponent();
                                    String folder_name = fn.getUserObject().toString();
                                    // Cancelling the chooser skips the thumbnail, but the tree is
                                    // still reloaded below.
                                    if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
										String iconFolder = UI.programFolder + "MoviesIcons/";
										// Made here too: no movie may have been opened yet.
										new File(iconFolder).mkdir();
                                        ImageUtils imu = new ImageUtils();
										// The chosen image becomes a 60 by 50 thumbnail named
										// after the escaped folder label with .png, the same
										// naming the delete-movie action uses for movie
										// thumbnails.
										imu.createThumbnail(fc.getSelectedFile().toString(), iconFolder+EscapeCharacters.escape(folder_name) + "." + "png", 60, 50, true, 2);
                                    }
                                    // Reloading collapses the tree, so the expansion state is
                                    // first saved under ExpStateMovies and then reapplied once the
                                    // rows are rebuilt.
                                    UI.node.put("ExpStateMovies", TreeUtils.getExpansionState(moviesTree, 0));
                                    ((DefaultTreeModel) moviesTree.getModel()).reload((MovieNode) model.getRoot());
                                    TreeUtils.restoreExpanstionState(moviesTree, 0, UI.node.get("ExpStateMovies", ""));
                                } catch (Exception f) {
                                    JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        });
                        // Adding premade popups to folder popup menu: popupFolder
                        popupFolder.add(menuItem10);
                        popupFolder.add(menuItem11);
                        if (e.isPopupTrigger()) {
                            moviesTree.setSelectionPath(path);
                            popupFolder.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                }
            }
        }
    }

    /**
     * Searching action private class
     */
    private class SearchAction implements ActionListener {

        /**
         * Searches the whole tree for the field's text. Old results are dropped and
         * SearchNode.checkTree builds the new list. The first hit is selected and scrolled into
         * view, and the field is overwritten with a count such as "heat: 3 results". The down
         * button is enabled only for more than one hit, and an empty tree skips all of this.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                nodes_found.removeAll(nodes_found);
                MovieNode rot = (MovieNode) model.getRoot();
                // Checking for non empty model
                if (rot.getChildCount() != 0) {
                    // The term is whatever the field holds. After one search it still carries the
                    // appended count, until the field is edited or emptied by a double click.
                    String ricercato = jtf.getText();
                    // checkTree receives the root and the raw text; its matching rules decide what
                    // counts as a hit.
                    nodes_found = new SearchNode().checkTree(rot, ricercato);
                    // The first result is shown here, the down button starts from the second
                    counter = 1;
                    jtf.setText(ricercato + ": " + nodes_found.size() + " results");
                    // Search results handler
                    if (nodes_found.size() != 0) {
                        moviesTree.setSelectionPath(nodes_found.get(0).getPath());
                        moviesTree.scrollPathToVisible(nodes_found.get(0).getPath());
                    }
                    down.setEnabled(false);
                    if (nodes_found.size() > 1) {
                        down.setEnabled(true);
                    }
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Search error: " + e.getMessage());
            }
        }
    }
}
