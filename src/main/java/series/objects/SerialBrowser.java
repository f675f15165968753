/*
 * Builds an embedded web browser for one TV series. Its toolbar keeps the usual back, forward,
 * reload, stop, print and search controls and adds buttons that fetch series data and render it as
 * HTML in the same view. createWebBrowserDecorator hands the toolkit a DefaultWebBrowserDecorator
 * subclass whose hooks lay out the location bar and button bar and attach the listeners. The
 * listeners read the series name, ids, storyline and other fields of the enclosing SerialBrowser
 * at click time, so the setters can fill those fields after construction. The Images page and the
 * web browser listener share offeredImages, and a clicked image is acted on only if that page
 * listed it.
 */
package series.objects;

import TorlaLia.LimitedSplitPane;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowOpeningEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowWillOpenEvent;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import listeners.CopyPastePopupListener;
import listeners.SearchWordStarter;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.tidy.Tidy;

import rss.BrowserView;
import rss.SplittedView;

import series.info.EpisodeList;
import series.info.InfoObject;
import series.info.MultimediaFinder;
import series.info.MusicDownloader;
import series.info.SerialInfoGetter;
import series.info.TVDBParser;
import series.info.TVRageParser;
import series.utilities.MailSender;

import theme.CustomTheme;

import utilities.BrowserLauncher;
import utilities.ImageResizeAction;
import utilities.ImageResizeRequest;
import utilities.ImageResizeService;

public class SerialBrowser extends JWebBrowser {

	static final long serialVersionUID = 4325097121265050L;
	/**
	 * Shown as is by the Summary button, which calls toString on it, so setSb must give it a value
	 * before that button is pressed.
	 */
	String sb; // Storyline html
	String serial_name; // Serial name to search for
	String idItasa; // Itasa series id, if available
	/**
	 * Read by the episode list, actors, posters, images, banners and switch buttons as the lookup
	 * key for series data.
	 */
	String idTVDB; // Thetvdb id, if available
	/**
	 * Starts empty and is overwritten by the switch button after each successful info fetch; the
	 * mail button sends whatever value it holds at click time.
	 */
	String description = ""; // Serial description
	/**
	 * Same lifecycle as description: set by setImage or by a successful switch, then read by the
	 * mail button.
	 */
	String image = ""; // Serial image url
	/**
	 * The forum button moves this container's divider after opening a forum page inside the
	 * browser.
	 */
	LimitedSplitPane splitPane; // Container component
	/**
	 * Passed as the first argument to SerialInfoGetter.getInfo each time the switch button tries a
	 * provider.
	 */
	String urlid;
	/**
	 * Replaced with a new list each time the Images page is built, so images from an earlier
	 * Images page stop being accepted by commandReceived.
	 */
	ArrayList<String> offeredImages = new ArrayList<String>(); // Images the Images page lets the user pick
	
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getIdTVDB() {
		return idTVDB;
	}
	public void setIdTVDB(String idTVDB) {
		this.idTVDB = idTVDB;
	}
	public String getIdItasa() {
		return idItasa;
	}
	public void setIdItasa(String idItasa) {
		this.idItasa = idItasa;
	}
	public String getUrlid() {
		return urlid;
	}
	public void setUrlid(String urlid) {
		this.urlid = urlid;
	}

	public String getSb() {
		return sb;
	}

	public void setSb(String sb) {
		this.sb = sb;
	}

	/**
	 * SerialBrowser constructor
	 * @param sn serial name
	 */
	public SerialBrowser(final String sn,final LimitedSplitPane panel) {
		// Stores only the name and container. The toolbar is built by the decorator hooks, and
		// those read fields lazily inside their listeners.
		super();
		this.serial_name = sn;
		this.splitPane = panel;
	}
	
	/**
	 * Create the custom decorator
	 */
    @Override
    protected WebBrowserDecorator createWebBrowserDecorator(Component renderingComponent) {
    	// Overrides the toolkit factory so this browser gets the customised decorator instead of
    	// the default one.
    	return createCustomWebBrowserDecorator(this, renderingComponent);
        
    }
   
