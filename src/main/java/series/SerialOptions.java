/*
 * Shows a modal options dialog for one series and saves it back to a local SQLite database. The
 * dialog is built from one row of the TVSerial table, looked up by series name, and edits are
 * written back with an UPDATE keyed on that same name. actionPerformed reads the row's columns by
 * position into local variables, builds four tabs of Swing controls, and attaches anonymous
 * listeners that capture those locals and the text-field members. It then blocks on the modal
 * dialog. The constructors only record the series name and the starting tab; nothing is read until
 * an action event arrives.
 */
package series;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import series.info.TVDBParser;
import series.info.TVRageParser;
import series.itasa.ItasaParser;
import series.objects.InformationLabel;
import series.objects.Series;

/**
 * Each action event reads the row again and fills the dialog stored in jd, then shows it modally.
 * The text boxes are members so the anonymous listeners and the Save handler can reach them.
 */
public class SerialOptions implements ActionListener {
	/**
	 * Dialog width and height in pixels, used both for setSize and for centring the dialog on the
	 * screen.
	 */
	final static int larghezza = 600, altezza = 500;

	/**
	 * The series name is the lookup key for both the SELECT and the UPDATE's WHERE clause, and it
	 * is also shown in the dialog title.
	 */
	String serial_name = "";
	/**
	 * torrentLink shows the address for the selected torrent source; clicking a source radio
	 * button replaces its text with that source's stored address.
	 */
	JTextField torrentLink = new JTextField();
	JTextField feedNews = new JTextField(), forum = new JTextField();
	JTextField aliasText=new JTextField();
	JTextField epCode = new JTextField(), epCode2 = new JTextField(),
			addictedCode = new JTextField(), sfCode = new JTextField();
	JTextField itasaCode = new JTextField(),
			folderBox = new JTextField(), storage = new JTextField();
	JDialog jd = new JDialog();
	/**
	 * selected_index is the tab shown first: 0 Folders and url, 1 Series codes, 2 Auto download
	 * options, 3 Preferences. A value JTabbedPane rejects makes setSelectedIndex throw before the
	 * dialog is shown, and the outer handler reports it.
	 */
	int selected_index = 0;
	JTabbedPane jtp = new JTabbedPane();

	public SerialOptions(String name) {
		serial_name = name;
	}

	/**
	 * Use this constructor to open the dialog on a specific tab instead of the first one.
	 */
	public SerialOptions(String name, int selected) {
		serial_name = name;
		selected_index = selected;
	}

