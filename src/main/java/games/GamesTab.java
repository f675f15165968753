/*
 * Builds the videogames tab: run loads the saved tree model from games.dat, or starts from an
 * empty Games root, then sets up a drag-and-drop tree with popup, key and click handlers. It also
 * makes sure the three SQLite tables exist, adds the search box and toolbar buttons, and finally
 * adds the panel to UI.tabbedBar. The model and tree are static, so GamesTree.synchronizeTree and
 * the popup actions here all edit the same model, and each edit is written back to games.dat with
 * FeedManager.saveFeeds. SearchAction fills feeds_found and resets counter, and the down button
 * then steps through those hits.
 */
package games;

import Objects.NodePath;

import TorlaLia.MyJTree;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utilities.FeedManager;
import utilities.SearchNode;
import utilities.Sorter;
import utilities.TreeUtils;

/**
 * Extends Thread so the whole tab is built in run: start builds it on a new thread, while calling
 * run directly builds it on the caller's thread.
 */
public class GamesTab extends Thread {

    /**
     * The empty Games root here is replaced in run by the loaded model. GamesTree.synchronizeTree
     * and the popup actions read this field, so it must stay the model the tree shows.
     */
    public static DefaultTreeModel model = new DefaultTreeModel(new GameNode("Games"));
    /**
     * False while Control is held down on the tree. A Control-click then only changes the
     * multi-selection and does not load the clicked game or console.
     */
    boolean leggiok = true;
    /**
     * Static so GamesTree and other classes can reach it; run replaces it with a fresh instance
     * before configuring it.
     */
    public static MyJTree gamesTree = new MyJTree(5);
    /**
     * Index of the next search hit the down button selects. A search sets it to 1 because hit 0 is
     * already selected.
     */
    private int counter = 1;
    /**
     * Paths of the nodes that matched the last search, in the order SearchNode.checkTree returned
     * them.
     */
    private ArrayList<NodePath> feeds_found = new ArrayList<>();
    final JTextField jtf = new JTextField();
    private final JButton down = new JButton(new ImageIcon(getClass().getResource("/images/down.png")));
    Dimension dim = new Dimension(38, 28);
    /**
     * Column lists spliced into the CREATE TABLE statements in run. Consoles has the same columns
     * as Games plus app, and GamesTree reads column 1 as name and column 2 as id.
     */
    static final String fields_c = "name, id,folder,emulator,games,app";
    static final String fields_g = "name, id,folder,emulator,games";
    /**
     * GamesCollection rows are keyed by id, platform and version together, so the same game id can
     * be stored once per platform and version.
     */
    static final String fields_n = "name, id,platform,buydate,version,completed,rating,note";

