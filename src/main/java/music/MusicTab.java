/*
 * Builds the music tab. It opens a SQLite connection to music.db and makes sure the music folder
 * and the Artist table exist. It then loads the artist tree from music.dat and wires up that tree:
 * click-to-load, right-click menus, a text search with a step button, and an embedded media player
 * chosen by operating system. The tree model and tree are static fields, so the static play method
 * and other classes reach the current instances. Leaf nodes are artists whose id keys database
 * rows and MusicXML folders, while nodes that allow children are folders. The menu actions that
 * change the tree write it back to music.dat through FeedManager.saveFeeds.
 */
package music;

import Objects.NodePath;

import TorlaLia.MyJTree;

import chrriis.dj.nativeswing.swtimpl.components.JVLCPlayer;
import chrriis.dj.nativeswing.swtimpl.components.win32.JWMediaPlayer;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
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
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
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


public class MusicTab {
	
	/**
	 * Replaced in run by the model loaded from music.dat. The listeners read this static field
	 * when an event fires, so they always act on whichever model is current at that moment.
	 */
	public static DefaultTreeModel model=new DefaultTreeModel(new MusicNode("Music")); //we set an empty model
	/**
	 * Cleared while Control is held on the tree, so a Ctrl+click extends the multiple selection
	 * without loading the clicked artist.
	 */
	boolean loadok=true;
	/**
	 * Replaced in run by a fresh tree that gets the loaded model and all listeners.
	 */
	public static MyJTree musicTree=new MyJTree(5);
	/**
	 * Opened in run and used by the delete actions; "Delete all artists" closes it and stores a
	 * new connection here.
	 */
	Connection conn=null;
	
	/**
	 * Index into nodes_found of the next hit the down button shows. Each search resets it to 1
	 * because the search itself already selects hit 0.
	 */
	private int counter=1; //used to search

	private ArrayList<NodePath> nodes_found=new ArrayList<NodePath>(); //used to search
	/**
	 * Search input; after a search its text is overwritten with the searched text plus the result
	 * count.
	 */
	final JTextField jtf=new JTextField();
	/**
	 * Steps through the search hits; it is enabled only when a search found more than one.
	 */
	private final JButton down=new JButton(new ImageIcon(getClass().getResource("/images/down.png")));
	/**
	 * Columns are declared without types, which SQLite accepts; IF NOT EXISTS makes running it
	 * again a no-op.
	 */
	final String tableCreation="create table IF NOT EXISTS Artist(id ,name,folder)";

	static final String fields="id,name,folder";
	/**
	 * Exactly one of player and player2 is created in run, depending on the operating system, and
	 * play uses the same test to pick it.
	 */
	public static JWMediaPlayer player;
	public static JVLCPlayer player2;
	
