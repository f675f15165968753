/*
 * Shows a modal dialog that searches a torrent RSS feed for a series episode and passes the chosen
 * results on to a torrent downloader. show() builds the form, and the Search button joins the
 * name, episode code and version into a query. getRss turns that query into a feed URL with
 * escapeSpecialCharacters and reads it, and the items go into Raccolta and into the shared table
 * as title, date and description columns plus a hidden link column. The download-all button and
 * the table click listener both read that link from model column 3. They either give it to
 * AzureusDownloader, or, when a "TorrentManager" preference is set, run that program on the link
 * or on a .torrent file first saved under subfolder/temp.
 */
package series.torrent;

import Objects.Feed;
import Objects.NewsItemTorrent;

import TorlaLia.NonEditableTableModel;

import com.gargoylesoftware.htmlunit.UnexpectedPage;
import com.gargoylesoftware.htmlunit.WebClient;

import core.UI;
import listeners.ProxyOptions;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import series.utilities.CodeFinder;

import utilities.MathUtils;

public class SmartTorrentFinder {

	/**
	 * An empty serial_name makes show() offer a free "Torrent name" field instead of the
	 * series-name and episode-code panels.
	 */
	String serial_name = "";
	String subfolder = "";
	String quality= "";
	String lastAired = "";
	/**
	 * Fixed dialog size in pixels, also used to centre the dialog against UI.WIDTH and UI.HEIGHT.
	 */
	final static int larghezza = 800;
	final static int altezza = 500;
	/**
	 * Shared by the search listener, which replaces its model, and by both download handlers,
	 * which read the hidden link column from that model.
	 */
	JTable table = new JTable();
	/**
	 * Replaced with the parsed feed items on every successful search.
	 */
	ArrayList<NewsItemTorrent> Raccolta = new ArrayList<NewsItemTorrent>();

	/**
	 * Only stores the arguments; nothing is built until show() is called.
	 */
	public SmartTorrentFinder(final String s,final String folder, final String q, final String last) {
		serial_name= s;
		subfolder = folder;
		quality= q;
		lastAired = last;
	}

