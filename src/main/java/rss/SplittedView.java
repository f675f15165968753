/*
 * Builds one feed tab: a vertical split with a table of the feed's news on top and an embedded
 * browser panel below, filled on the worker thread that runs run(). run() reads the feed through
 * FeedReader and fills five parallel column arrays in feed order. It can then reorder them by
 * category (sort_type 1) or by date (sort_type 2), recording which item ID each row shows. That
 * row-to-ID list is what the row click handler and the "Store selected item" popup use to find the
 * item behind a row. The split pane is added as a new tab, or swapped into the tab at index when
 * refreshing, and the shared loading flag stays raised for the whole run.
 */
package rss;

import Objects.Feed;
import Objects.NewsItems;

import TorlaLia.CustomTableCellRenderer;
import TorlaLia.LimitedSplitPane;
import TorlaLia.NonEditableTableModel;
import TorlaLia.ResizablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import utilities.BrowserLauncher;
import utilities.DateUtils;
import utilities.Sorter;

public class SplittedView extends Thread {
    private String feed_name = null;
    private String complete_name = null;
    private URL url = null;
    /**
     * 0 keeps feed order, 1 groups rows under sorted categories, 2 lists them newest first; any
     * other value behaves like 0, because the row map is then null.
     */
    int sort_type = 0;
    /**
     * When true, run skips feed parsing and only points the browser at url in a "[CODE]" tab.
     */
    boolean codice = false;
    boolean is_refresh = false;
    LimitedSplitPane splitPane = new LimitedSplitPane(JSplitPane.VERTICAL_SPLIT);
    /**
     * Tab position that a refresh replaces; new tabs and code views ignore it.
     */
    int index = 0;
    final JTable table = new JTable();

    /**
     * Only stores the arguments; nothing is built until the thread is started and run executes.
     */
    public SplittedView(String name, String completeName, URL address, boolean code, boolean refresh, int sorting, int tabIndex) {
        this.feed_name = name;
        this.url = address;
        this.is_refresh = refresh;
        this.codice = code;
        this.sort_type = sorting;
        this.index = tabIndex;
        this.complete_name = completeName;
    }
    /**
     * Field initialisers below run before the constructor body, so every instance gets its own
     * browser, reader and screen size, code views included.
     */
    FeedBrowser brow = new FeedBrowser(0);
    Toolkit kit = Toolkit.getDefaultToolkit();
    Dimension screenSize = kit.getScreenSize();
    /**
     * The screen size is sampled once per instance and drives the column widths and the default
     * divider position.
     */
    final int screenHeight = screenSize.height;
    final int screenWidth = screenSize.width;
    Feed rss_2 = new Feed();
    /**
     * Replaced by the parsed feed's collection in run; "Store All" stores whatever this holds at
     * click time.
     */
    ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
    FeedReader fr = new FeedReader();
    // Row-to-item map of the sorted views, null in feed order.
    ArrayList<Integer> rows = null;