	public void actionPerformed(ActionEvent event) {
		// UI.programFolder is concatenated directly, so it needs its trailing separator. The
		// connection stays open while the modal dialog is shown, because the Save listener uses
		// it, and is closed when this method returns.
		try (final Connection conn = DriverManager
				.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db")) {
			final Toolkit kit = Toolkit.getDefaultToolkit();
			Dimension screenSize = kit.getScreenSize();
			int screenHeight = screenSize.height;
			int screenWidth = screenSize.width;
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle("Options: " + serial_name);
			jd.setSize(larghezza, altezza);
			// The dialog is centred on the screen; for a 1920x1080 screen and a 600x500 dialog
			// this gives location (660, 290).
			jd.setLocation((screenWidth - larghezza) / 2,
					(screenHeight - altezza) / 2);
			jd.setIconImage(kit.getImage(getClass().getResource(
					"/TV/options.png")));
			final PreparedStatement query = conn
					.prepareStatement("SELECT * FROM TVSerial WHERE name = ?");
			query.setString(1, serial_name);
			ResultSet rs = query.executeQuery();
			// The result of next() is not checked, so if no row has this name the column reads
			// below fail and the outer catch shows the error instead of the dialog.
			rs.next();

			// Columns are read by 1-based position under SELECT *, so this code depends on the
			// table's column order. Column 6 holds the torrent source name, 4 the custom torrent
			// address, 5 the subtitles source and 8 the auto-download flag. provider and autoDown
			// must not be null, because equals is called on them below.
			final String provider = rs.getString(6), news = rs
					.getString(7), provider_link = rs.getString(4),subs=rs
					.getString(5), autoDown = rs
					.getString(8), folderSub = rs.getString(9);
			boolean hd = rs.getBoolean(10), ld = rs.getBoolean(11);
			String 	epcode = rs.getString(12),forumurl = rs.getString(13), addicted = rs
					.getString(14),epcode2 = rs.getString(15),
					sfcode = rs.getString(2),itcode = rs.getString(3);
						boolean web = rs.getBoolean(17);
						String status=rs.getString(18), storageFolder = rs.getString(19), downloadFilter = rs.getString(20);
						boolean itasaSync = rs.getBoolean(25);
						String torr1 = rs.getString(26), torr2 = rs.getString(27),
								torr3 = rs.getString(28),quali = rs.getString(29),alias = rs.getString(30),
								panels = rs.getString(31);
						boolean transcode = rs.getBoolean(32);
				
			// The result set and statement can be closed here because every value has already been
			// copied into locals, which the listeners capture.
			rs.close();
			query.close();

			final JPanel torrentBox1 = new JPanel();
			torrentBox1.add(new JLabel("Torrent source: "));
			final JRadioButton jcb = new JRadioButton("EZTV ");
			final JRadioButton jcb2 = new JRadioButton("karmorra");
			final JRadioButton jcb4 = new JRadioButton("Isohunt");
			final JRadioButton jcb3 = new JRadioButton("Other...");

			jcb.setFocusPainted(false);
			jcb2.setFocusPainted(false);
			jcb3.setFocusPainted(false);
			jcb4.setFocusPainted(false);
			ButtonGroup group = new ButtonGroup();
			group.add(jcb);
			group.add(jcb2);
			group.add(jcb3);
			group.add(jcb4);

			torrentLink.setPreferredSize(new Dimension(340, 25));

			// The stored source picks the radio button and the address to show. Example:
			// "karmorra" selects the second button and shows column 27. Any other value, including
			// the "OTHER" that Save writes, falls to the last branch and shows the custom address
			// from column 4.
			if (provider.equals("EZTV")) {
				jcb.setSelected(true);
				torrentLink.setText(torr1);
			} else if (provider.equals("karmorra")) {
				jcb2.setSelected(true);
				torrentLink.setText(torr2);
			} else if (provider.equals("Isohunt")) {
				jcb4.setSelected(true);
				torrentLink.setText(torr3);
			} else if (!provider.equals("karmorra")&&!provider.equals("EZTV")&&!provider.equals("Isohunt")) {
				jcb3.setSelected(true);
				torrentLink.setText(provider_link);
			}

			// Switching to a named source shows its stored address from columns 26 to 28, so any
			// unsaved text in the box is replaced.
			jcb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					torrentLink.setText(torr1);
				}
			});

			jcb2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					torrentLink.setText(torr2);
				}
			});
			jcb4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					torrentLink.setText(torr3);
				}
			});
			// The three buttons share one ButtonGroup, so this condition holds whenever "Other..."
			// is selected, and the custom address is restored.
			jcb3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (jcb.isSelected() == false
							&& jcb2.isSelected() == false&& jcb4.isSelected() == false)
						torrentLink.setText(provider_link);
				}
			});

			torrentBox1.add(jcb);
			torrentBox1.add(jcb2);
			torrentBox1.add(jcb4);
			torrentBox1.add(jcb3);

			final JPanel torrentBox2 = new JPanel();
			torrentBox2.add(new JLabel("Address"));
			torrentBox2.add(torrentLink);

			final JPanel hbox_subs = new JPanel();
			hbox_subs.add(new JLabel("Subtitles source: "));
			JComboBox<Object> jcbox = new JComboBox<Object>();
			jcbox.addItem("Itasa");
			jcbox.addItem("Subsfactory");
			jcbox.addItem("Addic7ed");
			// If the stored value is not one of the three items, the combo keeps its initial
			// selection, the first item, which Save would then write.
			jcbox.setSelectedItem(subs);
			hbox_subs.add(jcbox);

			final JPanel subFolderBox = new JPanel();
			subFolderBox.add(new JLabel(new ImageIcon(getClass().getResource(
					"/TV/blue.png"))));
			subFolderBox.add(new JLabel("Main folder: "));
			folderBox.setPreferredSize(new Dimension(240, 25));
			folderBox.setText(folderSub);
			JButton sel4 = new JButton("Select");

			// The chooser accepts directories only and starts in the folder saved under the
			// "SubDirectory" preference, falling back to the user's home. Cancelling leaves the
			// field unchanged. The field is made read-only below, so this chooser is the only way
			// to change it.
			sel4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						fc.setCurrentDirectory(new File(UI.node.get(
								"SubDirectory",
								System.getProperty("user.home"))));
						int returnVal = fc.showOpenDialog(jd);
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							String filename = fc.getSelectedFile().getPath();
							folderBox.setText(filename);
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			folderBox.setEditable(false);
			subFolderBox.add(folderBox);
			subFolderBox.add(sel4);

			final JPanel storageBox = new JPanel();
			storageBox.add(new JLabel(new ImageIcon(getClass().getResource(
					"/TV/red.png"))));
			storageBox.add(new JLabel("Storage folder: "));
			storage.setPreferredSize(new Dimension(240, 25));
			storage.setText(storageFolder);
			JButton sel44 = new JButton("Select");

			// The storage folder chooser starts from the same "SubDirectory" preference as the
			// main folder chooser and writes only to the storage field.
			sel44.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						fc.setCurrentDirectory(new File(UI.node.get(
								"SubDirectory",
								System.getProperty("user.home"))));
						int returnVal = fc.showOpenDialog(jd);
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							String filename = fc.getSelectedFile().getPath();
							storage.setText(filename);
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			storage.setEditable(false);
			storageBox.add(storage);
			storageBox.add(sel44);

			final JPanel hbox_news = new JPanel();
			feedNews.setText(news);
			feedNews.setPreferredSize(new Dimension(340, 25));
			hbox_news.add(new JLabel(new ImageIcon(getClass().getResource(
					"/TV/news.png"))));
			hbox_news.add(new JLabel("News feed    "));
			hbox_news.add(feedNews);

			final JPanel forumPanel = new JPanel();
			forumPanel.add(new JLabel(new ImageIcon(getClass().getResource(
					"/TV/forum.png"))));
			forumPanel.add(new JLabel("Series forum"));
			forum.setText(forumurl);
			forum.setPreferredSize(new Dimension(340, 25));
			forumPanel.add(forum);

			final JPanel auto_download = new JPanel();
			final JCheckBox auto = new JCheckBox(
					"Add to Automatic Downloader ");

			// Auto-download is stored as the strings "yes" or "no"; any value other than "yes"
			// leaves the box unchecked.
			if (autoDown.equals("yes")) {
				auto.setSelected(true);
			} else
				auto.setSelected(false);
			auto_download.add(auto);
			
			final JPanel statusBox = new JPanel();
			final JComboBox<Object> statusb = new JComboBox<Object>();
			statusb.addItem("ongoing");
			statusb.addItem("ended");
			statusb.setSelectedItem(status);
			statusBox.add(new JLabel("Status"));
			final JLabel stat = new JLabel();
			statusBox.add(statusb);
			// The icon resource name is built from the selected status, for example
			// "/TV/ended.png", so every status item needs a matching image resource.
			stat.setIcon(new ImageIcon(getClass().getResource(
					"/TV/"
							+ statusb.getSelectedItem().toString()
							+ ".png")));
			statusBox.add(stat);
			statusb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						stat.setIcon(new ImageIcon(getClass().getResource(
								"/TV/"
										+ statusb.getSelectedItem()
												.toString() + ".png")));
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null,
								ex.getMessage(), "error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			final JPanel qualityBox = new JPanel();
			final JComboBox<Object> quality = new JComboBox<Object>();
			quality.addItem("NONE");
			quality.addItem("LD");
			quality.addItem("720p");
			quality.addItem("WEB-DL");
			// Preferred quality falls back to "NONE", the first item, when the stored value
			// matches no item.
			quality.setSelectedItem(quali);
			qualityBox.add(new JLabel("Preferred video quality"));
			qualityBox.add(quality);
			
			final JPanel aliasPanel = new JPanel();
			aliasPanel.add(new JLabel("Series alias"));
			aliasText.setText(alias);
			aliasText.setPreferredSize(new Dimension(200, 25));
			aliasPanel.add(aliasText);
			aliasPanel.add(new InformationLabel("<html>Custom series alias, used when renaming files</html>"));
			
			final JPanel showPanel = new JPanel();
			showPanel.add(new JLabel("Show panels: "));
			final JComboBox<Object> visiblepanels = new JComboBox<Object>();
			visiblepanels.addItem("Subtitles and torrents");
			visiblepanels.addItem("Subtitles");
			visiblepanels.addItem("Torrents");
			visiblepanels.addItem("None");
			// An unmatched stored value leaves "Subtitles and torrents" selected, and Save would
			// store that.
			visiblepanels.setSelectedItem(panels);
			showPanel.add(visiblepanels);

			final JPanel autoCheckPanel = new JPanel();
			autoCheckPanel.add(new JLabel("Search for"));
			final JComboBox<Object> options = new JComboBox<Object>();
			// The empty first item means an empty or unknown stored filter shows as blank and is
			// saved back as an empty string.
			options.addItem("");
			options.addItem("Subtitles and torrents");
			options.addItem("Subtitles only");
			options.addItem("Torrents only");
			options.setSelectedItem(downloadFilter);
			autoCheckPanel.add(options);

			final JCheckBox jcb5 = new JCheckBox("720p");
			final JCheckBox jcb6 = new JCheckBox("LD");
			final JCheckBox jcb7 = new JCheckBox("WEB-DL");
			if (hd == true)
				jcb5.setSelected(true);
			if (ld == true)
				jcb6.setSelected(true);
			if (web == true)
				jcb7.setSelected(true);

			Box filtersBox = Box.createHorizontalBox();
			final JLabel filter = new JLabel("Download filters: ");
			filtersBox.add(filter);
			filtersBox.add(jcb5);
			filtersBox.add(jcb6);
			filtersBox.add(jcb7);

			// The three quality filters are usable only while auto-download is checked, both on
			// opening and after each toggle. Save still writes their checked state whether or not
			// they are enabled.
			if (!auto.isSelected()) {
				jcb5.setEnabled(false);
				filter.setEnabled(false);
				jcb6.setEnabled(false);
				jcb7.setEnabled(false);
			}

			auto.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (auto.isSelected()) {
						jcb5.setEnabled(true);
						filter.setEnabled(true);
						jcb6.setEnabled(true);
						jcb7.setEnabled(true);
					} else {
						jcb5.setEnabled(false);
						filter.setEnabled(false);
						jcb6.setEnabled(false);
						jcb7.setEnabled(false);
					}
				}
			});
			
			
			final JPanel myitasaSync = new JPanel();
			final JCheckBox itSync = new JCheckBox(
					"Sync with MyItasa");
			itSync.setSelected(itasaSync);;
			myitasaSync.add(itSync);
			
			final Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(10));
			vbox.add(torrentBox1);
			vbox.add(torrentBox2);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(hbox_subs);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(subFolderBox);
			vbox.add(storageBox);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(hbox_news);
			vbox.add(forumPanel);

			epCode.setText(epcode);
			epCode.setPreferredSize(new Dimension(100, 25));
			final JPanel codeBox = new JPanel();
			codeBox.add(new InformationLabel(
					"<html>This is the series code at <b>www.tvrage.com</b>; change this value only if series informations are wrong.</html>"));
			codeBox.add(new JLabel("TVRage Series Code"));
			codeBox.add(epCode);

			epCode2.setText(epcode2);
			epCode2.setPreferredSize(new Dimension(100, 25));
			final JPanel codeBox2 = new JPanel();
			codeBox2.add(new InformationLabel(
					"<html>This is the series code at <b>www.thetvdb.com</b>; change this value only if series informations are wrong.</html>"));
			codeBox2.add(new JLabel("TVDB Series Code    "));
			codeBox2.add(epCode2);
			
			JButton searchTVDBID = new JButton("Get TVDB ID");
			// TVRage is searched by the local name, and the first match's name and year are used
			// to query TVDB. If that query throws, it is retried with the local name. If the retry
			// also fails, idd stays empty and the TVDB field is cleared. An empty TVRage list
			// makes both get(0) calls throw, which ends the same way. A failure inside getSeries
			// itself reaches the error dialog.
			searchTVDBID.addActionListener(new ActionListener() {
		        public void actionPerformed (ActionEvent e) {
		        	try {
						ArrayList<Series> found_series=TVRageParser.getSeries(serial_name);
		        		String idd ="";
						try{
	        			idd=TVDBParser.getSeriesID(found_series.get(0).getName(), "-1", found_series.get(0).getYear());
						}catch(Exception ec){
		        			 // retry with the local series name
		        			 try{
		        				 idd=TVDBParser.getSeriesID(serial_name, "-1", found_series.get(0).getYear());
		        			 }catch(Exception ex){
		        			ex.printStackTrace();}
		        		 }
						 epCode2.setText(idd);
		        	} catch (Exception ex) {
		    			JOptionPane.showMessageDialog(null, ex.getMessage(),
		    					"error", JOptionPane.ERROR_MESSAGE);
		    		}
		        }
		    });
			
			JButton searchItasaID = new JButton("Get Itasa ID");
			// A failed Itasa lookup only prints the stack trace, so the Itasa code field is
			// cleared to an empty string rather than an error being shown.
			searchItasaID.addActionListener(new ActionListener() {
		        public void actionPerformed (ActionEvent e) {
		        	try {
		        		String idd ="";
		        		 try{
		        			 idd=ItasaParser.getItasaID(serial_name);
		        		 }catch(Exception ec){
		        			 ec.printStackTrace();
		        		 }
						 itasaCode.setText(idd);
		        	} catch (Exception ex) {
		    			JOptionPane.showMessageDialog(null, ex.getMessage(),
		    					"error", JOptionPane.ERROR_MESSAGE);
		    		}
		        }
		    });
			
			// The TVDB lookup button sits beside the TVDB code field, and the Itasa button is
			// added to the Itasa box below.
			codeBox2.add(searchTVDBID);

			addictedCode.setText(addicted);
			addictedCode.setPreferredSize(new Dimension(150, 25));
			final JPanel addictedCodeBox = new JPanel();
			addictedCodeBox.add(new JLabel("Addic7ed series name"));
			addictedCodeBox.add(addictedCode);

			sfCode.setText(sfcode);
			sfCode.setPreferredSize(new Dimension(100, 25));
			final JPanel sfCodeBox = new JPanel();
			sfCodeBox.add(new JLabel("Subsfactory code"));
			sfCodeBox.add(sfCode);
			
			itasaCode.setText(itcode);
			itasaCode.setPreferredSize(new Dimension(100, 25));
			final JPanel itasaCodeBox = new JPanel();
			itasaCodeBox.add(new JLabel("Itasa code"));
			itasaCodeBox.add(itasaCode);
			itasaCodeBox.add(searchItasaID);

			final Box vbox2 = Box.createVerticalBox();
			vbox2.add(Box.createVerticalStrut(20));
			vbox2.add(codeBox);
			vbox2.add(codeBox2);
			vbox2.add(Box.createVerticalStrut(20));
			vbox2.add(addictedCodeBox);
			vbox2.add(sfCodeBox);
			vbox2.add(itasaCodeBox);
			
			final JPanel trans_panel= new JPanel();
			// Column 32 sets the initial state; Save writes this box to the transcode column,
			// parameter 26.
			final JCheckBox trans = new JCheckBox("Trancode episodes after download finish ");
			trans.setSelected(transcode);
			trans_panel.add(trans);

			final Box vbox3 = Box.createVerticalBox();
			vbox3.add(Box.createVerticalStrut(20));
			vbox3.add(auto_download);
			vbox3.add(Box.createVerticalStrut(10));
			vbox3.add(autoCheckPanel);
			vbox3.add(Box.createVerticalStrut(10));
			vbox3.add(filtersBox);
			vbox3.add(Box.createVerticalStrut(20));
			vbox3.add(trans_panel);

			final Box vbox4 = Box.createVerticalBox();
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(myitasaSync);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(statusBox);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(qualityBox);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(aliasPanel);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(showPanel);

			final JPanel okPanel = new JPanel();

			JButton okButton = new JButton("Save");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						PreparedStatement stat = conn
								.prepareStatement("UPDATE TVSerial SET tname=? ,torrent=?, subs=?, feednews=?, autodownload=?, subfolder=?, HD=?, LD=?, urlid=?, forum=?, addictedcode=?, address=?, tvdbcode=?, id=? , WEBDL=?, status=?, archiveFolder=?, downloadFilter=?, itasaSync=?,torrent1URL=?,torrent2URL=?,torrent3URL=?, quality=?, alias=?, panels=?, transcode=? WHERE name =?");

						// For a named source, tname gets the source name and the custom address is
						// saved as empty. Only "Other..." stores the text box contents in the
						// torrent column, under the name "OTHER".
						if (jcb.isSelected()) {
							stat.setString(1, "EZTV");
							stat.setString(2, "");
						} else if (jcb2.isSelected()) {
							stat.setString(1, "karmorra");
							stat.setString(2, "");
						} else if (jcb4.isSelected()) {
							stat.setString(1, "Isohunt");
							stat.setString(2, "");
						} else {
							stat.setString(1, "OTHER");
							stat.setString(2, torrentLink.getText());
						}
						stat.setString(3, jcbox.getSelectedItem().toString());
						stat.setString(4, feedNews.getText());
						stat.setString(6, folderBox.getText());
						stat.setBoolean(7, jcb5.isSelected());
						stat.setBoolean(8, jcb6.isSelected());
						// The checkbox is converted back to the same "yes"/"no" strings that are
						// read on opening.
						if (auto.isSelected()) {
							stat.setString(5, "yes");
						} else {
							stat.setString(5, "no");
						}
						stat.setString(9, epCode.getText());
						stat.setString(11, addictedCode.getText());
						stat.setString(10, forum.getText());
						stat.setString(12, sfCode.getText());
						stat.setString(13, epCode2.getText());
						stat.setString(14, itasaCode.getText());
						stat.setBoolean(15, jcb7.isSelected());
						stat.setString(16, statusb.getSelectedItem().toString());
						stat.setString(17, storage.getText());
						stat.setString(18, options.getSelectedItem().toString());
						stat.setBoolean(19, itSync.isSelected());
						// The selected named source's address slot takes the edited text, while
						// the other two keep their loaded values. Example: with EZTV selected and
						// the box edited, torrent1URL gets the new text and torrent2URL and
						// torrent3URL are unchanged. With "Other..." selected, all three keep
						// their loaded values.
						if (jcb.isSelected()){
							stat.setString(20, torrentLink.getText());
							stat.setString(21, torr2);
							stat.setString(22, torr3);
							}else if(jcb2.isSelected()){
								stat.setString(20, torr1);
								stat.setString(21, torrentLink.getText());
								stat.setString(22, torr3);
							}else if(jcb4.isSelected()){
								stat.setString(20, torr1);
								stat.setString(21, torr2);
								stat.setString(22, torrentLink.getText());
							}else{
								stat.setString(20, torr1);
								stat.setString(21, torr2);
								stat.setString(22, torr3);
							}
						stat.setString(23, quality.getSelectedItem().toString());
						stat.setString(24, aliasText.getText());
						stat.setString(25, visiblepanels.getSelectedItem().toString());
						stat.setBoolean(26, trans.isSelected());
						// The last parameter is the WHERE key; since the name column is not in the
						// SET list, the series is never renamed here.
						stat.setString(27, serial_name);

						stat.executeUpdate();
						stat.close();

					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
					// The dialog is disposed whether the update succeeded or failed. That lets the
					// blocked setVisible call return, after which the outer try closes the
					// connection.
					jd.dispose();
				}
			});
			okPanel.add(okButton);
			JPanel vboxPanel = new JPanel();
			JPanel vboxPanel2 = new JPanel();
			JPanel vboxPanel3 = new JPanel();
			JPanel vboxPanel4 = new JPanel();
			vboxPanel.add(vbox);
			vboxPanel2.add(vbox2);
			vboxPanel3.add(vbox3);
			vboxPanel4.add(vbox4);
			// Tabs are added in this order so that selected_index 0 to 3 maps to them as listed at
			// the field.
			jtp.add(vboxPanel, "Folders and url");
			jtp.add(vboxPanel2, "Series codes");
			jtp.add(vboxPanel3, "Auto download options");
			jtp.add(vboxPanel4, "Preferences");
			// An out-of-range index throws here, before anything is shown, and is caught by the
			// outer handler.
			jtp.setSelectedIndex(selected_index);

			JPanel cp = new JPanel(new BorderLayout());
			cp.add(jtp, BorderLayout.CENTER);
			cp.add(okPanel, BorderLayout.SOUTH);
			jd.add(cp);
			// For a modal dialog this call blocks until it is disposed or closed. Closing the
			// window without pressing Save writes nothing.
			jd.setVisible(true);

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",
					JOptionPane.ERROR_MESSAGE);
		}

	}
}
