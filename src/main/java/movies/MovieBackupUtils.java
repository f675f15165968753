/*
 * Exports the Movies table to an XML file and imports such a file in place of the table's rows. It
 * also brings the movie tree in line with the table. Export and import share the field list built
 * in the constructor, whose order sets both the elements written per movie and the insert
 * parameters on import. synchronizeTree adds a leaf for each stored movie the tree lacks, drops
 * leaves whose id is no longer stored, then saves the tree. Import ends by calling it, and movie
 * adding calls it before its duplicate check.
 */
package movies;

import core.UI;

import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeNode;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import utilities.FeedManager;

public class MovieBackupUtils {
	
	/**
	 * Kept as a field so the finally block can close it whether or not the export finished.
	 */
	XMLStreamWriter writer=null;
	
	/**
	 * Starts at START_DOCUMENT so the restore loop runs at least once; each event read then
	 * replaces it.
	 */
	int eventType=XMLStreamConstants.START_DOCUMENT;
	
	/**
	 * One entry per Movies column, in the order id, title, year, folder, rss, originalName,
	 * director, genre; restore fills the values and binds them by position.
	 */
	ArrayList<MovieField> array=new ArrayList<MovieField>();
	
	public MovieBackupUtils() {
		StringTokenizer tok = new StringTokenizer("id,title,year,folder,rss,originalName,director,genre",",");
		while(tok.hasMoreTokens()) {
			MovieField field=new MovieField();
			field.setFieldName(tok.nextToken());
			array.add(field);
		}
	}
	
