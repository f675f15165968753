/*
 * Builds the "Series Adding" tab: a sortable table of series loaded through ItasaParser, topped by
 * buttons that add ticked rows, search by name, tick rows from a MyItasa list, import a magic code
 * or reload the list. actionPerformed opens a new SQLite connection in conn and starts a thread
 * that calls startSearch to fill dtm, binds dtm to a JTable and adds the tab. Each add path first
 * looks for a leaf with the same name in the TVSeriesTab tree. It then calls addSerial or
 * addSerialMagic, which create the per-series tables, insert a TVSerial row through conn, append a
 * leaf node and save the tree to serial.dat. The names added during an action gather in
 * serial_added, so the caller can then select their new nodes.
 */
package series;

import Objects.FeedNode;

import TorlaLia.BackgroundPanel;
import TorlaLia.CenteredColumn;
import TorlaLia.CenteredColumnTransparentBold;
import TorlaLia.EditableTableModel;
import TorlaLia.JLabelBoxRendererTrasparent;
import TorlaLia.LoadingBar;
import TorlaLia.NonEditableTableModel;

import core.Main;
import core.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.tree.TreePath;

import series.info.TVDBParser;
import series.info.TVRageParser;
import series.itasa.ItasaParser;
import series.itasa.Logger;
import series.itasa.User;
import series.objects.CWCheckBoxRendererTransparent;
import series.objects.News;
import series.objects.Series;
import series.subtitles.SubsfactoryRetrieval;
import series.utilities.EscapeCharacters;
import series.utilities.NewsRetrievalLink;

import utilities.Crypto;
import utilities.FeedManager;

/**
 * Listener of the search button passed to the constructor. Every click builds and appends a new
 * tab, and all such tabs share this instance's fields: dtm, conn, serial_added and the lookup
 * results.
 */
public class SerialAdding implements ActionListener {

	/**
	 * Header label with the row count. startSearch gives it a half-transparent black background,
	 * and its text is rewritten after each load and refresh.
	 */
	JLabel seriesFound = new JLabel();
	JButton search_button;

	/**
	 * Names passed to addSerial or addSerialMagic. add1 empties the list at its start and then
	 * uses it to select every node added by that click.
	 */
	ArrayList<String> serial_added = new ArrayList<String>();

	/**
	 * Names of ticked rows that already had a leaf in the tree. add1 fills it and empties it at
	 * the start of each click.
	 */
	ArrayList<String> serial_existing = new ArrayList<String>();

	/**
	 * Connection used by addSerial, addSerialMagic and the background address update, so
	 * actionPerformed must have run before any add. Each actionPerformed call closes the previous
	 * connection and replaces it.
	 */
	Connection conn = null;

	/**
	 * Written by the tvdbTask thread inside addSerial and read only after that thread is joined.
	 * The task resets it to empty first, so a failed lookup stores an empty tvdbcode instead of
	 * the previous series' value.
	 */
	String tvdb_id = "";

	/**
	 * News feed address bound into the TVSerial insert. newsTask resets it to this default before
	 * searching, so a series with no matching news entry gets the default.
	 */
	String feednews = "http://feeds.feedburner.com/SpoilerTv";

	/**
	 * Static, so the most recently loaded list is shared by every instance. Each load or refresh
	 * replaces it.
	 */
	static ArrayList<Series> series_2 = new ArrayList<Series>();

	/**
	 * Model columns: NAME, SELECT (Boolean checkbox), HIDDENID (series id, removed from the view)
	 * and NEW (the new_se icon or an empty string). startSearch and refresh both reassign this
	 * field, so the table must be given the new model with setModel each time.
	 */
	EditableTableModel dtm = new EditableTableModel(1);

	/**
	 * One label instance is put in the NEW cell of every new series. The renderer rendr, set on
	 * view column 2, draws it.
	 */
	final JLabel new_se = new JLabel(new ImageIcon(Main.class.getResource("/images/new.png")));

	/**
	 * Count of loaded series whose isIs_new is true. It is recomputed on every load and refresh,
	 * and a popup shows it when it is not zero.
	 */
	int new_series = 0;

	/**
	 * Only butt is kept. actionPerformed disables it while the tab is built and enables it again
	 * when building ends or fails.
	 */
	public SerialAdding(JTree tr, JButton butt) {
		this.search_button = butt;
	}

