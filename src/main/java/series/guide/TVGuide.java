/*
 * Builds a TV guide tab: a toolbar with a refresh button, two full-schedule buttons and a reminder
 * button, above a table on a transparent panel. updateGuide runs on its own thread. It reads the
 * tracked series from the local SQLite database, fetches each one's next episode, latest episode
 * and status from a remote quickinfo service, writes changed rows back, and rebuilds the table
 * with section header rows. Episodes aired recently go into reminderDates, which the reminder
 * dialog lists, and that dialog opens by itself once per calendar day. The table, model, buttons
 * and reminder list are static, so every instance shares them, and updateGuide relies on the
 * constructor having set button and the toolbar buttons.
 */
package series.guide;

import TorlaLia.BackgroundPanel;
import TorlaLia.CenteredColumn;
import TorlaLia.ModWebBrowser;
import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import series.SerialLoading;
import series.objects.CustomTableEpListGuide;
import series.objects.EpisodeDate;
import series.objects.Series;

public class TVGuide {
    
    /**
     * Holds the toolbar and the scrolling table. getGuide adds it as the TV guide tab.
     */
    BackgroundPanel content=new BackgroundPanel("");

    /**
     * Replaced by a fresh model on each refresh, then installed into the shared table.
     */
    static NonEditableTableModel dtm = new NonEditableTableModel();
    static final JTable table=new JTable();
    /**
     * Guards the static table so the promo mouse listener is attached only once across refreshes.
     */
    static boolean promoListener = false;
    /**
     * Supplied by the caller and disabled while a refresh runs, so the same refresh cannot be
     * started twice from it.
     */
    static JButton button;
    static JPanel updatePanel = new JPanel();
    static JButton update = new JButton();
    static JButton shedule = new JButton();
    static JButton shedule2 = new JButton();

    static JButton reminder = new JButton();
    /**
     * Reset at the start of each refresh and filled with recently aired episodes. The reminder
     * dialog reads whatever the latest refresh left here.
     */
    static ArrayList<EpisodeDate> reminderDates = new ArrayList<EpisodeDate>();
    
