/*
 * Offers a tree view over a given model, and rebuilds the shared games list from the database.
 * setModel creates a new MyJTree either over the supplied model with single selection and drag
 * off, or over an empty Games root when given null. synchronizeTree reads every name and id from
 * Games and Consoles, appends each name not found anywhere in GamesTab.model under its root, and
 * then removes every non-root node whose name is in neither table.
 */
package games;

import TorlaLia.MyJTree;

import core.UI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class GamesTree {

    /**
     * Used only when setModel receives null.
     */
    GameNode root_tree = new GameNode("Games");
    DefaultTreeModel model = null;
    MyJTree tree = null;

    public JScrollPane getContent() {
        return new JScrollPane(tree);
    }

    public MyJTree getTree() {

        return tree;
    }

    public DefaultTreeModel getModel() {
        return model;
    }

    public void setModel(DefaultTreeModel mod) {

        // A non-null model gets a tree with drag off and single selection. The null branch keeps
        // MyJTree's default settings.
        if (mod != null) {
            model = mod;

            model.setAsksAllowsChildren(true);
            tree = new MyJTree(5);
            tree.setModel(model);

            tree.setDragEnabled(false);
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            tree.setEditable(false);

        } else {

            model = new DefaultTreeModel(root_tree);
            tree = new MyJTree(5);
            tree.setModel(model);
        }

    }

    public static void synchronizeTree() {

        Connection conn = null;
        try {
            // Loads the SQLite JDBC driver class so that DriverManager can find it for the URL
            // below.
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db");

            Statement query = conn.createStatement();

            // Columns are read by position: 1 is name and 2 is id, matching the order in
            // GamesTab's column lists.
            ResultSet rs = query.executeQuery("SELECT * FROM Games ORDER BY name");
            ArrayList<GameObject> gameObjects = new ArrayList<>();

            GameNode root = (GameNode) GamesTab.model.getRoot();

            while (rs.next()) //add to arraylist
            {

                GameObject go = new GameObject();
                go.setName(rs.getString(1));
                go.setId(rs.getString(2));
                go.setType("game");
                gameObjects.add(go);
            }

            query.close();
            rs.close();

            query = conn.createStatement();

            ResultSet rs2 = query.executeQuery("SELECT * FROM Consoles ORDER BY name");

            while (rs2.next()) {

                GameObject go = new GameObject();
                go.setName(rs2.getString(1));
                go.setId(rs2.getString(2));
                go.setType("console");
                gameObjects.add(go);
            }

            query.close();
            rs2.close();

            Enumeration en2;
            //add nodes
            for (GameObject sn : gameObjects) {
                // Matching is by display name anywhere in the tree, so a game already moved under
                // a console counts as present. A name equal to the root's label also counts as
                // found.
                Enumeration en = root.breadthFirstEnumeration();
                boolean found = false;

                while (en.hasMoreElements()) {

                    GameNode nod = (GameNode) en.nextElement();

                    if (sn.getName().equals(nod.getUserObject().toString())) {
                        found = true;
                        break;
                    }

                }

                if (found == false) {
                    GameNode new_node = new GameNode(sn.getName());
                    new_node.setId(sn.getId());
                    if (sn.getType().equals("game")) {
                        new_node.setAllowsChildren(false);
                        new_node.setResourceType("game");
                    } else {
                        new_node.setAllowsChildren(true);
                        new_node.setResourceType("console");
                    }

                    // New nodes are appended at the end of the root without sorting.
                    GamesTab.model.insertNodeInto(new_node, root, root.getChildCount());

                }

            }

            root = (GameNode) GamesTab.model.getRoot();

            //remove nodes, after the walk, so that no node is skipped
            en2 = root.breadthFirstEnumeration();
            ArrayList<GameNode> stale = new ArrayList<>();

            while (en2.hasMoreElements()) {
                GameNode nod = (GameNode) en2.nextElement();
                boolean found = false;

                for (GameObject sn : gameObjects) {
                    if (sn.getName().equals(nod.getUserObject().toString())) {
                        found = true;
                        break;
                    }

                }
                // A non-root node whose name is in neither table is queued for removal. Removing
                // it also drops its subtree, children included.
                if (found == false && !nod.isRoot()) {
                    stale.add(nod);

                }

            }
            for (GameNode nod : stale) {
                GamesTab.model.removeNodeFromParent(nod);
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            // The connection is closed even after a failure. Errors are only printed, so the model
            // may be left partly synchronized.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
