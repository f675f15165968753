/*
 * Builds the Movie Manager tab: on the left, a list of movie folders under a chosen root folder,
 * filterable by year, genre and director; on the right, the files of the clicked movie with its
 * poster. start opens the SQLite database, wires the listeners and adds the tab, and it must run
 * before doFilter, which queries through the connection that start opens. refreshFolder rebuilds
 * the folder table from disk, and doFilter calls it and then drops the rows that fail the active
 * filters. Listeners share the fields currentFolder, movie_id and movie_name; a click in the
 * folder table sets the last two for the poster and image-refresh actions.
 */
package movies;

import TorlaLia.BackgroundPanel;
import TorlaLia.LoadingBar;
import TorlaLia.NonEditableTableModel;

import chrriis.dj.nativeswing.swtimpl.components.JVLCPlayer;
import chrriis.dj.nativeswing.swtimpl.components.win32.JWMediaPlayer;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;

import series.utilities.EscapeCharacters;

import utilities.CrossPlatformFolderOpener;
import utilities.MathUtils;

/**
 * Holds the tab's widgets and the state its anonymous listeners share; each call to start adds one
 * more tab.
 */
public class MovieManager {

	/**
	 * Id of the movie that the poster and image-refresh actions act on; the constructor sets it
	 * and each click in the folder table replaces it.
	 */
	String movie_id = "";
	BackgroundPanel mainPanel = new BackgroundPanel("");
	/**
	 * Model behind the folder table; refreshFolder swaps in a new instance on each call, so
	 * doFilter removes rows from the current one only after refreshing.
	 */
	NonEditableTableModel dtmMovieFolder = new NonEditableTableModel();
	final JTable tableMovieFolder = new JTable();
	/**
	 * Root folder whose subfolders are listed; the root combo, refresh, move, delete and
	 * open-folder actions all read or set it.
	 */
	String currentFolder = "";
	/**
	 * Color(0, true) has alpha zero, so it is fully transparent; paired with setOpaque(false), it
	 * lets the background image show through the tables.
	 */
	final Color alphaZero = new Color(0, true);
	/**
	 * Fixed 28 by 28 size, set as preferred, minimum and maximum size on each toolbar button.
	 */
	Dimension dim = new Dimension(28, 28);
	JPanel eastPanel = new JPanel(new BorderLayout());
	final JLabel poster = new JLabel();
	/**
	 * Each flag is true while its combo has a non-empty selection; doFilter applies only the
	 * flagged filters, so active filters combine.
	 */
	boolean director_filter = false, genre_filter = false, year_filter = false;
	final JComboBox<Object> yearCombo = new JComboBox<>();
	final JComboBox<Object> genreCombo = new JComboBox<>();
	final JComboBox<Object> directorCombo = new JComboBox<>();
	/**
	 * Opened by start and used by doFilter and the move thread; it stays null until start runs.
	 */
	Connection conn = null;
	/**
	 * Lists the files of the clicked movie folder; its model keeps each full path in a fourth
	 * column that is hidden from view.
	 */
	JTable tableMv = new JTable();
	/**
	 * Folder name of the last clicked movie, used to build the wallpaper file name when the image
	 * is refreshed.
	 */
	String movie_name="";
	public MovieManager(String id) {
		movie_id = id;
	}

