/*
 * Builds, on a background thread, the torrent list for one series in the left side of a split
 * pane. The list has a toolbar with a provider combo box and action buttons, and a table of
 * torrents fetched from the chosen provider and optionally filtered by quality. run() first shows
 * a loading panel, then getTorrents fills the table model and the Raccolta list in step, then
 * run() swaps in the finished panel, or a "Service unavailable" panel if anything throws. Choosing
 * a provider or pressing the filter button starts a new TorrentPanel thread, which replaces the
 * left component again. Each download path records the item's title and date in a per-series
 * SQLite table and then calls the renderer's refreshList.
 */
package series.torrent;

import Objects.Feed;
import Objects.NewsItems;

import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;

import series.objects.CustomTableCellRendererSerial;
import series.objects.SerialBrowser;

public class TorrentPanel extends Thread {
	/**
	 * quality is compared against "NONE", "LD", "720p" and "WEB-DL"; torre1 to torre3 are only
	 * forwarded to TorrentRetrieval and to new panels.
	 */
	String provider, serial_name, torrent, subfolder, quality = "", torre1 = "", torre2 = "", torre3 = "";
	String lastEpisode = "";
	JTable table;
	SerialBrowser brow;
	JSplitPane bottomPane;
	final JPanel head = new JPanel();
	final JComboBox<Object> box = new JComboBox<Object>();
	/**
	 * Holds the items shown in the table, in row order, so a table row index is also an index into
	 * this list; the click and download-all handlers rely on that.
	 */
	ArrayList<NewsItems> Raccolta = new ArrayList<>();
	NonEditableTableModel dtm = new NonEditableTableModel();
	JPanel torrentPanel = new JPanel(new BorderLayout());
	CustomTableCellRendererSerial ctcrs;
	/**
	 * When false, getTorrents adds every item unfiltered and the filter button is disabled.
	 */
	boolean filters = true;

	/**
	 * Only stores the arguments; nothing is built until start() runs run() on the new thread.
	 */
	public TorrentPanel(String prov, String name, String torr, SerialBrowser b, JSplitPane bp, String subf, String quali, 
			boolean filter, String last, String torr1, String torr2, String torr3) {
		this.provider = prov;
		this.serial_name = name;
		this.torrent = torr;
		this.brow = b;
		this.bottomPane = bp;
		this.subfolder = subf;
		this.quality = quali;
		this.filters = filter;
		this.lastEpisode = last;
		this.torre1 = torr1;
		this.torre2 = torr2;
		this.torre3 = torr3;
	}
	
