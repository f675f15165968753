/*
 * Builds the feeds sidebar tab on its own thread: run loads the feed tree model from "reg.dat" (or
 * starts a bare "Feeds" root), wires the draggable tree, the add-feed address bar and the search
 * box, and adds the panel to the shared tabbed bar. AddAction checks a typed address with
 * FeedReader, rejects duplicate addresses and names, inserts a feed leaf and saves. SearchAction
 * fills feeds_found, which the down button then cycles through using counter. TreePopupListener
 * builds the tree's context menu; its remove, add-folder, sort and delete-all actions write the
 * model back to "reg.dat".
 */
package rss;

import Objects.Feed;
import Objects.FeedNode;
import Objects.NodePath;

import TorlaLia.RSSTree;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import listeners.CopyPastePopupListener;

import utilities.FeedManager;
import utilities.SearchNode;
import utilities.Sorter;
import utilities.TreeUtils;

/**
 * The Class RSSTab is responsible for feeds bar way containing tree.
 * 
 */
public class RSSTab extends Thread {

	/** The tree. */
	public static JTree tree = new JTree();

	/** The model. */
	public static DefaultTreeModel model = null;

	/** The feeds_found. */
	private ArrayList<NodePath> feeds_found = new ArrayList<NodePath>();

	/**
	 * Search box; after a search its text is replaced by the query plus the result count.
	 */
	private final JTextField jtf = new JTextField();

	/** The counter. */
	private int counter = 1;

	/** The tree scroll pane. */
	JScrollPane treeScrollPane;

	/** The tree drag. */
	RSSTree treeDrag = new RSSTree();

	/**
	 * Steps through search matches; it is enabled only when a search finds more than one.
	 */
	private final JButton down = new JButton(new ImageIcon(getClass().getResource("/images/down.png")));

	/** The url_bar. */
	public static JTextField url_bar = new JTextField();

	/** The bar panel. */
	final JPanel barPanel = new JPanel(new BorderLayout());

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		try {
			// A null result is treated as no saved feeds, and a new tree with a single root is
			// built instead.
			model = FeedManager.loadFeeds("reg.dat");

			/** non-existing file, create new TreeModel **/
			if (model == null) {
				model = new DefaultTreeModel(new FeedNode("Feeds"));
			}
			// With this flag the model decides leaf or folder by getAllowsChildren, not by child
			// count, so an empty folder still shows as a folder and feeds (which disallow
			// children) show as leaves.
			model.setAsksAllowsChildren(true);
			treeDrag.setModel(model);
			// The displayed tree is the one owned by RSSTree, so every listener added below goes
			// on that instance, replacing the static placeholder.
			tree = treeDrag.getTree();
			tree.addMouseListener(new LeggiAction());
			tree.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent ke) {
					// Holding Control clears LeggiAction.leggiok and releasing it sets it again,
					// so the flag tracks whether Control is down.
					if (ke.getKeyCode() == KeyEvent.VK_CONTROL) {
						LeggiAction.leggiok = false;
					}
				}

