/*
 * Builds a tab that lists one series' episodes in a table grouped under season and specials header
 * rows, with an embedded browser below it that shows the clicked episode's details. buildEpList
 * fetches nothing itself: it turns the given episode list into parallel field lists and a
 * three-column model through getModel, then wires header controls whose listeners call the TVDB or
 * TVRage parsers again and rebuild the model. Each table row index is also an index into those
 * parallel lists, which getEpisodeInfo reads to compose the HTML page. An SQLite connection opened
 * at the start stays with the tab so that the bookmark buttons can write the last-viewed episode.
 */
package series.info;

import TorlaLia.NonEditableTableModel;
import TorlaLia.ResizablePanel;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import series.GeneralSettings;
import series.objects.CustomTableEpList;
import series.objects.Episode;

import utilities.TextTransfers;

public class EpisodeList {

	final JTable table = new JTable();
	/**
	 * Replaced by getModel on each load and on each source or language switch; the listeners
	 * always read the current one through this field.
	 */
	NonEditableTableModel dtm = new NonEditableTableModel();

	/**
	 * The lists from here down to rating are parallel: getModel refills them together with one
	 * entry per table row, header rows included, so a row index reads the same episode in each.
	 */
	ArrayList<String> sigle = new ArrayList<String>();// Serial code
 	ArrayList<String> images = new ArrayList<String>();// Image address
 	ArrayList<String> links = new ArrayList<String>();// Info link
 	ArrayList<String> titoli = new ArrayList<String>();// Episode name
 	ArrayList<String> date = new ArrayList<String>();// Air date
 	ArrayList<String> descrizioni = new ArrayList<String>();// Episode plot
 	/**
 	 * Indices of the SEASON and SPECIALS header rows, handed to each new CustomTableEpList.
 	 */
 	ArrayList<Integer> righe = new ArrayList<Integer>();// uso questo per memorizzare tutte le intestazioni di stagione
 	
 	// TVDB Extra Fields
 	ArrayList <String> director = new ArrayList <String>();
 	ArrayList <String> stars = new ArrayList <String>();
 	ArrayList <String> writer = new ArrayList <String>();
 	ArrayList <String> rating = new ArrayList <String>();

 	JLabel providerIcon = new JLabel();
 	
 	/**
 	 * Recreated after every model change and bookmark write, each time from the current righe and
 	 * series name.
 	 */
 	CustomTableEpList cte = null;
 	
 	// 1 -> TVRage; 2->TVDB
 	int provider = 1;
 	
 	/**
 	 * One browser shared by the click handler, the preload path and the source switch;
 	 * setHTMLContent calls are queued with invokeLater.
 	 */
 	final JWebBrowser brow = new JWebBrowser();

