/*
 * Looks up an artist name on Last.fm, shows the matches in a modal table dialog, and on a row
 * click stores the chosen artist in the music.db Artist table and appends it as a leaf under the
 * music tree root. Before adding, the click handler walks the tree breadth first, so an artist
 * already present is selected instead of added twice. Each insert is followed by saving the tree
 * to music.dat. The database connection is opened before the dialog is shown and closed only after
 * the modal dialog returns, so the handler can use it while the dialog is open.
 */
package music;

import TorlaLia.CenteredColumn;
import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import utilities.FeedManager;

/**
 * Lets the user pick one Last.fm match for an artist name, then stores it in the Artist table and
 * adds it to the music tree.
 */
public class MusicAdding {

	/**
	 * Does nothing for a null or empty name. The artist's folder is the given one, or "" for the
	 * main music folder. The dialog is modal, so this returns only after it is closed.
	 */
	public void addArtist(String artist_name, String artistFolder, String folderID) throws Exception {

		if (artist_name != null && !artist_name.equals("")) {
			try {
				UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				final List<Artist> artists = new LastFMParser().getArtists(artist_name);

				final Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");

				final JDialog dialog = new JDialog();
				dialog.setSize(400, 300);
				dialog.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 300) / 2);
				dialog.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/music/musicIMG/music.png")));
				dialog.setLayout(new BorderLayout());
				dialog.setResizable(false);
				dialog.setTitle("Add artist");
				dialog.setModal(true);

				NonEditableTableModel tableModel = new NonEditableTableModel();
				tableModel.addColumn("NAME");
				for (Artist a : artists) {
					tableModel.addRow(new Object[] { a.getComplete_name() });
				}

				final JTable table = new JTable();
				table.setModel(tableModel);
				table.setDefaultRenderer(Object.class, new CenteredColumn());
				table.getTableHeader().setReorderingAllowed(false);
				table.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						try {
							dialog.dispose();
							// Table rows are added in the same order as the artists list and no
							// row sorter is installed, so the clicked row index picks the matching
							// Artist.
							Artist a = artists.get(table.rowAtPoint(e.getPoint()));
							MusicNode root = (MusicNode) MusicTab.model.getRoot();
							Enumeration<TreeNode> nodes = root.breadthFirstEnumeration();
							// Only leaves are compared, so folders never count as duplicates; two
							// artists with an empty id match only when their names are equal as
							// well.
							while (nodes.hasMoreElements()) {
								MusicNode treeNode = (MusicNode) nodes.nextElement();
								// Artists without an id are told apart by name.
								if (!treeNode.getAllowsChildren() && treeNode.getId().equals(a.getId())
										&& (a.getId().length() != 0 || treeNode.getUserObject().toString().equals(a.getComplete_name()))) {
									TreePath path = new TreePath(treeNode.getPath());
									MusicTab.musicTree.setSelectionPath(path);
									MusicTab.musicTree.scrollPathToVisible(path);
									JOptionPane.showMessageDialog(null, "Artist Already Existing");
									return;
								}
							}

							// Reached only when no existing leaf matched, since the matching
							// branch returns early.
							PreparedStatement statement = conn.prepareStatement("INSERT INTO Artist(id,name,folder) VALUES(?,?,?)");
							statement.setString(1, a.getId());
							statement.setString(2, a.getComplete_name());
							statement.setString(3, artistFolder == null ? "" : artistFolder);
							statement.executeUpdate();
							statement.close();

							MusicNode node = new MusicNode(a.getComplete_name());
							// This id is what the duplicate check compares on later clicks.
							node.setId(a.getId());
							node.setAllowsChildren(false);
							MusicTab.model.insertNodeInto(node, root, root.getChildCount());
							TreePath path = new TreePath(node.getPath());
							MusicTab.musicTree.setSelectionPath(path);
							MusicTab.musicTree.scrollPathToVisible(path);
							// Saving right after the insert keeps music.dat in step with the
							// Artist table.
							FeedManager.saveFeeds(MusicTab.model, "music.dat");
						} catch (Exception exc) {
							exc.printStackTrace();
							JOptionPane.showMessageDialog(null, exc.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				dialog.add(new JScrollPane(table));
				dialog.setVisible(true);
				conn.close();
			} finally {
				// The cursor is restored even when the Last.fm search or the dialog setup throws.
				UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
}
