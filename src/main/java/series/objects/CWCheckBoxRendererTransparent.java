/*
 * Renders a boolean table cell as a centred, see-through check box that is dimmed when the cell is
 * not editable and recoloured when its row is selected.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class CWCheckBoxRendererTransparent extends JCheckBox implements
TableCellRenderer {

	private static final long serialVersionUID = 3L;

	public CWCheckBoxRendererTransparent () {
		super();
		setOpaque(false);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		// The value must be a non-null Boolean, or the cast or unboxing throws.
		setSelected( ((Boolean) value).booleanValue() );
		setEnabled(table.isCellEditable(row, column));
		// Half-transparent black with white text is the unselected look; the selected branch below
		// replaces both.
		setBackground(new Color(0.0f,0.0f,0.0f,0.5f));
		setForeground(Color.WHITE);
		
		if (isSelected) {
			setBackground(NimRODLookAndFeel.getMenuBackground());
			setForeground(NimRODLookAndFeel.getBlack());
		}
		
		return this;
	}

}
