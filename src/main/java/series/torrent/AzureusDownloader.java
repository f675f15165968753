/*
 * Runs torrent downloads through an embedded Azureus core and shows them in a Swing table inside a
 * tab. getInstance creates one instance, whose constructor builds the toolbar and table.
 * downloadTorrent starts or reuses the core, fetches a torrent from a URL or a file, adds it under
 * the output folder's temp subfolder, and attaches a DownloadStateListener to each download that
 * is not yet tracked and not seeding. Each listener starts one daemon thread. That thread polls
 * its download every three seconds and updates its row; on completion it moves, extracts, renames
 * and optionally transcodes the data, then runs the chosen finish action once all downloads are
 * done. The list elenco, the model dtm and the static counter active are shared by these threads
 * and the table's popup menu, which match downloads by display name.
 */
package series.torrent;

import TorlaLia.BackgroundPanel;
import TorlaLia.ModWebBrowser;
import TorlaLia.NonEditableTableModel;
import TorlaLia.ResizablePanel;

import com.aelitis.azureus.core.AzureusCore;
import com.aelitis.azureus.core.AzureusCoreFactory;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.core3.download.DownloadManagerListener;
import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;

import series.objects.CustomTableCelleRendererAzureus;
import series.objects.JProgressBarCheckRenderer;
import series.transcoder.VideoTranscoder;
import series.utilities.CodeFinder;
import series.utilities.LoggerWriter;
import series.utilities.SeriesUtilities;

import utilities.CrossPlatformFolderOpener;
import utilities.MathUtils;
import utilities.RarExtractor;

public class AzureusDownloader {
	
	/**
	 * Downloads that already carry a DownloadStateListener. downloadTorrent checks it by display
	 * name so a manager gets one listener only; the completion thread and the popup actions remove
	 * entries from it.
	 */
	ArrayList<DownloadManager> elenco = new ArrayList<DownloadManager>();
	AzureusCore core_2;
	/**
	 * Table model shared by the table, every polling thread and the popup actions. The threads
	 * write to columns by index in the order set in the constructor: 0 name, 1 progress, 3 ETA, 4
	 * speed, 5 seeds, 6 peers, 7 status.
	 */
	NonEditableTableModel dtm ;
	
	/**
	 * Count of tracked downloads not yet finished or removed. It rises when a listener is attached
	 * and falls on completion or removal, and it appears in the status text; the completion that
	 * brings it to zero runs the finish action.
	 */
	public static int active = 0;
	
	BackgroundPanel torPan = new BackgroundPanel("");
	/**
	 * Colour with alpha 0, used as the background of the table and scroll pane so the background
	 * panel shows through.
	 */
	final Color alphaZero = new Color(0, true);
	
	private static AzureusDownloader istanza;
	
	JTable tab = new JTable();
	/**
	 * Its text is set by updateFolderSize to the free space of the main torrent folder.
	 */
	JButton openFolder = new JButton(new ImageIcon(getClass().getResource("/TV/blue.png")));
	
