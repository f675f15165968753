/*
 * Imports an OPML file of feed subscriptions and replaces the feeds tree with it. After a
 * confirmation and a file choice, a StAX reader with DTDs and external entities disabled is opened
 * on the file. parseFolder builds the new tree under a "Feeds" root in a private model. That root
 * is then installed into the model shown by RSSTab, or into a detached model when that is null.
 * The model field ends up pointing at that model, which is saved to reg.dat; errors at any step
 * end in an error dialog.
 */
package listeners;

import Objects.FeedNode;
import Objects.OPMLFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import rss.RSSTab;

import utilities.FeedManager;

public class ImportOPMLAction implements ActionListener{
		
		/**
		 * Last node created; parseFolder and its recursive calls share it.
		 */
		FeedNode new_node=null;
		private DefaultTreeModel model=null;
		XMLStreamReader reader=null;
		boolean cart_open=false;
		int eve=7;
		public ImportOPMLAction(DefaultTreeModel treeModel) {
			model=treeModel;
			}
						public void actionPerformed(ActionEvent event){
							try{
								JFileChooser fc = new JFileChooser();
								fc.setCurrentDirectory(new File(System.getProperty("user.home")));
								fc.setFileFilter(new OPMLFilter());
								if(JOptionPane.showConfirmDialog(null,"Importing a backup file you will overwrite all your current rss feeds. Continue?")==JOptionPane.YES_OPTION)
								if (fc.showSaveDialog(null)==JFileChooser.APPROVE_OPTION){
									File f = fc.getSelectedFile();
									XMLInputFactory factory=XMLInputFactory.newInstance();
									// With DTD support and external entities off, the parser
									// neither fetches nor expands anything the imported file
									// names.
									factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
									factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
									FileInputStream in=new FileInputStream(f);
									reader=null;
									try{
									reader=factory.createXMLStreamReader(in, "UTF-8");
									// the feeds tree shown, or a new one saved to reg.dat when the Feeds tab was never built
									DefaultTreeModel shown = RSSTab.model != null ? RSSTab.model : new DefaultTreeModel(null);
									// Building into a separate model means the shown tree only
									// changes once parsing has finished; a parse error leaves it
									// as it was.
									model = new DefaultTreeModel(new FeedNode("Feeds"));
									FeedNode root=(FeedNode) model.getRoot();
        							// eve is only the starting event; parseFolder reads the next
        							// event before testing it, so this value need only differ from
        							// END_DOCUMENT.
        							parseFolder(root,eve);
        							shown.setRoot(root);
        							// From here on the field refers to the shown model, so the
        							// save below uses it.
        							model = shown;
        							}finally{
        								// Both the stream and the reader are closed even when
        								// parsing fails; reader stays null if
        								// createXMLStreamReader threw.
        								in.close();
        								if(reader!=null) reader.close();
        							}
        							FeedManager.saveFeeds(model, "reg.dat");
        							JOptionPane.showMessageDialog(null,"feeds succesfully imported", "info", JOptionPane.INFORMATION_MESSAGE);
									}
								}catch(Exception e){
									JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}
							}
						// outlines with an xmlUrl become feeds, the others are folders read recursively
						public void parseFolder(FeedNode parent,int eventType) throws Exception{
							// True between an outline start tag at this level and its end.
							// Example: for A (no xmlUrl) holding B (with xmlUrl), A's recursive
							// call adds B, clears this flag at B's end, then breaks on A's end
							// tag.
							boolean outline=false;
	        				while(eventType != XMLStreamConstants.END_DOCUMENT){
	            				eventType = reader.next();
	            				if(eventType == XMLStreamConstants.START_ELEMENT){
	                    			if(reader.getLocalName().equals("outline")){
	                    				outline=true;
	                    				// The text attribute is passed as read, null when it is
	                    				// absent.
	                    				new_node=new FeedNode(reader.getAttributeValue(null, "text"));
	                    				model.insertNodeInto(new_node,parent,parent.getChildCount());
	                            		if(reader.getAttributeValue(null, "xmlUrl")!=null){
	                                  		// A malformed xmlUrl throws MalformedURLException,
	                                  		// which aborts the import before the shown tree is
	                                  		// replaced.
	                                  		new_node.setAddress(new URL(reader.getAttributeValue(null, "xmlUrl")));
	                                  		new_node.setAllowsChildren(false);
	                            		}
	                            		else{
	                            			cart_open=true;
	                                   		parseFolder(new_node,eventType);
	                                   		// the folder's closing tag was read by the call above
	                                   		outline=false;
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
