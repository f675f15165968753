/*
 * Builds a Swing panel listing one series' subtitles from the subsfactory site and downloads the
 * one the user clicks. loadSubtitles looks up the series' site id in the local SQLite database,
 * scrapes the section page for season links, fills the season combo box and shows the RSS items of
 * the first season, or a series-wide feed when none are found, in a table. The fields Raccolta,
 * titles and dates hold the feed being shown; the season listener replaces them and the click
 * handler reads them by row, so they must stay in step with the table model. A click downloads the
 * archive, hands it to Unzipper and records the subtitle in the database.
 */
package series.subtitles;

import Objects.Feed;
import Objects.NewsItems;

import TorlaLia.NonEditableTableModel;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import rss.FeedReader;

import series.objects.CustomDialog;
import series.objects.CustomTableCellRendererSubs;
import series.utilities.EscapeCharacters;

public class SubsfactoryDownloader{
	
	/**
	 * One Tidy instance, configured at the start of loadSubtitles, parses both the section page
	 * and each subtitle page fetched on click.
	 */
	final Tidy tidy = new Tidy();
	ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
	JComboBox<Object> seasonBox = new JComboBox<Object>();
	ArrayList<SeasonRepository> srep = new ArrayList<SeasonRepository>();
	final JTable table = new JTable();
	Object[] titles = null;
	Object[] dates = null;
	final CachedXPathAPI cxp = new CachedXPathAPI();

	/**
	 * Returns a panel with the header (box, logo, season chooser) above the table; the connection
	 * opened here stays open because the click handler uses it to record each download. Reading
	 * the section page or a feed can throw, which aborts the whole call.
	 */
	public JPanel loadSubtitles(int mode, String ids, JButton button, final JWebBrowser brow, 
			final String serial_name, String subfolder, JComboBox<Object> box) throws Exception{

		Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");

		tidy.setInputEncoding("UTF8");
		tidy.setOutputEncoding("UTF8");
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setShowErrors(0);

       	PreparedStatement stat=conn.prepareStatement("SELECT address FROM TVSerial WHERE name = ?");
        stat.setString(1, serial_name);
		ResultSet res= stat.executeQuery();	
		String indi=res.getString(1);
		res.close();stat.close();

		URL seasonpage= new URL("http://www.subsfactory.it/index.php?ind=downloads&op=section_view&idev="+indi);
		BufferedInputStream page = new BufferedInputStream(seasonpage.openStream());
		Document response = tidy.parseDOM(page, null);

		page.close();
		// The two XPath lists are paired by index: the i-th href from an 80-wide cell belongs to
		// the i-th bold link text, so both lists must have the same length and order.
		NodeList nodes=cxp.selectNodeList(response, "//td[@width=\"80\"]/a[1]/@href");
		NodeList nodes2=cxp.selectNodeList(response, "//td[@width=\"*\"]/b/a/text()");

		/*In this case srep is composed by all the links associated with the seasons*/

		for(int i=nodes2.getLength()-1;i>=0;i--) {	
			// Walking the lists backwards adds seasons in reverse page order, so index 0 of srep
			// and seasonBox is the last season listed on the page.
			SeasonRepository rep=new SeasonRepository();
			rep.setSeason(nodes2.item(i).getNodeValue());
			rep.setUrl(new URL("http://www.subsfactory.it/"+nodes.item(i).getNodeValue()));			
			srep.add(rep);
			seasonBox.addItem(nodes2.item(i).getNodeValue());		
		}

		final FeedReader fr = new FeedReader();
		final Feed rss1;

		// With seasons, index 0 is selected before the listener is attached so no reload fires,
		// and the first feed is read directly; otherwise the series-wide RSS feed for the site id
		// is used.
		if (srep.size()>0){
			seasonBox.setSelectedIndex(0);
			seasonBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {

					try{
						// Replaces the shared feed and arrays so that clicks on the new rows
						// resolve against the newly chosen season.
						Feed rss2 = fr.read(srep.get(seasonBox.getSelectedIndex()).getUrl(), false, false);
						Raccolta = rss2.getRaccolta();
						titles = new Object[Raccolta.size()];
						dates = new Object[Raccolta.size()];

						for (NewsItems i : Raccolta){	
							// Items are placed by getID, so the IDs are expected to run from 0 to
							// size minus one; any ID at or above the feed size would throw
							// ArrayIndexOutOfBoundsException.
							titles[i.getID()] = i.getNewsTitle();
							dates[i.getID()] = i.getPubDate();					
						}

						final NonEditableTableModel dtm = new NonEditableTableModel();
						dtm.addColumn ("SUBTITLE",  titles);
						dtm.addColumn ("DATE", dates);
						table.setModel(dtm);
					}
					catch (Exception ec) {JOptionPane.showMessageDialog(null, ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}																				

				}
			});
			rss1 =fr.read(srep.get(0).getUrl(),false,false);

		}

