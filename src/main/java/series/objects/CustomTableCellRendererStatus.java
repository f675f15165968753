/*
 * Picks the font, text colour, alignment and background of each cell of a status table; the status
 * value is compared as a string, so null or anything other than "OK" or "KO" keeps the plain
 * style.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the "Website status" table: the STATUS column (2) centred and bold, green for OK, red for
 * KO, plain while CHECKING.
 */
public class CustomTableCellRendererStatus extends DefaultTableCellRenderer {

	static final long serialVersionUID = 4335097121545050L;

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		Font f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), Font.PLAIN, NimRODLookAndFeel.getSubTextFont().getSize());
		Font f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), Font.BOLD, NimRODLookAndFeel.getSubTextFont().getSize());

		// DefaultTableCellRenderer returns the same component for every cell, so the plain font
		// and black text are reset first; otherwise a bold green or red from the previous status
		// cell would carry into the next one.
		cell.setFont(f1);
		cell.setForeground(new Color(NimRODLookAndFeel.getBlack().getRGB()));
		if (column == 2) {
			// Alignment is set on the shared renderer as well, so each branch has to set it for
			// its own column.
			this.setHorizontalAlignment(SwingConstants.CENTER);
			if ("OK".equals(value)) {
				cell.setFont(f2);
				cell.setForeground(new Color(0, 140, 0));
			} else if ("KO".equals(value)) {
				cell.setFont(f2);
				cell.setForeground(Color.RED);
			}
		} else
			this.setHorizontalAlignment(SwingConstants.LEFT);

		if (isSelected)
			cell.setBackground(new Color(NimRODLookAndFeel.getMenuBackground().getRGB()));
		else
			cell.setBackground(new Color(NimRODLookAndFeel.getWhite().getRGB()));

		return cell;
	}

}
