/*
 * Builds an ITASA tab in the main tabbed pane, with an embedded browser on top and two panels
 * below that background threads fill in. run opens an SQLite connection to serial.db, makes sure
 * the ItasaBlog table exists, adds the tab with loading placeholders, then starts three threads.
 * One points the browser at the site. One loads the blog feed into a table, storing clicked posts
 * in ItasaBlog and pruning old rows. One builds a button bar whose actions swap subtitle lists, a
 * personal feed or a translation progress table into a shared centre panel. The connection and the
 * browser are shared by all threads and listeners, so the database code only works after run has
 * opened conn.
 */
package series.itasa;

import Objects.Feed;
import Objects.FeedNode;
import Objects.NewsItems;

import TorlaLia.CustomTableCellRenderer;
import TorlaLia.ModWebBrowser;
import TorlaLia.NonEditableTableModel;

import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import rss.FeedReader;
import rss.RSSLayout;

import series.TVSeriesTab;
import series.objects.CustomTableCellRendererItasa;
import series.objects.JProgressBarCheckRenderer;
import series.subtitles.ItasaDownloader;
import series.torrent.TinyFeedReader;

import utilities.BrowserLauncher;
import utilities.DateUtils;

public class ItasaTab {
	/**
	 * Shared with TVSeriesTab; the forum button uses it to log in before fetching the personal
	 * feed, and it is passed to ItasaDownloader.
	 */
	Logger logger=TVSeriesTab.logger;
	/**
	 * Null until run opens it; the click listeners keep using it afterwards, long after run has
	 * returned.
	 */
	Connection conn = null;
	/**
	 * The progress view reads series names from this tree: every leaf node, meaning a node that
	 * does not allow children, counts as a series.
	 */
	DefaultTreeModel model=null;
	/**
	 * Replaced by a fresh list each time the forum button loads the personal feed.
	 */
	ArrayList<NewsItems> Raccolta2 = new ArrayList<NewsItems>();

	/**
	 * Only stores the tree model; nothing is built or loaded until run is called.
	 */
	public ItasaTab(DefaultTreeModel m){
		model = m;
	}
		
