/*
 * Opens a local XML feed file in a new browser tab. After the user picks a file, FeedReader reads
 * it through its file URL and RSSLayout turns the resulting Feed into HTML. A ResizablePanel wraps
 * a fresh ModWebBrowser and carries the feed's errors, and it is added to UI.tabbedPane and
 * selected. The browser's bars follow the address_bar and status_bar preferences.
 */
package listeners;

import Objects.Feed;

import TorlaLia.ModWebBrowser;
import TorlaLia.ResizablePanel;

import core.UI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import rss.FeedReader;
import rss.RSSLayout;

public class OpenXMLFileAction implements ActionListener {
			/**
			 * Holds the layout HTML; as a field, the Runnable scheduled later can read it.
			 */
			StringBuilder testo=new StringBuilder();
			public void actionPerformed(ActionEvent e){
				try{
					ModWebBrowser browser_file=new ModWebBrowser(1);
					browser_file.setLocationBarVisible(UI.node.getBoolean("address_bar",true));
					// The button bar also uses the address_bar preference, so both bars are shown
					// or hidden together.
					browser_file.setButtonBarVisible(UI.node.getBoolean("address_bar",true));
					browser_file.setStatusBarVisible(UI.node.getBoolean("status_bar",true));
					browser_file.setMenuBarVisible(false);
					JFileChooser fc=new JFileChooser();
					fc.setCurrentDirectory(new File(System.getProperty("user.home")+"/Desktop"));
					fc.setFileFilter(new FileFilter(){
						public boolean accept(File f){
							return f.getName().toLowerCase().endsWith(".xml") || f.isDirectory();
						}
						public String getDescription(){
							return "XML files";
						}
			    			});
					if (fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION){ 
						String filename=fc.getSelectedFile().getPath();
						FeedReader ft=new FeedReader();
						final Feed rss=ft.read(new File(filename).toURI().toURL(),false,true);
						ResizablePanel rp=new ResizablePanel(browser_file);
						rp.setErrori(rss.getErrors());
						RSSLayout la=new RSSLayout();
						testo=la.doLayout(rss,-2);
						// Setting the content and adding the tab run on the event dispatch thread;
						// the tab is appended last, so getTabCount minus one selects it.
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								browser_file.setHTMLContent(testo.toString());
								UI.tabbedPane.add("[FILE] "+rss.getFeed_title(),rp);
								UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
							}
						});
					}
				}
				catch(Exception et){
					JOptionPane.showMessageDialog(null,et.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
				}		
			}
	}
