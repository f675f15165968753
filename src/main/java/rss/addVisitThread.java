/*
 * Records one visit to a feed and then rebuilds the shared top list. The constructor opens a
 * private connection to news.db. run() makes sure the ViewCount table exists, then bumps the
 * feed's counter or creates its row. It rebuilds the tree model and closes the connection, so each
 * instance serves a single run.
 */
package rss;

import Objects.FeedNode;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

public class addVisitThread extends Thread {

    private String feedName;
    private String feedAddress;
    Connection conn = null;
    DefaultTreeModel model;

    public addVisitThread(String fn, String fa, DefaultTreeModel m) {
        try {
            this.feedName = fn;
            this.feedAddress = fa;
            this.model = m;
            // An exception while connecting is discarded and conn stays null; run then fails on
            // its first statement and reports the failure in its own dialog.
            conn = DriverManager.getConnection("jdbc:sqlite://" + core.UI.programFolder + "news.db");
        } catch (Exception e) {
        }
    }

    /**
     * Same rebuild as VisitCounter.updateModel, except that it does not create the table, which
     * run has just done.
     */
    public void updateModel() {
        try {
            model.setRoot(new FeedNode("Top 25"));
            Statement query = conn.createStatement();
            ResultSet rs = query.executeQuery("SELECT * FROM ViewCount ORDER BY counter DESC LIMIT 25;");
            int c = 1;
            FeedNode root = (FeedNode) model.getRoot();
            while (rs.next()) {
                final FeedNode new_node = new FeedNode(c + " - " + rs.getString(1));
                new_node.setAllowsChildren(false);
                new_node.setAddress(new URL(rs.getString(2)));
                model.insertNodeInto(new_node, root, root.getChildCount());
                c++;
            }

            query.close();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public synchronized void run() {
        try {
            PreparedStatement createTable = conn.prepareStatement("create table IF NOT EXISTS ViewCount(feedName primary key , feedAddress, counter int);");
            createTable.executeUpdate();
            createTable.close();

            PreparedStatement query = conn.prepareStatement("SELECT counter FROM ViewCount WHERE feedName=?");
            query.setString(1, feedName);
            ResultSet rs = query.executeQuery();
            // i stays 0 when the feed has no row yet.
            int i = 0;
            while (rs.next()) {
                i = rs.getInt(1);
            }

            // A new feed is inserted with counter 0 and then incremented, so its first visit
            // counts as 1; an existing feed at 4 goes to 5.
            if (i > 0) {
                query = conn.prepareStatement("UPDATE ViewCount SET counter=counter+1 WHERE feedName=?;");
                query.setString(1, feedName);
                query.executeUpdate();
                
            } else {
                query = conn.prepareStatement("INSERT INTO ViewCount VALUES(?,?,0);");
                query.setString(1, feedName);
                query.setString(2, feedAddress);
                query.executeUpdate();
                query = conn.prepareStatement("UPDATE ViewCount SET counter=counter+1 WHERE feedName=?;");
                query.setString(1, feedName);
                query.executeUpdate();
            }

            query.close();
            
            updateModel();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // The connection is closed whether or not counting succeeded, and an error while
            // closing is ignored.
            try { conn.close(); } catch (Exception e) {}
        }
    }
}