	public void run() {
		try {
			this.ctcrs = new CustomTableCellRendererSerial(serial_name);
			JButton addtorr = new JButton(new ImageIcon(getClass().getResource("/TV/loadMini.png")));
			addtorr.setToolTipText("Load torrent from file");
			addtorr.setPreferredSize(new Dimension(28, 24));
			addtorr.setMaximumSize(new Dimension(28, 24));
			addtorr.setMinimumSize(new Dimension(28, 24));
			addtorr.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						JFileChooser fc = new JFileChooser();
						fc.setCurrentDirectory(new File(subfolder));
						fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fc.setFileFilter(new FileFilter() {

							// Directories are accepted so the user can still browse into
							// subfolders.
							public boolean accept(File f) {
								if (f.getName().toLowerCase().endsWith(".torrent")
										|| f.isDirectory()) {
									return true;
								} else {
									return false;
								}
							}

							public String getDescription() {
								return "Torrent Files";
							}
						});

						// An empty TorrentManager preference selects the built-in
						// AzureusDownloader; otherwise the configured program is launched with the
						// chosen file path as its only argument.
						if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
							if (UI.node.get("TorrentManager", "").equals("")) {
								AzureusDownloader ad = AzureusDownloader
										.getInstance();
								ad.downloadTorrent(
										fc.getSelectedFile().toString(),
										subfolder, 3, serial_name);
							} else {
								Runtime run = Runtime.getRuntime();

								String[] cmd = {
										UI.node.get("TorrentManager",
												""),
										fc.getSelectedFile().toString() };
								run.exec(cmd);
							}
						}
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JButton downloadall = new JButton(new ImageIcon(getClass().getResource("/TV/DownloadAll.png")));
			downloadall.setPreferredSize(new Dimension(28, 24));
			downloadall.setMaximumSize(new Dimension(28, 24));
			downloadall.setMinimumSize(new Dimension(28, 24));
			downloadall.setToolTipText("Download all torrents");
			downloadall.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					Connection conn = null;
					try {
						// One connection serves the whole loop and is closed in the finally block,
						// even when a row fails.
						conn = DriverManager.getConnection("jdbc:sqlite://"
								+ UI.programFolder + "serial.db");
						
						table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						int rownum = table.getRowCount();
						for(int i=0;i < rownum;i++)
						{
							// Each row has its own try, so a failing row shows a dialog and the
							// loop goes on to the next row.
							try
							{	
								// With the built-in downloader, the news link is tried first, then
								// the image link, and if neither ends with ".torrent" the news
								// page opens in brow. With an external manager, such rows are not
								// opened at all but are still recorded below.
								if (UI.node.get("TorrentManager", "").equals("")) {
									if (Raccolta.get(i).getNewsLink()
											.endsWith(".torrent")) {
										AzureusDownloader sd = AzureusDownloader
												.getInstance();
										sd.downloadTorrent(Raccolta.get(i).getNewsLink(),
												subfolder, 1, serial_name);
									} else if (Raccolta.get(i).getImageLink()
											.endsWith(".torrent")) {
										AzureusDownloader sd = AzureusDownloader
												.getInstance();
										sd.downloadTorrent(Raccolta.get(i).getImageLink(),
												subfolder, 1, serial_name);
									} else {
										brow.navigate(Raccolta.get(i).getNewsLink());
									}
								} else {
									if (Raccolta.get(i).getNewsLink().endsWith(
											".torrent")) {
										Runtime run = Runtime.getRuntime();

										String[] cmd = {
												UI.node.get("TorrentManager",
														""),
												Raccolta.get(i).getNewsLink() };
										run.exec(cmd);
									} else if (Raccolta.get(i).getImageLink()
											.endsWith(".torrent")) {
										Runtime run = Runtime.getRuntime();

										String[] cmd = {
												UI.node.get("TorrentManager",
														""),
												Raccolta.get(i).getImageLink() };
										run.exec(cmd);
									} 
								}
								// Table name is the series name plus "SERIES", with backticks
								// doubled so the name stays inside the quoted identifier, e.g.
								// Foo`s becomes `Foo``sSERIES`. INSERT OR IGNORE makes a
								// conflicting insert a no-op instead of an error.
								PreparedStatement stat = conn.prepareStatement("INSERT OR IGNORE INTO `"+serial_name.replace("`", "``")+"SERIES`(torrent,date) VALUES(?,?)");
								stat.setString(1,Raccolta.get(i).getNewsTitle());
								String data="";
								// A missing publication date is stored as an empty string.
								if(Raccolta.get(i).getPubDate()!=null)
									data=Raccolta.get(i).getPubDate().toString();
								stat.setString(2,data);
								stat.executeUpdate();
								stat.close();
								
								ctcrs.refreshList();
							}
							 catch (Exception e) {
							JOptionPane.showMessageDialog(null, e.getMessage(),
									"error", JOptionPane.ERROR_MESSAGE);
							}
						}
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
					finally
					{
						table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						try {
							if (conn != null)
								conn.close();
						} catch (Exception e) {
						}
					}
				}
			});
			
			JButton smartSearch = new JButton(new ImageIcon(getClass().getResource("/TV/robot.png")));
			smartSearch.setToolTipText("Smart torrent finder");
			smartSearch.setPreferredSize(new Dimension(28, 24));
			smartSearch.setMaximumSize(new Dimension(28, 24));
			smartSearch.setMinimumSize(new Dimension(28, 24));
			smartSearch.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						// "NONE" and "LD" send an empty quality to the finder; any other value
						// such as "720p" is passed as is.
						String q = "";
						if (!quality.equals("NONE") && !quality.equals("LD"))
							q = quality;
						SmartTorrentFinder stf = new SmartTorrentFinder(serial_name, subfolder, q, lastEpisode);
						stf.show();
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}				
				}
			});

			JButton addurl = new JButton(new ImageIcon(getClass().getResource("/TV/url.png")));
			addurl.setToolTipText("Load torrent from URL");
			addurl.setPreferredSize(new Dimension(28, 24));
			addurl.setMaximumSize(new Dimension(28, 24));
			addurl.setMinimumSize(new Dimension(28, 24));
			addurl.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						String feed_name = JOptionPane.showInputDialog("Insert torrent URL");
						// A null result means the dialog was cancelled, so nothing is downloaded.
						if (feed_name != null) {
							AzureusDownloader sd = AzureusDownloader
									.getInstance();
							sd.downloadTorrent(feed_name, subfolder, 1, serial_name);
						}
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			final JButton smartFilter = new JButton(new ImageIcon(getClass().getResource("/TV/filter.png")));
			// Smart filtering counts as active when the SmartTorrentFilter preference (default
			// true) is set and the provider is Isohunt. Examples: Isohunt with quality NONE gives
			// "Disable smart filter"; EZTV with 720p gives "Disable quality filter (720p)";
			// Isohunt with 720p gives "Disable smart & quality (720p) filters".
			if(!filters)
			{
				smartFilter.setEnabled(false); 
				smartFilter.setToolTipText("filters disabled");	
			}
			else
			{
				String text = "Disable ";

				if (UI.node.getBoolean("SmartTorrentFilter", true)
						&& provider.equals("Isohunt") && quality.equals("NONE"))
					text += "smart filter";
				else if (!quality.equals("NONE")
						&& !(UI.node.getBoolean("SmartTorrentFilter", true)
						&& provider.equals("Isohunt")))
					text += "quality filter (" + quality + ")";
				else
					text += "smart & quality (" + quality + ") filters";

				// The button is enabled only when at least one of smart or quality filtering
				// applies.
				if ((UI.node.getBoolean("SmartTorrentFilter", true) && provider
						.equals("Isohunt")) || !quality.equals("NONE")) {
					smartFilter.setEnabled(true); 
					smartFilter.setToolTipText(text);					
				}
				else
				{
					smartFilter.setEnabled(false); 
					smartFilter.setToolTipText("filters disabled");					
				}
			}
			
			smartFilter.setPreferredSize(new Dimension(28, 24));
			smartFilter.setMaximumSize(new Dimension(28, 24));
			smartFilter.setMinimumSize(new Dimension(28, 24));
			smartFilter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						String selected = box.getSelectedItem()
								.toString();

						provider = selected;
						
						// Reloads the currently selected provider with filters set to false,
						// showing the unfiltered list in a new panel.
						TorrentPanel tr = new TorrentPanel(provider,serial_name,torrent,brow,bottomPane,subfolder,quality,false,lastEpisode,torre1,torre2,torre3);
						tr.start();
						
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			box.addItem("EZTV");
			box.addItem("karmorra");
			box.addItem("Isohunt");
			// "OTHER" is offered only when a custom torrent source was given.
			if (!torrent.equals(""))
				box.addItem("OTHER");
			// The selection is set before the listener is added, so this initial choice does not
			// start a reload.
			box.setSelectedItem(provider);
			box.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						String selected = box.getSelectedItem()
								.toString();
						provider = selected;
						
						TorrentPanel tr = new TorrentPanel(provider,serial_name,torrent,brow,bottomPane,subfolder,quality,true,lastEpisode,torre1,torre2,torre3);
						tr.start();
						
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			// The combo stays disabled while this thread loads; the finally block in run() enables
			// it again, whether loading succeeded or failed.
			box.setEnabled(false);

			head.add(box);
			head.add(new JLabel("   "));
			head.add(addtorr);
			head.add(addurl);
			head.add(downloadall);
			head.add(smartSearch);
			head.add(new JLabel("   "));
			head.add(smartFilter);

			table = new JTable();
			
			
		// Placeholder shown in the split pane while getTorrents blocks this thread; it reuses
		// head, so the toolbar is visible during loading.
		final JProgressBar jProgressBar = new JProgressBar();
	    jProgressBar.setIndeterminate(true);
	    jProgressBar.setPreferredSize(new Dimension(300, 30));
	    
	    // A panel containing the progressbar and a message.
	    final JPanel listPane = new JPanel(new BorderLayout());
	    final JPanel p3 = new JPanel(new BorderLayout());
	    p3.add(new JLabel("<html><h2>Loading...<h2></html>",
               JLabel.CENTER), BorderLayout.NORTH);
        listPane.add(head, BorderLayout.NORTH);
	    final JPanel p2 = new JPanel();
	    p2.add(jProgressBar);
	    p3.add(p2,BorderLayout.CENTER);
	    listPane.add(p3, BorderLayout.CENTER);
	    listPane.setMinimumSize(new Dimension(0, 0));
	 
	    bottomPane.setResizeWeight(0.5);
	    bottomPane.setDividerLocation(0.5);
		
	    bottomPane.setLeftComponent(listPane);
		bottomPane.setDividerLocation(0.5);
		bottomPane.setResizeWeight(0.5);

			// A fresh model replaces the field's initial one; getTorrents adds the columns and
			// rows to it and then installs it on the table.
			dtm = new NonEditableTableModel();
			table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

			table.setDefaultRenderer(Object.class, ctcrs);

			table.getTableHeader().setReorderingAllowed(false);
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					try {
						// The required click count is 1 by default and 2 when the DoubleClick
						// preference is true. Since the test is equality, only the click whose
						// count matches fires, not the ones after it.
						int click = 1;
						if (UI.node.getBoolean("DoubleClick", false))
							click = 2;

						if (event.getClickCount() == click) {
							table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							int row = table.getSelectedRow();
							if (UI.node.get("TorrentManager", "").equals("")) {
								// Unlike download-all, the built-in path uses the image link
								// whenever it is non-empty, without checking for ".torrent"; the
								// external path requires ".torrent" on either link and otherwise
								// opens the news page.
								if (Raccolta.get(row).getNewsLink().toString()
										.endsWith(".torrent")) {
									AzureusDownloader sd = AzureusDownloader
											.getInstance();
									sd.downloadTorrent(Raccolta.get(row).getNewsLink().toString(),
											subfolder, 1, serial_name);
								} else if (!Raccolta.get(row).getImageLink().equals("")) {
									AzureusDownloader sd = AzureusDownloader
											.getInstance();
									sd.downloadTorrent(Raccolta.get(row).getImageLink().toString(),
											subfolder, 1, serial_name);
								} else {
									brow.navigate(Raccolta.get(row).getNewsLink()
											.toString());
								}
							} else {
								if (Raccolta.get(row).getNewsLink().toString().endsWith(
										".torrent")) {
									Runtime run = Runtime.getRuntime();

									String[] cmd = {
											UI.node.get("TorrentManager",
													""),
											Raccolta.get(row).getNewsLink().toString() };
									run.exec(cmd);
								} else if (Raccolta.get(row).getImageLink().toString()
										.endsWith(".torrent")) {
									Runtime run = Runtime.getRuntime();

									String[] cmd = {
											UI.node.get("TorrentManager",
													""),
											Raccolta.get(row).getImageLink().toString() };
									run.exec(cmd);
								} else {
									brow.navigate(Raccolta.get(row).getNewsLink()
											.toString());
								}
							}
							
							// A new connection is opened per click and closed in the inner
							// finally, even if the insert throws.
							Connection conn = null;
							conn = DriverManager.getConnection("jdbc:sqlite://"
									+ UI.programFolder + "serial.db");
							
							PreparedStatement stat = null;
							try {
								stat = conn.prepareStatement("INSERT OR IGNORE INTO `"+serial_name.replace("`", "``")+"SERIES`(torrent,date) VALUES(?,?)");
								stat.setString(1,Raccolta.get(row).getNewsTitle());
								String data="";
								if(Raccolta.get(row).getPubDate()!=null)
									data=Raccolta.get(row).getPubDate().toString();
								stat.setString(2,data);
								stat.executeUpdate();
							} finally {
								if (stat != null)
									stat.close();
								conn.close();
							}
							
							// Called only after the insert succeeds; any exception skips it and
							// goes to the outer catch.
							ctcrs.refreshList();
							
							table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
					} catch (Exception e) {
						// The success path resets the cursor only at its end, so it is reset here
						// as well when an exception interrupts it.
						table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
	
			// Runs the network retrieval on this thread; any exception it throws lands in the
			// catch below, which shows the error panel instead of the table.
			getTorrents(serial_name,provider,torrent,filters);

			torrentPanel.add(head, BorderLayout.NORTH);
			JScrollPane scroll = new JScrollPane(table);
			// A zero minimum size lets the split pane divider move freely over this panel.
			torrentPanel.setMinimumSize(new Dimension(0, 0));
			torrentPanel.add(scroll, BorderLayout.CENTER);

			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(0.5);
			bottomPane.setLeftComponent(torrentPanel);
			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(0.5);
			
		}catch (Exception e) {
			// The error panel keeps head, so the provider combo and buttons remain usable for
			// trying another provider.
			JPanel errorPanel = new JPanel();
			errorPanel.add(new JLabel("<html><h2>Service unavailable</h2></html>"));
			// This local panel shadows the torrentPanel field, which is left unchanged.
			JPanel torrentPanel = new JPanel(new BorderLayout());
			torrentPanel.add(head, BorderLayout.NORTH);
			torrentPanel.setMinimumSize(new Dimension(0, 0));
			torrentPanel.add(errorPanel, BorderLayout.CENTER);

			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(0.5);
			bottomPane.setLeftComponent(torrentPanel);
			bottomPane.setDividerLocation(0.5);
			bottomPane.setResizeWeight(0.5);
		}
		finally
		{
			box.setEnabled(true);
		}

	}
	
	/**
	 * Fetches a Feed through TorrentRetrieval, using the filters field and torre1 to torre3. It
	 * adds a title column labelled with the feed title plus a DATE column, then appends each kept
	 * item both to dtm and to Raccolta, so the two stay index-aligned. The model is installed on
	 * the table only after all rows are added.
	 */
	public void getTorrents(String serial_name, String provider, String torrent, boolean filter) throws Exception {
		TorrentRetrieval tr = new TorrentRetrieval();
		Feed rss = tr.getTorrents(serial_name, provider, torrent, filters, torre1,torre2, torre3);
		
		ArrayList<NewsItems> Raccolta2 = rss.getRaccolta();
		String tit = rss.getFeed_title();
		dtm.addColumn("TORRENT (" + tit + ")");
		dtm.addColumn("DATE");

			for (NewsItems i : Raccolta2) {
				// The title is lowercased so that the quality checks below match regardless of
				// case.
				String title = i.getNewsTitle().toLowerCase();

				// Format is two-digit day, abbreviated month name, four-digit year, two spaces,
				// then 24-hour time, with month names in UI.defaultLocale; items without a date
				// get an empty cell.
				SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
				String data = i.getPubDate() != null ? f.format(i.getPubDate()) : "";
				
				if(filters)
				{
					// LD keeps titles with neither "720p" nor "web-dl"; 720p keeps "720p" titles
					// without "web-dl"; WEB-DL keeps any "web-dl" title. For example "show s01e02
					// 720p web-dl" is dropped under 720p but kept under WEB-DL.
					if (quality.equals("LD")) {
						if (!title.contains("720p") && !title.contains("web-dl"))
						{
							dtm.addRow(new Object[] { i.getNewsTitle(), data });
							Raccolta.add(i);
						}
					} else if (quality.equals("720p")) {
						if (title.contains("720p") && !title.contains("web-dl"))
						{
							dtm.addRow(new Object[] { i.getNewsTitle(), data });
							Raccolta.add(i);
						}
					} else if (quality.equals("WEB-DL")) {
						if (title.contains("web-dl"))
						{
							dtm.addRow(new Object[] { i.getNewsTitle(), data });
							Raccolta.add(i);
						}
					}
					else
					{
						dtm.addRow(new Object[] { i.getNewsTitle(), data });
						Raccolta.add(i);
					}
				}
				else
				{
					dtm.addRow(new Object[] { i.getNewsTitle(), data });
					Raccolta.add(i);	
				}
			}
		
		table.setModel(dtm);
		// The DATE column is capped at 125 pixels, so extra width goes to the title column.
		table.getColumn("DATE").setPreferredWidth(125);
		table.getColumn("DATE").setMaxWidth(125);

	}

}