    /**
     * Each icon is loaded from the classpath, so a missing resource makes getResource return null
     * before the button is built.
     */
    public TVGuide(JButton but) {
        button=but;
        update = new JButton(new ImageIcon(getClass().getResource("/TV/refreshTV.png")));
        update.setToolTipText("Refresh TV Guide");
		update.setPreferredSize(new Dimension(32, 32));
        update.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                try {
                    updateGuide();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        
        shedule = new JButton(new ImageIcon(getClass().getResource("/TV/usa.png")));
        shedule.setToolTipText("Full schedule USA");
        shedule.setPreferredSize(new Dimension(32, 32));
        shedule.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                try {
					// Runs the full schedule for argument 1, the USA one by its tooltip, on a new
					// thread so the event thread is not blocked.
					FullScheduler fs=new FullScheduler(1);
					Thread t =new Thread(fs);
					t.start();
        
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        
        shedule2 = new JButton(new ImageIcon(getClass().getResource("/TV/uk.png")));
        shedule2.setToolTipText("Full schedule UK");
        shedule2.setPreferredSize(new Dimension(32, 32));
        shedule2.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                try {
                    // Same as the USA button, but with argument 2, the UK schedule by its tooltip.
                    FullScheduler fs=new FullScheduler(2);
					Thread t =new Thread(fs);
					t.start();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        
        reminder = new JButton(new ImageIcon(getClass().getResource("/TV/reminder.png")));
        reminder.setToolTipText("Reminder");
        reminder.setPreferredSize(new Dimension(32, 32));
        reminder.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                try {
                    
                    // Builds a fresh modal dialog on each click, centred on the UI.WIDTH ×
                    // UI.HEIGHT area. With a 1280-wide area, x = (1280−650)/2 = 315.
                    final JDialog jd =new JDialog();
                    
                    jd.setSize(650, 325);
                    jd.setLocation((int)(UI.WIDTH-650)/2, (int)(UI.HEIGHT-325)/2);
                    jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/reminder.png")));
                    jd.setResizable(false);
                    jd.setTitle("Reminder");
                    jd.setModal(true);
                    
                    
                    NonEditableTableModel dtm3 = new NonEditableTableModel();
                    
                    JTable t = new JTable();
                    
                    dtm3.addColumn("SERIES");
                    dtm3.addColumn("EPISODE");

                    
                    // Takes a snapshot of reminderDates at click time. An empty list gives a
                    // dialog with no rows.
                    for (EpisodeDate r: reminderDates) {
                        dtm3.addRow(new Object[]{r.getSerial_name(), r.getEpisode_name()});
                    }
                    
                    t.setModel(dtm3);
                    t.setDefaultRenderer(Object.class, new CenteredColumn());

                    JPanel p = new JPanel(new BorderLayout());

                    p.add(new JLabel(new ImageIcon(getClass().getResource("/TV/sam.png"))), BorderLayout.WEST);
                    p.add(new JScrollPane(t), BorderLayout.CENTER);
                    JPanel pan = new JPanel();
                    pan.add(new JLabel("<html><br><b>These episodes have been aired in the last 24 Hours...don't forget to vatch them!<b><br><br></html>"));
                    p.add(pan, BorderLayout.NORTH);

                    JButton openSchede = new JButton("Open series tab");
                    openSchede.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent arg0) {
                            try {
                                // Closes the dialog first, then calls run() directly for each
                                // reminded series, so the loads happen one after another on the
                                // event thread.
                                jd.dispose();

                                for(EpisodeDate r: reminderDates){
                                   SerialLoading sl=new SerialLoading(r.getSerial_name());
                                   sl.run();
                                }

                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

                            }
                        }
                    });

                    JPanel bpan = new JPanel();
                    bpan.add(openSchede);
                    p.add(bpan, BorderLayout.SOUTH);

                    jd.add(p);
                    // The dialog is modal, so this call blocks until it is closed. Code that calls
                    // reminder.doClick therefore continues only after the user dismisses it.
                    jd.setVisible(true);

                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        
        // Buttons appear left to right in this order. The panel is made transparent so the
        // BackgroundPanel image shows behind it.
        updatePanel.add(update);
        updatePanel.add(shedule);
        updatePanel.add(shedule2);
        updatePanel.add(reminder);
        
        updatePanel.setOpaque(false);
        
        JScrollPane scroller = new JScrollPane(table);
        // Color(0, true) is an ARGB value with zero alpha. Setting it on both the table and the
        // viewport lets the background show through the empty cells.
        Color alphaZero = new Color(0, true);
        table.setOpaque(false);
        table.setBackground(alphaZero);
        scroller.getViewport().setOpaque(false);
        scroller.getViewport().setBackground(alphaZero);
        
        content.add(updatePanel,BorderLayout.NORTH);
        content.add(scroller,BorderLayout.CENTER);
    }
    
    /**
     * Finds the guide tab by its tooltip "TV Guide", not by its title "TV GUIDE", and selects it.
     * A null tooltip on another tab is skipped.
     */
    public void getGuide(){
        
        boolean f=false;
            int i =UI.tabbedPane.getTabCount();
            
            for(int y=0;y<i;y++){
                    
                    if(UI.tabbedPane.getToolTipTextAt(y)!= null  && UI.tabbedPane.getToolTipTextAt(y).equals("TV Guide")){
                            
                            UI.tabbedPane.setSelectedIndex(y);
                            f=true;
                            break;
                    }
            }
            
            // When no guide tab exists, it is appended, tagged with the tooltip the search above
            // looks for, and selected.
            if(!f){
                
                UI.tabbedPane.addTab("TV GUIDE", new ImageIcon(getClass().getResource("/TV/calendarMini.png")), content);
                UI.tabbedPane.setToolTipTextAt(UI.tabbedPane.getTabCount()-1, "TV Guide");
                UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
                
            }
            
        // Reapplies the current look and feel to the content tree, which may have been built
        // before a theme change.
        SwingUtilities.updateComponentTreeUI(content);
    }

    /**
     * Returns at once. All network and database work runs on a new thread, and the finally block
     * re-enables the two buttons whether the refresh succeeds or fails.
     */
    public static void updateGuide(){
        
        Runnable r=new Runnable() {
        
            public void run() {
                
                Connection conn=null;
                
                try{
                    // A new list replaces the old one instead of clearing it, so the reminder
                    // dialog keeps whatever list reference it iterated.
                    reminderDates = new ArrayList<EpisodeDate>();
                    update.setEnabled(false);
                    button.setEnabled(false);
                    dtm = new NonEditableTableModel();
                    dtm.addColumn("SERIES");
                    dtm.addColumn("EPISODE NAME");
                    dtm.addColumn("AIRING DATE");

                    ArrayList<Series> series_to_update = new ArrayList<Series>();

                    // Uses a SQLite JDBC URL built from UI.programFolder, so the folder string
                    // must end with a separator for "serial.db" to land inside it.
                    conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
                    
                    PreparedStatement query = null;
                    ResultSet res = null;

                    try {
                        // Skips series marked ended unless their last aired episode is still
                        // empty, so ended shows are fetched until their last episode is recorded.
                        query = conn.prepareStatement("SELECT urlid,name,status,nextEpisode,lastAiredEpisode FROM TVSerial WHERE status <> 'ended' OR (status='ended' AND lastAiredEpisode ='')");
                        res = query.executeQuery();

                        while (res.next()) {
                            Series series = new Series();

                            series.setId(res.getString(1));
                            series.setName(res.getString(2));
                            series.setStatus(res.getString(3));
                            series.setNextEpisode(res.getString(4));
                            series.setLastEpisode(res.getString(5));

                            series_to_update.add(series);

                        }
                    } finally {
                        if (res != null) {
                            res.close();
                        }

                        if (query != null) {
                            query.close();
                        }
                    }
                    
                    // Counts consecutive failures for the current series. It is reset after a
                    // success, so each series gets its own three attempts.
                    int retry = 0;
                    ArrayList<EpisodeDate> series_to_display = new ArrayList<EpisodeDate>();
                    int id_size = series_to_update.size();
                    
                    for (int i = 0; i < id_size; i++) {

                        Series current_series = series_to_update.get(i);
                        EpisodeDate ed = new EpisodeDate();
                        String next = "";
                        String last = "";
                        String status = "";
                        String original_date = "";
                        String episode_name = "";

                        String serial_name = current_series.getName();
                        Date data = null;
                        BufferedReader in = null;

                        try {
                            // One HTTP request per series, keyed by the stored urlid. Any network
                            // or read error jumps to the catch below.
                            URL u = new URL("http://services.tvrage.com/tools/quickinfo.php?sid=" + current_series.getId());

                            in = new BufferedReader(new InputStreamReader(u.openStream(), "UTF-8"));

                            String inputLine;

                            // Each response line is matched by prefix. If a prefix appears more
                            // than once, the last line wins.
                            while ((inputLine = in.readLine()) != null) {

                                String line = inputLine;

                                // Drops the first 13 characters and turns each '^' into " - ". For
                                // example, "A^B^Jan/10/2011" after the prefix becomes "A - B -
                                // Jan/10/2011".
                                if (line.startsWith("Next")) {
                                    next = line.substring(13).replace("^", " - ");
                                }

                                if (line.startsWith("Latest")) {
                                    last = line.substring(15).replace("^", " - ");
                                }

                                // Any status text containing "ended", in any case, is normalised
                                // to "ended". Everything else becomes "ongoing". With no Status
                                // line, the status stays "".
                                if (line.startsWith("Status@")) {
                                    status = line.substring(7);

                                    if (status.toLowerCase().contains("ended")) {
                                        status = "ended";
                                    } else {
                                        status = "ongoing";
                                    }
                                }
                                
                            }

                            in.close();

                            // A series with a next episode gets its name and dates split out.
                            // Without one, only the last aired episode and status are kept.
                            if (next.length() != 0) {

                                ed.setSerial_name(serial_name);
                                ed.setLastAired(last);
                                ed.setStatus(status);

                                // Splits at the last hyphen. For "A - B - Jan/10/2011", ind points
                                // at the hyphen before the date, datef = "Jan/10/2011" (skipping
                                // "- ") and epname = "A - B" (dropping the space before it).
                                int ind = next.lastIndexOf("-");
                                String datef = next.substring(ind + 2);
                                original_date = datef;
                                String epname = next.substring(0, ind - 1);

                                episode_name = epname;
                                ed.setEpisode_name(episode_name);
                                ed.setOriginal_date(original_date);

                                // Tries the most precise form first, then month/year, then year
                                // alone. If "yyyy" also fails, that exception reaches the outer
                                // catch and counts as a failed attempt.
                                try {
                                    SimpleDateFormat formatter = new SimpleDateFormat("MMM/dd/yyyy", new DateFormatSymbols(Locale.US));
                                    data = formatter.parse(datef);
                                    ed.setParsedDate(data);

                                } catch (Exception ex) {
                                    try {
                                        SimpleDateFormat formatter = new SimpleDateFormat("MMM/yyyy", new DateFormatSymbols(Locale.US));
                                        data = formatter.parse(datef);
                                        ed.setParsedDate(data);
                                    } catch (Exception exx) {
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy", new DateFormatSymbols(Locale.US));
                                        data = formatter.parse(datef);
                                        ed.setParsedDate(data);
                                    }
                                }

                                // Any case-insensitive difference in last, next or status against
                                // the stored row marks the series for a database write below.
                                if (!last.equalsIgnoreCase(current_series.getLastEpisode()) || !next.equalsIgnoreCase(current_series.getNextEpisode()) || !status.equalsIgnoreCase(current_series.getStatus())) {
                                    //update database
                                    ed.setUpdate(true);
                                }
                                
                                ed.setOk(true);
                                series_to_display.add(ed);

                            } else { //episode_name with no date of broadcasting is stored into the db and not displayed on the report
                                // With no next episode, no episode name or date is set. The entry
                                // is still marked ok so its last aired episode and status can be
                                // saved.
                                ed.setSerial_name(serial_name);
                                ed.setLastAired(last);
                                ed.setStatus(status);

                                if (!last.equalsIgnoreCase(current_series.getLastEpisode()) || !next.equalsIgnoreCase(current_series.getNextEpisode()) || !status.equalsIgnoreCase(current_series.getStatus())) {
                                    //update database
                                    ed.setUpdate(true);
                                }
                                
                                ed.setOk(true);
                                series_to_display.add(ed);
                            }
                            // Reached only after a full successful parse, so a later series starts
                            // with a fresh retry count.
                            retry = 0;

                        } catch (Exception ex) {

                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception closeEx) {
                                    closeEx.printStackTrace();
                                }
                            }

                            // A failed fetch or parse is retried for the same series by stepping i
                            // back, for up to three attempts. After that the series is kept with
                            // only its name set and isOk() false, so it lands under NOT AVAILABLE.
                            // The counter is also reset on that give-up path.
                            if (++retry < 3) {
                                --i;
                            } else {
                                retry = 0;
                                ed.setSerial_name(serial_name);
                                series_to_display.add(ed);
                            }

                            System.out.println("(TVGuide) " + new Date() + " - cannot retrieve info for series " + serial_name + ": " + ex.getMessage());
                        }
                    }
                    
                    // Uses EpisodeDate's own ordering. The section headers below are added in the
                    // order entries come out of this sort.
                    Collections.sort(series_to_display);

                    // One timestamp is taken for the whole pass, so the reminder window and the
                    // section boundaries all measure from the same instant.
                    long todaytime = new Date().getTime();
                    
                    for (EpisodeDate edd : series_to_display) {
                        PreparedStatement stat = null;
                        
                        try {
                        
                            // Entries that failed all retries have isOk() false. They skip the
                            // write and the reminder and appear only under NOT AVAILABLE.
                            if (edd.isOk()) {

                                // Matches by name, not urlid, so every row sharing this name is
                                // updated.
                                if (edd.isUpdate()) {
                                    System.out.println("(TVGuide) " + new Date() + " - " + edd.getSerial_name() + ": info updated");
                                    
                                    //update tvserials table information
                                    stat = conn.prepareStatement("UPDATE TVSerial SET nextEpisode = ?,lastAiredEpisode=?, status=? WHERE name = ?");
                                    String nep = "";
                                    // Rebuilds the value as name + " - " + date, the same string
                                    // the fetch produced for next. On the next refresh the
                                    // comparison above then finds no change.
                                    if (edd.getEpisode_name().length() != 0) {
                                        nep = edd.getEpisode_name() + " - " + edd.getOriginal_date();
                                    } else {
                                        nep = "";
                                    }

                                    stat.setString(1, nep);
                                    stat.setString(2, edd.getLastAired());
                                    stat.setString(3, edd.getStatus());
                                    stat.setString(4, edd.getSerial_name());
                                    stat.executeUpdate();
                                }

                                // A series whose latest episode is missing or empty cannot produce
                                // a reminder.
                                if (edd.getLastAired() != null && edd.getLastAired().length() != 0) {
                                    // Last-aired uses the same "name - date" layout. Only the
                                    // month/day/year form can give a reminder; another form, such
                                    // as "May/2010", parses to null and is skipped.
                                    String lastAiredDate = edd.getLastAired().substring(edd.getLastAired().lastIndexOf("-") + 2, edd.getLastAired().length());
                                    String episodeName = edd.getLastAired().substring(0, edd.getLastAired().lastIndexOf("-"));

                                    SimpleDateFormat formatter = new SimpleDateFormat("MMM/dd/yyyy", new DateFormatSymbols(Locale.US));
                                    Date data2 = formatter.parse(lastAiredDate, new java.text.ParsePosition(0));

                                    // Only the lower bound is checked here, so an episode dated
                                    // later than now gives a negative difference and is also
                                    // added.
                                    if (data2 != null && todaytime - data2.getTime() <= 172800000) { //48h

                                        EpisodeDate ed1 = new EpisodeDate();
                                        ed1.setSerial_name(edd.getSerial_name());
                                        ed1.setEpisode_name(episodeName);
                                        ed1.setOriginal_date(lastAiredDate);
                                        reminderDates.add(ed1);
                                    }
                                }
                            }
                            
                        } finally {
                            if (stat != null) {
                                stat.close();
                            }
                        }
                        
                    }
                    
                    // Collects the model indices of header rows. The custom renderer receives them
                    // so it can draw those rows differently.
                    ArrayList<Integer> righe = new ArrayList<Integer>();

                    boolean soon = false;
                    boolean next = false;
                    boolean week = false;
                    boolean today = false;
                    // Milliseconds elapsed since midnight, counting hours and minutes only. At
                    // 15:30 this is 15×3,600,000 + 30×60,000 = 55,800,000, so todaytime +
                    // 86,400,000 − mstod falls about 8.5 hours ahead, near the coming midnight.
                    int mstod = (new Date().getHours() * (60 * 60 * 1000)) + (new Date().getMinutes() * (60 * 1000));
                    
                    // Displays only ok, not-ended entries with a non-empty episode name, which
                    // excludes series whose next episode had no date.
                    for (EpisodeDate edd : series_to_display) {
                    
                        if (edd.isOk() && !edd.getStatus().equals("ended") && !edd.getEpisode_name().equals("")) {

                            // Each flag lets its header appear once, added just before the first
                            // entry that falls in its range. The ranges are before tomorrow's
                            // midnight for TODAY, 7 to 14 days ahead for NEXT WEEK, beyond 14 days
                            // for SOON, and 1 to 7 days ahead for THIS WEEK. Because of the
                            // else-if chain, at most one header is added per entry.
                            if (today == false && edd.getParsedDate().before(new Date(todaytime + 86400000 - mstod))) {
                                dtm.addRow(new Object[]{"", "TODAY", ""});
                                righe.add(dtm.getRowCount() - 1);
                                today = true;

                            } else if (next == false && edd.getParsedDate().before(new Date(todaytime + 86400000 * 14 - mstod)) && edd.getParsedDate().after(new Date(todaytime + 86400000 * 7 - mstod))) {
                                dtm.addRow(new Object[]{"", "NEXT WEEK", ""});
                                righe.add(dtm.getRowCount() - 1);
                                next = true;

                            } else if (soon == false && edd.getParsedDate().after(new Date(todaytime + 86400000 * 14 - mstod))) {
                                dtm.addRow(new Object[]{"", "SOON", ""});
                                righe.add(dtm.getRowCount() - 1);
                                soon = true;

                            } else if (week == false && edd.getParsedDate().after(new Date(todaytime + 86400000 - mstod)) && edd.getParsedDate().before(new Date(todaytime + 86400000 * 7 - mstod))) {
                                dtm.addRow(new Object[]{"", "THIS WEEK", ""});
                                righe.add(dtm.getRowCount() - 1);
                                week = true;
                            }

                            // Keeps entries dated from one minute before today's midnight onward.
                            // Older dates add no episode row, though a header may already have
                            // been added for them.
                            if (!edd.getParsedDate().before(new Date(todaytime - mstod - 60000))) {                              
                                dtm.addRow(new Object[]{edd.getSerial_name(), edd.getEpisode_name(), edd.getOriginal_date()});
                            }
                        }
                        
                    }

                    // c makes the NOT AVAILABLE header appear only once, before the first failed
                    // series. Failed series are listed after all the dated sections.
                    int c = 0;
                    for (EpisodeDate edd: series_to_display) {
                        if (edd.isOk() == false) {
                            if (++c == 1) {
                                dtm.addRow(new Object[]{"", "NOT AVAILABLE", ""});
                                righe.add(dtm.getRowCount() - 1);
                            }

                            dtm.addRow(new Object[]{edd.getSerial_name(), edd.getEpisode_name(), edd.getOriginal_date()});
                        }
                    }

                    // Installs the freshly built model, which replaces every row from the previous
                    // refresh at once.
                    table.setModel(dtm);

                    table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

                    // A new renderer is built per refresh so that it gets this refresh's header
                    // indices.
                    table.setDefaultRenderer(Object.class, new CustomTableEpListGuide(righe,""));
                    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    table.setToolTipText("Click to watch episode promos");

                    table.getTableHeader().setReorderingAllowed(false);
                    // The table is static: the first refresh adds the promo listener, later ones reuse it.
                    if (!promoListener) {
                    promoListener = true;
                    // Shared by later refreshes, because the listener reads the table's current
                    // model on each click rather than capturing this one.
                    table.addMouseListener(new MouseAdapter() {

                        @Override
                        public void mouseClicked(MouseEvent e) {
                            try{
                            final ModWebBrowser brow = new ModWebBrowser(1);

                            brow.setMenuBarVisible(false);
                            brow.setStatusBarVisible(false);

                            // Header rows have an empty series cell, so the check below ignores
                            // clicks on them.
                            int row = table.rowAtPoint(e.getPoint());
                            final String series = table.getValueAt(row, 0).toString();
                            String code = table.getValueAt(row, 1).toString();

                            if(!series.equals("") && !code.equals("")) {
                                // Keeps the text before the first hyphen and strips one leading
                                // zero, so "05x03 - Name" becomes "5x03". A code with no hyphen
                                // makes substring throw, which ends in the error dialog.
                                code = code.substring(0, code.indexOf("-")).trim();
                            
                                if(code.startsWith("0")) {
                                    code = code.substring(1, code.length());
                                }
                            
                                final String ind = code.trim();
                                final String searchQuery = URLEncoder.encode(series+" "+ind+" promo", "UTF-8");
                                // Adds a new tab on every click, even when one for the same series
                                // already exists.
                                UI.tabbedPane.addTab(series + " PROMO", new ImageIcon(getClass().getResource("/TV/tv2.png")),brow);
                                UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);

                                // Navigates after the tab has been added and selected, by queuing
                                // the call on the event thread.
                                SwingUtilities.invokeLater(new Runnable() {

                                    public void run() {
                                        brow.navigate("http://www.youtube.com/results?search_query="+searchQuery);
                                    }
                                });
                                
                            }
                            
                            }catch(Exception ex){
                                JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                            
                        }
                    });
                    }

                    // The reminder setting defaults to on. It fires only when this refresh found
                    // at least one recently aired episode.
                    boolean reminderON = UI.node.getBoolean("ReminderON", true);
                    if (reminderON && reminderDates.size() > 0) {
                        String dateLastExecString = UI.node.get("ReminderLastExec", null);

                        // With no stored timestamp, the reminder shows at once. The timestamp is
                        // written after the modal dialog closes, because doClick blocks until
                        // then.
                        if (dateLastExecString == null) {
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                    Toolkit.getDefaultToolkit().beep();
                                    reminder.doClick();
                                    UI.node.put("ReminderLastExec", new Date().toString());
                                }
                            });

                        } else {
                            // The pattern matches Date.toString() output in US English, which is
                            // the form stored by the put calls here.
                            SimpleDateFormat tempDate = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
                            Date dateLastExec = (Date) tempDate.parse(dateLastExecString);

                            int day = dateLastExec.getDate();
                            int month = dateLastExec.getMonth();
                            int year = dateLastExec.getYear();

                            Date now = new Date();

                            // Fires again when the day of month, month or year of the last run
                            // differs from now.
                            if ((day != now.getDate())
                                  || (day == now.getDate() && month != now.getMonth())
                                  || (day == now.getDate() && year != now.getYear())) {

                                SwingUtilities.invokeLater(new Runnable() {

                                    public void run() {
                                        Toolkit.getDefaultToolkit().beep();
                                        reminder.doClick();
                                        UI.node.put("ReminderLastExec", new Date().toString());
                                    }
                                });
                            }
                        }
                    }

                }catch(Exception e){
                    // Per-series network failures are caught earlier. This catch handles database
                    // errors and failures outside that loop, such as parsing the stored timestamp.
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null, "Error while retrieving tv guide: "+e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
                }finally{
                    // Always runs, so the buttons come back even after an error. The connection is
                    // closed here, after every update statement.
                    button.setEnabled(true);
                    update.setEnabled(true);
                    
                    try{
                        if(conn!=null) conn.close();
                    }catch(SQLException e){
                    	e.printStackTrace();
                    }
                    
                }

            }
        };
        
        // Each call starts a separate thread. Nothing here stops a second refresh once the buttons
        // are enabled again.
        Thread t=new Thread(r);
        t.start();
    }
  }
