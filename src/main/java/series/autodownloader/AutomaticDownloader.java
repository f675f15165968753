/*
 * Runs as a background thread that, on each pass, reads every series marked for automatic download
 * from the SQLite database. For each series it checks torrent feeds and subtitle pages for items
 * published after a stored start date that are not yet recorded, and collects the matches into
 * parallel field lists. When anything is found it builds a dialog with a torrent table and a
 * subtitle table whose checkbox columns choose what to download or what to record as already
 * downloaded. The download runs on a further thread, saves and unzips subtitles, starts torrents,
 * records each handled item and appends an HTML log. The pass then sleeps for a configured number
 * of minutes and repeats unless looping was turned off.
 */
package series.autodownloader;

import Objects.Feed;
import Objects.NewsItems;

import TorlaLia.CWCheckBoxRenderer;
import TorlaLia.EditableTableModel;

import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import rss.FeedReader;

import series.TVSeriesTab;
import series.itasa.Logger;
import series.objects.CustomTableCellRendererSM;
import series.subtitles.ItasaDownloader;
import series.subtitles.SeasonRepository;
import series.subtitles.Subtitle;
import series.subtitles.Unzipper;
import series.torrent.AzureusDownloader;
import series.torrent.TorrentRetrieval;
import series.utilities.LoggerWriter;

/**
 * This class retrieves torrents and subtitles for series in background
 */