	public void show(){

		JDialog jd = new JDialog();
		jd.setSize(larghezza, altezza);
		// Centres the dialog, e.g. with a UI.WIDTH of 1920 the x offset is (1920 - 800) / 2 = 560.
		jd.setLocation((UI.WIDTH - larghezza) / 2, (UI.HEIGHT - altezza) / 2);
		jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/robot.png")));
		jd.setResizable(false);
		jd.setTitle("Smart torrent finder: "+serial_name);
		// Being modal, the setVisible call at the end of show() blocks until the dialog is closed.
		jd.setModal(true);
		final JTextField episodeCode = new JTextField();
		final JTextField episodeVersion = new JTextField();
		final JTextField serialName= new JTextField();
		final JComboBox<Object> provider = new JComboBox<Object>();
		provider.addItem("Isohunt");
		provider.addItem("Extratorrent");
		String la = "";
		// Any failure from CodeFinder is ignored, so the episode code field starts empty.
		try {
			la = CodeFinder.getCode2(lastAired);
		} catch (Exception e1) {
		}
		episodeCode.setText(la);
		episodeCode.setPreferredSize(new Dimension(100, 25));
		episodeVersion.setPreferredSize(new Dimension(100, 25));
		episodeVersion.setText(quality);
		final JPanel seriesNamePanel = new JPanel();
		seriesNamePanel.add(new JLabel("Series name"));
		serialName.setText(serial_name);
		final JPanel seriesNamePanel2 = new JPanel();
		seriesNamePanel2.add(new JLabel("Torrent name"));
		final JPanel episodeCodePanel = new JPanel();
		episodeCodePanel.add(new JLabel("Episode code (es: s01e04)"));
		episodeCodePanel.add(episodeCode);
		episodeCodePanel.add(new JLabel("          Episode version (es: 720p)"));
		episodeCodePanel.add(episodeVersion);
		JPanel urlPanel = new JPanel();
		final JTextField urlField = new JTextField();
		urlField.setPreferredSize(new Dimension(500, 25));
		urlPanel.add(new JLabel("RSS link: "));
		urlPanel.add(urlField);
		JPanel providerPanel = new JPanel();
		providerPanel.add(new JLabel("Torrent Provider"));
		providerPanel.add(provider);
		final JButton downAll = new JButton(new ImageIcon(getClass().getResource(
				"/TV/DownloadAll.png")));
		downAll.setEnabled(false);
		JButton search = new JButton("Search");
		search.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				try{
					// Each non-empty part is appended with '+', e.g. "Show", "s01e04" and "720p"
					// give "Show+s01e04+720p", and getRss later encodes each '+' as "%2B".
					String providerString = provider.getSelectedItem().toString();
					String search_string = serialName.getText();
					if(providerString.equals("Isohunt"))
					{
						if(!episodeCode.getText().equals(""))
							search_string +="+"+episodeCode.getText();
						if(!episodeVersion.getText().equals(""))
							search_string +="+"+episodeVersion.getText();
					}
					else if(providerString.equals("Kickasstorrents"))
					{
						if(!episodeCode.getText().equals(""))
							search_string +="-"+episodeCode.getText();
						if(!episodeVersion.getText().equals(""))
							search_string +="-"+episodeVersion.getText();
					}
					else if(providerString.equals("Extratorrent"))
					{
						if(!episodeCode.getText().equals(""))
							search_string +="+"+episodeCode.getText();
						if(!episodeVersion.getText().equals(""))
							search_string +="+"+episodeVersion.getText();
					}

					Feed fe = getRss(search_string ,providerString);
					urlField.setText(fe.getFeed_address());
					// The download-all button is enabled only when the search returned at least
					// one item.
					Raccolta = fe.getRaccolta2(); 
					if(Raccolta.size()>0)
						downAll.setEnabled(true);
					else
						downAll.setEnabled(false);
					// Parallel arrays indexed by h, one per table column, so row h of each holds
					// the same item.
					Object[] titles = new Object[Raccolta.size()];
					Object[] dates = new Object[Raccolta.size()];
					Object[] descriptions = new Object[Raccolta.size()];
					Object[] links = new Object[Raccolta.size()];
					int h =0;
					for(NewsItemTorrent i : Raccolta)
					{
						titles[h] = i.getNewsTitle();
						SimpleDateFormat f = new SimpleDateFormat(
								"dd MMM yyyy  HH:mm", UI.defaultLocale);
						// Items without a publication date get an empty date cell.
						String data = i.getPubDate() != null ? f.format(i.getPubDate()) : "";
						String desc = i.getNewsText();
						if(provider.getSelectedItem().equals("Isohunt"))
						{
							// Keeps the text from "Size:" up to the first "<p>"; if either marker
							// is missing, substring throws and the catch below shows the message
							// in an error dialog.
							desc = desc.substring(desc.indexOf("Size:"),desc.indexOf("<p>")).replaceAll("&nbsp;"," ").replaceAll("<br>","  |  ");
						}
						else
						{
							// The file size must parse as a long; a non-numeric value throws
							// NumberFormatException and ends up in the error dialog.
							String dim = MathUtils.humanReadableByteCount(Long.parseLong(i.getFilesize()), false, 2);
							desc = "Size: "+ dim +" - Seeds: "+ i.getSeeds() +" , Leechs: "+ i.getLeeches();
						}
						descriptions[h] = desc;
						dates[h] = data;
						links[h] = i.getImageLink();
						h++;
					}
					// The model is set only after every row is built, so a failure anywhere above
					// leaves the previous results showing.
					NonEditableTableModel dtm = new NonEditableTableModel();
					dtm.addColumn("TORRENT", titles);
					dtm.addColumn("DATE", dates);
					dtm.addColumn("DESCRIPTION", descriptions);
					dtm.addColumn("LINK", links);
					table.setModel(dtm);
					table.getColumn("DATE").setMinWidth(125);
					table.getColumn("DATE").setMaxWidth(125);
					table.getColumn("DATE").setPreferredWidth(125);
					// the LINK column stays in the model but is hidden from view
					table.removeColumn(table.getColumnModel().getColumn(3));
					// With sorting on, view rows can differ from model rows, which is why the
					// click handler converts the selected row index before reading the link.
					table.setAutoCreateRowSorter(true);
				}
				catch(final Exception ex)
				{
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		downAll.setPreferredSize(new Dimension(28, 24));
		downAll.setMaximumSize(new Dimension(28, 24));
		downAll.setMinimumSize(new Dimension(28, 24));
		downAll.setToolTipText("Download all torrents");

		downAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				// Walks the model rows, so every result is downloaded whatever the sort order; an
				// error on one row shows a dialog and the loop goes on with the next.
				for(int i=0;i<table.getModel().getRowCount();i++)
				{
					String torr = table.getModel().getValueAt(i,3).toString();
					try {
						// mkdir creates only the last level, so subfolder itself must already
						// exist for the temp directory to be made.
						File fh = new File(subfolder + "/temp/");
						if (!fh.exists()) {
							fh.mkdir();
						}
						// With no external manager configured, the built-in AzureusDownloader is
						// used, given 10 as the third argument for the Extratorrent choice and 1
						// otherwise.
						if (UI.node.get("TorrentManager", "").equals("")) {
							if (!provider.getSelectedItem().equals("Extratorrent")) {
								AzureusDownloader sd = AzureusDownloader
										.getInstance();
								sd.downloadTorrent(torr, subfolder, 1,serial_name);
							} else {
								AzureusDownloader sd = AzureusDownloader
										.getInstance();
								sd.downloadTorrent(torr, subfolder, 10,serial_name);
							}
						}else {
							// For the Extratorrent choice the torrent is fetched through the
							// proxy-aware WebClient and saved as a millisecond-timestamped file
							// under temp, and the manager is run on that file; any other link is
							// handed to the manager as is.
							if (provider.getSelectedItem().equals("Extratorrent")) {
								InputStream is = null;
								WebClient webClient = new WebClient();
								FileOutputStream fos = null;
								BufferedOutputStream bufOus = null;
								String filename = subfolder + "/temp/"+ (new Date()).getTime() +".torrent";
								try {
									ProxyOptions.applyProxy(webClient);
									// The result is assigned to UnexpectedPage, so a response that
									// HtmlUnit parses into another page type fails with a cast
									// error and is reported in the dialog.
									UnexpectedPage page1 = webClient.getPage(torr);
									is = page1.getInputStream();
									byte[] buffer = new byte[4096];
									fos = new FileOutputStream(filename);
									bufOus = new BufferedOutputStream(fos);
									int rd = 0;
									int count = 0;
									while ((rd = is.read(buffer)) != -1) {
										bufOus.write(buffer, 0, rd);
										count += rd;
									}
								} finally {
									if (is != null) {
										is.close();
									}
									if (bufOus != null) {
										bufOus.close();
									}
									if (fos != null) {
										fos.close();
									}
									webClient.closeAllWindows();
								}
								Runtime run = Runtime.getRuntime();
								// Passing an array gives the program path and the file as separate
								// arguments, so spaces in either are not split.
								String[] cmd ={UI.node.get("TorrentManager", ""), filename};
								run.exec(cmd);
							}
							else {
								Runtime run = Runtime.getRuntime();
								String[] cmd ={UI.node.get("TorrentManager", ""), torr};
								run.exec(cmd);
							}
						}
					}catch (final Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),"error", JOptionPane.ERROR_MESSAGE);
					}
				}

			}
		});

		JPanel labb = new JPanel();
		final JLabel lab = new JLabel(new ImageIcon(getClass().getResource(
				"/TV/Isohunt.png")), SwingConstants.CENTER);
		labb.add(lab);
		JPanel searchPanel = new JPanel();
		searchPanel.add(downAll);
		searchPanel.add(lab);
		searchPanel.add(search);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent evt) {
				try {
					// The required click count is 1, or 2 when the "DoubleClick" preference is
					// true, and it must match exactly.
					int clicks = 1;
					if (UI.node.getBoolean("DoubleClick", false)) {
						clicks = 2;
					}
					if (evt.getClickCount() == clicks) {
						// A wait cursor is shown while the download runs, and the finally block
						// restores the default.
						table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						final int row = table.getSelectedRow();
						String torr = table.getModel()
								.getValueAt(table.convertRowIndexToModel(row), 3).toString();
						File fh = new File(subfolder + "/temp/");
						if (!fh.exists()) {
							fh.mkdir();
						}
						System.out.println(torr);
						// Same dispatch as the download-all button, applied to the single clicked
						// row.
						if (UI.node.get("TorrentManager", "").equals("")) {
							if (!provider.getSelectedItem().equals("Extratorrent")) {
								AzureusDownloader sd = AzureusDownloader
										.getInstance();
								sd.downloadTorrent(torr, subfolder, 1,serial_name);
							} else {
								AzureusDownloader sd = AzureusDownloader
										.getInstance();
								sd.downloadTorrent(torr, subfolder, 10,serial_name);
							}
						} else {
							if (provider.getSelectedItem().equals("Extratorrent")) {
								InputStream is = null;
								WebClient webClient = new WebClient();
								FileOutputStream fos = null;
								BufferedOutputStream bufOus = null;
								String filename = subfolder + "/temp/"+ (new Date()).getTime() +".torrent";
								try {
									ProxyOptions.applyProxy(webClient);
									UnexpectedPage page1 = webClient.getPage(torr);
									is = page1.getInputStream();
									byte[] buffer = new byte[4096];
									fos = new FileOutputStream(filename);
									bufOus = new BufferedOutputStream(fos);
									int rd = 0;
									int count = 0;
									while ((rd = is.read(buffer)) != -1) {
										bufOus.write(buffer, 0, rd);
										count += rd;
									}
								} finally {
									if (is != null) {
										is.close();
									}
									if (bufOus != null) {
										bufOus.close();
									}
									if (fos != null) {
										fos.close();
									}
									webClient.closeAllWindows();
								}
								Runtime run = Runtime.getRuntime();
								String[] cmd ={UI.node.get("TorrentManager", ""), filename};
								run.exec(cmd);
							}
							else {
								Runtime run = Runtime.getRuntime();
								String[] cmd ={UI.node.get("TorrentManager", ""), torr};
								run.exec(cmd);
							}
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, e.getMessage(),"error", JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					// Runs on every click, including ones whose count does not match.
					table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}

		});
		JPanel contentPanel = new JPanel(new BorderLayout());
		Box vbox = Box.createVerticalBox();
		// A known series gets an editable name plus episode code and version fields, while an
		// empty name shows a wider free-text torrent name field alone.
		if(!serial_name.equals("")) {
			seriesNamePanel.add(serialName);
			vbox.add(seriesNamePanel);
			vbox.add(episodeCodePanel);
		}
		else
		{
			serialName.setPreferredSize(new Dimension(250, 25));
			seriesNamePanel2.add(serialName);
			vbox.add(seriesNamePanel2);
		}
		vbox.add(providerPanel);
		vbox.add(searchPanel);
		vbox.add(urlPanel);
		JPanel head = new JPanel();
		head.add(vbox);
		// Only swaps the provider logo shown next to the Search button, and any error in loading
		// the image is ignored.
		provider.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				try {
					if(provider.getSelectedItem().equals("Isohunt"))
					{
						lab.setIcon(new ImageIcon(getClass().getResource(
								"/TV/Isohunt.png")));
					}
					else
					{
						lab.setIcon(new ImageIcon(getClass().getResource(
								"/TV/extratorrent.png")));
					}
				} catch (Exception e) {
				}

			}
		}
				);
		contentPanel.add(head, BorderLayout.NORTH);
		contentPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		jd.setContentPane(contentPanel);
		jd.setVisible(true);
	}

	/**
	 * Picks the feed URL by provider name, with the query percent-encoded, reads it with
	 * CustomFeedReader and records the final URL on the feed, which the dialog then shows in the
	 * RSS link field.
	 */
	public static Feed getRss(final String search_string, final String provider_name) throws Exception {
		URL url  = null;
		if(provider_name.equals("Isohunt"))
			url = new URL("http://isohunt.com/js/rss/"+escapeSpecialCharacters(search_string)+"?iht=&noSL");
		else if(provider_name.equals("Kickasstorrents"))
			url = new URL("http://extratorrent.com/rss.xml?type=search&search="+escapeSpecialCharacters(search_string)+"/?rss=1");
		else if(provider_name.equals("Extratorrent"))
			url = new URL("http://extratorrent.com/rss.xml?type=search&search="+escapeSpecialCharacters(search_string));
		Feed rss = new Feed();
		CustomFeedReader fr = new CustomFeedReader();
		rss = fr.read(url, false, false);
		// Records the exact URL that was queried, encoded query included.
		rss.setFeed_address(url.toString());
		return rss;
	}

	/**
	 * Percent-encodes every char outside A-Z, a-z, 0-9 and "-_.~" as two hex digits of its value
	 * (chars above 255 as their UTF-8 bytes), e.g. ' ' (32) becomes "%20".
	 */
	public static String escapeSpecialCharacters(final String input) {
		final StringBuilder resultStr = new StringBuilder();
		for (final char ch : input.toCharArray()) {
			if (isSafe(ch)) {
				resultStr.append(ch);
			} else if (ch > 0xFF) {
				for (final byte b : String.valueOf(ch).getBytes(StandardCharsets.UTF_8)) {
					resultStr.append('%');
					// Bytes are signed, so the shifted value is masked back to 0 to 15, e.g. 0xE2
					// is -30, -30 >> 4 is -2, and -2 & 0xF is 14, giving 'E'.
					resultStr.append(toHex((b >> 4) & 0xF));
					resultStr.append(toHex(b & 0xF));
				}
			} else {
				resultStr.append('%');
				// Chars from 128 to 255 are written as one byte of their own value rather than as
				// UTF-8, e.g. 'é' (233) becomes "%E9".
				resultStr.append(toHex(ch / 16));
				resultStr.append(toHex(ch % 16));
			}
		}
		return resultStr.toString();
	}

	/**
	 * Expects a value from 0 to 15, and 10 to 15 map to the uppercase letters A to F.
	 */
	private static char toHex(final int ch) {
		return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
	}

	/**
	 * The accepted set is the unreserved characters of RFC 3986, and everything else gets
	 * percent-encoded.
	 */
	private static boolean isSafe(final char ch) {
		if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0'
				&& ch <= '9' || "-_.~".indexOf(ch) >= 0) {
			return true;
		}
		return false;
	}
}