    /**
     * Builds the whole tab and adds it to UI.tabbedBar. Any exception that escapes aborts the
     * build and shows an error dialog, so no tab is added.
     */
    public void run(){
    	try{
    	conn=DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"/music.db");
    	
    	//Creating music folder
    	try{
    		// Folder from the MusicPath preference, defaulting to Music under the user's home;
    		// mkdir creates only the last level, and any failure is ignored.
    		File movieFolder=new File(UI.node.get("MusicPath", System.getProperty("user.home")+"/Music"));
    		if(!movieFolder.exists()){
    			movieFolder.mkdir();
    		}
    	}catch(Exception e1){}
    	
    	PreparedStatement stat=null;
    	try {
			// Acts as a probe: preparing the SELECT fails when the Artist table is missing, and
			// the catch then creates it.
			stat=conn.prepareStatement("SELECT * FROM Artist");
			stat.close();
		} catch (Exception e1) {
			stat=conn.prepareStatement(tableCreation);
			stat.executeUpdate();
			stat.close();
		}

    	model=FeedManager.loadFeeds("music.dat");
    	if(model==null){ //if there's no music.dat file yet
    		model=new DefaultTreeModel(new MusicNode("Music"));
    	}
    	
    	// Makes the model judge leaves by getAllowsChildren instead of by child count, so an empty
    	// folder still shows as a folder and an artist never does.
    	model.setAsksAllowsChildren(true);
    	// A tab built again gets a new tree, so the listeners below are added once per tree.
    	musicTree=new MyJTree(5);
    	musicTree.setModel(model);
    	
    	musicTree.setDragEnabled(true);
    	musicTree.setDropMode(DropMode.ON_OR_INSERT);
    	musicTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    	musicTree.setEditable(false);
    	musicTree.setShowsRootHandles(false);
    	// Drag and drop inside the tree goes through this handler, which is given the same model
    	// and music.dat file name.
    	musicTree.setTransferHandler(new TorlaLia.TreeTransferHandler(model,"music.dat"));

    	musicTree.setShowsRootHandles(false);
    	musicTree.setCellRenderer(new MusicIconRenderer());
    	musicTree.addMouseListener(new TreePopupListenerMovies());
    	
    	NimRODTheme nt=(NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
    	musicTree.setFont(new Font(nt.getSubTextFont().getFamily(), Font.PLAIN, 14));
    	musicTree.setRowHeight(52);
    	// Tracks only the Control key: pressing it disables loading and releasing it enables
    	// loading again.
    	musicTree.addKeyListener(new KeyAdapter() {
    		  public void keyPressed(KeyEvent ke){
    		    if (ke.getKeyCode()==KeyEvent.VK_CONTROL)                
    		        loadok=false;
    		  }
    		  
    		  public void keyReleased(KeyEvent ke){
    		    if (ke.getKeyCode()==KeyEvent.VK_CONTROL)        
    		        loadok=true;
    		  }
    		});
   	
    	musicTree.addMouseListener(new MouseAdapter() {
 		    public void mouseClicked(MouseEvent event) {
 		    	// A click on empty space clears the selection; the checks below then skip because
 		    	// path is null.
 		    	TreePath path=musicTree.getPathForLocation(event.getX(), event.getY());
 		    	if(path==null)
 		    		musicTree.setSelectionPath(null);
 		        // Only a single left click on an artist leaf loads it; folders, the root and
 		        // Ctrl+clicks are ignored.
 		        if ((event.getClickCount() == 1)&&(event.getButton()==MouseEvent.BUTTON1)&&(path!=null)) { 
 		        	MusicNode selectedNode=(MusicNode) path.getLastPathComponent();
 		        	if((!selectedNode.isRoot())&&(!selectedNode.getAllowsChildren())&&(loadok)){
 		        		String mov_id=selectedNode.getId();
 		        		// Built from the node's id and display name; run is called directly, so
 		        		// the loading happens synchronously on the event thread.
 		        		MusicLoading st=new MusicLoading(mov_id,selectedNode.getUserObject().toString());
 		        		st.run();
 		        	}
 		        } 
 		    } 
    	});
    	
    	// Same preference key the folder-icon action writes before reloading, so expanded folders
    	// survive both a restart and a reload.
    	String exp=UI.node.get("ExpStateMusic", "");
    	TreeUtils.restoreExpanstionState(musicTree, 0, exp);
    	
    	// Shared fixed 38x28 size, set as preferred, minimum and maximum so the layout cannot
    	// stretch the two buttons.
    	Dimension dim=new Dimension(38,28);
    	final Box vb=Box.createVerticalBox();
    	
    	JPanel buttonPanel=new JPanel();
    	JButton addmovie=new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/addMusic.png")));
    	addmovie.setToolTipText("Add new Artist");
        addmovie.setPreferredSize(dim);
    	addmovie.setMaximumSize(dim);
    	addmovie.setMinimumSize(dim);
    	addmovie.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event){
				try{
					// The entered name goes to addArtist with the other two arguments null; any
					// exception from it is printed and shown in a dialog.
					String artist_name=JOptionPane.showInputDialog("Insert artist name");
					MusicAdding ma=new MusicAdding();
					ma.addArtist(artist_name, null,null);
				}catch(Exception e){
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
    		}
        });
    	
    	JButton options=new JButton(new ImageIcon(getClass().getResource("/TV/settings.png")));
    	options.setToolTipText("Music Settings");
    	options.setPreferredSize(dim);
    	options.setMaximumSize(dim);
    	options.setMinimumSize(dim);
    	// MusicSettings serves as the listener itself.
    	options.addActionListener(new MusicSettings());
    	
    	buttonPanel.add(addmovie);
    	buttonPanel.add(new JLabel("  "));
    	buttonPanel.add(options);
    	
