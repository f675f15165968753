/*
 * Builds the view for one artist. It reads the artist's folder from the local SQLite database,
 * opens a new main tab split between a MusicBrowser on top and album, track and file panels below,
 * and fills these from three background threads. The first thread builds an HTML bio page from the
 * artist document and caches a small tree icon. The second lists albums; clicking one opens a tab
 * with the album's cover and tracks. The third lists all tracks. A play click on any track
 * searches musicFolder, fills the shared tTable with matching files and plays the first match; the
 * fields written here are read later on the event thread.
 */
package music;

import TorlaLia.CenteredColumn;
import TorlaLia.CloseableTabbedPane;
import TorlaLia.JLabelBoxRenderer;
import TorlaLia.LimitedSplitPane;
import TorlaLia.NonEditableTableModel;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import series.utilities.EscapeCharacters;

public class MusicLoading {


	
	ArrayList<Artist> movies = new  ArrayList<Artist>();
	/**
	 * Filled by the info thread from LastFMParser.getDocument; every XPath lookup for the bio page
	 * reads from it.
	 */
	Document artist=null;
	/**
	 * When empty, lookups fall back to artistName: the database query, the MusicXML folder and the
	 * big cover path all switch on this being empty.
	 */
	String artist_id = "";
	String trailer = "";
	/**
	 * Read from the Artist table in run(). It is the root for TrackFinder searches and the folder
	 * opened by the files icon, and it can be null when the column holds no value.
	 */
	String musicFolder = "";
	String rssFeed = "";
	/**
	 * URL of the artist's extralarge image. It is used both as the bio page image and as the
	 * source of the 50x50 tree thumbnail.
	 */
	String mainPoster = "";
	String artistName = "";
	String wallPaper = "";
	
	/**
	 * Holds the Albums and Tracks tabs plus one extra tab for each album the user clicks.
	 */
	CloseableTabbedPane musicTabbed = new CloseableTabbedPane(false);
	
	/**
	 * Replaced on every play-click search. Column 1 holds the absolute path; it is later removed
	 * from the table's view but stays in the model, where the play code reads it.
	 */
	NonEditableTableModel tModelf = new NonEditableTableModel();
	JPanel panelFiles = new JPanel(new BorderLayout());
	JPanel panelTracks = new JPanel(new BorderLayout());
	/**
	 * Shared file-results table in the right half of the lower split. Its rows always come from
	 * the most recent search, and a click plays the path held in model column 1 of that row.
	 */
	final JTable tTable = new JTable();
	/**
	 * Shows a loading animation while a TrackFinder search runs, and is cleared once results
	 * arrive.
	 */
	JLabel load = new JLabel();
	
	String url = "";
	/**
	 * Built once by the info thread and then handed to the browser. It is never cleared, so a
	 * second run() on the same object would append a second page.
	 */
	StringBuilder html = new StringBuilder();
	
	/**
	 * Only stores the identifiers; nothing is loaded or shown until run() is called.
	 */
	public MusicLoading(String id,String an) {
		this.artist_id=id;
		this.artistName=an;
		
		
	}
	
	/**
	 * Placeholder spinners put into the Tracks and Albums panels before their threads start. Each
	 * worker clears its icon in a finally block, so the spinner stops whether loading succeeds or
	 * fails.
	 */
	JLabel labTr = new JLabel(new ImageIcon(getClass().getResource("/images/loading.gif")));
	JLabel labAl = new JLabel(new ImageIcon(getClass().getResource("/images/loading.gif")));
	
	/**
	 * Looks for an existing tab by tooltip rather than title. addTab below passes "Albums" as the
	 * tooltip argument, so a second call finds it and adds no duplicate.
	 */
	public void addAlbumTab(){
		boolean found = false;
		for (int i = 0; i < musicTabbed.getTabCount(); i++) {
			if(musicTabbed.getToolTipTextAt(i) != null && musicTabbed.getToolTipTextAt(i).equals("Albums")){
				found = true;
				break;
			}
		}
		
		if(!found){
			musicTabbed.addTab("Albums", new ImageIcon(getClass().getResource("/music/musicIMG/albums.png")), panelFiles,"Albums");
		}
		
		
	}
	
