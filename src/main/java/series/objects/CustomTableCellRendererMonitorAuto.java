/*
 * Highlights rows whose column 1 reads exactly "yes" in the look-and-feel's primary control colour
 * with black text, brighter when selected. Other rows keep white text on a dark see-through
 * background. Column 0 is bold.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRendererMonitorAuto extends DefaultTableCellRenderer{

	static final long serialVersionUID = 43250971215465050L;
	
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		Font      f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.PLAIN,11);
		Font      f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.BOLD,11);

		// White is reset on each call because the same component renders every cell; only "yes"
		// rows override it.
		cell.setForeground(Color.WHITE);
		
		if (column==0)cell.setFont(f2);
		else cell.setFont(f1);
		
		// Column 1 must be non-null; the comparison is case-sensitive, so "Yes" takes the dark
		// branch.
		if (table.getValueAt(row, 1).toString().equals("yes")){

			if (!isSelected) cell.setBackground(NimRODLookAndFeel.getPrimaryControl());
			else cell.setBackground(NimRODLookAndFeel.getPrimaryControl().brighter());
			cell.setForeground(NimRODLookAndFeel.getBlack());
			
		}else{
			
			// The lower alpha for selected rows lets more of the background show through.
			if (!isSelected) cell.setBackground(new Color(0.0f,0.0f,0.0f,0.6f));
			else cell.setBackground(new Color(0.0f,0.0f,0.0f,0.1f));
						
		}
		
		
		this.setHorizontalAlignment(SwingConstants.CENTER);
		
		return cell;
	}

}
