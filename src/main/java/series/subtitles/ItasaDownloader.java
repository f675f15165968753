package series.subtitles;

import TorlaLia.NonEditableTableModel;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import core.UI;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import series.TVSeriesTab;
import series.itasa.Logger;
import series.objects.CustomDialog;
import series.objects.CustomTableCellRendererSubs;
import series.utilities.EscapeCharacters;

/**
 * Reads the Itasa subtitle archive (remository pages of www.italiansubs.net): the folders of a
 * show (seasons, then categories such as "720p" and "WEB-DL"), the subtitles of a folder, and
 * downloads a subtitle through the logged-in session, unpacking it into the series folder.
 */
public class ItasaDownloader {

	static final String SITE = "http://www.italiansubs.net/index.php?option=com_remository&Itemid=6";

	Logger logger;
	String subfolder;
	final CachedXPathAPI cxp = new CachedXPathAPI();

	public ItasaDownloader(Logger logger, String subfolder) {
		this.logger = logger;
		this.subfolder = subfolder;
	}

	/**
	 * The folders of the show with that Itasa id.
	 */
	public ArrayList<SeasonRepository> getFoldersUrl(String id_serial) throws Exception {
		return getCategories(new URL(SITE + "&func=select&id=" + id_serial));
	}

	/**
	 * The sub-folders listed on a folder page, by name and link.
	 */
	public ArrayList<SeasonRepository> getCategories(URL link) throws Exception {
		Document page = parse(link.openStream());
		NodeList names = cxp.selectNodeList(page, "//table[@class=\"folders\"]//a/text()");
		NodeList links = cxp.selectNodeList(page, "//table[@class=\"folders\"]//a/@href");
		ArrayList<SeasonRepository> folders = new ArrayList<SeasonRepository>();
		for (int i = 0; i < names.getLength(); i++) {
			SeasonRepository rep = new SeasonRepository();
			rep.setSeason(names.item(i).getNodeValue().trim());
			rep.setUrl(new URL(links.item(i).getNodeValue()));
			folders.add(rep);
		}
		return folders;
	}

	/**
	 * The subtitles listed on a folder page, newest first, with their dates ("dd MMM yyyy HH:mm")
	 * and their pages in the page's order, which is the reverse.
	 */
	public Subtitle getSubtitles(URL link) throws Exception {
		return readSubtitles(link.openStream());
	}

	Subtitle readSubtitles(InputStream in) throws Exception {
		Document page = parse(in);
		NodeList names = cxp.selectNodeList(page, "//table[@class=\"files\"]//td[1]/a/text()");
		NodeList dates = cxp.selectNodeList(page, "//table[@class=\"files\"]//td[2]/text()");
		int n = names.getLength();
		Object[] titles = new Object[n];
		Object[] days = new Object[n];
		for (int u = 0; u < n; u++) {
			titles[u] = names.item(n - 1 - u).getNodeValue().trim();
			days[u] = dates.item(n - 1 - u).getNodeValue().trim();
		}
		Subtitle s = new Subtitle();
		s.setTitle(titles);
		s.setDate(days);
		s.setSubs_pages(cxp.selectNodeList(page, "//table[@class=\"files\"]//td[1]/a/@href"));
		return s;
	}