public class AutomaticDownloader extends Thread {
	/**
	 * Opened at the start of run and then used by checkTorrents and by the dialog listeners, so
	 * checkTorrents only works after run has opened it.
	 */
	Connection conn;
	JButton updates, stop;
	JProgressBar bar;	//progressbar showing the scan status
	/**
	 * go decides whether run repeats after sleeping; stopper is set by the stop button and checked
	 * before each series; itasa becomes true once any series uses the first subtitle provider,
	 * which tells the download thread to log in first.
	 */
	volatile boolean go = true, stopper = false, itasa = false;
	/**
	 * Static, so every instance shares the same two dialogs: jd holds the file tables and
	 * resoconto shows the download log.
	 */
	public static final JDialog jd = new JDialog(), resoconto = new JDialog();
	public static boolean display = false;	//true if the dialog is being displayed
	final static JEditorPane editor = new JEditorPane();
	java.awt.Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
	java.awt.Dimension screenSize = kit.getScreenSize();
	final int screenHeight = screenSize.height;
	final int screenWidth = screenSize.width;
	/**
	 * Static and replaced with a new builder at the start of each download run, so it only ever
	 * holds the entries of the latest download.
	 */
	static StringBuilder sb = new StringBuilder();	//log of the files handled in the current download
	/**
	 * The hex trick keeps leading zeros: a colour 0x00FF00 becomes 0x100FF00, whose hex string
	 * "100ff00" loses its first digit to give "00ff00". The log text keeps growing across
	 * downloads and starts from this body header.
	 */
	String testoTotale =
			new StringBuilder("<html><body bgcolor=\"")
					.append(Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xFFFFFF | 0x1000000).substring(1))
					.append("\" text=\"")
					.append(Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xFFFFFF | 0x1000000).substring(1))
					.append("\">").toString();	//used to append the log at the moment of the check
	/**
	 * Two groups of parallel lists: the subtitle side (titles2, dates2, bools2, links_sub,
	 * providers, serial_names, sub_folders) and the torrent side (torrentTitles, torrentDates,
	 * bools, links, serial_names_torr, sub_folders_torr). Row i of each table matches index i of
	 * every list in its group, so every add or remove must touch all of them together.
	 */
	ArrayList<String> torrentTitles = new ArrayList<>(), titles2 = new ArrayList<>(), links = new ArrayList<>(), links_sub = new ArrayList<>(), serial_names = new ArrayList<>(), serial_names_torr = new ArrayList<>(), sub_folders = new ArrayList<>(), sub_folders_torr = new ArrayList<>(), providers = new ArrayList<>();
	ArrayList<Date> torrentDates = new ArrayList<>();
	ArrayList<String> dates2 = new ArrayList<>();
	ArrayList<Boolean> bools = new ArrayList<>(), bools2 = new ArrayList<>();

	/**
	 * loop false makes run stop after one pass. Only the log dialog is sized here, at half the
	 * screen, with a quarter-screen offset so that it sits centred.
	 */
	public AutomaticDownloader(boolean loop, JProgressBar jpb, JButton up, JButton s) {
		updates = up;
		bar = jpb;
		stop = s;
		go = loop;
		resoconto.setResizable(false);
		resoconto.setTitle("Downloads log");
		resoconto.setSize(screenWidth / 2, screenHeight / 2);
		resoconto.setLocation(screenWidth / 4, screenHeight / 4);
	}

	/**
	 * Everything except the per-series work runs inside one try, so any failure outside those
	 * inner catches ends the thread with a message and re-enables the updates button.
	 */
	@Override
	public void run() {
		try {
			String subcolor = "red";
			jd.setResizable(false);
			jd.setTitle("New Available Files");
			jd.setSize(screenWidth / 2, screenHeight / 2);
			jd.setLocation(screenWidth / 4, screenHeight / 4);
			jd.setIconImage(kit.getImage(getClass().getResource("/TV/tv2.png")));
			jd.setModal(true);
			// The database file is serial.db inside the program folder, and this one connection is
			// shared by the whole thread and by its dialog listeners.
			conn = DriverManager.getConnection(new StringBuilder("jdbc:sqlite://").append(UI.programFolder).append("serial.db").toString());
			// The stop button only raises a flag and resets the bar and button; the running pass
			// notices the flag at the next series and returns from run.
			stop.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					stopper = true;
					bar.setValue(0);
					updates.setEnabled(true);
					display = false;
					bar.setToolTipText("Automatic Downloader is off");
					bar.repaint();
				}
			});
			editor.setEditable(false);
			editor.setContentType("text/html");
			JButton okb = new JButton("OK");
			// Clearing the editor does not lose the log, because testoTotale still holds it and is
			// written back into the editor after the next download.
			okb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					editor.setText("");
					resoconto.dispose();
				}
			});
			JPanel bp2 = new JPanel();
			bp2.add(okb);
			JPanel logPanel = new JPanel(new BorderLayout());
			logPanel.add(new JScrollPane(editor), BorderLayout.CENTER);
			logPanel.add(bp2, BorderLayout.SOUTH);
			resoconto.setContentPane(logPanel);
			while (true) {
				display = false;
				updates.setEnabled(false);
				bar.setToolTipText("Automatic Downloader is on");
				// Each pass starts with empty lists. The dialog listeners read these fields when
				// they fire, not when they are created, so they always work on the lists of the
				// latest pass.
				torrentTitles = new ArrayList<>();
				torrentDates = new ArrayList<>();
				bools = new ArrayList<>();
				titles2 = new ArrayList<>();
				dates2 = new ArrayList<>();
				bools2 = new ArrayList<>();
				links = new ArrayList<>();
				links_sub = new ArrayList<>();
				serial_names = new ArrayList<>();
				serial_names_torr = new ArrayList<>();
				sub_folders = new ArrayList<>();
				sub_folders_torr = new ArrayList<>();
				providers = new ArrayList<>();
				// The count only sets the progress bar maximum, so the bar reaches its end after
				// every selected series has been handled.
				PreparedStatement query = conn.prepareStatement("SELECT count(*) FROM TVSerial WHERE autodownload='yes';");
				ResultSet res0 = query.executeQuery();
				PreparedStatement query0 = query;
				query = conn.prepareStatement("SELECT tname, torrent, id, subs, subfolder, HD, LD, name, WEBDL, downloadFilter,torrent1URL,torrent2URL,torrent3URL FROM TVSerial WHERE autodownload='yes';");
				ResultSet res = query.executeQuery();
				bar.setMaximum(res0.getInt(1));
				bar.setMinimum(0);
				res0.close();
				query0.close();
				// The pattern matches the text of Date.toString. When no start date is stored, the
				// default is the current time, so only items published after this moment are
				// collected.
				SimpleDateFormat tempDate = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
				String initDate_string = UI.node.get("AutoDownloaderStartDate", new Date().toString());	//only files published after this date are considered
				Date initDate = tempDate.parse(initDate_string);
				// The rows are copied into objects first so that the result set is closed before
				// any slow network work begins.
				ArrayList<SerialInformations> infos = new ArrayList<>();
				while (res.next()) {
					SerialInformations info = new SerialInformations();
					info.setProvider(res.getString(1));
					info.setTorrent(res.getString(2));
					info.setId_serie(res.getString(3));
					info.setSubsProvider(res.getString(4));
					info.setSubfolder(res.getString(5));
					info.setTorr1(res.getString(11));
					info.setTorr2(res.getString(12));
					info.setTorr3(res.getString(13));
					// With the global filter on, the HD, LD and WEB-DL choices come from
					// preferences for every series and the per-series columns 6, 7 and 9 are
					// ignored.
					if (UI.node.getBoolean("GlobalFilter", false)) {
						info.setHdyes(UI.node.getBoolean("HDFilter", false));
						info.setLdyes(UI.node.getBoolean("LDFilter", false));
						info.setWebdlyes(UI.node.getBoolean("WEBDLFilter", false));
					} else {
						info.setHdyes(res.getBoolean(6));
						info.setLdyes(res.getBoolean(7));
						info.setWebdlyes(res.getBoolean(9));
					}
					info.setSerial_name(res.getString(8));
					info.setFilter(res.getString(10));
					infos.add(info);
				}
				res.close();
				query.close();
				int total = 0;
				String checkOption = UI.node.get("AutoCheckOption", "Subtitles and torrents");
				for (SerialInformations si : infos) {
					if (stopper) {
						bar.setValue(0);
						updates.setEnabled(true);
						return;
					}
					// A non-empty global provider replaces the provider stored for each series.
					if (!UI.node.get("GlobalTorrentProvider", "").equals("")) {
						si.setProvider(UI.node.get("GlobalTorrentProvider", ""));
					}
					// Torrents are checked when the series filter asks for them, when the series
					// filter is empty and the global option is "Subtitles and torrents", or
					// whenever the global option is "Torrents only", whatever the series filter
					// says. For example, a series set to "Subtitles only" still gets torrents
					// checked under a global "Torrents only".
					if (si.getFilter().equals("Subtitles and torrents") || si.getFilter().equals("Torrents only") || (si.getFilter().equals("") && checkOption.equals("Subtitles and torrents")) || checkOption.equals("Torrents only")) {
						TorrentRetrieval t = new TorrentRetrieval();
						try {
							Feed rss = t.getTorrents(si.getSerial_name(), si.getProvider(), si.getTorrent(), UI.node.getBoolean("SmartTorrentFilter", true), si.getTorr1(), si.getTorr2(), si.getTorr3());
							checkTorrents(si, initDate, rss);	//check torrents in the rss feed
						} catch (Exception e) {
							if (UI.node.getBoolean("SwitchTorrentProvider", true)) {
								if (si.getProvider().equals("EZTV")) {
									try {
										Feed rss = t.getTorrents(si.getSerial_name(), "karmorra", si.getTorrent(), UI.node.getBoolean("SmartTorrentFilter", true), si.getTorr1(), si.getTorr2(), si.getTorr3());
										checkTorrents(si, initDate, rss);
									} catch (Exception ex) {
										System.out.println(si.getSerial_name());
										ex.printStackTrace();
									}
								} else {
									try {
										Feed rss = t.getTorrents(si.getSerial_name(), "EZTV", si.getTorrent(), UI.node.getBoolean("SmartTorrentFilter", true), si.getTorr1(), si.getTorr2(), si.getTorr3());
										checkTorrents(si, initDate, rss);
									} catch (Exception ex) {
										System.out.println(si.getSerial_name());
										ex.printStackTrace();
									}
								}
							} else {
								System.out.println(si.getSerial_name());
								e.printStackTrace();
							}
						}
					}
					// Uses the same rule as the torrent check, with "Subtitles only" in place of
					// "Torrents only".
					if (si.getFilter().equals("Subtitles and torrents") || si.getFilter().equals("Subtitles only") || (si.getFilter().equals("") && checkOption.equals("Subtitles and torrents")) || checkOption.equals("Subtitles only")) {
						try {
							ArrayList<String> downloadedSubs = new ArrayList<>();
							ArrayList<String> downloadedSubsDate = new ArrayList<>();
							// The table named after the series plus "SUBS" holds title and date
							// pairs. A subtitle counts as already handled only when both its title
							// and its date string match one row.
							PreparedStatement query3 = conn.prepareStatement(new StringBuilder("SELECT * FROM `").append(si.getSerial_name()).append("SUBS`").toString());
							ResultSet res3 = query3.executeQuery();
							while (res3.next()) {
								downloadedSubs.add(res3.getString(1));
								downloadedSubsDate.add(res3.getString(2));
							}
							res3.close();
							query3.close();
							if (si.getSubsProvider().equals("Itasa")) {
								itasa = true;
								ItasaDownloader itasaLoader = new ItasaDownloader(null, si.getSubfolder());
								URL urlhd = null, weburl = null;
								ArrayList<SeasonRepository> stagioni = itasaLoader.getFoldersUrl(si.getId_serie());
								ArrayList<URL> seasonLink = new ArrayList<>();
								int starter = 0;
								boolean ok = false;
								// Entries labelled "720p" are skipped, and starter marks the first
								// entry whose label starts with "Stagione". For example, labels
								// [Extra, 720p, Stagione 3, Stagione 2] give seasonLink [Extra,
								// Stagione 3, Stagione 2] and starter 1. With no such label,
								// starter stays 0.
								for (SeasonRepository u : stagioni) {
									if (!u.getSeason().equals("720p")) {
										if (!ok) {
											if (u.getSeason().startsWith("Stagione")) {
												ok = true;
												// the index the entry gets in seasonLink
												starter = seasonLink.size();
											}
										}
										seasonLink.add(u.getUrl());
									}
								}
								// Normal-quality subtitles are read straight from the season page
								// at starter.
								if (si.isLdyes()) {
									if (seasonLink.size() > 0) {
										Subtitle sub = itasaLoader.getSubtitles(seasonLink.get(starter));
										Object[] results = sub.getTitle();
										Object[] date = sub.getDate();
										NodeList lin = sub.getSubs_pages();
										for (int u = 0; u < results.length; u++) {
											// The title and date arrays share index u, and each
											// date string is parsed with the site format "dd MMM
											// yyyy HH:mm".
											String data_sub = (String) date[u];
											SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
											Date d = sdf.parse(data_sub);
											boolean found2 = false;
											if (d.after(initDate)) {
												int h = 0;
												for (String s : downloadedSubs) {
													if (results[u].equals(s) && data_sub.equals(downloadedSubsDate.get(h))) {
														found2 = true;
														break;
													}
													h++;
												}
												if (!found2) {
													String title = (String) results[u];
													title = title.toLowerCase();
													// A title is kept when it contains neither
													// "stagione" nor "completa". When it contains both,
													// it is kept only if complete seasons are enabled. A
													// title with just one of the two words is always
													// dropped.
													if (!title.contains("stagione") && !title.contains("completa") || title.contains("stagione") && title.contains("completa") && UI.node.getBoolean("CompleteSeasons", false)) {	//search for season/complete pack information
														titles2.add((String) results[u]);
														dates2.add(data_sub);
														bools2.add(new Boolean(true));
														// The link list runs in the opposite order to the
														// titles. With 5 links, title u=0 takes item 4 and
														// u=4 takes item 0.
														links_sub.add(lin.item(lin.getLength() - 1 - u).getNodeValue());
														providers.add("Itasa");
														serial_names.add(si.getSerial_name());
														sub_folders.add(si.getSubfolder());
													}
												}
											}
										}
									}
								}
								// HD subtitles come from the "720p" category inside the starter
								// season. If that category is absent, urlhd stays null and nothing
								// is added.
								if (si.isHdyes()) {
									if (seasonLink.size() > 0) {
										ArrayList<SeasonRepository> categorie = itasaLoader.getCategories(seasonLink.get(starter));
										for (SeasonRepository sr : categorie) {
											if (sr.getSeason().equals("720p")) {
												urlhd = sr.getUrl();
												break;
											}
										}
										if (urlhd != null) {
											Subtitle shs = itasaLoader.getSubtitles(urlhd);
											Object[] results2 = shs.getTitle();
											Object[] dd = shs.getDate();
											NodeList lin2 = shs.getSubs_pages();
											for (int u = 0; u < results2.length; u++) {
												String data_sub = (String) dd[u];
												SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
												Date d = sdf.parse(data_sub);
												boolean found4 = false;
												if (d.after(initDate)) {
													int hh = 0;
													for (String s : downloadedSubs) {
														if (results2[u].equals(s) && data_sub.equals(downloadedSubsDate.get(hh))) {
															found4 = true;
															break;
														}
														hh++;
													}
													if (!found4) {
														String title = (String) results2[u];
														title = title.toLowerCase();
														if (!title.contains("stagione") && !title.contains("completa") || title.contains("stagione") && title.contains("completa") && UI.node.getBoolean("CompleteSeasons", false)) {
															// The " 720p" suffix lets the download and dismiss
															// code tell HD rows apart; they strip its 5
															// characters before recording the title.
															titles2.add(new StringBuilder(String.valueOf((String) results2[u])).append(" 720p").toString());
															dates2.add(data_sub);
															bools2.add(new Boolean(true));
															links_sub.add(lin2.item(lin2.getLength() - 1 - u).getNodeValue());
															providers.add("Itasa");
															serial_names.add(si.getSerial_name());
															sub_folders.add(si.getSubfolder());
														}
													}
												}
											}
										}
									}

								}
								// Works like the HD block, using the "WEB-DL" category; the "
								// WEB-DL" suffix is 7 characters long and is stripped the same
								// way.
								if (si.isWebdlyes()) {
									if (seasonLink.size() > 0) {
										ArrayList<SeasonRepository> categorie = itasaLoader.getCategories(seasonLink.get(starter));
										for (SeasonRepository sr : categorie) {
											if (sr.getSeason().equals("WEB-DL")) {
												weburl = sr.getUrl();
												break;
											}
										}
										if (weburl != null) {
											Subtitle shs = itasaLoader.getSubtitles(weburl);
											Object[] results2 = shs.getTitle();
											Object[] dd = shs.getDate();
											NodeList lin2 = shs.getSubs_pages();
											for (int u = 0; u < results2.length; u++) {
												String data_sub = (String) dd[u];
												SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
												Date d = sdf.parse(data_sub);
												boolean found4 = false;
												if (d.after(initDate)) {
													int hh = 0;
													for (String s : downloadedSubs) {
														if (results2[u].equals(s) && data_sub.equals(downloadedSubsDate.get(hh))) {
															found4 = true;
															break;
														}
														hh++;
													}
													if (!found4) {
														String title = (String) results2[u];
														title = title.toLowerCase();
														if (!title.contains("stagione") && !title.contains("completa") || title.contains("stagione") && title.contains("completa") && UI.node.getBoolean("CompleteSeasons", false)) {
															titles2.add(new StringBuilder(String.valueOf((String) results2[u])).append(" WEB-DL").toString());
															dates2.add(data_sub);
															bools2.add(new Boolean(true));
															links_sub.add(lin2.item(lin2.getLength() - 1 - u).getNodeValue());
															providers.add("Itasa");
															serial_names.add(si.getSerial_name());
															sub_folders.add(si.getSubfolder());
														}
													}
												}
											}
										}
									}
								}
							} else if (si.getSubsProvider().equals("Subsfactory")) {
								// For this provider the series' address column supplies the feed
								// id, and each feed item becomes a candidate subtitle.
								FeedReader fr = new FeedReader();
								PreparedStatement stat = conn.prepareStatement("SELECT address FROM TVSerial WHERE name = ?");
								stat.setString(1, si.getSerial_name());
								ResultSet ress = stat.executeQuery();
								String indi = ress.getString(1);
								ress.close();
								stat.close();
								Feed rss = fr.read(new URL(new StringBuilder("http://www.subsfactory.it/mkprssdownloads.php?id=").append(indi).toString()), false, false);
								ArrayList<NewsItems> Raccolta = rss.getRaccolta();
								for (NewsItems ni : Raccolta) {
									// The date is kept in Date.toString form and parsed back, so
									// the string recorded in the database matches what later
									// passes compare against.
									String data_sub = ni.getPubDate().toString();
									SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
									Date d = sdf.parse(data_sub);
									boolean found3 = false;
									if (d.after(initDate)) {
										int h = 0;
										for (String s : downloadedSubs) {
											if (ni.getNewsTitle().equals(s) && data_sub.equals(downloadedSubsDate.get(h))) {
												found3 = true;
												break;
											}
											h++;
										}
										if (!found3) {
											// Here the HD flag accepts titles containing "720p"
											// and the LD flag accepts titles without it; the
											// WEB-DL flag plays no part for this provider.
											if (si.isHdyes() && ni.getNewsTitle().contains("720p") || si.isLdyes() && !ni.getNewsTitle().contains("720p")) {
												String title = ni.getNewsTitle();
												title = title.toLowerCase();
												if (!title.contains("stagione") && !title.contains("completa") || title.contains("stagione") && title.contains("completa") && UI.node.getBoolean("CompleteSeasons", false)) {
													titles2.add(ni.getNewsTitle());
													dates2.add(data_sub);
													bools2.add(new Boolean(true));
													links_sub.add(ni.getNewsLink());
													providers.add("SF");
													serial_names.add(si.getSerial_name());
													sub_folders.add(si.getSubfolder());
												}
											}
										}
									}
								}
							}
						} catch (Exception e) {
							System.out.println(si.getSerial_name());
							e.printStackTrace();
						}
					}
					// Counts each series whether or not its checks succeeded, so the bar ends at
					// the maximum set from the count query.
					total++;
					bar.setValue(total);
				}
				// The dialog is built only when at least one torrent or subtitle was collected in
				// this pass.
				if (torrentTitles.size() > 0 || titles2.size() > 0) {
					display = true;
					JTable torrent_table = new JTable(), subtitle_table = new JTable();
					EditableTableModel dtm = new EditableTableModel(2), dtm2 = new EditableTableModel(2);
					// The columns are filled from the parallel lists, so row order equals list
					// order; every DOWNLOAD box starts ticked because the bools lists hold only
					// true.
					dtm.addColumn("TORRENT", torrentTitles.toArray());
					dtm.addColumn("DATE", torrentDates.toArray());
					dtm.addColumn("DOWNLOAD", bools.toArray());
					dtm2.addColumn("SUBTITLE", titles2.toArray());
					dtm2.addColumn("DATE", dates2.toArray());
					dtm2.addColumn("DOWNLOAD", bools2.toArray());
					torrent_table.setModel(dtm);
					torrent_table.setRowSelectionAllowed(false);
					torrent_table.setDefaultRenderer(Object.class, new CustomTableCellRendererSM());
					subtitle_table.setModel(dtm2);
					subtitle_table.setRowSelectionAllowed(false);
					subtitle_table.setDefaultRenderer(Object.class, new CustomTableCellRendererSM());
					// The checkbox column is fixed at 100 pixels and the date column at 200; the
					// title column takes the rest.
					torrent_table.getColumnModel().getColumn(2).setCellRenderer(new CWCheckBoxRenderer());
					torrent_table.getColumnModel().getColumn(2).setPreferredWidth(100);
					torrent_table.getColumnModel().getColumn(2).setMinWidth(100);
					torrent_table.getColumnModel().getColumn(2).setMaxWidth(100);
					torrent_table.getColumnModel().getColumn(1).setPreferredWidth(200);
					torrent_table.getColumnModel().getColumn(1).setMinWidth(200);
					torrent_table.getColumnModel().getColumn(1).setMaxWidth(200);
					torrent_table.getTableHeader().setReorderingAllowed(false);
					final JCheckBox CheckBox = new JCheckBox();
					CheckBox.setHorizontalAlignment(SwingConstants.CENTER);
					// The editor's checkbox takes the row background so that an edited cell looks
					// like the rendered ones.
					torrent_table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(CheckBox) {
						private static final long serialVersionUID = -3816883749072904476L;

						@Override
						public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
							CheckBox.setBackground((isSelected) ? table.getSelectionBackground() : table.getBackground());
							return super.getTableCellEditorComponent(table, val, isSelected, row, col);
						}
					});

					subtitle_table.getColumnModel().getColumn(2).setCellRenderer(new CWCheckBoxRenderer());
					subtitle_table.getColumnModel().getColumn(2).setPreferredWidth(100);
					subtitle_table.getColumnModel().getColumn(2).setMinWidth(100);
					subtitle_table.getColumnModel().getColumn(2).setMaxWidth(100);
					subtitle_table.getColumnModel().getColumn(1).setPreferredWidth(200);
					subtitle_table.getColumnModel().getColumn(1).setMinWidth(200);
					subtitle_table.getColumnModel().getColumn(1).setMaxWidth(200);
					subtitle_table.getTableHeader().setReorderingAllowed(false);
					final JCheckBox CheckBox2 = new JCheckBox();
					CheckBox2.setHorizontalAlignment(SwingConstants.CENTER);
					subtitle_table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(CheckBox2) {
						private static final long serialVersionUID = -624034266533783781L;

						@Override
						public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
							CheckBox2.setBackground((isSelected) ? table.getSelectionBackground() : table.getBackground());
							return super.getTableCellEditorComponent(table, val, isSelected, row, col);
						}
					});
					JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
					split.setLeftComponent(new JScrollPane(torrent_table));
					split.setRightComponent(new JScrollPane(subtitle_table));
					split.setDividerLocation(165);
					split.setDividerSize(10);
					// switcher starts false, so the first click unticks every row in both tables,
					// the second ticks them all again, and so on.
					JButton select = new JButton("Deselect / Select all");
					select.addActionListener(new ActionListener() {
						boolean switcher = false;

						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								for (int i = 0; i < dtm.getRowCount(); i++) {
									dtm.setValueAt(switcher, i, 2);
								}
								for (int i = 0; i < dtm2.getRowCount(); i++) {
									dtm2.setValueAt(switcher, i, 2);
								}
								switcher = !switcher;
							} catch (Exception ex) {
								JOptionPane.showMessageDialog(null, ex.getMessage(), "error", 0);
							}
						}
					});
					// Records the ticked rows as handled without downloading them. It walks from
					// the last row down, so removing row i never shifts the rows still to be
					// visited, and it removes index i from every list in the group to keep the
					// lists aligned with the table.
					JButton dismiss = new JButton("Set as already downloaded");
					dismiss.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								for (int i = subtitle_table.getRowCount() - 1; i >= 0; i--) {
									if ((Boolean) subtitle_table.getValueAt(i, 2)) {
										PreparedStatement stat;
										if (providers.get(i).equals("Itasa")) {
											stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names.get(i)).append("SUBS`(sub,date) VALUES(?,?)").toString());
											String s = titles2.get(i);
											// Removes the quality suffix so the stored title
											// equals the title on the page. For example, "Show
											// 3x01 720p" is stored as "Show 3x01" and "Show 3x01
											// WEB-DL" as "Show 3x01".
											if (titles2.get(i).toLowerCase().endsWith("720p")) {
												s = titles2.get(i).substring(0, titles2.get(i).length() - 5);
											} else if (titles2.get(i).toLowerCase().endsWith("web-dl")) {
												s = titles2.get(i).substring(0, titles2.get(i).length() - 7);
											}
											stat.setString(1, s);
											stat.setString(2, dates2.get(i));
											stat.executeUpdate();
											stat.close();
										} else {
											stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names.get(i)).append("SUBS`(sub,date) VALUES(?,?)").toString());
											String s = titles2.get(i);
											stat.setString(1, s);
											stat.setString(2, dates2.get(i));
											stat.executeUpdate();
											stat.close();
										}
										dtm2.removeRow(i);
										titles2.remove(i);
										links_sub.remove(i);
										sub_folders.remove(i);
										dates2.remove(i);
										serial_names.remove(i);
										bools2.remove(i);
										providers.remove(i);
									}
								}
								// A torrent date is stored in Date.toString form, or as an empty
								// string when the feed gave no date.
								for (int i = torrent_table.getRowCount() - 1; i >= 0; i--) {
									if ((Boolean) torrent_table.getValueAt(i, 2)) {
										PreparedStatement stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names_torr.get(i)).append("SERIES`(torrent,date) VALUES(?,?)").toString());
										stat.setString(1, torrentTitles.get(i));
										String data = "";
										if (torrentDates.get(i) != null) {
											data = torrentDates.get(i).toString();
										}
										stat.setString(2, data);
										stat.executeUpdate();
										stat.close();
										dtm.removeRow(i);
										torrentTitles.remove(i);
										links.remove(i);
										sub_folders_torr.remove(i);
										torrentDates.remove(i);
										serial_names_torr.remove(i);
										bools.remove(i);
									}
								}
							} catch (Exception ex) {
								JOptionPane.showMessageDialog(null, ex.getMessage(), "error", 0);
							}
						}
					});
					// The work runs on its own thread, so the Swing event thread stays free to
					// repaint while the files are fetched.
					JButton download = new JButton("Download");
					download.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							Runnable r = new Runnable() {
								public void run() {
									try {
										sb = new StringBuilder();
										jd.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));	//set the cursor in wait state
										UI.frame.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
										Logger logger = TVSeriesTab.logger;
										//definisci il logger e connettiti al sito se devi prendere i sub di itasa
										Thread t = new Thread(logger);
										// The login runs only when this pass saw the first
										// subtitle provider and the shared logger is not yet
										// logged in; join waits for it before any page is
										// requested.
										if (itasa && !logger.isLogged()) {
											t.start();
											t.join();
										}
										// The row count is read once; rows are not removed during
										// a download, so indexes stay valid for the whole loop.
										int rc = subtitle_table.getRowCount();
										for (int i = 0; i < rc; i++) {
											if ((boolean) subtitle_table.getValueAt(i, 2)) {
												if (providers.get(i).equals("Itasa")) {
													HtmlPage page1 = TVSeriesTab.webClient.getPage(links_sub.get(i));	//retrieve the html page
													// Collects the href attribute of the link in the
													// page's first dt element, and each link found is
													// handled in turn.
													List<?> nameList = page1.getByXPath("//dt[1]/center/a/@href");
													for (DomNode node : (List<DomNode>) nameList) {		//for every subtitle download and unzip it
														// A link equal to the fixed site address is taken to
														// mean no file was offered, and only the
														// authentication or limit message is logged.
														if (!node.getTextContent().equals("http://www.italiansubs.net")) {
															String title_sub = titles2.get(i).toString();
															boolean hd = false, webdl = false;
															String dest = new StringBuilder(String.valueOf(sub_folders.get(i))).append("/").toString();
															title_sub = series.utilities.EscapeCharacters.escape(title_sub);
															// The title is escaped before it becomes a file
															// name, and fileInFolder rejects any resolved path
															// that leaves the destination folder.
															String org = new StringBuilder(String.valueOf(sub_folders.get(i))).append("/").append(title_sub).append(".zip").toString();
															org = fileInFolder(dest, org).getPath();
															WebResponse wr = TVSeriesTab.webClient.getPage(node.getTextContent()).getWebResponse();
															// The archive is copied in 8192-byte blocks, and
															// try-with-resources closes all three streams even
															// when the copy fails.
															try (BufferedInputStream in = new BufferedInputStream(wr.getContentAsStream());
																	FileOutputStream fos = new FileOutputStream(org);
																	BufferedOutputStream bout = new BufferedOutputStream(fos, 8192)) {
																byte[] buffer = new byte[8192];
																int countt;
																while ((countt = in.read(buffer)) > 0) {
																	bout.write(buffer, 0, countt);
																}
															}
															if (titles2.get(i).toLowerCase().endsWith("720p")) {
																hd = true;
															}
															if (titles2.get(i).toLowerCase().endsWith("web-dl")) {
																webdl = true;
															}
															// The hd and webdl flags come from the suffix that
															// the scan added to the title.
															Unzipper ze = new Unzipper(serial_names.get(i), hd, webdl, false, sb, 1, false);
															ArrayList<Integer> codici = new ArrayList<>();
															try {
																codici = ze.extract(new File(org), dest);
																// The log treats the first element as the number of
																// files extracted and the second as the number
																// already present. For example, 5 and 2 log "3
																// subtitles downloaded, 2 already existing"; equal
																// non-zero values log nothing; a zero second value
																// logs the count when it is above 1 and a single
																// message otherwise.
																if (codici.get(1) != 0) {
																	if ((codici.get(0) != codici.get(1))) {
																		sb.append(new StringBuilder("<font style=\"color:").append(subcolor).append(";\">").append(new Date()).append(" - <b>").append(title_sub).append("</b> ").toString());
																		sb.append(new StringBuilder(String.valueOf(codici.get(0) - codici.get(1))).append(" subtitles downloaded, ").append(codici.get(1)).append(" already existing</font>").append("<br>").toString());
																	}
																} else if (codici.get(0) > 1) {
																	sb.append(new StringBuilder("<font style=\"color:").append(subcolor).append(";\">").append(new Date()).append(" - <b>").append(title_sub).append("</b> ").append(codici.get(0)).append(" subtitles downloaded!</font>").append("<br>").toString());
																} else {
																	sb.append(new StringBuilder("<font style=\"color:").append(subcolor).append(";\">").append(new Date()).append(" - <b>").append(title_sub).append("</b> Subtitle downloaded!</font>").append("<br>").toString());
																}
															} catch (Exception ee) {
																sb.append(new StringBuilder("<font style=\"color:").append(subcolor).append(";\">").append(new Date()).append(" - <b>").append(title_sub).append("</b> Subtitle downloaded, but unzipping failed</font>").append("<br>").toString());
															}
															// The suffix is stripped as in the dismiss listener,
															// so that later scans match this row by title and
															// date.
															PreparedStatement stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names.get(i)).append("SUBS`(sub,date) VALUES(?,?)").toString());
															String s = titles2.get(i);
															if (titles2.get(i).toLowerCase().endsWith("720p")) {
																s = titles2.get(i).substring(0, titles2.get(i).length() - 5);
															} else if (titles2.get(i).toLowerCase().endsWith("web-dl")) {
																s = titles2.get(i).substring(0, titles2.get(i).length() - 7);
															}
															stat.setString(1, s);
															stat.setString(2, dates2.get(i));
															stat.executeUpdate();
															stat.close();
														} else {
															sb.append("User not autenticated or download limit reached<br>");
														}
													}
												} else {
													// Tidy turns the possibly malformed page into a DOM
													// that XPath can query; its warnings and errors are
													// silenced.
													Tidy tidy = new Tidy();
													XPathFactory factory = XPathFactory.newInstance();
													XPath xPath = factory.newXPath();
													tidy.setQuiet(true);
													tidy.setShowWarnings(false);
													tidy.setShowErrors(0);
													String title_sub = titles2.get(i).toString();
													title_sub = series.utilities.EscapeCharacters.escape(title_sub);
													URL url2 = new URL(links_sub.get(i));
													org.w3c.dom.Document response;
													try (BufferedInputStream page = new BufferedInputStream(url2.openStream())) {
														response = tidy.parseDOM(page, null);
													}
													String patterns = "//td[@class=\"functions\"]/a/@href";
													NodeList nodess = (NodeList) xPath.evaluate(patterns, response, XPathConstants.NODESET);
													// The first link in the "functions" cell is taken as
													// the file; its last 4 characters become the
													// extension, so a link ending "x.zip" gives ".zip".
													BufferedInputStream in = new BufferedInputStream(new URL(new StringBuilder("http://www.subsfactory.it/").append(nodess.item(0).getNodeValue()).toString()).openStream());
													String suffix = nodess.item(0).getNodeValue().substring(nodess.item(0).getNodeValue().length() - 4);
													String org = new StringBuilder(String.valueOf(sub_folders.get(i))).append("/").append(title_sub).append(suffix).toString();
													String dest = new StringBuilder(String.valueOf(sub_folders.get(i))).append("/").toString();
													org = fileInFolder(dest, org).getPath();
													try (in;
															FileOutputStream fos = new FileOutputStream(org);
															BufferedOutputStream bout = new BufferedOutputStream(fos, 8192)) {
														byte[] buffer = new byte[8192];
														int count4;
														while ((count4 = in.read(buffer)) > 0) {
															bout.write(buffer, 0, count4);
														}
													}
													// "720p" marks an HD file unless the title says
													// "normale e 720p", which marks an archive holding
													// both qualities.
													boolean hd = false, doubles = false;
													String SN = "";
													SN = titles2.get(i).toString();
													if (SN.contains("720p")) {
														if (!SN.toLowerCase().contains("normale e 720p")) {
															hd = true;
														}
													}
													if (SN.toLowerCase().contains("normale e 720p")) {
														doubles = true;
													}
													// Cuts the title just before the first token like
													// "3x05" or the word "Stagione". For example, "Show
													// Name 3x05 720p" becomes "Show Name".
													StringTokenizer st = new StringTokenizer(SN);
													while (st.hasMoreTokens()) {
														String sigla = st.nextToken();
														if (Pattern.matches("\\d+[xX]\\d\\d", sigla) || sigla.equals("Stagione")) {
															SN = SN.substring(0, SN.indexOf(sigla) - 1);
															break;
														}
													}
													Unzipper ze = null;
													// An archive with both qualities gets its own
													// Unzipper setup, and hd is not passed for it.
													if (doubles) {
														ze = new Unzipper(serial_names.get(i), false, false, true, null, 2, true);
													} else {
														ze = new Unzipper(serial_names.get(i), hd, false, true, null, 2, false);
													}
													ArrayList<Integer> codici = new ArrayList<>();
													try {
														codici = ze.extract(new File(org), dest);
														if (codici.get(1) != 0) {
															if ((codici.get(0) != codici.get(1))) {
																sb.append(new StringBuilder("<font style=\"color:").append(subcolor).append(";\">").append(new java.util.Date()).append(" - <b>").append(title_sub).append("</b> ").toString());
																sb.append(new StringBuilder(String.valueOf(codici.get(0) - codici.get(1))).append(" subtitles downloaded, ").append(codici.get(1)).append(" already existing</font>").append("<br>").toString());
															}
														} else if (codici.get(0) > 1) {
															sb.append(new StringBuilder("<font style=\"color:").append(subcolor).append(";\">").append(new java.util.Date()).append(" - <b>").append(title_sub).append("</b> ").append(codici.get(0)).append(" subtitles downloaded!</font>").append("<br>").toString());
														} else {
															sb.append(new StringBuilder("<font style=\"color:").append(subcolor).append(";\">").append(new java.util.Date()).append(" - <b>").append(title_sub).append("</b> Subtitle downloaded!</font>").append("<br>").toString());
														}
													} catch (Exception es) {
														sb.append(new StringBuilder("<font style=\"color:").append(subcolor).append(";\">").append(new java.util.Date()).append(" - <b>").append(title_sub).append("</b> Subtitle downloaded, but unzipping failed</font>").append("<br>").toString());
													}
													// For this provider the full title is recorded,
													// since the scan added no suffix to it.
													PreparedStatement stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names.get(i)).append("SUBS`(sub,date) VALUES(?,?)").toString());
													String s = titles2.get(i);
													stat.setString(1, s);
													stat.setString(2, dates2.get(i));
													stat.executeUpdate();
													stat.close();
												}
											}
										}
										// Only links ending in ".torrent" are started and
										// recorded; any other ticked row is just logged as
										// available.
										for (int i = 0; i < torrent_table.getRowCount(); i++) {	//look for torrent to download
											if ((Boolean) torrent_table.getValueAt(i, 2)) {
												if (links.get(i).endsWith(".torrent")) {
													// With no torrent manager set, the built-in client
													// singleton is used; otherwise the configured
													// program is run with the link as its only argument.
													if (UI.node.get("TorrentManager", "").equals("")) {
														AzureusDownloader ad = AzureusDownloader.getInstance();
														ad.downloadTorrent(links.get(i), sub_folders_torr.get(i), 1, serial_names_torr.get(i));
													} else {
														String[] cmd = new String[]{UI.node.get("TorrentManager", ""), links.get(i)};
														Runtime.getRuntime().exec(cmd);
													}
													sb.append(new StringBuilder().append(new java.util.Date()).append(" - <b>").append(torrentTitles.get(i)).append("</b> download started").append("<br>").toString());
													PreparedStatement stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names_torr.get(i)).append("SERIES`(torrent,date) VALUES(?,?)").toString());
													stat.setString(1, torrentTitles.get(i));
													String data = "";
													if (torrentDates.get(i) != null) {
														data = torrentDates.get(i).toString();
													}
													stat.setString(2, data);
													stat.executeUpdate();
													stat.close();
												} else {
													sb.append(new StringBuilder().append(new java.util.Date()).append(" - <b>").append(torrentTitles.get(i)).append("</b> torrent available").append("<br>").toString());
												}
											}
										}
										sb.append("<br>");
										// The run's entries are added to the running HTML log,
										// shown in the log dialog when that option is on, and also
										// written to serial_log.html.
										testoTotale += sb.toString();
										editor.setText(testoTotale);
										jd.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
										UI.frame.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
										jd.dispose();
										if (UI.node.getBoolean("AutoDownloadLog", true)) {
											resoconto.setVisible(true);
										}
										LoggerWriter.write(sb.toString(), "serial_log.html");
									} catch (Exception ex) {
										jd.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
										UI.frame.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
										JOptionPane.showMessageDialog(null, "Error while downloading subtitles: " + ex.getMessage(), "error", 0);
									}
								}
							};
							Thread t = new Thread(r);
							t.start();
						}
					});
					JPanel vbox = new JPanel(new BorderLayout());
					vbox.add(split, BorderLayout.CENTER);
					JPanel bp = new JPanel();
					bp.add(select);
					bp.add(download);
					bp.add(dismiss);
					vbox.add(bp, BorderLayout.SOUTH);
					jd.setContentPane(vbox);
					// Without auto-download, a tray icon gets a notification if one exists;
					// otherwise the modal dialog is shown, and it blocks this thread until it is
					// closed. With auto-download, the download listener is called directly, and it
					// ignores the null event.
					if (!UI.node.getBoolean("AutoDownload", false)) {
						if (java.awt.SystemTray.isSupported() && java.awt.SystemTray.getSystemTray().getTrayIcons().length > 0) {
							int totall = subtitle_table.getRowCount() + torrent_table.getRowCount();
							UI.tray.showMessage(totall + " downloads available: ", subtitle_table.getRowCount() + " SUBTITLES, " + torrent_table.getRowCount() + " TORRENTS");
						} else {
							jd.setAlwaysOnTop(true);
							jd.setVisible(true);	//show the window
							jd.setAlwaysOnTop(false);
						}
					} else {
						download.getActionListeners()[0].actionPerformed(null);	//download the available files
					}

				}
				// With the automatic downloader turned on, the manual updates button stays
				// disabled between passes.
				if (UI.node.getBoolean("AutoDownloaderOn", false)) {
					updates.setEnabled(false);
				}
				if (!go) {
					updates.setEnabled(true);
				}
				// The Loop preference is in minutes. The default of 20, as the settings show it,
				// gives 1200000 ms.
				sleep(UI.node.getInt("Loop", 20) * 60000);
				// A single-pass run still sleeps the full interval before it returns.
				if (!go) {
					return;
				}
			}
		} catch (Exception e) {
			updates.setEnabled(true);
			JOptionPane.showMessageDialog(null, "Automatic downloader error: ", "Automatic Downloader", 0);
		}
	}

	/**
	 * Canonical paths resolve ".." and links before the check. For example, with folder "/subs",
	 * the path "/subs/../x.zip" resolves to "/x.zip" and is rejected; the folder itself is
	 * rejected as well.
	 */
	private static File fileInFolder(String folder, String path) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid file name: " + path);
		}
		return target;
	}

	//serie is the SerialInformation object (containing serie's information), initDate is the last update date
	public void checkTorrents(SerialInformations serie, Date initDate, Feed rss) throws Exception {
		// The table named after the series plus "SERIES" lists the torrents already handled.
		// Unlike subtitles, torrents are matched by title alone.
		ArrayList<String> downloadedTorrents = new ArrayList<>();
		PreparedStatement query2 = conn.prepareStatement(new StringBuilder("SELECT torrent FROM `").append(serie.getSerial_name()).append("SERIES`").toString());	//retrieve all the already downloaded torrents
		ResultSet res2 = query2.executeQuery();
		while (res2.next()) {
			downloadedTorrents.add(res2.getString(1));
		}
		res2.close();
		query2.close();
		boolean found;
		for (NewsItems i : rss.getRaccolta()) {	//loop through the rss feeds and add every feed with date after initDate and not in downloadedTorrents
			found = false;
			if (i.getPubDate().after(initDate)) {
				for (String s : downloadedTorrents) {
					if (i.getNewsTitle().equals(s)) {
						found = true;
						break;
					}
				}
				if (!found) {
					String tit = i.getNewsTitle();
					String titLow = tit.toLowerCase();
					// Case-insensitive: HD accepts "720p", LD accepts titles with neither "720p"
					// nor "web-dl", and WEB-DL accepts "web-dl". A title with both "720p" and
					// "web-dl" passes when either HD or WEB-DL is on.
					if (serie.isHdyes() && titLow.contains("720p") || (serie.isLdyes() && (!titLow.contains("720p") && !titLow.contains("web-dl"))) || (serie.isWebdlyes() && titLow.contains("web-dl"))) {
						torrentTitles.add(tit);
						torrentDates.add(i.getPubDate());
						bools.add(new Boolean(true));
						// For the "Isohunt" provider the torrent link is read from the item's
						// image link field instead of its news link.
						if (serie.getProvider().equals("Isohunt")) {
							links.add(i.getImageLink());
						} else {
							links.add(i.getNewsLink());
						}
						serial_names_torr.add(serie.getSerial_name());
						sub_folders_torr.add(serie.getSubfolder());
					}
				}
			}
		}
	}
}