	public void start() {
		try {
			// Opening the database comes first, so a failure here aborts start before any widget
			// is built.
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "movies.db");
			// The root comes from the stored MoviePath preference and defaults to a Movies folder
			// in the user's home.
			currentFolder = UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
			File cf = new File(currentFolder);
			if (!cf.exists()) {
				// The outer catch shows this message, and no tab is added for a missing root.
				throw new Exception("Directory " + currentFolder + " not found");
			}
			// ---------Combo box with available folders-----------
			final JComboBox<Object> folderListCombo = new JComboBox<>();
			// -------Poster click: load the movie, or add it if not yet stored-----------
			poster.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			poster.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					try {
						// Only a single click of button 1 acts; a double click reports a count of
						// 2 and is ignored.
						if (e.getClickCount() == 1 && e.getButton() == 1) {
							// A movie already stored is loaded; run is called directly, so loading
							// happens on the event thread and not on a new one.
							if (MovieUtilities.exists(movie_id)) {
								MovieLoading st = new MovieLoading(movie_id);
								st.run();
							} else {
								// Look up the original title and add the movie
								MovieDBParser par = new MovieDBParser();
								// Otherwise the movie's document is fetched in the preferred
								// language, English by default, and its original title is read by
								// XPath; a missing node makes getNodeValue throw, and the catch
								// below reports it.
								Document doc = par.getDocument(movie_id, UI.node.get("MovieLanguage", "en"),
										false);
								CachedXPathAPI cxp = new CachedXPathAPI();
								// This local shadows the movie_name field, which stays unchanged.
								String movie_name = cxp.selectSingleNode(doc,
										"/OpenSearchDescription/movies/movie/original_name/text()").getNodeValue();
								MovieAdding ma = new MovieAdding();
								// The new movie goes under the current root, tagged with the label
								// selected in the toolbar combo, such as "Main folder" or "Folder
								// 2".
								ma.addMovie(movie_name, currentFolder, folderListCombo.getSelectedItem().toString());
							}
						}

					} catch (Exception ec) {
						// Any failure in the lookup or the adding ends here with a fixed message.
						JOptionPane.showMessageDialog(null, "Error while loading series tab", "error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			File cfo = new File(currentFolder);
			// Free space of the root's volume, shown in white on a half-transparent black label
			// (alpha 0.5).
			final JLabel freeSpace = new JLabel("<html><b><FONT COLOR=White>"
					+ MathUtils.humanReadableByteCount(cfo.getFreeSpace(), false, 2) + " free</FONT></b></html>");
			freeSpace.setOpaque(true);
			freeSpace.setBackground(new Color(0, 0, 0, 0.5f));

			// --------------Refresh folder list-----------------
			refreshFolder(cfo);
			// The first entry stands for the MoviePath root; the loop adds "Folder i" only for
			// each of MoviePath1 to MoviePath9 that is non-empty, so a label's number always
			// matches its preference key.
			folderListCombo.addItem("Main folder");
			folderListCombo.setSelectedItem("Main folder");

			for (int i = 1; i <= 9; i++) {
				if (!UI.node.get("MoviePath" + i, "").equals("")) {
					folderListCombo.addItem("Folder " + i);
				}
			}
			
			
			// Registered after the items are added, so filling the combo does not trigger a
			// reload.
			folderListCombo.addActionListener(new ActionListener() { // Select a root folder to be shown
						@Override
						public void actionPerformed(ActionEvent event) {
							try {
								// Switching roots resets the wallpaper to the default background
								// and clears the poster and file table, since they belong to a
								// movie in the old root.
								mainPanel.setImage(UI.programFolder + UI.node.get("BGIMage", ""));
								poster.setIcon(null);
								poster.setBorder(null);
								tableMv.setModel(new NonEditableTableModel());
								// ----------------Adjust root folder path
								currentFolder = MovieUtilities.getCurrentPath(folderListCombo.getSelectedItem().toString());
								// The label is rebuilt for the new root's volume, which may be a
								// different drive.
								freeSpace.setText("<html><b><FONT COLOR=White>&nbsp;" + MathUtils.humanReadableByteCount(
										new File(currentFolder).getFreeSpace(), false, 2) + " free&nbsp;</FONT></b></html>");
								refreshFolder(new File(currentFolder));
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null, e.getMessage(), "error",
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});
			// The empty first entry means no year filter.
			yearCombo.addItem("");
			// Date.getYear returns the year minus 1900, so adding 1903 starts the list three years
			// after the current year; for a getYear of 100, the loop runs from 2003 down to 1895.
			for (int i = new Date().getYear() + 1903; i >= 1895; i--) {
				yearCombo.addItem(i);
			}
			yearCombo.addActionListener(new ActionListener() { // Select a year to perform filter
						@Override
						public void actionPerformed(ActionEvent event) {
							try {
								// The items are Integers except the empty String, so toString
								// gives "" only for the first entry.
								if (!yearCombo.getSelectedItem().toString().equals("")) {
									year_filter = true;
								} else {
									year_filter = false;
								}
								// doFilter reloads from disk, so changing one filter reapplies all
								// the active ones.
								doFilter();
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null, e.getMessage(), "error",
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});

			
			// The combo shows the genres in the order MovieUtilities.getGenres returns them; the
			// listener is added afterwards, so filling the combo does not filter.
			ArrayList<String>genres=MovieUtilities.getGenres();
			for (String s:genres){
				genreCombo.addItem(s);
			}
			genreCombo.addActionListener(new ActionListener() { // Select a genre to perform filter
						@Override
						public void actionPerformed(ActionEvent event) {
							try {
								// An empty selection turns the genre filter off; any other text
								// filters by substring in doFilter.
								if (!genreCombo.getSelectedItem().toString().equals("")) {
									genre_filter = true;
								} else {
									genre_filter = false;
								}
								doFilter();
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null, e.getMessage(), "error",
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});
			// The director list is filled the same way, before its listener is attached.
			ArrayList<String>directors=MovieUtilities.getDirectors();
			for (String s:directors){
				directorCombo.addItem(s);
			}
			directorCombo.addActionListener(new ActionListener() { // Select a director to perform filter
						@Override
						public void actionPerformed(ActionEvent event) {
							try {
								// An empty selection turns the director filter off; otherwise
								// doFilter keeps only exact matches.
								if (!directorCombo.getSelectedItem().toString().equals("")) {
									director_filter = true;
								} else {
									director_filter = false;
								}
								doFilter();
							} catch (Exception e) {
								e.printStackTrace();
								JOptionPane.showMessageDialog(null, e.getMessage(), "error",
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});

			tableMovieFolder.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					try {

						// -----------------Selected folder-----------------------------
						int row = tableMovieFolder.rowAtPoint(event.getPoint());
						// The view row is converted because the table's sorter may order rows
						// differently from the model; columns 0 and 2 are then read from the
						// model, where the hidden id column still exists.
						row = tableMovieFolder.convertRowIndexToModel(row);
						final String movieName = tableMovieFolder.getModel().getValueAt(row, 0).toString();
						// These fields feed the poster click and the image-refresh button.
						movie_id=tableMovieFolder.getModel().getValueAt(row, 2).toString();
						movie_name=tableMovieFolder.getModel().getValueAt(row, 0).toString();
						// --------------------Create table from movie folder and logo
						// load------------------------
						final String movieFolder = currentFolder + "/" + movieName;
						// HIDDENPATH holds each file's full path; it is dropped from the view
						// below but stays in the model for play, rename and the editor button.
						final NonEditableTableModel dtm = new NonEditableTableModel();
						dtm.addColumn("FILE");
						dtm.addColumn("DATE");
						dtm.addColumn("SIZE");
						dtm.addColumn("HIDDENPATH");

						File mf = new File(movieFolder);

						// List every file inside the movie folder, subfolders included
						Collection<File> listFile = FileUtils.listFiles(mf, TrueFileFilter.INSTANCE,
								TrueFileFilter.INSTANCE);

						// Directories, .txt files and hidden files are left out, so id.txt never
						// shows among the files.
						for (File ff : listFile) {
							if (!ff.isDirectory() && !ff.getPath().endsWith(".txt") && !ff.isHidden()) {
								// Month names follow the program's default locale.
								SimpleDateFormat fo = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
								final String data = fo.format(ff.lastModified());
								dtm.addRow(new Object[] { ff.getName(), data,
										MathUtils.humanReadableByteCount(ff.length(), false, 2), ff.getPath() });
							}
						}
						tableMv.setModel(dtm);

						tableMv.getColumn("SIZE").setPreferredWidth(80);
						tableMv.getColumn("SIZE").setMaxWidth(80);
						tableMv.getColumn("DATE").setPreferredWidth(160);
						tableMv.getColumn("DATE").setMaxWidth(160);
						// The view column is removed after the widths are set; index 3 is
						// HIDDENPATH.
						tableMv.removeColumn(tableMv.getColumnModel().getColumn(3));
						// ---------------------Image
						// loading------------------------------------
						ImageIcon ic = new ImageIcon(movieFolder  + "/_banner_" + EscapeCharacters.escape(movieName)
								+ ".jpg");
						// Poster and wallpaper come from files inside the movie folder, named
						// "_banner_" or "_wallpaper_" plus the escaped folder name plus ".jpg".
						poster.setIcon(ic);
						poster.setBorder(BorderFactory.createLineBorder(Color.BLACK));
						mainPanel.setImage(movieFolder + "/_wallpaper_" + EscapeCharacters.escape(movieName) + ".jpg");
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			JPanel westPanel = new JPanel(new BorderLayout());
			westPanel.setMinimumSize(new Dimension(1, 1));
			JScrollPane scroller = new JScrollPane(tableMovieFolder);

			
			westPanel.add(scroller, BorderLayout.CENTER);
			
			
			westPanel.setOpaque(false);
			tableMovieFolder.setOpaque(false);
			// Transparent background with setOpaque(false) lets the wallpaper show behind the
			// folder list.
			tableMovieFolder.setBackground(alphaZero);
			scroller.getViewport().setOpaque(false);
			scroller.getViewport().setBackground(alphaZero);

			// The same renderer type draws both tables.
			tableMovieFolder.setDefaultRenderer(Object.class, new MovieListRenderer());

			final JButton startCataloguing = new JButton(
					new ImageIcon(this.getClass().getResource("/movies/movieIMG/cataloguer.png")));
			startCataloguing.setPreferredSize(dim);
			startCataloguing.setMaximumSize(dim);
			startCataloguing.setMinimumSize(dim);
			startCataloguing.setToolTipText("Catalog movies");
			startCataloguing.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						MovieCataloguer mc = new MovieCataloguer();
						mc.showCataloguer();
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// ---------------Open movie folder
			final JButton openFolder = new JButton(
					new ImageIcon(this.getClass().getResource("/movies/movieIMG/movieFolder.png")));
			openFolder.setPreferredSize(dim);
			openFolder.setMaximumSize(dim);
			openFolder.setMinimumSize(dim);
			openFolder.setToolTipText("Open folder");
			openFolder.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Opens the current root, not the selected movie's folder.
						CrossPlatformFolderOpener.openFolder(currentFolder);
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// -------------Refresh list of movies in folder
			final JButton refresh = new JButton(
					new ImageIcon(this.getClass().getResource("/movies/movieIMG/reload.png")));
			refresh.setPreferredSize(dim);
			refresh.setMaximumSize(dim);
			refresh.setMinimumSize(dim);
			refresh.setToolTipText("Refresh folder");
			refresh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {

						refreshFolder(new File(currentFolder));
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// -------------Delete directory
			final JButton delete = new JButton(
					new ImageIcon(this.getClass().getResource("/movies/movieIMG/deleteFile.png")));
			delete.setPreferredSize(dim);
			delete.setMaximumSize(dim);
			delete.setMinimumSize(dim);
			delete.setToolTipText("Delete folder");
			delete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// The path is read from model column 1, HIDDENPATH, after the selected
						// view row is mapped through the sorter.
						int i = tableMovieFolder.getSelectedRow();
						String mPath = tableMovieFolder.getModel()
								.getValueAt(tableMovieFolder.convertRowIndexToModel(i), 1).toString();
						File f = new File(mPath);
						// listFiles counts the direct entries only, subfolders included as one
						// entry each.
						int n_files = f.listFiles().length;
						int resp = JOptionPane.showConfirmDialog(null,
								"Folder \"" + f.getName() + "\" contains " + n_files
										+ " files; are you sure you want to delete it?");

						// Only an explicit Yes deletes; No, Cancel or closing the dialog leaves
						// the folder. deleteDirectory removes it with all its contents.
						if (resp == JOptionPane.YES_OPTION) {
							FileUtils.deleteDirectory(f);
							refreshFolder(new File(currentFolder));
						}

					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// --------------Move folder
			final JButton move = new JButton(
					new ImageIcon(this.getClass().getResource("/movies/movieIMG/moveMovie.png")));
			move.setPreferredSize(dim);
			move.setMaximumSize(dim);
			move.setMinimumSize(dim);
			move.setToolTipText("Move movie");
			move.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						final int row = tableMovieFolder.getSelectedRow();
						// Returns here when nothing is selected, before any dialog is built.
						if (row == -1) {
							JOptionPane.showMessageDialog(null, "No movie selected", "info",
									JOptionPane.INFORMATION_MESSAGE);
							return;
						}

						// A separate combo built like the toolbar one, so picking a destination
						// does not change the shown root.
						final JComboBox<Object> folderListCombo = new JComboBox<>();
						folderListCombo.addItem("Main folder");
						folderListCombo.setSelectedItem("Main folder");

						for (int i = 1; i <= 9; i++) {
							if (!UI.node.get("MoviePath" + i, "").equals("")) {
								folderListCombo.addItem("Folder " + i);
							}
						}

						// Path and id are captured now, before the modal dialog opens, so the
						// thread works on the row selected at this moment.
						final String selPath = tableMovieFolder.getModel()
								.getValueAt(tableMovieFolder.convertRowIndexToModel(row), 1).toString();
						final String selId = tableMovieFolder.getModel()
								.getValueAt(tableMovieFolder.convertRowIndexToModel(row), 2).toString();
						// ---------------Thread to move files---------------
						Runnable r = new Runnable() {
							public void run() {

								LoadingBar caricamento = null;
								try {
									String mPath = selPath;
									// Read when the thread runs, which is after the user presses
									// Move, so the choice made in the dialog applies.
									String selectedFolder = folderListCombo.getSelectedItem().toString();
									String destPath = "";
									if (selectedFolder.equals("Main folder")) {
										destPath = UI.node.get("MoviePath",
												System.getProperty("user.home") + "/Movies");
									} else {
										// Labels have the form "Folder n" with one digit, so
										// characters 7 to 8 give n; "Folder 3" yields "3" and the
										// key MoviePath3.
										String index = folderListCombo.getSelectedItem().toString().substring(7, 8);
										destPath = UI.node.get("MoviePath" + index, "");
									}

									// Progress window shown from this background thread while the
									// move runs.
									caricamento = new LoadingBar(null,
											"File transfer", 450 , 150);
									caricamento.visible();
									caricamento.setText("Moving files...");

									// The movie folder is moved inside destPath under its own
									// name; the final true creates destPath if it is absent.
									FileUtils.moveDirectoryToDirectory(new File(mPath), new File(destPath), true);
									// The movie's root folder label is kept in movies.db, where getMovieFolder reads it.
									PreparedStatement update = conn.prepareStatement("UPDATE Movies SET folder=? WHERE id=?");
									// Stores the label, e.g. "Folder 3", not the path.
									update.setString(1, selectedFolder);
									update.setString(2, selId);
									update.executeUpdate();
									update.close();

									caricamento.invisible();
									// The list is rebuilt on the event thread through invokeLater,
									// so the Swing model changes only there; the moved folder then
									// leaves the current root's list.
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											try {
												refreshFolder(new File(currentFolder));
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									});

								} catch (Exception ex) {
									// The progress bar is hidden only if it was created, since a
									// failure may come before that.
									if (caricamento != null) {
										caricamento.invisible();
									}
									JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
											JOptionPane.ERROR_MESSAGE);
								}

							}
						};

						String videoname = tableMovieFolder.getModel()
								.getValueAt(tableMovieFolder.convertRowIndexToModel(row), 0).toString();
						// ---------------------------------------------------------
						final JDialog dest = new JDialog();
						dest.setSize(new Dimension(300, 200));
						Toolkit kit = Toolkit.getDefaultToolkit();
						Dimension screenSize = kit.getScreenSize();
						int screenHeight = screenSize.height;
						int screenWidth = screenSize.width;
						// Modal, so setVisible(true) below blocks until the Move button hides the
						// dialog or the user closes it.
						dest.setModal(true);
						dest.setResizable(false);
						dest.setTitle("Move movie to folder");
						// Centres the 300 by 200 dialog; on a 1920 by 1080 screen, it lands at
						// 810, 440.
						dest.setLocation((screenWidth - 300) / 2, (screenHeight - 200) / 2);
						dest.setIconImage(kit.getImage(this.getClass().getResource("/movies/movieIMG/moveMovie.png")));

						JPanel p = new JPanel();

						p.add(folderListCombo);
						JButton bt = new JButton("Move");
						bt.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {
									// The move runs on a new thread, so the event thread stays
									// free while files move.
									Thread t = new Thread(r);
									t.start();
									// Hiding the modal dialog lets setVisible(true) below return.
									dest.setVisible(false);
								} catch (Exception ex) {
									ex.printStackTrace();
									JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
											JOptionPane.ERROR_MESSAGE);
								}
							}
						});
						JPanel bp = new JPanel();
						bp.add(bt);

						JPanel mp = new JPanel(new BorderLayout());
						JLabel lab = new JLabel("<html>Move <b>" + videoname + "</b> to folder:<br/><br/><br/></html>");
						JPanel labp = new JPanel();
						labp.add(lab);
						mp.add(labp, BorderLayout.NORTH);
						mp.add(p, BorderLayout.CENTER);
						mp.add(bp, BorderLayout.SOUTH);
						dest.setContentPane(mp);

						dest.setVisible(true);
						return;

					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// -------------Refresh background image
			final JButton refresh_image = new JButton(
					new ImageIcon(this.getClass().getResource("/movies/movieIMG/refreshIMG.png")));
			refresh_image.setPreferredSize(dim);
			refresh_image.setMaximumSize(dim);
			refresh_image.setMinimumSize(dim);
			refresh_image.setToolTipText("Update background image");
			refresh_image.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Acts on movie_id and movie_name from the last folder-table click;
						// getMovieFolder finds that movie's folder by its id.
						String movieFolder = MovieUtilities.getMovieFolder(movie_id);
						MovieUtilities mu = new MovieUtilities();
						MovieDBParser par = new MovieDBParser();
						Document movie = par.getDocument(movie_id, UI.node.get("MovieLanguage", "en"), false);
						// The images are fetched again into the movie's folder, and then the
						// wallpaper is reloaded from the file.
						mu.getMultimedia(movie_name, movieFolder, movie, true);
						
						mainPanel.setImage(movieFolder + "/_wallpaper_" + EscapeCharacters.escape(movie_name) + ".jpg");
						JOptionPane.showMessageDialog(null, "Image updated", "info", JOptionPane.INFORMATION_MESSAGE);
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		
			// Stacks the year, genre and director rows above the folder table.
			final Box vbox = Box.createVerticalBox();
			
			JPanel upperPanel = new JPanel();
			upperPanel.setOpaque(false);
			upperPanel.add(freeSpace);
			upperPanel.add(folderListCombo);
			upperPanel.add(startCataloguing);
			upperPanel.add(openFolder);
			upperPanel.add(refresh);
			upperPanel.add(delete);
			upperPanel.add(move);
			upperPanel.add(refresh_image);
			
			final JPanel genrePanel=new JPanel();
			genrePanel.setOpaque(false);
			JLabel genLabel=new JLabel("<html><b><FONT COLOR=White>&nbsp;Genre:&nbsp;</FONT></b></html>");
			genLabel.setOpaque(true);
			// The same half-transparent black backing keeps white text readable over the
			// wallpaper.
			genLabel.setBackground(new Color(0, 0, 0, 0.5f));
			genrePanel.add(genLabel);
			genrePanel.add(genreCombo);
			final JPanel directorPanel=new JPanel();
			directorPanel.setOpaque(false);
			JLabel dirLabel=new JLabel("<html><b><FONT COLOR=White>&nbsp;Director:&nbsp;</FONT></b></html>");
			dirLabel.setOpaque(true);
			dirLabel.setBackground(new Color(0, 0, 0, 0.5f));
			directorPanel.add(dirLabel);
			directorPanel.add(directorCombo);
			final JPanel yearPanel=new JPanel();
			yearPanel.setOpaque(false);
			JLabel yearLabel=new JLabel("<html><b><FONT COLOR=White>&nbsp;Year:&nbsp;</FONT></b></html>");
			yearLabel.setOpaque(true);
			yearLabel.setBackground(new Color(0, 0, 0, 0.5f));
			yearPanel.add(yearLabel);
			yearPanel.add(yearCombo);
			vbox.add(yearPanel);
			vbox.add(genrePanel);
			vbox.add(directorPanel);
			westPanel.add(vbox, BorderLayout.NORTH);
			
			
			// -----------Play selected movie
			JButton play = new JButton(new ImageIcon(this.getClass().getResource("/movies/movieIMG/play.png")));
			play.setPreferredSize(dim);
			play.setMaximumSize(dim);
			play.setMinimumSize(dim);
			play.setToolTipText("Play selected movie");
			play.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Needs a row selected in the file table; nothing happens otherwise.
						int i = tableMv.getSelectedRow();
						if (i != -1) {
							String movie = tableMv.getValueAt(i, 0).toString();
							// The full path comes from hidden model column 3; the shown name comes
							// from view column 0.
							String m = tableMv.getModel().getValueAt(tableMv.convertRowIndexToModel(i), 3).toString();

							// An empty MediaPlayerMoviePath preference means the movie plays in an
							// embedded player in a new tab.
							if (UI.node.get("MediaPlayerMoviePath", "").equals("")) { // No
																						// media
																						// player
																						// defined;
																						// play
																						// inside
																						// program
								JPanel playerPanel = new JPanel(new BorderLayout());
								JWMediaPlayer player = null;
								JVLCPlayer player2 = null;
								// The VLC-based player is used when os.name is Linux or starts
								// with "Mac OS"; any other system gets the Windows Media Player
								// component.
								if (System.getProperty("os.name").equals("Linux")
										|| System.getProperty("os.name").startsWith("Mac OS")) {
									player2 = new JVLCPlayer();
									playerPanel.add(player2, BorderLayout.CENTER);
									player2.load(m);
								} else {
									player = new JWMediaPlayer();
									playerPanel.add(player, BorderLayout.CENTER);
									player.load(m);
								}
								// Tab titles are cut to 25 characters plus "..."; a 30-character
								// name keeps its first 25.
								if (movie.length() > 25) {
									movie = movie.substring(0, 25) + "...";
								}
								UI.tabbedPane.addTab(movie, new ImageIcon(this.getClass().getResource("/TV/wmpMini.png")),
										playerPanel);
								// The new tab is the last one, so selecting count minus one shows
								// it.
								UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
							} else { // Use the external media player
								// The array form passes the path as one argument, so spaces in it
								// do not split it.
								String[] cmd = { UI.node.get("MediaPlayerMoviePath", ""), m };
								Runtime.getRuntime().exec(cmd);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			JButton rename = new JButton(new ImageIcon(this.getClass().getResource("/movies/movieIMG/rename.png")));
			rename.setPreferredSize(dim);
			rename.setMaximumSize(dim);
			rename.setMinimumSize(dim);
			rename.setToolTipText("Rename selected movie");
			rename.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						int i = tableMv.getSelectedRow();
						if (i != -1) {
							String mPath = tableMv.getModel().getValueAt(tableMv.convertRowIndexToModel(i), 3)
									.toString();
							String m = tableMv.getModel().getValueAt(tableMv.convertRowIndexToModel(i), 0).toString();
							// The dialog is prefilled with the current name; Cancel returns null
							// and nothing changes.
							String srt_name = JOptionPane.showInputDialog("Insert new name", m);
							if (srt_name != null) {
								// The new name is escaped and the file stays in the same parent
								// folder.
								srt_name = EscapeCharacters.escape(srt_name);
								File f = new File(mPath);
								File parentFolder = f.getParentFile();
								// renameTo returns false instead of throwing on failure, hence the
								// explicit message.
								if (f.renameTo(new File(parentFolder, srt_name))) {
									// On success, model columns 0 and 3 are updated in place, so
									// the table shows the new name without reloading.
									tableMv.getModel().setValueAt(srt_name, i, 0);
									tableMv.getModel().setValueAt(new File(parentFolder, srt_name).getPath(), i, 3);
								} else {
									JOptionPane.showMessageDialog(null, "Unable to rename file", "error",
											JOptionPane.ERROR_MESSAGE);
								}
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// Edit with video program
			JButton launcher1 = new JButton(
					new ImageIcon(this.getClass().getResource("/movies/movieIMG/videoEditor.png")));
			launcher1.setPreferredSize(dim);
			launcher1.setMaximumSize(dim);
			launcher1.setMinimumSize(dim);
			launcher1.setToolTipText("Open movie with video editor program");
			launcher1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Editor path from the MovieEditor1 preference; an empty value means none
						// is set.
						String programPath = UI.node.get("MovieEditor1", "");
						int i = tableMv.getSelectedRow();
						if (i != -1) {
							if (!programPath.equals("")) {
								String mPath = tableMv.getModel().getValueAt(tableMv.convertRowIndexToModel(i), 3)
										.toString();
								String[] cmd = { programPath, mPath };
								// The editor is launched with the file path as its single
								// argument.
								Runtime.getRuntime().exec(cmd);
							} else {
								JOptionPane.showMessageDialog(null, "Video editor program not defined", "info",
										JOptionPane.INFORMATION_MESSAGE);
							}

						}
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			
			// The east panel asks for half the UI width; 2000 is its preferred height.
			eastPanel.setPreferredSize(new Dimension(UI.WIDTH / 2, 2000));

			JPanel postit = new JPanel();
			postit.add(poster);

			postit.setOpaque(false);
			JScrollPane scroller2 = new JScrollPane(tableMv);
			tableMv.setOpaque(false);
			tableMv.setBackground(alphaZero);
			
			tableMv.setDefaultRenderer(Object.class, new MovieListRenderer());
			scroller2.getViewport().setOpaque(false);
			scroller2.getViewport().setBackground(alphaZero);
			
			JPanel p2 = new JPanel(new BorderLayout());
			p2.setOpaque(false);
			JPanel upperPanel2 = new JPanel();
			upperPanel2.setOpaque(false);
			upperPanel2.add(play);
			upperPanel2.add(rename);
			upperPanel2.add(launcher1);
			p2.add(upperPanel2, BorderLayout.NORTH);
			p2.add(scroller2, BorderLayout.CENTER);

			// Poster on top, then the file toolbar and file table below it.
			eastPanel.add(postit, BorderLayout.NORTH);
			eastPanel.add(p2, BorderLayout.CENTER);
			eastPanel.setOpaque(false);
			
			
			
			// Toolbar on top, folder list and filters in the centre, movie details on the right.
			mainPanel.add(upperPanel, BorderLayout.NORTH);
			mainPanel.add(westPanel, BorderLayout.CENTER);
			mainPanel.add(eastPanel, BorderLayout.EAST);
			

			// Adding the tab is the last step, so any earlier failure leaves no half-built tab.
			UI.tabbedPane.addTab("Movie Manager", new ImageIcon(this.getClass().getResource("/movies/movieIMG/movieMgrMini.png")),
					mainPanel, "Movies Manager");
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Error while starting Movie Manager: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	// -------------------------Refresh movie folder list-----------------------------------
	public void refreshFolder(File folder) throws Exception {
		// Builds a fresh three-column model; only FOLDER stays visible, while path and id are kept
		// for delete, move and the filters.
		dtmMovieFolder = new NonEditableTableModel();
		dtmMovieFolder.addColumn("FOLDER");
		dtmMovieFolder.addColumn("HIDDENPATH");
		dtmMovieFolder.addColumn("HIDDENID");

		// Only the direct children of the folder are scanned.
		File[] listFile = folder.listFiles();

		// Keep only the subfolders that contain an id.txt file
		for (int i = 0; i < listFile.length; i++) {

			File ff = listFile[i];
			// A visible subfolder is listed only when it holds id.txt, and the whole content of
			// that file becomes the row's id.
			if (ff.isDirectory() && !ff.isHidden()) {
				File idFile = new File(ff.getPath() + "/id.txt");
				String id = "";
				if (idFile.exists()) {
					id = FileUtils.readFileToString(idFile);
					dtmMovieFolder.addRow(new Object[] { ff.getName(), ff.getPath(), id });

				}
			}
		}
		tableMovieFolder.setModel(dtmMovieFolder);
		// Column 2 goes before column 1, because removing 1 first would shift HIDDENID to index 1.
		tableMovieFolder.removeColumn(tableMovieFolder.getColumnModel().getColumn(2));
		tableMovieFolder.removeColumn(tableMovieFolder.getColumnModel().getColumn(1));

		// Turning on auto-created sorting installs a sorter for the model just set, which the cast
		// below relies on.
		tableMovieFolder.setAutoCreateRowSorter(true);
		DefaultRowSorter sorter = ((DefaultRowSorter) tableMovieFolder.getRowSorter());
		ArrayList<Object> list = new ArrayList<Object>();
		// The sort key is model column 0, FOLDER.
		list.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		// The rows end up sorted by folder name, ascending.
		sorter.setSortKeys(list);
		sorter.sort();
	}
	
	//-------------------------Perform filter on list----------------------------
	public void doFilter() throws Exception{
		// Each filter pass starts from a full reload of the current root, so rows removed by an
		// earlier pass come back before the filters apply again.
		refreshFolder(new File(currentFolder));
		if (year_filter){
			// Rows are walked from the last one down, so removeRow does not shift rows not yet
			// checked.
			for (int i=dtmMovieFolder.getRowCount()-1; i>=0;i--){
				// The year test is a substring test on the folder name: with 1999 selected, "Title
				// (1999)" stays and "Title 1999" goes.
				if (!dtmMovieFolder.getValueAt(i, 0).toString().contains("("+yearCombo.getSelectedItem().toString()+")")){
					dtmMovieFolder.removeRow(i);
				}
			}
		}
		
		// Runs after the year filter, so it checks only the rows that are left, with one query per
		// row.
		if (genre_filter){
			for (int i=dtmMovieFolder.getRowCount()-1; i>=0;i--){
				PreparedStatement query=conn.prepareStatement("SELECT genre FROM Movies WHERE id=?");
				String genre="";
				// The id is read through the table's model, which is dtmMovieFolder itself after
				// refreshFolder, at model row i in the HIDDENID column.
				query.setString(1, tableMovieFolder.getModel().getValueAt(i, 2).toString());
				ResultSet res=query.executeQuery();
				// When no row matches the id (or its genre is NULL), genre stays empty and the row
				// is dropped.
				res.next();
				// If next found no row, getString throws; the catch closes the result set and
				// genre stays empty.
				try{
					if(res.getString(1)!=null) genre=res.getString(1);
				}
				catch (Exception e){
					res.close();
				}
				if (res!=null){res.close();}
				query.close();
				// Substring match: a stored genre text that contains the selected text keeps the
				// row.
				if (!genre.contains(genreCombo.getSelectedItem().toString())){
					dtmMovieFolder.removeRow(i);
				}
			}
		}
		
		// The director filter runs last, on the rows the other two left.
		if (director_filter){
			for (int i=dtmMovieFolder.getRowCount()-1; i>=0;i--){
				PreparedStatement query=conn.prepareStatement("SELECT director FROM Movies WHERE id=?");
				String director="";
				// The id comes from hidden column 2 of the model, as in the genre pass.
				query.setString(1, tableMovieFolder.getModel().getValueAt(i, 2).toString());
				ResultSet res=query.executeQuery();
				res.next();
				try{
					if(res.getString(1)!=null) director=res.getString(1);
				}
				catch (Exception e){
					res.close();
				}
				if (res!=null){res.close();}
				query.close();
				// Director needs an exact match, unlike genre; when no record or a NULL is found,
				// director stays empty and the row is dropped.
				if (!director.equals(directorCombo.getSelectedItem().toString())){
					dtmMovieFolder.removeRow(i);
				}
			}
		}
	}

}