	/**
	 * The table of a subtitle list. mode 1: season or category, 2: 720p, 7: WEB-DL (all three
	 * from link); 4: the latest subtitles of the site; 6: the subtitles of the user's MyItasa. A
	 * click (a double click with the DoubleClick preference) downloads the subtitle into the
	 * series folder; without a series folder it opens the subtitle's page in brow.
	 */
	public JTable loadSubtitles(final int mode, String id_serial, final JWebBrowser brow, final String serial_name, URL link) throws Exception {
		final Subtitle s;
		if (mode == 6) {
			login();
			HtmlPage my = TVSeriesTab.webClient.getPage("http://www.italiansubs.net/index.php?option=com_myitasa&Itemid=22");
			s = readSubtitles(my.getWebResponse().getContentAsStream());
		} else if (mode == 4) {
			s = getSubtitles(new URL(SITE));
		} else {
			s = getSubtitles(link);
		}
		final JTable table = new JTable();
		NonEditableTableModel dtm = new NonEditableTableModel();
		dtm.addColumn("SUBTITLE", s.getTitle());
		dtm.addColumn("DATE", s.getDate());
		table.setModel(dtm);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		final CustomTableCellRendererSubs ctcrs = new CustomTableCellRendererSubs(subfolder == null ? null : serial_name);
		table.setDefaultRenderer(Object.class, ctcrs);
		table.getTableHeader().setReorderingAllowed(false);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				Connection conn = null;
				try {
					int clicks = UI.node.getBoolean("DoubleClick", false) ? 2 : 1;
					if (event.getClickCount() != clicks) return;
					int row = table.rowAtPoint(event.getPoint());
					NodeList pages = s.getSubs_pages();
					String title = s.getTitle()[row].toString();
					String date = s.getDate()[row].toString();
					String page = pages.item(pages.getLength() - 1 - row).getNodeValue();
					conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
					PreparedStatement stat;
					if (subfolder == null) {
						brow.navigate(page);
						stat = conn.prepareStatement("INSERT OR IGNORE INTO ItasaSubtitles(sub,date) VALUES(?,?)");
					} else {
						table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						ArrayList<Integer> codici = download(page, title, serial_name, mode == 2, mode == 7, null);
						table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						if (codici == null) {
							JOptionPane.showMessageDialog(null, "Subtitle downloaded, but unzipping failed", "info", JOptionPane.INFORMATION_MESSAGE);
						} else if (codici.get(1) != 0) {
							JOptionPane.showMessageDialog(null, (codici.get(0) - codici.get(1)) + " subtitles downloaded, " + codici.get(1) + " already existing", "info", JOptionPane.INFORMATION_MESSAGE);
						} else {
							new CustomDialog(new JFrame(), codici.get(0) > 1 ? codici.get(0) + " subtitles downloaded!" : "Subtitle downloaded!");
						}
						stat = conn.prepareStatement("INSERT OR IGNORE INTO `" + serial_name.replace("`", "``") + "SUBS`(sub,date) VALUES(?,?)");
					}
					stat.setString(1, title);
					stat.setString(2, date);
					stat.executeUpdate();
					stat.close();
					conn.close();
					ctcrs.refreshList();
					table.repaint();
				} catch (Exception e) {
					try { if (conn != null) conn.close(); } catch (Exception ignored) {}
					table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		return table;
	}

	/**
	 * Downloads every subtitle of every season of the series into its folder and tells how many
	 * were unpacked.
	 */
	public void downloadSubs(int mode, String serial_name, boolean message) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		try {
			PreparedStatement stat = conn.prepareStatement("SELECT id FROM TVSerial WHERE name = ?");
			stat.setString(1, serial_name);
			ResultSet res = stat.executeQuery();
			String id = res.getString(1);
			res.close();
			stat.close();
			ArrayList<URL> seasons = new ArrayList<URL>();
			for (SeasonRepository sr : getFoldersUrl(id)) {
				if (!sr.getSeason().equals("720p") && !sr.getSeason().equals("WEB-DL")) seasons.add(sr.getUrl());
			}
			if (seasons.size() == 0) seasons.add(new URL(SITE + "&func=select&id=" + id));
			int total = 0, existing = 0;
			StringBuilder sb = new StringBuilder();
			for (URL season : seasons) {
				Subtitle s = getSubtitles(season);
				NodeList pages = s.getSubs_pages();
				for (int u = 0; u < s.getTitle().length; u++) {
					ArrayList<Integer> codici = download(pages.item(pages.getLength() - 1 - u).getNodeValue(), s.getTitle()[u].toString(), serial_name, false, false, sb);
					if (codici != null) {
						total += codici.get(0);
						existing += codici.get(1);
					}
					stat = conn.prepareStatement("INSERT OR IGNORE INTO `" + serial_name.replace("`", "``") + "SUBS`(sub,date) VALUES(?,?)");
					stat.setString(1, s.getTitle()[u].toString());
					stat.setString(2, s.getDate()[u].toString());
					stat.executeUpdate();
					stat.close();
				}
			}
			if (message) {
				JOptionPane.showMessageDialog(null, (total - existing) + " subtitles downloaded, " + existing + " already existing", "info", JOptionPane.INFORMATION_MESSAGE);
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Downloads the archive linked by a subtitle page into the series folder and unpacks it;
	 * returns Unzipper's counts, or null when the unpacking failed. Unzipper's messages go to sb, or to
	 * dialogs when sb is null.
	 */
	ArrayList<Integer> download(String page, String title, String serial_name, boolean hd, boolean webdl, StringBuilder sb) throws Exception {
		login();
		HtmlPage p = TVSeriesTab.webClient.getPage(page);
		List<?> hrefs = p.getByXPath("//dt[1]/center/a/@href");
		if (hrefs.size() == 0) throw new Exception("No download link on " + page);
		String href = ((DomNode) hrefs.get(0)).getTextContent();
		if (href.equals("http://www.italiansubs.net")) throw new Exception("User not autenticated or download limit reached");
		File dest = new File(subfolder);
		File zip = new File(dest, EscapeCharacters.escape(title).trim() + ".zip");
		if (!zip.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
			throw new Exception("Invalid subtitle file name: " + title);
		}
		InputStream in = new BufferedInputStream(TVSeriesTab.webClient.getPage(href).getWebResponse().getContentAsStream());
		FileUtils.copyInputStreamToFile(in, zip);
		try {
			return new Unzipper(serial_name, hd, webdl, sb == null, sb, 1, false).extract(zip, subfolder + "/");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Logs in to the site first when the session is not logged in yet.
	 */
	void login() throws Exception {
		Logger l = logger == null ? TVSeriesTab.logger : logger;
		if (!l.isLogged()) {
			Thread t = new Thread(l);
			t.start();
			t.join();
		}
	}

	Document parse(InputStream in) throws Exception {
		Tidy tidy = new Tidy();
		tidy.setInputEncoding("UTF8");
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setShowErrors(0);
		Document d = tidy.parseDOM(new BufferedInputStream(in), null);
		in.close();
		return d;
	}
}