    /**
     * Returns an anonymous decorator that overrides the menu bar, location bar and button bar
     * hooks; webBrowser is this SerialBrowser, captured so the listeners can navigate and set
     * content on it.
     */
    private WebBrowserDecorator createCustomWebBrowserDecorator(final JWebBrowser webBrowser, Component renderingComponent) {
    	return new DefaultWebBrowserDecorator(webBrowser,renderingComponent) {
    		
			static final long serialVersionUID = 421550971212125050L;

			/**
			 * Default menubar
			 */
    		protected void addMenuBarComponents(WebBrowserMenuBar menuBar) {
    			// Delegates unchanged, so the menu bar keeps the default decorator's items.
    			super.addMenuBarComponents(menuBar);
    		}
    		
    		/**
    		 *  Location bar with the Google search button
    		 */
    		protected void addLocationBarComponents(final WebBrowserLocationBar locationBar) {
    			// URL bar
    			JTextField location = locationBar.getLocationField();
    			// A large maximum width lets the field stretch across the bar, while the 35 pixel
    			// cap keeps its height fixed.
    			location.setMaximumSize(new Dimension(2000, 35));
    			location.addMouseListener(new CopyPastePopupListener(location));
    			// Adding a component that is already in a Swing container moves it to the end, so
    			// the field, then the Google button, then the Go button end up in that order.
    			locationBar.add(location);
    			// Go and the custom buttons are all pinned to 22 by 22 pixels so the bar stays
    			// uniform.
    			locationBar.getGoButton().setMaximumSize(new Dimension(22,22));
    			locationBar.getGoButton().setMinimumSize(new Dimension(22,22));
    			locationBar.getGoButton().setPreferredSize(new Dimension(22,22));
    			
    			// Google button
    			JButton google = new JButton(new ImageIcon(this.getClass().getResource("/images/google.png")));
    			google.setMaximumSize(new Dimension(22,22));
    			google.setPreferredSize(new Dimension(22,22));
    			google.setMinimumSize(new Dimension(22,22));
    			google.addActionListener(new ActionListener(){
    				public void actionPerformed(ActionEvent e){
    					try {
    						// The field text is URL-encoded as UTF-8 before being appended to the
    						// query, for example "doctor who" becomes "doctor+who".
    						final String ricerca = URLEncoder.encode(locationBar.getLocationField().getText(), "UTF-8");
    						// Queues the navigation on the event thread to run after the current
    						// click handler returns.
    						SwingUtilities.invokeLater(new Runnable() {
    							public void run() {
    								webBrowser
    								.navigate("http://www.google.com/search?q=" + ricerca);
    							}
    						});
    					} catch (final Exception ex) {
    						// An encoding failure is reported in a plain message dialog and no
    						// navigation happens.
    						JOptionPane.showMessageDialog(null, ex.getMessage());
    					}
    				}
    				
    			});
    			google.setToolTipText("Search with Google");
    			locationBar.add(google);
    			
    			// Go button
    			locationBar.add(locationBar.getGoButton());
    		}
    		
    		/**
    		 * Buttons 
    		 */
    		protected void addButtonBarComponents(WebBrowserButtonBar buttonBar) {
    			// Add the print button
    			JButton print = new JButton(new ImageIcon(this.getClass().getResource("/images/print.png")));
    			print.setToolTipText("Print the current page");
    			print.setMaximumSize(new Dimension(22,22));
    			print.setPreferredSize(new Dimension(22,22));
    			print.setMinimumSize(new Dimension(22,22));
    			print.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					SwingUtilities.invokeLater(new Runnable() {
    						public void run() {
    							// Runs the page's own print dialog through JavaScript, so what
    							// gets printed is whatever page is currently loaded.
    							webBrowser.executeJavascript("window.print();");
    						}
    					});
    				}
    			});
    			
    			// Add the search button
    			JButton src = new JButton(new ImageIcon(this.getClass().getResource("/images/find.png")));
    			src.setMaximumSize(new Dimension(22,22));
    			src.setPreferredSize(new Dimension(22,22));
    			src.setMinimumSize(new Dimension(22,22));
    			src.addActionListener(new SearchWordStarter(SerialBrowser.this));
    			
    			   			
    			/*********** Series specific buttons ************/
           	
    			// Summary
    			JButton button = new JButton(new ImageIcon(this.getClass().getResource("/TV/tv3.png")));
    			button.setToolTipText("Series summary");
    			button.setMaximumSize(new Dimension(22, 22));
    			button.setPreferredSize(new Dimension(22, 22));
    			button.setMinimumSize(new Dimension(22, 22));

