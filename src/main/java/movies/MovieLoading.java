/*
 * Opens one movie as a new tab. run() reads the movie's folder, feed address, year and title from
 * a SQLite table by id, then turns fields of the XML document returned by MovieDBParser into an
 * HTML page shown in a MovieBrowser in the top half of a vertical split pane. The bottom half is a
 * tabbed pane whose Files and RSS panels are filled by two background threads, which hand their
 * finished tables to the Swing event thread with invokeLater. The fields movieFolder, rssFeed, mn,
 * movie and rss are shared between run() and those threads. The split pane becomes the newly
 * selected tab of UI.tabbedPane, and a poster thumbnail is made for the movie tree when none
 * exists yet.
 */
package movies;

import Objects.Feed;
import Objects.NewsItems;

import TorlaLia.CenteredColumn;
import TorlaLia.LimitedSplitPane;
import TorlaLia.NonEditableTableModel;

import chrriis.dj.nativeswing.swtimpl.components.JVLCPlayer;
import chrriis.dj.nativeswing.swtimpl.components.win32.JWMediaPlayer;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rss.FeedReader;
import rss.RSSLayout;

import series.torrent.AzureusDownloader;
import series.torrent.TorrentRetrieval;
import series.utilities.EscapeCharacters;

import utilities.CrossPlatformFolderOpener;
import utilities.ImageUtils;
import utilities.MathUtils;

/**
 * This class fetches all the information about the given movie as contained in the
 * XML and displays all the info in a browser. Below it, it also shows
 * the local multimedia files present in the movie's folder and the torrent links
 * available from the associated RSS feed.
 */
public class MovieLoading 
{
	//Main xml document containing the movie data
	Document movie = null;
	/**
	 * Used as the SQL parameter, the parser key, part of the fallback homepage, the contents of
	 * id.txt and the split pane id.
	 */
	String movie_id = ""; //id of movie contained in xml in movie's folder
	String trailer = ""; //address of movie trailer
	/**
	 * First read from the database, then overwritten by MovieUtilities.getMovieFolder in the files
	 * thread; the play and open-folder buttons use that later value.
	 */
	String movieFolder = "";
	/**
	 * Display name built as "title (yyyy)", for example "Up (2009)"; it is used as the tab title,
	 * the thumbnail file name and the argument to getMultimedia.
	 */
	String mn = "";
	/**
	 * Read from the database; when empty, the RSS thread replaces it with the DefaultMovieRSS
	 * preference or a search feed built from the title.
	 */
	String rssFeed = "";
	/**
	 * URL of the first cover-size poster, or empty; it is used as the page image and as the
	 * thumbnail source.
	 */
	String mainPoster = "";
	/**
	 * URL of the first original-size backdrop, or empty when the document has none.
	 */
	String wallPaper = "";
	/**
	 * Replaced by the feed the RSS thread reads; row clicks pass it with the row index to
	 * RSSLayout.doLayout.
	 */
	Feed rss = new Feed();
	/**
	 * Tab order depends on the PreferredMovieTab preference; the panels are filled later on the
	 * event thread.
	 */
	JTabbedPane movieTabbed = new JTabbedPane();
	JPanel panelFiles = new JPanel(new BorderLayout());
	JPanel panelRss = new JPanel(new BorderLayout());

	//Stores the id of the movie to load
	public MovieLoading(String id){
		// Nothing is loaded here; all database, XML, file and feed work happens in run().
		this.movie_id = id;
	}

