/*
 * Stores RSS news items in an SQLite file, with one table per feed name, and builds a Swing
 * "DATABASE" tab for browsing, searching and deleting them. The constructor opens the connection
 * that every later query reuses. insertNews creates a feed's table on demand and inserts its
 * items. loadTables fills the left list with each table name and its row count. showTables builds
 * the tab and wires its listeners: clicking a feed reloads parallel lists and the shared Feed
 * rss_2 from that table, and the news table, delete button, search and browser all address those
 * lists by row index, so they must stay aligned.
 */
package rss;

import Objects.Feed;
import Objects.NewsItems;

import TorlaLia.CustomTableCellRenderer;
import TorlaLia.LimitedSplitPane;
import TorlaLia.ModWebBrowser;
import TorlaLia.NonEditableTableModel;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import utilities.SearchNode;
import utilities.Sorter;

/**
 * Class intended to manage the database containing the 
 * rss feeds which have been previously stored.
 */
public class DatabaseConnector {

	/**
	 * Stays null if loading the driver or opening the file fails; the constructor only shows a
	 * dialog, so later calls on it throw and are reported by the callers' own catch blocks.
	 */
	Connection conn = null;
	
	/**
	 * Constructor of the class, it connects to the sqlite db file
	 */
	public DatabaseConnector()
	{
		try
		{
			// Loads the SQLite JDBC driver class so that DriverManager can resolve the
			// "jdbc:sqlite:" URL below.
			Class.forName("org.sqlite.JDBC");
			// The file name is appended to UI.programFolder with no separator added, so the folder
			// string must already end with one for news.db to land inside it.
			conn = DriverManager.getConnection ("jdbc:sqlite://"+UI.programFolder+"news.db");

		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null,"Database connection error: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	
	/**
	 * Lists the stored feeds, with the table name in column 0 and its row count in column 1;
	 * loadTables replaces its model.
	 */
	JTable feed_list = new JTable();
	/**
	 * These parallel lists hold one entry per row of the news table for the selected feed, and the
	 * same index in each refers to the same item. The delete handler removes from all of them at
	 * once to keep them aligned.
	 */
	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<Object> dates = new ArrayList<Object>();
	ArrayList<Object> categories = new ArrayList<Object>();
	ArrayList<Object> authors = new ArrayList<Object>();
	ArrayList<Object> texts = new ArrayList<Object>();
	ArrayList<Object> enclosures = new ArrayList<Object>();
	ArrayList<Object> linkes = new ArrayList<Object>();
	ArrayList<Object> s_dates = new ArrayList<Object>();
	ArrayList<Integer> numbers = new ArrayList<Integer>();
	/**
	 * Holds the selected feed's items in the same order as the lists above, so RSSLayout can be
	 * given the table row as an index into it.
	 */
	Feed rss_2 = new Feed();
	/**
	 * Search hits as row indexes, plus the position of the up/down cursor among them; the search
	 * and arrow listeners share these.
	 */
	ArrayList<Integer> matchingRows = new ArrayList<Integer>();
	int counter = 0;
	
	/**
	 * Quotes a table name so that it can be safely used inside a query
	 */
	private static String quoteName(String name)
	{
		// Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`;
		// String.valueOf turns a null name into "null".
		return "`"+String.valueOf(name).replace("`", "``")+"`";
	}
	
	/**
	 * This method puts in the database the passed news items
	 * @param raccolta The set of feeds which should be saved
	 * @param feed_name The feed name of the current set of feeds
	 * @param website The website the feeds come from
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void insertNews(ArrayList<NewsItems> raccolta, String feed_name, String website) throws ClassNotFoundException, SQLException
	{
		// Every exception, including the declared ones, is caught below and shown in a dialog, so
		// callers never receive it.
		try
		{
			// indicates that the procedure is working and it's necessary to wait till its end
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Statement query;
			
			query = conn.createStatement();
			
			// creates a table using the feed_name (it could contain some not allowed characters and besides it could start with a number)
			query.executeUpdate("create table IF NOT EXISTS "+quoteName(feed_name)+" (title , text, date, category, author, enclosure, link, archivingDate DATE,website, primary key(title, text));");
			query.close();
			
			// "insert or ignore" skips any item whose (title, text) pair is already stored, and
			// SQLite's datetime() stamps each new row with the current UTC time.
			String sql = "insert or ignore into "+quoteName(feed_name)+" (title, text, date, category, author, enclosure, link, archivingDate,website) VALUES (?, ?, ?, ?, ?, ?, ?, datetime(),?)";

			PreparedStatement stat = conn.prepareStatement(sql);
			int inserted_rows = 0;
			try
			{
			// Walks the items from last to first; with three items the order is index 2, 1, then
			// 0.
			for (int u=raccolta.size()-1; u >= 0; u--)
			{
				NewsItems i = raccolta.get(u);
				stat.setString(1, i.getNewsTitle());
				stat.setString(2, i.getNewsText());
				// The date is stored as Date.toString text, the form showTables parses back; a
				// missing date becomes "", which is also what the delete handler matches.
				if (i.getPubDate() != null)
					stat.setString(3,i.getPubDate().toString());
				else
					stat.setString(3,"");
				// Categories are kept as a single toString text, not as separate values.
				stat.setString(4, i.getCategories().toString());
				stat.setString(5,i.getSourceDesk());
				stat.setString(6,i.getImageLink());
				stat.setString(7, i.getNewsLink().toString() );
				stat.setString(8,website);
			    // executeUpdate returns 1 for a new row and 0 for an ignored duplicate, so saving
			    // the same items twice reports 0 the second time.
			    inserted_rows += stat.executeUpdate();
			}
			}
			finally
			{
				// Closes the statement even when an insert throws; the exception then reaches the
				// outer catch.
				stat.close();
			}
			
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			JOptionPane.showMessageDialog(null, inserted_rows+" news have been stored");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			JOptionPane.showMessageDialog(null,"Error while saving feeds: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}

	}

	
	/**
	 * It allows to show the stored feed (retrieving them from the database)
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void showTables(JTabbedPane tabbedPane) throws ClassNotFoundException, SQLException
	{
		// The news table is shared by every listener below; each feed click replaces its model.
		final JTable table = new JTable();
			
		// leftPane holds the feed list and splitPane, and splitPane holds the toolbar and table as
		// its left component and the browser as its right one.
		final LimitedSplitPane leftPane = new LimitedSplitPane(LimitedSplitPane.HORIZONTAL_SPLIT);
		final LimitedSplitPane splitPane = new LimitedSplitPane(LimitedSplitPane.VERTICAL_SPLIT);
		
		// Fills feed_list before any listener is attached to it.
		loadTables();
		
		
		//empties lists and retrieves data related to the selected feed
		feed_list.addMouseListener(new MouseAdapter()
		{
			@SuppressWarnings("unchecked")
			public void mousePressed (MouseEvent event)
			{
				// Fresh lists drop the previous feed's entries before the new rows are appended.
				titles = new ArrayList<String>();
				dates = new ArrayList<Object>();
				categories = new ArrayList<Object>();
				authors = new ArrayList<Object>();
				texts = new ArrayList<Object>();
				enclosures = new ArrayList<Object>();
				linkes = new ArrayList<Object>();
				s_dates = new ArrayList<Object>();
				numbers = new ArrayList<Integer>();
				
				try 
				{
					final NonEditableTableModel dtm2 = new NonEditableTableModel();
	
					// -1 means no feed row is selected, and then nothing is loaded.
					int row = feed_list.getSelectedRow();
					if (row != -1){
					String feed_name = (String) feed_list.getValueAt(row, 0);
					Statement query = conn.createStatement();
					// Newest archived rows come first; this order fixes the row index shared by
					// the lists, the table and rss_2.
					ResultSet rs2 = query.executeQuery("SELECT * FROM "+quoteName(feed_name)+" ORDER BY archivingDate DESC");
					// Numbering starts at 1 in the "N°" column; the item ID is one less, as
					// RSSLayout prints ID+1.
					int count = 1;
					ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
					while (rs2.next()) // adds retrieved item to the arraylists
					{
						// Set on every row, so the last row's website is the one kept; a failure
						// here is ignored and the row is still read.
						try {
							rss_2.setFeed_sourceLink(rs2.getString("website"));}
						catch (Exception ignored){}
						NewsItems ni = new NewsItems();
						titles.add(rs2.getString("title"));
						texts.add(rs2.getString("text"));
						// Display format in UI.defaultLocale, with two spaces between the date and
						// the time.
						SimpleDateFormat f = new SimpleDateFormat ("dd MMM yyyy  HH:mm", UI.defaultLocale);
						String da = rs2.getString("date");
						// A stored date that doesn't fit this pattern throws, which aborts loading
						// the whole feed: the lists stay partly filled, rss_2 keeps its old items
						// and no new view is built.
						SimpleDateFormat tempDate = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy",Locale.US);
						// This parse uses Locale.US and the Date.toString pattern written by
						// insertNews. A row stored with an empty date shows an empty date.
						Date initDate = da.equals("") ? null : tempDate.parse(da);
						String data = initDate == null ? "" : f.format(initDate);
						dates.add(data);
						categories.add(rs2.getString("category"));
						authors.add(rs2.getString("author"));
						enclosures.add(rs2.getString("enclosure"));
						linkes.add(rs2.getString("link"));
						s_dates.add(rs2.getString("archivingDate"));
						// numbers hold 1 to n, shown in the "N°" column.
						numbers.add(count);
						
						ni.setID(count - 1);
						ni.setPubDate(initDate);
						ni.setImageLink(rs2.getString("enclosure"));
						ni.setNewsTitle(rs2.getString("title"));
						ni.setNewsText(rs2.getString("text"));
						ni.setNewsLink(rs2.getString("link"));
						Raccolta.add(ni);
						
						count++;
					}
					rs2.close();
					query.close();
					
					// updates the feed object with retrieved items
					rss_2.setRaccolta(Raccolta);
					
					// user interface is created
					  
					Box upperPanel = Box.createVerticalBox();
	
					// creation of a toolbar -------------------- //
					
					final JToolBar tool = new JToolBar();
					tool.setBackground(Color.BLACK);
					tool.setLayout(new FlowLayout());
					tool.setFloatable(false);
		
					JButton delete = new JButton("Delete", new ImageIcon(getClass().getResource("/images/clear.png")));
					delete.setMaximumSize(new Dimension(100,25));
					delete.setMinimumSize(new Dimension(100,25));
					delete.setPreferredSize(new Dimension(100,25));
					delete.addActionListener(new ActionListener()
					{
						public void actionPerformed (ActionEvent e)
						{
							try
							{
								// Selected rows arrive in ascending order and are removed from
								// last to first, so lower indexes still point at the same item;
								// with rows {1, 3}, row 3 goes first, while the other order would
								// turn index 3 into the former row 4.
								int[] sel = table.getSelectedRows();
								for (int i=sel.length-1; i>=0; i--)
								{
									if (sel[i] != -1){
									// Deletes by title and stored date, so every row in the feed
									// table with that pair goes, whatever its text.
									PreparedStatement query = conn.prepareStatement("DELETE FROM "+quoteName(feed_name)+" WHERE title=? AND date=?");
									query.setString(1, titles.get(sel[i])); 
									// The date is matched as stored (Date.toString), a missing one as an
									// empty string. The item leaves the feed shown too.
									Date date = rss_2.getRaccolta().remove(sel[i]).getPubDate();
									query.setString(2, date == null ? "" : date.toString());
									query.executeUpdate();
									query.close();
									// The model row and every parallel list lose the same index,
									// keeping them aligned with rss_2. The "N°" values are not
									// renumbered: deleting row 0 of three leaves 2 and 3.
									dtm2.removeRow(sel[i]); // updates arrayList and table
									linkes.remove(sel[i]);
									titles.remove(sel[i]);
									texts.remove(sel[i]);
									dates.remove(sel[i]);
									categories.remove(sel[i]);
									authors.remove(sel[i]);
									enclosures.remove(sel[i]);
									s_dates.remove(sel[i]);
									numbers.remove(sel[i]);
									}
								}
							}
							catch (Exception ex)
							{
								JOptionPane.showMessageDialog(null,"Error while removing item:"+ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					final JButton search = new JButton("Search");
					final JTextField field = new JTextField();
					field.setPreferredSize(new Dimension(300,25));
					field.setMaximumSize(new Dimension(300,25));
					field.setMinimumSize(new Dimension(300,25));
					search.setPreferredSize(new Dimension(50,25));
					search.setMaximumSize(new Dimension(50,25));
					search.setMinimumSize(new Dimension(50,25));
					search.addActionListener(new ActionListener()
					{
						public void actionPerformed (ActionEvent e)
						{
							try
							{
								// Does nothing on an empty table.
								if (table.getRowCount() > 0){
								// Both the query and each title are lower-cased, so matching
								// ignores case; SearchNode.search decides what counts as a match.
								String ricercato = field.getText().toLowerCase();
								// A new search resets the hits, and the cursor starts at hit 0,
								// the one selected below.
								matchingRows = new ArrayList<Integer>();
								counter = 0;
								table.removeRowSelectionInterval(0, table.getRowCount()-1);
								
								// finds matching rows
								for (int j = 0; j < titles.size(); j++)
								{
									String s = titles.get(j);
									SearchNode sn = new SearchNode();
									if (sn.search(s.toLowerCase(), ricercato))
										matchingRows.add(j);
								}
								
								if ((matchingRows.size() != 0)){ // matching rows exist
									matchingRows = Sorter.removeDuplicate(matchingRows);
									// Ascending order makes the first hit the topmost row and
									// fixes the order in which the arrow buttons cycle.
									Collections.sort(matchingRows);									
									
									// scrolls table and selects rows
									table.scrollRectToVisible(table.getCellRect(matchingRows.get(0), 1, true));
									table.clearSelection();
									table.setRowSelectionInterval(matchingRows.get(0), matchingRows.get(0));
									// The field text is replaced by the query and the hit count.
									field.setText(ricercato+" - "+matchingRows.size()+" item found");
								}
								else field.setText("no item found");}
							}
							catch (Exception ec)
							{
								JOptionPane.showMessageDialog(null,ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
						
					});
					
					// Enter in the field runs the same search as the button.
					field.addKeyListener(new KeyAdapter()
					{
						public void keyPressed (KeyEvent ke)
						{
							if (ke.getKeyCode() == KeyEvent.VK_ENTER)
								search.doClick();
						}
					});
								
					JButton down = new JButton(new ImageIcon(getClass().getResource("/images/downdb.png")));
					down.setPreferredSize(new Dimension(20,20));
					down.setMaximumSize(new Dimension(20,20));
					down.setMinimumSize(new Dimension(20,20));
					// Moves to the next hit only when there are at least two. With 3 hits, clicks
					// select hits 1 and 2; counter is then set to -1, so the next click returns to
					// hit 0.
					down.addActionListener(new ActionListener()
					{
						public void actionPerformed (ActionEvent e)
						{
							try
							{
								if (matchingRows.size() > 1){ // matching rows exist
									counter++;
									table.setRowSelectionInterval(matchingRows.get(counter), matchingRows.get(counter));
									table.scrollRectToVisible(table.getCellRect(matchingRows.get(counter), matchingRows.get(counter), true));
									if (counter == matchingRows.size()-1)
										counter = -1; // closes "circle"
								}
							}
							catch (Exception ex)
							{
								JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					JButton up = new JButton(new ImageIcon(getClass().getResource("/images/updb.png")));
					up.setPreferredSize(new Dimension(20,20));
					up.setMaximumSize(new Dimension(20,20));
					up.setMinimumSize(new Dimension(20,20));
					// Moves to the previous hit, wrapping below 0 by adding the hit count. With 3
					// hits starting at hit 0, clicks select hits 2, 1, then 0. At the last hit
					// counter becomes -1, which both buttons read as the slot before hit 0.
					up.addActionListener(new ActionListener()
					{
						public void actionPerformed (ActionEvent e)
						{
							try
							{
								if (matchingRows.size() > 1){ // matching rows exist
									counter--;
									if (counter < 0)
										counter += matchingRows.size();
									table.setRowSelectionInterval(matchingRows.get(counter), matchingRows.get(counter));
									table.scrollRectToVisible(table.getCellRect(matchingRows.get(counter), matchingRows.get(counter), true));
									if (counter == matchingRows.size()-1)
										counter = -1;
								}
							}
							catch (Exception ex)
							{
								JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					tool.add(delete);
					tool.add(field);
					tool.add(search);
					tool.add(down);
					tool.add(up);
					upperPanel.add(tool); // adds the toolbar
					// ----------------------------------------- //

					dtm2.addColumn("N°", numbers.toArray());
					dtm2.addColumn("TITLE", titles.toArray());
					dtm2.addColumn("DATE",dates.toArray());
					dtm2.addColumn("CATEGORY", categories.toArray());
					dtm2.addColumn("AUTHOR", authors.toArray());
					dtm2.addColumn("ADDED ON", s_dates.toArray());
					table.setModel(dtm2);
					table.getTableHeader().setReorderingAllowed(false);
					table.setDefaultRenderer(Object.class, new CustomTableCellRenderer()); // sets the cell renderer
					// The title column gets a fifth of UI.WIDTH as its preferred width.
					table.getColumn("TITLE").setPreferredWidth(UI.WIDTH/5);
					
					
					final ModWebBrowser brow = new ModWebBrowser(1);
					// Both the location bar and the button bar follow the same "address_bar"
					// setting, which defaults to true.
					brow.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
					brow.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
					brow.setStatusBarVisible(UI.node.getBoolean("status_bar", true));
					brow.setMenuBarVisible(false);
					// Background colour read as a stored RGB int, defaulting to NimROD's white.
					final Color selectedColor =  new Color(UI.node.getInt("background_color", NimRODLookAndFeel.getWhite().getRGB()));

					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							// Masking with 0x00ffffff drops the alpha byte so %06x gives six hex
							// digits; white, RGB -1, becomes "ffffff". The blank page shows before
							// any item is chosen.
							brow.setHTMLContent("<html><body bgcolor=\""+"#"+String.format("%06x", selectedColor.getRGB() & 0x00ffffff)+"\"></body></html>");
						}
					});
							
					table.addMouseListener(new MouseAdapter() // when user selects an item, it is visualized in the browser
					{	
						public void mousePressed (MouseEvent event) 
						{
							try
							{
								int row = table.getSelectedRow();
								if (row != -1){
								// The selected row doubles as the index into rss_2's items, which
								// relies on both having the same order.
								RSSLayout rl = new RSSLayout();
								StringBuilder Testo = rl.doLayout(rss_2,row);
								brow.setHTMLContent(Testo.toString());
								}
							}
							catch(Exception e){
								JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					upperPanel.add(new JScrollPane(table)); // adds table to a scrollpane
					splitPane.setLeftComponent(upperPanel); // adds table to the split pane
					
					splitPane.setRightComponent(brow); 
					// Saves the divider position under "divider_or" whenever it moves. It is added
					// before the setDividerLocation call below, so the restored value is written
					// back as well.
					splitPane.addPropertyChangeListener(new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							if (e.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY))
								UI.node.putInt("divider_or",splitPane.getDividerLocation());
						}
					});
	
					// Restores the saved divider position, defaulting to a third of UI.HEIGHT.
					splitPane.setDividerLocation(UI.node.getInt("divider_or", UI.HEIGHT/3));
				}
					
				} catch (Exception e1){
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null,e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});	
		
		Box upperPanel2 = Box.createVerticalBox();
		final JToolBar tool2 = new JToolBar();
		tool2.setFloatable(false);
		
		JButton refresh = new JButton(new ImageIcon(getClass().getResource("/images/refresh.png")));
		refresh.setToolTipText("Refresh list");
		refresh.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				loadTables();
			}
		});
		tool2.add(refresh);
		
		// Drops each selected feed's table and reloads the list after every drop. Going from the
		// last row down keeps lower indexes valid in the sorted reloaded list: with rows {0, 2},
		// row 2 is dropped first and row 0 still names the same table.
		JButton delet = new JButton(new ImageIcon(getClass().getResource("/images/remove.png")));
		delet.setToolTipText("Remove selected item");
		delet.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				try
				{
					int[] rows = feed_list.getSelectedRows();
					for (int i=rows.length-1; i>=0; i--)
					{
						if (rows[i] != -1)
						{
							Statement query = conn.createStatement();
							String feed_name = (String) feed_list.getValueAt(rows[i], 0);
							query.executeUpdate("DROP TABLE IF EXISTS "+quoteName(feed_name));
							loadTables();
							query.close();
						}
					}
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		tool2.add(delet);
		
		JButton delet_all = new JButton(new ImageIcon(getClass().getResource("/images/delete.png")));
		delet_all.setToolTipText("Delete all items");
		delet_all.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				int confirm = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete all stored tables?");
				// "No", "Cancel" and closing the dialog leave the tables as they are.
				if (confirm == JOptionPane.YES_OPTION){
					try
					{
						Statement query = conn.createStatement();
						// All names are read into dbs before any DROP, because running another
						// statement on query would close this result set under JDBC rules.
						ResultSet rs = query.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table';");
						ArrayList<String> dbs = new ArrayList<String>();
						while (rs.next())
							dbs.add(rs.getString(1));
						
						for (String s: dbs)
							if (!s.equals("ViewCount")){
								query.executeUpdate("DROP TABLE "+quoteName(s));
							}
						
						rs.close();
						query.close();
						// Reloads the list so it shows that the tables are gone.
						loadTables();
					}
					catch (Exception ec)
					{
						JOptionPane.showMessageDialog(null,ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		tool2.add(delet_all);
		
		upperPanel2.add(tool2); // toolbar is added
		
		upperPanel2.add(new JScrollPane(feed_list));
		leftPane.setLeftComponent(upperPanel2); // scrollpane is added
		// The feed list takes the first fifth of UI.WIDTH.
		leftPane.setDividerLocation(UI.WIDTH/5);
		leftPane.setRightComponent(splitPane); // finally added to leftpane on the right

		tabbedPane.addTab("DATABASE", new ImageIcon(getClass().getResource("/images/db.png")), leftPane);
		// The tab just added is the last one, so selecting the last index brings it to the front.
		tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
	}
	
	/**
	 * This method adds the name of the tables stored in the database in the first column
	 * and adds the number of elements present in each of them in the second column
	 */
	public void loadTables(){
		try
		{
			Statement query = conn.createStatement();
			// Sorted by name; the feed delete handler relies on this order staying stable between
			// reloads.
			ResultSet rs = query.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name <> 'ViewCount' ORDER BY name"); // retrieves the name of the tables which have been saved
			ArrayList<Object> tables = new ArrayList<Object>();
			ArrayList<String> numbers = new ArrayList<String>();
			while (rs.next()) // for each of them
			{
				// A second statement is needed because running another query on the first would
				// close the outer result set.
				Statement query2 = conn.createStatement();
				String name = rs.getString(1);
				tables.add(name); // adds the name
				ResultSet rs2 = query2.executeQuery("SELECT COUNT(*) FROM "+quoteName(name));
				numbers.add(rs2.getString(1)); // adds the number of stored elements
				rs2.close();
				query2.close();
			}
			rs.close();
			query.close();
			
			// A new model replaces the list contents and clears any selection; on an error the
			// dialog shows and the previous list stays.
			NonEditableTableModel dtm = new NonEditableTableModel();
			dtm.addColumn("STORED FEEDS", tables.toArray());
			dtm.addColumn("N°", numbers.toArray());
			feed_list.setModel(dtm);
			feed_list.getColumn("STORED FEEDS").setPreferredWidth(50);
			feed_list.getColumn("N°").setMaxWidth(50);
		}
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}

}
