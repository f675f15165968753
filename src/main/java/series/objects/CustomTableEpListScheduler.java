/*
 * Highlights scheduler rows that belong to series already stored in serial.db. The constructor
 * loads every urlid from TVSerial once. Each render compares column 5 of the table model with that
 * list, ignoring case, and makes matching rows bold on the menu background. Any other row gets a
 * white background. Selection always sets the menu background.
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

public class CustomTableEpListScheduler extends DefaultTableCellRenderer {

	static final long serialVersionUID = 4L;
	/**
	 * Filled only by the constructor, so series added to the database later are not seen by this
	 * renderer instance.
	 */
	ArrayList<String>	righe2			= new ArrayList<String>();
	
	public CustomTableEpListScheduler() {
		
		try {
			Class.forName("org.sqlite.JDBC");
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			PreparedStatement query = conn.prepareStatement("SELECT urlid FROM TVSerial");
			ResultSet res = query.executeQuery();

			while (res.next()) {
				righe2.add(res.getString(1));
			}
			res.close();
			query.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Font f2 = new Font("Arial", Font.BOLD, 11);
		// Reset on each call because the same renderer component paints every cell.
		cell.setBackground(NimRODLookAndFeel.getWhite());		
		for (String i : righe2) {
			// Reads through getModel(), so column 5 is the model's column, whether or not it is
			// shown. The comparison ignores case, so "ABC" matches "abc". There is no break, and a
			// repeated match only sets the same values again.
			if (i.equalsIgnoreCase(table.getModel().getValueAt(row, 5).toString())) {
				cell.setBackground(NimRODLookAndFeel.getMenuBackground());
				cell.setFont(f2);
			}
		}

		// Selection is applied last, so it also covers highlighted rows.
		if (isSelected) {
			cell.setBackground(NimRODLookAndFeel.getMenuBackground());
		}
		setHorizontalAlignment(CENTER);
		return cell;
	}

}