    			button.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					SwingUtilities.invokeLater(new Runnable() {
    						public void run() {
    							// Replaces the current page with the stored storyline HTML rather
    							// than navigating to a URL.
    							webBrowser.setHTMLContent(sb.toString());
    						}
    					});
    				}
    			});

    			// News
    			JButton news = new JButton(new ImageIcon(this.getClass().getResource("/TV/news.png")));
    			news.setToolTipText("Series news");
    			news.setMaximumSize(new Dimension(22, 22));
    			news.setPreferredSize(new Dimension(22, 22));
    			news.setMinimumSize(new Dimension(22, 22));
    			news.addActionListener(new ActionListener() {
    				
    				public void actionPerformed(ActionEvent e) {
    					
    					SwingUtilities.invokeLater(new Runnable() {
    						public void run() {
    							// Opens the program's SQLite database in UI.programFolder; the
    							// try-with-resources closes the connection even when the lookup or
    							// feed start fails.
    							try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db")) {
    								PreparedStatement query = conn.prepareStatement("SELECT feednews FROM TVSerial WHERE name = ?");
    								query.setString(1, serial_name);
    								ResultSet res = query.executeQuery();
    								res.next();
    								// The first column of the first row is taken as the feed URL,
    								// and a malformed value raises an exception that the catch
    								// below shows as an error dialog.
    								URL url2 = new URL(res.getString(1));
    								res.close();
    								query.close();

    								// The "splitted_view" preference picks between two feed
    								// viewers; both get the same name, URL and current tab index.
    								if (!UI.node.getBoolean("splitted_view", false)) {
    									BrowserView bw = new BrowserView(serial_name, serial_name, url2, false,
    									false, UI.tabbedPane.getSelectedIndex());
    									// The viewer is started as its own thread, so failures
    									// inside it are reported by this handler instead of the
    									// catch below.
    									bw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
    										public void uncaughtException(final Thread t, final Throwable e) {
    											JOptionPane.showMessageDialog(null, e.getMessage(), "error",
    											JOptionPane.ERROR_MESSAGE);
    										}
    									});
    									bw.start(); // Opening the RSS feed in the browser
    								} else {
    									SplittedView sw = new SplittedView(serial_name, serial_name, url2, false,
    									false, 0, UI.tabbedPane.getSelectedIndex());
    									sw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
    										public void uncaughtException(final Thread t, final Throwable e) {
    											JOptionPane.showMessageDialog(null, e.getMessage(), "error",
    											JOptionPane.ERROR_MESSAGE);
    										}
    									});
    									sw.start(); // Opening the RSS feed in the browser
								}
    							} catch (final Exception ex) {
    								JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
    								JOptionPane.ERROR_MESSAGE);
    							}
    						}
    					});
    				}
    			});

    			 // EPISODE LIST
    			 JButton eplist = new JButton(new ImageIcon(this.getClass().getResource("/TV/list.png")));
    			 eplist.setToolTipText("Episode list");
    			 eplist.setMaximumSize(new Dimension(22, 22));
    			 eplist.setPreferredSize(new Dimension(22, 22));
    			 eplist.setMinimumSize(new Dimension(22, 22));
    			 eplist.addActionListener(new ActionListener() {
    				 public void actionPerformed(ActionEvent e) {
    					 
    					 Runnable r = new Runnable() {
    						 public void run() {
    							 // The lookup runs on a new thread so the UI stays responsive, and
    							 // the wait cursor signals that work is in progress.
    							 UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    							 
    							 try {
    							 EpisodeList el = new EpisodeList();
    							 ArrayList<Episode> listaEpisodi = new ArrayList<Episode>();
    							 
    							 // TV Rage
    							 if (UI.node.get("SeriesInfoSource", "TVRage").equals("TVRage")){
    								 TVRageParser er = new TVRageParser();
    								 listaEpisodi = er.getEpisodeList(serial_name, false);

    								 // A non-empty TVRage result is built with source code 1, and
    								 // the TVDB fallback below uses code 2, matching the codes in
    								 // the other branch.
    								 if (listaEpisodi.size() != 0)
    									 el.buildEpList(listaEpisodi, idTVDB, serial_name, 1, null);
    								 else{
    									 // TVDB
    									 TVDBParser tig = new TVDBParser();
    									 // TVDB is queried by id and by the "SeriesInfoLanguage"
    									 // preference, which defaults to "en".
    									 listaEpisodi = tig.getTVDBEpisodes(idTVDB,
    									 UI.node.get("SeriesInfoLanguage", "en"));
    									 el.buildEpList(listaEpisodi, idTVDB, serial_name, 2, null);
    								 }
    							 } else {
    								 // TVDB
    								 TVDBParser tig = new TVDBParser();
    								 listaEpisodi = tig.getTVDBEpisodes(idTVDB,
    								 UI.node.get("SeriesInfoLanguage", "en"));

    								 if (listaEpisodi.size() != 0)
    									 el.buildEpList(listaEpisodi, idTVDB, serial_name, 2, null);
    								 else{
    									 // TV Rage
    									 TVRageParser er = new TVRageParser();
    									 listaEpisodi = er.getEpisodeList(serial_name, false);
    									 el.buildEpList(listaEpisodi, idTVDB, serial_name, 1, null);	
    								 }
    							 }
    							 
    							 } finally {
    							 // Restores the normal cursor even if a parser or buildEpList
    							 // throws.
    							 UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    							 }
    						 	}
    					 	};

    						// A plain new thread per click, so repeated clicks can run several
    						// lookups at once.
    						Thread t = new Thread(r);
    						t.start();

    					 	}
    			 	});

    			// Actors
    			JButton actors = new JButton(new ImageIcon(this.getClass().getResource("/TV/actor.png")));
    			actors.setToolTipText("Actors");
    			actors.setMaximumSize(new Dimension(22, 22));
    			actors.setPreferredSize(new Dimension(22, 22));
    			actors.setMinimumSize(new Dimension(22, 22));
    			actors.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					// The background colour is derived from the look and feel's white: OR-ing
    					// in 0x01000000 forces seven hex digits so substring(1) keeps a six-digit
    					// colour with leading zeros. For example, 0xFFFFFFFF becomes 0x01FFFFFF,
    					// then "1ffffff", then "ffffff".
    					try {
    						// Background color white
    						String bgcolor = "#"
    								+ Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB()
    										& 0x00ffffff | 0x01000000).substring(1);

    						MultimediaFinder af = new MultimediaFinder();
    						ArrayList<Character> characters = af.getCharacters(idTVDB);
    						StringBuilder html = new StringBuilder();

    						// Making html that shows all the actor images
    						html.append("<html><body bgcolor=\"" + bgcolor + "\">");

    						// Each character becomes an image linking to a Wikipedia search for
    						// the actor; double quotes are escaped only in the title attribute,
    						// which reads "actor as character".
    						for (Character c : characters) {
    							html.append("<a href=\"http://en.wikipedia.org/w/index.php?search="
    									+ c.getActor()
    									+ "\">"
    									+ "<img style=\"margin:5px; border-style: none;\" src=\""
    									+ c.getImgURL()
    									+ "\"/ title=\""
    									+ c.getActor().replaceAll("\"", "&quot;")
    									+ " as "
    									+ c.getName().replaceAll("\"", "&quot;")
    									+ "\"/></a>");
        					}

        					// The page is fully built on the click thread before anything is
        					// handed to the browser.
        					html.append("</body></html>");

        					// Showing the html in the browser window
        					SwingUtilities.invokeLater(new Runnable() {
        						public void run() {
        							// html is effectively final, so the deferred runnable can
        							// capture it and show it on the event thread.
        							webBrowser.setHTMLContent(html.toString());
        						}
        					});

        				} catch (Exception ex) {
    						// Any failure, including one from MultimediaFinder, ends in the same
    						// generic message, with the stack trace printed to standard error.
    						ex.printStackTrace();
    						JOptionPane.showMessageDialog(null, "Actor list not available",
    						"error", JOptionPane.ERROR_MESSAGE);
    					}
    				}
    			});

    			// Posters
    			JButton poster = new JButton(new ImageIcon(this.getClass().getResource("/TV/poster.png")));
    			poster.setToolTipText("Posters");
    			poster.setMaximumSize(new Dimension(22, 22));
    			poster.setPreferredSize(new Dimension(22, 22));
    			poster.setMinimumSize(new Dimension(22, 22));
    			poster.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					// Uses the same seven-digit hex colour trick as the actors page to get a
    					// six-digit background colour.
    					try {
    						// Background color white
    						String bgcolor = "#"
    								+ Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB()
    										& 0x00ffffff | 0x01000000).substring(1);

    						MultimediaFinder pf = new MultimediaFinder();
    						ArrayList<String> posters = pf.getPosters(idTVDB);
    						StringBuilder html = new StringBuilder();

    						// Making html that shows all the posters
    						html.append("<html><body bgcolor=\"" + bgcolor + "\">");

    						// Each poster shows the URL as returned and links to the same URL with
    						// "_cache" removed, so ".../_cache/posters/a.jpg" links to
    						// ".../posters/a.jpg".
    						for (String c : posters) {
    							html.append("<a href=\""
    									+ c.replace("_cache", "")
    									+ "\">"
    									+ "<img style=\"margin:5px; border-style: none;\" src=\""
    									+ c + "\";/></a>");
    						}

    						html.append("</body></html>");

    						// Showing the html in the browser window
    						SwingUtilities.invokeLater(new Runnable() {
    							public void run() {
    								webBrowser.setHTMLContent(html.toString());
    							}
    						});

    					} catch (final Exception ex) {
    						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
    						JOptionPane.ERROR_MESSAGE);
    					}
    				}
    			});

    			// Images
    			JButton images = new JButton(
    			new ImageIcon(this.getClass().getResource("/TV/images.png")));
    			images.setToolTipText("Images");
    			images.setMaximumSize(new Dimension(22, 22));
    			images.setPreferredSize(new Dimension(22, 22));
    			images.setMinimumSize(new Dimension(22, 22));

    			images.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					// Same background colour computation as the actors and posters pages.
    					try {
    						// Background color white
    						String bgcolor = "#"
    								+ Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB()
    										& 0x00ffffff | 0x01000000).substring(1);

    						MultimediaFinder pf = new MultimediaFinder();
    						ArrayList<String> posters = pf.getImages(idTVDB);
    						// Remembering the offered list is what later lets commandReceived
    						// reject image commands for any URL not shown here.
    						offeredImages = posters;

    						StringBuilder html = new StringBuilder();

    						// Making html that shows all the images; clicking one sends a getImage command
    						html.append("<html><body bgcolor=\"" + bgcolor + "\">");

    						for (String c : posters) 
    							html.append("<img style=\"cursor:hand; margin:5px; border-style: none;\" onclick=\"window.location = 'command://' + encodeURIComponent('getImage')"
    									+ "+ '&' + encodeURIComponent('"
    									+ c
    									+ "')"
    									+ "+ '&' + encodeURIComponent('/*"
    									+ "+subfolder+*/')\" src=\""
    									+ c
    									+ "\""
    									+ "/>");

    						// The body is closed after the loop, so an empty list still yields a
    						// valid but blank page.
    						html.append("</body></html>");

    						// Showing the html in the browser window
    						SwingUtilities.invokeLater(new Runnable() {
    							public void run() {
    								webBrowser.setHTMLContent(html.toString());
    							}
    						});

    					} catch (final Exception ex) {
    						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
    						JOptionPane.ERROR_MESSAGE);
    					}
    				}
    			});

    			// Banners
    			JButton banners = new JButton(new ImageIcon(this.getClass().getResource("/TV/banners.png")));
    			banners.setToolTipText("Banners");
    			banners.setMaximumSize(new Dimension(22, 22));
    			banners.setPreferredSize(new Dimension(22, 22));
    			banners.setMinimumSize(new Dimension(22, 22));
    			banners.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					try {
    						// Background color white
    						String bgcolor = "#"
    								+ Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB()
    										& 0x00ffffff | 0x01000000).substring(1);

    						MultimediaFinder pf = new MultimediaFinder();
    						// Banners are rendered exactly like posters: the cached image is shown
    						// and links to the URL with "_cache" removed.
    						ArrayList<String> posters = pf.getBanners(idTVDB);

    						StringBuilder html = new StringBuilder();

    						// Making html that shows all the banners
    						html.append("<html><body bgcolor=\"" + bgcolor + "\">");

    						for (String c : posters) {
    							html.append("<a href=\""
    									+ c.replace("_cache", "")
    									+ "\">"
    									+ "<img style=\"margin:5px; border-style: none;\" src=\""
    									+ c
    									+ "\";/></a>");
    						}

    						html.append("</body></html>");

    						// Showing the html in the browser window
    						SwingUtilities.invokeLater(new Runnable() {
    							public void run() {
    								webBrowser.setHTMLContent(html.toString());
    							}
    						});

    					} catch (final Exception ex) {
    						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
    						JOptionPane.ERROR_MESSAGE);
    					}
    				}
    			});

    			// Music
    			JButton music = new JButton(new ImageIcon(this.getClass().getResource("/TV/music.png")));
    			music.setToolTipText("Music");
    			music.setMaximumSize(new Dimension(22, 22));
    			music.setPreferredSize(new Dimension(22, 22));
    			music.setMinimumSize(new Dimension(22, 22));

    			music.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					try {

    						// The downloader is created per click with the series name and opens
    						// its own dialog; any failure is shown in an error dialog.
    						MusicDownloader md = new MusicDownloader(serial_name);
    						md.showMusicDialog();

    					} catch (final Exception ex) {
    						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
    						JOptionPane.ERROR_MESSAGE);
    					}
    				}
    			});

    			// Send mail
    			JButton sendMail = new JButton(new ImageIcon(this.getClass().getResource("/TV/tell_a_friend.png")));
    			sendMail.setToolTipText("Recommend to a friend");
    			sendMail.setMaximumSize(new Dimension(22, 22));
    			sendMail.setPreferredSize(new Dimension(22, 22));
    			sendMail.setMinimumSize(new Dimension(22, 22));

    			sendMail.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					try {
    						MailSender ms = new MailSender();
    						// Sends the series name together with the current image and
    						// description fields, which may still be empty strings if no switch
    						// has succeeded.
    						ms.postMail(serial_name, image, description);
    					} catch (final Exception ex) {
    						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
    						JOptionPane.ERROR_MESSAGE);
    					}
    				}
    			});

    			// Switch infos
    			JButton switcher = new JButton(new ImageIcon(this.getClass().getResource("/TV/switch.png")));
    			switcher.setToolTipText("Switch series summary");
    			switcher.setMaximumSize(new Dimension(22, 22));
    			switcher.setPreferredSize(new Dimension(22, 22));
    			switcher.setMinimumSize(new Dimension(22, 22));

    			switcher.addActionListener(new ActionListener() {
    				// Read once when this listener is created, so a later change to the
    				// "SeriesOverview" preference does not affect this button.
    				String infosource = UI.node.get("SeriesOverview", "TVRage");
				    // Index into prov of the provider last used; -1 means not yet initialised from
				    // the preference, and it keeps its value between clicks.
				    int code = -1;
				    
    				public void actionPerformed(ActionEvent e) {
    					
    					// Maps the preference to 0, 1 or 2; an unknown value leaves -1, which the
    					// increment below turns into 0 (TVRage).
    					if (code == -1){
    					// Which site to use first for series info
    					if (infosource.equals("TVRage"))
    						code = 0;
    					else if (infosource.equals("TVDB"))
    						code = 1;
    					else if (infosource.equals("Itasa"))
    						code = 2;
    					}
    					
    					// List order must match the codes above: 0 TVRage, 1 TVDB, 2 Itasa.
    					ArrayList<String> prov = new ArrayList<String>();
    					prov.add("TVRage");
    					prov.add("TVDB");
    					prov.add("Itasa");

    					boolean ok = false;
    					String html = new String(); // The html to show in the browser;
    					// Counts failed attempts plus one, so at most prov.size() providers, three
    					// here, are tried per click.
    					int count = 1;

    					// Stops at the first provider that answers, or after every provider has
    					// failed once.
    					while (!ok && count <= prov.size()) {
    						try {
    							// Advancing before the call means the first click skips the
    							// preferred provider, for example with "TVRage", code goes 0 to 1
    							// and TVDB is asked first.
    							code++;

    							// Wraps around, so after Itasa (2) the next try is TVRage (0).
    							if (code > 2)
    								code = 0;

    							SerialInfoGetter sig = new SerialInfoGetter();
    							// Every id the browser holds is passed, along with the provider
    							// name chosen by code.
    							InfoObject io = sig.getInfo(urlid, prov.get(code), idItasa, idTVDB,
    							serial_name);

    							html = io.getCompleteText();
    							// These fields are updated only on success, and the mail button
    							// later sends them.
    							description = io.getDescription();
    							image = io.getImage();
	    						ok = true;

    						} catch (Exception ex) {
    							// On failure the code still moves on, so the next attempt in this
    							// loop uses the following provider.
    							count++;
    							Color selectedColor = new Color(
    							NimRODLookAndFeel.getWhite().getRGB());
    							// The fallback page is rebuilt after every failure and is what
    							// gets shown if all providers fail; its background uses the same
    							// six-digit hex colour trick.
    							html = "<html>"
    									+ "<head><style type=\"text/css\">"
    									+ "body{background:#"
    									+ Integer.toHexString(selectedColor.getRGB() & 0x00ffffff | 0x01000000).substring(1)
    									+ ";}</style>"
    									+ "</head>"
    									+ "<body>"
    									+ "<p align=\"center\"><font face=\"Arial\" size=\"18\">Series info not available</font></br>"
    									+ "<h3 align=\"center\"></h3>" + "</p>"
    									+ "</body></html>";

    								}
    							}

    						// Shows either the info page from the provider that answered or the
    						// fallback page.
    						webBrowser.setHTMLContent(html.toString());
    					}
    			});

    			 // Forum
    			 JButton forum = new JButton(new ImageIcon(this.getClass().getResource("/TV/forum.png")));
    			 forum.setToolTipText("Forum");
    			 forum.setMaximumSize(new Dimension(22, 22));
    			 forum.setPreferredSize(new Dimension(22, 22));
    			 forum.setMinimumSize(new Dimension(22, 22));
    			 forum.addActionListener(new java.awt.event.ActionListener() {
   	  		      public void actionPerformed(ActionEvent e) {
    	  		   // Reads the stored forum URL for this series; the connection closes
    	  		   // automatically when the block ends.
    	  		   try (Connection conn = DriverManager.getConnection("jdbc:sqlite://"+ UI.programFolder + "serial.db")) {
    					  PreparedStatement query = conn.prepareStatement("SELECT forum FROM TVSerial WHERE name = ?");
    					  query.setString(1,serial_name);
    					  ResultSet res = query.executeQuery();
    					  res.next();
    					  String u = res.getString(1);
    					  res.close();
    					  query.close();
    					  
    					  URL url2 = null; 
    					  
    					  // the forum name of a few series differs; the browser's series name stays as it is
    					  String forum_name = serial_name;
    					  //fix for 24
    					  if (serial_name.equals("24"))
    					    	forum_name="24-148";
    					  else if (serial_name.equals("90210"))
    						  forum_name = "90210-361"; //fix for 90210
    					  	
    					  // With the "ItasaForums" preference off, only the stored URL is used,
    					  // and an empty or null one stops here with an information dialog.
    					  if (!UI.node.getBoolean("ItasaForums", true)) {
    						  if (u != null && !u.equals(""))
    							  url2 = new URL(u);
    						  else {
    							  JOptionPane.showMessageDialog(null, "Forum not selected", "info", JOptionPane.INFORMATION_MESSAGE);
    							  return;
    						  }
    					  } else {
    						  // The name is made URL-friendly by lowercasing, turning spaces into
    						  // dashes and dropping : . ' & and ?, so "Grey's Anatomy" becomes
    						  // "greys-anatomy".
    						  String serial_name_escaped = forum_name.toLowerCase().replaceAll(" ", "-").replaceAll(":", "").replaceAll("\\.", "").replaceAll("\'", "").replaceAll("&", "").replaceAll("\\?", "");
    						  String itasaForum = "http://www.italiansubs.net/forum/"+serial_name_escaped;
    						  url2 = new URL(itasaForum);
    						  Tidy tidy = new Tidy();
    						  tidy.setInputEncoding("UTF8");
    						  tidy.setOutputEncoding("UTF8");
    						  tidy.setQuiet(true);
    						  tidy.setShowWarnings(false);
    						  tidy.setShowErrors(0);	
    						  
    						  // Creating a HTTPUrlConnection so I can set a new user-agent request property
			    			  HttpURLConnection con = (HttpURLConnection) url2.openConnection();
			    			  // Redirects are not followed, so the page parsed is the one at this
			    			  // exact URL.
			    			  con.setInstanceFollowRedirects(false);
			    			  // The connection is opened by hand so this User-Agent header can be
			    			  // sent with the request.
			    			  con.addRequestProperty("User-Agent", "Mozilla/4.76"); 
    						  
    						  // Now we should get cleaned html from Tidy
    						  BufferedInputStream page = new BufferedInputStream(con.getInputStream());
    						  // Tidy turns the page into a DOM even when its HTML is malformed,
    						  // which lets the XPath query below run on it.
    						  Document response = tidy.parseDOM(page, null);
    						  page.close();
    						  con.disconnect();
    						  
    						  // XPath Object
    						  CachedXPathAPI cxp = new CachedXPathAPI();
    						  Node nod;
    						  
    						  // Now I check whether i'm on the page or on an error page
    						  nod = cxp.selectSingleNode(response, "/html/head/title/text()");
    						  // A title starting with "Italiansubs Forum" is taken to mean the
    						  // series has no forum of its own, so the URL switches to the
    						  // "altre-serie" path with the same escaped name.
    						  if (nod != null && nod.getNodeValue().startsWith("Italiansubs Forum"))
    							  url2 = new URL("http://www.italiansubs.net/forum/altre-serie/"+serial_name_escaped);  
        					} 
    					  if (url2 == null)
    						  url2 = new URL(u);
    					  
    					  String urr = url2.toString();
    					  
    				    // Open the link in the internal browser or in the external one
    	          		if (!UI.node.getBoolean("OpenSerialLinks", false)) {
    	          			// With the "OpenSerialLinks" preference off, the forum opens in this
    	          			// browser instead of an external one.
    	          			navigate(urr);
    	          			// Moves the container's divider to position 2000 after opening the
    	          			// forum inside the browser.
    	          			splitPane.setDividerLocation(2000);
    	          		} else
    	          			BrowserLauncher.openURL(url2.toString());
    	            }catch (Exception ex) {
    	            	// Network, parse and database errors all end here with the exception
    	            	// message in the dialog.
    	            	ex.printStackTrace();
    	                JOptionPane.showMessageDialog(null, "Forum not valid: "+ ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
    	                return;
    	              }
    	           }
    			 });
    	      // Home
    	      JButton home = new JButton(new ImageIcon(this.getClass().getResource("/images/HomePage.png")));
    	      home.addActionListener(new java.awt.event.ActionListener() {
    			  public void actionPerformed(ActionEvent e) {
    				try {
    	  		        SwingUtilities.invokeLater(new Runnable() {
    	  		          public void run() {
    	  		            // Navigates to the "Homepage" preference, falling back to Google when
    	  		            // it is unset.
    	  		            webBrowser.navigate(UI.node.get("Homepage", "http://www.google.com"));
    	  		          }
    	  		         });
    	  	        } catch (final Exception ex) {
    	  	            JOptionPane.showMessageDialog(null, ex.getMessage());
    	  	            }
    			  }
    		  });
    	  home.setToolTipText("Home page");
          home.setMaximumSize(new Dimension(22,22));
          home.setPreferredSize(new Dimension(22,22));
          home.setMinimumSize(new Dimension(22,22));

          // Options
          JButton options = new JButton(new ImageIcon(this.getClass().getResource("/TV/options.png")));
          options.addActionListener(new ActionListener(){
          	public void actionPerformed(ActionEvent e){
        	  try{  
	        	  // A new dialog is built on every click, so it always reflects the preferences as
	        	  // they are at that moment.
	        	  final JDialog jd = new JDialog();
	        	  jd.setSize(400,300);
	        	  // Centres the 400 by 300 dialog using UI.WIDTH and UI.HEIGHT rather than the
	        	  // actual screen size.
	        	  jd.setLocation((UI.WIDTH - 400) / 2,(UI.HEIGHT - 300) / 2);
	        	  jd.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/TV/options.png")));
	        	  jd.setResizable(false);
	        	  jd.setTitle("Serial Browser options");
	        	  // Modal, so the setVisible(true) call below blocks this handler until Save hides
	        	  // the dialog or it is closed.
	        	  jd.setModal(true);
	        	  
	        	  // Button to set the image as program background
	        	  JPanel downloadImgPanel = new JPanel();	        	 
	        	  final JRadioButton downloadImg = new JRadioButton("Download image and set it as program background");
				  // The radio states come from two stored booleans, and the third option has no
				  // preference of its own.
				  downloadImg.setSelected(UI.node.getBoolean("SerialBrowser_imgBg", false));
	        	  downloadImgPanel.add(downloadImg);
	        	  
	        	  JPanel downloadImgPanel2 = new JPanel();
	        	  final JRadioButton downloadImg2 = new JRadioButton("Download image to serial folder");
				  downloadImg2.setSelected(UI.node.getBoolean("SerialBrowser_imgDown", false));
	        	  downloadImgPanel2.add(downloadImg2);
	        	  
	        	  JPanel downloadImgPanel3 = new JPanel();
				  final JRadioButton downloadImg3 = new JRadioButton("Open image in browser");
				  downloadImgPanel3.add(downloadImg3);
				  
				  // "Open image in browser" is selected only when neither stored flag is set,
				  // which is how the third choice is represented.
				  if (!downloadImg.isSelected() && !downloadImg2.isSelected())
					  downloadImg3.setSelected(true);
	        	  
				  // The group keeps at most one option selected, so saving stores at most one true
				  // flag.
				  ButtonGroup group = new ButtonGroup();
				  group.add(downloadImg);
				  group.add(downloadImg2);
				  group.add(downloadImg3);
				  
				  JPanel okPanel = new JPanel();
	        	  JButton ok = new JButton("Save");
	        	  ok.addActionListener(new ActionListener(){
	        		  public void actionPerformed(ActionEvent event){
	        			  // Only the two booleans are written; choosing the third option saves
	        			  // both as false, which commandReceived treats as "open in browser".
	        			  UI.node.putBoolean("SerialBrowser_imgBg", downloadImg.isSelected());
	        			  UI.node.putBoolean("SerialBrowser_imgDown", downloadImg2.isSelected());
	        			  jd.setVisible(false);
	        		  }
	        	  });
	        	  okPanel.add(ok);
	        	  
	        	  Box vbox = Box.createVerticalBox();
	        	  vbox.setBorder(BorderFactory.createTitledBorder("Images on-click action"));
	        	  vbox.add(Box.createVerticalStrut(10));
	        	  vbox.add(downloadImgPanel);
	        	  vbox.add(downloadImgPanel2);
	        	  vbox.add(downloadImgPanel3);
	        	  vbox.add(Box.createVerticalStrut(30));
	        	  vbox.add(okPanel);
	        	  
	        	  jd.add(vbox);  
        		  // Closing the window without Save leaves the preferences unchanged.
        		  jd.setVisible(true);
              } catch (final Exception ex){
            	  JOptionPane.showMessageDialog(null, ex.getMessage());   
       		      }
          	}
          });
        
          options.setToolTipText("Serial Browser options");
          options.setMaximumSize(new Dimension(22,22));
          options.setPreferredSize(new Dimension(22,22));
          options.setMinimumSize(new Dimension(22,22));
    			    			
    			// Add the buttons
    			buttonBar.add(button);
    			buttonBar.add(news);
    			buttonBar.add(eplist);
    			buttonBar.add(forum);
    			buttonBar.add(switcher);
    			// Separators split the bar into series info, media, mail, options and home groups.
    			buttonBar.addSeparator();
    			buttonBar.add(actors);
    			buttonBar.add(poster);
    			buttonBar.add(images);
    			buttonBar.add(banners);
    			buttonBar.add(music);
    			buttonBar.addSeparator();
    			buttonBar.add(sendMail);
    			buttonBar.addSeparator();
    			buttonBar.add(options);
    			buttonBar.addSeparator();
    			buttonBar.add(home);	
    			buttonBar.getBackButton().setPreferredSize(new Dimension(22,22));
    			buttonBar.getBackButton().setMaximumSize(new Dimension(22,22));
    			buttonBar.getBackButton().setMinimumSize(new Dimension(22,22));
    			buttonBar.getForwardButton().setPreferredSize(new Dimension(22,22));
    			buttonBar.getForwardButton().setMaximumSize(new Dimension(22,22));
    			buttonBar.getForwardButton().setMinimumSize(new Dimension(22,22));
    			buttonBar.getReloadButton().setPreferredSize(new Dimension(22,22));
    			buttonBar.getReloadButton().setMaximumSize(new Dimension(22,22));
    			buttonBar.getReloadButton().setMinimumSize(new Dimension(22,22));
    			buttonBar.getStopButton().setPreferredSize(new Dimension(22,22));
    			buttonBar.getStopButton().setMaximumSize(new Dimension(22,22));
    			buttonBar.getStopButton().setMinimumSize(new Dimension(22,22));
    			// Re-adding the standard navigation buttons moves them after the custom ones, with
    			// print and search placed last.
    			buttonBar.add(buttonBar.getBackButton());
    			buttonBar.add(buttonBar.getForwardButton());
    			buttonBar.add(buttonBar.getReloadButton());
       			buttonBar.add(buttonBar.getStopButton());
    			buttonBar.add(print);
    			buttonBar.add(src);
    			// Revalidates so the re-ordered and resized buttons are laid out.
    			buttonBar.validate();
    			
    			// Listener for commands sent by the html pages shown in the browser
    			SerialBrowser.this.addWebBrowserListener(new WebBrowserListener() {

    				// Only commandReceived does any work; the other callbacks are required by the
    				// interface and left empty.
    				public void locationChanged(WebBrowserNavigationEvent e) {}

    				public void loadingProgressChanged(WebBrowserEvent e) {}

    				public void locationChangeCanceled(WebBrowserNavigationEvent e) {}

    				public void locationChanging(WebBrowserNavigationEvent e) {}

    				public void statusChanged(WebBrowserEvent e) {}

    				public void titleChanged(WebBrowserEvent e) {}
    				
    				public void windowClosing(WebBrowserEvent e) {}

    				public void windowOpening(WebBrowserWindowOpeningEvent e) {}

    				public void windowWillOpen(WebBrowserWindowWillOpenEvent e) {}

    				public void commandReceived(WebBrowserCommandEvent e) {
    					try {
    						// Only an image of the program's own Images page is taken, whatever page sent the command
    						if (!offeredImages.contains(e.getParameters()[0].toString()))
    							return;
    						
    						// The wait cursor is set only after the offered-image check, so an
    						// early return needs no cursor reset.
    						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    						
    						String command = e.getCommand();
    						// Strips square brackets from the command name before it is compared
    						// with "getImage".
    						command = command.replaceAll("\\[", "").replaceAll("\\]", "");
    						Object[] parameters = e.getParameters();

    						// The file is fetched from the image URL with "_cache" removed, the
    						// same address the poster and banner pages link to.
    						String immagine = parameters[0].toString()
    						.replace("_cache", "");

    						// Getting subfolder
    						String subfolder;
    						// The series folder is read from the database for every command,
    						// before the command name is checked.
    						try (Connection conn = DriverManager.getConnection("jdbc:sqlite://"+ UI.programFolder + "serial.db")) {
    						PreparedStatement query = conn
    						.prepareStatement("SELECT subfolder FROM TVSerial WHERE name = ?");
    						query.setString(1, serial_name);
    						ResultSet res = query.executeQuery();
    						res.next();
    						subfolder = res.getString(1);
    						res.close();
    						query.close();
    						}

    						// If the user requested the image
    						if (command.equals("getImage")) {

    							// Download the file
    							URL u = new URL(immagine);

    							// Getting URL name
    							String imagename = immagine;
    							// Keeps only the text after the last slash, so ".../banners/a.jpg"
    							// gives "a.jpg", and File.getName then drops any separator left in
    							// it.
    							imagename = imagename.substring(
    							imagename.lastIndexOf("/") + 1, imagename.length());
    							imagename = new File(imagename).getName();
    							File imagesDir = new File(subfolder + "/_Images");
    							File imageFile = new File(imagesDir, imagename);
    							// Rejects empty, "." and ".." names and any name whose canonical
    							// parent is not the _Images folder, so the file always lands
    							// directly in that folder; the catch shows the generic error.
    							if (imagename.length() == 0 || imagename.equals(".") || imagename.equals("..")
    									|| !imagesDir.getCanonicalFile().equals(imageFile.getCanonicalFile().getParentFile()))
    								throw new IllegalArgumentException("Invalid image name: " + imagename);

    							// Creating the images subfolder if missing
    							File ff = new File(subfolder + "/_Images");
    							// Creates only the last folder level, so the series folder itself
    							// must already exist.
    							if (!ff.exists())
    								ff.mkdir();

    							// "SerialBrowser_imgDown" is checked first, so if both flags were
    							// somehow true, the image would only be saved to the series
    							// folder.
    							if (UI.node.getBoolean("SerialBrowser_imgDown", false)){
    								// Downloading image to subfolder
    								FileUtils.copyURLToFile(u, new File(subfolder + "/_Images/" + imagename));
    	    						
    								JOptionPane.showMessageDialog(null,"Image downloaded to series folder","info",JOptionPane.INFORMATION_MESSAGE); 
    							} else if (UI.node.getBoolean("SerialBrowser_imgBg", false)){
    								// Downloading image as background
    								FileUtils.copyURLToFile(u, new File(subfolder + "/_Images/" + imagename));
    								// The saved copy is resized to UI.WIDTH by UI.HEIGHT using the
    								// "KeepImageRatio" and "CropImage" preferences, both
    								// defaulting to true.
    								ImageResizeService handler = new ImageResizeService();
    						        ImageResizeRequest request = new ImageResizeRequest();
    						        request.setSourceFilePath(subfolder + "/_Images/" + imagename);
    						        request.setTargetHeight(UI.HEIGHT);                
    						        request.setTargetWidth(UI.WIDTH);
    						        request.setMaintainAspect(UI.node.getBoolean("KeepImageRatio", true));
    						        request.setCropToAspect(UI.node.getBoolean("CropImage", true));
    						        request.setResizeAction(ImageResizeAction.ALWAYS);
    						        // The resized result goes into the program folder under the
    						        // same file name and becomes the background file.
    						        request.setDestinationFilePath(UI.programFolder + imagename);
    						        handler.resize(request);
    						        
    						        // If it's different from current, delete current bgimage and swtich to new
    						        File f = new File(UI.programFolder + UI.node.get("BGIMage", ""));
    						        // The old background is deleted only when its name differs, so
    						        // choosing the same image again does not delete the file just
    						        // written.
    						        if (f.exists() && !f.getName().equals(imagename))
    						        	f.delete();
    								
    						        // The preference is updated before resetUI so the theme reload
    						        // picks up the new background.
    						        UI.node.put("BGIMage", imagename);
	    							CustomTheme.resetUI();
	    							
    	    						JOptionPane.showMessageDialog(null,"Image set as program background","info",JOptionPane.INFORMATION_MESSAGE); 
								} else {
	    							// Showing the image in the browser
	    							SwingUtilities.invokeLater(new Runnable() {
	    								public void run() {
	    									// Opens the image URL without "_cache" in this
	    									// browser, replacing the Images page.
	    									webBrowser.navigate(u.toString());
	    								}
	    							});
								}
    						}
    						// Restores the cursor on the normal path, including commands other
    						// than getImage, which do nothing.
    						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    					} catch (final Exception ec) {
    						// The error path must reset the cursor too, because the wait cursor
    						// was already set before the failure.
    						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    						ec.printStackTrace();
    						JOptionPane.showMessageDialog(null,
    						"Error while downloading image", "error",
    						JOptionPane.ERROR_MESSAGE);
    					}
    				}

    			});

    		}

    	};
    }

}