	/**
	 * Builds and adds the tab for one series; opt picks the first provider (1 TVRage, otherwise
	 * TVDB), and a non-null preload is an episode code whose details are shown at once. On an
	 * empty list the connection is closed and only a dialog appears; any setup exception also
	 * closes it and is shown in an error dialog.
	 */
	@SuppressWarnings("unchecked")
	public void buildEpList(ArrayList<Episode> listaEpisodi, final String tvdbid, final String serial_name, int opt, String preload){
		Connection opened = null;
 		
		try {
			
			// Points at serial.db in the program folder and stays open after this method returns,
			// because the bookmark listeners below use it.
			Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");
			opened = conn;

			// getEpisodeInfo reads this to decide whether the TVDB-only director, writer and guest
			// star lines appear.
			this.provider = opt;

			if(listaEpisodi.size()!=0){

					brow.setLocationBarVisible(false);
					brow.setButtonBarVisible(false);
					brow.setStatusBarVisible(false);
					brow.setMenuBarVisible(false);

					// Set the background to the theme's white color
					if(preload==null){
						SwingUtilities.invokeLater(new Runnable() {
						    public void run() {
						    	// Masking with 0xffffff drops the alpha byte, so opaque white
						    	// 0xFFFFFFFF becomes "ffffff"; with preload set, this blank page
						    	// is skipped because the preloaded episode is shown instead.
						    	brow.setHTMLContent("<html><body bgcolor=\"#"+Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff)+"\"</body></html>");
						    }
					    });
					}

					// getModel must run before the renderer is built, because it replaces righe
					// with the new header indices the renderer receives.
					dtm = this.getModel(listaEpisodi);
					table.setModel(dtm);

					cte = new CustomTableEpList (righe, serial_name);
					table.setDefaultRenderer(Object.class, cte);
					table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

					table.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent me) {
							try{
								int row = table.getSelectedRow();

								// getEpisodeInfo shows a blank page when the clicked row is a
								// header row.
								getEpisodeInfo(row, serial_name, null);

							}
							catch(Exception err){
								 JOptionPane.showMessageDialog(null, err.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					   
					ResizablePanel pan = new ResizablePanel(brow);
					JPanel panel = new JPanel(new BorderLayout());
					panel.add(new JScrollPane(table));
					JSplitPane splitted = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
					splitted.setContinuousLayout(true);
					splitted.setDividerSize(7);
					
					splitted.setLeftComponent(panel);
					splitted.setRightComponent(pan);

					Toolkit kit = Toolkit.getDefaultToolkit();
					Dimension screenSize = kit.getScreenSize();
					// On a screen 1080 pixels high the divider sits at 1080/3+80 = 440 pixels from
					// the top.
					splitted.setDividerLocation(screenSize.height/3+80);

					JPanel contentPanel = new JPanel(new BorderLayout());

					// Creo i contenitori del source e della lingua
					JPanel header = new JPanel();
					JComboBox<Object> jcbLan = new JComboBox<Object>();
					for(int i = 0; i < GeneralSettings.languagesTVDB.length; i++){
						jcbLan.addItem(GeneralSettings.languagesTVDB[i]);
					}
					
					// TVRage only offers English, so its language box is fixed to "en" and
					// disabled.
					if(opt==1){
						this.providerIcon.setIcon(new ImageIcon(this.getClass().getResource("/TV/tvrage.png")));
						jcbLan.setEnabled(false);
						jcbLan.setSelectedItem("en");
					}
					else{
						this.providerIcon.setIcon(new ImageIcon(this.getClass().getResource("/TV/thetvdb.png")));
						// Starts from the saved SeriesInfoLanguage preference, defaulting to "en";
						// this is set before the listener below is attached, so it triggers no
						// fetch.
						jcbLan.setSelectedItem(UI.node.get("SeriesInfoLanguage", "en"));
					}
						
					jcbLan.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							
							try {
								// Refetches the TVDB list in the chosen language and swaps in a
								// new model and renderer; on error a dialog appears and the old
								// table stays.
								TVDBParser tig = new TVDBParser(); // CAMBIO anche la lingua
								ArrayList<Episode> listaEpisodi = tig.getTVDBEpisodes (tvdbid, jcbLan.getSelectedItem().toString());
								dtm = getModel(listaEpisodi);
								table.setModel(dtm);

								cte = new CustomTableEpList (righe, serial_name);
								table.setDefaultRenderer(Object.class, cte);
							}
							catch(Exception err){
								JOptionPane.showMessageDialog(null, err.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					if(preload != null) // non ho corrispondenza tra le sigle di tvrage e tvdb ma preload permette di caricare direttamente la pagina con il testo descrizione della sigla
						this.getEpisodeInfo(0, serial_name, preload);
					
					JComboBox<Object> jcbSource = new JComboBox<Object>();
					jcbSource.addItem("TVRage"); // è solo in inglese
					jcbSource.addItem("TVDB");
					if(opt==1) jcbSource.setSelectedItem("TVRage");
					else jcbSource.setSelectedItem("TVDB");
					
					// AL CAMBIO DI SOURCE CAMBIO ANCHE LE LINGUE
					jcbSource.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The fetch runs on a new thread so the window stays responsive, and
							// the wait cursor is reset in finally whether it succeeds or fails.
							Runnable r = new Runnable(){
								public void run(){
									try {
										UI.frame.setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
										
										// Only the fetch runs on this thread; lists, model and combos change on the event thread.
										final boolean toTVDB = jcbSource.getSelectedItem().toString().equals("TVDB");
										// The chosen source decides both the parser and the branch
										// below; the TVRage fetch ignores the language box.
										final ArrayList<Episode> listaEpisodi = toTVDB
												? new TVDBParser().getTVDBEpisodes (tvdbid, jcbLan.getSelectedItem().toString()) // CAMBIO anche la lingua
												: new TVRageParser().getEpisodeList(serial_name, false);
										// invokeAndWait blocks this worker until the UI update has
										// finished, so finally resets the cursor only after the
										// new table is in place.
										SwingUtilities.invokeAndWait(new Runnable() {
										public void run() {
										if(toTVDB){
											provider = 2;
											dtm = getModel(listaEpisodi);
											
											// JComboBox fires an action event on setSelectedItem,
											// so the first registered listener is removed before
											// the language is set, which keeps that call from
											// starting a refetch; a fresh listener is attached
											// afterwards.
											if(jcbLan.getActionListeners().length!=0) 
												jcbLan.removeActionListener(jcbLan.getActionListeners()[0]);
											
											jcbLan.setEnabled(true);
											jcbLan.setSelectedItem(UI.node.get("SeriesInfoLanguage", "en"));
											jcbLan.addActionListener(new ActionListener() {
												public void actionPerformed(ActionEvent e) {
													
													try {
														TVDBParser tig = new TVDBParser(); // CAMBIO anche la lingua
														ArrayList<Episode> listaEpisodi = tig.getTVDBEpisodes (tvdbid, jcbLan.getSelectedItem().toString());
														dtm = getModel(listaEpisodi);
														table.setModel(dtm);
														
														cte = new CustomTableEpList (righe, serial_name);
														table.setDefaultRenderer(Object.class, cte);
													}
													catch(Exception err){
														JOptionPane.showMessageDialog(null, err.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
													}
												}
											});
											
											providerIcon.setIcon(new ImageIcon(this.getClass().getResource("/TV/thetvdb.png")));
										}
										else{
											provider = 1;
											dtm = getModel(listaEpisodi);
											// Back on TVRage the box is disabled and reset to
											// "en", so the user cannot pick another language.
											jcbLan.setEnabled(false);
											
											if(jcbLan.getActionListeners().length!=0) 
												jcbLan.removeActionListener(jcbLan.getActionListeners()[0]);
											
											jcbLan.setSelectedItem("en");
											jcbLan.addActionListener(new ActionListener() {
												public void actionPerformed(ActionEvent e) {
													
													try {
														TVDBParser tig = new TVDBParser(); // CAMBIO anche la lingua
														ArrayList<Episode> listaEpisodi = tig.getTVDBEpisodes (tvdbid, jcbLan.getSelectedItem().toString());
														dtm = getModel(listaEpisodi);
														table.setModel(dtm);
														
														cte = new CustomTableEpList (righe, serial_name);
														table.setDefaultRenderer(Object.class, cte);
													}
													catch(Exception err){
														JOptionPane.showMessageDialog(null, err.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
													}
												}
											});

											providerIcon.setIcon(new ImageIcon(this.getClass().getResource("/TV/tvrage.png")));
										}
										
										SwingUtilities.invokeLater(new Runnable() {
										    public void run() {
										    	brow.setHTMLContent("<html><body bgcolor=\"#"+Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff)+"\"</body></html>");
										    }
									    });
										
										// Model and renderer are set last, after provider and the
										// lists have been replaced by getModel.
										table.setModel(dtm);
										table.setDefaultRenderer(Object.class, new CustomTableEpList (righe, serial_name));
										}
										});
									}
			 						catch(final Exception err){
			 							// If the fetch throws, invokeAndWait is never reached, so
			 							// the table keeps its previous model and the message is
			 							// shown on the event thread.
			 							SwingUtilities.invokeLater(new Runnable() {
			 							    public void run() {
			 							    	JOptionPane.showMessageDialog(null, err.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			 							    }
			 							});
			 						}
			 						finally{
			 							UI.frame.setCursor (Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			 						}
								}
							};
							Thread t = new Thread(r); t.start();
							
						}
					});
					
					
					contentPanel.add(splitted, BorderLayout.CENTER);
					//IMPOSTO L'ICONA DI BOOKMARK
					JButton bookmark = new JButton(new ImageIcon(this.getClass().getResource("/TV/bookmark.png")));
					bookmark.setPreferredSize(new Dimension(24,24));
					bookmark.setToolTipText("Mark selected episode as last viewed");

					bookmark.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try{
								// With no selected row only an info dialog appears; otherwise the
								// stored text has the form "NUMBER - TITLE (AIRDATE)", e.g. "1x02
								// - Title (airdate)".
								int row = table.getSelectedRow();
								if(row != -1){
					    		    PreparedStatement query;
					    		  
									// Updates the TVSerial row whose name matches this series;
									// finally closes the statement even when a header row is
									// selected and nothing is written.
									query = conn.prepareStatement("UPDATE TVSerial set lastviewed=? WHERE name =?");
								    try{

								    String ep = table.getValueAt(row, 0).toString() + " - " + table.getValueAt(row, 1).toString() + " (" + table.getValueAt(row, 2).toString() + ")";
								    // Season and SPECIALS header rows are never stored as last viewed.
								    if(!table.getValueAt(row, 1).toString().startsWith("SEASON") && !table.getValueAt(row, 1).toString().equals("SPECIALS")){
									    query.setString(1, ep);
									    query.setString(2, serial_name);
								        query.executeUpdate();
								        query.close();
								        
								        // refresh the table for check mark sign
										cte = new CustomTableEpList (righe, serial_name);
										table.setDefaultRenderer(Object.class, cte);
										table.repaint();
										table.validate();
								    }
								    }
								    finally{
								    	query.close();
								    }
								}	
								else
									JOptionPane.showMessageDialog(null, "No episode selected", "info", JOptionPane.INFORMATION_MESSAGE);
							}
							catch(Exception err){
								// Failures here are only printed, with no dialog.
								err.printStackTrace();
							}
						}
					});
					
					JButton remove_bookmark = new JButton(new ImageIcon(this.getClass().getResource("/TV/resetLastViewed.png")));
					remove_bookmark.setPreferredSize(new Dimension(24,24));
					remove_bookmark.setToolTipText("Reset last viewed episode");

					remove_bookmark.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try{
								PreparedStatement query;
				    		  
									// Clears the mark by storing an empty string in lastviewed for
									// this series.
									query = conn.prepareStatement("UPDATE TVSerial set lastviewed='' WHERE name =?");
									query.setString(1, serial_name);
									query.executeUpdate();
									query.close();
									
									// refresh the table for check mark sign
									cte = new CustomTableEpList (righe, serial_name);
									table.setDefaultRenderer(Object.class, cte);
									table.repaint();
									table.validate();

							}
							catch(Exception err){
								err.printStackTrace();
							}
						}
					});
					
