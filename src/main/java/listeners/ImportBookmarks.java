/*
 * Imports bookmarks from an HTML file the user picks, replacing the whole contents of the tree
 * model. After a confirmation and a file choice, JTidy parses the HTML into a DOM and an XPath
 * query collects the a elements. Each anchor whose href parses as a URL becomes a leaf FeedNode
 * under a fresh "Bookmarks" root. The tree is then written to fav.dat and the number of imported
 * links is reported. Any exception along the way ends in an error dialog.
 */
package listeners;

import Objects.FeedNode;
import Objects.HTMLFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import utilities.FeedManager;

public class ImportBookmarks implements ActionListener{
		
		/**
		 * Last node created, shared between actionPerformed and parseFolder.
		 */
		FeedNode new_node=null;
		private DefaultTreeModel model=null;
		XMLStreamReader reader=null;
		/**
		 * Set once parseFolder descends into a folder outline; after that, an outline end tag at a
		 * level with no open outline ends that level.
		 */
		boolean cart_open=false;
		int eve=7;
		public ImportBookmarks(DefaultTreeModel treeModel) {
			model=treeModel;
			}
		@Override
		public void actionPerformed(ActionEvent event){
			try{
				JFileChooser fc = new JFileChooser();
				fc.setCurrentDirectory(new File(System.getProperty("user.home")));
				fc.setFileFilter(new HTMLFilter());
				// Both dialogs must be accepted; answering No or cancelling either one leaves the
				// model untouched.
				if(JOptionPane.showConfirmDialog(null,"Importing a backup file you will overwrite all your current bookmarks. Continue?")==JOptionPane.YES_OPTION)
				if (fc.showSaveDialog(null)==JFileChooser.APPROVE_OPTION){
					File f = fc.getSelectedFile();
					Tidy tidy=new Tidy();
					// Tidy reads and writes UTF-8 and its warning and error output is silenced, so
					// malformed bookmark HTML is repaired quietly.
					tidy.setInputEncoding("UTF8");
					tidy.setOutputEncoding("UTF8");
					tidy.setQuiet(true); 
					tidy.setShowWarnings(false);
					tidy.setShowErrors(0);
					FileInputStream fis=new FileInputStream(f);
			        Document response;
			        // The file stream is closed in finally whether or not parsing succeeds.
			        try{
			        	BufferedInputStream page=new BufferedInputStream(fis);
			        	response=tidy.parseDOM(page,null);
			        }finally{
			        	fis.close();
			        }
			        // //a matches anchors at any depth, so folder nesting in the file is flattened
			        // and every link lands directly under the new root.
			        NodeList nodes=XPathAPI.selectNodeList(response,"//a");
					// The old root is replaced before the loop, so the previous bookmarks are gone
					// even if a later step throws.
					model.setRoot(new FeedNode("Bookmarks"));
					FeedNode root=(FeedNode) model.getRoot();
					int i,count=0;
					for(i=0;i<nodes.getLength();i++){
						Node n=nodes.item(i);
						// Anchors without an href attribute are skipped and not counted.
						Node href=XPathAPI.selectSingleNode(n, "@href");
						if(href==null)
							continue;
						String address=href.getNodeValue();
						boolean error=false;
						URL url=null;
						// links with an invalid address are skipped
						try{url=new URL(address);}catch(Exception e){error=true;}
						String name="";
						// The first text child becomes the label; an anchor with no direct text,
						// such as one wrapping only an image, is labelled with its address.
						Node n1=XPathAPI.selectSingleNode(n, "text()");
						if(n1!=null)
							name=n1.getNodeValue();
						else name=address;
						if(!error){
							count++;
							new_node=new FeedNode(name);
							// Inserting at index getChildCount appends and fires the model's
							// insertion event, keeping file order in the tree.
							model.insertNodeInto(new_node,root,root.getChildCount());
							new_node.setAddress(url);
							new_node.setAllowsChildren(false);
						}
				}
				// count includes only the links added: 10 anchors where 2 lack href and 1 has an
				// unparsable address report 7.
				FeedManager.saveFeeds(model,"fav.dat");
				JOptionPane.showMessageDialog(null,count+" bookmarks imported", "info", JOptionPane.INFORMATION_MESSAGE);
			}
			}catch(Exception e){
				JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			}
		}
		/**
		 * Reads StAX events from the reader field until END_DOCUMENT, adding each outline element
		 * as a child of parent. Outlines with an xmlUrl become leaf feeds, and the others become
		 * folders filled by a recursive call. The local outline flag is true while an outline
		 * start at this level has not yet met its end; once cart_open is set, an outline end tag
		 * seen while the flag is false closes the current folder.
		 */
		public void parseFolder(FeedNode parent,int eventType) throws Exception{
			boolean outline=false;
	        while(eventType != XMLStreamConstants.END_DOCUMENT){
	            eventType = reader.next();
	            if(eventType == XMLStreamConstants.START_ELEMENT){
	                    if(reader.getLocalName().equals("outline")){
	                    	outline=true;
	                    		new_node=new FeedNode(reader.getAttributeValue(null, "text"));
	                    		model.insertNodeInto(new_node,parent,parent.getChildCount());
	                            if(reader.getAttributeValue(null, "xmlUrl")!=null){
	                                  new_node.setAddress(new URL(reader.getAttributeValue(null, "xmlUrl")));
	                                  new_node.setAllowsChildren(false);
	                            	}
	                            else{
	                            		cart_open=true;
	                                    parseFolder(new_node,eventType);
	                            	}
	                        }
	              }
	              if(eventType == XMLStreamConstants.END_ELEMENT){
	            	  if(reader.getLocalName().equals("outline")){
	            		  	if(cart_open && !outline){
	            		  		break;
	            		  	}
	            		  	outline=false;
	            	  }
	              }
	          }
		}	
}