	/**
	 * Fills a fresh dtm from ItasaParser.getItasaSeries(true, false). The work runs on loadThread,
	 * but join blocks until it finishes, so the caller sees the filled model when this returns. A
	 * load error is shown in a dialog and leaves the columns plus any rows added before the
	 * failure.
	 */
	public void startSearch() {
		dtm = new EditableTableModel(1);
		dtm.addColumn("NAME");
		dtm.addColumn("SELECT");
		dtm.addColumn("HIDDENID");
		dtm.addColumn("NEW");

		seriesFound.setOpaque(true);
		// Alpha 0.5 keeps the white count text readable over the background panel behind it.
		seriesFound.setBackground(new Color(0, 0, 0, 0.5f));

		Runnable loadTask = new Runnable() {
			public void run() {
				try {
					// Reset before counting, because the field keeps the total from the previous
					// load.
					new_series = 0;
					series_2 = ItasaParser.getItasaSeries(true, false);
					for (Series se : series_2) {
						if (se.isIs_new()) {
							new_series++;
							// Rows start unticked. The id goes in the hidden column so add1 can
							// still read it after the user re-sorts the view.
							dtm.addRow(new Object[] { se.getName(), new Boolean(false), se.getId(), new_se });
						} else {
							dtm.addRow(new Object[] { se.getName(), new Boolean(false), se.getId(), "" });
						}

					}
				} catch (Exception ex) {

					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, "Error while loading series: " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		Thread loadThread = new Thread(loadTask);
		try {
			loadThread.start();
			// join makes startSearch synchronous, which is what lets buildTask bind dtm right
			// after the call.
			loadThread.join();
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * Disables the search button, replaces conn with a connection to serial.db in
	 * UI.programFolder, and then returns at once while buildThread loads the data and builds the
	 * tab. The button is enabled again only inside buildTask.
	 */
	public void actionPerformed(ActionEvent e) {
		try {

			final JLabelBoxRendererTrasparent rendr = new JLabelBoxRendererTrasparent();
			rendr.setHorizontalAlignment(SwingConstants.CENTER);

			search_button.setEnabled(false);
			// conn holds only one connection, so the one from an earlier click is closed before it
			// is overwritten.
			if (conn != null)
				conn.close();
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");

			// Final so that every button listener created inside buildTask can refer to the same
			// table.
			final JTable table = new JTable();

			Runnable buildTask = new Runnable() {
				public void run() {
					try {
						// The loading bar stays visible for the whole startSearch call, because
						// that call blocks this thread until the load finishes.
						LoadingBar caricamento = new LoadingBar(null, "Loading series", 250, 80);
						caricamento.visible();
						caricamento.setText("Loading series");
						startSearch();
						caricamento.invisible();
						// From here the model columns are NAME, SELECT, HIDDENID and NEW, and view
						// and model indexes match until HIDDENID is removed below.
						table.setModel(dtm);
						table.setDefaultRenderer(Object.class, new CenteredColumnTransparentBold());

						table.getColumnModel().getColumn(1).setCellRenderer(new CWCheckBoxRendererTransparent());
						table.getColumnModel().getColumn(1).setPreferredWidth(10);
						// Removes HIDDENID from the view only. The model keeps it, so view index 2
						// now means NEW, and reading the id goes through table.getModel() with
						// model index 2.
						table.removeColumn(table.getColumnModel().getColumn(2));
						table.getColumnModel().getColumn(2).setCellRenderer(rendr);
						table.getColumnModel().getColumn(2).setMaxWidth(100);
						table.getTableHeader().setReorderingAllowed(false);

						// Creates the row sorter and sorts by NAME ascending. From then on the
						// view order differs from the model, so each model read or write below
						// converts the row with convertRowIndexToModel.
						table.setAutoCreateRowSorter(true);
						DefaultRowSorter sorter = ((DefaultRowSorter) table.getRowSorter());
						ArrayList l = new ArrayList();
						l.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
						sorter.setSortKeys(l);
						sorter.sort();

						// Editor for the SELECT column. Its checkbox takes the table's selection
						// or normal background, matching the row being edited.
						final JCheckBox CheckBox = new JCheckBox();
						CheckBox.setHorizontalAlignment(SwingConstants.CENTER);
						table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(CheckBox) {
							private static final long serialVersionUID = -3816883793072904476L;

							public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
								CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
								return super.getTableCellEditorComponent(table, val, isSelected, row, col);
							}
						});

						// Reloads with getItasaSeries(true, true) on the calling thread and
						// repeats the whole column setup. setModel rebuilds the column model from
						// the new model, which drops the renderers, widths, editor and the hidden
						// HIDDENID column.
						final JButton refresh = new JButton(new ImageIcon(getClass().getResource("/TV/refreshListIT.png")));
						refresh.setToolTipText("Refresh series list");

						refresh.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

									new_series = 0;
									series_2 = ItasaParser.getItasaSeries(true, true);
									dtm = new EditableTableModel(1);
									dtm.addColumn("NAME");
									dtm.addColumn("SELECT");
									dtm.addColumn("HIDDENID");
									dtm.addColumn("NEW");
									for (Series se : series_2) {
										if (se.isIs_new()) {
											new_series++;
											dtm.addRow(new Object[] { se.getName(), new Boolean(false), se.getId(), new_se });
										} else {
											dtm.addRow(new Object[] { se.getName(), new Boolean(false), se.getId(), "" });
										}

									}

									table.setModel(dtm);
									table.setDefaultRenderer(Object.class, new CenteredColumnTransparentBold());

									table.getColumnModel().getColumn(1).setCellRenderer(new CWCheckBoxRendererTransparent());
									table.getColumnModel().getColumn(1).setPreferredWidth(10);
									table.removeColumn(table.getColumnModel().getColumn(2));
									table.getColumnModel().getColumn(2).setCellRenderer(rendr);
									table.getColumnModel().getColumn(2).setMaxWidth(100);

									// Because auto row sorting is on, setModel installed a new
									// sorter, so the NAME sort key has to be set again.
									DefaultRowSorter sorter = ((DefaultRowSorter) table.getRowSorter());
									ArrayList l = new ArrayList();
									l.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
									sorter.setSortKeys(l);
									sorter.sort();

									final JCheckBox CheckBox = new JCheckBox();
									CheckBox.setHorizontalAlignment(SwingConstants.CENTER);
									table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(CheckBox) {
										private static final long serialVersionUID = -3816883793072904476L;

										public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
											CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
											return super.getTableCellEditorComponent(table, val, isSelected, row, col);
										}
									});

									// Row count after the refresh. The trailing non-breaking
									// spaces keep the text apart from the buttons.
									seriesFound.setText("<html><font color=\"white\"><b>" + table.getRowCount() + " series found &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</b></font></html>");
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									if (new_series != 0)
										JOptionPane.showMessageDialog(null, new_series + " new series available!");
								} catch (Exception ex) {

									ex.printStackTrace();
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									JOptionPane.showMessageDialog(null, "Error while refreshing series: " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}
							}
						});

						// Adds a series directly from a pasted code, without any lookups. The
						// decoded fields fill sn, idtvr, idtvdb, idsf, idit and status in that
						// order.
						final JButton magic = new JButton(new ImageIcon(getClass().getResource("/TV/magic.png")));
						magic.setToolTipText("Add series from magic code");
						magic.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {
									String name;
									name = JOptionPane.showInputDialog("Insert magic code", "");
									if (name == null || name.equals(""))
										return;

									// base64 of six '|'-separated fields, '*' standing for an empty one
									name = Crypto.base64decode(name);
									// StringTokenizer skips empty tokens, which is why empty
									// fields are written as '*' to keep their positions. For
									// example "A|*|7|*|9|o" gives sn "A", idtvr "", idtvdb "7",
									// idsf "", idit "9" and status "o", with count ending at 6.
									StringTokenizer st = new StringTokenizer(name, "|");
									String sn = "";
									String idtvr = "";
									String idtvdb = "";
									String idsf = "";
									String idit = "";
									String status = "";
									int count = 0;
									while (st.hasMoreTokens()) {
										String s = st.nextToken();
										if (s.equals("*"))
											s = "";

										if (count == 0)
											sn = s;
										if (count == 1)
											idtvr = s;
										if (count == 2)
											idtvdb = s;
										if (count == 3)
											idsf = s;
										if (count == 4)
											idit = s;
										if (count == 5)
											status = s;

										count++;
									}
									// Fewer or more than six tokens are rejected. The exception
									// message reaches the catch below and is shown in the error
									// dialog.
									if (count != 6) {
										throw new Exception("not a valid code!");
									}

									// Compares leaf names ignoring case. A match selects that
									// leaf, switches to the tab whose tooltip is "Series" and sets
									// existing, so nothing is added.
									boolean existing = false;
									FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();
									Enumeration en = root.breadthFirstEnumeration();
									while (en.hasMoreElements()) {
										FeedNode nod = (FeedNode) en.nextElement();
										if (!nod.getAllowsChildren()) {
											if (sn.equalsIgnoreCase(nod.getUserObject().toString())) {
												TreePath path = new TreePath(nod.getPath());
												TVSeriesTab.seriesTree.setSelectionPath(path);
												TVSeriesTab.seriesTree.scrollPathToVisible(path);
												for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
													if (UI.tabbedBar.getToolTipTextAt(i).equals("Series")) {
														UI.tabbedBar.setSelectedIndex(i);
														break;
													}
												}
												JOptionPane.showMessageDialog(null, "Series Already Existing");
												UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
												existing = true;
												break;
											}
										}
									}

									if (!existing) {

										// idit is passed as idserial, so the code's Itasa id fills
										// the id column and the remaining ids are stored as given.
										addSerialMagic(sn, idit, idtvr, idtvdb, idsf, status);

										// The new leaf is named exactly sn, so it is found with a
										// case-sensitive match, selected and shown, and the
										// listener returns at the first match.
										FeedNode root2 = (FeedNode) TVSeriesTab.model.getRoot();
										Enumeration en2 = root2.breadthFirstEnumeration();
										TVSeriesTab.seriesTree.setSelectionPath(null);
										while (en2.hasMoreElements()) {
											FeedNode nod = (FeedNode) en2.nextElement();
											if (!nod.getAllowsChildren() && sn.equals(nod.getUserObject().toString())) {
												TreePath path = new TreePath(nod.getPath());
												TVSeriesTab.seriesTree.setSelectionPath(path);
												TVSeriesTab.seriesTree.scrollPathToVisible(path);
												for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
													if (UI.tabbedBar.getToolTipTextAt(i).equals("Series")) {
														UI.tabbedBar.setSelectedIndex(i);
														return;
													}
												}
												return;
											}
										}

									}
								} catch (Exception ex) {

									ex.printStackTrace();
									JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}

							}
						});

						// Handles each ticked row in view order. A row that matches a leaf name
						// exactly is counted as existing and skipped. Otherwise its TVRage id and
						// status are looked up and addSerial is called. Afterwards the method
						// selects all added nodes, unticks the processed rows and reports the
						// counts.
						final JButton add1 = new JButton(new ImageIcon(getClass().getResource("/TV/addselected.png")));
						add1.setToolTipText("Add selected series");
						add1.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {
									List rows = new ArrayList();
									// removeAll on the list itself empties it, so both lists
									// reflect only this click.
									serial_added.removeAll(serial_added);
									serial_existing.removeAll(serial_existing);
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
									FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();
									Enumeration en = root.breadthFirstEnumeration();
									int count = 0;
									int existing = 0;
									for (int i = 0; i < table.getRowCount(); i++) {
										// i is a view index, and the model is read at its
										// converted index because sorting reorders the view.
										// SELECT always holds a Boolean, which the cast unboxes.
										if ((Boolean) table.getModel().getValueAt(table.convertRowIndexToModel(i), 1)) {
											// The view index is stored and converted again when
											// the row is unticked below.
											rows.add(i);
											count++;
											String feed_name = (String) table.getModel().getValueAt(table.convertRowIndexToModel(i), 0);
											String id = table.getModel().getValueAt(table.convertRowIndexToModel(i), 2).toString();
											boolean error = false;
											en = root.breadthFirstEnumeration();
											while (en.hasMoreElements()) {
												FeedNode nod = (FeedNode) en.nextElement();
												if (!nod.getAllowsChildren() && feed_name.equals(nod.getUserObject().toString())) {
													existing++;
													serial_existing.add(nod.getUserObject().toString());
													// count starts as the number of ticked rows and
													// drops by one for each existing series. For
													// example, 5 ticked rows with 2 existing gives "3
													// series added, 2 already existing".
													count--;
													error = true;
													break;
												}

											}

											// The MyItasa request runs for existing rows as well.
											// It is sent only when the MyItasaSync preference is
											// true and the login returns a MyItasa user. Failures
											// are only printed, so they do not stop the add.
											try {
												if (UI.node.getBoolean("MyItasaSync", false)) {
													User us = Logger.doLogin();
													if (us != null && us.isMyitasa()) {
														URL url = new URL("https://api.italiansubs.net/api/rest/myitasa/addShowToPref?show_id=" + id + "&authcode=" + us.getAuthcode() + "&apikey=" + "YOUR_ITASA_API_KEY");
														TVSeriesTab.webClient.getPage(url);
													}
												}
											} catch (Exception ex) {
												ex.printStackTrace();
											}

											if (!error) {
												ArrayList<String> ids = new ArrayList<String>();
												// Element 0 of the result is used as the TVRage id
												// and element 1 as the status. The list name also
												// serves as real_name for the TVDB lookup, and year
												// is passed empty.
												ids = TVRageParser.getSeriesIDStatus(feed_name, id);
												String idTVRage = ids.get(0);
												addSerial(feed_name, id, idTVRage, feed_name, ids.get(1), "");
											}
										}
									}
									// Clears the selection, then uses addSelectionPath for each
									// leaf named in serial_added, which builds one multi-selection
									// covering every node added by this click.
									en = root.breadthFirstEnumeration();
									TVSeriesTab.seriesTree.setSelectionPath(null);
									while (en.hasMoreElements()) {
										FeedNode nod = (FeedNode) en.nextElement();
										for (String s : serial_added) {
											if (!nod.getAllowsChildren() && s.equals(nod.getUserObject().toString())) {
												TreePath path = new TreePath(nod.getPath());
												TVSeriesTab.seriesTree.addSelectionPath(path);
												TVSeriesTab.seriesTree.scrollPathToVisible(path);
												for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
													if (UI.tabbedBar.getToolTipTextAt(i).equals("Series")) {
														UI.tabbedBar.setSelectedIndex(i);
														break;
													}
												}
												break;
											}
										}

									}
									
									// Unticks every processed row, including those skipped as
									// existing.
									for (Iterator<Integer> iterator = rows.iterator(); iterator.hasNext();) {
										int i = ((Integer) iterator.next()).intValue();
										table.getModel().setValueAt(false, table.convertRowIndexToModel(i), 1);
									}

									if (existing > 0)
										JOptionPane.showMessageDialog(null, count + " series added, " + existing + " already existing");
									else
										JOptionPane.showMessageDialog(null, count + " series added");

									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
								} catch (Exception ex) {
									ex.printStackTrace();
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}

							}
						});

						// Opens a modal dialog with a name field, a Go button and table2 for
						// results from TVRageParser.getSeries. Clicking a result row adds that
						// series.
						final JButton addByName = new JButton(new ImageIcon(getClass().getResource("/TV/addname.png")));
						addByName.setToolTipText("Add series by name");
						addByName.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {

									final JDialog d = new JDialog();
									d.setSize(400, 300);
									// Centers the 400×300 dialog using UI.WIDTH and UI.HEIGHT.
									d.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 300) / 2);
									d.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/tv2.png")));
									d.setLayout(new BorderLayout());
									d.setResizable(false);
									d.setTitle("Search");
									d.setModal(true);

									final JTextField finder = new JTextField();
									JPanel pan = new JPanel();
									pan.add(new JLabel("Series name: "));
									pan.add(finder);
									final JButton go = new JButton("Go");
									pan.add(go);
									finder.setPreferredSize(new Dimension(150, 25));
									d.add(new JScrollPane(pan), "North");

									final JTable table2 = new JTable();

									go.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent arg0) {
											try {
												// Removes the handlers attached by earlier searches,
												// so a click runs only the newest handler, which
												// reads this search's found_series.
												MouseListener[] ml = table2.getMouseListeners();
												for (int i = 0; i < ml.length; i++) {
													table2.removeMouseListener(ml[i]);
												}
												String serial_name = finder.getText();
												if (serial_name.equals("")) {
													JOptionPane.showMessageDialog(null, "Not a valid series name");
													return;
												}

												ArrayList<Series> found_series;
												found_series = TVRageParser.getSeries(serial_name);

												// This local model hides the field dtm. Rows follow
												// the order of found_series, and table2 has no
												// sorter, so a clicked row index also indexes
												// found_series.
												NonEditableTableModel dtm = new NonEditableTableModel();
												dtm.addColumn("SERIES");
												dtm.addColumn("YEAR");

												if (found_series != null) {
													for (Series tv : found_series) {
														dtm.addRow(new Object[] { tv.getName(), tv.getYear() });
													}
												}

												table2.setModel(dtm);
												table2.getColumnModel().getColumn(1).setPreferredWidth(10);
												table2.setDefaultRenderer(Object.class, new CenteredColumn());
												table2.getTableHeader().setReorderingAllowed(false);

												table2.addMouseListener(new MouseAdapter() {

													// Closes the dialog first, then turns the clicked
													// row into a series name and checks the tree for it,
													// ignoring case, like the other add paths.
													public void mouseClicked(MouseEvent event) {
														try {
															d.dispose();
															UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
															int row = table2.rowAtPoint(event.getPoint());
															String sn = table2.getValueAt(row, 0).toString();

															boolean existing = false;
															FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();
															Enumeration en = root.breadthFirstEnumeration();
															while (en.hasMoreElements()) {
																FeedNode nod = (FeedNode) en.nextElement();
																if (!nod.getAllowsChildren() && sn.equalsIgnoreCase(nod.getUserObject().toString())) {
																	TreePath path = new TreePath(nod.getPath());
																	TVSeriesTab.seriesTree.setSelectionPath(path);
																	TVSeriesTab.seriesTree.scrollPathToVisible(path);
																	for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
																		if (UI.tabbedBar.getToolTipTextAt(i).equals("Series")) {
																			UI.tabbedBar.setSelectedIndex(i);
																			break;
																		}
																	}

																	JOptionPane.showMessageDialog(null, "Series Already Existing");
																	UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
																	existing = true;
																	break;
																}
															}

															// Stays "-1" when the Itasa load fails or no loaded
															// series has this name ignoring case. That value is
															// then sent in the MyItasa request and stored as the
															// id.
															String itasacode = "-1";
															if (!existing) {
																try {
																	ArrayList<Series> series1 = ItasaParser.getItasaSeries(true, false);
																	for (Series se : series1) {
																		if (sn.equalsIgnoreCase(se.getName())) {
																			itasacode = se.getId();
																			break;
																		}
																	}
																} catch (Exception ex) {
																	ex.printStackTrace();
																}

																try {
																	if (UI.node.getBoolean("MyItasaSync", false)) {
																		User us = Logger.doLogin();
																		if (us != null && us.isMyitasa()) {
																			URL url = new URL("https://api.italiansubs.net/api/rest/myitasa/addShowToPref?show_id=" + itasacode + "&authcode=" + us.getAuthcode() + "&apikey=" + "YOUR_ITASA_API_KEY");
																			TVSeriesTab.webClient.getPage(url);
																		}
																	}
																} catch (Exception ex) {
																	ex.printStackTrace();
																}

																// The clicked TVRage result supplies id_tvrage,
																// real_name, status and year. addSerial passes
																// real_name and year to the TVDB lookup.
																addSerial(sn, itasacode, ((Series) found_series.get(row)).getId(), ((Series) found_series.get(row)).getName(),
																		((Series) found_series.get(row)).getStatus(), ((Series) found_series.get(row)).getYear());

																FeedNode root2 = (FeedNode) TVSeriesTab.model.getRoot();
																Enumeration en2 = root2.breadthFirstEnumeration();
																TVSeriesTab.seriesTree.setSelectionPath(null);
																while (en2.hasMoreElements()) {
																	FeedNode nod = (FeedNode) en2.nextElement();
																	if (!nod.getAllowsChildren() && sn.equals(nod.getUserObject().toString())) {
																		TreePath path = new TreePath(nod.getPath());
																		TVSeriesTab.seriesTree.setSelectionPath(path);
																		TVSeriesTab.seriesTree.scrollPathToVisible(path);
																		for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
																			if (UI.tabbedBar.getToolTipTextAt(i).equals("Series")) {
																				UI.tabbedBar.setSelectedIndex(i);
																				break;
																			}
																		}
																		break;
																	}
																}

																UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

																// run() is called as a plain method, so
																// SerialLoading finishes on this listener's thread
																// before mouseClicked returns.
																SerialLoading st = new SerialLoading(sn);
																st.run();
															}
														} catch (Exception e) {

															UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
															JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
														}
													}
												});

											} catch (Exception ex) {
												ex.printStackTrace();
												UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
												JOptionPane.showMessageDialog(null, "Error while adding series: " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
											}
										}
									});

									// Pressing Enter in the field runs the same search as clicking
									// Go.
									finder.addKeyListener(new KeyAdapter() {
										public void keyPressed(KeyEvent ke) {
											if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
												go.doClick();
											}
										}
									});
									d.add(new JScrollPane(table2), "Center");
									d.setVisible(true);
								} catch (Exception ex) {
									ex.printStackTrace();
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									JOptionPane.showMessageDialog(null, "Error while adding series: " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

								}
							}
						});

						// Ticks and selects the rows whose NAME matches, ignoring case, a series
						// in the user's MyItasa list. Nothing is added until add1 is pressed. The
						// popup reports the size of the list, which also counts series that had no
						// matching row.
						final JButton myitasa = new JButton(new ImageIcon(getClass().getResource("/TV/myitasa.png")));
						myitasa.setToolTipText("Import from MyItasa account");
						myitasa.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
									ArrayList<Series> elenco_serie = ItasaParser.getMyitasaSeries();
									for (Series s : elenco_serie) {
										for (int p = 0; p < table.getRowCount(); p++) {
											String tableValue = table.getModel().getValueAt(table.convertRowIndexToModel(p), 0).toString();
											if (tableValue.equalsIgnoreCase(s.getName())) {
												table.getModel().setValueAt(true, table.convertRowIndexToModel(p), 1);
												// addRowSelectionInterval expects view indexes, so p
												// is used without conversion here.
												table.addRowSelectionInterval(p, p);
												break;
											}
										}
									}
									JOptionPane.showMessageDialog(null, elenco_serie.size() + " series found!");
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
								} catch (Exception ex) {
									ex.printStackTrace();
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									JOptionPane.showMessageDialog(null, "Error while importing series: " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}
							}
						});

						// Count label and buttons go in NORTH and the table in CENTER. The table,
						// the viewport and the panel are made transparent with an alpha-zero color
						// so the panel background shows through.
						BackgroundPanel p = new BackgroundPanel("");
						JPanel buttonPanel = new JPanel();
						buttonPanel.setOpaque(false);
						seriesFound.setText("<html><font color=\"white\"><b>" + table.getRowCount() + " series found &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</b></font></html>");
						buttonPanel.add(seriesFound);
						buttonPanel.add(add1);
						buttonPanel.add(addByName);
						buttonPanel.add(myitasa);
						buttonPanel.add(magic);
						buttonPanel.add(refresh);
						JScrollPane scroller = new JScrollPane(table);
						Color alphaZero = new Color(0, true);

						p.setOpaque(false);
						table.setOpaque(false);
						table.setBackground(alphaZero);
						scroller.getViewport().setOpaque(false);
						scroller.getViewport().setBackground(alphaZero);

						p.add(scroller, BorderLayout.CENTER);
						p.add(buttonPanel, BorderLayout.NORTH);

						UI.tabbedPane.addTab("Series Adding", new ImageIcon(getClass().getResource("/TV/addtvmini.png")), p);
						// The new tab is always last, so its index is getTabCount() - 1.
						UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);

						search_button.setEnabled(true);

						if (new_series != 0)
							JOptionPane.showMessageDialog(null, new_series + " new series available!");

					} catch (Exception ex) {
						// A failure while building only enables the button again, and no message
						// is shown.
						search_button.setEnabled(true);
					}
				}
			};
			// Runs the build on its own thread so actionPerformed returns while startSearch is
			// still loading.
			Thread buildThread = new Thread(buildTask);
			buildThread.start();

		} catch (Exception ex) {

			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

		}

	}

	/**
	 * Registers one series. It creates the download folder and the per-series tables, runs the
	 * TVDB id and news feed lookups in parallel and waits for both, then inserts the TVSerial row.
	 * After that it starts the Subsfactory address update without waiting, appends a leaf node and
	 * saves the tree.
	 */
	private void addSerial(String serial_name, String idserial, String id_tvrage, String real_name, String status, String year) throws Exception {
		FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();
		FeedNode node = new FeedNode(serial_name);
		node.setAllowsChildren(false);

		// The name is recorded before any step that can throw, so it stays in serial_added even if
		// a later step fails.
		serial_added.add(serial_name);

		// The folder path is the SubDirectory preference, defaulting to user.home plus "/Serial",
		// followed by the escaped name. mkdir creates only the last level, so the parent folder
		// must already exist.
		String SubDirectory = UI.node.get("SubDirectory", System.getProperty("user.home") + "/Serial");
		File downloadDirectory = new File(SubDirectory + "/" + EscapeCharacters.escape(serial_name));
		if (!downloadDirectory.exists())
			downloadDirectory.mkdir();

		Statement query = conn.createStatement();
		try {
			// Table names are the series name plus SERIES or SUBS inside backquotes, with each
			// backquote doubled, so the name A`B gives `A``BSERIES`. The unique constraint stores
			// each torrent or sub and date pair only once.
			query.executeUpdate("create table IF NOT EXISTS `" + serial_name.replace("`", "``") + "SERIES`(torrent,date,unique(torrent,date));");
			query.executeUpdate("create table IF NOT EXISTS `" + serial_name.replace("`", "``") + "SUBS`(sub,date,unique(sub,date));");
			query.executeUpdate("create table IF NOT EXISTS ItasaSubtitles(sub,date,unique(sub,date));");
		} finally {
			query.close();
		}

		// Nine placeholders: 1 name, 2 address, 3 id, 4 feednews, 5 subfolder, 6 urlid, 7
		// tvdbcode, 8 status and 9 alias. Every other column gets a fixed default.
		PreparedStatement stat = conn
				.prepareStatement("INSERT INTO TVSerial(name,address,id,torrent,subs,tname,feednews,autodownload,subfolder, HD, LD, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount,lastvisit,itasaSync,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode) VALUES(?,?,?,'','Itasa','EZTV',?,'yes',?,1,1,?,'','',?,'',1,?,'','','','',0,'',1,'','','','NONE',?,'Subtitles and torrents',1)");

		stat.setString(1, serial_name);
		// Must start after the insert, because it updates the row by name. It fills address, left
		// empty by the insert, with the code from SubsfactoryRetrieval.find.
		Runnable subsTask = new Runnable() {
			public void run() {
				try {
					SubsfactoryRetrieval.loadSeries();

					String sfcode = "";
					sfcode = SubsfactoryRetrieval.find(serial_name);

					PreparedStatement stat = conn.prepareStatement("UPDATE TVSerial SET address=? WHERE name = ?");
					stat.setString(1, sfcode);
					stat.setString(2, serial_name);
					try {
						stat.executeUpdate();
					} finally {
						stat.close();
					}
				} catch (Exception ex) {

					ex.printStackTrace();
				}
			}
		};

		// Stores its result in the field tvdb_id, since a Runnable cannot return a value to the
		// caller.
		Runnable tvdbTask = new Runnable() {
			public void run() {
				try {
					tvdb_id = "";
					tvdb_id = TVDBParser.getSeriesID(real_name, idserial, year);
				} catch (Exception ex) {

					ex.printStackTrace();
				}
			}
		};

		// Normalizes the name: one hard-coded title is first replaced by a short form, then the
		// name is lowercased with spaces and colons removed. It picks the first News entry whose
		// colon-free name is a prefix of the result. For example "Doctor Who: X" becomes
		// "doctorwhox" and matches an entry named "doctorwho".
		Runnable newsTask = new Runnable() {
			public void run() {
				try {
					String checkName = serial_name;
					if (serial_name.equals("How I Met Your Mother")) {
						checkName = "HIMYM";
					}
					checkName = checkName.toLowerCase().replaceAll(" ", "").replaceAll(":", "");
					feednews = "http://feeds.feedburner.com/SpoilerTv";
					ArrayList<News> news = NewsRetrievalLink.getNews();
					if (news != null) {
						for (News n : news) {
							String cname = n.getNome().replaceAll(":", "");
							if (checkName.startsWith(cname)) {
								feednews = n.getUrl();
								break;
							}
						}
					}
				} catch (Exception ex) {

					ex.printStackTrace();
				}
			}
		};

		// The two lookups run at the same time, and both joins finish before tvdb_id and feednews
		// are bound into the insert.
		Thread tvdbThread = new Thread(tvdbTask);
		Thread newsThread = new Thread(newsTask);

		tvdbThread.start();
		newsThread.start();
		tvdbThread.join();
		newsThread.join();

		// address starts empty, and subsTask fills it in later.
		stat.setString(2, "");
		stat.setString(3, idserial);
		stat.setString(4, feednews);
		stat.setString(5, SubDirectory + "/" + EscapeCharacters.escape(serial_name));
		stat.setString(6, id_tvrage);
		stat.setString(7, tvdb_id);
		stat.setString(8, status);
		stat.setString(9, serial_name);

		try {
			stat.executeUpdate();
		} finally {
			stat.close();
		}

		// This thread is not joined, so the method can return while the address update is still
		// using conn.
		Thread subsThread = new Thread(subsTask);
		subsThread.start();

		// Appends the leaf after the root's last child. saveFeeds then writes the whole tree to
		// serial.dat.
		TVSeriesTab.model.insertNodeInto(node, root, root.getChildCount());

		FeedManager.saveFeeds(TVSeriesTab.model, "serial.dat");

	}

	/**
	 * Follows the same folder, table, insert and tree steps as addSerial, but takes every id from
	 * the magic code. No lookup threads run, address is set at once and feednews is the fixed
	 * default feed.
	 */
	private void addSerialMagic(String serial_name, String idserial, String id_tvrage, String idtvdb, String idsf, String status) throws Exception {
		FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();
		FeedNode node = new FeedNode(serial_name);
		node.setAllowsChildren(false);

		serial_added.add(serial_name);

		String SubDirectory = UI.node.get("SubDirectory", System.getProperty("user.home") + "/Serial");
		File downloadDirectory = new File(SubDirectory + "/" + EscapeCharacters.escape(serial_name));
		if (!downloadDirectory.exists())
			downloadDirectory.mkdir();

		Statement query = conn.createStatement();
		try {
			query.executeUpdate("create table IF NOT EXISTS `" + serial_name.replace("`", "``") + "SERIES`(torrent,date,unique(torrent,date));");
			query.executeUpdate("create table IF NOT EXISTS `" + serial_name.replace("`", "``") + "SUBS`(sub,date,unique(sub,date));");
			query.executeUpdate("create table IF NOT EXISTS ItasaSubtitles(sub,date,unique(sub,date));");
		} finally {
			query.close();
		}

		PreparedStatement stat = conn
				.prepareStatement("INSERT INTO TVSerial(name,address,id,torrent,subs,tname,feednews,autodownload,subfolder, HD, LD, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount,lastvisit,itasaSync,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode) VALUES(?,?,?,'','Itasa','EZTV',?,'yes',?,1,1,?,'','',?,'',1,?,'','','','',0,'',1,'','','','NONE',?,'Subtitles and torrents',1)");

		stat.setString(1, serial_name);
		stat.setString(2, idsf);
		stat.setString(3, idserial);
		stat.setString(4, "http://feeds.feedburner.com/SpoilerTv");
		stat.setString(5, SubDirectory + "/" + EscapeCharacters.escape(serial_name));
		stat.setString(6, id_tvrage);
		stat.setString(7, idtvdb);
		// The status code "o" becomes "ongoing". Any other value, including an empty one, becomes
		// "ended".
		if (status.equals("o")) {
			status = "ongoing";
		} else {
			status = "ended";
		}
		stat.setString(8, status);
		stat.setString(9, serial_name);

		try {
			stat.executeUpdate();
		} finally {
			stat.close();
		}

		TVSeriesTab.model.insertNodeInto(node, root, root.getChildCount());

		FeedManager.saveFeeds(TVSeriesTab.model, "serial.dat");

	}

}
