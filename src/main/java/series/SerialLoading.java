/*
 * Loads one series' row from the SQLite series database and builds a tab with a browser, an
 * episode-info strip and a split pane holding subtitle and torrent panels. It then starts the
 * panels and several background threads. One fetches banner and tree icon images and then records
 * the visit. Others fetch episode dates and a theme song when they are not already stored. The
 * shared connection closes as soon as run returns, so background work that writes to the database
 * opens its own connection.
 */
package series;

import Objects.FeedNode;

import TorlaLia.LimitedSplitPane;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;

import series.info.MultimediaFinder;
import series.info.SerialInfoManager;
import series.objects.SerialBrowser;
import series.subtitles.SubtitlePanel;
import series.torrent.TorrentPanel;
import series.utilities.EscapeCharacters;

import utilities.ImageUtils;

/**
 * Builds and shows the tab for the series named in the constructor; run must be called once per
 * opened series, since each call adds a new tab.
 */
public class SerialLoading {

	/**
	 * Used only for the initial read in run and closed in its finally block, while background
	 * threads may still be running.
	 */
	Connection conn = null;
	private String serial_name = "";
	/**
	 * Lower half of the main split, passed to both the subtitle and torrent panels.
	 */
	private JSplitPane bottomPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	/**
	 * Strip under the browser that holds the last/next episode label; filled either synchronously
	 * or later by a background thread.
	 */
	private JPanel episodePanel = new JPanel();

