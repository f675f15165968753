/*
 * Builds a tab that lists, for one series or for every series, the videos and subtitles found
 * under each series' temp folder. loadTable pairs each video with a subtitle of the same base name
 * and gives leftover subtitles rows of their own. The Smart Store button archives each series
 * through StorageManager, adds up the files and bytes moved, and reloads the table. names() is
 * shared by loadTable and the button, so both always cover the same series.
 */
package series.subtitles;

import TorlaLia.NonEditableTableModel;

import chrriis.dj.nativeswing.swtimpl.components.JVLCPlayer;
import chrriis.dj.nativeswing.swtimpl.components.VLCPlaylist;

import core.UI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

import series.StorageManager;
import series.StorageResult;
import series.objects.CustomTableCellRendererSM;
import series.objects.SMFilter;
import series.objects.SMSubFilter;
import series.objects.SMVideoFilter;
import series.objects.Series;
import series.utilities.EscapeCharacters;
import series.utilities.SeriesUtilities;

import utilities.MathUtils;

/**
 * The "Subtitle Manager" tab: the videos and subtitles in the folder of one series (or of every
 * series for ""), each video beside the subtitle of the same name, and the Smart Store button
 * that moves them to the storage folder by the ArchivingOption preference.
 */
public class SubtitleManager {

	/** Plays the series' theme music while the tab is open (BackgroundMusic preference). */
	public static VLCPlaylist player2 = null;

	/**
	 * An empty name means every series: names() lists them all, the tab is titled "Subtitle
	 * Manager", no music is played and archiveFiles receives true as its last argument.
	 */
	String serial_name;
	/**
	 * The same table is kept for the tab's life; loadTable only swaps its model, so the renderer
	 * and header settings made once in listFile stay, while the auto-created row sorter is rebuilt
	 * for each new model.
	 */
	final JTable table = new JTable();

	public SubtitleManager(String serial_name) {
		this.serial_name = serial_name;
	}

	public void listFile() throws Exception {
		loadTable();
		table.setDefaultRenderer(Object.class, new CustomTableCellRendererSM());
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoCreateRowSorter(true);

		JButton store = new JButton(new ImageIcon(getClass().getResource("/TV/smartStore.png")));
		store.setToolTipText("Smart Store");
		store.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					StorageResult total = new StorageResult();
					// Each series is archived on its own and the results are summed; for example,
					// 3 files of 10 MB and 2 files of 5 MB are reported as 5 files and 15 MB.
					for (String name : names()) {
						StorageResult sr = new StorageManager().archiveFiles(name, UI.node.getInt("ArchivingOption", 0), serial_name.equals(""));
						total.setTotal(total.getTotal() + sr.getTotal());
						total.setSize(total.getSize() + sr.getSize());
					}
					// Reloading drops the moved files from the list.
					loadTable();
					JOptionPane.showMessageDialog(null, total.getTotal() + " files moved (" + MathUtils.humanReadableByteCount(total.getSize(), false, 2) + ")", "Smart Store", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(store);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(bar, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);

		// Music plays only for a single series when the preference is on (default true) and the
		// mp3 exists; player2 is static, so the last tab that found music replaces the earlier
		// player.
		if (!serial_name.equals("") && UI.node.getBoolean("BackgroundMusic", true)) {
			File music = new File(SeriesUtilities.getTempFolder(serial_name) + "/" + EscapeCharacters.escape(serial_name) + ".mp3");
			if (music.exists()) {
				JVLCPlayer vlc = new JVLCPlayer();
				vlc.load(music.getPath());
				player2 = vlc.getVLCPlaylist();
			}
		}

		UI.tabbedPane.addTab(serial_name.equals("") ? "Subtitle Manager" : serial_name, new ImageIcon(getClass().getResource("/TV/submgr.png")), panel, "Subtitle Manager");
		UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
	}

	/** The series shown: the one named, or every series for "". */
	ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<String>();
		if (serial_name.equals("")) {
			for (Series s : SeriesUtilities.getFeedturtleSeries()) names.add(s.getName());
		} else {
			names.add(serial_name);
		}
		return names;
	}

	/** One row per video (with its subtitle of the same name, if any) and per subtitle alone. */
	void loadTable() {
		NonEditableTableModel dtm = new NonEditableTableModel();
		dtm.addColumn("VIDEO");
		dtm.addColumn("SIZE");
		dtm.addColumn("SUBTITLE");
		dtm.addColumn("SERIES");
		dtm.addColumn("DATE");
		SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
		for (String name : names()) {
			// scan walks the folder recursively, and each folder's entries are sorted, which sets
			// the row order.
			ArrayList<File> files = new ArrayList<File>();
			scan(new File(SeriesUtilities.getTempFolder(name)), files);
			ArrayList<File> subs = new ArrayList<File>();
			// This list is consumed as videos claim subtitles, so each subtitle pairs with at most
			// one video.
			for (File s : files) if (new SMSubFilter().accept(s)) subs.add(s);
			for (File v : files) {
				if (!new SMVideoFilter().accept(v)) continue;
				String sub = "";
				for (File s : subs) {
					// Names are compared without extension and ignoring case, so "Show.S01E02.mkv"
					// pairs with "show.s01e02.srt"; the first match in scan order wins, and the
					// removal is followed at once by break, which ends the iteration over subs.
					if (base(s).equalsIgnoreCase(base(v))) {
						sub = s.getName();
						subs.remove(s);
						break;
					}
				}
				dtm.addRow(new Object[] { v.getName(), MathUtils.humanReadableByteCount(v.length(), false, 2), sub, name, f.format(new Date(v.lastModified())) });
			}
			// The subtitles still in the list had no video, so their video and size cells are
			// empty.
			for (File s : subs) {
				dtm.addRow(new Object[] { "", "", s.getName(), name, f.format(new Date(s.lastModified())) });
			}
		}
		table.setModel(dtm);
	}

	static String base(File f) {
		String n = f.getName();
		// Only the last extension is cut: "a.b.srt" gives "a.b", a name without a dot stays whole,
		// and ".srt" gives "".
		return n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.'));
	}

	/** The files SMFilter takes, under folder and its sub-folders but "temp". */
	static void scan(File folder, ArrayList<File> files) {
		// listFiles gives null when the path is not a readable folder; returning leaves files as
		// it was.
		File[] list = folder.listFiles(new SMFilter());
		if (list == null) return;
		java.util.Arrays.sort(list);
		for (File f : list) {
			if (f.isDirectory()) {
				// A folder named exactly "temp" is skipped at any depth.
				if (!f.getName().equals("temp")) scan(f, files);
			} else {
				files.add(f);
			}
		}
	}
}