	/**
	 * Builds only the model, toolbar and panel; no core is created here, that happens on the first
	 * downloadTorrent call.
	 */
	private AzureusDownloader() {
		try {
			// These paths are set before any core exists so that the core created later in
			// downloadTorrent uses the program folder's config and plugin directories.
			System.setProperty("azureus.config.path", UI.programFolder+"run-environment/az-config");
			System.setProperty("azureus.install.path", UI.programFolder+"run-environment/plugins");
				
			dtm = new NonEditableTableModel();
			// The listener is an inner class, so it reaches elenco, dtm and core_2 through this
			// instance.
			tab.addMouseListener(this.new TablePopupListener(tab));
			
			dtm.addColumn("NAME"); dtm.addColumn("PROGRESS"); dtm.addColumn("SIZE"); dtm.addColumn("ETA");
			dtm.addColumn("DOWN SPEED"); dtm.addColumn("SEEDS"); dtm.addColumn("PEERS"); dtm.addColumn("STATUS");
			
			final Dimension bd = new Dimension(40, 30);
			
			JButton load = new JButton(new ImageIcon(getClass().getResource("/TV/load.png")));
			load.setToolTipText("Load torrent from file");
			load.setPreferredSize(bd);
			load.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						// Falls back to a downloads folder in the user's home when the
						// TorrentMainFolder key is unset. The folder is created if missing because
						// the chooser opens there and the torrent's data is saved beneath it;
						// mkdir creates only the last level.
						final String subfolder = UI.node.get("TorrentMainFolder",System.getProperty("user.home")+"/FeedTurtleDownloads");
						File fe = new File(subfolder);
						if (!fe.exists())
							 fe.mkdir();
						
						JFileChooser fc = new JFileChooser();
						fc.setCurrentDirectory(new File(subfolder));
						fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fc.setFileFilter(new FileFilter() {
							
							public boolean accept(File f) {
								// Directories are accepted so the user can move through them in
								// the chooser.
								if (f.getName().toLowerCase().endsWith(".torrent") || f.isDirectory()) {
									return true;
								}
								else
									return false;
							}

							public String getDescription() {
								return "Torrent Files";
							}
						});
						
						int returnVal = fc.showOpenDialog(null);
				
						if ( returnVal == JFileChooser.APPROVE_OPTION) {
							// With no program set under TorrentManager, the torrent goes to the
							// built-in core with opt 3, which reads the selection as a local path.
							// Otherwise that program is launched with the file path as its only
							// argument.
							if (UI.node.get("TorrentManager","").equals(""))
								downloadTorrent(fc.getSelectedFile().toString(), subfolder,3,"");
							else {
								Runtime run = Runtime.getRuntime();
								String cmd[];
								cmd = new String[]{UI.node.get("TorrentManager",""),fc.getSelectedFile().toString()};
								run.exec(cmd);
							}
						}
					} catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
				}
			});
			
			JButton link = new JButton(new ImageIcon(getClass().getResource("/TV/url_az.png")));
			link.setToolTipText("Load torrent from url");
			link.setPreferredSize(bd);
			link.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						String feed_name = JOptionPane.showInputDialog("Insert torrent URL");
						String subfolder = UI.node.get("TorrentMainFolder",System.getProperty("user.home")+"/FeedTurtleDownloads");
						File fe = new File(subfolder);
						if (!fe.exists())
							 fe.mkdir();
						// A cancelled dialog returns null and nothing is added. opt 1 makes
						// downloadTorrentFile fetch the text as a URL.
						if (feed_name != null) {
							AzureusDownloader sd = AzureusDownloader.getInstance();
							sd.downloadTorrent(feed_name, subfolder,1,"");
						}
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
				}
			});
			
			JButton stopAll = new JButton(new ImageIcon(getClass().getResource("/TV/pauseAll.png")));
			stopAll.setToolTipText("Stop all downloads");
			stopAll.setPreferredSize(bd);
			stopAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						// core_2 is set only once downloadTorrent has run; any exception here is
						// shown in a dialog.
						core_2.getGlobalManager().stopAllDownloads();
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
				}
			});
			
			JButton startAll = new JButton(new ImageIcon(getClass().getResource("/TV/playAll.png")));
			startAll.setToolTipText("Start all downloads");
			startAll.setPreferredSize(bd);
			startAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						// Paused downloads are resumed first, then all stopped ones are started.
						core_2.getGlobalManager().resumeDownloads();
						core_2.getGlobalManager().startAllDownloads();
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
				}
			});
			
			JButton options = new JButton(new ImageIcon(getClass().getResource("/TV/azconfig.png")));
			options.setToolTipText("Azureus Web UI");
			options.setPreferredSize(bd);
			options.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						// Each click adds a new tab with an embedded browser and a strip of
						// settings below it. Every setting is written back under its key as soon
						// as it changes, so no save step is needed.
						JPanel containerPanel = new JPanel(new BorderLayout());

						final ModWebBrowser webBrowser = new ModWebBrowser(1);
						webBrowser.setMenuBarVisible(false);
						webBrowser.setLocationBarVisible(false);
						webBrowser.setButtonBarVisible(false);
						webBrowser.setStatusBarVisible(false);
			
						containerPanel.add(new ResizablePanel(webBrowser),BorderLayout.CENTER);
						
				        JPanel header = new JPanel(new BorderLayout());

			        	JPanel rootFolder = new JPanel();
					    rootFolder.add(new JLabel("Torrent folder:   "));
					    final JTextField defaultFolder = new JTextField(); defaultFolder.setPreferredSize(new Dimension(350,25));
					    // When the preference is unset this field shows the FeedTurtleDownloads
					    // subfolder of the home folder, where the load and link buttons save.
					    defaultFolder.setText(UI.node.get("TorrentMainFolder",System.getProperty("user.home")+"/FeedTurtleDownloads"));
					    JButton sel6 = new JButton("Select");
					    sel6.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {
									JFileChooser fc = new JFileChooser();
									fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
									fc.setCurrentDirectory(new File(System.getProperty("user.home")));
									
									int returnVal = fc.showOpenDialog(null);
							
									if ( returnVal == JFileChooser.APPROVE_OPTION) {
										defaultFolder.setText(fc.getSelectedFile().getPath());
										// The chosen folder becomes the default for later loads,
										// links, searches and the free-space label.
										UI.node.put("TorrentMainFolder", defaultFolder.getText());
									}
								}
								catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
							}
						}); defaultFolder.setEditable(false);
						rootFolder.add(sel6); rootFolder.add(defaultFolder);

					    Box vbox = Box.createVerticalBox();
					    
					    JPanel finishPanel = new JPanel();  finishPanel.add(new JLabel("When all downloads have been completed..."));
					    final JComboBox<Object> finish = new JComboBox<>();
					    finish.addItem("Do nothing"); finish.addItem("Exit program"); finish.addItem("Shut down computer");
					    // The stored text selects the matching item. The completion thread
					    // compares against these exact strings, so renaming an item changes which
					    // action runs.
					    finish.setSelectedItem(UI.node.get("DownloadCompleteAction", "Do nothing"));
					    finishPanel.add(finish);
					    finish.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								UI.node.put("DownloadCompleteAction", finish.getSelectedItem().toString());
							}
						});
					    
					    JPanel startAzureusPanel = new JPanel();
					    final JCheckBox startAzureus = new JCheckBox("Start Azureus at program startup");
						startAzureus.setSelected(UI.node.getBoolean("AzureusAutostart",false));
						startAzureusPanel.add(startAzureus);
						startAzureus.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								UI.node.putBoolean("AzureusAutostart",startAzureus.isSelected());
							}
						});
						
						JPanel autoRenameTorrents = new JPanel();
					    final JCheckBox renameTorrents = new JCheckBox("Try to rename downloaded video series");
						// Read by renameTorrent; on by default.
						renameTorrents.setSelected(UI.node.getBoolean("AutoRenameTorrent",true));
						autoRenameTorrents.add(renameTorrents);
						renameTorrents.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								UI.node.putBoolean("AutoRenameTorrent",renameTorrents.isSelected());
							}
						});
					    
					    JPanel extractFilesPanel = new JPanel();
					    final JCheckBox extractFiles = new JCheckBox("Extract downloaded video files from RAR archives");
						// Read by the completion thread to decide whether RAR archives are
						// extracted.
						extractFiles.setSelected(UI.node.getBoolean("AutoExtractTorrent",true));
						extractFilesPanel.add(extractFiles);
						extractFiles.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								UI.node.putBoolean("AutoExtractTorrent",extractFiles.isSelected());
							}
						});
						
						JPanel extractFoldersPanel = new JPanel();
					    final JCheckBox extractFolders = new JCheckBox("Extract downloaded video files from folders");
						// The DeleteTorrentFolders key controls whether media files are moved out
						// of a completed download's folder, after which the folder is deleted.
						extractFolders.setSelected(UI.node.getBoolean("DeleteTorrentFolders",true));
						extractFoldersPanel.add(extractFolders);
						extractFolders.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								UI.node.putBoolean("DeleteTorrentFolders",extractFolders.isSelected());
							}
						});
						
						JPanel qq = new JPanel(); TitledBorder title3 = BorderFactory.createTitledBorder("Torrent post download actions");
						qq.setBorder(title3);
						Box postDownload = Box.createVerticalBox();
						postDownload.add(autoRenameTorrents);
						postDownload.add(extractFilesPanel);
						postDownload.add(extractFoldersPanel);
						qq.add(postDownload);
						
						vbox.add(rootFolder);
					    vbox.add(finishPanel);
					    vbox.add(startAzureusPanel);

					    JPanel cp = new JPanel(); cp.add(vbox);
					    JPanel cp2 = new JPanel(); cp2.add(qq);
					    
						header.add(cp2, BorderLayout.CENTER); header.add(cp, BorderLayout.WEST);
						header.setMinimumSize(new Dimension(1,1));
						header.setBorder(BorderFactory.createLoweredBevelBorder());

						containerPanel.add(header, BorderLayout.SOUTH);

						UI.tabbedPane.addTab("AZUREUS WEB UI", new ImageIcon(getClass().getResource("/TV/azconfigMini.png")), containerPanel);

			            // Navigation and tab selection are queued after the tab is added, so the
			            // new tab is the last one when its index is taken.
			            SwingUtilities.invokeLater(new Runnable() {

			                public void run() {
			                    webBrowser.navigate("http://127.0.0.1:6886");
			                    UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
			                }
			            });
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
				}
			});
			
			openFolder.setToolTipText("Open Folder");
			openFolder.setPreferredSize(new Dimension(180,30));
			openFolder.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						CrossPlatformFolderOpener.openFolder(UI.node.get("TorrentMainFolder",System.getProperty("user.home")+"/FeedTurtleDownloads"));
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
				}
			});
			
			JButton robot = new JButton(new ImageIcon(getClass().getResource("/TV/robot_az.png")));
			robot.setToolTipText("Torrent search");
			robot.setPreferredSize(bd);
			robot.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						// Opens the search window with only the main torrent folder filled in.
						SmartTorrentFinder stf = new SmartTorrentFinder("",UI.node.get("TorrentMainFolder",System.getProperty("user.home")+"/FeedTurtleDownloads"),"","");
						stf.show();
					}
					catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
				}
			});
			
			JPanel barPan  = new JPanel();
			barPan.add(load); barPan.add(link); barPan.add(stopAll); barPan.add(startAll); barPan.add(options); barPan.add(robot); barPan.add(openFolder);
			barPan.setOpaque(false);
			// torPan is the panel that downloadTorrent adds as the Downloads tab.
			torPan.add(barPan,BorderLayout.NORTH);
			
			JScrollPane pane = new JScrollPane(tab);
			// Both the scroll pane and its viewport are made transparent; if either stayed opaque
			// it would paint over the background.
			pane.getViewport().setOpaque(false); pane.setOpaque(false); pane.setBackground(alphaZero); pane.getViewport().setBackground(alphaZero);
		   
			torPan.add(pane,BorderLayout.CENTER);
		}
		catch (Exception e) { JOptionPane.showMessageDialog(null, "Error while inizializing Azureus Downloader: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
	}
	
    /**
     * Creates the instance on the first call and returns the same object afterwards, so every
     * caller shares one toolbar, table, list and model.
     */
    public static AzureusDownloader getInstance() {
    	 
        if(istanza == null)
        	istanza = new AzureusDownloader();
        
    	return istanza;
    }
    
	/**
	 * opt selects how url is read: 1 and 10 fetch it as a URL, 2 skips fetching and only registers
	 * downloads the core already holds, and any other value reads it as a local file path. output
	 * is the base folder; data is saved in its temp subfolder and moved up on completion. A
	 * non-empty serial_name is stored for renaming and transcoding.
	 */
	public void downloadTorrent(String url, String output, int opt, String serial_name) {
	
		try {
			//Start the Core
			if (! AzureusCoreFactory.isCoreRunning()) 
				core_2 = AzureusCoreFactory.create();
			else 
				core_2 = AzureusCoreFactory.getSingleton();
			
			// The free-space label is refreshed on every call.
			updateFolderSize();
			
			//Add GUI
			if(core_2.isStarted()) {
				
				// The tab is found by its "Downloads" tooltip, set right after the tab is added.
				// If no tab carries it, for example because the tab was closed, it is added again.
				boolean f = false;
				int i = UI.tabbedPane.getTabCount();
				
				for(int y=0;y<i;y++) {
					if(UI.tabbedPane.getToolTipTextAt(y)!=null)
					if(UI.tabbedPane.getToolTipTextAt(y).equals("Downloads")) {
						UI.tabbedPane.setSelectedIndex(y);
						f=true;
					}
				}
				if(!f) {
					UI.tabbedPane.addTab("Downloads", new ImageIcon(getClass().getResource("/TV/azureusMini.png")), torPan);
					UI.tabbedPane.setToolTipTextAt(UI.tabbedPane.getTabCount()-1,"Downloads");
					UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
				}
			}
			else {
				// Starting the core happens only while it is not yet started, and this branch adds
				// the Downloads tab and turns the status icon green.
				core_2.start();
				UI.azStatus.setIcon(new ImageIcon(getClass().getResource("/images/greenAz.png")));
				UI.azStatus.setToolTipText("Azureus STARTED");
				UI.tabbedPane.addTab("Downloads", new ImageIcon(getClass().getResource("/TV/azureusMini.png")), torPan);
				UI.tabbedPane.setToolTipTextAt(UI.tabbedPane.getTabCount()-1,"Downloads");
				UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
			}
			SwingUtilities.updateComponentTreeUI(torPan);
			
			//GUI
			tab.setModel(dtm);
			tab.getColumnModel().getColumn(0).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(1).setCellRenderer(new JProgressBarCheckRenderer());
			tab.getColumnModel().getColumn(2).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(3).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(4).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(5).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(6).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(7).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(0).setPreferredWidth(250); tab.getColumnModel().getColumn(1).setPreferredWidth(150);
			tab.getColumnModel().getColumn(2).setPreferredWidth(40); tab.getColumnModel().getColumn(3).setPreferredWidth(50);
			tab.getColumnModel().getColumn(4).setPreferredWidth(60); tab.getColumnModel().getColumn(5).setPreferredWidth(30);
			tab.getColumnModel().getColumn(6).setPreferredWidth(30);
			tab.getTableHeader().setReorderingAllowed(false);
			
			tab.setOpaque(false);
			tab.setBackground(alphaZero);
			
			// get the global manager from the core and list the existing downloads
			GlobalManager globalManager = core_2.getGlobalManager();
			// Snapshot taken before the new torrent is added, so the duplicate check below
			// compares it with the earlier downloads only.
			List<DownloadManager> downloadManagers = globalManager.getDownloadManagers();
			
			if(opt!=2) {
			// Prendo il file torrent (da URL o da file locale)
			File downloadedTorrentFile = downloadTorrentFile(url,opt);
			// A null file means the fetch failed and the error has already been shown.
			if(downloadedTorrentFile==null) return;
			
			//Controllo cartella temporanea
			File tempDirectory = new File(output+"/temp/"); if(!tempDirectory.exists()) tempDirectory.mkdir();
			// The name is written only if the file is absent, so the first series name stored in
			// this temp folder stays for later torrents with the same output. renameTorrent and
			// the transcoding step read it back from the parent of the save location.
			if(!serial_name.equals("")) {
				File serialFile = new File(output+"/temp/"+"seriesName.txt");
				if(!serialFile.exists()) {
					FileWriter fos = new FileWriter(output+"/temp/"+"seriesName.txt");
					fos.append(serial_name);
					fos.close();
				}
			}
			
			// Create a new download manager from the torrent file
			DownloadManager mana = globalManager.addDownloadManager(downloadedTorrentFile.getAbsolutePath(), tempDirectory.getAbsolutePath());
			// addDownloadManager can return null, and both checks skip that case. A manager that
			// is already seeding is reported as downloaded.
			if(mana!=null && mana.getState()==DownloadManager.STATE_SEEDING) JOptionPane.showMessageDialog(null, "Torrent already downloaded", "error", JOptionPane.ERROR_MESSAGE);
			
			for(DownloadManager man : downloadManagers) {
				if(mana!=null && man.getDisplayName().equals(mana.getDisplayName())) {
					JOptionPane.showMessageDialog(null, "Torrent already added", "error", JOptionPane.ERROR_MESSAGE);
				}
			}
			}
			
			// Re-read so the manager just added is included. Managers whose display name is
			// already in elenco, or that are seeding, get no listener. With two tracked downloads
			// and one new one, only the new one gets a listener and active rises by one.
			downloadManagers = globalManager.getDownloadManagers();
			for (DownloadManager man : downloadManagers) {
				
				boolean found = false;
				
				for(DownloadManager s : elenco)
					if(man.getDisplayName().equals(s.getDisplayName())) {
						found = true;
						break;
					}
				
				if(!found) {
					DownloadManagerListener listener = new DownloadStateListener(tab);
					if(man.getState() != DownloadManager.STATE_SEEDING) {
						 man.addListener(listener);
						 elenco.add(man);
						 active++;
					}
				}
			}
		}
	
		catch (Exception e) { e.printStackTrace();  JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
	}
	
	/**
	 * Attached to one download. The first stateChanged starts a single polling thread that owns
	 * that download's table row until it completes; later state changes start nothing.
	 */
	public class DownloadStateListener implements DownloadManagerListener {
		JTable tab;
		public DownloadStateListener(JTable t) {tab=t;}
		/**
		 * Number of stateChanged calls received; only the first starts the thread.
		 */
		int count=0;
		
		public void stateChanged(final DownloadManager manager, int state) {
			
			Runnable checkAndPrintProgress = new Runnable() {

				public void run() {
				
					  try {
						  
						  // The row starts with placeholder values that the loop overwrites on its
						  // first pass.
						  String size_string = MathUtils.humanReadableByteCount(manager.getSize(), false, 2);
						  
						  dtm.addRow(new Object [] {manager.getDisplayName(), 0, size_string, "?", "0 kB/s", "CHECKING", 0});
						  
						  boolean downloadCompleted = false;

					      while (!downloadCompleted) {
					    	  
					    	  // The row is looked up by display name on each pass because rows of
					    	  // other downloads may be removed in the meantime, which shifts
					    	  // indexes.
					    	  int rnum = dtm.getRowCount();
					    	  for(int row=0;row<rnum;row++) {
					    		  if(manager.getDisplayName().equals(tab.getValueAt(row,0))) {
					    			  rnum = row;
					    			  break;
					    		  }
					    	  }
					    	  
					    	  try {
						    	  // getCompleted is divided by ten with integer division; for
						    	  // example 455 becomes 45.
						    	  dtm.setValueAt(manager.getStats().getCompleted()/10, rnum, 1);
						    	  
						    	  String eta = ""; long day = 0;
						    	  // The ETA is read in seconds and turned into minutes. For 5400
						    	  // s, time is 90, hour 1 and min 30, giving "1 h 30 m". For
						    	  // 100000 s, hour is 27, which is over 24, so it becomes "1 d 3
						    	  // h".
						    	  long time = manager.getStats().getETA()/60;
						    	  long hour = time/60;
						    	  long min = time%60;
						    	  if(time>=60) eta = hour+" h "+min+" m"; else eta = time+" m";
						    	  if(hour>24) { 
						    		  day = hour/24; long h = hour%24;
						    		  eta = day+" d "+h+" h";
						    	  }
						    	  // Under one minute, the raw seconds are
						    	  // shown instead. For example, 45 s gives "45 s".
						    	  if(time==0) { eta = manager.getStats().getETA()+" s"; }
						    	  // An ETA of -1 gives time 0 through integer division, so the
						    	  // line above sets "-1 s"; this line replaces it with "0 s".
						    	  if(manager.getStats().getETA()==-1) { eta = "0 s"; }
						    	  // More than 365 days overrides every other text.
						    	  if(day>365) { eta = "> 1 year"; }
						    	  dtm.setValueAt(eta, rnum, 3);
						    	  dtm.setValueAt(MathUtils.humanReadableByteCount(manager.getStats().getDataReceiveRate(), false, 0)+"/s", rnum, 4);
						    	  dtm.setValueAt(manager.getNbSeeds(), rnum, 5);
						    	  dtm.setValueAt(manager.getNbPeers(), rnum, 6);
						    	  
						    	  // The status bar shows the core's total receive rate across all
						    	  // downloads, followed by active.
						    	  long rate = AzureusCoreFactory.getSingleton().getGlobalManager().getStats().getDataReceiveRate();
						    	  UI.azStatus.setText(MathUtils.humanReadableByteCount(rate, false, 0)+"/s - "+active+" active downloads ");
						    	  
						    	  String status = "";
						    	  // Numeric states are mapped to labels; a state not listed leaves
						    	  // the status column empty.
						    	  switch (manager.getState()) {
						    	  	case -1: status = ("STATE_START_OF_DAY"); break;
						    	  	case 0: status = ("WAITING"); break;
						    	  	case 1: status = ("WEALTH_STOPPED"); break;
						    	  	case 2: status = ("WEALTH_NO_TRACKER"); break;
						    	  	case 3: status = ("WEALTH_NO_REMOTE"); break;
						    	  	case 4: status = ("WEALTH_OK"); break;
						    	  	case 5: status = ("INITIALIZING"); break;
						    	  	case 6: status = ("WEALTH_ERROR"); break;
						    	  	case 10: status = ("INITIALIZED"); break;
						    	  	case 20: status = ("ALLOCATING"); break;
						    	  	case 30: status = ("CHECKING"); break; 
						    	  	case 40: status = ("READY"); break;
						    	  	case 50: status = ("DOWNLOADING"); break;
						    	  	case 55: status = ("FINISHING"); break; 
						    	  	case 60: status = ("COMPLETE"); break;
						    	  	case 65: status = ("STOPPING"); break;
						    	  	case 70: status = ("STOPPED"); break;
						    	  	case 71: status = ("CLOSED"); break;
						    	  	case 75: status = ("QUEQUED"); break; 
						    	  	case 100: status = ("ERROR "+ manager.getErrorDetails()); break;
						    	  }
						    	  dtm.setValueAt(status, rnum, 7);
						    	  
						    	  // Completion is checked after the row is updated, so the final
						    	  // values are shown before the loop ends.
						    	  downloadCompleted = manager.isDownloadComplete(true);
						    	  
						    	  // Any exception during a pass, including an interrupted sleep,
						    	  // ends the thread without post-processing.
						    	  Thread.sleep(3000);
						    	  
					    	  } catch(Exception ex) { return; }
					      }
					      
					      if(downloadCompleted) {
							  
							  //cerca e rimuovi il torrent, poi cerca cartelle rintronali e mettile al posto giusto
							   for(int y=0;y<dtm.getRowCount();y++) {
								   
								   // Only the first row with this display name is handled; the
								   // loop breaks after it.
								   if(dtm.getValueAt(y, 0).toString().equals(manager.getDisplayName())) {
									   
									   // The download is paused and removed from the core before
									   // its files are moved.
									   manager.pause();
									   core_2.getGlobalManager().pauseDownload(manager);
									   
									   // The save location is read before removal. Its parent is
									   // the temp folder that holds seriesName.txt.
									   File f1 = manager.getAbsoluteSaveLocation();
									   // Spaces become dots in the name used both for the code
									   // lookup and as the destination name.
									   String name = manager.getDisplayName(); name = name.replaceAll(" ", ".");
				
									   core_2.getGlobalManager().removeDownloadManager(manager);
									   final int row = y;
									   // Row and list removal run on the event thread, where the
									   // popup actions also change dtm and elenco, and this thread
									   // waits until they are done.
									   SwingUtilities.invokeAndWait(new Runnable() {
										   public void run() {
											   dtm.removeRow(row);
											   for(DownloadManager d : elenco) {
												   if(d.getDisplayName().equals(manager.getDisplayName())) {
													   elenco.remove(d);
													   break;
												   }
											   }
										   }
									   });
									   
									   File destinationFile = null; 
									   // A non-empty code sends the data to a season folder beside
									   // temp, with the text before the first "x" as the season
									   // number. For a code such as 3x07 and the default prefix,
									   // output/temp/Name becomes output/Season 3/Name.
									   String code = CodeFinder.getCode(name);
									   if(!code.equals("")) {
										   
										   File currentFolder = new File(manager.getAbsoluteSaveLocation().getParent());
										   String transferLocation = currentFolder.getParent()+"/"+UI.node.get("seasonFolderName", "Season ")+code.substring(0,code.indexOf("x"))+"/";
										   File extractP = new File(transferLocation); if(!extractP.exists()) extractP.mkdir();
										   // fileInside rejects a name that resolves outside the
										   // target folder; its exception ends this thread through
										   // the outer handler.
										   destinationFile = fileInside(extractP, name);
									   }
									   else {
										   // Without a code the data goes straight into the output
										   // folder, one level above temp.
										   File ft = new File(manager.getAbsoluteSaveLocation().getParent());
										   destinationFile = fileInside(new File(ft.getParent()), name);
									   }
										   
									   // A failed move is printed and logged with the location of
									   // the data. The steps below still run
									   // on destinationFile, whether or not it exists.
									   boolean moveError = false;
									   // moveFile handles single-file torrents and moveDirectory
									   // handles folders.
									   try {
										   if (!f1.isDirectory())
											   FileUtils.moveFile(f1,destinationFile);
										   else
											   FileUtils.moveDirectory(f1,destinationFile);
									   } catch(Exception e) { e.printStackTrace(); moveError = true; LoggerWriter.write(new Date()+ " - <b>"+manager.getDisplayName()+"</b>: Download Completed, but moving files from "+f1+" failed", "serial_log.html"); }
										   
									   
									   boolean renamed = false;
									   boolean multipartError = false;
									   boolean multipart = false;
									   boolean folder = false;
									   
									   // When extraction is on, the first .rar found in a
									   // destination folder is extracted into the folder's parent,
									   // and the folder is deleted if that succeeds. multipart
									   // records that an archive was found, so the folder and
									   // rename steps below are skipped. A destination that is
									   // itself a .rar file is extracted beside itself.
									   if(UI.node.getBoolean("AutoExtractTorrent",true)) {
										   
										   String rarFile = "";
										   if(destinationFile.exists() && destinationFile.isDirectory()) {
											   try {
												   File[] files = destinationFile.listFiles();
											
												   for(int i=0;i<files.length;i++) {
													   if(files[i].getName().toLowerCase().endsWith(".rar")) { rarFile = files[i].getPath(); multipart = true; break; }
												   }
												   
												   if(!rarFile.equals("")) {
													   // The temp folder is passed along. A true result is
													   // treated as a failure and logged, and the folder is
													   // kept.
													   boolean error = OpenMultiPartArchive7z.extractRar(rarFile, destinationFile.getParent()+"/", f1.getParent().toString());
													   if(error) {
														   multipartError = true;
														   LoggerWriter.write(new Date()+ " - <b>"+manager.getDisplayName()+"</b>: Download Completed, but extraction failed", "serial_log.html"); 
													   }
													   else { FileUtils.deleteDirectory(destinationFile); renamed = true; }
												   }
											   }
											   catch(Exception e) { multipartError = true; LoggerWriter.write(new Date()+ " - <b>"+manager.getDisplayName()+"</b>: Download Completed, but extraction failed", "serial_log.html");  }
										   }
										   else if(destinationFile.getName().toLowerCase().endsWith(".rar")) {
											   RarExtractor.extract(destinationFile,destinationFile.getParent()+"/");
										   }
									   }
									   
									   String renamedVideo = "";
									   // The folder is flattened only when it holds at most two
									   // files matching the media pattern. Those files are moved
									   // into the parent and renamed, and the folder is deleted
									   // only if at least one was moved. With more than two
									   // matches, folder is reset so the whole folder is renamed
									   // below; with none, nothing moves and no rename follows.
									   if(UI.node.getBoolean("DeleteTorrentFolders",true) && !multipart && destinationFile.exists() && destinationFile.isDirectory()) {
										   
										   folder = true;
										   
										   try {
											   File[] files = destinationFile.listFiles();
											   
											   int count = 0; 
											   for(int i=0;i<files.length;i++) {
												   // The match is case-sensitive and covers the whole
												   // name, so "ep.avi" matches but "EP.AVI" and
												   // "ep.avi.part" do not.
												   Pattern p = Pattern.compile(".+\\.(avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|mp3|jpg)");
												   Matcher matcher = p.matcher(files[i].getName());
												   if(matcher.matches()) count++;
											   }
											   if(count<=2) {
												   for(int i=0;i<files.length;i++) {
													   Pattern p = Pattern.compile(".+\\.(avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|mp3|jpg)");
													   Matcher matcher = p.matcher(files[i].getName());
													   if(matcher.matches()) {
														   FileUtils.moveFileToDirectory(files[i], new File(destinationFile.getParent()), false);
														   // The temp folder is passed so renameTorrent can
														   // read the stored series name.
														   renamedVideo = renameTorrent(new File(destinationFile.getParent(),files[i].getName()).toString(),f1.getParent().toString());
														   renamed = true;
													   }
												   }
												   if(renamed)
													   FileUtils.deleteDirectory(destinationFile);
											   }
											   else
												   folder = false;
											   
										   } catch(Exception e) { e.printStackTrace(); }
									   }
									   
									   // A single file or an unflattened folder is renamed where
									   // it lies; when an archive was found, nothing is renamed
									   // here.
									   if(!multipart && !folder)
										   renamedVideo = renameTorrent(destinationFile.toString(),f1.getParent().toString());
									   
									   // The success line is logged only if neither the move nor
									   // the multipart extraction failed.
									   if(!multipartError && !moveError)
										   LoggerWriter.write(new Date()+ " - <b>"+manager.getDisplayName()+"</b>: Download Completed", "serial_log.html");
								
									   // The tray message is shown only when a tray icon is
									   // installed (getSystemTray throws where there is no tray).
									   if(SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length>0)
										   UI.tray.showMessage("Download Completed", manager.getDisplayName());	
									   
									   // Transcoding needs destinationFile's full path to end in a
									   // media extension, so folders are skipped. The renamed path
									   // is used when renaming gave one.
									   if(!UI.node.get("transcodeVideo","Do not transcode").equals("Do not transcode"))  {
									       
										   String file = destinationFile.toString();
											
										   Pattern p = Pattern.compile(".+\\.(avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|mp3|jpg)");
									       Matcher matcher = p.matcher(file);
									       
									       if(matcher.matches()) {
									    	   
									    	   String tempFolder = f1.getParent().toString();
									    	   if(!tempFolder.equals("")) {
									    		   					    		   
									    		   File serialFile = new File(tempFolder+"/seriesName.txt");
									    		   	String serial = "";
									    		   	if(serialFile.exists())
									    		   		serial = FileUtils.readFileToString(serialFile);
									    		    
										    		   // "Transcode selected TVSeries only" checks the
										    		   // series name from seriesName.txt, which is empty
										    		   // when that file is missing.
										    		   if(UI.node.get("transcodeVideo","Do not transcode").equals("Transcode all video files") || (UI.node.get("transcodeVideo","Do not transcode").equals("Transcode selected TVSeries only") && SeriesUtilities.isTranscodingEnabled(serial))) {
											    			
											    			VideoTranscoder vt = new VideoTranscoder();
											    			if(renamedVideo.length()!=0)
											    				vt.encodeVideo(renamedVideo, false);
											    			else
											    				vt.encodeVideo(file, false);
									    		   }
									    	   }
								    	   }
									   }
									   
									   // The decrement runs on the event thread, where the popup's
									   // remove actions also change active. The array carries the
									   // new value back to this thread.
									   final int[] left = new int[1];
									   SwingUtilities.invokeAndWait(new Runnable() {
										   public void run() { left[0] = --active; }
									   });
									   // Only the completion that brings the count to zero runs
									   // the finish action.
									   if(left[0]==0) {
										   
										   UI.azStatus.setText("0 kB/s - "+active+" active downloads");
										   
										   //cosa fare quando è terminato tutto
											String exitOption = UI.node.get("DownloadCompleteAction","Do nothing");
											if(!exitOption.equals("Do nothing")) {
												
												// The core is stopped, and ten seconds pass before
												// the program exits or the machine is shut down.
												if(AzureusCoreFactory.isCoreRunning()) {
													AzureusCoreFactory.getSingleton().stop();
												}
												
												Thread.sleep(10000);
										
											    if(exitOption.equals("Shut down computer")) {
											    	
											    	String shutdownCommand = "";
											        String osName = System.getProperty("os.name");
											        // The command depends on the OS name prefix; on
											        // other systems it stays empty.
											        if(osName.startsWith("Win")) shutdownCommand = "shutdown.exe -s -t 0";
											        else if(osName.startsWith("Linux") || osName.startsWith("Mac")) shutdownCommand = "sudo shutdown -h now";
											        else System.err.println("Shutdown unsupported operating system ...");
											
											        Runtime.getRuntime().exec(shutdownCommand);
											        System.exit(0);
											    }
											    else if(exitOption.equals("Exit program")) 
											    	System.exit(0);
											}
									   }						   
									    
									    // Row scanning stops once this download has been handled.
									    break;
								   }
							   }
							}
					  } catch (Exception e) { e.printStackTrace(); JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
				} 
			};
			
			count++;
			
			// Only the first state change starts the thread. It is a daemon, so it does not keep
			// the program running at exit.
			if(count==1) {
				Thread progressChecker = new Thread(checkAndPrintProgress); 
				progressChecker.setDaemon(true);
				progressChecker.start();
			}
		}
		
		public void positionChanged(DownloadManager download, int oldPosition,int newPosition) {}
		
		public void downloadComplete(DownloadManager manager) { }

		public void completionChanged(DownloadManager manager, boolean bCompleted) {  }

		public void filePriorityChanged(DownloadManager download,DiskManagerFileInfo file) {}
	}
	
	/**
	 * Resolves name under base and throws IOException unless its canonical path lies inside base's
	 * canonical path. The trailing separator stops a sibling with a longer name from passing the
	 * prefix test: with base /d/out, /d/outer/x does not start with /d/out/ and is rejected, as is
	 * a name such as ../x.
	 */
	private static File fileInside(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid torrent name: " + name);
		return file;
	}
	
	/*****
	 * Helper method to fetch a torrent file from a URL or a local path into a temporary file.
	 ********/
	
	private File downloadTorrentFile(String url,int opt) throws Exception {
		// Returns null after an IOException, once the error is shown and the temp file deleted.
		// Other exceptions propagate to downloadTorrent's handler.
		File downloadedTorrentFile = null;
		InputStream ins = null;
		OutputStream ous = null;
		BufferedOutputStream bufOus = null;
		
		try {
			// The suffix has no dot, so the temp name ends in "torrent" with no extension
			// separator.
			downloadedTorrentFile = File.createTempFile("torrentDownload", "torrent");
			// opt 1 and 10 both fetch through the core's resource downloader, which needs core_2;
			// downloadTorrent sets it before calling here.
			if(opt==1) {
				PluginInterface plugin_interface = core_2.getPluginManager().getDefaultPluginInterface();
				ResourceDownloader rd = plugin_interface.getUtilities().getResourceDownloaderFactory().create(new URL(url));
				ins = rd.download();
			}
			else if(opt==10) {
				PluginInterface plugin_interface = core_2.getPluginManager().getDefaultPluginInterface();
				ResourceDownloader rd = plugin_interface.getUtilities().getResourceDownloaderFactory().create(new URL(url));
				ins = rd.download();
			}
			else {
				ins = new FileInputStream(new File(url));
			}
				
			byte[] buffer = new byte[4096];
			int rd = 0;
			ous = new FileOutputStream(downloadedTorrentFile);
			bufOus = new BufferedOutputStream(ous);
			// Copies in 4096-byte chunks until read returns -1 at end of stream.
			while((rd = ins.read(buffer)) != -1) {
				bufOus.write(buffer,0,rd);
			}
		}
		catch (IOException e) {
			e.printStackTrace(); JOptionPane.showMessageDialog(null, "Could not download torrent file: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			// Nothing was fetched, so no torrent is handed to the core.
			if(downloadedTorrentFile!=null) downloadedTorrentFile.delete();
			downloadedTorrentFile = null;
		} 
		finally {
			// bufOus is closed before ous so buffered bytes are flushed into the file first.
			try { 
				if(ins != null) ins.close();
				if(bufOus != null) bufOus.close();
				if(ous != null) ous.close();
			} catch (IOException e) { JOptionPane.showMessageDialog(null, "Could not download torrent file: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
		}
		return downloadedTorrentFile;
	}
	
/**
 * Right-click menu for the download table. Each action maps selected rows to entries in elenco by
 * the name in column 0; rows with no match are skipped.
 */
private class TablePopupListener extends MouseAdapter {
	
	JTable tab;
	
	public TablePopupListener(JTable t) { tab=t; }
	
	/**
	 * Both press and release are checked because, depending on the platform, the popup trigger
	 * comes on one or the other.
	 */
	public void mousePressed(MouseEvent e) { maybeShowPopup(e); }
	public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
	
	private void maybeShowPopup(MouseEvent e) {
		
		// The menu is rebuilt on every press and release but shown only when the event is a popup
		// trigger.
		JPopupMenu popup = new JPopupMenu();
	    JMenuItem menuItem1 = new JMenuItem("Pause", new ImageIcon(getClass().getResource("/TV/pause.png")));
	    menuItem1.addActionListener(new ActionListener() {
	         public void actionPerformed(ActionEvent event) {
	             try {
	            	 int[] rows = tab.getSelectedRows();	
	            	 if (rows.length != 0) {
	            		// For each selected row, the first download with a matching name is
	            		// paused.
	            		for(int i=rows.length-1;i>=0;i--) {
		            		  for(DownloadManager d : elenco) {
		            			  if(d.getDisplayName().equals(tab.getValueAt(rows[i], 0))) {
		            				  d.pause();
					            	  break;
		            			  }
		            		  }
						}
	            	} else JOptionPane.showMessageDialog(null,"No torrent selected");
	             }
	             catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
	         }
	    });
	    
	    JMenuItem menuItem2 = new JMenuItem("Resume", new ImageIcon(getClass().getResource("/TV/play.png")));
	    menuItem2.addActionListener(new ActionListener() {
	         public void actionPerformed(ActionEvent event) {
	             try {
	            	 int[] rows = tab.getSelectedRows();
	            	 if (rows.length != 0) {
	            	 
	            		 for(int i=rows.length-1;i>=0;i--) {
	            			 for(DownloadManager d : elenco) {
	            				 if (d.getDisplayName().equals(tab.getValueAt(rows[i], 0))) {
		            				 // A download that is not in the downloading state is
		            				 // initialized before it is resumed.
		            				 if(d.getState()!=DownloadManager.STATE_DOWNLOADING) {
		            					 d.initialize();
		            				 }
		            				 d.resume();
		            				 break;
	            				 }
	            			 }
	            		 }
	            	}  else JOptionPane.showMessageDialog(null,"No torrent selected");
	             }
	             catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
	         }
	    });
	    
	    JMenuItem menuItem3 = new JMenuItem("Remove torrent", new ImageIcon(getClass().getResource("/TV/erase.png")));
	    menuItem3.addActionListener(new ActionListener() {
	         public void actionPerformed(ActionEvent event) {
	             try {
	            	 int[] rows = tab.getSelectedRows();	
	            	 if (rows.length != 0) {
		            	
	            		 // Rows are walked from last to first so lower indexes stay valid as rows
	            		 // are removed: removing row 4 and then row 2 leaves row 2 where it was.
	            		 for(int i=rows.length-1;i>=0;i--) {
	            			 for(DownloadManager d : elenco) {
	            				 if (d.getDisplayName().equals(tab.getValueAt(rows[i], 0))) {
		            				 core_2.getGlobalManager().removeDownloadManager(d);
		            				 dtm.removeRow(rows[i]);
		            				 elenco.remove(d);
		            				 
		            				 // active falls for each download removed. At zero the status
		            				 // text is reset here to show no activity.
		            				 active--;
		            				 if(active==0) {
		            					 UI.azStatus.setText("0 kB/s - "+active+" active downloads");
		            				 }
		            				 break;
	            				 }
	            			 }
	            		 }
	            		 // Removal can change disk usage, so the free-space label is refreshed.
	            		 updateFolderSize();
	            	} else JOptionPane.showMessageDialog(null,"No torrent selected");
	             }
	             catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
	         }
	    });
	    
	    JMenuItem menuItem4 = new JMenuItem("Remove torrent and delete files", new ImageIcon(getClass().getResource("/TV/azureusDeleteFile.png")));
	    menuItem4.addActionListener(new ActionListener() {
	         public void actionPerformed(ActionEvent event) {
	             try {
	            	 int[] rows = tab.getSelectedRows();	
	            	 if (rows.length != 0) {
	            	 
	            	 for(int i=rows.length-1;i>=0;i--) {
	            		  for(DownloadManager d : elenco) {
	            			  if(d.getDisplayName().equals(tab.getValueAt(rows[i], 0))) {
	            				  core_2.getGlobalManager().removeDownloadManager(d);
	            				  // The save location is read after removal from the core, and it
	            				  // is deleted whether it is a file or a folder.
	            				  File f = d.getAbsoluteSaveLocation();
	            				  if(f.exists()) {
	            					  if (f.isDirectory())
	            						  FileUtils.deleteDirectory(f);
	            					  else
	            						  f.delete();
	            				  }
	            				  dtm.removeRow(rows[i]);
	            				  elenco.remove(d);
	            				  
	            				  active--;
	            				  if(active==0) {
	            					  UI.azStatus.setText("0 kB/s - "+active+" active downloads");
	            				  }
	            				  
	            				  break;
	            			  }
	            		  }
	            	 }
	            	 updateFolderSize();
	            	} else JOptionPane.showMessageDialog(null,"No torrent selected");
	             }
	             catch(Exception ex) { JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
	         }
	    });
	    

	    popup.add(menuItem1);
	    popup.add(menuItem2);
	    popup.add(menuItem3);
	    popup.add(menuItem4);
	    
	    if (e.isPopupTrigger()) {
	        popup.show(e.getComponent(), e.getX(), e.getY());
	    }
	}
  }

	
	/**
	 * The new name is looked up from the lowercased path; the file itself keeps its path. An empty
	 * string is returned when renaming is off, tempFolder is empty, no new name is found, or an
	 * error occurs. A failed rename also returns an empty string.
	 */
	public static String renameTorrent(String filename, String tempFolder) {
		
		File fi = new File(filename);
		filename = filename.toLowerCase();
		
		if(UI.node.getBoolean("AutoRenameTorrent",true)) {

			try {
				if(tempFolder.equals(""))
					return "";
				
		   		// seriesName.txt in tempFolder holds the series name stored by downloadTorrent;
		   		// without it an empty name is passed on.
		   		File serialFile = new File(tempFolder+"/seriesName.txt");
		   		String serial = "";
		   		if(serialFile.exists())
		   			serial = FileUtils.readFileToString(serialFile);
	    		
				SeriesUtilities su = new SeriesUtilities();
			    String renamedFilename =  su.getRenamedFile(serial, filename);
			    
			    if(renamedFilename.equals("")) {
			    	return "";
			    }
			    else {
			    	// The new name is placed in the same parent folder as the old file.
			    	File fo = new File(fi.getParent(),renamedFilename);
			    	
			    	if(fi.renameTo(fo))
			    		return fo.getAbsolutePath();
			    	return "";
			    }
		    } catch(Exception e) { e.printStackTrace();  return ""; }
		}
		else
			return "";
	}
	
	/**
	 * Sets the open-folder button text to the free space of the main torrent folder, or clears it
	 * when that folder does not exist. It is called on each downloadTorrent and after removals
	 * from the popup menu.
	 */
	public void updateFolderSize() {
		String global_folder = UI.node.get("TorrentMainFolder",System.getProperty("user.home")+"/FeedTurtleDownloads");
		File gf = new File(global_folder);
		String button_text="";
		if(gf.exists()) {
			// getFreeSpace reports the unallocated bytes on the partition that holds the folder.
			button_text=MathUtils.humanReadableByteCount(gf.getFreeSpace(), false, 2)+" free";
		}
		openFolder.setText(button_text);
	}
}
