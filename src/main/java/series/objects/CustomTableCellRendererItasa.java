/*
 * Renders table cells in bold unless the row's first-column value appears in the first column of
 * the ItasaBlog table of the program's SQLite database. The constructor loads those values once
 * through refreshList and keeps the connection open, and each render compares against the
 * in-memory list.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.Component;
import java.awt.Font;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRendererItasa extends DefaultTableCellRenderer {

	static final long serialVersionUID = 4335097121545050L;
	/**
	 * Opened by refreshList and kept for the renderer's lifetime; if opening fails it stays null,
	 * each render then throws inside the try, and cells stay bold.
	 */
	Connection conn = null;
	ArrayList<Integer> selected = new ArrayList<Integer>();
	/**
	 * First-column values of ItasaBlog; refreshList appends without clearing, so repeated calls
	 * add duplicates, which do not change the matching.
	 */
	ArrayList<String> torr = new ArrayList<String>();

	public CustomTableCellRendererItasa() {
		refreshList();
	}



	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		Font      f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.PLAIN,11);
		Font      f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.BOLD,11);
		
		// Bold is the default and must be reset on every call because the same component renders
		// every cell.
		cell.setFont(f2);
		try{
	Statement query=conn.createStatement();
	
	ResultSet rs=query.executeQuery("SELECT * FROM ItasaBlog");
	
			for (int i=0;i<table.getRowCount();i++){
				// Column 0 of the current row is compared, so every cell in a row gets the same
				// font.
				for(String n:torr){
					if (table.getValueAt(row, 0).toString().equals(n))
						cell.setFont(f1);
					
				}
				
			
		}
	
	rs.close();

	query.close();
		}catch(Exception e){e.printStackTrace();}

		this.setHorizontalAlignment(SwingConstants.CENTER);
		
		return cell;
	}
	
	public void refreshList(){

		try {
			// Loads the SQLite JDBC driver before DriverManager is asked for a jdbc:sqlite URL.
			Class.forName("org.sqlite.JDBC");
			// The database file is serial.db inside UI.programFolder.
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			Statement query=conn.createStatement();

			ResultSet rs=query.executeQuery("SELECT * FROM ItasaBlog;");
			while(rs.next()){

				torr.add(rs.getString(1));

			}

			rs.close();

			query.close();
		}catch(Exception e){
	
			e.printStackTrace();
		}

	}

}
