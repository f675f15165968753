/*
 * Styles rows by their column 0 and column 2 text. If either contains "720p" in any case the row
 * is bold; otherwise a row containing "web-dl" gets the theme's dark-shadow text colour. Selection
 * switches the background between the menu colour and white.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRendererSM extends DefaultTableCellRenderer {

	static final long serialVersionUID = 4335097121545050L;

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		// Alignment is set on every call because this one component renders all columns, so a
		// previous column's setting would otherwise carry over.
		if (column == 1 || column==3 || column==4)
			this.setHorizontalAlignment(SwingConstants.CENTER);
		else
			this.setHorizontalAlignment(SwingConstants.LEFT);

		// Both fonts keep the theme's sub-text family and size and differ only in weight.
		Font      f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.PLAIN,NimRODLookAndFeel.getSubTextFont().getSize());
		Font      f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.BOLD,NimRODLookAndFeel.getSubTextFont().getSize());

		
		cell.setFont(f1);
		// new Color(int) ignores alpha, so wrapping getRGB gives an opaque copy of the theme
		// colour.
		cell.setForeground(new Color(NimRODLookAndFeel.getBlack().getRGB()));
		// The "720p" test comes first, so "Show.720p.WEB-DL" is bold with black text and never
		// gets the dark-shadow colour.
		if ( table.getValueAt(row, 0).toString().toLowerCase().contains("720p") || table.getValueAt(row, 2).toString().toLowerCase().contains("720p")) {
			
			cell.setFont(f2);
		
		}
		else{
		
			if ( table.getValueAt(row, 0).toString().toLowerCase().contains("web-dl") || table.getValueAt(row, 2).toString().toLowerCase().contains("web-dl")) {

				cell.setFont(f1);
				cell.setForeground(new Color(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB()));

			}
	    
		}
		
		if (isSelected) {
		
			// Opaque copies again, so cells never blend with what lies behind the table.
			cell.setBackground(new Color(NimRODLookAndFeel.getMenuBackground().getRGB()));
		}
		else {
		
			cell.setBackground(new Color(NimRODLookAndFeel.getWhite().getRGB()));
		}

		return cell;
	}

}