				public void keyReleased(KeyEvent ke) {
					if (ke.getKeyCode() == KeyEvent.VK_CONTROL) {
						LeggiAction.leggiok = true;
					}
				}
			});
			JButton addfeed = new JButton(new ImageIcon(getClass().getResource("/images/addfeed.png")));
			addfeed.setPreferredSize(new Dimension(24, 24));
			addfeed.setToolTipText("Add new feed");
			addfeed.addActionListener(new AddAction());
			addfeed.setFocusPainted(false);

			// A tab built again gets a new field, so the listeners below are added once per field.
			url_bar = new JTextField();
			url_bar.setPreferredSize(new Dimension(200, 25));
			url_bar.addMouseListener(new CopyPastePopupListener(url_bar));
			url_bar.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent ke) {
					if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
						// Enter runs the same add flow as the button; passing null is harmless
						// because AddAction never reads its event.
						AddAction aA = new AddAction();
						aA.actionPerformed(null);
					}
				}
			});

			tree.addMouseListener(new TreePopupListener());
			// Reopens the rows that were expanded last time, as recorded in the "ExpStateFeed"
			// preference.
			TreeUtils.restoreExpanstionState(tree, 0, UI.node.get("ExpStateFeed", ""));
			barPanel.setMaximumSize(new Dimension(UI.WIDTH / 2, Short.MAX_VALUE));
			treeScrollPane = treeDrag.getContent();
			barPanel.add(treeScrollPane, BorderLayout.CENTER);
			// The "Feeds" tooltip is how AddAction finds this tab again to bring it to the front.
			UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/images/feedy.png")), barPanel, "Feeds");
			JPanel pse = new JPanel();
			Box searchPanel = Box.createHorizontalBox();
			searchPanel.setMinimumSize(new Dimension(1, 1));
			jtf.setPreferredSize(new Dimension(120, 24));
			jtf.setMaximumSize(new Dimension(120, 24));
			jtf.setMinimumSize(new Dimension(1, 1));
			jtf.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent ke) {
					if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
						SearchAction sA = new SearchAction();
						sA.actionPerformed(null);
					}
				}
			});

			jtf.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					// A double click clears the "query: N results" text and disables down, since
					// the old matches no longer match the box.
					if (e.getClickCount() == 2) {
						jtf.setText(null);
						down.setEnabled(false);
					}
				}
			});

			down.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {

					// One match leaves nothing to step to; zero cannot reach here because down
					// stays disabled below two matches. With three matches the clicks select 1, 2,
					// then counter wraps to 0, then 1 again.
					if (feeds_found.size() != 1) {
						tree.setSelectionPath((feeds_found.get(counter)).getPath());
						tree.scrollPathToVisible((feeds_found.get(counter)).getPath());
						model.reload((feeds_found.get(counter)).getNode());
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
			JButton lente = new JButton(new ImageIcon(getClass().getResource("/images/lens.png")));
			lente.addActionListener(new SearchAction());
			lente.setPreferredSize(new Dimension(24, 24));

			pse.add(searchPanel);
			searchPanel.add(jtf);
			searchPanel.add(Box.createHorizontalStrut(10));
			searchPanel.add(lente);
			searchPanel.add(Box.createHorizontalStrut(10));
			searchPanel.add(down);
			Box bb = Box.createHorizontalBox();
			bb.add(addfeed);
			bb.add(url_bar);

			// Disabled until a search finds more than one match.
			down.setEnabled(false);
			JPanel SouthPanel = new JPanel(new BorderLayout());
			SouthPanel.add(pse, BorderLayout.CENTER);
			barPanel.add(SouthPanel, BorderLayout.SOUTH);
			barPanel.add(bb, BorderLayout.NORTH);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the feed whose address is in the url bar to the tree, after checking
	 * that it is a valid feed and not already present.
	 * 
	 */
	private class AddAction implements ActionListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		public void actionPerformed(ActionEvent event) {
			// Set by any failed check; the naming step only runs while it is still false.
			boolean error = false;
			Feed rss1 = null;
			try {
				FeedReader fr = new FeedReader();
				String indirizzo = url_bar.getText();
				/** empty address is not valid **/
				if (!indirizzo.equals("")) {
					try {
						if (!indirizzo.startsWith("http://") && !indirizzo.startsWith("https://")) {
							indirizzo = "http://" + indirizzo;
						}
						/** parse the rss feed **/
						rss1 = fr.read(new URL(indirizzo), false, false);

						// A feed with no items is thrown as an exception so it ends in the same
						// "Not a valid rss feed" message as a parse failure.
						if (rss1.getRaccolta().size() != 0) {
							FeedNode nodo = (FeedNode) model.getRoot();
							/** check if the link has been already added **/
							boolean exists = false;
							for (Enumeration<?> e = nodo.breadthFirstEnumeration(); e.hasMoreElements();) {
								FeedNode node = (FeedNode) e.nextElement();
								// Only feed nodes carry an address, so folders (which allow
								// children) and the root are skipped.
								if (!node.getAllowsChildren() && !node.isRoot()) {
									if (indirizzo.equals(node.getAddress().toString())) {
										TreePath path = new TreePath(node.getPath());
										tree.setSelectionPath(path);
										tree.scrollPathToVisible(path);
										// Brings the Feeds tab to the front so the already-present
										// feed selected above is visible.
										for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
											if (UI.tabbedBar.getToolTipTextAt(i).equals("Feeds")) {
												UI.tabbedBar.setSelectedIndex(i);
												break;
											}
										}
										exists = true;
										break;

									}
								}
							}
							if (exists) {
								JOptionPane.showMessageDialog(null, "Feed Already Existing");
								error = true;
							}
						} else {
							throw new Exception();
						}
					} catch (Exception er) {
						er.printStackTrace();
						JOptionPane.showMessageDialog(null, "Not a valid rss feed", "error", JOptionPane.ERROR_MESSAGE);
						error = true;
					}
				} else {
					error = true;
					JOptionPane.showMessageDialog(null, "Not a valid address");
				}
				/*
				 * valid address not yet present in tree: let's provide a name
				 * for the feed
				 */
				if (!error) {

					// Prompts until a name is accepted; Cancel returns null, which leaves error
					// false and ends the loop without adding anything.
					do {
						error = false;

						String feed_name = JOptionPane.showInputDialog("Insert feed name", rss1.getFeed_title());

						if (feed_name != null) {
							FeedNode nodo = (FeedNode) model.getRoot();
							Enumeration<?> e = nodo.breadthFirstEnumeration();
							while (e.hasMoreElements()) {
								FeedNode node = (FeedNode) e.nextElement();
								// A name equal to that of a non-root leaf is refused and that node
								// is selected to show the clash.
								if (node.isLeaf() && !node.isRoot()) {
									if (feed_name.equals(node.getUserObject().toString())) {
										TreePath path = new TreePath(node.getPath());
										tree.setSelectionPath(path);
										tree.scrollPathToVisible(path);
										error = true;
										JOptionPane.showMessageDialog(null, "Feed name already existing, choose another one");
										break;
									}
								}
							}
							// An empty name is refused and also repeats the prompt; a duplicate
							// name skips insertion because error is already true.
							if (!feed_name.equals("")) {
								if (!error) {
									FeedNode new_node = new FeedNode(feed_name);

									new_node.setAddress(new URL(indirizzo));

									new_node.setAllowsChildren(false);

									// The new feed goes into the selected folder, into the parent
									// of a selected feed, or into the root when nothing is
									// selected.
									FeedNode selectedNode = (FeedNode) tree.getLastSelectedPathComponent();

									/* no selezione */
									if (selectedNode == null) {
										selectedNode = (FeedNode) model.getRoot();

									} /* seleziona l'ultimo nodo nel livello */
									else {
										if (selectedNode.getAllowsChildren()) {
										} else {
											selectedNode = (FeedNode) selectedNode.getParent();
										}
									}
									// Appending at the child count puts the feed last, and
									// insertNodeInto notifies the tree so it redraws.
									model.insertNodeInto(new_node, selectedNode, selectedNode.getChildCount());
									TreePath path = new TreePath(model.getPathToRoot(new_node));
									tree.scrollPathToVisible(path);
									tree.setSelectionPath(path);
									// Saved right away, so the file matches the tree after each
									// add.
									FeedManager.saveFeeds(model, "reg.dat");
									url_bar.setText(null);
									for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
										if (UI.tabbedBar.getToolTipTextAt(i).equals("Feeds")) {
											UI.tabbedBar.setSelectedIndex(i);
											break;
										}
									}

								}
							} else {
								error = true;
								JOptionPane.showMessageDialog(null, "Not a valid feed name");
							}
						}
					} while (error);
				}

			} catch (Exception e) {
				// Catches failures outside the validation block, such as a failing save.
				JOptionPane.showMessageDialog(null, "Error while adding feed: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Searches the tree for the text typed in the search field and selects the
	 * first match.
	 * 
	 */
	private class SearchAction implements ActionListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		public void actionPerformed(ActionEvent event) {
			try {

				// Old matches are dropped first; if the tree is empty the list stays empty and
				// down stays disabled.
				feeds_found.removeAll(feeds_found);
				down.setEnabled(false);
				FeedNode rot = (FeedNode) model.getRoot();
				/** search if tree not empty **/
				if (rot.getChildCount() != 0) {
					String ricercato = jtf.getText();
					feeds_found = new SearchNode().checkTree(rot, ricercato);
					// Match 0 is selected just below, so stepping starts from the second match.
					counter = 1;
					// Pressing Enter again would search for this rewritten text, which is why a
					// double click clears it.
					jtf.setText(ricercato + ": " + feeds_found.size() + " results");
					if (feeds_found.size() != 0) {
						tree.setSelectionPath((feeds_found.get(0)).getPath());
						tree.scrollPathToVisible((feeds_found.get(0)).getPath());
					}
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

	/**
	 * Shows the context menu of the feeds tree.
	 * 
	 */
	private class TreePopupListener extends MouseAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(final MouseEvent e) {
			maybeShowPopup(e);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(final MouseEvent e) {
			maybeShowPopup(e);

		}

		/**
		 * Builds the popup menu for the clicked node and shows it if the event
		 * is a popup trigger.
		 * 
		 * @param e
		 *            the mouse event
		 */
		private void maybeShowPopup(final MouseEvent e) {
			final JPopupMenu popup = new JPopupMenu();
			// Clicks on empty space give no path, so no menu is built or shown.
			final TreePath tpath = tree.getPathForLocation(e.getX(), e.getY());
			if (tpath != null) {
				final JMenuItem menuItem = new JMenuItem("Remove item", new ImageIcon(getClass().getResource("/images/remove.png")));
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							// Removal acts on every selected path, not only the node under the
							// mouse.
							TreePath[] tp = tree.getSelectionPaths();
							if (tp != null) {
								String message = "Are you sure you want to delete selected item ?";
								if (tp.length > 1) {
									message = "Are you sure you want to delete selected items ?";
								}

								if (JOptionPane.showConfirmDialog(null, message) == JOptionPane.YES_OPTION) {
									for (int i = 0; i < tp.length; i++) {
										TreePath t = tp[i];
										FeedNode fn = (FeedNode) t.getLastPathComponent();
										// The root has no parent and is never removed; the file is
										// saved after each removed node.
										if (fn != null && fn.getParent() != null) {

											model.removeNodeFromParent(fn);
											FeedManager.saveFeeds(model, "reg.dat");
										}
									}
								}
							} else {
								JOptionPane.showMessageDialog(null, "No item selected");
							}
						} catch (Exception e) {
							JOptionPane.showMessageDialog(null, "Error while removing items: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				final JMenuItem menuItem1 = new JMenuItem("Edit item name", new ImageIcon(getClass().getResource("/images/edit.png")));
				menuItem1.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							TreePath tp = tree.getSelectionPath();
							if (tp != null) {
								FeedNode n = (FeedNode) tp.getLastPathComponent();
								// The node and its current name go to the cell editor listener
								// before editing starts, so the edit can be applied to that node.
								treeDrag.getCellEditorListener().setNode(n, n.getUserObject().toString());
								tree.startEditingAtPath(tp);
							} else {
								JOptionPane.showMessageDialog(null, "No item selected", "Warning", JOptionPane.INFORMATION_MESSAGE);
							}
						} catch (Exception e) {
							JOptionPane.showMessageDialog(null, "Error while editing itemss: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				final JMenuItem menuItem4 = new JMenuItem("Add folder", new ImageIcon(getClass().getResource("/images/folder.png")));
				menuItem4.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {

						String folder_name = JOptionPane.showInputDialog("Insert folder name", "New Folder");

						if (folder_name != null) {
							try {
								FeedNode folder = new FeedNode(folder_name);

								FeedNode selectedNode = (FeedNode) tree.getLastSelectedPathComponent();
								/** no selection **/
								if (selectedNode == null) {
									selectedNode = (FeedNode) model.getRoot();
								}
								// Same target rule as AddAction: a selected feed is replaced by
								// its folder, and no selection means the root.
								if (!selectedNode.getAllowsChildren()) {
									selectedNode = (FeedNode) selectedNode.getParent();
								}

								if (selectedNode.getAllowsChildren()) {
									// Allowing children keeps the new folder shown as a folder
									// while it is still empty.
									folder.setAllowsChildren(true);
									model.insertNodeInto(folder, selectedNode, selectedNode.getChildCount());
									TreeNode[] nodes = model.getPathToRoot(folder);
									TreePath path = new TreePath(nodes);
									tree.scrollPathToVisible(path);
									tree.validate();
									FeedManager.saveFeeds(model, "reg.dat");
								}
							} catch (Exception f) {
								JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				});

				final JMenuItem menuItem2 = new JMenuItem("Expand tree", new ImageIcon(getClass().getResource("/images/expand.png")));
				menuItem2.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						treeDrag.expandTree(tree);
					}
				});

				final JMenuItem menuItem3 = new JMenuItem("Collapse tree", new ImageIcon(getClass().getResource("/images/collapse.png")));
				menuItem3.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						treeDrag.collapseTree(tree);
					}
				});

				final JMenuItem order = new JMenuItem("Sort feeds by name", new ImageIcon(getClass().getResource("/images/sort.png")));
				order.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							FeedNode rt = (FeedNode) model.getRoot();
							// Sorter reorders nodes in place, so the whole tree is reloaded from
							// the root to show the new order.
							Sorter.sortTree(rt);
							model.reload(rt);
							FeedManager.saveFeeds(model, "reg.dat");

						} catch (Exception e) {
						}
					}
				});

				final JMenuItem delete_feeds = new JMenuItem("Delete all feeds", new ImageIcon(getClass().getResource("/images/delete.png")));
				delete_feeds.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							int selection = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete all feeds?");
							// Replacing the root removes every folder and feed in one step.
							if (selection == JOptionPane.OK_OPTION) {
								treeDrag.getModel().setRoot(new FeedNode("Feeds"));
								FeedManager.saveFeeds(model, "reg.dat");
							}
						} catch (Exception e) {
							JOptionPane.showMessageDialog(null, "Error while removing feeds: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
				FeedNode n = (FeedNode) (tpath.getLastPathComponent());
				// Remove and rename are offered only for non-root nodes, and "Delete all feeds"
				// only on the root.
				if (!n.isRoot()) {
					popup.add(menuItem);
					popup.add(menuItem1);
				}
				popup.add(menuItem4);
				popup.add(menuItem2);
				popup.add(menuItem3);
				popup.add(order);
				if (n.isRoot()) {
					popup.add(delete_feeds);
				}
				// The menu is built on both press and release, but only the event the platform
				// marks as a popup trigger shows it.
				if (e.isPopupTrigger()) {
					// A multiple selection is kept so Remove acts on all of it; a single selection
					// moves to the clicked node; with nothing selected the selection is left
					// empty.
					if (tree.getSelectionPaths() != null) {
						if (tree.getSelectionCount() > 1) {
							tree.setSelectionPaths(tree.getSelectionPaths());
						} else {
							tree.setSelectionPath(tpath);
						}
					}
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
	}
}
