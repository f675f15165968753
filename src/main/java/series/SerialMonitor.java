/*
 * Builds the serial monitor view. loadTab reads every series row from the SQLite database
 * serial.db into five table models and fills a sixth, FILES, from per-series tables. It wraps each
 * model in a JTable with its own click handler and places the tables as sub-tabs in the panel po,
 * under a header of summary counts. A background thread works out how many episodes are still to
 * watch and writes them into the STATUS table on the Swing event thread. The refresh button and
 * the status filter empty po and call loadTab again with reload true, keeping the open sub-tab
 * through the selected field.
 */
package series;

import TorlaLia.BackgroundPanel;
import TorlaLia.IntComparator;
import TorlaLia.ModWebBrowser;
import TorlaLia.NonEditableTableModel;
import TorlaLia.ResizablePanel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

import rss.BrowserView;
import rss.SplittedView;

import series.info.EpisodeList;
import series.info.TVDBParser;
import series.info.TVRageParser;
import series.objects.CustomTableCellRendererMonitor;
import series.objects.CustomTableCellRendererMonitor2;
import series.objects.CustomTableCellRendererMonitorAuto;
import series.objects.CustomTableCellRendererMonitorFiles;
import series.objects.Episode;
import series.objects.InformationLabel;
import series.objects.Series;
import series.subtitles.SubtitleManager;
import series.utilities.SeriesUtilities;

import utilities.BrowserLauncher;
import utilities.CrossPlatformFolderOpener;

public class SerialMonitor {

	/**
	 * Target address for the browser actions. It is a field so the anonymous listeners can assign
	 * it and the deferred Runnables that navigate can read it later.
	 */
	String url = "";
	/**
	 * Outer panel shown in the main tab. Every load adds its header box and sub-tab pane to it, so
	 * a reload must empty it first, as the refresh and filter listeners do.
	 */
	JPanel po = new JPanel(new BorderLayout());
	/**
	 * Index of the sub-tab to show after a load. The refresh and filter listeners save the current
	 * index here before rebuilding; a new instance starts at 0, the STATUS tab.
	 */
	int selected = 0;
	/**
	 * Sub-tab container, replaced by a new JTabbedPane on each load, so listeners that read this
	 * field at click time always see the latest one.
	 */
	JTabbedPane pane = new JTabbedPane();
	/** Connection opened by the latest load. */
	private Connection monitorConn;

