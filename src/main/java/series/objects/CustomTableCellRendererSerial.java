/*
 * Marks the rows of one series' table by whether their first column is among the names stored for
 * that series, and optionally by whether their date is newer than the series' last visit. The
 * constructor calls refreshList once to load the stored names and the lastvisit time from
 * serial.db. After that, each render call only reads these fields. Rows are bold by default and
 * turn plain when their column-0 text matches a stored name. When the EnlightFiles preference is
 * on, the column-1 date picks the text colour.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRendererSerial extends DefaultTableCellRenderer {

	static final long		serialVersionUID	= 43250971215465050L;
	Connection				conn				= null;
	ArrayList<Integer>		selected			= new ArrayList<Integer>();
	private String			serial_name			= "";
	ArrayList<String>		torr				= new ArrayList<String>();
	/**
	 * Stays null if refreshList cannot read or parse the stored value; the first render then fixes
	 * it to the current time, so from then on only rows dated later than that moment get the
	 * highlight colour.
	 */
	Date					lastvisit			= null;

	public CustomTableCellRendererSerial(String sn) {
		serial_name = sn;
		refreshList();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Style 0 is Font.PLAIN and 1 is Font.BOLD, both 11 points, in the look-and-feel's
		// sub-text font family.
		Font f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), 0, 11);
		Font f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), 1, 11);

		// Bold is the default, and a row only becomes plain on a match, so a row whose text is not
		// in torr stays bold.
		cell.setFont(f2);
		try {
			// The inner check depends only on row, not on i, so the outcome is the same as one
			// pass over torr.
			for (int i = 0; i < table.getRowCount(); i++) {
				for (String t : torr) {
					if (table.getValueAt(row, 0).toString().equals(t)) {
						cell.setFont(f1);
					}
				}
			}
			if (UI.node.getBoolean("EnlightFiles", true)) {
				String data_sub = table.getValueAt(row, 1).toString();
				// The pattern has two spaces between year and time and uses UI.defaultLocale month
				// names; text that does not parse throws into the catch below, leaving the
				// foreground that super set.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
				Date dt = sdf.parse(data_sub);

				// Lazily fixes the reference time to the first render, and it is then kept for
				// every later cell.
				if (lastvisit == null) {
					lastvisit = new Date();
				}
				if (dt.after(lastvisit)) {
					cell.setForeground(new Color(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB()));
				} else {
					cell.setForeground(new Color(NimRODLookAndFeel.getBlack().getRGB()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// DefaultTableCellRenderer returns itself, so this alignment applies to the returned cell.
		setHorizontalAlignment(CENTER);

		return cell;
	}

	/**
	 * Opens a fresh connection on each call and closes it in the outer finally. It appends to torr
	 * without clearing it, so a second call adds the same names again.
	 */
	public void refreshList() {
		try {
			Class.forName("org.sqlite.JDBC");
			// The URL is built by plain string concatenation, so UI.programFolder must end with a
			// path separator.
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");

			// codice per leggere la tabella
			PreparedStatement query = conn.prepareStatement(
					"SELECT * FROM `" + String.valueOf(serial_name).replace("`", "``") + "SERIES`;");
			ResultSet rs = query.executeQuery();

			while (rs.next()) {
				// Only the first column of each row is kept.
				torr.add(rs.getString(1));
			}
			rs.close();
			query = conn.prepareStatement("SELECT lastvisit FROM TVSerial WHERE name = ?");
			query.setString(1, serial_name);
			ResultSet res2 = query.executeQuery();
			// The result of next() is ignored; with no matching row, the read below fails and the
			// inner catch leaves lastvisit as it was.
			res2.next();
			try {
				// This pattern parses text in the form Date.toString produces (weekday, month,
				// day, time, zone, year), read with US names.
				SimpleDateFormat tempDate = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
				String initDate_string = res2.getString(1);
				lastvisit = tempDate.parse(initDate_string);
			} catch (Exception e) {
				// ignore exception
			} finally {
				res2.close();
				query.close();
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