					JButton update = new JButton(new ImageIcon(this.getClass().getResource("/TV/reload.png")));
					update.setPreferredSize(new Dimension(24,24));
					update.setToolTipText("Refresh episode informations");

					update.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try{
								// Calls the parser that matches the selected source, passing true
								// as the last argument, before the table is rebuilt.
								if(jcbSource.getSelectedItem().toString().equals("TVDB")){
									TVDBParser.getDocument(tvdbid, jcbLan.getSelectedItem().toString(), true);
								}
								else{
									TVRageParser trp = new TVRageParser();
									trp.getEpisodeList(serial_name, true);
								}
								
								// setSelectedItem fires an action event even when the item is
								// unchanged, so this reruns the source listener, which fetches
								// again and rebuilds the table on a worker thread.
								jcbSource.setSelectedItem(jcbSource.getSelectedItem().toString()); // ricarico la tabella cliccando sul cambia sorgente
							}
							catch(Exception err){err.printStackTrace();}
						}
					});

					// The blank label only adds space between the source controls and the bookmark
					// buttons.
					header.add(jcbSource); header.add(providerIcon); header.add(jcbLan); header.add(new JLabel ("     ")); header.add(bookmark); header.add(remove_bookmark); header.add(update);

					// METTO TUTTI I COMPONENTI
					contentPanel.add(header, BorderLayout.NORTH);

					// NUMBER is the column name given by getModel; getColumn finds a column by its
					// header value.
					table.getColumn("NUMBER").setPreferredWidth(100);

					UI.tabbedPane.addTab(serial_name, 
										 new ImageIcon(this.getClass().getResource("/TV/listMini.png")), 
										 contentPanel);

					// The new tab is the last one, so its index is the tab count minus one.
					UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() -1);
			}
			else{
				conn.close();
				JOptionPane.showMessageDialog(null, "No episode found", "info", JOptionPane.INFORMATION_MESSAGE);
			}

		}
		catch (Exception err) {
			// The connection is closed only on failure or an empty list; on success it stays open
			// for the bookmark buttons.
			if(opened != null) try{ opened.close(); }catch(Exception ignored){}
			err.printStackTrace();
			JOptionPane.showMessageDialog(null, err.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}	
	}
	
	
	
	/**
	 * Replaces every parallel list with a new instance and returns a model whose NUMBER, TITLE and
	 * AIRDATE columns are built from them, one row per list entry. Header rows get empty values in
	 * every list, so any lookup by row index stays aligned with the table.
	 */
	public NonEditableTableModel getModel(ArrayList<Episode> listaEpisodi){
		
    	this.sigle = new ArrayList<String>();
     	this.images = new ArrayList<String>();
     	this.links = new ArrayList<String>();
     	this.titoli = new ArrayList<String>();
     	this.date = new ArrayList<String>();
     	this.descrizioni = new ArrayList<String>();
     	this.director = new ArrayList<String>();
     	this.stars = new ArrayList<String>();
     	this.writer = new ArrayList<String>();
     	this.rating = new ArrayList<String>();
     	this.righe = new ArrayList<Integer>();

		// prev is the last season number given a header; starting at 0 means any regular season
		// above 0 gets one.
		int prev = 0;
		NonEditableTableModel dtm = new NonEditableTableModel();

		// Lets only the first special or season-0 episode add the SPECIALS header.
		int specialCount = 0;
		
		for (Episode p: listaEpisodi){
			// The season is the text before the first 'x', so "2x05" gives 2; a code without 'x'
			// is parsed whole, and a non-numeric one makes Integer.valueOf throw
			// NumberFormatException out of this method.
			StringTokenizer st = new StringTokenizer(p.getIdNumber(),"x");
		     int a = Integer.valueOf(st.nextToken()).intValue();


			// A header is added only when the season rises: "1x01", "1x02", "2x01" give rows
			// SEASON 1, 1x01, 1x02, SEASON 2, 2x01 and righe [0, 3]; a season not above prev gets
			// none.
			if(!p.isSpecial() && !p.getIdNumber().startsWith("0")){
				if(a > prev ) //way to identify season change
				{
					this.sigle.add("");
					this.titoli.add("SEASON "+a);
					this.date.add("");
					this.images.add("");
					this.links.add("");
					this.director.add("");
					this.stars.add("");
					this.writer.add("");
					this.rating.add("");
					this.descrizioni.add("");
					prev = a;
					// The header just added is the last entry of titoli, so its index is size
					// minus one.
					this.righe.add(this.titoli.size() - 1);
				}  		
			}
			else{
				// Specials and codes starting with "0" share one SPECIALS header; prev takes that
				// episode's season, so a later regular episode of the same season adds no SEASON
				// header.
				if(specialCount == 0){
					specialCount++;
					this.sigle.add("");
					this.titoli.add("SPECIALS");
					this.date.add("");
					this.images.add("");
					this.links.add("");
					this.director.add("");
					this.stars.add("");
					this.writer.add("");
					this.rating.add("");
					this.descrizioni.add("");
					prev = a;
					this.righe.add(this.titoli.size() - 1);
				}
			}

		    // The episode row always follows any header added for it in this iteration.
		    this.sigle.add(p.getIdNumber());
			this.titoli.add(p.getEpisodeName());
			this.date.add(p.getAirdate());
			
			this.descrizioni.add(p.getDescription());
			this.images.add(p.getScreen());
			this.links.add(p.getLink());
			this.director.add(p.getDirector());
			this.stars.add(p.getGuestStars());
			this.writer.add(p.getWriter());
			this.rating.add(p.getRating());
		}

		// Only three lists become visible columns; getEpisodeInfo reads the others by row index.
		dtm.addColumn("NUMBER", this.sigle.toArray());
		dtm.addColumn("TITLE", this.titoli.toArray());
		dtm.addColumn("AIRDATE", this.date.toArray());
		
		return dtm;
	}
	

	
	/**
	 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b". String.valueOf turns
	 * null into the text "null".
	 */
	private static String escapeHtml(String s){
		// An empty input gives an empty string; all other characters, non-ASCII included, are
		// copied unchanged.
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for(int i = 0; i < v.length(); i++){
			char c = v.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Composes and shows the HTML page for one row and copies "series code - title" to the
	 * clipboard. With a non-empty preload the row argument is replaced by the row whose code
	 * equals preload, which is also selected and scrolled into view; the browser update is queued
	 * with invokeLater, so callers on any thread can use it.
	 */
	public void getEpisodeInfo(int row, String serial_name, String preload) throws Exception{
		
		// Theme colors as 24-bit hex for the page background, the text and the title link.
		String black = Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xffffff);
		String white = Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff);
		
		// preload contiene la sigla dell'episodio da mostrare subito
		if(preload != null && !preload.equals("")){
			row = this.sigle.indexOf(preload); // se ottengo la descrizione di un altro programma cerco la riga sulla base dell'id episodio
			// The table is in single selection mode, so adding this interval leaves it as the only
			// selected row.
			table.addRowSelectionInterval(row, row);
			this.table.scrollRectToVisible(new Rectangle(this.table.getCellRect(row, 0, true)));
		}
		
		// Season and SPECIALS header rows carry only empty fields, so they get a blank page instead.
		if(!(table.getValueAt(row, 1).toString().startsWith("SEASON") || table.getValueAt(row, 1).toString().equals("SPECIALS"))){
			// PRELEVIAMO LA DESCRIZIONE
			// PRINT THE IMAGE AND DESCRIPTION
			
			TextTransfers tt = new TextTransfers();
			String imgtag="";
			String linktag="";

			// The screenshot floats to the right of the description only when the episode has an
			// image address.
			if(!this.images.get(row).equals(""))
				imgtag = "<img style=\"float:right; margin-left:15px; margin-top:15px; margin-bottom:15px;\" src=\""+escapeHtml(images.get(row))+"\"/>";
			
			String link = this.links.get(row);
			// Without an info link the title points to a web search; for example "Show 1x02 -
			// Title" is URL-encoded in UTF-8, so spaces become '+'.
			if(link.equalsIgnoreCase(""))
				link = "http://www.google.com/search?q="+URLEncoder.encode(serial_name+" "+this.sigle.get(row)+" - "+this.titoli.get(row), "UTF-8");
			
			String ratings = "["+rating.get(row)+"]";
				
			// An empty rating produces "[]", which is dropped so no empty brackets appear.
			if(ratings.equalsIgnoreCase("[]"))
				ratings = "";
			
			// Each value shown goes through escapeHtml, so episode text that contains '<' or '&'
			// is displayed as text.
			linktag = "<center><b><a style=\"text-decoration:none; color:#"+black+"; font-weight:bold;\" href=\""+escapeHtml(link)+"\">"+escapeHtml(this.sigle.get(row))+" - "+escapeHtml(this.titoli.get(row))+"</a></b> <font size =\"2;\">"+escapeHtml(ratings)+"</font></center>";
			String tvdb="";
			
			// Guest stars, director and writer appear only while the current list comes from TVDB
			// (provider 2).
			if (this.provider == 2)
				 tvdb = "<p><b>GUEST STAR: </b>"+escapeHtml(this.stars.get(row))+"</p><p><b>DIRECTOR: </b>"+escapeHtml(this.director.get(row))+"</p><p><b>WRITER: </b>"+escapeHtml(this.writer.get(row))+"</p>";
			
	        final String html = "<html><body bgcolor=\"#"+white+"\" text=\"#"+black+"\">"+
	        linktag+"<div>"+
	        					imgtag+"<br>"+
	        					"<div>"+escapeHtml(this.descrizioni.get(row))+" </div>"+
	        					"</div><div>"+tvdb+"</div>"+
	        					"</body></html>";

	        SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
			    	brow.setHTMLContent(html);
			    }
		    });

			// The copied text is built from the table cells, e.g. "Show 1x02 - Title".
			tt.setClipboardContents(serial_name+" "+table.getValueAt(row, 0)+ " - " + table.getValueAt(row, 1));	
		}
		else{
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
			    	brow.setHTMLContent("<html><body bgcolor=\"#"+white+"\" text=\"#"+black+"\"></body></html>");
			    }
		    });
		}
	}
}
