/*
 * Marks the rows of a subtitle table as known or new, and optionally colours them by date, in the
 * same way as the series renderer. refreshList runs once from the constructor. With a series name,
 * it loads name/date pairs from that series' SUBS table. With a null name, it loads names only
 * from ItasaSubtitles. It also tries to read lastvisit from TVSerial. Rendering makes a row plain
 * when it matches a stored entry and leaves it bold otherwise. It then parses column 1 with up to
 * three date patterns in turn to choose the text colour.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRendererSubs extends DefaultTableCellRenderer {

	Connection				conn				= null;
	ArrayList<Integer>		selected			= new ArrayList<Integer>();
	static final long		serialVersionUID	= 43250971215465050L;
	private String			serial_name			= "";
	/**
	 * First column of each loaded row; the matching position in dates holds that row's second
	 * column.
	 */
	ArrayList<String>		subs				= new ArrayList<String>();
	/**
	 * Parallel to subs and filled only when serial_name is non-null; in ItasaSubtitles mode it
	 * stays empty and is never read.
	 */
	ArrayList<String>		dates				= new ArrayList<String>();
	Date					lastvisit			= null;

	public CustomTableCellRendererSubs(String sn) {
		serial_name = sn;
		refreshList();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Font f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), 0, 11);
		Font f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), 1, 11);
		cell.setFont(f2);

		try {
			for (int i = 0; i < table.getRowCount(); i++) {
				// ind is the current position in subs, so dates.get(ind) reads the date paired
				// with s; it is advanced for every entry, matched or not.
				int ind = 0;
				for (String s : subs) {
					if (table.getValueAt(row, 0).toString().equals(s)) {
						// With a series, a row counts as known only when both the name and the
						// date match the same stored pair; for example, the right name with a
						// different column-1 date stays bold.
						if (serial_name != null) {
							if (table.getValueAt(row, 1).toString().equals(dates.get(ind))) {
							cell.setFont(f1);
							}
						} else if (serial_name == null) {
							cell.setFont(f1);
						}
					}
					ind++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (UI.node.getBoolean("EnlightFiles", true)) {

			try {
				String data_sub = table.getValueAt(row, 1).toString();
				// First try: a single space before the time, with US month names.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
				Date dt = sdf.parse(data_sub);

				if (lastvisit == null) {
					lastvisit = new Date();
				}
				if (dt.after(lastvisit)) {
					cell.setForeground(new Color(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB()));
				} else {
					cell.setForeground(new Color(NimRODLookAndFeel.getBlack().getRGB()));
				}
			} catch (Exception e) {
				// Second try: the Date.toString layout, with US names.
				try {
					String data_sub = table.getValueAt(row, 1).toString();
					SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
					Date dt = sdf.parse(data_sub);
					if (lastvisit == null) {
						lastvisit = new Date();
					}
					if (dt.after(lastvisit)) {
						cell.setForeground(new Color(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB()));
					} else {
						cell.setForeground(new Color(NimRODLookAndFeel.getBlack().getRGB()));
					}
				} catch (Exception ee) {
					// Third try: two spaces before the time, with UI.defaultLocale. Only a failure
					// here is printed; the first two failures are silent.
					try {
						String data_sub = table.getValueAt(row, 1).toString();
						SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
						Date dt = sdf.parse(data_sub);
						if (lastvisit == null) {
							lastvisit = new Date();
						}
						if (dt.after(lastvisit)) {
							cell.setForeground(new Color(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB()));
						} else {
							cell.setForeground(new Color(NimRODLookAndFeel.getBlack().getRGB()));
						}
					} catch (Exception eee) {
						eee.printStackTrace();
					}

				}
			}
		}
		setHorizontalAlignment(CENTER);

		return cell;
	}

	public void refreshList() {
		try {

			// No Class.forName call here, so getConnection only succeeds if the SQLite driver is
			// already registered with DriverManager.
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			if (serial_name != null) {
				PreparedStatement query = conn.prepareStatement(
						"SELECT * FROM `" + serial_name.replace("`", "``") + "SUBS`;");
				ResultSet rs = query.executeQuery();
				while (rs.next()) {
					subs.add(rs.getString(1));
					dates.add(rs.getString(2));
				}
				rs.close();
				query.close();
			} else {
				Statement query2 = conn.createStatement();
				ResultSet rs2 = query2.executeQuery("SELECT * FROM ItasaSubtitles;");
				while (rs2.next()) {
					subs.add(rs2.getString(1));
				}
				rs2.close();
				query2.close();
			}
			PreparedStatement query3 = conn.prepareStatement("SELECT lastvisit FROM TVSerial WHERE name = ?");
			// When serial_name is null, no TVSerial row matches name = NULL, so the read below
			// fails inside the inner try and lastvisit stays null.
			query3.setString(1, serial_name);
			ResultSet res2 = query3.executeQuery();
			res2.next();
			try {
				SimpleDateFormat tempDate = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
				String initDate_string = res2.getString(1);
				lastvisit = tempDate.parse(initDate_string);
			} catch (Exception e) {
				// ignore exception
			} finally {
				res2.close();
				query3.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