	/**
	 * Replaces the five HTML-special characters with entities so XML and database values cannot
	 * alter the page markup; null gives an empty string. For example, a<b & "c" becomes a&lt;b
	 * &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String s){
		if(s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for(char c : s.toCharArray()){
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A failure outside the inner try blocks ends in an error dialog and no tab is added. The
	 * database step comes first because title and mn are needed by everything after it.
	 */
	public void run(){
		try
		{					
			// The language goes both to the parser and into the fallback homepage query.
			String language = UI.node.get("MovieLanguage", "en");


			
			// The connection is closed in the finally block below even when the query throws.
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "movies.db");
			String title;
			try{
			PreparedStatement query = conn.prepareStatement("SELECT * FROM Movies WHERE id = ?");
			query.setString(1, this.movie_id);
			ResultSet res = query.executeQuery();

			// Only the first matching row is read.
			res.next();
			
			movieFolder = res.getString("folder");
			rssFeed = res.getString("rss");
			String year = res.getString("year");
			title = res.getString("title");
			String yy = "";
			// The first four characters are taken as the year, so "2009-05-07" gives "2009". A
			// null or empty year leaves yy empty, giving "Title ()". A non-empty year shorter than
			// four characters throws and reaches the outer handler.
			if(year != null && !year.equals(""))yy = year.substring(0, 4);

			this.mn = title + " (" + yy + ")";
						
			res.close();
			query.close();
			}finally{
				conn.close();
			}
			
			// Top holds the movie page and bottom holds the Files/RSS tabs; the divider is placed
			// later at half of UI.HEIGHT.
			LimitedSplitPane splitPane = new LimitedSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			splitPane.setDividerSize(7);

			// Any value other than "File" puts the RSS tab first.
			String prefTab = UI.node.get("PreferredMovieTab", "File");

			if(prefTab.equals("File")){
				movieTabbed.addTab("Files", this.panelFiles);
				movieTabbed.addTab("RSS", this.panelRss);
			}else{
				movieTabbed.addTab("RSS", this.panelRss);
				movieTabbed.addTab("Files", this.panelFiles);
			}
	
			// One CachedXPathAPI instance serves every query on the document below.
			CachedXPathAPI cxp = new CachedXPathAPI();

			NodeList covers = null;
			Node nodn = null;
			// Empty defaults let the page show blanks for any node the XML lacks.
			String movie_name = "", overview = "", rating = "", runtime = "", homepage = "", date = "", tagline = "", castList = "", director = "";
			NodeList sfondi = null;		
			NodeList cast = null;
			Node dir = null;

			StringBuilder html = new StringBuilder();

			MovieDBParser par = new MovieDBParser();

			//Retrieve the black and white color in hex format
			String black = "#" + Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xffffff | 0x1000000).substring(1);
			// The OR with 0x1000000 forces seven hex digits, and substring(1) drops the leading 1,
			// leaving six zero-padded digits. For example, 0x0000FF gives "10000ff", then "#0000ff".
			String white = "#" + Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff | 0x1000000).substring(1);

			// Any exception while fetching or reading the document switches the page to the "Movie
			// info not available" fallback. Fields not reached by then keep their defaults, so,
			// for example, mainPoster stays empty and no thumbnail is made.
			try
			{
				this.movie = par.getDocument(movie_id, language, false);

				// Falls back to the database title when the XML has no original name.
				nodn = cxp.selectSingleNode(this.movie, "/OpenSearchDescription/movies/movie/original_name/text()");

				if(nodn != null){
					movie_name = nodn.getNodeValue();								
				}else{
					movie_name = title;
				}

				Node ov = cxp.selectSingleNode(this.movie, "/OpenSearchDescription/movies/movie/overview/text()");
				if(ov != null){
					overview = ov.getNodeValue();
				}

				Node nodr = cxp.selectSingleNode(this.movie, "/OpenSearchDescription/movies/movie/rating/text()");
				if(nodr != null){
					rating = nodr.getNodeValue();								
				}

				Node run = cxp.selectSingleNode(this.movie, "/OpenSearchDescription/movies/movie/runtime/text()");
				if(run != null){
					runtime = run.getNodeValue();								
				}

				Node z = cxp.selectSingleNode(this.movie, "/OpenSearchDescription/movies/movie/homepage/text()");
				if(z != null){
					homepage = z.getNodeValue();								
				}

				String homepageLower = homepage.toLowerCase();
				if(!homepageLower.startsWith("http://") && !homepageLower.startsWith("https://")) homepage = "";

				if(homepage.equals(""))homepage = "http://www.themoviedb.org/movie/" + movie_id + "?language=" + language;

				Node y = cxp.selectSingleNode(this.movie, "/OpenSearchDescription/movies/movie/released/text()");
				if(y != null){
					date = y.getNodeValue();								
				}

				// z is reused for the trailer and tagline lookups.
				z = cxp.selectSingleNode(this.movie, "/OpenSearchDescription/movies/movie/trailer/text()");
				if(z != null){
					trailer = z.getNodeValue();								
				}

				//change the trailer to the embedded video
				this.trailer = this.trailer.replaceAll("watch\\?v=", "v/");
				// For example, "watch?v=abc" becomes "v/abc?fs=1". The suffix is added even when
				// no trailer node was found.
				this.trailer = this.trailer + "?fs=1";

				z = cxp.selectSingleNode(this.movie, "/OpenSearchDescription/movies/movie/tagline/text()");
				if(z != null){
					tagline = z.getNodeValue();								
				}	

				// Only cover-size posters and original-size backdrops are selected; the first of
				// each is used below.
				covers = cxp.selectNodeList(this.movie, "//images/image[@type='poster' and @size='cover']/@url");
				sfondi = cxp.selectNodeList(this.movie, "//images/image[@type='backdrop' and @size='original']/@url");

				// Actors are matched anywhere in the document. The director uses the absolute
				// movie path, and only the first Director's name is kept.
				cast = cxp.selectNodeList(movie, "//cast/person[@department='Actors']");

				dir = cxp.selectSingleNode(movie, "/OpenSearchDescription/movies/movie/cast/person[@job='Director']/@name");

				if(dir != null){
					director = dir.getNodeValue();
				}

				// Each name is URL-encoded as UTF-8 into a search query, so "Ann Lee" becomes
				// "Ann+Lee". The whole href is then HTML-escaped, which turns the query's
				// separators into entities the browser decodes back.
				for(int i = 0; i < cast.getLength(); i++){
					Node n = cast.item(i);
					// An Actors person without a name attribute is left out of the cast list.
					Node nameAttr = cxp.selectSingleNode(n, "@name");
					if(nameAttr == null) continue;
					String name = nameAttr.getNodeValue();	

					castList += "<a href=\"" + escapeHtml("http://en.wikipedia.org/w/index.php?search=" + URLEncoder.encode(name, "UTF-8")) + "\">" + escapeHtml(name) + "</a><br>";
				}

				// item(0) returns null on an empty list, which leaves mainPoster empty.
				Node np = covers.item(0);

				if(np != null)this.mainPoster = np.getNodeValue();

				Node np2 = sfondi.item(0);

				if(np2 != null) this.wallPaper = np2.getNodeValue();

				if(black.equals("#0")) black = "#000000";

				// The stylesheet takes its colours from the look and feel so the page matches the
				// application theme.
				html.append("<html><head>" +
						"<style type=\"text/css\">" +
						"  body{background:" + white + ";}" +
						"  p{margin:5px;padding 0;}" +
						" a#title{text-decoration:none; color:" + black + "; font-weight:bold;}" +
						" a:link{text-decoration:underline; color:" + black + ";}" +
						" a:visited{text-decoration:underline; color:" + black + ";}" +
						" a:hover{text-decoration:underline; color:" + black + ";}" +
						" a img{text-decoration:none;  border: 0px;}" +
						"</style>" +
						"</head><body text=\"" + black + "\">");

				// The poster floats left and the text blocks flow beside it; with no cover the src
				// is empty.
				html.append("<div style=\"padding-left:10px;\"><img style=\"float:left; margin-bottom: 15px;\" src=\"" + escapeHtml(mainPoster) + "\"/>");

				html.append("<center><a href=\"" + escapeHtml(homepage) + "\"><h2>" + escapeHtml(movie_name) + "</h2><a></center>");

				html.append("<center><i><h4>" + escapeHtml(tagline) + "</h4></i></center>");				


				// This floating column holds the rating, director, runtime, date and cast list;
				// the overview follows after it closes.
				html.append("<div style=\"float:left; position:relative; padding-left:15px; padding-right:15px;\">");				

				html.append("<p style=\"font-size:14px;\"><b>RATING: </b>" + escapeHtml(rating) + "</p>");

				html.append("<p style=\"font-size:14px;\"><b>DIRECTOR: </b>" + escapeHtml(director) + "</p>");

				html.append("<p style=\"font-size:14px;\"><b>RUNTIME: </b>" + escapeHtml(runtime) + " minutes</p>");				

				html.append("<p style=\"font-size:14px;\"><b>RELEASE DATE: </b>" + escapeHtml(date) + " </p>");

				html.append("<br>"); 
				//Cast has to be inserted in this div panel
				html.append("<center>" + castList + "</center>");

				html.append("</div>");

				html.append("<p style=\"font-size:14px;\"><i>" + escapeHtml(overview) + "</i></p>");

				html.append("</div>");

				html.append("</body></html>");
			}
			catch(Exception e)
			{
				// This page replaces the movie details when the document could not be loaded or
				// read.
				html.append("<html><head><style type=\"text/css\">" +
						"body{background:" + white + ";}" +						
						"</style></head>" +
						"<body><p align=\"center\"><font face=\"Arial\" size=\"18\">" + "Movie info not available" +
						"</font></br><h3 align=\"center\"></h3></p></body></html>");
			}

			// The browser is built even after a failure; its title is then whatever movie_name
			// held, possibly empty.
			MovieBrowser webBrowser = new MovieBrowser(movie_name);
			webBrowser.setMenuBarVisible(false);
			webBrowser.setLocationBarVisible(true);		
			webBrowser.setButtonBarVisible(true);
			webBrowser.setStatusBarVisible(false);
			// RSS row clicks later replace this content with an item layout through the same
			// method.
			webBrowser.setHTMLContent(html.toString());
			webBrowser.setSb(html.toString());
			webBrowser.setTrailer(this.trailer);
			webBrowser.setIdMovie(this.movie_id);
			splitPane.setLeftComponent(webBrowser);

			// Runs off the event thread. It builds the file table and button box, and touches
			// panelFiles only through invokeLater.
			Runnable filesPanel = new Runnable(){
				public void run(){
					JTable movieTable;
					
					try{
						movieTable = new JTable();
						movieTable.getTableHeader().setReorderingAllowed(false);

						// This value replaces the database folder, and the buttons read it when
						// clicked.
						movieFolder = MovieUtilities.getMovieFolder(movie_id);

						MovieUtilities mu = new MovieUtilities();

						// movie is still null here if the parser call failed.
						mu.getMultimedia(mn, movieFolder, movie, false);

						// id.txt is written only when absent, so an existing one is never
						// overwritten; .txt files are left out of the table below.
						File idFile = new File(movieFolder + "/id.txt");

						if(!idFile.exists()){
							//Create a file with id of movie inside
							FileWriter fos = new FileWriter(movieFolder + "/id.txt");
							fos.append(movie_id);
							fos.close();
						}
						
						// Setting preferred, maximum and minimum sizes pins each button at 28x28
						// inside the vertical box.
						Box buttons = Box.createVerticalBox();
						Dimension dime = new Dimension(28, 28);						
						JButton play = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/play.png")));
						play.setToolTipText("Play selected file");
						play.setPreferredSize(dime); play.setMaximumSize(dime); play.setMinimumSize(dime);
						play.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent e){
								try{
									// -1 means no row is selected, and then nothing happens.
									int i = movieTable.getSelectedRow();

									if(i != -1){
										// Column 0 holds the bare file name, so the folder is
										// prefixed to get the full path.
										String movie = movieTable.getValueAt(i, 0).toString();
										String m = movieFolder + "/" + movie;	
										
										JPanel playerPanel = new JPanel(new BorderLayout());										

										// Linux and any "Mac OS" name get the VLC player; every
										// other system gets the Windows media player.
										if(System.getProperty("os.name").equals("Linux") || System.getProperty("os.name").startsWith("Mac OS"))
										{
											JVLCPlayer player = new JVLCPlayer();
											playerPanel.add(player, BorderLayout.CENTER);
											player.load(m);
										}
										else
										{
											JWMediaPlayer player = new JWMediaPlayer();
											playerPanel.add(player, BorderLayout.CENTER);
											player.load(m);
										}								
										
										// Long names are cut for the tab title: a 30-character
										// name shows its first 25 characters followed by "...".
										if(movie.length() > 25) movie = movie.substring(0, 25) + "...";

										UI.tabbedPane.addTab(movie, new ImageIcon(getClass().getResource("/TV/wmpMini.png")), playerPanel);										

										// addTab appends at the end, so selecting count minus one
										// shows the new player.
										UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
									}

								}catch(Exception ex){
									JOptionPane.showMessageDialog(null, ex.getMessage());
								}
							}
						});
						JButton openFolder = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/movieFolder.png")));
						openFolder.setToolTipText("Open movie folder");
						openFolder.setPreferredSize(dime); openFolder.setMaximumSize(dime); openFolder.setMinimumSize(dime);
						openFolder.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent e){
								try{	
									CrossPlatformFolderOpener.openFolder(movieFolder);
								}catch(Exception ex){
									JOptionPane.showMessageDialog(null, ex.getMessage());
								}
							}
						});
						buttons.add(play);
						buttons.add(openFolder);

						File movf = new File(movieFolder);
						
						// If the folder does not exist, no table or buttons are added and the
						// Files tab stays empty.
						if(movf.exists()){
							File[] listFile = movf.listFiles();

							NonEditableTableModel filesModel = new NonEditableTableModel();
							filesModel.addColumn("FILE");
							filesModel.addColumn("DATE");
							filesModel.addColumn("SIZE");
							
							for(int i=0; i < listFile.length; i++) {
								File ff = listFile[i];
								
								// Directories and .txt files, such as id.txt, are skipped.
								if(!ff.isDirectory() && !ff.getPath().endsWith(".txt")) {
									// The pattern gives text like "05 Mar 2010  14:30", with two
									// spaces, in UI.defaultLocale.
									SimpleDateFormat fo = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
									String data = fo.format(ff.lastModified());					
									filesModel.addRow(new Object[]{ff.getName(), data, MathUtils.humanReadableByteCount(ff.length(), false, 2)});						
								}
							}

							movieTable.setModel(filesModel);
							movieTable.getColumn("FILE").setPreferredWidth(UI.WIDTH / 3);
							movieTable.setDefaultRenderer(Object.class, new CenteredColumn());							
							
							// Components are added on the event thread because this code runs on a
							// background thread.
							SwingUtilities.invokeLater(new Runnable(){
								public void run(){
									panelFiles.add(new JScrollPane(movieTable), BorderLayout.CENTER);
									panelFiles.add(buttons, BorderLayout.EAST);
									panelFiles.validate();
								}
							});
						}
					}catch(Exception ex){
						// Errors are only printed, leaving the Files tab empty.
						System.out.println("Error while loading movie files: " + ex.getMessage());
					}
				}
			};
			// Both threads are started and never joined; run() goes on to finish the layout while
			// they load.
			Thread t1 = new Thread(filesPanel);
			t1.start();
			Runnable rssPanel = new Runnable(){
				public void run(){
					JTable rssTable;
					try{

						rssTable = new JTable();		

						NonEditableTableModel dtmr = new NonEditableTableModel();
						dtmr.addColumn("TITLE"); dtmr.addColumn("DATE");

						if(rssFeed.equals("")){
							rssFeed = UI.node.get("DefaultMovieRSS", "");            			

							//Build an isohunt search feed from the movie title
							if(rssFeed.toLowerCase().contains("isohunt")){
								// Spaces become +, and %, $, # and * are removed. Then & becomes
								// %26; because % was removed first, the inserted % survives. For
								// example, "Fast & Furious" gives "Fast+%26+Furious".
								String search_string = title.replaceAll(" ", "+").replaceAll("%", "").replaceAll("&", "%26").replaceAll("\\$", "").replaceAll("\\#", "").replaceAll("\\*", "");														
								rssFeed = "http://isohunt.com/js/rss/" + search_string + "?iht=1&noSL";
							}
						}
						
						// With no feed address, the table is added without a model and shows
						// nothing.
						if(!rssFeed.equals("")){
							FeedReader fr = new FeedReader();
							rss = fr.read(new URL(rssFeed), false, false);

							// Rows are added in list order and the table has no sorter, so a table
							// row index is also the index into Raccolta.
							final ArrayList<NewsItems> Raccolta = rss.getRaccolta();

							for(NewsItems i : Raccolta) {
								String data = "";
								if (i.getPubDate() != null){
									SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
									data = f.format(i.getPubDate());
								}
								
								dtmr.addRow(new Object[]{i.getNewsTitle(), data});															
							}

							rssTable.setModel(dtmr);
							rssTable.setDefaultRenderer(Object.class, new CenteredColumn());
							rssTable.addMouseListener(new MouseAdapter() { 
								// Any single click acts on the selected row; the wait cursor is
								// reset on both the success and error paths.
								public void mouseClicked(MouseEvent event){    	
									try{
										rssTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

										int row = rssTable.getSelectedRow();
										
										// Defaults to a downloads folder under the user's home.
										String subfolder = UI.node.get("TorrentMainFolder", System.getProperty("user.home") + "/FeedTurtleDownloads");
										
										//Create the folder for the download if it doesn't exist										
										File fe = new File(subfolder);

										RSSLayout rl = new RSSLayout();
										// The layout is built up front and is used only when the
										// row is not treated as a torrent.
										StringBuilder Testo = rl.doLayout(rss, row);	

										// mkdir creates just the last folder level.
										if(!fe.exists()) fe.mkdir();															

										// A link ending in .torrent is downloaded directly. For
										// feeds containing "kat.ph", the magnet link is downloaded
										// instead.
										if(Raccolta.get(row).getNewsLink().toString().endsWith(".torrent")){	
											AzureusDownloader sd = AzureusDownloader.getInstance();											
											if(rssFeed.toLowerCase().contains("kat.ph")){
												String link = TorrentRetrieval.getKickMagnet(Raccolta.get(row).getNewsLink().toString());
												sd.downloadTorrent(link, subfolder, 1, "");
											}else
											sd.downloadTorrent(Raccolta.get(row).getNewsLink().toString(), subfolder, 1, "");
										}else if(Raccolta.get(row).getImageLink() != null && !Raccolta.get(row).getImageLink().equals("")){									
											//Some feeds carry the torrent link in the image link
											if(!Raccolta.get(row).getImageLink().contains(".jpg")){
												AzureusDownloader sd = AzureusDownloader.getInstance();																							
												if(rssFeed.toLowerCase().contains("kat.ph")){
													String link = TorrentRetrieval.getKickMagnet(Raccolta.get(row).getNewsLink().toString());
													sd.downloadTorrent(link, subfolder, 1, "");
												}else
												sd.downloadTorrent(Raccolta.get(row).getImageLink().toString(), subfolder, 1, "");
											}else{
												// Replaces the movie page with this feed item's
												// layout.
												webBrowser.setHTMLContent(Testo.toString());										
											}
										}else{
											// Rows with neither a torrent link nor an image link
											// show their layout.
											webBrowser.setHTMLContent(Testo.toString());
										}

										rssTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

									}catch(Exception e){
										e.printStackTrace();
										rssTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
										JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
									}
								}
							});		

						}							

						// Added on the event thread whether or not a feed was read.
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								panelRss.add(new JScrollPane(rssTable));
								panelRss.validate();
							}
						});
					}catch(Exception ex){
						// Errors are only printed, leaving the RSS tab empty.
						System.out.println("Error while loading movie rss: " + ex.getMessage());
					}
				}	
			};

			Thread t2 = new Thread(rssPanel);
			t2.start();

			JPanel bb = new JPanel(new BorderLayout());					
			bb.add(movieTabbed, BorderLayout.CENTER);

			JPanel southPanel = new JPanel(new BorderLayout());
			southPanel.add(bb, BorderLayout.CENTER);

			splitPane.setRightComponent(southPanel);
			// Places the divider halfway down the application height.
			splitPane.setDividerLocation(UI.HEIGHT / 2);

			// Thumbnails are stored in this folder under the program folder.
			File f1 = new File(UI.programFolder + "MoviesIcons");
			if(!f1.exists()) f1.mkdir();

			try
			{
				// getSelectionPath returns null when nothing is selected; the resulting exception
				// is swallowed below, so no thumbnail is made.
				MovieNode nodox = (MovieNode) MovieTab.moviesTree.getSelectionPath().getLastPathComponent();

				File f =new File(UI.programFolder + "MoviesIcons/" + EscapeCharacters.escape(mn) + ".png");

				// A thumbnail is made only when a poster URL is known and none exists yet, so an
				// existing image is kept. nodeChanged then makes the tree repaint the selected
				// node.
				if(!mainPoster.equals("") && f1.exists() && !f.exists())
				{

					URL u = new URL(mainPoster);

					ImageUtils imu = new ImageUtils();

					// The thumbnail is 50 by 73 and is named after the escaped display name.
					imu.createThumbnail(u.toString(), UI.programFolder + "MoviesIcons/" + EscapeCharacters.escape(mn) + ".png", 50, 73, false, 0);
				}

				((DefaultTreeModel) MovieTab.moviesTree.getModel()).nodeChanged(nodox);
			}
			catch(Exception e1){
			}
			
			//set the movie id
			splitPane.setId(movie_id);

			// The tab takes the display name mn as its title and is appended last, so the next
			// line selects it.
			UI.tabbedPane.addTab(mn, new ImageIcon(getClass().getResource("/movies/movieIMG/movie2.png")), splitPane);
			
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
		}
		catch(Exception e1)
		{
			// The trace and dialog report any failure from the database step or layout building.
			e1.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error while loading movies: " + e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}

	}
}