    @Override
    public void run() {
        try {
            // loadFeeds may give back null, for instance when there is no saved file yet; the
            // check below then falls back to an empty Games root.
            model = FeedManager.loadFeeds("games.dat");
            if (model == null) {
                model = new DefaultTreeModel(new GameNode("Games"));
            }

            // With asksAllowsChildren on, the model decides leaf or folder from each node's
            // allowsChildren flag. So games, created with it false in GamesTree, draw as leaves,
            // and consoles draw as folders even when empty.
            model.setAsksAllowsChildren(true);
            // A tab built again gets a new tree, so the listeners below are added once per tree.
            gamesTree = new MyJTree(5);
            gamesTree.setModel(model);

            gamesTree.setDragEnabled(true);
            // ON_OR_INSERT lets a drop target be either a node or the gap between two nodes. The
            // transfer handler gets the same model and the games.dat name.
            gamesTree.setDropMode(DropMode.ON_OR_INSERT);
            // Discontiguous selection lets several nodes be picked at once, which matters because
            // Delete items acts on every selected path.
            gamesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            gamesTree.setEditable(false);
            gamesTree.setShowsRootHandles(false);

            gamesTree.setTransferHandler(new TorlaLia.TreeTransferHandler(model, "games.dat"));
            gamesTree.setShowsRootHandles(false);

            // Two mouse listeners end up on the tree: this one shows the popup menus on press and
            // release, and the one added below loads a node on a single left click.
            gamesTree.addMouseListener(new TreePopupListener3());

            gamesTree.setCellRenderer(new GamesIconRenderer());

            gamesTree.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent ke) {

                    // Pressing Control blocks loading on click until Control is released, as
                    // handled in keyReleased below.
                    if (ke.getKeyCode() == KeyEvent.VK_CONTROL) {
                        leggiok = false;
                    }

                }

                @Override
                public void keyReleased(KeyEvent ke) {

                    if (ke.getKeyCode() == KeyEvent.VK_CONTROL) {
                        leggiok = true;
                    }

                }
            });

            gamesTree.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {

                    // A click on empty space, where no row is hit, clears the selection.
                    TreePath path = gamesTree.getPathForLocation(event.getX(), event.getY());
                    if (path == null) {
                        gamesTree.setSelectionPath(null);
                    }

		    // Only a single click with button 1 loads a node. Double clicks and other buttons fall
		    // through, so a right click that opens the popup does not also load anything.
		    if (event.getClickCount() == 1) {
			if (path != null && event.getButton()==1) {
			    GameNode selectedNode = (GameNode) path.getLastPathComponent();

			    // The root has no user data to load, so clicking it does nothing.
			    if (!selectedNode.isRoot()) {
				if (leggiok == true) {
				    // The node's display text is passed as the name, along with its resource type,
				    // which GamesTree sets to game or console.
				    String serial_name = selectedNode.getUserObject().toString();
				    GameLoading st = new GameLoading(serial_name, selectedNode.getResourceType());
				    // run is called directly, so the load completes inside this click handler
				    // before it returns.
				    st.run();
				}

			    }
			}
		    }
                }
            });

            // The saved expansion string is read with an empty default and applied starting from
            // row 0.
            String exp = UI.node.get("ExpStateGames", "");
            TreeUtils.restoreExpanstionState(gamesTree, 0, exp);

            JPanel pp = new JPanel();
            pp.setLayout(new BorderLayout());
            pp.add(new JScrollPane(gamesTree),BorderLayout.CENTER);

            // The database file sits in UI.programFolder. The SQLite driver creates the file on
            // first connection if it does not exist.
            final Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db");
            PreparedStatement stat = null;

            // IF NOT EXISTS turns these statements into no-ops on later starts, so rows already
            // stored are kept.
            String tableCreation = "create table IF NOT EXISTS Games(" + fields_g + ")";
            String tableCreation2 = "create table IF NOT EXISTS Consoles(" + fields_c + ")";
            // The string holds a tab character before GamesCollection, which SQL reads as plain
            // whitespace.
            String tableCreation3 = "create table IF NOT EXISTS \tGamesCollection(" + fields_n + " , primary key(id,platform,version))";

            stat = conn.prepareStatement(tableCreation);
            stat.executeUpdate();

            stat = conn.prepareStatement(tableCreation);
            stat.executeUpdate();

            stat = conn.prepareStatement(tableCreation2);
            stat.executeUpdate();

            stat = conn.prepareStatement(tableCreation3);
            stat.executeUpdate();
            stat.close();

            JPanel buttonPanel = new JPanel();

            JButton addgame = new JButton(new ImageIcon(getClass().getResource("/gameIMG/addGame.png")));
            addgame.setPreferredSize(dim);
            addgame.setMaximumSize(dim);
            addgame.setMinimumSize(dim);
            addgame.setToolTipText("Add new Game");
            addgame.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    try {
                        // Cancel returns null and an empty entry is ignored. Any other name goes
                        // to GamesSearcher.search with a null second argument.
                        String game_name = JOptionPane.showInputDialog("Insert game name");
                        if (game_name != null && !game_name.equals("")) {

                            GamesSearcher gs = new GamesSearcher();
                            gs.search(game_name, null);

                        }
                    } catch (Exception e) {
                        // Errors from the search are printed and also shown in a dialog, so the
                        // tab stays usable.
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            buttonPanel.add(addgame);

            JButton addconsole = new JButton(new ImageIcon(getClass().getResource("/gameIMG/addConsole.png")));
            addconsole.setPreferredSize(dim);
            addconsole.setMaximumSize(dim);
            addconsole.setMinimumSize(dim);
            addconsole.setToolTipText("Add new Console");
            addconsole.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    try {

                        // run is called directly, so the console search runs inside the button
                        // handler.
                        ConsoleSearcher gs = new ConsoleSearcher();
                        gs.run();

                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            buttonPanel.add(addconsole);

            JButton roms = new JButton(new ImageIcon(getClass().getResource("/gameIMG/roms.png")));
            roms.setPreferredSize(dim);
            roms.setMaximumSize(dim);
            roms.setMinimumSize(dim);
            roms.setToolTipText("Videogames Manager");
            roms.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    try {

                        RomsManager rm = new RomsManager("");
                        rm.start();

                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            buttonPanel.add(roms);

            JButton calendar = new JButton(new ImageIcon(getClass().getResource("/gameIMG/calendar.png")));
            calendar.setPreferredSize(dim);
            calendar.setMaximumSize(dim);
            calendar.setMinimumSize(dim);
            calendar.setToolTipText("Release Dates");
            calendar.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    try {

                        ReleaseCalendar rc = new ReleaseCalendar();
                        rc.showCalendar();
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            buttonPanel.add(calendar);

            jtf.setPreferredSize(new Dimension(125, 24));
            jtf.setMaximumSize(new Dimension(125, 24));
            jtf.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent ke) {

                    // Enter runs the same search as the lens button. It passes a null event, which
                    // SearchAction never reads.
                    if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                        SearchAction sa = new SearchAction();
                        sa.actionPerformed(null);
                    }

                }
            });

	    jtf.addMouseListener(new MouseAdapter() {
		    @Override
		    public void mouseClicked(MouseEvent e) {
			// A double click empties the field, which also holds the result summary after a
			// search, and disables the down button until a new search.
			if(e.getClickCount()==2){jtf.setText(null);down.setEnabled(false);}
		}
	    });
	    
            down.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // With a single hit there is nothing to step to, since hit 0 is already
                    // selected. Example with three hits: counter starts at 1, so presses select
                    // hits 1, then 2; counter then wraps to 0 and the next press selects hit 0.
                    if (feeds_found.size() != 1) {
                        gamesTree.setSelectionPath(feeds_found.get(counter).getPath());
                        gamesTree.scrollPathToVisible(feeds_found.get(counter).getPath());
                        // Reloading the hit node's subtree redraws it after it is selected.
                        model.reload(feeds_found.get(counter).getNode());
                        if (counter == feeds_found.size() - 1) {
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
            // Stays disabled until a search finds more than one hit.
            down.setEnabled(false);

            JButton lente = new JButton(new ImageIcon(getClass().getResource("/images/lens.png")));
            // The lens button and Enter in the field share the SearchAction logic.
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

            Box vb = Box.createVerticalBox();

            vb.add(Box.createVerticalStrut(10));
            vb.add(searchPanel);
            vb.add(Box.createVerticalStrut(5));
            vb.add(buttonPanel);
            vb.add(Box.createVerticalStrut(5));

            pp.add(vb,BorderLayout.SOUTH);
            // The tab gets only an icon and the Videogames tooltip, with an empty title.
            UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/gameIMG/consoleNode.png")), pp, "Videogames");

        } catch (Exception e) {
            // Any exception before this point, including in the database setup, is only printed,
            // and the tab is then never added.
            e.printStackTrace();
        }
    }

    /**
     * Builds a context menu for the node under the mouse: item actions for games and consoles,
     * list actions for the root.
     */
    public class TreePopupListener3 extends MouseAdapter {

        /**
         * Both press and release are checked because platforms differ on which of the two events
         * is the popup trigger.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            // A press outside any row gets a null path and shows no menu.
            TreePath path = gamesTree.getPathForLocation(e.getX(), e.getY());

            if (path != null) {

                GameNode nodo = (GameNode) path.getLastPathComponent();

                if (!nodo.isRoot()) {
                    final GameNode fn = (GameNode) path.getLastPathComponent();

                    JMenuItem menuItem2 = new JMenuItem("Delete items", new ImageIcon(getClass().getResource("/images/remove.png")));
                    menuItem2.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            try {

                                // The action works on every selected path, not only on the
                                // right-clicked node. Showing the menu first sets the selection to
                                // that node alone, so a further multi-selection is needed to
                                // delete several items.
                                TreePath tp[] = gamesTree.getSelectionPaths();
                                if (tp != null) {
                                    // The default dialog offers Yes, No and Cancel. Yes passes
                                    // this test because YES_OPTION and OK_OPTION share the value
                                    // 0.
                                    int result = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete selected games?");
                                    if (result == JOptionPane.OK_OPTION) {

                                        for (int iu = 0; iu < tp.length; iu++) {
                                            GameNode fn = (GameNode) tp[iu].getLastPathComponent();
                                            //remove panels
                                            String id = "";
                                            // The root has no parent, so it is skipped even if it
                                            // is selected.
                                            if (fn != null && fn.getParent() != null) {
                                                int tcount = UI.tabbedPane.getTabCount();
                                                // Tabs are walked from the end so that removing one
                                                // does not shift the indices still to be checked.
                                                // Every tab titled with the node's name is closed.
                                                for (int i = tcount - 1; i >= 0; i--) {
                                                    if (UI.tabbedPane.getTitleAt(i).equals(fn.getUserObject().toString())) {
                                                        UI.tabbedPane.removeTabAt(i);
                                                    }
                                                }

                                                //remove from db
                                                final Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db");

                                                PreparedStatement query = null;
                                                String tableName = "Games";
                                                // Console nodes are looked up in Consoles; any other
                                                // resource type goes to Games.
                                                if (fn.getResourceType().equals("console")) {
                                                    tableName = "Consoles";
                                                }

                                                ResultSet res = null;
                                                try {

                                                    // The id is read before the row is deleted because
                                                    // it names the XML file removed further down. If no
                                                    // row matches, id stays empty.
                                                    query = conn.prepareStatement("SELECT id FROM " + tableName + " WHERE name = ?");
                                                    query.setString(1, fn.getUserObject().toString());
                                                    res = query.executeQuery();
                                                    if (res.next())
                                                        id = res.getString(1);

                                                } finally {
                                                    res.close();
                                                    query.close();
                                                }

                                                try {
                                                    // Deletes every row in the chosen table that has
                                                    // this name.
                                                    query = conn.prepareStatement("DELETE FROM " + tableName + " WHERE name=?");
                                                    query.setString(1, fn.getUserObject().toString());
                                                    query.executeUpdate();
                                                } finally {

                                                    query.close();
                                                }

                                                //Transfer childrens to root
                                                while (fn.getChildCount() > 0) {
                                                    // Each pass moves the current first child, because
                                                    // insertNodeInto detaches it from fn, which lowers
                                                    // fn's child count until the loop ends. The root is
                                                    // sorted and reloaded after every move.
                                                    GameNode gn = (GameNode) fn.getChildAt(0);
                                                    GameNode root = (GameNode) model.getRoot();
                                                    model.insertNodeInto(gn, root, root.getChildCount());
                                                    GameUtilities.sortTree(root);
                                                    model.reload(root);
                                                }

                                                //remove xml file from GamesXML folder
                                                File xmlFolder = new File(UI.programFolder + "GamesXML/");
                                                // listFiles returns null when the folder does not
                                                // exist.
                                                File[] list = xmlFolder.listFiles();
                                                for (int i = 0; i < list.length; i++) {
                                                    String filename = list[i].getName();
                                                    // Files are named resourceType_id.xml, for example
                                                    // console_12.xml for a console whose id is 12.
                                                    if (filename.equals(fn.getResourceType() + "_" + id + ".xml")) {
                                                        list[i].delete();
                                                    }
                                                }

                                                // fn is removed only after its children have been
                                                // moved out, so they survive under the root.
                                                model.removeNodeFromParent(fn);

                                            }

                                        }

                                        // The model is saved once, after all selected nodes have
                                        // been handled.
                                        FeedManager.saveFeeds(model, "games.dat");

                                    }
                                } else {
                                    JOptionPane.showMessageDialog(null, "No item selected", "Warning", JOptionPane.INFORMATION_MESSAGE);
                                }

                            } catch (Exception e) {

                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    JMenuItem options = new JMenuItem("Console Options", new ImageIcon(getClass().getResource("/TV/options.png")));
                    // A ConsoleOptions listener is built for every non-root node, but the menu
                    // item is added only for consoles.
                    options.addActionListener(new ConsoleOptions(fn.getId()));

                    JPopupMenu popup = new JPopupMenu();

                    if (fn.getResourceType().equals("console")) {
                        popup.add(options);
                    }

                    popup.add(menuItem2);

                    if (e.isPopupTrigger()) {
                        // The right-clicked node becomes the only selection before the menu shows,
                        // so the actions work on that node.
                        gamesTree.setSelectionPath(path);
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }

                } else if (nodo.isRoot()) {
                    JMenuItem update = new JMenuItem("Update games list", new ImageIcon(getClass().getResource("/movies/movieIMG/update_list.png")));
                    update.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {

                            // Synchronizing compares the tree against the Games and Consoles
                            // tables by name. It adds missing names under the root and drops nodes
                            // whose names are in neither table.
                            int result = JOptionPane.showConfirmDialog(null, "Games list will be synchronized with database: use this function in case of trouble with games list. Continue?");
                            if (result == JOptionPane.OK_OPTION) {
                                try {
                                    // The wait cursor is restored in the finally block, so it
                                    // comes back even when synchronizing fails.
                                    UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                    GamesTree.synchronizeTree();
                                    // The model is saved only if synchronizeTree returns without
                                    // throwing. It catches its own errors, so this save normally
                                    // runs.
                                    FeedManager.saveFeeds(model, "games.dat");

                                } catch (Exception e) {
                                    JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                } finally {
                                    UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                }
                            }
                        }
                    });

                    JMenuItem backup = new JMenuItem("Backup", new ImageIcon(getClass().getResource("/TV/backup.png")));
                    backup.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                        }
                    });

                    JMenuItem restore = new JMenuItem("Restore", new ImageIcon(getClass().getResource("/TV/restore.png")));
                    restore.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                        }
                    });

                    JMenuItem order = new JMenuItem("Sort items by name", new ImageIcon(getClass().getResource("/images/sort.png")));
                    order.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {

                            try {
                                GameNode rt = (GameNode) model.getRoot();
                                // The tree is sorted from the root, then reloaded so the view
                                // shows the new order, and then saved.
                                Sorter.sortTree(rt);
                                model.reload(rt);
                                FeedManager.saveFeeds(model, "games.dat");

                            } catch (Exception e) {
                                e.printStackTrace();
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    JPopupMenu popup2 = new JPopupMenu();
                    popup2.add(update);
                    popup2.add(order);

                    if (e.isPopupTrigger()) {
                        // Right-clicking the root also selects it, matching the item menu above.
                        gamesTree.setSelectionPath(path);
                        popup2.show(e.getComponent(), e.getX(), e.getY());
                    }
                }

            }
        }
    }

    /**
     * Searches the whole tree for the field text, selects the first hit and enables stepping when
     * there are more.
     */
    private class SearchAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {

            try {
                // Clears the previous hits before the list is replaced below.
                feeds_found.removeAll(feeds_found);
                final GameNode rot = (GameNode) model.getRoot();
                // With an empty tree nothing changes: the field text, hits and down button stay as
                // they were.
                if (rot.getChildCount() != 0) {

                    final String ricercato = jtf.getText();
                    
                    // checkTree returns the matching paths, and that list replaces feeds_found.
                    // counter is set to 1 because hit 0 is selected right here.
                    ArrayList<NodePath> fp = new SearchNode().checkTree(rot, ricercato);
                    feeds_found =  fp;
                    counter = 1;
                    
                    // The field now shows a summary such as "chess: 3 results". A second search
                    // without clearing it would look for that summary text itself; a double click
                    // empties the field.
                    jtf.setText(ricercato + ": " + feeds_found.size() + " results");
                    if (feeds_found.size() != 0) {

                        gamesTree.setSelectionPath(feeds_found.get(0).getPath());
                        gamesTree.scrollPathToVisible(feeds_found.get(0).getPath());
                    }
                    // Disabled first, then enabled only with two or more hits, because a single
                    // hit is already selected.
                    down.setEnabled(false);
                    if (feeds_found.size() > 1) {
                        down.setEnabled(true);
                    }

                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Search error: " + e.getMessage());
            }
        }
    }

}
