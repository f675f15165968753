/*
 * Renders the guide's episode list the same way as the plain episode list, but on a
 * half-transparent black background with white text. Highlighted and selected rows switch the text
 * to black, so it stays readable on their lighter backgrounds. The constructor calls refreshList,
 * which reads the series' lastviewed value once. A column-0 prefix of that value selects the
 * larger bold font.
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
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableEpListGuide extends DefaultTableCellRenderer {

	static final long	serialVersionUID	= 43250971215465050L;
	ArrayList<Integer>	righe				= new ArrayList<Integer>();
	private String		lastEpisode			= "";
	String				serial_name			= "";

	public CustomTableEpListGuide(ArrayList<Integer> rig, String serial) {
		righe = rig;
		serial_name = serial;
		refreshList();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Font f2 = new Font("Arial", Font.BOLD, 11);
		Font f3 = new Font("Arial", Font.BOLD, 13);
		// Black with alpha 0.5. This is set on every call because the one renderer component is
		// shared by all cells.
		setBackground((new Color(0.0f, 0.0f, 0.0f, 0.50f)));
		// Reset for every cell, so black text set for an earlier highlighted row does not carry
		// over.
		setForeground(Color.WHITE);

		for (int i : righe) {
			if (i == row) {
				cell.setBackground(NimRODLookAndFeel.getPrimaryControl());
				cell.setFont(f2);
				setForeground(NimRODLookAndFeel.getBlack());
				// One match is enough, so the scan stops at the first equal index.
				break;
			}
		}

		String s = table.getValueAt(row, 0).toString();

		// Same prefix rule as the plain list: the cell text must start lastEpisode, and empty text
		// never matches.
		if (!s.equals("") && lastEpisode.startsWith(s)) {
			cell.setFont(f3);
		}

		if (isSelected) {
			cell.setBackground(NimRODLookAndFeel.getMenuBackground());
			setForeground(NimRODLookAndFeel.getBlack());
		}
		setHorizontalAlignment(CENTER);
		return cell;
	}

	public void refreshList() {
		try {
			if (!serial_name.equals("")) {
				// try-with-resources closes the result set, statement and connection in reverse
				// order, including when the query throws. The outer catch only prints the error.
				try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
						PreparedStatement query = conn.prepareStatement("SELECT lastviewed FROM TVSerial WHERE name = ?")) {
					query.setString(1, serial_name);
					try (ResultSet res = query.executeQuery()) {
						res.next();
						if (res.getString(1) != null) {
							lastEpisode = res.getString(1);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
