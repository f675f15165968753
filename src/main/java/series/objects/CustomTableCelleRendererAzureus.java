package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cells of the Downloads table, which lies on a transparent panel: white text on half-transparent
 * black, like the progress column; the NAME column (0) bold and left-aligned, the others centred.
 */
public class CustomTableCelleRendererAzureus extends DefaultTableCellRenderer {

	static final long serialVersionUID = 4335097121545051L;

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		setHorizontalAlignment(column == 0 ? SwingConstants.LEFT : SwingConstants.CENTER);
		Font f = NimRODLookAndFeel.getSubTextFont();
		cell.setFont(new Font(f.getFamily(), column == 0 ? Font.BOLD : Font.PLAIN, f.getSize()));
		if (isSelected) {
			cell.setBackground(NimRODLookAndFeel.getMenuBackground());
			cell.setForeground(NimRODLookAndFeel.getBlack());
		}
		else {
			cell.setBackground(new Color(0.0f, 0.0f, 0.0f, 0.5f));
			cell.setForeground(Color.WHITE);
		}
		return cell;
	}
}