	public void run(){
		try {
			// Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
			Class.forName("org.sqlite.JDBC");
			// programFolder is joined straight to the file name, so it must already end with a
			// path separator.
			conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");	
			final ModWebBrowser brow = new ModWebBrowser(1);
			brow.setMenuBarVisible(false);
			brow.setStatusBarVisible(false);
			
			final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.setOneTouchExpandable(true);				
			splitPane.setContinuousLayout(true);
			splitPane.setDividerSize(7);
			splitPane.setDividerLocation(UI.HEIGHT/2);
			splitPane.setLeftComponent(brow);
			// The unique(news,date) constraint lets the later INSERT OR IGNORE skip a post that is
			// already recorded as read.
			PreparedStatement stat0 = conn.prepareStatement("create table IF NOT EXISTS ItasaBlog(news,date,unique(news,date));");
			stat0.executeUpdate();
			stat0.close();
			
			UI.tabbedPane.addTab("ITASA",new ImageIcon(getClass().getResource("/TV/itasaMini.png")) , splitPane);
			// The tab was just appended, so the last index selects it.
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
		

			JProgressBar jProgressBar=new JProgressBar();
			jProgressBar.setIndeterminate(true);
			jProgressBar.setPreferredSize(new Dimension(300,30));
			JProgressBar jProgressBar2=new JProgressBar();
			jProgressBar2.setIndeterminate(true);
			jProgressBar2.setPreferredSize(new Dimension(300,30));
			
			// Placeholder panels with indeterminate bars; blogThread replaces the left one and
			// itasaSlot the right one.
			JPanel listPane=new JPanel(new BorderLayout());
			JPanel p3=new JPanel();
			p3.add(new JLabel("<html><h2>Loading...<h2></html>"));
			listPane.add(p3,BorderLayout.NORTH);
			JPanel p2=new JPanel();
			p2.add(jProgressBar);
			listPane.add(p2,BorderLayout.CENTER);
			listPane.setMinimumSize(new Dimension(0,0));
			
			JPanel listPane2=new JPanel(new BorderLayout());
			JPanel p33=new JPanel();
			p33.add(new JLabel("<html><h2>Loading...<h2></html>"));
			listPane2.add(p33,BorderLayout.NORTH);
			JPanel p22=new JPanel();
			p22.add(jProgressBar2);
			listPane2.add(p22,BorderLayout.CENTER);
			listPane2.setMinimumSize(new Dimension(0,0));
			
			final JSplitPane bottomPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,listPane,listPane2);
			bottomPane.setContinuousLayout(true);
			bottomPane.setDividerSize(7);
			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(0.5);
			splitPane.setRightComponent(bottomPane);
			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(0.5);
			
		// Runs off the event thread: fetches the blog feed, builds the table and prunes stored
		// rows, then hands the panel to the EDT.
		Runnable blogThread = new Runnable(){
			public void run(){
				try {
					final JTable table = new JTable();	
					final CustomTableCellRendererItasa cus = new CustomTableCellRendererItasa(); 
					table.setDefaultRenderer(Object.class, cus);
					final FeedReader fr = new FeedReader();
					final Feed rss1=fr.read(new URL("http://feeds.feedburner.com/itasa-blog?format=xml"),false,false);
					final ArrayList<NewsItems> Raccolta = rss1.getRaccolta();
			     	NonEditableTableModel dtm = new NonEditableTableModel();
					// titles and dates are parallel to Raccolta, so table row h, array index h and
					// Raccolta.get(h) all refer to the same post.
					Object [] titles = new Object[Raccolta.size()];
					Object [] dates = new Object[Raccolta.size()];
					int h = 0;
					for (final NewsItems i : Raccolta){
						titles[h] = i.getNewsTitle();
						// This pattern and locale must match the parser at the cutoff step, which
						// reads these strings back into Dates.
						SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
						String data = f.format(i.getPubDate());
						dates[h]=data;
						h++;
					}
					dtm.addColumn("TITLE",titles);
					dtm.addColumn("DATE",dates);
					table.setModel(dtm);
					table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					table.addMouseListener(new MouseAdapter(){
						public void mouseClicked(MouseEvent event){
							try{
								// rowAtPoint gives -1 for a click below the last row; the array
								// and list lookups then throw and the catch shows the error
								// dialog.
								int row = table.rowAtPoint(event.getPoint());
								final RSSLayout rl = new RSSLayout();
								final StringBuilder Testo = rl.doLayout(rss1,row);
								// With open_browser set, the post's link opens externally;
								// otherwise the HTML built by RSSLayout is shown in the embedded
								// browser on the EDT.
								if (UI.node.getBoolean("open_browser",false)) BrowserLauncher.openURL(Raccolta.get(row).getNewsLink().toString());
								else SwingUtilities.invokeLater(new Runnable(){
									public void run(){
										brow.setHTMLContent(Testo.toString());
									}
								});
								// Marks the post as read; the date is stored as Date.toString(),
								// which is the form the pruning step parses with its US-locale
								// pattern.
								PreparedStatement stat = conn.prepareStatement("INSERT OR IGNORE INTO ItasaBlog(news,date) VALUES(?,?)");
								stat.setString(1,titles[row].toString());
								stat.setString(2,Raccolta.get(row).getPubDate().toString());
								stat.executeUpdate();
				                stat.close();
				                // The renderer's refreshList runs after the insert, and repaint
				                // follows, so the new read state is drawn.
				                cus.refreshList();
								table.repaint();
							}
							catch (Exception e){JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
				    	}
				    });
					// The last feed entry's date is the cutoff. An empty feed makes this index -1,
					// which throws, so the outer catch shows a dialog and the placeholder stays.
					String limitDate = dates[dates.length-1].toString();
					SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
					// Parsing the formatted string drops seconds, so the cutoff is rounded down to
					// the minute.
					Date limitD = f.parse(limitDate);
					PreparedStatement stat2 = conn.prepareStatement("SELECT * FROM ItasaBlog");
					ResultSet res = null;
					ArrayList<String> toDelete = new ArrayList<String>();
					try{
					res = stat2.executeQuery();	
					// Matches the Date.toString() form written on click, with US names for day and
					// month.
					SimpleDateFormat ff = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy",Locale.US);
					while(res.next()){
						String d = res.getString(2);
						Date dd = ff.parse(d);
						// Titles are only collected here; deleting happens after the ResultSet is
						// closed, so the table is not changed while it is being read.
						if (dd.before(limitD))toDelete.add(res.getString(1));
					}
					}
					finally{
						if (res != null) res.close();
						stat2.close();
					}
					for(String s:toDelete){
						// Deletes by title alone, so every stored row with that title goes,
						// whatever its date.
						stat2 = conn.prepareStatement("DELETE FROM ItasaBlog WHERE news = ?");
						stat2.setString(1,s);
						stat2.executeUpdate();
		                stat2.close();
					}
					final JPanel uppanel1 = new JPanel(new BorderLayout());
					uppanel1.add(new JLabel(new ImageIcon(getClass().getResource("/TV/itasablog.png"))),BorderLayout.NORTH);
					uppanel1.add(new JScrollPane(table),BorderLayout.CENTER);
					// Swing components must be changed on the event thread, so the finished panel
					// is attached there.
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							bottomPane.setResizeWeight(0.5);
							bottomPane.setDividerLocation(0.5);
							bottomPane.setLeftComponent(uppanel1);
							bottomPane.setResizeWeight(0.5);
							bottomPane.setDividerLocation(0.5);
						}
					});
				}
				catch (Exception e){JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		
		// Builds the subtitle panel: a header with a sync count and buttons, plus a centrePane
		// whose content each button replaces.
		Runnable itasaSlot = new Runnable(){
			public void run(){
				try{
				
					final ItasaDownloader itasaLoader = new ItasaDownloader(logger,null);					
					final JPanel uppanel = new JPanel(new BorderLayout());
					final JButton lastSubs = new JButton(new ImageIcon(getClass().getResource("/TV/lastsub.png")));
					lastSubs.setPreferredSize(new Dimension(80,23));
					final JButton myItasa = new JButton(new ImageIcon(getClass().getResource("/TV/mysub.png")));
					myItasa.setPreferredSize(new Dimension(69,23));
					final JButton myForum = new JButton(new ImageIcon(getClass().getResource("/TV/myforum.png")));
					myForum.setPreferredSize(new Dimension(85,23));
					final JButton avanz = new JButton(new ImageIcon(getClass().getResource("/TV/translationsstatus.png")));
					avanz.setPreferredSize(new Dimension(99,23));
					final JButton sync = new JButton(new ImageIcon(getClass().getResource("/TV/sync.png")));
					sync.setToolTipText("Synchronize with MyItasa series");
					sync.setPreferredSize(new Dimension(23,23));
					final JPanel centeredPane = new JPanel(new BorderLayout());
					final JPanel head = new JPanel();
					// Counts series flagged itasaSync = 1. The label is set once and is not
					// updated after a sync.
					PreparedStatement stat2 = conn.prepareStatement("SELECT count(*) FROM TVSerial WHERE itasaSync = 1");
					ResultSet res = stat2.executeQuery();	
					res.next();
					int syncs = res.getInt(1);
					res.close();
					stat2.close();
					JLabel s = new JLabel(syncs+"   ");
					s.setToolTipText("Series in sync with MyItasa");
					head.add(s);
					head.add(sync);
					head.add(new JLabel("     "));
					head.add(lastSubs);
					head.add(myItasa);
					head.add(myForum);
					head.add(avanz);
					myForum.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								// The login runs on its own thread but join blocks the caller
								// until it ends; isLogged is then checked again, so a failed login
								// silently does nothing.
								if(!logger.isLogged()) {
									Thread t = new Thread(logger);
									t.start();
									t.join();
								}
								if (logger.isLogged()){
									HtmlPage page1 = TVSeriesTab.webClient.getPage("http://www.italiansubs.net/index.php?option=com_myitasa&Itemid=22");
									// Only the first matching href is used. If there is none,
									// rsslink stays empty, the URL constructor throws and the
									// dialog shows the error.
									List<?> nameList = page1.getByXPath("//tr/td[2]/a/@href");
									String rsslink ="";
									int g=0;
									for(Iterator i=nameList.iterator();i.hasNext();){
										final DomNode node = (DomNode) i.next();
										if (g==0) rsslink = node.getTextContent();
										g++;
									}
									final TinyFeedReader fr = new TinyFeedReader();
							     	final Feed rss=fr.read(new URL(rsslink));
							     	Raccolta2 = rss.getRaccolta();
							     	final Object [] titles = new Object[Raccolta2.size()];
									final Object [] dates = new Object[Raccolta2.size()];
									final Object [] links = new Object[Raccolta2.size()];
									int h = 0;
									for (final NewsItems i : Raccolta2){
										// &amp; is replaced last so only one level is decoded. For
										// example "&amp;lt;" becomes "&lt;", not "<".
										titles[h] = i.getNewsTitle().replace("&lt;","<").replace("&gt;",">").replace("&quot;","\"").replace("&apos;","'").replace("&amp;","&");
										dates[h]= DateUtils.getParsedData(i.getPubDate());
										links[h]= i.getNewsLink();
										h++;
									}
									NonEditableTableModel dtm = new NonEditableTableModel();
									dtm.addColumn("TITLE",titles);
									dtm.addColumn("DATE",dates);
									final JTable table2 = new JTable();	
									table2.setDefaultRenderer(Object.class, new CustomTableCellRenderer());
									table2.setModel(dtm);
									table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
									// removeAll and re-adding head keep the button bar on top
									// while the content below is swapped; validate re-lays out the
									// panel.
									centeredPane.removeAll();
									centeredPane.add(head,BorderLayout.NORTH);
									centeredPane.add(new JScrollPane(table2),BorderLayout.CENTER);
									centeredPane.validate();
									table2.addMouseListener(new MouseAdapter(){
										public void mouseClicked(MouseEvent event){
									    	try{
									    		int row = table2.rowAtPoint(event.getPoint());
												SwingUtilities.invokeLater(new Runnable(){
													public void run(){
														// This flag works the opposite way to open_browser:
														// when it is false, links open in the embedded
														// browser.
														if(!UI.node.getBoolean("OpenSerialLinks",false))brow.navigate(links[row].toString());
														else BrowserLauncher.openURL(links[row].toString());
													}
												});		
									    	}
									    	catch (Exception e){JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
									    	}
									    }
								    });
								}
							}
					    	catch (Exception e){JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					    	}
					    }
					});
					myItasa.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								centeredPane.removeAll();
								centeredPane.add(head,BorderLayout.NORTH);
								// Same layout as the last-subtitles view but with mode 6 instead
								// of 4; the returned component is wrapped in a scroll pane.
								centeredPane.add(new JScrollPane(itasaLoader.loadSubtitles(6,null,brow,null,null)),BorderLayout.CENTER);
								centeredPane.validate();
							}
							catch (Exception e){JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						    }
					    }
					});
					sync.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								ItasaParser.synchronize();
							}
							catch (Exception e){JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						    }
					    }
					});
					lastSubs.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								centeredPane.removeAll();
								centeredPane.add(head,BorderLayout.NORTH);
								centeredPane.add(new JScrollPane(itasaLoader.loadSubtitles(4,null,brow,null,null)),BorderLayout.CENTER);
								centeredPane.validate();
							}
							catch (Exception e){JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						    }
					    }
					});
					avanz.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								// Tidy turns the site's loose HTML into a DOM that XPath can
								// query; warnings and errors are silenced.
								Tidy t = new Tidy();
								t.setInputEncoding("UTF8");
								t.setOutputEncoding("UTF8");
				    			t.setQuiet(true);
								t.setShowWarnings(false);
								t.setShowErrors(0);
								final URL url = new URL("http://www.italiansubs.net/index.php?option=com_barreavanzamento&Itemid=36");
								final BufferedInputStream page = new BufferedInputStream(url.openStream());
								final CachedXPathAPI cxp = new CachedXPathAPI();
								final Document response;
								try{
									response = t.parseDOM(page, null);
								}
								finally{
									page.close();
								}
								// nodes holds the heading texts and nodes2 the progress values.
								// They are paired by position, so the i-th heading goes with the
								// i-th value.
								final NodeList nodes = cxp.selectNodeList(response,"//tr//h2/text()");
								final NodeList nodes2 = cxp.selectNodeList(response,"//tr[not(../../../td//h2/text())='']/td/div/text()");
								ArrayList<String> series = new ArrayList<String>();
								// Collects the name of every leaf series in the tree for a
								// case-insensitive match against the headings.
								FeedNode root = (FeedNode) model.getRoot();
								Enumeration<?> en = root.breadthFirstEnumeration();
			 				    while (en.hasMoreElements()){
			 				    	 FeedNode nod=(FeedNode) en.nextElement();
				 					 if (!nod.getAllowsChildren()){
				 						series.add(nod.getUserObject().toString());
				 					 }
			 				    }	
								ArrayList<String> titles = new ArrayList<String>();
								ArrayList<String> percent = new ArrayList<String>();
								// The loop stops at length-1, so the last heading is never
								// matched.
								for(int i=0;i<(nodes.getLength()-1);i++){
									String sn = nodes.item(i).getNodeValue();
									String temp = sn;
									// strip a trailing episode code such as "1x05"
									if(Pattern.matches(".+\\d+[xX]\\d\\d", temp))temp = temp.substring(0,temp.length()-5).trim();
									for(String n:series){
										if(temp.equalsIgnoreCase(n)){
											titles.add(sn);
											// After the % is removed, "In revisione" maps to 100
											// and "In traduzione" to 0; any other text is passed
											// on as the percentage.
											String number = nodes2.item(i).getNodeValue().toString().replace("%","");
											if(number.equals("In revisione"))percent.add("100");
											else if(number.equals("In traduzione"))percent.add("0");
											else percent.add(number);
											// Stops at the first matching series, so each heading
											// adds at most one row.
											break;
										}
									}
								}
								NonEditableTableModel dtm = new NonEditableTableModel();
								dtm.addColumn("TITLE",titles.toArray());
								dtm.addColumn("PROGRESS",percent.toArray());
								final JTable table2 = new JTable();	
								table2.setModel(dtm);					
								// Only the PROGRESS column uses the progress-bar renderer; TITLE
								// keeps the default.
								table2.getColumnModel().getColumn(1).setCellRenderer(new JProgressBarCheckRenderer());
								table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
								centeredPane.removeAll();
								centeredPane.add(head,BorderLayout.NORTH);
								centeredPane.add(new JScrollPane(table2),BorderLayout.CENTER);
								centeredPane.validate();
				   			}
							catch (Exception e){
								e.printStackTrace();
								JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
					    }
					});
					// The initial view is the mode-4 list, the same one lastSubs shows. It is
					// built on this thread and attached on the EDT below.
					centeredPane.add(head,BorderLayout.NORTH);
					centeredPane.add(new JScrollPane(itasaLoader.loadSubtitles(4,null,brow,null,null)),BorderLayout.CENTER);
					uppanel.add(centeredPane);
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							bottomPane.setRightComponent(uppanel);
							bottomPane.setDividerLocation(0.5);
						}
					});
				}
			   	catch (Exception e){
			   		JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			    }
			}
		};
		
		// Only schedules the navigation on the EDT; the thread itself does no other work.
		Runnable browtab = new Runnable(){
			public void run(){
				try{
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							brow.navigate("www.italiansubs.net");
						}
					});
				}
				catch (Exception e){
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		// The three threads are not joined and may finish in any order; each one replaces only its
		// own part of the layout.
		Thread bt = new Thread(browtab);
		bt.start();
		Thread tt = new Thread(blogThread);
		tt.start();
		Thread t = new Thread(itasaSlot);
		t.start();
		}
	 	catch (Exception e){
	 		// Catches failures in the synchronous setup (driver, connection, table creation, icon
	 		// loading) before any thread starts.
	 		JOptionPane.showMessageDialog(null, "Error while loading serial: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
	 	}
	}	
}
