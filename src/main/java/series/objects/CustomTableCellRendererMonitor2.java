/*
 * Renders every cell with white text on a dark see-through background, with column 0 in bold and
 * all other columns plain.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRendererMonitor2 extends DefaultTableCellRenderer{

	static final long serialVersionUID = 43250971215465050L;
	
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		Font      f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.PLAIN,11);
		Font      f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.BOLD,11);

		
		
		if (column==0)cell.setFont(f2);
		else cell.setFont(f1);
		
		// Selected rows use a lower alpha, so more of what lies behind the table shows through.
		if (!isSelected) cell.setBackground(new Color(0.0f,0.0f,0.0f,0.6f));
		else cell.setBackground(new Color(0.0f,0.0f,0.0f,0.1f));
			
		
		
		
		// Setting it on this works because the superclass returns this same component as cell.
		this.setForeground(Color.WHITE);
	
		
		this.setHorizontalAlignment(SwingConstants.CENTER);
		
		return cell;
	}

}
