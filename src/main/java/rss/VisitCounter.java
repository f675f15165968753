/*
 * Keeps a list of the most visited feeds, backed by a ViewCount table in the SQLite file news.db
 * in the program folder. run() opens the connection, builds the tree panel with a clear button,
 * loads the top entries and adds the panel to the side tab bar. Pressing an entry opens that feed
 * as a browser view or a split view, depending on the splitted_view preference. addVisit hands
 * each visit to an addVisitThread that shares this tree model, counts the visit and rebuilds the
 * tree. updateModel and clearAll use conn, so they work only after run has opened it.
 */
package rss;

import Objects.FeedNode;

import TorlaLia.TopTree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class VisitCounter extends Thread {

    Connection conn = null;
    /**
     * Shared with every addVisitThread; every reload replaces its root with a new "Top 25" node.
     */
    DefaultTreeModel model = new DefaultTreeModel(new FeedNode("Top Feeds"));

    public void addVisit(String feedName, String feedAddress) {
        try {
            // Each visit gets its own thread and connection, so the caller does not wait on the
            // database.
            addVisitThread avt = new addVisitThread(feedName, feedAddress, model);
            avt.start();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void run() {
        try {
            // Registers the SQLite driver before the first connection is requested.
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite://" + core.UI.programFolder + "news.db");
            TopTree panel = new TopTree();
            panel.setModel(model);
            final JTree treeG = panel.getTree();

            treeG.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent event) {
                    try {
                        TreePath path = treeG.getPathForLocation(event.getX(), event.getY());
                        // Presses outside any row are ignored.
                        if (path == null) {
                            return;
                        }

                        final FeedNode selectedNode = (FeedNode) path.getLastPathComponent();
                        // Only leaves are feed entries; the root allows children, so pressing it
                        // does nothing.
                        if (selectedNode.getAllowsChildren()) {
                            return;
                        }
                        if ((event.getClickCount() == 1) && (event.getButton() == MouseEvent.BUTTON1)) {
                            URL url = selectedNode.getAddress();
                            String feed_name = selectedNode.getUserObject().toString();
                            // strip the "N - " rank prefix
                            feed_name = feed_name.substring(feed_name.indexOf(" - ") + 3);
                            String complete_name = feed_name;
                            // The tab title is cut to 20 characters plus "..", while complete_name
                            // keeps the full text.
                            if (feed_name.length() > 20) {
                                feed_name = feed_name.substring(0, 20) + "..";
                            }

                            if (!core.UI.node.getBoolean("splitted_view", false)) {
                                BrowserView bw = new BrowserView(feed_name, complete_name, url, false, false, core.UI.tabbedPane.getSelectedIndex());
                                // Errors that escape the view's thread are shown in a dialog
                                // instead of being lost.
                                bw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                                    @Override
                                    public void uncaughtException(Thread t, Throwable e) {
                                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                    }
                                });
                                bw.start();
                            } else {
                                // The category option is checked first, so it wins if both are
                                // selected; with neither, items stay in feed order.
                                int sorting = 0;
                                if (core.UI.sorter.isSelected()) {
                                    sorting = 1;
                                } else {
                                    if (core.UI.sorter3.isSelected()) {
                                        sorting = 2;
                                    }
                                }

                                // With refresh set to false the split view appends a new tab, so
                                // the index passed here is not used.
                                SplittedView sw = new SplittedView(feed_name, complete_name, url, false, false, sorting, core.UI.tabbedPane.getSelectedIndex());
                                sw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                                    @Override
                                    public void uncaughtException(Thread t, Throwable e) {
                                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                    }
                                });
                                sw.start();
                            }
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, "Reading error : " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            // The tree is loaded before the panel is added, so it appears already filled.
            updateModel();
            JPanel clearPanel = new JPanel();
            JButton clear = new JButton(new ImageIcon(getClass().getResource("/images/cleartop.png")));
            clear.setToolTipText("Clear list");
            clear.setPreferredSize(new Dimension(26, 26));
            clear.setMaximumSize(new Dimension(26, 26));
            clear.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    clearAll();
                }
            });
            clearPanel.add(clear);

            
            JPanel p = new JPanel(new BorderLayout());
            p.add(panel.getContent(), BorderLayout.CENTER);
            p.add(clearPanel, BorderLayout.SOUTH);
            core.UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/images/topFeed.png")), p, "Top Feeds");

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void updateModel() {
        try {
            // The tree is emptied first, and rows read afterwards are appended under the new root.
            model.setRoot(new FeedNode("Top 25"));
            Statement query = conn.createStatement();
            try {
                // Creating the table when missing makes a new database yield an empty list instead
                // of an error.
                PreparedStatement createTable = conn.prepareStatement("create table IF NOT EXISTS ViewCount(feedName primary key , feedAddress, counter int);");
                createTable.executeUpdate();
                createTable.close();
                ResultSet rs = query.executeQuery("SELECT * FROM ViewCount ORDER BY counter DESC LIMIT 25;");
                int c = 1;
                FeedNode root = (FeedNode) model.getRoot();
                while (rs.next()) {
                    // Columns come back in table order, 1 the feed name and 2 its address; the
                    // third row by counter becomes the leaf "3 - name".
                    final FeedNode new_node = new FeedNode(c + " - " + rs.getString(1));
                    new_node.setAllowsChildren(false);
                    // An address that is not a valid URL throws and stops the load, leaving the
                    // rows read so far in the tree.
                    new_node.setAddress(new URL(rs.getString(2)));
                    model.insertNodeInto(new_node, root, root.getChildCount());
                    c++;
                }
            } finally {
                // The statement is closed even when the query fails.
                query.close();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Dropping and recreating the table empties all counts, and the tree is reset between the two
     * steps so it matches the empty table. If the drop fails, the tree is left as it was.
     */
    public void clearAll() {
        try {
            Statement query = conn.createStatement();
            try {
                query.executeUpdate("DROP TABLE ViewCount;");
                model.setRoot(new FeedNode("Top 25"));
                query.executeUpdate("create table IF NOT EXISTS ViewCount(feedName primary key , feedAddress, counter int);");
            } finally {
                query.close();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }

    }
}