    	jtf.setPreferredSize(new Dimension(125,24));
	  	jtf.setMaximumSize(new Dimension(125,24));	  		
	  	// Enter in the field runs the same search as the lens button, passing a null event since
	  	// SearchAction does not read it.
	  	jtf.addKeyListener(new KeyAdapter() {
    		  public void keyPressed(KeyEvent ke){
    		    if (ke.getKeyCode()==KeyEvent.VK_ENTER){   
    		    	SearchAction sa=new SearchAction();
    	        	  sa.actionPerformed(null); 
    		    }
    		  }
	  	});
    	
    	jtf.addMouseListener(new MouseAdapter() {
 		    public void mouseClicked(MouseEvent e) {
 		        // Double-clicking empties the field and disables stepping; the previous hits stay
 		        // in nodes_found until the next search.
 		        if (e.getClickCount() == 2) { 
 		        	jtf.setText(null);
 		        	down.setEnabled(false);
 		        } 
 		    } 
    	});
    	
    	down.addActionListener(new ActionListener(){
    		  public void actionPerformed(ActionEvent event){
    			  // Steps only when there is more than one hit. With 3 hits the search selects hit
    			  // 0 and leaves counter at 1; clicks then show hit 1, hit 2 (counter wraps to 0),
    			  // hit 0, hit 1, and so on.
    			  if(nodes_found.size()!=1){
    				  musicTree.setSelectionPath(nodes_found.get(counter).getPath());
    				  musicTree.scrollPathToVisible(nodes_found.get(counter).getPath());
    				  
    				  // Redisplays the subtree of the hit after it has been selected and scrolled
    				  // to.
    				  model.reload(nodes_found.get(counter).getNode());
    				  
    				  // Wraps back to the first hit after the last one has been shown.
    				  if(counter==nodes_found.size()-1)
  						counter=0;
    				  else
    					  counter++;
    	          }
    			  
    		  }
    	});
    	down.setPreferredSize(new Dimension(20,20));
    	down.setMaximumSize(new Dimension(20,20));
    	down.setMinimumSize(new Dimension(20,20));
    	down.setEnabled(false);
    	
    	JButton lente=new JButton(new ImageIcon(getClass().getResource("/images/lens.png")));
    	lente.addActionListener(new SearchAction());
    	lente.setPreferredSize(new Dimension(24,24));
    	lente.setMaximumSize(new Dimension(24,24));
    	lente.setMinimumSize(new Dimension(24,24));
    	
    	JPanel pse=new JPanel();
    	final Box searchPanel=Box.createHorizontalBox();
    	searchPanel.setMinimumSize(new Dimension(1,1));
    	pse.add(searchPanel);
    	searchPanel.add(jtf);
    	searchPanel.add(Box.createHorizontalStrut(10));
    	searchPanel.add(lente);
    	searchPanel.add(Box.createHorizontalStrut(10));
    	searchPanel.add(down);
    	
