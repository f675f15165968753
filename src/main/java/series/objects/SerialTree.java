/*
 * Makes the series tree in TVSeriesTab.model match the TVSerial table. It reads every series name
 * from the table, sorted by name. It then adds a leaf under the root for each name that no leaf
 * carries yet. Finally, it removes every leaf whose name is no longer in the table. Leaves are
 * nodes whose getAllowsChildren is false; nodes that allow children are never added or removed.
 * All changes go through the tree model so that its listeners see them.
 */
package series.objects;

import Objects.FeedNode;

import core.UI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import series.TVSeriesTab;

public class SerialTree {

	public static void synchronizeTree() {
		Connection conn = null;
		try {		
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			Statement query = conn.createStatement();
			ResultSet rs = query.executeQuery("SELECT * FROM TVSerial ORDER BY name");

			ArrayList<String> serie = new ArrayList<String>();
			Enumeration<?> en2;
			String sn;

			FeedNode new_node;
			FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();

			// carico valore db
			while (rs.next()) {
				// The first column is taken as the series name.
				serie.add(rs.getString(1));
			}
			query.close();
			rs.close();

			// aggiungo valori al tree se necessario
			for (Iterator<String> iterator = serie.iterator(); iterator.hasNext();) {				
				sn = iterator.next();
				boolean found = false;

				// A breadth-first walk covers every depth, so a series found in a sub-folder
				// counts as present. New leaves are always appended directly under the root.
				en2 = root.breadthFirstEnumeration();
				while (en2.hasMoreElements()) {
					FeedNode nod = (FeedNode) en2.nextElement();
					if (nod.getAllowsChildren() == false) {
						// The match is exact and case-sensitive on the node's user object text.
						if (sn.equals(nod.getUserObject().toString())) {
							found = true;
							break;
						}
					}
				}

				if (!found) {
					new_node = new FeedNode(sn);
					new_node.setAllowsChildren(false); //non è più parent
					TVSeriesTab.model.insertNodeInto(new_node, root, root.getChildCount()); 
				}
			}

			// rimuovo valori dal tree se necessario
			root = (FeedNode) TVSeriesTab.model.getRoot();

			// Removals are collected first and done after the walk, so the tree does not change
			// while the enumeration is still crossing it.
			ArrayList<FeedNode> stale = new ArrayList<FeedNode>();
			en2 = root.breadthFirstEnumeration();
			while (en2.hasMoreElements()) {
				FeedNode nod = (FeedNode) en2.nextElement();
				boolean found = false;
				if (nod.getAllowsChildren() == false) {
					for (Iterator<String> iterator = serie.iterator(); iterator.hasNext();) {
						sn = iterator.next();
						if (sn.equals(nod.getUserObject().toString())) {
							found = true;
							break;
						}
					}
					if (!found) {
						// Removed below through the model, which notifies listeners, so the displayed
						// tree updates.
						stale.add(nod);
					}
				}
			}
			for (FeedNode nod : stale) {
				TVSeriesTab.model.removeNodeFromParent(nod);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}
		}
	}
}
