/*
 * Builds and shows a modal five-tab settings dialog for the series module. Every control takes its
 * starting value from the shared Preferences node UI.node, and Save writes them all back at once.
 * Two buttons skip that step and write straight to the TVSerial table of the SQLite file
 * serial.db: one rewrites every series folder, the other rewrites every series download filter.
 * The renaming rule is edited in a one-row table that getTable fills from two strings, one joined
 * with '-' and one with '|'. Save writes those same two strings back from the table's current
 * column order. Save also restyles and reloads the shared series tree in TVSeriesTab.
 */
package series;

import Objects.FeedNode;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import listeners.MailConfig;

import series.objects.InformationLabel;
import series.objects.Series;
import series.objects.SeriesIconRenderer;
import series.utilities.EscapeCharacters;
import series.utilities.SeriesUtilities;

import utilities.SimpleCalendar;
import utilities.TreeUtils;

/**
 * Registered as an ActionListener, so each event builds a fresh dialog. The one JTable in
 * renamingTable stays with this instance, and each build gives that table a new model through
 * getTable.
 */
public class GeneralSettings implements ActionListener{
	/**
	 * Dialog width and height in pixels. They are used both for setSize and to centre the dialog
	 * on UI.WIDTH and UI.HEIGHT.
	 */
	static final int larghezza=750;
	static final int altezza=620;
	/**
	 * Language codes shared by two combos: the renamer language and the default information
	 * language. The array order is the order the user sees, and the saved value is the code string
	 * itself, not an index.
	 */
	public static String languagesTVDB[] = {"en","it","es","fr","de","da","fi","nl","pl","hu","el","tr","ru","he","ja","pt","zh","cs","sl","hr","ko","sv","no"};
	/**
	 * Final reference to the application-wide preference node. Every key read here with a default
	 * must be written under the same name in the Save listener, or the next opening falls back to
	 * the default.
	 */
	final Preferences node = UI.node;
	/**
	 * Created once and reused: getTable only swaps its model. The preview, reset and Save
	 * listeners all read row 0 of whatever model is current.
	 */
	JTable renamingTable = new JTable();
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// Any exception while building, for example a stored start date that does not parse, lands
		// in the outer catch. The user then gets an error box and the dialog is never shown.
		try {
			Toolkit kit = Toolkit.getDefaultToolkit();
			JTabbedPane jtp = new JTabbedPane();
			final JDialog jd = new JDialog();
			jd.setSize(larghezza,altezza);
			// Centres on the screen size held in UI: with UI.WIDTH 1280 the left edge is
			// (1280-750)/2 = 265.
			jd.setLocation((UI.WIDTH-larghezza)/2,(UI.HEIGHT-altezza)/2);
			jd.setIconImage(kit.getImage(getClass().getResource("/TV/settings.png")));
			jd.setResizable(false);
			jd.setTitle("Series Settings");
			// Modal, so the setVisible(true) at the end blocks until Save or the window close
			// disposes the dialog. Closing without Save writes no preference.
			jd.setModal(true);
			JPanel videoEditor1=new JPanel();
			videoEditor1.add(new JLabel("Video editor path 1:      "));
			// Starts from the stored path, or empty when unset. The box is made read-only below,
			// so its text changes only through the chooser.
			final JTextField videoBox=new JTextField(node.get("VideoEditorPath", ""));
			videoBox.setPreferredSize(new Dimension(350,25));
			JButton sel1 =new JButton("Select");
			sel1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						// The chooser opens at the stored path, not at the box text. A path picked
						// but not yet saved is therefore not where the next chooser starts. User
						// home is used only when the key has never been written.
						JFileChooser fc = new JFileChooser(new File(node.get("VideoEditorPath",System.getProperty("user.home"))));
						// Only an approved selection changes the box. Cancel leaves the previous
						// text, and it is saved again unchanged.
						if (fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION)videoBox.setText(fc.getSelectedFile().getPath());
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			videoEditor1.add(sel1);
			videoBox.setEditable(false);
			videoEditor1.add(videoBox);
			
			JPanel videoEditor2=new JPanel();
			videoEditor2.add(new JLabel("Video editor path 2:       "));
			final JTextField videoBox2=new JTextField(node.get("VideoEditorPath2", ""));
			videoBox2.setPreferredSize(new Dimension(350,25));
			JButton sel2 =new JButton("Select");
			sel2.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						JFileChooser fc = new JFileChooser(new File(node.get("VideoEditorPath2",System.getProperty("user.home"))));
						if (fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION)videoBox2.setText(fc.getSelectedFile().getPath());
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			videoEditor2.add(sel2);
			videoBox2.setEditable(false);
			videoEditor2.add(videoBox2);
			
			JPanel subEditor=new JPanel();
			subEditor.add(new JLabel("Subtitle editor path :      "));
			final JTextField subEditBox=new JTextField(node.get("SubtitleEditorPath", ""));
			subEditBox.setPreferredSize(new Dimension(350,25));
			JButton sel3 =new JButton("Select");
			sel3.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						JFileChooser fc = new JFileChooser(new File(node.get("SubtitleEditorPath",System.getProperty("user.home"))));
						if (fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION)subEditBox.setText(fc.getSelectedFile().getPath());
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			subEditor.add(sel3);
			subEditBox.setEditable(false);
			subEditor.add(subEditBox);
			
			// Media player path. It is built here but placed on the General tab further down, not
			// on the first tab.
			JPanel player=new JPanel();
			player.add(new JLabel("Media Player path :       "));
			final JTextField playerBox=new JTextField(node.get("MediaPlayerPath", ""));
			playerBox.setPreferredSize(new Dimension(350,25));
			JButton sel4 =new JButton("Select");
			sel4.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						JFileChooser fc = new JFileChooser(new File(node.get("MediaPlayerPath",System.getProperty("user.home"))));
						if (fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION)playerBox.setText(fc.getSelectedFile().getPath());
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			player.add(sel4);
			// Unlike most path boxes, this one is never made read-only, so a typed path is saved
			// as typed.
			player.add(playerBox);
			
			JPanel server=new JPanel();
			server.add(new JLabel("Media Server path :       "));
			final JTextField serverBox=new JTextField(node.get("MediaServerPath", ""));
			serverBox.setPreferredSize(new Dimension(350,25));
			JButton sel5 =new JButton("Select");
			sel5.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						JFileChooser fc = new JFileChooser(new File(node.get("MediaServerPath",System.getProperty("user.home"))));
						if (fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION)serverBox.setText(fc.getSelectedFile().getPath());
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			server.add(sel5);
			serverBox.setEditable(false);
			server.add(serverBox);
			
			
			JPanel tempFolder=new JPanel();
			tempFolder.add(new JLabel(new ImageIcon(getClass().getResource("/TV/blue.png"))));
			tempFolder.add(new JLabel("Series main folder:           "));
			// Main series folder, defaulting to a "Serial" folder under user home when the key is
			// absent.
			final JTextField tempFolderBox=new JTextField(node.get("SubDirectory",System.getProperty("user.home")+"/Serial"));		
			tempFolderBox.setPreferredSize(new Dimension(350,25));
			JButton sel6 =new JButton("Select");
			sel6.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						JFileChooser fc = new JFileChooser(new File(node.get("SubDirectory",System.getProperty("user.home")+"/Serial")));
						// Limits the chooser to directories, because the box holds a root folder,
						// not a program file.
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						if (fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION)tempFolderBox.setText(fc.getSelectedFile().getPath());
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			JButton overwriteFolderSettings=new JButton("Update folders");
			overwriteFolderSettings.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Declared outside the try so the finally block can close whichever of the two
					// was opened, even when a step fails.
					Connection conn= null;
					PreparedStatement stat=null;
					try{
						// The URL is built by plain concatenation, so UI.programFolder must
						// already end with a path separator for the file name to join correctly.
						conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
						String key ="";
						// Uses the text now in the box, not the saved preference, so a newly
						// picked folder takes effect before Save. Backslashes become forward
						// slashes: C:\Series becomes C:/Series.
						String rootFolder=tempFolderBox.getText().replaceAll("\\\\", "/");
						// The confirm dialog offers Yes, No and Cancel, and only Yes runs the
						// update. The connection is opened before this question, so a refusal
						// still opens and closes it.
						if(JOptionPane.showConfirmDialog(null, "Series folders will be updated. Continue?")==JOptionPane.YES_OPTION){
							// Each series returned by SeriesUtilities gets its subfolder replaced.
							// This overwrites any custom folder a series had before.
							ArrayList < Series > series = SeriesUtilities.getFeedturtleSeries();
							for( Series s : series){
								key = s.getName();
								// The series name goes through EscapeCharacters before it is
								// joined. With root C:/Series the result is C:/Series/ followed by
								// the escaped name.
								String newFolder=rootFolder+"/"+EscapeCharacters.escape(key);
								// A new statement is prepared and closed for each series, and each
								// executeUpdate commits on its own. If a later row fails, the
								// earlier rows keep their new folders.
								stat = conn.prepareStatement("UPDATE TVSerial SET subfolder =? WHERE name =?");
								stat.setString(1, newFolder);
								stat.setString(2, key);
								stat.executeUpdate();
								stat.close();
							}
							JOptionPane.showMessageDialog(null, "Series folders updated!");
						}}catch(Exception ex){
							ex.printStackTrace();	
							JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
						}finally{
							if (stat != null) { 
								try {
									stat.close();
								} catch (SQLException xx) {}
							}
							if (conn != null) { 
								try {
									conn.close(); 
								} catch (SQLException x) {}
							}	
						}
					}
				});
			tempFolderBox.setEditable(false);
			tempFolder.add(sel6);
			tempFolder.add(tempFolderBox);
			tempFolder.add(overwriteFolderSettings);
			
			JPanel storageFolder=new JPanel();
			storageFolder.add(new JLabel(new ImageIcon(getClass().getResource("/TV/red.png"))));
			storageFolder.add(new JLabel("Series storage folder:       "));
			final JTextField storageFolderBox=new JTextField(node.get("StoragePath", ""));
			storageFolderBox.setEditable(false);
			storageFolderBox.setPreferredSize(new Dimension(350,25));
			JButton selt =new JButton("Select");
			selt.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						JFileChooser fc = new JFileChooser(new File(node.get("StoragePath",System.getProperty("user.home"))));
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						if (fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION)storageFolderBox.setText(fc.getSelectedFile().getPath());
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			storageFolder.add(selt);
			storageFolder.add(storageFolderBox);
			
			JPanel musicPanel=new JPanel();
			musicPanel.add(new JLabel(new ImageIcon(getClass().getResource("/TV/music.png"))));
			final JCheckBox bgmusic=new JCheckBox("Play background music");
			// Checkbox defaults differ by key: background music and the season folder start on,
			// and setting last viewed on play starts off.
			bgmusic.setSelected(node.getBoolean("BackgroundMusic", true));
			musicPanel.add(bgmusic);
			
			JPanel seasonFolderPanel=new JPanel();
			final JCheckBox seasonFolder=new JCheckBox("Create 'Season' folder when moving episodes to storage folder");
			seasonFolder.setSelected(node.getBoolean("WriteStorageSeasonFolder", true));
			seasonFolderPanel.add(seasonFolder);
			
			JPanel lastViewedPanel=new JPanel();
			final JCheckBox lastv=new JCheckBox("Set last viewed epidose when clicking on play button");
			lastv.setSelected(node.getBoolean("SetViewedWhenPlay", false));
			lastViewedPanel.add(lastv);
			
			JPanel seasonFolderNamePanel=new JPanel();
			final JTextField seasonFolderName=new JTextField();
			seasonFolderName.setPreferredSize(new Dimension(150,25));
			// The default name ends in a space, and the text is saved exactly as typed with no
			// trimming, so that trailing space survives.
			seasonFolderName.setText(node.get("seasonFolderName", "Season "));
			seasonFolderNamePanel.add(new JLabel("Season folder name"));
			seasonFolderNamePanel.add(seasonFolderName);
			seasonFolderNamePanel.add(new InformationLabel("<html>Default name is \"Season \"; add a space as last character to keep name and season number separated</html>"));
			
			JPanel smartStoragePanel = new JPanel();
			JComboBox<String> storageOption=new JComboBox<String>();
			storageOption.addItem("Viewed episodes");
			storageOption.addItem("Completed episodes (subtitles and torrents)");
			storageOption.addItem("Completed viewed episodes");
			smartStoragePanel.add(new JLabel("Smart Store method: "));
			JLabel sml= new JLabel(new ImageIcon(getClass().getResource("/TV/smartStore.png")));
			sml.setPreferredSize(new Dimension(24,22));
			smartStoragePanel.add(sml);
			// The option is stored by index, not by text, so reordering these three items would
			// change the meaning of saved values. An index outside 0 to 2 makes setSelectedIndex
			// throw, which the outer catch reports.
			storageOption.setSelectedIndex(node.getInt("ArchivingOption", 0));
			smartStoragePanel.add(storageOption);
			
			// Layout of the first tab. Struts of 20 px split it into editor paths, folders and
			// behaviour options.
			Box vbox=Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(videoEditor1);
			vbox.add(videoEditor2);
			vbox.add(subEditor);
			vbox.add(server);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(tempFolder);
			vbox.add(storageFolder);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(seasonFolderPanel);
			vbox.add(lastViewedPanel);
			vbox.add(musicPanel);
			vbox.add(seasonFolderNamePanel);
			vbox.add(smartStoragePanel);
			
			JPanel vboxPanel=new JPanel();vboxPanel.add(vbox);
			
			
			
			//Renaming Panel
			String columnOrder=node.get("RenamingOrder", "SERIES NAME-DIVIDER-EP. CODE-DIVIDER-EP. TITLE-DIVIDER-VERSION-DIVIDER-QUALITY");
			// Cell values joined by '|', one per column. StringTokenizer drops empty tokens, so an
			// empty value would shift every later cell left by one.
			String prw=node.get("RenamingRule", "SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]");

			//Rename Panel
			getTable(columnOrder, prw);
			JScrollPane pt=new JScrollPane(renamingTable);
			pt.setPreferredSize(new Dimension(730,80));
			JPanel renamingPanel=new JPanel(new BorderLayout());
			TitledBorder title1 = BorderFactory.createTitledBorder("Renaming rules");
			renamingPanel.setBorder(title1);
			JPanel il=new JPanel();
			il.add(new InformationLabel("<html>You can create custom renaming rules dragging table columns and changing table values.</html>"),BorderLayout.NORTH);
			JLabel prlabel=new JLabel();
			JPanel preview=new JPanel();
			JButton b=new JButton("Show preview");
			b.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// getValueAt and getColumnName use view indexes, so after the user drags
					// columns this reads the cells in their shown order. It expects at least nine
					// columns and a value in each cell.
					String srtcode=renamingTable.getValueAt(0, 0).toString()+
											renamingTable.getValueAt(0,1).toString()+
											renamingTable.getValueAt(0,2).toString()+
											renamingTable.getValueAt(0,3).toString()+
											renamingTable.getValueAt(0,4).toString()+
											renamingTable.getValueAt(0,5).toString()+
											renamingTable.getValueAt(0,6).toString()+
											renamingTable.getValueAt(0,7).toString()+
											renamingTable.getValueAt(0,8).toString();
					// The words "space" and "none" stand for a blank and for nothing. The default
					// row previews as "SeriesName 00x00 - EpisodeTitle [version] [quality]".
					srtcode=srtcode.replaceAll("space"," ");
					srtcode=srtcode.replaceAll("none","");
					prlabel.setText(srtcode);
				}
			});
			JButton reset=new JButton("Reset to defaults");
			reset.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Rebuilds the model from the default strings, which undoes both value edits
					// and dragged columns. The preview label is not refreshed until Show preview
					// is pressed.
					getTable("SERIES NAME-DIVIDER-EP. CODE-DIVIDER-EP. TITLE-DIVIDER-VERSION-DIVIDER-QUALITY", "SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]");
				}
			});
			preview.add(reset);
			preview.add(b);
			
			// The saved rule still holds its '|' joins, so they are removed as well. The preview
			// code above never adds them, so it needs only the two word replacements.
			prw=prw.replaceAll("space"," ");
			prw=prw.replaceAll("none","");
			// The backslash is needed because replaceAll takes a regular expression, in which a
			// bare '|' means alternation.
			prw=prw.replaceAll("\\|","");
			prlabel.setText(prw);
			preview.add(new JLabel("     "));
			preview.add(prlabel);
			
			renamingPanel.add(il, BorderLayout.NORTH);
			renamingPanel.add(pt, BorderLayout.CENTER);
			renamingPanel.add(preview, BorderLayout.SOUTH);
			
			
			//Episode source for renamer
				final JComboBox<Object> jcbRenamer=new JComboBox<Object>();
				jcbRenamer.addItem("TVRage");
				jcbRenamer.addItem("TVDB");
				// Selecting a stored value that is not one of the two items leaves the first item
				// selected.
				jcbRenamer.setSelectedItem(node.get("SeriesRenamerSource", "TVRage"));
				JPanel hboxRenamer=new JPanel();
				hboxRenamer.add(new JLabel("Episode source"));
				hboxRenamer.add(jcbRenamer);
				hboxRenamer.add(new InformationLabel("<html>This is the default provider for series episodes renamer</html>"));
		
				//languages TVDB
				final JComboBox<Object> languageField2 = new JComboBox<Object>();
				for (int i = 0; i< languagesTVDB.length; i++)languageField2.addItem(languagesTVDB[i]);
				languageField2.setSelectedItem(node.get("SeriesInfoLanguageRenamer", "en"));
				JPanel hboxLanguage2=new JPanel();
				hboxLanguage2.add(new JLabel("Episode language (TVDB only)"));
				hboxLanguage2.add(languageField2);
				
				// The language combo is enabled only for the second source entry. Its value is
				// still saved while it is disabled.
				jcbRenamer.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						if (jcbRenamer.getSelectedItem().toString().equals("TVDB"))languageField2.setEnabled(true);
						else languageField2.setEnabled(false);
					}	
				});
				// Sets the starting state the listener would give. The listener fires only on
				// later changes, so without this line the combo would start enabled for the first
				// source.
				if(jcbRenamer.getSelectedItem().toString().equals("TVRage"))languageField2.setEnabled(false);
			
				
			
			
			//Add subsfactory Suffix option
			JPanel addSuffixPanel=new JPanel();
			final JCheckBox addSuffix=new JCheckBox("Add [SF] suffix to Subsfactory subtitles");
			// Subtitle-related toggles on the renamer tab. Each is saved under its own boolean key
			// with the default shown here.
			addSuffix.setSelected(node.getBoolean("AddSubSuffix", true));
			addSuffixPanel.add(addSuffix);
			
			//Overwrite existing subtitles
			JPanel overwrite=new JPanel();
			final JCheckBox overBox=new JCheckBox("Overwrite subtitles if already existing");
			overBox.setSelected(node.getBoolean("Overwrite", false));
			overwrite.add(overBox);
			
			//Do not download filters
			JPanel filterSubs=new JPanel();
			final JTextField filters=new JTextField();
			// Free text, saved unchanged. The label asks for comma-separated versions, and nothing
			// here checks or splits them.
			filters.setText(node.get("SubtitleVersionFilters", ""));
			filters.setPreferredSize(new Dimension(250,25));
			filterSubs.add(new JLabel("Do not download these subtitle versions (separated by , )"));
			filterSubs.add(filters);
			
			//video v2 files suffix
			JPanel v2Panel=new JPanel();
			final JComboBox<String> v2=new JComboBox<String>();
			// The empty first item lets the user choose no format. It is saved as an empty string,
			// while the default for an absent key is the second item.
			v2.addItem(""); v2.addItem("mp4"); v2.addItem("avi");
			v2.setSelectedItem(node.get("VideoFilesV2", "mp4"));
			v2Panel.add(new JLabel("Add \"V2\" suffix to video files with format: "));
			v2Panel.add(v2);
			
			//Add box v5
			Box vbox5=Box.createVerticalBox();
			vbox5.add(Box.createVerticalStrut(20));
			vbox5.add(renamingPanel);
			vbox5.add(Box.createVerticalStrut(30));
			vbox5.add(hboxRenamer);
			vbox5.add(Box.createVerticalStrut(10));
			vbox5.add(hboxLanguage2);
			vbox5.add(Box.createVerticalStrut(20));
			vbox5.add(addSuffixPanel);
			vbox5.add(Box.createVerticalStrut(10));
			vbox5.add(overwrite);
			vbox5.add(Box.createVerticalStrut(20));
			vbox5.add(filterSubs);
			vbox5.add(Box.createVerticalStrut(10));
			vbox5.add(v2Panel);
			JPanel vbox5Panel=new JPanel();
			vbox5Panel.add(vbox5);
			
			
			
			
			// MyItasa synchronization
			JPanel myitasaSync=new JPanel();
			final JCheckBox myit=new JCheckBox("Synchronize series with MyItasa");
			myit.setSelected(node.getBoolean("MyItasaSync", false));
			myitasaSync.add(myit);
			myitasaSync.add(new InformationLabel("<html>If selected, your FeedTurlte series will be automatically kept in sync with your MyItasa series<br>A MyItasa account is required.</html>"));

			
			//languages addic7ed
			String[] languages = {"","Arabic","Catala","English","Euskera","French","Galician","German","Greek","Hungarian","Italian","Polish","Portuguese","Portuguese (Brazilian)","Romanian","Russian","Spanish","Swedish"};
			JComboBox<Object> languageField = new JComboBox<Object>();
			for (int i = 0; i< languages.length; i++)languageField.addItem(languages[i]);
			languageField.setSelectedItem(node.get("SubLanguage", ""));
			JPanel subLanguage=new JPanel();
			subLanguage.add(new JLabel("Subtitle language filter (for Addic7ed subtitles)" ));
			subLanguage.add(languageField);
			
			//Episode source
				JComboBox<Object> jcbSource=new JComboBox<Object>();
				jcbSource.addItem("TVRage");
				jcbSource.addItem("TVDB");
				jcbSource.setSelectedItem(node.get("SeriesInfoSource", "TVRage"));
				JPanel hboxSource=new JPanel();
				hboxSource.add(new JLabel("Default episode information source"));
				hboxSource.add(jcbSource);
				hboxSource.add(new InformationLabel("<html>This is the default information provider for series episodes</html>"));
		
				//Series overview source
				JComboBox<Object> jcbInfo=new JComboBox<Object>();
				jcbInfo.addItem("TVRage");
				jcbInfo.addItem("TVDB");
				jcbInfo.addItem("Itasa");
				jcbInfo.setSelectedItem(node.get("SeriesOverview", "TVRage"));
				JPanel hboxInfo=new JPanel();
				hboxInfo.add(new JLabel("Default series overview source"));
				hboxInfo.add(jcbInfo);
				hboxInfo.add(new InformationLabel("<html>This is the default information provider for series overview</html>"));
		
				//languages TVDB
				final JComboBox<Object> jcbLan=new JComboBox<Object>();
				// Same enable rule as the renamer language: only the second source entry enables
				// the language combo.
				jcbSource.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						if (jcbSource.getSelectedItem().toString().equals("TVDB"))jcbLan.setEnabled(true);
						else jcbLan.setEnabled(false);
					}	
				});
				// Runs before the language items are added. The enabled state does not depend on
				// the items, so the order does not matter.
				if(jcbSource.getSelectedItem().toString().equals("TVRage"))jcbLan.setEnabled(false);
			
				for (int i = 0; i< languagesTVDB.length; i++)jcbLan.addItem(languagesTVDB[i]);
				jcbLan.setSelectedItem(node.get("SeriesInfoLanguage", "en"));
				JPanel hboxLanguage=new JPanel();
				hboxLanguage.add(new JLabel("Default episode information language (TVDB only)"));
				hboxLanguage.add(jcbLan);
				
				//Chache Time
				TreeMap<Long,String> timeHash = new TreeMap<Long,String>();
				// Each product is computed in int before boxing. The largest, 336*60*60*1000 =
				// 1,209,600,000, still fits below Integer.MAX_VALUE, so none overflows.
				timeHash.put(new Long(12*60*60*1000),"12 hours");
				timeHash.put(new Long(24*60*60*1000),"1 day");		//default
				timeHash.put(new Long(48*60*60*1000),"2 day");
				timeHash.put(new Long(96*60*60*1000),"4 day");
				timeHash.put(new Long(168*60*60*1000),"1 week");
				timeHash.put(new Long(336*60*60*1000),"2 week");
				final JComboBox<Object> jcbCache=new JComboBox<Object>(timeHash.values().toArray());
				JPanel hboxCache=new JPanel();
				hboxCache.add(new JLabel("Series information cache duration"));
				hboxCache.add(jcbCache);
				hboxCache.add(new InformationLabel("<html>Determines how long series information will be kept on local disc</html>"));
				// The stored text is parsed back to a Long to find its label. The default 86400000
				// is 24*60*60*1000, the "1 day" key. A stored number that is not a key finds no
				// label and leaves the first entry selected.
				jcbCache.setSelectedItem(timeHash.get(Long.valueOf(node.get("SerialCacheTime", "86400000"))));
			
				//Series bar style
				final JComboBox<Object> seriesBar=new JComboBox<Object>();
				seriesBar.addItem("Vertical Icons");
				seriesBar.addItem("Horizontal Icons");
				seriesBar.addItem("Itasa Icons");
				seriesBar.addItem("Classic");
				seriesBar.addItem("Banners");
				seriesBar.setSelectedItem(node.get("SeriesTreeMode", "Vertical Icons"));
				JPanel hboxSeriesBar=new JPanel();
				hboxSeriesBar.add(new JLabel("Series tree mode"));
				hboxSeriesBar.add(seriesBar);
				
				//Icon type
				final JComboBox<Object> iconType=new JComboBox<Object>();
				iconType.addItem("jpg");
				iconType.addItem("png");
				iconType.setSelectedItem(node.get("SeriesIconType", "jpg"));
				JPanel iconTypePanel=new JPanel();
				iconTypePanel.add(new JLabel("Series icon type"));
				iconTypePanel.add(iconType);
				
				// The third tree mode forces the icon type to png and locks the combo; any other
				// mode unlocks it and restores the stored type. This repeats the listener's logic
				// because the listener fires only on later changes.
				if(seriesBar.getSelectedItem().toString().equals("Itasa Icons")){iconType.setSelectedItem("png");	iconType.setEnabled(false);}
				else{iconType.setEnabled(true);iconType.setSelectedItem(node.get("SeriesIconType", "jpg"));}
				
				seriesBar.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						if (seriesBar.getSelectedItem().toString().equals("Itasa Icons")){iconType.setSelectedItem("png");	iconType.setEnabled(false);}
						else {iconType.setEnabled(true);iconType.setSelectedItem(node.get("SeriesIconType", "jpg"));}
					}	
				});
					
			//Add vbox1 layout
			Box vbox1=Box.createVerticalBox();
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(myitasaSync);
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(subLanguage);
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(hboxSource);
			vbox1.add(hboxInfo);
			vbox1.add(hboxLanguage);
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(hboxCache);
			vbox1.add(Box.createVerticalStrut(20));
			JPanel p=new JPanel();
			TitledBorder title = BorderFactory.createTitledBorder("Series Bar Style");
			p.setBorder(title);
			Box bb=Box.createVerticalBox();
			bb.add(hboxSeriesBar);
			bb.add(iconTypePanel);
			p.add(bb);
			vbox1.add(p);
			
			JPanel vbox1Panel=new JPanel();
			vbox1Panel.add(vbox1);
			
			
			//Start checking date
					JPanel hboxStartDate=new JPanel();
					hboxStartDate.add(new JLabel("Start checking new episodes from this date (DD/MM/YYYY)"));
					// Locale.US is needed because the stored value is written with Date.toString,
					// whose day and month names are English. A non-US parser would reject them.
					SimpleDateFormat tempDate=new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
					// When the key is absent, the default is the current moment in the same
					// toString form, so a first opening shows today.
					String initDate_string= node.get("AutoDownloaderStartDate",new Date().toString());
					Date initDate=tempDate.parse(initDate_string);
					// The deprecated Date getters use the local time zone. getMonth counts from 0
					// and getYear from 1900, hence the +1 and +1900.
					int day = initDate.getDate();
					String days= String.valueOf(day);
					int month = initDate.getMonth()+1;
					String months = String.valueOf(month);
					int year = initDate.getYear() + 1900;
					// Pads to two digits: a day of 5 and a month index of 2 give "05" and "03" in
					// the field.
					if(day<10) days="0"+day;
					if(month<10) months="0"+months;
					final JTextField startDate=new JTextField(days+"/"+months+"/"+year);
					startDate.setPreferredSize(new Dimension(100,25));
					startDate.setEditable(false);
					JButton cal=new JButton(new ImageIcon(getClass().getResource("/TV/cal.png")));
					cal.setPreferredSize(new Dimension(20,20));
					cal.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent e){
							try{
								JDialog f=new JDialog();
								f.setTitle("Calendar");
								f.setModal(true);
								f.setIconImage(kit.getImage(getClass().getResource("/TV/cal.png")));
								// The picked date replaces the field text only through SetDate.
								// Closing the calendar window keeps the old text.
								final SimpleCalendar callo=new SimpleCalendar();
								Container c=f.getContentPane();
								c.setLayout(new FlowLayout());
								c.add(callo);
								JButton dateSetter=new JButton("SetDate");
								dateSetter.addActionListener(new ActionListener(){
									public void actionPerformed(ActionEvent e){
										// The Save listener parses this text with dd/MM/yyyy, so
										// the calendar must return that form for the date to be
										// converted.
										startDate.setText(callo.getDate());
										f.dispose();}});
								c.add(dateSetter);
								f.pack();
								f.setResizable(false);
								f.setLocation((UI.WIDTH-f.getWidth())/2,(UI.HEIGHT-f.getHeight())/2);
								f.setVisible(true);
							}catch(Exception ex){
								JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					hboxStartDate.add(cal);
					hboxStartDate.add(startDate);
					
					//update each X minutes
					JPanel hboxUpdates=new JPanel();
					hboxUpdates.add(new JLabel("Check for updates every "));
					final JComboBox<Object> loop=new JComboBox<Object>();
					// The items are Integer objects, so the autoboxed Integer from getInt matches
					// one by equals. Save turns the selection back into an int with parseInt on
					// its text.
					loop.addItem(5); loop.addItem(10); loop.addItem(20); loop.addItem(30);loop.addItem(60); loop.addItem(120); loop.addItem(240); loop.addItem(480);
					loop.setSelectedItem(node.getInt("Loop", 20));
					hboxUpdates.add(loop);
					hboxUpdates.add(new JLabel("minutes"));
					
					//Auto Downloader
					JPanel auto_download=new JPanel();
					final JCheckBox auto=new JCheckBox("Start automatic downloader at program startup");
					auto.setSelected(node.getBoolean("AutoDownloaderOn", false));
					auto_download.add(auto);
					
					//Download without asking
					JPanel auto_start=new JPanel();
					final JCheckBox autos=new JCheckBox("Download new files without asking");
					autos.setSelected(node.getBoolean("AutoDownload", false));
					auto_start.add(autos);
					
					//Downloader Log
					JPanel downLogPanel=new JPanel();
					final JCheckBox downLog=new JCheckBox("Show downloads log");
					downLog.setSelected(node.getBoolean("AutoDownloadLog", true));
					downLogPanel.add(downLog);
					
					//switchPanel
					JPanel switchPanel=new JPanel();
					final JCheckBox switchP=new JCheckBox("Switch torrent provider if not available");
					switchP.setSelected(node.getBoolean("SwitchTorrentProvider", true));
					switchPanel.add(switchP);
					
					//Search option
					JPanel autoCheckPanel=new JPanel();
					autoCheckPanel.add(new JLabel("Search for"));
					final JComboBox<Object> options=new JComboBox<Object>();
					options.addItem("Subtitles and torrents");
					options.addItem("Subtitles only");
					options.addItem("Torrents only");
					options.setSelectedItem(node.get("AutoCheckOption", "Subtitles and torrents"));
					autoCheckPanel.add(options);
					
					//Smart filter
					JPanel smartFilterPanel=new JPanel();
					// The text here describes the filter, which is saved as one boolean. This
					// panel is shown on the General tab, not on this tab.
					smartFilterPanel.add(new InformationLabel("<html>If enabled, the Smart Torrent Filter will choose, for each tv series episode, only the best torrent to download.<br/>The best torrent is the torrent that has more seeds available.<br/> This functionality works only for Isohunt provider.</html>"));
					final JCheckBox filter=new JCheckBox("Use Smart Torrent Filter");
					filter.setSelected(node.getBoolean("SmartTorrentFilter", true));
					smartFilterPanel.add(filter);
					
					//Enable season packages downloads
					JPanel completePanel=new JPanel();
					final JCheckBox complete=new JCheckBox("Allow download of complete series subtitle packages ");
					complete.setSelected(node.getBoolean("CompleteSeasons", false));
					completePanel.add(complete);
					
					//Global torrent Provider
					JPanel globalTorrent=new JPanel();
					globalTorrent.add(new JLabel("Global torrent provider"));
					final JComboBox<Object> providers = new JComboBox<Object>();
					providers.addItem("");
					providers.addItem("EZTV");
					providers.addItem("karmorra");
					providers.addItem("Isohunt");
					providers.setSelectedItem(node.get("GlobalTorrentProvider", ""));
					globalTorrent.add(providers);
					globalTorrent.add(new InformationLabel("<html>If selected, global torrent provider will override specific series torrent providers.</html>"));
				
					//Global download filter
					final JCheckBox jcb0 = new JCheckBox ("Use global filters:");
					final JCheckBox jcb = new JCheckBox ("LD");
					final JCheckBox jcb2 = new JCheckBox ("HD");
					final JCheckBox jcb3 = new JCheckBox ("WEB-DL");
					jcb0.setSelected(node.getBoolean("GlobalFilter", false));
					jcb0.setFocusable(false);
					jcb.setSelected(node.getBoolean("LDFilter", false));
					jcb2.setSelected(node.getBoolean("HDFilter", false));
					jcb3.setSelected(node.getBoolean("WEBDLFilter", false));
					// The three quality boxes start enabled only when the global filter box is
					// ticked. Their ticked states are kept and saved either way.
					jcb.setEnabled(jcb0.isSelected());
					jcb2.setEnabled(jcb0.isSelected());
					jcb3.setEnabled(jcb0.isSelected());
						
					jcb0.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent e){
							try{
								jcb.setEnabled(jcb0.isSelected());
								jcb2.setEnabled(jcb0.isSelected());	
								jcb3.setEnabled(jcb0.isSelected());	
							}catch(Exception ex){
								JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						}
					});
							
					Box filtersBox=Box.createHorizontalBox();
					filtersBox.add(jcb0);
					filtersBox.add(jcb);
					filtersBox.add(jcb2);
					filtersBox.add(jcb3);
					filtersBox.add(new InformationLabel("<html>If checked, global download filters will override specific series filters.</html>"));
					
					JButton overwriteSettings=new JButton("Overwrite series settings");
					overwriteSettings.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent e){
							try{
								// The UPDATE has no WHERE clause, so it rewrites the LD, HD and
								// WEBDL columns of every TVSerial row. It uses the current tick
								// states even when the global filter is off and before Save.
								if(JOptionPane.showConfirmDialog(null, "Specifics series filters will be overwritten. Continue?")==JOptionPane.YES_OPTION){
									// Try-with-resources closes both the statement and the
									// connection even if executeUpdate throws. The later explicit
									// close calls on an already closed statement and connection
									// have no effect.
									try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
									PreparedStatement stat = conn.prepareStatement("UPDATE TVSerial SET LD=?, HD=?, WEBDL=?")) {
									stat.setBoolean(1, jcb.isSelected());
									stat.setBoolean(2, jcb2.isSelected());
									stat.setBoolean(3, jcb3.isSelected());
									stat.executeUpdate();
									stat.close();
									conn.close();	
									}
								}
							}catch(Exception ex){
								JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					JPanel oss=new JPanel();
					oss.add(overwriteSettings);
					JPanel pp=new JPanel();
					TitledBorder title2 = BorderFactory.createTitledBorder("Global series settings");
					pp.setBorder(title2);
					Box bbb=Box.createVerticalBox();
					bbb.add(filtersBox);
					bbb.add(oss);
					bbb.add(Box.createVerticalStrut(10));
					bbb.add(autoCheckPanel);
					bbb.add(globalTorrent);
					pp.add(bbb);
					
			//Add vbox2 layout
			Box vbox2=Box.createVerticalBox();
			vbox2.add(Box.createVerticalStrut(20));
			vbox2.add(hboxStartDate);
			vbox2.add(hboxUpdates);
			vbox2.add(Box.createVerticalStrut(20));
			vbox2.add(auto_download);
			vbox2.add(auto_start);
			vbox2.add(completePanel);
			vbox2.add(downLogPanel);
			vbox2.add(switchPanel);
			vbox2.add(Box.createVerticalStrut(20));
			vbox2.add(pp);
			JPanel vbox2Panel=new JPanel();
			vbox2Panel.add(vbox2);
					
					
			//Enlight files Panel
			JPanel enlightPanel=new JPanel();
			final JCheckBox enlight=new JCheckBox("Enlight new awailable files since last visit");
			enlight.setSelected(node.getBoolean("EnlightFiles", true));
			enlightPanel.add(enlight);
			
			//TVGuide reminder
			JPanel startReminderPanel=new JPanel();
			final JCheckBox reminder=new JCheckBox("Turn on TVGuide reminder");
			reminder.setSelected(node.getBoolean("ReminderON", true));
			startReminderPanel.add(reminder);
					
			//Open links
			JPanel openLinks=new JPanel();
			final JCheckBox openBox=new JCheckBox("Open links in default system web browser");
			openBox.setSelected(node.getBoolean("OpenSerialLinks", false));
			openLinks.add(openBox);
			
			//Torrent manager
			JPanel torrent=new JPanel();
			torrent.add(new JLabel("Alternative torrent manager path: "));
			final JTextField torrentManager=new JTextField(node.get("TorrentManager", ""));
			torrentManager.setPreferredSize(new Dimension(350,25));
			JButton selto =new JButton("Select");
			selto.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						JFileChooser fc = new JFileChooser(new File(node.get("TorrentManager",System.getProperty("user.home"))));
						if (fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION)torrentManager.setText(fc.getSelectedFile().getPath());
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			torrent.add(selto);
			torrent.add(torrentManager);
			torrent.add(new InformationLabel("<html>Set another torrent manager program if you don't want to use Azureus embedded downloader</html>"));
			
			//Double clicking
			JPanel clicksPanel =new JPanel();
			final JCheckBox clickBox=new JCheckBox("Double click to download torrents/subtitles");
			clickBox.setSelected(node.getBoolean("DoubleClick", false));
			clicksPanel.add(clickBox);
			
			//Itasa forum links
			JPanel itasaForum=new JPanel();
			final JCheckBox itasaForumBox=new JCheckBox("Use itasa forum links");
			itasaForumBox.setSelected(node.getBoolean("ItasaForums", true));
			itasaForum.add(itasaForumBox);
			
			//mailSettings
			JButton mailSettings=new JButton("Email Settings",new ImageIcon(getClass().getResource("/images/email.png")));
			mailSettings.addActionListener(new MailConfig());
			JPanel mailPanel=new JPanel();
			mailPanel.add(mailSettings);
			
			//Add vbox4 layout
			Box vbox4 = Box.createVerticalBox();
			// Two struts in a row add up to 30 px of space above the first panel on the General
			// tab.
			vbox4.add(Box.createVerticalStrut(10));
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(torrent);
			vbox4.add(player);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(openLinks);
			vbox4.add(enlightPanel);
			vbox4.add(startReminderPanel);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(smartFilterPanel);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(clicksPanel);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(itasaForum);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(mailPanel);
			vbox4.add(Box.createVerticalStrut(20));
			JPanel vbox3Panel=new JPanel();
			vbox3Panel.add(vbox4);
					
			//Save/Ok
			JPanel okPanel=new JPanel();
			JButton ok=new JButton("Save");
			ok.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					// Rebuilds the rule from view order with '|' joins, the form getTable reads
					// back. A dragged column is saved in its new place, and its cell value moves
					// with it.
					String srtcode=renamingTable.getValueAt(0, 0).toString()+"|"+
							renamingTable.getValueAt(0,1).toString()+"|"+
							renamingTable.getValueAt(0,2).toString()+"|"+
							renamingTable.getValueAt(0,3).toString()+"|"+
							renamingTable.getValueAt(0,4).toString()+"|"+
							renamingTable.getValueAt(0,5).toString()+"|"+
							renamingTable.getValueAt(0,6).toString()+"|"+
							renamingTable.getValueAt(0,7).toString()+"|"+
							renamingTable.getValueAt(0,8).toString();
					node.put("RenamingRule", srtcode);
					// Column names in view order, joined with '-', so the next getTable builds the
					// columns in the order the user left them.
					String rorder=renamingTable.getColumnName(0)+"-"+
							renamingTable.getColumnName(1)+"-"+
							renamingTable.getColumnName(2)+"-"+
							renamingTable.getColumnName(3)+"-"+
							renamingTable.getColumnName(4)+"-"+
							renamingTable.getColumnName(5)+"-"+
							renamingTable.getColumnName(6)+"-"+
							renamingTable.getColumnName(7)+"-"+
							renamingTable.getColumnName(8);
					node.put("RenamingOrder", rorder);
					node.put("VideoEditorPath", videoBox.getText());
					node.put("VideoEditorPath2", videoBox2.getText());
					node.put("SubtitleEditorPath", subEditBox.getText());
					node.put("MediaPlayerPath", playerBox.getText());
					node.put("MediaServerPath", serverBox.getText());
					node.put("TorrentManager", torrentManager.getText());
					node.put("SubDirectory", tempFolderBox.getText());
					// parseInt cannot fail here, because every loop item is an Integer whose
					// toString is digits.
					node.putInt("Loop", Integer.parseInt(loop.getSelectedItem().toString()));
					node.put("SeriesInfoSource", jcbSource.getSelectedItem().toString());
					node.put("SeriesInfoLanguage", jcbLan.getSelectedItem().toString());
					node.put("SeriesInfoLanguageRenamer", languageField2.getSelectedItem().toString());
					node.put("SeriesRenamerSource", jcbRenamer.getSelectedItem().toString());
					node.put("SeriesOverview", jcbInfo.getSelectedItem().toString());
					node.putBoolean("Overwrite", overBox.isSelected());
					node.putBoolean("OpenSerialLinks", openBox.isSelected());
					node.putBoolean("EnlightFiles", enlight.isSelected());
					node.putBoolean("ReminderON", reminder.isSelected());
					node.putBoolean("AutoDownloaderOn", auto.isSelected());
					node.putBoolean("AutoDownload", autos.isSelected());
					node.putBoolean("AutoDownloadLog", downLog.isSelected());
					node.putBoolean("SmartTorrentFilter", filter.isSelected());
					node.put("AutoCheckOption", options.getSelectedItem().toString());
					node.putBoolean("CompleteSeasons", complete.isSelected());
					node.put("SubLanguage", languageField.getSelectedItem().toString());
					// Stores the dd/MM/yyyy text for now. The try block near the end replaces it
					// with the Date.toString form when parsing succeeds.
					node.put("AutoDownloaderStartDate", startDate.getText());
					node.putBoolean("AddSubSuffix", addSuffix.isSelected());
					node.putBoolean("LDFilter", jcb.isSelected());
					node.putBoolean("HDFilter", jcb2.isSelected());
					node.putBoolean("WEBDLFilter", jcb3.isSelected());
					node.putBoolean("GlobalFilter", jcb0.isSelected());
					node.putBoolean("MyItasaSync", myit.isSelected());
					// getKeyByValue maps the chosen label back to its millisecond key, for example
					// "2 day" to 172800000. The cast to Object selects String.valueOf(Object), so
					// a null key becomes the text "null" instead of using the char[] overload.
					node.put("SerialCacheTime",String.valueOf((Object) getKeyByValue(timeHash,String.valueOf(jcbCache.getSelectedItem()))));
					node.putBoolean("SwitchTorrentProvider", switchP.isSelected());
					node.put("GlobalTorrentProvider", providers.getSelectedItem().toString());
					node.put("StoragePath", storageFolderBox.getText());
					node.putBoolean("BackgroundMusic", bgmusic.isSelected());
					node.putBoolean("SetViewedWhenPlay", lastv.isSelected());
					node.put("SeriesIconType", iconType.getSelectedItem().toString());
					node.put("SeriesTreeMode", seriesBar.getSelectedItem().toString());
					node.putBoolean("WriteStorageSeasonFolder", seasonFolder.isSelected());
					node.put("SubtitleVersionFilters", filters.getText());
					node.put("VideoFilesV2", v2.getSelectedItem().toString());
					node.putBoolean("DoubleClick",clickBox.isSelected());
					node.put("seasonFolderName", seasonFolderName.getText());
					node.putBoolean("ItasaForums",itasaForumBox.isSelected());
					// The smart storage choice is saved by index, matching the setSelectedIndex
					// call that reads it.
					node.putInt("ArchivingOption", storageOption.getSelectedIndex());
					
					// Restyles the shared series tree at once, without a restart. Each mode sets
					// the renderer, row height and font; the three icon modes other than vertical
					// share a 52 px row and a 14 pt font.
					if(seriesBar.getSelectedItem().toString().equals("Classic")){
						// A row height of 0 makes JTree ask the renderer for each row's height,
						// which suits the small default renderer built below.
						TVSeriesTab.seriesTree.setRowHeight(0);
						BasicTreeUI basicTreeUI = (BasicTreeUI) TVSeriesTab.seriesTree.getUI();
					    basicTreeUI.setRightChildIndent(13);
					    // Assumes the current NimROD theme can be cast to NimRODTheme. The font
					    // family comes from its sub-text font, so tree text follows the theme.
					    NimRODTheme nt = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
						TVSeriesTab.seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,12));
						DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
						renderer.setClosedIcon(new ImageIcon(getClass().getResource("/images/closeMini.png")));
						renderer.setOpenIcon(new ImageIcon(getClass().getResource("/images/openMini.png")));
						renderer.setLeafIcon(new ImageIcon(getClass().getResource("/TV/tv.png")));
						TVSeriesTab.seriesTree.setCellRenderer(renderer);
					}else if(seriesBar.getSelectedItem().toString().equals("Vertical Icons")){
						NimRODTheme nt = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
						TVSeriesTab.seriesTree.setCellRenderer(new SeriesIconRenderer());
					    TVSeriesTab.seriesTree.setRowHeight(75);
					    TVSeriesTab.seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
					}else if(seriesBar.getSelectedItem().toString().equals("Horizontal Icons")){
						NimRODTheme nt = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
						TVSeriesTab.seriesTree.setCellRenderer(new SeriesIconRenderer());
					    TVSeriesTab.seriesTree.setRowHeight(52);
					    TVSeriesTab.seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
					}else if(seriesBar.getSelectedItem().toString().equals("Itasa Icons")){
						NimRODTheme nt = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
						TVSeriesTab.seriesTree.setCellRenderer(new SeriesIconRenderer());
					    TVSeriesTab.seriesTree.setRowHeight(52);
					    TVSeriesTab.seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
					}else if(seriesBar.getSelectedItem().toString().equals("Banners")){
						NimRODTheme nt = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
						TVSeriesTab.seriesTree.setCellRenderer(new SeriesIconRenderer());
					    TVSeriesTab.seriesTree.setRowHeight(52);
					    TVSeriesTab.seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
					}
					// Reloading the model collapses the tree, so the expansion state is stored
					// first under ExpStateSerial and restored after the reload. This keeps the
					// same nodes open.
					UI.node.put("ExpStateSerial", TreeUtils.getExpansionState(TVSeriesTab.seriesTree, 0));
					((DefaultTreeModel)TVSeriesTab.seriesTree.getModel()).reload((FeedNode) TVSeriesTab.model.getRoot());
					String exp=UI.node.get("ExpStateSerial", "");
					TreeUtils.restoreExpanstionState(TVSeriesTab.seriesTree, 0, exp);
					
					try{
						// Converts the field text to a Date and stores it in the toString form
						// that the dialog parses when it opens. If parsing fails an error is
						// shown, but the dialog still closes with the other settings saved.
						SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy", Locale.US);
						String data=startDate.getText();
						Date d = sdf.parse(data);
						node.put("AutoDownloaderStartDate", d.toString());
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,"Error while saving settings: "+e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
					// Disposing releases the modal setVisible call at the end of actionPerformed.
					jd.dispose();
				}
			});
			okPanel.add(ok);
			
			
			// The tab titles do not follow the build order: vboxPanel becomes the first tab and
			// vbox3Panel holds the General controls.
			jtp.add(vboxPanel,"Subtitle Manager");
			jtp.add(vbox5Panel,"Renamer");
			jtp.add(vbox1Panel,"Preferences");
			jtp.add(vbox2Panel,"Automatic Downloader");
			jtp.add(vbox3Panel,"General");
			JPanel cp=new JPanel(new BorderLayout());
			cp.add(jtp,BorderLayout.CENTER);
			cp.add(okPanel,BorderLayout.SOUTH);
			jd.add(cp);
			// Applies the current look and feel to the whole component tree built above before the
			// dialog is first shown.
			SwingUtilities.updateComponentTreeUI(jd);
			jd.setVisible(true);
					
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	
	/**
	 * Builds a new one-row model for renamingTable. Columns come from columnOrder split on '-',
	 * and the single row comes from prw split on '|'. Each value must match an item of its
	 * column's list so the combo shows it. Every named column must be present, because
	 * getColumnIndex throws IllegalArgumentException for an absent identifier.
	 */
	public void getTable(String columnOrder, String prw){
		DefaultTableModel dtm=new DefaultTableModel();
		
		ArrayList<String> objj=new ArrayList<String>();
		// Column identifiers may repeat: the default order holds DIVIDER four times.
		StringTokenizer st=new StringTokenizer(columnOrder,"-");
		while(st.hasMoreTokens()){
			String s=st.nextToken();
			dtm.addColumn(s);
			objj.add(s);
		}
		ArrayList<Integer> numm=new ArrayList<Integer>();
		// Records the positions of the DIVIDER columns, at 1, 3, 5 and 7 in the default order.
		// They share one name, so getColumnIndex could find only the first of them.
		for(int i=0;i< objj.size();i++){
			String s=objj.get(i);
			if(s.equals("DIVIDER")) numm.add(i);
		}
		
		ArrayList<String> obj=new ArrayList<String>();
		// The separator " - " contains no '|', so it stays one whole token and keeps its spaces.
		StringTokenizer st2=new StringTokenizer(prw,"|");
		while(st2.hasMoreTokens()){
			obj.add(st2.nextToken());
		}
		// A row shorter than the column count leaves the trailing cells empty, and a longer row's
		// extra values have no column.
		dtm.addRow(obj.toArray());
		// Setting a new model rebuilds the column model, so view and model indexes are equal until
		// the user drags a column. The getColumn(i) calls below rely on that.
		renamingTable.setModel(dtm);
		
		// Choice lists for each cell. "space" and "none" are placeholder words that the preview
		// turns into a blank and into nothing.
		String[] values = { "SeriesName","none" };
		String[] separators = { " - ","space","none"};
		String[] epcodes = { "00x00","s00e00","S00E00"};
		String[] titles = { "EpisodeTitle","none"};
		String[] versions = { "[version]","none"};
		String[] quality = { "[quality]","none"};
		
		// Gives the column an editor and a renderer built from the same list, so the combo shown
		// matches the one used for editing.
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("SERIES NAME")).setCellEditor(new MyComboBoxEditor(values));
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("SERIES NAME")).setCellRenderer(new MyComboBoxRenderer(values));
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("EP. CODE")).setCellEditor(new MyComboBoxEditor(epcodes));
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("EP. CODE")).setCellRenderer(new MyComboBoxRenderer(epcodes));
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("EP. TITLE")).setCellEditor(new MyComboBoxEditor(titles));
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("EP. TITLE")).setCellRenderer(new MyComboBoxRenderer(titles));
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("VERSION")).setCellEditor(new MyComboBoxEditor(versions));
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("VERSION")).setCellRenderer(new MyComboBoxRenderer(versions));
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("QUALITY")).setCellEditor(new MyComboBoxEditor(quality));
		renamingTable.getColumnModel().getColumn(renamingTable.getColumnModel().getColumnIndex("QUALITY")).setCellRenderer(new MyComboBoxRenderer(quality));
		
		for(Integer i: numm){
			renamingTable.getColumnModel().getColumn(i).setCellEditor(new MyComboBoxEditor(separators));
			renamingTable.getColumnModel().getColumn(i).setCellRenderer(new MyComboBoxRenderer(separators));
			// Caps separator columns at 60 px so the wider name, code and title columns get the
			// remaining width.
			renamingTable.getColumnModel().getColumn(i).setMaxWidth(60);
		}
		renamingTable.setCellSelectionEnabled(false);
	}
	
	/**
	 * Draws each cell as a JComboBox showing the cell value. The one instance is reused for every
	 * cell of its column, so colours and selection are reset on each call.
	 */
	public class MyComboBoxRenderer extends JComboBox<Object> implements TableCellRenderer {
				private static final long serialVersionUID = -2882915433951139974L;

		public MyComboBoxRenderer(String[] items) {
			super(items);
		}

		/**
		 * Copies the table's selection or normal colours, then sets the item to the cell value and
		 * returns itself as the painted component.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			setSelectedItem(value);
			return this;
		}
	}
	/**
	 * Edits a cell with a combo of the given items. DefaultCellEditor commits the chosen item as
	 * the cell's new value.
	 */
	public class MyComboBoxEditor extends DefaultCellEditor {
		
		private static final long serialVersionUID = -4569075116449145888L;

		public MyComboBoxEditor(String[] items) {
			super(new JComboBox(items));
        }
	}
	
	
	/**
	 * Searches the map for the first entry whose value equals the given one and returns its key,
	 * or null when none matches. The scan is linear in iteration order, which is ascending key
	 * order for a TreeMap. A null value throws NullPointerException at the equals call.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
	
	
	
}