    	// Runs only after run has returned, so the strut, search box and buttons are already in
    	// vb, and the player is appended below them at the bottom of the box.
    	SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run(){
				// Any system whose name is neither "Linux" nor starts with "Mac OS" gets the
				// Windows Media Player component; all others get the VLC component.
				if((!System.getProperty("os.name").equals("Linux"))&&(!System.getProperty("os.name").startsWith("Mac OS"))){
			    	 player=new JWMediaPlayer(JWMediaPlayer.destroyOnFinalization());
			    	 player.setPreferredSize(new Dimension(100,63));
			    	 vb.add(player);
				}else{
					player2=new JVLCPlayer();
					player2.setPreferredSize(new Dimension(100,63));
			    	vb.add(player2);
				}
    		}
        });
    	
    	vb.add(Box.createVerticalStrut(10));
    	vb.add(searchPanel);
    	vb.add(Box.createVerticalStrut(5));
    	vb.add(buttonPanel);
    	vb.add(Box.createVerticalStrut(5));
    	
    	JPanel mainPanel=new JPanel(new BorderLayout());
    	mainPanel.add(new JScrollPane(musicTree),BorderLayout.CENTER);
    	mainPanel.add(vb,BorderLayout.SOUTH);
    	
   	  	// Adds the tab with an empty title, the music icon and the tooltip "Music".
   	  	UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/music/musicIMG/musicTab.png")), mainPanel,"Music");
    	
    	}catch(Exception e1){
    		e1.printStackTrace();
    		JOptionPane.showMessageDialog(null,"Error while loading music bar: "+e1.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
    	}
    }
    
    /**
     * Listens for both press and release because the popup trigger comes on press on some
     * platforms and on release on others. The menus are rebuilt on every event.
     */
    public class TreePopupListenerMovies extends MouseAdapter {
    	
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * Picks one of three menus by node kind: an artist leaf, the root, or a folder, which is
         * any non-root node that allows children.
         */
        private void maybeShowPopup(MouseEvent e) {
        	final JPopupMenu popupLeaf = new JPopupMenu();
        	final JPopupMenu popupRoot = new JPopupMenu();
        	final JPopupMenu popupFolder= new JPopupMenu();
    
            final TreePath path=musicTree.getPathForLocation(e.getX(), e.getY()); //this get the path selected by mouse(right click)
           
            if (path!=null){ //if a node is selected...
            	MusicNode nodo=(MusicNode) path.getLastPathComponent();
            	if((!nodo.isRoot())&&(!nodo.getAllowsChildren())){ //if this isn't the root nor a folder...
            		final MusicNode fn=(MusicNode) path.getLastPathComponent();//used by the artist options
                	JMenuItem menuItem1=new JMenuItem("Artist options",new ImageIcon(getClass().getResource("/TV/options.png")));
                	// The options dialog gets the artist's id and display name captured when the
                	// menu is built.
                	menuItem1.addActionListener(new ArtistOption(fn.getId(),fn.getUserObject().toString()));
                	JMenuItem menuItem2=new JMenuItem("Delete artist",new ImageIcon(getClass().getResource("/images/remove.png")));
                	menuItem2.addActionListener(new ActionListener(){
              		  public void actionPerformed(ActionEvent event){
              			  try{
              				// Acts on the tree's current selection rather than only the clicked
              				// node; showing the popup sets that selection to the clicked path.
              				TreePath[] tp=musicTree.getSelectionPaths();
                      		  if(tp!=null){
                      			  if(JOptionPane.showConfirmDialog(null, "Are you sure you want to delete selected artists?")==JOptionPane.YES_OPTION){

                      				  for(int iu=0;iu<tp.length;iu++){
                      				  		MusicNode fn=(MusicNode) tp[iu].getLastPathComponent();
                      				  		// The parent check skips the root, since the root has
                      				  		// no parent.
                      				  		if((fn!=null)&&(fn.getParent()!=null)){
                      				  			
                      				  			// Closes every open tab titled with the artist's
                      				  			// name. It walks from the last index down so each
                      				  			// removal does not shift tabs that are still to be
                      				  			// checked.
                      				  			int tcount=UI.tabbedPane.getTabCount();
                      			    		  	for(int i=tcount-1;i>=0;i--){
                      			    		  			if(UI.tabbedPane.getTitleAt(i).equals(fn.getUserObject().toString()))
                      			    		  				UI.tabbedPane.removeTabAt(i);
                      			    		  	}
                      				  			
                      				  			// The node leaves the model before its database row
                      				  			// is deleted; the model is saved to music.dat only
                      				  			// after the loop.
                      				  			model.removeNodeFromParent(fn);
                      				  			PreparedStatement query=null;
                      				  			String id="";
                      				  			// An artist with an empty id is deleted by name, and
                      				  			// the name then also serves as the key for its XML
                      				  			// folder. The icon file is always keyed by name.
                      				  			if(fn.getId().length()!=0){
                      				  				id=fn.getId();

                      				  				query=conn.prepareStatement("DELETE FROM Artist WHERE id=?");
                      				  				query.setString(1, fn.getId());
                      				  			}
                      				  			else{
                      				  				id=fn.getUserObject().toString();

                      				  				query=conn.prepareStatement("DELETE FROM Artist WHERE name=?");
                      				  				query.setString(1, fn.getUserObject().toString());
                      				  			}
                      				  			query.executeUpdate();
                      				  			query.close();

                      				  			// The icon file name is built from the escaped
                      				  			// display name, the same naming the folder-icon
                      				  			// action uses.
                      				  			File f=new File(UI.programFolder+"MusicIcons/"+EscapeCharacters.escape(fn.getUserObject().toString())+".png");
                      				  			if(f.exists())
                      				  				f.delete();
                      				  			// Deletes the folder only when the key is non-empty.
                      				  			// When both id and name are empty, the path would be
                      				  			// MusicXML itself.
                      				  			if(id.length()!=0)
                      				  				FileUtils.deleteDirectory(new File(UI.programFolder+"MusicXML/"+id));
                      				  		}
                      				  }
                      				  
                      			    // Saved once after all selected artists have been handled, and
                      			    // only when the user confirmed.
                      			    FeedManager.saveFeeds(model,"music.dat");
                      			  }
                      		  }else
                      			  JOptionPane.showMessageDialog(null, "No item selected", "Warning", JOptionPane.INFORMATION_MESSAGE);
              			  }catch(Exception e){
              				  JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              			  }
              		  }
                	});
                	popupLeaf.add(menuItem1);
                	popupLeaf.add(menuItem2);
                	
                    // The menu is built on both press and release but shown only for the event
                    // that is the popup trigger.
                    if (e.isPopupTrigger()) {
                    	musicTree.setSelectionPath(path);
                    	popupLeaf.show(e.getComponent(), e.getX(), e.getY());
                    }
            	}
            	else if(nodo.isRoot()){
            		JMenuItem menuItem3=new JMenuItem("Delete all artists",new ImageIcon(getClass().getResource("/images/delete.png")));
                	menuItem3.addActionListener(new ActionListener(){
              		  public void actionPerformed(ActionEvent event){
              			  try{
              				  if(JOptionPane.showConfirmDialog(null, "Are you sure you want to delete all artists?")==JOptionPane.YES_OPTION){
              					  // Closes conn and opens a new connection in its place.
              					  if(conn!=null)
              						  conn.close();
              					  conn=DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"music.db");
              					  Statement query2=conn.createStatement();  
              					  // Empties the table but keeps it, so later inserts and the run
              					  // probe still find it.
              					  query2.executeUpdate("DELETE FROM Artist");
              					  query2.close();
              			    	  
              			    	  // A new empty root replaces the tree, which is then saved so
              			    	  // music.dat matches the emptied table.
              			    	  model.setRoot(new MusicNode("Music"));
              			    	  model.setAsksAllowsChildren(true);
              			    	  FeedManager.saveFeeds(model,"music.dat");
              			    	  							  
              			    	  // Each folder is deleted recursively and recreated empty, so
              			    	  // later writers find it in place.
              			    	  File xmlFolder=new File(UI.programFolder+"MusicXML/");
              			    	  FileUtils.deleteDirectory(xmlFolder);
              			    	  xmlFolder.mkdir();
              			    	  
              			    	  File iconFolder=new File(UI.programFolder+"MusicIcons/");
              			    	  FileUtils.deleteDirectory(iconFolder);
              			    	  iconFolder.mkdir();
              				  }
              			  }catch(Exception e){
              				  JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              			  }
              		  }
                	});
                	JMenuItem backup=new JMenuItem("Backup",new ImageIcon(getClass().getResource("/TV/backup.png")));
                	backup.addActionListener(new ActionListener(){
              		  public void actionPerformed(ActionEvent event){
              			  try{
              				  // Backup and restore are delegated to MusicBackupUtils; any
              				  // exception is only shown in a dialog.
              				  MusicBackupUtils mb=new MusicBackupUtils();
              				  mb.doBackup();
              				  
              			  }catch(Exception e){
              				  JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              			  }
              		  }
                	});
                	JMenuItem restore=new JMenuItem("Restore",new ImageIcon(getClass().getResource("/TV/restore.png")));
                	restore.addActionListener(new ActionListener(){
              		  public void actionPerformed(ActionEvent event){
              			  try{
              				MusicBackupUtils mb=new MusicBackupUtils();
            				mb.doRestore();
              				  
              			  }catch(Exception e){
              				  JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              			  }
              		  }
                	});
                    JMenuItem addfolder=new JMenuItem("Add folder",new ImageIcon(getClass().getResource("/images/folder.png")));
                    addfolder.addActionListener(new ActionListener(){
                    	public void actionPerformed(ActionEvent event){
                    		// Proposes "New Folder"; Cancel returns null, and then nothing is
                    		// created.
                    		String folder_name=JOptionPane.showInputDialog("Insert folder name","New Folder");
                    		if(folder_name!=null){
                    			try{
                    				MusicNode folder=new MusicNode(folder_name);
                    				// Target parent: the selected node, or the root when nothing
                    				// is selected, or the artist's parent when an artist is
                    				// selected; the folder is appended as its last child.
                    				MusicNode selectedNode=(MusicNode)musicTree.getLastSelectedPathComponent();
                        			if(selectedNode==null)
                        				selectedNode=(MusicNode) model.getRoot();
                        			
                        			if(!selectedNode.getAllowsChildren()) //if node clicked is not a folder
                        				selectedNode=(MusicNode)selectedNode.getParent();
                        				
                        			if(selectedNode.getAllowsChildren()){
                        				// Marks the new node as a folder so the model, which asks
                        				// getAllowsChildren, shows it as one even while empty.
                        				folder.setAllowsChildren(true);
                        				model.insertNodeInto(folder, selectedNode, selectedNode.getChildCount());
                        				TreeNode[] nodes=model.getPathToRoot(folder);
                        				TreePath path=new TreePath(nodes);
                        				musicTree.scrollPathToVisible(path);
                        			
                        				// After the scroll, the tree is validated and the new
                        				// structure is saved.
                        				musicTree.validate();
                        				FeedManager.saveFeeds(model,"music.dat");
                        			}
                    			}catch(Exception f){
                    				JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    			}
                    		}
                    	}
                    });
                    JMenuItem order=new JMenuItem("Sort items by name",new ImageIcon(getClass().getResource("/images/sort.png")));
                    order.addActionListener(new ActionListener(){
                    	  public void actionPerformed(ActionEvent event){
                    		  try{
                    			  MusicNode rt=(MusicNode) model.getRoot();
                    			  // Sorts the nodes in place starting at the root. Reordering
                    			  // children directly fires no model events, so the reload below
                    			  // is needed for the tree to show the new order.
                    			  Sorter.sortTree(rt);
                    			  model.reload(rt);
                    			  FeedManager.saveFeeds(model,"music.dat");
                    		  }catch(Exception e){
                    			  JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    		  }
                    	  }
                    });
                    JMenuItem update=new JMenuItem("Update artists list",new ImageIcon(getClass().getResource("/movies/movieIMG/update_list.png")));
                    update.addActionListener(new ActionListener(){
                    	  public void actionPerformed(ActionEvent event){
                    		  // After confirmation, synchronizeTree rebuilds the tree to match the
                    		  // database.
                    		  if(JOptionPane.showConfirmDialog(null, "Artists list will be synchronized with database: use this function in case of trouble with artists list. Continue?")==JOptionPane.YES_OPTION){
                    			  MusicBackupUtils.synchronizeTree();
                    		  }
                    	  }
                    });
                    // Root menu: folder creation, sorting and sync first, then backup, restore and
                    // delete-all after a separator.
                    popupRoot.add(addfolder);
                    popupRoot.addSeparator();
                    popupRoot.add(order);
                    popupRoot.add(update);
                    popupRoot.addSeparator();
                    popupRoot.add(backup);
                    popupRoot.add(restore);
                    popupRoot.add(menuItem3);
                    
                    if(e.isPopupTrigger()){
                    	musicTree.setSelectionPath(path);
                       	popupRoot.show(e.getComponent(), e.getX(), e.getY());
                    }	
            	}else
            		if((nodo.getAllowsChildren())&&(!nodo.isRoot())){
            			JMenuItem menuItem10=new JMenuItem("Delete folder",new ImageIcon(getClass().getResource("/images/remove.png")));
                        menuItem10.addActionListener(new ActionListener(){
                        	public void actionPerformed(ActionEvent event){
                        		try{
                        			MusicNode root=(MusicNode) model.getRoot();
                            		// Acts on the selection, which showing the popup set to the
                            		// clicked folder.
                            		MusicNode selectedNode=(MusicNode)musicTree.getLastSelectedPathComponent();
                            		// Each direct child is moved to the root together with its own
                            		// children. Then the empty folder is removed.
                            		while(selectedNode.getChildCount()>0){
                            			MusicNode figlio=(MusicNode)selectedNode.getChildAt(0);
                            			model.removeNodeFromParent(figlio);
                            			model.insertNodeInto(figlio, root, root.getChildCount());
                            		}
                            		model.removeNodeFromParent(selectedNode);
                            		FeedManager.saveFeeds(model,"music.dat");
                        		}catch(Exception f){
                        			JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                        		}
                        	}
                        });
                        JMenuItem menuItem11=new JMenuItem("Change folder icon",new ImageIcon(getClass().getResource("/TV/folderImage.png")));
                        menuItem11.addActionListener(new ActionListener(){
                          	public void actionPerformed(ActionEvent event){
                          		try{
                          			final JFileChooser fc=new JFileChooser();
                          			// The icon is keyed by the escaped folder name and written as
                          			// a 60x50 PNG under MusicIcons, only when a file was approved.
                          			MusicNode fn=(MusicNode) path.getLastPathComponent();
                          			String folder_name=fn.getUserObject().toString();
                          			if(fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION){
                          				String iconFolder=UI.programFolder+"MusicIcons/";
                          				new File(iconFolder).mkdirs();
                              			ImageUtils imu=new ImageUtils();
                              			imu.createThumbnail(fc.getSelectedFile().toString(), iconFolder+EscapeCharacters.escape(folder_name)+"."+"png", 60, 50, true, 2);
                          			}
                          			// Saves the expansion state, reloads the whole model so the
                          			// renderer picks up the new icon, then restores the state that
                          			// the reload collapsed. This also runs when the chooser was
                          			// cancelled.
                          			UI.node.put("ExpStateMusic", TreeUtils.getExpansionState(MusicTab.musicTree, 0));
                          			((DefaultTreeModel)MusicTab.musicTree.getModel()).reload((MusicNode)model.getRoot());
                          			TreeUtils.restoreExpanstionState(MusicTab.musicTree, 0, UI.node.get("ExpStateMusic", ""));
                          		}catch(Exception f){
                          			JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                          		}
                          	}
                          });
                        popupFolder.add(menuItem10);
                        popupFolder.add(menuItem11);
                        if(e.isPopupTrigger()){
                        	musicTree.setSelectionPath(path);
                        	popupFolder.show(e.getComponent(), e.getX(), e.getY());
                        }	
            		}
            }
        }
    }
    
    /**
     * Searches the whole tree for the field text with SearchNode, selects and scrolls to the first
     * hit, and writes the hit count back into the field.
     */
    private class SearchAction implements ActionListener{
  	  public void actionPerformed(ActionEvent event){
  		  try{
  			  // The old hits are cleared and stepping is disabled before anything else, so a
  			  // failing search leaves no stale hits to step through.
  			  nodes_found.removeAll(nodes_found);
  			  down.setEnabled(false);
  			  MusicNode rot=(MusicNode) model.getRoot();

  			  // On an empty tree nothing is searched, and the field and counter stay as they were.
  			  if(rot.getChildCount()!=0){
  				  String ricercato=jtf.getText();
  				  nodes_found=new SearchNode().checkTree(rot,ricercato);
  				  // Hit 0 is selected just below, so stepping starts at 1.
  				  counter=1;
  				  jtf.setText(ricercato+": "+nodes_found.size()+" results");
  				  if(nodes_found.size()!=0){
  					  musicTree.setSelectionPath(nodes_found.get(0).getPath());
  					  musicTree.scrollPathToVisible(nodes_found.get(0).getPath());
  				  }
  				  
  				  // Disabled first, then enabled only for two or more hits, since a single hit is
  				  // already selected.
  				  down.setEnabled(false);
  				  if(nodes_found.size()>1)
  					  down.setEnabled(true);
  	          }
  		  }catch(Exception e){
  			   JOptionPane.showMessageDialog(null,"Search error: "+e.getMessage());
  		  }
  	  }
    }
    
    /**
     * Stops whatever is playing and loads filePath into the player that run created, chosen by the
     * same operating system test. Any exception is only printed.
     */
    public static void play(String filePath) {
    	try{
    		if((!System.getProperty("os.name").equals("Linux"))&&(!System.getProperty("os.name").startsWith("Mac OS"))){
	    		 player.getWMPControls().stop();
	    		 player.load(filePath);
    		 }else{
    			player2.getVLCPlaylist().stop();
    			player2.load(filePath);
    		 }
	   	}catch(Exception e){
	   		 e.printStackTrace();
	   	}
    }
}
