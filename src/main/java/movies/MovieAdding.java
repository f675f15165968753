/*
 * Looks up a movie by name, lets the user pick one match from a modal table, and registers the
 * pick. The pick is handled in a click listener. It first syncs the tree with the database and
 * looks for a leaf with the same id. Otherwise it inserts a Movies row, adds a leaf to the shared
 * MovieTab tree and stores director and genres from a second lookup. It then saves the tree and
 * creates the movie's folder with id.txt and multimedia.
 */
package movies;

import TorlaLia.CenteredColumn;
import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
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

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import series.utilities.EscapeCharacters;

import utilities.FeedManager;

public class MovieAdding {
	
	/**
	 * Set by the click handler once a new movie's folder is made and returned by addMovie; on a
	 * fresh instance it stays null when the name is empty, no row is clicked or the movie already
	 * exists.
	 */
	File movieFile=null;
	
	/**
	 * A non-null movieFolder replaces the MoviePath preference as the parent folder, and a null
	 * folderID files the row under "Main folder"; the call blocks until the modal dialog closes.
	 */
	public File addMovie(String movie_name,String movieFolder,String folderID) throws Exception {
		
		// A null or empty name skips the lookup, the dialog and the cursor changes, and returns
		// the field unchanged.
		if(movie_name!=null && !movie_name.equals("")) {
			try{
				
				UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				MovieDBParser parser=new MovieDBParser();
				// The list order matters: table rows are mapped back to it by index when a row is
				// clicked.
				List<Movie> movies=parser.getMovies(movie_name,UI.node.get("MovieLanguage","en"));
				
				Class.forName("org.sqlite.JDBC");
	    		Connection conn= DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"/movies.db" );
	    		// The connection stays open while the modal dialog shows, because setVisible
	    		// blocks until it closes, so the click handler can still use it; it is closed only
	    		// afterwards.
	    		try {
	            
	    		final JDialog dialog = new JDialog();
				dialog.setSize(400, 300);
				dialog.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 300) / 2);
				dialog.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/movies/movieIMG/movie.png")));
				dialog.setLayout(new BorderLayout());
				dialog.setResizable(false);
				dialog.setTitle("Add movie");
				dialog.setModal(true);
				
				NonEditableTableModel tableModel = new NonEditableTableModel();
				tableModel.addColumn("TITLE");
				tableModel.addColumn("YEAR");
				
				// Rows follow list order and the table has no sorter, so table row n is
				// movies.get(n).
				for(Movie m:movies) {
					tableModel.addRow(new Object[] { m.getName(), m.getRelease_date()});
				}
				
				final JTable table = new JTable();
				table.setModel(tableModel);
				table.getColumnModel().getColumn(1).setPreferredWidth(10);
				table.setDefaultRenderer(Object.class, new CenteredColumn());
				table.getTableHeader().setReorderingAllowed(false);
				table.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) { 
						
						 try {
							 String title,release_date,id,original_name;
							 dialog.dispose();
							 // The tree is synced with the database before the duplicate check, so
							 // a movie that is stored but absent from the tree is still found.
							 MovieBackupUtils.synchronizeTree();
							 int row = table.rowAtPoint(e.getPoint()); 
							 title = table.getValueAt(row,0).toString();
							 release_date = table.getValueAt(row,1).toString();
							 id= movies.get(row).getId();
							 original_name=movies.get(row).getOriginal_name();
							 boolean existing=false;
							
							 MovieNode root = (MovieNode) MovieTab.model.getRoot();
		    				 @SuppressWarnings("unchecked")
							 Enumeration<TreeNode> nodes = root.breadthFirstEnumeration();
		    				 while(nodes.hasMoreElements()) {
		    					 MovieNode treeNode = (MovieNode) nodes.nextElement();
		    					 // Only leaves are movies; folder nodes, which allow children, are
		    					 // skipped. A match selects and shows the existing entry instead
		    					 // of adding it again.
		    					 if(!treeNode.getAllowsChildren() && treeNode.getId().equals(id)) {
		    						 TreePath path=new TreePath(treeNode.getPath());
		    						 MovieTab.moviesTree.setSelectionPath(path);
		    						 MovieTab.moviesTree.scrollPathToVisible(path);
		    						 JOptionPane.showMessageDialog(null,"Movie Already Existing");
		    						 UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    						 existing=true;
		    						 break;
		    				     }
		    				 }
		    				
		    				 if(!existing) {
			    					String releaseYear="";
		    						// The year is the date's first four characters, e.g.
		    						// "1999-03-31" gives "1999" and the label "The Matrix (1999)";
		    						// an empty date gives "The Matrix ()".
		    						if(!release_date.equals(""))
		    						releaseYear=release_date.substring(0,4);
		    						MovieNode node=new MovieNode(title+" ("+releaseYear+")");
				    				PreparedStatement statement;
					    	        // rss is stored empty; director and genre are filled by the
					    	        // update below once the full record is fetched.
					    	        statement = conn.prepareStatement("INSERT INTO Movies(id,title,year,folder,rss,originalName) VALUES(?,?,?,?,'',?)");
					    			statement.setString(1, id);
					    			statement.setString(2,title );
					    			statement.setString(3,release_date);
					    			
					    			if(folderID==null)
					    				statement.setString(4, "Main folder");
					    			else
					    				statement.setString(4, folderID);
					    			
					    			statement.setString(5, original_name);
					    		    statement.executeUpdate();
					    			statement.close();
					    			
					    			node.setId(id);
					    			node.setAllowsChildren(false);
					    			// The new leaf is appended directly under the root, not inside
					    			// a folder node.
					    			MovieTab.model.insertNodeInto(node,root,root.getChildCount());
									TreePath path=new TreePath(node.getPath());
									MovieTab.moviesTree.setSelectionPath(path);
									MovieTab.moviesTree.scrollPathToVisible(path);
									
									MovieDBParser par = new MovieDBParser();
									
									Document movie=par.getDocument(id,UI.node.get("MovieLanguage","en"),false);
									
									CachedXPathAPI cxp = new CachedXPathAPI();
									NodeList genreNodes=cxp.selectNodeList(movie,"/OpenSearchDescription/movies/movie/categories/category/@name");
									
									String genres="";
									
									// Category names are joined with commas and no trailing one,
									// e.g. Action and Drama give "Action,Drama"; no categories
									// give an empty string.
									for(int i=0;i<genreNodes.getLength();i++) {
										genres+=genreNodes.item(i).getNodeValue();
										if(i!=genreNodes.getLength()-1) {
											genres+=",";
										}
									}
									
									// Only the first person with the Director job is used; without
									// one, director stays empty.
									Node directorEl=cxp.selectSingleNode(movie,"/OpenSearchDescription/movies/movie/cast/person[@job='Director']/@name");
									
									String director="";
									
									if(directorEl!=null) {
										director=directorEl.getNodeValue();
									}
									
									statement = conn.prepareStatement("UPDATE Movies SET director=?,genre=? WHERE id = ?");
									statement.setString(1,director);
									statement.setString(2,genres);
									statement.setString(3,id);
									statement.executeUpdate();
									statement.close();
									
					    			FeedManager.saveFeeds(MovieTab.model,"movies.dat");
					    			
					    			String mvpathstring="";
					    			
					    			// The folder name is the tree label after escaping; MoviePath
					    			// defaults to Movies under the user's home.
					    			if(movieFolder==null) {
						    			mvpathstring=UI.node.get("MoviePath",System.getProperty("user.home")+"/Movies")+"/"+EscapeCharacters.escape(title+" ("+releaseYear+")");
					    			} else {
					    				mvpathstring=movieFolder+"/"+EscapeCharacters.escape(title+" ("+releaseYear+")");
					    			}
					    			
					    			movieFile = new File(mvpathstring);
					    			if(!movieFile.exists())
					    				movieFile.mkdir();
					    			
					    			
					    			File f;
					    			try {
					    			
					    				f = new File(mvpathstring+"/id.txt");
					    				// An existing id.txt is left untouched, and any failure
					    				// writing it is ignored so multimedia is still fetched.
					    				if(!f.exists()) {					
							    			FileWriter fstream = new FileWriter(mvpathstring+"/id.txt");
							    			fstream.append(id);
							    			fstream.close();
					    				}
					    			} catch(Exception exc) {
					    				
					    			}
					    			
					    			String movieName = title+" ("+releaseYear+")";
					    			MovieUtilities utilities = new MovieUtilities();
					    			// The document fetched above for director and genres is passed
					    			// along with the folder path.
					    			utilities.getMultimedia(movieName, mvpathstring, movie, false);
							}
					    
					    } catch(Exception exc){
					    	// Any failure in the handler is printed and shown in an error dialog.
					    	exc.printStackTrace();
					    	JOptionPane.showMessageDialog(null, exc.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					    }
					}
				});
				
				dialog.add(new JScrollPane(table));
				
				dialog.setVisible(true);
	    		} finally {
	    			conn.close();
	    		}
				
			}finally {
				UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
		return movieFile;
	}
}
