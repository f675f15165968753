/*
 * Runs as a thread that builds the bookmarks side panel and adds it to UI.tabbedBar. The tree
 * model is loaded from fav.dat through FeedManager, or starts as an empty "Bookmarks" root, and is
 * shown through a FavouritesTree. A single left-click on a bookmark opens its address in a new
 * browser tab of UI.tabbedPane, unless Ctrl is held. The search box fills feeds_found, and the
 * down button steps through those hits. A popup menu built on each right-click removes, renames,
 * adds folders, sorts, clears, exports and imports; removing, adding, sorting and clearing save
 * the model back to fav.dat.
 */
package Objects;

import TorlaLia.BrowserIconRenderer;
import TorlaLia.FavouritesTree;
import TorlaLia.ModWebBrowser;
import TorlaLia.ResizablePanel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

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

import listeners.ExportBookmarks;
import listeners.ImportBookmarks;

import org.apache.commons.io.FileUtils;

import utilities.FeedManager;
import utilities.SearchNode;
import utilities.Sorter;
import utilities.TreeUtils;

public class FavouritesBar extends Thread {

	
	/**
	 * Static so other classes can reach the bookmarks; run() replaces it with the loaded model, so
	 * readers before that see only an empty root.
	 */
	public static DefaultTreeModel model = new DefaultTreeModel(new FeedNode("Bookmarks"));
	/**
	 * Replaced in run() by the JTree that treeDrag owns; every listener is attached to that
	 * instance.
	 */
	public static JTree tree = new JTree();
	FavouritesTree treeDrag = new FavouritesTree();
	final String datfile = "fav.dat";	
	/**
	 * Enabled only after a search that finds more than one hit.
	 */
	private final JButton down = new JButton(new ImageIcon(getClass().getResource("/images/down.png")));	
	/**
	 * Hits of the last search, in the order SearchNode.checkTree returns them.
	 */
	private ArrayList<NodePath> feeds_found = new ArrayList<NodePath>(); 
	/**
	 * Index of the hit the down button selects next; it starts at 1 because the search itself
	 * already selects hit 0.
	 */
	private int counter = 1;	
	private final JTextField jtf = new JTextField();
	/**
	 * False while Ctrl is held, so a click only selects a row instead of opening it.
	 */
	boolean leggiok = true;
	

public void run(){
		
		try{		
				
		JPanel barPanel = new JPanel(new BorderLayout());
		// A null result means nothing could be loaded. asksAllowsChildren makes the model treat
		// nodes without allowsChildren as leaves, so empty folders still show as folders.
		model = FeedManager.loadFeeds(datfile);				
		if(model == null){ model = new DefaultTreeModel(new FeedNode("Bookmarks")); model.setAsksAllowsChildren(true); }						
		treeDrag.setModel(model);
		JScrollPane treeScrollPane = treeDrag.getContent();					
		tree = treeDrag.getTree();
		tree.setCellRenderer(new BrowserIconRenderer());
		tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                
            	URL url = null;
            	
            	try{
            		
            		// Returning here leaves the JTree's own selection handling in place, which
            		// lets Ctrl-click build a multiple selection.
            		if(!leggiok) return;
            		
            	  TreePath path = tree.getPathForLocation(event.getX(), event.getY());                                                        
                  // A click on empty space clears the selection and opens nothing.
                  if (path == null) {
                      tree.setSelectionPath(null);
                      return;
                  }
            		
            	FeedNode selectedNode = (FeedNode) path.getLastPathComponent();
                	                
                // Only nodes that may not have children are bookmarks; clicks on folders and the
                // root are ignored here.
                if (!selectedNode.getAllowsChildren()){
                	
                if(event.getClickCount() == 1 && event.getButton() == MouseEvent.BUTTON1) { 
                	// A bookmark with no address makes url.toString() throw, and the catch below
                	// reports it as a page-loading error.
                	url = selectedNode.getAddress();   
                	                	    
                    ModWebBrowser webBrowser = new ModWebBrowser(1);
                	webBrowser.setMenuBarVisible(false);                    	
                	// The "address_bar" preference drives both the location bar and the button
                	// bar.
                	webBrowser.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
                	webBrowser.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
                	webBrowser.setStatusBarVisible(UI.node.getBoolean("status_bar", true));
                	UI.tabbedPane.addTab("BROWSER", new ImageIcon(getClass().getResource("/images/browser2.png")), new ResizablePanel(webBrowser));                        
           	   		webBrowser.navigate(url.toString());         
           	   		// The new tab was appended, so its index is getTabCount() - 1.
           	   		UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
                                         
                }        
                }
            	}
            	catch(Exception e){JOptionPane.showMessageDialog(null, "Error while loading page: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
            	
            	}
            });
		
		// While Ctrl is held, clicks select items without opening them
		tree.addKeyListener(new KeyAdapter() { 
            public void keyPressed(KeyEvent ke) { 
            if(ke.getKeyCode() == KeyEvent.VK_CONTROL) leggiok = false;               
            }
            
            public void keyReleased(KeyEvent ke){
            	if(ke.getKeyCode() == KeyEvent.VK_CONTROL) leggiok = true;    
            }
            });
		
		// Added as a second mouse listener; it handles only press and release, not clicks.
		tree.addMouseListener(new TreePopupListener());																				
		// The saved expansion state is read from the "ExpStateBrowser" preference, with an empty
		// string as default.
		String exp = UI.node.get("ExpStateBrowser", "");							
		TreeUtils.restoreExpanstionState(tree, 0, exp);		
		barPanel.add(treeScrollPane, BorderLayout.CENTER); 		
		JPanel pse = new JPanel();		
		Box searchPanel = Box.createHorizontalBox();
		searchPanel.setMinimumSize(new Dimension(1,1));
		jtf.setPreferredSize(new Dimension(120,24)); jtf.setMaximumSize(new Dimension(120,24)); 
		jtf.setMinimumSize(new Dimension(1,1));
		// Enter runs the same search as the lens button.
		jtf.addKeyListener(new KeyAdapter(){public void keyPressed(KeyEvent ke){ if(ke.getKeyCode() == KeyEvent.VK_ENTER ){ SearchAction sa = new SearchAction(); sa.actionPerformed(null); }}});
		jtf.addMouseListener(new MouseAdapter() {
	          // A double-click clears the search text and disables stepping through the old hits.
	          public void mouseClicked(MouseEvent e) {if(e.getClickCount() == 2){ jtf.setText(null); down.setEnabled(false); }}
	      });	
		down.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent event){					
				// With one hit or none, the button does nothing. Example with 3 hits: the search
				// selects hit 0 and sets counter to 1; presses then select 1, 2, 0, 1…, because
				// counter wraps to 0 after reaching size - 1.
				if(feeds_found.size() > 1){
					tree.setSelectionPath(feeds_found.get(counter).getPath());
     				tree.scrollPathToVisible(feeds_found.get(counter).getPath());				
     				// Reloads only the subtree of the selected hit.
     				model.reload(feeds_found.get(counter).getNode());
     				if(counter == feeds_found.size()-1) counter = 0;
     				else
     					counter++;						
				}
				
			}
	    });				
		down.setPreferredSize(new Dimension(20,20)); down.setMaximumSize(new Dimension(20,20));		
		JButton lente = new JButton(new ImageIcon(getClass().getResource("/images/lens.png")));
		lente.addActionListener(new SearchAction());
		lente.setPreferredSize(new Dimension(24,24));		
		pse.add(searchPanel); searchPanel.add(jtf); searchPanel.add(Box.createHorizontalStrut(10));
		searchPanel.add(lente); searchPanel.add(Box.createHorizontalStrut(10)); searchPanel.add(down);			
		down.setEnabled(false);		
		barPanel.add(pse, BorderLayout.SOUTH);		
		// The tab has an empty title and shows "Bookmarks" as its tooltip.
		UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/images/fav.png")), barPanel, "Bookmarks");		

			
		}
	catch(Exception e){
		
		    // Any failure during setup lands here, and the panel may then never be added.
		    JOptionPane.showMessageDialog(null, "Error " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		
		}

	}

	private class SearchAction implements ActionListener{
		
		public void actionPerformed(ActionEvent event){
			
			try {
												
			    // Clears the old hits; when the root has no children, the list stays empty and the
			    // text field is left as typed.
			    feeds_found.removeAll(feeds_found);
				FeedNode rot = (FeedNode)model.getRoot();
				if(rot.getChildCount() != 0) {
					String ricercato = jtf.getText();
					SearchNode sn = new SearchNode();				
					feeds_found = sn.checkTree(rot, ricercato);			
					counter = 1;
					// The search term in the field is replaced by a summary, e.g. "news: 3
					// results".
					jtf.setText(ricercato + ": "+feeds_found.size() + " results");
					if(feeds_found.size() != 0){	
						tree.setSelectionPath(feeds_found.get(0).getPath());
						tree.scrollPathToVisible(feeds_found.get(0).getPath());				
					}
					// Disabled first, then enabled only for more than one hit, to match the
					// wrap-around stepping of the down button.
					down.setEnabled(false);
					if(feeds_found.size() > 1) down.setEnabled(true);
				}		
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(null, "Search error: "+e.getMessage());
				}
			
		}
		
	  
	}
	

	private class TreePopupListener extends MouseAdapter {
		
		/**
		 * Both press and release are checked because the popup trigger comes on different events
		 * on different platforms.
		 */
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}
		
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}
		
		/**
		 * A new menu is built for each event, so the export and import listeners always receive
		 * the current static model. Nothing happens when the pointer is not over a row.
		 */
		private void maybeShowPopup(final MouseEvent e) {
			
			JPopupMenu popup = new JPopupMenu();
			TreePath tpath = tree.getPathForLocation(e.getX(), e.getY());
			if(tpath != null){			
		    JMenuItem menuItem = new JMenuItem("Remove item", new ImageIcon(getClass().getResource("/images/remove.png")));
		    menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event){
					try{
					// Acts on every selected path, not only the clicked row. The root is skipped
					// because it has no parent, and the file is saved after each removal.
					TreePath[] tp = tree.getSelectionPaths();					
					if(tp != null){
						String message = "Are you sure you want to delete selected item ?";
						if(tp.length > 1) message = "Are you sure you want to delete selected items ?";						
					   // showConfirmDialog returns YES_OPTION on agreement, which has the same
					   // value as OK_OPTION.
					   if(JOptionPane.showConfirmDialog(null, message) == JOptionPane.OK_OPTION){ 
						   for(int i = 0; i < tp.length; i++){
							   TreePath t = tp[i];
							   FeedNode fn = (FeedNode) t.getLastPathComponent();							   
							   if(fn != null){								  
							    if(fn.getParent() != null){		    	    
							    	
							    	model.removeNodeFromParent (fn);						    									            
							    	FeedManager.saveFeeds(model, datfile);									         
										           
						           }
						      					    
							  }
						   }
						}				
					}else{ JOptionPane.showMessageDialog(null,"No item selected"); }
				}catch(Exception e) {JOptionPane.showMessageDialog(null, "Error while removing items: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
					 
				}
			});
		    
		    JMenuItem menuItem1 = new JMenuItem("Edit item name", new ImageIcon(getClass().getResource("/images/edit.png")));
		    menuItem1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event){
				   try{	
					  
					  TreePath tp = tree.getSelectionPath();
					  if(tp != null) {						  
						  FeedNode n = (FeedNode) tp.getLastPathComponent();
					      // The cell editor listener receives the node and its current name before
					      // editing starts on that path.
					      treeDrag.getCellEditorListener().setNode(n, n.getUserObject().toString());
					      tree.startEditingAtPath(tp);							 
					  }else
						  JOptionPane.showMessageDialog(null, "No item selected", "Warning", JOptionPane.INFORMATION_MESSAGE);
				   }
				   catch(Exception e){
					   JOptionPane.showMessageDialog(null, "Error while editing feeds: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				   }
				   
				}
					});
		    
		    
		    JMenuItem menuItem4 = new JMenuItem("AddFolder", new ImageIcon(getClass().getResource("/images/folder.png")));
		    menuItem4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event){
				   // Cancelling the dialog returns null, and no folder is added.
				   String folder_name = JOptionPane.showInputDialog("Insert folder name", "New Folder");
				   if(folder_name != null){
					   try{
                     FeedNode folder = new FeedNode(folder_name);
                     FeedNode selectedNode = (FeedNode) tree.getLastSelectedPathComponent();
                     // With no selection the folder goes under the root. A selected bookmark
                     // redirects to its parent, and the folder is appended as that node's last
                     // child.
                     if(selectedNode == null) selectedNode = (FeedNode) model.getRoot();
                        if(!selectedNode.getAllowsChildren()) selectedNode = (FeedNode)selectedNode.getParent();                       
                          if(selectedNode.getAllowsChildren()){
                          folder.setAllowsChildren(true);
                          model.insertNodeInto(folder, selectedNode, selectedNode.getChildCount());
                          TreeNode[] nodes = model.getPathToRoot(folder);
                          TreePath path = new TreePath(nodes);
                          tree.scrollPathToVisible(path);
                          tree.validate(); 
                          FeedManager.saveFeeds(model, datfile);
                          }
                     }catch(Exception f){ JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE );}
					   }	
				}
					});
		    
		    
		    
		    JMenuItem menuItem2 = new JMenuItem("Expand tree", new ImageIcon(getClass().getResource("/images/expand.png")));
		    menuItem2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event){
					treeDrag.expandTree(tree);				
				}
					});
		    
		    JMenuItem menuItem3 = new JMenuItem("Collapse tree", new ImageIcon(getClass().getResource("/images/collapse.png")));
		    menuItem3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event){
					treeDrag.collapseTree(tree);
				}
					});
		    
		    
		    JMenuItem order = new JMenuItem("Sort items by name", new ImageIcon(getClass().getResource("/images/sort.png")));
	        order.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event){
			   try{					   
				   FeedNode rt = (FeedNode)model.getRoot();			   				  
				   Sorter.sortTree(rt);
				   // Reloading the root makes the view show the new child order before the model
				   // is saved.
				   model.reload(rt);
				   FeedManager.saveFeeds(model, datfile);				   
			   }catch(Exception e){JOptionPane.showMessageDialog(null, "Error while sorting items: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}				   
			}
				});
	        
	        
	        JMenuItem delete_feeds = new JMenuItem("Delete all items", new ImageIcon(getClass().getResource("/images/delete.png")));
	        delete_feeds.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event){
			   try{					   			  
				   int selection = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete all items?");
				   if(selection == JOptionPane.OK_OPTION){				
				   // Sets a new empty root on the model held by treeDrag, saves the static model,
				   // then deletes and recreates the BrowserIcons folder under the user's home
				   // directory.
				   treeDrag.getModel().setRoot(new FeedNode("Bookmarks"));
				   FeedManager.saveFeeds(model, datfile);
				   File iconFolder = new File(System.getProperty("user.home") +"/FeedTurtle/BrowserIcons/");
				   FileUtils.deleteDirectory(iconFolder);
				   iconFolder.mkdir();
				   } 				  				    
			   }catch(Exception e){JOptionPane.showMessageDialog(null , "Error while removing feeds: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}				   
			}
				});
	        
	        
	      JMenuItem favexp = new JMenuItem("Export bookmarks", new ImageIcon(getClass().getResource("/images/export.png")));
		  ExportBookmarks eb = new ExportBookmarks(model);
		   favexp.addActionListener(eb);
		   
		 JMenuItem favimp = new JMenuItem("Import bookmarks", new ImageIcon(getClass().getResource("/images/import.png")));
	 	 ImportBookmarks ib = new ImportBookmarks(model);	 
	 	 favimp.addActionListener(ib);
		    
			FeedNode n = (FeedNode) tpath.getLastPathComponent();
			
				// Remove and rename are offered only for non-root rows. Sort, delete-all, export
				// and import are offered only on the root.
				if(!n.isRoot()){
					popup.add(menuItem);
					popup.add(menuItem1);
				}	
				
				popup.add(menuItem4);
				popup.add(menuItem2);
			 	popup.add(menuItem3);
				if(n.isRoot()){ popup.add(order); popup.add(delete_feeds); popup.add(favexp); popup.add(favimp); }
		 
		    if (e.isPopupTrigger()){
			   // With several rows selected, the selection is kept. With one row selected, the
			   // clicked row replaces it. With none selected, nothing is selected, so "Remove
			   // item" then reports "No item selected".
			   if(tree.getSelectionPaths() != null) {
				   if(tree.getSelectionCount() > 1) {
					   tree.setSelectionPaths(tree.getSelectionPaths());
					   }
				   else tree.setSelectionPath(tpath); 
			   }
			 popup.show(e.getComponent(), e.getX(), e.getY());
		    }
		}
		}
	
	
	}
}