	/**
	 * Same duplicate check as addAlbumTab, keyed on the "Tracks" tooltip.
	 */
	public void addTracksTab(){
		boolean found = false;
		for (int i = 0; i < musicTabbed.getTabCount(); i++) {
			if(musicTabbed.getToolTipTextAt(i) != null && musicTabbed.getToolTipTextAt(i).equals("Tracks")){
				found = true;
				break;
			}
		}
		
		if(!found){
			musicTabbed.addTab("Tracks", new ImageIcon(getClass().getResource("/music/musicIMG/tracks.png")), panelTracks,"Tracks");
		}
	}
	
	
	/**
	 * The database lookup and the building of the tab happen on the calling thread. The bio, album
	 * list and track list are then each loaded on their own thread, so the tab appears at once and
	 * its panels fill in later.
	 */
	public void run(){
		Connection conn = null;
		PreparedStatement query = null;
		ResultSet res = null;
		
		try {
			// Opens the SQLite file music.db in UI.programFolder. The connection is used only for
			// the single lookup below.
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
			

			// Chooses the lookup key: the id when one was given, otherwise the artist name.
			if(artist_id.length()!=0){
				query = conn.prepareStatement("SELECT name,folder FROM Artist WHERE id = ?");
				query.setString(1, artist_id);
			}else{
				query = conn.prepareStatement("SELECT name,folder FROM Artist WHERE name = ?");
				query.setString(1, artistName);
			}
			
			res = query.executeQuery();
	    	// Only the first matching row is read.
	    	res.next();
	    	// The folder column may be null; the folder-open handler falls back to a preference in
	    	// that case.
	    	musicFolder = res.getString("folder");
	    	res.close();
	    	query.close();
		    	
	    	
			// The top half holds the web browser and the bottom half holds the south split built
			// further down.
			final LimitedSplitPane main_splitPane = new LimitedSplitPane(JSplitPane.VERTICAL_SPLIT);
			// Adds the artist's tab to the main window and selects it, before any content has
			// loaded.
			UI.tabbedPane.addTab(artistName, new ImageIcon(getClass().getResource("/music/musicIMG/music2.png")), main_splitPane);
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
			
		    main_splitPane.setOneTouchExpandable(true);
		    main_splitPane.setContinuousLayout(true);
		    main_splitPane.setDividerSize(7);
		    
		    // The tabs are added before their panels have content, so the spinners are what the
		    // user first sees.
		    addAlbumTab();
		    addTracksTab();
		    
		    final MusicBrowser webBrowser = new MusicBrowser(artistName,this);
		    webBrowser.setMenuBarVisible(false);
		    webBrowser.setLocationBarVisible(true);
		    webBrowser.setButtonBarVisible(true);
		    webBrowser.setStatusBarVisible(false);
			main_splitPane.setLeftComponent(webBrowser);

	    
			// Runs on its own thread. It fetches the artist document, builds the bio HTML, hands
			// it to the browser and then makes the tree thumbnail.
			Runnable infoPanel = new Runnable(){
			    public void run(){
			    	try {
			    		
			    		
			    		// A fresh Color built from the look-and-feel white's RGB, used as the page
			    		// background.
			    		Color selectedColor = new Color(NimRODLookAndFeel.getWhite().getRGB()); 
			    		// six-digit hex colour codes, leading zeros kept
			    		String black = "#" + Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xffffff | 0x1000000).substring(1);
			    		// Worked example: white 0xFFFFFFFF masked gives 0xFFFFFF, OR 0x1000000
			    		// gives 0x1FFFFFF, hex "1ffffff", and dropping the first character gives
			    		// "#ffffff".
			    		String white = "#" + Integer.toHexString(selectedColor.getRGB() & 0xffffff | 0x1000000).substring(1);
			    		
			    		if(black.equals("#0")){
			    			black = "#000000";
			    		}
			    		
			    		// One CachedXPathAPI is reused for every query against the same document.
			    		CachedXPathAPI cxp = new CachedXPathAPI();
			    		
			    		LastFMParser par = new LastFMParser();
						artist = par.getDocument(artist_id,artistName,false);
			    		
			    		// Each single-node lookup falls back to an empty string when the node is
			    		// missing, so absent fields leave blanks in the page rather than failing.
			    		Node nodn =  cxp.selectSingleNode(artist,"//artist//url/text()");
			    		url = nodn == null ? "" : nodn.getNodeValue();
			    		
			    		Node ov = cxp.selectSingleNode(artist,"//artist/bio/content/text()");
			    		String overview = ov == null ? "" : ov.getNodeValue();
			    		
			    		Node z =  cxp.selectSingleNode(artist,"//artist/image[@size=\"extralarge\"]/text()");
			    		mainPoster = z == null ? "" : z.getNodeValue();
			    		
			    		
			    		// Each tag must have both name and url text. A missing one makes
			    		// selectSingleNode return null, the getNodeValue call throws, and the
			    		// outer catch drops the whole page. With tags rock and indie the list
			    		// reads "<a…>rock</a>,&nbsp;<a…>indie</a>,&nbsp;", keeping the trailing
			    		// separator.
			    		NodeList genres = cxp.selectNodeList(artist,"//artist/tags/tag");
			    		String genreList = "";
			    		
				       	 for(int i = 0; i < genres.getLength(); i++){
				       	
				       		 Node n = genres.item(i);
				       		 String name = cxp.selectSingleNode(n,"name/text()").getNodeValue();
				       		 String urlt = cxp.selectSingleNode(n,"url/text()").getNodeValue();
				       		 genreList+="<a href=\""+urlt+"\">"+ name +"</a>,&nbsp;";

				       	 }  
				       	 
				       	 // The stylesheet uses the derived colours, so links and text follow the
				       	 // look-and-feel black on its white.
				       	 html.append("<html><head><style type=\"text/css\"> " +
					    		" body{background:"+white+";} " +
					    		" p{margin:5px;padding 0;} " +
								" a#title{text-decoration:none; color:"+black+"; font-weight:bold;} " +
								" a:link{text-decoration:underline; color:"+black+";}" +
								" a:visited{text-decoration:underline; color:"+black+";}" +
								" a:hover{text-decoration:underline; color:"+black+";}" +
								" a img{text-decoration:none;  border: 0px;}"+
								"</style>"
								+ "</head><body text=\""+ black +"\">");

				    	
				    	 // Poster URL, link, name, genres and bio text are inserted exactly as
				    	 // they come from the document.
				    	 html.append("<div style=\"padding-left:10px;\"><img style=\"float:left; margin-bottom: 15px;\" src=\"" + mainPoster + "\"/>");
				    	 html.append("<center><a href=\"" + url + "\"><h2>" + artistName + "</h2></a></center>");
				    	 html.append("<div style=\"float:left; position:relative; padding-left:15px; padding-right:15px;\">");
				    	 html.append("<p style=\"font-size:14px;\"><b>GENRES: </b>" + genreList + "</p>");
				    	 html.append("<p style=\"font-size:14px;\"><i>" + overview + "</i></p>");
				    	 html.append("</div>");
				    	 html.append("</div>");
				    	 
				    	 html.append("</body></html>");
				    	 
				    	 // The browser content is set on the event thread. The calls just after it
				    	 // run directly on this worker thread.
				    	 SwingUtilities.invokeLater(new Runnable(){
					    	public void run(){
					    		webBrowser.setHTMLContent(html.toString()); 
					    	}
					     });
					    	
					    	
				    	 webBrowser.setSb(html.toString());
				    	 webBrowser.setTrailer(trailer);
				    	 webBrowser.setArtistId(artist_id);
				    	 
				    	
				    	// Creates the MusicIcons cache folder the first time it is needed.
				    	File f1 = new File(UI.programFolder + "MusicIcons");
				    	if(!f1.exists()){
				    		f1.mkdir();
				    	}
				    	
				    	try {
				    		
				    		// Uses whatever tree node is selected when this thread gets here. With
				    		// no selection, getSelectionPath is null and the inner catch prints
				    		// the exception, so the thumbnail step is skipped.
				    		MusicNode nodox = (MusicNode)MusicTab.musicTree.getSelectionPath().getLastPathComponent();
				    
			    			
						// The icon file is named after the escaped artist name. A 50x50 thumbnail
						// is made from mainPoster only when the file is missing, and the tree is
						// then told the selected node changed so it repaints.
						File f = new File(UI.programFolder + "MusicIcons/" + EscapeCharacters.escape(artistName) + ".png");
						
							if(!f.exists()){
								utilities.ImageUtils imu = new utilities.ImageUtils();
								imu.createThumbnail(mainPoster,UI.programFolder + "MusicIcons/" + EscapeCharacters.escape(artistName) + ".png",50,50,false,0);
							}
						
								((DefaultTreeModel)MusicTab.musicTree.getModel()).nodeChanged(nodox);
							
							}catch (Exception e) {
					
							e.printStackTrace();
						}
				    	
				    	
				    	
					} catch (Exception ex) {
			
			// Failures in the info thread are only printed, and the browser keeps whatever it
			// showed before.
			System.out.println("Error while loading artist info: " + ex.getMessage());
					}
			}};
			
			// The info thread starts before the lower panels are built, so fetching overlaps with
			// building the UI.
			Thread t0 = new Thread(infoPanel);
			t0.start();
	
			
			// The divider position set here is overridden below by half of UI.WIDTH once the right
			// component is in place.
			JSplitPane southPanel = new JSplitPane();
			southPanel.setDividerLocation(8000);
			southPanel.setDividerSize(7);
			southPanel.setOneTouchExpandable(true);
			
			JPanel filePanel = new JPanel(new BorderLayout());
			JLabel labb = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/music files.png")));
			labb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			// Opens the artist's folder. When it is null or empty, the MusicPath preference is
			// used instead, defaulting to the Music folder under the user's home.
			labb.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					try {
						
						String folderToOpen = "";
						
						if (musicFolder == null || musicFolder.length()==0){
							folderToOpen = UI.node.get("MusicPath", System.getProperty("user.home")+"/Music");
						}else{
							folderToOpen = musicFolder;
						}
						
						utilities.CrossPlatformFolderOpener.openFolder(folderToOpen);

						
					} catch (final Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}	
				}
				
	        });
			
			JPanel logo = new JPanel();
			logo.add(labb);
			logo.add(load);
			filePanel.add(logo,BorderLayout.NORTH);
			filePanel.add(new JScrollPane(tTable),BorderLayout.CENTER);
			// Plays the clicked file. Model column 1 still holds the absolute path, even though
			// that column is removed from the view after each search.
			tTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					int row = tTable.rowAtPoint(event.getPoint());
						
					SwingUtilities.invokeLater(new Runnable(){
				        public void run() {
				        	// An empty MusicPlayerPath preference means the built-in player.
				        	// Otherwise the configured program is started with the path as its
				        	// single argument.
				        	if(UI.node.get("MusicPlayerPath", "").equals("")){
				        		MusicTab.play(tTable.getModel().getValueAt(row, 1).toString());
				        	}else{
				        		
				        		String[] cmd = new String[]{UI.node.get("MusicPlayerPath", ""),tTable.getModel().getValueAt(row, 1).toString()};
				        		
				        		try{
				        		    Runtime.getRuntime().exec(cmd);
				        		}catch(IOException e){
				        		    e.printStackTrace();
				        		}
				        	}
				        }});
				}
			});
			southPanel.setRightComponent(filePanel);
			southPanel.setDividerLocation(UI.WIDTH /2);
			
			
			// Runs on its own thread: fetches the album list, builds one row per album with a
			// thumbnail, and puts the table into the Albums panel.
			Runnable filesPanel = new Runnable(){
			    public void run(){
			    	try {
				 
				    	final JTable albumTable  = new JTable();
				    	albumTable.getTableHeader().setReorderingAllowed(false);
				    	
				    	LastFMParser mdb = new LastFMParser();
				    	
				    	
				    	final List<Album> albums = mdb.getAlbums(artist_id,artistName,false);
				    
						final NonEditableTableModel filesModel = new NonEditableTableModel();
						filesModel.addColumn("ICON");
						filesModel.addColumn("TITLE");
						
						// Album thumbnails are read from MusicXML/<artist id>, or MusicXML/<artist
						// name> when there is no id, as <album id>.jpg.
						String xmlFolder = UI.programFolder + "MusicXML";
						File ft;
						
						if (artist_id.length() == 0){
							ft = new File(xmlFolder+"/"+artistName);
						}else{
							ft = new File(xmlFolder+"/" + artist_id);					 
						}
	
						
		        		for(Album a : albums){
		        						        	
		        			String idA = a.getId();
		        			
		        			// An album without an id is looked up by its escaped title.
		        			if(a.getId().length()==0){
		        				idA = EscapeCharacters.escape(a.getTitle());
		        			}
		        			
		        					        			
		        			final ImageIcon icon = new ImageIcon(ft.getPath() +"/" + idA + ".jpg");
		        		
		
		        					@SuppressWarnings("serial")
								JLabel img = new JLabel(){
		        					    @Override
		        					    public void paintComponent(Graphics g) {
		        					        
		        					        setHorizontalAlignment(JLabel.CENTER);
		        					        super.paintComponent(g);
		        					        
		        					        if(icon!=null){
		        					            Graphics2D g2d = (Graphics2D)g;
		        					            int x = (this.getWidth()-34)/2;
		        					            int y = (this.getHeight()-34)/2;
		        					            g2d.drawImage(icon.getImage(), x, y, 34, 34, null);
		        					        }
		        					    }}; 
			
									// Rows are added in list order, so a table row index is also
									// an index into albums, which the click handler relies on.
									filesModel.addRow(new Object[]{img,a.getTitle()});
								} 
			
						
								albumTable.setModel(filesModel);

								JLabelBoxRenderer rend = new JLabelBoxRenderer();
								rend.setHorizontalAlignment(SwingConstants.CENTER);
								albumTable.setTableHeader(null);
								albumTable.addMouseListener(new MouseAdapter() {
									public void mouseClicked(MouseEvent event) {
										// The row is fixed at click time; the album fetch and
										// cover download then run on a new thread.
										final int row = albumTable.rowAtPoint(event.getPoint());
										new Thread(new Runnable(){ public void run(){
										try {
											
											final String album_title = albums.get(row).getTitle();
											
											LastFMParser par = new LastFMParser();
											// A null album becomes an exception, and the outer
											// catch reports it in a dialog on the event thread.
											Album al = par.getAlbum(albums.get(row).getId(),album_title,artist_id,artistName,false);
												
											if(al == null){
												throw new Exception("Album not available");
											}
															
											JPanel albumPanel = new JPanel();
											albumPanel.setMinimumSize(new Dimension(1, 1));	
											// The big cover uses the raw title when there is no
											// id, while the thumbnail above uses the escaped
											// title.
											String filename = albums.get(row).getId();
											
									 		if(filename.length()==0){
									 			filename = albums.get(row).getTitle();
									 		}
									 		
									 		File cover = new File(UI.programFolder + "MusicXML/" +artist_id + "/" + filename + "_big.jpg");
									 		
									 		if(artist_id.length()==0){
									 			cover = new File(UI.programFolder + "MusicXML/" +artistName + "/" + filename + "_big.jpg");
									 		}
											
												// The large cover is downloaded only once; later
												// clicks on the same album reuse the cached file.
												if(!cover.exists()){
													FileUtils.copyURLToFile(new URL(al.getCover_large()),cover);
												}
												final File coverFile = cover;
												// All components for the album tab are built on the
												// event thread. Each click adds a new tab, even for
												// an album that is already open.
												SwingUtilities.invokeLater(new Runnable(){ public void run(){ try {
											    
												albumPanel.add(new JLabel(new ImageIcon(coverFile.getAbsolutePath())));	
											    JPanel coverPanel = new JPanel(new BorderLayout());
												coverPanel.add(albumPanel,BorderLayout.CENTER);

												JLabel label = new JLabel(al.getReleasedate());
												label.setHorizontalAlignment(SwingConstants.CENTER);
												coverPanel.add(label,BorderLayout.SOUTH);
												
												ArrayList<Track> tracks = al.getTracks();
												
												
												JPanel albumMainPanel = new JPanel(new BorderLayout());
												albumMainPanel.add(coverPanel,BorderLayout.WEST);
												
												
												// Columns 2 and 3 hold JLabel icons. The click
												// handler tells YouTube and play clicks apart by
												// these indices.
												NonEditableTableModel tModel = new NonEditableTableModel();
												
												tModel.addColumn("TITLE");
												tModel.addColumn("DURATION");
												tModel.addColumn("Y");  
												tModel.addColumn("P");
												
												
											    for(final Track b :tracks){
	
											    	JLabel img = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/youtube.png")));
											    	JLabel img2 = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/playMusic.png")));
													tModel.addRow(new Object[]{b.getName(),MusicUtilities.gettrackDuration(b.getDuration()),img,img2});
												}

											    tTable.getTableHeader().setReorderingAllowed(false);
											    
											    
						        				final JTable albumTracksTable = new JTable();
						        				albumTracksTable.getTableHeader().setReorderingAllowed(false);
						        				albumTracksTable.setTableHeader(null);
						        				albumTracksTable.setModel(tModel);
						        				// Caps the narrow columns so the title column takes
						        				// the remaining width.
						        				albumTracksTable.getColumn("DURATION").setPreferredWidth(40);
						        				albumTracksTable.getColumn("DURATION").setMaxWidth(40);
						        				albumTracksTable.getColumn("Y").setPreferredWidth(25);   	
						        				albumTracksTable.getColumn("Y").setMaxWidth(25); 
						        				albumTracksTable.getColumn("P").setPreferredWidth(25);
						        				albumTracksTable.getColumn("P").setMaxWidth(25);
						        				albumTracksTable.addMouseListener(new MouseAdapter() {
													public void mouseClicked(MouseEvent event) {
														try {
															
															final int row = albumTracksTable.rowAtPoint(event.getPoint());
															int col = albumTracksTable.columnAtPoint(event.getPoint());
															final String trac = albumTracksTable.getValueAt(row, 0).toString();
															
															// Column 2 opens a YouTube search in the browser,
															// with the query joined from the artist name and
															// track title.
															if(col == 2){
																SwingUtilities.invokeLater(new Runnable(){
																       public void run() {
																          	webBrowser.navigate("http://www.youtube.com/results?search_query="+ artistName + " " + trac);
																  	}});	
															}else if(col ==3){
																Runnable r = new Runnable(){
																    public void run(){
																    	final ImageIcon icon = new ImageIcon(getClass().getResource("/images/loading.gif"));
													                	icon.getImage().flush();
													                	SwingUtilities.invokeLater(new Runnable(){ public void run(){ load.setIcon(icon); }});
													                	
																		// Finds files under musicFolder that match the track
																		// title.
																		ArrayList<FileSearchResult> files = TrackFinder.getTracksByName(trac,musicFolder);
												
																		SwingUtilities.invokeLater(new Runnable(){ public void run(){
																		load.setIcon(null);
																		// A fresh model replaces the previous results. The
																		// PATH column is then removed from the view only, so
																		// getModel().getValueAt(0, 1) still returns the
																		// path.
																		tModelf = new NonEditableTableModel();
																		tModelf.addColumn("FILE");
																		tModelf.addColumn("PATH");
																		  
																		 
																		 
															    			for(FileSearchResult b : files){
																				
															    				File f = b.getF();
																		    		tModelf.addRow(new Object[]{f.getName(),f.getAbsolutePath()});
																		    		
																			}   
														    	
															    			tTable.setModel(tModelf);
															    			
															    			tTable.removeColumn(tTable.getColumnModel().getColumn(1));
															    			
														    				// When any file matched, the first one is played
														    				// right away and its row selected; with no match the
														    				// table is simply left empty.
														    				if(tModelf.getRowCount()>0){
      
																    			final Object firstResult = tTable.getModel().getValueAt(0, 1);
																    			
																    			if(firstResult!=null && firstResult.toString().length()!=0){
																    				
																    				SwingUtilities.invokeLater(new Runnable()
																    				{
																    					public void run()
																    					{
																    						if(UI.node.get("MusicPlayerPath", "").equals("")){
																    				        		MusicTab.play(firstResult.toString());
																    				        	}else{
																    				        		
																    				        		String[] cmd = new String[]{UI.node.get("MusicPlayerPath", ""),firstResult.toString()};
																    				        		
																    				        		try{
																    				        		    Runtime.getRuntime().exec(cmd);
																    				        		}catch(IOException e){
																    				        		    e.printStackTrace();
																    				        		}
																    				        	}
																	    						}
																    				});
																    			}
																    			
																    			tTable.setRowSelectionInterval(0, 0);
														    				}
																		}});
																
																}
																};
																
																Thread t = new Thread(r);
																t.start();
															
																
															
															}
														} catch (Exception ex) {ex.printStackTrace();
															JOptionPane.showMessageDialog(null,ex.getMessage());
														}
														

													}
												});
						        				
						        				// The renderer rend is shared with the album table.
						        				// The JLabel renderer on columns 2 and 3 is what
						        				// draws the icons instead of their toString text.
						        				albumTracksTable.setDefaultRenderer(Object.class, new CenteredColumn()); 
							        			albumTracksTable.getColumnModel().getColumn(2).setCellRenderer(rend); 
							        			albumTracksTable.getColumnModel().getColumn(3).setCellRenderer(rend); 
							        			

												
												JScrollPane tracksTablePanel = new JScrollPane(albumTracksTable);
												albumMainPanel.add(tracksTablePanel,BorderLayout.CENTER);
												// The new tab is titled with the album title and
												// selected.
												musicTabbed.addTab(album_title, albumMainPanel);
												musicTabbed.setSelectedIndex(musicTabbed.getTabCount() - 1);	
												} catch (Exception e) {
													e.printStackTrace();
													JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
												}
												}});
										
										} catch (final Exception e) {
											e.printStackTrace();
											SwingUtilities.invokeLater(new Runnable(){ public void run(){
											JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
											}});
										}	
										}}).start();
									}
								});

						
								albumTable.setDefaultRenderer(Object.class, new CenteredColumn()); 
								albumTable.getColumnModel().getColumn(0).setCellRenderer(rend); 
								
								// Row height set for the album thumbnails.
								albumTable.setRowHeight(32);
								
								// Adding at BorderLayout.CENTER takes the slot the spinner label
								// occupied, and validate makes the panel lay out the change.
								SwingUtilities.invokeLater(new Runnable(){ public void run(){
								panelFiles.add(new JScrollPane(albumTable),BorderLayout.CENTER);
								panelFiles.validate();
								}});

				 	} catch (Exception ex) {
				 		// Failures here are only printed; the finally block still stops the
				 		// spinner.
				 		System.out.println("Error while loading album pane: " + ex.getMessage());
					}finally{
						SwingUtilities.invokeLater(new Runnable(){ public void run(){ labAl.setIcon(null); }});
					}
			    	
			    }};
			  
			    
			   
			    // The spinner is placed before the thread starts, so it shows until the album
			    // table replaces it.
			    panelFiles.add(labAl);
				Thread t1 = new Thread(filesPanel);
				t1.start();		
				
				
				
				// Runs on its own thread: fetches every track of the artist and builds a table
				// with the same four columns as an album tab.
				Runnable tracksPanelThread = new Runnable(){
				    public void run(){
				    	try {
							 
				    		LastFMParser mdb = new LastFMParser();
					    			 
					    		
					    		// The same id-or-name pair is passed as for the album list.
					    		final List<Track> all_tracks = mdb.getTracks(artist_id,artistName,false);

								
								final NonEditableTableModel tracksModel = new NonEditableTableModel();
								tracksModel.addColumn("TITLE");
								tracksModel.addColumn("DURATION");
								tracksModel.addColumn("Y");  
								tracksModel.addColumn("P"); 
								
								for(final Track a: all_tracks){

									JLabel img = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/youtube.png")));
									JLabel img2 = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/playMusic.png")));
									
									tracksModel.addRow(new Object[]{a.getName(),MusicUtilities.gettrackDuration(a.getDuration()),img,img2});
								}
								
								final JTable tracksTable = new JTable();
								tracksTable.setModel(tracksModel);
								tracksTable.getColumn("Y").setPreferredWidth(25);   	
								tracksTable.getColumn("Y").setMaxWidth(25); 
								tracksTable.getColumn("P").setPreferredWidth(25);   	
								tracksTable.getColumn("P").setMaxWidth(25); 
								
								JLabelBoxRenderer rend = new JLabelBoxRenderer();
								rend.setHorizontalAlignment(SwingConstants.CENTER);
								tracksTable.getColumnModel().getColumn(2).setCellRenderer(rend); 
			        			tracksTable.getColumnModel().getColumn(3).setCellRenderer(rend); 
								
								tracksTable.setDefaultRenderer(Object.class, new CenteredColumn()); 
								
								// No header, matching the album track tables.
								tracksTable.setTableHeader(null);
								
								
								tracksTable.addMouseListener(new MouseAdapter() {
									public void mouseClicked(MouseEvent event) {
										try {
											
											// The row is captured from the click; the worker below
											// reads the title again from that same row.
											int row = tracksTable.rowAtPoint(event.getPoint());
											int col = tracksTable.columnAtPoint(event.getPoint());
											final String trac = tracksTable.getValueAt(row, 0).toString();
											
											if(col == 2){
												SwingUtilities.invokeLater(new Runnable(){
												       public void run() {
												          	webBrowser.navigate("http://www.youtube.com/results?search_query="+ artistName + " " + trac);
												  	}});	
											}else if(col ==3){
												Runnable r = new Runnable(){
												    public void run(){
														String trac = tracksTable.getValueAt(row, 0).toString();
											
												    	// The spinner icon is set on the event thread before
												    	// the blocking file search starts.
												    	SwingUtilities.invokeLater(new Runnable(){ public void run(){ load.setIcon(new ImageIcon(getClass().getResource("/images/loading.gif"))); }});	
												    													
														ArrayList<FileSearchResult> files = TrackFinder.getTracksByName(trac,musicFolder);
												
														SwingUtilities.invokeLater(new Runnable(){ public void run(){
														load.setIcon(null);
														// Same as the album handler, except the first column
														// is named TITLE and the centred renderer is set
														// again on tTable.
														tModelf = new NonEditableTableModel();
														tModelf.addColumn("TITLE");
														tModelf.addColumn("PATH");
														  
														 
														 
											    			for(FileSearchResult b : files){
																
											    				File f = b.getF();
													    		tModelf.addRow(new Object[]{f.getName(),f.getAbsolutePath()});
																	
															}  
														 
											    			
											    			tTable.setModel(tModelf);
											    			
											    			tTable.setDefaultRenderer(Object.class, new CenteredColumn()); 
											    			
											    			tTable.removeColumn(tTable.getColumnModel().getColumn(1));
											    		
										    				if(tModelf.getRowCount()>0){

										    					final Object firstResult = tTable.getModel().getValueAt(0, 1);
														    		
												    			if(firstResult!=null && firstResult.toString().length()!=0){
												    				
												    				SwingUtilities.invokeLater(new Runnable()
												    				{
												    					public void run()
												    					{
												    						if(UI.node.get("MusicPlayerPath", "").equals("")){
												    				        		MusicTab.play(firstResult.toString());
												    				        	}else{
												    				        		
												    				        		String[] cmd = new String[]{UI.node.get("MusicPlayerPath", ""),firstResult.toString()};
												    				        		
												    				        		try{
												    				        		    Runtime.getRuntime().exec(cmd);
												    				        		}catch(IOException e){
												    				        		    e.printStackTrace();
												    				        		}
												    				        	}
													    						}
												    				});
												    			}
												    			
												    			
												    			
												    			tTable.setRowSelectionInterval(0, 0);
												    			
										    				}
												    			
												    			
												    		}});
												    		}
															};
												   
												   Thread t = new Thread(r);
												   t.start();
														
											}
										} catch (Exception ex) {	
											ex.printStackTrace();
											JOptionPane.showMessageDialog(null,ex.getMessage());
										}
										
									}
								});
	
							
								JScrollPane scroll = new JScrollPane(tracksTable);
								// The scroll pane is added without a constraint, which
								// BorderLayout treats as CENTER, the same slot the labTr spinner
								// uses.
								SwingUtilities.invokeLater(new Runnable(){ public void run(){ panelTracks.add(scroll); }});

								
				    	} catch (Exception ex) {ex.printStackTrace();
				    		
						}finally{
							// Stops the Tracks spinner whether loading succeeded or failed.
							SwingUtilities.invokeLater(new Runnable(){ public void run(){ labTr.setIcon(null); }});
						}
				    	
				    }};
				    
				    
				    
				    panelTracks.add(labTr);
					Thread t2 = new Thread(tracksPanelThread);
					t2.start();		

				    
			    // The left half of the lower split holds the tabbed album and track views; the
			    // right half holds the file results panel.
			    JPanel bb = new JPanel(new BorderLayout());
				
			    bb.add(musicTabbed,BorderLayout.CENTER);
				
			    southPanel.setLeftComponent(bb);
				main_splitPane.setRightComponent(southPanel);
					
			    // Puts the top/bottom divider just above the vertical middle of the window.
			    main_splitPane.setDividerLocation(UI.HEIGHT /2 -30);
			    // Tags the split pane with the artist id.
			    main_splitPane.setId(artist_id);
			    
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the synchronous part, including the database lookup, ends in this
			// dialog.
			JOptionPane.showMessageDialog(null, "Error while loading movies: " + e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
		}finally{
			// The statement and result set were already closed after reading; closing them here
			// covers the path where reading failed first.
			try {
				if (conn != null)
					conn.close();
				if (query != null)
					query.close();
				if (res != null)
					res.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
