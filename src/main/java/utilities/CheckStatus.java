/*
 * Shows a modal dialog listing a fixed set of web sites and probes each one on its own thread,
 * filling a status column with OK or KO as each attempt finishes. check builds Site objects from
 * two parallel arrays and seeds the table with CHECKING rows. It then starts one thread per site,
 * and each thread reports through setStatus, which hands the model update to the Swing event
 * thread. Clicking a row opens that row's link. Because the dialog is modal, check blocks until it
 * is closed, while the probe threads run on.
 */
package utilities;

import TorlaLia.NonEditableTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import series.objects.CustomTableCellRendererStatus;
import series.objects.Site;

public class CheckStatus {

	/**
	 * Dialog size in pixels, also used to centre the dialog on screen.
	 */
	final int WIDTH = 500;
	final int HEIGHT = 350;

	public void check() {
		final JDialog jd = new JDialog();
		jd.setModal(true);
		jd.setTitle("Website status");
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
		int screenHeight = screenSize.height;
		int screenWidth = screenSize.width;
		jd.setIconImage(kit.getImage(this.getClass().getResource("/images/status.png")));
		jd.setResizable(false);
		// sites and names are parallel arrays: index i of each describes the same site, so both
		// must keep the same length and order, or the loop below throws or mislabels rows.
		String[] sites = { "http://www.italiansubs.net/",
				"http://www.subsfactory.it/", "http://www.addic7ed.com/",
				"http://www.ezrss.it/", "http://showrss.karmorra.info/",
				"http://isohunt.com/", "http://www.spoilertv.com/",
				"http://www.televisiontunes.com/",
				"http://services.tvrage.com/", "http://thetvdb.com/",
				"http://www.themoviedb.org/", "http://www.giantbomb.com/",
				"http://www.eurogamer.net/", "http://ws.audioscrobbler.com" };
		String[] names = { "Itasa", "Subsfactory", "Addic7ed", "EZRSS",
				"Karmorra", "Isohunt", "SpoilerTV", "TelevisionTunes",
				"TVRage", "TVDB", "TMDB", "The Giant Bomb", "Eurogamer",
				"LastFM" };
		final ArrayList<Site> sites2 = new ArrayList<Site>();
		for (int i = 0; i < sites.length; i++) {
			Site s = new Site();
			s.setLink(sites[i]);
			s.setName(names[i]);
			sites2.add(s);
		}
		final JTable tab = new JTable();
		final NonEditableTableModel dtm = new NonEditableTableModel();
		dtm.addColumn("SITE");
		dtm.addColumn("LINK");
		dtm.addColumn("STATUS");
		// Rows are added in sites2 order, so a site's list index equals its table row, which the
		// threads rely on through indexOf.
		for (final Site ss : sites2) {
			dtm.addRow(new Object[] { ss.getName(), ss.getLink(), "CHECKING" });
		}
		tab.setModel(dtm);
		for (final Site ss : sites2) {
			Runnable nextEpisodeFinder = new Runnable() {
				public void run() {
					try {
						// A site is OK only if a stream to its URL can be opened and closed; any
						// exception marks it KO.
						URL u = new URL(ss.getLink());
						u.openStream().close();
						setStatus(dtm, sites2.indexOf(ss), "OK");
					} catch (Exception ex) {
						setStatus(dtm, sites2.indexOf(ss), "KO");
						ex.printStackTrace();
					}
					tab.repaint();
				}
			};
			Thread tz = new Thread(nextEpisodeFinder);
			tz.start();
		}
		// Equal preferred, maximum and minimum widths pin the status column at 80 pixels.
		tab.getColumn("STATUS").setPreferredWidth(80);
		tab.getColumn("STATUS").setMaxWidth(80);
		tab.getColumn("STATUS").setMinWidth(80);
		tab.setDefaultRenderer(Object.class, new CustomTableCellRendererStatus());
		tab.getTableHeader().setReorderingAllowed(false);
		tab.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				try {
					// Column 1 holds the link. A click below the last row gives row -1, getValueAt
					// throws, and the catch shows the error dialog instead.
					int row = tab.rowAtPoint(event.getPoint());
					String series = tab.getValueAt(row, 1).toString();
					BrowserLauncher.openURL(series);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(null, e.getMessage(), "error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		jd.add(new JScrollPane(tab), BorderLayout.CENTER);

		jd.setSize(WIDTH, HEIGHT);
		// Example: on a 1920x1080 screen the dialog is placed at ((1920-500)/2, (1080-350)/2) =
		// (710, 365).
		jd.setLocation((screenWidth - WIDTH) / 2, (screenHeight - HEIGHT) / 2);
		jd.setVisible(true);
	}

	/**
	 * Called from the probe threads, so the write to column 2 (STATUS) is posted to the event
	 * thread with invokeLater rather than done directly.
	 */
	private void setStatus(final NonEditableTableModel dtm, final int row, final String status) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dtm.setValueAt(status, row, 2);
			}
		});
	}
}