		else{
			rss1 =fr.read(new URL("http://www.subsfactory.it/mkprssdownloads.php?id="+indi),false,false);	
		}

		Raccolta = rss1.getRaccolta();
		titles = new Object[Raccolta.size()];
		dates = new Object[Raccolta.size()];

		for (NewsItems i : Raccolta){	
			titles[i.getID()] = i.getNewsTitle();
			dates[i.getID()] = i.getPubDate();					
		}

		final Subtitle s = new Subtitle();
		s.setTitle(titles);s.setDate(dates);

		final NonEditableTableModel dtm = new NonEditableTableModel();
		dtm.addColumn ("SUBTITLE",  titles);
		dtm.addColumn ("DATE", dates);
		table.setModel(dtm);table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 

		final CustomTableCellRendererSubs ctcrs=new CustomTableCellRendererSubs(serial_name);
		table.setDefaultRenderer(Object.class, ctcrs); 
		table.getTableHeader().setReorderingAllowed(false);
		final Connection conn2 = conn;

		table.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent event){
				try{
					int clicks = 1;
					// The DoubleClick preference decides whether one or two clicks start a
					// download; any other click count does nothing.
					if (UI.node.getBoolean("DoubleClick", false)) {
						clicks = 2;
					}				
					if (event.getClickCount() == clicks){					
						table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR ));
						final int row = table.rowAtPoint(event.getPoint());
						String title_sub=titles[row].toString();
						title_sub = EscapeCharacters.escape(title_sub);
						final URL url2 = new URL (Raccolta.get(row).getNewsLink());
						HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
						connection.setInstanceFollowRedirects(false);
						BufferedInputStream page = new BufferedInputStream(connection.getInputStream());	
						Document response = tidy.parseDOM(page, null);						
						page.close();
						connection.disconnect();
						NodeList nodess = cxp.selectNodeList(response, "//td[@class=\"functions\"]/a/@href");
						// Only the first link in the functions cell of the subtitle page is
						// downloaded.
						BufferedInputStream in = new BufferedInputStream(new URL("http://www.subsfactory.it/"+nodess.item(0).getNodeValue()).openStream());
						// The suffix is the last four characters of the link, for example ".zip"
						// from "file.zip", and is appended to the escaped, trimmed title to form
						// the local file name.
						String suffix = nodess.item(0).getNodeValue().substring(nodess.item(0).getNodeValue().length()-4);
						title_sub=title_sub.trim();
						String destFile = subfolder+"/"+title_sub+suffix;
						String dest = subfolder+"/";
						// Canonical paths are compared, so a title that resolves through ".." or
						// separators to a place outside subfolder is refused before any file is
						// written.
						if (!isInsideFolder(new File(dest), new File(destFile))) {
							in.close();
							throw new Exception("Invalid subtitle file name: " + title_sub + suffix);
						}
						FileOutputStream fos = new FileOutputStream(destFile);	
						BufferedOutputStream bout = new BufferedOutputStream(fos, 8192);
						try {
						byte[] buffer = new byte[8192];
						int count = 0;
						while((count = in.read(buffer)) > 0) {			
							bout.write(buffer,0,count);
						}
						} finally {
							bout.close();in.close();
						}

						boolean hd = false;
						boolean doubles = false;
						String SN="";
						SN = Raccolta.get(row).getNewsTitle();
						// A title with "720p" counts as HD unless it contains "normale e 720p" in
						// any case, which instead sets doubles and selects the other Unzipper
						// setup.
						if ((SN.contains("720p")) && !(SN.toLowerCase().contains("normale e 720p"))
								) {hd=true;}
						if ((SN.toLowerCase().contains("normale e 720p"))) {doubles=true;}
						StringTokenizer st = new StringTokenizer(SN);
						while (st.hasMoreTokens()){
							String sigla=st.nextToken();
							if (Pattern.matches("\\d+[xX]\\d\\d", sigla) || sigla.equals("Stagione")) {
								SN=SN.substring(0,Math.max(0,SN.indexOf(sigla)-1));
								break;
							}
						}

						Unzipper ze = null;
						if (doubles){ze = new Unzipper(serial_name, false, false, true, null, 2, true);}
						else ze = new Unzipper(serial_name, hd, false, true, null, 2, false);
						ArrayList<Integer> codici = new ArrayList<Integer>();	
						try {
							codici = ze.extract(new File(destFile), dest);
							// The message treats codici.get(0) as the total and codici.get(1) as
							// those already present: with 5 and 2 it reads "3 subtitles
							// downloaded, 2 already existing"; when both are equal and nonzero no
							// message appears.
							if (codici.get(1)!=0){
								if (codici.get(0).intValue()!=codici.get(1).intValue()){ 
									JOptionPane.showMessageDialog(null,  
											(codici.get(0)-codici.get(1))+" subtitles downloaded, "+codici.get(1)+" already existing", 
											"info", JOptionPane.INFORMATION_MESSAGE);}
							}
							else {
								if(codici.get(0)>1){
									new CustomDialog(new JFrame(), codici.get(0)+" subtitles downloaded!");
								}
								else{new CustomDialog(new JFrame(), "Subtitle downloaded!");}
							}																				
							table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));																		
						} catch (Exception e) {
							table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ));
							// An extraction failure is reported but not rethrown, so the download
							// is still recorded below.
							JOptionPane.showMessageDialog(null, "Subtitle downloaded, but unzipping failed",
									"info",JOptionPane.INFORMATION_MESSAGE);
						}
						// the table name cannot be bound, so backticks in it are escaped
						PreparedStatement stat=conn2.prepareStatement("INSERT OR IGNORE INTO `"+serial_name.replace("`", "``")+"SUBS`(sub,date) VALUES(?,?)");
						// The stored title and date come from the current arrays rather than the
						// escaped file name, and refreshList runs only after the row is written.
						stat.setString(1, titles[row].toString());
						stat.setString(2, dates[row].toString());
						stat.executeUpdate();
						stat.close();															
						ctcrs.refreshList();
					}
				}
				catch (Exception e) {	
					e.printStackTrace();
					// Any failure in the handler, such as an unreadable page or a write error,
					// restores the normal cursor before showing the message.
					table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ));
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE );
				}
			}
		});

		// The header holds the caller's box on the left, the site logo in the centre and the
		// season chooser underneath; the table sits in a scroll pane below it.
		final JPanel p1=new JPanel(new BorderLayout());
		p1.add(box,BorderLayout.WEST);
		p1.add(new JLabel(new ImageIcon(getClass().getResource("/TV/sf.png"))),BorderLayout.CENTER);
		JPanel spanel=new JPanel();
		spanel.add(seasonBox);
		p1.add(spanel,BorderLayout.SOUTH);
		JPanel Tab = new JPanel(new BorderLayout());
		Tab.add(new JScrollPane(table), BorderLayout.CENTER);
		Tab.add(p1, BorderLayout.NORTH);

		return Tab;
	}

	/**
	 * Appending the separator makes a sibling such as /subs2/a.zip fail against the base /subs,
	 * which a bare prefix check would accept.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}