	public SerialLoading(String name) {
		serial_name = name;
	}

	
	public void run() {

		ResultSet res = null;
		PreparedStatement query = null;
		try {
			/*
			 * Provvediamo ad aprire la connessione generale.
			 */

			conn = DriverManager
					.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");

			/*
			 * Ora carichiamo tutti dettagli dal database
			 */

			String color_next = "#" + Integer.toHexString((NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB() & 0xffffff)|0x1000000).substring(1);
			// Builds six-digit hex colours: OR-ing 0x1000000 forces a leading 1 that substring(1)
			// drops, keeping zero padding; e.g. RGB 0x0000FF gives "10000ff", then "#0000ff".
			String color_last = "#" + Integer.toHexString((NimRODLookAndFeel.getBlack().getRGB() & 0xffffff)|0x1000000).substring(1);
			
			query = conn
					.prepareStatement("SELECT tname, subs, id, torrent, feednews,subfolder, urlid, tvdbcode,lastAiredEpisode,nextEpisode,quality,panels,torrent1URL,torrent2URL,torrent3URL,viewcount FROM TVSerial WHERE name = ?");
			query.setString(1, serial_name);
			
			
			res = query.executeQuery();
			// The result of next() is not checked: if no row matches the name, the getString calls
			// throw and the outer catch shows the error dialog.
			res.next();

			String provider = res.getString(1);
			String subs = res.getString(2);
			String ids = res.getString(3);
			String torrent = res.getString(4);
			String subfolder = res.getString(6);
			String urlid = res.getString(7);
			final String idTVDB = res.getString(8);
			String lastAired = res.getString(9);
			String nextEpisode = res.getString(10);
			String quality = res.getString(11);
			String panels = res.getString(12);
			String torrent1URL = res.getString(13);
			String torrent2URL = res.getString(14);
			String torrent3URL = res.getString(15);
			String viewcount = res.getString(16);

			/*
			 * Ora creo il pannello, che sarà composto da un pannello
			 * principale + quelli dei sottotitoli e dei torrent
			 */
			final LimitedSplitPane splitPane = new LimitedSplitPane(JSplitPane.VERTICAL_SPLIT);

			final SerialBrowser brow = new SerialBrowser(serial_name, splitPane);
			
			
			brow.setMenuBarVisible(false);
			brow.setStatusBarVisible(false);
			brow.setIdTVDB(idTVDB);
			
			final SubtitlePanel sp = new SubtitlePanel(subs, serial_name, bottomPane, brow,
					ids, subfolder, quality);
			final TorrentPanel tp = new TorrentPanel(provider, serial_name, torrent, brow,
					bottomPane, subfolder, quality,true,lastAired,torrent1URL,torrent2URL,torrent3URL);
			
						
			final JPanel upperPanel = new JPanel(new BorderLayout());
			
			// Width 3000 lets the strip stretch across the window; BorderLayout.SOUTH takes only
			// its preferred height of 25.
			episodePanel.setPreferredSize(new Dimension(3000, 25));
				
			upperPanel.add(brow, BorderLayout.CENTER);
			upperPanel.add(episodePanel, BorderLayout.SOUTH);
			
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			splitPane.setLeftComponent(upperPanel);
			splitPane.setDividerSize(7);
			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerSize(7);
			bottomPane.setContinuousLayout(true);
			splitPane.setRightComponent(bottomPane);
			
			splitPane.setDividerLocation(UI.HEIGHT / 2);
			UI.tabbedPane.addTab(serial_name, new ImageIcon(getClass().getResource("/TV/tv2.png")),
					splitPane);
            
            // addTab appends, so the last index is the tab just added.
            UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);

			// Background work run after the tab is shown: image downloads first, then the
			// view-count update after both panels have finished.
			final Runnable r = new Runnable() {
				public void run() {
					
					// finder image + icon					
					try {
						File f1 = new File(subfolder);
						// Creates the series folder so the banner and theme song have somewhere to
						// be saved.
						if (!f1.exists())
							f1.mkdir();

						// Images are only fetched when the series has a database image id.
						if (!idTVDB.equals("")) {
							
							File f = new File(subfolder+"/_banner_"+EscapeCharacters.escape(serial_name)+".jpg");
							
							// Downloads only the first banner, and only when none is cached yet.
							if (f1.exists() && !f.exists()) {
								MultimediaFinder pf = new MultimediaFinder();
								ArrayList<String> banns = pf.getBanners(idTVDB);
								
								if (banns.size()!=0) {
									FileUtils.copyURLToFile(new URL(banns.get(0)), f);
								}
								
							}
							
							String extension = ".";
							extension += UI.node.get("SeriesIconType", "jpg"); // jpg o png
							String iconFolder = UI.programFolder + "SeriesIcons";
							File ft = new File(iconFolder);
							if (!ft.exists()) {
								ft.mkdir();
							}

							String type = UI.node.get("SeriesTreeMode",
									"Vertical Icons");
							// Maps the tree display mode to a file-name prefix, so each mode keeps
							// its own cached icon beside the others.
							String prefix = "";
							if (type.equals("Vertical Icons"))
								prefix = "/_icon_";
							else if (type.equals("Horizontal Icons"))
								prefix = "/_iconHR_";
							else if (type.equals("Itasa Icons"))
								prefix = "/_iconIT_";
							else if (type.equals("Banners"))
								prefix = "/_iconBann_";
													

							f = new File(iconFolder + prefix
									+ EscapeCharacters.escape(serial_name) + extension);

							if (!f.exists()) {

								// Remembers the selected tree node so it can be told to redraw
								// once its icon exists; with no selection this throws and the
								// outer catch handles it.
								FeedNode nodox = (FeedNode) TVSeriesTab.seriesTree
										.getSelectionPath().getLastPathComponent();

								MultimediaFinder pf = new MultimediaFinder();

								URL u = null;

								// Poster, image and banner modes fetch the first result and scale
								// it to 50x73, 88x50 or 250x50 respectively, only when the two ids
								// differ.
								if ((!(ids.equals(idTVDB))) && (type.equals("Vertical Icons"))) {
									u = new URL((String) pf
											.getPosters(idTVDB).get(0));
									
									ImageUtils imu = new ImageUtils();
									imu.createThumbnail(String.valueOf(u),
											iconFolder + prefix
													+ EscapeCharacters.escape(serial_name) + extension,
														50, 73,false,0);
									
								} else if ((!(ids.equals(idTVDB))) && type.equals("Horizontal Icons")) {
									u = new URL((String) pf
													.getImages(idTVDB).get(0));
									
									ImageUtils imu = new ImageUtils();
									imu.createThumbnail(String.valueOf(u),
											iconFolder + prefix
													+ EscapeCharacters.escape(serial_name) + extension,
														88, 50,false,0);
									
								} else if ((!(ids.equals(idTVDB))) && type.equals("Banners")) {
									u = new URL((String) pf
											.getBanners(idTVDB).get(0));
									
									ImageUtils imu = new ImageUtils();
									imu.createThumbnail(String.valueOf(u),
											iconFolder + prefix
													+ EscapeCharacters.escape(serial_name) + extension,
														250, 50,false,0);
									
								} else if (!ids.equals("-1")
										&& type.equals("Itasa Icons")) {
									
									URL uu = new URL(
											"https://api.italiansubs.net/api/rest/shows/"
													+ ids
													+ "/folderThumb?apikey="
													+ "YOUR_API_KEY");

									// The service answers with a redirect; the real image URL is
									// read from the Location header and always saved with a .png
									// extension.
									URLConnection c = uu.openConnection();
									c.setRequestProperty("User-Agent",
											"FeedTurtle 5.42");
									uu = new URL(c.getHeaderField("Location"));

									FileUtils
											.copyURLToFile(
													uu,
													new File(
															iconFolder
																	+ prefix
																	+ EscapeCharacters.escape(serial_name)
																	+ ".png"));
									
								}

								((DefaultTreeModel) TVSeriesTab.seriesTree
										.getModel()).nodeChanged(nodox);
								TVSeriesTab.seriesTree.repaint();
								
							}
						}

					} catch (Exception ex) {
						// Only the exact FileNotFoundException class is silenced, because compares
						// class names; subclasses are still printed.
						if (!ex.getClass().getName().equals("java.io.FileNotFoundException")) {
							ex.printStackTrace();
						}
					}
					
					Connection conn2 = null;
					PreparedStatement query2 = null;
					try {					
					
						// Waits for the subtitle and torrent panels before counting the visit.
						sp.join();
						tp.join();

						int c = 0;
						try {
							c = Integer.parseInt(viewcount) + 1;
						} catch (Exception e) {
							// A null or non-numeric stored count resets it to 0 rather than 1; "4"
							// becomes 5.
							c = 0;
						}

						// A fresh connection is needed because the outer one is closed once run
						// returns.
						conn2 = DriverManager
								.getConnection("jdbc:sqlite://" + UI.programFolder
										+ "serial.db");
						
						query2 = conn2
								.prepareStatement("UPDATE TVSerial SET viewcount="
										+ c
										+ ", lastvisit=? WHERE name=?;");
						// The visit time is stored as Date.toString text, not as a SQL date.
						query2.setString(1, (new Date()).toString());
						query2.setString(2, serial_name);

						query2.executeUpdate();
						
					} catch (Exception e){
						System.out.println("Error while updating view counter for series " + serial_name + ": "+e.getMessage());
					} finally {
						try {
							if (query2 != null)
								query2.close();
							if (conn2 != null)
								conn2.close();
						} catch (Exception e){
							
						}
					}
				}
			};

			// Series info loading starts regardless of which panels are enabled.
			SerialInfoManager tv = new SerialInfoManager(ids, serial_name, brow, urlid, idTVDB);
			tv.start();

			if (panels.equals("Subtitles") || panels.equals("Subtitles and torrents"))
				sp.start();
			
			if (panels.equals("Torrents") || panels.equals("Subtitles and torrents"))
				tp.start();	
			
			// With no panels enabled, the divider location is set to 0.
			if (panels.equals("None")) {
				splitPane.setDividerLocation(0);
			}
			
			Thread t = new Thread(r);
			t.start();
			
			
			// Finds the show's display name from a quick-info feed, turns it into a file name on a
			// theme-song site, and saves the mp3 into the series folder.
			Runnable musicFinder = new Runnable() {
				public void run() {
					try {
						URL u = new URL(
								"http://services.tvrage.com/tools/quickinfo.php?sid="
										+ urlid);

						BufferedReader inn = new BufferedReader(
								new InputStreamReader(u.openStream(), "UTF-8"));
						String inputLine;
						String sn = "";
						try {
						while ((inputLine = inn.readLine()) != null) {
							String line = inputLine;
							if (line.startsWith("Show Name@")) {
								sn = line.substring(10);
							}

						}
						} finally {
							inn.close();
						}

						// Drops colons and periods, turns "(" into "- " and drops ")", then
						// encodes spaces: "Doctor Who (2005)" becomes "Doctor%20Who%20-%202005".
						sn = sn	.replaceAll(":", "")
								.replaceAll("\\.", "")
								.replaceAll("\\(", "- ")
								.replaceAll("\\)", "").replaceAll(" ", "%20");

						URL uu = new URL(
								"http://www.televisiontunes.com/themesongs/"
										+ sn + ".mp3");

						FileUtils.copyURLToFile(uu,
								new File(subfolder + "/"
										+ EscapeCharacters.escape(serial_name) + ".mp3"));

					} catch (Exception ex) {
						System.out
								.println("Error while retrieving episode music: "
										+ serial_name);
					}

				}

			};
			
			
			// Used only when no episode data is stored; parses the same feed and adds the label
			// itself.
			Runnable nextEpisodeFinder = new Runnable() {
				public void run() {
					
					try {

						URL u = new URL(
								"http://services.tvrage.com/tools/quickinfo.php?sid="
										+ urlid);

						BufferedReader in = new BufferedReader(
								new InputStreamReader(u.openStream(), "UTF-8"));
						
						
						String next = "";
						String last = "";

						String inputLine;
						
						try {
						while ((inputLine = in.readLine()) != null) {

							String line = inputLine;
							if (line.startsWith("Latest")) {
								// Drops a fixed 15- or 13-character prefix and shows "^"
								// separators as " - ", so "a^b" reads "a - b".
								last = line.substring(15).replace("^", " - ");
							} else if (line.startsWith("Next")) {
								next = line.substring(13).replace("^", " - ");
							}


						}
						} finally {
							in.close();
						}

						String p1 = "";
						// Each part is added only when non-empty, so a missing date leaves no
						// empty heading.
						if (last.length() != 0) {
							p1 = "<b style=\"color:"+color_last+";\">LAST EPISODE:  "
							+ last
							+ "</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
						}
						
						String p2 = "";
						if (next.length() != 0) {	
							p2 = "<b style=\"color:"+color_next+";\">NEXT EPISODE:  "
							+ next + "</b>";
						}
						
						String nextepisode = p1 + p2;

						episodePanel.add(new JLabel("<html>"
								+ nextepisode + "</html>"));
						episodePanel.validate();
						
						
					
					} catch (Exception ex) {
												System.out
														.println("Error while retrieving next episode date: "
																+ serial_name);
												ex.printStackTrace();
					}
	
				}
	
			};
			
			
			// Queries the network only when both stored values are empty; otherwise the label is
			// built directly from the database.
			if ((lastAired == null || lastAired.length() == 0) && nextEpisode.length() == 0) {
				Thread tz = new Thread(nextEpisodeFinder);
				tz.start();
			} else {
				String p1 = "";
				if (lastAired != null && lastAired.length() != 0) {
					p1 = "<b style=\"color:"+color_last+";\">LAST EPISODE:  "
							+ lastAired
							+ "</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
				}
				
				String p2 = "";
				if (nextEpisode.length() != 0) {
					p2 = "<b style=\"color:"+color_next+";\">NEXT EPISODE:  "
							+ nextEpisode + "</b>";
				}
				
				String nextepisode = p1 + p2;
				
				episodePanel.add(new JLabel("<html>"
						+ nextepisode + "</html>"));
				episodePanel.validate();
				
			}
			
			

			File fm = new File(subfolder + "/"
					+ EscapeCharacters.escape(serial_name) + ".mp3");

			// Background music is on by default; the song is fetched only when not already saved.
			if (UI.node.getBoolean("BackgroundMusic",true)
					&& !fm.exists()
					) {
				Thread tm = new Thread(musicFinder);
				tm.start();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure up to here, including a missing row, ends with this dialog; threads
			// already started keep running.
			JOptionPane.showMessageDialog(null,
					"Error while loading series: " + e.getMessage(), "error",
					JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (res != null)
					res.close();
				if (query != null)
					query.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