	/**
	 * Builds or rebuilds the whole monitor. With reload false (first display), the stored status
	 * filter overrides option, and the finished panel is added as a new main tab. With reload
	 * true, the caller's option is kept and only po is refilled, so the caller must already have
	 * emptied it. Options 0, 1 and 2 select all, ongoing and ended series.
	 */
	public void loadTab(final boolean reload,int option) {

		try {
			// Stored filter preference, written by the Save button of the settings dialog and read
			// only on a first load.
			String sel_stayus = UI.node.get("StatusFilterMonitor","all");
			if(!reload && sel_stayus.equals("ongoing"))
				option=1;
			else if(!reload && sel_stayus.equals("ended"))
				option=2;

			// This connection outlives the method: the click handlers below run their lookups on
			// it. The connection of the previous load is closed here.
			if (monitorConn != null)
				monitorConn.close();
			// The path is the program folder concatenated directly with the file name, so
			// UI.programFolder must end with its own separator for the file to sit inside that
			// folder.
			Connection conn = DriverManager.getConnection("jdbc:sqlite://"
					+ UI.programFolder + "serial.db");
			monitorConn = conn;

			// Series for the FILES tab come from this separate list, not from TVSerial, so its
			// rows need not line up with the other five tables.
			ArrayList<Series> lista_serie = SeriesUtilities
					.getFeedturtleSeries();

			final NonEditableTableModel dtm5 = new NonEditableTableModel();
			dtm5.addColumn("SERIES NAME");
			dtm5.addColumn("LAST SUBTITLES");
			dtm5.addColumn("LAST VIDEO");
			// Each series adds one row built from two per-series tables, named by the series name
			// followed by SERIES or SUBS.
			for (Series s : lista_serie) {
				ResultSet res = null;
				ResultSet res2 = null;
				PreparedStatement q1 = null;
				try {
					// Backticks in the name are doubled so it stays one quoted identifier, and the
					// subquery on max(oid) picks the most recently inserted row. Example: a series
					// named A`B is read from `A``BSERIES`.
					String pathTorrent = "SELECT torrent FROM" + " `"
							+ s.getName().replace("`", "``") + "SERIES"
							+ "` where oid = (select max(oid) from" + " `"
							+ s.getName().replace("`", "``") + "SERIES`)";
					q1 = conn.prepareStatement(pathTorrent);
					res = q1.executeQuery();
					String torr = "";
					// An empty table leaves the cell as an empty string rather than null.
					if (res.next())
						torr = res.getString(1);

					String path = "SELECT sub FROM" + " `" + s.getName().replace("`", "``")
							+ "SUBS" + "` where oid = (select max(oid) from"
							+ " `" + s.getName().replace("`", "``") + "SUBS`)";
					// q1 is closed before it is reassigned, because the finally block can close
					// only the statement it holds last.
					q1.close();
					q1 = conn.prepareStatement(path);
					res2 = q1.executeQuery();
					String sub = "";
					if (res2.next()) {
						sub = res2.getString(1);
					}

					dtm5.addRow(new Object[] { s.getName(), sub, torr });

				} finally {
					if (res != null)
						res.close();
					if (res2 != null)
						res2.close();
					if (q1 != null)
						q1.close();
				}
			}
			//FEEDTURTLE END

			PreparedStatement query = null;
			// The three queries differ only in the status filter. Rows come back sorted by name,
			// and that order is shared by all five models and the parallel lists below.
			if (option == 0)
				query = conn
						.prepareStatement("SELECT * FROM TVSerial ORDER BY name");

			else if (option == 1)
				query = conn
						.prepareStatement("SELECT * FROM TVSerial WHERE status = 'ongoing'ORDER BY name");

			else if (option == 2)
				query = conn
						.prepareStatement("SELECT * FROM TVSerial WHERE status = 'ended'ORDER BY name");

			ResultSet res = query.executeQuery();
			// Each model below receives exactly one row per TVSerial row, in the same order, so a
			// model row index means the same series in every one of these tables.
			final NonEditableTableModel dtm = new NonEditableTableModel();

			dtm.addColumn("SERIES NAME");
			dtm.addColumn("STATUS");
			dtm.addColumn("LAST VIEWED");
			dtm.addColumn("LAST AIRED");
			dtm.addColumn("NEXT EPISODE");
			dtm.addColumn("TO WATCH");

			final NonEditableTableModel dtm2 = new NonEditableTableModel();
			dtm2.addColumn("SERIES NAME");
			dtm2.addColumn("SUBTITLES");
			dtm2.addColumn("TORRENTS");
			dtm2.addColumn("ARCHIVE FOLDER");
			dtm2.addColumn("STORAGE FOLDER");
			dtm2.addColumn("NEWS");
			dtm2.addColumn("FORUM");

			final NonEditableTableModel dtm3 = new NonEditableTableModel();
			dtm3.addColumn("SERIES NAME");
			dtm3.addColumn("ID ITASA");
			dtm3.addColumn("ID SUBSFACTORY");
			dtm3.addColumn("ID TVDB");
			dtm3.addColumn("ID TVRAGE");
			dtm3.addColumn("ITASA SYNC");
			dtm3.addColumn("HITS");

			final NonEditableTableModel dtm4 = new NonEditableTableModel();
			dtm4.addColumn("SERIES NAME");
			dtm4.addColumn("ENABLED");
			dtm4.addColumn("LD");
			dtm4.addColumn("HD");
			dtm4.addColumn("WEB-DL");
			dtm4.addColumn("FILTER");
			dtm4.addColumn("TRANSCODE");

			final NonEditableTableModel dtm6 = new NonEditableTableModel();
			dtm6.addColumn("SERIES NAME");
			dtm6.addColumn("PREFERRED QUALITY");
			dtm6.addColumn("ALIAS");

			// Parallel lists indexed like the rows of dtm. The background thread reads these
			// because the ResultSet is closed before the thread runs.
			final ArrayList<String> lastvieweds = new ArrayList<String>();
			final ArrayList<String> lastaireds = new ArrayList<String>();
			final ArrayList<String> urlids = new ArrayList<String>();
			final ArrayList<String> statuses = new ArrayList<String>();

			while (res.next()) {

				String lastviewed = res.getString("lastviewed");
				String lastaired = res.getString("lastAiredEpisode");
				String urlid = res.getString("urlid");
				String status = res.getString("status");
				statuses.add(status);
				lastvieweds.add(lastviewed);
				lastaireds.add(lastaired);
				urlids.add(urlid);
				// A missing or non-numeric viewcount prints the stack trace and counts as 0, so
				// the row is still added.
				int viewcount = 0;
				try {
					viewcount = Integer.parseInt(res.getString("viewcount"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// TO WATCH starts empty and is filled in later by the background thread.
				dtm.addRow(new Object[] { res.getString("name"),
						res.getString("status"), lastviewed, lastaired,
						res.getString("nextEpisode"), "" });

				dtm2.addRow(new Object[] { res.getString("name"),
						res.getString("subs"), res.getString("tname"),
						res.getString("subfolder"),
						res.getString("archiveFolder"),
						res.getString("feednews"), res.getString("forum") });

				// HITS is stored as an Integer; the most-clicked scan further down reads it back
				// through toString.
				dtm3.addRow(new Object[] { res.getString("name"),
						res.getString("id"), res.getString("address"),
						res.getString("tvdbcode"), urlid,
						Boolean.valueOf(res.getBoolean("itasaSync")), viewcount });

				dtm4.addRow(new Object[] { res.getString("name"),
						res.getString("autodownload"),
						Boolean.valueOf(res.getBoolean("LD")),
						Boolean.valueOf(res.getBoolean("HD")),
						Boolean.valueOf(res.getBoolean("WEBDL")),
						res.getString("downloadFilter"),
						Boolean.valueOf(res.getBoolean("transcode")) });

				dtm6.addRow(new Object[] { res.getString("name"),
						res.getString("quality"), res.getString("alias") });

			}
			res.close();
			query.close();

			final JPanel header = new JPanel();
			// Keeps the per-series getMissingEpisodes calls off the event thread. Each result is
			// posted back with invokeLater, because Swing models and components must be changed on
			// the event thread.
			Runnable r = new Runnable() {
				public void run() {

					try {
						int totalMissing = 0;
						for (int i = 0; i < urlids.size(); i++) {
							SeriesUtilities su = new SeriesUtilities();
							String lastviewed = lastvieweds.get(i);
							boolean refresh=true;
							// Ended series are looked up with refresh false; every other status
							// uses true.
							if(statuses.get(i).equals("ended"))
								refresh=false;

							int mancanti = su.getMissingEpisodes(urlids.get(i),
									lastviewed, lastaireds.get(i),refresh);
							// A series never viewed still shows its count in the table but is left
							// out of the total. Example: counts 3 (viewed), 5 (never viewed) and 2
							// (viewed) give a total of 5.
							if (lastviewed != null && !lastviewed.equals(""))
								totalMissing = totalMissing + mancanti;
							// Final copies let the posted Runnable capture this iteration's
							// values, since i and mancanti change on the next pass.
							final int count = mancanti;
							final int rowIndex = i;
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// Model row rowIndex matches list index i because both were
									// filled in the same loop. Writing to the model, not the view,
									// keeps the value on the right series after the user sorts.
									dtm.setValueAt(count, rowIndex, 5);
								}
							});
						}
						final int total = totalMissing;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Added only after every series has been counted; revalidate makes
								// the header lay out the new label.
								JLabel lab7 = new JLabel(
										"<html><font color=\"white\"><b>Episodes to watch: </b>"
												+ total
												+ " &nbsp;&nbsp;&nbsp;</font>  </html>");
								header.add(lab7);
								header.revalidate();
							}
						});
					} catch (Exception ex) {

						ex.printStackTrace();
					}

				}
			};
			// Started before the header labels are built, so its final label is added to header
			// whenever the thread finishes.
			Thread t = new Thread(r);
			t.start();

			final JTable table = new JTable();

			table.setModel(dtm);
			// Setting min, max and preferred to the same value pins STATUS at 60 pixels, SERIES
			// NAME at 200 and TO WATCH at 80; the other columns share the remaining width.
			table.getColumn("STATUS").setPreferredWidth(60);
			table.getColumn("STATUS").setMaxWidth(60);
			table.getColumn("STATUS").setMinWidth(60);

			table.getColumn("SERIES NAME").setPreferredWidth(200);
			table.getColumn("SERIES NAME").setMaxWidth(200);
			table.getColumn("SERIES NAME").setMinWidth(200);

			table.getColumn("TO WATCH").setPreferredWidth(80);
			table.getColumn("TO WATCH").setMaxWidth(80);
			table.getColumn("TO WATCH").setMinWidth(80);

			table.setOpaque(false);
			// Fully transparent color. Together with setOpaque(false) on the tables and viewports,
			// it lets the BackgroundPanel show through.
			final Color alphaZero = new Color(0, true);
			table.setBackground(alphaZero);

			table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table.setDefaultRenderer(Object.class,
					new CustomTableCellRendererMonitor());
			table.setAutoCreateRowSorter(true);

			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Column reordering stays off because the click handlers dispatch on fixed column
			// indices.
			table.getTableHeader().setReorderingAllowed(false);
			table.setRowSelectionAllowed(false);
			table.setColumnSelectionAllowed(false);
			// Cell selection lets the click handlers read both the clicked row and the clicked
			// column.
			table.setCellSelectionEnabled(true);

			// This sorter replaces the one made by setAutoCreateRowSorter, so column 5, TO WATCH,
			// can be compared with IntComparator instead of the default.
			TableRowSorter<NonEditableTableModel> sorter = new TableRowSorter<NonEditableTableModel>(
					dtm);
			sorter.setComparator(5, new IntComparator());
			table.setRowSorter(sorter);

			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent event) {

					try {

						// These are view indices. getValueAt on the table follows the current
						// sort, so the name read from column 0 belongs to the clicked row.
						int row = table.getSelectedRow();
						int column = table.getSelectedColumn();
						if (row == -1 || column == -1)
							return;

						// Clicking the name opens the SubtitleManager file list for that series.
						if (column == 0) {
							String serial = table.getValueAt(row, column)
									.toString();
							SubtitleManager fl = new SubtitleManager(serial);
							fl.listFile();
						}

						else if (column == 2 || column == 3 || column == 4) {
							// Clicks on LAST VIEWED, LAST AIRED or NEXT EPISODE open the episode
							// list, with the clicked episode's code passed on as coden.
							try {
								String serial = table.getValueAt(row, 0)
										.toString();

								String pathTorrent = "SELECT tvdbcode FROM"
										+ " TVSerial WHERE name = ?";
								// If no TVSerial row matches the name, getString throws and the
								// catch below shows the Episode info not available message.
								PreparedStatement query = conn
										.prepareStatement(pathTorrent);
								query.setString(1, serial);

								ResultSet res = query.executeQuery();
								res.next();
								String idTVDB = res.getString(1);
								res.close();
								query.close();

								String name = "";

								// Reads the model cell at the converted row and lowercases it, so
								// the splits and the s and e replacements below work on lowercase
								// letters.
								if (!table.getValueAt(row, column).equals(""))
									name = table.getModel()
											.getValueAt(
													table.convertRowIndexToModel(row),
													column).toString()
											.toLowerCase();
								else if (!table.getValueAt(row, column)
										.equals(""))
									name = table.getModel()
											.getValueAt(
													table.convertRowIndexToModel(row),
													column).toString()
											.toLowerCase();

								// extract the episode code (e.g. 1x05 or s01e05) and normalise it to "NxMM"
								String full = name;
								String sub = "[sS]\\d\\d[eE]\\d\\d";
								String sub2 = "\\d+[xX]\\d\\d";
								// The NxMM pattern is tried first. For example, 'show 1x05 title'
								// splits into 'show ' and ' title', leaving the code 1x05. With no
								// match, split returns a single piece and the SxxEyy pattern is
								// tried instead.
								Pattern p = Pattern.compile(sub2);
								String[] s = p.split(full);
								if (s.length == 1) {
									p = Pattern.compile(sub);
									s = p.split(full);
								}
								// The code is the text between the first and second split pieces.
								// Example: 'show.s01e05.hdtv' splits into 'show.' and '.hdtv',
								// giving s01e05, which becomes 01e05, then 01x05, then 1x05 once
								// the leading zero is dropped.
								String code = full.substring(full.indexOf(s[0])
										+ s[0].length(), full.indexOf(s[1]));
								String coden = code.replace("s", "")
										.replace("e", "x");
								// Only one leading zero is removed, so 01x05 becomes 1x05 while
								// 10x03 is left as it is.
								if (coden.startsWith("0"))
									coden = coden.substring(1, coden.length());

								EpisodeList el = new EpisodeList();
								ArrayList<Episode> listaEpisodi = new ArrayList<Episode>();

								// The SeriesInfoSource preference (default TVRage) picks the
								// episode source. The two paths pass 1 or 2 to buildEpList, along
								// with the tvdbcode read from the database.
								if (UI.node.get("SeriesInfoSource", "TVRage")
										.equals("TVRage")) {

									TVRageParser er = new TVRageParser();
									listaEpisodi = er.getEpisodeList(serial,
											false);
									el.buildEpList(listaEpisodi, idTVDB,
											serial, 1, coden);
								} else {

									// This path fetches episodes by the stored tvdbcode, in the
									// language from SeriesInfoLanguage (default en).
									TVDBParser tig = new TVDBParser();
									listaEpisodi = tig
											.getTVDBEpisodes(
													idTVDB,
													UI.node.get(
															"SeriesInfoLanguage",
															"en"));
									el.buildEpList(listaEpisodi, idTVDB,
											serial, 2, coden);
								}
							} catch (Exception ec) {
								JOptionPane.showMessageDialog(null,
										"Episode info not available", "error",
										JOptionPane.ERROR_MESSAGE);
							}
						}

					} catch (Exception e) {

						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);

					}

				}
			});

			// cl and index track the highest HITS value and its row for the Most clicked label;
			// the other four are header counters.
			int cl=0;int index=0;
			int ended = 0;
			int ongoing = 0;
			int toBeViewed = 0;
			int toBegin = 0;
			// The rows have not been sorted yet, so view row i here is also model row i.
			for (int i = 0; i < table.getRowCount(); i++) {
				String v1 = "";

				if(table.getValueAt(i, 2)!=null)
					v1 = table.getValueAt(i, 2).toString();

				String v2 = "";
				if(table.getValueAt(i, 3)!=null)
					v2 = table.getValueAt(i, 3).toString();
				// When both values are longer than 6 characters, only their first five characters
				// are compared, trimmed and with one leading zero removed. Example: '01x05 Pilot'
				// and '1x05  Pilot' both reduce to 1x05, so the series counts as up to date.
				if (!v1.equals("") && v1.length() > 6 && !v2.equals("")&& v2.length() > 6) {
					v1 = v1.substring(0,5).trim();
					v2 = v2.substring(0,5).trim();
					if(v1.startsWith("0"))
						v1=v1.substring(1);
					if(v2.startsWith("0"))
						v2=v2.substring(1);
				}

				// A series counts as to watch when the reduced last viewed and last aired values
				// differ, and as to begin when last viewed is empty. A row can fall into at most
				// one of the two.
				if (!v1.equals(v2) && !v1.equals(""))
					toBeViewed++;
				if (v1.equals(""))
					toBegin++;
				// Any status other than ongoing is counted as ended.
				if (table.getValueAt(i, 1).toString().equals("ongoing"))
					ongoing++;
				else
					ended++;
			}
			final JScrollPane pp = new JScrollPane(table);
			pp.getViewport().setOpaque(false);
			pp.getViewport().setBackground(alphaZero);

			final JTable table2 = new JTable();

			table2.setModel(dtm2);
			table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table2.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table2.setAutoCreateRowSorter(true);
			table2.getTableHeader().setReorderingAllowed(false);
			table2.setDefaultRenderer(Object.class,
					new CustomTableCellRendererMonitor2());
			table2.getColumn("SERIES NAME").setPreferredWidth(200);
			table2.getColumn("SERIES NAME").setMaxWidth(200);
			table2.getColumn("SERIES NAME").setMinWidth(200);

			table2.getColumn("SUBTITLES").setPreferredWidth(100);
			table2.getColumn("SUBTITLES").setMaxWidth(100);
			table2.getColumn("SUBTITLES").setMinWidth(100);

			table2.getColumn("TORRENTS").setPreferredWidth(100);
			table2.getColumn("TORRENTS").setMaxWidth(100);
			table2.getColumn("TORRENTS").setMinWidth(100);

			table2.setRowSelectionAllowed(false);
			table2.setColumnSelectionAllowed(false);
			table2.setCellSelectionEnabled(true);
			// Each INFORMATION column maps to one action: the name opens SerialLoading, the
			// provider columns open the provider's site, the folder columns open the folder, NEWS
			// opens the feed view and FORUM opens the stored address.
			table2.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent event) {

					try {

						int row = table2.getSelectedRow();
						int column = table2.getSelectedColumn();
						if (row == -1 || column == -1)
							return;

						if (column == 0) {
							String serial = table2.getValueAt(row, column)
									.toString();
							SerialLoading st = new SerialLoading(serial);
							// run() is called directly, so SerialLoading's work happens on the
							// current thread.
							st.run();

						} else if (column == 1) {
							String providerSub = table2.getValueAt(row, column)
									.toString();
							url = "";

							// Any provider other than the first two names falls back to the third
							// site.
							if (providerSub.equals("Itasa"))
								url = "http://www.italiansubs.net";
							else if (providerSub.equals("Subsfactory"))
								url = "http://www.subsfactory.it";
							else
								url = "http://www.addic7ed.com";

							// With open_browser true the address goes to the system browser;
							// otherwise an embedded browser tab is added to the main tabbed pane.
							if (UI.node.getBoolean("open_browser", false)) {
								BrowserLauncher.openURL(url);
							} else {
								final ModWebBrowser webBrowser = new ModWebBrowser(
										1);
								// The address_bar preference controls both the location bar and
								// the button bar.
								webBrowser.setMenuBarVisible(false);
								webBrowser
										.setLocationBarVisible(UI.node
												.getBoolean("address_bar", true));
								webBrowser
										.setButtonBarVisible(UI.node.getBoolean(
												"address_bar", true));
								webBrowser
										.setStatusBarVisible(UI.node.getBoolean(
												"status_bar", true));

								UI.tabbedPane.addTab(
										"BROWSER",
										new ImageIcon(getClass().getResource(
												"/images/browser2.png")),
										new ResizablePanel(webBrowser));

								// Navigation and the tab switch wait until after addTab. The new
								// tab is the last one, hence getTabCount() - 1.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										webBrowser.navigate(url);
										UI.tabbedPane
												.setSelectedIndex(UI.tabbedPane
														.getTabCount() - 1);
									}
								});

							}

						} else if (column == 2) {
							String providerTorr = table2.getValueAt(row, column)
									.toString();
							url = "";
							// A provider value that matches none of the three names leaves url
							// empty.
							if (providerTorr.equals("EZTV"))
								url = "http://eztv.it";
							if (providerTorr.equals("karmorra"))
								url = "http://showrss.karmorra.info";
							if (providerTorr.equals("Isohunt"))
								url = "http://isohunt.com";

							if (UI.node.getBoolean("open_browser", false)) {
								BrowserLauncher.openURL(url);
							} else {
								final ModWebBrowser webBrowser = new ModWebBrowser(
										1);
								webBrowser.setMenuBarVisible(false);
								webBrowser
										.setLocationBarVisible(UI.node
												.getBoolean("address_bar", true));
								webBrowser
										.setButtonBarVisible(UI.node.getBoolean(
												"address_bar", true));
								webBrowser
										.setStatusBarVisible(UI.node.getBoolean(
												"status_bar", true));

								UI.tabbedPane.addTab(
										"BROWSER",
										new ImageIcon(getClass().getResource(
												"/images/browser2.png")),
										new ResizablePanel(webBrowser));

								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										webBrowser.navigate(url);
										UI.tabbedPane
												.setSelectedIndex(UI.tabbedPane
														.getTabCount() - 1);
									}
								});

							}

						} else if (column == 3 || column == 4) {
							// A null folder cell becomes an empty path before it reaches
							// openFolder.
							Object ct = table2.getValueAt(row, column);
							String CurrentPath = "";
							if (ct != null)
								CurrentPath = ct.toString();
							CrossPlatformFolderOpener.openFolder(CurrentPath);

						} else if (column == 5) {
							// The feed address is looked up by series name rather than read from
							// the cell. A malformed address fails in new URL and is reported by
							// this block's catch.
							try {
								String serial_name = table2.getValueAt(row, 0)
										.toString();

								String pathTorrent = "SELECT feednews FROM"
										+ " TVSerial WHERE name = ?";
								PreparedStatement query = conn
										.prepareStatement(pathTorrent);
								query.setString(1, serial_name);

								ResultSet res = query.executeQuery();
								res.next();
								String feed = res.getString(1);
								res.close();
								query.close();
								URL url = new URL(feed);

								// The splitted_view preference picks which feed viewer starts.
								// Both are started as threads whose uncaught exceptions become
								// error dialogs.
								if (!UI.node.getBoolean("splitted_view", false)) {
									BrowserView bw = new BrowserView(
											serial_name, serial_name, url,
											false, false, UI.tabbedPane
													.getSelectedIndex());
									bw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
										public void uncaughtException(
												Thread t, Throwable e) {
											JOptionPane
													.showMessageDialog(
															null,
															e.getMessage(),
															"error",
															JOptionPane.ERROR_MESSAGE);
										}
									});
									bw.start();
								} else {
									SplittedView sw = new SplittedView(
											serial_name, serial_name, url,
											false, false, 0,
											UI.tabbedPane.getSelectedIndex());
									sw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
										public void uncaughtException(
												Thread t, Throwable e) {
											JOptionPane
													.showMessageDialog(
															null,
															e.getMessage(),
															"error",
															JOptionPane.ERROR_MESSAGE);
										}
									});
									sw.start();
								}
							} catch (Exception ex) {

								JOptionPane.showMessageDialog(null,
										ex.getMessage(), "error",
										JOptionPane.ERROR_MESSAGE);
							}

						} else if (column == 6) {
							String forum = table2.getValueAt(row, column)
									.toString();
							// An empty forum cell does nothing.
							if (!forum.equals("")) {
								if (UI.node.getBoolean("open_browser", false)) {
									BrowserLauncher.openURL(forum);
								} else {
									final ModWebBrowser webBrowser = new ModWebBrowser(
											1);
									webBrowser.setMenuBarVisible(false);
									webBrowser.setLocationBarVisible(UI.node
											.getBoolean("address_bar", true));
									webBrowser.setButtonBarVisible(UI.node
											.getBoolean("address_bar", true));
									webBrowser.setStatusBarVisible(UI.node
											.getBoolean("status_bar", true));

									UI.tabbedPane
											.addTab("BROWSER",
													new ImageIcon(getClass()
															.getResource(
																	"/images/browser2.png")),
													new ResizablePanel(
															webBrowser));

									SwingUtilities
											.invokeLater(new Runnable() {
												public void run() {
													webBrowser.navigate(forum);
													UI.tabbedPane
															.setSelectedIndex(UI.tabbedPane
																	.getTabCount() - 1);
												}
											});
								}
							}
						}
					} catch (Exception e) {

						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			final JScrollPane pp2 = new JScrollPane(table2);
			table2.setOpaque(false);
			table2.setBackground(alphaZero);
			pp2.getViewport().setOpaque(false);
			pp2.getViewport().setBackground(alphaZero);

			JTable table3 = new JTable();

			table3.setModel(dtm3);
			table3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table3.getTableHeader().setReorderingAllowed(false);
			table3.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table3.setDefaultRenderer(Object.class,
					new CustomTableCellRendererMonitor2());
			table3.getColumn("SERIES NAME").setPreferredWidth(200);
			table3.getColumn("SERIES NAME").setMaxWidth(200);
			table3.getColumn("SERIES NAME").setMinWidth(200);

			table3.setAutoCreateRowSorter(true);
			table3.setRowSelectionAllowed(false);
			table3.setColumnSelectionAllowed(false);
			table3.setCellSelectionEnabled(true);
			TableRowSorter<NonEditableTableModel> sorter3 = new TableRowSorter<NonEditableTableModel>(
					dtm3);
			sorter3.setComparator(6, new IntComparator());
			table3.setRowSorter(sorter3);
			// In DATA, a click on the name opens SerialOptions, and each id column opens that id's
			// page on the matching site.
			table3.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent event) {

					try {

						int row = table3.getSelectedRow();
						int column = table3.getSelectedColumn();
						if (row == -1 || column == -1)
							return;

						if (column == 0) {
							String serial = table3.getValueAt(row, column)
									.toString();
							SerialOptions so = new SerialOptions(serial);
							// The options dialog is triggered directly, by calling actionPerformed
							// with no event.
							so.actionPerformed(null);

						} else if (column == 1) {
							String idIT = table3.getValueAt(row, column)
									.toString();
							url = "http://www.italiansubs.net/index.php?option=com_info&Itemid=12&idserie="
									+ idIT;

							if (UI.node.getBoolean("open_browser", false)) {
								BrowserLauncher.openURL(url);
							} else {
								final ModWebBrowser webBrowser = new ModWebBrowser(
										1);
								webBrowser.setMenuBarVisible(false);
								webBrowser
										.setLocationBarVisible(UI.node
												.getBoolean("address_bar", true));
								webBrowser
										.setButtonBarVisible(UI.node.getBoolean(
												"address_bar", true));
								webBrowser
										.setStatusBarVisible(UI.node.getBoolean(
												"status_bar", true));

								UI.tabbedPane.addTab(
										"BROWSER",
										new ImageIcon(getClass().getResource(
												"/images/browser2.png")),
										new ResizablePanel(webBrowser));

								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										webBrowser.navigate(url);
										UI.tabbedPane
												.setSelectedIndex(UI.tabbedPane
														.getTabCount() - 1);
									}
								});

							}

						} else if (column == 2) {
							url = "http://www.subsfactory.it/index.php?ind=downloads&op=section_view&idev="
									+ table3.getValueAt(row, column).toString();

							if (UI.node.getBoolean("open_browser", false)) {
								BrowserLauncher.openURL(url);
							} else {
								final ModWebBrowser webBrowser = new ModWebBrowser(
										1);
								webBrowser.setMenuBarVisible(false);
								webBrowser
										.setLocationBarVisible(UI.node
												.getBoolean("address_bar", true));
								webBrowser
										.setButtonBarVisible(UI.node.getBoolean(
												"address_bar", true));
								webBrowser
										.setStatusBarVisible(UI.node.getBoolean(
												"status_bar", true));

								UI.tabbedPane.addTab(
										"BROWSER",
										new ImageIcon(getClass().getResource(
												"/images/browser2.png")),
										new ResizablePanel(webBrowser));

								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										webBrowser.navigate(url);
										UI.tabbedPane
												.setSelectedIndex(UI.tabbedPane
														.getTabCount() - 1);
									}
								});
							}

						} else if (column == 3) {
							String idTVDB = table3.getValueAt(row, column)
									.toString();
							url = "http://thetvdb.com/?tab=series&id=" + idTVDB;

							if (UI.node.getBoolean("open_browser", false)) {
								BrowserLauncher.openURL(url);
							} else {
								final ModWebBrowser webBrowser = new ModWebBrowser(
										1);
								webBrowser.setMenuBarVisible(false);
								webBrowser
										.setLocationBarVisible(UI.node
												.getBoolean("address_bar", true));
								webBrowser
										.setButtonBarVisible(UI.node.getBoolean(
												"address_bar", true));
								webBrowser
										.setStatusBarVisible(UI.node.getBoolean(
												"status_bar", true));

								UI.tabbedPane.addTab(
										"BROWSER",
										new ImageIcon(getClass().getResource(
												"/images/browser2.png")),
										new ResizablePanel(webBrowser));

								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										webBrowser.navigate(url);
										UI.tabbedPane
												.setSelectedIndex(UI.tabbedPane
														.getTabCount() - 1);
									}
								});

							}
						} else if (column == 4) {
							// The TVRAGE address is built from the series name in column 0, not
							// from the id cell, with spaces turned into underscores. For example,
							// 'Some Show' gives Some_Show.
							String idTVRage = table3.getValueAt(row, 0)
									.toString();
							idTVRage = idTVRage.replaceAll(" ", "_");
							url = "http://www.tvrage.com/" + idTVRage;

							if (UI.node.getBoolean("open_browser", false)) {
								BrowserLauncher.openURL(url);
							} else {
								final ModWebBrowser webBrowser = new ModWebBrowser(
										1);
								webBrowser.setMenuBarVisible(false);
								webBrowser
										.setLocationBarVisible(UI.node
												.getBoolean("address_bar", true));
								webBrowser
										.setButtonBarVisible(UI.node.getBoolean(
												"address_bar", true));
								webBrowser
										.setStatusBarVisible(UI.node.getBoolean(
												"status_bar", true));

								UI.tabbedPane.addTab(
										"BROWSER",
										new ImageIcon(getClass().getResource(
												"/images/browser2.png")),
										new ResizablePanel(webBrowser));

								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										webBrowser.navigate(url);
										UI.tabbedPane
												.setSelectedIndex(UI.tabbedPane
														.getTabCount() - 1);
									}
								});
							}
						}
					} catch (Exception e) {

						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			// Scans HITS for the largest value. Only a strictly greater count moves index, so on a
			// tie the first row wins, and when every count is 0 cl stays 0 and the label is left
			// blank. Example: hits 4, 9, 9 pick row 1.
			for (int i = 0; i < table.getRowCount(); i++) {
				String clicks = table3.getValueAt(i, 6).toString();
				if (!clicks.equals("") && Integer.parseInt(clicks) > cl) {
					cl = Integer.parseInt(clicks);
					index = i;
				}
			}

			final JScrollPane pp3 = new JScrollPane(table3);
			table3.setOpaque(false);
			table3.setBackground(alphaZero);
			pp3.getViewport().setOpaque(false);
			pp3.getViewport().setBackground(alphaZero);

			JTable table4 = new JTable();

			table4.setModel(dtm4);
			table4.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table4.getTableHeader().setReorderingAllowed(false);
			table4.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table4.setDefaultRenderer(Object.class,
					new CustomTableCellRendererMonitorAuto());
			table4.getColumn("SERIES NAME").setPreferredWidth(200);
			table4.getColumn("SERIES NAME").setMaxWidth(200);
			table4.getColumn("SERIES NAME").setMinWidth(200);

			table4.setAutoCreateRowSorter(true);
			table4.setRowSelectionAllowed(false);
			table4.setColumnSelectionAllowed(false);
			table4.setCellSelectionEnabled(true);

			final JCheckBox CheckBox = new JCheckBox();
			CheckBox.setHorizontalAlignment(JCheckBox.CENTER);
			// In AUTODOWNLOADER only the name column acts, opening SerialOptions with 2.
			table4.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent event) {

					try {

						int row = table4.getSelectedRow();
						int column = table4.getSelectedColumn();
						if (row == -1 || column == -1)
							return;

						if (column == 0) {
							String serial = table4.getValueAt(row, column)
									.toString();
							SerialOptions so = new SerialOptions(serial, 2);
							so.actionPerformed(null);
						}

					} catch (Exception e) {

						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			final JScrollPane pp4 = new JScrollPane(table4);
			table4.setOpaque(false);
			table4.setBackground(alphaZero);
			pp4.getViewport().setOpaque(false);
			pp4.getViewport().setBackground(alphaZero);

			final JTable table5 = new JTable();

			table5.setModel(dtm5);
			table5.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table5.getTableHeader().setReorderingAllowed(false);
			table5.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table5.setDefaultRenderer(Object.class,
					new CustomTableCellRendererMonitorFiles());
			table5.getColumn("SERIES NAME").setPreferredWidth(200);
			table5.getColumn("SERIES NAME").setMaxWidth(200);
			table5.getColumn("SERIES NAME").setMinWidth(200);

			table5.setAutoCreateRowSorter(true);
			table5.setRowSelectionAllowed(false);
			table5.setColumnSelectionAllowed(false);
			table5.setCellSelectionEnabled(true);

			final JScrollPane pp5 = new JScrollPane(table5);
			table5.setOpaque(false);
			table5.setBackground(alphaZero);
			// A click on a FILES name opens the same SubtitleManager list as the STATUS name
			// column.
			table5.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent event) {

					try {

						int row = table5.getSelectedRow();
						int column = table5.getSelectedColumn();
						if (row == -1 || column == -1)
							return;

						if (column == 0) {
							String serial = table5.getValueAt(row, column)
									.toString();
							SubtitleManager fl = new SubtitleManager(serial);
							fl.listFile();
						}
					} catch (Exception e) {

						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			pp5.getViewport().setOpaque(false);
			pp5.getViewport().setBackground(alphaZero);

			JTable table6 = new JTable();

			table6.setModel(dtm6);
			table6.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table6.getTableHeader().setReorderingAllowed(false);
			table6.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table6.setDefaultRenderer(Object.class,
					new CustomTableCellRendererMonitor2());
			table6.getColumn("SERIES NAME").setPreferredWidth(200);
			table6.getColumn("SERIES NAME").setMaxWidth(200);
			table6.getColumn("SERIES NAME").setMinWidth(200);

			table6.setAutoCreateRowSorter(true);
			table6.setRowSelectionAllowed(false);
			table6.setColumnSelectionAllowed(false);
			table6.setCellSelectionEnabled(true);

			final JScrollPane pp6 = new JScrollPane(table6);
			table6.setOpaque(false);
			table6.setBackground(alphaZero);
			// In PREFERENCES only the name column acts, opening SerialOptions with 3.
			table6.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent event) {

					try {

						int row = table6.getSelectedRow();
						int column = table6.getSelectedColumn();
						if (row == -1 || column == -1)
							return;

						if (column == 0) {
							String serial = table6.getValueAt(row, column)
									.toString();
							SerialOptions so = new SerialOptions(serial, 3);
							so.actionPerformed(null);
						}
					} catch (Exception e) {

						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			pp6.getViewport().setOpaque(false);
			pp6.getViewport().setBackground(alphaZero);

			
			// A fresh pane on every load; the previously selected sub-tab is restored further
			// down.
			pane = new JTabbedPane();
			
			JButton update = new JButton(new ImageIcon(getClass()
					.getResource("/TV/reload.png")));
			update.setPreferredSize(new Dimension(24, 24));
			update.setToolTipText("Refresh monitor");
			// Refresh keeps the current sub-tab and always reloads with option 0, all series,
			// because reload true skips the stored filter.
			update.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {

					try {
						selected = pane.getSelectedIndex();
						po.removeAll();
						loadTab(true,0);
						
					}

					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			JButton options = new JButton(new ImageIcon(getClass()
					.getResource("/TV/options.png")));
			options.setPreferredSize(new Dimension(24, 24));
			options.setToolTipText("Monitor Settings");
			options.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {

					try {

						int diag_width = 500;
						int diag_height = 250;
						
						final JDialog jd = new JDialog();
						
						jd.setSize(diag_width, diag_height);
						// Centers the dialog using UI.WIDTH and UI.HEIGHT.
						jd.setLocation((UI.WIDTH - diag_width) / 2, (UI.HEIGHT - diag_height) / 2);
						
						jd.setIconImage(Toolkit
								.getDefaultToolkit()
								.getImage(
										getClass().getResource(
												"/TV/options.png")));
						jd.setResizable(false);
						jd.setTitle("Monitor Settings");
						// Modal, so setVisible(true) below blocks until Save hides the dialog or
						// the user closes it.
						jd.setModal(true);
				
						JPanel hbox = new JPanel();
						hbox.setOpaque(false);
						hbox.add(new JLabel("Status filter: "));
						final JComboBox<String> combo = new JComboBox<String>();
						combo.addItem("all");
						combo.addItem("ongoing");
						combo.addItem("ended");
						hbox.add(combo);
						combo.setSelectedItem(UI.node.get("StatusFilterMonitor", "all"));
						
						JPanel okPanel= new JPanel();
						JButton ok = new JButton("Save");
						ok.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent event){
								
								// Only stores the choice; the monitor is not rebuilt, so the
								// filter takes effect on the next load with reload false.
								UI.node.put("StatusFilterMonitor", combo.getSelectedItem().toString());
								jd.setVisible(false);
							}
						});
						okPanel.add(ok);
						
						Box vbox = Box.createVerticalBox();
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(hbox);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(okPanel);
						jd.add(vbox);
						
						jd.setVisible(true);
						
					}

					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});


			// The large width lets the header stretch across the window, while the height stays at
			// 50.
			header.setMaximumSize(new Dimension(3000, 50));
			header.setPreferredSize(new Dimension(3000, 50));
			header.add(update);
			header.add(options);
			header.add(new InformationLabel(
					"<html>Click on table fields to start associated actions.</html>"));

			JLabel lab1 = new JLabel(
					"<html><font color=\"white\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>Total series: </b>"
							+ dtm.getRowCount()
							+ " &nbsp;&nbsp;&nbsp; </font>  </html>");
			lab1.setOpaque(true);
			// Half-transparent black behind white text keeps each label readable over the
			// background.
			lab1.setBackground(new Color(0, 0, 0, 0.5f));
			header.add(lab1);

			JLabel lab2 = new JLabel(
					"<html><font color=\"white\"><b>Series to watch: </b>"
							+ toBeViewed
							+ " &nbsp;&nbsp;&nbsp;   </font></html>");
			lab2.setOpaque(true);
			lab2.setBackground(new Color(0, 0, 0, 0.5f));
			header.add(lab2);

			JLabel lab3 = new JLabel(
					"<html><font color=\"white\"><b>To start watching: </b>"
							+ toBegin + " &nbsp;&nbsp;&nbsp;  </font> </html>");
			lab3.setOpaque(true);
			lab3.setBackground(new Color(0, 0, 0, 0.5f));
			header.add(lab3);
			// index is a row of table3, whose unsorted rows match the model, so column 0 gives the
			// most-clicked series name.
			if(cl>0){
			JLabel lab4 = new JLabel(
					"<html><font color=\"white\"><b>Most clicked: </b>"
							+table3.getValueAt(index,0) + " &nbsp;&nbsp;&nbsp;  </font></html>");
			lab4.setOpaque(true);
			lab4.setBackground(new Color(0, 0, 0, 0.5f));
			header.add(lab4);
			}
			else {
				JLabel lab4 = new JLabel(
						"<html><font color=\"white\"><b>Most clicked: </b> &nbsp;&nbsp;&nbsp;  </font></html>");
				lab4.setOpaque(true);
				lab4.setBackground(new Color(0, 0, 0, 0.5f));
				header.add(lab4);
			}
			JLabel lab5 = new JLabel(
					"<html><font color=\"white\"><b>Ongoing: </b>" + ongoing
							+ " &nbsp;&nbsp;&nbsp;  </font></html>");
			lab5.setOpaque(true);
			lab5.setBackground(new Color(0, 0, 0, 0.5f));
			header.add(lab5);

			JLabel lab6 = new JLabel(
					"<html><font color=\"white\"><b>Ended: </b>" + ended
							+ " &nbsp;&nbsp;&nbsp; </font> </html>");
			lab6.setOpaque(true);
			lab6.setBackground(new Color(0, 0, 0, 0.5f));
			header.add(lab6);

			header.setOpaque(false);
			pane.setOpaque(false);
			po.setBackground(Color.black);
			Box boxHeader = Box.createVerticalBox();
			boxHeader.add(header);
			
			JPanel header2 = new JPanel();
			header2.setBackground(Color.black);
			final JComboBox<String> filter = new JComboBox<String>();
			filter.addItem("all");
			filter.addItem("ongoing");
			filter.addItem("ended");
			// The combo is set before its listener is attached, so this initial selection does not
			// trigger a reload.
			if(option==1)
				filter.setSelectedItem("ongoing");
			else if(option ==2)
				filter.setSelectedItem("ended");
			else
				filter.setSelectedItem("all");
			
			// Changing the filter keeps the sub-tab and reloads with the matching option, but does
			// not save the choice as the stored preference.
			filter.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {

					try {
						selected = pane.getSelectedIndex();
						po.removeAll();
						if(filter.getSelectedItem().toString().equals("ongoing"))
							loadTab(true,1);
						else if(filter.getSelectedItem().toString().equals("ended"))
							loadTab(true,2);
						else
							loadTab(true,0);
					}

					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			JLabel fillab = new JLabel("Status");

			header2.add(fillab);
			header2.add(filter);
			boxHeader.add(header2);
			
			po.add(boxHeader,BorderLayout.NORTH);

			final BackgroundPanel bp = new BackgroundPanel("", 70);
			bp.add(pp);
			final BackgroundPanel bp2 = new BackgroundPanel("", 70);
			bp2.add(pp2);
			final BackgroundPanel bp3 = new BackgroundPanel("", 70);
			bp3.add(pp3);
			final BackgroundPanel bp4 = new BackgroundPanel("", 70);
			bp4.add(pp4);
			final BackgroundPanel bp5 = new BackgroundPanel("", 70);
			bp5.add(pp5);
			final BackgroundPanel bp6 = new BackgroundPanel("", 70);
			bp6.add(pp6);

			// PREFERENCES is added before FILES, and the saved selected index refers to this tab
			// order.
			pane.addTab("STATUS", bp);
			pane.addTab("INFORMATION", bp2);
			pane.addTab("DATA", bp3);
			pane.addTab("AUTODOWNLOADER", bp4);
			pane.addTab("PREFERENCES", bp6);
			pane.addTab("FILES", bp5);

			// Restores the sub-tab saved by the refresh or filter listener; it is 0 on a first
			// load.
			pane.setSelectedIndex(selected);
			pane.setOpaque(false);
			po.add(pane, BorderLayout.CENTER);
			// Only the first load adds po to the main tabbed pane and switches to it. On a reload
			// po is already there and has been refilled in place.
			if (!reload) {
				UI.tabbedPane.addTab(
						"SERIAL MONITOR",
						new ImageIcon(getClass().getResource(
								"/TV/monitorMini.png")), po);
				UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
			}

		} catch (Exception e) {
			// Any failure during the build lands here, leaving po with whatever was added before
			// the error.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,
					"Error while loading Serial Monitor", "error",
					JOptionPane.ERROR_MESSAGE);
		}

	}
}