	/**
	 * Writes a Movies root with one Movie element per row, each holding one child element per
	 * field in list order, with the column text as CDATA.
	 */
	public void doBackup() {
		Connection conn=null;
		FileOutputStream fos=null;
		try {
			
			Class.forName("org.sqlite.JDBC");
    		conn= DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db" );
			
    		JFileChooser chooser = new JFileChooser();
	        chooser.setCurrentDirectory(new File(System.getProperty("user.home")));
	        // Cancelling the chooser writes nothing and shows no message.
	        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
	        	File f=chooser.getSelectedFile();
	        	XMLOutputFactory factory=XMLOutputFactory.newInstance();
	    		// The suffix is always appended, so choosing movies.xml writes movies.xml.xml.
	    		fos=new FileOutputStream(f+".xml");
	    		writer=factory.createXMLStreamWriter(fos,"UTF-8");
	    		writer.writeStartDocument();
	    		writer.writeStartElement("Movies");
	    		
	    		PreparedStatement stat=conn.prepareStatement("SELECT * FROM Movies");
	    		ResultSet rs=stat.executeQuery();
	    			
	    		while(rs.next()) {
	    			writer.writeStartElement("Movie");
	    			for(MovieField field:array) {
	    				String value=rs.getString(field.getFieldName());
	    				writer.writeStartElement(field.getFieldName());
	    				// A null column is written as empty CDATA, so restore reads it back as an
	    				// empty string rather than null.
	    				writer.writeCData(value == null ? "" : value);
	    				writer.writeEndElement();
	    			}
	    			writer.writeEndElement();
	    		}
	    		
	    		rs.close();
	    		stat.close();
	    		
	    		writer.writeEndElement();
	    		writer.writeEndDocument();
	    		writer.close();
	    		fos.close();
	    		JOptionPane.showMessageDialog(null,"Movies succesfully exported",
	                    "info",  JOptionPane.INFORMATION_MESSAGE);
	        }
			
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
		} finally {
			// These closes cover paths where an exception skipped the ones above; errors while
			// closing are ignored.
			try { if(writer!=null) writer.close(); } catch(Exception e) { }
			try { if(fos!=null) fos.close(); } catch(Exception e) { }
			try { if(conn!=null) conn.close(); } catch(Exception e) { }
		}
	}
	
	/**
	 * The table is emptied before the file is read, each movie is inserted as its Movie element
	 * closes, and the tree is synced only after the whole file is read.
	 */
	public void doRestore() {
		Connection conn=null;
		FileInputStream fis=null;
		XMLStreamReader reader=null;
		try {
			
			Class.forName("org.sqlite.JDBC");
    		conn= DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db" );
			
    		JFileChooser chooser = new JFileChooser();
	        chooser.setCurrentDirectory(new File(System.getProperty("user.home")));
	        chooser.setFileFilter(new FileFilter() {
		        public boolean accept(File f) {
		            return f.getName().toLowerCase().endsWith(".xml") || f.isDirectory();
		        }
		        public String getDescription() {
		            return "Backup Files";
		        }
		    });
	        // Both prompts must be accepted; the chooser opens only after Yes, since && stops at a
	        // refusal.
	        if (JOptionPane.showConfirmDialog(null, "Importing a backup file you will overwrite all your current movies. Continue?")==JOptionPane.YES_OPTION
	        		&& chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
	        	
	        	UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        	
	        	Statement stat=conn.createStatement();
	    		stat.executeUpdate("DELETE FROM movies");
	    		stat.close();
	    		
	    		File f=chooser.getSelectedFile();
	        	XMLInputFactory factory=XMLInputFactory.newInstance();
	        	factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	        	factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	    		fis=new FileInputStream(f);
	    		reader=factory.createXMLStreamReader(fis,"UTF-8");
	    		boolean movie=false;
	    		int count=0;
	    		// Field values are gathered while inside a Movie element and inserted when that
	    		// element's end tag arrives.
	    		while(eventType!=XMLStreamConstants.END_DOCUMENT) {
		    		eventType=reader.next();
	    			if(eventType == XMLStreamConstants.START_ELEMENT) {
	    				if(reader.getLocalName().equals("Movie")) {
	    					movie=true;
	    					count++;
	    				}
	    				if(movie) {
	    					for(MovieField field:array) {
	    						if(reader.getLocalName().equals(field.getFieldName())) {
	    							// getElementText reads the text and moves the reader onto the
	    							// field's end tag, so the loop never sees that end event; only
	    							// the Movie end tag leads to an insert.
	    							field.setFieldValue(reader.getElementText());
	    						}
	    					}
	    				}
	    			}
	    			if(eventType == XMLStreamConstants.END_ELEMENT) {
	    				if(reader.getLocalName().equals("Movie")) {
	    					movie=false;
	    					// One placeholder per field gives eight for the eight names, matching
	    					// this column list.
	    					String val="INSERT INTO Movies(id,title,year,folder,rss,originalName,director,genre) VALUES(";
	    					for(int i=0;i<array.size();i++) {
	    						val+="?";
	    						if(i!=array.size()-1)
	    							val+=",";
	    					}
	    					val+=")";
	    					PreparedStatement statement=conn.prepareStatement(val);
	    					// Parameter i takes the value of field i-1, so the field order must
	    					// match the column list above.
	    					for(int i=1;i<=array.size();i++) {
	    						statement.setString(i,array.get(i-1).getFieldValue());
	    					}
	    					statement.executeUpdate();
	    					statement.close();
	    				}
	    			}
	    		}
	    		
		    	// Syncing makes the tree match the restored rows and saves it.
		    	synchronizeTree();
		    	JOptionPane.showMessageDialog(null,count+" movies imported",
	                    "info",  JOptionPane.INFORMATION_MESSAGE);
	        }
			
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
		} finally {
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			try { if(reader!=null) reader.close(); } catch(Exception e) { }
			try { if(fis!=null) fis.close(); } catch(Exception e) { }
			try { if(conn!=null) conn.close(); } catch(Exception e) { }
		}
	}
	
	/**
	 * Reads every stored movie, then matches ids against the tree's leaves in both directions;
	 * folder nodes are never added or removed.
	 */
	public static void synchronizeTree() {
		Connection conn=null;
		try {
			
			Class.forName("org.sqlite.JDBC");
    		conn= DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db" );
    		Statement stat=conn.createStatement();
    		ResultSet rs=stat.executeQuery("SELECT * FROM Movies ORDER BY title");
    		ArrayList<Movie> movies=new ArrayList<Movie>();
    		MovieNode root = (MovieNode) MovieTab.model.getRoot();
    		while(rs.next()) {
    			Movie m=new Movie();
    			// Columns are read by position, so the table's first three columns must be id,
    			// title and year.
    			m.setId(rs.getString(1));
    			m.setName(rs.getString(2));
    			m.setRelease_date(rs.getString(3));
    			movies.add(m);
    		}
    		
    		stat.close();
    		rs.close();
    		
    		for(Movie m:movies) {
    			boolean exist=false;
    			@SuppressWarnings("unchecked")
				Enumeration<TreeNode> nodes = root.breadthFirstEnumeration();
 			    while(nodes.hasMoreElements()) {
 				   MovieNode treeNode = (MovieNode) nodes.nextElement();
 				  
 				   if(!treeNode.getAllowsChildren() && m.getId().equals(treeNode.getId())) {
 					   exist=true;
 					   break;
 				   }
 				   
 			    }
 			    if(!exist) {
 			    	String releaseYear="";
					// Same label rule as when adding: the first four characters of the date, or
					// empty parentheses for an empty date.
					if(!m.getRelease_date().equals(""))
					releaseYear=m.getRelease_date().substring(0,4);
					MovieNode new_node=new MovieNode(m.getName()+" ("+releaseYear+")");
					new_node.setId(m.getId());
					new_node.setAllowsChildren(false);
					// Missing movies are appended under the root in title order, since the query
					// sorts by title.
					MovieTab.model.insertNodeInto(new_node,root,root.getChildCount());
 			    }
    		}
    		
    		root = (MovieNode) MovieTab.model.getRoot();
    		@SuppressWarnings("unchecked")
			Enumeration<TreeNode> nodes = root.breadthFirstEnumeration(); 
    		// Stale leaves are removed after the walk, so removing one does not skip the next.
    		ArrayList<MovieNode> stale=new ArrayList<MovieNode>();
    		while(nodes.hasMoreElements()) {
				   MovieNode treeNode = (MovieNode) nodes.nextElement();
				   boolean exist=false;
				   
				   // Only leaves are checked; a leaf whose id matches no stored movie is queued
				   // for removal.
				   if(!treeNode.getAllowsChildren()) {
					   
					   for(Movie m:movies) {
						   if(m.getId().equals(treeNode.getId())) {
							   exist=true;
							   break;
						   }
					   }
					   
					   if(!exist) {
						   stale.add(treeNode);
					   }
				   }
			   }
    		for(MovieNode treeNode:stale) {
    			MovieTab.model.removeNodeFromParent(treeNode);
    		}
    		
    		// The tree is saved only when the whole sync succeeds; a failure shows an error
    		// instead.
    		FeedManager.saveFeeds(MovieTab.model,"movies.dat");
    		
		}
		catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
		}
		finally {
			// Closing the connection also releases its statement and result set.
			try { if(conn!=null) conn.close(); } catch(Exception e) { }
		}
	}
	
	/**
	 * Holds one column's name and value; both default to empty strings, and during restore a value
	 * stays set until another Movie element replaces it.
	 */
	private class MovieField {
		String fieldName="";
		String fieldValue="";
		
		public String getFieldName() {
			return fieldName;
		}
		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}
		public String getFieldValue() {
			return fieldValue;
		}
		public void setFieldValue(String fieldValue) {
			this.fieldValue = fieldValue;
		}
	}

}
