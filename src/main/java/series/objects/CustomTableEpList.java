/*
 * Renders episode-list cells. Rows whose index appears in the given list get the primary control
 * background and 11-point bold Arial. A row whose column-0 text is a prefix of the series'
 * lastviewed value gets 13-point bold. Selected rows always get the menu background. lastviewed is
 * read from TVSerial once, by the constructor's refreshList call.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.Component;
import java.awt.Font;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableEpList extends DefaultTableCellRenderer {

	static final long	serialVersionUID	= 43250971215465050L;
	/**
	 * The constructor assigns the caller's list itself, so the caller's later changes to it show
	 * on the next repaint.
	 */
	ArrayList<Integer>	righe				= new ArrayList<Integer>();
	private String		lastEpisode			= "";
	String				serial_name			= "";

	public CustomTableEpList(ArrayList<Integer> rig, String serial) {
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
		// The renderer component is reused for every cell, so the background is reset on each call
		// before highlighting.
		cell.setBackground(NimRODLookAndFeel.getWhite());

		for (int i : righe) {
			if (i == row) {
				cell.setBackground(NimRODLookAndFeel.getPrimaryControl());
				cell.setFont(f2);
			}
		}

		String s = table.getValueAt(row, 0).toString();

		// A prefix match, for example cell text "3x07" against a stored "3x07 Pilot", gives the
		// larger font. Empty cells are skipped because every string starts with "".
		if (!s.equals("") && lastEpisode.startsWith(s)) {
			cell.setFont(f3);
		}

		// Applied last, so a selected row shows the menu background even when its index is in
		// righe.
		if (isSelected) {
			cell.setBackground(NimRODLookAndFeel.getMenuBackground());
		}
		setHorizontalAlignment(CENTER);
		return cell;
	}

	public void refreshList() {
		try {
			// An empty series name skips the database, leaving lastEpisode as "" so no row gets
			// the larger font.
			if (!serial_name.equals("")) {
				Class.forName("org.sqlite.JDBC");
				Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
				try {
					PreparedStatement query = conn.prepareStatement("SELECT lastviewed FROM TVSerial WHERE name = ?");
					query.setString(1, serial_name);
					ResultSet res = query.executeQuery();
					res.next();
					// A null lastviewed keeps the previous value, which is initially "".
					if (res.getString(1) != null) {
						lastEpisode = res.getString(1);
					}
					res.close();
					query.close();
				} finally {
					conn.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
