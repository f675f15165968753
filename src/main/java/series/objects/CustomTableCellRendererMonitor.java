/*
 * Colours monitor table rows by comparing column 2 with column 3. Column 0 is bold, and column 1
 * is green when it reads "ongoing" and red otherwise. When the two columns match, or column 2 is
 * empty, the row has a dark see-through background; a mismatch highlights the whole row in the
 * look-and-feel's primary control colour with black text.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRendererMonitor extends DefaultTableCellRenderer{

	static final long serialVersionUID = 43250971215465050L;
	
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		Font      f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.PLAIN,11);
		Font      f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.BOLD,11);

		cell.setForeground(Color.WHITE);
		
		if (column==0)cell.setFont(f2);
		else cell.setFont(f1);
		
		// Column 1 must be non-null, as toString is called on it.
		if (table.getValueAt(row, 1).toString().equals("ongoing")){

			if (column==1)cell.setForeground(Color.GREEN);
			else cell.setForeground(Color.WHITE);
			
			
		}else{
			
			if (column==1)cell.setForeground(Color.RED);
			else cell.setForeground(Color.WHITE);
						
		}
		
		
		// A null in column 2 counts as empty, while column 3 must be non-null.
		String v1=""; 
		if (table.getValueAt(row, 2)!=null)v1=table.getValueAt(row, 2).toString();
		String v2=table.getValueAt(row, 3).toString();

		// Only values longer than six characters are cut to their first five, trimmed, with one
		// leading zero dropped, e.g. "01x05 Pilot" becomes "1x05"; shorter values are compared
		// whole.
		if (!v1.equals("") && v1.length()>6 && !v2.equals("") && v2.length()>6){
			v1=v1.substring(0,5).trim();
			v2=v2.substring(0,5).trim();
			
			if (v1.startsWith("0"))v1=v1.substring(1);
			if (v2.startsWith("0"))v2=v2.substring(1);
		}
		
		if (v1.equals(v2) || v1.equals("")) {
		    
			if (!isSelected) cell.setBackground(new Color(0.0f,0.0f,0.0f,0.6f));
			else cell.setBackground(new Color(0.0f,0.0f,0.0f,0.1f));
			
			// An empty column 2 marks column 5 in orange.
			if (v1.equals("") && column==5)cell.setForeground(Color.ORANGE);
		}
		else if (!isSelected){ 
			
			cell.setBackground(NimRODLookAndFeel.getPrimaryControl());
			// In highlighted rows this black also replaces the green or red of column 1.
			cell.setForeground(NimRODLookAndFeel.getBlack());
		}
		else{ 
			
			cell.setBackground(NimRODLookAndFeel.getPrimaryControl().brighter());
			cell.setForeground(NimRODLookAndFeel.getBlack());
		}
		
	
		
		this.setHorizontalAlignment(SwingConstants.CENTER);
		
		return cell;
	}

}
