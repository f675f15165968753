/*
 * Searches a theme-song site for the series name, cleans the HTML result page into a DOM with
 * Tidy, and lists the matched link texts as track titles in a one-column table. The window is a
 * split pane with that table on the left and a native media-player component on the right.
 * Clicking a row builds the track's mp3 URL and plays it either in the embedded player or in the
 * external program stored under "MediaPlayerPath" in UI.node. Both buttons look up the series'
 * subfolder in the SQLite database and download the selected mp3. One saves it as the series'
 * default file, named after the series. The other saves it into _Soundtrack, named after the
 * track.
 */
package series.info;

import TorlaLia.NonEditableTableModel;

import chrriis.dj.nativeswing.swtimpl.components.JVLCPlayer;
import chrriis.dj.nativeswing.swtimpl.components.win32.JWMediaPlayer;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import series.utilities.EscapeCharacters;

public class MusicDownloader {

	/**
	 * Used as the search term, window title, database key and default-track file name.
	 */
	String serial_name = "";

	public MusicDownloader(String sn){
		serial_name = sn;
	}

	public void showMusicDialog() throws Exception{

		// Tidy runs quietly with warnings and errors suppressed, so malformed result pages still
		// yield a DOM without console noise.
		Tidy tidy = new Tidy();
		CachedXPathAPI cxp = new CachedXPathAPI();
		tidy.setInputEncoding("UTF8");
		tidy.setOutputEncoding("UTF8");
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setShowErrors(0);

		String sernam = serial_name;
		// Names shorter than three characters get " -" appended, e.g. "24" is searched as "24 -".
		if(serial_name.length()<3)
			sernam = new StringBuilder(serial_name).append(" -").toString();

		// URLEncoder encodes spaces as "+", which are replaced by "%20" to match how the track
		// URLs below encode spaces.
		URL url = new URL(new StringBuilder("http://www.televisiontunes.com/search.php?searWords=").append(URLEncoder.encode(sernam, "UTF-8").replace("+", "%20")).append("&search=").toString());
		// The series name is percent-encoded, spaces as %20, before the URI is built, because URI
		// rejects raw spaces and reserved characters would split the query. toASCIIString
		// then percent-encodes any non-ASCII characters.
		URI u = new URI(url.toString().replaceAll(" ", "%20"));
		url = new URL(u.toASCIIString());

		// The stream is closed in finally even if Tidy fails to parse.
		BufferedInputStream page = new BufferedInputStream(url.openStream());
		Document response;
		try{
			response = tidy.parseDOM(page, null);
		}finally{
			page.close();
		}
		// Each selected text is the title of a link in a top-aligned table cell; that title is
		// later put straight into the mp3 URL.
		NodeList nodes = cxp.selectNodeList(response, "//tr/td[@valign=\"top\"]/a/text()");

		JFrame frame = new JFrame();
		frame.setSize(550, 350);
		// Centres the fixed 550x350 window using the screen size kept in UI.WIDTH and UI.HEIGHT.
		frame.setLocation((UI.WIDTH-550)/2, (UI.HEIGHT-350)/2);
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/music.png")));
		frame.setLayout(new BorderLayout());
		frame.setResizable(false);
		frame.setTitle(new StringBuilder(serial_name).append(" Music").toString());

		final JTable table = new JTable();
		NonEditableTableModel dtm = new NonEditableTableModel();
		dtm.addColumn("Series music");
		for(int i=0;i<nodes.getLength();i++){
			dtm.addRow(new Object[]{nodes.item(i).getNodeValue()});	
		}

		table.setModel(dtm);
		
		JSplitPane split = new JSplitPane();
		split.setDividerSize(7);
		split.setContinuousLayout(true);
		
		// Linux and Mac OS use the VLC-based component; any other system gets the Windows Media
		// Player component.
		if((System.getProperty("os.name").equals("Linux")) || (System.getProperty("os.name").startsWith("Mac OS"))){
			final JVLCPlayer vlcPlayer = new JVLCPlayer();
			
			split.setRightComponent(vlcPlayer);
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					try{
						// A click below the last row gives -1, so getValueAt throws and the error
						// dialog shows the message.
						int row=table.rowAtPoint(event.getPoint());
						// Example: title "Friends" gives .../themesongs/Friends.mp3; spaces become
						// %20 before URI and toASCIIString encode anything else.
						String h = new StringBuilder("http://www.televisiontunes.com/themesongs/").append(table.getValueAt(row, 0).toString()).append(".mp3").toString();
						h=h.replaceAll(" ", "%20");
						URI urr = new URI(h);
						URL uu = new URL(urr.toASCIIString());
						
						// An empty preference means the embedded player; otherwise the command is
						// passed as an array so a player path containing spaces stays one
						// argument.
						if(UI.node.get("MediaPlayerPath", "").equals(""))
							vlcPlayer.load(uu.toString());
						else{
							String cmd[] = {UI.node.get("MediaPlayerPath", ""),uu.toString()};
							Runtime.getRuntime().exec(cmd);
						}
					}catch(Exception e){
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent arg0) {
					// Stops playback when the window closes; any failure while stopping is
					// ignored.
					try{vlcPlayer.getVLCPlaylist().stop();}catch(Exception ee){}
				}
			});
		}
		else{
			final JWMediaPlayer player = new JWMediaPlayer();
	
			split.setRightComponent(player);
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					try{
						int row=table.rowAtPoint(event.getPoint());
						String h = new StringBuilder("http://www.televisiontunes.com/themesongs/").append(table.getValueAt(row, 0).toString()).append(".mp3").toString();
						h=h.replaceAll(" ", "%20");
						URI urr = new URI(h);
						URL uu = new URL(urr.toASCIIString());
						
						if(UI.node.get("MediaPlayerPath", "").equals(""))
							player.load(uu.toString());
						else{
							String cmd[] = {UI.node.get("MediaPlayerPath", ""),uu.toString()};
							Runtime.getRuntime().exec(cmd);
						}
					}catch(Exception e){
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent arg0) {
					// Same close handling as the VLC branch, using the Windows Media Player
					// controls.
					try{player.getWMPControls().stop();}catch(Exception ee){}
				}
			});
		}
		table.getTableHeader().setReorderingAllowed(false);
		
		JButton save = new JButton(new ImageIcon(getClass().getResource("/TV/music_default.png")));
		save.setToolTipText("Save track as default");
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try{ 
					// Without a selected row nothing is fetched and the user is told no track is
					// selected.
					if(table.getSelectedRow()!=-1){

						// The connection, statement and result set are each closed in nested
						// finally blocks, even if the lookup fails.
						Connection conn=DriverManager.getConnection(new StringBuilder("jdbc:sqlite://").append(System.getProperty("user.home")).append("/FeedTurtle/serial.db").toString());
						String subfolder;
						try{
							PreparedStatement query = conn.prepareStatement("SELECT subfolder FROM TVSerial WHERE name = ?");
							try{
								query.setString(1, serial_name);
								ResultSet res = query.executeQuery();
								try{
									// The return of next() is not checked; a series missing from
									// TVSerial makes getString throw, and the outer handler shows
									// it as a save error.
									res.next();
									subfolder = res.getString(1);
								}finally{
									res.close();
								}
							}finally{
								query.close();
							}
						}finally{
							conn.close();
						}

						String s = table.getValueAt(table.getSelectedRow(), 0).toString();

						String us = new StringBuilder("http://www.televisiontunes.com/themesongs/").append(s).append(".mp3").toString();
						us = us.replaceAll(" ", "%20");

						File ff = new File(new StringBuilder(String.valueOf(subfolder)).append("/_Soundtrack").toString());
						if(!ff.exists())
							ff.mkdir();

						// The track is saved in the subfolder root under the escaped series name,
						// e.g. <subfolder>/<name>.mp3, replacing any earlier default.
						FileUtils.copyURLToFile(new URL(us), new File(new StringBuilder(String.valueOf(subfolder)).append("/").append(EscapeCharacters.escape(serial_name)).append(".mp3").toString()));	

						JOptionPane.showMessageDialog(null, "Mp3 downloaded", "info", JOptionPane.INFORMATION_MESSAGE);
					}
					else{
						JOptionPane.showMessageDialog(null, "No track selected", "info", JOptionPane.INFORMATION_MESSAGE);
					}

				}catch(Exception ex){
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, new StringBuilder("Error while saving track: ").append(ex.getMessage()).toString(), "error", JOptionPane.ERROR_MESSAGE);
				}	
			}
		});

		JButton saveMusic = new JButton(new ImageIcon(getClass().getResource("/TV/downloadMusic.png")));
		saveMusic.setToolTipText("Save track");
		saveMusic.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try{ 
					if(table.getSelectedRow()!=-1){

						// Same subfolder lookup as the default-track button.
						Connection conn=DriverManager.getConnection(new StringBuilder("jdbc:sqlite://").append(System.getProperty("user.home")).append("/FeedTurtle/serial.db").toString());
						String subfolder;
						try{
							PreparedStatement query = conn.prepareStatement("SELECT subfolder FROM TVSerial WHERE name = ?");
							try{
								query.setString(1, serial_name);
								ResultSet res = query.executeQuery();
								try{
									res.next();
									subfolder = res.getString(1);
								}finally{
									res.close();
								}
							}finally{
								query.close();
							}
						}finally{
							conn.close();
						}

						String s = table.getValueAt(table.getSelectedRow(), 0).toString();

						String us = new StringBuilder("http://www.televisiontunes.com/themesongs/").append(s).append(".mp3").toString();
						us = us.replaceAll(" ", "%20");

						// The _Soundtrack folder is created only if absent, and mkdir needs the
						// subfolder itself to exist.
						File ff = new File(new StringBuilder(String.valueOf(subfolder)).append("/_Soundtrack").toString());
						if(!ff.exists())
							ff.mkdir();

						// Here the file is named after the escaped track title inside _Soundtrack,
						// so several tracks can be kept side by side.
						FileUtils.copyURLToFile(new URL(us), new File(new StringBuilder(String.valueOf(subfolder)).append("/_Soundtrack/").append(EscapeCharacters.escape(table.getValueAt(table.getSelectedRow(), 0).toString())).append(".mp3").toString()));	

						JOptionPane.showMessageDialog(null, "Mp3 downloaded", "info", JOptionPane.INFORMATION_MESSAGE);
					}
					else{
						JOptionPane.showMessageDialog(null, "No track selected", "info", JOptionPane.INFORMATION_MESSAGE);
					}

				}catch(Exception ex){
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, new StringBuilder("Error while saving track: ").append(ex.getMessage()).toString(), "error", JOptionPane.ERROR_MESSAGE);
				}	
			}
		});

		JPanel p1 = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(save);
		buttonPanel.add(saveMusic);
		p1.add(buttonPanel,"North");
		p1.add(new JScrollPane(table),"Center");
		
		split.setLeftComponent(p1);
		// 275 pixels is half of the 550-pixel window, splitting it evenly between list and player.
		split.setDividerLocation(275);
		frame.setContentPane(split);
		frame.setVisible(true);
	}

}