    public void run() {
        try {
            // Raised here and lowered in the finally block, so it is cleared even when reading
            // fails.
            core.UI.tabbedPane.setLoading(true);
            splitPane.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
                        // Every divider move is saved, including the one made at the end of run,
                        // so the next view opens with the same split.
                        core.UI.node.putInt("divider_or", splitPane.getDividerLocation());
                    }
                }
            });
            splitPane.setOneTouchExpandable(true);
            splitPane.setContinuousLayout(true);
            splitPane.setDividerSize(7);

            // The location bar and the button bar both follow the single address_bar preference.
            brow.setLocationBarVisible(core.UI.node.getBoolean("address_bar", true));
            brow.setButtonBarVisible(core.UI.node.getBoolean("address_bar", true));
            brow.setStatusBarVisible(core.UI.node.getBoolean("status_bar", true));
            brow.setMenuBarVisible(false);

            // Read as a packed RGB int; the blank page built below shows this colour until an item
            // is clicked.
            final Color selectedColor = new Color(core.UI.node.getInt("background_color", -4920));
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The mask drops the alpha byte, so 0xFF336699 becomes "336699"; values below
                    // 0x100000 are padded to six digits.
                    brow.setHTMLContent("<html><body bgcolor=\"#"
                            + String.format("%06x", selectedColor.getRGB() & 0xffffff)
                            + "\"></body></html>");
                }
            });

            final ResizablePanel pan = new ResizablePanel(brow);
            pan.setUrl(url);
            pan.setName(feed_name);
            pan.setCompleteName(complete_name);


            // A code view shows the raw URL in the browser panel and never reads the feed.
            if (!codice) {
                rss_2 = fr.read(url, true, false);
                brow.setErrori(rss_2.getErrors());
                if (rss_2.getErrors().size() > 0) {
                    // The errors control is enabled only when the reader reported at least one
                    // error.
                    brow.errors.setEnabled(true);
                }

                if (rss_2 != null) {
                    //== carico la raccolta di news ==\\\
                    Raccolta = rss_2.getRaccolta();
                    pan.setRaccolta(Raccolta);
                    pan.setWebsite(rss_2.getFeed_sourceLink());



                    // Holds the clickable feed header at the top and the scrollable table in the
                    // centre.
                    JPanel upperPanel = new JPanel(new BorderLayout());

                    JPanel ppp = new JPanel();
                    JLabel header = new JLabel("<html><font face=\"SansSerif\" size=\"5\"> "
                            + rss_2.getFeed_title()
                            + "</font>"
                            + "<font face=\"SansSerif\" size=\"3\">"
                            + "  &nbsp;-&nbsp;  "
                            + Raccolta.size()
                            + " news found "
                            + "  &nbsp;-&nbsp;  <font color=\"gray\">"
                            + DateUtils.getParsedData(rss_2.getFeed_pubDate())
                            + "</font></font></html>");
                    // Clicking the header opens the feed's website: externally when open_browser
                    // is set, otherwise in the embedded browser on the event thread.
                    header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    header.addMouseListener(new MouseAdapter() {

                        @Override
                        public void mousePressed(MouseEvent e) {
                            try {
                                if (core.UI.node.getBoolean("open_browser", false)) {
                                    BrowserLauncher.openURL(rss_2.getFeed_sourceLink());
                                } else {
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            brow.navigate(rss_2.getFeed_sourceLink());
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                    ppp.add(header);

                    upperPanel.add(ppp, BorderLayout.NORTH);

                    // One array per table column, indexed by row; the unsorted fill below puts
                    // each item at the index equal to its ID.
                    Object[] ids = new Object[Raccolta.size()];
                    Object[] titles = new Object[Raccolta.size()];
                    Object[] dates = new Object[Raccolta.size()];
                    Object[] categories = new Object[Raccolta.size()];
                    Object[] authors = new Object[Raccolta.size()];
                    ArrayList<String> SelectionCategories = new ArrayList<String>();
                    ArrayList<Integer> corrispondenze_cat = new ArrayList<Integer>();
                    ArrayList<Integer> corrispondenze_dat = new ArrayList<Integer>();
                    ArrayList<java.util.Date> stringa_date = new ArrayList<java.util.Date>();

                    for (NewsItems feed : Raccolta) {
                        // Using the ID as the array index needs IDs to run from 0 to size-1; the
                        // table shows ID+1, so numbering starts at 1.
                        int i = feed.getID(); // serve per le categorie e date

                        ArrayList<String> Categories = feed.getCategories();

                        ids[i] = feed.getID() + 1;
                        String s = feed.getNewsTitle();
                        titles[i] = s;
                        dates[i] = DateUtils.getParsedData(feed.getPubDate());
                        // A list prints as "[a, b]", so an item with no categories prints "[]" and
                        // gets an empty cell.
                        String categoria = feed.getCategories().toString();
                        if (categoria.equals("[]")) {
                            categoria = "";
                        }
                        categories[i] = categoria;
                        authors[i] = feed.getSourceDesk();
                        // Every category occurrence is collected, duplicates included; the count
                        // sizes the arrays of the category view.
                        for (String cat : Categories) {
                            SelectionCategories.add(cat);
                        }
                        // Dates are kept in feed order and may include null for undated items.
                        stringa_date.add(feed.getPubDate());

                    }

                    if (sort_type == 1) {
                        // Arrays are resized to the number of category occurrences before
                        // duplicates are removed, giving one slot per category-item pair. Example:
                        // A has [news, tech] and B has [tech]. The list [news, tech, tech] gives
                        // size 3 and the sorted distinct list [news, tech]. The rows are news-A,
                        // tech-A and tech-B, and corrispondenze_cat becomes [A, A, B]. Items
                        // without categories get no row.
                        int size = SelectionCategories.size();
                        categories = new Object[size];
                        titles = new Object[size];
                        ids = new Object[size];
                        dates = new Object[size];
                        authors = new Object[size];
                        SelectionCategories = Sorter.removeDuplicate(SelectionCategories);
                        Collections.sort(SelectionCategories);
                        int k = 0;
                        for (String s : SelectionCategories) {
                            for (NewsItems u : Raccolta) {
                                ArrayList<String> CatNotizia = u.getCategories();
                                // The labelled break leaves only the category loop, so an item
                                // gets at most one row per category, even if it lists that
                                // category twice, and the scan moves on to the next item.
                                CatNotizia:
                                for (String st : CatNotizia) {
                                    if (s.equals(st)) {
                                        categories[k] = s;
                                        titles[k] = u.getNewsTitle();
                                        dates[k] = DateUtils.getParsedData(u.getPubDate());
                                        ids[k] = u.getID() + 1;
                                        authors[k] = u.getSourceDesk();
                                        k++;
                                        corrispondenze_cat.add(u.getID());
                                        break CatNotizia;
                                    }
                                }
                            }
                        }
                    }

                    if (sort_type == 2) {
                        // A failure while sorting is ignored, and the dates keep whatever order
                        // they had reached.
                        try {
                            // Undated items sort first, so after the reverse they come last.
                            Collections.sort(stringa_date, new Comparator<Date>() {
                                @Override
                                public int compare(Date a, Date b) {
                                    if (a == null) return b == null ? 0 : -1;
                                    if (b == null) return 1;
                                    return a.compareTo(b);
                                }
                            });
                            Collections.reverse(stringa_date);

                        } catch (Exception e1) {
                        }
                        // k advances once per sorted date, whether or not an item is placed for
                        // it, so each row keeps the position of its date.
                        int k = 0;

                        for (Date dr : stringa_date) {
                            for (NewsItems d : Raccolta) {

                                    // Dates are matched by their text form, so a null date matches
                                    // an undated item through the string "null".
                                    if (String.valueOf(d.getPubDate()).equals(String.valueOf(dr))) {
                                        boolean prosegui = true;
                                        // Items already placed are skipped, so equal dates map to
                                        // different items. Example: item 0 is on Monday and items
                                        // 1 and 2 share a Tuesday timestamp. The sorted dates
                                        // [Tue, Tue, Mon] give rows 1, 2, 0, and
                                        // corrispondenze_dat becomes [1, 2, 0].
                                        for (int savedId : corrispondenze_dat) {
                                            if (savedId == d.getID()) {
                                                prosegui = false;
                                                break;
                                            }
                                        }
                                        if (prosegui) {
                                            String categoria = d.getCategories().toString();
                                            if (categoria.equals("[]")) {
                                                categoria = "";
                                            }
                                            categories[k] = categoria;
                                            titles[k] = d.getNewsTitle();
                                            dates[k] = DateUtils.getParsedData(d.getPubDate());
                                            ids[k] = d.getID() + 1;
                                            authors[k] = d.getSourceDesk();
                                            corrispondenze_dat.add(d.getID());
                                            break;
                                        }
                                    }
                            }
                            k++;
                        }
                    }

                    // Kept in a field so the popup listener reads the same mapping as the row
                    // click handler.
                    rows = sort_type == 1 ? corrispondenze_cat : sort_type == 2 ? corrispondenze_dat : null;
                    // This popup listener and the click handler added below both receive every
                    // press on the table.
                    table.addMouseListener(new TablePopupListener());
                    NonEditableTableModel dtm = new NonEditableTableModel();
                    dtm.addColumn("ID", ids);
                    dtm.addColumn("News Title", titles);
                    dtm.addColumn("Date", dates);
                    dtm.addColumn("Category", categories);
                    dtm.addColumn("Author", authors);

                    // getColumn below looks columns up by these header names, so the model must be
                    // set before the widths.
                    table.setModel(dtm);
                    TableCellRenderer tcr = new CustomTableCellRenderer();
                    table.setDefaultRenderer(Object.class, tcr);

                    table.getColumn("ID").setPreferredWidth(50);
                    table.getColumn("ID").setMaxWidth(50);
                    // Widths scale with the screen: on a 1920-pixel screen the title gets 640
                    // pixels and the date 106, while ID stays at 50.
                    table.getColumn("News Title").setPreferredWidth(screenWidth / 3);
                    table.getColumn("Date").setPreferredWidth(screenWidth / 18);


                    JTableHeader tableHeader = table.getTableHeader();
                    tableHeader.setUpdateTableInRealTime(true);
                    tableHeader.addMouseListener(new ColumnListener(table));


                    table.addMouseListener(new MouseAdapter() {

                        @Override
                        public void mousePressed(MouseEvent event) {
                            try {
                                // Without sorting, the model row is the item ID; in the sorted
                                // views the ID is looked up in the row-to-ID list built above.
                                int row = table.convertRowIndexToModel(table.rowAtPoint(event.getPoint()));
                                int id = row;

                                if (sort_type == 1) {
                                    id = corrispondenze_cat.get(row);
                                }

                                if (sort_type == 2) {
                                    id = corrispondenze_dat.get(row);
                                }

                                RSSLayout rl = new RSSLayout();
                                // The item is laid out as HTML from the whole feed even when
                                // open_browser sends the user to the item's link instead.
                                final StringBuilder Testo = rl.doLayout(rss_2, id);
                                if (core.UI.node.getBoolean("open_browser", false)) {
                                    // The ID indexes Raccolta directly, the same rule that
                                    // position equals ID that the column arrays rely on.
                                    BrowserLauncher.openURL(Raccolta.get(id).getNewsLink().toString());
                                } else {
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            brow.setHTMLContent(Testo.toString());
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });


                    // The split pane is fully assembled here, before either tab task posted below
                    // runs on the event thread.
                    upperPanel.add(new JScrollPane(table), BorderLayout.CENTER);
                    splitPane.setLeftComponent(upperPanel);

                    splitPane.setRightComponent(pan);

                    // A refresh replaces the tab at index in place and reselects it; otherwise the
                    // view is appended and selected as the last tab.
                    if (!is_refresh) {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                core.UI.tabbedPane.addTab(feed_name,
                                        new ImageIcon(getClass().getResource("/images/feed.png")), splitPane);
                                core.UI.tabbedPane.setSelectedIndex(core.UI.tabbedPane.getTabCount() - 1);
                            }
                        });
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                core.UI.tabbedPane.removeTabAt(index);
                                core.UI.tabbedPane.insertTab(feed_name, new ImageIcon(getClass().getResource("/images/feed.png")), splitPane, null, index);
                                core.UI.tabbedPane.setSelectedIndex(index);
                            }
                        });
                    }

                    // Falls back to a third of the screen height when no position was saved; this
                    // call also fires the listener that saves it.
                    splitPane.setDividerLocation(core.UI.node.getInt("divider_or", screenHeight / 3));
                }
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // The two code-view steps are posted separately and run in this order on
                        // the event thread.
                        brow.navigate(url.toString());
                    }
                });
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        core.UI.tabbedPane.addTab("[CODE] " + feed_name, pan);
                        core.UI.tabbedPane.setSelectedIndex(core.UI.tabbedPane.getTabCount() - 1);
                    }
                });

            }

        } catch (Exception e) {
            // When the reader's end flag is set, the exception is dropped silently; otherwise it
            // is printed and reported, and the reader's loading indicator is hidden.
            if (!fr.end) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, "Error while reading feed: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                fr.caricamento.invisible();
            }
        } finally {
            core.UI.tabbedPane.setLoading(false);
        }
    }

    /**
     * Right-click menu that stores news in the database through DatabaseConnector.
     */
    private class TablePopupListener extends MouseAdapter {

        /**
         * Listening to both press and release covers platforms that report the popup trigger on
         * either event.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            // A new menu with new actions is built on every press and release, but it is shown
            // only for the trigger event.
            JPopupMenu popup = new JPopupMenu();
            JMenuItem menuItem1 = new JMenuItem("Store All", new ImageIcon(getClass().getResource("/images/add_db.png")));
            menuItem1.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    DatabaseConnector dbc = new DatabaseConnector();
                    try {
                        // Stores the whole collection under the full feed name and the feed's
                        // website link.
                        dbc.insertNews(Raccolta, complete_name, rss_2.getFeed_sourceLink());
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            JMenuItem menuItem2 = new JMenuItem("Store selected item", new ImageIcon(getClass().getResource("/images/add_db.png")));
            menuItem2.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    DatabaseConnector dbc = new DatabaseConnector();
                    try {
                        // Selected rows are mapped to items as a press on them is.
                        int[] row = table.getSelectedRows();
                        // Nothing is stored when no row is selected.
                        if (row.length == 0) {
                            JOptionPane.showMessageDialog(null, "No row selected");
                        } else {
                            ArrayList<NewsItems> n = new ArrayList<NewsItems>();
                            for (int i = 0; i < row.length; i++) {
                                int r = table.convertRowIndexToModel(row[i]);
                                n.add(Raccolta.get(rows == null ? r : rows.get(r)));
                            }
                            dbc.insertNews(n, complete_name, rss_2.getFeed_sourceLink());
                        }
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            popup.add(menuItem1);
            popup.add(menuItem2);

            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
